/*
 * Runs an achievements carousel: one icon per achievement, locked or unlocked, scrolled by a
 * CarouselView, with a text card beneath showing the selected achievement's name and description
 * on a background band. advance builds it in nine ordered steps, one per call; begin arms it,
 * update and handleKey drive it each frame, paint draws it, and release frees it. All state is
 * static and shared, and the carousel's selectedIndex is 1-based, so the current card is
 * rows[selectedIndex - 1]. Updates and input reach the card only while the carousel is not
 * animating.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * True while the carousel is animating; callers treat false as the idle state.
     */
    private static boolean isReady() {
        return controller.animating;
    }

    private static int menuWidth;
    private static Menu[] rows;
    private static Menu[] items;
    private static int menuTop;
    private static int menuHeight;
    private static int columnWidth;
    private static Menu overlay;
    private static FrameImage frameImage;
    /**
     * Set when soft keys must be reinstalled once the carousel settles.
     */
    private static boolean needsReset;
    private static FrameImage selectionImage;
    private static CarouselView controller;
    /**
     * A back key is recorded here and acted on by the next update.
     */
    private static boolean pendingBack;
    private static boolean pendingInit = false;

    /**
     * Requires advance to have run through the overlay step, since controller and overlay are used
     * without checks.
     */
    public static void release() {
        controller.release();
        controller = null;
        if (items != null) {
            for (int i = 0; i < items.length; i++)
                items[i].dispose();
            items = null;
        }
        if (rows != null) {
            for (int i = 0; i < rows.length; i++)
                rows[i].dispose();
            rows = null;
        }
        overlay.dispose();
        overlay = null;
        LevelController.clearMessage();
        if (frameImage != null) {
            frameImage.release();
            frameImage = null;
        }
        if (selectionImage != null) {
            selectionImage.release();
            selectionImage = null;
        }
    }

    /**
     * Arms the next update to dismiss the loading message and reinstall the soft keys.
     */
    public static void begin() {
        controller.setIndexOffset(0);
        pendingBack = false;
        pendingInit = true;
        needsReset = true;
    }

    private static void resetInput() {
        Display.clearSoftKeys();
        Display.setSoftKey(5, 0);
    }

    public static int update(int ticks) {
        // Soft keys are restored once the carousel is idle or its navState is 3.
        if (needsReset && (controller.navState == 3 || !isReady())) {
            resetInput();
            needsReset = false;
        }
        if (pendingInit) {
            pendingInit = false;
            LevelController.dismissMessage();
        }
        if (pendingBack) {
            pendingBack = false;
            rows[controller.selectedIndex - 1].resetScroll();
            // -3 signals leaving the screen; every other update returns -1.
            return -3;
        }
        GameController.advanceTime(ticks);
        controller.update(ticks);
        if (!isReady())
            rows[controller.selectedIndex - 1].update(ticks);
        LevelController.tickMessage(ticks);
        return -1;
    }

    public static void paint(Graphics g) {
        GameController.paintView(g);
        overlay.paint(g);
        int l = rows.length - 1;
        int w = Display.width();
        int x = 0;
        int x2 = 0;
        int dragOffset = controller.dragOffset;
        // Row 0 sits centred on screen shifted by the drag offset, and each later row lies one
        // screen width further right: with w 240 and columnWidth 160, row 0 is at 40 + dragOffset
        // and row 1 at 280 + dragOffset.
        x2 = (w >> 1) - (columnWidth >> 1) + dragOffset;
        for (int i = 0; i <= l; i++) {
            // Centres the row's inner height within the band: height 60 and border 2 give 52, so
            // with menuHeight 70 the row starts at menuTop + 9 - 2 - 4 = menuTop + 3.
            int centeredOffset = rows[i].height - (rows[i].borderWidth << 1) - 8;
            int yCorrection = (menuHeight - centeredOffset) >> 1;
            int y = (menuTop + yCorrection
                    - rows[i].borderWidth) - 4;
            if (i > 0)
                x2 += w;
            // Dragged past edgeOffset, the first row is drawn shifted by wrapDistance, and while
            // dragging right the last row is drawn wrapDistance to the left, so the two ends
            // appear adjacent.
            if (i == 0 && dragOffset < controller.edgeOffset) {
                x = dragOffset + controller.wrapDistance;
                int wrappedX = (w >> 1) - (columnWidth >> 1) + x;
                // Rows are painted only when their left edge lies between -columnWidth and w +
                // columnWidth/2.
                if (wrappedX >= -columnWidth && wrappedX <= w + (columnWidth >> 1))
                    rows[i].paint(g, wrappedX, y);
            } else if (i == l && dragOffset > 0) {
                x = x2 - controller.wrapDistance;
                if (x >= -columnWidth && x <= w + (columnWidth >> 1))
                    rows[i].paint(g, x, y);
            } else if (x2 >= -columnWidth && x2 <= w + (columnWidth >> 1))
                rows[i].paint(g, x2, y);
        }

        x = controller.dragOffset;
        // In circular mode an extra copy of the neighbour across the wrap is drawn: the last row
        // one screen left of the first, or the first row one itemWidth past the last.
        if (controller.circular) {
            if (controller.selectedIndex == 1) {
                x2 = -(w >> 1) - (columnWidth >> 1) + x;
                int i = rows[l].height - (rows[l].borderWidth << 1) - 8;
                int k = (menuHeight - i) >> 1;
                int l1 = (menuTop + k
                        - rows[l].borderWidth) - 4;
                if (x2 >= -columnWidth && x2 <= w + (columnWidth >> 1))
                    rows[l].paint(g, x2, l1);
            } else if (controller.selectedIndex == l + 1) {
                x2 = (l + 1) * controller.itemWidth + (w >> 1)
                        - (columnWidth >> 1) + x;
                int j1 = rows[0].height - (rows[0].borderWidth << 1) - 8;
                int j3 = (menuHeight - j1) >> 1;
                int k1 = (menuTop + j3
                        - rows[0].borderWidth) - 4;
                if (x2 >= -columnWidth && x2 <= w + (columnWidth >> 1))
                    rows[0].paint(g, x2, k1);
            }
        }

        // Carousel, side images and message are drawn over the rows.
        controller.paint(g);
        controller.paintSideImages(g, false);
        LevelController.paintMessage(g);
    }

    public static void handleKey(int keyCode, int keyType) {
        int abKey = Display.getAction(keyCode);
        // The idle card sees every key before the carousel does.
        if (!isReady())
            rows[controller.selectedIndex - 1].handleInput(keyCode, keyType);
        // keyType 3 with code 5 is the back soft key.
        if (keyType == 3) {
            switch (keyCode) {
            case 5:
                pendingBack = true;
                break;
            }
        } else if (keyType == 0) {
            // Actions 52 and 54 move the carousel; the card's scroll is reset and the soft keys
            // are re-armed for when it settles.
            switch (abKey) {
            case 52: // '4'
            case 54: // '6'
                if (!isReady())
                    rows[controller.selectedIndex - 1].resetScroll();
                controller.handleKey(keyCode, keyType);
                resetInput();
                needsReset = true;
                break;
            }
        } else if (keyType == 1)
            controller.handleKey(keyCode, keyType);
    }

    // Builds the screen one step per call; j - i selects the step.
    public static void advance(int i, int j) {
        // Steps must run in order: icons need both frame images, the carousel needs the icons, the
        // cards need the carousel's side image, the band needs laid-out cards, and the last step
        // needs menuTop. Any other difference does nothing.
        if (j == i) {
            frameImage = new FrameImage(1703940);
        } else if (j == i + 1) {
            selectionImage = new FrameImage(1703943);
        } else if (j == i + 2) {
            LevelController.showMessage(Display.getText(131079), false);
        } else if (j == i + 3) {
            items = new Menu[LevelController.achievementNameIds.length];
            for (int k = 0; k < items.length; k++) {
                items[k] = new Menu();
                items[k].configure(1, 1, 3);
                // A zero flag means locked and shows frameImage; otherwise selectionImage.
                if (GameController.unlockedFlags[k] == 0)
                    items[k].setIconCell(0, 1, null, frameImage, 0);
                else
                    items[k].setIconCell(0, 1, null, selectionImage, 0);
                int i1 = selectionImage.getWidth();
                int width = i1 + (items[k].padding << 1) + 8;
                int height = Display.height();
                int l = items[k].measureHeight(width, height);
                items[k].layout(width, l, false);
                items[k].build();
            }

        } else if (j == i + 4) {
            int screenWidth = Display.width();
            controller = new CarouselView();
            controller.setup(items, true, true, true, false, 0, 400, 500, 1000);
            controller.setItemWidth(screenWidth);
            controller.spareIndexA = controller.spareIndexB = 0;
        } else if (j == i + 5) {
            String s = null;
            String s2 = null;
            // Card width is capped at the screen minus both arrow margins and both side images.
            int i1 = Display.width() - (controller.arrowMargin << 1)
                    - (controller.sideLeftImage.getWidth() << 1);
            rows = new Menu[LevelController.achievementNameIds.length];
            for (int k1 = 0; k1 < rows.length; k1++) {
                s = (k1 + 1) + ". " + Display.getText(LevelController.achievementNameIds[k1]);
                s2 = Display.getText(LevelController.achievementTextIds[k1]);
                rows[k1] = new Menu();
                rows[k1].configure(1, 2, 3);
                rows[k1].setStyle(2);
                rows[k1].setItem(0, 1, s, null, 0);
                rows[k1].setItem(1, 1, s2, null, 0);
                rows[k1].setFonts(DCThrillNY.titleFont, DCThrillNY.textFont,
                        DCThrillNY.textFont);
                rows[k1].setFocus(0);
                // columnWidth becomes the widest title or description, then gains padding below.
                if (k1 == 0)
                    columnWidth = DCThrillNY.titleFont.stringWidth(s);
                else if (DCThrillNY.titleFont.stringWidth(s) > columnWidth)
                    columnWidth = DCThrillNY.titleFont.stringWidth(s);
                if (DCThrillNY.textFont.stringWidth(s2) > columnWidth)
                    columnWidth = DCThrillNY.textFont.stringWidth(s2);
            }

            columnWidth += (rows[0].padding << 1) + 8;
            if (columnWidth > i1)
                columnWidth = i1;
        } else if (j == i + 6) {
            layoutRows();
        } else if (j == i + 7) {
            int i2 = Menu.getBorderWidth();
            menuWidth = Display.width() + (i2 << 1) + 8;
            // The band fits the first card, so rows[0] must already be laid out by the previous
            // step.
            menuHeight = (rows[0].height - 8) + Menu.extraHeight();
            menuTop = (Display.height() - menuHeight - 2)
                    - DCThrillNY.titleFont.getHeight();
            overlay = new Menu();
            overlay.configure(1, 0, 1);
            overlay.setStyle(4);
            // The band starts border + 4 pixels left of the screen and is that much wider on each
            // side, so its frame lies offscreen.
            int j2 = 0 - i2 - 4;
            int i3 = menuTop;
            overlay.setBounds(j2, i3, menuWidth, menuHeight);
            overlay.build();
        } else if (j == i + 8) {
            int j3 = Display.height() >> 1;
            j3 += selectionImage.getHeight() >> 1;
            // Both branches set verticalShift to menuTop minus the point half a selection image
            // below screen centre.
            if (menuTop > j3)
                controller.verticalShift = menuTop - j3;
            else
                controller.verticalShift = -(j3 - menuTop);
            // arrowOffsetY is how far the band's centre lies below the screen's centre.
            int k3 = menuTop + (menuHeight >> 1);
            k3 -= Display.height() >> 1;
            controller.arrowOffsetY = k3;
        }
    }

    private static void layoutRows() {
        // Every card gets the same columnWidth and room for four text lines plus borders and 8
        // pixels.
        int i = 4 * DCThrillNY.textFont.getHeight()
                + (rows[0].borderWidth << 1) + 8;
        for (int j = 0; j < rows.length; j++) {
            int k = columnWidth;
            int l1 = i;
            rows[j].layout(k, l1, false);
            rows[j].build();
        }

    }
}
