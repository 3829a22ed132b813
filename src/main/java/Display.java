/*
 * Static helpers over one MIDlet and its canvas: they read application attributes, load jar
 * resources and a language text table, map key codes, bind commands to the two soft keys and paint
 * their labels, keep one-record stores and play WAV sounds. init must run first, because width,
 * height and the attribute readers go through the stored midlet and canvas. setSoftKey and
 * clearSoftKeys write leftKey and rightKey, which onKey and paintSoftKeys then read. playSound
 * stops the current sound, then loads and caches a Player per sound id on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Static engine: screen size, texts, keys, soft keys, records, resources, sounds and properties.
public final class Display
{
    // MIDlet attribute names read by getConfig(n)
    private static final String[] CONFIG_NAMES = {
        null, null, "DCHOC-Carrier", null, null, "DCHOC-Links", null, "DCHOC-Language", null, null,
        "DCHOC-Trial-URL", "DCHOC-Trial-Reminder", "DCHOC-Trial-Plays", null, null, null, "DCHOC-Cheats",
        null, null, null, null, null, null, null, null, "DCHOC-Game-Id"
    };

    /**
     * Pairs of display name and file code; loadLanguage falls back to index 0 when no code
     * matches.
     */
    private static final String[][] LANGUAGES = {
        {"English", "en"},
        {"Deutsch", "de"}
    };

    /**
     * Its height plus 2 is the height of the soft-key bar.
     */
    private static final Font SOFT_KEY_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static MIDlet midlet;
    private static Canvas canvas;
    private static ScreenCanvas screenCanvas;
    private static TrialReminder trialReminder;

    private static Hashtable texts = new Hashtable();
    private static int languageIndex;

    /**
     * Key code of the last pressed key that was not a bound soft key; -1 once that key is released
     * or a bound soft key is pressed.
     */
    private static int heldKey = -1;
    /**
     * Command ids bound to the left and right soft keys, -1 when a key has none.
     */
    private static int leftKey = -1;
    private static int rightKey = -1;

    // registered soft-key commands: id, label text id, label
    private static int[] commandIds = new int[8];
    /**
     * Parallel to commandIds, indexed the same way; the arrays hold at most eight distinct ids.
     */
    private static int[] commandTexts = new int[8];
    private static String[] commandLabels = new String[8];
    private static int commandCount;
    /**
     * Snapshot taken by refreshCommands and put back by restoreCommands.
     */
    private static int savedCount;
    private static int savedLeft = -1;
    private static int savedRight = -1;

    /**
     * Prefetched players keyed by Integer sound id.
     */
    private static Hashtable players = new Hashtable();
    private static Player currentPlayer;
    /**
     * 0 means silence; the volume is the level times 20, so the default 3 gives 60.
     */
    private static int soundLevel = 3;

    public static final void init(MIDlet m, Canvas c)
    {
        midlet = m;
        canvas = c;
        // With the language attribute absent, the code is null, no entry matches and the first
        // language is loaded.
        loadLanguage(getConfig(7));
    }

    public static final int width()
    {
        return canvas.getWidth();
    }

    public static final int height()
    {
        return canvas.getHeight();
    }

    public static final int getSoftKeyHeight()
    {
        // For example, a font 12 pixels high gives a 14-pixel bar.
        return SOFT_KEY_FONT.getHeight() + 2;
    }

    public static final ScreenCanvas getCanvas()
    {
        if (screenCanvas == null)
        {
            screenCanvas = new ScreenCanvas();
        }
        return screenCanvas;
    }

    public static final TrialReminder getTrialReminder()
    {
        if (trialReminder == null)
        {
            trialReminder = new TrialReminder();
        }
        return trialReminder;
    }

    public static final void freeMemory()
    {
        System.gc();
    }

    // ---- properties

    public static final String getConfig(int n)
    {
        return midlet.getAppProperty(CONFIG_NAMES[n]);
    }

    public static final String getAppProperty(String name)
    {
        return midlet.getAppProperty(name);
    }

    // ---- resources

    public static final byte[] readResource(int id)
    {
        // The high 16 bits become a hex folder and the low 16 bits a decimal file name, so id
        // 0xE0003 reads "/e/3".
        return readStream("/" + Integer.toHexString(id >>> 16) + "/" + (id & 0xFFFF));
    }

    private static byte[] readStream(String name)
    {
        try
        {
            // A missing resource or any read error yields null rather than an exception.
            InputStream in = Display.class.getResourceAsStream(name);
            if (in == null)
            {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Stops when read returns -1 at end of stream; a read of 0 bytes also ends the loop.
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // ---- texts

    public static final String[][] getLanguages()
    {
        return LANGUAGES;
    }

    public static final int getLanguageIndex()
    {
        return languageIndex;
    }

    // Loads lang/<code>.txt: one "<hex id>=<text>" per line, # starts a comment.
    public static final void loadLanguage(String code)
    {
        // Searches from the last entry down and never compares entry 0, so an unknown code such as
        // "fr" selects index 0 and "de" selects 1.
        int i = LANGUAGES.length - 1;
        while (i > 0 && !LANGUAGES[i][1].equals(code))
        {
            i--;
        }
        languageIndex = i;
        // The old table is dropped first, so if loading fails every getText returns null.
        texts = new Hashtable();
        byte[] data = readStream("/lang/" + LANGUAGES[i][1] + ".txt");
        String all;
        try
        {
            // When the file is missing, data is null, the String constructor throws and the method
            // returns with the empty table.
            all = new String(data, "UTF-8");
        }
        catch (Exception e)
        {
            return;
        }
        int start = 0;
        while (start < all.length())
        {
            // The last line needs no trailing newline; a carriage return before the newline is
            // stripped below.
            int end = all.indexOf('\n', start);
            if (end == -1)
            {
                end = all.length();
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r"))
            {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // The id before '=' must not be empty and must be hex digits, since Integer.parseInt
            // throws on anything else and nothing here catches it.
            if (eq > 0 && line.charAt(0) != '#')
            {
                // "1A=Start" stores "Start" under id 26; only the first '=' splits, so later '='
                // signs stay in the text.
                texts.put(new Integer(Integer.parseInt(line.substring(0, eq), 16)), line.substring(eq + 1));
            }
            start = end + 1;
        }
    }

    public static final String getText(int id)
    {
        // Null for an id the loaded file did not define.
        return (String) texts.get(new Integer(id));
    }

    // Fills the placeholders %0, %1 ... with args.
    public static final String format(String pattern, String[] args)
    {
        StringBuffer sb = new StringBuffer();
        int length = pattern.length();
        for (int i = 0; i < length; i++)
        {
            char c = pattern.charAt(i);
            int n;
            // Only one digit follows '%': with args {"2","3"}, "Lap %0 of %1" becomes "Lap 2 of
            // 3", while "%7" with two args, or '%' before a non-digit, is copied unchanged.
            if (c == '%' && i + 1 < length && (n = pattern.charAt(i + 1) - '0') >= 0 && n < args.length)
            {
                sb.append(args[n]);
                // Skips the digit that was just replaced.
                i++;
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // n line breaks, written the way the Menu expects them
    public static final String getSuffix(int n)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++)
        {
            // Appends a backslash and an 'n', the two-character break Menu.wrapText splits on; n =
            // 2 gives four characters.
            sb.append("\\n");
        }
        return sb.toString();
    }

    // ---- keys

    // Maps a key code to the digit it stands for: 2 up, 4 left, 5 fire, 6 right, 8 down; 0 for other keys.
    public static final int getAction(int keyCode)
    {
        // Negative codes become digit character codes, so an up press and key 2 both give 50.
        switch (keyCode)
        {
            case -1:
                return 50;
            case -2:
                return 56;
            case -3:
                return 52;
            case -4:
                return 54;
            case -5:
                return 53;
        }
        // Digit keys 48..57 pass through; any other code, such as '*' (42), gives 0.
        return keyCode >= 48 && keyCode <= 57 ? keyCode : 0;
    }

    public static final int getKeyStatus()
    {
        return heldKey;
    }

    // Returns the command of a pressed soft key, else -1.
    public static final int onKey(int keyCode, boolean pressed)
    {
        if (!pressed)
        {
            // A release clears heldKey only for the key that set it, so releasing an older key
            // keeps the newer one held.
            if (keyCode == heldKey)
                heldKey = -1;
            return -1;
        }
        // -6 is the left and -7 the right soft key; a soft key with no command bound returns -1
        // and is treated like any other key.
        int command = keyCode == -6 ? leftKey : keyCode == -7 ? rightKey : -1;
        heldKey = command == -1 ? keyCode : -1;
        return command;
    }

    // ---- soft keys

    // Back, exit and no go on the right soft key, the other commands on the left one.
    public static final void setSoftKey(int id, int slot)
    {
        // The slot argument is ignored: ids 5, 6 and 7 go right, all others left, and a later id
        // replaces an earlier one on the same side.
        if (id == 5 || id == 6 || id == 7)
        {
            rightKey = id;
        }
        else
        {
            leftKey = id;
        }
    }

    public static final void clearSoftKeys()
    {
        leftKey = -1;
        rightKey = -1;
    }

    public static final void registerCommand(int id, int labelTextId, String label, int flags)
    {
        // An id already registered has its entry overwritten in place; a new id is appended.
        int i = 0;
        while (i < commandCount && commandIds[i] != id)
        {
            i++;
        }
        commandIds[i] = id;
        commandTexts[i] = labelTextId;
        commandLabels[i] = label;
        if (i == commandCount)
        {
            commandCount++;
        }
    }

    public static final void refreshCommands()
    {
        // Marks the current commands and soft keys so restoreCommands can drop whatever is
        // registered or bound after this.
        savedCount = commandCount;
        savedLeft = leftKey;
        savedRight = rightKey;
    }

    public static final void restoreCommands()
    {
        // Entries added since the snapshot stay in the arrays but fall outside commandCount, so
        // lookups no longer see them.
        commandCount = savedCount;
        leftKey = savedLeft;
        rightKey = savedRight;
    }

    private static String softKeyLabel(int id)
    {
        for (int i = 0; i < commandCount; i++)
        {
            if (commandIds[i] == id)
            {
                // An explicit label wins over the label text id.
                return commandLabels[i] != null ? commandLabels[i] : getText(commandTexts[i]);
            }
        }
        // Without a registered command, the label is text 0x50000 + id; id 5 reads text 0x50005.
        return getText(0x50000 + id);
    }

    public static final void paintSoftKeys(Graphics g)
    {
        // With no soft key bound, nothing is drawn, not even the bar.
        if (leftKey == -1 && rightKey == -1)
        {
            return;
        }
        int h = getSoftKeyHeight();
        int w = width();
        int y = height();
        // Resets the clip to the whole screen so the bar is drawn even when earlier painting
        // narrowed it.
        g.setClip(0, 0, w, y);
        g.setColor(0);
        g.fillRect(0, y - h, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(SOFT_KEY_FONT);
        String label;
        if (leftKey != -1 && (label = softKeyLabel(leftKey)) != null)
        {
            // Both labels sit one pixel above the bottom edge, two pixels in from their side.
            g.drawString(label, 2, y - 1, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightKey != -1 && (label = softKeyLabel(rightKey)) != null)
        {
            g.drawString(label, w - 2, y - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    // ---- records

    public static final byte[] loadRecord(String name)
    {
        try
        {
            // false means a missing store is not created; the exception this raises is caught and
            // gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is ever used; an empty store gives null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static final void saveRecord(String name, byte[] data)
    {
        try
        {
            // Creates the store when missing; the first save adds the record and later saves
            // overwrite record 1.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // ---- sound (a failing player only means silence)

    public static final void loadSound(int id)
    {
        try
        {
            // A missing resource makes the stream constructor throw; the catch leaves no player
            // cached, so each playSound of that id tries loading again.
            Player player = Manager.createPlayer(new ByteArrayInputStream(readResource(id)), "audio/x-wav");
            player.prefetch();
            players.put(new Integer(id), player);
        }
        catch (Throwable t)
        {
        }
    }

    public static final void playSound(int id, int loops)
    {
        // Runs even when sound is off, so turning the level to 0 also silences what is playing.
        stopSound();
        if (soundLevel == 0)
        {
            return;
        }
        if (players.get(new Integer(id)) == null)
        {
            loadSound(id);
        }
        Player player = (Player) players.get(new Integer(id));
        if (player == null)
        {
            return;
        }
        try
        {
            player.setLoopCount(loops);
            // Rewinds a cached player so a replay starts from the beginning.
            player.setMediaTime(0);
            // Must be set before setVolume, which reads currentPlayer.
            currentPlayer = player;
            setVolume();
            player.start();
        }
        catch (Throwable t)
        {
        }
    }

    public static final void stopSound()
    {
        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
            }
            catch (Throwable t)
            {
            }
            // Cleared even when stop failed, so the next call does not retry it.
            currentPlayer = null;
        }
    }

    public static final int getSoundLevel()
    {
        return soundLevel;
    }

    // 0 = off; levels 1..5 set the volume in steps of 20 %.
    public static final void setSoundLevel(int level)
    {
        // The level is not range checked; level 3 sets volume 60 and 5 sets 100.
        soundLevel = level;
        if (level == 0)
        {
            stopSound();
        }
        else
        {
            setVolume();
        }
    }

    private static void setVolume()
    {
        try
        {
            // With no current player this throws inside the try, so the level is only stored and
            // is applied at the next playSound.
            VolumeControl control = (VolumeControl) currentPlayer.getControl("VolumeControl");
            control.setLevel(soundLevel * 20);
        }
        catch (Throwable t)
        {
        }
    }
}
