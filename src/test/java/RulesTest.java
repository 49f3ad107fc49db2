/*
 * Tests the battle rules one frame at a time, without the loop thread. loadFirstBattle plays on to
 * the first battle, stops the loop by clearing running and waiting for its thread to end, and then
 * reaches MainCanvas's private handleInput and tick by reflection. frames calls those two in that
 * order and advances frameCounter itself. Before each test, freshPlayer puts the player back
 * standing at (200, 250) with his stats recomputed, empties the bag and the pickups and fixes
 * every roll at 99. Game.enemy builds the fighters, and Game.only swaps them in.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The battle's rules, frame by frame: the game is loaded into its first battle, then its loop
 * thread is stopped and each frame runs MainCanvas's own input and tick steps.
 */
public class RulesTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    static MainCanvas c;
    static BattleScene b;
    static Hero p;
    static Method handleInput, tick;

    @BeforeClass
    public static void loadFirstBattle() throws Exception {
        c = Game.toMenu();
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.waitFor(() -> c.gameConfig != null && c.phase == 3, 15);
        Game.tap(Game.FIRE);
        Game.waitFor(() -> c.battleStage == 1 && c.phase == 3, 15);
        c.running = false;
        Game.waitFor(() -> !c.gameThread.isAlive(), 5);
        b = c.battleScene;
        p = b.player;
        // The tutorial, the busy flag and the popup are cleared so that the first frames of each
        // test react to keys.
        b.tutorialActive = false;
        b.isBusy = false;
        GameConfig.popupShown = false;
        GameConfig.battlePaused = false;
        handleInput = MainCanvas.class.getDeclaredMethod("handleInput");
        tick = MainCanvas.class.getDeclaredMethod("tick");
        handleInput.setAccessible(true);
        tick.setAccessible(true);
    }

    @Before
    public void freshPlayer() {
        // reset also clears the held keys, so a key still held when one test ends does not carry
        // into the next.
        KeyInput.reset();
        p.statusFlags = 0;
        p.x = 200;
        p.y = 250;
        p.z = 0;
        p.facing = 1;
        p.changeState((byte) 0, (byte) 0, (byte) 0);
        p.computeStats();
        p.clearActionTable();
        GameConfig.minX = 80;
        GameConfig.popupShown = false;
        GameConfig.battlePaused = false;
        c.gameConfig.bagCount = 0;
        for (int i = 0; i < b.pickups.length; i++) {
            b.pickups[i] = null;
        }
        // With rolls(99), nextInt(n) returns min(99, n - 1), e.g. 99 for n 100 and 3 for n 4.
        Game.rolls(99);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            try {
                handleInput.invoke(c);
                tick.invoke(c);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The stopped loop no longer advances frameCounter, so this does it for any code that
            // reads it.
            MainCanvas.frameCounter++;
        }
    }

    static void tap(int code) {
        KeyInput.press(code);
        KeyInput.release(code);
        // Both the press and the release are queued before the frame runs, so a single frame is
        // enough.
        frames(1);
    }

    /** Runs frames until the condition holds, at most limit of them. */
    static void framesUntil(java.util.function.BooleanSupplier done, int limit) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) {
            frames(1);
        }
        // The condition is checked again after the loop, so running out of frames fails with the
        // limit in the message.
        assertTrue("not within " + limit + " frames", done.getAsBoolean());
    }

    @Test
    public void enemyInRangeWalksUpAndAttacks() {
        // An enemy 120 away is expected to close to within 40 and attack within 60 frames, then
        // hurt the player within 30 more.
        Hero e = Game.enemy(1, 120);
        Game.only(e);
        framesUntil(() -> e.state == 6, 60);
        assertTrue(e.x - p.x <= 40);
        framesUntil(() -> p.hp[0] < p.maxHp[0], 30);
    }

    @Test
    public void enemyOutOfRangeWaits() {
        Hero e = Game.enemy(1, 400);
        Game.only(e);
        // At 400 away the enemy has neither moved nor changed state after 20 frames.
        frames(20);
        assertEquals(0, e.state);
        assertEquals(p.x + 400, e.x);
    }

    @Test
    public void guardHalvesDamageAndTheFourthGuardKnocksDown() {
        Hero e = Game.enemy(1, 30);
        Game.only(e);
        b.attackCooldown[1] = 100;
        // rolls(0) makes every roll 0; the damage assert then expects half of what is left after
        // defense, e.g. (30 - 10) / 2 = 10 with a defense of 10.
        Game.rolls(0);
        int hp = e.hp[0];
        p.x = (short) (e.x - 30);
        e.performAction(new int[] { e.x, 30, e.y }, (byte) 0, (byte) 0, (short) 30, false, p.x);
        // attackPhase 2 marks the guard.
        assertEquals(2, e.attackPhase);
        assertEquals((30 - e.defenseValue[0]) / 2, hp - e.hp[0]);
        for (int i = 0; i < 3; i++) {
            e.performAction(new int[] { e.x, 30, e.y }, (byte) 0, (byte) 0, (short) 30, false, p.x);
        }
        // The fourth guard in a row ends in a knockdown.
        assertEquals(2, e.aiState);
    }

    @Test
    public void comboFlinchesThenKnocksDownAndTheEnemyGetsUp() {
        Hero e = Game.enemy(1, 30);
        Game.only(e);
        b.attackCooldown[1] = 100;
        // 500 health keeps the combo from killing the enemy before the knockdown.
        e.maxHp[0] = 500;
        e.hp[0] = 500;
        // Holding FIRE keeps the combo going; its first hit is reaction type 0, row 0 of
        // actionParams.
        KeyInput.press(Game.FIRE);
        framesUntil(() -> e.state == 5, 10);
        assertEquals(0, e.actionType);
        assertTrue(e.hp[0] < e.maxHp[0]);
        framesUntil(() -> p.actionIndex == 2, 20);
        // FIRE is released once the combo reaches step 2.
        KeyInput.release(Game.FIRE);
        framesUntil(() -> e.aiState == 2, 20);
        framesUntil(() -> e.aiState == 3, 20);
        framesUntil(() -> e.state != 5, 40);
        assertEquals(5, e.aiState);
        assertTrue(c.comboCount >= 2 || c.comboTimer > 0);
    }

    @Test
    public void hitsLandOnlyOnTheOtherSideAtTheSameDepth() {
        Hero e1 = Game.enemy(1, 30);
        Hero e2 = Game.enemy(1, 60);
        Hero far = Game.enemy(1, 30);
        // far stands 20 deeper than the player.
        far.y = (short) (p.y + 20);
        Game.only(e1, e2, far);
        // e1 now faces right, away from the player who stands 30 to its left, so its step at frame
        // 7 is expected to hit no one.
        e1.facing = 1;
        e1.startAction((byte) 0, (byte) 0);
        e1.frame = 7;
        assertFalse(b.canTriggerAction(e1, (byte) 1, (short) 20, false, (byte) -127));
        p.startAction((byte) 0, (byte) 0);
        p.frame = 7;
        // The player's step at frame 7 reaches e1 but leaves far, at another depth, unhurt.
        assertTrue(b.canTriggerAction(p, (byte) 1, (short) 20, false, (byte) -127));
        assertTrue(e1.hp[0] < e1.maxHp[0]);
        assertEquals(far.maxHp[0], far.hp[0]);
        // The same attack step hits a fighter once.
        short hp = e1.hp[0];
        assertFalse(b.canTriggerAction(p, (byte) 1, (short) 20, false, (byte) -127));
        assertEquals(hp, e1.hp[0]);
    }

    @Test
    public void poisonRunsItsTimeAndTakesAFifthOfHealth() {
        Game.only();
        // applyItem(1) sets status bit 0 for statusDurations[0], 95 frames.
        assertTrue(p.applyItem((short) 1));
        assertEquals(95, p.effectTimers[0]);
        frames(94);
        assertEquals(1, p.statusFlags & 1);
        // Bit 0 is still set after 94 frames and clears on the 95th.
        frames(1);
        assertEquals(0, p.statusFlags);
        // Five steps of maxHp * 4 / 100 each, with integer division: at max health 130 a step is
        // 5, so 130 - 25 = 105.
        assertEquals(p.maxHp[0] - 5 * (p.maxHp[0] * 4 / 100), p.hp[0]);
        // Poison that kills on its last step stays cleared on the fallen fighter.
        Hero e = Game.enemy(1, 400);
        Game.only(e);
        assertTrue(e.applyItem((short) 1));
        frames(94);
        // Exactly one step's worth of health is left, so the last step kills.
        e.hp[0] = (short) (e.maxHp[0] * 4 / 100);
        frames(1);
        assertEquals(0, e.hp[0]);
        assertEquals(0, e.statusFlags & 1);
    }

    @Test
    public void enemyHitCarriesItsStatus() {
        Hero e = Game.enemy(2, 30);
        Game.only(e);
        Game.rolls(0);
        // With rolls at 0, a kind 2 enemy's attack carries hitStatus 1, status bit 0.
        e.startAction((byte) 0, (byte) 0);
        assertEquals(1, e.hitStatus);
        e.frame = 8;
        p.facing = 1;
        // At frame 8, with the player facing the enemy 30 to his right, the hit lands and sets bit
        // 0 on him.
        assertTrue(b.canTriggerAction(e, (byte) 1, e.damageAmount, false, e.hitStatus));
        assertEquals(1, p.statusFlags & 1);
        // The cure clears bits 0 to 4 and refuses them while it lasts.
        assertTrue(p.applyItem((short) 128));
        // 128 is bit 7, item effect {2, 128}; the mask 0x1f covers bits 0 to 4.
        assertEquals(0, p.statusFlags & 0x1f);
        assertFalse(p.applyItem((short) 2));
    }

    @Test
    public void skillsCostStaminaAndAreRefusedWithoutItOrUnderSeal() {
        Game.only();
        // Key '1' fires group 1, which costs skillCosts[1] = 10; key '3' fires group 7, which
        // costs 20.
        p.pendingItems[0] = 1;
        p.pendingItems[1] = 7;
        short stamina = p.staminaValue[0];
        tap('1');
        assertEquals(6, p.state);
        assertEquals(1, p.actionGroup);
        assertEquals(stamina - GameData.skillCosts[1], p.staminaValue[0]);
        framesUntil(() -> p.state == 0, 30);
        // 5 stamina is below the cost of 10, so the skill is refused.
        p.staminaValue[0] = 5;
        tap('1');
        assertEquals(0, p.state);
        p.staminaValue[0] = stamina;
        // With status bit 4 set, the skill is refused even with full stamina, and nothing is
        // spent.
        p.statusFlags = 0x10;
        tap('1');
        assertEquals(0, p.state);
        assertEquals(stamina, p.staminaValue[0]);
    }

    @Test
    public void theSteeredSkillFollowsTheKeysUntilItsLastStep() {
        Game.only();
        p.pendingItems[1] = 7;
        // '3' uses slot 1, group 7.
        tap('3');
        assertEquals(7, p.actionGroup);
        KeyInput.press(Game.DOWN);
        frames(2);
        // DOWN sets dirY to 1 within two frames, and depth grows over the next two.
        assertEquals(1, p.dirY);
        short y = p.y;
        frames(2);
        assertTrue(p.y > y);
        KeyInput.release(Game.DOWN);
        // One frame after step 4, both steering directions are back to 0.
        framesUntil(() -> p.actionIndex == 4, 40);
        frames(1);
        assertEquals(0, p.dirX);
        assertEquals(0, p.dirY);
    }

    @Test
    public void deadEnemyBlinksDropsAndThePlayerPicksUp() {
        Hero e = Game.enemy(1, 30);
        Game.only(e);
        b.attackCooldown[1] = 100;
        // With rolls(-1), the k-th roll returns k mod n, e.g. 0, 1, 2 for n 10, so the drops vary.
        Game.rolls(-1);
        byte left = b.enemyCount;
        e.hp[0] = 1;
        // 50 damage against 1 health kills the enemy.
        e.performAction(new int[] { e.x, 30, e.y }, (byte) 2, (byte) 0, (short) 50, false, p.x);
        framesUntil(() -> e.aiState == 6, 30);
        frames(1);
        // Two frames in a row show different visibility, which is the blink.
        boolean shown = e.visible;
        frames(1);
        assertNotEquals(shown, e.visible);
        // The dead enemy leaves its slot, and enemyCount drops by one.
        framesUntil(() -> b.fighters[1] == null, 10);
        assertEquals(left - 1, b.enemyCount);
        int coins = c.gameConfig.coins;
        // Standing on pickup 0 and pressing FIRE collects its coins.
        p.x = b.pickups[0][0];
        p.y = b.pickups[0][1];
        tap(Game.FIRE);
        assertEquals(74, p.pickupCode);
        assertEquals(coins + b.coinCount, c.gameConfig.coins);
        framesUntil(() -> p.state == 0, 10);
        p.x = b.pickups[1][0];
        p.y = b.pickups[1][1];
        // With the bag full, the item pickup is refused with code -126 and stays where it lies.
        c.gameConfig.bagCount = (byte) c.gameConfig.bag.length;
        tap(Game.FIRE);
        assertEquals(-126, p.pickupCode);
        framesUntil(() -> p.state == 0, 10);
        // With room in the bag again, the same pickup goes into the bag and its slot is cleared.
        c.gameConfig.bagCount = 0;
        short item = b.pickups[1][2];
        // Enemies drop status items too, not only the healing ones.
        assertEquals(2, GameData.itemEffects[item][0]);
        tap(Game.FIRE);
        assertEquals(item, p.pickupCode);
        assertEquals(1, c.gameConfig.bagCount);
        assertNull(b.pickups[1]);
    }

    @Test
    public void bossKeepsActingThroughHitsFallsAndTheVictoryLeadsToTown() {
        Hero boss = Game.enemy(3, 30);
        Game.only(boss);
        b.enemyCount = 0;
        boss.startAction((byte) 0, (byte) 0);
        // In state 6 the boss keeps its state through a hit but still loses health.
        boss.state = 6;
        boss.performAction(new int[] { boss.x, 30, boss.y }, (byte) 0, (byte) 0, (short) 40, false, p.x);
        assertEquals(6, boss.state);
        assertTrue(boss.hp[0] < boss.maxHp[0]);
        boss.hp[0] = 1;
        boss.state = 0;
        // A lethal hit of type 2 sets resultFlag and drops a pickup whose [2] is 1.
        boss.performAction(new int[] { boss.x, 30, boss.y }, (byte) 2, (byte) 0, (short) 40, false, p.x);
        assertTrue(GameConfig.resultFlag);
        assertEquals(1, b.pickups[0][2]);
        framesUntil(() -> c.gameConfig.victoryTimer > 0, 40);
        // After the victory timer the game returns to the town, with the save written.
        framesUntil(() -> c.battleStage == 0 && c.phase == 3, 80);
        assertFalse(GameConfig.resultFlag);
        assertTrue(c.isSaveValid());
        // Back to battle for the tests after this one.
        tap(Game.FIRE);
        // Re-enters the battle and repeats the clean-up of loadFirstBattle, so later tests start
        // from the same flags.
        framesUntil(() -> c.battleStage == 1 && c.phase == 3, 80);
        b.tutorialActive = false;
        b.isBusy = false;
        GameConfig.popupShown = false;
        GameConfig.battlePaused = false;
    }

    @Test
    public void invalidHeroValuesShowTheErrorPopupThatAKeyCloses() {
        Game.only();
        // Health one above its max is caught on the next frame and raises the error popup.
        p.hp[0] = (short) (p.maxHp[0] + 1);
        frames(1);
        assertTrue(GameConfig.popupShown);
        assertEquals("操作错误！", c.gameConfig.popupLines[0]);
        p.hp[0] = p.maxHp[0];
        // With health valid again, FIRE closes the popup.
        tap(Game.FIRE);
        assertFalse(GameConfig.popupShown);
    }
}
