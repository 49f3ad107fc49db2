import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Test harness: starts QSHMIDlet once per test JVM in the headless emulator, then drives it with
 * raw key codes and waits for the frame loop.
 */
public class Game {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MainCanvas canvas;

    static synchronized MainCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "QSHMIDlet" });
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof QSHMIDlet
                    && ((QSHMIDlet) MIDletBridge.getCurrentMIDlet()).canvas != null, 20);
            canvas = ((QSHMIDlet) MIDletBridge.getCurrentMIDlet()).canvas;
        }
        return canvas;
    }

    /** Runs r while the battle simulation is halted, so the fighters can be rearranged. */
    static void paused(Runnable r) {
        GameConfig.battlePaused = true;
        frames(2);
        r.run();
        GameConfig.battlePaused = false;
    }

    /** Leaves only the player and the given fighters in the battle. */
    static void only(Hero... enemies) {
        BattleScene b = canvas.battleScene;
        Hero[] f = new Hero[enemies.length + 1];
        f[0] = b.player;
        System.arraycopy(enemies, 0, f, 1, enemies.length);
        b.attackCooldown = new byte[f.length];
        b.fighters = f;
    }

    /** A fighter of kind 1 to 3 beside the player, dx away, facing him. */
    static Hero enemy(int kind, int dx) {
        Hero p = canvas.battleScene.player;
        Hero h = canvas.battleScene.createFighter(kind, (byte) kind);
        h.x = (short) (p.x + dx);
        h.y = p.y;
        h.facing = (byte) (dx > 0 ? -1 : 1);
        if (kind == 3) {
            h.partner = new byte[] { 0 };
            h.fightMode = 1;
        }
        h.changeState((byte) 0, (byte) 0, (byte) 0);
        return h;
    }

    /**
     * Every random roll gives value, or n - 1 where value would not fit; -1 counts up instead.
     */
    static void rolls(int value) {
        canvas.gameConfig.random = new java.util.Random() {
            int count;

            public int nextInt(int n) {
                return value < 0 ? count++ % n : Math.min(value, n - 1);
            }
        };
    }

    /** A tap: pressed and released before the next frame polls it. */
    static void tap(int code) {
        KeyInput.press(code);
        KeyInput.release(code);
        frames(2);
    }

    /** Waits until the frame loop has run n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int start = MainCanvas.frameCounter;
            waitFor(() -> MainCanvas.frameCounter != start, 10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier c, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    /** From the start to the main menu, music on. */
    static MainCanvas toMenu() {
        final MainCanvas c = start();
        waitFor(() -> MainCanvas.screenState == 4, 20);
        tap(LEFT_SOFT);
        waitFor(() -> c.menuScreen != null && c.phase == 3, 10);
        tap(FIRE);
        tap(FIRE);
        return c;
    }
}
