// Level select: world carousel, level carousel, locked world and level refused with their popups, the chosen level's intro, back.
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void lockedChoicesRefuseAndTheOpenLevelOpensItsIntro() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        ((int[][]) game.get("LevelController", "bestScores"))[0][0] = 1234; // as a ride would have kept them
        ((int[][]) game.get("LevelController", "playCounts"))[0][0] = 3;
        game.press(GameRun.FIRE);
        game.pressUntil(GameRun.FIRE, 23, 8000);
        game.press(GameRun.FIRE); // the hint
        game.press(GameRun.RIGHT);
        game.awaitInt("PuzzleGame", "currentStage", 2, 3000);
        // -1 means no key is held; a key that stays held after release would keep turning the
        // carousel.
        assertEquals("the released key is no longer held", -1, game.midlet.getClass().getClassLoader().loadClass("Display").getMethod("getKeyStatus").invoke(null));
        choose(game, 60, "stageReel");
        assertPopup(game, 0x20); // world 2 is locked
        game.press(GameRun.LEFT);
        game.awaitInt("PuzzleGame", "currentStage", 1, 3000);
        choose(game, 60, "stageReel");
        game.awaitInt("PuzzleGame", "state", 2, 3000);
        game.press(GameRun.RIGHT);
        game.awaitInt("PuzzleGame", "selectedColumn", 2, 3000);
        choose(game, 60, "rowReel", "columnReel");
        assertPopup(game, 0x1f); // level 2 is locked
        game.press(GameRun.LEFT);
        game.awaitInt("PuzzleGame", "selectedColumn", 1, 3000);
        // A 0 ms hold checks that a press released before the game handles it still chooses the
        // level.
        choose(game, 0, "rowReel", "columnReel"); // a quick tap: released before the game handles the press
        game.await(24, 5000);
        assertEquals("1. Coney Island - Level 1", GameRun.field(game.get("LevelController", "loadingScreen"), "title"));
        // The level number is row * 11 + column; row 0, column 0 is level 0, the first level.
        assertEquals(0, game.getInt("LevelController", "selRow") * 11 + game.getInt("LevelController", "selCol"));
        String[] info = (String[]) GameRun.field(game.get("GameController", "renderer"), "infoLines");
        assertEquals("Played: 3", info[2]);
        assertEquals("Best score: 1234", info[3]);
        assertPopup(game, 0x10008); // the intro's hint
        game.press(GameRun.SOFT_RIGHT);
        game.await(23, 5000);
        game.pressUntil(GameRun.SOFT_RIGHT, 0, 8000);
        game.stop();
    }

    /** FIRE, held for ms, once the carousel stands still. */
    private static void choose(GameRun game, long ms, String... reels) throws Exception {
        for (String reel : reels) {
            // FIRE is held only after every named reel has stopped animating.
            GameRun.until(reel + " standing still", () -> !(Boolean) GameRun.field(game.get("PuzzleGame", reel), "animating"), 4000);
        }
        game.hold(GameRun.FIRE, ms);
        // Lets the game handle the release before the next check.
        Thread.sleep(140);
    }

    /** The popup shows the text over the screen, FIRE closes it. */
    private static void assertPopup(GameRun game, int text) throws Exception {
        int screen = game.state();
        GameRun.until("popup " + text, () -> (Boolean) game.get("LevelController", "popupShown"), 4000);
        assertEquals(game.text(text), ((String[]) GameRun.field(game.get("LevelController", "popup"), "itemTexts"))[0]);
        // A short wait, then FIRE; the popup's closing is awaited, not assumed.
        Thread.sleep(150);
        game.press(GameRun.FIRE);
        GameRun.until("popup closing", () -> !(Boolean) game.get("LevelController", "popupShown"), 4000);
        // Closing the popup must leave the screen that was shown under it.
        assertEquals(screen, game.state());
    }
}
