#!/usr/bin/env python3
"""Writes the placeholder art and sound into src/main/resources (run: python3 tools/make_art.py).

Everything is flat colour, one colour per kind of thing. Sprite sheets use the layout that
SpriteSheet.load reads and SpriteSheet.buildFrame turns back into PNGs."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

COLOURS = [  # name, RGB; entry 0 is made transparent by the tRNS chunk in buildFrame
    ("clear", 255, 0, 255), ("K", 0, 0, 0), ("W", 255, 255, 255),
    ("t0", 104, 168, 72), ("t1", 40, 112, 48), ("t2", 216, 196, 120), ("t3", 136, 96, 56),
    ("t4", 64, 112, 208), ("t5", 144, 144, 144), ("t6", 232, 240, 248), ("t7", 40, 160, 160),
    ("title", 64, 96, 160), ("bar", 121, 104, 50), ("edge", 255, 217, 90), ("lock", 96, 96, 96),
    ("g0", 0, 200, 0), ("g1", 220, 0, 0), ("g2", 255, 128, 192), ("g3", 128, 0, 255),
    ("g4", 0, 160, 255), ("g5", 255, 255, 128), ("g6", 0, 255, 160), ("g7", 255, 96, 0),
    ("cur8", 0, 255, 255), ("cur9", 255, 40, 40), ("cur10", 255, 255, 0),
    ("rail", 176, 120, 64), ("post", 96, 60, 28),
    ("p14", 160, 220, 255), ("p15", 255, 230, 0), ("p17", 150, 75, 255), ("p18", 255, 0, 110),
    ("p20", 255, 255, 255), ("b19", 255, 150, 200), ("b21", 100, 150, 255),
    ("eat", 170, 230, 90), ("dung", 90, 60, 20), ("bowl", 180, 180, 255),
    ("i26", 255, 0, 200), ("i27", 0, 128, 128), ("i28", 128, 128, 0), ("i29", 0, 0, 160),
    ("i30", 192, 64, 0), ("i31", 160, 0, 160), ("i32", 96, 192, 0),
    ("tiger", 240, 140, 20), ("chimp", 120, 72, 40), ("giraffe", 250, 210, 60), ("panda", 210, 210, 210),
]
# name, frame width, height, frame count (highest id in Animal.animFrames + 1)
ANIMALS = [("tiger", 20, 16, 14), ("chimp", 16, 18, 19), ("giraffe", 16, 24, 11), ("panda", 20, 18, 13)]


C = {c[0]: i for i, c in enumerate(COLOURS)}
RGB = b"".join(bytes(c[1:]) for c in COLOURS)


def crc(data):
    return struct.pack(">I", zlib.crc32(data) & 0xFFFFFFFF)


def chunk(tag, data):
    return struct.pack(">I", len(data)) + tag + data + crc(tag + data)


def img(w, h, c="clear"):
    return [bytearray([C[c]] * w) for _ in range(h)]


def rect(im, x, y, w, h, c):
    for row in im[y:y + h]:
        row[x:x + w] = bytes([C[c]] * w)
    return im


def box(im, x, y, w, h, c, edge="K"):  # outlined filled rectangle
    rect(im, x, y, w, h, edge)
    return rect(im, x + 1, y + 1, w - 2, h - 2, c) if w > 2 and h > 2 else im


def ihdr(im):
    return struct.pack(">IIBBBBB", len(im[0]), len(im), 8, 3, 0, 0, 0)


def idat(im):
    return zlib.compress(b"".join(b"\0" + bytes(row) for row in im), 9)


def png(im):  # a plain standalone PNG (splash screens)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr(im)) + chunk(b"PLTE", RGB)
            + chunk(b"IDAT", idat(im)) + chunk(b"IEND", b""))


def sheet(frames):
    plte = chunk(b"PLTE", RGB)
    head, data = struct.pack(">hh", len(frames), len(plte)) + plte, b""
    for im in frames:
        z = idat(im)
        s = crc(b"IHDR" + ihdr(im)) + z + crc(b"IDAT" + z)
        head += struct.pack(">hhhh", len(im[0]), len(im), len(data), len(s))
        data += s
    assert len(data) < 32768, "offsets are shorts"
    return head + data


def animal(w, h, colour, mark_y):
    # Body in the species colour; a black block at the right edge shows mirroring and the frame.
    return rect(box(img(w, h), 0, 0, w, h, colour), w - 5, mark_y, 4, 4, "K")


def atlas():
    f = {}
    f[0] = img(16, 128)  # terrain strip: kinds 0..7 stacked, 16 px each
    f[1] = img(16, 128)  # brush strip: the same kinds, outlined
    for k in range(8):
        rect(f[0], 0, 16 * k, 16, 16, "t%d" % k)
        box(f[1], 0, 16 * k, 16, 16, "t%d" % k)
    f[2] = rect(box(img(120, 30), 0, 0, 120, 30, "title"), 10, 12, 100, 6, "edge")
    f[3] = box(img(24, 15), 0, 0, 24, 15, "bar", "edge")
    f[4] = rect(box(img(28, 28), 0, 0, 28, 28, "lock"), 9, 9, 10, 10, "K")
    f[5] = f[7] = f[16] = img(1, 1)
    # Frame 6: every rectangle of GameScene.gestureRects, coloured by its row in gestureFrames.
    table = [[5], [18], [16], [17], [2], [0, 1, 3, 4], [6, 7, 8, 9, 10, 11], [12, 13, 14, 15]]
    rects = [(0, 50, 11, 8), (0, 31, 9, 10), (0, 41, 7, 7), (9, 41, 9, 9), (18, 41, 9, 9),
             (12, 0, 9, 9), (21, 0, 5, 5), (24, 8, 5, 5), (11, 50, 7, 7), (24, 10, 5, 5),
             (24, 15, 5, 5), (18, 50, 7, 7), (0, 10, 12, 12), (9, 30, 10, 9), (12, 10, 12, 12),
             (19, 30, 10, 9), (0, 0, 12, 10), (9, 22, 14, 8), (0, 22, 9, 9)]
    f[6] = img(30, 58)
    for kind, recs in enumerate(table):
        for r in recs:
            box(f[6], *rects[r], "g%d" % kind)
    f[8] = box(img(8, 6), 0, 0, 8, 6, "cur8")
    f[9] = box(img(8, 8), 0, 0, 8, 8, "clear", "cur9")
    f[10] = img(10, 10)
    for i in range(0, 10, 2):
        for x, y in ((i, 0), (i + 1, 9), (0, i + 1), (9, i)):
            f[10][y][x] = C["cur10"]
    f[11] = rect(img(2, 16), 0, 0, 2, 16, "rail")  # vertical rail
    f[12] = rect(img(16, 3), 0, 0, 16, 3, "rail")  # horizontal rail
    f[13] = box(img(6, 8), 0, 0, 6, 8, "post")
    for n, size in ((14, 3), (15, 4), (17, 4), (18, 5), (20, 3)):
        f[n] = rect(img(size, size), 0, 0, size, size, "p%d" % n)
    f[19] = box(img(8, 8), 0, 0, 8, 8, "b19")
    f[21] = box(img(8, 8), 0, 0, 8, 8, "b21")
    f[22] = img(72, 12)  # three 24 px steps, the block grows each step
    for i in range(3):
        box(f[22], 24 * i + 2, 6 - 2 * i, 8 + 6 * i, 6 + 4 * i, "eat")
    f[23] = box(img(6, 5), 0, 0, 6, 5, "dung")
    f[24] = box(img(12, 6), 0, 0, 12, 6, "bowl")
    f[25] = img(8, 12)  # up arrow over down arrow, 8x6 each
    for r in range(4):
        rect(f[25], 3 - r, 1 + r, 2 + 2 * r, 1, "edge")
        rect(f[25], 3 - r, 10 - r, 2 + 2 * r, 1, "edge")
    for n, (w, h) in zip(range(26, 33), ((12, 12), (10, 14), (14, 10), (12, 16), (16, 12), (10, 10), (14, 14))):
        f[n] = box(img(w, h), 0, 0, w, h, "i%d" % n)
    for n, (name, w, h, count) in zip(range(33, 37), ANIMALS):
        f[n] = animal(14, 14, name, 1)
    return [f[i] for i in range(37)]


def ott():
    # Smart Messaging ringtone: <ring-tone-programming><sound>, basic song, no title, one pattern
    # of scale, style, tempo, volume and four notes, then the command end.
    fields = [(3, 1), (4, 0), (8, 1), (3, 0), (2, 0), (4, 0), (8, 8),
              (3, 2), (2, 2), (3, 3), (2, 0), (3, 4), (5, 14), (3, 5), (4, 7)]
    for note in (1, 5, 8, 12):  # C E G B, eighth notes
        fields += [(3, 1), (4, note), (3, 3), (2, 0)]
    bits = "".join(format(v, "0%db" % n) for n, v in fields)
    bits += "0" * (-len(bits) % 8)
    return bytes([2, 0x4A, 0x3A]) + int(bits, 2).to_bytes(len(bits) // 8, "big") + b"\0"


def splash(colour, shape):
    im = box(img(100, 60), 0, 0, 100, 60, colour)
    for y in range(60):
        for x in range(100):
            if shape(x - 50, y - 30):
                im[y][x] = C["W"]
    return im


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"rs": sheet(atlas()), "menusound.ott": ott(),
             "clock.png": png(splash("t5", lambda x, y: x * x + y * y < 400)),
             "if.png": png(splash("title", lambda x, y: abs(x) < 30 and abs(y) < 12)),
             "ms.png": png(splash("t1", lambda x, y: abs(x) + abs(y) < 22))}
    for name, w, h, count in ANIMALS:
        files[name] = sheet([animal(w, h, name, 1 + i * (h - 6) // (count - 1)) for i in range(count)])
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as fh:
            fh.write(data)
        print("%-14s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
