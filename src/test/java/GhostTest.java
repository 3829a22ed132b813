// Ghost: a level with a saved best run: its ghost rides the run's recorded input beside yours; beating it adds 10 %.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first ride records its input and sets the ghost, the second ride beats it, and the
 * assertions then read the ghost and the scores through reflection.
 */
public class GhostTest {
    @Test
    public void theBestRunsGhostRidesAlongAndBeatingItAddsTenPercent() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        game.press(GameRun.FIRE);
        game.toRide();
        game.down(GameRun.LEFT); // a slow start: both buttons held
        game.down(GameRun.RIGHT);
        // Holding both buttons for 600 ms from the start makes the recording begin with the
        // both-held byte -1, which is asserted just below.
        Thread.sleep(600);
        game.up(GameRun.LEFT);
        game.up(GameRun.RIGHT);
        game.ride(9999, 37);
        // A copy is taken now, so the later comparison checks the bytes of this first run rather
        // than whatever the array holds after the second ride.
        byte[] best = ((byte[]) game.get("GameController", "recordedInput")).clone();
        assertEquals("both held", -1, best[0]);

        game.press(GameRun.FIRE);
        game.await(8, 3000);
        // From the post-ride menu (state 8), two DOWN presses reach the continue item.
        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE); // continue, back to the first level
        game.awaitInt("PuzzleGame", "selectedColumn", 2, 5000);
        // The fixed pause lets the carousel finish moving, so the LEFT press turns it from column
        // 2 to column 1, the first level.
        Thread.sleep(600); // the carousel settles
        game.press(GameRun.LEFT);
        game.awaitInt("PuzzleGame", "selectedColumn", 1, 3000);
        Thread.sleep(600);
        game.toRide();
        assertArrayEquals("the ghost's input is the best run's", best, (byte[]) game.get("GameController", "ghostInput"));
        // This ride has no slow start, so the player pulls ahead of the ghost, which replays the
        // held-buttons opening.
        game.ride(9999, 37);

        Object ghost = game.get("GameController", "ghost");
        int ghostAt = ((int[]) GameRun.field(ghost, "progress"))[0];
        // The ghost has passed half the finish index but has not finished, so it moved along its
        // own run and stayed behind the player.
        assertTrue("the ghost rode along behind: " + ghostAt, ghostAt > game.getInt("TrackData", "finishIndex") / 2);
        assertFalse((Boolean) GameRun.field(ghost, "finished"));
        int score = game.getInt("LevelController", "currentScore");
        int bonus = game.getInt("LevelController", "ghostBonus");
        assertEquals(1, game.getInt("GameController", "ghostsBeaten"));
        // The bonus is a tenth of the score without it, using integer division; for example, a
        // score of 1100 with a bonus of 100 gives (1100 - 100) / 10 = 100.
        assertEquals("10 % added", (score - bonus) / 10, bonus);
        // The stored best score is the total that includes the ghost bonus.
        assertEquals(score, ((int[][]) game.get("LevelController", "bestScores"))[0][0]);
        game.stop();
    }
}
