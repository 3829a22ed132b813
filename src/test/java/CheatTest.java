// J14: cheat code
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {
    static final int[] CODE = {GameRun.UP, GameRun.UP, GameRun.DOWN, GameRun.DOWN, GameRun.LEFT, GameRun.RIGHT, GameRun.LEFT, GameRun.RIGHT};

    @Test
    public void explore() throws Exception {
        GameRun game = GameRun.start("DCHOC-Cheats: on").toMainMenu();
        for (int k : CODE) game.press(k);
        Object cd = GameRun.field(GameRun.field(game.get("GameState", "instance"), "screen"), "cheatDetector");
        System.out.println("XX box " + GameRun.field(cd, "messageMenu") + " save off " + game.get("LevelController", "saveDisabled"));
        game.press(GameRun.FIRE);
        for (int i = 0; i < 40; i++) { System.out.println("XX state " + game.state()); Thread.sleep(100); if (game.state()==33) break;}
        game.press(GameRun.FIRE);
        game.await(23, 5000);
        game.press(GameRun.FIRE);
        Thread.sleep(500);
        game.press(48);
        Thread.sleep(1500);
        System.out.println("XX state " + game.state() + " cleared " + java.util.Arrays.toString((int[]) game.get("PuzzleGame", "stageCleared")) + " counts " + java.util.Arrays.toString((int[]) game.get("PuzzleGame", "unlockedCounts")));
        game.pressUntil(GameRun.SOFT_RIGHT, 0, 10000);
        game = game.restart().toMainMenu();
        System.out.println("XX after restart cleared " + java.util.Arrays.toString((int[]) game.get("PuzzleGame", "stageCleared")) + " save off " + game.get("LevelController", "saveDisabled"));
    }
}
