import javax.microedition.lcdui.Image;

/**
 * The base of every fighter: position, sprite tables, the animation step and drawing.
 */
public class Actor {

    MainCanvas canvas;
    short x, y; // 地面位置与纵深
    short z; // 高度
    short frame;
    /**
     * Per frame its boxes: [0] the attack box, [1] the body box, each {x, y, w, h} relative to the
     * feet with w 0 for none, then the parts {image, x, y, transform}.
     */
    short[][][] frameBoxes;
    short[] hp = { 0, 0 };
    short[] maxHp = { 0, 0 };
    byte team; // 0为玩家
    byte state, animId, isSpecial, actionIndex, actionGroup, dirX, dirY;
    byte facing = 1;
    byte level, deathState, hitMode, hitType;
    int speedX, speedY;
    byte lastActionKind, attackTick, lastSubTick, aiState, timer, lingerTime;
    short heightOffset, rangeMargin;
    boolean hasAction;
    /**
     * Drawn only while true; a dying actor blinks with it.
     */
    boolean attackFlag = true;
    byte[][][] moveTable, effectTable, frameLengths;
    byte[][] effectList;
    Image[] imagePool;
    short[][] imageIndices;
    short[][][][] spriteShorts;
    byte[][][][] spriteBytesA, spriteBytesB;

    public Actor(MainCanvas main) {
        canvas = main;
    }

    void initSprite(Image[] set, byte group, byte side, short[][][] frames, byte[][][] anims,
            byte[][][] moves, byte[][][] effects, byte frameCount, byte frameSpeed) {
        imagePool = set;
        team = side;
        frameBoxes = frames;
        frameLengths = anims;
        moveTable = moves;
        effectTable = effects;
    }

    void drawSprite() {
    }
}
