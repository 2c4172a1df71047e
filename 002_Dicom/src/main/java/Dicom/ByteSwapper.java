package Dicom;

/**
 * Reverses byte order. Every array overload modifies the passed array in place and returns the
 * same reference, so callers must not expect the original values afterwards.
 */
public class ByteSwapper
{
	public static short swap(short value)
	{
		return Short.reverseBytes(value);
	}
	public static short[] swap(short[] value)
	{
		for (int i = 0; i < value.length; i++)
		{
			value[i] = swap(value[i]);
		}
		return value;
	}
	public static int swap(int value)
	{
		return Integer.reverseBytes(value);
	}
	public static int[] swap(int[] value)
	{
		for (int i = 0; i < value.length; i++)
		{
			value[i] = swap(value[i]);
		}
		return value;
	}
	public static long swap(long value)
	{
		return Long.reverseBytes(value);
	}
	public static long[] swap(long[] value)
	{
		for (int i = 0; i < value.length; i++)
		{
			value[i] = swap(value[i]);
		}
		return value;
	}
	public static float swap(float value)
	{
		// The swap works on the raw bit pattern, so a value read in the wrong order that looks
		// like a NaN keeps its bits.
		int intValue = Float.floatToRawIntBits(value);
		intValue = swap(intValue);
		return Float.intBitsToFloat(intValue);
	}
	public static float[] swap(float[] value)
	{
		for (int i = 0; i < value.length; i++)
		{
			value[i] = swap(value[i]);
		}
		return value;
	}
	public static double swap(double value)
	{
		// As for floats, the raw bit pattern is reversed.
		long longValue = Double.doubleToRawLongBits(value);
		longValue = swap(longValue);
		return Double.longBitsToDouble(longValue);
	}
	public static double[] swap(double[] value)
	{
		for (int i = 0; i < value.length; i++)
		{
			value[i] = swap(value[i]);
		}
		return value;
	}
}
