#!/usr/bin/env python3
"""Writes the game's binary data files into src/main/resources from the readable sources in data/.

Run from the repo root: python3 tools/mkdata.py   (Python 3, standard library only)
The outputs are committed; nothing is generated while the game runs. All numbers big-endian.

Sources and outputs:
  data/database/NN.txt -> "database", a pack (tools/packs.py: u16 N | u32 off[N+1] | data) of 18 text
      records (u16 lineCount | u8 len[lineCount] in chars | s32 byteLen | UTF-8 of all lines). One line
      of the file = one line of the record; lines starting with ";;" are comments; fields split on "|".
      Record 9 comes from data/record9.txt and record 14 from data/record14.txt (written with the maps
      and frame files). A missing file gives an empty record (no lines).
  data/raw/N_*.txt -> "raw", a pack: entries 0-4 text records as above (0 about, 1-3 help pages,
      4 shop/items "name|description|price|detail"); entry 5 = 91 x u16 round(sin(i deg)*1000), i 0..90,
      then 90 x u16 round(tan(j deg)*1024), j 0..89 (data/raw/5_tables.txt lists the same numbers).
  data/script.asm -> "script", a pack with one entry: u16 blockCount | s16 blockStart[blockCount+1] |
      s8 opcode[S+1] (last byte non-zero) | s8 operandType[S] | s8 operandData[S]. Assembly form:
      "block N" starts block N; an instruction line is "CMD[!] operand ..." with CMD a number or a
      name from the table below, "!" = bit 7 (the script pauses after it); operands are decimal
      (0..255 u8, -128..-1 s8, else s16 / s32) or registers "fN" (frame), "gN" (global), "tN" (temp).
      A command with no operand gets a dummy u8 0. ";" starts a comment.
  data/story/N_*.txt -> "story_data", a pack of text records (StoryData.openStory(n)): dialogue scripts
      (lines "AAFFBB?text") and tips (text lines).
  data/font.txt -> "font": u8 0 | u8 flags (0 = variable width) | s32 height | u8 fixedWidth |
      s32 count | u8 width[count] | u16 char[count] ascending | count*height u16 rows (bit k = column k).
  data/sounds.txt -> "NAME.b": u8 format 1 (MIDI) + a standard MIDI file (format 0, one track, 96 ticks
      a quarter) playing the listed notes, one per quarter note.
"""
import math
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import packs  # noqa: E402

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, 'data')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def read_lines(path):
    """Record lines of a readable text source: comments (";;") dropped, trailing newline ignored."""
    if not os.path.exists(path):
        return []
    with open(path, encoding='utf-8') as f:
        text = f.read()
    if text.endswith('\n'):
        text = text[:-1]
    if text == '':
        return []
    return [l for l in text.split('\n') if not l.startswith(';;')]


def database():
    entries = []
    for n in range(18):
        if n == 9:
            path = os.path.join(DATA, 'record9.txt')
        elif n == 14:
            path = os.path.join(DATA, 'record14.txt')
        else:
            path = os.path.join(DATA, 'database', '%02d.txt' % n)
        entries.append(packs.text_record(read_lines(path)))
    return entries


def story():
    names = sorted(os.listdir(os.path.join(DATA, 'story')), key=lambda x: int(x.split('_')[0]))
    return [packs.text_record(read_lines(os.path.join(DATA, 'story', x))) for x in names]


def tables():
    sin = [int(round(math.sin(math.radians(i)) * 1000)) for i in range(91)]
    tan = [int(round(math.tan(math.radians(j)) * 1024)) for j in range(90)]
    return sin, tan


def raw():
    names = sorted(os.listdir(os.path.join(DATA, 'raw')))
    entries = []
    for n in range(5):
        name = [x for x in names if x.startswith('%d_' % n)][0]
        entries.append(packs.text_record(read_lines(os.path.join(DATA, 'raw', name))))
    sin, tan = tables()
    listed = [int(x) for x in read_lines(os.path.join(DATA, 'raw', '5_tables.txt'))]
    if listed != sin + tan:
        raise SystemExit('data/raw/5_tables.txt differs from the sin/tan formula')
    entries.append(struct.pack('>91H', *sin) + struct.pack('>90H', *tan))
    return entries


# Script command names (the numbers CommandHandler.dispatch takes: 42-73; 0-40 run in ScriptInterpreter).
COMMANDS = {
    'nop': 0, 'print': 1, 'end': 2, 'call': 3, 'ret': 4, 'restart': 5, 'loop': 6, 'unloop': 7,
    'next': 8, 'jle0': 32, 'jgt0': 33, 'jump': 39, 'wait': 40,
    'prepareMap': 42, 'restartStage': 43, 'showHint': 44, 'setUnlockFlag': 45, 'openTipDialog': 46,
    'requestState': 47, 'switchState': 48, 'startScene': 49, 'loadScript': 50, 'dialogBubble': 51,
    'dialogPanel': 52, 'showTip': 53, 'playTransition': 54, 'playFlashTransition': 55,
    'showPopup': 56, 'setPopupOffset': 57, 'setPopupHeight': 58, 'growPopup': 59,
    'startTransition': 60, 'initActors': 61, 'clearActors': 62, 'addActor': 63, 'replaceActor': 64,
    'advance': 65, 'setActorVisible': 66, 'stopPlayer': 67, 'setPlayerState': 68, 'moveCamera': 69,
    'startShake': 71, 'playTheme': 72, 'playThemeJingle': 73,
}
REGISTERS = {'f': 0, 'g': 1, 't': 2}


def operand_slots(tok):
    """(type, data) slots for one operand."""
    if tok[0] in REGISTERS and tok[1:].isdigit():
        return [(REGISTERS[tok[0]], int(tok[1:]))]
    v = int(tok)
    if 0 <= v <= 255:
        return [(32, v)]
    if -128 <= v < 0:
        return [(48, v & 0xFF)]
    if -32768 <= v <= 32767:
        b = struct.pack('>h', v)
        return [(64, b[0]), (64, b[1])]
    b = struct.pack('>i', v)
    return [(80, b[0])] + [(80, x) for x in b[1:]]


def assemble(path):
    blocks = {}
    current = None
    with open(path, encoding='utf-8') as f:
        for lineno, line in enumerate(f, 1):
            line = line.split(';')[0].strip()
            if not line:
                continue
            toks = line.split()
            if toks[0] == 'block':
                current = int(toks[1])
                if current in blocks:
                    raise SystemExit('%s:%d: block %d twice' % (path, lineno, current))
                blocks[current] = []
                continue
            if current is None:
                raise SystemExit('%s:%d: instruction outside a block' % (path, lineno))
            name, pause = toks[0], False
            if name.endswith('!'):
                name, pause = name[:-1], True
            op = COMMANDS[name] if name in COMMANDS else int(name)
            if not 1 <= op <= 127:
                raise SystemExit('%s:%d: bad command %s' % (path, lineno, name))
            slots = []
            for tok in toks[1:] or ['0']:
                slots += operand_slots(tok)
            opcodes = [op | (0x80 if pause else 0)] + [0] * (len(slots) - 1)
            blocks[current] += [(o, t, d) for o, (t, d) in zip(opcodes, slots)]
    count = max(blocks) + 1
    starts, code = [], []
    for b in range(count):
        starts.append(len(code))
        code += blocks.get(b, [])
    starts.append(len(code))
    out = struct.pack('>H', count) + struct.pack('>%dh' % (count + 1), *starts)
    out += bytes(o & 0xFF for o, t, d in code) + b'\x02'  # non-zero terminator opcode
    out += bytes(t & 0xFF for o, t, d in code)
    out += bytes(d & 0xFF for o, t, d in code)
    return out


def font():
    lines = read_lines(os.path.join(DATA, 'font.txt'))
    height = int(lines[0].split()[1])
    glyphs = []
    i = 1
    while i < len(lines):
        _, code, width = lines[i].split()
        rows = []
        for r in lines[i + 1:i + 1 + height]:
            rows.append(sum(1 << k for k, c in enumerate(r) if c == '#'))
        glyphs.append((int(code), int(width), rows))
        i += 1 + height
    glyphs.sort()
    out = struct.pack('>BBiBi', 0, 0, height, height, len(glyphs))
    out += bytes(w for c, w, r in glyphs)
    out += b''.join(struct.pack('>H', c) for c, w, r in glyphs)
    out += b''.join(struct.pack('>%dH' % height, *r) for c, w, r in glyphs)
    return out


def midi(notes):
    track = b''
    for n in notes:
        track += bytes([0x00, 0x90, n, 0x50, 0x60, 0x80, n, 0x40])  # delta 0 on, delta 96 off
    track += bytes([0x00, 0xFF, 0x2F, 0x00])
    head = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
    return head + b'MTrk' + struct.pack('>I', len(track)) + track


def sounds():
    out = {}
    for line in read_lines(os.path.join(DATA, 'sounds.txt')):
        toks = line.split()
        out[toks[0]] = b'\x01' + midi([int(x) for x in toks[1:]])
    return out


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('database', packs.pack_bytes(database()))
    write('raw', packs.pack_bytes(raw()))
    write('story_data', packs.pack_bytes(story()))
    write('script', packs.pack_bytes([assemble(os.path.join(DATA, 'script.asm'))]))
    write('font', font())
    for name, data in sounds().items():
        write(name + '.b', data)


if __name__ == '__main__':
    main()
