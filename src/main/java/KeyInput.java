/**
 * Key state for the frame loop. press and release record raw key codes as masks as they come in;
 * poll latches them once per frame, so every check in that frame sees the same keys.
 */
public class KeyInput {

    /**
     * Masks: 0x1 to 0x200 the digits 0 to 9, 0x400 '*', 0x800 '#', 0x1000 up, 0x2000 down,
     * 0x4000 left, 0x8000 right, 0x10000 left soft key, 0x20000 right soft key, 0x40000 fire.
     */
    static int justPressed;
    static int justReleased;
    static int held;
    static int pressedQueue;
    static int releasedQueue;
    /**
     * While false, the frame loop flushes keys instead of polling them.
     */
    static boolean enabled = true;

    static int toMask(int code) {
        if (code >= 48 && code <= 57) {
            return 1 << (code - 48);
        }
        switch (code) {
            case 42:
                return 0x400;
            case 35:
                return 0x800;
            case -1:
                return 0x1000;
            case -2:
                return 0x2000;
            case -3:
                return 0x4000;
            case -4:
                return 0x8000;
            case -6:
                return 0x10000;
            case -7:
                return 0x20000;
            case -5:
                return 0x40000;
        }
        return 0;
    }

    static synchronized void press(int code) {
        int mask = toMask(code);
        pressedQueue |= mask;
        held |= mask;
    }

    static synchronized void release(int code) {
        int mask = toMask(code);
        releasedQueue |= mask;
        held &= ~mask;
    }

    static synchronized void poll() {
        justPressed = pressedQueue;
        justReleased = releasedQueue;
        pressedQueue = 0;
        releasedQueue = 0;
    }

    static synchronized void flush() {
        justPressed = 0;
        justReleased = 0;
        pressedQueue = 0;
        releasedQueue = 0;
    }

    static synchronized void reset() {
        flush();
        held = 0;
    }

    static synchronized void clearKeys() {
        held = 0;
        justPressed = 0;
        pressedQueue = 0;
    }

    static boolean isPressed(int mask) {
        return (justPressed & mask) != 0;
    }

    static boolean isReleased(int mask) {
        return (justReleased & mask) != 0;
    }

    static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }
}
