#!/usr/bin/env python3
# Writes /MateData.bin, the party members read by GameLoop.loadMates -> Hero.readState, into
# src/main/resources (or [outdir]).
# Member i has id i (Inventory and Stage index mates and map actors by id, ids below 4); id 3 is
# Inventory.PLAYER_ID (gains no experience). Skill and equipment ids are rows of tools/gen_item_tables.py.
# Usage (from the project's root): python3 tools/gen_mate_data.py [outdir]
import os, struct, sys
from binfmt import utf, shorts

out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def hero(i, name, short_name, level, growth, base, pace, skills, equips, path):
    # growth per level: min attack, max attack, max hp, max mp, defense, crit rate, dodge (1/100 %)
    # base: min attack, max attack, max hp (int), max mp, defense, crit rate, dodge, max rage
    ga, gx, ghp, gmp, gdf, gcr, gdo = growth
    ba, bx, bhp, bmp, bdf, bcr, bdo, brage = base
    return (utf(name) + utf(short_name) + struct.pack('>hh', i, level)
            # attackGrowth, defenseGrowth, vitalityGrowth, spiritGrowth, critGrowth, speedGrowth, dodgeGrowth
            # (Hero.applyGrowth: they raise initMaxHp, initMaxMp, baseMaxHp, baseMaxMp, initAttack, initDodge, initDefense)
            + struct.pack('>7h', ga, gx, ghp, gmp, gdf, gcr, gdo)
            # initMaxHp (min attack), initMaxMp (max attack), baseMaxHp, baseMaxMp, initAttack (defense),
            # initDodge (crit rate), initDefense (dodge), baseMaxRage
            + struct.pack('>hhihhhhh', ba, bx, bhp, bmp, bdf, bcr, bdo, brage)
            # growthSpeed (accuracy, 95 neutral), growthCrit (damage reduction %), growthDefense (defense
            # divisor, not 0), growthSilence/Element/Skill (stun/poison/blind resist), growthPoison/Stun
            # (stun chance/turns), growthSleep/Confuse (poison chance/turns), growthAttack (turn interval)
            + struct.pack('>11h', 95, 0, 10, 0, 0, 0, 0, 0, 0, 0, pace)
            + shorts(skills) + shorts(equips)    # equips: slots 0..5 take kinds 0,1,2,3,4,3; 6, 7 set rows
            + utf(path) + struct.pack('>b', 0))  # body sheet, faction

MATES = [
    hero(0, "萧剑", "萧", 1, (3, 4, 25, 10, 2, 20, 15), (12, 18, 220, 60, 8, 500, 500, 100), 10,
         [0], [1, 29, 30, 61, 31, -1, 25, -1], '/f_role01'),
    hero(1, "苏婉", "苏", 1, (2, 3, 20, 14, 2, 15, 25), (10, 15, 180, 90, 6, 400, 800, 100), 9,
         [57], [2, -1, -1, -1, -1, -1, -1, -1], '/f_role02'),
    hero(2, "柳书生", "柳", 1, (2, 4, 18, 16, 1, 25, 15), (9, 16, 170, 100, 5, 600, 500, 100), 11,
         [72], [3, -1, -1, -1, -1, -1, -1, -1], '/f_role03'),
    hero(3, "阿虎", "虎", 1, (4, 5, 30, 6, 3, 10, 10), (15, 20, 260, 40, 10, 300, 300, 100), 12,
         [91], [0, -1, -1, -1, -1, -1, -1, -1], '/f_role04'),
]

os.makedirs(out, exist_ok=True)
with open(os.path.join(out, 'MateData.bin'), 'wb') as f:
    f.write(struct.pack('>h', len(MATES)) + b''.join(MATES))
print('MateData.bin', len(MATES), 'members', os.path.getsize(os.path.join(out, 'MateData.bin')), 'bytes')
