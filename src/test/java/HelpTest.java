// Help: the help menu opens each help page, back returns to the help menu and then to the main menu.
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void eachItemOpensItsPageAndBackReturns() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        for (int i = 0; i < 4; i++) {
            // Four steps from Play reach Help, the fifth item.
            game.press(GameRun.DOWN); // Play, Multiplayer, Awards, Settings, Help
        }
        game.press(GameRun.FIRE);
        game.await(1, 5000);
        String[] pages = {"firstPage", "secondPage", "thirdPage", "fourthPage"};
        for (int i = 0; i < 4; i++) {
            Object menu = GameRun.field(game.get("GameState", "instance"), "menu");
            String item = ((String[]) GameRun.field(menu, "itemTexts"))[i];
            game.press(GameRun.FIRE);
            game.await(29 + i, 5000);
            // The page is picked by ScreenManager's screenId, so a wrong screen gives a wrong page
            // and its title fails to match.
            Object page = game.get("ScreenManager", pages[game.getInt("ScreenManager", "screenId") - 2]);
            assertEquals(item, GameRun.field(page, "title"));
            game.press(GameRun.SOFT_RIGHT);
            game.await(1, 5000);
            // Back leaves the cursor on the item just opened; DOWN moves on to the next page's
            // item.
            game.press(GameRun.DOWN);
        }
        game.press(GameRun.SOFT_RIGHT);
        game.await(0, 5000);
        game.stop();
    }
}
