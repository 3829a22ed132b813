// The track of the current level, read from the plain text resource (0x30 << 16) | level.
// Lines: "start x y" the station, "rail x y" a rail to that node, "jump x y" a gap to that node,
// "finish" the finish stands at the last node, "sign code" a warning sign at the last node,
// "scale s" metres per pixel (fixed point), "train gravity push brake" per tick (fixed point).
// Node coordinates are pixels, y grows downward, x grows along the track.
final class TrackData {

	/**
	 * The resource id is the file number in the high 16 bits and the level in the low bits. For
	 * example, level 3 reads resource 0x300003.
	 */
	private static final int LEVEL_FILE = 0x30;

	// a rail is cut into points about this far apart
	private static final int STEP = 8 << 12;

	public static int pointCount;
	private static int[] pointsX;
	private static int[] pointsY;
	private static boolean[] gaps;
	public static int[] angles;
	public static boolean[] posts;
	public static boolean[] landmarks;
	public static int[] sections;
	public static int[] positions;
	public static int[] positionsY;
	public static int minHeight;
	public static int maxHeight;
	public static int[][] signTable;
	public static int finishIndex;
	public static int metresPerPixel;
	public static int[][] vehicles;

	public static final int pointX(int i) {
		return pointsX[i];
	}

	public static final int pointY(int i) {
		return pointsY[i];
	}

	// true when the segment from point i - 1 to point i has no rail
	public static final boolean isGap(int i) {
		return gaps[i];
	}

	public static final void loadLevel(int level) {
		byte[] data = Display.readResource(LEVEL_FILE << 16 | level);
		// This is one more than the number of newlines, so the node and sign arrays have a slot
		// for every line that could name one.
		int lines = 1;
		for (int i = 0; i < data.length; i++)
			if (data[i] == '\n') lines++;
		int[] nodeX = new int[lines];
		int[] nodeY = new int[lines];
		boolean[] nodeGap = new boolean[lines];
		int nodes = 0;
		int finishNode = 0;
		int[] signCode = new int[lines];
		int[] signNode = new int[lines];
		int signs = 0;
		int start = 0;
		while (start < data.length) {
			int end = start;
			while (end < data.length && data[end] != '\n') end++;
			// trim also drops the '\r' of CRLF files, so the word and number checks below see
			// clean text.
			String line = new String(data, start, end - start).trim();
			start = end + 1;
			// Blank lines and lines starting with '#' are skipped.
			if (line.length() == 0 || line.charAt(0) == '#') continue;
			int space = line.indexOf(' ');
			String word = space < 0 ? line : line.substring(0, space);
			// With no space, the index is -1, which gives an empty array. Node lines must
			// therefore carry two numbers and sign and scale lines one.
			int[] values = numbers(line, space);
			if (word.equals("start") || word.equals("rail") || word.equals("jump")) {
				// Pixels become 12-bit fixed point, so 100 becomes 409600.
				nodeX[nodes] = values[0] << 12;
				nodeY[nodes] = values[1] << 12;
				nodeGap[nodes] = word.equals("jump");
				nodes++;
			} else if (word.equals("finish")) {
				// finish and sign refer to the node read last, so they must follow at least one
				// node line. A level without finish keeps node 0.
				finishNode = nodes - 1;
			} else if (word.equals("sign")) {
				signCode[signs] = values[0];
				signNode[signs] = nodes - 1;
				signs++;
			} else if (word.equals("scale")) {
				metresPerPixel = values[0];
			} else if (word.equals("train")) {
				// Only the last train line counts. Its numbers are kept in file order.
				vehicles = new int[][] { values };
			}
		}

		// points: every span cut into pieces, two falling tail points after the last node
		int[] nodePoint = new int[nodes];
		// nodePoint[j] is the index of the point that lands exactly on node j. For spans of 3 and
		// 2 pieces it is 0, 3, 5, and count ends at 6.
		int[] pieces = new int[nodes];
		int count = 1;
		for (int j = 1; j < nodes; j++) {
			// The length is floored to whole steps, with at least one piece. A 20-pixel span gives
			// 2 pieces and a 3-pixel span gives 1.
			pieces[j] = Math.max(1, Trig.magnitude(nodeX[j] - nodeX[j - 1], nodeY[j] - nodeY[j - 1]) / STEP);
			count += pieces[j];
			nodePoint[j] = count - 1;
		}
		// Two extra points follow the last node.
		pointCount = count + 2;
		pointsX = new int[pointCount];
		pointsY = new int[pointCount];
		gaps = new boolean[pointCount];
		int p = 0;
		pointsX[0] = nodeX[0];
		pointsY[0] = nodeY[0];
		for (int j = 1; j < nodes; j++) {
			int x0 = nodeX[j - 1];
			int y0 = nodeY[j - 1];
			int h = nodeX[j] - x0;
			int m0 = slope(nodeX, nodeY, nodeGap, nodes, j - 1);
			int m1 = slope(nodeX, nodeY, nodeGap, nodes, j);
			for (int k = 1; k <= pieces[j]; k++) {
				// t climbs to exactly 1.0 (4096) at the last piece. With 3 pieces it is 1365,
				// 2730, 4096.
				int t = (k << 12) / pieces[j];
				p++;
				// The long product keeps h * k from overflowing. At k == pieces it gives h
				// exactly, so the last piece ends on the node's x.
				pointsX[p] = x0 + (int) ((long) h * k / pieces[j]);
				// A point's flag describes the segment ending at it, so every piece of a jump span
				// is a gap.
				gaps[p] = nodeGap[j];
				if (nodeGap[j]) {
					// Gap spans are straight lines between the nodes.
					pointsY[p] = y0 + (int) ((long) (nodeY[j] - y0) * k / pieces[j]);
				} else {
					// cubic Hermite curve of y over x
					int t2 = FixedMath.multiply(t, t);
					int t3 = FixedMath.multiply(t2, t);
					// 4096 is 1.0, so the first weight is 2t³ − 3t² + 1. The slopes are dy/dx
					// while t runs over the span's width, so they are scaled by h.
					pointsY[p] = FixedMath.multiply(2 * t3 - 3 * t2 + 4096, y0)
							+ FixedMath.multiply(t3 - 2 * t2 + t, FixedMath.multiply(h, m0))
							+ FixedMath.multiply(3 * t2 - 2 * t3, nodeY[j])
							+ FixedMath.multiply(t3 - t2, FixedMath.multiply(h, m1));
				}
			}
		}
		for (int k = 1; k <= 2; k++) {
			p++;
			// Each tail point is 16 pixels further and 32 pixels lower, flagged as gap. The track
			// ends in a drop after the last node.
			pointsX[p] = pointsX[p - 1] + (16 << 12);
			pointsY[p] = pointsY[p - 1] + (32 << 12);
			gaps[p] = true;
		}

		angles = new int[pointCount];
		positions = new int[pointCount];
		positionsY = new int[pointCount];
		posts = new boolean[pointCount];
		landmarks = new boolean[pointCount];
		minHeight = Integer.MAX_VALUE;
		maxHeight = Integer.MIN_VALUE;
		for (int i = 0; i < pointCount; i++) {
			positionsY[i] = pointsY[i];
			if (i > 0) {
				int dx = pointsX[i] - pointsX[i - 1];
				int dy = pointsY[i] - pointsY[i - 1];
				// y grows downward, so dy is negated. A segment rising on screen gets 1..90 and a
				// falling one 270..359.
				angles[i] = Trig.atan2Deg(-dy, dx);
				// This is the running track length in fixed-point pixels. Point 0 is at 0.
				positions[i] = positions[i - 1] + Trig.magnitude(dx, dy);
			}
			// Gap points count toward neither the height range, the posts nor the landmarks.
			if (!gaps[i]) {
				minHeight = Math.min(minHeight, pointsY[i]);
				maxHeight = Math.max(maxHeight, pointsY[i]);
				posts[i] = (i & 1) == 0;
				// A landmark goes on every sixth rail point whose next segment is also rail. The
				// bound check covers the last point.
				landmarks[i] = i % 6 == 0 && i + 1 < pointCount && !gaps[i + 1];
			}
		}
		// Point 0 has no segment before it, so it takes the first segment's angle. The two tail
		// points guarantee index 1 exists.
		angles[0] = angles[1];

		// Boundaries fall every 24 points up to the last node point (pointCount − 3), then at the
		// tail start and the end. For pointCount 53 they are 24, 48, 51, 53.
		int sectionCount = (pointCount - 3) / 24 + 2;
		sections = new int[sectionCount];
		for (int s = 0; s < sectionCount - 2; s++)
			sections[s] = (s + 1) * 24;
		sections[sectionCount - 2] = pointCount - 2;
		sections[sectionCount - 1] = pointCount;

		finishIndex = nodePoint[finishNode];
		// Row 0 holds the sign codes and row 1 the point index of each sign's node.
		signTable = new int[2][signs];
		for (int s = 0; s < signs; s++) {
			signTable[0][s] = signCode[s];
			signTable[1][s] = nodePoint[signNode[s]];
		}
	}

	// slope dy/dx (fixed point) of the rail at node j: centred inside a rail run, one-sided at its ends
	private static int slope(int[] x, int[] y, boolean[] gap, int nodes, int j) {
		// gap[j] marks the span ending at node j. A neighbour is used only across a rail span, and
		// a node with rail on neither side gets slope 0.
		boolean before = j > 0 && !gap[j];
		boolean after = j + 1 < nodes && !gap[j + 1];
		int a = before ? j - 1 : j;
		int b = after ? j + 1 : j;
		if (a == b) return 0;
		// This relies on x growing from node to node. Equal x at a and b would divide by zero.
		return (int) (((long) (y[b] - y[a]) << 12) / (x[b] - x[a]));
	}

	/**
	 * Splits the text after index from on spaces into at most four integers. A fifth value
	 * overflows the buffer, and a non-number throws NumberFormatException.
	 */
	private static int[] numbers(String line, int from) {
		int[] values = new int[4];
		int n = 0;
		int i = from;
		while (i >= 0 && i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ') i++;
			int end = i;
			while (end < line.length() && line.charAt(end) != ' ') end++;
			if (end > i) values[n++] = Integer.parseInt(line.substring(i, end));
			i = end;
		}
		int[] result = new int[n];
		System.arraycopy(values, 0, result, 0, n);
		return result;
	}
}
