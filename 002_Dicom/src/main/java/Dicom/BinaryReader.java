/*
 * Reads primitive values and arrays from a buffered byte stream in a chosen byte order. Every
 * multi-byte read goes through DataInputStream, which decodes big-endian. The result then passes
 * through the matching swap method, which reverses its bytes via ByteSwapper only when Endianness
 * holds another order. The order can change between reads, and the array overloads repeat the
 * single-value read n times.
 */
package Dicom;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

public final class BinaryReader extends DataInputStream
{
	// Byte order in which DataInputStream reads; values are swapped when the requested order differs
	private final ByteOrder nativeOrder = ByteOrder.BIG_ENDIAN;
	
	/**
	 * Each constructor wraps its source in a BufferedInputStream of this many bytes.
	 */
	private static int bufferSize = 4096;

	/**
	 * Starts as big-endian, so nothing is swapped until a caller or a byte-order constructor sets
	 * another order.
	 */
	private ByteOrder _endianness = nativeOrder;

	public BinaryReader(InputStream in)
	{
		super(new BufferedInputStream(in, bufferSize));
	}

	public BinaryReader(String filename) throws FileNotFoundException
	{
		this(new FileInputStream(filename));
	}

	public BinaryReader(InputStream in, ByteOrder byteOrder)
	{
		super(new BufferedInputStream(in, bufferSize));
		this.Endianness(byteOrder);
	}
	
	public BinaryReader(String filename, ByteOrder byteOrder, int BufferSize) throws FileNotFoundException
	{
		this(new FileInputStream(filename), byteOrder);
	}

	public BinaryReader(String filename, ByteOrder byteOrder) throws FileNotFoundException
	{
		this(filename, byteOrder, bufferSize);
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
	 * Example: with little-endian set, the bytes 01 00 are read by readShort as 256 and swapped to
	 * 1; with big-endian they stay 256.
	 */
	public short swapShort(short value)
	{
		return !nativeOrder.equals(_endianness) ? ByteSwapper.swap(value) : value;
	}
	/**
	 * When the orders differ, the passed array is swapped in place and that same array is
	 * returned; otherwise it comes back untouched.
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

	/**
	 * readFully waits until all n bytes arrive and throws EOFException if the stream ends first; a
	 * negative n fails at the array allocation.
	 */
	private byte[] ReadBytes(int n) throws IOException
	{
		byte[] b = new byte[n];
		readFully(b);
		return b;
	}

	public byte ReadByte() throws IOException
	{
		return readByte();
	}

	public byte[] ReadByte(int n) throws IOException
	{
		byte[] _byte = new byte[n];
		readFully(_byte); //it's one byte per value, no need to worry about order
		return _byte;
	}

	public int ReadUnsignedByte() throws IOException
	{ 
		// keep only the low 8 bits
		int b = (int) ReadByte();
		// Example: byte 0xFF is -1 as an int; shifting left 24 gives 0xFF000000 and the unsigned
		// shift back gives 255.
		return b << 24 >>> 24;
	}

	public int[] ReadUnsignedByte(int n) throws IOException
	{
		byte[] _bytes = ReadByte(n);
		int[] _ubytes = new int[n];

		for (int i = 0; i < n; i++)
		{
			_ubytes[i] = _bytes[i] << 24 >>> 24;
		}

		return _ubytes;
	}

	public char ReadChar() throws IOException
	{
		return readChar();
	}

	public char[] ReadChar(int n) throws IOException
	{
			// Each char takes two bytes, so n chars consume 2 * n bytes; the CharBuffer view turns
			// each consecutive pair into one char.
			byte [] _char = ReadBytes(2 * n);
			ByteBuffer byteBuffer = ByteBuffer.wrap(_char);
			char[] C1 = new char[n];
			CharBuffer cb = byteBuffer.asCharBuffer();
			for(int i = 0; i < n; i++) C1[i] = cb.get();
			
			
			return C1;
			
	}
	
	
	public String ReadCharAsString(int n) throws IOException
	{

		return String.copyValueOf(ReadChar(n));
	
	}

	public short ReadShort() throws IOException
	{
		// readShort always decodes big-endian; swapShort then reverses the two bytes if another
		// order is set.
		return swapShort(readShort());
	}

	public short[] ReadShort(int n) throws IOException
	{
		
		short[] S1 = new short[n];
		
		for(int i = 0; i < n; i++)
		{
			S1[i] = ReadShort();
		}
		
		return S1;
		
	}

	public int ReadUnsignedShort() throws IOException
	{
		// The mask undoes sign extension after the swap: little-endian bytes FF FE give short
		// -257, which becomes 65279.
		int s = ReadShort();
		s &= 0xffff;
		return s;
		
	}

	public int[] ReadUnsignedShort(int n) throws IOException
	{
		int[] _shorts = new int[n];
		for(int i = 0; i < n; i++) _shorts[i] = this.ReadUnsignedShort();

		return _shorts;
	}

	public int ReadInt() throws IOException
	{
		return swapInt(readInt());
	}

	public int[] ReadInt(int n) throws IOException
	{
		int[] I1 = new int[n];
		for(int i = 0; i < n; i++) I1[i] = ReadInt();
	
		return I1;
	}
	
	public long ReadLong() throws IOException
	{
		return swapLong(readLong());
	}

	public long[] ReadLong(int n) throws IOException
	{
		
		long[] L = new long[n];
		for(int i = 0; i < n; i++) L[i] = ReadLong();
	
		return L;
	}

	public float ReadFloat() throws IOException
	{
		return swapFloat(readFloat());
	}

	public float[] ReadFloat(int n) throws IOException
	{
		float[] F1 = new float[n];
		for(int i = 0; i < n; i++) F1[i] = ReadFloat();
		return F1;
	}

	public double ReadDouble() throws IOException
	{
		return swapDouble(readDouble());
	}
	

	public double[] ReadDouble(int n) throws IOException
	{
				
		double[] D1 = new double[n];
		for(int i = 0; i < n; i++) D1[i] = ReadDouble();
	
		return D1;
	}
}
