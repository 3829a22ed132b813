/**
 * Holds constant tuning data: fixed-point speed limits with 12 fraction bits, the per-stage table
 * that GameController divides finish scores by, a six-value curve, start point pairs and two
 * ascending threshold lists.
 */
final class GameTables {
	/**
	 * Values shifted left by 12 are fixed point with 4096 as 1.0, so FP_8 is 32768.
	 */
	public final static int FP_10 = 10 << 12;
	public final static int FP_8 = 8 << 12;
	public final static int FP_7 = (7 << 12);
	public final static int FP_6 = (6 << 12);
	public final static int FP_3 = 3 << 12;
	// speed streamers: on at limitB, off again below limitC
	public final static int limitB = FP_8;
	public final static int limitC = FP_7;

	/**
	 * Rows are indexed by stage minus one and columns by column minus one; a larger entry needs a
	 * higher score before tick starts the crowd.
	 */
	public final static int[][] difficultyTable = {
		{
			426, 306, 586, 294, 596, 668, 742, 2132, 6040, 4200, 5200	
		},
		{
			1564, 8918, 4400, 4712, 4258, 12144, 7000, 8046, 4076, 4088, 11050	
		},
		{
			8192, 2392, 8320, 17016, 2056, 7696, 13976, 5416, 2280, 5368, 4456
		},
		{
			12912, 5200, 5752, 11328, 5000, 3520, 22640, 6024, 4432, 4748, 13184	
		},
		{
			4584, 12672, 7280, 5016, 12136, 3352, 19192, 6176, 8936, 3168, 6616	
		},
		{
			1508, 5382, 7488, 4548, 22696, 3799, 19648, 6080, 1824, 3168, 6848	
		},
		{
			4744, 6960, 7144, 5376, 15896, 5304, 2872, 18216, 4184, 752, 7088	
		},
		{
			3256, 8592, 13000, 10100, 16144, 20100, 9056, 23608, 15856, 7288, 33232
		},
		{
			3256, 8592, 13000, 10100, 16144, 20100, 9056, 23608, 15856, 7288, 33232
		}
	};

	static {
		// curve presets, built but never used
		int[][] curves = {
			{ 10, 5, 12, 8, -19, -25 },
			{ 6, 5, 9, 5, -24, -30 },
			{ 15, 8, 16, 9, -14, -20 }
		};
	}

	public final static int[] defaultCurve = {
		10, 5, 12, 8, -19, -25
	};

	public final static int[][] startPoints = {
		{
			40, 60
		},
		{
			20, 80
		},
		{
			65, 35
		},
	};

	public final static int[] thresholdsA = { 10000, 20000 }; 
	public final static int[] thresholdsB = { 10000, 20000, 40000 }; 
}
