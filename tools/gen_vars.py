# Writes /e, the script variables a new game starts with (GameLoop.loadItemTable): s16 count, then count s16 values.
# Usage (from the project's root): python3 tools/gen_vars.py
import struct
COUNT = 64
open('src/main/resources/e', 'wb').write(struct.pack('>h', COUNT) + struct.pack('>%dh' % COUNT, *[0] * COUNT))
