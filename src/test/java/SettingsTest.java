// Settings: sound level, language change, reset progress with its confirmation, about.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void soundLanguageResetAndAbout() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        game.press(GameRun.FIRE); // Play once: the first-ride intro is then done
        game.pressUntil(GameRun.FIRE, 23, 8000);
        game.press(GameRun.FIRE); // the level select's hint
        game.pressUntil(GameRun.SOFT_RIGHT, 0, 8000);
        // firstRun must be false here, so the reset below can be seen setting it back.
        assertFalse((Boolean) game.get("LevelController", "firstRun"));
        for (int i = 0; i < 3; i++) {
            game.press(GameRun.DOWN); // Multiplayer, Awards, Settings
        }
        game.press(GameRun.FIRE);
        game.await(2, 5000);

        int level = game.getInt("Display", "soundLevel");
        game.press(GameRun.LEFT); // the sound level one step down
        // Waits for exactly one step down.
        game.awaitInt("Display", "soundLevel", level - 1, 3000);

        game.press(GameRun.DOWN); // Language: the list, then Deutsch
        game.press(GameRun.FIRE);
        game.await(5, 5000);
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE);
        game.await(2, 5000);
        assertEquals(1, game.getInt("Display", "languageIndex"));
        // The settings menu's title must already be German when the language list closes.
        assertEquals("Einstellungen", GameRun.field(GameRun.field(game.get("GameState", "instance"), "menu"), "title"));

        game.press(GameRun.DOWN); // Reset progress: no keeps it, yes resets it
        game.press(GameRun.FIRE);
        game.await(42, 5000);
        game.press(GameRun.SOFT_RIGHT);
        game.await(2, 5000);
        // No keeps the progress: firstRun stays false.
        assertFalse((Boolean) game.get("LevelController", "firstRun"));
        game.press(GameRun.FIRE);
        game.await(42, 5000);
        game.press(GameRun.SOFT_LEFT);
        game.await(2, 5000);
        // Yes resets the progress, the first-ride intro included.
        assertTrue((Boolean) game.get("LevelController", "firstRun"));

        game.press(GameRun.DOWN); // About, in German too
        game.press(GameRun.FIRE);
        game.await(34, 5000);
        assertEquals("Über das Spiel", GameRun.field(game.get("ScreenManager", "mainMenu"), "title"));
        game.press(GameRun.SOFT_RIGHT);
        game.await(2, 5000);
        game.press(GameRun.SOFT_RIGHT);
        game.await(0, 5000);
        game.stop();
    }
}
