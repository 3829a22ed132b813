// J6 Ride a level: the train rolls, jumps the gaps and finishes; score, medal, results, best score, next level; landing versus crash.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class RideTest {
    @Test
    public void fullSpeedRideFinishesWithTheTopMedalAndUnlocksTheNextLevel() throws Exception {
        GameRun game = GameRun.start().toMainMenu();
        game.press(GameRun.FIRE); // play
        game.toRide();
        game.ride(9999, 37);
        int score = game.getInt("LevelController", "currentScore");
        assertTrue("the ride jumped", game.getInt("GameController", "pendingFlagA") > 0); // longest airtime
        assertTrue("top medal: " + score, score >= ((int[][]) game.get("GameTables", "difficultyTable"))[0][0]);
        assertEquals(score, ((int[][]) game.get("LevelController", "bestScores"))[0][0]);
        assertEquals(2, ((int[]) game.get("PuzzleGame", "unlockedCounts"))[0]); // level 2 of world 1 is open
        game.press(GameRun.FIRE);
        game.await(8, 5000); // results OK: the menu after a ride
    }

    /** Level 0 asks to keep the speed over its gaps (sign 31), level 26 to slow down before its first (sign 32). */
    @Test
    public void theSpeedAtTheGapDecidesLandingOrCrash() throws Throwable {
        GameRun game = GameRun.start().toMainMenu();
        // level, brake from point, to point: done with the train finished (true) or crashed (false)
        assertEquals("keeps its speed", true, ride(game, 0, 0, 0));
        assertEquals("brakes before the gap", false, ride(game, 0, 50, 64));
        assertEquals("too fast for the short landing", false, ride(game, 26, 0, 0));
        assertEquals("slows down at the sign", true, ride(game, 26, 150, 166));
        game.stop();
    }

    /** Runs a train over the level in 20 ms steps, 6 held except from point brakeFrom to brakeTo where 4 is held. */
    private static boolean ride(GameRun game, int level, int brakeFrom, int brakeTo) throws Throwable {
        ClassLoader loader = game.midlet.getClass().getClassLoader();
        Class<?> racer = loader.loadClass("Racer");
        handle(loader.loadClass("TrackData").getDeclaredMethod("loadLevel", int.class)).invoke(level);
        Constructor<?> make = racer.getDeclaredConstructor(int.class, int.class, int[].class, boolean.class);
        make.setAccessible(true);
        Object train = make.newInstance(2, 2, ((int[][]) game.get("TrackData", "vehicles"))[0], false);
        Object renderer = game.get("GameController", "renderer");
        handle(renderer.getClass().getMethod("bindRacers", racer, racer)).invoke(renderer, train, null);
        set(loader, "GameController", "player", train);
        set(loader, "GameController", "mode", 1);
        MethodHandle update = handle(racer.getMethod("update", int.class));
        MethodHandle done = handle(racer.getMethod("isDone"));
        for (int step = 0; step < 1500 && !(boolean) done.invoke(train); step++) {
            int head = ((int[]) GameRun.field(train, "progress"))[0];
            boolean brake = head >= brakeFrom && head < brakeTo;
            set(loader, "LevelController", "leftPressed", brake);
            set(loader, "LevelController", "rightPressed", !brake);
            update.invoke(train, 20);
        }
        assertTrue("no end", (boolean) done.invoke(train));
        return (boolean) handle(racer.getMethod("hasFinished")).invoke(train);
    }

    private static MethodHandle handle(Method m) throws Exception {
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
    }

    private static void set(ClassLoader loader, String cls, String name, Object value) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
