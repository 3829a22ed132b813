/*
 * Runs a two-level picker over nine stages of eleven levels each. State 1 scrolls a carousel of
 * stage cards; state 2 scrolls paired row and title carousels over the levels of the chosen stage.
 * Progress lives in three static tables (stageCleared, unlockedCounts, finishedLevels).
 * finishRound and the key-48 fill paths change them, writeState and readState serialize them, and
 * resetProgress rebuilds them. loadStep has to run for each of getLoadSteps() consecutive stage
 * values before update, paint or handleKey use the screen, and release frees it again. handleKey
 * only sets flags or forwards keys to the carousels; update consumes those flags once per frame,
 * runs the countdown that starts animated reel jumps, and returns -1 or a result code, while paint
 * draws whichever state is active.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {
    /**
     * Screen mode: 0 until the first load or startGame moves it to 1, 1 while the stage carousel
     * has focus, 2 while the level carousels have focus; every branch in update, paint and
     * handleKey keys off it.
     */
    private static int state = 0;
    /**
     * Set by requestStart and consumed by load step 36, which then opens the stage carousel at its
     * first entry instead of working out a move.
     */
    private static boolean startRequested;
    /**
     * Persisted by writeState; while true with LevelController.playerCount == 1, the tutorial
     * panel takes over input in state 1 and soft keys there until menuPressed clears it.
     */
    private static boolean tutorialActive;
    private static Menu tutorialPanel;
    /**
     * 1-based stage number; in state 1 it follows stageReel.selectedIndex every frame, so array
     * lookups use currentStage - 1.
     */
    private static int currentStage;
    /**
     * One entry per stage: a 0 makes confirming that stage show worldLockedMessage, a 1 lets it
     * open, and unlockNextWorld turns the first 0 into 1.
     */
    private static int[] stageCleared;
    /**
     * Per stage, how many levels are open, counting from level 1; a level whose 1-based number
     * exceeds it draws blank and cannot be confirmed. finishRound grows it by one, capped at 11.
     */
    private static int[] unlockedCounts;
    public static int[][] finishedLevels;
    private static String stageTitle;
    private static int titleWidth;
    private static String valueLabel;
    private static String promptText;
    private static String groupLabelA;
    private static String groupLabelB;
    private static String groupLabelC;
    private static String currentGroupLabel;
    private static String worldLockedMessage;
    private static String levelLockedMessage;
    private static int panelTop;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Nine stage cards fed to stageReel; index i describes stage i + 1.
     */
    private static Menu[] choiceItems;
    private static Menu choicePanel;
    private static CarouselView stageReel;
    /**
     * 1-based level number, copied from rowReel.selectedIndex each frame in state 2.
     */
    private static int selectedColumn;
    private static FrameImage[] stageIcons;
    private static FrameImage lockedIcon;
    private static FrameImage filledIcon;
    private static FrameImage emptyIcon;
    /**
     * Widest stage icon, set at load step 37; paint uses half of it as the off-screen margin when
     * culling icons.
     */
    private static int iconMaxWidth;
    private static int rowPanelTop;
    private static int rowPanelWidth;
    private static int rowPanelHeight;
    /**
     * Eleven entries each; rowReel and columnReel index them by level, so both carousels have the
     * same length.
     */
    private static Menu[] rowItems;
    private static Menu[] columnItems;
    private static Menu columnPanel;
    private static CarouselView rowReel;
    private static CarouselView columnReel;
    private static FrameImage cursorIcon;
    private static FrameImage bronzeMedal;
    private static FrameImage silverMedal;
    private static FrameImage goldMedal;
    private static FrameImage blankIcon;
    private static FrameImage headerIcon;
    private static FrameImage cellIcon;
    private static FrameImage footerIcon;
    private static FrameImage groupIconA;
    private static FrameImage groupIconB;
    private static FrameImage groupIconC;
    private static int labelY;
    /**
     * True when the stage after the current one is still locked; renderCells then leaves the last
     * open level of this stage without a medal.
     */
    private static boolean canMarkNext;
    /**
     * Asks load step 36 to run advanceStage, which picks the stage the carousel animates toward.
     */
    private static boolean pendingAdvance;
    /**
     * Set by unlockNextWorld when a new stage opens; advanceStage consumes it and moves the stage
     * carousel one stage forward.
     */
    public static boolean stageComplete;
    /**
     * Set by finishRound when the played level opened the next one; the level carousels then start
     * their jump from the played level instead of level 1.
     */
    private static boolean countIncreased;
    private static boolean confirmPressed;
    private static boolean backPressed;
    private static boolean menuPressed;
    /**
     * Raised for one frame when animTimer runs out; update turns it into a reel jump and sets
     * moveInProgress, which stays true until the reels stop animating.
     */
    private static boolean timerExpired;
    private static boolean moveInProgress;
    public static boolean exitRequested;
    private static boolean unlockAllRequested;
    private static boolean fillRowRequested;
    private static boolean levelChosen;
    /**
     * Whether the cell finishRound just marked was 0 beforehand; only written when no fill request
     * is pending.
     */
    public static boolean lastCellWasEmpty = false;
    /**
     * Target of the next reel jump: a 1-based stage in state 1, a 1-based level in state 2; -1
     * from prepareNextMove means no jump.
     */
    private static int nextStage;
    /**
     * When true, the next update dismisses the current message once and clears it.
     */
    private static boolean needsRefresh = false;
    /**
     * Tells update to rebuild the soft keys as soon as the carousels are idle or the screen is
     * busy, so the keys match the new situation.
     */
    private static boolean redrawPending;
    private static boolean cursorVisible;
    /**
     * Countdown in deltaTime units before the pending reel jump starts: 500 after a stage change,
     * 250 for a level move, 0 for none.
     */
    private static int animTimer;

    public static void requestStart() {
        startRequested = true;
    }

    public static boolean isLevelChosen() {
        return levelChosen;
    }

    public static void clearLevelChosen() {
        levelChosen = false;
    }

    public static int getState() {
        return state;
    }

    public static void resetState() {
        state = 0;
    }

    /**
     * Queues the stage carousel's animated move for the next load step 36.
     */
    public static void requestAdvance() {
        pendingAdvance = true;
    }

    /**
     * True while the carousel or carousels of the current state report animating; in state 0 it
     * stays false.
     */
    private static boolean isAnimating() {
        boolean animating = false;
        if (state == 1) {
            if (stageReel.animating) {
                animating = true;
            }
        } else if (state == 2 && (rowReel.animating || columnReel.animating)) {
            animating = true;
        }
        return animating;
    }

    /**
     * Guards navigation keys: true when a current carousel is in navState 3, or while a delayed
     * jump is counting down, has just expired, or is still moving.
     */
    private static boolean isBusy() {
        boolean busy = false;
        if (state == 1) {
            if (stageReel.navState == 3) {
                busy = true;
            }
        } else if (state == 2 && (rowReel.navState == 3 || columnReel.navState == 3)) {
            busy = true;
        }
        if (!busy && (timerExpired || moveInProgress || animTimer > 0)) {
            busy = true;
        }
        return busy;
    }

    /**
     * Finds the first stage whose stageCleared entry is 0 and returns the index before it; e.g.
     * [1,1,0,...] stops at 2 and returns 1. When no entry is 0, indexFound stays 0 and the result
     * is 8, the last stage; a 0 at index 0 also gives 8.
     */
    public static int findLastClearedStage() {
        int indexFound = 0;
        for (int i = 0; i < 9; i++) {
            if (stageCleared[i] == 0) {
                indexFound = i;
                // Setting i to 9 ends the loop after the first match.
                i = 9;
            }
        }
        if (indexFound == 0) {
            indexFound = 8;
        } else {
            indexFound--;
        }
        return indexFound;
    }

    public static int getCurrentStage() {
        return currentStage;
    }

    public static int getSelectedColumn() {
        return selectedColumn;
    }

    /**
     * Called after a level at currentStage/selectedColumn is played: first checks whether a new
     * stage opens, then, unless a fill request is pending, marks the cell finished and may open
     * the next level.
     */
    public static void finishRound() {
        unlockNextWorld();
        if (!fillRowRequested) {
            if (finishedLevels[currentStage - 1][selectedColumn - 1] == 0) {
                lastCellWasEmpty = true;
            } else {
                lastCellWasEmpty = false;
            }
            finishedLevels[currentStage - 1][selectedColumn - 1] = 1;
            // Opens one more level only when the player finished the last open one; e.g. count 3
            // and column 3 give count 4, while replaying column 2 changes nothing. The < 11 test
            // caps the count at the row length.
            if (unlockedCounts[currentStage - 1] < 11 && selectedColumn == unlockedCounts[currentStage - 1]) {
                unlockedCounts[currentStage - 1]++;
                countIncreased = true;
            }
        }
    }

    /**
     * Opens the first locked stage once the stage before it has all 11 levels open and the level
     * just played is level 11. The test reads the stage before the first locked one, not
     * currentStage, and returns early when every stage is already open.
     */
    public static void unlockNextWorld() {
        int stageIndex = -1;
        for (int s = 0; s < 9; s++) {
            if (stageCleared[s] == 0) {
                stageIndex = s;
                s = 9;
            }
        }
        if (stageIndex == -1) {
            return;
        }
        // Example: stages 1 and 2 open, stage 2 with 11 open levels and level 11 just played: the
        // first 0 is at index 2, so stage 3 opens with one level and stageComplete is set.
        if (unlockedCounts[stageIndex - 1] == 11 && selectedColumn == 11) {
            stageCleared[stageIndex] = 1;
            // A newly opened stage starts with only its first level open.
            unlockedCounts[stageIndex] = 1;
            stageComplete = true;
        }
    }

    /**
     * True only when every one of the 11 cells in the given 0-based row is nonzero.
     */
    public static boolean isRowFull(int stageIndex) {
        for (int c = 0; c < 11; c++) {
            if (finishedLevels[stageIndex][c] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stage names repeat in groups of three: stages 1, 4, 7 use groupLabelA, 2, 5, 8 use
     * groupLabelB, and any other number groupLabelC. Stage 5 becomes "5. " followed by
     * groupLabelB, shown through LevelController.updateMessage.
     */
    private static void updateGroupLabel() {
        currentGroupLabel = null;
        if (currentStage == 1 || currentStage == 4 || currentStage == 7) {
            currentGroupLabel = groupLabelA;
        } else if (currentStage == 2 || currentStage == 5 || currentStage == 8) {
            currentGroupLabel = groupLabelB;
        } else {
            currentGroupLabel = groupLabelC;
        }
        currentGroupLabel = new StringBuffer().append(currentStage).append(". ").append(currentGroupLabel).toString();
        LevelController.updateMessage(currentGroupLabel, false);
    }

    /**
     * Number of loadStep calls needed: 38, one for each offset 0 to 37, or 0 while levelChosen is
     * set.
     */
    public static int getLoadSteps() {
        if (levelChosen) {
            return 0;
        }
        return 38;
    }

    // Loads one part of the screen per call; the part is chosen by stage relative to base.
    public static void loadStep(int base, int stage) {
        // Steps 0 to 22 load images and later steps size panels from them, so the order matters:
        // step 28 reads lockedIcon (9), steps 29 and 33 read headerIcon, cellIcon and footerIcon
        // (17 to 19), and step 30 reads stageTitle (23).
        if (stage == base) {
            // The array is created at step 0 only, so steps 1 to 8 depend on it having run first.
            stageIcons = new FrameImage[9];
            stageIcons[0] = new FrameImage(1376260);
        } else if (stage == base + 1) {
            stageIcons[1] = new FrameImage(1245190);
        } else if (stage == base + 2) {
            stageIcons[2] = new FrameImage(1114127);
        } else if (stage == base + 3) {
            stageIcons[3] = new FrameImage(1114128);
        } else if (stage == base + 4) {
            stageIcons[4] = new FrameImage(1245185);
        } else if (stage == base + 5) {
            stageIcons[5] = new FrameImage(1310735);
        } else if (stage == base + 6) {
            stageIcons[6] = new FrameImage(1310734);
        } else if (stage == base + 7) {
            stageIcons[7] = new FrameImage(1310720);
        } else if (stage == base + 8) {
            stageIcons[8] = new FrameImage(1310738);
        } else if (stage == base + 9) {
            lockedIcon = new FrameImage(1376258);
        } else if (stage == base + 10) {
            filledIcon = new FrameImage(1376262);
        } else if (stage == base + 11) {
            emptyIcon = new FrameImage(1376265);
        } else if (stage == base + 12) {
            cursorIcon = new FrameImage(1179649);
            // The cursor is prepared with setPart and starts on frame 0 before update begins
            // advancing it.
            cursorIcon.setPart(0, -1, false);
            cursorIcon.setFrame(0);
        } else if (stage == base + 13) {
            bronzeMedal = new FrameImage(1703942);
        } else if (stage == base + 14) {
            silverMedal = new FrameImage(1703941);
        } else if (stage == base + 15) {
            goldMedal = new FrameImage(1376264);
        } else if (stage == base + 16) {
            blankIcon = new FrameImage(1114124);
        } else if (stage == base + 17) {
            headerIcon = new FrameImage(1376261);
        } else if (stage == base + 18) {
            cellIcon = new FrameImage(1114123);
        } else if (stage == base + 19) {
            footerIcon = new FrameImage(1310726);
        } else if (stage == base + 20) {
            groupIconA = new FrameImage(1310736);
        } else if (stage == base + 21) {
            groupIconB = new FrameImage(1376267);
        } else if (stage == base + 22) {
            groupIconC = new FrameImage(1245184);
        } else if (stage == base + 23) {
            // All screen texts come from Display.getText here; the label and prompt fields are
            // null before this step and again after release.
            stageTitle = Display.getText(15);
            titleWidth = DCThrillNY.textFont.stringWidth(stageTitle);
            valueLabel = Display.getText(19);
            promptText = Display.getText(22);
            groupLabelA = Display.getText(24);
            groupLabelB = Display.getText(25);
            groupLabelC = Display.getText(26);
            worldLockedMessage = Display.getText(32);
            levelLockedMessage = Display.getText(31);
            // The tutorial panel is built only for a single player with the tutorial flag set, the
            // same test update, paint and handleKey use.
            if (tutorialActive && LevelController.playerCount == 1) {
                tutorialPanel = new Menu();
                tutorialPanel.configure(1, 1, 1);
                tutorialPanel.setStyle(4);
                tutorialPanel.setItem(0, 1, Display.getText(36), null, 0);
                int margin = Menu.getBorderHeight();
                int screenW = Display.width();
                int screenH = Display.height();
                int panelW = screenW - 20;
                int footer = 4;
                int hint = 2;
                // Height left for the panel: screen minus a 4 px footer, top and bottom borders, a
                // 2 px hint gap and one title-font line.
                int available = screenH - footer - (margin << 1) - hint - DCThrillNY.titleFont.getHeight();
                int panelH = tutorialPanel.measureHeight(panelW, available);
                int panelY;
                // If it fits, the panel is centred vertically; e.g. screen 320 and panel 100 give
                // panelY 160 - 50 = 110. Otherwise it is pinned near the top and, if its bottom
                // would pass the limit above the title-font row, lifted by the overflow less 4 and
                // shortened by 4, so its bottom lands exactly on the limit.
                if (panelH < available) {
                    panelY = (screenH >> 1) - (panelH >> 1);
                } else {
                    panelY = 4 + (margin >> 1);
                    int sbBottom = panelY + panelH;
                    int limit = screenH - 2 - DCThrillNY.titleFont.getHeight() - 2;
                    if (sbBottom > limit) {
                        panelY -= sbBottom - limit;
                        panelY += 4;
                        panelH -= 4;
                    }
                }
                tutorialPanel.setBounds(10, panelY, panelW, panelH);
            }
        } else if (stage == base + 24) {
            LevelController.showMessage(promptText, false);
        } else if (stage == base + 25) {
            LevelController.dismissMessage();
        } else if (stage == base + 26) {
            // Builds nine two-line stage cards: a numbered group name as title and, per block of
            // three stages, subtitle text 27, 28 or 29.
            String label = null;
            String subtitle = null;
            int textWidth = 0;
            choiceItems = new Menu[9];
            for (int i = 0; i < choiceItems.length; i++) {
                if (i == 0 || i == 3 || i == 6) {
                    label = groupLabelA;
                } else if (i == 1 || i == 4 || i == 7) {
                    label = groupLabelB;
                } else {
                    label = groupLabelC;
                }
                label = new StringBuffer().append(i + 1).append(". ").append(label).toString();
                if (i < 3) {
                    subtitle = Display.getText(27);
                } else if (i < 6) {
                    subtitle = Display.getText(28);
                } else {
                    subtitle = Display.getText(29);
                }
                choiceItems[i] = new Menu();
                choiceItems[i].configure(1, 2, 3);
                choiceItems[i].setStyle(2);
                choiceItems[i].setItem(0, 1, label, null, 0);
                choiceItems[i].setItem(1, 1, subtitle, null, 0);
                choiceItems[i].setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
                choiceItems[i].setFocus(0);
                // textWidth ends as the widest title (title font) or subtitle (text font), so all
                // nine cards share one width.
                if (i == 0) {
                    textWidth = DCThrillNY.titleFont.stringWidth(label);
                } else if (DCThrillNY.titleFont.stringWidth(label) > textWidth) {
                    textWidth = DCThrillNY.titleFont.stringWidth(label);
                }
                if (DCThrillNY.textFont.stringWidth(subtitle) > textWidth) {
                    textWidth = DCThrillNY.textFont.stringWidth(subtitle);
                }
            }
            // Card width is that text width plus padding on both sides and 8 px; each card then
            // gets the height measureHeight reports for it.
            int panelWidth = textWidth + (2 * choiceItems[0].padding + 8);
            for (int i = 0; i < choiceItems.length; i++) {
                int maxHeight = Display.height();
                int h = choiceItems[i].measureHeight(panelWidth, maxHeight);
                choiceItems[i].layout(panelWidth, h, false);
            }
        } else if (stage == base + 27) {
            Menu hint = new Menu();
            hint.configure(1, 1, 3);
            Menu hintRef = hint;
            Menu hintRef2 = hint;
            hint.setItem(0, 6, null, null, -1);
            if (hintRef2.cellTypes == null) {
                hintRef2.cellTypes = new int[hintRef2.rowCount][];
                hintRef2.cellValues = new int[hintRef2.rowCount][];
                hintRef2.cellTexts = new String[hintRef2.rowCount][];
                hintRef2.cellImages = new Image[hintRef2.rowCount][];
            }
            if (hintRef2.cellIcons == null) {
                hintRef2.cellIcons = new FrameImage[hintRef2.rowCount][];
            }
            hintRef2.cellTypes[0] = null;
            hintRef2.cellValues[0] = null;
            hintRef2.cellTexts[0] = null;
            hintRef2.cellImages[0] = null;
            hintRef.cellIcons[0] = null;
            hint.dispose();
        } else if (stage == base + 28) {
            int pad = Menu.getBorderWidth();
            int margin = Menu.getBorderHeight();
            // The panel is wider than the screen by both borders plus 8 px and starts at x = -pad
            // - 4, so its side borders fall off screen.
            panelWidth = Display.width() + (pad << 1) + 8;
            // Height fits a title line, a text line and a row of progress cells (lockedIcon
            // height) plus 15 px; panelTop leaves a title-font line, 2 px and a border free at the
            // bottom.
            panelHeight = DCThrillNY.titleFont.getHeight() + DCThrillNY.textFont.getHeight() + lockedIcon.getHeight() + 15;
            panelTop = Display.height() - panelHeight - margin - 2 - DCThrillNY.titleFont.getHeight();
            choicePanel = new Menu();
            choicePanel.configure(1, 0, 1);
            choicePanel.setStyle(4);
            choicePanel.setBounds(0 - pad - 4, panelTop - margin, panelWidth, panelHeight + (margin << 1));
        } else if (stage == base + 29) {
            // Both builders need images from steps 17 to 19, and the column titles need text from
            // step 23.
            buildRowItems();
        } else if (stage == base + 30) {
            buildColumnItems();
        } else if (stage == base + 31) {
            int pad = Menu.getBorderWidth();
            int margin = Menu.getBorderHeight();
            rowPanelWidth = Display.width() + (pad << 1) + 8;
            // The level panel holds just a title line and a text line plus 6 px, placed with the
            // same bottom gap as the stage panel.
            rowPanelHeight = DCThrillNY.titleFont.getHeight() + DCThrillNY.textFont.getHeight() + 1;
            rowPanelHeight += 5;
            rowPanelTop = Display.height() - rowPanelHeight - margin - 2 - DCThrillNY.titleFont.getHeight();
            columnPanel = new Menu();
            columnPanel.configure(1, 0, 1);
            columnPanel.setStyle(4);
            columnPanel.setBounds(0 - pad - 4, rowPanelTop - margin, rowPanelWidth, rowPanelHeight + (margin << 1));
        } else if (stage == base + 32) {
            Menu.getBorderHeight();
            int sw = Display.width();
            int sh = Display.height();
            stageReel = new CarouselView();
            // The stage carousel pages one screen width per stage over the nine cards;
            // verticalShift is the distance from screen centre down to panelTop plus the card
            // height plus 9 px.
            stageReel.setup(choiceItems, false, true, true, false, 0, 400, 500, 1000);
            stageReel.holdDelay = 250;
            stageReel.setItemWidth(sw);
            stageReel.spareIndexA = 0;
            stageReel.spareIndexB = 0;
            int marginTop = 5;
            int pH = panelTop + choiceItems[0].height + 4;
            pH += marginTop;
            stageReel.verticalShift = pH - (sh >> 1);
        } else if (stage == base + 33) {
            Display.width();
            rowReel = new CarouselView();
            // Level cells scroll one cellIcon width per step, unlike the stage and title
            // carousels, which move a full screen width.
            rowReel.setup(rowItems, false, false, true, true, 40, 400, 400, 1000);
            rowReel.setItemWidth(cellIcon.getWidth());
            rowReel.spareIndexA = 0;
            rowReel.spareIndexB = 0;
        } else if (stage == base + 34) {
            Menu.getBorderHeight();
            int sw = Display.width();
            int sh = Display.height();
            columnReel = new CarouselView();
            // The title carousel moves together with rowReel, since handleKey and update drive
            // both, one screen width per level; its shift is computed like the stage carousel's
            // but from rowPanelTop.
            columnReel.setup(columnItems, false, false, false, false, 0, 800, 800, 2000);
            columnReel.setItemWidth(sw);
            columnReel.spareIndexA = 0;
            columnReel.spareIndexB = 0;
            int marginTop = 5;
            int pH = rowPanelTop + columnItems[0].height + 4;
            pH += marginTop;
            columnReel.verticalShift = pH - (sh >> 1);
        } else if (stage == base + 35) {
            Menu.getBorderHeight();
            int bottom = 5;
            // labelY, where best scores are drawn, is rowPanelTop plus the title card height and
            // 4, then one title-font line plus 1, then 5 more.
            int pH = rowPanelTop + columnItems[0].height + 4;
            int titleY = pH + DCThrillNY.titleFont.getHeight() + 1;
            labelY = titleY + bottom;
        } else if (stage == base + 36) {
            // Chooses where the carousels start; a requested start opens the stage carousel on
            // stage 1 with no animated move.
            if (startRequested) {
                startRequested = false;
                state = 1;
                stageReel.setIndexOffset(0);
            } else {
                if (state == 0) {
                    state = 1;
                }
                // After a stage opens, the carousel is placed on the stage just finished and
                // advanceStage queues the move to the next one; stageComplete must be read here
                // before advanceStage clears it.
                if (stageComplete) {
                    pendingAdvance = true;
                    state = 1;
                }
                if (state == 1) {
                    if (stageComplete) {
                        stageReel.setIndexOffset(currentStage - 1);
                    }
                    // With no animated move queued, the carousel is placed on nextStage at once.
                    if (!advanceStage()) {
                        stageReel.setIndexOffset(nextStage - 1);
                        return;
                    }
                } else if (state == 2) {
                    stageReel.setIndexOffset(currentStage - 1);
                    // After a new level opened, startGame's prepareNextMove and the timed jump in
                    // update position the level carousels, so they are not set here.
                    if (!countIncreased) {
                        rowReel.setIndexOffset(selectedColumn - 1);
                        columnReel.setIndexOffset(selectedColumn - 1);
                    }
                }
            }
        } else if (stage == base + 37) {
            int baseY = 5;
            // Aligns the side arrows with the card row and records the widest stage icon for
            // paint's culling.
            int halfH = stageReel.sideLeftImage.getHeight() >> 1;
            int marginY = panelTop + baseY + halfH - (Display.height() >> 1);
            stageReel.arrowOffsetY = marginY;
            iconMaxWidth = 0;
            for (int i = 0; i < stageIcons.length; i++) {
                int w = stageIcons[i].getWidth();
                if (w > iconMaxWidth) {
                    iconMaxWidth = w;
                }
            }
        }
    }

    /**
     * Eleven single-cell menus for the level strip: a header cell first, a footer cell last and
     * plain cells between, all laid out at cellIcon width plus padding on both sides and 8 px.
     */
    private static void buildRowItems() {
        rowItems = new Menu[11];
        for (int i = 0; i < rowItems.length; i++) {
            rowItems[i] = new Menu();
            if (i == 0) {
                rowItems[i].configure(1, 1, 6);
                rowItems[i].setIconCell(0, 1, null, headerIcon, 0);
            } else if (i == 10) {
                rowItems[i].configure(1, 1, 2);
                rowItems[i].setIconCell(0, 1, null, footerIcon, 0);
            } else {
                rowItems[i].configure(1, 1, 3);
                rowItems[i].setIconCell(0, 1, null, cellIcon, 0);
            }
        }
        int cellWidth = cellIcon.getWidth();
        int panelWidth = cellWidth + (2 * rowItems[0].padding + 8);
        for (int i = 0; i < rowItems.length; i++) {
            int maxHeight = Display.height();
            int h = rowItems[i].measureHeight(panelWidth, maxHeight);
            rowItems[i].layout(panelWidth, h, false);
        }
    }

    private static void buildColumnItems() {
        String label = null;
        columnItems = new Menu[11];
        for (int i = 0; i < columnItems.length; i++) {
            // Titles read stageTitle, a space, then 1/11 up to 11/11; each card is only as wide as
            // its own title plus padding.
            label = stageTitle + " " + (i + 1) + "/" + 11;
            columnItems[i] = new Menu();
            columnItems[i].configure(1, 1, 1);
            columnItems[i].setStyle(2);
            columnItems[i].setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
            columnItems[i].setItem(0, 1, label, null, 0);
            columnItems[i].setFocus(0);
            int pad = 2 * columnItems[i].padding + 8;
            int panelWidth = DCThrillNY.titleFont.stringWidth(label) + pad;
            int maxHeight = Display.height();
            int h = columnItems[i].measureHeight(panelWidth, maxHeight);
            columnItems[i].layout(panelWidth, h, false);
        }
    }

    /**
     * Frees what loadStep created and nulls the references, so loadStep has to run again before
     * the next paint; the progress tables are kept.
     */
    public static void release() {
        if (stageReel != null) {
            stageReel.release();
            stageReel = null;
        }
        if (rowReel != null) {
            rowReel.release();
            rowReel = null;
        }
        if (columnReel != null) {
            columnReel.release();
            columnReel = null;
        }
        if (choiceItems != null) {
            for (int i = 0; i < choiceItems.length; i++) {
                choiceItems[i].dispose();
                choiceItems[i] = null;
            }
            choiceItems = null;
        }
        if (choicePanel != null) {
            choicePanel.dispose();
            choicePanel = null;
        }
        if (columnPanel != null) {
            columnPanel.dispose();
            columnPanel = null;
        }
        if (rowItems != null) {
            for (int i = 0; i < rowItems.length; i++) {
                rowItems[i].dispose();
                rowItems[i] = null;
            }
            rowItems = null;
        }
        if (columnItems != null) {
            for (int i = 0; i < columnItems.length; i++) {
                columnItems[i].dispose();
                columnItems[i] = null;
            }
            columnItems = null;
        }
        stageTitle = null;
        valueLabel = null;
        promptText = null;
        groupLabelA = null;
        groupLabelB = null;
        groupLabelC = null;
        currentGroupLabel = null;
        worldLockedMessage = null;
        levelLockedMessage = null;
        LevelController.clearMessage();
        if (stageIcons != null) {
            for (int i = 0; i < stageIcons.length; i++) {
                // Unlike the single icons, the stage icon entries are not null-checked one by one,
                // so this expects all nine from steps 0 to 8.
                stageIcons[i].release();
                stageIcons[i] = null;
            }
            stageIcons = null;
        }
        if (lockedIcon != null) {
            lockedIcon.release();
            lockedIcon = null;
        }
        if (filledIcon != null) {
            filledIcon.release();
            filledIcon = null;
        }
        if (emptyIcon != null) {
            emptyIcon.release();
            emptyIcon = null;
        }
        if (cursorIcon != null) {
            cursorIcon.release();
            cursorIcon = null;
        }
        if (bronzeMedal != null) {
            bronzeMedal.release();
            bronzeMedal = null;
        }
        if (silverMedal != null) {
            silverMedal.release();
            silverMedal = null;
        }
        if (goldMedal != null) {
            goldMedal.release();
            goldMedal = null;
        }
        if (blankIcon != null) {
            blankIcon.release();
            blankIcon = null;
        }
        if (headerIcon != null) {
            headerIcon.release();
            headerIcon = null;
        }
        if (cellIcon != null) {
            cellIcon.release();
            cellIcon = null;
        }
        if (footerIcon != null) {
            footerIcon.release();
            footerIcon = null;
        }
        if (groupIconA != null) {
            groupIconA.release();
            groupIconA = null;
        }
        if (groupIconB != null) {
            groupIconB.release();
            groupIconB = null;
        }
        if (groupIconC != null) {
            groupIconC.release();
            groupIconC = null;
        }
    }

    /**
     * Decides the stage carousel's move when pendingAdvance is set. Returns true with animTimer
     * 500 when a move from currentStage to nextStage is queued; otherwise returns false, leaving
     * nextStage as the stage to jump to directly.
     */
    private static boolean advanceStage() {
        boolean done = true;
        if (pendingAdvance) {
            pendingAdvance = false;
            nextStage = 1;
            // A stage just opened: move one stage on from the one finished.
            if (stageComplete) {
                stageComplete = false;
                nextStage = currentStage + 1;
                animTimer = 500;
                done = true;
                return done;
            }
            // Before the game is finished, animate from stage 1 to the highest open stage; e.g.
            // stages 1 to 3 open give nextStage 3. Setting s to 0 ends the loop after the first
            // hit.
            if (!LevelController.finished) {
                currentStage = 1;
                for (int s = 8; s >= 0; s--) {
                    if (stageCleared[s] == 1) {
                        nextStage = s + 1;
                        s = 0;
                    }
                }
            } else if (stageCleared[currentStage - 1] == 1) {
                nextStage = currentStage;
                currentStage = 1;
            }
            // Nothing to travel, since the target is stage 1, so no timer is started.
            if (nextStage == 1) {
                currentStage = 1;
                animTimer = 0;
                done = false;
                return done;
            }
            animTimer = 500;
        } else {
            // Without a pending advance the carousel simply stays on currentStage.
            nextStage = currentStage;
            done = false;
            return done;
        }
        return done;
    }

    /**
     * Picks the level the level carousels travel to. After a new level opened, the target is the
     * level after the played one. Otherwise the target is the last open level when the next stage
     * is still locked, or, for stage 9, while the game is unfinished or some level is still
     * closed. A target of -1 or level 1 returns false and leaves animTimer 0.
     */
    private static boolean prepareNextMove() {
        boolean needsAnim = true;
        nextStage = -1;
        int stageIdx = currentStage - 1;
        if (countIncreased) {
            rowReel.setIndexOffset(selectedColumn - 1);
            nextStage = selectedColumn + 1;
        } else if (stageIdx < 8 ? stageCleared[stageIdx + 1] == 0 : stageIdx == 8 && !LevelController.finished || stageIdx != 8 || unlockedCounts[stageIdx] < 11) {
            nextStage = unlockedCounts[stageIdx];
        }
        // E.g. five open levels in a stage whose next stage is locked give nextStage 5 and a 250
        // wait, after which update jumps the reels from level 1 to level 5.
        if (nextStage != -1 && nextStage != 1) {
            animTimer = 250;
        } else {
            animTimer = 0;
            needsAnim = false;
        }
        return needsAnim;
    }

    /**
     * Called when the picker is entered again: moves state 0 to 1, or in state 2 refreshes the
     * stage name and, after a level opened, queues the move to it; then clears input and timing
     * flags so stale presses are dropped.
     */
    public static void startGame() {
        if (state == 0) {
            state = 1;
        } else if (state == 2) {
            updateGroupLabel();
            if (countIncreased) {
                prepareNextMove();
            }
        }
        timerExpired = false;
        moveInProgress = false;
        confirmPressed = false;
        backPressed = false;
        needsRefresh = true;
        levelChosen = false;
        redrawPending = true;
    }

    /**
     * Soft key layout: the tutorial shows only key 1. During a countdown or move there is only key
     * 14, which handleKey treats as finishing the move at once. When the screen is busy in another
     * way there are no keys. When idle there is key 5, plus key 0 unless a carousel is still
     * animating.
     */
    public static void updateSoftKeys() {
        Display.clearSoftKeys();
        if (tutorialActive && LevelController.playerCount == 1 && state == 1) {
            Display.setSoftKey(1, 0);
            return;
        }
        if (state == 1) {
            if (animTimer > 0 || timerExpired || moveInProgress) {
                Display.setSoftKey(14, 0);
            } else if (animTimer > 0 || isBusy()) {
            } else {
                Display.setSoftKey(5, 0);
                if (isAnimating()) {
                    return;
                }
                Display.setSoftKey(0, 0);
            }
        } else if (state == 2) {
            if (animTimer > 0 || timerExpired || moveInProgress) {
                Display.setSoftKey(14, 0);
            } else if (animTimer > 0 || isBusy()) {
            } else {
                Display.setSoftKey(5, 0);
                if (isAnimating()) {
                    return;
                }
                Display.setSoftKey(0, 0);
            }
        }
    }

    /**
     * Runs one frame. Input flags set by handleKey are handled first and may end the frame early
     * with a result code: 6 after a level is confirmed, 7 or -3 on back from the stage carousel, 8
     * after a fill request. Otherwise the countdown, reel jumps, carousels and cursor advance and
     * -1 is returned.
     */
    public static int update(int deltaTime) {
        // Soft keys are rebuilt only when the carousels are not animating or the screen is busy;
        // otherwise redrawPending waits for a later frame.
        if (redrawPending && (isBusy() || !isAnimating())) {
            updateSoftKeys();
            redrawPending = false;
        }
        if (needsRefresh) {
            needsRefresh = false;
            LevelController.dismissMessage();
        }
        if (tutorialActive && LevelController.playerCount == 1) {
            if (menuPressed) {
                menuPressed = false;
                tutorialActive = false;
                redrawPending = true;
            }
        } else if (state == 1) {
            if (confirmPressed) {
                confirmPressed = false;
                // Confirming a stage whose stageCleared entry is 0 shows the locked popup; an open
                // one resets both level carousels to level 1, queues the move to the target level
                // and switches to state 2.
                boolean stageLocked = stageCleared[currentStage - 1] == 0;
                if (stageLocked) {
                    LevelController.showPopup(worldLockedMessage);
                    LevelController.exitPending = true;
                } else {
                    redrawPending = true;
                    prepareNextMove();
                    rowReel.setIndexOffset(0);
                    columnReel.setIndexOffset(0);
                    updateGroupLabel();
                    // canMarkNext is true only when a following stage exists and is still locked;
                    // stage 9 has none.
                    if (currentStage < 9) {
                        if (stageCleared[currentStage] == 0) {
                            canMarkNext = true;
                        } else {
                            canMarkNext = false;
                        }
                    } else {
                        canMarkNext = false;
                    }
                    state = 2;
                }
            } else if (backPressed) {
                backPressed = false;
                // Back leaves the picker: -3 while MainScreen.sessionActive is set, otherwise
                // progress is saved and 7 is returned.
                if (MainScreen.sessionActive) {
                    return -3;
                }
                LevelController.saveProgress();
                return 7;
            } else if (unlockAllRequested) {
                // Opens and finishes everything: all stages and all 11 levels of each, best scores
                // of 0 raised to 100, and every unlockedFlags entry but the last set to 2, then
                // returns 8.
                unlockAllRequested = false;
                for (int i = 0; i < 9; i++) {
                    stageCleared[i] = 1;
                }
                for (int i = 0; i < 9; i++) {
                    unlockedCounts[i] = 11;
                }
                for (int i = 0; i < 9; i++) {
                    for (int p = 0; p < 11; p++) {
                        finishedLevels[i][p] = 1;
                        if (LevelController.bestScores[i][p] == 0) {
                            LevelController.bestScores[i][p] = 100;
                        }
                    }
                }
                for (int i = 0; i < GameController.unlockedFlags.length - 1; i++) {
                    GameController.unlockedFlags[i] = 2;
                }
                LevelController.finished = true;
                LevelController.lastRow = 8;
                return 8;
            }
        } else if (state == 2) {
            if (confirmPressed) {
                confirmPressed = false;
                // A level whose number exceeds the open count shows the locked popup; otherwise
                // its 0-based row and column go to LevelController and 6 is returned.
                boolean columnLocked = unlockedCounts[currentStage - 1] < selectedColumn;
                if (columnLocked) {
                    LevelController.showPopup(levelLockedMessage);
                    LevelController.exitPending = true;
                } else {
                    levelChosen = true;
                    LevelController.selRow = currentStage - 1;
                    LevelController.selCol = selectedColumn - 1;
                    return 6;
                }
            } else if (backPressed) {
                // Back from the level carousels stops their scrolling, restores the prompt and
                // returns to the stage carousel.
                backPressed = false;
                if (state == 1) {
                    stageReel.resetScrollState();
                } else if (state == 2) {
                    rowReel.resetScrollState();
                    columnReel.resetScrollState();
                }
                LevelController.updateMessage(promptText, false);
                state = 1;
            } else if (fillRowRequested) {
                // Opens levels up to the one after the selected one, capped at 11, and finishes
                // every level up to and including the selected one; e.g. column 4 with 2 open
                // gives 5 open and cells 0 to 3 finished, with best scores of 0 becoming 100.
                if (unlockedCounts[currentStage - 1] < selectedColumn + 1) {
                    if (selectedColumn == 11) {
                        unlockedCounts[currentStage - 1] = selectedColumn;
                    } else {
                        unlockedCounts[currentStage - 1] = selectedColumn + 1;
                    }
                }
                for (int i = 0; i < selectedColumn; i++) {
                    finishedLevels[currentStage - 1][i] = 1;
                    if (LevelController.bestScores[currentStage - 1][i] == 0) {
                        LevelController.bestScores[currentStage - 1][i] = 100;
                    }
                }
                if (selectedColumn == 11) {
                    finishedLevels[currentStage - 1][10] = 1;
                }
                LevelController.refreshUnlocks();
                fillRowRequested = false;
                return 8;
            }
        }
        if (tutorialActive && LevelController.playerCount == 1) {
            tutorialPanel.update(deltaTime);
        }
        // Countdown: once animTimer reaches 0 it is clamped there and timerExpired is raised,
        // which the next block handles in this same frame.
        if (!timerExpired && animTimer > 0) {
            animTimer -= deltaTime;
            if (animTimer <= 0) {
                animTimer = 0;
                timerExpired = true;
            }
        }
        if (timerExpired) {
            timerExpired = false;
            moveInProgress = true;
            redrawPending = true;
            // The stage carousel travels from currentStage to nextStage; the level carousels start
            // at level 1, or at the played level after one was opened, which also clears
            // countIncreased.
            if (state == 1) {
                stageReel.jumpTo(currentStage, nextStage);
            } else if (state == 2) {
                int startIdx = 1;
                if (countIncreased) {
                    countIncreased = false;
                    startIdx = selectedColumn;
                }
                rowReel.jumpTo(startIdx, nextStage);
                columnReel.jumpTo(startIdx, nextStage);
            }
        }
        // moveInProgress ends on the first frame the carousels stop, which also queues a soft key
        // refresh.
        if (moveInProgress && !isAnimating()) {
            moveInProgress = false;
            redrawPending = true;
        }
        GameController.advanceTime(deltaTime);
        if (state == 1) {
            stageReel.update(deltaTime);
            // currentStage mirrors the carousel on every frame, so it changes as the player
            // scrolls, not only on confirm.
            currentStage = stageReel.selectedIndex;
        } else if (state == 2) {
            rowReel.update(deltaTime);
            columnReel.update(deltaTime);
            selectedColumn = rowReel.selectedIndex;
            // The cursor hides while the level reels move and reappears, restarting at frame 0,
            // once they stop.
            if (isAnimating() && cursorVisible) {
                cursorVisible = false;
            }
            if (!isAnimating()) {
                if (cursorVisible && animTimer > 0) {
                    cursorVisible = false;
                } else if (!cursorVisible) {
                    cursorVisible = true;
                    cursorIcon.setFrame(0);
                }
            }
            if (cursorVisible) {
                cursorIcon.advance(deltaTime);
            }
        }
        LevelController.tickMessage(deltaTime);
        return -1;
    }

    /**
     * Nothing is drawn while an unlock-all or fill request waits for update.
     */
    public static void paint(Graphics g) {
        if (!unlockAllRequested && !fillRowRequested) {
            if (state == 1) {
                GameController.paintView(g);
                choicePanel.paint(g);
                Graphics iconGfx = g;
                int screenWidth = Display.width();
                int centerX = Display.width() >> 1;
                CarouselView carouselRef = stageReel;
                // Stage icons sit one screen width apart, starting from screen centre shifted by
                // the drag; e.g. width 240 and drag -240 put icon 0 at -120 (skipped) and icon 1
                // at 120. Icons more than half the widest icon beyond either edge are skipped.
                int baseX = centerX + carouselRef.dragOffset;
                int iconY = panelTop - Menu.getBorderHeight();
                int drawX = baseX;
                int stageCount = stageIcons.length;
                for (int i = 0; i < stageCount; i++) {
                    if (i > 0) {
                        drawX += screenWidth;
                    }
                    int halfWidth = iconMaxWidth >> 1;
                    if (drawX > -halfWidth && drawX < screenWidth + (iconMaxWidth >> 1)) {
                        stageIcons[i].draw(iconGfx, drawX, iconY);
                    }
                }
                Graphics cellGfx = g;
                int w = Display.width();
                int h = Display.height();
                int cellW = lockedIcon.getWidth();
                int cellH = lockedIcon.getHeight();
                // Each stage's progress row is 11 cells with 4 px gaps (10 gaps, 40 px), centred,
                // then shifted by the drag and by one screen width per stage so it scrolls with
                // its card.
                int startX = (w >> 1) - ((cellW * 11 + 40) >> 1);
                startX += stageReel.dragOffset;
                int startY = h - 2 - DCThrillNY.titleFont.getHeight() - cellH - Menu.getBorderHeight();
                startY -= 5;
                // Only the first stage, in order, whose row holds an unfinished cell draws its
                // last open level with lockedIcon; after it s drops to 0 and later rows skip the
                // check.
                int prevComplete = 0;
                int s = 1;
                for (int stage = 0; stage < 9; stage++) {
                    if (stage > 0) {
                        startX += w;
                    }
                    int cellX = startX;
                    if (s != 0) {
                        for (int c = 0; c < 11; c++) {
                            if (finishedLevels[stage][c] == 0) {
                                prevComplete = 1;
                                c = 11;
                            }
                        }
                    }
                    // Open levels draw as filledIcon, or lockedIcon as above, and the rest up to
                    // 11 as emptyIcon, each culled like the stage icons.
                    for (int col = 0; col < unlockedCounts[stage]; col++) {
                        int halfCellW = cellW >> 1;
                        if (cellX > -halfCellW && cellX < w + (cellW >> 1)) {
                            boolean isLocked = prevComplete != 0 && col == unlockedCounts[stage] + -1;
                            if (isLocked) {
                                lockedIcon.draw(cellGfx, cellX, startY);
                            } else {
                                filledIcon.draw(cellGfx, cellX, startY);
                            }
                        }
                        cellX += cellW + 4;
                    }
                    for (int col = unlockedCounts[stage]; col < 11; col++) {
                        int halfCellW = cellW >> 1;
                        if (cellX > -halfCellW && cellX < w + (cellW >> 1)) {
                            emptyIcon.draw(cellGfx, cellX, startY);
                        }
                        cellX += cellW + 4;
                    }
                    if (prevComplete != 0) {
                        prevComplete = 0;
                        s = 0;
                    }
                }
                stageReel.paint(g);
                // Side images are hidden while a delayed move is counting down.
                if (animTimer <= 0) {
                    stageReel.paintSideImages(g, false);
                }
            } else if (state == 2) {
                Graphics groupGfx = g;
                CarouselView rr = rowReel;
                // The group image moves at a third of the level reel's drag.
                int drawX = rr.dragOffset / 3;
                int drawY = Display.height() >> 1;
                if (currentStage == 1 || currentStage == 4 || currentStage == 7) {
                    groupIconA.draw(groupGfx, drawX, drawY);
                } else if (currentStage == 2 || currentStage == 5 || currentStage == 8) {
                    groupIconB.draw(groupGfx, drawX, drawY);
                } else {
                    groupIconC.draw(groupGfx, drawX, drawY);
                }
                columnPanel.paint(g);
                rowReel.paint(g);
                columnReel.paint(g);
                Graphics scoreGfx = g;
                int centerX = Display.width();
                int originX = (centerX >> 1) + columnReel.dragOffset;
                int textY = labelY;
                int currentX = originX;
                int col = 0;
                // One best-score line per level, spaced a screen width apart and following
                // columnReel's drag, drawn at labelY only when within half its own width of the
                // screen.
                while (col < 11) {
                    int score = LevelController.bestScores[currentStage - 1][col];
                    // Width of the score digits plus the width of the label and space gives the
                    // full line width used for culling.
                    int scoreWidth = DCThrillNY.textFont.stringWidth(new StringBuffer().append("").append(score).toString());
                    String line = new StringBuffer().append(valueLabel).append(" ").append(score).toString();
                    int textWidth = DCThrillNY.textFont.stringWidth(valueLabel + " ") + scoreWidth;
                    if (col > 0) {
                        currentX += centerX;
                    }
                    int halfTW = textWidth >> 1;
                    if (currentX > -halfTW && currentX < centerX + (textWidth >> 1)) {
                        DCThrillNY.textFont.drawText(scoreGfx, line, currentX, textY, 33);
                    }
                    col++;
                }
                renderCells(g);
                if (animTimer <= 0) {
                    rowReel.paintSideImages(g, false);
                }
            }
            LevelController.paintMessage(g);
            if (tutorialActive && LevelController.playerCount == 1 && state == 1) {
                tutorialPanel.paint(g);
            }
        }
    }

    /**
     * Draws the level strip: cells one cellIcon width apart from centre plus rowReel's drag, blank
     * for closed levels, and for open ones an image picked by LevelController.cellStars:
     * bronzeMedal below 3, silverMedal for 3 or 4, goldMedal for 5 and up. The cursor is drawn
     * last at screen centre.
     */
    private static void renderCells(Graphics g) {
        int centerX = Display.width();
        int centerY = Display.height();
        int filledW = cellIcon.getWidth();
        int currentRowIdx = currentStage - 1;
        int baseX = (Display.width() >> 1) + rowReel.dragOffset;
        int currentY = Display.height() >> 1;
        for (int col = 0; col < rowReel.itemCount; col++) {
            if (col > 0) {
                baseX += filledW;
            }
            int halfFW = filledW >> 1;
            if (baseX > -halfFW && baseX < centerX + (filledW >> 1)) {
                // A cell is blank when its 1-based level col + 1 is above the open count; e.g. 4
                // open levels leave indices 4 to 10 blank.
                boolean isBlank = unlockedCounts[currentStage - 1] < col + 1;
                if (isBlank) {
                    blankIcon.draw(g, baseX, currentY);
                } else {
                    int totalStages = 9;
                    int stageIdx = currentRowIdx;
                    boolean cellFilled = true;
                    // Until the game is finished, the last open level gets no medal in stage 9, or
                    // in any stage whose next stage is still locked (canMarkNext).
                    if (!LevelController.finished) {
                        if (currentStage == totalStages) {
                            if (col == unlockedCounts[stageIdx] + -1) {
                                cellFilled = false;
                            }
                        } else if (canMarkNext && col == unlockedCounts[stageIdx] + -1) {
                            cellFilled = false;
                        }
                    }
                    if (cellFilled) {
                        int score = LevelController.cellStars(currentRowIdx, col);
                        if (score < 3) {
                            bronzeMedal.draw(g, baseX, currentY);
                        } else if (score < 5) {
                            silverMedal.draw(g, baseX, currentY);
                        } else {
                            goldMedal.draw(g, baseX, currentY);
                        }
                    }
                }
            }
        }
        if (cursorVisible) {
            cursorIcon.draw(g, centerX >> 1, centerY >> 1);
        }
    }

    /**
     * Only sets flags or forwards keys to the carousels; update acts on the flags. Action 3
     * carries soft key codes matching updateSoftKeys, action 0 key presses read through
     * Display.getAction, and action 1 goes to the carousels unchanged.
     */
    public static void handleKey(int keyCode, int action) {
        int mapped = Display.getAction(keyCode);
        if (action == 3) {
            // Soft key 0 confirms, but not while a carousel animates.
            if (keyCode == 0) {
                if (!isAnimating()) {
                    confirmPressed = true;
                    return;
                }
            } else if (keyCode == 5) {
                backPressed = true;
                return;
            } else if (keyCode == 1) {
                menuPressed = true;
                return;
            } else if (keyCode == 14) {
                if (state == 1) {
                    stageReel.resetScrollState();
                    stageReel.setIndexOffset(nextStage - 1);
                } else if (state == 2) {
                    rowReel.resetScrollState();
                    rowReel.setIndexOffset(nextStage - 1);
                    columnReel.resetScrollState();
                    columnReel.setIndexOffset(nextStage - 1);
                }
                animTimer = 0;
                timerExpired = false;
                moveInProgress = false;
                redrawPending = true;
                return;
            }
        } else if (action == 0) {
            // During the tutorial the panel gets the key, and mapped action 53 with a key status
            // other than -1 closes it.
            if (tutorialActive && LevelController.playerCount == 1) {
                tutorialPanel.handleInput(keyCode, action);
                boolean selectKey = mapped == 53;
                if (selectKey && Display.getKeyStatus() != -1) {
                    menuPressed = true;
                    return;
                }
            } else if (state == 1) {
                boolean selectKey = mapped == 53;
                if (selectKey && Display.getKeyStatus() != -1) {
                    if (!isAnimating()) {
                        confirmPressed = true;
                        return;
                    }
                } else {
                    // Mapped actions 52 and 54 scroll the carousel unless isBusy; keyCode 48 with
                    // LevelController.saveDisabled requests unlock-all.
                    boolean navKey = mapped == 52 || mapped == 54;
                    if (navKey) {
                        if (!isBusy()) {
                            stageReel.handleKey(keyCode, action);
                            updateSoftKeys();
                            redrawPending = true;
                        }
                    } else if (LevelController.saveDisabled && keyCode == 48) {
                        unlockAllRequested = true;
                    }
                }
            } else if (state == 2) {
                boolean selectKey = mapped == 53;
                if (selectKey && Display.getKeyStatus() != -1) {
                    if (!isAnimating()) {
                        confirmPressed = true;
                        return;
                    }
                } else {
                    boolean navKey = mapped == 52 || mapped == 54;
                    if (navKey) {
                        if (!isBusy()) {
                            // Row and title carousels receive the same key so they stay on the
                            // same level.
                            rowReel.handleKey(keyCode, action);
                            columnReel.handleKey(keyCode, action);
                            updateSoftKeys();
                            redrawPending = true;
                        }
                    } else if (LevelController.saveDisabled && keyCode == 48) {
                        fillRowRequested = true;
                    }
                }
            }
        } else if (action == 1) {
            // Action 1 reaches the carousels without the busy check.
            if (state == 1) {
                stageReel.handleKey(keyCode, action);
            } else if (state == 2) {
                rowReel.handleKey(keyCode, action);
                columnReel.handleKey(keyCode, action);
            }
        }
    }

    /**
     * Record order: tutorial flag, currentStage, stageCleared length and entries, unlockedCounts
     * length and entries, row and cell counts, then finishedLevels row by row; readState reads the
     * same order, so both have to change together.
     */
    public static DataReader writeState(DataReader out) {
        // The flag is written only when out.reading is false, straight to out.output, and an
        // IOException there is ignored.
        if (!out.reading) {
            try {
                out.output.writeBoolean(tutorialActive);
            } catch (IOException e) {
            }
        }
        out.writeInt(currentStage);
        int stageCount = stageCleared.length;
        out.writeInt(stageCount);
        for (int i = 0; i < stageCleared.length; i++) {
            out.writeInt(stageCleared[i]);
        }
        stageCount = unlockedCounts.length;
        out.writeInt(stageCount);
        for (int i = 0; i < unlockedCounts.length; i++) {
            out.writeInt(unlockedCounts[i]);
        }
        int stages = finishedLevels.length;
        // The cell count is taken from row 0, so every row is written at that length and at least
        // one row has to exist.
        int cells = finishedLevels[0].length;
        out.writeInt(stages);
        out.writeInt(cells);
        for (int i = 0; i < stages; i++) {
            for (int c = 0; c < cells; c++) {
                out.writeInt(finishedLevels[i][c]);
            }
        }
        return out;
    }

    /**
     * Array sizes come from the stream, so the tables take whatever lengths were saved.
     */
    public static DataReader readState(DataReader in) {
        boolean skip = in.readBoolean();
        tutorialActive = skip;
        currentStage = in.readInt();
        int stageCount = in.readInt();
        stageCleared = new int[stageCount];
        for (int i = 0; i < stageCount; i++) {
            stageCleared[i] = in.readInt();
        }
        stageCount = in.readInt();
        unlockedCounts = new int[stageCount];
        for (int i = 0; i < stageCount; i++) {
            unlockedCounts[i] = in.readInt();
        }
        int stages = in.readInt();
        int cells = in.readInt();
        finishedLevels = new int[stages][cells];
        for (int i = 0; i < stages; i++) {
            for (int c = 0; c < cells; c++) {
                finishedLevels[i][c] = in.readInt();
            }
        }
        return in;
    }

    /**
     * Fresh progress: tutorial on, stage 1 selected, only stage 1 open with only its level 1 open,
     * nothing finished. The reader is not used and null is returned.
     */
    public static DataReader resetProgress(DataReader in) {
        tutorialActive = true;
        currentStage = 1;
        stageCleared = new int[9];
        for (int i = 0; i < stageCleared.length; i++) {
            if (i == 0) {
                stageCleared[i] = 1;
            } else {
                stageCleared[i] = 0;
            }
        }
        unlockedCounts = new int[11];
        for (int i = 0; i < unlockedCounts.length; i++) {
            if (i == 0) {
                unlockedCounts[i] = 1;
            } else {
                unlockedCounts[i] = 0;
            }
        }
        finishedLevels = new int[9][11];
        for (int i = 0; i < finishedLevels.length; i++) {
            for (int c = 0; c < finishedLevels[i].length; c++) {
                finishedLevels[i][c] = 0;
            }
        }
        in = null;
        return in;
    }
}
