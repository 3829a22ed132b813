// Pause: the left soft key in a ride opens the pause menu: resume, restart (confirmed), quit the ride (confirmed).
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseHoldsTheRideThenResumesRestartsAndQuits() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        game.press(GameRun.FIRE);
        game.toRide();
        game.ride(30);
        game.press(GameRun.SOFT_LEFT);
        game.await(6, 3000);
        // The tick count is sampled while paused; an unchanged value 500 ms later shows the ride
        // does not advance in the pause menu.
        int steps = game.train("tickCount");
        Thread.sleep(500);
        assertEquals("held while paused", steps, game.train("tickCount"));
        game.press(GameRun.FIRE); // resume
        game.await(19, 3000);
        Thread.sleep(300);
        // A higher tick count with the head still at or past 30 shows the ride continued rather
        // than starting over.
        assertTrue("rolls on", game.train("tickCount") > steps && game.train("head") >= 30);

        game.press(GameRun.SOFT_LEFT);
        game.await(6, 3000);
        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN); // past the sound level to restart
        game.press(GameRun.FIRE);
        game.await(43, 3000);
        // Refusing the restart returns to the pause menu (6), where the cursor is still on restart
        // for the next FIRE.
        game.press(GameRun.SOFT_RIGHT); // no
        game.await(6, 3000);
        game.press(GameRun.FIRE);
        game.await(43, 3000);
        game.press(GameRun.SOFT_LEFT); // yes
        game.await(19, 3000);
        Thread.sleep(300);
        // A confirmed restart zeroes the tick count, resets mode to 0 and shows the start message
        // again.
        assertEquals("back at the start", 0, game.train("tickCount"));
        assertEquals(0, game.getInt("GameController", "mode"));
        assertTrue("start message again", (Boolean) game.get("LevelController", "popupShown"));

        // FIRE dismisses the start message before the ride is paused again.
        game.press(GameRun.FIRE);
        game.press(GameRun.SOFT_LEFT);
        game.await(6, 3000);
        game.press(GameRun.DOWN); // quit the ride
        game.press(GameRun.FIRE);
        game.await(35, 3000);
        game.press(GameRun.SOFT_RIGHT); // no
        game.await(6, 3000);
        game.press(GameRun.FIRE);
        game.await(35, 3000);
        game.press(GameRun.SOFT_LEFT); // yes
        // Confirming quit leaves the ride for the level select, state 23.
        game.await(23, 3000);
        game.stop();
    }
}
