/*
 * Starts the game and polls its state every 20 ms for up to 40 seconds, pressing FIRE on states 4,
 * 3 and 22, then checks that the listed states were passed in exactly this order.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Launching the MIDlet leads through splash, logo, language list, sound prompt and demo ride to the main menu. */
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenuThroughTheBootScreens() throws Exception {
        GameRun game = GameRun.start();
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 40000;
        while (game.state() != 0 && System.currentTimeMillis() < end) {
            int s = game.state();
            // Only state changes are recorded, so a screen that stays for many polls appears once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            if (s == 4 || s == 3 || s == 22) {
                Thread.sleep(s == 22 ? 1500 : 0);
                game.press(GameRun.FIRE);
            }
            Thread.sleep(20);
        }
        // The loop exits before recording state 0, so the final state is added here.
        seen.add(game.state());
        game.stop();
        // Intermediate states are dropped, but a listed state that recurs later would remain and
        // fail the check.
        seen.retainAll(java.util.Arrays.asList(12, 13, 4, 3, 22, 0));
        assertEquals(java.util.Arrays.asList(12, 13, 4, 3, 22, 0), seen);
    }
}
