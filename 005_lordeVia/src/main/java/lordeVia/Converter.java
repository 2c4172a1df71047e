/*
 * Converts ints to and from big-endian byte arrays, and converts between byte and char arrays
 * element by element.
 */
package lordeVia;

public class Converter {

    public static byte[] Integer2ByteArray(int i) {
        byte[] bytebuf = new byte[4];

        bytebuf[0] = (byte) ((i >>> 24) & 0xFF);
        bytebuf[1] = (byte) ((i >>> 16) & 0xFF);
        bytebuf[2] = (byte) ((i >>> 8) & 0xFF);
        bytebuf[3] = (byte) (i & 0xFF);

        return bytebuf;
    }

    public static int ByteArray2Integer(byte[] buf) {
        // lower bytes are masked so their sign does not spill into the higher bits
        return buf[0] << 24 | (buf[1] & 0xFF) << 16 | (buf[2] & 0xFF) << 8 | (buf[3] & 0xFF);
    }

    public static int ByteArray2Short(byte[] buf) {
        // The high byte is not masked, so the result is sign-extended: {0xFF, 0xFE} gives -2.
        return buf[0] << 8 | (buf[1] & 0xFF);
    }

    public static char[] Integer2CharArray(int i) {
        char[] charbuf = new char[4];

        byte[] bytebuf = Integer2ByteArray(i);

        for (int x = 0; x < 4; x++) {
            // Casting a byte to char sign-extends it, so byte 0xC8 becomes char 0xFFC8.
            charbuf[x] = (char) bytebuf[x];
        }

        return charbuf;
    }

    public static byte[] Short2ByteArray(int i) {
        byte[] bytebuf = new byte[2];

        // Only the low 16 bits of the int survive: 0x12345 yields {0x23, 0x45}.
        byte[] tmpbuf = Integer2ByteArray(i);

        // the short occupies the two low-order bytes of the int
        bytebuf[0] = tmpbuf[2];
        bytebuf[1] = tmpbuf[3];

        return bytebuf;
    }

    public static byte[] CharArray2ByteArray(char[] c) {
        byte[] bytebuf = new byte[c.length];

        for (int i = 0; i < c.length; i++) {
            // Each char keeps only its low 8 bits, so 0xFFC8 turns back into byte 0xC8.
            bytebuf[i] = (byte) c[i];
        }

        return bytebuf;
    }
}
