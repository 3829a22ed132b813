// Cheat code (attribute DCHOC-Cheats, the key sequence on the main menu, 0 on the level select)
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    private static final int[] CODE = {GameRun.UP, GameRun.UP, GameRun.DOWN, GameRun.DOWN, GameRun.LEFT, GameRun.RIGHT, GameRun.LEFT, GameRun.RIGHT};

    /** Types the code on the main menu (after a stray key) and returns the "Cheats enabled" box, or null. */
    private static Object typeCode(GameRun game) throws Exception {
        game.toMainMenu();
        // The stray key first checks that the code still counts after an unrelated key.
        game.press(GameRun.RIGHT);
        for (int key : CODE) {
            game.press(key);
        }
        Object screen = GameRun.field(game.get("GameState", "instance"), "screen");
        // The detector's message box stays null unless the code was accepted.
        return GameRun.field(GameRun.field(screen, "cheatDetector"), "messageMenu");
    }

    /** Play (the cursor is back on it), first-ride intro, level select hint; then presses the key. */
    private static void levelSelectKey(GameRun game, int key) throws Exception {
        game.press(GameRun.FIRE);
        // Screen 33 is the first-ride intro and screen 23 the level select.
        game.await(33, 5000);
        game.press(GameRun.FIRE);
        game.await(23, 5000);
        game.press(GameRun.FIRE);
        game.press(key);
        Thread.sleep(300);
    }

    private static int[] ints(GameRun game, String field) throws Exception {
        return (int[]) game.get("PuzzleGame", field);
    }

    @Test
    public void codeShowsTheBoxZeroUnlocksAllAndNothingIsSaved() throws Exception {
        GameRun game = GameRun.start("DCHOC-Cheats: on");
        assertNotNull(typeCode(game));
        // 48 is the MIDP key code of '0'.
        levelSelectKey(game, 48);
        for (int w = 0; w < 9; w++) {
            assertEquals("world " + w, 1, ints(game, "stageCleared")[w]);
            assertEquals("levels of world " + w, 11, ints(game, "unlockedCounts")[w]);
        }
        game.pressUntil(GameRun.SOFT_RIGHT, 0, 10000); // leaving the level select saves the progress
        // The restart keeps the record stores, so only saved progress survives.
        game = game.restart();
        game.await(3, 20000); // progress loaded
        // World 2 is still uncleared after the restart, so nothing the cheat opened was saved.
        assertEquals(0, ints(game, "stageCleared")[1]);
    }

    @Test
    public void withoutTheAttributeTheCodeDoesNothing() throws Exception {
        GameRun game = GameRun.start();
        assertNull(typeCode(game));
        levelSelectKey(game, 48);
        assertFalse((Boolean) game.get("LevelController", "saveDisabled"));
        assertEquals(0, ints(game, "stageCleared")[1]);
        assertEquals(0, ints(game, "unlockedCounts")[1]);
    }

    @Test
    public void fillingAWorldsLastLevelOpensTheNextWorldAtItsFirstLevel() throws Exception {
        GameRun game = GameRun.start("DCHOC-Cheats: on");
        typeCode(game);
        // FIRE enters world 1 without using the cheat key.
        levelSelectKey(game, GameRun.FIRE); // world 1
        for (int i = 0; i < 10; i++) {
            game.press(GameRun.RIGHT);
        }
        // Ten RIGHT presses move from level 1 to level 11, which the '0' key then fills.
        game.press(48); // fill world 1 up to level 11
        Thread.sleep(300);
        assertEquals(11, ints(game, "unlockedCounts")[0]);
        game.press(GameRun.SOFT_RIGHT); // back to the worlds
        Thread.sleep(600);
        game.press(GameRun.RIGHT);
        Thread.sleep(800); // the carousel turns
        game.press(GameRun.FIRE);
        Thread.sleep(300);
        assertEquals("world 2 opened", 2, game.getInt("PuzzleGame", "state"));
        assertEquals(2, game.getInt("PuzzleGame", "currentStage"));
        assertEquals(0, ints(game, "stageCleared")[2]);
        game.press(GameRun.RIGHT);
        Thread.sleep(800);
        game.press(GameRun.FIRE); // level 2 of world 2
        Thread.sleep(300);
        // Only level 1 of the new world is open, so choosing level 2 shows the locked-level popup.
        assertTrue("locked level popup", (Boolean) game.get("LevelController", "popupShown"));
        assertEquals(23, game.state());
    }
}
