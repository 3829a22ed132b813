/*
 * Runs a single ride: it moves between waiting, live play, a finish sequence and two replay modes,
 * gives the player and an optional ghost their buttons each frame, and reports from tick whether
 * play goes on, has ended or has crashed. Live input is packed into recordedInput. saveLevel
 * run-length encodes it into one of 99 slots, persistLevels writes those slots to the "g" record,
 * and setMode event 4 expands a slot into ghostInput for a ghost racer. The renderer from setMode
 * event 1 must exist before startGame, reset or restartLevel build the racers, which
 * updateInputFlags, tick and paint then use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameController {
	public static TrackRenderer renderer;
	public static Racer player;
	private static Racer ghost;

	/**
	 * 0 waits for a key, 1 is live play, 3 is the finish sequence, and 2 and 4 replay
	 * recordedInput; tick returns 1 for a finished replay only in mode 2, and mode 4 also skips
	 * the HUD.
	 */
	public static int mode = 0;
	private static int modeTicks = 0;
	// recorded input: two bits per frame, four frames packed into each byte
	private static byte[] recordedInput = new byte[2250];
	/**
	 * Frame cursor into recordedInput, used both for recording (modes 1 and 3) and for replay
	 * (modes 2 and 4).
	 */
	private static int recordIndex;
	private static int playbackIndex;
	private static byte[] ghostInput = new byte[2250];
	/**
	 * Encoded recordings per slot, null when empty; saveLevel writes them and setMode event 4
	 * decodes them.
	 */
	private static byte dlLevels[][] = new byte[99][];
	private static byte dlLevelInfo[][] = new byte[99][4];

	private static boolean playerButtonOne;

	private static boolean ghostButtonOne;

	private static boolean playerButtonTwo;

	private static boolean ghostButtonTwo;

	public static FrameImage bronzeMedal;
	public static FrameImage silverMedal;
	public static FrameImage goldMedal;

	private static int initialCarX;
	private static int ghostStartX;
	private static int initialCarY;
	private static int ghostStartY;
	/**
	 * Progress values of the latest three single-player crashes, newest first, with -1 for none.
	 */
	public static int[] crashPoints = new int[3];

	public static boolean multiplayer = false;
	public static boolean ghostFromLastRun = false;
	public static boolean ghostBonusGiven = false;
	public static boolean playerCrashed = false;

	/**
	 * Flags only ever go from 0 to 1: index stage minus one when that stage's row is full, 9 for
	 * canContinue, 10 for allPerfect.
	 */
	public static byte[] unlockedFlags = new byte[11];

	public static int rideTime;
	public static int distanceTravelled;
	public static int airTime;
	public static int scoreGained;
	public static int bonusCount;
	public static int ghostsBeaten;
	public static int recordSpeed;
	public static int recordAirtime;
	public static int recordJump;
	public static int rideAirtime;
	public static int rideSpeed;
	public static int rideJump;

	private static int width;
	private static int height;
	public static int comboLevel;
	private static int comboPhase = 0;
	private static int comboTimer = 0;
	private static int comboStartScore = 0;
	private static int comboAccum = 0;

	/**
	 * Restores saved slots in the layout persistLevels writes: 99 length-prefixed arrays, then
	 * four info bytes per slot. A length of zero or less leaves the slot null, and a read failure
	 * keeps whatever was read before it.
	 */
	public static void init() {
		bronzeMedal = new FrameImage(ImageLoader.load(2097164, true), false);
		silverMedal = new FrameImage(ImageLoader.load(2097165, true), false);
		goldMedal = new FrameImage(ImageLoader.load(2097163, true), false);

		byte[] arr = Display.loadRecord("g");
		if (arr != null) {
			try {
				ByteArrayInputStream bytes = new ByteArrayInputStream(arr);
				DataInputStream in = new DataInputStream(bytes);
				for (int i = 0; i < dlLevels.length; i++) {
					short a2 = in.readShort();
					if (a2 > 0) {
						dlLevels[i] = new byte[a2];
						for (int j = 0; j < a2; j++) {
							dlLevels[i][j] = in.readByte();
						}
					}
				}
				for (int i2 = 0; i2 < dlLevelInfo.length; i2++) {
					for (int j = 0; j < dlLevelInfo[i2].length; j++) {
						dlLevelInfo[i2][j] = in.readByte();
					}
				}
			} catch (IOException exc) {
			}
		}
	}

	public static final int getCurrentScore() {
		return !player.isCrashed() ? player.score : 0;
	}

	public static final int getTopSpeed() {
		return !player.isCrashed() ? player.topSpeed : 0;
	}

	/**
	 * Bits are ORed in, so the buffer must be zeroed first, as reset and setMode event 5 do.
	 * Example: frame 6 lands in byte 1 at shift 4.
	 */
	private static final void recordButtons(byte buttons) {
		int index = recordIndex >> 2;
		int shift = (recordIndex & 3) << 1;
		if (index < recordedInput.length) {
			recordedInput[index] |= buttons << shift;
			recordIndex++;
		}
	}

	/**
	 * Reads the slot at the ghost or replay cursor and advances that cursor; the mask drops the
	 * sign bits that shifting the byte brings in. Past the end it returns 1, button one alone, and
	 * the cursor stays put.
	 */
	private static final byte readButtons(boolean fromGhost) {
		int index = 0;
		int i = 0;
		byte[] bb;
		int validBit = 0;
		if (fromGhost) {
			index = playbackIndex >> 2;
			i = (playbackIndex & 3) << 1;
			bb = ghostInput;
		} else {
			index = recordIndex >> 2;
			i = (recordIndex & 3) << 1;
			bb = recordedInput;
		}
		if (index < bb.length) {
			validBit = bb[index] >> i;
			if (fromGhost)
				playbackIndex++;
			else
				recordIndex++;
			validBit &= 3;
		} else {
			validBit = 1;
		}
		return (byte) validBit;
	}

	/**
	 * Consumes or produces one two-bit slot per frame in modes 1 to 4, so a replay lines up frame
	 * for frame with its recording.
	 */
	public final static void updateInputFlags() {
		if (mode == 1) {
			boolean buttonOne = LevelController.leftPressed;
			boolean buttonTwo = LevelController.rightPressed;
			byte state = 0;
			if (buttonOne)
				state |= (byte) 1;
			if (buttonTwo)
				state |= (byte) 2;
			recordButtons(state);
			playerButtonOne = buttonOne;
			playerButtonTwo = buttonTwo;
			if (multiplayer) {
				byte state2 = readButtons(true);
				ghostButtonOne = (state2 & 1) != 0;
				ghostButtonTwo = (state2 & 2) != 0;
			}
		} else {
			if (mode == 2 || mode == 4) {
				byte state = readButtons(false);
				playerButtonOne = (state & 1) != 0;
				playerButtonTwo = (state & 2) != 0;
			} else if (mode == 3) {
				recordButtons((byte) 1);
				playerButtonOne = true;
				playerButtonTwo = false;
			} else {
				playerButtonOne = playerButtonTwo = false;
			}
		}
		return;
	}

	public final static boolean isPlayerButtonOne() {
		return playerButtonOne;
	}

	public final static boolean isGhostButtonOne() {
		return ghostButtonOne;
	}

	public final static boolean isPlayerButtonTwo() {
		return playerButtonTwo;
	}

	public final static boolean isGhostButtonTwo() {
		return ghostButtonTwo;
	}

	/**
	 * Runs one setup step chosen by event, first clearing the renderer's place state whenever a
	 * renderer exists. Events 6 to 11 load renderer stage 0 to 5.
	 */
	public final static void setMode(int level, int event, int x, int y,
			boolean cheesy) {
		if (renderer != null) {
			renderer.placeState = -1;
			renderer.placeIndex = -1;
			renderer.placeChanged = false;
		}
		switch (event) {
		case 0:
			initialCarX = x;
			initialCarY = y;
			for (int i = 0; i < crashPoints.length; i++) {
				crashPoints[i] = -1;
			}
			break;
		case 1:
			if (renderer == null) {
				renderer = new TrackRenderer();
			}
			break;
		case 2:
			TrackData.loadLevel(level);
			break;
		case 3:
			break;
		case 4: {
			// A ghost from the last run is already in ghostInput, put there by saveLevel, so only
			// a downloaded ghost is decoded.
			if (multiplayer && !ghostFromLastRun) {
				byte level2[] = dlLevels[level];
				// A fresh zeroed buffer restores the trailing zero bytes that saveLevel trims.
				// Example: -1, -124, 7 writes 7 four times, since -124 + 128 = 4.
				byte[] bits = new byte[2250];
				int pos = 0;
				int i = 0;
				// -1 starts a run: (count - 128), then the repeated byte
				while (i < level2.length) {
					byte data = level2[i++];
					if (data == -1) {
						int repeat = level2[i++] + 128;
						byte bit = level2[i++];
						for (int j = 0; j < repeat; j++) {
							bits[pos++] = bit;
						}
					} else {
						bits[pos++] = data;
					}
				}
				ghostInput = bits;
				playbackIndex = 0;
				ghostStartX = dlLevelInfo[level][0];
				ghostStartY = dlLevelInfo[level][1];
			}
		}
			break;
		case 5: { // resetGame
			mode = 0;
			modeTicks = 0;
			recordIndex = 0;
			TrackRenderer.messageTimer = 0;
			LevelController.stateTicks = 0;
			for (int i = 0; i < recordedInput.length; i++) {
				recordedInput[i] = 0;
			}
			initPhase();
			break;
		}
		default:
			event -= 6;
			if (event < 6)
				renderer.loadStage(event, cheesy);
			break;
		}
	}

	public static final void refreshView() {
		renderer.resetPlace();
	}

	private static final void clearInfo() {
		for (int i = 0; i < recordedInput.length; i++) {
			recordedInput[i] = 0;
		}
	}

	/**
	 * Each byte 0xAA holds the slot value 2 four times, so the mode 4 replay that follows holds
	 * button two alone on every frame.
	 */
	public final static void resetStateBits() {
		for (int i = 0; i < recordedInput.length; i++) {
			recordedInput[i] = (byte) 0xAA;
		}
		startGame(true);
	}

	public final static void startGame(boolean recording) {
		recordIndex = 0;
		mode = recording ? 4 : 2;
		modeTicks = 0;
		player = new Racer(initialCarX, initialCarY,
				TrackData.vehicles[0], false);
		renderer.bindRacers(player, null);
	}

	/**
	 * The ghost test reduces to multiplayer and either a downloaded ghost or a round after the
	 * first; mode and both cursors are left as they are.
	 */
	public final static void restartLevel() {
		player = new Racer(initialCarX, initialCarY, TrackData.vehicles[0], false);
		if ((multiplayer && !ghostFromLastRun) || (multiplayer && ghostFromLastRun && LevelController.roundNumber > 1)) {
			ghost = new Racer(ghostStartX, ghostStartY, TrackData.vehicles[0], true);
		} else {
			ghost = null;
		}
		renderer.bindRacers(player, ghost);
	}

	/**
	 * Zeroes the recording and both cursors, returns to mode 0 and rebuilds the racers, giving
	 * every multiplayer run a ghost and re-arming its bonus.
	 */
	public final static void reset() {
		playbackIndex = 0;
		recordIndex = 0;
		clearInfo();

		mode = 0;
		modeTicks = 0;
		player = new Racer(initialCarX, initialCarY, TrackData.vehicles[0], false);
		if (multiplayer) {
			ghost = new Racer(ghostStartX, ghostStartY, TrackData.vehicles[0], true);
			ghostBonusGiven = false;
			LevelController.ghostBonus = 0;
		} else {
			ghost = null;
		}

		renderer.bindRacers(player, ghost);
		initPhase();
		renderer.placeIndex = -1;
		renderer.placeChanged = false;
	}

	/**
	 * Returns 0 to keep going, 1 when a mode 2 replay or the finish sequence ends, and 2 when the
	 * player has crashed; the crash check comes first and wins over the others.
	 */
	public final static int tick(int deltaT) {
		modeTicks += deltaT;
		if (mode == 3 || mode == 1 || mode == 2 || mode == 4) {
			player.update(deltaT);
			if (mode == 1) {
				if (multiplayer && ghost != null && !ghost.isDone())
					ghost.update(deltaT);
			}
		}
		renderer.resetCamera(true);
		renderer.easeCamera(deltaT);
		renderer.updateEffects(deltaT);
		if (mode != 4)
			renderer.updateHud(deltaT);
		if (mode == 1) {
			switch (comboPhase) {
			case 0: {
				if (player.airSteps() > 0) {
					comboPhase = 1;
					comboTimer = 0;
					comboStartScore = player.score;
				}
				break;
			}
			case 1: {
				// Example: 150 points since take-off give comboLevel 1, and 250 give 2; after
				// landing, phase 2 waits until comboTimer passes 500 before a new jump counts.
				int pts = player.score - comboStartScore;
				if (pts > 200)
					comboLevel = 2;
				else if (pts > 100)
					comboLevel = 1;
				else
					comboLevel = 0;
				if (player.airSteps() <= 0) {
					comboPhase = 2;
					comboTimer = 0;
				}
				break;
			}
			case 2: {
				if (comboTimer > 500) {
					comboPhase = 0;
					comboTimer = 0;
				}
			}
			}
			comboTimer += deltaT;

			// Example: no gain and deltaT 20 adds (100 * 20) >> 8 = 7.
			comboAccum += ((100 + player.score - comboStartScore) * deltaT) >> 8;
		}

		if (player.isDone()) {
			playerCrashed = player.isCrashed();
			if (playerCrashed) {
				if (LevelController.playerCount == 1) {
					int crashPoint = player.progress[0];
					for (int i = crashPoints.length - 1; i > 0; i--) {
						crashPoints[i] = crashPoints[i - 1];
					}
					crashPoints[0] = crashPoint;
				}
				return 2;
			}

			// Finishing in single player while the ghost is still running adds 10 percent once, by
			// integer division: a finalScore of 1234 gains 123.
			if (LevelController.playerCount == 1 && ghost != null && !ghost.isDone() && !ghostBonusGiven) {
				ghostBonusGiven = true;
				int points = (player.finalScore * 10 / 100);
				player.finalScore += points;
				LevelController.ghostBonus = points;

				ghostsBeaten++;
			}
		}
		if (mode == 2) {
			if (player.isDone())
				return 1;
		}
		switch (mode) {
		case 0:
			if (LevelController.rightPressed || LevelController.leftPressed) { // start game
				rideSpeed = rideAirtime = rideJump = 0;
				if (LevelController.playerCount == 1) {
					LevelController.playCounts[LevelController.selRow][LevelController.selCol]++;
				}

				mode = 1;
				modeTicks = 0;

			}
			break;
		case 1:
			if (player.hasFinished()) {
				mode = 3;
				int star = PuzzleGame.getCurrentStage();
				int i = PuzzleGame.getSelectedColumn();
				// The crowd starts when score * 5 / table entry is at least 3. With entry 426, a
				// score of 256 gives 1280 / 426 = 3 and qualifies, while 255 gives 2 and does not.
				// Stage and column are 1-based.
				int diff = getCurrentScore() * 5;
				diff /= GameTables.difficultyTable[star - 1][i - 1];
				if (diff > 2) {
					renderer.startCrowd(5000);
				}

				modeTicks = 0;
				LevelController.updateSoftKeys();
			}
			break;
		case 3:
			if (LevelController.skipRequested || (modeTicks > 5000 && renderer.isCrowdIdle())) {
				LevelController.skipRequested = false;
				player.score = player.finalScore;

				modeTicks = 0;
				return 1;
			}
			break;
		}

		return 0;
	}

	/**
	 * For a fresh run, stores the start position and tutorial step, run-length encodes the
	 * recording into the slot, then saves; for a ghost from the last run it only moves the ghost
	 * start to the player's start. In multiplayer the unencoded copy becomes ghostInput.
	 */
	public final static void saveLevel(int level) {
		byte level2[] = new byte[recordedInput.length];
		System.arraycopy(recordedInput, 0, level2, 0, recordedInput.length);
		if (!ghostFromLastRun) {
			dlLevelInfo[level][0] = (byte) initialCarX;
			dlLevelInfo[level][1] = (byte) initialCarY;
			dlLevelInfo[level][3] = (byte) LevelController.tutorialStep;

			byte source[] = level2;

			byte[] levelImage = source;
			int maxLen = levelImage.length;
			int minLen = 0;
			int offset = 0;

			// Trailing zero bytes are dropped, so an all-zero recording encodes to an empty array.
			for (int i3 = levelImage.length - 1; i3 >= 0
					&& levelImage[i3] == 0; i3--) {
				maxLen--;
			}
			byte level3[] = new byte[maxLen * 3];

			int count = 1;
			boolean repeats = maxLen == 1; // a lone first byte is written after the loop

			byte last = levelImage[minLen];
			byte rle[] = level3;

			// runs longer than 3 become -1, (count - 128), value
			for (int i = minLen + 1; i < maxLen; i++) {
				boolean doWrite = false;
				boolean noMore = false;
				if (i == (maxLen - 1)) {
					noMore = true;
					doWrite = true;
				}
				// count stops at 255 so that count - 128 fits a signed byte; a longer run is split
				// in two.
				if (last == levelImage[i] && count < 0xff) {
					count++;
				} else {
					doWrite = true;
					if (noMore)
						repeats = true;
				}
				if (doWrite) {
					// The value -1 is always escaped so the decoder never takes it for a marker.
					// Example: five 0x55 bytes become -1, -123, 0x55, and the output never exceeds
					// three bytes per input byte.
					if (count > 3 || last == -1) {
						rle[offset++] = -1;
						rle[offset++] = (byte) (count - 128);
						rle[offset++] = last;
					} else {
						for (int j = 0; j < count; j++) {
							rle[offset++] = last;
						}
					}
					count = 1;
				}
				last = levelImage[i];
			}
			if (repeats) {
				if (levelImage[maxLen - 1] == -1) { // a lone 0xFF byte would read as a run marker
					rle[offset++] = -1;
					rle[offset++] = (byte) (1 - 128);
				}
				rle[offset++] = levelImage[maxLen - 1];
			}
			rle = new byte[offset];
			System.arraycopy(level3, 0, rle, 0, rle.length);
			dlLevels[level] = rle;

			persistLevels();
		} else {
			ghostStartY = initialCarY;
			ghostStartX = initialCarX;
		}

		if (multiplayer) {
			ghostInput = level2;
		}
	}

	/**
	 * Writes each slot as a short length, 0 when empty, then its bytes, then four info bytes per
	 * slot, matching what init reads. The record is saved even if writing stops early.
	 */
	private static void persistLevels() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < dlLevels.length; i++) {
				if (dlLevels[i] == null) {
					out.writeShort(0);
				} else {
					out.writeShort(dlLevels[i].length);
					out.write(dlLevels[i]);
				}
			}
			for (int i = 0; i < dlLevelInfo.length; i++) {
				for (int j = 0; j < dlLevelInfo[i].length; j++) {
					out.write(dlLevelInfo[i][j]);
				}
			}
		} catch (IOException e) {
		}
		Display.saveRecord("g", bytes.toByteArray());
	}

	public final static void clearLevels() {
		dlLevels = new byte[99][];
		dlLevelInfo = new byte[99][4];

		persistLevels();
	}

	public final static boolean hasLevel(int level) {
		return dlLevels[level] != null;
	}

	/**
	 * Replay modes draw the scene between black bars, each an eighth of the height tall: a height
	 * of 320 leaves rows 40 to 279. In mode 2 the R shows during the second half of every 1024 ms
	 * cycle.
	 */
	public final static void paint(Graphics g) {
		int w = Display.width();
		int h = Display.height();
		if (mode == 1 || mode == 0 || mode == 3) {

			renderer.drawScene(g);
			width = Display.width();
			height = Display.height();

			renderer.drawComboOverlay(g, comboPhase);
			g.setClip(0, 0, width, height);
			renderer.drawHud(g);
		} else {
			g.setColor(0x000000);
			g.fillRect(0, 0, w, h);

			int intoff = h >> 3;

			g.setClip(0, intoff, w, h - (intoff << 1));
			renderer.drawScene(g);
			g.setClip(0, 0, w, h);

			if (mode == 2) {
				if ((System.currentTimeMillis() & 0x3ff) > 511) {
					int off = w >> 5;
					DCThrillNY.font.drawText(g, "R", off, off, Graphics.TOP
							| Graphics.LEFT);
				}
			}
		}
	}

	private static final void initPhase() {
		comboLevel = comboPhase = comboTimer = 0;
	}

	public static boolean isJumpPhase() {
		return comboPhase != 0;
	}

	/**
	 * tickCount differences are scaled by 20, so this means more than 25 ticks since stallTick;
	 * crashedAfterStart likewise needs more than 75 ticks.
	 */
	public static boolean isStalled() {
		Racer racer = player;
		return racer.stallTick != 0
				&& ((racer.tickCount - racer.stallTick) * 20) > 500;
	}

	public static boolean crashedAfterStart() {
		Racer racer = player;
		return racer.isCrashed()
				&& (racer.tickCount * 20) > 1500;
	}

	public final static void unlockAchievements() {
		int gameIdx = PuzzleGame.getCurrentStage() - 1;

		if (PuzzleGame.isRowFull(gameIdx)) {
			if (unlockedFlags[gameIdx] == 0) {
				unlockedFlags[gameIdx] = 1;
			}
		}
		if (LevelController.canContinue) {
			if (unlockedFlags[9] == 0) {
				unlockedFlags[9] = 1;
			}
		}
		if (LevelController.allPerfect) {
			if (unlockedFlags[10] == 0) {
				unlockedFlags[10] = 1;
			}
		}
	}

	/**
	 * On each call while not crashed, adds 20 to ride time and then either air time or ground
	 * distance. For distance, the displacement from history entry 0 is scaled by 4/5 per axis,
	 * measured and converted with metresPerPixel. The gain counted comes from player.scoreGain(),
	 * and negative gains are ignored.
	 */
	public final static void accumulateStats(int scoreDiff) {
		if (!player.isCrashed()) {
			rideTime += 20;
			if (!player.inAir) {
				int mVel = player.cameraX
						- player.historyX[0];
				mVel <<= 2;
				mVel /= 5;
				int ang = player.cameraY
						- player.historyY[0];
				ang <<= 2;
				ang /= 5;
				int dist = Trig.magnitude(mVel, ang);
				dist = Math.abs(dist);

				distanceTravelled += FixedMath.multiply(dist, TrackData.metresPerPixel);
			} else {
				airTime += 20;
			}
		}
		scoreDiff = player.scoreGain();
		if (scoreDiff > 0) {
			scoreGained += scoreDiff;
		}
	}

	public static void advanceTime(int elapsed) { renderer.advanceTime(elapsed); }
	public static void paintView(Graphics g) { renderer.paintBackdrop(g); }
}
