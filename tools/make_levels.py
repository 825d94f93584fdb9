#!/usr/bin/env python3
"""Writes the 13 level files src/main/resources/l<group>e<n>.exh read by GameScene.loadLevels.

Layout (big-endian, as java.io.DataInputStream reads it): tier byte; unit mask int (stored bit
k = type k + 1); terrain mask int (bit k = terrain kind k); start money int; goal int; icon byte
(levelIcons = 18 + icon); entry count short; then count size bytes, 2 * count tile bytes, count
pattern bytes and count mask bytes. Only entry 0 is used, so each file holds one entry.
"""
import os
import struct

# Species wants (Animal.speciesStats): type 1: kinds 2,1,4,3, items 10,15,17; type 3: kinds 2,1,3,
# items 14,17; type 4: kinds 0,3,5,4, items 12,16; type 5: kinds 6,1,7,4, items 9,16.
G0_UNITS, G0_TERRAIN = (1, 3, 10, 14, 15, 17), (1, 2, 3, 4)
G1_UNITS, G1_TERRAIN = G0_UNITS + (4, 12, 16), G0_TERRAIN + (0, 5)
G2_UNITS, G2_TERRAIN = G1_UNITS + (5, 9), G1_TERRAIN + (6, 7)

LEVELS = [
    # group: 0-2, file l<group>e<level+1>.exh
    # level: index within the group
    # tier: index into the sorted Menu.levelAreas values (128..448); levelTiers is not read yet
    # units: animal types (1,3,4,5) and item types (9,10,12,14,15,16,17) offered
    # terrain: terrain kinds 0-7 offered
    # w, h: map size; w even, w * h <= 127 so byte tileCounts cannot wrap
    # pattern: ground fill, high nibble even columns, low nibble odd (low 0/5, 1-4, 6/7 pick the
    #          three ground descriptions)
    # money: start money (levelStartMoney); goal: money that unlocks the next level
    # icon: levelIcons - 18 (15..18 = icons 33..36 of types 1,3,4,5), the level's new species
    # group level tier units                       terrain           w   h  pattern money   goal   icon
    (0, 0, 0, (1, 10, 15, 17),                   (1, 2, 4),        10,  9, 0x22,  3000,   6000, 15),
    (0, 1, 1, (1, 10, 15, 17),                   G0_TERRAIN,       10, 10, 0x12,  4000,  10000, 15),
    (0, 2, 2, G0_UNITS,                          G0_TERRAIN,       12,  9, 0x22,  5000,  15000, 16),
    (0, 3, 3, G0_UNITS,                          G0_TERRAIN,       12, 10, 0x32,  6000,  20000, 16),
    (1, 0, 1, G0_UNITS + (4, 12),                G0_TERRAIN + (0,), 12, 10, 0x00, 6000,  25000, 17),
    (1, 1, 2, G1_UNITS,                          G1_TERRAIN,       10, 12, 0x30,  7000,  30000, 17),
    (1, 2, 3, G1_UNITS,                          G1_TERRAIN,       14,  9, 0x05,  8000,  36000, 17),
    (1, 3, 4, G1_UNITS,                          G1_TERRAIN,       12, 10, 0x20,  9000,  42000, 17),
    (2, 0, 3, G2_UNITS,                          G2_TERRAIN,       12, 10, 0x66, 14000,  55000, 18),
    (2, 1, 4, G2_UNITS,                          G2_TERRAIN,       10, 12, 0x76, 15000,  65000, 18),
    (2, 2, 5, G2_UNITS,                          G2_TERRAIN,       14,  9, 0x16, 16000,  75000, 18),
    (2, 3, 6, G2_UNITS,                          G2_TERRAIN,       12, 10, 0x07, 18000,  85000, 18),
    (2, 4, 7, G2_UNITS,                          G2_TERRAIN,       14,  9, 0x26, 20000, 100000, 18),
]


def main():
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    os.makedirs(out, exist_ok=True)
    for group, level, tier, units, terrain, w, h, pattern, money, goal, icon in LEVELS:
        assert w % 2 == 0 and 2 <= w <= 16 and 2 <= h <= 16 and w * h <= 127
        assert pattern >> 4 in terrain and pattern & 15 in terrain and money < goal
        data = struct.pack(">biiiibh", tier, sum(1 << (t - 1) for t in units),
                           sum(1 << k for k in terrain), money, goal, icon, 1)
        data += bytes([(w - 1) << 4 | (h - 1), 0, 0, pattern, 0])  # size, tile x/y, pattern, mask
        with open(os.path.join(out, "l%de%d.exh" % (group, level + 1)), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
