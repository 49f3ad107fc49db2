import javax.microedition.lcdui.Image;

/**
 * The fighters of a battle, their hits, the effects and the pickups. The player is built once,
 * before GameConfig exists; the enemies and the boss at the start of each battle.
 */
public class BattleScene {

    MainCanvas canvas;
    Hero player;
    /**
     * [0] is the player, then the enemies and the boss; a fighter whose death has finished is
     * set to null.
     */
    Hero[] fighters;
    byte enemyCount; // 剩余的普通敌人
    boolean tutorialActive;
    byte tutorialStep;
    /**
     * True while the tutorial runs: the player is then neither stopped nor hurt.
     */
    boolean isBusy;
    short coinCount; // 最近拾取的金币数
    Image[] digitImages;
    /**
     * Tables by kind: frames and animations 0 fighters, 1 effects; moves, effect lists, stats and
     * images 0 the hero, 1 and 2 the enemies, 3 the boss.
     */
    short[][][][] frames;
    byte[][][][] anims;
    byte[][][][] moves;
    byte[][][][] effectLists;
    short[][] stats;
    Image[][] sheets;
    Image[] effectImages;
    Actor[] effects = new Actor[16];
    Hero[] effectOwners = new Hero[16];
    short[][] effectOffsets = new short[16][3];
    byte[] effectTimers = new byte[16];
    byte[] effectPriority = new byte[16];
    /**
     * Each pickup is {x, depth, item id or -1 for coins, amount}.
     */
    short[][] pickups = new short[24][];
    boolean pickReady; // 本帧可以拾取一次
    byte[] attackCooldown;
    final String[] tutorialTexts = {
        "２４６８键或方向键移动。",
        "５键普通攻击，攻击动作会自动连成连击。",
        "１、３键发动必杀技，需先在属性面板（左软键）装备，会消耗内力。",
        "０键打开背包使用道具，右软键打开系统菜单。",
        "打倒所有敌人和头目就能取得胜利！"
    };

    public BattleScene(MainCanvas c) {
        canvas = c;
        frames = canvas.readShort4Data("/data/frames.dat");
        anims = canvas.readByte4Data("/data/anims.dat", 0, 2);
        moves = canvas.readByte4Data("/data/moves.dat", 0, 4);
        effectLists = canvas.readByte4Data("/data/effects.dat", 0, 4);
        stats = canvas.readShort2Data("/data/stats.dat", (short) 0);
        // Each sheet holds the body, the weapon at rest and the weapon swung.
        short[][] fighterCuts = { { 0, 0, 0, 24, 56 }, { 0, 24, 0, 6, 28 }, { 0, 24, 28, 28, 6 } };
        sheets = new Image[4][];
        for (int k = 0; k < sheets.length; k++) {
            sheets[k] = cutImages(canvas.loadImage("/pic/actor" + k + ".png"), fighterCuts);
        }
        effectImages = cutImages(canvas.loadImage("/pic/effect.png"), new short[][] {
            { 0, 0, 0, 12, 12 }, { 0, 0, 0, 20, 20 }, { 0, 0, 0, 32, 32 }, { 0, 0, 0, 16, 16 }, { 0, 0, 0, 24, 24 } });
        // Two sets of ten digits, then the two crit marks.
        short[][] digitCuts = new short[22][];
        for (int i = 0; i < digitCuts.length; i++) {
            digitCuts[i] = new short[] { 0, (short) (i * 10), 0, 10, 14 };
        }
        digitImages = cutImages(canvas.loadImage("/pic/digits.png"), digitCuts);
    }

    Image[] cutImages(Image sheet, short[][] cuts) {
        Image[] src = { sheet };
        Image[] images = new Image[cuts.length];
        for (int i = 0; i < cuts.length; i++) {
            images[i] = canvas.createSprite(src, cuts[i]);
        }
        return images;
    }

    Hero createFighter(int kind, byte side) {
        Hero h = new Hero(canvas);
        Image[] pool = new Image[sheets[kind].length];
        System.arraycopy(sheets[kind], 0, pool, 0, pool.length);
        h.init(pool, (byte) 0, side, frames[0], anims[0], moves[kind], effectLists[kind], (byte) 0, (byte) 0);
        h.initStats(stats[kind]);
        h.speedX = stats[kind][5];
        h.speedY = stats[kind][6];
        h.heightOffset = 60;
        h.rangeMargin = 40;
        return h;
    }

    void createPlayer() {
        player = createFighter(0, (byte) 0);
        Image[] src = { canvas.loadImage("/pic/weapon.png") };
        Image[] weapons = { canvas.createSprite(src, new short[] { 0, 0, 0, 6, 28 }),
            canvas.createSprite(src, new short[] { 0, 6, 0, 28, 6 }) };
        player.setImages(weapons, new byte[0][][], new byte[] { 1, 2 });
    }

    /**
     * Builds the battle: the player at the left end, the enemies and the boss of stageEnemies.
     */
    void startBattle() {
        GameConfig.limitX = 720;
        GameConfig.minY = 200;
        GameConfig.maxY = 300;
        GameConfig.topY = 0;
        GameConfig.heightY = 320;
        GameConfig.rangeX = 216;
        GameConfig.cameraX = 0;
        GameConfig.minX = 12;
        player.x = 40;
        player.y = 250;
        player.z = 0;
        player.facing = 1;
        fighters = new Hero[1 + GameData.stageEnemies.length];
        attackCooldown = new byte[fighters.length];
        fighters[0] = player;
        enemyCount = 0;
        for (int i = 0; i < GameData.stageEnemies.length; i++) {
            short[] row = GameData.stageEnemies[i];
            Hero h = createFighter(row[0], (byte) row[0]);
            h.x = row[1];
            h.y = row[2];
            h.facing = -1;
            if (row[0] == 3) {
                h.partner = new byte[] { (byte) i };
                h.fightMode = 1;
            } else {
                enemyCount++;
            }
            h.changeState((byte) 0, (byte) 0, (byte) 0);
            fighters[i + 1] = h;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = null;
        }
        tutorialActive = canvas.saveData.values[0] == 0;
        tutorialStep = 0;
        isBusy = tutorialActive;
    }

    void updateFrame() {
        // Only the player's input of this frame may pick up; an enemy's attack may not.
        pickReady = false;
        for (int i = 0; i < fighters.length; i++) {
            Hero h = fighters[i];
            if (h == null) {
                continue;
            }
            if (i > 0) {
                think(h, i);
            }
            h.update();
            h.updateAnimation();
            if (i > 0 && h.aiState == 6 && h.deathTimer > 6) {
                fighters[i] = null;
            }
        }
        for (int i = 0; i < effects.length; i++) {
            Actor e = effects[i];
            if (e == null) {
                continue;
            }
            e.updateAnimation();
            if (effectOwners[i] != null) {
                e.x = (short) (effectOwners[i].x + effectOffsets[i][0]);
                e.z = (short) (effectOwners[i].z + effectOffsets[i][1]);
                e.y = (short) (effectOwners[i].y + effectOffsets[i][2]);
            }
            // A negative duration lasts one run of the animation.
            if (effectTimers[i] < 0 ? e.animEnded : --effectTimers[i] <= 0) {
                effects[i] = null;
            }
        }
    }

    /**
     * An idle enemy in range walks up to the player and attacks when close; one that was hit
     * with strikeBack set strikes back at once.
     */
    void think(Hero h, int i) {
        if (h.hp[0] < 1 || player.hp[0] < 1 || !h.isInRange()) {
            return;
        }
        int dx = player.x - h.x;
        int dy = player.y - h.y;
        if (h.strikeBack == 1) {
            h.strikeBack = 0;
            h.setFacing((byte) (dx < 0 ? -1 : 1));
            h.changeState((byte) 6, (byte) 0, (byte) 0);
            return;
        }
        if (attackCooldown[i] > 0) {
            attackCooldown[i]--;
        }
        if (h.state != 0 && h.state != 1) {
            return;
        }
        if (Math.abs(dx) <= 40 && Math.abs(dy) <= 6) {
            if (attackCooldown[i] == 0) {
                h.setFacing((byte) (dx < 0 ? -1 : 1));
                h.changeState((byte) 6, (byte) 0, (byte) 0);
                attackCooldown[i] = 15;
            } else if (h.state == 1) {
                h.changeState((byte) 0, (byte) 0, (byte) 0);
            }
        } else {
            h.changeState((byte) 1, (byte) (Math.abs(dx) <= 30 ? 0 : dx < 0 ? -1 : 1),
                    (byte) (Math.abs(dy) <= 4 ? 0 : dy < 0 ? -1 : 1));
        }
    }

    /**
     * Draws the pickups, then the fighters and effects in world coordinates, nearer (larger y)
     * over farther; effects with a priority come last.
     */
    void refreshScene() {
        for (int i = 0; i < pickups.length; i++) {
            short[] p = pickups[i];
            if (p != null) {
                canvas.graphics.setColor(p[2] < 0 ? 0xffd700 : 0x30c0ff);
                canvas.graphics.fillRect(p[0] - 5, p[1] - 10, 10, 10);
            }
        }
        Actor[] order = new Actor[fighters.length + effects.length];
        int n = 0;
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i] != null) {
                order[n++] = fighters[i];
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effectPriority[i] == 0) {
                order[n++] = effects[i];
            }
        }
        for (int i = 1; i < n; i++) {
            Actor a = order[i];
            int j = i - 1;
            for (; j >= 0 && order[j].y > a.y; j--) {
                order[j + 1] = order[j];
            }
            order[j + 1] = a;
        }
        for (int i = 0; i < n; i++) {
            if (order[i] instanceof Hero) {
                ((Hero) order[i]).drawHero();
            } else {
                order[i].drawSprite();
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effectPriority[i] != 0) {
                effects[i].drawSprite();
            }
        }
    }

    void runTutorialStep() {
        if (GameConfig.popupShown) {
            return;
        }
        if (tutorialStep < tutorialTexts.length) {
            canvas.gameConfig.showPopup(tutorialTexts[tutorialStep++], 10, 90, 80, 200);
        } else {
            tutorialActive = false;
            isBusy = false;
            canvas.saveData.values[0] = 1;
            canvas.saveSettings();
        }
    }

    void drawCombo(short count, byte timer) {
        if (timer > 0) {
            canvas.drawOutlinedText(count + "连击", 232, 60, 24, 0xfff9e0, 0xd06700);
        }
    }

    void allowPickup() {
        pickReady = true;
    }

    /**
     * Picks up the first pickup under the player: -127 nothing, -126 the bag is full, 74 coins
     * (coinCount is the amount), else the item id.
     */
    byte pickUp() {
        if (!pickReady) {
            return -127;
        }
        pickReady = false;
        for (int i = 0; i < pickups.length; i++) {
            short[] p = pickups[i];
            if (p == null || Math.abs(p[0] - player.x) > 20 || Math.abs(p[1] - player.y) > 12) {
                continue;
            }
            if (p[2] < 0) {
                coinCount = p[3];
                canvas.gameConfig.coins += p[3];
                pickups[i] = null;
                return 74;
            }
            if (!canvas.gameConfig.addToBag((byte) p[2])) {
                return -126;
            }
            pickups[i] = null;
            return (byte) p[2];
        }
        return -127;
    }

    /**
     * Whether the player can start action group group: 0 always, a skill while 内力 lasts.
     */
    boolean canUseSkill(byte group) {
        return group == 0 || player.staminaValue[0] >= GameData.skillCosts[group];
    }

    /**
     * Starting a skill costs its 内力 once; the steps it chains into are free.
     */
    void useSkill(byte group) {
        if (group != 0 && canUseSkill(group) && (player.statusFlags & 0x10) == 0
                && (player.state != 6 || player.actionGroup != group)) {
            player.staminaValue[0] -= GameData.skillCosts[group];
        }
    }

    int addEffect(byte index, int x, int height, int depth, byte duration, byte facing, byte priority) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                Actor e = new Actor(canvas);
                e.initSprite(effectImages, (byte) 0, (byte) -1, frames[1], anims[1], null, null, (byte) 0, (byte) 0);
                e.animId = index;
                e.frame = anims[1][index][0][0];
                e.x = (short) x;
                e.z = (short) height;
                e.y = (short) depth;
                e.facing = facing;
                effects[i] = e;
                effectOwners[i] = null;
                effectTimers[i] = duration;
                effectPriority[i] = priority;
                return i;
            }
        }
        return -1;
    }

    void spawnEffect(byte index, int x, int height, int depth, byte duration, byte facing, byte priority) {
        addEffect(index, x, height, depth, duration, facing, priority);
    }

    /**
     * An effect kept on its fighter: it moves with him.
     */
    void spawnEffectAt(Hero hero, byte index, int x, int height, int depth, byte duration, byte priority) {
        int i = addEffect(index, x, height, depth, duration, hero.facing, priority);
        if (i >= 0) {
            effectOwners[i] = hero;
            effectOffsets[i][0] = (short) (x - hero.x);
            effectOffsets[i][1] = (short) (height - hero.z);
            effectOffsets[i][2] = (short) (depth - hero.y);
        }
    }

    byte getAnimIndex(byte weapon) {
        return weapon;
    }

    boolean addPickup(int x, int y, int slot, int id, int amount) {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] == null) {
                // Slots 0 to 8 lie on a 3x3 grid around the spot.
                pickups[i] = new short[] { (short) (x + (slot % 3 - 1) * 24), (short) (y + (slot / 3 - 1) * 14), (short) id, (short) amount };
                return true;
            }
        }
        return false;
    }

    /**
     * The boss's drop: a 大还丹 where he fell.
     */
    void dropItem(Hero hero, byte kind) {
        addPickup(hero.x, hero.y, 1, 1 + kind, 1);
    }

    /**
     * Coins at the chance in percent.
     */
    boolean spawnPickup(byte team, short x, short y, byte slot, byte chance) {
        return canvas.gameConfig.randomInt(100) < chance
                && addPickup(x, y, slot, -1, 10 * team + canvas.gameConfig.randomInt(10));
    }

    /**
     * An item at even odds, any of the item list.
     */
    boolean spawnDrop(byte team, short x, short y, byte slot) {
        return canvas.gameConfig.randomInt(2) == 0 && addPickup(x, y, slot,
                canvas.gameConfig.randomInt(GameData.itemNames.length), 1);
    }

    /**
     * When the attacker's frame has an attack box that meets the body of a fighter of the other
     * side, at about the same depth, and tryRecordHit allows it, that fighter takes the hit.
     */
    boolean canTriggerAction(Hero attacker, byte id, short damage, boolean crit, byte status) {
        short[] box = attacker.frameBoxes[attacker.frame][0];
        if (box[2] == 0) {
            return false;
        }
        int ax = attacker.facing == 1 ? attacker.x + box[0] : attacker.x - box[0] - box[2];
        int ay = attacker.y - attacker.z + box[1];
        boolean hit = false;
        for (int i = 0; i < fighters.length; i++) {
            Hero t = fighters[i];
            if (t == null || t.hp[0] < 1 || (t.team == 0) == (attacker.team == 0)
                    || Math.abs(t.y - attacker.y) > 12) {
                continue;
            }
            short[] body = t.frameBoxes[t.frame][1];
            int bx = t.facing == 1 ? t.x + body[0] : t.x - body[0] - body[2];
            int by = t.y - t.z + body[1];
            if (ax >= bx + body[2] || bx >= ax + box[2] || ay >= by + body[3] || by >= ay + box[3]) {
                continue;
            }
            if (!t.tryRecordHit(id, new byte[] { 0, (byte) indexOf(attacker), attacker.actionGroup, 1, attacker.actionIndex })) {
                continue;
            }
            int[] pos = { (Math.max(ax, bx) + Math.min(ax + box[2], bx + body[2])) / 2, t.z + 30, t.y };
            t.performAction(pos, attacker.hitType, attacker.hitMode, damage, crit, attacker.x);
            t.applyItem(status);
            if (attacker.team == 0) {
                canvas.addCombo((byte) 1);
            }
            hit = true;
        }
        return hit;
    }

    int indexOf(Hero h) {
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i] == h) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The status bit of row[14] at the chance in percent of row[15], else -127.
     */
    byte rollStatus(byte[] row) {
        return canvas.gameConfig.randomInt(100) < row[15] ? row[14] : (byte) -127;
    }
}
