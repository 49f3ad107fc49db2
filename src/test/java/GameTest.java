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
        Game.tap(Game.FIRE);
        assertEquals(3, c.menuScreen.state);
        Game.tap(Game.FIRE);
        assertTrue(c.phase < 3);
        Game.waitFor(() -> c.phase == 2, 5);
        Game.waitFor(() -> c.gameConfig != null && c.phase == 3, 10);
        assertEquals(2, MainCanvas.screenState);
        assertNull(c.menuScreen);
        assertNotNull(c.battleScene.player);
        assertEquals(0, c.battleStage);
        // A new game writes its save at once.
        assertTrue(c.isSaveValid());
    }

    @Test
    public void b_leavingTownFadesShowsTipAndStartsBattle() {
        MainCanvas c = Game.canvas;
        Game.tap(Game.FIRE);
        Game.waitFor(() -> c.phase == 2, 5);
        assertNotNull(c.messageLines);
        Game.waitFor(() -> c.phase == 3, 10);
        assertEquals(1, c.battleStage);
        assertEquals(7, c.battleScene.fighters.length);
        // The first battle on the phone starts with the tutorial.
        assertTrue(c.battleScene.tutorialActive);
    }
}
