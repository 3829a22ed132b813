import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelController {
    static {
        Font.getFont(0, 0, 8);
    }

    private static int screenState;
    private static Menu popup;
    private static boolean popupShown = false;
    private static int popupTickCount;

    private static Menu titleScreen;
    public static int stateTicks;
    public static boolean isTutorial1Shown = false;
    public static boolean hasSeenTutorial2 = false;
    private static FrameImage leftIcon, rightIcon;
    private static boolean gridReady;
    private static int leftPressTicks;
    private static int reviveTicks;
    public static boolean saveDisabled = false;
    private static boolean savePartialOverride = false;
    private static boolean saveFullOverride = false;
    private static int inputFlags;
    public static int[] finalScores = new int[4];
    public static int[][] bestScores = new int[9][11];
    public static int[][] mapData = new int[9][11];
    public static int[][] bestTimes = new int[9][11];
    public static int[][] liveSaveData = new int[9][11];
    public static int[][] pendingSaveData = new int[9][11];
    private static boolean[][] posUnlocked = new boolean[9][11];
    private static int[] posRow = new int[2];
    private static int posCount;
    public static int tagIndex;
    public static int tempScore;
    private static int currentStarCount = 0;
    public static int previousBest;
    private static boolean stageUnlocked;
    private static boolean timeTierRaised;
    private static boolean scoreTierRaised;
    public static boolean stageComplete = false;
    public static boolean lastLevelCompleted = false;
    public static boolean hasSaveData = false;
    public static boolean allStarsCollected = false;
    private static boolean showingResult = false;
    private static boolean returnAtBossEntry = false;
    public static boolean pauseRequested = false;
    public static boolean introPending = true;
    public static boolean roundAborted = false;
    private static boolean abortMessagePending = false;
    public static boolean inputLocked = false;
    private static boolean skipSave = false;
    private static int levelId = 0;
    public static int selCol;
    public static int selRow;
    public static int lastRow;
    public static int playerCount;
    public static int roundNumber;
    private static int nextStage;
    public static int tutorialStep;
    public static boolean[] gameState = new boolean[16];
    public static int[] tutorialTextIds = new int[]{52, 53, 54, 65541, 65538, 65539, 65540, 65536, 65537, 65542, 65545, 65543, -2, 65544, -2, -2};
    private static int systemTicks = 0;
    private static int actionTicks = 0;
    public static boolean rightPressed = false;
    public static boolean leftPressed = false;
    public static final int[] stageImageIds = new int[]{131081, 131087, 131093, 131083, 131089, 131095, 131085, 131091, 131097, 131099, 131101};
    public static final int[] stageImageIdsAlt = new int[]{131082, 131088, 131094, 131084, 131090, 131096, 131086, 131092, 131098, 131100, 131102};
    private static final int[] levelMessageIds = new int[]{24, 25, 26, 24, 25, 26, 24, 25, 26};
    public static boolean usingCircleMenuThatJustClicked;
    public static int effectVoid;
    private static Menu loadingScreen;

    private static void showLoading(int screenId, boolean isRefresh) {
        String text = "";
        String str;
        if (screenId == 12) {
            str = (new StringBuffer()).append(text).append(MapService.getText(tutorialTextIds[13])).toString();
        }
        else {
            str = MapService.getText(tutorialTextIds[screenId]);
        }
        triggerPopup(str);
        gameState[screenId] = true;
        stateTicks = 0;
    }
    public static void handleKey(int keyCode, int keyType) {
        if (popupShown) {
            inputFlags = 0;
            if (popupTickCount > 100 && (keyType == 3 && keyCode == 1 || keyType == 0 && MapService.getAction(keyCode) == 53)) {
                popupShown = false;
                if (usingCircleMenuThatJustClicked) {
                    usingCircleMenuThatJustClicked = false;
                    if (screenState == 23) {
                        PuzzleGame.onPopupClosed();
                    }
                } else {
                    updateSoftKeys();
                }
            } else {
                popup.handleKey(keyCode, keyType);
            }
        } else {
            switch (screenState) {
                case 19:
                    if (keyType == 0) {
                        int a = MapService.getAction(keyCode);
                        switch (a) {
                            case 50:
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
                        if ((inputFlags & 0x10) != 0) {
                            if (showingResult) {
                                returnAtBossEntry = true;
                                inputLocked = false;
                            } else if (GameController.playerState.isRunning()) {
                                pauseRequested = true;
                            }
                        }
                    }
                    if (keyType == 1) {
                        int a = MapService.getAction(keyCode);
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
                        if (keyCode == 9) {
                            inputFlags |= 0x40;
                            break;
                        }
                        if (keyCode == 14) {
                            if (showingResult) {
                                returnAtBossEntry = true;
                                inputLocked = false;
                                break;
                            }
                            if (GameController.playerState.isRunning()) {
                                pauseRequested = true;
                            }
                        }
                    }
                    break;
                case 22:
                    if ((keyType == 0 && MapService.getAction(keyCode) == 53) || keyType == 3 && keyCode == 14) {
                        inputFlags |= 0x10;
                    }
                    break;
                case 23:
                    PuzzleGame.handleKey(keyCode, keyType);
                    break;
                case 24: {
                    int a = MapService.getAction(keyCode);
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
        if (screenState == 33 || screenState == 43 || screenState == 32 || screenState == 31 || screenState == 30 || screenState == 29 || screenState == 42 || screenState == 34 || screenState == 41) {
            ScreenManager.handleKey(keyCode, keyType);
        }
    }
    public static final void accountBestScore() {
        PuzzleGame.updateProgress();
        if (!lastLevelCompleted) {
        	stageComplete = (PuzzleGame.grid[8][10] != 0);
        } else {
            stageComplete = false;
        }
        if (!hasSaveData) {
            allStarsCollected = true;
            for (int world = 0; world < 9; world++) {
                for (int stage = 0; stage < 11; stage++) {
                    if (cellStars(world, stage) < 5) {
                        allStarsCollected = false;
                        GameController.unlockAchievements();
                        return;
                    }
                }
            }
            GameController.unlockAchievements();
        } else {
            allStarsCollected = false;
            GameController.unlockAchievements();
        }
    }
    public static int update(int delta) {
        if (popupShown) {
            int x = delta;
            popupTickCount += x;
            popup.update(x);
            if (usingCircleMenuThatJustClicked) {
                if (screenState == 23 && PuzzleGame.getState() == 1) {
                    GameController.onKey(x);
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
        if (screenState == 19) {
            stateTicks += g;
            if (!gameState[0] && (GameController.mode == 0 || GameController.mode == 1) && stateTicks > 1000) {
                showLoading(0, false);
            }
            else if (!gameState[1] && gameState[0] && (GameController.mode == 1 || GameController.mode == 0) && stateTicks > 1000) {
                isTutorial1Shown = false;
                TutorialScreen.show(1);
            }
            else if (!gameState[2]) {
                if (GameController.mode == 1 && stateTicks > 2000 && isTutorial1Shown) {
                    hasSeenTutorial2 = false;
                    TutorialScreen.show(2);
                }
            }
            else if (!gameState[8] && GameController.isStrongFinish()) {
                showLoading(8, true);
            }
            else if (!gameState[4] && GameController.gameView.placeState == 1 && GameController.gameView.placeAhead) {
                gameState[2] = true;
                hasSeenTutorial2 = true;
                TutorialScreen.show(4);
                stateTicks = 0;
            }
            else if (!gameState[5] && GameController.gameView.placeState == 0 && GameController.gameView.placeAhead) {
                TutorialScreen.show(5);
            }
            else if (!gameState[6] && GameController.gameView.placeState == 2 && GameController.gameView.placeAhead) {
                TutorialScreen.show(6);
            }
            else if (!gameState[3] && GameController.isPhaseActive() && selCol > 1) {
                TutorialScreen.show(3);
            }
            else if (!gameState[7] && GameController.isBonusReady()) {
                showLoading(7, true);
            }
            else if (!gameState[10] && GameController.mode == 1 && scoreTierRaised) {
                showLoading(10, true);
            }
        }
        else if (screenState == 24 && !gameState[12]) {
            showLoading(12, true);
        }
        switch (screenState) {
            case 19:
            {
                int delta2 = g;
                rightPressed = (inputFlags & 2) != 0;
                leftPressed = (inputFlags & 1) != 0;
                if (rightPressed && !isTutorial1Shown) {
                    isTutorial1Shown = true;
                    stateTicks = 0;
                    TutorialScreen.timer = 0;
                }
                if (leftPressed && !hasSeenTutorial2 && isTutorial1Shown) {
                    hasSeenTutorial2 = true;
                    stateTicks = 0;
                    TutorialScreen.timer = 0;
                }
                if (saveDisabled) {
                    if (playerCount == 1 && (inputFlags & 4) != 0) {
                        savePartialOverride = true;
                    }
                    if (playerCount == 1 && (inputFlags & 8) != 0) {
                        saveFullOverride = true;
                    }
                }
                int state = GameController.tick(delta2);
                if (savePartialOverride || saveFullOverride || returnAtBossEntry) {
                    returnAtBossEntry = false;
                    state = 1;
                }
                if (state == 1 && GameController.levelFinished) {
                    state = 2;
                }
                GameController.levelFinished = false;
                switch (state) {
                    case 1: {
                        if (playerCount == 1) {
                            if (!showingResult) {
                                showingResult = true;
                                tempScore = GameController.getCurrentScore();
                                currentStarCount = GameController.getCurrentCoins();
                                GameController.startGame(false);
                                inputLocked = false;
                                updateSoftKeys();
                                if (!gameState[9]) {
                                    showLoading(9, true);
                                }
                                actionTicks = 0;
                                break;
                            } else {
                                showingResult = false;
                                roundAborted = false;
                                gridReady = false;
                                scoreTierRaised = false;
                                if (!skipSave) {
                                    PuzzleGame.finishRound();
                                    int beforeStars = computeScoreTier();
                                    int beforeTime = computeTimeTier();
                                    if (savePartialOverride) {
                                        tempScore = DifficultyTable.targetScores[selRow][selCol] * 3 / 5;
                                        savePartialOverride = false;
                                    }
                                    if (saveFullOverride) {
                                        tempScore = DifficultyTable.targetScores[selRow][selCol];
                                        saveFullOverride = false;
                                    }
                                    previousBest = bestScores[selRow][selCol];
                                    if (tempScore > previousBest) {
                                        bestScores[selRow][selCol] = tempScore;
                                        GameController.saveLevel(selRow * 11 + selCol);
                                    }
                                    if (bestTimes[selRow][selCol] < currentStarCount) {
                                        bestTimes[selRow][selCol] = currentStarCount;
                                    }
                                    int afterStars = computeScoreTier();
                                    int afterTime = computeTimeTier();
                                    posCount = 0;
                                    scoreTierRaised = beforeStars < afterStars;
                                    timeTierRaised = beforeTime < afterTime;
                                    boolean finished = false;
                                    // Unlock the next stage once the final stage flag is set
                                    scanRows:
                                    for (int row = 0; row != 9; row++) {
                                        for (int col = 0; col != 11; col++) {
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
                                                posRow[posCount++] = nextStage;
                                                break scanRows;
                                            }
                                            finished = PuzzleGame.grid[8][10] != 0;
                                        }
                                    }
                                    if (!lastLevelCompleted) {
                                        stageComplete = (PuzzleGame.grid[8][10] != 0);
                                    }
                                    else {
                                        stageComplete = false;
                                    }
                                    if (!hasSaveData) {
                                        allStarsCollected = true;
                                        checkStars:
                                        for (int world = 0; world < 9; world++) {
                                            for (int stage = 0; stage < 11; stage++) {
                                                if (cellStars(world, stage) < 5) {
                                                    allStarsCollected = false;
                                                    break checkStars;
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        allStarsCollected = false;
                                    }
                                    if (GameController.pendingFlagB > GameController.hitCount) {
                                        GameController.hitCount = GameController.pendingFlagB;
                                    }
                                    if (GameController.pendingFlagA > GameController.comboCount) {
                                        GameController.comboCount = GameController.pendingFlagA;
                                    }
                                    if (GameController.pendingFlagC > GameController.jumpCount) {
                                        GameController.jumpCount = GameController.pendingFlagC;
                                    }
                                    GameController.unlockAchievements();
                                    saveProgress();
                                }
                                return 2;
                            }
                        } else {
                            return 2;
                        }
                    }
                    case 2: {
                        if (playerCount == 1 && ((!gameState[8] && GameController.isStrongFinish()) || popupShown)) {
                            return 0;
                        }
                        pendingSaveData[selRow][selCol]++;
                        return 4;
                    }
                    default:
                        break;
                }
                if (GameController.isPhaseActive()) {
                    leftPressTicks += g;
                }
                if ((inputFlags & 0x40) != 0) {
                    inputFlags ^= 0x40;
                    return 1;
                } else {
                    return 0;
                }
            }
            case 22:
                reviveTicks += g;
                if (GameController.tick(g) == 0 && inputFlags == 0) {
                    return 0;
                } else {
                    return 2;
                }
            case 23:
                return PuzzleGame.update(g);
            case 24:
                GameController.gameView.advanceDistance(g);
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
    public static final void saveProgress() {
        if (saveDisabled) {
            return;
        }
        DataReader writer = new DataReader();
        writer.byteBuffer = new ByteArrayOutputStream();
        writer.dataOut = new DataOutputStream(writer.byteBuffer);
        writer.writeMode = false;
        writer = PuzzleGame.writeState(writer);
        for (int world = 0; world < 9; world++) {
            for (int stage = 0; stage < 11; stage++) {
                writer.writeInt(bestScores[world][stage]);
                writer.writeInt(bestTimes[world][stage]);
                writer.writeInt(liveSaveData[world][stage]);
                writer.writeInt(pendingSaveData[world][stage]);
                writer.writeInt(mapData[world][stage]);
                writer.writeByte(posUnlocked[world][stage] ? 1 : 0);
            }
        }
        writer.writeByte(lastLevelCompleted ? 1 : 0);
        writer.writeByte(introPending ? 1 : 0);
        writer.writeByte(gridReady ? 1 : 0);
        writer.writeByte(hasSaveData ? 1 : 0);
        writer.writeByte(tutorialStep);
        for (int i = 0; i < 16; i++) {
            writer.writeByte(gameState[i] ? 1 : 0);
        }
        writer.writeInt(GameController.idleTicks);
        writer.writeInt(GameController.distanceTravelled);
        writer.writeInt(GameController.scoreGained);
        writer.writeInt(GameController.comboCount);
        writer.writeInt(GameController.hitCount);
        writer.writeInt(GameController.jumpCount);
        writer.writeInt(GameController.pausedTicks);
        writer.writeInt(GameController.bonusCount);
        writer.writeInt(GameController.ghostEvents);
        for (int i = 0; i < GameController.unlockedFlags.length; i++) {
            writer.writeByte(GameController.unlockedFlags[i]);
        }
        MapService.saveRecord("c", writer, 0);
    }
    public static final void loadProgress() {
        DataReader reader = MapService.loadRecord("c");
        if (reader != null) {
            PuzzleGame.readState(reader);
            for (int world = 0; world < 9; world++) {
                for (int stage = 0; stage < 11; stage++) {
                    bestScores[world][stage] = reader.readInt();
                    bestTimes[world][stage] = reader.readInt();
                    liveSaveData[world][stage] = reader.readInt();
                    pendingSaveData[world][stage] = reader.readInt();
                    mapData[world][stage] = reader.readInt();
                    posUnlocked[world][stage] = reader.readByte() == 1;
                    if (posUnlocked[world][stage]) {
                        selRow = world;
                        lastRow = world;
                        selCol = stage;
                        nextStage = stage;
                    }
                }
            }
            lastLevelCompleted = (reader.readByte() == 1);
            introPending = (reader.readByte() == 1);
            gridReady = (reader.readByte() == 1);
            hasSaveData = (reader.readByte() == 1);
            tutorialStep = reader.readByte();
            for (int i = 0; i < 16; i++) {
                gameState[i] = reader.readByte() == 1;
            }
            GameController.idleTicks = reader.readInt();
            GameController.distanceTravelled = reader.readInt();
            GameController.scoreGained = reader.readInt();
            GameController.comboCount = reader.readInt();
            GameController.hitCount = reader.readInt();
            GameController.jumpCount = reader.readInt();
            GameController.pausedTicks = reader.readInt();
            GameController.bonusCount = reader.readInt();
            GameController.ghostEvents = reader.readInt();
            for (int i = 0; i < GameController.unlockedFlags.length; i++) {
                GameController.unlockedFlags[i] = reader.readByte();
            }
            stageUnlocked = false;
            return;
        }
        resetProgress();
    }
    public static final void resetProgress() {
        PuzzleGame.resetState(null);
        for (int world = 0; world < 9; world++) {
            for (int stage = 0; stage < 11; stage++) {
                bestScores[world][stage] = 0;
                bestTimes[world][stage] = 0;
                liveSaveData[world][stage] = 0;
                pendingSaveData[world][stage] = 0;
                mapData[world][stage] = 0;
                bestTimes[world][stage] = 0;
                liveSaveData[world][stage] = 0;
                pendingSaveData[world][stage] = 0;
                posUnlocked[world][stage] = false;
            }
        }
        lastRow = 0;
        lastLevelCompleted = false;
        introPending = true;
        gridReady = true;
        hasSaveData = false;
        allStarsCollected = false;
        scoreTierRaised = false;
        timeTierRaised = false;
        posUnlocked[0][0] = true;
        for (int i = 0; i < 16; i++) {
            gameState[i] = false;
        }
        GameController.idleTicks = 0;
        GameController.distanceTravelled = 0;
        GameController.scoreGained = 0;
        GameController.comboCount = 0;
        GameController.hitCount = 0;
        GameController.jumpCount = 0;
        GameController.pausedTicks = 0;
        GameController.bonusCount = 0;
        GameController.ghostEvents = 0;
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
    public static void paint(Graphics g) {
        int width = MapService.getWidth();
        int height = MapService.getHeight();
        switch (screenState) {
            case 19: {
                GameController.paint(g);
                if (showingResult && !inputLocked) {
                    Graphics target = g;
                    int w = MapService.getWidth();
                    int h = MapService.getHeight();
                    // Score counts up over 5 seconds
                    int a;
                    if ((a = actionTicks * tempScore / 5000) > tempScore) {
                        a = tempScore;
                    }
                    if (actionTicks > 5000) {
                        actionTicks = 5000;
                    }
                    String str = (new StringBuffer()).append("").append(a).toString();
                    int num = h / 4;
                    int sum = w - DCThrillNY.scoreFont.stringWidth("0000") >> 1;
                    int o = 0;
                    if (a >= DifficultyTable.targetScores[PuzzleGame.getWorld() - 1][PuzzleGame.getStage() - 1]) {
                        o += 2;
                    } else if (a >= DifficultyTable.targetScores[PuzzleGame.getWorld() - 1][PuzzleGame.getStage() - 1] * 3 / 5) {
                        o++;
                    }
                    int halfWidth = GameController.menuLabelA.getWidth() >> 1;
                    int newSum = sum - halfWidth;
                    if (o == 0) {
                        GameController.menuLabelA.draw(target, newSum - halfWidth, num + halfWidth);
                    } else if (o == 1) {
                        GameController.menuLabelB.draw(target, newSum - halfWidth, num + halfWidth);
                    } else {
                        GameController.menuLabelC.draw(target, newSum - halfWidth, num + halfWidth);
                    }
                    DCThrillNY.scoreFont.drawString(target, str, newSum + halfWidth, num, 20);
                }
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
                GameController.gameView.render(g, loadingScreen.overlayFlag);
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
    public static void showRanking(Menu menu, int scoreCount, int width) {
        menu.configure(scoreCount, playerCount, width);
        boolean[] used = new boolean[playerCount];
        for (int k = 0; k < playerCount; k++) {
            int best = Integer.MIN_VALUE;
            int bestIdx = 0;
            for (int i = 0; i != playerCount; i++) {
                if (!used[i] && finalScores[i] > best) {
                    best = finalScores[i];
                    bestIdx = i;
                }
            }
            used[bestIdx] = true;
            menu.setItem(k, 1, MapService.format(MapService.getText(50), new String[]{(new StringBuffer()).append("").append(bestIdx + 1).toString(), (new StringBuffer()).append("").append(best).toString()}), (Image[]) null, 0);
        }
    }
    public static int cellStars(int w, int l) {
        return Math.min(5, bestScores[w][l] * 2500 / DifficultyTable.targetScores[w][l] / 500);
    }
    public static int rowStars(int w) {
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += cellStars(w, i);
        }
        return sum;
    }
    private static int computeTimeTier() {
        int total = totalScore();
        if (total < DifficultyTable.thresholdsA[0]) {
            return 2;
        }
        if (total < DifficultyTable.thresholdsA[1]) {
            return 3;
        }
        return 4;
    }
    private static int computeScoreTier() {
        int total = totalScore();
        if (total < DifficultyTable.thresholdsB[0]) {
            return 2;
        }
        if (total < DifficultyTable.thresholdsB[1]) {
            return 4;
        }
        if (total < DifficultyTable.thresholdsB[2]) {
            return 6;
        }
        return 8;
    }
    public static String levelTitle() {
        return (new StringBuffer()).append(PuzzleGame.getWorld()).append(". ").append(MapService.getText(levelMessageIds[PuzzleGame.getWorld() - 1])).append(" - ").append(MapService.getText(15)).append(" ").append(PuzzleGame.getStage()).toString();
    }
    public static String levelTitleFor(int level, int pane) {
        return (new StringBuffer()).append(level + 1).append(". ").append(MapService.getText(levelMessageIds[level])).append(" - ").append(MapService.getText(15)).append(" ").append(pane + 1).toString();
    }
    public static void recordScore() {
        int score = GameController.getCurrentScore();
        finalScores[roundNumber - 1] = score;
        boolean best = true;
        if (roundNumber > 1) {
            for (int i = 0; i < roundNumber - 1; i++) {
                if (finalScores[i] > score) {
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
    public static int resolveTransition(int type) {
        int offset = 0;
        effectVoid = 0;
        switch (type) {
            case 2: {
                effectVoid = 12;
                return 15;
            }
            case 5:
                if (introPending) {
                    offset = 3;
                    effectVoid = 3;
                }
                return offset + PuzzleGame.getScreenOffset();
            case 11: {
                return 12;
            }
            case 13: {
                ScreenManager.setScreenId(6);
                effectVoid = 3;
                return 12;
            }
        }
        return 0;
    }
    public static void onSoftKey(int screenStateIndex, int buttonIndex) {
        switch (screenStateIndex) {
            case 1:
                ScreenManager.buildScreen(0, buttonIndex);
                return;
            case 13:
                ScreenManager.buildScreen(0, buttonIndex);
                MenuScreen.advance(effectVoid, buttonIndex);
                return;
            case 5:
                if (introPending) {
                    ScreenManager.buildScreen(0, buttonIndex);
                }
                PuzzleGame.buildStageLayout(effectVoid, buttonIndex);
                return;
            case 11:
                if (buttonIndex == 0) {
                    Bootstrap.start();
                    ImageLoader.initialize();
                    GameController.init();
                    leftIcon = new FrameImage(ImageLoader.load(1114117, true), false);
                    rightIcon = new FrameImage(ImageLoader.load(1114116, true), false);
                    (popup = new Menu()).configure(1, 1, 1);
                    popup.itemStates[0] = 1;
                    popup.setStyle(4);
                }
                lastRow = 2;
                GameController.setMode(22, buttonIndex, 4, 6, true);
                return;
            case 2:
                if (buttonIndex == 0) {
                    showLoadingScreen(levelTitle(), true);
                    dismissMessage();
                    levelId = 11 * selRow + selCol;
                    showingResult = false;
                    skipSave = false;
                    if (playerCount > 1) {
                        GameController.isTutorialOnly = true;
                        GameController.replayMode = true;
                    } else if (GameController.hasLevel(levelId)) {
                        GameController.isTutorialOnly = true;
                        GameController.replayMode = false;
                    } else {
                        GameController.isTutorialOnly = false;
                        GameController.replayMode = false;
                    }
                }
                GameController.setMode(levelId, buttonIndex, computeTimeTier(), computeScoreTier(), false);
                ScreenManager.buildScreen(effectVoid, buttonIndex);
                return;
        }
    }
    public static void releaseForScreen(int screenStateIndex) {
        switch (screenStateIndex) {
            case 1:
                ScreenManager.disposeAll();
                return;
            case 2:
                Resources.free();
                ScreenManager.disposeAll();
                return;
            case 5:
                ScreenManager.disposeAll();
                if (!PuzzleGame.isRetained()) {
                    PuzzleGame.release();
                }
                return;
            case 11:
                Resources.free();
                return;
            case 13:
                ScreenManager.disposeAll();
                MenuScreen.release();
                return;
        }
    }
    public static void enterScreen(int screenIndex, int screenStateIndex) {
        screenState = screenStateIndex;
        inputFlags = 0;
        if (screenStateIndex != 19 || screenIndex != 6 && screenIndex != 65541 || roundAborted) {
            popupShown = false;
        }
        if (screenStateIndex != 38 && screenStateIndex != 39) {
            updateSoftKeys();
        }
        switch (screenStateIndex) {
            case 19: {
                if (screenIndex != 6 && screenIndex != 65541) {
                    GameController.restartLevel();
                    updateSoftKeys();
                    if (GameController.mode != 2) {
                        triggerPopup(MapService.getText(20));
                    }
                    GameController.gameView.resetView();
                    GameController.phaseTag = 0;
                    GameController.ghostSpawned = false;
                    tagIndex = 0;
                    break;
                }
                if (popupShown) {
                    MapService.clearSoftKeys();
                    MapService.addSoftKey(1, 0);
                }
                if (roundAborted && abortMessagePending && GameController.mode != 2) {
                    abortMessagePending = false;
                    triggerPopup(MapService.getText(20));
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
                GameController.gameView.BeginsearchInfo();
                if (timeTierRaised) {
                    timeTierRaised = false;
                    triggerPopup(MapService.getText(39));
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
                lastLevelCompleted = true;
                stageComplete = false;
                ScreenManager.resetScreen();
                saveProgress();
                break;
            case 39:
                lastLevelCompleted = true;
                hasSaveData = true;
                ScreenManager.resetScreen();
                saveProgress();
                break;
        }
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
    public static void showTitle() {
        (titleScreen = new Menu()).configure(1, 1, 1);
        titleScreen.setTitle(levelTitle(), (Image) null, 1);
        titleScreen.setStyle(3);
        titleScreen.setBounds(0, 0, MapService.getWidth(), MapService.getHeight());
    }
    public static void triggerPopup(String str) {
        popup.setItem(0, 1, str, (Image[]) null, -1);
        int a = MapService.getWidth() * 3 / 4;
        int a2 = popup.measureHeight(a, MapService.getHeight() * 3 / 4);
        int b = Math.max(a2, DCThrillNY.smallFont.getHeight() * 3);
        popup.setBounds(MapService.getWidth() - a >> 1, MapService.getHeight() - b >> 1, a, b);
        popup.open();
        popupTickCount = 0;
        popupShown = true;
    }
    public static void updateSoftKeys() {
        MapService.clearSoftKeys();
        switch (screenState) {
            case 19: {
                if (GameController.playerState != null) {
                    if (GameController.playerState.isRunning()) {
                        MapService.addSoftKey(14, 0);
                    } else if (showingResult) {
                        MapService.addSoftKey(14, 0);
                        return;
                    }
                    MapService.addSoftKey(9, 0);
                }
                return;
            }
            case 22: {
                MapService.addSoftKey(14, 0);
                return;
            }
            case 24: {
                MapService.addSoftKey(1, 0);
                MapService.addSoftKey(5, 0);
                return;
            }
            default:
                return;
        }
    }
    public static void pauseRound() {
        GameController.startGame(false);
        inputLocked = true;
        skipSave = true;
        showingResult = true;
    }
    public static void markRoundOver() {
        leftPressTicks = 0;
        roundAborted = true;
		GameController.reset();
        showingResult = false;
        abortMessagePending = true;
        TutorialScreen.message = null;
    }
    public static void clearRoundFlags() {
        skipSave = false;
        showingResult = false;
    }
    public static final int totalScore() {
        int total = 0;
        for (int w = 0; w < 9; w++) {
            for (int l = 0; l < 11; l++) {
                total += bestScores[w][l];
            }
        }
        return total;
    }
    public static void disableSave() {
        saveDisabled = true;
    }
    public static void showLoadingScreen(String text, boolean closable) {
        disposeLoadingScreen();
        (loadingScreen = new Menu()).configure(0, 0, 3);
        loadingScreen.setTitle(text, (Image) null, 1);
        if (closable) {
            loadingScreen.setStyle(3);
        } else {
            loadingScreen.setStyle(2);
        }
        loadingScreen.setBounds(0, 0, MapService.getWidth(), MapService.getHeight());
        loadingScreen.open();
    }
    public static void updateLoadingScreen(String text, boolean closable) {
        if (loadingScreen == null) {
            showLoadingScreen(text, false);
        }
        loadingScreen.setTitle(text, (Image) null, 1);
        int width = MapService.getWidth() - 8;
        int height = MapService.getHeight();
        loadingScreen.relayout(width, height, false);
    }
    public static void dismissMessage() {
        if (loadingScreen != null) {
            loadingScreen.hide();
        }
    }
    public static void tickLoadingScreen(int delta) {
        if (loadingScreen != null) {
            loadingScreen.update(delta);
        }
    }
    public static void paintLoadingScreen(Graphics g) {
        if (loadingScreen != null) {
            loadingScreen.paint(g);
        }
    }
    public static void disposeLoadingScreen() {
        if (loadingScreen != null) {
            loadingScreen.dispose();
            loadingScreen = null;
        }
    }
}
