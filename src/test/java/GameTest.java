import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * A new game from the menu, in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Test
    public void a_newGameConfirmFadesLoadsAndShowsGame() {
        MainCanvas c = Game.toMenu();
        // The first FIRE opens the new game confirmation, menu state 3; the second accepts it and
        // starts the fade, seen as phase dropping below 3.
        Game.tap(Game.FIRE);
        assertEquals(3, c.menuScreen.state);
        Game.tap(Game.FIRE);
        assertTrue(c.phase < 3);
        // Phase passes through 2 while the game loads and comes back to 3 once the town is up,
        // with the menu dropped and a game config built.
        Game.waitFor(() -> c.phase == 2, 5);
        Game.waitFor(() -> c.gameConfig != null && c.phase == 3, 10);
        assertEquals(2, MainCanvas.screenState);
        assertNull(c.menuScreen);
        assertNotNull(c.battleScene.player);
        // Stage 0 is the town; leaving it in the next test moves the stage to 1.
        assertEquals(0, c.battleStage);
        // A new game writes its save at once.
        assertTrue(c.isSaveValid());
    }

    @Test
    public void b_leavingTownFadesShowsTipAndStartsBattle() {
        MainCanvas c = Game.canvas;
        // FIRE in the town leads out to the battle.
        Game.tap(Game.FIRE);
        // The frame thread picks the tip just after it enters phase 2.
        Game.waitFor(() -> c.phase == 2 && c.messageLines != null, 5);
        Game.waitFor(() -> c.phase == 3, 10);
        // Seven fighters: the player and the six rows of GameData.stageEnemies.
        assertEquals(1, c.battleStage);
        assertEquals(7, c.battleScene.fighters.length);
        // The first battle on the phone starts with the tutorial.
        assertTrue(c.battleScene.tutorialActive);
    }

    @Test
    public void c_tutorialBlocksTheKeysAndIsRememberedOnceDone() {
        MainCanvas c = Game.canvas;
        Hero p = c.battleScene.player;
        short x = p.x;
        // Five frames of holding RIGHT must leave x unchanged while the tutorial is up.
        KeyInput.press(Game.RIGHT);
        Game.frames(5);
        KeyInput.release(Game.RIGHT);
        assertEquals(x, p.x);
        // Each FIRE closes one tutorial popup; the loop stops at ten taps, so a tutorial that
        // never ends fails the assert below instead of running into the timeout.
        for (int i = 0; i < 10 && c.battleScene.tutorialActive; i++) {
            assertTrue(GameConfig.popupShown);
            Game.tap(Game.FIRE);
            Game.frames(1);
        }
        assertFalse(c.battleScene.tutorialActive);
        // Byte 0 of record 1 in the settings store is SaveData.values[0], the tutorial flag, and
        // now reads 1.
        assertEquals(1, new SaveStorage("qsh1").getRecord(1)[0]);
    }

    @Test
    public void d_walkingMovesTheCameraWithinTheBands() {
        MainCanvas c = Game.canvas;
        Hero p = c.battleScene.player;
        // Dropping every enemy while the battle is paused leaves the player alone, so nothing
        // blocks or hits him while he walks.
        Game.paused(() -> Game.only());
        KeyInput.press(Game.RIGHT);
        Game.frames(30);
        KeyInput.release(Game.RIGHT);
        assertTrue(p.x > 160);
        // Once the player is past 160, cameraX is expected to trail him by 120, e.g. 180 with the
        // player at x 300.
        assertEquals(p.x - 120, GameConfig.cameraX);
        KeyInput.press(Game.UP);
        Game.frames(20);
        KeyInput.release(Game.UP);
        // Twenty frames of UP pin the player's depth at the top of the band, minY.
        assertEquals(GameConfig.minY, p.y);
        KeyInput.press(Game.LEFT);
        Game.frames(60);
        KeyInput.release(Game.LEFT);
        // Sixty frames of LEFT stop him at minX, with the camera back at 0.
        assertEquals(0, GameConfig.cameraX);
        assertEquals(GameConfig.minX, p.x);
    }

    @Test
    public void e_attributePanelShowsStatsAndEquipsSkills() {
        MainCanvas c = Game.canvas;
        Hero p = c.battleScene.player;
        // The left soft key opens panel 12 as battle stage 2.
        Game.tap(Game.LEFT_SOFT);
        assertEquals(2, c.battleStage);
        assertEquals(12, c.gameConfig.panelId);
        // '1' puts skill group 1 on slot 0; after DOWN, '3' puts group 7 on slot 1.
        Game.tap('1');
        assertEquals(1, p.pendingItems[0]);
        Game.tap(Game.DOWN);
        Game.tap('3');
        assertEquals(7, p.pendingItems[1]);
        // A skill sits on one key only.
        Game.tap('1');
        // Pressing '1' on group 7 moves it from slot 1 to slot 0 and leaves -127 in slot 1.
        assertEquals(7, p.pendingItems[0]);
        assertEquals(-127, p.pendingItems[1]);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(1, c.battleStage);
    }

    @Test
    public void f_bagUsesItemsAndKeepsRefusedOnes() {
        MainCanvas c = Game.canvas;
        Hero p = c.battleScene.player;
        GameConfig g = c.gameConfig;
        // The bag gets item 0, effect {0, 50}, which gives 50 health, and two of item 3, effect
        // {2, 128}, which sets status bit 0x80.
        g.addToBag((byte) 0);
        g.addToBag((byte) 3);
        g.addToBag((byte) 3);
        p.hp[0] = 10;
        Game.tap('0');
        assertEquals(3, c.battleStage);
        Game.tap(Game.FIRE);
        // 10 + 50 = 60, and the bag goes from three items to two.
        assertEquals(60, p.hp[0]);
        assertEquals(2, g.bagCount);
        Game.tap(Game.FIRE);
        assertEquals(0x80, p.statusFlags & 0x80);
        // The cure cannot be renewed while it lasts.
        Game.tap(Game.FIRE);
        // The second item 3 was used and the third was refused, so one item is left.
        assertEquals(1, g.bagCount);
        assertTrue(g.noticeTimer > 0);
        // The notice goes after its time with the bag still open.
        Game.frames(16);
        assertEquals(0, g.noticeTimer);
        assertEquals(3, c.battleStage);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(1, c.battleStage);
    }

    @Test
    public void g_systemMenuResumesTheBattle() {
        MainCanvas c = Game.canvas;
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(2, c.battleStage);
        // The right soft key opens panel 14, and FIRE returns to stage 1.
        assertEquals(14, c.gameConfig.panelId);
        Game.tap(Game.FIRE);
        assertEquals(1, c.battleStage);
    }

    @Test
    public void h_defeatReturnsToTownHealedAndSaves() {
        MainCanvas c = Game.canvas;
        Hero p = c.battleScene.player;
        c.gameConfig.coins = 55;
        // With one enemy 30 to his right and the player on 1 health, the first hit he takes ends
        // the fight.
        Game.paused(() -> {
            Game.only(Game.enemy(1, 30));
            p.hp[0] = 1;
        });
        // openPanel sets the stage before the panel id, so wait for both.
        Game.waitFor(() -> c.battleStage == 2 && c.gameConfig.panelId == 15, 20);
        assertEquals(1, c.gameConfig.hudText.faceIndex);
        Game.tap(Game.FIRE);
        Game.waitFor(() -> c.battleStage == 0 && c.phase == 3, 15);
        assertEquals(p.maxHp[0], p.hp[0]);
        // saveGame writes the byte 1 and then the coins as a big-endian int, so 55 sits in byte 4
        // and bytes 1 to 3 are zero.
        byte[] save = c.loadSlot(1);
        assertEquals(1, save[0]);
        assertEquals(55, save[4]);
    }

    @Test
    public void i_backToTitleThenContinueLoadsTheSaveWithDoubledEnemies() {
        MainCanvas c = Game.canvas;
        // Right soft key, then DOWN, then FIRE picks the second entry of the system menu, which
        // goes back to the title.
        Game.tap(Game.RIGHT_SOFT);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.waitFor(() -> c.menuScreen != null && c.phase == 3, 15);
        assertNull(c.battleScene);
        // Two FIRE taps skip the intro and open the entries; the cursor now starts on entry 0
        // rather than 1, because a save exists.
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        assertEquals(0, c.menuScreen.selection);
        // FIRE opens the load confirmation, state 8, and the next FIRE loads the save.
        Game.tap(Game.FIRE);
        assertEquals(8, c.menuScreen.state);
        Game.tap(Game.FIRE);
        Game.waitFor(() -> c.gameConfig != null && c.phase == 3, 15);
        assertEquals(55, c.gameConfig.coins);
        // 7 is the skill that e_ put on slot 0, read back from the save.
        assertEquals(7, c.battleScene.player.pendingItems[0]);
        assertTrue(c.gameConfig.doubleStats);
        Game.tap(Game.FIRE);
        Game.waitFor(() -> c.battleStage == 1 && c.phase == 3, 15);
        // With doubleStats on, the first enemy's max health is twice its base value in stats.
        assertEquals(2 * c.battleScene.stats[1][0], c.battleScene.fighters[1].maxHp[0]);
        // The tutorial stays off because c_ stored its flag in the settings record.
        assertFalse(c.battleScene.tutorialActive);
    }
}
