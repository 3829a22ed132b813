/*
 * Whole-degree trigonometry in 12-bit fixed point, plus an integer square root, random numbers and
 * colour blending. sin folds every angle onto the quarter table SINES, cos reuses sin shifted by
 * 90, and atanUnit inverts the same table by scanning, so angles stay whole degrees.
 */
import java.util.Random;

// integer degrees, 12-bit fixed point results; screen y grows downward
final class Trig {

	private static final int[] SINES = { 0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991, 1060, 1129, 1198, 1266, 1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171, 2231, 2290, 2349, 2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091, 3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824, 3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021, 4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095, 4096 };

	private static final Random random = new Random();

	public static final int sin(int deg) {
		// Java's % keeps the sign, so -30 stays -30 here, becomes 330 below and returns
		// -SINES[30].
		deg %= 360;
		if (deg < 0) deg += 360;
		if (deg <= 90) return SINES[deg];
		if (deg <= 180) return SINES[180 - deg];
		if (deg <= 270) return -SINES[deg - 180];
		return -SINES[360 - deg];
	}

	public static final int cos(int deg) {
		return sin(deg + 90);
	}

	// angle of the vector (dx, dy) in degrees 0..359, counter-clockwise from +x with dy pointing up
	public static final int atan2Deg(int dy, int dx) {
		// Without this the zero vector would reach ay <= ax and divide by ax = 0.
		if (dx == 0 && dy == 0) return 0;
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int a;
		if (ay <= ax) a = atanUnit((int) (((long) ay << 12) / ax));
		else a = 90 - atanUnit((int) (((long) ax << 12) / ay));
		// Mirrors into the right quadrant: dx = 0, dy = 5 gives 90 - atanUnit(0) = 90, and dy = -5
		// turns that into 360 - 90 = 270.
		if (dx < 0) a = 180 - a;
		if (dy < 0) a = 360 - a;
		// A result of 0 with dy < 0 becomes 360 above and is folded back to 0.
		return a % 360;
	}

	// degrees 0..45 whose tangent is nearest to the fixed point ratio r (0..1)
	private static int atanUnit(int r) {
		int best = 0;
		int bestDiff = Integer.MAX_VALUE;
		for (int d = 0; d <= 45; d++) {
			int tan = (SINES[d] << 12) / SINES[90 - d];
			int diff = Math.abs(tan - r);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = d;
			}
		}
		return best;
	}

	public static final int magnitude(int dx, int dy) {
		long sq = (long) dx * dx + (long) dy * dy;
		if (sq == 0) return 0;
		// Newton's method from sq downward: 3, 4 gives sq 25, then guesses 13, 7, 5, and it stops
		// when the next guess no longer falls, leaving the floor root.
		long root = sq;
		long next = (root + 1) >> 1;
		while (next < root) {
			root = next;
			next = (root + sq / root) >> 1;
		}
		return (int) root;
	}

	public static final int offsetX(int deg, int r) {
		return r * cos(deg) >> 12;
	}

	public static final int offsetY(int deg, int r) {
		return -r * sin(deg) >> 12;
	}

	public static final int nextRandom() {
		return random.nextInt();
	}

	public static final int jitter() {
		// >>> 1 clears the sign bit, so the result is 0, 1 or 2.
		return (random.nextInt() >>> 1) % 3;
	}

	// the colour k/n of the way from c1 to c2
	public static final int colorFor(int c1, int c2, int k, int n) {
		// Each channel moves k/n of the way, truncated toward zero; n must not be 0.
		int r = (c1 >> 16 & 0xFF) + ((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * k / n;
		int g = (c1 >> 8 & 0xFF) + ((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * k / n;
		int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * k / n;
		return r << 16 | g << 8 | b;
	}
}
