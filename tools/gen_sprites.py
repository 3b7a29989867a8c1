# Writes placeholder sprite sheets (SpriteImage) and the maps /m0, /m1 (TileMap) into
# src/main/resources (or [outdir]). Usage (from the project's root): python3 tools/gen_sprites.py [outdir]
# Sheet "/<name>" = frame table, "/<name>.png" = frames side by side; layouts are documented at the
# readers (SpriteImage.java, TileMap.java). Art is blank: each frame is a transparent cell with a
# one-pixel outline, so boxes and motion can be seen. No PIL needed.
import os, struct, sys, zlib

out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
os.makedirs(out, exist_ok=True)

def png(width, height, pixel):          # pixel(x, y) -> (r, g, b, a); RGBA, 8 bits, no filter
    raw = b''.join(b'\x00' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def write(name, data):
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)

def sheet(name, w, h, actions, kind=0, color=(255, 255, 255)):
    """actions: list of (loop, [ticks per step]); step k shows frame k. Anchor at the bottom centre."""
    frames = max([len(steps) for loop, steps in actions] + [1])
    left, top = -(w // 2), -h
    table = struct.pack('>B4h', kind, left, top, w, h) + struct.pack('>B', frames)
    for f in range(frames):
        table += struct.pack('>6h', left, top, w, h, f * w, 0)
    table += struct.pack('>B', len(actions))
    for loop, steps in actions:
        table += struct.pack('>BB', 1 if loop else 0, len(steps))
        table += b''.join(struct.pack('>BB', k, t) for k, t in enumerate(steps))
    write(name, table)
    def pixel(x, y):
        cx = x % w
        return color + (255,) if cx in (0, w - 1) or y in (0, h - 1) or (cx == w // 2 and y == h - 2 - x // w) else (0, 0, 0, 0)
    write(name + '.png', png(w * frames, h, pixel))

def one_shot(n, ticks=2): return (False, [ticks] * n)
def looping(n, ticks=4): return (True, [ticks] * n)

# map actor sheets /c0../c5 (Stage.sheetFlags bit i): 0..3 stand down/up/left/right, 4..7 walk, 8..15 the same in flight
MAP = [looping(1)] * 4 + [looping(2)] * 4 + [looping(1)] * 4 + [looping(2)] * 4
for i, color in enumerate([(255, 255, 0), (0, 255, 255), (255, 160, 0), (0, 255, 0), (255, 0, 0), (200, 200, 200)]):
    actions = list(MAP)
    if i == 2:
        actions[1] = one_shot(1)      # chest: action 1 = opened, held
    sheet('c%d' % i, 32, 48, actions, color=color)

# battle bodies: 0 idle and 7 low-hp idle loop; 1 attack, 2 hurt, 3 approach, 4 arrive, 5 dodge, 6 down,
# 8 critical, 9 cast, 10 item/defend, 11 boss-intro pose. Heroes /f_role01..07, monsters and duel mirrors /f_boss*.
BODY = [looping(2)] + [one_shot(4)] * 6 + [looping(2)] + [one_shot(4)] * 4
for name in ['f_role%02d' % i for i in range(1, 8)] + ['f_boss01', 'f_boss09', 'f_boss10', 'f_boss11', 'a_role01f']:
    sheet(name, 48, 64, BODY, color=(255, 255, 255))

# f_effect: effect ids 0..31; 1 blind and 3 poison icons loop; the rest play once
sheet('f_effect', 48, 48, [looping(4) if a in (1, 3) else one_shot(4) for a in range(32)], color=(255, 128, 255))
sheet('f_kuang', 74, 100, [one_shot(4, 1)], color=(255, 220, 160))
sheet('a_jiantou', 16, 16, [looping(2)], color=(255, 255, 0))
sheet('a_duiwu', 16, 16, [(False, [1, 1]), (False, [1]), (False, [1] * 9)], color=(160, 200, 255))
sheet('a_xuanze', 48, 48, [looping(2)] * 6, color=(255, 255, 0))
sheet('a_cover_jiantou', 16, 16, [looping(2)], color=(255, 255, 0))
sheet('a_xuan', 40, 40, [looping(8, 1)], color=(255, 255, 255))
sheet('a_bazhe', 16, 16, [looping(2)], color=(255, 255, 0))
sheet('a_dian', 32, 32, [looping(2)], color=(255, 255, 0))
sheet('a_xiangqian', 48, 48, [one_shot(10, 1)], color=(0, 255, 255))
sheet('a_hecheng', 48, 48, [one_shot(6, 2)], color=(0, 255, 255))
sheet('a_wupin', 32, 32, [looping(1)] * 19 + [one_shot(6, 2)], color=(255, 200, 0))
sheet('a_hua', 48, 48, [(False, [1] * 8)], color=(255, 128, 192))

# tileset /t0.png: 32x32 tiles 1 grass, 2 rock, 3 water, 4 water (animated with 3), 5 treetop, 6 roof, 7 path
TILE = 32
TILE_COLORS = [(60, 150, 60, 255), (110, 110, 110, 255), (40, 80, 200, 255), (60, 110, 230, 255),
               (20, 90, 20, 255), (150, 60, 40, 255), (190, 170, 110, 255)]
write('t0.png', png(TILE * len(TILE_COLORS), TILE, lambda x, y: TILE_COLORS[x // TILE]))

def tilemap(map_id, houses, pond, rocks):
    """640x480 px (20x15 tiles). Rows 4..11 (y 128..383) are walkable grass with a path on row 7,
    rows 0..3 and 12..14 are rock; houses (roofs on rows 2..3, drawn over actors), a pond and rocks block."""
    cols, rows = 20, 15
    ground = [[1] * cols for _ in range(rows)]
    trees = [[0] * cols for _ in range(rows)]
    roofs = [[0] * cols for _ in range(rows)]
    blocked = [[0] * cols for _ in range(rows)]
    for r in list(range(0, 4)) + list(range(12, 15)):
        for c in range(cols):
            ground[r][c] = 2
            blocked[r][c] = 1
    for c in range(cols):
        ground[7][c] = 7
        trees[12][c] = 5                      # treetops hang over the south edge
    for c in houses:                          # a house of 2 columns: roof on rows 2..3
        for cc in (c, c + 1):
            for r in (2, 3):
                roofs[r][cc] = 6
    for c, r in pond:
        ground[r][c] = 3 if (c + r) % 2 == 0 else 4
        blocked[r][c] = 1
    for c, r in rocks:
        ground[r][c] = 2
        blocked[r][c] = 1
    data = struct.pack('>4h', TILE, TILE, cols, rows) + struct.pack('>i', 0x204020)
    data += struct.pack('>H', len('/t0.png')) + b'/t0.png'
    layers = [(3, ground), (2, trees), (2, roofs)]       # layer 1 = the top zone's layer (layers-2)
    data += struct.pack('>b', len(layers))
    for kind, grid in layers:
        data += struct.pack('>b', kind) + bytes(t for row in grid for t in row)
    data += bytes(b for row in blocked for b in row)
    data += struct.pack('>b', 1) + struct.pack('>BBB', 3, 2, 8)   # water tiles 3, 4 swap every 8 ticks
    write('m%d' % map_id, data)

tilemap(0, houses=[6, 9, 12], pond=[(c, r) for c in (15, 16) for r in (9, 10)], rocks=[(8, 10)])
tilemap(1, houses=[], pond=[(c, r) for c in (5, 6, 7) for r in (10, 11)], rocks=[(12, 5), (13, 9)])
print('sprites and maps ->', os.path.abspath(out))
