// Saved progress: after a restart the scores, unlocks, stats, settings, best-run ghost and tutorial state are back.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SavedProgressTest {
    /**
     * The names of GameController's int stats, each read one by one and compared before and after
     * the restart.
     */
    static final String[] STATS = {"rideTime", "distanceTravelled", "scoreGained", "recordSpeed", "recordAirtime", "recordJump", "airTime"};

    @Test
    public void progressSettingsAndGhostComeBackAfterARestart() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        for (int i = 0; i < 3; i++) {
            game.press(GameRun.DOWN); // settings
        }
        game.press(GameRun.FIRE);
        game.await(2, 3000);
        // LEFT on the first settings item lowers the sound level one step, which the restart check
        // expects as 2.
        game.press(GameRun.LEFT); // sound level one step down
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE); // language: Deutsch
        game.await(5, 3000);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        game.await(2, 3000);
        game.press(GameRun.SOFT_RIGHT);
        game.await(0, 3000);
        // Three UP presses undo the three DOWN presses, bringing the cursor back to Play.
        for (int i = 0; i < 3; i++) {
            game.press(GameRun.UP); // play
        }
        game.press(GameRun.FIRE);
        game.toRide();
        game.ride(9999, 37);

        // The saved values and the raw record "c" are taken before the restart; after it, the same
        // values must come back through loading alone.
        Object[] before = saved(game);
        byte[] progress = progress(game, false);
        // A best score, a nonzero first stat and a stored best run for the first level show the
        // ride was counted.
        assertTrue("ridden", ((int[][]) before[0])[0][0] > 0 && ((int[]) before[2])[0] > 0 && before[3] != null);
        game = game.restart().toMainMenu();
        // The arrays are compared through deepToString because the restarted MIDlet holds new
        // arrays with the same contents.
        assertEquals(Arrays.deepToString(before), Arrays.deepToString(saved(game)));
        assertEquals(2, game.getInt("Display", "soundLevel"));
        assertEquals(1, game.getInt("Display", "languageIndex"));
        assertFalse("first-ride intro done", (Boolean) game.get("LevelController", "firstRun"));
        assertFalse("level select hint done", (Boolean) game.get("PuzzleGame", "tutorialActive"));
        // The record written again from the restored state must be byte for byte the record read
        // before, so loading restored everything that saving writes.
        assertArrayEquals("read back whole", progress, progress(game, true));
        game.stop();
    }

    /** The record "g" holds each level's best run as runs of equal bytes (-1: four frames with both buttons held). */
    @Test
    public void ghostRecordKeepsLongRunsAndLoneBytesOfBothButtons() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        // 2250 bytes: 300 bytes of -1, then the mixed tail, then zeros up to the end.
        byte[] run = new byte[2250];
        Arrays.fill(run, 0, 300, (byte) -1); // both held for 1200 frames
        // Single bytes and runs of two to five equal values, including lone and repeated -1.
        byte[] rest = {0x2A, -1, 0x55, 0x55, -1, -1, 2, 2, 2, 2, 2, -1, -1, -1, 1, -1};
        System.arraycopy(rest, 0, run, 300, rest.length);
        System.arraycopy(run, 0, (byte[]) game.get("GameController", "recordedInput"), 0, run.length);
        Class<?> controller = game.midlet.getClass().getClassLoader().loadClass("GameController");
        // Level 7's run is stored under the record "g" before the restart throws away the
        // in-memory copy.
        controller.getMethod("saveLevel", int.class).invoke(null, 7);
        game = game.restart().toMainMenu();
        controller = game.midlet.getClass().getClassLoader().loadClass("GameController");
        controller.getField("multiplayer").set(null, true); // as when the level is chosen again
        // Setting level 7's mode loads its stored run into ghostInput.
        controller.getMethod("setMode", int.class, int.class, int.class, int.class, boolean.class).invoke(null, 7, 4, 0, 0, false);
        // The whole array must match, trailing zeros included, so the long run and every short run
        // come back intact.
        assertArrayEquals(run, (byte[]) game.get("GameController", "ghostInput"));
        game.stop();
    }

    /** Best scores, unlocked levels, stats, the first level's best run, ride tips. */
    private static Object[] saved(GameRun game) throws Exception {
        int[] stats = new int[STATS.length];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = game.getInt("GameController", STATS[i]);
        }
        // dlLevels[0] is the stored best run of the first level.
        return new Object[] {game.get("LevelController", "bestScores"), game.get("PuzzleGame", "unlockedCounts"), stats,
                ((byte[][]) game.get("GameController", "dlLevels"))[0], game.get("LevelController", "gameState")};
    }

    /** The record "c", written again first if asked. */
    private static byte[] progress(GameRun game, boolean write) throws Exception {
        ClassLoader loader = game.midlet.getClass().getClassLoader();
        if (write) {
            // With write set, the record is rebuilt from the current in-memory state before it is
            // read.
            loader.loadClass("LevelController").getMethod("saveProgress").invoke(null);
        }
        // loadRecord is static and returns the raw bytes of the named record.
        return (byte[]) loader.loadClass("Display").getMethod("loadRecord", String.class).invoke(null, "c");
    }
}
