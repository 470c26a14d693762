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
# The help pages (189-191) are drawn without wrapping, so they hold their own line breaks.
LABELS = {
    0: 'Press 5', 1: 'Yes', 2: 'No', 3: 'Play with sound?', 4: 'Quit the game?',
    5: 'A new game replaces the saved game. Go on?', 9: 'Resume', 11: 'Sound', 14: 'Hero',
    15: 'Hero A', 16: 'Hero B', 17: 'Auto aim', 20: 'Save', 21: 'Load', 22: 'Main menu', 23: 'Quit',
    24: 'Continue?', 25: 'Got', 27: 'Found', 28: 'Energy is full.', 32: 'Inventory',
    33: 'Exchange', 34: 'First aid used.', 35: 'First aid used.', 86: 'Enter the code', 87: 'Enter the word',
    89: 'Wrong code.', 189: 'Help 1:\narrows walk,\n5 acts.', 190: 'Help 2:\nthe right key opens\nthe inventory.',
    191: 'Help 3:\nthe left key pauses.', 192: 'New game', 193: 'Continue', 194: 'Options', 195: 'Help',
    196: 'About', 197: 'More games', 198: 'Scores', 199: 'Exit', 200: 'Sound', 205: 'Auto aim',
    212: 'On', 213: 'Off', 222: 'Loading', 223: 'Note', 224: 'Replace the saved game?',
    225: 'You cannot save now.', 226: 'Are you sure?', 227: 'OK', 228: 'Cancel', 229: 'Game',
    230: 'Saved', 231: 'The game is saved.', 232: 'Loaded', 233: 'The game is loaded.', 234: 'Game',
    235: 'By the developers', 236: 'The end', 237: 'Rank B', 238: 'Rank C', 239: 'Rank D', 240: 'Rank A',
    241: 'Hit rate', 242: '%', 243: ' Good', 244: ' Sharp', 245: 'Game over', 246: 'Results',
    328: 'Version %s0', 622: 'All keys are in place.', 623: 'Skip',
}

# texts of level 0: what its doors, stages and items show (26 heads the label of a picked up note)
LABELS.update({
    26: 'Found', 72: 'It is empty.', 79: 'A: Hero B can mend this.', 80: 'A: Give the parts to hero B.',
    81: 'B: I need a cable.', 82: 'B: I can mend it now.', 83: 'B: I need a fuse too.', 140: 'Hero B cannot use it.',
    141: 'B: I will wait in the hall.', 159: 'The slot is empty.', 161: 'The lift key is in.', 162: 'The map is read.',
    163: 'The lift needs its key and the map.', 164: 'The lift needs the key or the map.', 165: 'The lift is ready.',
    166: 'A: The lift needs its key and the map.', 167: 'B: The lift needs its key and the map.',
    478: 'It does not move.', 550: 'B: It does not move.',
})
# items: name, description; notes (type 4) also a text shown when selected
ITEM_NAMES = {
    0: ('Hands', 'Nothing held.'), 1: ('Knife', 'Weapon.'), 2: ('Pistol', 'Weapon. Ammo +25.'),
    3: ('Shotgun', 'Weapon. Ammo +5.'), 4: ('Rifle', 'Weapon.'), 5: ('Grenades', 'Weapon.'),
    6: ('First aid', 'Fills the energy.'), 10: ('Hero A tool', 'Hero A only.'), 13: ('Fuse', 'Part for the barrier.'),
    14: ('Cable', 'Part for the barrier.'), 20: ('Red key', 'For a key slot.'), 21: ('Green key', 'For a key slot.'),
    22: ('Blue key', 'For a key slot.'), 23: ('Lift key', 'Use it on the lift.'), 24: ('Map', 'Use it on the lift.'),
    34: ('Locket', 'Hero B keeps it.'), 40: ('Medal', 'From the chest.'),
}
NOTES = {30: ('Torn note', 'A note.', 'The word for the north plate: RAVEN.'),
         31: ('Lab note', 'A note.', 'The vault code is 2236.')}


def text(i):
    if i in LABELS:
        return LABELS[i]
    if 331 <= i < 331 + 3 * ITEMS:
        item, part = divmod(i - 331, 3)
        names = NOTES.get(item) or ITEM_NAMES.get(item, ())
        return names[part] if part < len(names) else ('Item %d', 'About item %d', 'Note of item %d')[part] % item
    return 'Text %d' % i


def strings(count=624):
    data = [text(i).encode('utf-8') for i in range(count)]
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return struct.pack('<i', count) + b''.join(struct.pack('<i', e) for e in ends) + b''.join(data)


# ---------------------------------------------------------------- items and level 0 (/6, /7)
NOTE = 4  # an item of /6 type 4 can only be read: selecting it shows its third text


def items():
    out = struct.pack('<b', ITEMS)
    for i in range(ITEMS):
        kind = NOTE if i in NOTES else 0
        out += struct.pack('<HHbbh', 0, 0, kind, i % 8, 0)
    return out


def item_order():
    pairs = b''.join(struct.pack('<BB', i, i) for i in range(ITEMS))
    return struct.pack('>H', len(pairs)) + pairs


# marker types: box width, height, x and y offsets (BE shorts; the frame of type t is drawn there),
# then footprint along x, footprint or span along y, wall door, blocks paths, drawn flat
OBJECT, DOOR, DOOR2, PLATE = range(4)
TYPES = [(14, 16, 11, -6, 1, 1, 0, 1, 0),   # an object standing on its cell
         (18, 24, 0, -15, 1, 1, 1, 1, 0),   # a door on the back edge of its cell
         (36, 33, -18, -15, 1, 2, 1, 1, 0),  # a door two cells wide
         (20, 8, 8, 5, 1, 1, 0, 0, 1)]      # a plate on the floor, walked over
TYPE_COLOURS = [0xC8A040, 0x8A5A2A, 0x8A5A2A, 0xB0B0B0]


def definitions():
    records = b''.join(struct.pack('>hhhh', *t[:4]) + bytes(t[4:]) for t in TYPES)
    return struct.pack('>H', len(records)) + records


def tiles():
    """The tile sprite: module 24 + h is the floor of height h; frame t draws a marker of type t,
    frames 27 and 30 the walls on a cell's -x and -y edges (drawn 20 px up)."""
    modules = [(24, 28)] + [(36, 18)] * 47 + [(18, 30)] + [t[:2] for t in TYPES]
    frames = [[(0, 6, -14)]] * 80
    frames[:len(TYPES)] = [[(49 + t, 0, 0)] for t in range(len(TYPES))]
    # frame 24 + h: the floor tile of height h, also drawn in open doorways
    frames[24:44] = [[(24 + h, 0, 0)] for h in range(20)]
    frames[27], frames[30] = [(48, 0, -1)], [(48, 18, -1)]
    return sprite(modules, frames, [[0x907050] + [0x405848] * 47 + [0x707880] + TYPE_COLOURS])


W, H = 72, 50
WALL, OPEN = 0x00, -1

# Areas (board ids), as first and last column and row; a later room overwrites an earlier one.
ROOMS = [
    (1, 22, 35, 33, 47),   # S  start room: the heroes, stages 0 and 10, the note with the word
    (2, 26, 18, 40, 34),   # H  hall: stage 50 on entry, 70 at the east door, 40 at the north plate
    (3, 24, 9, 33, 17),    # N1 north room, behind the plate: boulder (120), tunnel (150)
    (4, 34, 3, 41, 10),    # N2 cave, reached through the tunnel only: way back (160), lift key
    (5, 13, 22, 25, 32),   # W1 west hall: enemies, the chest (100)
    (6, 3, 26, 12, 33),    # W2 store: enemies, the fuse
    (7, 2, 16, 11, 25),    # K  key room: the three key slots (220-330), statues, vault gate
    (8, 2, 5, 11, 15),     # V  vault: code panel (340), portal to the last scene (800)
    (9, 41, 23, 52, 26),   # E1 east corridor, behind the east door: the barrier (170-172)
    (10, 42, 13, 57, 22),  # NE north-east room: enemies, the map appears (80)
    (11, 53, 23, 57, 27),  # E2 gate corridor, behind the barrier: the gate (180-182)
    (12, 58, 18, 68, 30),  # D1 dark hall: lights (190-192), boss (90, 20), the lift (200, 210, 820)
    (13, 58, 26, 60, 30),  # D2 lift bottom, reached by the lift: blue key, note with the code
    (14, 57, 1, 64, 12),   # F  last hall, reached by stage 800 only: the boss fight, 999
]
S, HALL, N1, N2, W1, W2, K, V, E1, NE, E2, D1, D2, F = range(1, 15)

# Openings in the walls between areas: ('x', x, y) is the edge between (x-1, y) and (x, y),
# ('y', x, y) the edge between (x, y-1) and (x, y). The plate's edge (31, 17)-(31, 18) stays walled
# until stage 40 opens it.
PASSAGES = [('y', 29, 35), ('y', 30, 35), ('x', 26, 26), ('x', 26, 27), ('x', 13, 29), ('x', 13, 30),
            ('y', 6, 26), ('y', 7, 26), ('y', 6, 16), ('y', 7, 16), ('x', 41, 24), ('x', 41, 25),
            ('y', 46, 23), ('y', 47, 23), ('x', 53, 23), ('x', 53, 24), ('x', 53, 25), ('x', 53, 26),
            ('x', 58, 24), ('x', 58, 25), ('x', 61, 27)]
# Unseen walls inside F that only paths follow (a step inside an area ignores walls): (58, 6) opens
# to the north and west, (59, 6) to the east and south. In stage 999 the kind-3 actor then goes from
# (58, 6) to (60, 6) round the north and never stands on (59, 6), hero B's target, while B waits on
# (60, 6), the actor's target: each would wait for the other for good.
INNER_WALLS = [('x', 59, 6, 0x0F), ('y', 58, 7, 0x0C), ('y', 59, 6, 0x0C)]

# Markers: index: type, cell, flags (f flipped, d directional, a automatic: usable from the next
# area), the area whose first entry shows it (0: hidden at start), parts (frame, x, y, open).
# Every index not listed is a disabled marker in the void; 0 is the spare enabled one there.
SLOT_PARTS = [(k, 10 + 6 * k, -8, 0) for k in range(3)]
MARKERS = {
    0: (OBJECT, 1, 1, '', 0, []),
    21: (OBJECT, 36, 10, '', 0, []),          # tunnel end in N2, shown by 120
    55: (DOOR, 58, 25, 'a', E2, []),          # the gate, lower half
    56: (DOOR, 58, 24, 'a', E2, []),          # the gate, upper half
    60: (DOOR2, 41, 24, 'a', HALL, []),       # the east door of the hall
    70: (OBJECT, 65, 29, '', D1, []),         # lift lamp, off
    71: (OBJECT, 65, 29, '', 0, []),          # lift lamp, on
    72: (OBJECT, 63, 28, '', D1, []),         # lift car at rest
    73: (OBJECT, 63, 27, '', 0, []),          # lift shaft, cable and car while riding
    103: (OBJECT, 64, 28, '', 0, []),
    104: (OBJECT, 63, 28, '', 0, []),
    75: (OBJECT, 60, 27, '', D1, []),         # hatch out of the lift bottom
    83: (OBJECT, 3, 16, '', K, SLOT_PARTS),   # key slots 0, 1, 2
    87: (OBJECT, 4, 16, '', K, SLOT_PARTS),
    84: (OBJECT, 5, 16, '', K, SLOT_PARTS),
    88: (DOOR2, 6, 16, 'f', K, []),           # vault gate
    89: (OBJECT, 2, 21, '', K, []),           # statues, moved by the key slots
    90: (OBJECT, 2, 22, '', K, []),
    94: (OBJECT, 50, 15, '', 0, []),          # crate with the map, shown by 80
    96: (OBJECT, 6, 6, '', 0, []),            # portal, shown by 340
    97: (OBJECT, 6, 8, '', 0, []),            # code panel, shown when the keys are in
    98: (OBJECT, 29, 11, '', N1, []),         # boulder, slides away in 120
    102: (OBJECT, 29, 11, '', 0, []),         # tunnel mouth, shown by 120
    106: (PLATE, 31, 18, 'd', HALL, []),      # word plate before the north passage
    107: (OBJECT, 53, 23, 'a', E1, []),       # barrier, removed by 172
    108: (OBJECT, 53, 24, 'a', E1, []),
    109: (OBJECT, 53, 25, 'a', E1, []),
    110: (OBJECT, 53, 26, 'a', E1, []),
    124: (OBJECT, 22, 23, '', W1, [(3, 10, -8, 0), (4, 10, -14, 1)]),   # chest, part 1 = item 40
    182: (OBJECT, 58, 2, '', S, []),          # seal in the last hall, broken by 999
    194: (OBJECT, 61, 2, '', 0, []),          # rift, opened by 800, closed by 999
}
# Pickups: marker, item, cell; fire on them gives the item and removes the marker.
PICKUPS = [(1, 30, 32, 37), (2, 6, 39, 33), (3, 3, 14, 23), (4, 6, 20, 31), (5, 13, 4, 32),
           (6, 20, 10, 24), (7, 14, 32, 10), (8, 21, 39, 4), (9, 23, 35, 4), (10, 2, 44, 14),
           (11, 4, 55, 14), (12, 34, 55, 27), (13, 22, 58, 30), (14, 31, 60, 30), (94, 24, 50, 15)]
DOORS = 195


def show(d): return (4, 0, False, d, 0)
def hide(d): return (5, 0, False, d, 0)
def give(i): return (1, 0, False, i, 0)
def walk(hero, x, y): return (9, hero, False, x, y)
def stage(s, again=False): return (8, 0, again, s, 0)


# Uses: item (0 = bare hands), marker, the events it fires in order.
USES = [(0, 60, [hide(60), stage(70)]), (0, 106, [stage(40, True)]), (0, 124, [stage(100, True)]),
        (0, 98, [stage(120)]), (0, 102, [stage(150, True)]), (0, 21, [stage(160, True)]),
        (0, 83, [stage(220, True)]), (0, 87, [stage(230, True)]), (0, 84, [stage(240, True)]),
        (0, 97, [stage(340, True)]), (0, 96, [stage(800)]), (0, 75, [hide(75)]),
        # the gate scene is hero A's: call hero A to the other row first
        (0, 55, [walk(0, 57, 24), stage(180)]), (0, 56, [walk(0, 57, 25), stage(180)]),
        (0, 72, [stage(190, True)]), (23, 72, [stage(200)]), (24, 72, [stage(210)]),
        (0, 70, [stage(820, True)]), (0, 71, [stage(820, True)])]
USES += [(0, d, [stage(170, True)]) for d in (107, 108, 109, 110)]
USES += [(key, slot, [stage(250 + 30 * (key - 20) + 10 * n, True)])
         for key in (20, 21, 22) for n, slot in enumerate((83, 87, 84))]
USES += [(0, d, [give(i), hide(d)]) for d, i, x, y in PICKUPS]

# Events fired by the first entry into an area, after the markers it shows.
ENTRY = {S: [stage(0), stage(10)], HALL: [stage(50)], NE: [stage(80)],
         D1: [stage(190), stage(90), stage(20)]}


def level():
    """Level 0: fourteen rooms on a 72 x 50 map, walled on every edge between areas but at the
    passages. The heroes start in S (south); the hall H north of it leads west to W1, W2 and the key
    room K with the vault V, north through the word plate (stage 40, RAVEN) to N1 and by tunnel to
    N2, and east through the door to E1 and NE, past the barrier to E2 and through the gate into the
    dark hall D1 (x 58..68, y 18..30) with the lift down to D2. The last hall F (north-east) is
    reached by stage 800 only. Enemies stand in W1, W2, K, N1 and NE."""
    area = [[0] * H for _ in range(W)]
    for a, x0, y0, x1, y1 in ROOMS:
        for x in range(x0, x1 + 1):
            for y in range(y0, y1 + 1):
                area[x][y] = a
    floor = [[0 if area[x][y] else 127 for y in range(H)] for x in range(W)]
    xwall = [[WALL if x and area[x - 1][y] != area[x][y] else OPEN for y in range(H)] for x in range(W)]
    ywall = [[WALL if y and area[x][y - 1] != area[x][y] else OPEN for y in range(H)] for x in range(W)]
    for axis, x, y in PASSAGES:
        (xwall if axis == 'x' else ywall)[x][y] = OPEN
    for axis, x, y, v in INNER_WALLS:
        (xwall if axis == 'x' else ywall)[x][y] = v
    markers = dict(MARKERS)
    for d, i, x, y in PICKUPS:
        markers[d] = (OBJECT, x, y, '', area[x][y], [])

    events, tables, links = [], {}, {a: [] for a in range(len(ROOMS) + 1)}

    def fire(spec):
        events.append(spec)
        return len(events) - 1
    for item, d, specs in USES:
        tables.setdefault(item, []).extend((d, fire(e)) for e in specs)
    for d in sorted(markers):
        if markers[d][4]:
            links[markers[d][4]].append(fire(show(d)))
    for a, specs in ENTRY.items():
        links[a].extend(fire(e) for e in specs)

    cells = lambda grid: bytes(grid[x][y] & 0xFF for x in range(W) for y in range(H))
    nibbles = lambda grid: b''.join(bytes([(grid[x][y] >> 4) & 15, grid[x][y] & 15]) for x in range(W) for y in range(H))
    out = struct.pack('<bb', W, H) + cells(floor) + nibbles(ywall) + nibbles(xwall) + cells(area)
    out += struct.pack('<h', DOORS)
    for d in range(DOORS):
        kind, x, y, flags, shown, parts = markers.get(d, (OBJECT, 1, 1, 'x', 0, []))
        # type, cell, flags enabled, flipped, directional, automatic, then the parts
        out += struct.pack('<bbb4?b', kind, x, y, 'x' not in flags, 'f' in flags, 'd' in flags, 'a' in flags, len(parts))
        out += b''.join(struct.pack('<bbb??', f, px, py, on, False) for f, px, py, on in parts)
    # item tables: item, count, then (marker, event) pairs
    out += struct.pack('<b', len(tables))
    for item in sorted(tables):
        out += struct.pack('<bh', item, len(tables[item])) + b''.join(struct.pack('<hh', *p) for p in tables[item])
    # area links: per area id, (event, condition event or -1)
    out += struct.pack('<b', len(links))
    for a in range(len(links)):
        out += struct.pack('<b', len(links[a])) + b''.join(struct.pack('<hh', e, -1) for e in links[a])
    # events: type, target, repeatable, arg1, arg2
    out += struct.pack('<h', len(events)) + b''.join(struct.pack('<bb?hh', *e) for e in events)
    out += struct.pack('<h', 0)
    return out


# ---------------------------------------------------------------- sprites
def falling(parts, lying):
    # frames 22 to 25 (GameData set 3, action 3): the upper parts sink onto the legs; frame 26
    # (set 4, action 4): lying on the tile
    sink = [[parts[0]] + [(m, x, y + d) for m, x, y in parts[1:]] for d in (3, 6, 9, 12)]
    return sink + [lying]


def unit(colour):
    # legs, body and head stacked on the tile's centre. The parts' bottom edges
    # (Sprite.getFrameBounds) set the timing bands of screen 646, counted up from the feet: the
    # first 7 px a miss, the rest of the legs a partial hit, the body a full hit, higher a miss
    parts = [(0, 12, -7), (1, 12, -31), (2, 14, -37)]
    frames = [parts] * 22 + falling(parts, [(3, 5, 1), (2, 27, 1)]) + [parts] * 37
    return sprite([(12, 16), (12, 24), (8, 6), (22, 6)], frames, [colour])


def boss(colour):
    # kind 5 is taller and has a fourth part: above the body, the head is a partial hit up to
    # 7 px under the crest's bottom edge, those 7 px a miss
    parts = [(0, 11, -7), (1, 10, -29), (2, 13, -41), (3, 15, -48)]
    frames = [parts] * 22 + falling(parts, [(4, 2, 0), (2, 26, -1)]) + [parts] * 37
    return sprite([(14, 16), (16, 22), (10, 12), (6, 3), (24, 8)], frames, [colour])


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
    # frames 0 and 1: the HUD's energy gauge, full and empty (the full one is clipped to the energy)
    frames = [[(0, 0, -2)], [(13, 0, -2)], [(1, -62, 0)], [(1, -62, 0)], [(2, 0, 0)], [(2, 0, 0)],
              [(3, 0, 0)], [(3, 0, 0)], [(4, 0, 0)], [(4, -2, -2)]]
    # frames 10 to 13: the timing mark of screen 646 over an overrun, a partial hit, a full hit
    # and a miss (white, yellow, green, grey), centred on its x; 14 to 17: the same, larger, flashing
    frames += [[(5 + k, -2, 0)] for k in range(4)] + [[(9 + k, -4, -1)] for k in range(4)] + [[(4, 0, 0)]] * 2
    modules = [(9, 9), (124, 2), (4, 4), (6, 3), (5, 4)] + [(5, 4)] * 4 + [(9, 6)] * 4 + [(9, 9)]
    marks = [0xFFFFFF, 0xF0F000, 0x30E030, 0x808080]
    return sprite(modules, frames, [[0xE03030] + [0xF0F000] * 4 + marks + marks + [0x402020]])


def main():
    os.makedirs(OUT, exist_ok=True)
    write('EN', pack([strings()]))
    font = sprite([(6, 8)], [[(0, 0, 0)]], [0xFFFFFF, 0x909090, 0xA0A0A0, 0xC08850])
    charmap = struct.pack('<BH', 0x19, 256) + b''.join(struct.pack('<h', c if c >= 32 else -1) for c in range(256))
    write('1', pack([font, b'', charmap]))
    write('2', pack([bytes([2, 0x4A, 0x3A, 0x40 + i]) for i in range(7)]))
    # the menu title, and the splash logo, which ends above the version line at y 82
    write('4', pack([png(120, 36, (120, 30, 30)), png(48, 36, (90, 90, 120))]))
    engine = sprite([(18, 9)] * 9, [[(0, -2, -2)]] * 4, [0x909090])
    write('6', pack([b'', items(), b'', item_order(), hud(), engine]))
    write('7', pack([level(), definitions(), tiles()]))
    write('11', pack([cursor(), boxes(60, 14, 14, 0, 0, 0x6080A0), boxes(30, 6, 6, 0, 0, 0xD0D0D0), boxes(1, 4, 4, 0, 0, 0xFFFFFF)]))
    write('12', pack([(boss if i % 6 == 5 else unit)(UNIT_COLOURS[i % 6]) for i in range(12)]))
    write('13', pack([boxes(36, 8, 3, 22, -8, 0x404040)] * 2))
    write('14', pack([boxes(160, 6, 2, 22, -6, 0xC0C0C0)]))


if __name__ == '__main__':
    main()
