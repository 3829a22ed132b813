/*
 * Runs the level screens of the game. handleKey, tick and paint each branch on screenState, which
 * enterScreen sets. The ride screen (state 19) uses GameController, the puzzle screen uses
 * PuzzleGame and the menu-like states use MenuScreen or ScreenManager. Around the ride, the class
 * shows tutorial tips in a shared popup and runs a two-phase result: first a counting score with a
 * medal, then a confirm that stores best scores, opens the next level and calls saveProgress. All
 * state is static and shared between these entry points. loadResource step 0 of screen 11 must
 * create the popup before showPopup is used, and loadProgress, saveProgress and resetProgress keep
 * the stored record in one fixed field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so values carry over between screens until loadProgress or
 * resetProgress overwrite them.
 */
public final class LevelController {
    static {
        // The returned font is thrown away; the call runs once, when the class is first
        // initialised.
        Font.getFont(0, 0, 8);
    }

    /**
     * Written only by enterScreen. The other methods branch on it: 19 drives the GameController
     * ride, 22 to 25 have their own cases, and the other listed values go to MenuScreen or
     * ScreenManager.
     */
    private static int screenState;
    /**
     * Created once in loadResource for screen 11, step 0, and reused by every showPopup and
     * showTip call.
     */
    private static Menu popup;
    /**
     * While true, handleKey feeds keys to the popup and tick returns early, so the screen
     * underneath does not advance.
     */
    private static boolean popupShown = false;
    /**
     * Tick deltas added up since the last showPopup; dismiss keys are ignored until it passes 100.
     */
    private static int popupTickCount;

    private static Menu titleScreen;
    /**
     * Delta added up on the ride screen. It is reset when a tip is shown or a tutorial press is
     * first seen, so each later tip waits its own delay from that point.
     */
    public static int stateTicks;
    /**
     * Cleared when tutorial message 1 starts and set by the first right press after that; message
     * 2 needs it set.
     */
    public static boolean isTutorial1Shown = false;
    /**
     * Set by the first left press after the right press, or when message 4 starts.
     */
    public static boolean hasSeenTutorial2 = false;
    /**
     * Two-frame icons drawn at the left and right edges during a single-player ride; frame 1 is
     * shown while that side is held.
     */
    private static FrameImage leftIcon, rightIcon;
    /**
     * Saved with progress. resetProgress sets it and confirming a result clears it; the edge icons
     * are only painted while it is true.
     */
    private static boolean gridReady;
    private static int leftPressTicks;
    private static int reviveTicks;
    /**
     * Set by enableCheats. saveProgress then writes nothing, and in single-player actions 50 and
     * 56 end the ride with a fixed score.
     */
    public static boolean saveDisabled = false;
    /**
     * Ends the ride at once. On confirm, currentScore becomes three fifths of the level's
     * difficultyTable value.
     */
    private static boolean savePartialOverride = false;
    /**
     * Like savePartialOverride, but the score becomes the full difficultyTable value.
     */
    private static boolean saveFullOverride = false;
    /**
     * Bit mask of held or pending input: 1 for action 52, 2 for action 54, 4 for action 50, 8 for
     * action 56, 0x10 for confirm, 0x20 for soft key 5 on screen 24 and 0x40 for soft key 9 on the
     * ride. enterScreen clears it, and so does every key event while the popup is up.
     */
    private static int inputFlags;
    /**
     * Indexed by roundNumber - 1, so rounds are limited to four.
     */
    public static int[] rankScores = new int[4];
    /**
     * The per-level tables below are indexed [row][column] over 9 rows of 11 levels, and
     * saveProgress and loadProgress walk them in that same order.
     */
    public static int[][] bestScores = new int[9][11];
    public static int[][] playCounts = new int[9][11];
    public static int[][] bestTopSpeeds = new int[9][11];
    public static int[][] bestAirtimes = new int[9][11];
    public static int[][] crashCounts = new int[9][11];
    /**
     * Which levels are open. resetProgress opens only [0][0], and each confirmed ride can open at
     * most one more.
     */
    private static boolean[][] posUnlocked = new boolean[9][11];
    /**
     * posCount is set to 0 before each unlock scan, and the scan appends at most one entry.
     */
    private static int[] posRow = new int[2];
    private static int posCount;
    public static int ghostBonus;
    /**
     * Captured when a single-player ride ends, counted up on the result display and compared with
     * bestScores on confirm.
     */
    public static int currentScore;
    private static int currentTopSpeed = 0;
    /**
     * The level's best score as it stood before the current result was stored.
     */
    public static int bestScoreCache;
    private static boolean stageUnlocked;
    /**
     * Set when a confirmed ride raises computeTimeTier; entering screen 24 uses it up by showing
     * text 39.
     */
    private static boolean timeTierRaised;
    /**
     * Set when a confirmed ride raises computeScoreTier; while set in mode 1, tick can show tip
     * 10.
     */
    private static boolean scoreTierRaised;
    /**
     * True only while finished is false and PuzzleGame.finishedLevels[8][10] is nonzero.
     */
    public static boolean canContinue = false;
    public static boolean finished = false;
    public static boolean allDone = false;
    /**
     * True only when allDone is false and every one of the 99 levels has five stars.
     */
    public static boolean allPerfect = false;
    /**
     * The single-player end of ride has two phases. The first end sets this and shows the counting
     * score over a replay; the next end clears it and stores the result.
     */
    public static boolean showingResult = false;
    /**
     * Set by confirm while the result shows; tick then treats the ride as ended (state 1).
     */
    private static boolean skipReplay = false;
    public static boolean skipRequested = false;
    public static boolean firstRun = true;
    public static boolean roundAborted = false;
    private static boolean abortMessagePending = false;
    /**
     * Set by startReplay. While true, actions 50 and 56 are ignored and paint hides the result
     * count.
     */
    public static boolean inputLocked = false;
    /**
     * Set by startReplay so the result of a watched replay is not written to the records.
     */
    private static boolean skipSave = false;
    /**
     * Flat level index 11 * selRow + selCol, the same index passed to GameController.saveLevel.
     */
    private static int levelId = 0;
    public static int selCol;
    public static int selRow;
    public static int lastRow;
    public static int playerCount;
    public static int roundNumber;
    private static int nextStage;
    /**
     * Saved as one byte; screen 24 accepts confirm only while it is 0 or less.
     */
    public static int tutorialStep;
    /**
     * One seen-flag per tip index, matching the 16 entries of tutorialTextIds; showTip sets it and
     * saveProgress stores it.
     */
    public static boolean[] gameState = new boolean[16];
    /**
     * Looked up by tip index in showTip, except tip 12, which takes entry 13.
     */
    public static int[] tutorialTextIds = new int[]{52, 53, 54, 65541, 65538, 65539, 65540, 65536, 65537, 65542, 65545, 65543, -2, 65544, -2, -2};
    private static int systemTicks = 0;
    /**
     * Advances only while the result shows; paint uses it to count the score up and caps it at
     * 5000.
     */
    private static int actionTicks = 0;
    public static boolean rightPressed = false;
    public static boolean leftPressed = false;
    public static final int[] achievementNameIds = new int[]{131081, 131087, 131093, 131083, 131089, 131095, 131085, 131091, 131097, 131099, 131101};
    public static final int[] achievementTextIds = new int[]{131082, 131088, 131094, 131084, 131090, 131096, 131086, 131092, 131098, 131100, 131102};
    /**
     * One entry per row; the three texts repeat every three rows.
     */
    private static final int[] worldNameIds = new int[]{24, 25, 26, 24, 25, 26, 24, 25, 26};
    /**
     * While set with the popup up, tick returns -1, and a screen 23 game in state 1 keeps its
     * clock running.
     */
    public static boolean exitPending;
    /**
     * Set by getLoaderSteps and read by loadResource as it runs the loading steps.
     */
    public static int pendingCode;
    /**
     * Message menu. Besides the loading text, paint on screen 24 reads its bottom edge, so a
     * message must exist before that screen is drawn.
     */
    private static Menu loadingScreen;

    /**
     * Shows a tip's text in the popup and marks it seen, so the tutorial chain in tick never
     * repeats it; it also restarts stateTicks.
     */
    private static void showTip(int tip, boolean isRefresh) {
        String text = "";
        String str;
        // Tip 12 takes its text from entry 13 of tutorialTextIds instead of its own entry.
        if (tip == 12) {
            str = (new StringBuffer()).append(text).append(Display.getText(tutorialTextIds[13])).toString();
        }
        else {
            str = Display.getText(tutorialTextIds[tip]);
        }
        showPopup(str);
        gameState[tip] = true;
        stateTicks = 0;
    }
    /**
     * Routes one input event. keyType 0 and 1 carry game actions through Display.getAction, and
     * keyType 3 carries codes that match the soft key ids set by updateSoftKeys. While the popup
     * is up, keys go only to it.
     */
    public static void handleKey(int keyCode, int keyType) {
        if (popupShown) {
            // Held bits are dropped so no key stays down after the popup closes.
            inputFlags = 0;
            // Closing needs more than 100 ticks since showPopup, so a key still held when the
            // popup opens cannot close it at once. Soft key 1 or action 53 closes it.
            if (popupTickCount > 100 && (keyType == 3 && keyCode == 1 || keyType == 0 && Display.getAction(keyCode) == 53)) {
                popupShown = false;
                // An exit popup only clears exitPending, and on screen 23 it hands the soft keys
                // back to PuzzleGame.
                if (exitPending) {
                    exitPending = false;
                    if (screenState == 23) {
                        PuzzleGame.updateSoftKeys();
                    }
                } else {
                    // enterScreen may have cut the soft keys down to the popup's key, so the
                    // screen's own set is restored.
                    updateSoftKeys();
                }
            } else {
                popup.handleInput(keyCode, keyType);
            }
        } else {
            switch (screenState) {
                case 19:
                    // Press events set bits and the matching release events clear them, so
                    // inputFlags mirrors which keys are down.
                    if (keyType == 0) {
                        int a = Display.getAction(keyCode);
                        switch (a) {
                            case 50:
                                // During a replay (inputLocked), actions 50 and 56 neither set nor
                                // clear their bits.
                                if (!inputLocked) {
                                    inputFlags |= 4;
                                }
                                break;
                            case 52:
                                inputFlags |= 1;
                                break;
                            case 53:
                                inputFlags |= 0x10;
                                break;
                            case 54:
                                inputFlags |= 2;
                                break;
                            case 56:
                                if (!inputLocked) {
                                    inputFlags |= 8;
                                }
                                break;
                            default:
                                break;
                        }
                        // Confirm skips the result count-up and unlocks input. Failing that, once
                        // the player has finished, it asks to skip the rest of the ride.
                        if ((inputFlags & 0x10) != 0) {
                            if (showingResult) {
                                skipReplay = true;
                                inputLocked = false;
                            } else if (GameController.player.hasFinished()) {
                                skipRequested = true;
                            }
                        }
                    }
                    if (keyType == 1) {
                        int a = Display.getAction(keyCode);
                        switch (a) {
                            case 50:
                                if (!inputLocked) {
                                    inputFlags &= ~4;
                                }
                                break;
                            case 52:
                                inputFlags &= ~1;
                                break;
                            case 53:
                                inputFlags &= ~0x10;
                                break;
                            case 54:
                                inputFlags &= ~2;
                                break;
                            case 56:
                                if (!inputLocked) {
                                    inputFlags &= ~8;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (keyType == 3) {
                        // Soft key 9 sets a one-shot bit that tick turns into a single return of
                        // 1.
                        if (keyCode == 9) {
                            inputFlags |= 0x40;
                            break;
                        }
                        // Soft key 14 acts like confirm in the press case above.
                        if (keyCode == 14) {
                            if (showingResult) {
                                skipReplay = true;
                                inputLocked = false;
                                break;
                            }
                            if (GameController.player.hasFinished()) {
                                skipRequested = true;
                            }
                        }
                    }
                    break;
                case 22:
                    // On screen 22, any confirm sets a bit, and tick returns 2 as soon as any bit
                    // is set.
                    if ((keyType == 0 && Display.getAction(keyCode) == 53) || keyType == 3 && keyCode == 14) {
                        inputFlags |= 0x10;
                    }
                    break;
                case 23:
                    PuzzleGame.handleKey(keyCode, keyType);
                    break;
                case 24: {
                    int a = Display.getAction(keyCode);
                    // Confirm counts here only while tutorialStep is 0 or less. Soft key 5 sets
                    // 0x20, which tick turns into 3.
                    if (((keyType == 0 && a == 53) || keyType == 3 && (keyCode == 1 || keyCode == 0)) && 0 >= tutorialStep) {
                        inputFlags |= 0x10;
                        break;
                    }
                    if (keyType == 3 && keyCode == 5) {
                        inputFlags |= 0x20;
                    }
                    break;
                }
                case 25:
                    MenuScreen.handleKey(keyCode, keyType);
                    break;
                case 26:
                case 27:
                case 28:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                    ScreenManager.handleKey(keyCode, keyType);
                    break;
                default:
                    break;
            }
        }
        // This check sits outside the popup branch, so these states get the key even while the
        // popup is shown.
        if (screenState == 33 || screenState == 43 || screenState == 32 || screenState == 31 || screenState == 30 || screenState == 29 || screenState == 42 || screenState == 34 || screenState == 41) {
            ScreenManager.handleKey(keyCode, keyType);
        }
    }
    /**
     * Lets PuzzleGame open the next world, then recomputes canContinue and allPerfect.
     * GameController.unlockAchievements runs exactly once on every path.
     */
    public static final void refreshUnlocks() {
        PuzzleGame.unlockNextWorld();
        if (!finished) {
        	canContinue = (PuzzleGame.finishedLevels[8][10] != 0);
        } else {
            canContinue = false;
        }
        if (!allDone) {
            allPerfect = true;
            for (int world = 0; world < 9; world++) {
                for (int stage = 0; stage < 11; stage++) {
                    // The first level under five stars ends the check; for example, one level at 4
                    // stars leaves allPerfect false.
                    if (cellStars(world, stage) < 5) {
                        allPerfect = false;
                        GameController.unlockAchievements();
                        return;
                    }
                }
            }
            GameController.unlockAchievements();
        } else {
            allPerfect = false;
            GameController.unlockAchievements();
        }
    }
    /**
     * Advances the active screen by delta and returns a code to the caller: 0 to stay, -1 while an
     * exit popup is up, or a screen-specific value. On the ride that is 1 after soft key 9, 2 when
     * the ride ends, and 4 after a single-player crash.
     */
    public static int tick(int delta) {
        // While the popup is up, only the popup advances; the one exception is the puzzle clock
        // during an exit popup.
        if (popupShown) {
            int x = delta;
            popupTickCount += x;
            popup.update(x);
            if (exitPending) {
                if (screenState == 23 && PuzzleGame.getState() == 1) {
                    GameController.advanceTime(x);
                }
                return -1;
            }
            return 0;
        }
        systemTicks += delta;
        if (showingResult) {
            actionTicks += delta;
        }
        int g = delta;
        // Tutorial chain. Only the first branch whose test holds runs each tick, so later tips
        // wait for earlier ones. While gameState[2] is false, its branch is entered even when its
        // inner test fails, which holds back every branch after it.
        if (screenState == 19) {
            stateTicks += g;
            // Tip 0 waits for more than 1000 ticks of riding in mode 0 or 1.
            if (!gameState[0] && (GameController.mode == 0 || GameController.mode == 1) && stateTicks > 1000) {
                showTip(0, false);
            }
            else if (!gameState[1] && gameState[0] && (GameController.mode == 1 || GameController.mode == 0) && stateTicks > 1000) {
                isTutorial1Shown = false;
                TrackRenderer.startMessage(1);
            }
            else if (!gameState[2]) {
                if (GameController.mode == 1 && stateTicks > 2000 && isTutorial1Shown) {
                    hasSeenTutorial2 = false;
                    TrackRenderer.startMessage(2);
                }
            }
            else if (!gameState[8] && GameController.crashedAfterStart()) {
                showTip(8, true);
            }
            else if (!gameState[4] && GameController.renderer.placeState == 1 && GameController.renderer.placeAhead) {
                gameState[2] = true;
                hasSeenTutorial2 = true;
                TrackRenderer.startMessage(4);
                stateTicks = 0;
            }
            else if (!gameState[5] && GameController.renderer.placeState == 0 && GameController.renderer.placeAhead) {
                TrackRenderer.startMessage(5);
            }
            else if (!gameState[6] && GameController.renderer.placeState == 2 && GameController.renderer.placeAhead) {
                TrackRenderer.startMessage(6);
            }
            else if (!gameState[3] && GameController.isJumpPhase() && selCol > 1) {
                TrackRenderer.startMessage(3);
            }
            else if (!gameState[7] && GameController.isStalled()) {
                showTip(7, true);
            }
            else if (!gameState[10] && GameController.mode == 1 && scoreTierRaised) {
                showTip(10, true);
            }
        }
        else if (screenState == 24 && !gameState[12]) {
            showTip(12, true);
        }
        switch (screenState) {
            case 19:
            {
                int delta2 = g;
                // The held left and right bits are copied into the public flags that paint uses
                // for the edge icons.
                rightPressed = (inputFlags & 2) != 0;
                leftPressed = (inputFlags & 1) != 0;
                // The first right press after message 1, and then the first left press, move the
                // tutorial on and restart both timers.
                if (rightPressed && !isTutorial1Shown) {
                    isTutorial1Shown = true;
                    stateTicks = 0;
                    TrackRenderer.messageTimer = 0;
                }
                if (leftPressed && !hasSeenTutorial2 && isTutorial1Shown) {
                    hasSeenTutorial2 = true;
                    stateTicks = 0;
                    TrackRenderer.messageTimer = 0;
                }
                if (saveDisabled) {
                    if (playerCount == 1 && (inputFlags & 4) != 0) {
                        savePartialOverride = true;
                    }
                    if (playerCount == 1 && (inputFlags & 8) != 0) {
                        saveFullOverride = true;
                    }
                }
                // GameController.tick reports the ride state. 1 (ended) and 2 (crashed) are
                // handled below; anything else falls through to the per-frame return.
                int state = GameController.tick(delta2);
                // A forced score or a skipped count-up ends the ride at once, as state 1.
                if (savePartialOverride || saveFullOverride || skipReplay) {
                    skipReplay = false;
                    state = 1;
                }
                // A crash flagged this tick turns an end into state 2. The flag is cleared every
                // tick, so it is seen only once.
                if (state == 1 && GameController.playerCrashed) {
                    state = 2;
                }
                GameController.playerCrashed = false;
                switch (state) {
                    case 1: {
                        if (playerCount == 1) {
                            // First phase: the score and top speed are captured, the ride is
                            // replayed with startGame(false), and tip 9 shows once. The break
                            // leads to the normal per-frame return of 0 or 1.
                            if (!showingResult) {
                                showingResult = true;
                                currentScore = GameController.getCurrentScore();
                                currentTopSpeed = GameController.getTopSpeed();
                                GameController.startGame(false);
                                inputLocked = false;
                                updateSoftKeys();
                                if (!gameState[9]) {
                                    showTip(9, true);
                                }
                                actionTicks = 0;
                                break;
                            } else {
                                // Second phase, reached at the next end of ride (the replay ending
                                // or confirm setting skipReplay). The result is stored unless
                                // skipSave is set, and 2 is returned either way.
                                showingResult = false;
                                roundAborted = false;
                                gridReady = false;
                                scoreTierRaised = false;
                                if (!skipSave) {
                                    PuzzleGame.finishRound();
                                    // Tiers are taken before and after storing to detect a rise.
                                    // For example, if the new best lifts totalScore past
                                    // thresholdsB[0], the score tier goes from 2 to 4 and
                                    // scoreTierRaised is set.
                                    int beforeStars = computeScoreTier();
                                    int beforeTime = computeTimeTier();
                                    if (savePartialOverride) {
                                        // Integer arithmetic: a table value of 1001 gives 3003 / 5
                                        // = 600.
                                        currentScore = GameTables.difficultyTable[selRow][selCol] * 3 / 5;
                                        savePartialOverride = false;
                                    }
                                    if (saveFullOverride) {
                                        currentScore = GameTables.difficultyTable[selRow][selCol];
                                        saveFullOverride = false;
                                    }
                                    // Only a strictly higher score replaces the best and calls
                                    // saveLevel with the flat index; for example, row 2, column 4
                                    // gives 26.
                                    bestScoreCache = bestScores[selRow][selCol];
                                    if (currentScore > bestScoreCache) {
                                        bestScores[selRow][selCol] = currentScore;
                                        GameController.saveLevel(selRow * 11 + selCol);
                                    }
                                    if (bestTopSpeeds[selRow][selCol] < currentTopSpeed) {
                                        bestTopSpeeds[selRow][selCol] = currentTopSpeed;
                                    }
                                    // the longest airtime of a jump, in ms
                                    if (bestAirtimes[selRow][selCol] < GameController.rideAirtime * 5) {
                                        bestAirtimes[selRow][selCol] = GameController.rideAirtime * 5;
                                    }
                                    int afterStars = computeScoreTier();
                                    int afterTime = computeTimeTier();
                                    // posCount is reset so the scan below can append its one
                                    // entry.
                                    posCount = 0;
                                    scoreTierRaised = beforeStars < afterStars;
                                    timeTierRaised = beforeTime < afterTime;
                                    // This local hides the field. It becomes true after the first
                                    // cell visited if PuzzleGame.finishedLevels[8][10] is nonzero,
                                    // so nothing opens while that flag is zero.
                                    boolean finished = false;
                                    // Unlock the next stage once the final stage flag is set
                                    scanRows:
                                    for (int row = 0; row != 9; row++) {
                                        for (int col = 0; col != 11; col++) {
                                            // When the scan finds a locked cell, it opens the
                                            // first locked column of the selected row rather than
                                            // the cell found. If that row is full, it opens column
                                            // 0 of the next row, when one exists. The scan then
                                            // stops.
                                            if (finished && !(posUnlocked[row][col])) {
                                                stageUnlocked = false;
                                                for (int c = 0; c < 11; c++) {
                                                    if (!posUnlocked[selRow][c]) {
                                                        posUnlocked[selRow][c] = true;
                                                        nextStage = c;
                                                        stageUnlocked = true;
                                                        break;
                                                    }
                                                }
                                                if (!stageUnlocked && selRow < 8 && !(posUnlocked[selRow + 1][0])) {
                                                    posUnlocked[selRow + 1][0] = true;
                                                    nextStage = 0;
                                                    stageUnlocked = true;
                                                }
                                                // If nothing was opened, nextStage keeps its earlier
                                                // value and is still recorded.
                                                posRow[posCount++] = nextStage;
                                                break scanRows;
                                            }
                                            finished = PuzzleGame.finishedLevels[8][10] != 0;
                                        }
                                    }
                                    // The class name is needed to reach the field, because the
                                    // local finished hides it here.
                                    if (!LevelController.finished) {
                                        canContinue = (PuzzleGame.finishedLevels[8][10] != 0);
                                    }
                                    else {
                                        canContinue = false;
                                    }
                                    // Same allPerfect rule as refreshUnlocks, but leaving the loop
                                    // with a labelled break instead of returning.
                                    if (!allDone) {
                                        allPerfect = true;
                                        checkStars:
                                        for (int world = 0; world < 9; world++) {
                                            for (int stage = 0; stage < 11; stage++) {
                                                if (cellStars(world, stage) < 5) {
                                                    allPerfect = false;
                                                    break checkStars;
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        allPerfect = false;
                                    }
                                    // The lifetime ride records only ever rise.
                                    if (GameController.rideSpeed > GameController.recordSpeed) {
                                        GameController.recordSpeed = GameController.rideSpeed;
                                    }
                                    if (GameController.rideAirtime > GameController.recordAirtime) {
                                        GameController.recordAirtime = GameController.rideAirtime;
                                    }
                                    if (GameController.rideJump > GameController.recordJump) {
                                        GameController.recordJump = GameController.rideJump;
                                    }
                                    // Achievements are awarded before saveProgress writes
                                    // GameController.unlockedFlags.
                                    GameController.unlockAchievements();
                                    saveProgress();
                                }
                                return 2;
                            }
                        } else {
                            // In multiplayer the ride ends at once, with no result phase.
                            return 2;
                        }
                    }
                    case 2: {
                        // A single-player crash is held (return 0) while tip 8 is still due or a
                        // popup is up, so the tip can be read. The crash is counted on a later
                        // tick, once neither holds.
                        if (playerCount == 1 && ((!gameState[8] && GameController.crashedAfterStart()) || popupShown)) {
                            return 0;
                        }
                        crashCounts[selRow][selCol]++;
                        return playerCount == 1 ? 4 : 2; // a crash ends a multiplayer turn too
                    }
                    default:
                        break;
                }
                // leftPressTicks grows only during the jump phase; recordScore and retryRound
                // reset it.
                if (GameController.isJumpPhase()) {
                    leftPressTicks += g;
                }
                if ((inputFlags & 0x40) != 0) {
                    // XOR clears the bit, which is known to be set, so one soft key 9 press gives
                    // exactly one return of 1.
                    inputFlags ^= 0x40;
                    return 1;
                } else {
                    return 0;
                }
            }
            case 22:
                reviveTicks += g;
                // Returns 2 once GameController.tick reports anything but 0 or any input bit is
                // set.
                if (GameController.tick(g) == 0 && inputFlags == 0) {
                    return 0;
                } else {
                    return 2;
                }
            case 23:
                return PuzzleGame.update(g);
            case 24:
                GameController.renderer.advanceAnimations(g);
                // Soft key 5 (returns 3) wins over confirm (returns 2) when both are pending.
                if ((inputFlags & 0x20) != 0) {
                    inputFlags ^= 0x20;
                    return 3;
                } else if ((inputFlags & 0x10) != 0) {
                    inputFlags ^= 0x10;
                    return 2;
                } else {
                    return 0;
                }
            case 25:
                return MenuScreen.update(g);
            case 26:
            case 27:
            case 28:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                return ScreenManager.update(g);
        }
        if (screenState == 33 || screenState == 43 || screenState == 32 || screenState == 31 || screenState == 30 || screenState == 29 || screenState == 42 || screenState == 34 || screenState == 41) {
            return ScreenManager.update(g);
        }
        return 0;
    }
    /**
     * Serialises PuzzleGame's state, then this class's records, into one byte array stored under
     * "c". loadProgress reads the same fields in the same order, so both must change together.
     * Nothing is written while saveDisabled is set.
     */
    public static final void saveProgress() {
        if (saveDisabled) {
            return;
        }
        // DataReader is put into write mode by hand: a byte buffer, a DataOutputStream over it,
        // and reading set to false.
        DataReader writer = new DataReader();
        writer.byteBuffer = new ByteArrayOutputStream();
        writer.output = new DataOutputStream(writer.byteBuffer);
        writer.reading = false;
        // PuzzleGame.writeState returns the writer that the rest of the record goes into.
        writer = PuzzleGame.writeState(writer);
        // Each of the 99 levels writes five ints and one open flag, in row-major order.
        for (int world = 0; world < 9; world++) {
            for (int stage = 0; stage < 11; stage++) {
                writer.writeInt(bestScores[world][stage]);
                writer.writeInt(bestTopSpeeds[world][stage]);
                writer.writeInt(bestAirtimes[world][stage]);
                writer.writeInt(crashCounts[world][stage]);
                writer.writeInt(playCounts[world][stage]);
                writer.writeByte(posUnlocked[world][stage] ? 1 : 0);
            }
        }
        writer.writeByte(finished ? 1 : 0);
        writer.writeByte(firstRun ? 1 : 0);
        writer.writeByte(gridReady ? 1 : 0);
        writer.writeByte(allDone ? 1 : 0);
        writer.writeByte(tutorialStep);
        for (int i = 0; i < 16; i++) {
            writer.writeByte(gameState[i] ? 1 : 0);
        }
        writer.writeInt(GameController.rideTime);
        writer.writeInt(GameController.distanceTravelled);
        writer.writeInt(GameController.scoreGained);
        writer.writeInt(GameController.recordAirtime);
        writer.writeInt(GameController.recordSpeed);
        writer.writeInt(GameController.recordJump);
        writer.writeInt(GameController.airTime);
        writer.writeInt(GameController.bonusCount);
        writer.writeInt(GameController.ghostsBeaten);
        // The number of flag bytes follows the current array length, so loading works only while
        // that length matches the saved record.
        for (int i = 0; i < GameController.unlockedFlags.length; i++) {
            writer.writeByte(GameController.unlockedFlags[i]);
        }
        Display.saveRecord("c", writer.byteBuffer.toByteArray());
    }
    /**
     * Restores the record that saveProgress wrote. With no record, it falls back to resetProgress,
     * which also writes a fresh one.
     */
    public static final void loadProgress() {
        byte[] data = Display.loadRecord("c");
        DataReader reader = data == null ? null : new DataReader(data);
        if (reader != null) {
            PuzzleGame.readState(reader);
            for (int world = 0; world < 9; world++) {
                for (int stage = 0; stage < 11; stage++) {
                    bestScores[world][stage] = reader.readInt();
                    bestTopSpeeds[world][stage] = reader.readInt();
                    bestAirtimes[world][stage] = reader.readInt();
                    crashCounts[world][stage] = reader.readInt();
                    playCounts[world][stage] = reader.readInt();
                    posUnlocked[world][stage] = reader.readByte() == 1;
                    // The last open level in row-major order becomes the selection; for example,
                    // if [1][3] is the last one open, selRow and lastRow become 1 and selCol and
                    // nextStage 3.
                    if (posUnlocked[world][stage]) {
                        selRow = world;
                        lastRow = world;
                        selCol = stage;
                        nextStage = stage;
                    }
                }
            }
            finished = (reader.readByte() == 1);
            firstRun = (reader.readByte() == 1);
            gridReady = (reader.readByte() == 1);
            allDone = (reader.readByte() == 1);
            tutorialStep = reader.readByte();
            for (int i = 0; i < 16; i++) {
                gameState[i] = reader.readByte() == 1;
            }
            GameController.rideTime = reader.readInt();
            GameController.distanceTravelled = reader.readInt();
            GameController.scoreGained = reader.readInt();
            GameController.recordAirtime = reader.readInt();
            GameController.recordSpeed = reader.readInt();
            GameController.recordJump = reader.readInt();
            GameController.airTime = reader.readInt();
            GameController.bonusCount = reader.readInt();
            GameController.ghostsBeaten = reader.readInt();
            for (int i = 0; i < GameController.unlockedFlags.length; i++) {
                GameController.unlockedFlags[i] = reader.readByte();
            }
            // After a load no level counts as newly opened, while resetProgress sets this to true.
            stageUnlocked = false;
            return;
        }
        resetProgress();
    }
    /**
     * Starts a new game with only level [0][0] open, then saves at once, replacing any stored
     * record unless saveDisabled is set.
     */
    public static final void resetProgress() {
        PuzzleGame.resetProgress(null);
        for (int world = 0; world < 9; world++) {
            for (int stage = 0; stage < 11; stage++) {
                bestScores[world][stage] = 0;
                bestTopSpeeds[world][stage] = 0;
                bestAirtimes[world][stage] = 0;
                crashCounts[world][stage] = 0;
                playCounts[world][stage] = 0;
                bestTopSpeeds[world][stage] = 0;
                bestAirtimes[world][stage] = 0;
                crashCounts[world][stage] = 0;
                posUnlocked[world][stage] = false;
            }
        }
        lastRow = 0;
        finished = false;
        firstRun = true;
        // Set to true so the edge icons show on the next ride.
        gridReady = true;
        allDone = false;
        allPerfect = false;
        scoreTierRaised = false;
        timeTierRaised = false;
        posUnlocked[0][0] = true;
        for (int i = 0; i < 16; i++) {
            gameState[i] = false;
        }
        GameController.rideTime = 0;
        GameController.distanceTravelled = 0;
        GameController.scoreGained = 0;
        GameController.recordAirtime = 0;
        GameController.recordSpeed = 0;
        GameController.recordJump = 0;
        GameController.airTime = 0;
        GameController.bonusCount = 0;
        GameController.ghostsBeaten = 0;
        for (int i = 0; i < GameController.unlockedFlags.length; i++) {
            GameController.unlockedFlags[i] = 0;
        }
        stageUnlocked = true;
        selRow = 0;
        selCol = 0;
        tutorialStep = 0;
        isTutorial1Shown = false;
        hasSeenTutorial2 = false;
        stateTicks = 0;
        saveProgress();
    }
    /**
     * Draws the active screen, then the popup last so it covers everything.
     */
    public static void paint(Graphics g) {
        int width = Display.width();
        int height = Display.height();
        switch (screenState) {
            case 19: {
                GameController.paint(g);
                // The counting score and medal show only in the result phase, and not during a
                // locked replay.
                if (showingResult && !inputLocked) {
                    Graphics target = g;
                    int w = Display.width();
                    int h = Display.height();
                    // Score counts up over 5 seconds
                    int a;
                    // For example, a score of 800 after 2500 ticks shows 400. The min keeps the
                    // count from passing the score, and the cap stops actionTicks growing while
                    // the result stays up.
                    if ((a = actionTicks * currentScore / 5000) > currentScore) {
                        a = currentScore;
                    }
                    if (actionTicks > 5000) {
                        actionTicks = 5000;
                    }
                    String str = (new StringBuffer()).append("").append(a).toString();
                    int num = h / 4;
                    // Shift binds looser than subtraction, so this is (w - width of four digits) /
                    // 2, the x that centres a four-digit score.
                    int sum = w - DCThrillNY.scoreFont.stringWidth("0000") >> 1;
                    int o = 0;
                    // Gold at or above the level's difficultyTable value, silver from three fifths
                    // of it, bronze below; for example, with a value of 1000, 650 earns silver.
                    // PuzzleGame's stage and column are 1-based, hence the -1.
                    if (a >= GameTables.difficultyTable[PuzzleGame.getCurrentStage() - 1][PuzzleGame.getSelectedColumn() - 1]) {
                        o += 2;
                    } else if (a >= GameTables.difficultyTable[PuzzleGame.getCurrentStage() - 1][PuzzleGame.getSelectedColumn() - 1] * 3 / 5) {
                        o++;
                    }
                    int halfWidth = GameController.bronzeMedal.getWidth() >> 1;
                    // The score is moved left by half a medal, and the medal sits left of it.
                    int newSum = sum - halfWidth;
                    if (o == 0) {
                        GameController.bronzeMedal.draw(target, newSum - halfWidth, num + halfWidth);
                    } else if (o == 1) {
                        GameController.silverMedal.draw(target, newSum - halfWidth, num + halfWidth);
                    } else {
                        GameController.goldMedal.draw(target, newSum - halfWidth, num + halfWidth);
                    }
                    DCThrillNY.scoreFont.drawText(target, str, newSum + halfWidth, num, 20);
                }
                // Edge icons show only in single-player, outside the result phase and while
                // gridReady is set.
                if (gridReady && !showingResult && playerCount == 1) {
                    if (leftPressed) {
                        leftIcon.setFrame(1);
                    } else {
                        leftIcon.setFrame(0);
                    }
                    if (rightPressed) {
                        rightIcon.setFrame(1);
                    } else {
                        rightIcon.setFrame(0);
                    }
                    leftIcon.draw(g, 0, height >> 1);
                    rightIcon.draw(g, width, height >> 1);
                }
                break;
            }
            case 22: {
                GameController.paint(g);
                break;
            }
            case 23: {
                PuzzleGame.paint(g);
                break;
            }
            case 24: {
                // Uses the message menu's bottom edge, so showMessage must have run before this
                // screen is drawn.
                GameController.renderer.paintInfoPanel(g, loadingScreen.bottom);
                break;
            }
            case 25: {
                MenuScreen.paint(g);
                break;
            }
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 26:
            case 27:
            case 28: {
                ScreenManager.paint(g);
                break;
            }
        }
        if (screenState == 26 || screenState == 43 || screenState == 33 || screenState == 32 || screenState == 31 || screenState == 30 || screenState == 29 || screenState == 42 || screenState == 34 || screenState == 41) {
            ScreenManager.paint(g);
        }
        if (popupShown) {
            popup.paint(g);
        }
    }
    /**
     * Fills the menu with players ordered by rankScores, highest first, by repeatedly picking the
     * largest unused score. Only a strictly greater score replaces the pick, so ties keep the
     * lower player number first; for example, scores 30, 50, 50 list players 2, 3, 1.
     */
    public static void showRanking(Menu menu, int scoreCount, int width) {
        menu.configure(scoreCount, playerCount, width);
        boolean[] used = new boolean[playerCount];
        for (int k = 0; k < playerCount; k++) {
            // Starting from Integer.MIN_VALUE lets even a negative score be picked.
            int best = Integer.MIN_VALUE;
            int bestIdx = 0;
            for (int i = 0; i != playerCount; i++) {
                if (!used[i] && rankScores[i] > best) {
                    best = rankScores[i];
                    bestIdx = i;
                }
            }
            used[bestIdx] = true;
            menu.setItem(k, 1, Display.format(Display.getText(50), new String[]{String.valueOf(bestIdx + 1), String.valueOf(best)}), null, 0);
        }
    }
    /**
     * Stars from 0 to 5: one star per fifth of the level's difficultyTable value, capped at 5. For
     * example, a best of 600 against 1000 gives 1,500,000 / 1000 / 500 = 3. The product is an int,
     * so it holds only for best scores up to 858,993.
     */
    public static int cellStars(int w, int l) {
        return Math.min(5, bestScores[w][l] * 2500 / GameTables.difficultyTable[w][l] / 500);
    }
    /**
     * Sum of cellStars over the row's 11 levels, so the result ranges from 0 to 55.
     */
    public static int rowStars(int w) {
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += cellStars(w, i);
        }
        return sum;
    }
    /**
     * Maps totalScore to 2, 3 or 4 using two ascending thresholds; for example, a total between
     * thresholdsA[0] and thresholdsA[1] gives 3. loadResource passes it to GameController.setMode.
     */
    private static int computeTimeTier() {
        int total = totalScore();
        if (total < GameTables.thresholdsA[0]) {
            return 2;
        }
        if (total < GameTables.thresholdsA[1]) {
            return 3;
        }
        return 4;
    }
    /**
     * Maps totalScore to 2, 4, 6 or 8 using three ascending thresholds. A confirmed ride compares
     * it before and after storing to set scoreTierRaised.
     */
    private static int computeScoreTier() {
        int total = totalScore();
        if (total < GameTables.thresholdsB[0]) {
            return 2;
        }
        if (total < GameTables.thresholdsB[1]) {
            return 4;
        }
        if (total < GameTables.thresholdsB[2]) {
            return 6;
        }
        return 8;
    }
    /**
     * Builds the title as stage number, world name, text 15 and column, from PuzzleGame's 1-based
     * stage and column.
     */
    public static String levelTitle() {
        return (new StringBuffer()).append(PuzzleGame.getCurrentStage()).append(". ").append(Display.getText(worldNameIds[PuzzleGame.getCurrentStage() - 1])).append(" - ").append(Display.getText(15)).append(" ").append(PuzzleGame.getSelectedColumn()).toString();
    }
    /**
     * Same format from 0-based arguments; for example, level 0, pane 2 reads "1. ... 3".
     */
    public static String levelTitleFor(int level, int pane) {
        return (new StringBuffer()).append(level + 1).append(". ").append(Display.getText(worldNameIds[level])).append(" - ").append(Display.getText(15)).append(" ").append(pane + 1).toString();
    }
    /**
     * Stores the current player's score in this round's slot. A tie with an earlier round still
     * counts as best, because only a strictly higher earlier score prevents saveLevel. It then
     * moves to the next round and resets the ride.
     */
    public static void recordScore() {
        int score = GameController.getCurrentScore();
        rankScores[roundNumber - 1] = score;
        boolean best = true;
        if (roundNumber > 1) {
            for (int i = 0; i < roundNumber - 1; i++) {
                if (rankScores[i] > score) {
                    best = false;
                }
            }
        }
        if (best) {
            GameController.saveLevel(selRow * 11 + selCol);
        }
        roundNumber++;
        leftPressTicks = 0;
        GameController.reset();
        showingResult = false;
    }
    /**
     * Returns how many loading steps a screen type needs and sets pendingCode for loadResource.
     * Unknown types need no steps and leave pendingCode at 0.
     */
    public static int getLoaderSteps(int type) {
        int offset = 0;
        pendingCode = 0;
        switch (type) {
            case 2: {
                pendingCode = 12;
                return 15;
            }
            case 5:
                // The first run adds three steps, which loadResource spends building
                // ScreenManager's screen 0.
                if (firstRun) {
                    offset = 3;
                    pendingCode = 3;
                }
                return offset + PuzzleGame.getLoadSteps();
            case 11: {
                return 12;
            }
            case 13: {
                ScreenManager.setScreenId(6);
                pendingCode = 3;
                return 12;
            }
        }
        return 0;
    }
    /**
     * Runs loading step buttonIndex for a screen type. Step 0 does the one-time setup, and the
     * step number is passed on to the loaders that share the work.
     */
    public static void loadResource(int screenStateIndex, int buttonIndex) {
        switch (screenStateIndex) {
            case 1:
                ScreenManager.buildScreen(0, buttonIndex);
                return;
            case 13:
                ScreenManager.buildScreen(0, buttonIndex);
                MenuScreen.advance(pendingCode, buttonIndex);
                return;
            case 5:
                if (firstRun) {
                    ScreenManager.buildScreen(0, buttonIndex);
                }
                PuzzleGame.loadStep(pendingCode, buttonIndex);
                return;
            case 11:
                // Step 0 starts the image loader, sets up GameController, loads both edge icons
                // and builds the shared popup. The popup must exist before any showPopup.
                if (buttonIndex == 0) {
                    ImageLoader.start();
                    ImageLoader.initialize();
                    GameController.init();
                    leftIcon = new FrameImage(ImageLoader.load(1114117, true), false);
                    rightIcon = new FrameImage(ImageLoader.load(1114116, true), false);
                    (popup = new Menu()).configure(1, 1, 1);
                    // The popup's soft key 1 matches the key handleKey accepts for closing it.
                    popup.softKeys[0] = 1;
                    popup.setStyle(4);
                }
                lastRow = 2;
                GameController.setMode(22, buttonIndex, 4, 6, true);
                return;
            case 2:
                if (buttonIndex == 0) {
                    // The title message is built and hidden at once, which also leaves a message
                    // in place for screen 24's paint.
                    showMessage(levelTitle(), true);
                    dismissMessage();
                    levelId = 11 * selRow + selCol;
                    showingResult = false;
                    skipSave = false;
                    // Multiplayer always races the last run. A single player races stored level
                    // data when GameController.hasLevel finds it, and otherwise rides alone.
                    if (playerCount > 1) {
                        GameController.multiplayer = true;
                        GameController.ghostFromLastRun = true;
                    } else if (GameController.hasLevel(levelId)) {
                        GameController.multiplayer = true;
                        GameController.ghostFromLastRun = false;
                    } else {
                        GameController.multiplayer = false;
                        GameController.ghostFromLastRun = false;
                    }
                }
                // The current tiers are passed on every step, not only step 0.
                GameController.setMode(levelId, buttonIndex, computeTimeTier(), computeScoreTier(), false);
                ScreenManager.buildScreen(pendingCode, buttonIndex);
                return;
        }
    }
    /**
     * Frees what loadResource built for the given screen type; a chosen puzzle level is kept.
     */
    public static void releaseForScreen(int screenStateIndex) {
        switch (screenStateIndex) {
            case 1:
                ScreenManager.disposeAll();
                return;
            case 2:
                ImageLoader.free();
                ScreenManager.disposeAll();
                return;
            case 5:
                ScreenManager.disposeAll();
                if (!PuzzleGame.isLevelChosen()) {
                    PuzzleGame.release();
                }
                return;
            case 11:
                ImageLoader.free();
                return;
            case 13:
                ScreenManager.disposeAll();
                MenuScreen.release();
                return;
        }
    }
    /**
     * Switches screenState, drops held input and runs the entry work for the new state; it must
     * run before tick, handleKey or paint see that state.
     */
    public static void enterScreen(int screenIndex, int screenStateIndex) {
        screenState = screenStateIndex;
        inputFlags = 0;
        // The popup survives only when re-entering the ride with screenIndex 6 or 65541 and no
        // aborted round, so a pending tip stays open.
        if (screenStateIndex != 19 || screenIndex != 6 && screenIndex != 65541 || roundAborted) {
            popupShown = false;
        }
        // States 38 and 39 keep the current soft keys.
        if (screenStateIndex != 38 && screenStateIndex != 39) {
            updateSoftKeys();
        }
        switch (screenStateIndex) {
            case 19: {
                // A fresh ride restarts the level, shows text 20 unless in mode 2, and clears the
                // boost, combo and ghost bonus.
                if (screenIndex != 6 && screenIndex != 65541) {
                    GameController.restartLevel();
                    updateSoftKeys();
                    if (GameController.mode != 2) {
                        showPopup(Display.getText(20));
                    }
                    GameController.renderer.clearBoost();
                    GameController.comboLevel = 0;
                    GameController.ghostBonusGiven = false;
                    ghostBonus = 0;
                    break;
                }
                // Returning to the ride with the popup up leaves only the popup's dismiss key.
                if (popupShown) {
                    Display.clearSoftKeys();
                    Display.setSoftKey(1, 0);
                }
                // After retryRound, text 20 shows once more on re-entry.
                if (roundAborted && abortMessagePending && GameController.mode != 2) {
                    abortMessagePending = false;
                    showPopup(Display.getText(20));
                }
                break;
            }
            case 22:
                GameController.refreshView();
                GameController.resetStateBits();
                reviveTicks = 0;
                break;
            case 23:
                PuzzleGame.startGame();
                break;
            case 24:
                GameController.refreshView();
                GameController.renderer.buildInfo();
                if (timeTierRaised) {
                    timeTierRaised = false;
                    showPopup(Display.getText(39));
                }
                break;
            case 25:
                MenuScreen.begin();
                break;
            case 26:
            case 27:
            case 28:
            case 35:
            case 36:
            case 37:
            case 40:
                ScreenManager.resetScreen();
                break;
            case 38:
                // Both end states mark the game finished and save at once; 39 also sets allDone,
                // which stops allPerfect from being set again.
                finished = true;
                canContinue = false;
                ScreenManager.resetScreen();
                saveProgress();
                break;
            case 39:
                finished = true;
                allDone = true;
                ScreenManager.resetScreen();
                saveProgress();
                break;
        }
        // These states pick a ScreenManager screen id first where one is listed, then reset it.
        if (screenStateIndex == 33 || screenStateIndex == 43 || screenStateIndex == 32 || screenStateIndex == 31 || screenStateIndex == 30 || screenStateIndex == 29 || screenStateIndex == 42 || screenStateIndex == 34 || screenStateIndex == 41) {
            if (screenStateIndex == 42) {
                ScreenManager.setScreenId(23);
            } else {
                if (screenStateIndex == 34) {
                    ScreenManager.setScreenId(22);
                } else {
                    if (screenStateIndex == 41) {
                        ScreenManager.setScreenId(24);
                    }
                }
            }
            ScreenManager.resetScreen();
        }
    }
    /**
     * Builds a full-screen menu showing the current level title.
     */
    public static void showTitle() {
        (titleScreen = new Menu()).configure(1, 1, 1);
        titleScreen.setTitle(levelTitle(), null, 1);
        titleScreen.setStyle(3);
        titleScreen.setBounds(0, 0, Display.width(), Display.height());
    }
    /**
     * Sizes the popup to 3/4 of the screen width and to its measured text height, limited to 3/4
     * of the screen height but never less than three small-font lines, then centres it. For
     * example, a 240-pixel screen gives width 180 and x 30. It also restarts the dismiss delay.
     */
    public static void showPopup(String str) {
        popup.setItem(0, 1, str, null, -1);
        int a = Display.width() * 3 / 4;
        int a2 = popup.measureHeight(a, Display.height() * 3 / 4);
        int b = Math.max(a2, DCThrillNY.smallFont.getHeight() * 3);
        popup.setBounds(Display.width() - a >> 1, Display.height() - b >> 1, a, b);
        popup.open();
        popupTickCount = 0;
        popupShown = true;
    }
    /**
     * Sets the soft keys for the current screen after clearing them. On the ride, a finished
     * player gets keys 14 and 9, the result phase gets only 14, otherwise 9, and there are none
     * before a player exists.
     */
    public static void updateSoftKeys() {
        Display.clearSoftKeys();
        switch (screenState) {
            case 19: {
                if (GameController.player != null) {
                    if (GameController.player.hasFinished()) {
                        Display.setSoftKey(14, 0);
                    } else if (showingResult) {
                        Display.setSoftKey(14, 0);
                        return;
                    }
                    Display.setSoftKey(9, 0);
                }
                return;
            }
            case 22: {
                Display.setSoftKey(14, 0);
                return;
            }
            case 24: {
                Display.setSoftKey(1, 0);
                Display.setSoftKey(5, 0);
                return;
            }
            default:
                return;
        }
    }
    /**
     * Plays the ride back with input locked and saving skipped, so the next end of ride shows the
     * result without storing it.
     */
    public static void startReplay() {
        GameController.startGame(false);
        inputLocked = true;
        skipSave = true;
        showingResult = true;
    }
    /**
     * Marks the round aborted so enterScreen keeps the ride fresh and shows text 20 again, then
     * resets the ride and clears any track message.
     */
    public static void retryRound() {
        leftPressTicks = 0;
        roundAborted = true;
        skipSave = false; // a retry after watching the replay is a ride of its own
		GameController.reset();
        showingResult = false;
        abortMessagePending = true;
        TrackRenderer.messageText = null;
    }
    public static void clearRoundFlags() {
        skipSave = false;
        showingResult = false;
    }
    /**
     * Sum of the best scores of all 99 levels, used by both tier methods.
     */
    public static final int totalScore() {
        int total = 0;
        for (int w = 0; w < 9; w++) {
            for (int l = 0; l < 11; l++) {
                total += bestScores[w][l];
            }
        }
        return total;
    }
    public static void enableCheats() {
        saveDisabled = true;
    }
    /**
     * Replaces any current message with a full-screen menu; style 3 when closable, style 2
     * otherwise.
     */
    public static void showMessage(String text, boolean closable) {
        clearMessage();
        (loadingScreen = new Menu()).configure(0, 0, 3);
        loadingScreen.setTitle(text, null, 1);
        if (closable) {
            loadingScreen.setStyle(3);
        } else {
            loadingScreen.setStyle(2);
        }
        loadingScreen.setBounds(0, 0, Display.width(), Display.height());
        loadingScreen.open();
    }
    /**
     * Creates a message first if there is none, then sets the text and lays it out 8 pixels
     * narrower than the screen.
     */
    public static void updateMessage(String text, boolean closable) {
        if (loadingScreen == null) {
            showMessage(text, false);
        }
        loadingScreen.setTitle(text, null, 1);
        int width = Display.width() - 8;
        int height = Display.height();
        loadingScreen.layout(width, height, false);
    }
    /**
     * Hides the menu but keeps the object; clearMessage is what disposes of it.
     */
    public static void dismissMessage() {
        if (loadingScreen != null) {
            loadingScreen.hide();
        }
    }
    public static void tickMessage(int delta) {
        if (loadingScreen != null) {
            loadingScreen.update(delta);
        }
    }
    public static void paintMessage(Graphics g) {
        if (loadingScreen != null) {
            loadingScreen.paint(g);
        }
    }
    /**
     * Disposes of the menu and clears the field, so the null-checked methods above then do
     * nothing.
     */
    public static void clearMessage() {
        if (loadingScreen != null) {
            loadingScreen.dispose();
            loadingScreen = null;
        }
    }
}
