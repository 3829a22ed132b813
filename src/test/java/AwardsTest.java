// Statistics and achievements: the Awards screens show the totals and the achievements the game keeps.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AwardsTest {
    private static GameRun toAwards(GameRun game) throws Exception {
        // Two DOWNs and FIRE on the main menu open the Awards screen 11, waiting up to 8 s for it.
        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        game.await(11, 8000);
        return game;
    }

    @Test
    public void statisticsShowTheKeptTotals() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        ((int[][]) game.get("LevelController", "bestScores"))[0][0] = 426; // the target: 5 stars
        ((int[][]) game.get("LevelController", "bestScores"))[1][3] = 2345;
        ((int[][]) game.get("LevelController", "playCounts"))[1][3] = 7;
        set(game, "rideTime", 3723000);
        set(game, "scoreGained", 4321);
        set(game, "distanceTravelled", 1500 << 12);
        set(game, "recordSpeed", 4 << 12);
        set(game, "recordAirtime", 250); // 5 ms units: 1.25 s
        set(game, "recordJump", (1234 << 12) / 100 + 1); // 12.34 m
        // DOWN then FIRE picks the second Awards item, the statistics screen 26.
        toAwards(game).press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        game.await(26, 5000);
        List<String> lines = new ArrayList<String>();
        // The statistics are the texts of the shared menu screen, one line each.
        for (String s : (String[]) GameRun.field(game.get("ScreenManager", "mainMenu"), "itemTexts")) {
            // The literal two-character \n sequences are removed so the lines compare as plain
            // text; null entries stay null.
            lines.add(s == null ? null : s.replace("\\n", ""));
        }
        // Worked from the values set above: 426 + 2345 = 2771 total, 3723000 ms = 3723 s = 1 h 2
        // min 3 s, 1500 << 12 is 1500 m, and the play count at [1][3] names world 2, level 4.
        assertEquals(Arrays.asList("Total score: 2771", "Play time: 1 h 2 min 3 s", "Completion: 1 %",
                "Most played: 2. Central Park - Level 4", "Points scored: 4321", "Distance: 1500 m",
                "Top speed: 120 km/h", "Longest airtime: 1.25 s", "Longest jump: 12.34 m"), lines);
        game.press(GameRun.SOFT_RIGHT);
        game.await(11, 5000);
        game.stop();
    }

    private static void set(GameRun game, String field, int value) throws Exception {
        // Loaded through the MIDlet's class loader, since the game's classes come from it and not
        // from the test's.
        java.lang.reflect.Field f = game.midlet.getClass().getClassLoader().loadClass("GameController").getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    @Test
    public void achievementsCarouselShowsWhichAreUnlocked() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        ((byte[]) game.get("GameController", "unlockedFlags"))[2] = 2;
        toAwards(game).press(GameRun.FIRE);
        game.await(25, 5000);
        Object[] items = (Object[]) game.get("MenuScreen", "items");
        assertEquals(11, items.length);
        for (int i = 0; i < items.length; i++) {
            Object sprite = ((Object[]) GameRun.field(items[i], "itemSprites"))[0];
            // Of the eleven achievements only entry 2 has a nonzero flag, so only it shows
            // selectionImage and the rest frameImage.
            assertSame("achievement " + i, game.get("MenuScreen", i == 2 ? "selectionImage" : "frameImage"), sprite);
        }
        Object carousel = game.get("MenuScreen", "controller");
        int[] keys = {GameRun.RIGHT, GameRun.LEFT, GameRun.LEFT};
        // RIGHT from the first goes to 2, LEFT back to 1, and LEFT again wraps to 11.
        int[] shown = {2, 1, 11}; // the carousel goes round
        for (int i = 0; i < keys.length; i++) {
            game.press(keys[i]);
            int index = shown[i];
            // Waits for the turn to end too, so the next key is not pressed while the carousel
            // moves.
            GameRun.until("achievement " + index, () -> (Integer) GameRun.field(carousel, "selectedIndex") == index
                    && !(Boolean) GameRun.field(carousel, "animating"), 4000);
        }
        // SOFT_RIGHT leads back to the Awards screen 11.
        game.press(GameRun.SOFT_RIGHT);
        game.await(11, 5000);
        game.stop();
    }
}
