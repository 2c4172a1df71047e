package Lantedex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One header extension: an 8-byte prefix of esize and ecode, followed by esize - 8 data bytes.
 */
public class Nifti1Extender {
    /** Size of this extension (including esize and ecode) */
    int esize;
    /** Code indicating the extension */
    int ecode;
    /** Extension data */
    byte[] edata;

    public void setESize(int _esize) { esize = _esize; }

    public int getESize() { return esize; }

    public void setECode(int _ecode) { ecode = _ecode; }

    public int getECode() { return ecode; }

    public void setEData(byte[] _edata) {
        edata = new byte[_edata.length];
        System.arraycopy(_edata, 0, edata, 0, _edata.length);
    }

    /**
     * Returns the held array itself, so changes made by the caller affect this extension.
     */
    public byte[] getEData() { return edata; }

    /**
     * Derived from the data length rather than from esize, so it can differ from esize after
     * setESize or setEData.
     */
    public int getSize() { return edata.length + 8; }

    /**
     * Class constructor  -   constructs a LANTEDEX extension from a
     * byte buffer read from the LANTEDEX file
     *
     * @param   buffer
     *              ByteBuffer containing the data read from the LANTEDEX file
     */
    Nifti1Extender(ByteBuffer buffer) {
        // Reads in the buffer's own byte order, so the caller must set it to the file's order
        // first.
        esize = buffer.getInt();
        ecode = buffer.getInt();
        // Checked before allocating. An esize below 8 would give a negative array length, and one
        // larger than the remaining bytes would read past the end. Both ints have already been
        // consumed when this throws.
        if (esize < 8 || esize - 8 > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        edata = new byte[esize - 8];
        buffer.get(edata);
    }   // end constructor
}
