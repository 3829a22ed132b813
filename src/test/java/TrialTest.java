// Trial (attributes DCHOC-Trial-URL and DCHOC-Trial-Plays; play count in record "pc")
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {
    /**
     * Each argument to GameRun.start is a "name: value" attribute line, and this URL is shared by
     * both tests.
     */
    private static final String URL = "DCHOC-Trial-URL: http://example.com/buy";

    private static Object reminder(GameRun game, String field) throws Exception {
        // Reads the menu currently shown by the Display's trialReminder, where both the message
        // and the soft keys live.
        Object menu = GameRun.field(game.get("Display", "trialReminder"), "currentMenu");
        return GameRun.field(menu, field);
    }

    private static String text(GameRun game) throws Exception {
        // The second item text holds the reminder message that the tests match by its start or
        // end.
        return ((String[]) reminder(game, "itemTexts"))[1];
    }

    /** Opens the main menu item under the cursor: its reminder shows the plays left, OK leads on. */
    private static void remindedOnOpening(GameRun game, int screen) throws Exception {
        game.press(GameRun.FIRE);
        game.await(screen, 3000);
        // The screen number is put in the failure message so a failing reminder can be identified.
        assertTrue(screen + ": " + text(game), text(game).endsWith("2 plays left."));
        game.press(GameRun.SOFT_LEFT);
    }

    @Test
    public void remindersShowThePlaysLeftAndBuyOpensTheBuyReminder() throws Exception {
        GameRun game = GameRun.start(URL, "DCHOC-Trial-Plays: 2");
        // With a limit of 2, the first reminder already reports two plays left.
        game.pressUntil(GameRun.FIRE, 16, 20000); // FIRE chooses the language; it does not pass a reminder
        assertTrue(text(game), text(game).endsWith("2 plays left."));
        game.press(GameRun.SOFT_LEFT);
        game.toMainMenu();
        game.press(GameRun.FIRE); // Buy full game
        game.await(18, 3000);
        assertTrue(text(game), text(game).endsWith("select Buy."));
        // The buy reminder offers Buy and Back, unlike the expired one's Buy and Exit.
        assertArrayEquals(new int[] {24, 5}, (int[]) reminder(game, "softKeys")); // buy, back
        game.press(GameRun.SOFT_RIGHT);
        game.await(0, 3000);
        game.press(GameRun.DOWN);
        game.press(GameRun.DOWN);
        remindedOnOpening(game, 20); // multiplayer
        // SOFT_RIGHT is pressed repeatedly until state 0, the main menu, is back.
        game.pressUntil(GameRun.SOFT_RIGHT, 0, 5000);
        game.press(GameRun.DOWN);
        remindedOnOpening(game, 21); // awards
        game.pressUntil(GameRun.SOFT_RIGHT, 0, 5000);
        game.press(GameRun.UP);
        game.press(GameRun.UP);
        remindedOnOpening(game, 17); // play
        // Confirming the reminder for Play leads on to state 33.
        game.await(33, 3000);
    }

    @Test
    public void startingOnceMoreThanTheLimitEndsExpiredWithOnlyBuyOrExit() throws Exception {
        GameRun game = GameRun.start(URL, "DCHOC-Trial-Plays: 1");
        game.pressUntil(GameRun.FIRE, 16, 20000);
        assertTrue(text(game), text(game).endsWith("1 plays left."));
        // The restarted game sees the play already counted, so this second start exceeds the limit
        // of 1.
        game = game.restart();
        game.pressUntil(GameRun.FIRE, 16, 20000);
        assertTrue(text(game), text(game).startsWith("Your trial has ended."));
        assertArrayEquals(new int[] {24, 6}, (int[]) reminder(game, "softKeys")); // buy, exit
        // Neither FIRE nor DOWN leaves the expired reminder, so the state stays 16.
        game.press(GameRun.FIRE);
        game.press(GameRun.DOWN);
        assertEquals(16, game.state());
        game.press(GameRun.SOFT_RIGHT);
        // The pause gives the exit time to clear the running flag before it is checked.
        Thread.sleep(500);
        assertFalse((Boolean) GameRun.field(game.get("GameState", "instance"), "running"));
    }
}
