#!/usr/bin/env python3
"""Writes src/main/resources/strings.dat (from tools/strings.txt) and menu.dat (from MENUS below).

strings.dat, as SaveData.loadStrings reads it: string count as two bytes, low byte first, then
every string in plain ASCII ended by a zero byte. strings.txt holds one string per line, index =
line number - 1; the two characters \\n stand for a newline. Spaces at either end of a line are
part of the string (the code joins pieces such as "Level " + number).

menu.dat, as SaveData.loadMenu reads it (big-endian): menus 0-4 back to back, each a count byte
(entries - 1), entry 0's page mask as a short, then per entry 1.. a label string id (int), an
action id (byte) and a page mask (int). Bit n of a page mask lists entry n on that page; an entry
with a non-zero mask opens that page instead of running its action. Page entries use action 1,
which Menu.update does not handle.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")
PAGE = 1


def bits(*entries):
    return sum(1 << e for e in entries)


# Each menu: (top page mask, [(label id, action, page mask) for entries 1, 2, ...]).
MENUS = [
    # menu 0, main
    (bits(*range(1, 9)), [
        (0, 0, 0),                          # 1 Play -> level menu (menu 4)
        (1, 6, 0),                          # 2 Awards grid
        (2, PAGE, bits(9, 10, 11, 12)),     # 3 Reports page
        (3, PAGE, bits(13, 14, 15)),        # 4 Options page
        (6, 21, 0),                         # 5 Help
        (8, 22, 0),                         # 6 Tips
        (9, 17, 0),                         # 7 About
        (10, 4, 0),                         # 8 Exit (asks first)
        (148, 11, 0),                       # 9 report: group 1 (Riverside)
        (149, 12, 0),                       # 10 report: group 2 (Green Meadows)
        (150, 13, 0),                       # 11 report: group 3 (Desert Sands)
        (43, 14, 0),                        # 12 report: Summary
        (11, 19, 0),                        # 13 Sound: On/Off
        (12, 15, 0),                        # 14 Cheat code
        (13, 18, 0),                        # 15 Reset game
    ]),
    # menu 1, in a level after saving
    (bits(1, 2, 3, 4), [
        (16, 7, 0),                         # 1 Back to the zoo (resume)
        (17, 8, 0),                         # 2 Level info
        (11, 19, 0),                        # 3 Sound: On/Off
        (18, 10, 0),                        # 4 Quit to main menu (asks first)
    ]),
    # menu 2, build
    (bits(*range(1, 8)), [
        (19, 24, 0),                        # 1 Buy an animal
        (20, 26, 0),                        # 2 Buy an item
        (34, 25, 0),                        # 3 Terrain
        (37, 28, 0),                        # 4 My animals
        (21, 29, 0),                        # 5 Clean up
        (22, 31, 0),                        # 6 Check awards
        (16, 7, 0),                         # 7 Back to the zoo
    ]),
    # menu 3, one animal
    (bits(*range(1, 10)), [
        (23, 34, 0),                        # 1 Info (then Rename)
        (24, 30, 0),                        # 2 Feed
        (27, 36, 0),                        # 3 Wash
        (28, 37, 0),                        # 4 Brush
        (0, 35, 0),                         # 5 Play
        (29, 33, 0),                        # 6 Move
        (42, 32, 0),                        # 7 Next animal
        (101, 38, 0),                       # 8 About the species
        (16, 7, 0),                         # 9 Back to the zoo
    ]),
    # menu 4, levels: top page = the groups; group g's page is page g + 1. Menu.paint adds the
    # level numbers to "Level".
    (bits(1, 2, 3), [
        (148, PAGE, bits(4, 5, 6, 7)),      # 1 group 1 (Riverside)
        (149, PAGE, bits(8, 9, 10, 11)),    # 2 group 2 (Green Meadows)
        (150, PAGE, bits(*range(12, 17))),  # 3 group 3 (Desert Sands)
        (38, 23, 0),                        # 4 group 1: Tutorial
        (152, 43, 0), (152, 43, 0), (152, 43, 0),   # 5-7 group 1: Level 1-3
        (152, 44, 0), (152, 44, 0), (152, 44, 0), (152, 44, 0),   # 8-11 group 2: Level 1-4
        (152, 45, 0), (152, 45, 0), (152, 45, 0), (152, 45, 0), (152, 45, 0),  # 12-16 group 3
    ]),
]


def main():
    with open(os.path.join(HERE, "strings.txt"), encoding="ascii") as f:
        strings = [line.rstrip("\n").replace("\\n", "\n") for line in f]
    data = struct.pack("<H", len(strings))
    for s in strings:
        assert s and "\0" not in s, s
        data += s.encode("ascii") + b"\0"
    menus = b""
    for top, entries in MENUS:
        menus += struct.pack(">bh", len(entries), top)  # count byte = entries incl. entry 0, - 1
        for label, action, mask in entries:
            assert 0 <= label < len(strings)
            menus += struct.pack(">ibi", label, action, mask)
    os.makedirs(OUT, exist_ok=True)
    for name, blob in (("strings.dat", data), ("menu.dat", menus)):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(blob)
        print("%-12s %5d bytes" % (name, len(blob)))


if __name__ == "__main__":
    main()
