/*
 * Converts primitives and primitive arrays to and from byte arrays in an explicitly given byte
 * order, using ByteBuffer for every conversion. GetBytes allocates exactly the element size times
 * the count and returns the backing array, so an empty input yields an empty byte array. The
 * single-value To methods read at a byte offset without moving any position. The plural To methods
 * view the whole byte array as a typed buffer and copy it out. No method keeps state between
 * calls.
 */
package Dicom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public class BitConverter
{
	public static byte[] GetBytes(char value, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(2).order(target);
		bb.putChar(value);
		return bb.array();
	}
	public static byte[] GetBytes(char[] values, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(2 * values.length).order(target);
		for (char c : values)
		{
			bb.putChar(c);
		}
		return bb.array();
	}
	public static byte[] GetBytes(short value, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(2).order(target);
		bb.putShort(value);
		return bb.array();
	}
	public static byte[] GetBytes(short[] values, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(2 * values.length).order(target);
		for (short s : values)
		{
			bb.putShort(s);
		}
		return bb.array();
	}
	/**
	 * Example: 1 with LITTLE_ENDIAN gives 01 00 00 00, and with BIG_ENDIAN gives 00 00 00 01.
	 */
	public static byte[] GetBytes(int value, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(4).order(target);
		bb.putInt(value);
		return bb.array();
	}
	public static byte[] GetBytes(int[] values, ByteOrder target)
	{
		// Four bytes per int; putInt advances the position, so the elements are laid out back to
		// back in array order.
		ByteBuffer bb = ByteBuffer.allocate(4 * values.length).order(target);
		for (int i : values)
		{
			bb.putInt(i);
		}
		return bb.array();
	}
	public static byte[] GetBytes(long value, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(8).order(target);
		bb.putLong(value);
		return bb.array();
	}
	public static byte[] GetBytes(long[] values, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(8 * values.length).order(target);
		for (long l : values)
		{
			bb.putLong(l);
		}
		return bb.array();
	}
	public static byte[] GetBytes(float value, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(4).order(target);
		bb.putFloat(value);
		return bb.array();
	}
	public static byte[] GetBytes(float[] values, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(4 * values.length).order(target);
		for (float f : values)
		{
			bb.putFloat(f);
		}
		return bb.array();
	}
	public static byte[] GetBytes(double value, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(8).order(target);
		bb.putDouble(value);
		return bb.array();
	}
	public static byte[] GetBytes(double[] values, ByteOrder target)
	{
		ByteBuffer bb = ByteBuffer.allocate(8 * values.length).order(target);
		for (double d : values)
		{
			bb.putDouble(d);
		}
		return bb.array();
	}

	/**
	 * startIndex is a byte offset, not a char index; if fewer than two bytes remain from it,
	 * getChar throws IndexOutOfBoundsException.
	 */
	public static char ToChar(byte[] value, int startIndex, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		return bb.getChar(startIndex);
	}

	public static char[] ToChars(byte[] value, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		// The view starts at byte zero, and its limit is the byte count divided by two, so an odd
		// trailing byte is dropped.
		CharBuffer cb = bb.asCharBuffer();
		char[] charArray = new char[cb.limit()];
		cb.get(charArray);

		return charArray; 
	}

	public static short ToShort(byte[] value, int startIndex,ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		return bb.getShort(startIndex);
	}

	public static short[] ToShorts(byte[] value, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		ShortBuffer sb = bb.asShortBuffer();
		// Example: 5 bytes give a limit of 2, so two shorts are built from the first four bytes
		// and the fifth is ignored.
		short[] shortArray = new short[sb.limit()];
		sb.get(shortArray);

		return shortArray; 
	}

	public static int ToInt(byte[] value, int startIndex, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		// Reads four bytes starting at startIndex; if startIndex + 4 exceeds the array length,
		// this throws IndexOutOfBoundsException.
		return bb.getInt(startIndex);
	}

	public static int[] ToInts(byte[] value, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		IntBuffer ib = bb.asIntBuffer();
		int[] intArray = new int[ib.limit()];
		ib.get(intArray);

		return intArray; 
	}

	public static long ToLong(byte[] value, int startIndex, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		return bb.getLong(startIndex);
	}

	public static long[] ToLongs(byte[] value, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		// Eight bytes per long: a 16-byte array yields two values, and any remainder under eight
		// bytes is left out.
		LongBuffer lb = bb.asLongBuffer();
		long[] longArray = new long[lb.limit()];
		lb.get(longArray);

		return longArray; 
	}

	public static float ToFloat(byte[] value, int startIndex, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		// Reads the four bytes as an IEEE 754 single in the given order, so the same bytes give
		// different values under the two orders.
		return bb.getFloat(startIndex);
	}

	public static float[] ToFloats(byte[] value, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		FloatBuffer fb = bb.asFloatBuffer();
		float[] floatArray = new float[fb.limit()];
		fb.get(floatArray);

		return floatArray; 
	}

	public static double ToDouble(byte[] value, int startIndex, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		return bb.getDouble(startIndex);
	}

	public static double[] ToDoubles(byte[] value, ByteOrder source)
	{
		ByteBuffer bb = ByteBuffer.wrap(value).order(source);
		DoubleBuffer db = bb.asDoubleBuffer();
		double[] doubleArray = new double[db.limit()];
		db.get(doubleArray);

		return doubleArray; 
	}

}
