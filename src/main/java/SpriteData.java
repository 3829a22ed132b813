/*
 * Loads a screen description from a binary resource and tracks navigation between its entries.
 * load parses a header of command targets, then entry kinds and offsets, then row and column
 * tables; entries numbered below baseCount are local, followed by rows and then columns.
 * handleInput turns command codes into a new targetEntry, optionally pushing the current entry
 * onto a stack so that a later -3 returns to it, and passes commands to the owning MainScreen.
 * loadImages, readInt and toUnsigned decode the same big-endian byte format, and getPercent
 * reports progress from counters set elsewhere.
 */
import javax.microedition.lcdui.Image;

public final class SpriteData {

    public SpriteData(int i, MainScreen screen) {
        currentIndex = -1;
        targetEntry = -1;
        load(i, screen);
    }

    // Parses the screen table: command targets, entry kinds, offsets, rows and columns.
    private void load(int i, MainScreen screen) {
        owner = screen;
        data = Display.readResource(i);
        int j = 0;
        // Byte 0 counts command targets; byte 1 is skipped, and the targets start at 2 as
        // big-endian 16-bit values.
        int k = 2;
        j = data[0] & 0xff;
        commandTargets = new short[j];
        for (int l = 0; l < j; l++) {
            commandTargets[l] = (short) (((data[k++] & 0xff) << 8) | (data[k++] & 0xff));
        }
        // One byte between the targets and the three counts is skipped.
        k++;
        baseCount = data[k++] & 0xff;
        firstRow = baseCount;
        rowCount = data[k++] & 0xff;
        // Rows are numbered from baseCount and columns after them: with 3 local entries and 2
        // rows, rows are 3 and 4 and columns start at 5.
        firstCol = firstRow + rowCount;
        int i1 = data[k++] & 0xff;
        int j1 = baseCount + rowCount + i1;
        kinds = new byte[j1];
        for (int k1 = 0; k1 < j1; k1++)
            kinds[k1] = data[k++];

        offsets = new short[j1];
        for (int l1 = 0; l1 < j1; l1++)
            offsets[l1] = (short) (((data[k++] & 0xff) << 8) | (data[k++] & 0xff));

        // The byte after the offsets names the starting entry.
        targetEntry = data[k] & 0xff;
        items = new Menu[baseCount];
        xPoints = new short[baseCount][];
        rowTable = new short[rowCount][];
        colTable = new short[i1][];
        savedFocus = new byte[baseCount];
        int i2 = baseCount;
        for (int j2 = 0; j2 < rowCount; j2++)
            parseRow(i2++);

        for (int k2 = 0; k2 < i1; k2++)
            parseCol(i2++);

        // The return stack holds at most one slot per entry.
        stack = new short[baseCount + i1 + rowCount];
        stackTop = 0;
        stacking = false;
    }

    final boolean isLocal(int i) {
        return i < baseCount;
    }

    /**
     * Reads j records of a 4-byte id and a type byte from position i and returns the position
     * after them, so two records advance i by 10. Results come back through element 0 of the out
     * arrays, both cleared first. Any type 2 or 3 loads all ids as one FrameImage; otherwise types
     * 0 and 1 load single images and other types leave null. Nothing loads when every id is -1.
     */
    static int loadImages(byte bytes[], int i, int j, Image images[][],
            FrameImage frames[]) {
        images[0] = null;
        frames[0] = null;
        boolean hasAny = false;
        boolean animated = false;
        int ids[] = new int[j];
        byte types[] = new byte[j];
        for (int l = 0; l < j; l++) {
            ids[l] = readInt(bytes, i);
            i += 4;
            hasAny |= ids[l] != -1;
            types[l] = bytes[i++];
            animated |= types[l] == 2 || types[l] == 3;
        }

        if (hasAny) {
            if (animated) {
                frames[0] = new FrameImage(ImageLoader.loadSet(ids, true),
                        true);
            } else {
                Image loaded[] = images[0] = new Image[j];
                for (int j1 = 0; j1 < j; j1++) {
                    Image image = null;
                    if (types[j1] == 0)
                        image = ImageLoader.loadImage(ids[j1]);
                    else if (types[j1] == 1)
                        image = ImageLoader.loadImage(ids[j1]);
                    loaded[j1] = image;
                }

            }
        }
        return i;
    }

    final void handleInput(int i) {
        short previous = -1;
        if (stackTop > 0)
            previous = stack[stackTop - 1];
        switch (i) {
        // -1 does nothing, and negative codes not listed here are ignored.
        case -1:
            break;
        case -3:
            active = false;
            // Back pops the stack and returns to the entry that was on top, or to -1 when the
            // stack was empty.
            targetEntry = previous;
            stackTop--;
            break;
        case -259:
            owner.runCommand(i);
            targetEntry = 2;
            break;
        case -265:
            GameState.instance.exitRequested = true;
            break;
        case -2:
            if (links != null && links.length > 0)
                handleInput(links[0]);
            break;
        default:
            if (i >= 0) {
                short target = commandTargets[i];
                if (target != -1) {
                    active = true;
                    targetEntry = target;
                    // Remembers the focused item of a local entry before leaving it.
                    if (isLocal(currentIndex) && currentItem != null)
                        savedFocus[currentIndex] = (byte) currentItem.selectedIndex;
                    // Going to the entry on top of the stack counts as going back, so it pops
                    // instead of pushing.
                    if (previous == target) {
                        active = false;
                        stackTop--;
                    } else if (stacking) {
                        stack[stackTop++] = (short) currentIndex;
                    }
                }
                // The owner runs every non-negative command, with or without a target.
                owner.runCommand(i);
            }
            break;
        }
    }

    public static int readInt(byte bytes[], int i) {
        return bytes[i++] << 24
        | (bytes[i++] & 0xff) << 16
        | (bytes[i++] & 0xff) << 8
        | bytes[i] & 0xff;
    }

    final void parseRow(int i) {
        byte bytes[] = data;
        int j = offsets[baseCount + (i - firstRow)];
        // A length byte is followed by that many one-byte entries, with 255 read as -1.
        short row[] = new short[bytes[j++] & 0xff];
        for (int k = 0; k < row.length; k++)
            row[k] = toUnsigned(bytes[j++]);

        rowTable[i - firstRow] = row;
    }

    final void parseCol(int i) {
        byte bytes[] = data;
        int j = offsets[baseCount + rowCount + (i - firstCol)];
        short col[] = new short[2];
        col[0] = toUnsigned(bytes[j++]);
        col[1] = toUnsigned(bytes[j]);
        colTable[i - firstCol] = col;
    }

    // 255 marks an empty slot
    static short toUnsigned(byte b) {
        short value;
        if ((value = (short) (b & 0xff)) == 255)
            value = -1;
        return value;
    }

    final void releaseItem(int i) {
        if (items[i] != null) {
            items[i].dispose();
            items[i] = null;
        }
    }

    /**
     * Returns -1 when not running. Forward progress scales 100 - remaining by the step fraction
     * and jumps to 100 once all steps are done and no image loads are pending; reversed progress
     * adds that fraction of remaining to 100 - remaining. With remaining 20 and 3 of 4 steps done:
     * forward gives 60, reversed 95. totalSteps must be non-zero while running.
     */
    public final int getPercent() {
        int i = -1;
        if (running) {
            i = 100 - remaining;
            if (reversed)
                i += (stepsDone * remaining) / totalSteps;
            else {
                i = (i * stepsDone) / totalSteps;
                if (stepsDone == totalSteps && ImageLoader.pendingLoads() == 0)
                    i = 100;
            }
        }
        return i;
    }

    MainScreen owner;

    byte[] data;

    private short[] commandTargets;

    short[] offsets;

    byte[] kinds;

    int currentIndex;

    Menu currentItem;

    int targetEntry;

    short[] links;

    Menu[] items;

    short[][] xPoints;

    short[][] rowTable;

    short[][] colTable;

    int baseCount;

    int firstRow;

    int rowCount;

    int firstCol;

    boolean active;

    boolean stacking;

    short[] stack;

    int stackTop;

    boolean running;

    int totalSteps;

    int stepsDone;

    short[] extra;

    int reserved;

    int remaining;

    boolean reversed;

    int reserved2;

    short[] extraValues;

    byte[] savedFocus;
}
