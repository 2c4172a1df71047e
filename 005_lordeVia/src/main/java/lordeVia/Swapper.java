package lordeVia;

public class Swapper {

    public static int Short(int s) {
            // Only the low 16 bits are used: 0x1234 gives 0x3412.
            return (s >>> 8 & 0xff | s << 8 & 0xff00);
    }

    public static int UnsignedShort(int s) {
    	// Swap the two low-order bytes; the masks drop any sign bits.
            return (s >> 8 & 0xff | s << 8 & 0xff00);
    }

    public static int Integer(int i) {
    	// Reverse the byte order and bit-merge the answer.
            return (i >>> 24 | i << 24 | i << 8 & 0xff0000 | i >>> 8 & 0xff00);
    }    
}
