/*
 * Extends BitSet with a byte export that packs bit 0 into the most significant position of byte 0.
 */
package lordeVia;

import java.util.BitSet;

public class MyBitSet extends BitSet {

    public MyBitSet() {
    	super();
    }
    
    public MyBitSet(int nbits) {
    	super(nbits);
    	
    }
    
    public byte[] toByteArray(boolean reverse_bits) {
    	
        // size() is the allocated capacity, so the array covers every reserved bit, not only the
        // set ones.
        int lenInBytes = size() / 8;
        byte[] result = new byte[lenInBytes];
        for (int idx = 0; idx < lenInBytes; idx++) {
        	int base = idx*8;
        	byte val = 0;
        	for (int b = 0 ; b < 8 ; b++) {
        		if (get(base + b))
        			val |= (1 << (7-b));
        	}
        	
        	if (reverse_bits) {
        		// Reverses the byte's bit order: 0x01 reverses to 0x80000000, and >>> 24 gives
        		// 0x80.
        		val = (byte) (Integer.reverse((int) val) >>> 24);
        	}

            result[idx] = val;
        }
        
        return(result);
    }
}
