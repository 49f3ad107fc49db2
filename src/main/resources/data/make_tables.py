# Writes the battle tables under src/main/resources/data in the formats MainCanvas reads:
# frames.dat (readShort4Data), anims.dat, moves.dat and effects.dat (readByte4Data), stats.dat
# (readShort2Data). Run once by hand; the build does not.
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))


def short4(levels):
    out = struct.pack(">h", len(levels))
    for a in levels:
        out += struct.pack(">h", len(a))
        for b in a:
            out += struct.pack(">h", len(b))
            for c in b:
                out += struct.pack(">h", len(c)) + b"".join(struct.pack(">h", v) for v in c)
    return out


def byte4(levels):
    out = b""
    for a in levels:
        out += struct.pack(">b", len(a))
        for b in a:
            out += struct.pack(">b", len(b))
            for c in b:
                out += struct.pack(">b", len(c)) + b"".join(struct.pack(">b", v) for v in c)
    return out


def short2(rows):
    out = struct.pack(">h", len(rows))
    for r in rows:
        out += struct.pack(">h", len(r)) + b"".join(struct.pack(">h", v) for v in r)
    return out


NONE = [0, 0, 0, 0]
BODY = [-12, -56, 24, 56]
LYING = [-28, -24, 56, 24]
# Each frame: attack box, body box, then parts {image, x, y, transform}; image 0 the body, 1 the
# weapon at rest, 2 the weapon swung.
FIGHTER_FRAMES = [
    [NONE, BODY, [0, -12, -56, 0], [1, 8, -44, 0]],            # 0 stand
    [NONE, BODY, [0, -12, -54, 0], [1, 8, -42, 0]],            # 1 walk
    [NONE, BODY, [0, -12, -56, 0], [1, 6, -44, 0]],            # 2 walk
    [NONE, LYING, [0, -28, 0, 6]],                             # 3 flying back
    [NONE, LYING, [0, -28, 0, 6]],                             # 4 lying
    [NONE, BODY, [0, -16, -56, 0], [1, 4, -44, 0]],            # 5 hit
    [NONE, BODY, [0, -12, -56, 0], [1, -16, -60, 0]],          # 6 wind-up
    [[8, -48, 34, 20], BODY, [0, -10, -56, 0], [2, 12, -42, 0]],   # 7 strike
    [[8, -56, 38, 30], BODY, [0, -10, -56, 0], [2, 12, -50, 0]],   # 8 upper strike
    [[4, -56, 44, 40], BODY, [0, -8, -56, 0], [2, 14, -30, 0]],    # 9 heavy strike
    [[-40, -52, 80, 40], BODY, [0, -12, -56, 0], [2, -40, -40, 0], [2, 12, -40, 0]],  # 10 spin
    [NONE, BODY, [0, -12, -56, 0], [1, -14, -44, 0]],          # 11 guard
]
# Animation steps {frame, sub-ticks}; ids 0 idle, 1 walk, 2 flying back, 3 lying, 4 guard, 5 and
# 6 hit, 7 to 10 attacks, 11 spin, 16 pick-up.
FIGHTER_ANIMS = [
    [[0, 4]], [[1, 2], [2, 2]], [[3, 2]], [[4, 6]], [[11, 3]], [[5, 3]], [[5, 2], [0, 1]],
    [[6, 1], [7, 2]], [[6, 1], [8, 2]], [[6, 2], [9, 3]], [[6, 1], [10, 2], [9, 1]],
    [[10, 1], [6, 1]], [[0, 2]], [], [], [], [[6, 2], [0, 1]],
]


def move(effect, anim, h, trigger, chain, hit_type, hit_mode, damage, status=None, height=0, h_acc=0, depth=0):
    row = [effect, anim, h, height, depth, h_acc, -3 if height else 0, 0, trigger, 0, chain, hit_type, hit_mode, damage]
    return row + list(status) if status else row


HERO_MOVES = [
    # group 0: the combo; each step chains into the next, the last one knocks down
    [move(-1, 7, 2, 1, 1, 0, 0, 10), move(-1, 8, 2, 2, 1, 0, 1, 12), move(0, 9, 6, 3, 0, 2, 2, 15, h_acc=-2)],
    [move(1, 10, 4, 4, 0, 3, 2, 20, h_acc=-1)],                 # group 1: 旋风斩
    [], [], [], [], [],
    # group 7: 乱舞, steered while it runs; step 4 stops it
    [move(-1, 11, 4, 5, 1, 1, 1, 8), move(-1, 11, 4, 6, 1, 1, 1, 8), move(-1, 11, 4, 7, 1, 1, 1, 8),
     move(-1, 11, 4, 8, 1, 1, 1, 8), move(-1, 9, 0, 9, 0, 2, 2, 12)],
]
ENEMY1_MOVES = [[move(-1, 7, 0, 1, 0, 0, 0, 10, (2, 15))]]      # stun
ENEMY2_MOVES = [[move(-1, 8, 0, 1, 0, 0, 1, 10, (1, 50))]]      # poison
BOSS_MOVES = [[move(-1, 7, 2, 1, 1, 0, 0, 10, (8, 30)), move(-1, 8, 2, 2, 1, 0, 1, 12, (16, 30)),
               move(-1, 9, 6, 3, 0, 2, 2, 14, (4, 30), h_acc=-2)]]  # confusion, seal, slow

# Effect lists: {13 free / 14 on its fighter, effect, priority, tick, x, height, depth, duration}
HERO_EFFECTS = [[[13, 2, 0, 1, 20, 0, 0, -2]], [[14, 1, 1, 0, 0, 30, 0, 6]]]

# Effect sprites: image i of the effect sheet centred on the spot.
def spark(image, half):
    return [NONE, NONE, [image, -half, -half, 0]]

EFFECT_FRAMES = [spark(0, 6), spark(1, 10), spark(2, 16), spark(3, 8), spark(4, 12)]
# 0 hit spark, 1 slash, 2 dust, 3 guard spark, 4 heavy spark, 5 second hit spark
EFFECT_ANIMS = [[[0, 1], [1, 1]], [[2, 2]], [[3, 1], [1, 1]], [[3, 2]], [[4, 1], [2, 1]], [[1, 1], [0, 1]]]

# Per kind {max health, damage reduction, power, agility, stamina, walk x, walk depth}:
# 0 hero, 1 and 2 enemies, 3 boss.
STATS = [[100, 3, 12, 10, 30, 6, 4], [60, 2, 10, 4, 0, 3, 2], [80, 3, 12, 6, 0, 3, 2], [100, 5, 16, 10, 0, 4, 3]]

if __name__ == "__main__":
    files = {
        "frames.dat": short4([FIGHTER_FRAMES, EFFECT_FRAMES]),
        "anims.dat": byte4([FIGHTER_ANIMS, EFFECT_ANIMS]),
        "moves.dat": byte4([HERO_MOVES, ENEMY1_MOVES, ENEMY2_MOVES, BOSS_MOVES]),
        "effects.dat": byte4([HERO_EFFECTS, [], [], []]),
        "stats.dat": short2(STATS),
    }
    for name, data in files.items():
        with open(os.path.join(HERE, name), "wb") as f:
            f.write(data)
