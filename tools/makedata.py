#!/usr/bin/env python3
"""Makes the game's data packs in src/main/resources in their plainest working form.

Run from the project root: python3 tools/makedata.py [output folder]
Every pack is: u16 entry count, u16 block count (1), u16 block start (0), u32 absolute offset of
each entry and of the end, then the entries, each with one leading byte the reader skips. All
numbers are little-endian unless a reader says otherwise. The art is missing: every sprite module
is a plain rectangle, and text is drawn with the phone's own font.
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    head = 10 + 4 * len(entries)
    offsets, pos = [], head
    for e in entries:
        offsets.append(pos)
        pos += len(e) + 1 if e else 0
    offsets.append(pos)
    data = struct.pack('<HHH', len(entries), 1, 0) + b''.join(struct.pack('<I', o) for o in offsets)
    return data + b''.join(b'\0' + e if e else b'' for e in entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def sprite(modules, frames, palettes, animations=()):
    """modules: (w, h); frames: lists of (module, x, y); palettes: one RGB colour per module, or
    one colour for every module."""
    out = struct.pack('<H', len(modules)) + b''.join(struct.pack('<BB', w, h) for w, h in modules)
    out += struct.pack('<H', len(frames))
    for parts in frames:
        out += struct.pack('<B', len(parts)) + b''.join(struct.pack('<HhhB', m, x, y, 0) for m, x, y in parts)
    out += struct.pack('<B', len(animations))
    for steps in animations:
        out += struct.pack('<B', len(steps)) + b''.join(struct.pack('<Hbb', 0, x, y) for x, y in steps)
    palettes = [p if isinstance(p, list) else [p] * len(modules) for p in palettes]
    return out + struct.pack('<B', len(palettes)) + b''.join(struct.pack('<I', c) for p in palettes for c in p)


def boxes(count, w, h, x, y, colour):
    """A sprite of count frames, each one w x h rectangle at x, y."""
    return sprite([(w, h)], [[(0, x, y)]] * count, [colour])


def png(w, h, rgb):
    row = b'\0' + bytes(rgb) * w
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- strings (/EN)
ITEMS = 41
LABELS = {
    0: 'Press 5', 1: 'Yes', 2: 'No', 3: 'Play with sound?', 4: 'Quit the game?',
    5: 'A new game replaces the saved game. Go on?', 9: 'Resume', 11: 'Sound', 14: 'Hero',
    15: 'Hero A', 16: 'Hero B', 17: 'Auto aim', 20: 'Save', 21: 'Load', 22: 'Main menu', 23: 'Quit',
    24: 'Continue?', 25: 'Got', 26: 'Used', 27: 'Found', 28: 'First aid used.', 32: 'Inventory',
    33: 'Exchange', 34: 'No first aid left.', 35: 'Energy is full.', 86: 'Enter the code', 87: 'Enter the word',
    89: 'Wrong code.', 189: 'Help 1: arrows walk, 5 acts.', 190: 'Help 2: right key opens the inventory.',
    191: 'Help 3: left key pauses.', 192: 'New game', 193: 'Continue', 194: 'Options', 195: 'Help',
    196: 'About', 197: 'More games', 198: 'Scores', 199: 'Exit', 200: 'Sound', 205: 'Auto aim',
    212: 'On', 213: 'Off', 222: 'Loading', 223: 'Note', 224: 'Replace the saved game?',
    225: 'You cannot save now.', 226: 'Are you sure?', 227: 'OK', 228: 'Cancel', 229: 'Save',
    230: 'Saved', 231: 'The game is saved.', 232: 'Loaded', 233: 'The game is loaded.', 234: 'Game',
    235: 'Press a key', 236: 'The end', 237: 'Rank B', 238: 'Rank C', 239: 'Rank D', 240: 'Rank A',
    241: 'Rank', 242: 'Shots ', 243: ' Good', 244: ' Sharp', 245: 'Game over', 246: 'Results',
    328: 'Version %s0', 622: 'All keys are in place.', 623: 'Skip',
}


def text(i):
    if i in LABELS:
        return LABELS[i]
    if 331 <= i < 331 + 3 * ITEMS:
        item, part = divmod(i - 331, 3)
        return ('Item %d', 'About item %d', 'Note of item %d')[part] % item
    return 'Text %d' % i


def strings(count=624):
    data = [text(i).encode('utf-8') for i in range(count)]
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return struct.pack('<i', count) + b''.join(struct.pack('<i', e) for e in ends) + b''.join(data)


# ---------------------------------------------------------------- items and level 0 (/6, /7)
def items():
    out = struct.pack('<b', ITEMS)
    for i in range(ITEMS):
        kind = 4 if 30 <= i < 34 else 0
        out += struct.pack('<HHbbh', 0, 0, kind, i % 8, 0)
    return out


def item_order():
    pairs = b''.join(struct.pack('<BB', i, i) for i in range(ITEMS))
    return struct.pack('>H', len(pairs)) + pairs


def definitions():
    # four BE shorts (frame height, y, width, x offsets), footprint w and h, wall door, blocks, group
    record = struct.pack('>HHHH', 0, 0, 0, 0) + bytes([1, 1, 0, 0, 0])
    return struct.pack('>H', len(record)) + record


W, H = 72, 50
DOORS = 125


def level():
    floor = [[0] * H for _ in range(W)]
    area = [[1 if y > 2 else 0 for y in range(H)] for _ in range(W)]
    out = struct.pack('<bb', W, H)
    out += bytes(floor[x][y] & 0xFF for x in range(W) for y in range(H))
    out += b'\x0f\x0f' * (W * H) * 2
    out += bytes(area[x][y] for x in range(W) for y in range(H))
    out += struct.pack('<h', DOORS)
    for d in range(DOORS):
        parts = 2 if d == 124 else 0
        enabled = d == 0
        # type, cell, flags enabled, flipped, directional, automatic, then the parts
        out += struct.pack('<bbbBBBBb', 0, 1 + d % 70, 1 + d // 70, enabled, 0, 0, 0, parts)
        out += b''.join(struct.pack('<bbbBB', 0, 0, 0, 0, 0) for _ in range(parts))
    out += struct.pack('<b', 0)
    # area links: area 1 fires event 0 (stage 0) on entry
    out += struct.pack('<b', 2) + struct.pack('<b', 0) + struct.pack('<bhh', 1, 0, -1)
    # events: type, target, repeatable, arg1, arg2
    out += struct.pack('<h', 1) + struct.pack('<bbBhh', 8, 0, 0, 0, 0)
    out += struct.pack('<h', 0)
    return out


# ---------------------------------------------------------------- sprites
def unit(colour):
    # legs, body and head stacked on the tile's centre; 64 frames alike
    parts = [(0, 12, -1), (0, 12, -11), (1, 14, -17)]
    return sprite([(12, 10), (8, 6)], [parts] * 64, [colour])


UNIT_COLOURS = [0x3060F0, 0x30C060, 0xC03030, 0xA040C0, 0x902020, 0xF09020]


def hud():
    # soft key labels 0 to 4: frame 2k at the bottom left corner, 2k+1 at the bottom right; each
    # label a bar of its own width. Frames 13 to 16: the code entry's up, down, left, right marks.
    modules = [(8 + 3 * k, 5) for k in range(5)] + [(5, 3), (3, 5)]
    frames = []
    for k in range(5):
        frames += [[(k, 2, -7)], [(k, -10 - 3 * k, -7)]]
    frames += [[(5, -2, 0)]] * 3 + [[(5, -2, -4)], [(5, -2, 0)], [(6, -2, -2)], [(6, 0, -2)]]
    return sprite(modules, frames, [0xE0E0E0])


def cursor():
    frames = [[(0, 8, -4)], [(0, 8, -4)], [(1, -62, 0)], [(1, -62, 0)], [(2, 0, 0)], [(2, 0, 0)],
              [(3, 0, 0)], [(3, 0, 0)], [(4, 0, 0)], [(4, -2, -2)]]
    frames += [[(4, 0, 0)]] * 10
    return sprite([(20, 8), (124, 2), (4, 4), (6, 3), (5, 4)], frames, [0xF0F000])


def main():
    os.makedirs(OUT, exist_ok=True)
    write('EN', pack([strings()]))
    font = sprite([(6, 8)], [[(0, 0, 0)]], [0xFFFFFF, 0x909090, 0xA0A0A0, 0xC08850])
    charmap = struct.pack('<BH', 0x19, 256) + b''.join(struct.pack('<h', c if c >= 32 else -1) for c in range(256))
    write('1', pack([font, b'', charmap]))
    write('2', pack([bytes([2, 0x4A, 0x3A, 0x40 + i]) for i in range(7)]))
    write('4', pack([png(120, 36, (120, 30, 30)), png(48, 48, (90, 90, 120))]))
    engine = sprite([(18, 9)] * 9, [[(0, -2, -2)]] * 4, [0x909090])
    write('6', pack([b'', items(), b'', item_order(), hud(), engine]))
    # module 0: an object; modules 1 to 47: the floor tile of each height (module 24 is height 0)
    tiles = sprite([(24, 28)] + [(36, 18)] * 47, [[(0, 6, -14)]] * 80, [[0x907050] + [0x405848] * 47])
    write('7', pack([level(), definitions(), tiles]))
    write('11', pack([cursor(), boxes(60, 14, 14, 0, 0, 0x6080A0), boxes(30, 6, 6, 0, 0, 0xD0D0D0), boxes(1, 4, 4, 0, 0, 0xFFFFFF)]))
    write('12', pack([unit(UNIT_COLOURS[i % 6]) for i in range(12)]))
    write('13', pack([boxes(36, 8, 3, 22, -8, 0x404040)] * 2))
    write('14', pack([boxes(160, 6, 2, 22, -6, 0xC0C0C0)]))


if __name__ == '__main__':
    main()
