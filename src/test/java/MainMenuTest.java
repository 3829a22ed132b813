/*
 * Drives the main menu by key presses and checks each result by polling screen ids and static
 * fields. One test goes down the exit path: it refuses the Exit prompt, returns to the menu, then
 * confirms and reads the MIDlet's exit flags. The other test opens each item in menu order and
 * backs out each time, tolerating Play's detours through the level select. Each press relies on
 * the cursor staying where the previous step left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's items open their screens; Exit asks first, "no" returns and "yes" closes the MIDlet. */
public class MainMenuTest {
    @Test
    public void exitAsksThenNoReturnsAndYesCloses() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        // UP from the starting item lands on Exit, which opens the prompt, state 41.
        game.press(GameRun.UP);
        game.press(GameRun.FIRE);
        game.await(41, 3000);
        game.press(GameRun.SOFT_RIGHT);
        game.await(0, 3000);
        game.press(GameRun.FIRE); // the cursor stayed on Exit
        game.await(41, 3000);
        game.press(GameRun.SOFT_LEFT);
        // A fixed pause is used instead of await, because the checks that follow read flags rather
        // than a screen id.
        Thread.sleep(1000);
        Object state = game.get("GameState", "instance");
        assertTrue((Boolean) GameRun.field(state, "exitRequested"));
        assertFalse((Boolean) GameRun.field(state, "running"));
    }

    @Test
    public void everyItemOpensItsScreenAndBackReturns() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        // Screen ids in menu order; Play may stop at the level select (23) or at 33 instead of 17.
        int[] screens = {17, 9, 11, 2, 1};
        for (int i = 0; i < screens.length; i++) {
            if (i > 0) {
                game.press(GameRun.DOWN); // the cursor stayed on the item before
            }
            game.press(GameRun.FIRE);
            long end = System.currentTimeMillis() + 8000;
            // The poll also ends on 23 or 33, so Play's detours do not wait out the full 8
            // seconds; on timeout, the assertion reports whatever screen was reached.
            while (game.state() != screens[i] && game.state() != 23 && game.state() != 33 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            int reached = game.state();
            assertTrue("item " + i + " opened " + reached, reached == screens[i] || (i == 0 && (reached == 23 || reached == 33)));
            // Screen 33 needs one FIRE to reach the level select, which then shows its hint.
            if (reached == 33) {
                game.press(GameRun.FIRE);
                game.await(23, 5000);
            }
            if (reached == 33 || reached == 23) {
                game.press(GameRun.FIRE); // the level select's first-time hint
            }
            // Back is pressed repeatedly until the main menu (0) returns, however many screens
            // deep the item went.
            game.pressUntil(GameRun.SOFT_RIGHT, 0, 15000);
        }
        game.stop();
        assertEquals(0, game.state());
    }
}
