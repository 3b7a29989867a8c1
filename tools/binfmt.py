# The DataOutputStream forms the game's loaders read, shared by the writers in tools/.

import struct

def utf(s):                              # writeUTF: u16 byte length, then the bytes
    b = s.encode('utf-8')                # modified UTF-8 equals UTF-8 for BMP text without U+0000
    return struct.pack('>H', len(b)) + b

def shorts(values):                      # byte n, then n shorts
    return struct.pack('>b', len(values)) + b''.join(struct.pack('>h', v) for v in values)
