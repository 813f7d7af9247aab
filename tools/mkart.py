"""Writes the placeholder pictures, frame files and stage maps from their readable sources in data/
(Python 3, standard library only). Run from the repository root:  python3 tools/mkart.py

  data/art.txt     -> src/main/resources/<picture pack> and loose PNGs (palette PNGs, one colour each)
  data/frames.txt  -> src/main/resources/<frame file>   (database record 14 names them: data/record14.txt)
  data/maps.txt    -> src/main/resources/map_data, src/main/resources/map_attr
Layouts are described at the top of each data file; packs are written by tools/packs.py.
"""
import os
import re
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from packs import write_pack, read_pack  # noqa: E402

OUT = 'src/main/resources'


def lines_of(path):
    """Yield the non-empty lines of a data file with '#' comments removed, as token lists."""
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if line:
                yield line.split()


# ---- PNG -------------------------------------------------------------------------------------------

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, rgb, shape='solid'):
    """A palette PNG (colour type 3): index 0 the colour, 1 a darker shade (bands), 2 transparent
    (frame: the inside; cut:X,Y,W,H+X,Y,W,H...: the listed rectangles)."""
    dark = tuple(c * 3 // 4 for c in rgb)
    plte = bytes(rgb) + bytes(dark) + b'\0\0\0'
    kind, _, arg = shape.partition(':')
    holes = [tuple(int(v) for v in r.split(',')) for r in arg.split('+')] if kind == 'cut' else []
    n = int(arg) if arg and kind != 'cut' else 0

    def index(x, y):
        if kind == 'frame':
            return 0 if x < n or y < n or x >= w - n or y >= h - n else 2
        if kind == 'rows':
            return (y * n // h) % 2
        if kind == 'cols':
            return (x * n // w) % 2
        if kind == 'cut':
            return 2 if any(cx <= x < cx + cw and cy <= y < cy + ch for cx, cy, cw, ch in holes) else 0
        return 0

    raw = b''.join(b'\0' + bytes(index(x, y) for x in range(w)) for y in range(h))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', plte)
    if kind in ('frame', 'cut'):
        out += chunk(b'tRNS', b'\xff\xff\x00')
    return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def size(s):
    w, h = s.lower().split('x')
    return int(w), int(h)


def colour(s):
    v = int(s, 16)
    return (v >> 16 & 255, v >> 8 & 255, v & 255)


FILLER = png(1, 1, (0, 0, 0))


def make_pictures(path):
    """Write every pack and loose PNG of art.txt; return {pack name: entry count} for the checks."""
    packs, order, loose = {}, [], []
    current = None
    for t in lines_of(path):
        if t[0] == 'pack':
            current = packs.setdefault(t[1], {})
            order.append(t[1])
        elif t[0] == 'png':
            loose.append((t[1], size(t[2]), colour(t[3])))
        else:
            shape = t[3] if len(t) > 3 and re.match(r'(solid|frame:|rows:|cols:|cut:)', t[3]) else 'solid'
            w, h = size(t[1])
            current[int(t[0])] = png(w, h, colour(t[2]), shape)
    counts = {}
    for name in order:
        entries = packs[name]
        counts[name] = max(entries) + 1
        write_pack(os.path.join(OUT, name), [entries.get(i, FILLER) for i in range(counts[name])])
    for rel, (w, h), rgb in loose:
        os.makedirs(os.path.dirname(os.path.join(OUT, rel)), exist_ok=True)
        with open(os.path.join(OUT, rel), 'wb') as f:
            f.write(png(w, h, rgb))
    return counts


# ---- frame files -----------------------------------------------------------------------------------

def expand(text, i, n):
    """Replace each {expr} in text by its value for frame index i (within the range) and frame n."""
    return re.sub(r'\{([^}]*)\}', lambda m: str(eval(m.group(1), {'min': min, 'max': max}, {'i': i, 'n': n})), text)


def frame(w, h, ax, ay, parts):
    """One SpriteFrame record: parts are (store, entry, x, y, transform)."""
    out = struct.pack('>Bhhhh', len(parts), w, h, ax, ay)
    for store, entry, x, y, t in parts:
        out += struct.pack('>hBhh', (t << 12) | entry, store, x, y)
    return out


def make_frames(path):
    """Write every frame file of frames.txt; return {set id: (file, {frame: parts})} for the checks."""
    sets, current = {}, None
    for t in lines_of(path):
        if t[0] == 'set':
            current = {}
            sets[int(t[1])] = (t[2], current)
            continue
        first, _, last = t[0].partition('-')
        first, last = int(first), int(last or first)
        w, h = size(t[1])
        ax, ay = (int(v) for v in t[2].split(','))
        for n in range(first, last + 1):
            parts = []
            for p in t[3:]:
                m = re.match(r'(\d+)/(\d+)@(-?\d+),(-?\d+)(?::(\d))?$', expand(p, n - first, n))
                parts.append((int(m.group(1)), int(m.group(2)), int(m.group(3)), int(m.group(4)), int(m.group(5) or 0)))
            current[n] = (w, h, ax, ay, parts)
    for sid, (name, frames) in sets.items():
        empty = (0, 0, 0, 0, [])
        write_pack(os.path.join(OUT, name), [frame(*frames.get(n, empty)) for n in range(max(frames) + 1)])
    return sets


# ---- maps ------------------------------------------------------------------------------------------

def make_maps(path):
    """Write map_data and map_attr from maps.txt; return {entry: (width, height, objects)}."""
    maps, current, grid = {}, None, None
    for t in lines_of(path):
        if t[0] == 'map':
            w, h = size(t[2])
            current = {'w': w, 'h': h, 'legend': {}, 'rows': [], 'objs': []}
            maps[int(t[1])] = current
        elif t[0] == 'legend':
            store, entry = (int(v) for v in t[2].split('/'))
            current['legend'][t[1]] = (store, entry, int(t[3]))
        elif t[0] == 'rows':
            grid = current['rows']
        elif t[0] == 'obj':
            v = t[1:]
            param = None if v[3] == '-' else int(v[3])
            current['objs'].append((int(v[0]), int(v[1]), int(v[2]), param, int(v[4]), int(v[5]),
                                    int(v[6]) if len(v) > 6 else 0))
        else:
            grid.append(t[0])
    data, attr = [], []
    for entry in range(max(maps) + 1):
        m = maps.get(entry)
        if m is None:
            data.append(b'')
            attr.append(b'')
            continue
        cols, rows = m['w'] // 20, m['h'] // 20
        assert len(m['rows']) == rows and all(len(r) == cols for r in m['rows']), 'map %d grid size' % entry
        out = struct.pack('>BHHi', len(m['objs']), m['w'], m['h'], 0)
        for typ, sprite, store, param, x, y, t in m['objs']:
            out += struct.pack('>HBb', (t << 12) | sprite, store, typ)
            if typ != -1:
                out += struct.pack('>i', param)
            out += struct.pack('>hh', x, y)
        cells = [(r * cols + c, m['legend'][ch]) for r, line in enumerate(m['rows'])
                 for c, ch in enumerate(line) if ch in m['legend']]
        out += struct.pack('>H', len(cells))
        if cells:
            out += struct.pack('>bBB', 0, 20, 20)
            for pos, (store, pic, _) in cells:
                out += struct.pack('>HHB', pos, pic, store)
        data.append(out)
        marks = [(pos, a) for pos, (_, _, a) in cells]
        attr.append(struct.pack('>bHHH', 1, rows, cols, len(marks)) + b''.join(struct.pack('>Hb', p, a) for p, a in marks))
    write_pack(os.path.join(OUT, 'map_data'), data)
    write_pack(os.path.join(OUT, 'map_attr'), attr)
    return maps


# ---- checks ----------------------------------------------------------------------------------------

CODES = [0, 1, 2, 3, 4, 5, 6, 11, 12] + list(range(21, 34)) + list(range(41, 46)) + list(range(51, 58)) + list(range(81, 96))
NAMES = (['map_pic_%02d' % i for i in range(7)] + ['player_pic_01', 'player_pic_02']
         + ['enemy_pic_%02d' % i for i in range(1, 14)] + ['boss_pic_%02d' % i for i in range(1, 6)]
         + ['npc_pic_%02d' % i for i in range(1, 8)] + ['gmenu_pic_%02d' % i for i in range(1, 16)])


def check(counts, sets, maps):
    """Every picture a frame or map names must exist in its pack (PictureTable: code -> name)."""
    store = dict(zip(CODES, NAMES))

    def need(code, entry, where):
        name = store.get(code)
        assert name in counts and entry < counts[name], '%s: no picture %d/%d' % (where, code, entry)

    for sid, (name, frames) in sets.items():
        for n, (_, _, _, _, parts) in frames.items():
            for code, entry, _, _, _ in parts:
                if code not in (98, 99):
                    need(code, entry, '%s frame %d' % (name, n))
        read_pack(open(os.path.join(OUT, name), 'rb').read())
    for entry, m in maps.items():
        for code, pic, _ in m['legend'].values():
            need(code, pic, 'map %d cells' % entry)
        for typ, sprite, code, _, _, _, _ in m['objs']:
            if typ in (-1, 11, 17, 18):
                need(code, sprite, 'map %d object' % entry)
    with open('data/record14.txt', encoding='utf-8') as f:
        named = dict(line.strip().split('|') for line in f if line.strip())
    assert named == {str(k): v[0] for k, v in sets.items()}, 'data/record14.txt differs from data/frames.txt'


def main():
    counts = make_pictures('data/art.txt')
    sets = make_frames('data/frames.txt')
    maps = make_maps('data/maps.txt')
    check(counts, sets, maps)
    print('pictures: %d packs; frame files: %d; maps: entries %s' % (len(counts), len(sets), sorted(maps)))


if __name__ == '__main__':
    main()
