import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.fail;

/** Starts DCThrillNY in MicroEmulator's headless runner (records in memory), presses keys, reads the game's state. */
final class GameRun {
    /**
     * 50, 52, 53, 54 and 56 are the MIDP key codes of 2, 4, 5, 6 and 8.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Only one game runs at a time, and start closes the previous one.
     */
    private static GameRun current;

    final MIDlet midlet;
    final Common emulator;
    private final List<String> args;

    private GameRun(List<String> args, RecordStoreManager records) throws Exception {
        this.args = args;
        Headless headless = new Headless();
        // The emulator inside the headless runner is reached by reflection.
        emulator = (Common) field(headless, "emulator");
        emulator.initParams(new ArrayList<String>(args), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Without a manager the "--rms memory" argument gives fresh stores. restart passes the old
        // one to keep saved data.
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        current = this;
    }

    /** Starts the game; each attribute line ("Name: value") goes into a JAD that MicroEmulator reads. */
    static GameRun start(String... attributes) throws Exception {
        if (current != null) {
            current.stop();
        }
        List<String> args = new ArrayList<String>();
        // In-memory records keep one test's saved progress from reaching another.
        args.add("--rms");
        args.add("memory");
        // A JAD is written only when attributes are given. The fixed header lines describe the
        // MIDlet the emulator starts.
        if (attributes.length > 0) {
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            FileWriter w = new FileWriter(jad);
            w.write("MIDlet-Name: DC Thrill NY\nMIDlet-Vendor: DCHOC\nMIDlet-Version: 1.0.0\nMIDlet-1: DC Thrill NY,,DCThrillNY\n");
            for (String a : attributes) {
                w.write(a + "\n");
            }
            w.close();
            args.add("--propertiesjad");
            args.add(jad.getPath());
        }
        args.add("DCThrillNY");
        return new GameRun(args, null);
    }

    /** Closes the game and starts it again over the same record stores. */
    GameRun restart() throws Exception {
        // The manager is taken before stop so the next run can reuse its stores.
        RecordStoreManager records = emulator.getRecordStoreManager();
        stop();
        return new GameRun(args, records);
    }

    void stop() throws Exception {
        // The context is gone once the MIDlet is destroyed. The pause lets its threads wind down
        // before another start.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            Thread.sleep(300);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws InterruptedException {
        // One press lasts about 200 ms: 60 ms held, then 140 ms released.
        hold(key, 60);
        Thread.sleep(140);
    }

    void hold(int key, long ms) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(ms);
        if (MIDletBridge.getMIDletContext(midlet) != null) { // the key may have closed the game
            display().keyReleased(key);
        }
    }

    /** The screen table entry the game is in, -1 while it moves to another. */
    int state() throws Exception {
        Object game = get("GameState", "instance");
        if (game == null) {
            return -1; // still starting
        }
        int entered = ((Integer) field(game, "state")).intValue();
        // A screen counts only once the table's target entry matches the current state, so -1
        // marks a move between screens.
        return entered == ((Integer) field(field(game, "table"), "targetEntry")).intValue() ? entered : -1;
    }

    /** A static field of one of the game's classes (loaded by the MIDlet's class loader). */
    Object get(String cls, String name) throws Exception {
        // Game classes are loaded through the MIDlet's class loader. A class of the same name
        // loaded by the test would have its own statics.
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    /** The game's text of the id in the language it has loaded. */
    String text(int id) throws Exception {
        return (String) midlet.getClass().getClassLoader().loadClass("Display").getMethod("getText", int.class).invoke(null, id);
    }

    /** Waits until the condition holds, or fails. */
    static void until(String what, java.util.concurrent.Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the wait.
                fail("no " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a static int field of a game class has the value, or fails. */
    void awaitInt(String cls, String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (getInt(cls, name) != value) {
            if (System.currentTimeMillis() > end) {
                fail(cls + "." + name + " expected " + value + " but is " + getInt(cls, name));
            }
            Thread.sleep(50);
        }
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so the superclasses are searched as
        // well.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits until the game is in the entry, or fails. */
    void await(int entry, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != entry) {
            if (System.currentTimeMillis() > end) {
                fail("expected screen " + entry + " but the game is in " + state());
            }
            Thread.sleep(50);
        }
    }

    /** Presses the key until the game is in the entry, or fails. */
    void pressUntil(int key, int entry, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != entry) {
            if (System.currentTimeMillis() > end) {
                fail("expected screen " + entry + " but the game is in " + state());
            }
            // A press and the pause between rounds take about 400 ms.
            press(key);
            Thread.sleep(200);
        }
    }

    /** Keeps the key down until up(key). */
    void down(int key) {
        display().keyPressed(key);
    }

    void up(int key) {
        display().keyReleased(key);
    }

    /** A field of the player's train (Racer); "head" = the point its head car is at. */
    int train(String name) throws Exception {
        Object racer = get("GameController", "player");
        // The head car's point is the first entry of progress.
        return name.equals("head") ? ((int[]) field(racer, "progress"))[0] : ((Number) field(racer, name)).intValue();
    }

    private boolean popup() throws Exception {
        return (Boolean) get("LevelController", "popupShown");
    }

    /** Presses FIRE (tips, first-ride intro, level select hint, world, level, intro) or OK ("Player N") until the ride waits for its start. */
    void toRide() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The wait needs screen 19 with no popup and mode 0, which is a played ride rather than a
        // replay.
        while (state() != 19 || popup() || getInt("GameController", "mode") != 0) {
            if (System.currentTimeMillis() > end) {
                fail("no ride, the game is in " + state());
            }
            // Screen 36 is confirmed with OK on the left soft key instead of FIRE.
            press(state() == 36 ? SOFT_LEFT : FIRE);
            Thread.sleep(250);
        }
    }

    /** Rides until the game is in one of the entries (none: until the head reaches point pushTo): holds 6 while the train's
     *  head is before point pushTo, closes the tips and skips the finish and the score count with FIRE. */
    void ride(int pushTo, Integer... ends) throws Exception {
        boolean held = false;
        long end = System.currentTimeMillis() + 40000;
        // Without end screens, the loop runs one more round after the head passes pushTo so that
        // RIGHT is released.
        while (ends.length == 0 ? held || train("head") < pushTo : !java.util.Arrays.asList(ends).contains(state())) {
            if (System.currentTimeMillis() > end) {
                fail("ride stuck in " + state());
            }
            boolean over = state() != 19 || popup() || (Boolean) get("LevelController", "showingResult") || (Boolean) field(get("GameController", "player"), "finished");
            boolean push = !over && train("head") < pushTo;
            // RIGHT is pressed or released only on a change, so it stays held across rounds.
            if (push != held) {
                if (push) down(RIGHT); else up(RIGHT);
                held = push;
            } else if (over && state() == 19) {
                press(FIRE);
            }
            Thread.sleep(10);
        }
    }

    /** From the start to the main menu: splash, logo, language, sound prompt, demo ride. */
    GameRun toMainMenu() throws Exception {
        // Screen 0 is the main menu.
        pressUntil(FIRE, 0, 30000);
        return this;
    }
}
