#!/usr/bin/env python3
"""Writes the game's data files (i, l, p, g0-g13, s, b0) into src/main/resources.

Run from anywhere: python3 tools/makedata.py
Everything here is placeholder content of our own: plain words, single-colour boxes and bars,
short MIDI tunes, and one simple table. All numbers are written big-endian, as the game reads them
with DataInputStream.
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def be(fmt, *v):
    return struct.pack('>' + fmt, *v)

# ---------------------------------------------------------------- strings (l)
S = {}
# group 0: only strings of the menus outside a game (cleared while a game runs)
S.update({0: 'Pinball', 1: 'New game', 2: 'Version 1.0', 3: 'Continue', 4: 'High scores',
          5: 'About', 6: 'Exit', 8: 'Players: %1', 9: 'Players', 10: 'Start',
          7: 'A pinball table for your phone. Flippers: 1 and 3. Plunger: hold 5 and let go. '
             'Nudge: 2, 4, 6 and 8. Back: the right soft key.'})
# group 1: menus in and out of a game, soft keys, score tables
S.update({27: '%3.%2.%1', 28: 'Yes', 29: 'No', 30: '%1?', 31: 'Select', 32: 'Back', 33: 'Change',
          34: 'Exit', 35: 'Game', 36: 'on', 37: 'off', 38: 'Options', 39: 'Help', 40: 'Sound',
          41: 'Vibration', 42: 'Reset scores', 44: 'Back to game', 45: 'Loading', 46: 'End game',
          47: 'Paused', 48: 'Back', 51: 'Next', 52: '%1. %2 %3', 55: 'Player', 56: 'Best scores',
          43: 'Hold 5 to pull the plunger and let go to launch. 1 and 3 lift the flippers. '
              '2, 4, 6 and 8 nudge the table; nudge too often and it tilts. Light the targets, '
              'rollovers and ramps for bonuses. Each player has three balls.\n\n'
              'Bumpers and slingshots score on every hit. The two rollovers at the top, the targets '
              'on both walls and the ramp targets light the eight lamps of the lane bonus. The hole '
              'opens the outlanes: a ball that falls into an open outlane is kicked back once. Shoot '
              'both ramps to light the saucer, then feed the saucer for an extra ball. The lock '
              'counts down to the jackpot. The kicker on the left wall and the gate lane at the top '
              'raise the bonus and the modes.'})
# group 2: messages of play
S.update({57: 'Extra ball!', 58: 'Jackpot!', 59: 'Lock', 60: 'Bonus x%1', 61: 'Target bonus!',
          62: 'Ramp combo!', 63: 'Mode level 1', 64: 'Mode level %1', 65: 'Top level %1!',
          66: 'Left lane open', 67: 'Right lane open', 68: 'Game over', 69: 'Ball lost',
          70: 'Score %1', 71: 'Final score %1', 72: 'Shoot again', 73: 'Good luck!',
          74: 'Lane bonus', 75: '%1 more for extra ball', 76: 'Kicker', 77: 'Hole',
          78: 'Moving target', 79: '%1 to go, then %2', 80: 'Ramps lit', 81: 'Ramps lit again',
          82: 'Super saucer', 83: 'Time %1', 84: 'Ramp', 85: 'Saucer over', 86: 'Mode over'})
# group 3: the first-run question and the intro
S.update({87: 'Sound on', 88: 'Skip'})
# group 4: standing texts of a game
S.update({94: 'Tilt!', 95: 'Careful!', 97: 'Balls left: %1', 98: 'Last ball', 99: 'Press 5',
          101: 'Paused: press a key', 104: 'OK', 105: 'Delete'})
GROUPS = [0, 27, 57, 87, 94, 106]

# ---------------------------------------------------------------- menus and items
# item: (type, target, state, label); 1 opens menu target, 2 runMenuCommand, 3 handleCommand,
# 4 toggles options[target]; target 1 on types 2 and 3 asks first. State 0 shown, 2 hidden.
ITEMS = {0: (1, 0, 0, 1), 1: (1, 1, 0, 4), 2: (1, 2, 0, 38), 3: (1, 3, 0, 39), 4: (1, 11, 0, 5),
         5: (4, 0, 0, 40), 6: (4, 1, 0, 41), 8: (3, 0, 2, 3), 13: (2, 1, 0, 6), 15: (2, 1, 0, 42),
         17: (2, 1, 0, 87), 19: (3, 0, 0, 44), 20: (3, 1, 0, 46), 21: (2, 0, 0, 48),
         22: (2, 0, 0, 28), 23: (2, 0, 0, 29), 24: (3, 0, 0, 10)}
MENUS = {0: [3, 9, 4, 0, 24],             # players screen: up to 4 players, confirm item 24
         1: [1, 4, 2, 0],                 # high scores: formatScores(0)
         2: [0, 38, 3, 5, 6, 15],         # options
         3: [1, 39, 1, 43],               # help page
         8: [0, 0, 7, 0, 8, 1, 2, 3, 4, 13],   # main menu
         10: [0, 47, 4, 19, 2, 3, 20],    # in-game menu
         11: [1, 5, 1, 7]}                # about page (messages[2] appended)

# ---------------------------------------------------------------- keys
# game codes: 1-4 up, down, left, right (arrows), 5 select, 21/22 soft keys, 48-57 digits
KEYS = [1, 50, 2, 56, 21, 5, 53, 0, 0, 21, 5, 53, 22, 4, 54, 3, 52, 53, 5,
        52, 3, 54, 4, 56, 2, 50, 1, 1, 50, 2, 56, 0, 0, 0, 0, 0, 0]

# ---------------------------------------------------------------- palette and frames (p, g*)
RGB = [None, (0, 0, 0), (255, 255, 255), (255, 220, 0), (230, 40, 30), (40, 200, 60),
       (40, 90, 230), (255, 140, 0), (150, 150, 150), (120, 70, 30), (0, 200, 220), (200, 60, 200)]
WHITE, YELLOW, RED, GREEN, BLUE, ORANGE, GREY, BROWN, CYAN, MAGENTA = range(2, 12)

def box(w, h, c):
    return (w, h, [c] * (w * h))

def bar(x0, y0, x1, y1, c, t=2):
    """A single-colour bar from (x0, y0) to (x1, y1) inside a frame just big enough for it."""
    w, h = abs(x1 - x0) + t + 1, abs(y1 - y0) + t + 1
    ox, oy = min(x0, x1), min(y0, y1)
    px = [0] * (w * h)
    n = max(abs(x1 - x0), abs(y1 - y0), 1)
    for i in range(n + 1):
        x = x0 - ox + (x1 - x0) * i // n
        y = y0 - oy + (y1 - y0) * i // n
        for dx in range(t):
            for dy in range(t):
                if x + dx < w and y + dy < h:
                    px[(y + dy) * w + x + dx] = c
    return (w, h, px)

FRAMES = {}   # frame number -> (set, (w, h, pixels))
SETS = {}     # set -> list of frame numbers

def frame(no, sset, art):
    FRAMES[no] = (sset, art)
    SETS.setdefault(sset, []).append(no)

# ---------------------------------------------------------------- the table (b0)
def U(v):
    """pixels to polygon units (world units / 16); 176 pixels are 65536 world units"""
    return int(round(v * 4096 / 176.0))

points = []
def P(x, y, raw=False):
    p = (x, y) if raw else (U(x), U(y))
    if p not in points:
        points.append(p)
    return points.index(p)

NPLAT = 40
plats = [{'lane': 0, 'runs': []} for _ in range(NPLAT)]
WALL, SENSOR = 64, 0

def chain(p, pts, flags, tags=0, lane=None, raw=False):
    """Edges along pts in order; the ball's side is on the right of each edge (x right, y down)."""
    n = len(pts) - 1
    fl = flags if isinstance(flags, list) else [flags] * n
    tg = tags if isinstance(tags, list) else [tags] * n
    f = 1.0 if raw else 4096 / 176.0
    ids, edges = [P(pts[0][0], pts[0][1], raw)], []
    for i, ((x0, y0), (x1, y1)) in enumerate(zip(pts, pts[1:])):
        # The game squares edge lengths and cross products in int arithmetic, so long edges are
        # cut into pieces of at most 1396 polygon units (60 pixels).
        k = max(1, -int(-((x1 - x0) ** 2 + (y1 - y0) ** 2) ** 0.5 * f // 1396))
        for j in range(1, k + 1):
            x, y = x0 + (x1 - x0) * j / k, y0 + (y1 - y0) * j / k
            end = P(int(round(x)), int(round(y)), True) if raw else P(x, y)
            edges.append(((tg[i] << 8) | fl[i] | 1, end))
    plats[p]['runs'].append((ids[0], edges))
    if lane is not None:
        plats[p]['lane'] = lane

def obstacle(p, pts, flags, tags=0):
    """A closed shape the ball stays outside of: pts go anticlockwise on the screen."""
    chain(p, pts + [pts[0]], flags, tags)

def boxshape(x0, y0, x1, y1):
    return [(x1, y0), (x0, y0), (x0, y1), (x1, y1)]

SHOOT_L, SHOOT_R, PLUNGER_Y = 3904, 4080, 7044   # shooter lane in polygon units
# outer walls (platform 5): left wall, top, the shooter lane's right wall
chain(5, [(3, 335), (3, 40), (40, 4), (141, 4)], WALL)
chain(5, [(U(141), U(4)), (SHOOT_R, U(34)), (SHOOT_R, U(320)), (SHOOT_L, U(320))], WALL, raw=True)
# the table's right wall and, on its other side, the shooter lane's left wall
chain(5, [(SHOOT_L, U(60)), (SHOOT_L, U(335))], WALL, raw=True)
chain(5, [(SHOOT_L, U(320)), (SHOOT_L, U(60))], WALL, raw=True)
# inlane guides, whose tops end at the lower flippers' top corners, the outlanes' inner walls, and
# the guides' undersides
chain(18, [(50, 297), (14, 274), (14, 335)], WALL)
chain(18, [(14, 276), (50, 299)], WALL)
chain(18, [(U(154), U(335)), (U(154), U(274)), (U(118), U(297))], WALL, raw=True)
chain(18, [(118, 299), (154, 276)], WALL)
# rollover posts and the gate lane's walls (platform 19)
for x in (50, 70, 90):
    obstacle(19, boxshape(x - 1, 14, x + 1, 30), WALL)
obstacle(19, boxshape(117, 40, 119, 62), WALL)
obstacle(19, boxshape(137, 40, 139, 62), WALL)

# 0: drain (tag 2), outlane arming (4, 5) and switching (1, 3)
chain(0, [(168, 335), (0, 335)], SENSOR, 2)
chain(0, [(14, 250), (3, 250)], SENSOR, 4)
chain(0, [(3, 262), (14, 262)], SENSOR, 1)
chain(0, [(168, 250), (154, 250)], SENSOR, 5)
chain(0, [(154, 262), (168, 262)], SENSOR, 3)
# 1-4: lane gates: 1/3 close the outlanes (start on), 2/4 kick a ball back out (start off); 1/3 slope
# down onto the slingshots, so that no ball lies on them
chain(1, [(16, 246), (3, 238)], WALL)
chain(2, [(14, 300), (3, 300)], 128 | 40)
chain(3, [(SHOOT_L, U(238)), (U(152), U(246))], WALL, raw=True)
chain(4, [(SHOOT_L, U(300)), (U(154), U(300))], 128 | 40, raw=True)
# 6-8: bumpers that push
for p, (cx, cy) in zip((6, 7, 8), ((60, 95), (100, 95), (80, 118))):
    obstacle(p, boxshape(cx - 6, cy - 6, cx + 6, cy + 6), 128 | 40, 1)
# 11: kicker on the left wall
chain(11, [(6, 242), (6, 230)], SENSOR, 1)
# 20: rollovers: lane A tags 1 (down) and 4 (up), lane B tags 2 (down) and 3 (up)
chain(20, [(70, 22), (50, 22)], SENSOR, 1)
chain(20, [(50, 22), (70, 22)], SENSOR, 4)
chain(20, [(90, 22), (70, 22)], SENSOR, 2)
chain(20, [(70, 22), (90, 22)], SENSOR, 3)
# 21: hole, 22: moving target, 23: lock (three holes)
chain(21, [(120, 160), (108, 160)], SENSOR, 1)
obstacle(22, boxshape(40, 62, 48, 68), WALL)
chain(23, [(86, 56), (94, 56), (102, 56), (110, 56)], SENSOR, [1, 2, 3])
# 25, 32: slingshots, kicking on their long faces
obstacle(25, [(34, 278), (14, 246), (14, 270)], [128 | 32, WALL, WALL], [1, 0, 0])
obstacle(32, [(154, 246), (134, 278), (154, 270)], [128 | 32, WALL, WALL], [1, 0, 0])
# 26, 33: ramp entries: targets (tags 1, 2), then the lift to lane 1 (tag 3)
chain(26, [(16, 226), (28, 226), (40, 226)], SENSOR, [1, 2])
chain(26, [(16, 222), (40, 222)], SENSOR, 3)
chain(33, [(128, 226), (140, 226), (152, 226)], SENSOR, [1, 2])
chain(33, [(128, 222), (152, 222)], SENSOR, 3)
# 28, 29: the ramps' walls on lane 1; 30, 31: their exits back to lane 0
for p, x0, x1 in ((28, 16, 40), (29, 128, 152)):
    chain(p, [(x0, 224), (x0, 172)], WALL, lane=1)
    chain(p, [(x1, 172), (x1, 224)], WALL)
    chain(p, [(x1, 224), (x0, 224)], WALL)
chain(30, [(16, 174), (40, 174)], SENSOR, 2, lane=1)
chain(30, [(40, 220), (16, 220)], SENSOR, 1)
chain(31, [(128, 174), (152, 174)], SENSOR, 1, lane=1)
chain(31, [(152, 220), (128, 220)], SENSOR, 2)
# 27: four targets on the left wall, 39: two on the right wall
chain(27, [(4, 140), (4, 130), (4, 120), (4, 110), (4, 100)], WALL, [1, 2, 3, 4])
chain(39, [(U(167), U(100)), (U(167), U(110)), (U(167), U(120))], WALL, [1, 2], raw=True)
# 34: the plunger, under the ball's rest point (65024, 112640)
chain(34, [(SHOOT_R, PLUNGER_Y), (SHOOT_L, PLUNGER_Y)], WALL, raw=True)
# 35: the shooter lane sensor: 2 on the way out, 1 on the way back
chain(35, [(SHOOT_L, U(70)), (SHOOT_R, U(70))], SENSOR, 2, raw=True)
chain(35, [(SHOOT_R, U(70)), (SHOOT_L, U(70))], SENSOR, 1, raw=True)
# 36: gate lane: 3 lights the ring, 4 collects it, edges tagged 6 close the lane after a lock
chain(36, [(119, 60), (137, 60)], SENSOR, 3)
chain(36, [(119, 44), (137, 44)], SENSOR, 4)
chain(36, [(119, 63), (137, 63)], WALL, 6)
# 38: saucer: 1 on the way down, 2 on the way up
chain(38, [(94, 145), (82, 145)], SENSOR, 1)
chain(38, [(82, 145), (94, 145)], SENSOR, 2)

# flippers: (down platform, up platform, pivot, tip x, length sign, slots down/up)
# down pose: long bottom edge tagged 1; up pose: long top edge tagged 2
FLIPPERS = []
def flipper(pd, pu, px, py, length, side, slots):
    s = 1 if side == 'L' else -1
    A, C = (px - 2 * s, py - 3), (px - 2 * s, py + 3)
    B, Bu = (px + s * (length - 2), py + 11), (px + s * (length - 2), py - 15)
    if side == 'L':
        chain(pd, [B, A, C], WALL); chain(pd, [C, B], WALL, 1)
        chain(pu, [Bu, A], WALL, 2); chain(pu, [A, C, Bu], WALL)
    else:
        chain(pd, [A, B], WALL); chain(pd, [B, C], WALL, 1); chain(pd, [C, A], WALL)
        chain(pu, [A, Bu], WALL, 2); chain(pu, [Bu, C, A], WALL)
    # pivot in 256 world units
    FLIPPERS.append((int(round(px * 65536 / 176.0 / 256)), int(round(py * 65536 / 176.0 / 256)),
                     pd, pu, slots[0], slots[1], 1, 2, 240))
    return A, B, Bu
fl = [flipper(9, 10, 52, 300, 28, 'L', (0, 1)), flipper(12, 13, 116, 300, 28, 'R', (2, 3)),
      flipper(14, 15, 46, 200, 22, 'L', (4, 5)), flipper(16, 17, 122, 200, 22, 'R', (6, 7))]

# ---------------------------------------------------------------- frames and entities
frame(3, 3, box(120, 20, YELLOW))                 # title
frame(55, 11, box(80, 12, ORANGE))                # intro: tagline, logo, two actors
frame(56, 11, box(80, 30, RED))
frame(57, 11, box(20, 30, BLUE))
frame(58, 11, box(20, 30, GREEN))
frame(59, 12, box(6, 6, WHITE))                   # the ball
nxt = [0]
def newframe(sset, art):
    while nxt[0] in FRAMES or nxt[0] in (3, 55, 56, 57, 58, 59):
        nxt[0] += 1
    frame(nxt[0], sset, art)
    return nxt[0]

ENT = [None] * 133   # entity: (frame, x, y, shown at start)
def ent(slot, fr, x, y, shown=1):
    ENT[slot] = (fr, int(x), int(y), shown)

# flippers, drawn as bars between their pivot and tip (sets 0 and 1)
for i, (A, B, Bu) in enumerate(fl):
    for j, tip in enumerate((B, Bu)):
        sset = 0 if i * 2 + j < 3 else 1
        f = newframe(sset, bar(A[0], A[1] + 3, tip[0], tip[1] - (3 if j else 0), CYAN, 4))
        ent(i * 2 + j, f, min(A[0], tip[0]), min(A[1] + 3, tip[1] - (3 if j else 0)), 0)
LIGHT = {c: newframe(2, box(5, 5, c)) for c in (YELLOW, RED, GREEN, BLUE, WHITE, ORANGE)}
BUMPER = newframe(4, box(12, 12, MAGENTA))
FLASH = newframe(4, box(16, 16, WHITE))
SLING = newframe(4, box(20, 32, WHITE))
ent(8, newframe(5, box(8, 6, RED)), 40, 62)                 # moving target
ent(9, newframe(5, box(7, 14, GREY)), SHOOT_L * 176 / 4096, 303)   # plunger
def lights(slots, x, y, dx, c, dy=0):
    for k, s in enumerate(slots):
        ent(s, LIGHT[c], x + dx * k, y + dy * k, 0)
lights([10], 6, 252, 0, GREEN); lights([11], 158, 252, 0, GREEN)
lights([92], 6, 266, 0, YELLOW); lights([93], 158, 266, 0, YELLOW)
ent(12, SLING, 14, 246, 0); ent(13, SLING, 134, 246, 0)
lights(range(14, 17), 64, 320, 7, RED)
lights(range(24, 34), 50, 327, 7, ORANGE)
lights([34], 56, 320, 0, WHITE); lights([35], 120, 320, 0, WHITE)
lights(range(36, 41), 122, 76, 7, YELLOW)
lights(range(41, 45), 10, 84, 7, GREEN)
lights([45], 10, 226, 0, RED)
lights([46], 74, 40, 0, ORANGE); lights([47], 82, 40, 0, RED)
lights(range(48, 56), 48, 132, 10, BLUE)
for row, base in enumerate((56, 60, 64)):
    lights(range(base, base + 4), 66, 168 + 8 * row, 10, (GREEN, YELLOW, RED)[row])
lights([68], 22, 232, 0, BLUE); lights([69], 140, 232, 0, BLUE)
lights([70], 10, 92, 0, WHITE); lights([71], 156, 92, 0, WHITE)
lights([72, 73], 8, 104, 0, YELLOW, 10); lights([74, 75], 158, 104, 0, YELLOW, 10)
lights([76, 77], 58, 36, 20, YELLOW); lights([78, 79], 130, 232, 12, YELLOW)
lights([80, 81], 18, 232, 12, YELLOW); lights([82], 112, 152, 0, RED)
lights(range(83, 88), 62, 256, 9, GREEN); lights(range(88, 92), 66, 264, 9, ORANGE)
lights(range(94, 98), 70, 150, 9, BLUE); lights(range(98, 102), 70, 157, 9, WHITE)
lights(range(128, 133), 68, 102, 7, RED)
for s, b, (cx, cy) in zip((107, 109, 111), (102, 103, 104), ((60, 95), (100, 95), (80, 118))):
    ent(b, BUMPER, cx - 6, cy - 6)
    ent(s, FLASH, cx - 8, cy - 8, 0)
# walls and marks, each a box of its own size (sets 6, 7, 8)
WALLS = [(3, 40, 2, 296), (40, 3, 102, 2), (141, 3, 2, 2), (167, 60, 2, 275), (174, 34, 2, 287),
         (49, 14, 3, 17), (69, 14, 3, 17), (89, 14, 3, 17), (117, 40, 3, 23), (137, 40, 3, 23),
         (3, 4, 36, 2), (150, 6, 2, 28), (16, 172, 2, 53), (39, 172, 2, 53), (128, 172, 2, 53),
         (151, 172, 2, 53), (3, 100, 3, 40), (165, 100, 3, 20), (82, 144, 13, 3), (108, 160, 13, 3),
         (86, 56, 25, 2), (3, 230, 4, 13), (3, 241, 13, 2), (152, 241, 16, 2), (168, 320, 8, 3),
         (14, 274, 36, 2), (118, 274, 36, 2)]
free = [s for s in range(133) if ENT[s] is None]
assert len(free) >= len(WALLS), (len(free), len(WALLS))
for k, (x, y, w, h) in enumerate(WALLS):
    c = (GREY, GREY, GREY, GREY, GREY, WHITE, WHITE, WHITE, BROWN, BROWN, GREY, GREY, CYAN, CYAN,
         CYAN, CYAN, YELLOW, YELLOW, MAGENTA, RED, BROWN, RED, GREEN, GREEN, GREY, GREY, GREY)[k]
    ent(free[k], newframe(6 + k // 10, box(w, h, c)), x, y)
for s in range(133):
    if ENT[s] is None:
        ent(s, -1, 0, 0, 0)

# ---------------------------------------------------------------- sounds (s)
def midi(notes, ms_per_note=90):
    tpq = 96     # 120 bpm: a quarter note is 500 ms
    ticks = max(1, ms_per_note * tpq // 500)
    ev = b'\x00\xc0\x50'
    for n in notes:
        ev += b'\x00\x90' + bytes([n, 100]) + vlq(ticks) + b'\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + be('IHH H', 6, 0, 1, tpq) + b'MTrk' + be('I', len(ev)) + ev, ms_per_note * len(notes)

def vlq(v):
    out = [v & 0x7f]
    v >>= 7
    while v:
        out.insert(0, 0x80 | (v & 0x7f))
        v >>= 7
    return bytes(out)

SOUNDS = [midi([60 + (i * 5) % 24, 64 + (i * 7) % 24, 67 + (i * 3) % 12]) for i in range(26)]
SOUNDS.append(midi([60, 64, 67, 72, 67, 72], 150))   # 26: the intro

# ---------------------------------------------------------------- writing
def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def main():
    os.makedirs(OUT, exist_ok=True)
    # l
    l, offsets = b'', []
    for g in range(5):
        offsets.append(len(l))
        for i in range(GROUPS[g], GROUPS[g + 1]):
            t = S.get(i, '').encode('utf-8')
            l += be('H', len(t)) + t
    write('l', l)
    # p: one palette
    pal = [0] + [((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3) for r, g, b in RGB[1:]]
    write('p', bytes([1, len(pal)]) + b''.join(be('H', c) for c in pal[1:]))
    # g0-g13 and the frame table
    nframes = 75
    first, count, sizes = [0] * 14, [0] * 14, [0] * nframes
    for sset in range(14):
        fr = sorted(SETS.get(sset, []))
        assert fr == list(range(fr[0], fr[0] + len(fr))) if fr else True, (sset, fr)
        first[sset], count[sset] = (fr[0] if fr else 0), len(fr)
        data = b''
        for f in fr:
            w, h, px = FRAMES[f][1]
            assert w * h < 3000, (f, w, h)
            packed = be('HHB', w, h, 0) + bytes(px) + b'\x00'
            sizes[f] = len(packed)
            data += packed
        write('g%d' % sset, data)
    # s
    s, soffs = b'', {}
    for i, (d, ms) in enumerate(SOUNDS):
        if i in (0, 26):
            soffs[i] = len(s)
        s += d
    write('s', s)
    # i
    flags = [0] * 395
    flags[0:37] = KEYS
    flags[37:43] = GROUPS
    flags[43:57] = count
    flags[57:71] = first
    flags[71:146] = list(range(75))
    flags[146:150] = [26, 1, 0, 26]
    flags[150:177] = list(range(26)) + [0]
    rec, starts = [], [0] * 18
    for m in sorted(MENUS):
        starts[m] = len(rec)
        rec += MENUS[m]
    assert len(rec) <= 92
    flags[177:177 + len(rec)] = rec
    flags[269:287] = starts
    for it, v in ITEMS.items():
        flags[287 + it * 4:291 + it * 4] = v
    ints = [0] * 161
    ints[0:5] = offsets
    ints[5:80] = sizes
    ints[80] = soffs[0]
    ints[106] = soffs[26]
    ints[107:134] = [ms for d, ms in SOUNDS]
    ints[134:161] = [len(d) for d, ms in SOUNDS]
    write('i', bytes([1] * 27) + be('395h', *flags) + be('161i', *ints))
    # b0
    b = bytes([2, 2, 0, 2, 1, 3])                                   # flipper groups
    b += be('38i', 0, 0, *[v for f in FLIPPERS for v in f])         # flippers
    b += bytes([0, 0, 9, 10, 13, 12, 12, 12, 12, 12, 12, 12, 12])   # sets loaded at start
    b += be('2h', 0, 0)                                             # view origin of stage 0
    pats = [(2, 250, 0b10), (2, 150, 0b10), (2, 60, 0b10), (2, 100, 0b10), (4, 100, 0b1000),
            (4, 100, 0b0100), (4, 100, 0b0010), (4, 100, 0b0001), (1, 115, 0b1)]
    b += b''.join(be('2i', n | t << 6, bits) for n, t, bits in pats)
    ents = [0, 133]
    for fr, x, y, shown in ENT:
        ents += [fr, x - 1, y - 1, 0, shown]
    b += be('%dh' % len(ents), *ents)
    assert len(b) == 1581, len(b)
    poly = [len(points)] + [c for p in points for c in p] + [NPLAT]
    for pl in plats:
        n = sum(len(e) for _, e in pl['runs'])
        poly += [pl['lane'], n]
        for start, edges in pl['runs']:
            poly += [len(edges), start]
            for fl_, end in edges:
                poly += [fl_ - 65536 if fl_ > 32767 else fl_, end]
    assert len(poly) <= 2294, len(poly)
    b += be('%dh' % len(poly), *poly)
    write('b0', b)

if __name__ == '__main__':
    main()
