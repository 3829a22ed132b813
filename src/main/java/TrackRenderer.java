/*
 * Renders a side-scrolling race scene and its HUD with a MIDP Graphics, and simulates the
 * short-lived effects that go with it: debris, flying wheels, skid puffs, exhaust sparks, speed
 * streamers, a camera shake and a burst of crowd particles. bindRacers attaches the player and an
 * optional rival and resets effect state, and loadStage lazily creates the sprites the other
 * methods draw. The update methods take a millisecond delta and advance particle arrays that
 * drawScene, paintRacerLayer and drawHud then read. World coordinates are fixed-point with 12
 * fractional bits; a point reaches the screen by subtracting the player's camera position,
 * shifting right by 12 and adding the eased camera anchor.
 */
import javax.microedition.lcdui.Graphics;

final class TrackRenderer {

	/**
	 * Normal car sprite with 32 rotation frames picked by angleSlot; its height also sizes the
	 * exhaust spawn spread, and loadStage(1) reads its sub-frames to build the wheel offset
	 * tables.
	 */
	private FrameImage carSprite;

	private FrameImage carShadow;

	/**
	 * Indexed [rotation slot 0..31][wheel 0..1], holding pixel offsets of each wheel from the car
	 * position; filled once in loadStage(1), which must run before paintRacer, spawnWreck or
	 * paintInfoPanel read it.
	 */
	private int wheelOffsetX[][];

	private int wheelOffsetY[][];

	private FrameImage wheelSprite;

	private FrameImage smokeSprite;

	private int viewWidth;

	private int viewHeight;

	/**
	 * Each row has 14 entries; drawScene draws one parallel rail line per entry but skips zero
	 * entries, so only the first three and last three lines appear. Only row 0 is read.
	 */
	private static int carColors[][] = {
	{ 11246152, 16179577, 9274198, 0, 0, 0, 0, 0, 0, 0, 0, 11246152, 16179577, 9274198 },
	{ 8888994, 12312800, 7374464, 0, 0, 0, 0, 0, 0, 0, 0, 8888994, 12312800, 7374464 },
	{ 4623023, 6795738, 4942460, 0, 0, 0, 0, 0, 0, 0, 0, 4623023, 6795738, 4942460 }
	};

	/**
	 * Read as post colours in drawScene: index 0 for the two outer spokes of a post, index 1 for
	 * the inner ones.
	 */
	private static int skyColors[] = { 9079177, 11579568, 13684944, 9079177 };

	private static int lineSegments;

	/**
	 * The chained assignment sets both this and lineSegments to the row length of carColors, 14,
	 * so the rail lines and the post spokes span the same width.
	 */
	private static int sideLength = lineSegments = carColors[0].length;

	private static int spokeCount = 5;

	/**
	 * Camera anchor on screen, fixed-point; easeCamera moves it toward camTargetX/camTargetY, and
	 * every world-to-screen conversion adds it.
	 */
	private int camX;

	private int camY;

	private int camTargetX;

	private int camTargetY;

	/**
	 * Fixed-point distance per millisecond, set by resetCamera(true) so the anchor reaches its
	 * target in about 1000 ms horizontally and 700 ms vertically.
	 */
	private int camVelX;

	private int camVelY;

	private Racer player;

	/**
	 * May be null; every use of it in the update and draw paths is guarded by a null check or by a
	 * rival-only branch.
	 */
	private Racer rival;

	private int elapsedTime;

	private FrameImage fxSpriteA;

	private FrameImage fxSpriteB;

	private FrameImage ghostSprite;

	private FrameImage ghostShadow;

	private int wheelIndexB[][];

	private int wheelIndexA[][];

	private int skidCount;

	private FrameImage trackTiles[][][];

	private FrameImage roadTilesA[][];

	private FrameImage roadTilesB[][];

	private FrameImage edgeTiles[];

	private FrameImage edgeTilesB[];

	private FrameImage finishTile;

	private FrameImage finishEdgeTile;

	private FrameImage gravelTile;

	/**
	 * Number of live debris pieces in the dust arrays; spawnWreck appends and bindRacers resets it
	 * to 0, and the arrays hold 8 entries.
	 */
	private int dustCount;

	private boolean dustFlip[] = new boolean[8];

	private int dustX[] = new int[8];

	private int dustY[] = new int[8];

	private int dustVelX[] = new int[8];

	private int dustVelY[] = new int[8];

	private int dustAngle[] = new int[8];

	private FrameImage puffSpriteA;

	private FrameImage puffSpriteB;

	private FrameImage sparkSprite;

	private int dustIndex = 0;

	/**
	 * Ring buffer of 8 skid puffs written at dustIndex by spawnSkid; older puffs are overwritten
	 * once it wraps.
	 */
	private int skidX[] = new int[8];

	private int skidY[] = new int[8];

	/**
	 * Age of each skid puff in ms, capped at 240; a value of 240 marks the puff as finished and
	 * stops it being drawn.
	 */
	private int skidAlpha[] = new int[8];

	private boolean skidRival[] = new boolean[8];

	/**
	 * Milliseconds since the last skid puff was spawned, so puffs are emitted at most every 120
	 * ms.
	 */
	private int sinceSkid;

	/**
	 * Exhaust sparks, [car segment][10][x, y, vx, vy, age]; an age of Integer.MIN_VALUE marks a
	 * free slot, and a negative age is a start delay before the spark shows.
	 */
	private int crowdSlots[][][];

	private int boostTimer = 0;

	private int boostOffsetX = 0;

	private int boostOffsetY = 0;

	private boolean isBoosting = false;

	/**
	 * True while boostSprite is playing at the point where the boost started.
	 */
	private boolean boostActive = false;

	private FrameImage boostSprite;

	private int boostTargetX;

	private int boostTargetY;

	private int crowdTimer = 0;

	private static final int[] crowdPrimes = { 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67 };

	/**
	 * Speed streamers, [car segment][4 trails][5 line segments][x1, y1, x2, y2]; Integer.MIN_VALUE
	 * in x1 marks a segment not yet drawn.
	 */
	private int crowdPose[][][][] = new int[4][4][5][4];

	private boolean crowdOn = false;

	private boolean crowdReset = false;

	/**
	 * Pairs of gradient end colours for the streamers; rows 0..8 are chosen by
	 * LevelController.selRow and row 9 is used once the player's tier exceeds 1.
	 */
	private static final int[][] streamerPalette = { { 42186, 11401432 }, { 42186, 11401432 }, { 42186, 11401432 }, { 14960128, 16297728 }, { 14960128, 16297728 }, { 14960128, 16297728 }, { 16619549, 16645986 }, { 16619549, 16645986 }, { 16619549, 16645986 }, { 3256576, 10612224 } };

	/**
	 * Top and bottom sky gradient colours, chosen by LevelController.lastRow.
	 */
	public static final int[][] skyPalette = { { 5160695, 15268594 }, { 5160695, 15268594 }, { 5160695, 15268594 }, { 16219736, 16449395 }, { 16219736, 16449395 }, { 16219736, 16449395 }, { 2883956, 11161808 }, { 2883956, 11161808 }, { 2883956, 11161808 } };

	private int crowdCooldown[];

	/**
	 * Crowd burst particles, [2 groups][20][x, y, vx, vy, age, lifetime, kind]; age -1 is dead,
	 * and kind 0 draws sparkSprite, 1 puffSpriteA, anything else puffSpriteB.
	 */
	private int crowdGroups[][][];

	/**
	 * Milliseconds left in which exhausted groups are refilled; after it runs out the burst ends
	 * once every particle has died.
	 */
	private int crowdTime;

	private boolean crowdActive = false;

	private FrameImage countdownA;

	private FrameImage countdownB;

	private FrameImage speedSprite;

	private FrameImage needleSprite;

	private FrameImage rpmSprite;

	private FrameImage gaugeSprite;

	private FrameImage digitSprite;

	private FrameImage lapSpriteA;

	private FrameImage lapSpriteB;

	private FrameImage lapLabel;

	private FrameImage lapDigits;

	private FrameImage trafficSpriteA;

	private FrameImage trafficSpriteB;

	private FrameImage barLeft;

	private FrameImage barStart;

	private FrameImage barMid;

	private FrameImage barEnd;

	/**
	 * Count of track signs already passed and acknowledged; a sign is only shown while its index
	 * in signTable is beyond this.
	 */
	public int placeIndex;

	public boolean placeChanged;

	/**
	 * Kind of the next sign, 0..2, or -1 when there is no sign to show.
	 */
	public int placeState;

	public boolean placeAhead;

	private int crowdX[] = new int[4];

	private int crowdY[] = new int[4];

	private FrameImage nitroSprite;

	private FrameImage nitroFlame;

	private FrameImage rearSpriteA;

	private FrameImage rearSpriteB;

	private int nitroTimer = 0;

	private int lastTier = 1;

	/**
	 * Shared by all instances: remaining time of the current scrolling message, restarted each
	 * time the text scrolls fully across.
	 */
	public static int messageTimer;

	public static String messageText;

	private FrameImage titleSprite;

	private static int messageCount;

	private static int messageWidth;

	private static final int messageBaseY;

	/**
	 * Full duration of the current message, 100 ms per character, used to turn messageTimer into a
	 * scroll position.
	 */
	private static int messageTotal;

	private int distanceDrawn;

	private int frameDelta;

	private FrameImage stripeSprite;

	private FrameImage stripeShadow;

	private FrameImage markerSprite;

	/**
	 * Per sky theme row and horizon layer, the right shift applied to the camera X when scrolling
	 * that layer; a larger shift scrolls the layer more slowly.
	 */
	private static final int slotLayout[][];

	/**
	 * Pixel heights above the screen bottom of each horizon layer at the lowest (laneOffsetA) and
	 * highest (laneOffsetB) camera height.
	 */
	private static final int laneOffsetA[];

	private static final int laneOffsetB[];

	private String infoLines[] = new String[4];

	private int infoWidths[] = new int[4];

	/**
	 * Average character width of each info line, used as its scroll speed in pixels per 500 ms.
	 */
	private int infoSpeeds[] = new int[4];

	private boolean infoVisible[] = new boolean[4];

	/**
	 * Horizontal scroll of each info line in fixed-point pixels.
	 */
	private int infoOffsets[] = new int[4];

	static {
		messageCount = 0;
		messageWidth = 0;
		// Evaluated once at class initialisation, so DCThrillNY.messageFont must already be set
		// the first time this class is touched.
		messageBaseY = DCThrillNY.messageFont.getHeight();
		messageTotal = 0;
		slotLayout = new int[][] {
		{ 9, 6, 3, 1 }, { 9, 6, 3, 1 }, { 9, 6, 3, 1 }, { 12, 6, 3, 1 },
		{ 12, 6, 3, 1 }, { 12, 6, 3, 1 }, { 24, 6, 3, 1 }, { 24, 6, 3, 1 }, { 24, 6, 3, 1 }
		};
		laneOffsetA = new int[] {
		10, 30, -40, -60
		};
		laneOffsetB = new int[] {
		70, 90, 100, 0
		};
	}

	// maps an angle in degrees to one of the 32 sprite rotation frames
	private static int angleSlot(int i) {
		// Valid for angles of -355 and above, where the sum stays non-negative. Frames run
		// backwards as the angle grows and are offset by 5 degrees: 0 gives (355*32)/360 = 31, so
		// slot 0; 5 gives 0, so slot 31; 17 gives 384/360 = 1, so slot 30.
		return 31 - ((i + 360 - 5) % 360 << 5) / 360;
	}

	/**
	 * Moves each axis of the camera anchor toward its target by velocity times elapsed ms, only
	 * when the velocity points toward the target, and clamps so it never overshoots. Example: camX
	 * 0, target 40960, velocity 4096, i 16 moves to 65536, which is clamped back to 40960.
	 */
	public final void easeCamera(int i) {
		if (camVelX > 0 && camTargetX > camX) {
			camX += camVelX * i;
			if (camTargetX < camX) {
				camX = camTargetX;
			}
		} else if (camVelX < 0 && camTargetX < camX) {
			camX += camVelX * i;
			if (camTargetX > camX) {
				camX = camTargetX;
			}
		}
		if (camVelY > 0 && camTargetY > camY) {
			camY += camVelY * i;
			if (camTargetY < camY) {
				camY = camTargetY;
			}
		} else if (camVelY < 0 && camTargetY < camY) {
			camY += camVelY * i;
			if (camTargetY > camY) {
				camY = camTargetY;
			}
		}
	}

	/**
	 * Camera anchor plus the boost shake offset, converted from fixed-point to whole pixels.
	 */
	private int camOffsetX() {
		return camX + boostOffsetX >> 12;
	}

	private int camOffsetY() {
		return camY + boostOffsetY >> 12;
	}

	/**
	 * Advances all world and screen effects by delta ms in a fixed order: debris, skid puffs,
	 * exhaust sparks, wheel particles, the boost shake, then the crowd burst. loadStage(0) and
	 * bindRacers must have run first, because crowdSlots, wheelIndexB, boostSprite and player are
	 * read without null checks.
	 */
	public final void updateEffects(int delta) {
		elapsedTime += delta;
		for (int k = 0; k != dustCount; k++) {
			// Gravity: the debris falls faster by delta/4 velocity units for each update.
			dustVelY[k] += delta >> 2;
			dustX[k] += dustVelX[k] * delta;
			dustY[k] += dustVelY[k] * delta;
		}
		for (int k = 0; k != 8; k++) {
			skidAlpha[k] += delta;
			// The cap at 240 is the finished marker that paintRacerLayer tests for.
			if (skidAlpha[k] > 240) skidAlpha[k] = 240;
		}
		sinceSkid += delta;
		// The player and rival are both checked before sinceSkid is reset, so in one update both
		// can emit while the 120 ms gap is still open.
		boolean spawned = spawnSkid(player);
		if (rival != null) spawned |= spawnSkid(rival);
		if (spawned) sinceSkid = 0;
		int carSpriteSize = carSprite.getHeight() >> 2;
		int fxSpriteSize = carSprite.getHeight() / 3;
		for (int racerIndex = 0; racerIndex < crowdSlots.length && racerIndex < player.carCount; racerIndex++) {
			int slots[][] = crowdSlots[racerIndex];
			for (int k = 0; k < slots.length; k++) {
				int slot[] = slots[k];
				if (slot[4] == Integer.MIN_VALUE) {
					int tier = player.getTier();
					// Higher tiers keep more spark slots busy: 5 + tier*5/9 gives 6 slots at tier
					// 2 and 10 at tier 9.
					if (player.getTier() > 1 && k < 5 + tier * 5 / 9) {
						int x = player.getX(racerIndex);
						// Sparks start behind the segment by a quarter of the car sprite height
						// along its angle, plus a random spread up to a third of that height.
						int backX = Trig.offsetX(player.angles[racerIndex], carSpriteSize) + Trig.nextRandom() % fxSpriteSize;
						int startX = x - (backX << 12);
						int startY = player.getY(racerIndex) - (Trig.offsetY(player.angles[racerIndex], carSpriteSize) + Trig.nextRandom() % fxSpriteSize << 12);
						slot[0] = startX;
						slot[1] = startY;
						int spreadX = FixedMath.divide(Trig.nextRandom() % 10, 10) + FixedMath.multiply(FixedMath.divide(Trig.nextRandom() % 5, 10), player.velocityX >> 1);
						slot[2] = (player.velocityX >> 2) + spreadX;
						int spreadY = FixedMath.divide(Trig.nextRandom() % 10, 10) + FixedMath.multiply(FixedMath.divide(Trig.nextRandom() % 10, 10), player.velocityY >> 1);
						slot[3] = (player.velocityY >> 2) + spreadY;
						// A random negative age, down to -61, delays each new spark so they do not
						// all appear at once.
						slot[4] = -(Trig.nextRandom() % 62);
					}
				} else {
					slot[4] += delta;
					// Sparks live 250 ms and then free their slot for the next spawn.
					if (slot[4] >= 250) slot[4] = Integer.MIN_VALUE;
					else {
						// Velocity is scaled by delta/20 in fixed-point, so the stored velocity is
						// movement per 20 ms.
						int step = FixedMath.divide(delta, 20);
						slot[0] += FixedMath.multiply(slot[2], step);
						slot[1] += FixedMath.multiply(slot[3], step);
					}
				}
			}
		}
		// Wheel particle layout: [0] wheel sprite part, [1] age in ms, [2..3] position, [4..5]
		// velocity.
		for (int k = 0; k != skidCount; k++) {
			int particle[] = wheelIndexB[k];
			if (particle[1] < 620) {
				particle[1] += delta;
				// On crossing 620 ms the wheel has settled into its last sprite, so its velocity
				// is cut to an eighth and gravity stops.
				if (particle[1] >= 620) {
					particle[4] >>= 3;
					particle[5] >>= 3;
				}
			} else particle[1] += delta;
			if (particle[1] < 620) particle[5] += delta >> 2;
			particle[2] += particle[4] * delta;
			particle[3] += particle[5] * delta;
		}
		if (boostActive) {
			if (boostSprite.isDone()) {
				boostActive = false;
			} else boostSprite.advance(delta);
		}
		// A new boost restarts the boost sprite at the player's head position and a 1000 ms camera
		// shake.
		if (player.boostStarts() > 0) {
			isBoosting = true;
			boostSprite.setFrame(0);
			boostTargetX = player.getX(0);
			boostTargetY = player.getY(0);
			boostActive = true;
			boostTimer = 1000;
		} else if (player.boostEnds() > 0) isBoosting = false;
		if (boostTimer > 0) {
			boostTimer -= delta;
			if (boostTimer <= 0) stopBoost();
			else {
				// The shake runs 4680 degrees (13 cosine cycles) across and 6120 degrees (17
				// cycles) down, so the motion does not repeat a simple path.
				int angle = (1000 - boostTimer) * 4680 / 1000;
				// Amplitude starts at width/64 pixels and falls linearly to 0; on a 240-pixel
				// screen the first offset is 3.75 pixels.
				int amplitude = ((Display.width() << 12 >> 6) * boostTimer) / 1000;
				boostOffsetX = FixedMath.multiply(Trig.cos(angle), amplitude);
				angle = (1000 - boostTimer) * 6120 / 1000;
				amplitude = ((Display.height() << 12 >> 6) * boostTimer) / 1000;
				boostOffsetY = FixedMath.multiply(Trig.cos(angle), amplitude);
			}
		}
		if (crowdActive) {
			// Particles more than an eighth of the screen outside any edge are killed rather than
			// moved.
			int margin = Display.width() >> 3;
			if (crowdTime > 0) crowdTime -= delta;
			boolean anyAlive = false;
			for (int group = 0; group < crowdGroups.length; group++) {
				// A group waits out its negative cooldown before its particles are moved or drawn.
				if (crowdCooldown[group] < 0) crowdCooldown[group] += delta;
				else {
					int slots[][] = crowdGroups[group];
					boolean alive = false;
					for (int k = 0; k < slots.length; k++) {
						int slot[] = slots[k];
						if (slot[4] != -1) {
							slot[4] += delta;
							if (slot[4] > slot[5]) slot[4] = -1;
							else if (slot[0] >= -margin << 12 && slot[0] <= Display.width() + margin << 12 && slot[1] >= -margin << 12 && slot[1] <= Display.height() + margin << 12) {
								alive = true;
								int step = FixedMath.divide(delta, 20);
								slot[0] += FixedMath.multiply(slot[2], step);
								slot[1] += FixedMath.multiply(slot[3], step);
								// Drag keeps 98% of the velocity each update and gravity then adds
								// 0.01 downward, both in fixed-point.
								int drag = FixedMath.divide(98, 100);
								slot[2] = FixedMath.multiply(slot[2], drag);
								slot[3] = FixedMath.multiply(slot[3], drag);
								int gravity = FixedMath.divide(1, 100);
								slot[3] += gravity;
							} else slot[4] = -1;
						}
					}
					if (alive) anyAlive = true;
					// A group whose particles have all died is refilled with a fresh burst,
					// delayed by up to a second, while crowdTime lasts.
					if (crowdTime > 0 && !alive) {
						randomizeCrowd(slots);
						crowdCooldown[group] = -(Math.abs(Trig.nextRandom()) % 1000);
					}
				}
			}
			// The burst ends only when time is up and no particle is still alive; the arrays are
			// then dropped and startCrowd must reallocate them.
			if (crowdTime <= 0 && !anyAlive) {
				crowdActive = false;
				crowdGroups = null;
				crowdCooldown = null;
			}
		}
	}

	/**
	 * Maintains the speed streamers drawn behind the player's car. They switch on at
	 * GameTables.limitB and off below GameTables.limitC, and values between these keep the current
	 * state. The phase timer advances by a fixed 20 per call, so delta has no effect on it.
	 */
	public final void updateStreamers(int delta) {
		int carSpriteSize = carSprite.getHeight() >> 2;
		int fxSpriteSize = carSprite.getHeight() / 3;
		if (player.speed >= GameTables.limitB && !crowdOn) {
			crowdOn = true;
			crowdReset = true;
			// Each activation starts the sway phase at a random point in a 60 s window, so
			// successive activations do not begin in the same shape.
			crowdTimer = 60000 + Trig.nextRandom() % 60000;
		} else if (player.speed < GameTables.limitC) crowdOn = false;
		if (crowdOn) {
			crowdTimer += 20;
			for (int racerIndex = 0; racerIndex < crowdPose.length && racerIndex < player.carCount; racerIndex++) {
				int trails[][][] = crowdPose[racerIndex];
				for (int trailIndex = 0; trailIndex < trails.length; trailIndex++) {
					int trail[][] = trails[trailIndex];
					// The first update after switching on clears every segment instead of
					// shifting, so stale lines from an earlier activation are not drawn.
					if (crowdReset) {
						for (int k = 0; k < trail.length; k++) {
							int segment[] = trail[k];
							for (int m = 0; m < segment.length; m++)
								segment[m] = Integer.MIN_VALUE;
						}
					} else {
						// shift the trail back by one segment and recompute the head
						for (int k = trail.length - 2; k >= 0; k--) {
							int segment[] = trail[k];
							int next[] = trail[k + 1];
							next[0] = segment[0];
							next[1] = segment[1];
							next[2] = segment[2];
							next[3] = segment[3];
							if (k == 0) {
								// Each trail sways at a rate taken from crowdPrimes, so adjacent
								// trails drift out of step with each other.
								int angle = crowdPrimes[(racerIndex + trailIndex) % crowdPrimes.length] * crowdTimer / 1000;
								int width = fxSpriteSize << 12;
								int sway = FixedMath.multiply(Trig.cos(angle), width >> 1);
								// The trail anchor sits a quarter of the car height behind the
								// segment, and the four trails are spread across a third of the
								// car height.
								int along = (carSpriteSize << 12) + trailIndex * width / 4 - (width >> 1);
								int cos = Trig.cos(player.angles[racerIndex]);
								int sin = Trig.sin(player.angles[racerIndex]);
								int offX = FixedMath.multiply(sin, along) - FixedMath.multiply(cos, sway);
								int offY = FixedMath.multiply(cos, along) + FixedMath.multiply(sin, sway);
								int x = player.getX(racerIndex) - offX;
								int y = player.getY(racerIndex) - offY;
								// The head normally continues from where it last ended, so
								// consecutive head positions join into a continuous line.
								if (segment[2] == 0) {
									segment[0] = x;
									segment[1] = y;
								} else {
									segment[0] = segment[2];
									segment[1] = segment[3];
								}
								segment[2] = x;
								segment[3] = y;
							}
						}
					}
				}
			}
			crowdReset = false;
		}
	}

	/**
	 * Emits one puff per car segment when the racer is skidding and not crashed, at most every 120
	 * ms; each puff is offset from the segment by a random amount of less than 4 pixels on each
	 * axis. Returns whether puffs were emitted.
	 */
	private boolean spawnSkid(Racer racer) {
		if (racer.skidding && !racer.isCrashed() && sinceSkid >= 120) {
			for (int i = 0; i != racer.carCount; i++) {
				if (++dustIndex == 8) dustIndex = 0;
				skidX[dustIndex] = racer.getX(i) + Trig.nextRandom() % 16384;
				skidY[dustIndex] = racer.getY(i) + Trig.nextRandom() % 16384;
				skidAlpha[dustIndex] = 0;
				skidRival[dustIndex] = racer.isGhost;
			}
			return true;
		}
		return false;
	}

	/**
	 * Paints a frame back to front: sky, four horizon layers, runs of on-screen track sections
	 * with their back tiles, racers and front tiles, then debris, wheel particles and the crowd
	 * burst.
	 */
	public final void drawScene(Graphics graphics) {
		int offsetX = camOffsetX();
		int offsetY = camOffsetY();
		paintSky(graphics);
		paintHorizon(graphics, 0);
		paintHorizon(graphics, 1);
		paintHorizon(graphics, 2);
		paintHorizon(graphics, 3);
		int baseX = camOffsetX();
		int baseY = camOffsetY();
		player.getTier();
		player.getTier();
		graphics.setStrokeStyle(0);
		boolean rivalDrawn = false;
		boolean inView = false;
		int sectionStart = 0;
		int visibleEnd = 0;
		int railX1 = 0;
		int railY1 = 0;
		int railX2 = 0;
		int railY2 = 0;
		// TrackData.sections holds the exclusive end point of each section. Consecutive visible
		// sections are merged into one run, and the run is painted when a section falls out of
		// view or the last section is reached.
		for (int section = 0; section != TrackData.sections.length; section++) {
			int sectionEnd = TrackData.sections[section];
			int startX = baseX + (TrackData.pointX(visibleEnd) - player.cameraX >> 12);
			int endX = baseX + (TrackData.pointX(sectionEnd - 1) - player.cameraX >> 12);
			// A section counts as visible when its span, from visibleEnd to its last point in
			// either direction, overlaps the screen widened by 80 pixels on each side.
			if (section != TrackData.sections.length - 1
					&& (startX <= endX && startX < Display.width() + 80 && endX >= -80 || startX > endX && endX < Display.width() + 80 && startX >= -80)) {
				inView = true;
				visibleEnd = sectionEnd;
			} else if (inView) {
				inView = false;
				// Layer 0 tiles go behind the racers and layer 1 tiles in front, so the racers
				// appear to drive between them.
				paintTrackTiles(graphics, baseX, baseY, sectionStart, sectionEnd, 0);
				int point = sectionStart;
				int pointX = TrackData.pointX(sectionStart) - player.cameraX;
				int pointY = TrackData.pointY(point) - player.cameraY;
				point++;
				Trig.sin(TrackData.angles[point]);
				Trig.cos(TrackData.angles[point]);
				if (rival != null && !rivalDrawn) {
					paintRacerLayer(graphics, baseX, baseY, true);
					rivalDrawn = true;
				}
				if (rival != null && !rivalDrawn && rival.progress[0] - player.progress[0] < 15) {
					paintRacerLayer(graphics, baseX, baseY, true);
					rivalDrawn = true;
				}
				paintRacerLayer(graphics, baseX, baseY, false);
				for (; point < sectionEnd; point++) {
					int prevX = pointX;
					int prevY = pointY;
					pointX = TrackData.pointX(point) - player.cameraX;
					pointY = TrackData.pointY(point) - player.cameraY;
					int sin = Trig.sin(TrackData.angles[point]);
					int cos = Trig.cos(TrackData.angles[point]);
					// Gap points draw neither rail nor post, leaving a hole in the road.
					if (!TrackData.isGap(point)) {
						boolean offScreen = false;
						int maxX = viewWidth + 40;
						int maxY = viewHeight + 40;
						int screenX = baseX + (pointX >> 12);
						int screenY = baseY + (pointY >> 12);
						// Points more than 40 pixels off screen skip the rail lines; the post
						// check below still runs for them.
						if (screenX < -40 || screenX > maxX || screenY < -40 || screenY > maxY) {
							offScreen = true;
						}
						int colors[] = carColors[0];
						int postColors[] = skyColors;
						for (int line = 0; line < lineSegments && !offScreen; line++) {
							// (sin, cos) is the road's normal in fixed-point, so line n lies n
							// pixels across the road from the centre points.
							int shiftX = sin * line;
							int shiftY = cos * line;
							if (colors[line] != 0) {
								graphics.setColor(colors[line]);
								int x1 = baseX + (pointX + shiftX >> 12);
								int y1 = baseY + (pointY + shiftY >> 12);
								int x2 = baseX + (prevX + shiftX >> 12);
								int y2 = baseY + (prevY + shiftY >> 12);
								graphics.drawLine(x1, y1, x2, y2);
								// A line whose neighbour is also coloured is doubled one pixel
								// lower to close the gap between the rounded lines.
								if (line + 1 < lineSegments && colors[line + 1] != 0) {
									graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
								}
							}
						}
						int sideX = sin * sideLength;
						int sideY = cos * sideLength;
						if (TrackData.posts[point]) {
							int fromX = baseX + (prevX >> 12);
							int fromY = baseY + (prevY >> 12);
							int toX = baseX + (prevX + sideX >> 12);
							int toY = baseY + (prevY + sideY >> 12);
							// Posts are five strokes across the road, stepped one pixel along the
							// track; inner strokes are drawn doubled, while the outer ones only
							// record their coordinates, and the last one recorded is drawn once
							// after the loop.
							for (int spoke = 0; spoke < spokeCount; spoke++) {
								int color = postColors[spoke != 0 && spoke != spokeCount - 1 ? 1 : 0];
								graphics.setColor(color);
								int stepX = spoke * cos >> 12;
								int stepY = -(spoke * sin) >> 12;
								int ax = fromX + stepX;
								int ay = fromY + stepY;
								int bx = toX + stepX;
								int by = toY + stepY;
								if (color == postColors[0]) {
									railX1 = ax;
									railY1 = ay;
									railX2 = bx;
									railY2 = by;
								} else {
									graphics.drawLine(ax, ay, bx, by);
									graphics.drawLine(ax, ay - 1, bx, by - 1);
								}
							}
							graphics.setColor(postColors[0]);
							graphics.drawLine(railX1, railY1, railX2 - 1, railY2);
						}
					}
				}
				paintTrackTiles(graphics, baseX, baseY, sectionStart, sectionEnd, 1);
				sectionStart = sectionEnd;
			} else {
				sectionStart = sectionEnd;
				visibleEnd = sectionEnd;
			}
		}
		for (int k = 0; k != dustCount; k++) {
			FrameImage image;
			// When the player is wrecked, the newest debris piece is drawn with the full car
			// sprite and the rest with the shadow sprites.
			if (player.isWrecked() && k == dustCount - 1) {
				image = dustFlip[k] ? ghostSprite : carSprite;
			} else {
				image = dustFlip[k] ? ghostShadow : carShadow;
			}
			image.setFrame(angleSlot(dustAngle[k]));
			// Debris is placed at 5/4 of its distance from the camera, so it moves faster than the
			// track, as if nearer the viewer.
			image.draw(graphics, offsetX + ((dustX[k] - player.cameraX) * 5 / 4 >> 12), offsetY + ((dustY[k] - player.cameraY) * 5 / 4 >> 12));
		}
		for (int k = 0; k != skidCount; k++) {
			int particle[] = wheelIndexB[k];
			int part = particle[0];
			int age = particle[1];
			FrameImage image;
			// A wheel particle plays wheelSprite for its first 320 ms, fxSpriteA until 620 ms,
			// then fxSpriteB, each from the start of that phase.
			if (age < 320) {
				image = wheelSprite;
				image.setPart(part, -1, false);
				image.advance(age);
			} else if (age < 620) {
				image = fxSpriteA;
				image.setPart(part, -1, false);
				image.advance(age - 320);
			} else {
				image = fxSpriteB;
				image.setPart(part, -1, false);
				image.advance(age - 620);
			}
			image.draw(graphics, offsetX + (particle[2] - player.cameraX >> 12), offsetY + (particle[3] - player.cameraY >> 12));
		}
		if (crowdActive) {
			for (int group = 0; group < crowdGroups.length; group++) {
				if (crowdCooldown[group] >= 0) {
					int slots[][] = crowdGroups[group];
					for (int k = 0; k < slots.length; k++) {
						int slot[] = slots[k];
						if (slot[4] != -1) {
							FrameImage image;
							if (slot[6] == 0) {
								image = sparkSprite;
							} else if (slot[6] == 1) {
								image = puffSpriteA;
							} else {
								image = puffSpriteB;
							}
							// Doubling the age makes each particle play its animation twice over
							// its lifetime.
							int phase = (slot[4] << 1) % slot[5];
							image.setFrame((image.frameCount() - 1) * phase / slot[5]);
							image.draw(graphics, slot[0] >> 12, slot[1] >> 12);
						}
					}
				}
			}
		}
	}

	public final void advanceTime(int i) {
		elapsedTime += i;
	}

	/**
	 * Draws a slowly scrolling backdrop without a racer: horizon layers 0..2 are driven by
	 * elapsedTime and fixed at half height.
	 */
	public final void paintBackdrop(Graphics graphics) {
		paintSky(graphics);
		paintHorizonLayer(graphics, 0, elapsedTime >> 4, 50, 0, 100);
		paintHorizonLayer(graphics, 1, elapsedTime >> 4, 50, 0, 100);
		paintHorizonLayer(graphics, 2, elapsedTime >> 4, 50, 0, 100);
	}

	private void paintSky(Graphics graphics) {
		int cameraY = player.cameraY >> 12;
		int minHeight = TrackData.minHeight >> 12;
		// The sky drops by up to 60 pixels as the camera rises from TrackData.minHeight toward
		// maxHeight; their pixel values must differ, and the shift is never negative.
		int shift = Math.max(0, 60 * (cameraY - minHeight) / ((TrackData.maxHeight >> 12) - minHeight));
		Menu.drawGradient(graphics, 0, -shift, Display.width(), Display.height() * 3 / 4, skyPalette[LevelController.lastRow][0], skyPalette[LevelController.lastRow][1], 4);
		// Fills the lower quarter, plus the shift, in the colour left on graphics after
		// drawGradient.
		graphics.fillRect(0, Display.height() * 3 / 4 - shift, Display.width(), Display.height() / 4 + shift);
	}

	/**
	 * Draws one racer with its effects. On the rival layer the rival is placed relative to the
	 * player's camera; on the player layer the exhaust sparks and boost sprite are drawn as well.
	 */
	private void paintRacerLayer(Graphics graphics, int baseX, int baseY, boolean rivalLayer) {
		if (rivalLayer) {
			int dx = rival.getX(0) - player.cameraX;
			paintRacer(graphics, baseX + (dx >> 12), baseY + (rival.getY(0) - player.cameraY >> 12), rival);
		} else paintRacer(graphics, baseX, baseY, player);
		for (int k = 0; k != 8; k++) {
			if (skidAlpha[k] != 240) {
				int x = baseX + (skidX[k] - player.cameraX >> 12);
				int y = baseY + (skidY[k] - player.cameraY >> 12);
				// With clampToPlayer set, puffs are never drawn below the player's head position
				// on screen.
				if (player.clampToPlayer) {
					int groundY = baseY + (player.getY(0) - player.cameraY >> 12);
					if (y > groundY) y = groundY;
				}
				if (skidRival[k] == rivalLayer) {
					FrameImage image = rivalLayer ? puffSpriteB : puffSpriteA;
					image.setFrame(0);
					image.advance(skidAlpha[k]);
					image.draw(graphics, x, y);
				} else {
					FrameImage image = rivalLayer ? puffSpriteB : puffSpriteA;
					image.setFrame(0);
					image.advance(skidAlpha[k]);
					image.draw(graphics, x, y);
				}
			}
		}
		if (!rivalLayer) {
			for (int racerIndex = 0; racerIndex < crowdSlots.length && racerIndex < player.carCount; racerIndex++) {
				int slots[][] = crowdSlots[racerIndex];
				for (int k = 0; k < slots.length; k++) {
					int slot[] = slots[k];
					if (slot[4] >= 0) {
						int dx = slot[0] - player.cameraX;
						int x = baseX + (dx >> 12);
						int y = baseY + (slot[1] - player.cameraY >> 12);
						if (player.clampToPlayer) {
							int groundY = baseY + (player.getY(0) - player.cameraY >> 12);
							// Sparks below the head are lifted to its level with a small jitter,
							// so they bunch along that line rather than stacking on one row.
							if (y > groundY) y = groundY - Trig.jitter();
						}
						// The spark frame runs linearly over its 250 ms life: at age 125, with 9
						// frames, frame 4.
						int frame = (sparkSprite.frameCount() - 1) * slot[4] / 250;
						sparkSprite.setFrame(frame);
						sparkSprite.draw(graphics, x, y);
					}
				}
			}
		}
		if (boostActive && !rivalLayer) boostSprite.draw(graphics, baseX + (boostTargetX - player.cameraX >> 12), baseY + (boostTargetY - player.cameraY >> 12));
	}

	/**
	 * Draws the head segment, then each trailing segment with the body sprite, then the streamers.
	 * Sprites depend on the racer: ghost sprites for the rival, rear sprites above tier 1,
	 * otherwise the normal car.
	 */
	private void paintRacer(Graphics graphics, int baseX, int baseY, Racer racer) {
		FrameImage head;
		FrameImage body;
		if (racer.isGhost) {
			head = ghostSprite;
			body = ghostShadow;
		} else if (racer.getTier() > 1) {
			head = rearSpriteA;
			body = rearSpriteB;
		} else {
			head = carSprite;
			body = carShadow;
		}
		int slot = angleSlot(racer.angles[0]);
		int x = baseX + (racer.getX(0) - racer.cameraX >> 12);
		int y = baseY + (racer.getY(0) - racer.cameraY >> 12);
		if (racer.ridersSeated[0] > 0 && !player.isWrecked()) {
			for (int wheel = 0; wheel != 2; wheel++) {
				// Each wheel uses the sprite part chosen at random in loadStage(0), or part 2 for
				// the ghost.
				wheelSprite.setPart(racer.isGhost ? 2 : wheelIndexA[0][wheel], 0, true);
				wheelSprite.setFrame(slot);
				wheelSprite.draw(graphics, x + wheelOffsetX[slot][wheel], y + wheelOffsetY[slot][wheel]);
			}
		}
		if (!player.isWrecked()) {
			head.setFrame(slot);
			head.draw(graphics, x, y);
		}
		int headY = y;
		boolean level = false;
		int lane;
		// When the track angle ahead is 0 at the current point and the five before it, the track
		// is level here, and no trailing segment may be drawn higher than the head.
		if ((lane = racer.angleAhead(0)) == 0 && racer.angleAhead(-1) == lane && racer.angleAhead(-2) == lane
				&& racer.angleAhead(-3) == lane && racer.angleAhead(-4) == lane
				&& racer.angleAhead(-5) == lane) {
			level = true;
		}
		for (int segment = 1; segment < racer.carCount; segment++) {
			int segSlot = angleSlot(racer.angles[segment]);
			int segX = baseX + (racer.getX(segment) - racer.cameraX >> 12);
			int segY = baseY + (racer.getY(segment) - racer.cameraY >> 12);
			if (level && segY < headY) segY = headY;
			if (racer.ridersSeated[segment] > 0) {
				for (int wheel = 0; wheel != 2; wheel++) {
					wheelSprite.setPart(racer.isGhost ? 2 : wheelIndexA[segment][wheel], 0, true);
					if (racer.clampToPlayer) {
						int sideX = baseX + (racer.getWreckX(segment) - racer.cameraX >> 12);
						int sideY = baseY + (racer.getGroundY() - racer.cameraY >> 12);
						if (segX > sideX) segX = sideX;
						// A segment within 5 pixels of the ground line snaps to the head's height
						// and is drawn level.
						if (segY >= sideY - 5) {
							segY = baseY + (racer.getY(0) - racer.cameraY >> 12);
							segSlot = angleSlot(0);
						}
					}
					wheelSprite.setFrame(segSlot);
					wheelSprite.draw(graphics, segX + wheelOffsetX[segSlot][wheel], segY + wheelOffsetY[segSlot][wheel]);
				}
			}
			if (racer.clampToPlayer) {
				int sideX = baseX + (racer.getWreckX(segment) - racer.cameraX >> 12);
				int sideY = baseY + (racer.getGroundY() - racer.cameraY >> 12);
				if (segX > sideX) segX = sideX;
				if (segY >= sideY - 5) {
					segY = baseY + (racer.getY(0) - racer.cameraY >> 12);
					body.setFrame(angleSlot(0));
				} else body.setFrame(segSlot);
			} else body.setFrame(segSlot);
			body.draw(graphics, segX, segY);
		}
		if (crowdOn && !racer.isGhost) {
			int colorFrom = streamerPalette[player.getTier() > 1 ? 9 : LevelController.selRow][0];
			int colorTo = streamerPalette[player.getTier() > 1 ? 9 : LevelController.selRow][1];
			for (int racerIndex = 0; racerIndex < crowdPose.length && racerIndex < player.carCount; racerIndex++) {
				int trails[][][] = crowdPose[racerIndex];
				for (int trailIndex = 0; trailIndex < trails.length; trailIndex++) {
					int trail[][] = trails[trailIndex];
					for (int k = 0; k < trail.length; k++) {
						int seg[] = trail[k];
						if (seg[0] != Integer.MIN_VALUE) {
							graphics.setColor(Trig.colorFor(colorFrom, colorTo, k, trail.length));
							graphics.drawLine(baseX + (seg[0] - racer.cameraX >> 12), baseY + (seg[1] - racer.cameraY >> 12), baseX + (seg[2] - racer.cameraX >> 12), baseY + (seg[3] - racer.cameraY >> 12));
						}
					}
				}
			}
		}
	}

	/**
	 * Draws landmark pillars for points from..to-1 on one depth layer. On layer 1 the start gate
	 * at point 8 and the finish gate six points before finishIndex are added. Each pillar is tiled
	 * down to the screen bottom with a top piece at the point.
	 */
	private void paintTrackTiles(Graphics graphics, int baseX, int baseY, int from, int to, int layer) {
		for (int point = from; point < to; point++) {
			boolean start = point == 8 && layer == 1;
			boolean finish = point == player.finishIndex - 6 && layer == 1;
			boolean gate = start || finish;
			if (TrackData.landmarks[point] || gate) {
				int x = baseX + (TrackData.pointX(point) - player.cameraX >> 12);
				int y = baseY + (TrackData.pointY(point) - player.cameraY >> 12);
				if (!gate) {
					// parallax: near layer moves outward, far layer inward
					int shiftX = 15 * (x - (Display.width() >> 1)) / Display.width();
					int shiftY = 20 * (y - (Display.height() >> 1)) / Display.height();
					if (layer == 0) {
						x -= shiftX;
						y -= shiftY;
					} else {
						x += shiftX;
						y += shiftY;
					}
				}
				FrameImage pillar;
				if (gate) pillar = gravelTile;
				else if (player.getTier() >= 3) pillar = edgeTiles[layer];
				else pillar = roadTilesA[LevelController.selRow][layer];
				for (int tileY = y; tileY < Display.height(); tileY += pillar.getHeight())
					pillar.draw(graphics, x, tileY);
				FrameImage top;
				if (start) top = finishTile;
				else if (finish) top = finishEdgeTile;
				else if (player.getTier() >= 3) top = edgeTilesB[layer];
				else top = roadTilesB[LevelController.selRow][layer];
				top.draw(graphics, x, y);
			}
		}
	}

	private void paintHorizon(Graphics graphics, int i) {
		paintHorizonLayer(graphics, i, player.cameraX >> 12, player.cameraY >> 12, TrackData.minHeight >> 12, TrackData.maxHeight >> 12);
	}

	/**
	 * Tiles one horizon image across the screen. The start X wraps the scaled scroll into one tile
	 * width, and Y is interpolated between the layer's low and high offsets by the clamped height.
	 */
	private void paintHorizonLayer(Graphics graphics, int layer, int scrollX, int height, int minHeight, int maxHeight) {
		int shift = slotLayout[LevelController.lastRow][layer];
		int low = laneOffsetA[layer];
		int high = laneOffsetB[layer];
		int width = trackTiles[LevelController.lastRow][0][layer].getWidth();
		int clamped = Math.max(minHeight, Math.min(maxHeight, height));
		// Example: shift 9 and scrollX 1024 give -2, so tiling starts 2 pixels left of the edge;
		// for positive scroll the start never lies right of 0, so the left edge is covered.
		int x = (-scrollX >> shift) % width;
		// At the midpoint used by paintBackdrop, layer 0 sits 10 + 50*60/100 = 40 pixels above the
		// bottom.
		int y = Display.height() - (low + (clamped - minHeight) * (high - low) / (maxHeight - minHeight));
		for (; x < Display.width(); x += width)
			trackTiles[LevelController.lastRow][0][layer].draw(graphics, x, y);
	}

	/**
	 * Aims the camera so the player sits off centre opposite to their velocity, which leaves more
	 * view ahead. With true, the move is eased over later easeCamera calls; otherwise it jumps
	 * there at once.
	 */
	public final void resetCamera(boolean bool) {
		viewWidth = Display.width();
		viewHeight = Display.height();
		Racer racer;
		// Speeds are capped only from above, 7.0 across and 4.0 down in fixed-point, so the lead
		// is at most 13% of the screen in those directions.
		int speedX = Math.min((racer = GameController.player).velocityX, 28672);
		int speedY = Math.min(racer.velocityY, 16384);
		int rangeX = Display.width() * 13 / 100;
		int rangeY = Display.height() * 13 / 100;
		// Example on a 240-pixel width: range 31, velocity 14336 gives 14336*31/28672 = 15, so the
		// target is 105 pixels.
		camTargetX = (Display.width() >> 1) - speedX * rangeX / 28672 << 12;
		camTargetY = (Display.height() >> 1) - speedY * rangeY / 16384 << 12;
		// A wrecked player is framed an eighth of the screen higher, and a landscape screen frames
		// the player an eighth lower.
		if (player.isWrecked()) camTargetY -= Display.height() >> 3 << 12;
		else if (Display.width() > Display.height()) camTargetY += Display.height() >> 3 << 12;
		if (bool) {
			camVelX = (camTargetX - camX) / 1000;
			camVelY = (camTargetY - camY) / 700;
			return;
		}
		camVelY = 0;
		camVelX = 0;
		camX = camTargetX;
		camY = camTargetY;
	}

	/**
	 * Ends the shake and the boost state and stops the crowd burst at once, without waiting for
	 * its particles to die.
	 */
	public final void clearBoost() {
		stopBoost();
		isBoosting = false;
		crowdActive = false;
	}

	private final void stopBoost() {
		boostTimer = 0;
		boostOffsetX = 0;
		boostOffsetY = 0;
	}

	/**
	 * Spawns wreck effects at a world point: optionally one debris piece carrying a share of the
	 * owner's velocity, and one flying wheel per wheelCount taken from the wheel offsets of the
	 * segment's current rotation. The angle is always read from the player's segment, even when
	 * fromRival is set.
	 */
	public final void spawnWreck(int x, int y, int wheelCount, boolean spawnDebris, int segment, boolean fromRival) {
		int angle = player.angles[segment];
		if (spawnDebris) {
			int k = dustCount++;
			dustFlip[k] = fromRival;
			dustX[k] = x;
			dustY[k] = y;
			Racer racer = fromRival ? rival : player;
			dustVelX[k] = (racer.velocityX / 20 >> 1) + (Trig.nextRandom() >> 5) % 100;
			dustVelY[k] = racer.velocityY / 20 >> 1;
			dustAngle[k] = angle;
		}
		for (int wheel = 0; wheel != wheelCount; wheel++) {
			int k = skidCount++;
			int slot = angleSlot(angle);
			int particleX = x + (wheelOffsetX[slot][wheel] << 12);
			int particleY = y + (wheelOffsetY[slot][wheel] << 12);
			wheelIndexB[k][0] = fromRival ? 2 : wheelIndexA[segment][wheel];
			// Wheels start 50 ms or more into their age, so part of the first wheel animation is
			// already played.
			wheelIndexB[k][1] = 50 + (Trig.nextRandom() >> 5) % 250;
			wheelIndexB[k][2] = particleX;
			wheelIndexB[k][3] = particleY;
			wheelIndexB[k][4] = (Trig.nextRandom() >> 5) % 200;
			// Initial vertical velocity is 300 to 499 downward, then gravity in updateEffects adds
			// to it until 620 ms.
			wheelIndexB[k][5] = 300 + Math.abs((Trig.nextRandom() >> 5) % 200);
		}
	}

	/**
	 * Must run before the update and draw methods. It points both racers back at this renderer and
	 * clears debris, wheel particles, puffs, timers, the boost and the crowd burst; the rpm sprite
	 * is parked on its last frame until drawHud restarts it.
	 */
	public final void bindRacers(Racer player, Racer rival) {
		this.player = player;
		this.rival = rival;
		this.player.renderer = this;
		if (this.rival != null) this.rival.renderer = this;
		for (int i = 0; i != 8; i++)
			skidAlpha[i] = 240;
		dustCount = 0;
		skidCount = 0;
		elapsedTime = 0;
		resetCamera(false);
		clearBoost();
		if (rpmSprite != null) rpmSprite.setFrame(rpmSprite.frameCount() - 1);
	}

	/**
	 * Starts a 5 s crowd burst of two groups of 20 particles, each group waiting a random delay of
	 * up to a second before it appears.
	 */
	public final void startCrowd(int stage) {
		crowdTime = 5000;
		crowdCooldown = new int[2];
		crowdGroups = new int[2][20][7];
		for (int group = 0; group < crowdGroups.length; group++) {
			randomizeCrowd(crowdGroups[group]);
			crowdCooldown[group] = -(Math.abs(Trig.nextRandom()) % 1000);
		}
		crowdActive = true;
	}

	private static void randomizeCrowd(int slots[][]) {
		int width = Display.width();
		int height = Display.height();
		// The burst centre falls within the middle half of the screen: on a 240-pixel width, 60
		// plus a value from 0 to 119.
		int centerX = (width >> 2) + Math.abs(Trig.nextRandom()) % (width - (width >> 1));
		int startX = centerX << 12;
		int startY = (height >> 2) + Math.abs(Trig.nextRandom()) % (height - (height >> 1)) << 12;
		int size = Math.min(width, height);
		// The speed range grows with the smaller screen side; for 240 the numerator is 1300 +
		// 57600/230 = 1550, and spread is drawn from at least half that range.
		int range = FixedMath.divide(1300 + size * size / 230, 100);
		int spread = Math.max(Math.abs(Trig.nextRandom()) % range, range >> 1);
		for (int k = 0; k < slots.length; k++) {
			int slot[] = slots[k];
			int velX = Trig.nextRandom() % spread;
			int velY = Trig.nextRandom() % spread;
			// About half the particles become puffs, of kind 1 or 3, moving at half speed; the
			// rest are sparks of kind 0.
			if (Math.abs(Trig.nextRandom()) % 2 == 1) {
				if (Math.abs(Trig.nextRandom()) % 2 == 1) slot[6] = 1;
				else slot[6] = 3;
				velX >>= 1;
				velY >>= 1;
			} else slot[6] = 0;
			slot[0] = startX;
			slot[1] = startY;
			slot[2] = velX;
			slot[3] = velY;
			slot[4] = 0;
			// Lifetime is about 2000 ms with a random variation added.
			slot[5] = 2000 + Trig.nextRandom() % 500 - 250;
		}
	}

	public final boolean isCrowdIdle() {
		if (!crowdActive) return true;
		return false;
	}

	/**
	 * Advances the HUD animations and starts the 2 s nitro banner whenever the player's tier rises
	 * above its value on the previous call. The message timer only counts down while
	 * LevelController.stateTicks is positive.
	 */
	public final void updateHud(int i) {
		needleSprite.advance(i);
		rpmSprite.advance(i);
		countdownB.advance(i);
		if (nitroTimer > 0) {
			nitroFlame.advance(i);
			nitroTimer -= i;
		}
		int tier;
		if ((tier = player.getTier()) > lastTier) {
			nitroTimer = 2000;
			nitroFlame.setFrame(0);
		}
		lastTier = tier;
		if (messageTimer > 0 && LevelController.stateTicks > 0) messageTimer -= i;
	}

	/**
	 * Starts scrolling tutorial text i for 100 ms per character, marks that tutorial as shown and
	 * resets LevelController.stateTicks.
	 */
	public static void startMessage(int i) {
		messageText = Display.getText(LevelController.tutorialTextIds[i]);
		messageTimer = messageTotal = messageText.length() * 100;
		messageWidth = DCThrillNY.messageFont.stringWidth(messageText);
		messageCount = 0;
		LevelController.gameState[i] = true;
		LevelController.stateTicks = 0;
	}

	/**
	 * Draws the speed gauge with its three digits, the progress bar, the next-sign and crash-point
	 * markers, the nitro banner, the score and the scrolling message.
	 */
	public final void drawHud(Graphics graphics) {
		// Speed in display units: 40960 (10.0 in fixed-point) shows as 300; with no car segments
		// it shows 0.
		int hits = player.speed * 30 >> 12;
		if (player.carCount == 0) hits = 0;
		// A clip reveals the filled gauge frame in proportion to the shown speed, full at 320.
		int fillWidth = hits * gaugeSprite.getWidth() / 320;
		gaugeSprite.setFrame(0);
		gaugeSprite.draw(graphics, 4, 4);
		graphics.setClip(4, 4, fillWidth, gaugeSprite.getHeight());
		gaugeSprite.setFrame(1);
		gaugeSprite.draw(graphics, 4, 4);
		graphics.setClip(0, 0, Display.width(), Display.height());
		gaugeSprite.setFrame(0);
		Frame frames[] = gaugeSprite.getFrames();
		for (int digit = 0; digit != 3; digit++) {
			Frame frame = frames[digit];
			int digitX = frame.x + 4;
			int digitY = frame.y + 4;
			int value = hits;
			// Digit 0 divides twice and digit 1 once, so 172 shows as 1, 7, 2.
			for (int k = 0; k != 3 - digit - 1; k++) value /= 10;
			digitSprite.setFrame(value % 10);
			digitSprite.draw(graphics, digitX, digitY);
		}
		int startWidth = barStart.getWidth();
		int midWidth = barMid.getWidth();
		int endWidth = barEnd.getWidth();
		int barX = gaugeSprite.getWidth() + 12;
		int barRight = Display.width() - lapLabel.getWidth() - 8;
		int x = barX;
		int barY = lapLabel.getHeight() + 8;
		int markerStart = x + barLeft.getWidth();
		// The bar holds as many whole middle pieces as fit between the start and end pieces.
		int midCount = (barRight - barX - startWidth - endWidth) / midWidth;
		barStart.draw(graphics, x, barY);
		x += startWidth;
		for (int k = 0; k != midCount; k++) {
			barMid.draw(graphics, x, barY);
			x += midWidth;
		}
		barEnd.draw(graphics, x, barY);
		int trackStart = TrackData.positions[8] >> 12;
		// Progress is measured from point 8, where the start gate stands, to finishIndex, so
		// trackLength must not be zero; the marker stops at the end once covered passes it.
		int trackLength = (TrackData.positions[player.finishIndex] >> 12) - trackStart;
		int covered = (player.distances[0] >> 12) - trackStart;
		barLeft.draw(graphics, markerStart + (x + endWidth - markerStart) * Math.min(covered, trackLength) / trackLength, barY);
		int screenWidth = Display.width();
		int nearest = Integer.MAX_VALUE;
		int progress = GameController.player.progress[0];
		int rankCount = TrackData.signTable[0].length;
		int passed = 0;
		// signTable row 1 holds sign point indices and row 0 their kinds; passed counts the signs
		// the player has moved beyond.
		for (int k = 0; k < rankCount; k++)
			if (TrackData.signTable[1][k] < progress) passed++;
		if (passed < rankCount) {
			switch (TrackData.signTable[0][passed]) {
			case 31:
				placeState = 2;
				break;
			case 32:
				placeState = 1;
				break;
			case 33:
				placeState = 0;
				break;
			default:
				placeState = -1;
				break;
			}
			placeAhead = false;
			int distance;
			if ((distance = TrackData.positions[TrackData.signTable[1][passed]] - player.distances[0]) > 0 && placeState != -1 && passed > placeIndex) {
				nearest = TrackData.signTable[1][passed];
				// One screen width spans 1000 pixels of track: with width 240 and a sign 500
				// pixels ahead the marker lands at 120 + 120, the right edge. The long product
				// keeps width times a fixed-point distance from overflowing.
				int markerX = (Display.width() >> 1) + ((int) ((long) screenWidth * distance / 1000L) >> 12);
				speedSprite.setFrame(placeState);
				speedSprite.draw(graphics, markerX, Display.height() - speedSprite.getHeight());
				if (markerX < Display.width()) placeAhead = true;
			} else if (placeIndex < passed) {
				placeIndex = passed;
				placeChanged = true;
			}
		} else placeState = -1;
		int closest = Integer.MAX_VALUE;
		for (int k = 0; k < GameController.crashPoints.length; k++) {
			int point;
			int distance;
			if ((point = GameController.crashPoints[k]) > progress && (distance = TrackData.positions[point] - player.distances[0]) > 0 && distance < closest) {
				closest = distance;
				nearest = Math.min(point, nearest);
			}
		}
		// 4096000 is 1000 pixels in fixed-point, the same scale as the sign marker, so only crash
		// points within one screen-width mapping are marked.
		if (closest < 4096000) {
			needleSprite.draw(graphics, (Display.width() >> 1) + (screenWidth * closest / 1000 >> 12), Display.height() - (speedSprite.getHeight() << 1));
		}
		if (placeChanged) {
			placeChanged = false;
			rpmSprite.setFrame(0);
		}
		rpmSprite.draw(graphics, Display.width() >> 1, Display.height() - speedSprite.getHeight());
		int tier = player.getTier();
		if (nitroTimer > 0 && tier > 1) {
			FrameImage image = player.tierBanner == 1 ? trafficSpriteA : trafficSpriteB;
			image.draw(graphics, image.getWidth(), Display.height() - image.getHeight());
			int camPixelX = camX >> 12;
			int camPixelY = camY >> 12;
			int spriteHeight = nitroSprite.getHeight();
			int half = Display.height() >> 1;
			// The tier icon rises from the car to half the screen height over the 2 s of
			// nitroTimer.
			int rise = half - half * nitroTimer / 2000;
			int nitroX = camPixelX + (player.getX(0) - player.cameraX >> 12);
			int nitroY = camPixelY + (player.getY(0) - player.cameraY >> 12) - spriteHeight;
			nitroSprite.setFrame(tier - 2);
			nitroSprite.draw(graphics, nitroX, nitroY - rise);
			nitroFlame.draw(graphics, image.getWidth(), Display.height() - image.getHeight());
			nitroFlame.draw(graphics, nitroX, nitroY);
		}
		FrameImage img1;
		FrameImage img2;
		if (isBoosting) {
			img1 = lapSpriteB;
			img2 = lapDigits;
		} else {
			img1 = lapSpriteA;
			img2 = lapLabel;
			img2.setFrame(GameController.comboLevel);
		}
		int points = player.score;
		img2.draw(graphics, Display.width() - 4, 8);
		int scoreX = Display.width() - 4;
		int scoreY = img2.getHeight() + 12;
		// Score digits are drawn from the least significant leftward from the right edge; a score
		// of 0 draws no digits.
		for (; points != 0; points /= 10) {
			img1.setFrame(points % 10);
			scoreX -= img1.getWidth();
			img1.draw(graphics, scoreX, scoreY);
		}
		if (messageText != null) {
			// After the message has scrolled past twice and both tutorial flags are set, the
			// message is cut short.
			if (messageCount >= 2 && LevelController.isTutorial1Shown && LevelController.hasSeenTutorial2) messageTimer = 0;
			if (messageTimer > 0 && LevelController.stateTicks > 0) {
				int width = Display.width();
				int height = Display.height();
				Frame frame = gaugeSprite.getFrame();
				int top = messageBaseY + (frame.y + digitSprite.getHeight());
				int bandHeight = titleSprite.getHeight();
				int bandWidth = Math.min(titleSprite.getWidth(), width - 8);
				graphics.setClip((width >> 1) - (bandWidth >> 1), top, bandWidth, bandHeight);
				titleSprite.drawAt(width >> 1, top + titleSprite.getHeight());
				// The text enters at the band's right edge and moves left by messageWidth +
				// bandWidth over messageTotal ms.
				int textX = (width >> 1) + (bandWidth >> 1) - (messageWidth + bandWidth) * (messageTotal - messageTimer) / messageTotal;
				DCThrillNY.messageFont.drawText(graphics, messageText, textX, top + bandHeight, 36);
				graphics.setClip(0, 0, width, height);
				// Once the text has fully left the band, the scroll restarts and the pass is
				// counted.
				if (textX < (width >> 1) - (bandWidth >> 1) - (messageWidth - 8)) {
					messageTimer = messageTotal;
					messageCount++;
				}
			}
		}
	}

	/**
	 * Mode 1 records the current positions of the first riderCount/2 segments and draws countdownA
	 * there with the combo frame; any other non-zero mode draws countdownB at the positions last
	 * recorded. Nothing is drawn once the player has crashed.
	 */
	public final void drawComboOverlay(Graphics graphics, int i) {
		int camPixelX = camX >> 12;
		int camPixelY = camY >> 12;
		if (i != 0 && !player.isCrashed()) {
			if (i == 1) {
				countdownB.setFrame(0);
				for (int k = 0; k != player.riderCount / 2; k++) {
					if (i == 1) {
						countdownA.setFrame(GameController.comboLevel);
						crowdX[k] = player.getX(k);
						crowdY[k] = player.getY(k);
					}
					countdownA.draw(graphics, camPixelX + (crowdX[k] - player.cameraX >> 12), camPixelY + (crowdY[k] - player.cameraY >> 12));
				}
			} else {
				for (int k = 0; k != player.riderCount / 2; k++)
					countdownB.draw(graphics, camPixelX + (crowdX[k] - player.cameraX >> 12), camPixelY + (crowdY[k] - player.cameraY >> 12));
			}
		}
	}

	public final void buildInfo() {
		distanceDrawn = 0;
		int rating = LevelController.bestAirtimes[LevelController.selRow][LevelController.selCol] / 100;
		// bestAirtimes is split into whole and tenths after dividing by 100: 4370 becomes 43,
		// shown as "4,3".
		int fraction = rating % 10;
		int whole = rating / 10;
		String strings[] = { new StringBuffer().append(Integer.toString(whole)).append(",").append(Integer.toString(fraction)).toString() };
		infoLines[0] = new StringBuffer().append(Display.getText(35)).append(" ").append(LevelController.bestTopSpeeds[LevelController.selRow][LevelController.selCol] * 30 >> 12).toString();
		infoLines[1] = Display.format(Display.getText(33), strings);
		infoLines[2] = new StringBuffer().append(Display.getText(34)).append(" ").append(LevelController.playCounts[LevelController.selRow][LevelController.selCol]).toString();
		infoLines[3] = new StringBuffer().append(Display.getText(19)).append(" ").append(LevelController.bestScores[LevelController.selRow][LevelController.selCol]).toString();
		for (int line = 0; line < 4; line++) {
			infoVisible[line] = true;
			infoOffsets[line] = 0;
			infoWidths[line] = DCThrillNY.labelFont.stringWidth(infoLines[line]);
			// Each line holds a label and a space, so its length is at least 1 and the division is
			// safe from zero.
			infoSpeeds[line] = infoWidths[line] / infoLines[line].length();
		}
		LevelController.showTitle();
	}

	/**
	 * Draws the level info screen: a gradient panel with a car tilting to the track angle, four
	 * info lines, and a minimap framed by stripes. The car and map follow a point that loops over
	 * the track every pointCount*15 ms of distanceDrawn, 15 ms per point.
	 */
	public final void paintInfoPanel(Graphics graphics, int top) {
		LevelController.paintMessage(graphics);
		int bottom = Display.height() - Display.getSoftKeyHeight();
		int lineHeight = DCThrillNY.labelFont.getHeight();
		// The panel is at least four text lines plus 8 pixels tall, or half the space down to the
		// soft keys if that is more.
		int panelBottom = Math.max(top + (lineHeight << 2) + 8, top + (Display.height() - top - Display.getSoftKeyHeight() >> 1));
		Menu.drawGradient(graphics, 0, top, Display.width(), panelBottom, 8057849, 2642088, 2);
		int textLeft = carSprite.getWidth() + 8;
		int carX = textLeft >> 1;
		int carY = top + (panelBottom - top >> 1);
		int period = TrackData.pointCount * 15;
		int point = distanceDrawn % period * TrackData.pointCount / period % TrackData.pointCount;
		int slot;
		if (!TrackData.isGap(point)) {
			slot = angleSlot(TrackData.angles[point]);
		} else {
			slot = 0;
		}
		int angle = slot * 360 / 32;
		// The preview car is shifted 10 pixels around its centre by the same rotation it is drawn
		// at.
		int x = carX + (Trig.sin(-angle) * 10 >> 12);
		int y = carY + (Trig.cos(-angle) * 10 >> 12);
		for (int wheel = 0; wheel != 2; wheel++) {
			wheelSprite.setPart(wheel, -1, false);
			wheelSprite.setFrame(slot);
			wheelSprite.draw(graphics, x + wheelOffsetX[slot][wheel], y + wheelOffsetY[slot][wheel]);
		}
		carSprite.setFrame(slot);
		carSprite.draw(graphics, x, y);
		graphics.setColor(3355494);
		graphics.fillRect(0, panelBottom, Display.width(), bottom);
		for (int stripeX = 0; stripeX < Display.width(); stripeX += stripeSprite.getWidth()) {
			stripeSprite.draw(graphics, stripeX, panelBottom);
			stripeShadow.draw(graphics, stripeX, bottom - stripeShadow.getHeight());
		}
		int mapTop = panelBottom;
		int mapWidth = Display.width();
		int mapHeight = bottom - mapTop;
		// Two one-pixel frames are drawn, each shrinking the map area, before the background fill
		// and the map clip.
		graphics.setClip(0, mapTop, mapWidth + 1, mapHeight + 1);
		graphics.setColor(3777823);
		graphics.drawRect(0, mapTop, mapWidth, mapHeight);
		mapTop++;
		mapWidth -= 2;
		mapHeight -= 2;
		graphics.setColor(9303555);
		graphics.drawRect(1, mapTop, mapWidth, mapHeight);
		mapTop++;
		mapWidth--;
		mapHeight--;
		graphics.setColor(467458);
		graphics.fillRect(2, mapTop, mapWidth, mapHeight);
		graphics.setClip(2, mapTop, mapWidth, mapHeight);
		int mapPeriod = TrackData.pointCount * 15;
		int current = distanceDrawn % mapPeriod * TrackData.pointCount / mapPeriod % TrackData.pointCount;
		// The map is drawn at 1/15 scale and centred on the current point.
		int currentX = (TrackData.positions[current] >> 12) / 15;
		int currentY = (TrackData.positionsY[current] >> 12) / 15;
		int originX = 2 + mapWidth / 2 - currentX;
		int originY = mapTop + mapHeight / 2 - currentY;
		graphics.setColor(1338376);
		for (int gridX = -9; gridX < mapWidth + 18; gridX += 18) {
			int lineX = gridX + 2 + originX % 18;
			graphics.drawLine(lineX, mapTop, lineX, mapTop + mapHeight);
		}
		for (int gridY = -9; gridY < mapHeight + 18; gridY += 18) {
			int lineY = mapTop + gridY + originY % 18;
			graphics.drawLine(2, lineY, 2 + mapWidth, lineY);
		}
		int last = TrackData.pointCount - 1;
		graphics.setColor(16776960);
		// Yellow 3 by 15 bars mark the first and last track points.
		graphics.fillRect((TrackData.positions[0] >> 12) / 15 + originX, (TrackData.positionsY[0] >> 12) / 15 + originY - 7, 3, 15);
		graphics.fillRect((TrackData.positions[last] >> 12) / 15 + originX, (TrackData.positionsY[last] >> 12) / 15 + originY - 7, 3, 15);
		for (int k = 0; k < last; k++) {
			if (!TrackData.isGap(k)) {
				int x1 = (TrackData.positions[k] >> 12) / 15 + originX;
				int y1 = (TrackData.positionsY[k] >> 12) / 15 + originY;
				int x2 = (TrackData.positions[k + 1] >> 12) / 15 + originX;
				int y2 = (TrackData.positionsY[k + 1] >> 12) / 15 + originY;
				graphics.drawLine(x1, y1, x2, y2);
				graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
				graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
				if (k == current) {
					markerSprite.draw(graphics, x1, y1);
				}
			}
		}
		graphics.setClip(0, 0, Display.width(), Display.height());
		int textWidth = viewWidth - textLeft;
		graphics.setClip(textLeft, 0, textWidth, viewHeight);
		for (int line = 0; line < 4; line++) {
			// lines wider than the panel scroll left, then back
			if (infoWidths[line] > textWidth && infoVisible[line]) {
				// At one average character per 500 ms, a line whose text is 60 pixels too wide
				// takes as many seconds to reach its end as characters fit in 60 pixels.
				infoOffsets[line] += (infoSpeeds[line] << 12) * frameDelta / 500;
				if (infoWidths[line] - (infoOffsets[line] >> 12) <= textWidth) infoVisible[line] = false;
			}
			if (infoOffsets[line] > 0 && !infoVisible[line]) {
				infoOffsets[line] -= (infoSpeeds[line] << 12) * frameDelta / 500;
				if (infoOffsets[line] <= 0) infoVisible[line] = true;
			}
			if (line != 3) DCThrillNY.labelFont.drawText(graphics, infoLines[line], textLeft - (infoOffsets[line] >> 12), top + 4 + line * lineHeight, 20);
			else DCThrillNY.labelFont.drawText(graphics, infoLines[line], textLeft - (infoOffsets[line] >> 12), panelBottom - 4 - lineHeight, 20);
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(2642088);
		graphics.fillRect(0, bottom, Display.width(), Display.height());
	}

	/**
	 * Feeds the elapsed time into the info panel's loop position and scroll speed, and advances
	 * its animated sprites.
	 */
	public final void advanceAnimations(int i) {
		distanceDrawn += i;
		frameDelta = i;
		carSprite.advance(i);
		markerSprite.advance(i);
		LevelController.tickMessage(i);
	}

	/**
	 * Lazily creates sprites and tables for one screen; repeated calls skip anything already
	 * loaded, except the car sprites in stage 1 and titleSprite in stage 4, which are always
	 * recreated. Stage 0 covers race effects and track tiles, 1 the car and wheel offsets, 3 the
	 * info panel and 4 the HUD; stages 3 and 4 load nothing when bool is true.
	 */
	public final void loadStage(int i, boolean bool) {
		switch (i) {
		case 0:
			if (fxSpriteA == null) {
				int fxIdsB[] = { 1048617, 1114114, 1048633 };
				int fxIdsA[] = { 1048624, 1048618, 1048620 };
				fxSpriteA = new FrameImage(ImageLoader.loadSet(fxIdsA, false), false);
				fxSpriteB = new FrameImage(ImageLoader.loadSet(fxIdsB, false), false);
			}
			if (ghostSprite == null) {
				ghostSprite = new FrameImage(1769475);
				ghostShadow = new FrameImage(1835008);
			}
			if (rearSpriteA == null) {
				rearSpriteA = new FrameImage(1769481);
				rearSpriteB = new FrameImage(1835009);
				nitroSprite = new FrameImage(ImageLoader.load(1048619, false), false);
				nitroFlame = new FrameImage(ImageLoader.load(1048623, false), false);
				nitroFlame.setPart(0, 1, true);
			}
			if (wheelIndexB == null) {
				// Pool of 16 wheel particles, each laid out as updateEffects expects.
				wheelIndexB = new int[16][];
				for (int k = 0; k != 16; k++)
					wheelIndexB[k] = new int[6];
				wheelIndexA = new int[4][];
				for (int segment = 0; segment != 4; segment++) {
					wheelIndexA[segment] = new int[2];
					for (int wheel = 0; wheel != 2; wheel++)
						wheelIndexA[segment][wheel] = Math.abs((Trig.nextRandom() >> 5) % 2);
				}
			}
			if (trackTiles == null) {
				int tileIds[][][] = { { { 1376271, 1376266, 1376256, 1245195 } }, { { 1376271, 1376268, 1310721, 1245193 } }, { { 1376271, 1245194, 1376257, 1310728 } }, { { 1376270, 1376266, 1376256, 1245195 } }, { { 1376270, 1376268, 1310721, 1245193 } }, { { 1376270, 1245194, 1376257, 1310728 } }, { { 1703939, 1441797, 1441802, 1638402 } }, { { 1703939, 1507329, 1638400, 1507333 } }, { { 1703939, 1638403, 1703936, 1703938 } } };
				trackTiles = new FrameImage[9][][];
				for (int theme = 0; theme != 9; theme++) {
					trackTiles[theme] = new FrameImage[1][];
					for (int row = 0; row != 1; row++) {
						trackTiles[theme][row] = new FrameImage[4];
						for (int layer = 0; layer != 4; layer++)
							trackTiles[theme][row][layer] = new FrameImage(ImageLoader.load(tileIds[theme][row][layer], false), false);
					}
				}
			}
			if (roadTilesA == null) {
				int pillarIds[][] = { { 2097160, 1769472 }, { 2097160, 1769472 }, { 2097160, 1769472 }, { 2097160, 1769472 }, { 2097160, 1769472 }, { 2097160, 1769472 }, { 2097160, 1769472 }, { 2097160, 1769472 }, { 2097160, 1769472 } };
				int topIds[][] = { { 2097157, 1769479 }, { 2097157, 1769479 }, { 2097157, 1769479 }, { 2097157, 1769479 }, { 2097157, 1769479 }, { 2097157, 1769479 }, { 2097157, 1769479 }, { 2097157, 1769479 }, { 2097157, 1769479 } };
				roadTilesA = new FrameImage[9][];
				roadTilesB = new FrameImage[9][];
				for (int theme = 0; theme != 9; theme++) {
					roadTilesA[theme] = new FrameImage[2];
					roadTilesB[theme] = new FrameImage[2];
					for (int layer = 0; layer != 2; layer++) {
						roadTilesA[theme][layer] = new FrameImage(ImageLoader.load(pillarIds[theme][layer], false), false);
						roadTilesB[theme][layer] = new FrameImage(ImageLoader.load(topIds[theme][layer], false), false);
					}
				}
				int edgeIds[] = { 2097158, 2097156 };
				int edgeTopIds[] = { 2097162, 2097162 };
				edgeTiles = new FrameImage[2];
				edgeTilesB = new FrameImage[2];
				for (int layer = 0; layer != 2; layer++) {
					edgeTiles[layer] = new FrameImage(ImageLoader.load(edgeIds[layer], false), false);
					edgeTilesB[layer] = new FrameImage(ImageLoader.load(edgeTopIds[layer], false), false);
				}
				int sideIds[] = { 1769476, 1769476, 1769476, 1769480, 1769480, 1769480, 1769474, 1769474, 1769474 };
				int sideShadowIds[] = { 1835010, 1835010, 1835010, 1835013, 1835013, 1835013, 1835014, 1835014, 1835014 };
				int gravelIds[] = { 1048630, 1048630, 1048630, 1048630, 1048630, 1048630, 1048630, 1048630, 1048630 };
				finishTile = new FrameImage(ImageLoader.load(1114121, false), false);
				finishEdgeTile = new FrameImage(ImageLoader.load(1114122, false), false);
				gravelTile = new FrameImage(ImageLoader.load(1048630, false), false);
			}
			if (puffSpriteA == null) {
				puffSpriteA = new FrameImage(ImageLoader.load(1114113, false), true);
				puffSpriteB = new FrameImage(ImageLoader.load(1048621, false), true);
			}
			if (crowdSlots == null) {
				crowdSlots = new int[4][10][5];
				sparkSprite = new FrameImage(ImageLoader.load(1048615, false), false);
			}
			if (boostSprite == null) boostSprite = new FrameImage(ImageLoader.load(1048616, false), false);
			return;
		case 1:
			carSprite = new FrameImage(1769473);
			carShadow = new FrameImage(1769478);
			if (wheelOffsetX == null) {
				wheelOffsetX = new int[32][];
				wheelOffsetY = new int[32][];
				// For each rotation slot, the car's first two sub-frames give the wheel positions;
				// frame.index picks which wheel, 0 or 1, each one fills.
				for (int slot = 0; slot != 32; slot++) {
					wheelOffsetX[slot] = new int[2];
					wheelOffsetY[slot] = new int[2];
					carSprite.setFrame(slot);
					Frame frames[] = carSprite.getFrames();
					for (int k = 0; k != 2; k++) {
						Frame frame = frames[k];
						int wheel = frame.index;
						int offsetX = frame.x;
						int offsetY = frame.y;
						wheelOffsetX[slot][wheel] = offsetX;
						wheelOffsetY[slot][wheel] = offsetY;
					}
				}
				int wheelIds[] = { 1048613, 1048626, 1048612 };
				wheelSprite = new FrameImage(ImageLoader.loadSet(wheelIds, false), false);
			}
			if (smokeSprite == null) smokeSprite = new FrameImage(ImageLoader.load(-1, false), false);
			return;
		case 2:
			return;
		case 3:
			if (!bool) {
				if (stripeSprite == null) {
					stripeSprite = new FrameImage(ImageLoader.load(1048611, false), false);
					stripeShadow = new FrameImage(ImageLoader.load(1048622, false), false);
					new FrameImage(ImageLoader.load(1048631, false), false);
					new FrameImage(ImageLoader.load(1048625, false), false);
					markerSprite = new FrameImage(ImageLoader.load(1048632, false), true);
				}
				return;
			}
			break;
		case 4:
			if (!bool) {
				if (lapLabel == null) {
					lapLabel = new FrameImage(ImageLoader.load(1048610, false), false);
					lapDigits = new FrameImage(ImageLoader.load(1048609, false), false);
				}
				if (trafficSpriteA == null) {
					trafficSpriteA = new FrameImage(ImageLoader.load(1048629, false), false);
					trafficSpriteB = new FrameImage(ImageLoader.load(1048628, false), false);
					speedSprite = new FrameImage(ImageLoader.load(1048614, false), false);
					countdownA = new FrameImage(ImageLoader.load(1048635, false), false);
					countdownB = new FrameImage(ImageLoader.load(1114115, false), false);
					lapSpriteA = new FrameImage(ImageLoader.load(1441792, false), false);
					lapSpriteB = new FrameImage(ImageLoader.load(1441792, false), false);
					needleSprite = new FrameImage(ImageLoader.load(1048627, false), true);
					rpmSprite = new FrameImage(ImageLoader.load(1048634, false), false);
					// Parked on the last frame so it shows idle until placeChanged restarts it.
					rpmSprite.setFrame(rpmSprite.frameCount() - 1);
					gaugeSprite = new FrameImage(ImageLoader.load(1310722, false), false);
					digitSprite = new FrameImage(ImageLoader.load(1441792, false), false);
					barLeft = new FrameImage(ImageLoader.load(1310733, false), false);
					barStart = new FrameImage(ImageLoader.load(1310731, false), false);
					barMid = new FrameImage(ImageLoader.load(1310724, false), false);
					barEnd = new FrameImage(ImageLoader.load(1245186, false), false);
				}
				if (trafficSpriteA == null && trafficSpriteB == null) {
					trafficSpriteA = new FrameImage(ImageLoader.load(1048629, false), false);
					trafficSpriteB = new FrameImage(ImageLoader.load(1048628, false), false);
				}
				titleSprite = new FrameImage(1703949);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the next-sign marker until drawHud works out the next sign again.
	 */
	public final void resetPlace() {
		placeState = -1;
	}
}
