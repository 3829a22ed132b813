// More games: one page per link, left/right turn the pages, "nolink" gives the "no link" dialog, a link opens through the platform.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    @Test
    public void pagesTurnAndALinkOpensThroughThePlatform() throws Exception {
        final List<String> requests = new Vector<String>();
        // The emulator reports a platform URL request as a message; this listener collects them
        // for the last assertion.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.add(text);
            }
        });
        // Links are separated by !.!; nolink marks a page without a link, here the second of
        // three.
        GameRun game = GameRun.start("DCHOC-Links: http://games.example/a!.!nolink!.!http://games.example/c").toMainMenu();
        game.press(GameRun.FIRE); // the cursor starts on "More games NEW!"
        game.await(15, 5000);
        String[] links = (String[]) game.get("ChoiceMenu", "labels");
        assertEquals(3, links.length);
        game.press(GameRun.RIGHT);
        game.awaitInt("ChoiceMenu", "pendingIndex", 1, 3000);
        game.press(GameRun.SOFT_LEFT); // Get: this page has no link
        // -2 while the no-link dialog is open; the next SOFT_LEFT closes it and returns to page 1.
        game.awaitInt("ChoiceMenu", "pendingIndex", -2, 3000);
        game.press(GameRun.SOFT_LEFT);
        game.awaitInt("ChoiceMenu", "pendingIndex", 1, 3000);
        game.press(GameRun.RIGHT);
        game.awaitInt("ChoiceMenu", "pendingIndex", 2, 3000);
        game.press(GameRun.RIGHT);
        // Paging wraps both ways: right from the last page gives the first, left from the first
        // gives the last.
        game.awaitInt("ChoiceMenu", "pendingIndex", 0, 3000);
        game.press(GameRun.LEFT);
        game.awaitInt("ChoiceMenu", "pendingIndex", 2, 3000);
        game.press(GameRun.SOFT_LEFT);
        // Opening a link returns to the main menu.
        game.await(0, 5000);
        Thread.sleep(200);
        assertTrue(links[2], links[2].startsWith("http://games.example/c"));
        // The URL handed to the platform must be the whole third link.
        assertTrue(requests.toString(), requests.contains("MIDlet requests that the device handle the following URL: " + links[2]));
        game.press(GameRun.FIRE); // now the plain "More games" item
        game.await(14, 5000);
        game.press(GameRun.SOFT_RIGHT);
        game.await(0, 5000);
        game.stop();
    }
}
