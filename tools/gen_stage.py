# Writes the stage pack /s0 read by Stage.loadStage/readData into src/main/resources (or [outdir]).
# Usage (from the project's root): python3 tools/gen_stage.py [outdir]
# Stage id = file*10 + entry+1: a new game (level 0) and level 1 take record 0, level 2 takes record 1.
# Record 0 "青石村": walk, talk to the village head, open a chest (item and gold), the shop, one battle
# (formation 0), and the east edge leads to record 1 "村外小路", whose west edge leads back. The village head opens
# task 50 and pays it once the bandit is gone.
# Record 1 ends the trial phase (vars[0] = 14) and holds the tutorials (op 105: inlay, 经脉, 七巧花, each once),
# the lottery (op 98) and a challenger (formation 3) whose fight can be lost.
# Actor records follow AnimationSet.readState; maps are TileMap /m0, /m1; sheets are SpriteImage's.
# Script variables used: vars[0..13] (/e must hold at least 14).
import os, struct, sys
from binfmt import utf

def u16(v): return struct.pack('>H', v)
def s16(v): return struct.pack('>h', v)
def s8(v):  return struct.pack('>b', v)
def u8(v):  return struct.pack('>B', v)
def s32(v): return struct.pack('>i', v)
def s64(v): return struct.pack('>q', v)
def shorts(lst): return b''.join(s16(x) for x in lst)
def block(lst):             # s16 byte length, then the shorts
    return s16(2*len(lst)) + shorts(lst)
def cmd(op, *operands):     # command: size word (bytes after it, as skipArray/skipTo read it), opcode, operands
    body = [op] + [x for o in operands for x in (o if isinstance(o, list) else [o])]
    return [2*len(body)] + body
def L(v): return [0, v]     # literal operand
def VAR(i): return [2, i]   # operand read from GameLoop.vars[i]
def RV(i): return [1, i]    # operand from Stage.readValue(i)
TRUE = [1, 0]               # AND over zero sub-conditions
EQ, NE, LT, GT, LE, GE = range(6)
def cmp(a, op, b): return [0] + a + [op] + b
def AND(*c): return [1, len(c)] + [x for y in c for x in y]
FIRE = cmp(RV(18), EQ, L(1))            # key bit 256 (fire, '5') pressed
def near(x, y, d=40):                   # main actor (vars[1], vars[2]) within d of (x, y)
    return [cmp(VAR(1), GE, L(x - d)), cmp(VAR(1), LE, L(x + d)),
            cmp(VAR(2), GE, L(y - d)), cmp(VAR(2), LE, L(y + d))]
def code(cond, *cmds): return cond + [len(cmds)] + [x for c in cmds for x in c]

# actor record (AnimationSet.readState): s16 imageIndex, s16 x, s16 y, s32 flags, s16 defaultAnim, s8 zone,
# s8 memberId (-1 or the party member id whose map actor this is), u8 bits (1 active, 2 enabled), s8 n, n x s16 params
def actor(sheet, x, y, zone=0, member=-1, active=True, flags=0, params=()):
    return (s16(sheet) + s16(x) + s16(y) + s32(flags) + s16(0) + s8(zone) + s8(member)
            + u8((1 if active else 0) | 2) + s8(len(params)) + shorts(params))
# party actors: members 0..3 share sheet 0; only the party's actors are made active by Stage.refreshActorList
def party(x, y): return [actor(0, x, y, 1, m, m == 0) for m in range(4)]
SHEETS = 6                  # 0 hero, 1 village head, 2 chest (action 1 = open), 3 shopkeeper, 4 bandit, 5 sign

def record(name, map_id, strings, actors, tables):
    rec = utf(name) + s16(map_id)
    rec += s8(1) + s64((1 << SHEETS) - 1)   # bit i set = sheet i (SpriteImage.createAll)
    rec += s8(2) + s8(0) + s8(0)            # 2 zones; the last is pinned to the map's layers-2
    rec += s16(len(strings)) + b''.join(utf(s) for s in strings)
    rec += s16(len(actors)) + b''.join(actors)
    rec += s16(0)                           # no cutscenes
    rec += s16(len(tables))
    for keys, c in tables:
        rec += s8(len(keys)) + b''.join(s8(k) for k in keys) + block(c)
    return rec

# ---- record 0: 青石村 (map 0, 640x480) ----
S = ['旁白', '欢迎来到青石村。|方向键行走，5键对话。', '村长', '年轻人，村外有山贼出没，|路过时千万小心。',
     '宝箱', '打开宝箱，获得物品X2和金钱1000。', '宝箱是空的。', '掌柜', '客官，看看小店的货物吧。',
     '山贼', '此山是我开，留下买路财！', '拦路山贼', '战斗', '0', '山贼逃走了。', '山贼已除，多谢少侠！']
NPC, CHEST, SHOP, BANDIT = (200, 160), (300, 160), (400, 160), (300, 360)
A = party(100, 240) + [actor(1, *NPC), actor(2, *CHEST), actor(3, *SHOP),
                       actor(4, *BANDIT, flags=0x40000, params=(0, 4, 13, 0, -1, 13))]   # shown while vars[4] is 0
T = [
    ([0], code(TRUE, cmd(0, L(-2)))),                                          # start: control to the main actor
    ([1], code(cmp(VAR(6), EQ, L(0)), cmd(26, L(0), L(0), L(0), L(1)), cmd(1, 2, 6, L(1)))),   # first entry
    ([3], code(TRUE, cmd(11, 2, 1, 2, 2, L(0)))),                              # each frame: vars[1], vars[2] = x, y
    ([3], code(cmp(VAR(1), GT, L(600)), cmd(25, L(2), L(40), L(240), L(-1)))),  # east edge: level 2
    ([8], code(AND(FIRE, *near(*NPC)), cmd(26, L(2), L(0), L(0), L(3)), cmd(81, L(50)))),   # talk: task 50 opens
    ([8], code(AND(FIRE, *near(*NPC), cmp(VAR(4), EQ, L(1)), cmp(VAR(13), EQ, L(0))),    # bandit gone: task 50 paid
               cmd(26, L(2), L(0), L(0), L(15)), cmd(82, L(50)), cmd(1, 2, 13, L(1)))),
    ([8], code(AND(FIRE, *near(*CHEST), cmp(VAR(3), EQ, L(1))), cmd(26, L(4), L(0), L(0), L(6)))),
    ([8], code(AND(FIRE, *near(*CHEST), cmp(VAR(3), EQ, L(0))),                # chest: item 0 x2, gold 1000
               cmd(8, L(5), L(1)), cmd(60, L(1), L(0), L(2)), cmd(56, L(1000)), cmd(1, 2, 3, L(1)),
               cmd(26, L(4), L(0), L(0), L(5)))),
    ([8], code(AND(FIRE, *near(*SHOP)), cmd(26, L(7), L(0), L(0), L(8)), cmd(65, L(1)))),   # shop group 1
    ([8], code(AND(FIRE, *near(*BANDIT), cmp(VAR(4), EQ, L(0))), cmd(26, L(9), L(0), L(0), L(10)),
               cmd(63, 2, 5, L(0), L(11), L(12), L(180), L(100), L(0), *([L(0)] * 10)))),   # formation 0 -> vars[5]
    ([12], code(TRUE, cmd(1, 2, 4, L(1)), cmd(26, L(0), L(0), L(0), L(14)))),  # after the battle: bandit gone
]
rec0 = record('青石村', 0, S, A, T)

# ---- record 1: 村外小路 (map 1, 640x480) ----
S = ['旁白', '村外小路，往西回青石村。', '路牌', '西：青石村  东：山路（未开放）',
     '铁匠', '宝石可镶嵌在装备上，来试试吧。', '郎中', '打通经脉，武功更上一层。', '花匠', '送你一株七巧花，好生培育。',
     '货郎', '试试手气吧！', '黑风寨主', '小子，敢从我这里过？', '黑风寨', '战斗', '先去青石村赶走山贼，再来找我。']
SIGN, SMITH, DOCTOR, GARDENER, PEDLAR, CHIEF = (300, 200), (150, 160), (520, 160), (100, 330), (520, 330), (400, 240)
A = party(40, 240) + [actor(5, *SIGN), actor(3, *SMITH), actor(1, *DOCTOR), actor(1, *GARDENER), actor(3, *PEDLAR),
                      actor(4, *CHIEF)]
def tutorial(at, name, text, menu, var, *conds):   # talk, then the tutorial of op 105 menu, once (vars[var])
    return ([8], code(AND(FIRE, *near(*at), cmp(VAR(var), EQ, L(0)), *conds),
                      cmd(26, L(name), L(0), L(0), L(text)), cmd(105, L(menu), L(0)), cmd(1, 2, var, L(1))))
T = [
    ([0], code(TRUE, cmd(0, L(-2)))),
    ([1], code(cmp(VAR(7), EQ, L(0)), cmd(26, L(0), L(0), L(0), L(1)), cmd(1, 2, 7, L(1)))),
    ([1], code(TRUE, cmd(1, 2, 0, L(14)))),                                    # the trial phase ends here
    ([3], code(TRUE, cmd(11, 2, 1, 2, 2, L(0)))),
    ([3], code(cmp(VAR(1), LT, L(20)), cmd(25, L(1), L(580), L(240), L(-1)))),  # west edge: level 1 = record 0
    ([8], code(AND(FIRE, *near(*SIGN)), cmd(26, L(2), L(0), L(0), L(3)))),
    tutorial(SMITH, 4, 5, 3, 9),                                               # inlay
    tutorial(DOCTOR, 6, 7, 1, 10, cmp(VAR(4), EQ, L(1))),                      # 经脉, with the bandit's 真元
    ([8], code(AND(FIRE, *near(*DOCTOR), cmp(VAR(4), EQ, L(0))), cmd(26, L(6), L(0), L(0), L(16)))),
    tutorial(GARDENER, 8, 9, 0, 11),                                           # 七巧花
    ([8], code(AND(FIRE, *near(*PEDLAR)), cmd(26, L(10), L(0), L(0), L(11)), cmd(98, L(1)))),   # lottery, pool 1
    ([8], code(AND(FIRE, *near(*CHIEF)), cmd(26, L(12), L(0), L(0), L(13)),    # a loss asks to revive, then ends the game
               cmd(63, 2, 12, L(3), L(14), L(15), L(180), L(100), L(0), *([L(0)] * 10)))),
]
rec1 = record('村外小路', 1, S, A, T)

out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
pack = u16(2) + s32(0) + s32(len(rec0)) + rec0 + rec1   # offsets count from the end of the table
with open(os.path.join(out, 's0'), 'wb') as f:
    f.write(pack)
print(len(pack), 'bytes ->', os.path.abspath(os.path.join(out, 's0')))
