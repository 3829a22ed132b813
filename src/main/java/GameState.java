import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet base: the full-screen canvas, the loop thread, the screen table (SpriteData) and MainScreen.
// Each frame it moves to the entry the table points at, handles the queued keys, ticks and paints the
// current screen. Screens 0-11 are menus built from the table, 12-43 are MainScreen's own states.
public abstract class GameState extends MIDlet implements Runnable
{
    static GameState instance;

    static boolean repaintRequested;

    boolean exitRequested;

    private View view;

    private MainScreen screen;

    private SpriteData table;

    private boolean running;

    private boolean paused;

    // current entry, -1 while moving to another one
    private volatile int state = -1;

    // table menu of the current entry
    private volatile Menu menu;

    // loaders in use
    private final int[] loaded = new int[16];

    private int loadedCount;

    // queued key events: key, type (0 press, 1 release, 3 soft-key command)
    private final int[] keys = new int[64];

    private int keyCount;

    private long shownAt;

    // milliseconds not yet ticked
    private int elapsed;

    protected void startApp()
    {
        if (instance == null)
        {
            instance = this;
            view = new View();
            // Display.init needs the view, because width() and height() read its size.
            Display.init(this, view);
            screen = new MainScreen((DCThrillNY) this, DCThrillNY.font);
            table = new SpriteData(0xE0000, screen);
            running = true;
            new Thread(this).start();
        }
        else
        {
            // A later startApp is a resume, so nothing is created again.
            screen.markPendingRepeat();
        }
        paused = false;
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp()
    {
        paused = true;
        Display.stopSound();
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        Display.stopSound();
    }

    static boolean openLink(String url)
    {
        try
        {
            instance.platformRequest(url);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // The loading phase is over (MainScreen.setActive(false)).
    final void deactivate()
    {
        table.running = false;
    }

    // Frees the loaders in use: the next screens load them again, in the language now set.
    final void releaseLoaders()
    {
        while (loadedCount > 0)
            screen.releaseResource(loaded[--loadedCount]);
    }

    public final void run()
    {
        long last = System.currentTimeMillis();
        while (running)
        {
            long now = System.currentTimeMillis();
            if (!paused)
            {
                if (table.targetEntry != state)
                {
                    enter();
                    // Loading time is not ticked: last becomes the time after enter().
                    now = System.currentTimeMillis();
                }
                else
                {
                    // Keys are handled before ticking. Elapsed time is capped at 200 ms, which is
                    // at most 10 ticks of 20 ms, so longer stalls are dropped. Ticking stops as
                    // soon as a tick changes the target entry.
                    handleKeys();
                    // the ride takes one fixed 20 ms step per tick (replays and ghosts re-run it step by step)
                    for (elapsed = Math.min(elapsed + (int) (now - last), 200); elapsed >= 20 && table.targetEntry == state; elapsed -= 20)
                        tick(20);
                }
                if (exitRequested)
                {
                    // destroyApp clears running, so this frame is not painted and the loop ends.
                    destroyApp(true);
                    notifyDestroyed();
                }
                if (running)
                {
                    view.repaint();
                    view.serviceRepaints();
                    repaintRequested = false;
                }
            }
            // This also runs while paused, so the paused time is not ticked after a resume.
            last = now;
            try
            {
                // Aims at 40 ms per frame and sleeps at least 5 ms: a 30 ms frame sleeps 10 ms, a
                // 60 ms frame sleeps 5 ms.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    // Moves to the entry table.targetEntry: resolves condition entries, skips a menu that does not apply,
    // releases what the old screen used, runs the loaders and the state's own steps with the progress bar,
    // builds the menu and enters the state.
    //
    // Screen record at offsets[entry] (big-endian):
    //   u8 flags (bit 0: push this screen on the back stack when a command leaves it)
    //   u8 n, n x u8 loader   u8 n, n x s8 command (links; links[0] is the default command, -2)
    //   then, for a menu (kinds 0 and 2), the menu record read by buildMenu.
    private void enter()
    {
        SpriteData t = table;
        byte[] d = t.data;
        int id = t.targetEntry;
        // Entries from firstCol on are conditions. Column 0 of colTable is taken when
        // checkCondition holds, else column 1, until a screen entry is reached.
        while (id >= t.firstCol)
            id = t.colTable[id - t.firstCol][screen.checkCondition(id) ? 0 : 1];
        int p = t.offsets[id];
        boolean push = (d[p++] & 1) != 0;
        int[] need = new int[d[p++]];
        for (int i = 0; i < need.length; i++)
            need[i] = d[p++];
        short[] links = new short[d[p++]];
        for (int i = 0; i < links.length; i++)
            links[i] = d[p++];
        // links are set before the check below, so the default command -2 is resolved with this
        // screen's links.
        t.links = links;
        if (t.kinds[id] == 0 && !screen.allowsMenu(id))
        {
            // The old screen stays current; the command sets a new target, which the next frame
            // enters.
            t.handleInput(-2);
            return;
        }
        int old = state;
        // From here paintScreen sees state -1 and draws nothing until the new screen is ready.
        state = -1;
        t.targetEntry = id;
        Display.clearSoftKeys();
        if (old != -1 && t.kinds[old] != 0)
            MainScreen.releaseLevel(old);
        if (menu != null)
            t.releaseItem(old);
        menu = null;
        t.currentItem = null;
        // coming to a screen that is on the back stack goes back to it
        for (int i = 0; i < t.stackTop; i++)
        {
            if (t.stack[i] == id)
            {
                // Pops the stack down to the found entry, removing it and everything above it.
                t.stackTop = i;
                break;
            }
        }
        t.currentIndex = id;
        t.stacking = push;
        for (int i = loadedCount - 1; i >= 0; i--)
        {
            if (indexOf(need, need.length, loaded[i]) == -1)
            {
                screen.releaseResource(loaded[i]);
                // Swap-remove: the last entry moves into slot i. Walking downwards, that entry has
                // already been checked.
                loaded[i] = loaded[--loadedCount];
            }
        }
        // need is compacted in place to the loaders not yet loaded; newCount is its new length.
        int newCount = 0;
        for (int i = 0; i < need.length; i++)
            if (indexOf(loaded, loadedCount, need[i]) == -1)
                need[newCount++] = need[i];
        int stateSteps = t.kinds[id] == 0 ? 0 : MainScreen.getStateSteps(id);
        if (newCount > 0 || stateSteps > 0)
        {
            boolean show = MainScreen.showsProgress(id);
            screen.setActive(true);
            t.running = true;
            t.reversed = false;
            // 0 with no state steps, 100 when only state steps run, 20 when loaders run first.
            t.remaining = stateSteps == 0 ? 0 : newCount == 0 ? 100 : 20;
            t.totalSteps = 1;
            t.stepsDone = 0;
            for (int i = 0; i < newCount; i++)
            {
                int n = screen.getLoaderSteps(need[i]);
                if (n > 0)
                {
                    // Each loader with steps restarts the step count, so the bar follows one
                    // loader at a time.
                    t.totalSteps = n;
                    t.stepsDone = 0;
                }
                for (int j = 0; j < n; j++)
                {
                    screen.loadResource(need[i], j);
                    t.stepsDone++;
                    progress(show);
                }
                // Recorded even with 0 steps, so it is not run again while later screens still
                // need it.
                loaded[loadedCount++] = need[i];
            }
            if (stateSteps > 0)
            {
                t.reversed = true;
                t.totalSteps = stateSteps;
                t.stepsDone = 0;
                for (int j = 0; j < stateSteps; j++)
                {
                    screen.loadStateStep(id, j);
                    t.stepsDone++;
                    progress(show);
                }
            }
            screen.setActive(false);
            screen.armSkipNextKey();
        }
        // Kind 1 gets no table menu.
        Menu m = null;
        if (t.kinds[id] != 1)
            m = buildMenu(id, p);
        t.items[id] = m;
        t.currentItem = m;
        screen.enterState(old, id, m);
        if (m != null)
            m.open();
        synchronized (keys)
        {
            // Keys pressed while the screen was switching are dropped.
            keyCount = 0;
        }
        menu = m;
        // Set last: ticks, keys and painting see the new screen only once it is built.
        state = id;
    }

    // Menu record (kinds 0 and 2), after the common part of the screen record:
    //   s32 title text, u8 n, n x (s32 image id, u8 type) (SpriteData.loadImages), u8 title anchor
    //   u8 a, u8 item count, u8 align (MainScreen.configureMenu), u8 style (setStyle),
    //   u8 hook (applyItemValue), u8 n, n x (u8 soft-key command, u8 slot) (setSoftKey)
    //   per item: u8 kind, s32 text, u8 n, n x (s32 image id, u8 type), then
    //     kind 0 text:    u8 item kind (0 selectable, 1 plain), u8 command (255 none)  -> addItemText
    //     kind 1 options: u8 n, n x s32 option text, u8 n, n x (s32, u8) option images, u8 command -> addItemOptions
    //     kind 2 grid:    u8 cols, u8 rows, u8 command                                 -> addItemGrid
    private Menu buildMenu(int id, int p)
    {
        byte[] d = table.data;
        Image[][] images = new Image[1][];
        FrameImage[] frames = new FrameImage[1];
        Menu m = new Menu();
        String title = Display.getText(SpriteData.readInt(d, p));
        // The title id takes 4 bytes at p and its image count sits at p + 4, so the images start
        // at p + 5.
        p = SpriteData.loadImages(d, p + 5, d[p + 4], images, frames);
        int anchor = d[p++];
        // count is read before p moves past a, count and align.
        int count = d[p + 1];
        screen.configureMenu(id, m, d[p], count, d[p + 2]);
        p += 3;
        if (frames[0] != null)
            screen.setTitleSprite(m, title, frames[0], anchor);
        else
            MainScreen.setTitle(m, title, images[0] == null ? null : images[0][0], anchor);
        MainScreen.setStyle(m, d[p++]);
        int hook = d[p++];
        for (int n = d[p++]; n > 0; n--, p += 2)
            screen.setSoftKey(id, m, d[p], d[p + 1]);
        for (int i = 0; i < count; i++)
        {
            int kind = d[p];
            // The text id is at p + 1, the image count at p + 5 and the images from p + 6.
            String text = screen.getLabel(id, SpriteData.readInt(d, p + 1), i);
            p = SpriteData.loadImages(d, p + 6, d[p + 5], images, frames);
            if (kind == 0)
            {
                // The command is read unsigned, so 255 stays 255.
                screen.addItemText(id, m, i, d[p], text, frames[0], images[0], SpriteData.toUnsigned(d[p + 1]));
                p += 2;
            }
            else if (kind == 1)
            {
                String[] options = new String[d[p++]];
                for (int j = 0; j < options.length; j++, p += 4)
                    options[j] = Display.getText(SpriteData.readInt(d, p));
                Image[][] optionImages = new Image[1][];
                FrameImage[] optionFrames = new FrameImage[1];
                p = SpriteData.loadImages(d, p + 1, d[p], optionImages, optionFrames);
                screen.addItemOptions(id, m, i, text, frames[0], images[0], options, optionFrames[0],
                        optionImages[0], SpriteData.toUnsigned(d[p++]));
            }
            else
            {
                screen.addItemGrid(id, m, i, text, frames[0], images[0], d[p], d[p + 1],
                        SpriteData.toUnsigned(d[p + 2]));
                p += 3;
            }
        }
        screen.applyItemValue(id, m, hook);
        // The focus saved for this entry is restored before layout.
        m.setFocus(table.savedFocus[id]);
        screen.layoutMenu(m);
        return m;
    }

    private static int indexOf(int[] values, int count, int value)
    {
        for (int i = 0; i < count; i++)
            if (values[i] == value)
                return i;
        return -1;
    }

    // Shows the progress bar now and then while loading (not for the boot screens).
    private void progress(boolean show)
    {
        long now = System.currentTimeMillis();
        if (show && now - shownAt > 50)
        {
            shownAt = now;
            view.repaint();
            view.serviceRepaints();
        }
    }

    private void handleKeys()
    {
        int[] events;
        synchronized (keys)
        {
            // Copied under the lock so keyPressed on the event thread can keep queueing while
            // these events run. Events are key/type pairs.
            events = new int[keyCount];
            System.arraycopy(keys, 0, events, 0, keyCount);
            keyCount = 0;
        }
        for (int i = 0; i < events.length; i += 2)
        {
            // A press already went through Display.onKey in keyPressed. The release goes through
            // it here so the held key is cleared.
            if (events[i + 1] == 1)
                Display.onKey(events[i], false);
            screen.handleKey(state, events[i], events[i + 1]);
            if (menu != null)
                menu.handleInput(events[i], events[i + 1]);
        }
    }

    // A state's result (-1 for a menu, whose timers MainScreen also runs here), or a menu's item command,
    // goes to the table. A soft key of a menu is Back (-3) for the back command 5, else the screen's
    // default command (-2).
    private void tick(int elapsed)
    {
        table.handleInput(screen.tick(state, elapsed));
        if (menu != null && table.targetEntry == state)
        {
            int[] result = menu.update(elapsed);
            if (result != null)
                table.handleInput(result[0] != -1 ? result[1] : result[1] == 5 ? -3 : -2);
        }
    }

    private void paintScreen(Graphics g)
    {
        if (table.running)
        {
            // While loading, only the progress bar is drawn.
            screen.paintProgress(g, table.getPercent());
            return;
        }
        // the loop thread may be switching screens: take the menu, then the state it belongs to, once
        Menu m = menu;
        int s = state;
        if (s == -1)
            return;
        if (table.kinds[s] != 0)
            screen.paintState(s, g);
        else
            Menu.drawGradient(g, 0, 0, Display.width(), Display.height(), 0x4EBEF7, 0xE8FAF2, 4);
        if (m != null)
            screen.paintMenu(s, g, m);
        Display.paintSoftKeys(g);
    }

    private void queueKey(int key, int type)
    {
        synchronized (keys)
        {
            // 64 ints hold 32 events; further events are dropped until handleKeys empties the
            // queue.
            if (keyCount < keys.length)
            {
                keys[keyCount++] = key;
                keys[keyCount++] = type;
            }
        }
    }

    // The full-screen canvas: paints the current screen and queues the key events for the loop.
    private final class View extends Canvas
    {
        View()
        {
            // The canvas covers the whole screen, so Display.width() and height() include the
            // soft-key area.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g)
        {
            paintScreen(g);
        }

        protected void keyPressed(int keyCode)
        {
            int command = Display.onKey(keyCode, true);
            // A soft key with a command is queued as type 3, with the command in place of the key
            // code.
            if (command != -1)
                queueKey(command, 3);
            else
                queueKey(keyCode, 0);
        }

        protected void keyReleased(int keyCode)
        {
            queueKey(keyCode, 1);
        }
    }
}
