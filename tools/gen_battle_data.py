# Writes the battle data read by EnemyFormation and GameLoop.loadMonsters into src/main/resources:
#   /EnemyTeam.bin    formations (layout: see EnemyFormation.readFormation)
#   /MonsterData.bin  monster records (CharacterUnit.readState)
#   /MonsterData.png  offset table of those records (GameLoop.readIntArrayResource)
# Usage: python3 tools/gen_battle_data.py [outdir]
import os, struct, sys
from binfmt import utf, shorts

out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')

# name, level, min attack, max attack, max hp, defense, crit rate (1/100 %), dodge (1/100 %),
# turn interval (speedRate, smaller acts more often), exp value, gold, body sheet, boss
MONSTERS = [
    ('山贼', 1, 8, 12, 60, 2, 300, 300, 12, 5, 10, '/f_boss09', False),
    ('山贼头目', 2, 10, 16, 90, 4, 500, 300, 11, 8, 20, '/f_boss10', False),
    ('毒蛇', 1, 6, 10, 50, 1, 300, 800, 9, 4, 8, '/f_boss11', False),
    ('黑风寨主', 10, 250, 300, 2000, 8, 800, 500, 10, 30, 100, '/f_boss01', True),   # 村外小路's challenger: a new party loses
]

# consumable ids a monster always drops: 山贼 leaves a 回气散 (ItemData id 2)
DROPS = {0: [2]}
# 真元 a monster pays: 山贼's 30 buy a first skill in 经脉 (its tutorial in 村外小路 needs them)
CASH = {0: 30}

def monster(i, m):
    name, level, atk_min, atk_max, hp, defense, crit, dodge, pace, exp, gold, path, boss = m
    return (utf(name) + utf(name)
            + struct.pack('>hhhhih', i, level, atk_min, atk_max, hp, 0)   # id, power, initMaxHp, initMaxMp, baseMaxHp, baseMaxMp
            + struct.pack('>hhhh', defense, crit, dodge, 0)               # initAttack, initDodge, initDefense, baseMaxRage
            # growthSpeed (accuracy, 95 neutral), growthCrit (damage reduction %), growthDefense (defense divisor, not 0),
            # growthSilence, growthElement, growthSkill, growthPoison, growthStun, growthSleep, growthConfuse,
            # growthRage, growthMp, growthAttack (turn interval)
            + struct.pack('>13h', 95, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, pace)
            + shorts([]) + shorts([])                                     # skillIds, triggerChances
            + struct.pack('>ihh', exp, gold, CASH.get(i, 0))              # level (exp value), hpBase (gold), mpBase (cash)
            + shorts(DROPS.get(i, [])) + shorts([100] * len(DROPS.get(i, [])))  # consumable drops, % each
            + shorts([]) + shorts([])                                     # equipment drops and their chances
            + utf(path) + struct.pack('>b', 0)                            # body sheet, faction
            + shorts([]) + shorts([])                                     # stealable items and gear
            + struct.pack('>?', boss))

# Formation i = monster ids per slot (1 to 5). The stage scripts name formations 0 to 3.
FORMATIONS = [
    [0],
    [0, 1],
    [0, 2, 0],
    [1, 3, 1],
]

recs = [monster(i, m) for i, m in enumerate(MONSTERS)]
offsets, o = [], 0
for r in recs:
    offsets.append(o)
    o += len(r)
with open(os.path.join(out, 'MonsterData.bin'), 'wb') as f:
    f.write(struct.pack('>h', len(recs)) + b''.join(recs))
with open(os.path.join(out, 'MonsterData.png'), 'wb') as f:
    f.write(struct.pack('>i', len(offsets)) + b''.join(struct.pack('>H', v) for v in offsets))
with open(os.path.join(out, 'EnemyTeam.bin'), 'wb') as f:
    f.write(struct.pack('>h', len(FORMATIONS)) + b''.join(shorts(ids) for ids in FORMATIONS))
print(len(recs), 'monsters,', len(FORMATIONS), 'formations ->', os.path.abspath(out))
