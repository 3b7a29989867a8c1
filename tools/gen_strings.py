# Writes /StringData.bin, the text resources GameUtils.getStringResource reads: plain writeUTF strings
# one after another (entry n is id n). Id 0 is the help text (the cover menu's 游戏帮助; '|' breaks a line),
# ids 21 and 22 are the addresses the cover menu's two link entries open: both on the JAD's Tj1Url host.
# Usage (from the project's root): python3 tools/gen_strings.py
import re
from binfmt import utf

jad = open('src/main/jad/unnamed.jad', encoding='utf-8').read()
base = re.search(r'^Tj1Url:\s*(\S+)', jad, re.M).group(1).rstrip('/')

HELP = ('【操作】|方向键行走，5键或确定键对话、调查。|左软键：商城。右软键：菜单。|'
        '【战斗】|选择攻击、技能、物品、防御或逃跑。|打败敌人获得经验、金钱和物品。|'
        '【存档】|菜单的系统一项可以存档、读档和设置。')
strings = [''] * 23
strings[0] = HELP
strings[21] = base + '/site'
strings[22] = base + '/games'
open('src/main/resources/StringData.bin', 'wb').write(b''.join(utf(s) for s in strings))
