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
    byte lastActionKind, animStep, subTick, aiState, timer, lingerTime;
    short heightOffset, rangeMargin;
    boolean animEnded;
    /**
     * Drawn only while true; a dying actor blinks with it.
     */
    boolean visible = true;
    byte[][][] moveTable, effectTable, animations;
    byte[][] effectList;
    Image[] imagePool;
    short[][] imageIndices;
    short[][][][] spriteShorts;
    byte[][][][] spriteBytesA, spriteBytesB;
    private byte[] transformPair = new byte[2];

    public Actor(MainCanvas main) {
        canvas = main;
    }

    void initSprite(Image[] set, byte group, byte side, short[][][] frames, byte[][][] anims,
            byte[][][] moves, byte[][][] effects, byte frameCount, byte frameSpeed) {
        imagePool = set;
        team = side;
        frameBoxes = frames;
        animations = anims;
        moveTable = moves;
        effectTable = effects;
    }

    /**
     * Runs one sub-tick of the animation animId: animations[animId] lists steps {frame,
     * sub-ticks}. After the last step animEnded turns true and the animation starts over.
     */
    void updateAnimation() {
        byte[][] steps = animations[animId];
        if (animStep >= steps.length) {
            animStep = 0;
        }
        if (++subTick >= steps[animStep][1]) {
            subTick = 0;
            if (++animStep >= steps.length) {
                animStep = 0;
                animEnded = true;
            }
        }
        frame = steps[animStep][0];
    }

    /**
     * Draws the parts of the current frame at the feet (x, y - z), mirrored when facing is -1.
     */
    void drawSprite() {
        if (!visible) {
            return;
        }
        short[][] boxes = frameBoxes[frame];
        for (int i = 2; i < boxes.length; i++) {
            Image img = imagePool[boxes[i][0]];
            int transform = boxes[i][3];
            int[] rect = canvas.computeRect(transform, boxes[i][1], boxes[i][2], img.getWidth(), img.getHeight());
            int px = rect[0];
            int py = rect[1];
            if (facing == -1) {
                px = canvas.computeOffset(2, rect[0], rect[1], rect[2], rect[3], 0, 0)[0];
                // The mirror comes after the part's own transform.
                transformPair[0] = 2;
                transformPair[1] = (byte) transform;
                transform = canvas.combineTransforms(transformPair);
            }
            canvas.drawImage(img, x + px, y - z + py, 20, transform);
        }
    }
}
