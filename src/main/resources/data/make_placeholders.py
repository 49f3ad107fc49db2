# Writes the placeholder art and sounds under src/main/resources: flat-colour PNGs of the sizes the
# code cuts from them, the smallest valid MIDI and WAV files. Run once by hand; the build does not.
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")


def png(path, w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    with open(os.path.join(ROOT, path.lstrip("/")), "wb") as f:
        f.write(data)


def write(path, data):
    with open(os.path.join(ROOT, path.lstrip("/")), "wb") as f:
        f.write(data)


MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
WAV = (b"RIFF" + struct.pack("<I", 38) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
       + b"data" + struct.pack("<I", 2) + b"\x80\x80")

if __name__ == "__main__":
    png("/UI/logo0.thumb", 120, 40, (200, 60, 40))
    png("/UI/loading.thumb", 56, 35, (230, 180, 60))
    png("/UI/jiemian.thumb", 95, 215, (150, 90, 40))
    png("/UI/jiantou.thumb", 9, 9, (250, 220, 0))
    png("/UI/m0.thumb", 480, 486, (120, 140, 170))
    png("/UI/m1.thumb", 125, 181, (180, 40, 30))
    # Battle sheets: body 24x56 at (0,0), weapon at rest 6x28 at (24,0), swung 28x6 at (24,28).
    for kind, rgb in enumerate([(40, 90, 200), (120, 120, 120), (60, 140, 60), (150, 30, 120)]):
        png("/pic/actor%d.png" % kind, 52, 56, rgb)
    png("/pic/weapon.png", 34, 28, (220, 220, 230))
    png("/pic/effect.png", 32, 32, (255, 240, 120))
    png("/pic/digits.png", 220, 14, (255, 80, 40))
    png("/pic/face.png", 60, 30, (240, 200, 160))
    write("/data/5.mid", MIDI)
    write("/data/6.mid", MIDI)
    write("/data/hit.wav", WAV)
