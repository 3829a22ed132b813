// 12-bit fixed point: 4096 is 1.0
final class FixedMath {

	public static final int multiply(int a, int b) {
		// Long product avoids overflow: 8192*8192 gives 16384 (2.0*2.0=4.0).
		return (int) ((long) a * b >> 12);
	}

	public static final int divide(int a, int b) {
		return (int) (((long) a << 12) / b);
	}
}
