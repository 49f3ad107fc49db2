/*
 * Keeps the game's state outside a single fight: the town page, the battle camera and HUD, the
 * staged loads between town and battle, the menu panels, the bag and the popups. The static fields
 * are shared with the battle code, which reads the camera and the walkable window from them. A
 * load starts with startLoad, which fades out. tick then steps the build once per frame: the stage
 * is built at step 4, and at step 11 the stage is switched and faded in. Panels and the bag
 * remember returnStage, and resume restores it.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game once loaded: the town, the battle's camera and HUD, the loads between them, the
 * panels, the bag and the popups.
 */
public class GameConfig {

    /**
     * updateCamera moves cameraX with the hero. enterTown sets both fields back to the origin.
     */
    static int cameraX, cameraY; // 世界坐标的平移
    /**
     * The window the player is kept in (minX to minX + rangeX), the walkable depth band (minY to
     * maxY), the map width and the visible band used by Hero.isInRange.
     */
    static short minX, rangeX = 216, minY, maxY = 320, limitX = 240, topY, heightY = 320;
    static byte backgroundMode;
    /**
     * showPopup and closePopup set and clear popupShown and battlePaused together. paused is set
     * when a panel or the bag opens, and cleared by resume or when a load finishes.
     */
    static boolean popupShown, battlePaused, paused, resultFlag;
    /**
     * Per weapon: attack, defense, health, stamina, agility.
     */
    static short[][] heroStats = { { 5, 2, 4, 4, 2 } };

    MainCanvas canvas;
    Random random = new Random();
    /**
     * 1 shows a tip on the loading screen.
     */
    byte tipMode;
    int frameDx, frameDy;
    boolean doubleStats; // 敌人属性加倍
    /**
     * Counted down once per updateBattleObjects. checkVictory sets it to 30 and enterTown clears
     * it.
     */
    short hitStop; // 大于0时攻击不扣血
    HudText hudText = new HudText();
    Image currentFace;
    Image[] faceImages;
    /**
     * Raised by BattleScene.pickUp. isStateValid rejects a negative value.
     */
    int coins;
    /**
     * Sized by canvas.maxSlots. Only the first bagCount entries are valid, and using an item
     * shifts the later ones down so there are no gaps.
     */
    byte[] bag;
    byte bagCount;
    /**
     * Skill ids into GameData.skillNames. Panel 12 lists them, and the cursor indexes this array
     * there.
     */
    byte[] knownSkills = { 1, 7 };
    /**
     * The stage a load builds (0 town, 1 battle), -1 while none runs.
     */
    byte loadTarget = -1;
    byte panelId;
    byte cursor;
    byte returnStage;
    byte comboCursor; // 玩家连击的当前段
    String[] popupLines;
    int popupPadding, popupY, popupHeight, popupWidth;
    /**
     * The health bar draws this copy rather than the live hp, so it changes only when showHp is
     * called.
     */
    short shownHp;
    short kills;
    byte victoryTimer;
    String notice;
    byte noticeTimer;
    Player hitSound;
    final String[] statNames = { "生命", "内力", "敏捷", "攻击", "防御" };

    class HudText {
        byte faceIndex; // 0正常, 1倒下
    }

    /**
     * enterTown reads canvas.battleScene.player, so the battle scene and its player must exist
     * before this runs. Loading comes before enterTown, which then rebuilds stats and state from
     * the loaded values, and the save written after it holds the town state.
     */
    public GameConfig(MainCanvas c) {
        canvas = c;
        doubleStats = canvas.hardMode;
        bag = new byte[canvas.maxSlots];
        Image[] src = { canvas.loadImage("/pic/face.png") };
        faceImages = new Image[] { canvas.createSprite(src, new short[] { 0, 0, 0, 30, 30 }),
            canvas.createSprite(src, new short[] { 0, 30, 0, 30, 30 }) };
        // Built once: playHitSound runs every update of a heavy move.
        hitSound = canvas.midiPlayer.createPlayer("/data/hit.wav");
        // Continue (menu entry 0) loads the save; a new game writes a fresh one over it.
        if (canvas.menuSelection == 0 && canvas.primaryStore.getRecordCount() > 0 && canvas.isSaveValid()) {
            canvas.saveData.loadGame(this);
        }
        enterTown();
        canvas.saveData.saveGame(this);
    }

    /**
     * Builds the next stage step by step while the loading screen shows, then fades it in.
     */
    void tick() {
        // Does nothing unless a load is pending and the canvas is in phase 2. Each call advances
        // canvas.stepCounter by one.
        if (loadTarget < 0 || canvas.phase != 2) {
            return;
        }
        switch (++canvas.stepCounter) {
            case 4:
                if (loadTarget == 1) {
                    canvas.battleScene.startBattle();
                } else {
                    enterTown();
                }
                break;
            case 11:
                // The new stage becomes current only at step 11, seven steps after it was built at
                // step 4.
                canvas.battleStage = loadTarget;
                if (loadTarget == 0) {
                    // Saving happens only on arrival in town, after enterTown has restored the
                    // hero.
                    canvas.saveData.saveGame(this);
                }
                // Back to -1, so later ticks return at once until startLoad is called again.
                loadTarget = -1;
                tipMode = 0;
                paused = false;
                canvas.startFadeIn();
                break;
        }
    }

    void startLoad(byte target) {
        loadTarget = target;
        // tipMode 1 puts a tip on the loading screen; it is cleared at step 11.
        tipMode = 1;
        canvas.startFadeOut();
    }

    /**
     * The hero rests in town: health, stamina and statuses are restored.
     */
    void enterTown() {
        // Runs from the constructor and from step 4 of a town load. statusFlags is cleared before
        // computeStats, so the stats are rebuilt without statuses, and showHp brings the bar in
        // line with the restored health.
        Hero p = canvas.battleScene.player;
        canvas.battleStage = 0;
        cameraX = 0;
        cameraY = 0;
        resultFlag = false;
        victoryTimer = 0;
        hitStop = 0;
        p.statusFlags = 0;
        p.z = 0;
        p.changeState((byte) 0, (byte) 0, (byte) 0);
        p.computeStats();
        p.visible = true;
        hudText.faceIndex = 0;
        currentFace = faceImages[0];
        showHp(p.hp[0]);
    }

    int randomInt(int n) {
        // Returns 0 to n - 1. Random.nextInt throws when n is not positive.
        return random.nextInt(n);
    }

    int randomBonus(int n) {
        return random.nextInt(n);
    }

    // ==================== Town ====================

    void drawTown() {
        Hero p = canvas.battleScene.player;
        canvas.drawPageBackground(16703425);
        canvas.drawShadowedText("城镇", 120, 60, 17);
        canvas.drawShadowedText("金币：" + coins, 40, 110, 20);
        canvas.drawShadowedText("生命：" + p.hp[0] + "/" + p.maxHp[0], 40, 132, 20);
        canvas.drawShadowedText("内力：" + p.staminaValue[0] + "/" + p.staminaBase[0], 40, 154, 20);
        // Blinks the prompt: five frames shown, then five hidden.
        if (MainCanvas.frameCounter / 5 % 2 == 0) {
            canvas.drawShadowedText("按５键出城战斗", 120, 230, 17);
        }
        canvas.graphics.setColor(0);
        canvas.graphics.drawString("系统", 238, 318, 40);
    }

    void updateTown() {
        // The town shows the whole page, so the camera stays at the origin.
        cameraX = 0;
        frameDx = 0;
    }

    void handleTownInput() {
        // The first mask starts a load of the battle (target 1). The second opens system panel 14
        // on stage 2.
        if (KeyInput.isPressed(327712)) {
            startLoad((byte) 1);
        } else if (KeyInput.isPressed(131072)) {
            openPanel((byte) 2, (byte) 14);
        }
    }

    // ==================== Battle ====================

    void updateCommon() {
        Hero p = canvas.battleScene.player;
        // Follows only the plain attack chain (group 0). isCursorAtEnd compares the result with
        // the last index of moveTable[0].
        if (p.state == 6 && p.actionGroup == 0) {
            comboCursor = p.actionIndex;
        }
        if (noticeTimer > 0) {
            noticeTimer--;
        }
    }

    /**
     * Once every enemy and the boss are down, the victory shows and the game returns to town.
     */
    void updateBattle() {
        // The check for a positive value stops the count from going below zero. Starting from 30,
        // the town load begins on the thirtieth call.
        if (victoryTimer > 0 && --victoryTimer == 0) {
            startLoad((byte) 0);
        }
    }

    void updateBattleObjects() {
        if (hitStop > 0) {
            hitStop--;
        }
    }

    /**
     * Called when an enemy's death has finished.
     */
    void checkVictory() {
        Hero[] f = canvas.battleScene.fighters;
        // In startBattle only the boss gets a partner, so this waits until the boss's deathState
        // reaches 2.
        for (int i = 1; i < f.length; i++) {
            if (f[i] != null && f[i].partner != null && f[i].deathState != 2) {
                return;
            }
        }
        // The victoryTimer check keeps a later call from restarting a countdown that is already
        // running.
        if (canvas.battleScene.enemyCount <= 0 && victoryTimer == 0) {
            victoryTimer = 30;
            hitStop = 30;
        }
    }

    void updateCamera(Hero hero) {
        int old = cameraX;
        // Centres the hero on x 120 and clamps to the map, upper bound first. With limitX 720:
        // hero.x 700 gives 580, clamped to 480; hero.x 50 gives -70, clamped to 0. If limitX is
        // below 240 the result is 0.
        cameraX = hero.x - 120;
        cameraX = cameraX > limitX - 240 ? limitX - 240 : cameraX;
        cameraX = cameraX < 0 ? 0 : cameraX;
        frameDx = cameraX - old;
        // The left edge of the player's window follows the camera, 12 pixels in.
        minX = (short) (cameraX + 12);
    }

    void drawBattleMap() {
        canvas.graphics.setColor(0x87b5e0);
        // The sky ends 30 above minY and the ground runs down to y 320. With minY 200, the sky
        // covers 0 to 170 and the ground 170 to 320, with a post every 80 pixels.
        canvas.graphics.fillRect(0, 0, limitX, minY - 30);
        canvas.graphics.setColor(0x9c7a4a);
        canvas.graphics.fillRect(0, minY - 30, limitX, 350 - minY);
        canvas.graphics.setColor(0x7a5a30);
        for (int x = 0; x < limitX; x += 80) {
            canvas.graphics.fillRect(x, minY - 30, 4, 350 - minY);
        }
    }

    void drawBattleEffects() {
        if (victoryTimer > 0) {
            canvas.drawOutlinedText("战斗胜利！", 120, 140, 17, 0xfff9e0, 0xd06700);
        }
    }

    void drawStatusBar() {
        Hero p = canvas.battleScene.player;
        canvas.graphics.setColor(0x000000);
        canvas.graphics.fillRect(0, 0, 240, 38);
        canvas.drawImage(currentFace, 4, 4, 20, 0);
        canvas.graphics.setColor(0x404040);
        canvas.graphics.fillRect(40, 6, 100, 8);
        canvas.graphics.fillRect(40, 20, 100, 6);
        canvas.graphics.setColor(0x30d030);
        // The width scales to 100 pixels. For example, shownHp 30 of maxHp 60 gives 50. The
        // stamina bar below draws 0 when its base is 0.
        canvas.graphics.fillRect(40, 6, 100 * shownHp / p.maxHp[0], 8);
        canvas.graphics.setColor(0x3070ff);
        canvas.graphics.fillRect(40, 20, p.staminaBase[0] > 0 ? 100 * p.staminaValue[0] / p.staminaBase[0] : 0, 6);
        canvas.graphics.setColor(0xffffff);
        canvas.graphics.drawString("金" + coins, 236, 2, 24);
        canvas.graphics.drawString("击倒" + kills, 236, 18, 24);
    }

    /**
     * The skills on keys 1 and 3.
     */
    void drawShortcuts() {
        // Two entries, for keys 1 and 3. -127 marks an empty key and is drawn with no name.
        byte[] keys = canvas.battleScene.player.pendingItems;
        for (int i = 0; i < keys.length; i++) {
            canvas.graphics.setColor(0x000000);
            canvas.graphics.drawRect(60 + i * 64, 292, 56, 20);
            canvas.graphics.setColor(0xffffff);
            canvas.graphics.drawString((i == 0 ? "１" : "３") + (keys[i] == -127 ? "" : GameData.skillNames[keys[i]]),
                    64 + i * 64, 294, 20);
        }
    }

    void showHp(int hp) {
        shownHp = (short) hp;
    }

    /**
     * kind 1: a fighter of team data[0] died.
     */
    void notifyPeer(byte kind, byte[] data) {
        if (kind == 1) {
            // Adds data[1] to the kill count; other kinds are ignored.
            kills += data[1];
        }
    }

    /**
     * The heavy-hit sound, at the music volume.
     */
    void playHitSound() {
        // Stays silent at volume 0 or when no player was built. While the sound is playing,
        // repeated calls leave it running rather than restarting it. The level is volume times 25,
        // so volume 4 gives 100. Any media exception is swallowed.
        if (canvas.midiPlayer.volume <= 0 || hitSound == null) {
            return;
        }
        try {
            if (hitSound.getState() != Player.STARTED) {
                ((VolumeControl) hitSound.getControl("VolumeControl")).setLevel(canvas.midiPlayer.volume * 25);
                hitSound.start();
            }
        } catch (Exception ex) {}
    }

    String itemName(int id) {
        return GameData.itemNames[id];
    }

    /**
     * The player's held-attack combo is at its last step.
     */
    boolean isCursorAtEnd() {
        // For a three-step chain this is true once comboCursor reaches 2.
        return comboCursor >= canvas.battleScene.player.moveTable[0].length - 1;
    }

    void resetCursor() {
        comboCursor = 0;
    }

    // ==================== Panels and bag ====================

    /**
     * stage 2 panels: 12 attributes, 14 system menu, 15 defeat.
     */
    void openPanel(byte stage, byte id) {
        // resume returns to the stage that was current when the panel opened.
        returnStage = canvas.battleStage;
        canvas.battleStage = stage;
        panelId = id;
        cursor = 0;
        paused = true;
    }

    void resume() {
        canvas.battleStage = returnStage;
        paused = false;
        KeyInput.reset();
    }

    void drawSystemMenu() {
        Hero p = canvas.battleScene.player;
        canvas.drawPageBackground(16703425);
        switch (panelId) {
            case 12:
                canvas.drawShadowedText("人物属性", 120, 40, 17);
                for (byte i = 0; i < statNames.length; i++) {
                    short[] v = p.getStatValues(i);
                    canvas.drawShadowedText(statNames[i] + "：" + v[0] + "/" + v[1], 40, 66 + i * 22, 20);
                }
                canvas.drawShadowedText("技能（１、３键装备）", 40, 184, 20);
                for (int i = 0; i < knownSkills.length; i++) {
                    // Shows which key, if any, holds the listed skill.
                    String key = p.pendingItems[0] == knownSkills[i] ? "【１】" : p.pendingItems[1] == knownSkills[i] ? "【３】" : "";
                    canvas.drawShadowedText((cursor == i ? "▶" : "　") + GameData.skillNames[knownSkills[i]] + key, 40, 206 + i * 22, 20);
                }
                canvas.drawRightButton(6);
                break;
            case 14:
                canvas.drawShadowedText("系统菜单", 120, 80, 17);
                String[] options = { "继续游戏", "返回标题" };
                canvas.drawImage(canvas.pageImages[26], 120, 130 + cursor * 22, 24, 0);
                canvas.drawImage(canvas.pageImages[27], 120, 130 + cursor * 22, 20, 0);
                canvas.drawTextLines(options, 120, 130, 17, 0, options.length);
                canvas.drawLeftButton(5);
                canvas.drawRightButton(6);
                break;
            case 15:
                canvas.drawShadowedText("战斗失败", 120, 120, 17);
                canvas.drawShadowedText("按５键返回城镇", 120, 160, 17);
                canvas.drawLeftButton(5);
                break;
        }
    }

    void handleSystemMenuInput() {
        Hero p = canvas.battleScene.player;
        switch (panelId) {
            case 12:
                if (KeyInput.isPressed(4100)) {
                    // Adding length - 1 steps back without going negative. With two skills, cursor
                    // 0 becomes (0 + 1) % 2 = 1.
                    cursor = (byte) ((cursor + knownSkills.length - 1) % knownSkills.length);
                } else if (KeyInput.isPressed(8448)) {
                    cursor = (byte) ((cursor + 1) % knownSkills.length);
                } else if (KeyInput.isPressed(2) || KeyInput.isPressed(8)) {
                    // A skill sits on one key at a time.
                    int slot = KeyInput.isPressed(2) ? 0 : 1;
                    p.pendingItems[slot] = knownSkills[cursor];
                    // For example, putting skill 7 on key 1 while key 3 holds 7 sets key 3 to
                    // -127.
                    if (p.pendingItems[1 - slot] == knownSkills[cursor]) {
                        p.pendingItems[1 - slot] = -127;
                    }
                } else if (KeyInput.isPressed(131072)) {
                    resume();
                }
                break;
            case 14:
                if (KeyInput.isPressed(12548)) {
                    // With exactly two options, 1 - cursor toggles between them.
                    cursor = (byte) (1 - cursor);
                } else if (KeyInput.isPressed(327712 | 65536)) {
                    if (cursor == 0) {
                        resume();
                    } else {
                        canvas.changeScreen((byte) 1);
                    }
                } else if (KeyInput.isPressed(131072)) {
                    resume();
                }
                break;
            case 15:
                if (KeyInput.isPressed(327712 | 65536)) {
                    // The town load runs enterTown, which restores the defeated hero's health and
                    // statuses.
                    startLoad((byte) 0);
                }
                break;
        }
    }

    void openInventory() {
        // Only sets the stage that resume returns to (1, the battle). battleStage itself is left
        // as it is.
        returnStage = 1;
        cursor = 0;
        paused = true;
    }

    boolean addToBag(byte id) {
        // A full bag refuses the item, and BattleScene.pickUp then reports -126 and leaves the
        // pickup on the ground.
        if (bagCount >= bag.length) {
            return false;
        }
        bag[bagCount++] = id;
        return true;
    }

    void drawInventory() {
        canvas.drawPageBackground(16703425);
        canvas.drawShadowedText("背包", 120, 50, 17);
        for (int i = 0; i < bagCount; i++) {
            // Nine items per column, each column 90 pixels apart. For example, item 10 is drawn at
            // x 130, y 92.
            canvas.drawShadowedText((cursor == i ? "▶" : "　") + GameData.itemNames[bag[i]], 40 + i / 9 * 90, 70 + i % 9 * 22, 20);
        }
        if (bagCount == 0) {
            canvas.drawShadowedText("空", 120, 120, 17);
        }
        canvas.drawRightButton(6);
    }

    /**
     * Fire uses the chosen item: health, stamina, or a status through applyItem, which may refuse
     * it; a used item leaves the bag.
     */
    void handleInventoryInput() {
        Hero p = canvas.battleScene.player;
        if (KeyInput.isPressed(4100) && bagCount > 0) {
            cursor = (byte) ((cursor + bagCount - 1) % bagCount);
        } else if (KeyInput.isPressed(8448) && bagCount > 0) {
            cursor = (byte) ((cursor + 1) % bagCount);
        } else if (KeyInput.isPressed(327712) && bagCount > 0) {
            // Each effect row is {kind, amount}. Kind 0 heals through adjustHealth, kind 1 adds
            // stamina capped at staminaBase, and any other kind is a status that applyItem may
            // refuse.
            short[] effect = GameData.itemEffects[bag[cursor]];
            boolean used = true;
            if (effect[0] == 0) {
                p.adjustHealth(effect[1]);
                showHp(p.hp[0]);
            } else if (effect[0] == 1) {
                p.staminaValue[0] = (short) Math.min(p.staminaBase[0], p.staminaValue[0] + effect[1]);
            } else {
                used = p.applyItem(effect[1]);
            }
            if (used) {
                // The later items shift down one slot. The cursor is pulled back when it passes
                // the end: with bagCount 3 and cursor 2, using the item leaves 2 items and cursor
                // 1. An emptied bag keeps cursor 0.
                System.arraycopy(bag, cursor + 1, bag, cursor, bagCount - cursor - 1);
                bagCount--;
                cursor = cursor >= bagCount && cursor > 0 ? (byte) (bagCount - 1) : cursor;
            } else {
                // drawOverlay shows the notice while updateCommon counts noticeTimer down from 15.
                notice = "现在无法使用";
                noticeTimer = 15;
            }
        } else if (KeyInput.isPressed(131072)) {
            resume();
        }
    }

    // ==================== Popups ====================

    void showPopup(String text, int padding, int y, int height, int width) {
        // Text wraps to the width minus padding on both sides. The height grows 22 per line beyond
        // the given minimum. The tutorial's width 200 and padding 10 wrap at 180, and four lines
        // give max(80, 108) = 108.
        popupLines = canvas.wrapText(text, width - padding * 2);
        popupPadding = padding;
        popupY = y;
        popupHeight = Math.max(height, popupLines.length * 22 + padding * 2);
        popupWidth = width;
        popupShown = true;
        battlePaused = true;
    }

    void drawPopup() {
        // The box is centred on x 120.
        int x = 120 - popupWidth / 2;
        canvas.graphics.setColor(16703425);
        canvas.graphics.fillRect(x, popupY, popupWidth, popupHeight);
        canvas.graphics.setColor(13799758);
        canvas.graphics.drawRect(x, popupY, popupWidth, popupHeight);
        canvas.drawTextLines(popupLines, x + popupPadding, popupY + popupPadding, 20, 0, popupLines.length);
    }

    void closePopup() {
        popupShown = false;
        battlePaused = false;
    }

    void drawOverlay() {
        if (noticeTimer > 0) {
            canvas.drawOutlinedText(notice, 120, 270, 33, 0xfff9e0, 0xd06700);
        }
    }

    /**
     * The hero's values are within their bounds.
     */
    boolean isStateValid() {
        Hero p = canvas.battleScene.player;
        // Checks health, stamina, bag count and coins against their bounds.
        return p.hp[0] >= 0 && p.hp[0] <= p.maxHp[0] && p.staminaValue[0] >= 0
                && p.staminaValue[0] <= p.staminaBase[0] && bagCount >= 0 && bagCount <= bag.length && coins >= 0;
    }
}
