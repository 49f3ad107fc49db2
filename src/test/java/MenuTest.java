/*
 * Checks the start-up, the title menu and its pages in a single MIDlet run. The tests run by name,
 * so z_, which ends the MIDlet, comes last. Each test leaves the menu at entries state 2, which is
 * where the next test begins.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the title screens, in one run of the MIDlet; the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @org.junit.Rule
    public org.junit.rules.Timeout timeout = org.junit.rules.Timeout.seconds(60);

    static MenuScreen menu() {
        return Game.canvas.menuScreen;
    }

    static void select(int entry) {
        // The loop stops after at most six RIGHT taps, one full turn of entries 0 to 5, so an
        // entry that is never reached ends the loop instead of spinning.
        for (int i = 0; i < 6 && menu().selection != entry; i++) {
            Game.tap(Game.RIGHT);
        }
        Game.tap(Game.FIRE);
    }

    @Test
    public void a_startShowsLogoThenMusicPromptThenTitle() {
        MainCanvas c = Game.start();
        Game.waitFor(() -> MainCanvas.screenState == 4, 20);
        // screenState 4 is reached with the splash timer at 20.
        assertEquals(20, c.splashScreen.timer);
        // The left soft key answers the music prompt with yes, which leaves the volume at 2 and
        // the title at state 0.
        Game.tap(Game.LEFT_SOFT);
        Game.waitFor(() -> c.menuScreen != null, 5);
        assertEquals(1, MainCanvas.screenState);
        assertEquals(2, c.midiPlayer.volume);
        assertEquals(0, menu().state);
    }

    @Test
    public void b_firstStartWritesSettingsRecordThatLoadsBack() {
        MainCanvas c = Game.canvas;
        SaveStorage store = new SaveStorage("qsh1");
        // The first start wrote exactly one settings record, as long as values plus the two extra
        // bytes.
        assertEquals(1, store.getRecordCount());
        assertEquals(c.saveData.values.length + 2, store.getRecord(1).length);
        c.saveData.values[0] = 1;
        c.saveSettings();
        c.saveData.values[0] = 0;
        c.loadSettingsData();
        assertEquals(1, c.saveData.values[0]);
        // Saving again overwrites record 1 instead of adding a second one.
        assertEquals(1, store.getRecordCount());
    }

    @Test
    public void c_keySkipsIntroThenOpensMenuWhoseEntriesWrap() {
        Game.tap(Game.FIRE);
        assertEquals(1, menu().state);
        // A key during the intro jumps its frame to 79 and moves the menu to state 1.
        assertEquals(79, menu().frame);
        Game.tap(Game.FIRE);
        assertEquals(2, menu().state);
        // No save yet: the cursor starts on the new game entry.
        assertEquals(1, menu().selection);
        Game.tap(Game.LEFT);
        // From entry 1, two LEFT taps wrap 1 to 0 to 5, and RIGHT then wraps 5 to 0.
        Game.tap(Game.LEFT);
        assertEquals(5, menu().selection);
        Game.tap(Game.RIGHT);
        assertEquals(0, menu().selection);
    }

    @Test
    public void d_settingsVolumeStaysWithinZeroToFour() {
        MainCanvas c = Game.canvas;
        select(2);
        assertEquals(4, menu().state);
        // From volume 2, three RIGHT taps stop at 4, and five LEFT taps then stop at 0.
        Game.tap(Game.RIGHT);
        Game.tap(Game.RIGHT);
        Game.tap(Game.RIGHT);
        assertEquals(4, c.midiPlayer.volume);
        for (int i = 0; i < 5; i++) {
            Game.tap(Game.LEFT);
        }
        assertEquals(0, c.midiPlayer.volume);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(2, menu().state);
    }

    @Test
    public void e_descriptionPagesScrollAndWrap() {
        MainCanvas c = Game.canvas;
        select(3);
        assertEquals(5, menu().state);
        assertEquals(5, c.textPages.length);
        // LEFT on page 0 wraps to the last of the five pages, 4, and UP at offset 0 stays at 0.
        Game.tap(Game.LEFT);
        assertEquals(4, c.pageIndex);
        Game.tap(Game.DOWN);
        assertEquals(1, c.scrollOffset);
        Game.tap(Game.UP);
        Game.tap(Game.UP);
        assertEquals(0, c.scrollOffset);
        Game.tap(Game.RIGHT);
        assertEquals(0, c.pageIndex);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(2, menu().state);
        // Leaving the description drops its pages.
        assertNull(c.textPages);
    }

    @Test
    public void f_supportPageAndBack() {
        select(4);
        assertEquals(6, menu().state);
        assertEquals(1, Game.canvas.textPages.length);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(2, menu().state);
    }

    @Test
    public void g_pauseOnHideAndResume() {
        MainCanvas c = Game.canvas;
        // hideNotify is called directly; two frames later the loop shows screenState 3, and the
        // right soft key brings it back to 1.
        c.hideNotify();
        Game.frames(2);
        assertEquals(3, MainCanvas.screenState);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(1, MainCanvas.screenState);
    }

    @Test
    public void z_exitConfirmThenFireEndsMidlet() {
        MainCanvas c = Game.canvas;
        select(5);
        assertEquals(7, menu().state);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(2, menu().state);
        Game.tap(Game.FIRE);
        assertEquals(7, menu().state);
        // A raw press and release is used instead of Game.tap, because tap waits two more frames
        // and the frame counter stops once the MIDlet ends, so the wait would time out.
        KeyInput.press(Game.FIRE);
        KeyInput.release(Game.FIRE);
        Game.waitFor(() -> !c.gameThread.isAlive(), 5);
        assertFalse(c.running);
        assertNotSame(c.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
