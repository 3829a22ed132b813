// Multiplayer: two players ride the same level in turn ("Player N"), the first round as the ghost, then the ranking.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultiplayerTest {
    @Test
    public void twoPlayersRideInTurnAndAreRanked() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        game.press(GameRun.DOWN);
        game.press(GameRun.FIRE); // multiplayer
        game.await(9, 3000);
        game.press(GameRun.FIRE); // 2 players
        game.pressUntil(GameRun.FIRE, 36, 8000); // the level select's hint, world, level: "Player 1"
        game.toRide();
        game.ride(9999, 10);
        game.press(GameRun.FIRE);
        game.await(36, 3000); // "Player 2"
        // Round numbers count from 1, so 2 is the second player's round.
        assertEquals(2, game.getInt("LevelController", "roundNumber"));
        game.toRide();
        assertNotNull("the first round rides as the ghost", game.get("GameController", "ghost"));
        game.ride(40, 10); // coasts into the first gap
        game.press(GameRun.FIRE);
        game.await(7, 3000); // everybody has ridden
        game.press(GameRun.FIRE);
        game.await(27, 3000);

        int first = ((int[]) game.get("LevelController", "rankScores"))[0];
        // Rank 1 must be the first player's full run, with a score above 0.
        assertTrue(first > 0);
        String[] lines = (String[]) GameRun.field(game.get("ScreenManager", "mainMenu"), "itemTexts");
        assertEquals(game.text(50).replace("%0", "1").replace("%1", "" + first), lines[0]);
        // The second player crashed in the first gap and ranks second with 0; text 50 takes the
        // place for %0 and the score for %1.
        assertEquals(game.text(50).replace("%0", "2").replace("%1", "0"), lines[1]);
        game.stop();
    }
}
