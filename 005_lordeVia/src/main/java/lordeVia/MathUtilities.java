/*
 * Tests parity with the remainder operator and moves even values to the adjacent odd number,
 * upward or downward.
 */
package lordeVia;

public class MathUtilities {
	
	/**
	 * A negative odd value leaves remainder -1, which is still non-zero, so -3 counts as odd.
	 */
	public static boolean isOdd(long l) {
		return((l % 2) != 0);
	}

	public static boolean isOdd(int i) {
		return((i % 2) != 0);
	}

	/**
	 * For fractions 2.5 % 2 is 0.5, so any non-integer counts as odd and oddUp or oddDown leaves
	 * it unchanged.
	 */
	public static boolean isOdd(float f) {
		return((f % 2) != 0.0);
	}
	
	public static boolean isOdd(double d) {
		return((d % 2) != 0.0);
	}
	
	public static int oddUp(int i) {
		if (!isOdd(i))
			i = i + 1;
		return(i);
	}
	
	public static float oddUp(float f) {
		if (!isOdd(f))
			f = f + 1;
		return(f);
	}

	public static double oddUp(double d) {
		if (!isOdd(d))
			d = d + 1;
		return(d);
	}
	
	public static int oddDown(int i) {
		if (!isOdd(i))
			i = i - 1;
		return(i);
	}

	public static float oddDown(float f) {
		if (!isOdd(f))
			f = f - 1;
		return(f);
	}
	
	public static double oddDown(double d) {
		if (!isOdd(d))
			d = d - 1;
		return(d);
	}
}
