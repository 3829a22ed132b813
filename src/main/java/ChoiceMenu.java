/*
 * Builds a set of paged information cards from parallel id arrays, plus two one-line dialog menus,
 * and keeps them in static fields for the screen that shows them. build resolves each id into text
 * and images, skips null entries, and lays out one Menu per remaining entry, narrowed to leave
 * room for arrow images when there is more than one. run, used as a Runnable, opens currentLink
 * and sets selectedIndex to -1 when that fails.
 */
import javax.microedition.lcdui.Image;

public final class ChoiceMenu implements Runnable {

    static String[] labels;

    static int labelCount;

    static String currentLink;

    static Menu[] items;

    static Menu cancelButton;

    static Menu confirmButton;

    static Image leftArrow;

    static Image rightArrow;

    static int itemHeight;

    static int pendingIndex;

    static int selectedIndex;

    public static int elapsedTime;

    static int[][] layoutGrid;

    static Menu pendingItem;

    static int returnIndex;

    public final void run() {
        if (!GameState.openLink(currentLink))
            selectedIndex = -1;
    }

    /**
     * The four id arrays must be at least as long as titleIds, and entries no longer than
     * titleIds, since the loops index them by those lengths; entry positions match id positions.
     */
    public static void build(int titleIds[], int titleImageIds[], int textIds[], int imageIds[],
            String entries[], int x, int y) {
        String titles[] = new String[titleIds.length];
        Image titleImages[] = new Image[titleIds.length];
        String texts[] = new String[titleIds.length];
        Image images[] = new Image[titleIds.length];
        for (int i1 = 0; i1 < titleIds.length; i1++) {
            titles[i1] = Display.getText(titleIds[i1]);
            titleImages[i1] = ImageLoader.loadImage(titleImageIds[i1]);
            texts[i1] = Display.getText(textIds[i1]);
            images[i1] = ImageLoader.loadImage(imageIds[i1]);
        }

        // labels briefly points at the caller's array and is then replaced by a compacted copy.
        labels = entries;
        labelCount = 0;
        for (int i2 = 0; i2 < entries.length; i2++)
            if (entries[i2] != null)
                labelCount++;

        itemHeight = 34;
        // Room for the left/right arrows when there is more than one entry
        int arrowRoom = labelCount <= 1 ? 0 : (leftArrow = ImageLoader.loadImage(0xd0000))
                .getWidth()
                + (rightArrow = ImageLoader.loadImage(0xd0001)).getWidth()
                + 10;
        // Only non-null entries get a label and a Menu; j1 is their compact index, so items[j1]
        // matches labels[j1] but not entries[j1] once any entry is skipped.
        labels = new String[labelCount];
        items = new Menu[labelCount];
        int j1 = 0;
        for (int l1 = 0; l1 < entries.length; l1++)
            if (entries[l1] != null) {
                labels[j1] = entries[l1];
                Image image = null;
                int iconCount = 0;
                if (titleImages[l1] != null)
                    image = titleImages[l1];
                String s = null;
                if (titles[l1] != null)
                    s = titles[l1];
                Image image1 = null;
                // An image takes the first cell and pushes the text to the second; without one the
                // text sits in the first cell.
                if (images[l1] != null) {
                    image1 = images[l1];
                    iconCount = 1;
                }
                String s1 = null;
                if (texts[l1] != null)
                    s1 = (new StringBuffer()).append(texts[l1])
                            .append(Display.getSuffix(2)).toString();
                Menu menu;
                (menu = new Menu()).configure(1, 2, iconCount);
                menu.setTitle(s, image, 1);
                if (image1 != null) {
                    menu.setItem(0, 1, null, new Image[] {
                        image1
                    }, 0);
                    menu.setItem(1, 1, s1, null, 0);
                } else {
                    menu.setItem(0, 1, s1, null, 0);
                }
                menu.softKeys[0] = 34;
                menu.softKeys[1] = 5;
                // Width leaves out the arrow room computed above.
                menu.layout(Display.width() - arrowRoom, Display.height(), false);
                items[j1] = menu;
                j1++;
            }

        // Both dialog menus share this title and differ only in their body text.
        String s2 = Display.getText(0x30016);
        (confirmButton = new Menu()).configure(1, 1, 0);
        confirmButton.setTitle(s2, null, 1);
        confirmButton.setItem(0, 1, Display.getText(0x3001f),
                null, 0);
        confirmButton.softKeys[0] = 1;
        confirmButton.layout(Display.width(), Display.height(), false);
        (cancelButton = new Menu()).configure(1, 1, 0);
        cancelButton.setTitle(s2, null, 1);
        cancelButton.setItem(0, 1, Display.getText(0x30020),
                null, 0);
        cancelButton.softKeys[0] = 1;
        cancelButton.layout(Display.width(), Display.height(), false);
    }
}
