// After the ride: results, OK, then the menu: continue, replay of the recorded input, retry, main menu.
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AfterRideTest {
    @Test
    public void menuAfterTheRideContinuesReplaysRetriesAndLeaves() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        // FIRE on the main menu picks Play; ride(9999, 37) then pushes the whole way and stops on
        // the results screen 37.
        game.press(GameRun.FIRE);
        game.toRide();
        game.ride(9999, 37);
        // Kept to compare with the best score after the retry, which rides the same way.
        int firstScore = game.getInt("LevelController", "currentScore");
        game.press(GameRun.FIRE);
        // FIRE closes the results; 8 is the menu after the ride.
        game.await(8, 3000);

        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE); // continue
        game.await(23, 3000);
        game.awaitInt("PuzzleGame", "selectedColumn", 2, 3000); // on to the level it opened
        Thread.sleep(600); // the carousel settles
        game.press(GameRun.LEFT);
        game.awaitInt("PuzzleGame", "selectedColumn", 1, 3000);
        Thread.sleep(600);
        game.toRide();
        // Pushing stops at point 40, so the train coasts on and the ride ends straight in menu 8.
        game.ride(40, 8); // coasts into the first gap
        // The first crash point, checked against the replay's below.
        int crashedAt = ((int[]) game.get("GameController", "crashPoints"))[0];

        game.press(GameRun.UP);
        game.press(GameRun.FIRE); // replay
        game.await(19, 3000);
        assertEquals(2, game.getInt("GameController", "mode"));
        // Mode 2 runs the replay by itself; 15 s lets it reach the crash and the menu again.
        game.await(8, 15000);
        assertEquals("the replay crashes where the ride did", crashedAt, ((int[]) game.get("GameController", "crashPoints"))[0]);

        game.press(GameRun.UP);
        game.press(GameRun.FIRE); // retry
        game.await(19, 3000);
        assertEquals(0, game.getInt("GameController", "mode"));
        // Retry restarts the train at tick 0 in normal mode 0.
        assertEquals(0, game.train("tickCount"));
        game.toRide();
        game.ride(9999, 37);
        assertEquals("the retry after the replay is saved", firstScore, game.getInt("LevelController", "bestScoreCache"));
        game.press(GameRun.FIRE);
        game.await(8, 3000);

        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE); // main menu
        game.await(0, 3000);
        game.stop();
    }
}
