// Ride a level: the train rolls, jumps the gaps and finishes; score, medal, results, best score, next level; landing versus crash.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // A full ride with the same arguments that the ghost and saved-progress tests use.
        game.ride(9999, 37);
        int score = game.getInt("LevelController", "currentScore");
        assertTrue("jumped", game.getInt("GameController", "rideAirtime") > 0); // its longest airtime
        // The first entry of difficultyTable is the threshold that the score must reach for the
        // top medal on level 0.
        assertTrue("top medal: " + score, score >= ((int[][]) game.get("GameTables", "difficultyTable"))[0][0]);
        assertEquals(score, ((int[][]) game.get("LevelController", "bestScores"))[0][0]);
        // unlockedCounts[0] going to 2 means world 1 now opens its second level.
        assertEquals(2, ((int[]) game.get("PuzzleGame", "unlockedCounts"))[0]); // level 2 of world 1 is open
        game.press(GameRun.FIRE);
        game.await(8, 5000); // results OK: the menu after a ride
        game.stop();
    }

    /** Level 0 asks to keep the speed over its gaps (sign 31), level 26 to slow down before its first (sign 32). */
    @Test
    public void theSpeedAtTheGapDecidesLandingOrCrash() throws Throwable {
        GameRun game = GameRun.start().toMainMenu();
        // With brakeFrom equal to brakeTo at 0, the brake range is empty: left is never held and
        // right is held for the whole ride.
        assertTrue("keeps its speed: lands", ride(game, 0, 0, 0));
        // Between points 50 and 64, left replaces right, so the train loses speed just before the
        // gap.
        assertFalse("brakes before the gap: crashes", ride(game, 0, 50, 64));
        assertFalse("too fast for the short landing: crashes", ride(game, 26, 0, 0));
        assertTrue("slows down at the sign: lands", ride(game, 26, 150, 166));
        game.stop();
    }

    /** A train of the second tier throws sparks from the back of each car: on a level stretch, behind it at its height. */
    @Test
    public void sparksStartBehindTheCars() throws Throwable {
        GameRun game = GameRun.start().toMainMenu();
        ClassLoader loader = game.midlet.getClass().getClassLoader();
        Class<?> racer = loader.loadClass("Racer");
        // loadLevel is static, so the handle is invoked with only the level number.
        handle(loader.loadClass("TrackData").getDeclaredMethod("loadLevel", int.class)).invoke(0);
        Constructor<?> make = racer.getDeclaredConstructor(int.class, int.class, int[].class, boolean.class);
        make.setAccessible(true);
        Object train = make.newInstance(2, 2, ((int[][]) game.get("TrackData", "vehicles"))[0], false);
        Field tier = racer.getDeclaredField("tier");
        tier.setAccessible(true);
        // The tier is forced to 2 after construction so the train throws sparks.
        tier.set(train, 2);
        ((int[]) GameRun.field(train, "angles"))[0] = ((int[]) GameRun.field(train, "angles"))[1] = 0;
        Object renderer = game.get("GameController", "renderer");
        // The renderer is bound to this train alone; the second racer is null.
        handle(renderer.getClass().getMethod("bindRacers", racer, racer)).invoke(renderer, train, null);
        MethodHandle update = handle(renderer.getClass().getMethod("updateEffects", int.class));
        // The renderer keeps spark slots in crowdSlots, one array per car, each slot holding x at
        // [0], y at [1] and a field at [4].
        int[][][] sparks = (int[][][]) GameRun.field(renderer, "crowdSlots");
        long dx = 0, dy = 0, n = 0;
        for (int round = 0; round < 20; round++) {
            for (int[][] car : sparks) {
                for (int[] spark : car) {
                    // Every slot's [4] is set to Integer.MIN_VALUE first, so only slots that this
                    // update writes are counted.
                    spark[4] = Integer.MIN_VALUE;
                }
            }
            // A zero-millisecond update only spawns effects; the train itself is not moved here.
            update.invoke(renderer, 0);
            for (int car = 0; car < 2; car++) {
                for (int[] spark : sparks[car]) {
                    if (spark[4] != Integer.MIN_VALUE) {
                        // Offsets are summed relative to the car's own position, so the mean says
                        // where sparks start from the car.
                        dx += spark[0] - ((int[]) GameRun.field(train, "carX"))[car];
                        dy += spark[1] - ((int[]) GameRun.field(train, "carY"))[car];
                        n++;
                    }
                }
            }
        }
        assertTrue("sparks: " + n, n > 100);
        // The mean x offset is shifted by 12 into whole units; for example, a mean of -5000
        // becomes -2 through the arithmetic shift, which passes, while any mean between -4095 and
        // -1 becomes -1 and also passes.
        assertTrue("behind the car: " + (dx / n >> 12), dx / n >> 12 <= -1);
        // The mean y offset in 4096ths must stay within half a unit of the car's height.
        assertEquals("at its height", 0, dy / n / 4096.0, 0.5);
        game.stop();
    }

    /** A train over the level in 20 ms steps, 6 held, 4 instead from point brakeFrom to brakeTo: true if it finishes. */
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
        // Both handles are bound to the loaded Racer class, so they are invoked with the train as
        // their first argument.
        MethodHandle update = handle(racer.getMethod("update", int.class)), done = handle(racer.getMethod("isDone"));
        // At most 1500 steps of 20 ms, which is 30 simulated seconds; a ride still running after
        // that fails on "no end".
        for (int step = 0; step < 1500 && !(boolean) done.invoke(train); step++) {
            // The buttons are chosen from the head's progress before each step, so braking starts
            // on the first step at or past brakeFrom.
            int head = ((int[]) GameRun.field(train, "progress"))[0];
            set(loader, "LevelController", "leftPressed", head >= brakeFrom && head < brakeTo);
            set(loader, "LevelController", "rightPressed", head < brakeFrom || head >= brakeTo);
            update.invoke(train, 20);
        }
        assertTrue("no end", (boolean) done.invoke(train));
        // isDone also ends on a crash, so hasFinished is what tells landing from crashing.
        return (boolean) handle(racer.getMethod("hasFinished")).invoke(train);
    }

    /**
     * With setAccessible set, unreflect gives a handle that also reaches private methods.
     */
    private static MethodHandle handle(Method m) throws Exception {
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
    }

    /**
     * The null target means only static fields can be set this way.
     */
    private static void set(ClassLoader loader, String cls, String name, Object value) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
