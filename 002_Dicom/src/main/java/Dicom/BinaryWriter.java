/*
 * Writes primitive values and arrays to a stream in a chosen byte order, the counterpart of
 * BinaryReader. Each value first passes through the matching swap method, which reverses its bytes
 * via ByteSwapper only when Endianness differs from big-endian. DataOutputStream then writes it
 * big-endian, so the bytes land in the requested order. The array overloads write their elements
 * one at a time in index order.
 */
package Dicom;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryWriter extends DataOutputStream
{
	// Byte order in which DataOutputStream writes; values are swapped when the requested order differs
	private final ByteOrder nativeOrder = ByteOrder.BIG_ENDIAN;
	
	private static int bufferSize = 4096;

	private ByteOrder _endianness = nativeOrder;

	/**
	 * Writes go straight to the given stream with no added buffering; the byte order is set here
	 * and can be changed later with Endianness.
	 */
	public BinaryWriter(OutputStream out, ByteOrder byteOrder)
	{
		super(out);
		this.Endianness(byteOrder);
	}

	public BinaryWriter(String filename, ByteOrder byteOrder) throws FileNotFoundException
	{
		// Opening the file truncates any existing content, and the 4096-byte buffer may hold
		// written data in memory until flush or close.
		this(new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename), bufferSize)), byteOrder);
	}

	public ByteOrder Endianness()
	{
		return _endianness;
	}

	public void Endianness(ByteOrder value)
	{
		_endianness = value;
	}

	/**
	 * Example: with little-endian set, 1 becomes 0x0100, which writeShort emits as 01 00.
	 */
	public short swapShort(short value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	/**
	 * When swapping, the caller's array is reversed in place and then returned.
	 */
	public short[] swapShort(short[] value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	public int swapInt(int value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	public int[] swapInt(int[] value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	public long swapLong(long value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	public long[] swapLong(long[] value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	public float swapFloat(float value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	public float[] swapFloat(float[] value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	public double swapDouble(double value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	public double[] swapDouble(double[] value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}

	public void WriteByte(byte b) throws IOException
	{
		writeByte(b);
	}

	public void WriteByte(byte[] b) throws IOException
	{
		write(b);
	}

	public void WriteUnsignedByte(int b) throws IOException
	{
		// keep only the low 8 bits and write the last byte of the big-endian int
		int tmp = (b << 24) >>> 24;
		ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(nativeOrder);
		byteBuffer.putInt(tmp);
		byte[] bytes = byteBuffer.array();
		// Example: 300 keeps its low 8 bits, 44, and the last of the four big-endian bytes holds
		// exactly those bits.
		write(bytes[3]);		
	}

	public void WriteUnsignedByte(int[] b) throws IOException
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(nativeOrder);
		for (int i = 0; i < b.length; i++)
		{
			int t = (b[i] << 24) >>> 24;
			// clear resets the position to zero so putInt overwrites the same four bytes for each
			// element.
			byteBuffer.clear();
			byteBuffer.putInt(t);
			byte[] buffer2 = byteBuffer.array();
			write(buffer2[3]);
		}
	}

	public void WriteShort(short s) throws IOException
	{
		writeShort(swapShort(s));
	}

	public void WriteShort(short[] S1) throws IOException
	{
		for(int i = 0; i < S1.length; i++)
		{
			WriteShort(S1[i]);
		}
	}


	public void WriteUnsignedShort(int b) throws IOException
	{
		// The cast keeps only the low 16 bits: 65535 becomes -1 and is written as FF FF, while
		// 65536 wraps to 0.
		writeShort(swapShort((short)b));
	}

	public void WriteUnsignedShort(int[] b) throws IOException
	{
		for(int i = 0; i < b.length; i++) WriteUnsignedShort(b[i]);
	}

	public void WriteInt(int i) throws IOException
	{
		writeInt(swapInt(i));
	}

	public void WriteInt(int[] I1) throws IOException
	{	
		for(int i = 0; i < I1.length; i++) WriteInt(I1[i]);
	}

	public void WriteLong(long l) throws IOException
	{
		writeLong(swapLong(l));
	}

	public void WriteLong(long[] L) throws IOException
	{	
		for(int i = 0; i < L.length; i++) WriteLong(L[i]);
	}

	public void WriteFloat(float f) throws IOException
	{
		writeFloat(swapFloat(f));
	}

	public void WriteFloat(float[] F1) throws IOException
	{
		
		for(int i = 0; i < F1.length; i++) WriteFloat(F1[i]);
	}

	public void WriteDouble(double d) throws IOException
	{
		writeDouble(swapDouble(d));
	}

	public void WriteDouble(double[] D1) throws IOException
	{
		for(int i = 0; i < D1.length; i++) WriteDouble(D1[i]);
	}
}
