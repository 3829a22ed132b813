// A train on the track: the player's or the ghost's. One fixed step per update, integer only,
// so a run re-simulated from its recorded buttons takes exactly the same course.
// Positions are 12-bit fixed point pixels, speeds fixed point pixels per step.
final class Racer {

	private static final int RAIL = 0;
	private static final int AIR = 1;
	private static final int FALLING = 2;
	private static final int WRECKED = 3;

	// distance between two cars along the path
	private static final int PITCH = 18 << 12;
	// head positions kept for the cars that follow it through the air
	private static final int HISTORY = 64;
	// the ground lies this far below the lowest rail around
	private static final int GROUND = 48 << 12;
	private static final int LAND_TOLERANCE = 4 << 12;
	private static final int ROLLING = 16;

	public TrackRenderer renderer;
	public boolean isGhost;
	// cars, and riders (two to a car, from the front)
	public int carCount;
	public int riderCount;

	public int[] angles;
	// riders still seated in each car
	public int[] ridersSeated;
	public int[] progress;
	public int[] distances;
	public int finishIndex;
	// the head car, which the view follows
	public int cameraX;
	public int cameraY;
	// the head's velocity
	public int velocityX;
	public int velocityY;
	// earlier head positions, [0] is the one before the last step
	public int[] historyX;
	public int[] historyY;
	private int[] historyPath;

	// speed now and the top speed of this run
	public int speed;
	public int topSpeed;
	public int score;
	public int finalScore;
	public int tickCount;
	// the step at which the train stalled, 0 while it moves on
	public int stallTick;
	// which banner announces the last tier rise
	public int tierBanner;
	public boolean inAir;
	public boolean clampToPlayer;
	// braking hard: sparks under the cars
	public boolean skidding;

	private int gravity;
	private int push;
	private int brake;
	private int state;
	private boolean finished;
	// on the rail: arc length and signed speed
	private int s;
	private int v;
	// the head
	private int x;
	private int y;
	private int vx;
	private int vy;
	// path length travelled by the head
	private int path;
	// where the head last was on the rail
	private int railS;
	private int railPath;
	private int takeoffX;
	// after the wreck the cars behind keep sliding along the path
	private int followPath;
	private int followSpeed;
	private int[] carX;
	private int[] carY;
	private int airTicks;
	private int landings;
	private int tier = 1;
	private int pendingBonus;
	private int bonusTicks;
	private int boostStartCount;
	private int boostEndCount;
	private int scoreBefore;
	private int wreckTick;
	private int wreckX;
	private int groundY;

	public Racer(int cars, int riders, int[] vehicle, boolean ghost) {
		carCount = cars;
		riderCount = riders;
		isGhost = ghost;
		gravity = vehicle[0];
		push = vehicle[1];
		brake = vehicle[2];
		angles = new int[cars];
		ridersSeated = new int[cars];
		progress = new int[cars];
		distances = new int[cars];
		carX = new int[cars];
		carY = new int[cars];
		for (int i = 0; i < cars; i++)
			ridersSeated[i] = i < riders >> 1 ? 2 : 0;
		finishIndex = TrackData.finishIndex;
		s = railS = TrackData.positions[8];
		int k = segmentAt(s);
		x = railX(k, s);
		y = railY(k, x);
		historyX = new int[HISTORY];
		historyY = new int[HISTORY];
		historyPath = new int[HISTORY];
		for (int i = 0; i < HISTORY; i++) {
			historyX[i] = x;
			historyY[i] = y;
		}
		placeCars();
	}

	public final void update(int dt) {
		boolean pushing;
		boolean braking;
		if (isGhost) {
			pushing = GameController.isGhostButtonTwo();
			braking = GameController.isGhostButtonOne();
		} else {
			GameController.updateInputFlags();
			pushing = GameController.isPlayerButtonTwo();
			braking = GameController.isPlayerButtonOne();
		}
		tickCount++;
		scoreBefore = score;
		boostStartCount = 0;
		boostEndCount = 0;
		skidding = false;
		if (state != WRECKED) {
			// The history shifts before the step moves the head, so [0] holds the position from
			// before this step. Once wrecked it stops shifting, and the trailing cars follow a
			// frozen trail.
			System.arraycopy(historyX, 0, historyX, 1, HISTORY - 1);
			System.arraycopy(historyY, 0, historyY, 1, HISTORY - 1);
			System.arraycopy(historyPath, 0, historyPath, 1, HISTORY - 1);
			historyX[0] = x;
			historyY[0] = y;
			historyPath[0] = path;
		}
		// Nothing scores after the finish.
		int points = finished ? 0 : (riderCount >> 1) * tier;
		switch (state) {
		case RAIL:
			ride(pushing, braking, points);
			break;
		case AIR:
			fly(points);
			break;
		case FALLING:
			fall();
			break;
		default:
			// The slide loses an eighth each step, for example 800 to 700.
			followSpeed -= followSpeed >> 3;
			followPath += followSpeed;
			break;
		}
		placeCars();
		// Cars after the head drop their riders as they come within 5 pixels of the ground. The
		// head's riders are dropped in wreck().
		if (state >= FALLING) {
			for (int i = 1; i < carCount; i++) {
				if (ridersSeated[i] > 0 && carY[i] >= groundY - (5 << 12)) {
					renderer.spawnWreck(carX[i], carY[i], ridersSeated[i], false, i, isGhost);
					ridersSeated[i] = 0;
				}
			}
		}
		// The finish counts only while on the rail or in the air, never once crashed.
		if (!finished && state <= AIR && progress[0] >= finishIndex) {
			finished = true;
			bank();
			finalScore = score;
		}
		if (!isGhost) {
			if (GameController.mode == 1) {
				GameController.accumulateStats(0);
				if (topSpeed > GameController.rideSpeed) GameController.rideSpeed = topSpeed;
			}
			renderer.updateStreamers(dt);
		}
	}

	private void ride(boolean pushing, boolean braking, int points) {
		int k = segmentAt(s);
		int nv = v - FixedMath.multiply(gravity, Trig.sin(TrackData.angles[k]));
		if (pushing) nv += push;
		// Drag takes 1/256 of the speed per step.
		nv -= nv >> 8;
		nv = towardZero(nv, ROLLING);
		if (braking) nv = towardZero(nv, brake);
		if (nv > GameTables.FP_10) nv = GameTables.FP_10;
		if (nv < -GameTables.FP_10) nv = -GameTables.FP_10;
		// It sparks only while braking faster than half of GameTables.FP_3.
		skidding = braking && Math.abs(nv) > GameTables.FP_3 >> 1;
		if (Math.abs(nv) > topSpeed) topSpeed = Math.abs(nv);
		// This remembers the first step the train stopped moving forward.
		if (nv > 0 || finished) stallTick = 0;
		else if (stallTick == 0) stallTick = tickCount;
		v = nv;
		int before = s;
		s += v;
		if (v < 0) {
			// rolling back, the last car stops where its rail begins
			int j = k - 1;
			while (j > 0 && !TrackData.isGap(j))
				j--;
			// The head stops where the last car, (carCount - 1) pitches back, meets the start of
			// this stretch of rail. J stops at the previous gap, or at 0.
			int limit = TrackData.positions[j] + (carCount - 1) * PITCH;
			if (s < limit) {
				// Taking the minimum with before means the clamp never moves the head forward.
				s = Math.min(limit, before);
				v = 0;
			}
		}
		path += Math.abs(s - before);
		// While at least GameTables.limitB, points come every second step.
		if (v >= GameTables.limitB && (tickCount & 1) == 0) score += points;
		if (bonusTicks > 0 && --bonusTicks == 0) bank();
		k = segmentAt(s);
		if (TrackData.isGap(k)) {
			// the rail ends under the head: it takes off
			int a = TrackData.angles[k - 1];
			int cos = Trig.cos(a);
			int sin = Trig.sin(a);
			// The head starts its flight past the rail end by the overshoot along the takeoff
			// direction. The path at the rail end excludes that overshoot.
			int over = s - TrackData.positions[k - 1];
			takeoffX = TrackData.pointX(k - 1);
			groundY = groundBelow(k - 1);
			x = takeoffX + FixedMath.multiply(over, cos);
			y = TrackData.pointY(k - 1) - FixedMath.multiply(over, sin);
			vx = FixedMath.multiply(v, cos);
			vy = -FixedMath.multiply(v, sin);
			railS = TrackData.positions[k - 1];
			railPath = path - over;
			bank();
			airTicks = 0;
			state = AIR;
		} else {
			x = railX(k, s);
			y = railY(k, x);
			railS = s;
			railPath = path;
		}
	}

	private void fly(int points) {
		vy += gravity;
		x += vx;
		y += vy;
		path += Trig.magnitude(vx, vy);
		airTicks++;
		score += 3 * points;
		int k = segmentAtX(x);
		if (!TrackData.isGap(k)) {
			int rail = railY(k, x);
			if (y >= rail) {
				// coming down from above the rail is a landing, from below it hits the structure
				int before = segmentAtX(historyX[0]);
				int reference;
				if (!TrackData.isGap(before)) {
					reference = railY(before, historyX[0]);
				} else {
					int j = k - 1;
					while (j > 0 && !TrackData.isGap(j))
						j--;
					reference = TrackData.pointY(j);
				}
				// This lands only if the head was at most LAND_TOLERANCE below the reference rail
				// one step earlier. Y grows downward, so a smaller value means higher.
				if (historyY[0] <= reference + LAND_TOLERANCE) land(k, rail, points);
				else crash(-(vx >> 2), vy);
				return;
			}
		}
		if (y >= groundY) wreck();
	}

	private void land(int k, int rail, int points) {
		int a = TrackData.angles[k];
		int cos = Trig.cos(a);
		int sin = Trig.sin(a);
		// This is the speed into the rail's normal. Above GameTables.FP_6 the landing fails,
		// whatever the speed along the rail.
		if (FixedMath.multiply(vx, sin) + FixedMath.multiply(vy, cos) > GameTables.FP_6) {
			// too hard: the train leaves the rail
			crash(vx, -(vy >> 2));
			return;
		}
		v = FixedMath.multiply(vx, cos) - FixedMath.multiply(vy, sin);
		y = rail;
		// Map the landing x back to arc length by the segment's ratio. The product goes through
		// long because two 12-bit fixed point spans can overflow an int.
		s = TrackData.positions[k - 1] + (int) ((long) (TrackData.positions[k] - TrackData.positions[k - 1]) * (x - TrackData.pointX(k - 1)) / (TrackData.pointX(k) - TrackData.pointX(k - 1)));
		railS = s;
		railPath = path;
		state = RAIL;
		// The bonus grows with the square of the airtime, capped at 50 steps. For example, 20
		// steps at 2 points give 20 * 20 * 2 >> 3 = 100. It is banked 50 rail steps later unless a
		// crash clears it first.
		pendingBonus += airTicks * Math.min(airTicks, 50) * points >> 3;
		bonusTicks = 50;
		boostStartCount++;
		if (!isGhost && GameController.mode == 1) {
			if (airTicks << 2 > GameController.rideAirtime) GameController.rideAirtime = airTicks << 2;
			int length = FixedMath.multiply(x - takeoffX, TrackData.metresPerPixel);
			if (length > GameController.rideJump) GameController.rideJump = length;
		}
		airTicks = 0;
		landings++;
		// The tier rises to 2 after 3 landings and to 3 after 6, and never falls.
		int rise = 1 + Math.min(2, landings / 3);
		if (rise > tier) {
			tier = rise;
			// Banner 1 announces tier 2 and banner 0 announces tier 3.
			tierBanner = tier == 2 ? 1 : 0;
		}
	}

	private void crash(int newVx, int newVy) {
		vx = newVx;
		vy = newVy;
		state = FALLING;
		groundY = groundBelow(segmentAtX(x));
		if (pendingBonus > 0) boostEndCount++;
		pendingBonus = 0;
		bonusTicks = 0;
	}

	private void fall() {
		vy += gravity;
		x += vx;
		y += vy;
		path += Trig.magnitude(vx, vy);
		if (y >= groundY) wreck();
	}

	private void wreck() {
		y = groundY;
		state = WRECKED;
		wreckTick = tickCount;
		wreckX = x;
		clampToPlayer = true;
		followPath = path;
		// The speed is at least PITCH / 8, so the trailing cars still slide after a soft wreck.
		followSpeed = Math.max(Trig.magnitude(vx, vy), PITCH >> 3);
		renderer.spawnWreck(x, y, ridersSeated[0], true, 0, isGhost);
		ridersSeated[0] = 0;
	}

	private void bank() {
		if (pendingBonus > 0) {
			score += pendingBonus;
			boostEndCount++;
		}
		pendingBonus = 0;
		bonusTicks = 0;
	}

	/**
	 * The result shrinks by amount but never crosses zero.
	 */
	private static int towardZero(int value, int amount) {
		if (value > amount) return value - amount;
		if (value < -amount) return value + amount;
		return 0;
	}

	// every car at its place: on the rail where the rail behind the head is whole, else on the head's path
	private void placeCars() {
		int along = state == WRECKED ? followPath : path;
		for (int i = 0; i < carCount; i++) {
			int carPath = along - i * PITCH;
			int behind = railPath - carPath;
			if (i == 0 && state != RAIL) {
				carX[0] = x;
				carY[0] = y;
				if (state == AIR) angles[0] = Trig.atan2Deg(-vy, vx);
				else if (state == FALLING) angles[0] = (angles[0] + 12) % 360;
				distances[0] = distanceAtX(x);
			} else if (behind >= 0 && railS - behind >= 0 && wholeRail(railS - behind, railS)) {
				int carS = railS - behind;
				int k = segmentAt(carS);
				carX[i] = railX(k, carS);
				carY[i] = railY(k, carX[i]);
				angles[i] = TrackData.angles[k];
				distances[i] = carS;
			} else {
				followHead(i, carPath);
			}
			// The index is the point at the start of the car's segment.
			progress[i] = segmentAt(distances[i]) - 1;
		}
		cameraX = carX[0];
		cameraY = carY[0];
		inAir = state == AIR;
		if (state == RAIL) {
			int a = TrackData.angles[segmentAt(s)];
			velocityX = FixedMath.multiply(v, Trig.cos(a));
			velocityY = -FixedMath.multiply(v, Trig.sin(a));
			speed = Math.abs(v);
		} else if (state == AIR) {
			velocityX = vx;
			velocityY = vy;
			speed = Trig.magnitude(vx, vy);
		} else {
			velocityX = state == FALLING ? vx : 0;
			velocityY = state == FALLING ? vy : 0;
			speed = 0;
		}
	}

	// car i where the head was when its path length was carPath
	private void followHead(int i, int carPath) {
		int newerX = x;
		int newerY = y;
		int newerPath = path;
		int j = 0;
		// The history runs newest first with falling path lengths. The walk stops at the first
		// entry at or behind carPath.
		while (j < HISTORY && historyPath[j] > carPath) {
			newerX = historyX[j];
			newerY = historyY[j];
			newerPath = historyPath[j];
			j++;
		}
		// Past the oldest entry the car waits at the oldest point. If no entry is newer, the car
		// sits on the head.
		if (j == HISTORY || carPath >= newerPath) {
			carX[i] = newerX;
			carY[i] = newerY;
		} else {
			int span = newerPath - historyPath[j];
			int part = carPath - historyPath[j];
			carX[i] = historyX[j] + (int) ((long) (newerX - historyX[j]) * part / span);
			carY[i] = historyY[j] + (int) ((long) (newerY - historyY[j]) * part / span);
			angles[i] = Trig.atan2Deg(historyY[j] - newerY, newerX - historyX[j]);
		}
		distances[i] = distanceAtX(carX[i]);
	}

	// the ground lies below the lowest rail from point k on
	private static int groundBelow(int k) {
		int deepest = TrackData.pointY(k);
		// Only the next 120 points are scanned.
		int last = Math.min(TrackData.pointCount - 1, k + 120);
		for (int i = k; i <= last; i++)
			deepest = Math.max(deepest, TrackData.pointY(i));
		return deepest + GROUND;
	}

	private static boolean wholeRail(int from, int to) {
		// Using to - 1 keeps a segment that starts exactly at to out of the check.
		int last = segmentAt(to - 1);
		for (int k = segmentAt(from); k <= last; k++)
			if (TrackData.isGap(k)) return false;
		return true;
	}

	// the segment k (from point k - 1 to k) that holds arc length d
	private static int segmentAt(int d) {
		// The search returns the first point past d, at most pointCount - 1. It starts at 1 so k -
		// 1 is always a valid point.
		int low = 1;
		int high = TrackData.pointCount - 1;
		while (low < high) {
			int mid = (low + high) >> 1;
			if (TrackData.positions[mid] > d) high = mid;
			else low = mid + 1;
		}
		return low;
	}

	// the segment k that spans the screen position px
	private static int segmentAtX(int px) {
		int low = 1;
		int high = TrackData.pointCount - 1;
		while (low < high) {
			int mid = (low + high) >> 1;
			if (TrackData.pointX(mid) > px) high = mid;
			else low = mid + 1;
		}
		return low;
	}

	private static int railX(int k, int d) {
		int x0 = TrackData.pointX(k - 1);
		return x0 + (int) ((long) (TrackData.pointX(k) - x0) * (d - TrackData.positions[k - 1]) / (TrackData.positions[k] - TrackData.positions[k - 1]));
	}

	private static int railY(int k, int px) {
		int x0 = TrackData.pointX(k - 1);
		int y0 = TrackData.pointY(k - 1);
		return y0 + (int) ((long) (TrackData.pointY(k) - y0) * (px - x0) / (TrackData.pointX(k) - x0));
	}

	private static int distanceAtX(int px) {
		int k = segmentAtX(px);
		int x0 = TrackData.pointX(k - 1);
		// Positions outside the segment clamp to its ends.
		if (px <= x0) return TrackData.positions[k - 1];
		if (px >= TrackData.pointX(k)) return TrackData.positions[k];
		return TrackData.positions[k - 1] + (int) ((long) (TrackData.positions[k] - TrackData.positions[k - 1]) * (px - x0) / (TrackData.pointX(k) - x0));
	}

	public final int getX(int i) {
		return carX[i];
	}

	public final int getY(int i) {
		return carY[i];
	}

	public final int getWreckX(int i) {
		// Wrecked cars lie one pitch apart in x behind the head.
		return wreckX - i * PITCH;
	}

	public final int getGroundY() {
		return groundY;
	}

	public final int angleAhead(int k) {
		return TrackData.angles[Math.max(0, Math.min(TrackData.pointCount - 1, progress[0] + k))];
	}

	public final int getTier() {
		return tier;
	}

	public final int boostStarts() {
		return boostStartCount;
	}

	public final int boostEnds() {
		return boostEndCount;
	}

	public final int scoreGain() {
		return score - scoreBefore;
	}

	// steps of the jump in progress, 0 on the rail
	public final int airSteps() {
		return state == AIR ? airTicks : 0;
	}

	public final boolean hasFinished() {
		return finished;
	}

	public final boolean isCrashed() {
		return state >= FALLING;
	}

	// the head car lies on the ground
	public final boolean isWrecked() {
		return state == WRECKED;
	}

	public final boolean isDone() {
		// A wrecked run ends 75 steps after the wreck.
		return finished || state == WRECKED && tickCount - wreckTick >= 75;
	}
}
