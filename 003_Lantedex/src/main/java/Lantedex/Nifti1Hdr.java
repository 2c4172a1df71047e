package Lantedex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Nifti-1 Header information
 *
 * Header layout follows the NIfTI-1 header structure.
 */
public class Nifti1Hdr implements Nifti1DataTypes{

    private int sizeOf_hdr;     /*!< MUST be 348           */
    private final byte[] data_type = new byte[10];
    private final byte[] db_name = new byte[18];
    private int extents;
    private short session_error;
    private byte regular;
    private byte dim_info;      /*!< MRI slice ordering.   */
    private final short[] dim = new short[8];      /*!< Data array dimensions.*/
    private float intent_p1;
    private float intent_p2;
    private float intent_p3;
    private short intent_code;
    private short datatype;     /*!< Defines data type!    */
    private short bitpix;       /*!< Number bits/voxel.    */
    private short slice_start;  /*!< First slice index.    */
    private final float[] pixdim = new float[8]; /*!< Grid spacings.        */
    private float vox_offset;   /*!< Offset into .nii file */
    private float scl_slope;    /*!< Data scaling: slope.  */
    private float scl_inter;    /*!< Data scaling: offset. */
    private short slice_end;    /*!< Last slice index.     */
    private byte slice_code;    /*!< Slice timing order.   */
    private byte xyzt_units;    /*!< Units of pixdim[1..4] */
    private float cal_max;      /*!< Max display intensity */
    private float cal_min;      /*!< Min display intensity */
    private float slice_duration;/*!< Time for 1 slice.    */
    private float toffset;      /*!< Time axis shift.      */
    private int glmax;
    private int glmin;
    private final byte[] descrip = new byte[80]; /*!< any text you like.    */
    private final byte[] aux_file = new byte[24];  /*!< auxiliary filename.   */
    private short qform_code;
    private short sform_code;
    private float quatern_b;
    private float quatern_c;
    private float quatern_d;
    private float qoffset_x;
    private float qoffset_y;
    private float qoffset_z;

    private final float[] srow_x = new float[4]; /*!< 1st row affine transform.   */
    private final float[] srow_y = new float[4]; /*!< 2nd row affine transform.   */
    private final float[] srow_z = new float[4]; /*!< 3rd row affine transform.   */


    private final byte[] intent_name = new byte[16];  /*!< name or meaning of data.    */

    private final byte[] magic = new byte[4]; /*!< MUST be "ni1\0" or "n+1\0". */
    private final byte[] extender = new byte[4];

    /**
     * Holds Nifti1Extender objects in the order they appear in the file.
     */
    private final ArrayList extensions = new ArrayList();

     /**
      * For a read header, this is the file buffer left after the extensions. For array-built
      * headers, it holds voxels only.
      */
     private ByteBuffer buffer;
    private ByteOrder byteOrder;






    /**
     * Reads the header (and any extensions) from the given buffer.
     *
     * @param _buffer
     */
    public Nifti1Hdr(ByteBuffer _buffer){
        this.buffer = _buffer;
        // This first read only probes the byte order. It uses whatever order the buffer already
        // has, so the value may come back byte-swapped.
        sizeOf_hdr = this.buffer.getInt();
        // Rewind so that every field, including the size, is read again in the chosen order. This
        // also means the header must start at index 0 of the buffer, not at the buffer's incoming
        // position.
        this.buffer.position(0);
        // The chosen order is kept on the buffer, so any later reads of extensions and voxels from
        // the same buffer use it too.
        byteOrder = getByteOrder(REF_HEADER, sizeOf_hdr);

        this.buffer.order(byteOrder);

        sizeOf_hdr = this.buffer.getInt();
        this.buffer.get(data_type);
        this.buffer.get(db_name);
        extents = this.buffer.getInt();
        session_error = this.buffer.getShort();
        regular = this.buffer.get();
        dim_info = this.buffer.get();
        // Fields must be read in exactly this sequence and with these widths. Through the extender
        // bytes they add up to 352 bytes, and the export method writes them in the same sequence.
        for (int i = 0; i < dim.length; i++) {
            dim[i] = this.buffer.getShort();
        }
        intent_p1 = this.buffer.getFloat();
        intent_p2 = this.buffer.getFloat();
        intent_p3 = this.buffer.getFloat();
        intent_code = this.buffer.getShort();
        datatype = this.buffer.getShort();
        bitpix = this.buffer.getShort();
        slice_start = this.buffer.getShort();
        for (int i = 0; i < pixdim.length; i++) {
            pixdim[i] = this.buffer.getFloat();
        }
        vox_offset = this.buffer.getFloat();
        scl_slope = this.buffer.getFloat();
        scl_inter = this.buffer.getFloat();
        slice_end = this.buffer.getShort();
        slice_code = this.buffer.get();
        xyzt_units = this.buffer.get();
        cal_max = this.buffer.getFloat();
        cal_min = this.buffer.getFloat();
        slice_duration = this.buffer.getFloat();
        toffset = this.buffer.getFloat();
        glmax = this.buffer.getInt();
        glmin = this.buffer.getInt();
        this.buffer.get(descrip);
        this.buffer.get(aux_file);
        qform_code = this.buffer.getShort();
        sform_code = this.buffer.getShort();
        quatern_b = this.buffer.getFloat();
        quatern_c = this.buffer.getFloat();
        quatern_d = this.buffer.getFloat();
        qoffset_x = this.buffer.getFloat();
        qoffset_y = this.buffer.getFloat();
        qoffset_z = this.buffer.getFloat();
        for (int i = 0; i < srow_x.length; i++) {
            srow_x[i] = this.buffer.getFloat();
        }
        for (int i = 0; i < srow_y.length; i++) {
            srow_y[i] = this.buffer.getFloat();
        }
        for (int i = 0; i < srow_z.length; i++) {
            srow_z[i] = this.buffer.getFloat();
        }
        this.buffer.get(intent_name);
        this.buffer.get(magic);
        this.buffer.get(extender);

        // The if guards the first pass because a do-while always runs its body once. Both the flag
        // and room before vox_offset are needed before any extension is parsed. The loop only ends
        // if each Nifti1Extender moves the buffer position forward. The comparison is int against
        // float, so a fractional vox_offset rounds the boundary up.
        if(this.hasExtensions() && (this.buffer.position() < vox_offset)){
            do {
                Nifti1Extender nExtender = new Nifti1Extender(this.buffer);
                extensions.add(nExtender);
            }
            while(this.buffer.position() < vox_offset);
        }
      
        
    }
    /**
     * Validate the Lantedex header
     *
     * Check magic bytes. Should be...
     * {'n', '+' or 'i', '1', '\0'}
     *
     * @return  True if magic byte section valid
     */
    public boolean isValid(){
        byte[] _magic = this.getMagic();
        // The magic must be ASCII 'n', then '+' or 'i', then '1', then a NUL byte.
        boolean status = (_magic[0] == 110);
        status = status && (_magic[1] == 43 || _magic[1] == 105);
        status = status && (_magic[2] == 49);
        status = status && (_magic[3] == 0);
        return status;
    }

    /**
     *
     * @return  Byte order of Nifti file
     */
    public ByteOrder getByteOrder(){
        // This is set only by the reading constructor, and is null for headers built from sizes or
        // arrays.
        return this.byteOrder;
    }

    /**
     *
     * @return  True if file has extension data.
     */
    public final boolean hasExtensions(){
        // Only the first byte is checked, and the other three are ignored. The method is final
        // because the reading constructor calls it, so a subclass cannot change what construction
        // sees.
        return (extender[0] == (byte)0x01);
    }

    public void setSizeOf_Hdr(int _sizeOf_hdr){
        this.sizeOf_hdr = _sizeOf_hdr;
    }

    /**
     *  Header size.
     * @return  Size of Nifti header in bytes
     */
    public int getSizeOf_Hdr(){
        return this.sizeOf_hdr;
    }

    public void setData_Type(byte[] _data_type){
        // The field is zeroed first, so shorter input leaves NUL padding. For example, 5 bytes
        // leave indexes 5 to 9 zero. Longer input is cut to the field length. A null argument
        // throws only after the field has been cleared.
        java.util.Arrays.fill(this.data_type, (byte) 0);
        int minLen = Math.min(this.data_type.length, _data_type.length);
        System.arraycopy(_data_type, 0, this.data_type, 0, minLen);
    }

    /**
     * Data type (unused).
     * @return  Data type
     */
    public byte[] getData_Type(){
        // This returns the header's own array, so writes by the caller change what is exported.
        return this.data_type;
    }

    public void setDB_Name(byte[] _db_name){
        java.util.Arrays.fill(this.db_name, (byte)0);
        int minLen = Math.min(this.db_name.length, _db_name.length);
        System.arraycopy(_db_name, 0, this.db_name, 0, minLen);
    }

    /**
     * Database name (unused).
     * @return  Database name
     */
    public byte[] getDB_Name(){
        return this.db_name;
    }

    public void setExtents(int _extents){
        this.extents = _extents;
    }

    /**
     * Extents field.
     * @return
     */
    public int getExtents(){
        return this.extents;
    }

    public void setSession_error(short _session_error){
        this.session_error = _session_error;
    }

    /**
     *
     * @return  Session error
     */
    public short getSession_error(){
        return this.session_error;
    }

    public void setRegular(byte _regular){
        this.regular = _regular;
    }

    /**
     *
     * @return  Regular field
     */
    public byte getRegular(){
        return this.regular;
    }

    public void setDim_Info(byte _dim_info){
        this.dim_info = _dim_info;
    }

    /**
     * @return  MRI slice ordering
     */
    public byte getDim_Info(){
        return this.dim_info;
    }

    /**
     * Same rule as the byte setters: zero-fill, then copy at most 8 entries. Shorter input leaves
     * the remaining dims at 0.
     */
    public void setDim(short[] _dim){
        java.util.Arrays.fill(this.dim, (short) 0);
        int minLen = Math.min(this.dim.length, _dim.length);
        System.arraycopy(_dim, 0, this.dim, 0, minLen);
    }

    /**
     *
     * @return  Data array dimensions
     */
    public short[] getDim(){
        // This returns the header's own array. Changing dim 1 to 3 changes how many voxels export
        // writes.
        return this.dim;
    }

    public void setIntent_P1(float _intent_p1){
        this.intent_p1 = _intent_p1;
    }

    /**
     *
     * @return  P1 intent parameter
     */
    public float getIntent_P1(){
        return this.intent_p1;
    }

    public void setIntent_P2(float _intent_p2){
        this.intent_p2 = _intent_p2;
    }

    /**
     *
     * @return  P2 intent parameter
     */
    public float getIntent_P2(){
        return this.intent_p2;
    }

    public void setIntent_P3(float _intent_p3){
        this.intent_p3 = _intent_p3;
    }

    /**
     *
     * @return  P3 intent parameter
     */
    public float getIntent_P3(){
        return this.intent_p3;
    }

    public void setIntent_Code(short _intent_code){
        this.intent_code = _intent_code;
    }

    /**
     * Intent code.
     *
     * @return
     */
    public short getIntent_Code(){
        return this.intent_code;
    }

    /**
     * Data type code.
     *
     * @param _datatype
     */
    public void setDataType(short _datatype){
        this.datatype = _datatype;
    }

    /**
     * Data type
     *
     * @return
     *
     */
    public short getDataType(){
        return this.datatype;
    }

    /**
     * 
     * @return Hdr data type as enumerated object
     */
    public final DATA_TYPE getDATA_TYPE(){
        return DATA_TYPE.setValue(datatype);
    }

    /**
     * Check validity of data type
     * @return True if data type is valid
     */
    public final boolean isDataTypeValid(){
        // These are the only five codes the array constructors produce and the only ones the
        // export method can write.
        final boolean status;
        switch(getDATA_TYPE()){
            case DT_FLOAT64 : status = true;
                                break;
            case DT_FLOAT32 : status = true;
                                break;
            case DT_INT32 : status = true;
                            break;
            case DT_INT16 : status = true;
                            break;
            case DT_UINT8 : status = true;
                            break;
            default : status = false;
        }
        return status;
    }

    public void setBitPix(short _bitpix){
        this.bitpix = _bitpix;
    }

    /**
     * Number bits/voxel.
     * @return
     */
    public short getBitPix(){
        return this.bitpix;
    }

    public void setSlice_Start(short _slice_start){
        this.slice_start = _slice_start;
    }

    /**
     * First slice index.
     * @return
     */
    public short getSlice_Start(){
        return this.slice_start;
    }

    /**
     * Zero-fill, then copy at most 8 spacings. Extra entries are dropped.
     */
    public void setPixDim(float[] _pixdim){
        java.util.Arrays.fill(this.pixdim, 0);
        int minLen = Math.min(this.pixdim.length, _pixdim.length);
        System.arraycopy(_pixdim, 0, this.pixdim, 0, minLen);
    }

    /**
     * Grid spacings.
     * @return
     */
    public float[] getPixDim(){
        return this.pixdim;
    }

    public void setVox_Offset(float _vox_offset){
        this.vox_offset = _vox_offset;
    }

    /**
     * Offset into .nii file
     * @return
     */
    public float getVox_Offset(){
        return this.vox_offset;
    }

    public void setScl_Slope(float _scl_slope){
        this.scl_slope = _scl_slope;
    }

    /**
     * Data scaling: slope.
     * @return
     */
    public float getScl_Slope(){
        return this.scl_slope;
    }

    public void setScl_Inter(float _scl_inter){
        this.scl_inter = _scl_inter;
    }

    /**
     * Data scaling: offset.
     * @return the scl_inter
     */
    public float getScl_Inter(){
        return this.scl_inter;
    }

    public void setSlice_End(short _slice_end){
        this.slice_end = _slice_end;
    }

    /**
     * Last slice index.
     * @return
     */
    public short getSlice_End(){
        return this.slice_end;
    }

    public void setSlice_code(byte _slice_code){
        this.slice_code = _slice_code;
    }

    /**
     * Slice timing order.
     * @return
     */
    public byte getSlice_code(){
        return this.slice_code;
    }

    public void setXYZT_Units(byte _xyzt_units){
        this.xyzt_units = _xyzt_units;
    }

    /**
     * Units of pixdim[1..4]
     * @return
     */
    public byte getXYZT_Units(){
        return this.xyzt_units;
    }

    /**
     * Units of pixdim[1..4] as enumerated string
     * @return
     */
    public String getXYZT_Units(byte units){
        return DATA_UNITS.setValue(getXYZT_Units()).name();
    }

    /**
     * Max display intensity
     * @param _cal_max
     */
    public void setCal_Max(float _cal_max){
        this.cal_max = _cal_max;
    }

    /**
     * Max display intensity
     * @return
     */
    public float getCal_Max(){
        return this.cal_max;
    }

    public void setCal_Min(float _cal_min){
        this.cal_min = _cal_min;
    }

    /**
     * Min display intensity
     * @return
     */
    public float getCal_Min(){
        return this.cal_min;
    }

    public void setSlice_Duration(float _slice_duration){
        this.slice_duration = _slice_duration;
    }

    /**
     * Time for 1 slice.
     * @return
     */
    public float getSlice_Duration(){
        return this.slice_duration;
    }

    public void setTOffset(float _toffset){
        this.toffset = _toffset;
    }

    /**
     * Time axis shift.
     * @return
     */
    public float getTOffset(){
        return this.toffset;
    }

    /**
     * Maximum data value
     * @param _glmax
     */
    public void setGLMax(int _glmax){
        this.glmax = _glmax;
    }

    /**
     * Maximum data value
     * @return
     */
    public int getGLMax(){
        return this.glmax;
    }

    /**
     * Minimum data value
     * @param _glmin
     */
    public void setGLMin(int _glmin){
        this.glmin = _glmin;
    }

    /**
     * Minimum data value
     * @return
     */
    public int getGLMin(){
        return this.glmin;
    }

    public void setDescrip(byte[] _descrip){
        java.util.Arrays.fill(this.descrip, (byte) 0);
        int minLen = Math.min(this.descrip.length, _descrip.length);
        System.arraycopy(_descrip, 0, this.descrip, 0, minLen);
    }

    /**
     * Text description
     * @return
     */
    public byte[] getDescrip(){
        return this.descrip;
    }

    /**
     * Auxiliary file name.
     * @param  _aux_file
     */
    public void setAux_File(byte[] _aux_file){
        java.util.Arrays.fill(aux_file, (byte) 0);
        int minLen = Math.min(this.aux_file.length, _aux_file.length);
        System.arraycopy(_aux_file, 0, this.aux_file, 0, minLen);
    }

    /**
     * Auxiliary file name.
     * @return
     */
    public byte[] getAux_File(){
        return this.aux_file;
    }

    /**
     * xform code
     * @param _qform_code
     */
    public void setQForm_Code(short _qform_code){
        this.qform_code = _qform_code;
    }

    /**
     * xform code
     * @return the qform_code
     */
    public short getQForm_Code(){
        return this.qform_code;
    }

    public void setSForm_Code(short _sform_code){
        this.sform_code = _sform_code;
        
    }

    /**
     *
     * @return the sform_code
     */
    public short getSForm_Code(){
        return this.sform_code;
    }

    /**
     * Quaternion b parameter
     * @param _quatern_b
     */
    public void setQuatern_B(float _quatern_b){
        this.quatern_b = _quatern_b;
    }

    /**
     * Quaternion b parameter
     * @return
     */
    public float getQuatern_B(){
        return this.quatern_b;
    }

    /**
     * Quaternion c parameter
     * @param _quatern_c
     */
    public void setQuatern_C(float _quatern_c){
        this.quatern_c = _quatern_c;
    }

    /**
     * Quaternion c parameter
     * @return
     */
    public float getQuatern_C(){
        return this.quatern_c;
    }

    /**
     * Quaternion d parameter
     * @param _quatern_d
     */
    public void setQuatern_D(float _quatern_d){
        this.quatern_d = _quatern_d;
    }

    /**
     * Quaternion d parameter
     * @return
     */
    public float getQuatern_D(){
        return this.quatern_d;
    }

    /**
     * Quaternion x shift
     * @param _qoffset_x
     */
    public void setQOffset_X(float _qoffset_x){
        this.qoffset_x = _qoffset_x;
    }

    /**
     * Quaternion x shift
     * @return
     */
    public float getQOffset_X(){
        return this.qoffset_x;
    }

    /**
     * Quaternion y shift
     * @param _qoffset_y
     */
    public void setQOffset_Y(float _qoffset_y){
        this.qoffset_y = _qoffset_y;
    }

    /**
     * Quaternion y shift
     * @return
     */
    public float getQOffset_Y(){
        return this.qoffset_y;
    }

    /**
     * Quaternion z shift
     * @param _qoffset_z
     */
    public void setQOffset_Z(float _qoffset_z){
        this.qoffset_z = _qoffset_z;
    }

    /**
     * Quaternion z shift
     * @return
     */
    public float getQOffset_Z(){
        return this.qoffset_z;
    }

    /**
     * Zero-fill, then copy at most 4 values. Missing entries become 0.
     */
    public void setSRow_X(float[] _srow_x){
        java.util.Arrays.fill(this.srow_x, 0);
        int minLen = Math.min(this.srow_x.length, _srow_x.length);
        System.arraycopy(_srow_x, 0, this.srow_x, 0, minLen);
    }

    /**
     * 1st row affine transform.
     * @return
     */
    public float[] getSRow_X(){      
        return this.srow_x;
    }

    public void setSRow_Y(float[] _srow_y){
        java.util.Arrays.fill(this.srow_y, 0);
        int minLen = Math.min(this.srow_y.length, _srow_y.length);
        System.arraycopy(_srow_y, 0, this.srow_y, 0, minLen);
    }

    /**
     * 2nd row affine transform.
     * @return
     */
    public float[] getSRow_Y(){
        return this.srow_y;
    }

    public void setSRow_Z(float[] _srow_z){
        java.util.Arrays.fill(this.srow_z, 0);
        int minLen = Math.min(this.srow_z.length, _srow_z.length);
        System.arraycopy(_srow_z, 0, this.srow_z, 0, minLen);
    }

    /**
     * 3rd row affine transform.
     * @return
     */
    public float[] getSRow_Z(){
        return this.srow_z;
    }

    /**
     * 'name' or meaning of data.
     * @param _intent_name the intent_name to set
     */
    public void setIntent_Name(byte[] _intent_name){
        java.util.Arrays.fill(this.intent_name, (byte)0);
        int minLen = Math.min(this.intent_name.length, _intent_name.length);
        System.arraycopy(_intent_name, 0, this.intent_name, 0, minLen);
    }

    /**
     * 'name' or meaning of data.
     * @return the intent_name
     */
    public byte[] getIntent_Name(){
        return this.intent_name;
    }

    /**
     *
     * @param _magic the magic to set
     */
    public void setMagic(byte[] _magic){
        java.util.Arrays.fill(this.magic, (byte)0);
        int minLen = Math.min(this.magic.length, _magic.length);
        System.arraycopy(_magic, 0, this.magic, 0, minLen);
    }

    /**
     * MUST be "ni1\0" or "n+1\0".
     * @return the magic
     */
    public byte[] getMagic(){
        return this.magic;
    }

    /**
     * dim[0] holds the count of dimensions in use, which is 3 for headers built from sizes or
     * arrays.
     */
    public int getDimensions(){
        return this.dim[0];
    }

    public final int getDimX(){
        return this.dim[1];
    }

    public final int getDimY(){
        return this.dim[2];
    }

    public final int getDimZ(){
        return this.dim[3];
    }

    /**
     * Determine the byte order of data to be read-in from the header size
     * field compared against the expected value of 348.
     *
     * All data in the file is assumed to share the same byte order;
     * mixed-endian data is not supported.
     *
     * @param ref
     * @param val
     * @return
     */
    private ByteOrder getByteOrder(int ref, int val){
        // The result depends only on whether val equals ref and on the buffer's current order. Any
        // val other than ref, including garbage, yields the opposite of that order.
        ByteOrder bo = this.buffer.order();

        if (bo.equals(ByteOrder.BIG_ENDIAN)) {
            if (ref != val)
                return ByteOrder.LITTLE_ENDIAN;
        } else {
            if (ref != val)
                return ByteOrder.BIG_ENDIAN;
        }
        return bo;
    }



    /**
     * Create a new Nifti-1 Header and initialise default values from
     * input parameters
     *
     * @param xSize     Matrix Size in the x dimension
     * @param ySize     Matrix Size in the y dimension
     * @param zSize     Matrix Size in the z dimension
     * @param xDim      Voxel Dimension in the x dimension
     * @param yDim      Voxel Dimension in the y dimension
     * @param zDim      Voxel Dimension in the z dimension
     * @param units     Voxel units
     */
    public Nifti1Hdr(int xSize, int ySize, int zSize, float xDim, float yDim, float zDim, DATA_UNITS units){
        //default values
        sizeOf_hdr = REF_HEADER;
        dim[0] = 3;    
        // Sizes are narrowed to short. A size above 32767 wraps, for example 40000 becomes -25536.
        dim[1] = (short)xSize;
        dim[2] = (short)ySize;
        dim[3] = (short)zSize;
        dim[4] = 1;
        dim[5] = 1;
        dim[6] = 1;
        dim[7] = 1;
        pixdim[0] = 1f;
        pixdim[1] = xDim;
        pixdim[2] = yDim;       
        pixdim[3] = zDim;     
        pixdim[4] = 0f;     
        pixdim[5] = 0f;       
        pixdim[6] = 0f;     
        pixdim[7] = 0f;    
      
        // 348 header bytes plus the 4 extender bytes gives 352. Voxels start directly after the
        // header in the same file.
        vox_offset = (float)sizeOf_hdr + 4;     
        scl_slope = 1f;        
        scl_inter = 0f;       
        // Fields not set here, such as datatype, bitpix, cal_max and descrip, stay zero. The
        // buffer stays null until an array constructor fills it.
        xyzt_units = DATA_UNITS.getValue(units);
        qform_code = (short)1;    //NIFTI_XFORM_SCANNER_ANAT
        sform_code = (short)1;    //NIFTI_XFORM_SCANNER_ANAT
        // With b and c zero and d equal to 1, the quaternion is a 180 degree turn about z. That
        // negates x and y, matching the negative diagonal in srow_x and srow_y below.
        quatern_d = 1f;
        // The x and y origins sit at half the field of view. For example, 256 voxels of 1.0 give
        // 128.
        qoffset_x = (float)(xSize*xDim/2.0);  //LPI
        qoffset_y = (float)(ySize*yDim/2.0);
        // The z origin is the full negated extent. For example, 100 slices of 2.0 give -200.
        qoffset_z = -(zSize*zDim);
        srow_x[0] = -xDim;
        srow_x[1] = 0f;
        srow_x[2] = 0f;
        srow_x[3] = qoffset_x;
        srow_y[0] = 0f;
        srow_y[1] = -yDim;
        srow_y[2] = 0f;
        srow_y[3] = qoffset_y;
        srow_z[0] = 0f;
        srow_z[1] = 0f;
        srow_z[2] =    zDim;
        srow_z[3] =   qoffset_z;
        
        //the '+' indicates nifti header and img data are in same file
        for (int i = 0; i < magic.length; i++)
            magic[i] = MAGIC_Nplus1[i];
    }

    public Nifti1Hdr(byte[][][] data, float xDim, float yDim, float zDim, DATA_UNITS units, ByteOrder bo){
        // The array is indexed [z][y][x], so the x size comes from the innermost length. It must
        // be non-empty and rectangular, or the indexing throws.
        this(data[0][0].length, data[0].length, data.length,
                xDim, yDim, zDim,
                units);
        
        //set other fields
        datatype = DATA_TYPE.getValue(Nifti1DataTypes.DATA_TYPE.DT_UINT8);
        bitpix = (short) 8;
        //allocate image data ByteBuffer
        int bufSize = data.length * data[0].length * data[0][0].length+(int)vox_offset;
        buffer = ByteBuffer.allocate(bufSize);
        buffer.order(bo); // Native order is not always LITTLE_ENDIAN
        
        for(int z=0; z<data.length; z++)
            for(int y=0; y<data[0].length; y++)
                for(int x=0; x<data[0][0].length; x++)
                    buffer.put(data[z][y][x]);
            
        // Flip rewinds to 0 so the export method reads voxels from the start.
        buffer.flip();
    }

    public Nifti1Hdr(short[][][] data, float xDim, float yDim, float zDim, DATA_UNITS units, ByteOrder bo){
        this(data[0][0].length, data[0].length, data.length,
                xDim, yDim, zDim,
                units);
        
        //set other fields
        datatype = DATA_TYPE.getValue(Nifti1DataTypes.DATA_TYPE.DT_INT16);
        bitpix = (short) 16;
        //allocate image data ByteBuffer
        int bufSize = (data.length * data[0].length * data[0][0].length) * 2 + (int)vox_offset;
        buffer = ByteBuffer.allocate(bufSize);
        // This order only governs how values sit in this buffer. Export reads them back with the
        // same order and writes through DataOutputStream, which is always big-endian, so the
        // file's byte order does not follow bo.
        buffer.order(bo); // Native order is not always LITTLE_ENDIAN

        for(int z=0; z<data.length; z++)
            for(int y=0; y<data[0].length; y++)
                for(int x=0; x<data[0][0].length; x++)
                    buffer.putShort(data[z][y][x]);

        buffer.flip();
    }

    public Nifti1Hdr(int[][][] data, float xDim, float yDim, float zDim, DATA_UNITS units, ByteOrder bo){
        this(data[0][0].length, data[0].length, data.length,
                xDim, yDim, zDim,
                units);
        
        //set other fields
        datatype = DATA_TYPE.getValue(Nifti1DataTypes.DATA_TYPE.DT_INT32);
        bitpix = (short) 32;
        //allocate image data ByteBuffer
        int bufSize = (data.length * data[0].length * data[0][0].length) * 4 + (int)vox_offset;
        buffer = ByteBuffer.allocate(bufSize);
        buffer.order(bo); // Native order is not always LITTLE_ENDIAN

        for(int z=0; z<data.length; z++)
            for(int y=0; y<data[0].length; y++)
                for(int x=0; x<data[0][0].length; x++)
                    buffer.putInt(data[z][y][x]);

        buffer.flip();
        
    }


    public Nifti1Hdr(float[][][] data, float xDim, float yDim, float zDim, DATA_UNITS units, ByteOrder bo){
        this(data[0][0].length, data[0].length, data.length,
                xDim, yDim, zDim,
                units);

        //set other fields
        datatype = DATA_TYPE.getValue(Nifti1DataTypes.DATA_TYPE.DT_FLOAT32);
        bitpix = (short) 32;
        //allocate image data ByteBuffer
        int bufSize = (data.length * data[0].length * data[0][0].length) * 4 + (int)vox_offset;
        buffer = ByteBuffer.allocate(bufSize);
        buffer.order(bo); // Native order is not always LITTLE_ENDIAN

        for(int z=0; z<data.length; z++)
            for(int y=0; y<data[0].length; y++)
                for(int x=0; x<data[0][0].length; x++)
                    buffer.putFloat(data[z][y][x]);

        buffer.flip();

    }


    public Nifti1Hdr(double[][][] data, float xDim, float yDim, float zDim, DATA_UNITS units, ByteOrder bo){
        this(data[0][0].length, data[0].length, data.length,
                xDim, yDim, zDim,
                units);

        //set other fields
        datatype = DATA_TYPE.getValue(Nifti1DataTypes.DATA_TYPE.DT_FLOAT64);
        bitpix = (short) 64;
        //allocate image data ByteBuffer
        int bufSize = (data.length * data[0].length * data[0][0].length) * 8;
        buffer = ByteBuffer.allocate(bufSize);

        for(int z=0; z<data.length; z++)
            for(int y=0; y<data[0].length; y++)
                for(int x=0; x<data[0][0].length; x++)
                    buffer.putDouble(data[z][y][x]);

        buffer.flip();

    }


    /**
      * Writes the header fields into the given buffer
      */
    private ByteBuffer exportNiftiHeader(ByteBuffer bBuffer){
        /*write the header*/
	bBuffer.putInt(getSizeOf_Hdr());
        // Sequence and widths must mirror the reading constructor byte for byte. bBuffer keeps the
        // ByteBuffer default of big-endian order.
        bBuffer.put(getData_Type());
        bBuffer.put(getDB_Name());
        bBuffer.putInt(getExtents());
        bBuffer.putShort(getSession_error());
        bBuffer.put(getRegular());
        bBuffer.put(getDim_Info());

        short[] imgDim = this.getDim();
        for(int n=0; n<imgDim.length; n++){
            bBuffer.putShort(imgDim[n]);
        }

        bBuffer.putFloat(getIntent_P1());
        bBuffer.putFloat(getIntent_P2());
        bBuffer.putFloat(getIntent_P3());

        bBuffer.putShort(getIntent_Code());
        bBuffer.putShort(getDataType());
        bBuffer.putShort(getBitPix());
        bBuffer.putShort(getSlice_Start());

        float[] pixelDim = this.getPixDim();
        for(int n=0; n<pixelDim.length; n++){
            bBuffer.putFloat(pixelDim[n]);
        }

        bBuffer.putFloat((float) bBuffer.capacity());
        bBuffer.putFloat(getScl_Slope());
        bBuffer.putFloat(getScl_Inter());
        bBuffer.putShort(getSlice_End());
        bBuffer.put(getSlice_code());
        bBuffer.put(getXYZT_Units());
        bBuffer.putFloat(getCal_Max());
        bBuffer.putFloat(getCal_Min());
        bBuffer.putFloat(getSlice_Duration());
        bBuffer.putFloat(getTOffset());
        bBuffer.putInt(getGLMax());
        bBuffer.putInt(getGLMin());
        bBuffer.put(getDescrip());
        bBuffer.put(getAux_File());
        bBuffer.putShort(getQForm_Code());
        bBuffer.putShort(getSForm_Code());
        bBuffer.putFloat(getQuatern_B());
        bBuffer.putFloat(getQuatern_C());
        bBuffer.putFloat(getQuatern_D());
        bBuffer.putFloat(getQOffset_X());
        bBuffer.putFloat(getQOffset_Y());
        bBuffer.putFloat(getQOffset_Z());

        float[] srowX = getSRow_X();
        for(int n=0; n<srowX.length; n++){
            bBuffer.putFloat(srowX[n]);
        }

        float[] srowY = getSRow_Y();
        for(int n=0; n<srowY.length; n++){
            bBuffer.putFloat(srowY[n]);
        }

        float[] srowZ = getSRow_Z();
        for(int n=0; n<srowZ.length; n++){
            bBuffer.putFloat(srowZ[n]);
        }

        bBuffer.put(getIntent_Name());
        bBuffer.put(getMagic());

        // The four extender bytes are always written as zero, so an exported file declares no
        // extensions. The extensions list is not written.
        for(int n=0; n<4; n++){
            bBuffer.put((byte)0);
        }

        return bBuffer;
    }

    public void exportNifti1File(DataOutputStream dos) throws IOException {
        // 348 header bytes plus 4 extender bytes. exportNiftiHeader fills exactly this capacity,
        // so the whole backing array is the header.
        ByteBuffer bBuffer = ByteBuffer.allocate(352);

        // A write error is passed on, so the caller does not report a partial file as written.
        bBuffer = exportNiftiHeader(bBuffer);
        // DataOutputStream writes in big-endian order, matching the header buffer's default
        // order.
        dos.write(bBuffer.array());

        // dim entries are signed shorts and only dims 1 to 3 are used. Any fourth or higher
        // dimension is not exported.
        int xDim = (int)getDim()[1];
        int yDim = (int)getDim()[2];
        int zDim = (int)getDim()[3];

        //The datatype must be valid to export a file
        if(isDataTypeValid()){
            //export the voxel content
            DATA_TYPE dType = getDATA_TYPE();
            System.out.println(String.format("Requested Data Type: %s", DATA_TYPE.getValueAsString(dType)));
            System.out.println(String.format("Output Data Dimensions: [X=%d: Y=%d: Z=%d]",xDim,yDim,zDim));
            // The z, y, x nesting matches the order the array constructors filled the buffer.
            // Each call consumes the buffer from its current position, so that position must
            // be at the first voxel. A second call without rewinding runs past the limit and
            // throws BufferUnderflowException, which is not caught here.
            for(int z=0; z<(zDim); z++){
                for(int y=0; y<(yDim); y++){
                    for(int x=0; x<(xDim); x++){
                       switch (dType) {
                            case DT_FLOAT64:
                                dos.writeDouble(buffer.getDouble());
                                break;
                            case DT_FLOAT32:
                                dos.writeFloat(buffer.getFloat());
                                break;
                            case DT_INT32:
                                dos.writeInt(buffer.getInt());
                                break;
                            case DT_INT16:
                                dos.writeShort(buffer.getShort());
                                break;
                            case DT_UINT8:
                                dos.writeByte(buffer.get());
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
        }
    }
}
