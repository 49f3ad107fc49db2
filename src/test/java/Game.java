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
