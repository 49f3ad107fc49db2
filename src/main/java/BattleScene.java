import javax.microedition.lcdui.Image;

public class BattleScene {

    MainCanvas canvas;
    Hero player;
    boolean tutorialActive;
    boolean isBusy;
    short coinCount;
    byte enemyCount;
    Image[] digitImages;

    public BattleScene(MainCanvas c) {
        canvas = c;
    }

    void createPlayer() {
    }

    void updateFrame() {
    }

    void refreshScene() {
    }

    void runTutorialStep() {
    }

    void drawNumber(short count, byte timer) {
    }

    void resetItems() {
    }

    byte nextItem() {
        return -127;
    }

    boolean hasItem(byte group) {
        return true;
    }

    void selectItem(byte group) {
    }

    void spawnEffect(byte index, int x, int height, int depth, byte duration, byte facing, byte priority) {
    }

    void spawnEffectAt(Hero hero, byte index, int x, int height, int depth, byte duration, byte priority) {
    }

    byte getAnimIndex(byte weapon) {
        return weapon;
    }

    void dropItem(Hero hero, byte kind) {
    }

    boolean spawnPickup(byte team, short x, short y, byte slot, byte chance) {
        return false;
    }

    boolean spawnDrop(byte team, short x, short y, byte slot, byte level) {
        return false;
    }

    boolean canTriggerAction(Hero attacker, byte id, short damage, boolean crit, byte status) {
        return false;
    }

    byte computeCrit(byte[] row) {
        return -127;
    }
}
