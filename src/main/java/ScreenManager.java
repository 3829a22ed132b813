/*
 * Shows the screens outside play as stacked text menus, keeping every Menu object in static fields
 * and picking which one is live from the current screenId. The caller sets screenId, then calls
 * buildScreen three times with page equal to stage, stage+1 and stage+2 to create, fill and lay
 * out the menus, and then calls resetScreen to set the soft keys and clear stale presses. After
 * that, handleKey forwards each key to the active menu and latches ok, up, down and back presses.
 * update consumes one latched press and returns a result code, or returns -1 after advancing the
 * game and the active menu. paint draws the game view first and the active menu over it, so all of
 * these methods share screenId and the menu fields and only make sense for one screen at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager {

    /**
     * Read only when building screen 21, where it chooses which of two texts fills the first row
     * of mainMenu, so it must be set before that pass runs.
     */
    private static boolean hardMode = false;

    /**
     * Scratch argument array for showSummary, which replaces it with a fresh one-element array on
     * every call.
     */
    private static String[] formatArgs = null;

    /**
     * mainMenu is the fallback target of update, paint and handleKey for any screenId not routed
     * to another field, so it must be non-null while such a screen is active.
     */
    private static Menu mainMenu;

    private static Menu secondMenu;

    private static Menu thirdMenu;

    /**
     * firstPage through fourthPage are built together while screenId is 1, and then screens 2, 3,
     * 4 and 5 each show one of them.
     */
    private static Menu firstPage;

    private static Menu secondPage;

    private static Menu thirdPage;

    private static Menu fourthPage;

    /**
     * Created by buildPanel(2) and released only in disposeMenus.
     */
    private static FrameImage rankIcon;

    /**
     * Selects the branch in almost every method. update also changes it itself, from 16 to 17 and
     * from 17 to 18.
     */
    private static int screenId;

    /**
     * Latched presses: handleKey sets them, update clears each one when it acts on it, and
     * resetScreen clears all four so a press made on the previous screen does not fire on the
     * next.
     */
    private static boolean okPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean backPressed;

    public static void setHardMode(boolean isHard) {
        hardMode = isHard;
    }

    public static void setScreenId(int id) {
        screenId = id;
    }

    public static void repaintMenu() {
        // Only mainMenu is refreshed. The null check lets this run before any build or after the
        // menus are disposed.
        if (mainMenu != null) mainMenu.refresh();
    }

    // Built in three passes: create the menus, fill their items, then lay them out.
    public static void buildScreen(int stage, int page) {
        // The pass is chosen by page minus stage: 0 creates the menus, 1 fills them and 2 lays
        // them out, and any other difference does nothing. Later passes dereference the menus made
        // in pass 0, so the three calls must run in order with the same screenId.
        if (page == stage) {
            // Screen 15 allocates only thirdMenu, and screen 8 only secondMenu. Every screenId not
            // listed gets a new mainMenu, including screens 6, 7, 11, 12, 14, 19 and 20.
            if (screenId == 1) {
                firstPage = new Menu();
                secondPage = new Menu();
                thirdPage = new Menu();
                fourthPage = new Menu();
            } else if (screenId == 8) {
                secondMenu = new Menu();
            } else if (screenId == 16) {
                mainMenu = new Menu();
                secondMenu = new Menu();
                thirdMenu = new Menu();
            } else if (screenId == 15) {
                thirdMenu = new Menu();
            } else if (screenId == 21) {
                mainMenu = new Menu();
                secondMenu = new Menu();
                thirdMenu = new Menu();
            } else {
                mainMenu = new Menu();
            }
            // The four pages share one setup, one row with style 5, and differ only in their title
            // text.
            if (screenId == 1) {
                firstPage.configure(1, 1, 1);
                firstPage.setTitle(Display.getText(65556), (Image) null, 1);
                firstPage.setStyle(5);
                secondPage.configure(1, 1, 1);
                secondPage.setTitle(Display.getText(131073), (Image) null, 1);
                secondPage.setStyle(5);
                thirdPage.configure(1, 1, 1);
                thirdPage.setTitle(Display.getText(65558), (Image) null, 1);
                thirdPage.setStyle(5);
                fourthPage.configure(1, 1, 1);
                fourthPage.setTitle(Display.getText(131074), (Image) null, 1);
                fourthPage.setStyle(5);
            }
            if (screenId == 6) {
                mainMenu.configure(1, 9, 1);
                mainMenu.setTitle(Display.getText(6), (Image) null, 1);
                mainMenu.setStyle(5);
            } else if (screenId == 7) {
                mainMenu.configure(1, 1, 0);
                mainMenu.setTitle(Display.getText(40), (Image) null, 1);
                mainMenu.setStyle(5);
            } else if (screenId == 14 || screenId == 65538) {
                // One row per player, so pass 1 can write a ranked line for each player.
                mainMenu.configure(1, LevelController.playerCount, 1);
                mainMenu.setTitle(Display.getText(7), (Image) null, 1);
                mainMenu.setStyle(5);
            } else if (screenId == 15) {
                // Screen 15 gets a two-row menu with no title and style 4, which pass 1 fills with
                // two texts and focuses on row 0.
                thirdMenu.configure(1, 2, 1);
                thirdMenu.setStyle(4);
            } else if (screenId == 16) {
                // All three menus get four rows. addNextAvailable later fills rows 0 to 2 of each
                // with an icon, a name and a text.
                mainMenu.configure(1, 4, 1);
                mainMenu.setTitle(Display.getText(131080), (Image) null, 1);
                mainMenu.setStyle(5);
                secondMenu.configure(1, 4, 1);
                secondMenu.setTitle(Display.getText(131080), (Image) null, 1);
                secondMenu.setStyle(5);
                thirdMenu.configure(1, 4, 1);
                thirdMenu.setTitle(Display.getText(131080), (Image) null, 1);
                thirdMenu.setStyle(5);
            } else if (screenId == 19 || screenId == 20) {
                mainMenu.configure(1, 1, 1);
                mainMenu.setStyle(4);
            } else if (screenId == 8) {
                secondMenu.configure(1, 1, 1);
                secondMenu.setTitle(Display.getText(131126), (Image) null, 1);
                secondMenu.setStyle(5);
            } else if (screenId == 11 || screenId == 12) {
                mainMenu.configure(1, 1, 0);
                mainMenu.setTitle(Display.getText(42), (Image) null, 1);
                mainMenu.setStyle(5);
            } else if (screenId == 21) {
                mainMenu.configure(1, 2, 0);
                mainMenu.setTitle(Display.getText(196623), (Image) null, 1);
                mainMenu.setStyle(5);
                secondMenu.configure(1, 1, 1);
                secondMenu.setTitle(Display.getText(131126), (Image) null, 1);
                secondMenu.setStyle(5);
                thirdMenu.configure(1, 1, 1);
                thirdMenu.setTitle(Display.getText(131126), (Image) null, 1);
                thirdMenu.setStyle(5);
            }
        } else if (page == stage + 1) {
            // Holds the single text chosen for screens 19, 20 and 21.
            String rowColStr = null;
            String tmp = "";
            if (screenId == 1) {
                firstPage.setItem(0, 1, Display.getText(65557), (Image[]) null, 0);
                firstPage.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
                secondPage.setItem(0, 1, Display.getText(131076), (Image[]) null, 0);
                secondPage.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
                thirdPage.setItem(0, 1, Display.getText(131072), (Image[]) null, 0);
                thirdPage.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
                fourthPage.setItem(0, 1, Display.getText(131075), (Image[]) null, 0);
                fourthPage.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
            } else if (screenId == 6) {
                int best = 0;
                int bestR = 0, bestC = 0;
                int total = LevelController.totalScore();
                // Nine rows in total follow. The "\\n" literal appends a backslash and the letter
                // n, not a newline character, and is passed to the menu unchanged.
                mainMenu.setItem(0, 1, new StringBuffer().append(Display.format(Display.getText(65547), new String[] {total + ""})).append("\\n").toString(), (Image[]) null, 0);
                // rideTime is split from milliseconds into hours, minutes and seconds. For
                // example, 3725000 gives sec 3725, h 1, m (3725-3600)/60 = 2 and s 3725-3600-120 =
                // 5.
                int sec = GameController.rideTime / 1000;
                int h = sec / 3600;
                int m = (sec - h * 3600) / 60;
                int s = sec - h * 3600 - m * 60;
                mainMenu.setItem(1, 1, new StringBuffer().append(Display.format(Display.getText(65546), new String[] {h + "", m + "", s + ""})).append("\\n").toString(), (Image[]) null, 0);
                int completion = 0;
                for (int i = 0; i < 9; i++) completion += LevelController.rowStars(i);
                // Integer division truncates. For example, a star total of 99 over the nine rows
                // gives 9900/495 = 20.
                int difficultyPercent = completion * 100 / 495;
                mainMenu.setItem(2, 1, new StringBuffer().append(Display.format(Display.getText(65549), new String[] {difficultyPercent + ""})).append("\\n").toString(), (Image[]) null, 0);
                boolean found = false;
                // Row-major scan for the largest play count. The strict comparison keeps the first
                // cell on ties, and found stays false when no count is above zero.
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 11; c++) {
                        if (LevelController.playCounts[r][c] > best) {
                            best = LevelController.playCounts[r][c];
                            bestR = r; bestC = c;
                            found = true;
                        }
                    }
                }
                if (found) {
                    String levelTitle = LevelController.levelTitleFor(bestR, bestC);
                    mainMenu.setItem(3, 1, new StringBuffer().append(Display.format(Display.getText(65550), new String[] {levelTitle})).append("\\n").toString(), (Image[]) null, 0);
                } else {
                    // With no cell played, row 3 is still set, with null text, so the later rows
                    // keep their indices.
                    mainMenu.setItem(3, 1, (String) null, (Image[]) null, 0);
                }
                mainMenu.setItem(4, 1, Display.format(Display.getText(65551), new String[] {GameController.scoreGained + ""}), (Image[]) null, 0);
                // Shifting right by 12 divides by 4096 and rounds toward negative infinity. For
                // example, 81920 gives 20.
                mainMenu.setItem(5, 1, Display.format(Display.getText(65552), new String[] {(GameController.distanceTravelled >> 12) + ""}), (Image[]) null, 0);
                // Multiplication binds tighter than the shift, so this is (30*recordSpeed)>>12.
                // For example, 8192 gives 245760>>12 = 60.
                mainMenu.setItem(6, 1, Display.format(Display.getText(65553), new String[] {Integer.toString(30 * GameController.recordSpeed >> 12)}), null, 0);
                // The halved airtime is shown as whole.two-digit, with a 0 padded in when the
                // remainder is below 10. For example, 410 halves to 205 and prints as 2.05.
                mainMenu.setItem(7, 1, Display.format(Display.getText(65554), new String[] {(GameController.recordAirtime >> 1) / 100 + "." + ((GameController.recordAirtime >> 1) % 100 < 10 ? "0" : "") + (GameController.recordAirtime >> 1) % 100}), null, 0);
                // The same two-decimal format applied to (100*recordJump)>>12. For example, 6144
                // gives 150, which prints as 1.50.
                mainMenu.setItem(8, 1, Display.format(Display.getText(65555), new String[] {(100 * GameController.recordJump >> 12) / 100 + "." + ((100 * GameController.recordJump >> 12) % 100 < 10 ? "0" : "") + (100 * GameController.recordJump >> 12) % 100}), null, 0);
            } else if (screenId == 7) {
                mainMenu.setItem(0, 1, Display.getText(41), (Image[]) null, 0);
                mainMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
            } else if (screenId == 11) {
                mainMenu.setItem(0, 1, Display.getText(43), (Image[]) null, 0);
                mainMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
            } else if (screenId == 12) {
                mainMenu.setItem(0, 1, Display.getText(44), (Image[]) null, 0);
                mainMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
            } else if (screenId == 14 || screenId == 65538) {
                // A repeated selection of the highest unused score orders players by descending
                // score. Ties go to the lower index, and each row shows the 1-based player number.
                // For example, scores {30,50,30} give the rows player 2, then player 1, then
                // player 3.
                boolean[] used = new boolean[LevelController.playerCount];
                for (int rank = 0; rank < LevelController.playerCount; rank++) {
                    int maxScore = Integer.MIN_VALUE, owner = 0;
                    for (int p = 0; p != LevelController.playerCount; p++) {
                        if (!used[p] && LevelController.rankScores[p] > maxScore) {
                            maxScore = LevelController.rankScores[p];
                            owner = p;
                        }
                    }
                    // Marking the owner excludes it from later ranks, so each player appears once.
                    used[owner] = true;
                    tmp = Display.format(Display.getText(50), new String[] {(owner + 1) + "", "" + maxScore});
                    mainMenu.setItem(rank, 1, tmp, (Image[]) null, 0);
                }
            } else if (screenId == 15) {
                thirdMenu.setItem(0, 1, Display.getText(13), (Image[]) null, 0);
                thirdMenu.setItem(1, 1, Display.getText(9), (Image[]) null, 0);
                thirdMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
                thirdMenu.setFocus(0);
            } else if (screenId == 16) {
                // Each call consumes the next pending unlock. If secondMenu gets none, both later
                // menus are freed and nulled. If only thirdMenu gets none, just that one is.
                // update then treats a null menu as the end of the 16 to 17 to 18 chain.
                addNextAvailable(mainMenu);
                if (!addNextAvailable(secondMenu)) {
                    secondMenu.dispose();
                    secondMenu = null;
                    thirdMenu.dispose();
                    thirdMenu = null;
                } else if (!addNextAvailable(thirdMenu)) {
                    thirdMenu.dispose();
                    thirdMenu = null;
                }
            } else if (screenId == 19 || screenId == 20) {
                // Only screens 19 and 20 reach this branch, so one of the two assignments always
                // runs.
                if (screenId == 19) rowColStr = Display.getText(37);
                else if (screenId == 20) rowColStr = Display.getText(38);
                mainMenu.setItem(0, 1, rowColStr, (Image[]) null, 0);
                mainMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
            } else if (screenId == 8) {
                secondMenu.setItem(0, 1, Display.getText(196626), (Image[]) null, 0);
                secondMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
            } else if (screenId == 21) {
                // The first row's text depends on hardMode, and the second row is fixed.
                if (hardMode) rowColStr = Display.getText(131124);
                else rowColStr = Display.getText(131123);
                mainMenu.setItem(0, 1, rowColStr, (Image[]) null, 0);
                mainMenu.setItem(1, 1, Display.getText(196608), (Image[]) null, 0);
                mainMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
                secondMenu.setItem(0, 1, Display.getText(131122), (Image[]) null, 0);
                secondMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
                thirdMenu.setItem(0, 1, Display.getText(196619), (Image[]) null, 0);
                thirdMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
            }
        } else if (page == stage + 2) {
            // dW is the menu border height and dL the screen height. Each height budget below
            // subtracts margins, two borders and at least one title-font line from the screen
            // height.
            int dW = Menu.getBorderHeight();
            int dL = Display.height();
            int nH;
            if (screenId == 1) {
                // For example, with a height of 320, a border of 6 and a title font of 16, the
                // budget is 320-4-12-2-16 = 286.
                nH = dL - 4 - (dW << 1) - 2 - DCThrillNY.titleFont.getHeight();
                firstPage = layoutPanel(firstPage, nH, true);
                secondPage = layoutPanel(secondPage, nH, true);
                thirdPage = layoutPanel(thirdPage, nH, true);
                fourthPage = layoutPanel(fourthPage, nH, true);
            } else if (screenId == 6 || screenId == 7 || screenId == 11 || screenId == 12) {
                nH = dL - 4 - (dW << 1) - 2 - DCThrillNY.titleFont.getHeight();
                mainMenu = layoutPanel(mainMenu, nH, false);
            } else if (screenId == 8) {
                // The title font line is subtracted twice here. With the same numbers, the budget
                // is 320-4-16-4-12-4-16 = 264.
                nH = dL - 4 - DCThrillNY.titleFont.getHeight() - 4 - (dW << 1) - 4 - DCThrillNY.titleFont.getHeight();
                secondMenu = layoutPanel(secondMenu, nH, true);
                // showSummary discards and rebuilds mainMenu, so on screen 8 the summary box is
                // shown as well as secondMenu.
                if (MainScreen.sessionActive) showSummary();
            } else if (screenId == 14 || screenId == 65538 || screenId == 15 || screenId == 16 || screenId == 19 || screenId == 20 || screenId == 21) {
                // With the same numbers, the budget is 320-12-4-16 = 288.
                nH = dL - (dW << 1) - 4 - DCThrillNY.titleFont.getHeight();
                // Screen 15 creates no mainMenu, so only its thirdMenu is laid out.
                if (screenId != 15) mainMenu = layoutPanel(mainMenu, nH, true);
                if (screenId == 15 && thirdMenu != null) thirdMenu = layoutPanel(thirdMenu, nH, true);
                // Menus that pass 1 nulled for lack of unlocks are skipped.
                if (screenId == 16) {
                    if (secondMenu != null) secondMenu = layoutPanel(secondMenu, nH, true);
                    if (thirdMenu != null) thirdMenu = layoutPanel(thirdMenu, nH, true);
                } else if (screenId == 21) {
                    if (secondMenu != null) secondMenu = layoutPanel(secondMenu, nH, true);
                    if (thirdMenu != null) thirdMenu = layoutPanel(thirdMenu, nH, true);
                }
            }
        }
    }

    /**
     * Measures the menu at full width minus 20 and places it at x 10, then builds it. It returns
     * the same menu, or null for null, so callers can reassign the field directly.
     */
    private static Menu layoutPanel(Menu box, int maxH, boolean center) {
        if (box == null) return null;
        int dW = Menu.getBorderHeight();
        int sW = Display.width(), sH = Display.height();
        int nW = sW - 20, nY, nH;
        // If the content fits under maxH, the box is either centred vertically or pinned near the
        // top, just below half a border.
        if ((nH = box.measureHeight(nW, maxH)) < maxH) {
            if (center) nY = (sH >> 1) - (nH >> 1);
            else nY = 4 + (dW >> 1);
        } else {
            // A box that does not fit is centred in the space above the title line. If its bottom
            // passes maxDraw, it is moved up to end there, then pushed down 8 and shortened by 8.
            // For example, with sH 320, title 16 and nH 300, nY is 2, endY 302 and maxDraw 300, so
            // nY becomes 0 and then 8, and nH becomes 292.
            nY = (sH - DCThrillNY.titleFont.getHeight() - nH) >> 1;
            int endY = nY + nH;
            int maxDraw = sH - 2 - DCThrillNY.titleFont.getHeight() - 2;
            if (endY > maxDraw) {
                nY -= endY - maxDraw;
                nY += 8;
                nH -= 8;
            }
        }
        // Bounds are set before build, so build sees the final size.
        box.setBounds(10, nY, nW, nH);
        box.build();
        return box;
    }

    /**
     * Fills a menu with the first unlock whose flag is 1. The flag is set to 2, so the next call
     * moves on to the following unlock. If none is pending, it returns false and leaves the menu
     * untouched.
     */
    private static boolean addNextAvailable(Menu m) {
        int idx = 0;
        boolean found = false;
        for (int i = 0; i < GameController.unlockedFlags.length; i++) {
            if (GameController.unlockedFlags[i] == 1) {
                idx = i;
                // Setting i to the array length ends the loop, so only the lowest matching index
                // is taken.
                i = GameController.unlockedFlags.length;
                found = true;
            }
        }
        if (found) {
            GameController.unlockedFlags[idx] = 2;
            // Row 0 holds an icon, row 1 the name and row 2 the text. Focus goes to row 1.
            m.setIconCell(0, 1, null, new FrameImage(1703943), 0);
            m.setItem(1, 1, Display.getText(LevelController.achievementNameIds[idx]), null, 0);
            m.setFocus(1);
            m.setItem(2, 1, Display.getText(LevelController.achievementTextIds[idx]), null, 0);
            m.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
        }
        return found;
    }

    /**
     * Replaces mainMenu with a one-row box showing the round number, sized to its measured height
     * and centred vertically. Unlike layoutPanel, it does not call build.
     */
    public static void showSummary() {
        String title = null;
        formatArgs = new String[1];
        int dW = Menu.getBorderHeight();
        int sW = Display.width(), sH = Display.height();
        int nW = sW - 20, nH, minH;
        // The old mainMenu is disposed before its reference is overwritten.
        if (mainMenu != null) {
            mainMenu.dispose();
            mainMenu = null;
        }
        mainMenu = new Menu();
        mainMenu.configure(1, 2, 1);
        mainMenu.setTitle(Display.getText(49), (Image) null, 1);
        mainMenu.setStyle(5);
        formatArgs[0] = LevelController.roundNumber + "";
        title = Display.format(Display.getText(51), formatArgs);
        mainMenu.setItem(0, 1, title, (Image[]) null, 0);
        mainMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
        nH = sH - (dW << 1) - 2 - DCThrillNY.titleFont.getHeight();
        minH = mainMenu.measureHeight(nW, nH);
        mainMenu.setBounds(10, (sH >> 1) - (minH >> 1), nW, minH);
    }

    /**
     * Panel types must be used in order: 1 creates a 13-row mainMenu, 2 fills it, 3 positions it,
     * and 0 disposes it. Types 2 and 3 dereference mainMenu without a null check.
     */
    public static void buildPanel(int panelType) {
        if (panelType == 0 && mainMenu != null) {
            mainMenu.dispose();
            mainMenu = null;
        }
        if (panelType == 1) {
            mainMenu = new Menu();
            mainMenu.configure(1, 13, 1);
            mainMenu.setTitle(Display.getText(12), (Image) null, 1);
            mainMenu.setStyle(5);
        }
        if (panelType == 2) {
            String data = null;
            int row = 0;
            // The optional bonus row shifts every later row down by one, which is why a running
            // row counter is used.
            if (!PuzzleGame.lastCellWasEmpty && LevelController.ghostBonus > 0) {
                data = new StringBuffer().append(Display.getText(131078)).append(" ").append(LevelController.ghostBonus).append("\\n").toString();
                mainMenu.setItem(row++, 1, data, (Image[]) null, 0);
            }
            data = new StringBuffer().append(Display.getText(19)).append(" ").append(LevelController.bestScoreCache).toString();
            mainMenu.setItem(row++, 1, data, (Image[]) null, 0);
            // The score shown here includes the bonus.
            data = new StringBuffer().append(Display.getText(131077)).append(" ").append(LevelController.currentScore + LevelController.ghostBonus).toString();
            mainMenu.setItem(row++, 1, data, (Image[]) null, 0);
            data = new StringBuffer().append("\\n").append(Display.getText(18)).toString();
            // Stage and column are 1-based, hence the -1. stars works out to currentScore*5
            // divided by the table entry. For example, 800 against 1000 gives scaled 2000 and
            // stars 4.
            int scaled = (LevelController.currentScore * 2500) / GameTables.difficultyTable[PuzzleGame.getCurrentStage() - 1][PuzzleGame.getSelectedColumn() - 1];
            int stars = scaled / 500;
            // Fewer than 3 stars, 3 to 4 stars, and 5 or more each pick a different icon frame.
            if (stars < 3) rankIcon = new FrameImage(2097164);
            else if (stars < 5) rankIcon = new FrameImage(2097165);
            else rankIcon = new FrameImage(2097163);
            mainMenu.setItem(row++, 1, data, (Image[]) null, 0);
            mainMenu.setIconCell(row++, 1, null, rankIcon, 0);
            // This compares the score without the bonus to the cached best. At most 9 of the 13
            // rows are ever filled.
            if (LevelController.currentScore > LevelController.bestScoreCache) {
                data = Display.getText(17);
                mainMenu.setItem(row++, 1, new StringBuffer().append("\\n").append(data).toString(), (Image[]) null, 0);
            }
            data = Display.format(Display.getText(65553), new String[] {Integer.toString(30 * GameController.rideSpeed >> 12)});
            mainMenu.setItem(row++, 1, new StringBuffer().append("\\n").append(data).toString(), (Image[]) null, 0);
            // The same zero-padded two-decimal format as the record rows in buildScreen, applied
            // to this ride's airtime and jump.
            data = Display.format(Display.getText(65554), new String[] {(GameController.rideAirtime >> 1) / 100 + "." + ((GameController.rideAirtime >> 1) % 100 < 10 ? "0" : "") + (GameController.rideAirtime >> 1) % 100});
            mainMenu.setItem(row++, 1, data, (Image[]) null, 0);
            data = Display.format(Display.getText(65555), new String[] {(100 * GameController.rideJump >> 12) / 100 + "." + (((100 * GameController.rideJump) >> 12) % 100 < 10 ? "0" : "") + ((100 * GameController.rideJump) >> 12) % 100});
            mainMenu.setItem(row, 1, data, (Image[]) null, 0);
            mainMenu.setFonts(DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont);
        }
        if (panelType == 3) {
            int dW = Menu.getBorderHeight();
            int sW = Display.width(), sH = Display.height();
            int nW = sW - 20, nY, nH, minH;
            nH = sH - 4 - (dW << 1) - 2 - DCThrillNY.titleFont.getHeight();
            // Both branches start the box at 4 plus half a border. Only a box taller than the
            // budget is checked against maxDraw, moved up to end there, then pushed down 4 and
            // shortened by 4.
            if ((minH = mainMenu.measureHeight(nW, nH)) < nH) {
                nY = 4 + (dW >> 1);
            } else {
                nY = 4 + (dW >> 1);
                int endY = nY + minH;
                int maxDraw = sH - 2 - DCThrillNY.titleFont.getHeight() - 2;
                if (endY > maxDraw) {
                    nY -= (endY - maxDraw);
                    nY += 4;
                    minH -= 4;
                }
            }
            mainMenu.setBounds(10, nY, nW, minH);
        }
    }

    /**
     * Frees only mainMenu and rankIcon. Both are nulled so repeated calls are harmless.
     */
    public static void disposeMenus() {
        if (mainMenu != null) {
            mainMenu.dispose();
            mainMenu = null;
        }
        if (rankIcon != null) {
            rankIcon.release();
            rankIcon = null;
        }
    }

    /**
     * What gets freed depends on screenId: the four pages for screens 1 to 5, only thirdMenu for
     * 15, and otherwise all three general menus. The shared message is cleared in every case.
     */
    public static void disposeAll() {
        if (screenId == 1 || screenId == 2 || screenId == 3 || screenId == 4 || screenId == 5) {
            if (firstPage != null) {
                firstPage.dispose();
                firstPage = null;
            }
            if (secondPage != null) {
                secondPage.dispose();
                secondPage = null;
            }
            if (thirdPage != null) {
                thirdPage.dispose();
                thirdPage = null;
            }
            if (fourthPage != null) {
                fourthPage.dispose();
                fourthPage = null;
            }
        } else if (screenId == 15) {
            if (thirdMenu != null) {
                thirdMenu.dispose();
                thirdMenu = null;
            }
        } else {
            if (mainMenu != null) {
                mainMenu.dispose();
                mainMenu = null;
            }
            if (secondMenu != null) {
                secondMenu.dispose();
                secondMenu = null;
            }
            if (thirdMenu != null) {
                thirdMenu.dispose();
                thirdMenu = null;
            }
        }
        LevelController.clearMessage();
    }

    /**
     * Clears the latches first, then replaces the soft keys for the new screen. Screens not listed
     * end up with no soft keys.
     */
    public static void resetScreen() {
        okPressed = false;
        upPressed = false;
        downPressed = false;
        backPressed = false;
        Display.clearSoftKeys();
        if (screenId == 2 || screenId == 3 || screenId == 4 || screenId == 5) {
            Display.setSoftKey(5, 0);
        } else if (screenId == 6 || screenId == 22) {
            Display.setSoftKey(5, 0);
        } else if (screenId == 23 || screenId == 24) {
            Display.setSoftKey(2, 0);
            Display.setSoftKey(7, 0);
        } else if (screenId == 9) {
            Display.setSoftKey(1, 0);
            Display.setSoftKey(5, 0);
        } else if (screenId == 10) {
            Display.setSoftKey(2, 0);
            Display.setSoftKey(7, 0);
        } else if (screenId == 13 || screenId == 14 || screenId == 65538) {
            Display.setSoftKey(1, 0);
        } else if (screenId == 15) {
            Display.setSoftKey(2, 0);
            Display.setSoftKey(7, 0);
        } else if (screenId == 7 || screenId == 11 || screenId == 12 || screenId == 16 || screenId == 19 || screenId == 20) {
            Display.setSoftKey(1, 0);
        }
        // Only these screens reset their menu's scroll position on entry, so a previously scrolled
        // page starts again at the top.
        if (screenId == 2) {
            firstPage.resetScroll();
            firstPage.refresh();
        } else if (screenId == 3) {
            secondPage.resetScroll();
            secondPage.refresh();
        } else if (screenId == 4) {
            thirdPage.resetScroll();
            thirdPage.refresh();
        } else if (screenId == 5) {
            fourthPage.resetScroll();
            fourthPage.refresh();
        } else if (screenId == 6) {
            mainMenu.resetScroll();
            mainMenu.refresh();
        } else if (screenId == 22) {
            mainMenu.resetScroll();
            mainMenu.refresh();
        } else if (screenId == 24) {
            secondMenu.resetScroll();
            secondMenu.refresh();
        } else if (screenId == 23) {
            thirdMenu.resetScroll();
            thirdMenu.refresh();
        }
    }

    /**
     * Returns a code as soon as a latched press is consumed, and then the game, the message and
     * the menus do not advance this call. Otherwise it returns -1 after advancing.
     */
    public static int update(int keyCode) {
        if (screenId == 2 || screenId == 3 || screenId == 4 || screenId == 5) {
            if (backPressed) {
                backPressed = false;
                return -3;
            }
        } else if (screenId == 6 || screenId == 22) {
            if (backPressed) {
                backPressed = false;
                return -3;
            }
        } else if (screenId == 7) {
            if (okPressed) {
                okPressed = false;
                return 35;
            }
        } else if (screenId == 11 || screenId == 12) {
            if (okPressed) {
                okPressed = false;
                return -2;
            }
        } else if (screenId == 13) {
            if (okPressed) {
                okPressed = false;
                return 1;
            }
        } else if (screenId == 14 || screenId == 65538) {
            if (okPressed) {
                okPressed = false;
                return -2;
            }
        } else if (screenId == 15) {
            if (upPressed) {
                upPressed = false;
                return 33;
            } else if (downPressed) {
                downPressed = false;
                return 34;
            }
        } else if (screenId == 16) {
            if (okPressed) {
                okPressed = false;
                if (secondMenu == null) return -2;
                // On screens 16 and 17, ok moves on to the next unlock menu instead of returning.
                // Execution then falls through and updates the new screen's menu in this same
                // call.
                screenId = 17;
            }
        } else if (screenId == 17) {
            if (okPressed) {
                okPressed = false;
                if (thirdMenu == null) return -2;
                screenId = 18;
            }
        } else if (screenId == 18) {
            if (okPressed) {
                okPressed = false;
                return -2;
            }
        } else if (screenId == 19 || screenId == 20) {
            if (okPressed) {
                okPressed = false;
                return -2;
            }
        } else if (screenId == 23) {
            if (upPressed) {
                upPressed = false;
                return -259;
            } else if (downPressed) {
                downPressed = false;
                return -3;
            }
        } else if (screenId == 24) {
            if (upPressed) {
                upPressed = false;
                return -265;
            } else if (downPressed) {
                downPressed = false;
                return -3;
            }
        } else if (screenId == 9) {
            if (okPressed) {
                okPressed = false;
                return 11;
            } else if (backPressed) {
                backPressed = false;
                return -3;
            }
        } else if (screenId == 10) {
            if (upPressed) {
                upPressed = false;
                return 22;
            } else if (downPressed) {
                downPressed = false;
                return -3;
            }
        }
        // Runs on every call that was not ended early by a consumed press.
        GameController.advanceTime(keyCode);
        // The message is not advanced on screens 6, 7, 13, 9, 10 or 24.
        if (!(screenId == 6 || screenId == 7 || screenId == 13 || screenId == 9 || screenId == 10 || screenId == 24)) {
            LevelController.tickMessage(keyCode);
        }
        // This screen-to-menu routing (2 to 5 map to the pages, 24, 10 and 17 to secondMenu, and
        // 23, 15 and 18 to thirdMenu) is repeated in paint and handleKey and must stay the same in
        // all three.
        if (screenId == 2) {
            firstPage.update(keyCode);
        } else if (screenId == 3) {
            secondPage.update(keyCode);
        } else if (screenId == 4) {
            thirdPage.update(keyCode);
        } else if (screenId == 5) {
            fourthPage.update(keyCode);
        } else if (screenId == 24) {
            secondMenu.update(keyCode);
        } else if (screenId == 10) {
            secondMenu.update(keyCode);
        } else if (screenId == 17) {
            secondMenu.update(keyCode);
        } else if (screenId == 23 || screenId == 15 || screenId == 18) {
            thirdMenu.update(keyCode);
        } else {
            mainMenu.update(keyCode);
        }
        return -1;
    }

    /**
     * Painting order matters: game view first, then the active menu over it, then the message on
     * top.
     */
    public static void paint(Graphics g) {
        GameController.paintView(g);
        if (screenId == 2) {
            firstPage.paint(g);
        } else if (screenId == 3) {
            secondPage.paint(g);
        } else if (screenId == 4) {
            thirdPage.paint(g);
        } else if (screenId == 5) {
            fourthPage.paint(g);
        } else if (screenId == 24) {
            secondMenu.paint(g);
        } else if (screenId == 10) {
            secondMenu.paint(g);
        } else if (screenId == 17) {
            secondMenu.paint(g);
        } else if (screenId == 23 || screenId == 15 || screenId == 18) {
            thirdMenu.paint(g);
        } else {
            mainMenu.paint(g);
        }
        // This exclusion list omits 24, which update's message list includes, so on screen 24 the
        // message is drawn but not advanced.
        if (!(screenId == 6 || screenId == 7 || screenId == 13 || screenId == 9 || screenId == 10)) {
            LevelController.paintMessage(g);
        }
    }

    /**
     * The key always goes to the active menu first, and only then are the latches set, so menu
     * scrolling and focus run before update sees the press.
     */
    public static void handleKey(int keyCode, int type) {
        if (screenId == 2) {
            firstPage.handleInput(keyCode, type);
        } else if (screenId == 3) {
            secondPage.handleInput(keyCode, type);
        } else if (screenId == 4) {
            thirdPage.handleInput(keyCode, type);
        } else if (screenId == 5) {
            fourthPage.handleInput(keyCode, type);
        } else if (screenId == 24) {
            secondMenu.handleInput(keyCode, type);
        } else if (screenId == 10) {
            secondMenu.handleInput(keyCode, type);
        } else if (screenId == 17) {
            secondMenu.handleInput(keyCode, type);
        } else if (screenId == 23 || screenId == 15 || screenId == 18) {
            thirdMenu.handleInput(keyCode, type);
        } else {
            mainMenu.handleInput(keyCode, type);
        }
        // For event type 3, key codes 1, 2, 7 and 5 latch ok, up, down and back. Code 1 has no
        // return of its own but reaches the block's final return.
        if (type == 3) {
            if (keyCode == 1) okPressed = true;
            if (keyCode == 2) { upPressed = true; return; }
            if (keyCode == 7) { downPressed = true; return; }
            if (keyCode == 5) { backPressed = true; return; }
            return;
        }
        if (type == 0) {
            // For type 0, only action 53 with a key status other than -1 latches anything. Screens
            // 15, 10, 23 and 24 get up, and the listed confirmation screens get ok.
            if (Display.getAction(keyCode) == 53) {
                if (Display.getKeyStatus() != -1) {
                    if (screenId == 15 || screenId == 10 || screenId == 23 || screenId == 24) {
                        upPressed = true;
                        return;
                    }
                    if (screenId == 7 || screenId == 14 || screenId == 65538 || screenId == 13 || screenId == 11 || screenId == 12 || screenId == 16 || screenId == 17 || screenId == 18 || screenId == 19 || screenId == 20 || screenId == 9) {
                        okPressed = true;
                    }
                }
            }
        }
    }
}
