#!/usr/bin/env python3
# Writes the item tables read by ItemTable.loadTable into src/main/resources (or [outdir]):
#   /ArmData.bin (table 0, equipment), /ItemData.bin (table 1, consumables), /SkillData.bin (table 2, skills).
# Row i is the item with id i (ids index the tables and the per-item flag arrays), so every id the code and
# the other data name exists here; ids no job uses get plain filler rows of a harmless kind.
# Usage (from the project's root): python3 tools/gen_item_tables.py [outdir]
"""Writes minimal ArmData.bin / ItemData.bin / SkillData.bin in the layout ItemTable.loadTable reads.
File:  u2 count (big-endian signed short), then `count` rows.
Row:   i1 lead
       i1 nFlags,  nFlags  x u1 boolean
       i1 nBytes,  nBytes  x i1          (stored at byte indexes 1..nBytes; index 0 = lead)
       i1 nShorts, nShorts x i2
       i1 nInts,   nInts   x i4
       i1 nByteArr,  per array: i1 len, len x i1
       i1 nShortArr, per array: i1 len, len x i2
       i1 nStrings,  per string: writeUTF (u2 byte length + modified UTF-8)
       i1 nKinds,  nKinds  x i1          (kinds[0] = kind; selects the layout for tables 1 and 2)
All counts are single signed bytes (max 127)."""
import struct, sys, os
from binfmt import utf

def row(lead=0, flags=(), bytes_=(), shorts=(), ints=(), byte_arrays=(), short_arrays=(), strings=(), kinds=()):
    out = struct.pack('>b', lead)
    out += struct.pack('>b', len(flags)) + b''.join(struct.pack('>?', bool(f)) for f in flags)
    out += struct.pack('>b', len(bytes_)) + b''.join(struct.pack('>b', v) for v in bytes_)
    out += struct.pack('>b', len(shorts)) + b''.join(struct.pack('>h', v) for v in shorts)
    out += struct.pack('>b', len(ints)) + b''.join(struct.pack('>i', v) for v in ints)
    out += struct.pack('>b', len(byte_arrays))
    for a in byte_arrays:
        out += struct.pack('>b', len(a)) + b''.join(struct.pack('>b', v) for v in a)
    out += struct.pack('>b', len(short_arrays))
    for a in short_arrays:
        out += struct.pack('>b', len(a)) + b''.join(struct.pack('>h', v) for v in a)
    out += struct.pack('>b', len(strings)) + b''.join(utf(s) for s in strings)
    out += struct.pack('>b', len(kinds)) + b''.join(struct.pack('>b', v) for v in kinds)
    return out

def table(rows):
    return struct.pack('>h', len(rows)) + b''.join(rows)

# ---------- equipment (table 0, /ArmData.bin) ----------
def equip(id_, name, tip, kind, level=1, buy=0, sell=0, minA=0, maxA=0, hp=0, mp=0, df=0, crit=0, dodge=0,
          speed=0, nextLevel=-1, composeCnt=0, basePrice=0, linkedSkill=-1, slotCount=0, extraD=0,
          attrs=(0, 0, 0), setPieces=(), attrTier=0, heroOnly=0, color=0):
    return row(lead=0,
               bytes_=(level, 0),                       # [1] level, [2] flagA
               shorts=(id_, buy, sell, 0, minA, maxA, hp, mp, df, crit, dodge, speed,
                       nextLevel, composeCnt, basePrice, linkedSkill, slotCount, extraD),
               short_arrays=(attrs, setPieces),         # attrs (>=3 entries), altAttrs
               strings=(name, tip),
               kinds=(kind, attrTier, heroOnly, color))

# ---------- consumables (table 1, /ItemData.bin) ----------
def c_kind0(id_, name, tip, usable=True, revive=False, permanent=False, level=1, targets=1, hpPct=0, mpPct=0,
            ragePct=0, buy=0, sell=0, hp=0, mp=0, rage=0, boost=(0, 0, 0, 0, 0, 0, 0), extraD=0, scope=0):
    return row(lead=1, flags=(usable, revive, permanent),
               bytes_=(level, targets, hpPct, mpPct, ragePct),
               shorts=(id_, buy, sell, 0, hp, mp, rage) + tuple(boost) + (extraD,),
               strings=(name, tip), kinds=(0, scope))
def c_kind1(id_, name, tip, skill, level=1, buy=0, sell=0):
    return row(lead=1, bytes_=(level,), shorts=(id_, buy, sell, 0, skill), strings=(name, tip), kinds=(1,))
def c_kind2(id_, name, tip, usable=True, cureStun=False, curePoison=False, cureBlind=False, escape=False,
            level=1, targets=1, buy=0, sell=0, extraD=0, scope=0):
    return row(lead=1, flags=(usable, cureStun, curePoison, cureBlind, escape), bytes_=(level, targets),
               shorts=(id_, buy, sell, 0, extraD), strings=(name, tip), kinds=(2, scope))
def c_kind3(id_, name, tip, level=1, buy=0, sell=0, extraD=0):
    return row(lead=1, bytes_=(level,), shorts=(id_, buy, sell, 0, extraD), strings=(name, tip), kinds=(3,))
def c_kind4(id_, name, tip, gold=0, exp=0, extraB=0, extraC=0, ids=(), counts=(), equips=()):
    return row(lead=1, shorts=(id_, gold, exp, extraB, extraC), short_arrays=(ids, counts, equips),
               strings=(name, tip), kinds=(4,))
def c_kind5(id_, name, tip, level=1, gold=0, ids=(), counts=(), equips=()):
    return row(lead=1, bytes_=(level,), shorts=(id_, 0, gold), short_arrays=(ids, counts, equips),
               strings=(name, tip), kinds=(5,))
def c_kind6(id_, name, tip, tag, minLevel=0, gx=0, gy=0, gold=0, extraB=0, ids=(), counts=(), equips=()):
    return row(lead=1, shorts=(id_, gold, extraB), ints=(minLevel, gx, gy), short_arrays=(ids, counts, equips),
               strings=(name, tip), kinds=(6, tag))

# ---------- skills (table 2, /SkillData.bin) ----------
def s_kind0(id_, name, tip, note="", lvl=1, mpPct=0, ragePct=0, hpPct=0, targets=1, hits=1, mp=0, rage=0, hp=0,
            atk=0, atkPct=0, statusChance=0, statusTurns=0, anim=0, hitAnim=0, castSplit=0, learnCost=0,
            basePrice=0, chain=(), effects=(), payload=(), sure=0, scope=3, status=0, tags=(0, 0, 0),
            spotlight=False, boss=False, event=False, face=False, hiddenFlag=False, steal=False, active=True):
    return row(lead=2, flags=(spotlight, boss, event, face, hiddenFlag, len(payload) > 0, steal, active),
               bytes_=(lvl, mpPct, ragePct, hpPct, targets, hits),
               shorts=(id_, 0, 0, mp, rage, hp, atk, atkPct, statusChance, statusTurns, anim, hitAnim,
                       castSplit, 0, learnCost, basePrice),
               byte_arrays=(payload,), short_arrays=(effects, chain), strings=(name, tip, note),
               kinds=(0, sure, scope, status) + tuple(tags))
def s_kind1(id_, name, tip, note="", revive=False, lvl=1, mpPct=0, ragePct=0, hpPct=0, targets=1, healPct=0,
            mpHealPct=0, mp=0, rage=0, hp=0, heal=0, mpHeal=0, mult=0, effTurns=0, anim=0, hitAnim=0,
            castSplit=0, learnCost=0, basePrice=0, chain=(), effects=(), payload=(), sure=0, scope=0,
            effectMode=0, tags=(0, 0, 0)):
    return row(lead=2, flags=(revive, False, False, False, False, False, len(payload) > 0),
               bytes_=(lvl, mpPct, ragePct, hpPct, targets, healPct, mpHealPct),
               shorts=(id_, 0, 0, mp, rage, hp, heal, mpHeal, mult, effTurns, anim, hitAnim, castSplit, 0,
                       learnCost, basePrice),
               byte_arrays=(payload,), short_arrays=(effects, chain), strings=(name, tip, note),
               kinds=(1, sure, scope, effectMode) + tuple(tags))
def s_kind2(id_, name, tip, note="", lvl=1, atkPct=0, hpPct=0, mpPct=0, minA=0, maxA=0, hp=0, mp=0, df=0,
            crit=0, dodge=0, speed=0, learnCost=0, basePrice=0, order=0, attrs=(0, 0, 0), chain=()):
    return row(lead=2, flags=(False,), bytes_=(lvl, atkPct, hpPct, mpPct),
               shorts=(id_, 0, 0, minA, maxA, hp, mp, df, crit, dodge, speed, 0, learnCost, basePrice, order),
               short_arrays=(attrs, chain), strings=(name, tip, note), kinds=(2,))
def s_kind3(id_, name, tip, buff=True, lvl=0, atkPct=0, hpPct=0, mpPct=0, minA=0, maxA=0, hp=0, mp=0, df=0,
            crit=0, dodge=0, speed=0, basePrice=0, order=0, attrs=(0, 0, 0)):
    return row(lead=2, flags=(buff, False), bytes_=(lvl, atkPct, hpPct, mpPct),
               shorts=(id_, 0, 0, minA, maxA, hp, mp, df, crit, dodge, speed, basePrice, order),
               short_arrays=(attrs,), strings=(name, tip), kinds=(3,))


# ---------- equipment rows (ids 0..162) ----------
# kinds: 0 weapon, 1 helmet, 2 armour, 3 accessory, 4 shoes (hero slots 0..5 take kinds 0,1,2,3,4,3),
# 5 artefact, 6 set-bonus row, 7 stone/material, 8 gem. heroOnly n = only hero id n-1. color 0..4.
# Shop tabs (GameLoop.itemIdGroups): weapons 1..24 (+ level-1 gems and 162), armour 29..60, accessories 62..76.
EQUIP_COUNT = 163
arm = [None] * EQUIP_COUNT

def put(table_, id_, r):
    assert table_[id_] is None, id_
    table_[id_] = r

WEAPON_NAMES = ["木剑", "青锋剑", "柳叶刀", "判官笔", "精钢剑", "雁翎刀", "铁骨扇", "龙泉剑", "鸳鸯刀", "紫毫笔",
                "松纹剑", "凤翅刀", "玉骨扇", "湛卢剑", "鬼头刀", "春秋笔", "鱼肠剑", "月牙刀", "碧玉笔", "倚天剑",
                "屠龙刀", "如意笔", "干将剑", "莫邪剑", "太阿剑"]
for i in range(0, 25):                       # weapons 0..24; 1/2/3 (and every third after) belong to heroes 0/1/2
    lvl = 1 + ((i - 1) // 3) * 3 if i else 1
    hero = 0 if i == 0 else (i - 1) % 3 + 1
    put(arm, i, equip(i, WEAPON_NAMES[i], "", 0, level=lvl, buy=80 + 60 * i, sell=40 + 30 * i,
                      minA=4 + 3 * i, maxA=8 + 4 * i, crit=100 * (i % 4), basePrice=5 + 4 * i,
                      slotCount=1 + min(2, i // 8), heroOnly=hero, color=min(4, i // 6)))
# a three-piece set (helmet 29, armour 30, shoes 31) with its two set rows, then a two-piece accessory set (61, 62)
put(arm, 25, equip(25, "游侠套装", "三件：生命+120，防御+10", 6, hp=120, df=10, setPieces=(29, 30, 31)))
put(arm, 26, equip(26, "游侠套装", "两件：生命+50", 6, hp=50, setPieces=(29, 30, 31)))
put(arm, 27, equip(27, "鸳鸯佩", "两件：暴击+3%，闪避+3%", 6, crit=300, dodge=300, setPieces=(61, 62)))
put(arm, 28, equip(28, "铁矿石", "锻造材料", 7, buy=20, sell=10))
ARMOUR = [(1, "头巾", "斗笠", "束发冠", "紫金冠"), (2, "布衣", "皮甲", "锁子甲", "金丝甲"), (4, "布鞋", "快靴", "踏云靴", "追风靴")]
aid = 29
for tier in range(11):                        # 29..60: helmets, armour and shoes in turn, eleven tiers
    for kind, *names in ARMOUR:
        if aid > 60:
            break
        lvl = 1 + tier * 3
        name = names[min(tier // 3, 3)] + ("" if tier % 3 == 0 else "·" + "一二三"[tier % 3])
        if aid in (29, 30, 31):
            name = ("游侠头巾", "游侠布衣", "游侠布鞋")[aid - 29]
        put(arm, aid, equip(aid, name, "", kind, level=lvl, buy=60 + 40 * tier, sell=30 + 20 * tier,
                            hp=(40 + 30 * tier) if kind == 2 else 0, df=2 + 2 * tier + (2 if kind == 2 else 0),
                            dodge=(100 + 50 * tier) if kind == 4 else 0, speed=1 if kind == 4 else 0,
                            basePrice=4 + 3 * tier, slotCount=1 if kind == 2 else 0, color=min(4, tier // 3)))
        aid += 1
ACCESSORIES = ["鸳鸯佩·鸳", "鸳鸯佩·鸯", "玉佩", "护身符", "香囊", "玉镯", "金锁", "翡翠戒", "夜明珠", "琥珀坠",
               "龙纹佩", "凤纹佩", "舍利子", "定风珠", "避毒珠", "辟邪玉"]
for i, name in enumerate(ACCESSORIES):       # 61..76 accessories: crit, mp and the three resists
    aid = 61 + i
    put(arm, aid, equip(aid, name, "", 3, level=1 + 2 * i, buy=90 + 50 * i, sell=45 + 25 * i,
                        mp=10 + 8 * i, crit=200 + 50 * i, basePrice=6 + 3 * i, attrs=(i % 3 * 5, (i + 1) % 3 * 5, (i + 2) % 3 * 5),
                        color=min(4, i // 4)))
for aid in range(77, 101):                   # 77..100 higher weapons and armour; 88 has three sockets (inlay screen)
    kind = (0, 2, 1, 4)[aid % 4]
    lvl = 20 + (aid - 77)
    name = {0: "玄铁重剑", 1: "乌金冠", 2: "软猬甲", 4: "凌云靴"}[kind] + str(aid - 76)
    put(arm, aid, equip(aid, "天工剑" if aid == 88 else name, "", kind, level=lvl, buy=800 + 50 * (aid - 77),
                        sell=400 + 25 * (aid - 77), minA=(60 + 3 * (aid - 77)) if kind == 0 else 0,
                        maxA=(90 + 4 * (aid - 77)) if kind == 0 else 0, hp=200 if kind == 2 else 0,
                        df=(20 + aid - 77) if kind != 0 else 0, dodge=600 if kind == 4 else 0,
                        basePrice=60 + 2 * (aid - 77), slotCount=3 if aid == 88 else 2, color=3))
for aid in range(101, 111):                  # 101..110 artefacts (kind 5) carrying a skill
    put(arm, aid, equip(aid, "神器" + "甲乙丙丁戊己庚辛壬癸"[aid - 101], "上古神兵，附带技能", 5, level=30,
                        minA=50, maxA=80, linkedSkill=96 + (aid - 101) % 5, basePrice=120, color=4))
for aid in range(111, 123):                  # 111..122 stones and materials
    put(arm, aid, equip(aid, ("铁矿石", "铜矿石", "银矿石", "金刚石")[aid % 4] + str(aid - 110), "锻造材料", 7,
                        buy=30, sell=15, extraD=5))
# gems (kind 8): 123 the starting gem in every hero's weapon (GameLoop.skillTemplate), then six chains:
# 124-128 attack, 129-133 life, 134-138 spirit, 139-143 defence, 144-148 crit, 149-152 dodge. bonusA = next
# level (read as nextLevelId), bonusB = how many compose into it (composeCount). The paid reward gives 125, 130,
# 135, 140, 145 and 150 (GameLoop.bonusItemIds). A fifth-level gem carries a skill.
put(arm, 123, equip(123, "天罡武魄", "", 8, buy=0, sell=50, minA=6, maxA=6, basePrice=8, color=1))
GEMS = [("攻魄", 124, 5, 'atk', (5, 12, 20, 30, 45)), ("血魄", 129, 5, 'hp', (30, 70, 120, 180, 260)),
        ("气魄", 134, 5, 'mp', (20, 45, 80, 120, 170)), ("防魄", 139, 5, 'df', (3, 7, 12, 18, 26)),
        ("暴魄", 144, 5, 'crit', (100, 200, 350, 500, 700)), ("闪魄", 149, 4, 'dodge', (100, 200, 350, 500))]
for name, first, levels, stat, values in GEMS:
    for L in range(levels):
        gid = first + L
        stats = {'minA': values[L], 'maxA': values[L]} if stat == 'atk' else {stat: values[L]}
        put(arm, gid, equip(gid, "一二三四五"[L] + "级" + name, "", 8, buy=100 * (L + 1) ** 2, sell=50 * (L + 1) ** 2,
                            nextLevel=gid + 1 if L < levels - 1 else -1, composeCnt=3, basePrice=5 * (L + 1) ** 2,
                            linkedSkill=101 + GEMS.index((name, first, levels, stat, values)) if L == 4 else -1,
                            color=min(4, L), **stats))
for aid, name in zip(range(153, 158), ["问心石", "七彩石", "补天石", "女娲石", "三生石"]):   # GameLoop.specialSkillIds
    put(arm, aid, equip(aid, name, "七巧花所结奇石", 7, buy=500, sell=250, basePrice=10, color=2))
for aid in range(158, 162):
    put(arm, aid, equip(aid, "古" + "琴棋书画"[aid - 158], "上古神器", 5, level=40, hp=300, mp=100,
                        linkedSkill=96 + aid - 158, basePrice=150, color=4))
put(arm, 162, equip(162, "轩辕剑", "", 0, level=45, buy=9999, sell=3000, minA=160, maxA=220, crit=800,
                    basePrice=300, slotCount=3, color=4))

# ---------- consumable rows (ids 0..104) ----------
# 0..17 the medicine tab (GameLoop.itemIdGroups[3], with 104); 6 and 8..17 the battle shop (skillGroups[0]);
# 33 the key; tasks (kind 4) 50-52, 58, 59, 101 (58/59/101 are tiers of one task, GameLoop.specialItemIds);
# achievements (kind 6) 60..66; gift packs (kind 5) 67, 68; 104 the revive potion (Combatant.askRevive,
# GameLoop.BAG_ITEM_ID). Scope (sellable): 0 one ally, 1 stackLimit allies, 2 all allies.
ITEM_COUNT = 105
items = [None] * ITEM_COUNT
put(items, 0, c_kind0(0, "金疮药", "恢复生命100", buy=20, sell=10, hp=100))
put(items, 1, c_kind0(1, "大还丹", "恢复生命400", buy=80, sell=40, hp=400))
put(items, 2, c_kind0(2, "回气散", "恢复精气60", buy=30, sell=15, mp=60))
put(items, 3, c_kind0(3, "凝神丹", "恢复精气200", buy=100, sell=50, mp=200))
put(items, 4, c_kind0(4, "雄黄酒", "增加怒气30", buy=40, sell=20, rage=30))
put(items, 5, c_kind0(5, "九花玉露", "全体恢复三成生命与精气", buy=300, sell=150, hpPct=30, mpPct=30, scope=2))
put(items, 6, c_kind2(6, "遁甲丹", "可逃脱战斗", escape=True, buy=100, sell=50))
put(items, 7, c_kind2(7, "清心丸", "解除定身", cureStun=True, buy=30, sell=15))
put(items, 8, c_kind0(8, "特级金疮药", "恢复生命300，不消耗出手", usable=False, buy=150, sell=75, hp=300))
put(items, 9, c_kind0(9, "特级回气散", "恢复精气150，不消耗出手", usable=False, buy=150, sell=75, mp=150))
put(items, 10, c_kind0(10, "特级雄黄酒", "增加怒气50，不消耗出手", usable=False, buy=150, sell=75, rage=50))
put(items, 11, c_kind2(11, "解毒丹", "解除中毒，不消耗出手", usable=False, curePoison=True, buy=60, sell=30))
put(items, 12, c_kind2(12, "明目散", "解除混乱，不消耗出手", usable=False, cureBlind=True, buy=60, sell=30))
put(items, 13, c_kind2(13, "万灵丹", "解除所有不良状态", cureStun=True, curePoison=True, cureBlind=True, buy=200, sell=100))
put(items, 14, c_kind0(14, "天香续命露", "全体生命全满，不消耗出手", usable=False, buy=800, sell=400, hpPct=100, scope=2))
put(items, 15, c_kind0(15, "金刚丸", "永久防御+5", permanent=True, buy=1000, sell=500, boost=(0, 0, 0, 0, 5, 0, 0)))
put(items, 16, c_kind0(16, "力神丸", "永久攻击+5", permanent=True, buy=1000, sell=500, boost=(5, 5, 0, 0, 0, 0, 0)))
put(items, 17, c_kind0(17, "仙人果", "永久生命+50", permanent=True, buy=1000, sell=500, boost=(0, 0, 50, 0, 0, 0, 0)))
for iid, (name, skill) in zip(range(18, 24), [("内功心法", 22), ("金钟罩谱", 27), ("回春术谱", 32),
                                               ("铁布衫谱", 37), ("狮子吼谱", 42), ("清心诀谱", 47)]):
    put(items, iid, c_kind1(iid, name + ("" if name.endswith("谱") else "秘籍"), "习得技能", skill=skill,
                            level=1 + 4 * (iid - 18), buy=500 + 300 * (iid - 18), sell=250 + 150 * (iid - 18)))
put(items, 33, c_kind3(33, "钥匙", "开启宝箱", buy=50, sell=0))
put(items, 35, c_kind0(35, "龙血丹", "永久精气+30", permanent=True, buy=2000, sell=1000, boost=(0, 0, 0, 30, 0, 0, 0)))
put(items, 40, c_kind0(40, "千年人参", "恢复生命八成", buy=500, sell=250, hpPct=80))
put(items, 41, c_kind0(41, "百草丹", "恢复生命200与精气100", buy=120, sell=60, hp=200, mp=100))
put(items, 50, c_kind4(50, "初入江湖", "拜见村长", gold=100, exp=20, ids=(0,), counts=(3,)))
put(items, 51, c_kind4(51, "剿灭山贼", "击退村外山贼", gold=300, exp=60, ids=(1,), counts=(2,), equips=(29,)))
put(items, 52, c_kind4(52, "寻找信物", "找回村长的信物", gold=200, exp=40, ids=(6,), counts=(1,)))
put(items, 58, c_kind4(58, "除恶务尽·一", "击败黑风寨主", gold=500, exp=100, ids=(41,), counts=(2,)))
put(items, 59, c_kind4(59, "除恶务尽·二", "再战黑风寨", gold=800, exp=150, ids=(1,), counts=(3,)))
put(items, 101, c_kind4(101, "除恶务尽·三", "荡平黑风寨", gold=1500, exp=300, equips=(125,)))
put(items, 60, c_kind6(60, "小试牛刀", "击败10个敌人", tag=0, minLevel=10, gold=100, ids=(0,), counts=(2,)))
put(items, 61, c_kind6(61, "斩将夺旗", "击败1个首领", tag=1, minLevel=1, gold=300, equips=(124,)))
put(items, 62, c_kind6(62, "披挂上阵", "集齐1套装备", tag=3, minLevel=1, gold=200))
put(items, 63, c_kind6(63, "小有积蓄", "金钱达到5000", tag=4, minLevel=5000, ids=(1,), counts=(2,)))
put(items, 64, c_kind6(64, "初入江湖", "完成任务初入江湖", tag=5, minLevel=50, gold=100))
put(items, 65, c_kind6(65, "有求必应", "完成所有任务", tag=6, gold=2000, equips=(130,)))
put(items, 66, c_kind6(66, "故地重游", "剧情变量1达到1", tag=7, gx=1, gy=1, gold=100))
put(items, 67, c_kind5(67, "新手礼包", "1级可开启", level=1, gold=500, ids=(0, 2), counts=(5, 5), equips=(124,)))
put(items, 68, c_kind5(68, "十级礼包", "10级可开启", level=10, gold=2000, ids=(1, 3), counts=(3, 3), equips=(129,)))
put(items, 104, c_kind0(104, "还魂丹", "复活一名同伴并恢复三成生命", revive=True, buy=800, sell=400, hpPct=30))
for iid in range(ITEM_COUNT):                # the rest: plain quest items
    if items[iid] is None:
        items[iid] = c_kind3(iid, "信物" + str(iid), "任务物品")

# ---------- skill rows (ids 0..135) ----------
# A family is a chain of consecutive ids (levels 1..n of one skill; skillChain lists them, finalSkill is
# the last). Heroes' skill grids (GameLoop.equipPlans) start chains at 0,5,10,15,20,21,22,27,32,37,42,47,
# 52,55,57,62,67,72,77,82,86,107,112,119,133,134,135. Kind-3 rows are status effects named by iconIds;
# 80 is the defend effect (Combatant.defendAction). Effect animations are f_effect ids 0..31.
SKILL_COUNT = 136
skills = [None] * SKILL_COUNT

def family(first, n, make):
    chain = tuple(range(first, first + n))
    for L in range(n):
        put(skills, first + L, make(first + L, L, chain))

def attack(name, tip, base=8, pct=30, cost=6, targets=1, scope=3, hits=1, status=0, chance=0, turns=0,
           rage=0, sure=0, lvl0=1, steal=False, anim=15, effects=()):
    def make(sid, L, chain):
        return s_kind0(sid, name + ("" if len(chain) == 1 else "·" + "一二三四五"[L] + "重"), tip,
                       lvl=lvl0 + 4 * L, mp=-(cost + 3 * L) if not rage else 0, rage=-rage, atk=base + 6 * L,
                       atkPct=pct + 10 * L, targets=targets, scope=scope, hits=hits, status=status,
                       statusChance=chance + 5 * L if chance else 0, statusTurns=turns, sure=sure, steal=steal,
                       anim=anim, hitAnim=anim + 1, learnCost=20 * (L + 1), basePrice=30 + 20 * L,
                       chain=chain, effects=effects)
    return make

def support(name, tip, heal=0, healPct=0, mpHeal=0, scope=0, targets=1, mode=0, effects=(), turns=0,
            revive=False, cost=10, lvl0=1):
    def make(sid, L, chain):
        return s_kind1(sid, name + ("" if len(chain) == 1 else "·" + "一二三四五"[L] + "重"), tip, revive=revive,
                       lvl=lvl0 + 4 * L, mp=-(cost + 4 * L), heal=heal + 30 * L if heal else 0,
                       healPct=healPct + 5 * L if healPct else 0, mpHeal=mpHeal, scope=scope, targets=targets,
                       effectMode=mode, effects=effects, effTurns=turns, anim=20, hitAnim=21,
                       learnCost=20 * (L + 1), basePrice=30 + 20 * L, chain=chain)
    return make

def passive(name, tip, hp=0, mp=0, df=0, crit=0, dodge=0, atkPct=0, hpPct=0, speed=0, attrs=(0, 0, 0), lvl0=1):
    def make(sid, L, chain):
        return s_kind2(sid, name + ("" if len(chain) == 1 else "·" + "一二三四五"[L] + "重"), tip, lvl=lvl0 + 4 * L,
                       hp=hp * (L + 1), mp=mp * (L + 1), df=df * (L + 1), crit=crit * (L + 1), dodge=dodge * (L + 1),
                       atkPct=atkPct * (L + 1), hpPct=hpPct * (L + 1), speed=speed, attrs=attrs,
                       learnCost=20 * (L + 1), basePrice=40 + 20 * L, chain=chain)
    return make

# hero 0 (sword)
family(0, 5, attack("追风剑法", "攻击一名敌人"))
family(5, 5, attack("流云剑", "攻击三名敌人", targets=3, scope=4, cost=10, lvl0=3))
family(10, 5, support("疾风步", "提升全体攻击三回合", scope=2, mode=1, effects=(23,), turns=3, lvl0=5))
family(15, 5, attack("破军剑", "攻击并可能定身敌人", status=1, chance=30, turns=2, lvl0=8))
family(20, 1, passive("剑心", "攻击提升一成", atkPct=10, lvl0=10))
family(21, 1, passive("剑意", "暴击提升", crit=300, lvl0=12))
family(22, 1, passive("内功心法", "生命与精气提升", hp=80, mp=40))
family(23, 1, lambda sid, L, c: s_kind3(sid, "攻击提升", "攻击提升两成", buff=True, atkPct=20))
family(24, 1, lambda sid, L, c: s_kind3(sid, "防御提升", "防御提升", buff=True, df=20))
family(25, 1, lambda sid, L, c: s_kind3(sid, "身法提升", "出手加快", buff=True, order=30))
family(26, 1, lambda sid, L, c: s_kind3(sid, "攻击降低", "攻击降低两成", buff=False, atkPct=-20))
# shared
family(27, 5, passive("金钟罩", "防御提升", df=6, lvl0=4))
family(32, 5, support("回春术", "恢复一名同伴生命", heal=120, healPct=10, lvl0=2))
family(37, 5, passive("铁布衫", "生命提升，抵抗定身", hp=60, attrs=(10, 0, 0), lvl0=6))
family(42, 5, attack("狮子吼", "攻击全体敌人并可能定身", scope=5, status=1, chance=20, turns=1, cost=15, lvl0=10))
family(47, 5, support("清心诀", "解除全体不良状态", scope=2, mode=2, lvl0=8))
family(52, 3, attack("天外飞仙", "攻击全体敌人", scope=5, pct=60, cost=20, lvl0=15, anim=17))
family(55, 2, attack("万剑归宗", "怒气技：必中，攻击全体敌人", scope=5, pct=120, rage=60, sure=1, lvl0=20, anim=18))
# hero 1
family(57, 5, attack("玉女剑法", "攻击一名敌人"))
family(62, 5, attack("落英神掌", "攻击并可能使敌人中毒", status=2, chance=40, turns=3, lvl0=4))
family(67, 5, support("回风拂柳", "恢复全体同伴生命", heal=80, scope=2, cost=15, lvl0=6))
family(72, 5, attack("判官笔法", "攻击一名敌人"))                       # hero 2
family(77, 3, attack("点穴手", "攻击并可能使敌人混乱", status=3, chance=35, turns=2, lvl0=5))
family(80, 1, lambda sid, L, c: s_kind3(sid, "防御", "防御中，受到伤害减少", buff=True, df=30))
family(81, 1, lambda sid, L, c: s_kind3(sid, "护体", "防御提升", buff=True, df=15))
family(82, 4, passive("浩然正气", "精气提升，抵抗混乱", mp=50, attrs=(0, 0, 10), lvl0=6))
family(86, 5, attack("妙手空空", "攻击并偷取敌人物品", steal=True, lvl0=8))
family(91, 5, attack("猛虎拳", "攻击一名敌人"))                           # hero 3
for k, name in enumerate(["开天", "辟地", "惊雷", "烈焰", "寒冰"]):     # 96..100, carried by artefacts
    family(96 + k, 1, attack(name, "神器技能：攻击全体敌人", scope=5, pct=50, cost=20, anim=10 + k))
for k, name in enumerate(["攻魄", "血魄", "气魄", "防魄", "暴魄"]):     # 101..105, carried by fifth-level gems
    family(101 + k, 1, attack(name + "之力", "武魄技能：攻击一名敌人，必中", sure=1, pct=80, cost=12))
family(106, 1, attack("拔剑式", "攻击一名敌人", pct=20, cost=3))
family(107, 5, support("春秋笔法", "提升全体防御三回合", scope=2, mode=1, effects=(24,), turns=3, lvl0=10))
family(112, 5, passive("凌波微步", "闪避提升", dodge=300, lvl0=8))
family(117, 2, attack("连环腿", "连击一名敌人", hits=3, pct=20, lvl0=10))
family(119, 4, attack("天女散花", "攻击全体敌人", scope=5, pct=50, cost=18, lvl0=12))
family(123, 3, attack("破甲击", "攻击一名敌人", pct=40, lvl0=10))
family(126, 5, attack("旋风斩", "攻击两名敌人", targets=2, scope=4, lvl0=12))
family(131, 2, passive("龟息功", "生命大幅提升", hp=200, lvl0=20))
family(133, 1, attack("剑荡八荒", "怒气技：攻击全体敌人", scope=5, pct=150, rage=80, sure=1, lvl0=25, anim=18))
family(134, 1, attack("天魔舞", "怒气技：攻击全体敌人", scope=5, pct=150, rage=80, sure=1, lvl0=25, anim=18))
family(135, 1, attack("春秋一梦", "怒气技：攻击全体敌人", scope=5, pct=150, rage=80, sure=1, lvl0=25, anim=18))

if __name__ == '__main__':
    outdir = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    os.makedirs(outdir, exist_ok=True)
    for fname, rows in (('ArmData.bin', arm), ('ItemData.bin', items), ('SkillData.bin', skills)):
        assert all(r is not None for r in rows), (fname, [i for i, r in enumerate(rows) if r is None])
        with open(os.path.join(outdir, fname), 'wb') as f:
            f.write(table(rows))
        print(fname, len(rows), 'rows', os.path.getsize(os.path.join(outdir, fname)), 'bytes')
