import javax.microedition.lcdui.Image;

public class GameConfig {

    static int cameraX, cameraY;
    static short minX, rangeX = 240, minY, maxY = 320, limitX = 240, topY, heightY = 320;
    static byte backgroundMode;
    static boolean popupShown, battlePaused, paused, resultFlag;
    static short[][] heroStats = { { 0, 0, 0, 0, 0 } };

    MainCanvas canvas;
    byte tipMode;
    int frameDx, frameDy;
    boolean doubleStats;
    short hitStop;
    HudText hudText = new HudText();
    Image currentFace;
    Image[] faceImages = new Image[2];

    class HudText {
        byte faceIndex;
    }

    public GameConfig(MainCanvas c) {
        canvas = c;
    }

    void tick() {}
    int randomInt(int n) { return 0; }
    int randomBonus(int n) { return 0; }
    void drawTown() {}
    void updateTown() {}
    void handleTownInput() {}
    void updateCommon() {}
    void updateBattle() {}
    void updateBattleObjects() {}
    void drawBattleMap() {}
    void drawBattleEffects() {}
    void drawStatusBar() {}
    void drawShortcuts() {}
    void drawSystemMenu() {}
    void drawInventory() {}
    void drawPopup() {}
    void drawOverlay() {}
    void closePopup() {}
    boolean isStateValid() { return true; }
    void showPopup(String text, int padding, int y, int height, int width) {}
    void openPanel(byte stage, byte id) {}
    void openInventory() {}
    void handleSystemMenuInput() {}
    void handleInventoryInput() {}
    void updateCamera(Hero hero) {}
    void showHp(int hp) {}
    void notifyPeer(byte kind, byte[] data) {}
    void finishAction() {}
    void playLevelSound() {}
    String formatNumber(int id) { return ""; }
    boolean isCursorAtEnd() { return false; }
    void resetCursor() {}
}
