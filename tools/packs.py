"""Pack and text-record writers shared by the data generators (Python 3, standard library only).

Pack (read by app.resource.ImageResource), big-endian:
    u16 N | u32 off[N+1] | data
  off[] is relative to the start of the data area, off[N] = data length; entry n = data[off[n]:off[n+1]].
Text record (database records, raw entries 0-4), big-endian:
    u16 lineCount | u8 len[lineCount] (length of each line in chars) | s32 byteLen | UTF-8 bytes of all lines
"""
import struct


def pack_bytes(entries):
    """Return the bytes of a pack holding the given entries (a list of bytes objects)."""
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    head = struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', o) for o in offs)
    return head + b''.join(bytes(e) for e in entries)


def write_pack(path, entries):
    """Write a pack file at path holding entries (a list of bytes objects)."""
    with open(path, 'wb') as f:
        f.write(pack_bytes(entries))


def text_record(lines):
    """Return the bytes of a text record holding the given lines (a list of str)."""
    for s in lines:
        if len(s) > 255:
            raise ValueError('line longer than 255 chars: %r' % s)
    body = ''.join(lines).encode('utf-8')
    return (struct.pack('>H', len(lines)) + bytes(len(s) for s in lines)
            + struct.pack('>i', len(body)) + body)


def read_pack(data):
    """Return the list of entries of a pack given as bytes (for checks)."""
    n = struct.unpack_from('>H', data, 0)[0]
    offs = struct.unpack_from('>%dI' % (n + 1), data, 2)
    base = 2 + 4 * (n + 1)
    if base + offs[n] != len(data):
        raise ValueError('pack size mismatch')
    return [data[base + offs[i]:base + offs[i + 1]] for i in range(n)]


def read_text_record(data):
    """Return the lines of a text record given as bytes (for checks)."""
    n = struct.unpack_from('>H', data, 0)[0]
    lens = data[2:2 + n]
    blen = struct.unpack_from('>i', data, 2 + n)[0]
    text = data[6 + n:6 + n + blen].decode('utf-8')
    out, p = [], 0
    for l in lens:
        out.append(text[p:p + l])
        p += l
    return out
