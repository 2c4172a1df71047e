package Lantedex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Holds one NIfTI-1 volume: the parsed header plus a copy of the voxel bytes. Only the
 * file-reading constructor fills the voxel buffer. Objects built from arrays carry a header only,
 * so their getDataAs* methods return null.
 */
public class Nifti1File {

    private Nifti1Hdr header = null;
    private ByteBuffer imgBuffer = null;
    /**
     * Set to the platform's native order here and returned unchanged by getByteOrder.
     */
    private ByteOrder byteOrder = ByteOrder.nativeOrder();

    /**
     * Reads the whole file into memory, decompressing it when the name ends in "gz" in any letter
     * case. If the file cannot be read, the header stays null. If the header, data type, size or
     * offset checks fail, the voxel buffer stays null.
     */
    public Nifti1File(File inFile){
        try (FileInputStream fis = new FileInputStream(inFile);
             BufferedInputStream bis = new BufferedInputStream(fis, 2048)) {

            //Use the buffered input stream to read in the complete file (header + image data)
            byte[] readBuffer;
            if (inFile.getName().toUpperCase().endsWith("GZ")) {
                try (GZIPInputStream gzis = new GZIPInputStream(bis)) {
                    readBuffer = gzis.readAllBytes();
                }
            } else {
                readBuffer = bis.readAllBytes();
            }

            //Set up a buffer on the heap to hold all of the data in the file
            ByteBuffer buffer = ByteBuffer.allocate(readBuffer.length);
            buffer.put(readBuffer);
            // Flip sets the limit to the bytes just written and rewinds to 0, so the header is
            // parsed from the start of the file.
            buffer.flip();

            //Load the header from the complete file input stream
            header = new Nifti1Hdr(buffer);

            // Voxels are copied only when header parsing left the position exactly at vox_offset,
            // so the image data must begin right where the header ended. A data type with no case
            // below also leaves the voxel buffer null.
            if (header.isValid() && header.isDataTypeValid() && buffer.position() == header.getVox_Offset()) {

                //Get the dimensions from the header file
                int dimX = header.getDimX();
                int dimY = header.getDimY();
                int dimZ = header.getDimZ();

                //Get the slope and y-intercept from the header
                double slope = header.getScl_Slope();
                double yinter = header.getScl_Inter();

                //Set up a buffer to hold the remainder of the image with dimsX * dimsY * dimsZ voxels of type noted in the header
                switch (header.getDATA_TYPE()) {

                    case DT_FLOAT64:
                        // Checked before allocating, so a header whose sizes exceed the bytes in
                        // the file leaves the voxel buffer null instead of underflowing mid-copy.
                        if (!imageFits(dimX, dimY, dimZ, 8, buffer)) {
                            break;
                        }
                        // This product cannot overflow int, because imageFits has already bounded
                        // it by source.remaining(). Example: 256 × 256 × 128 × 8 = 67,108,864
                        // bytes.
                        imgBuffer = ByteBuffer.allocate(dimX * dimY * dimZ * 8);
                        // Copies with x varying fastest, then y, then z. The getDataAs* methods
                        // read back in the same order into data[z][y][x].
                        for (int z = 0; z < dimZ; z++) {
                            for (int y = 0; y < dimY; y++) {
                                for (int x = 0; x < dimX; x++) {
                                    double voxel = buffer.getDouble();
                                    imgBuffer.putDouble(voxel);
                                }
                            }
                        }
                        break;
                    case DT_FLOAT32:
                        if (!imageFits(dimX, dimY, dimZ, 4, buffer)) {
                            break;
                        }
                        imgBuffer = ByteBuffer.allocate(dimX * dimY * dimZ * 4);
                        for (int z = 0; z < dimZ; z++) {
                            for (int y = 0; y < dimY; y++) {
                                for (int x = 0; x < dimX; x++) {
                                    float voxel = buffer.getFloat();
                                    imgBuffer.putFloat(voxel);
                                }
                            }
                        }
                        break;
                    case DT_INT32:
                        if (!imageFits(dimX, dimY, dimZ, 4, buffer)) {
                            break;
                        }
                        imgBuffer = ByteBuffer.allocate(dimX * dimY * dimZ * 4);
                        for (int z = 0; z < dimZ; z++) {
                            for (int y = 0; y < dimY; y++) {
                                for (int x = 0; x < dimX; x++) {
                                    int voxel = buffer.getInt();
                                    imgBuffer.putInt(voxel);
                                }
                            }
                        }
                        break;
                    case DT_INT16:
                        if (!imageFits(dimX, dimY, dimZ, 2, buffer)) {
                            break;
                        }
                        imgBuffer = ByteBuffer.allocate(dimX * dimY * dimZ * 2);
                        for (int z = 0; z < dimZ; z++) {
                            for (int y = 0; y < dimY; y++) {
                                for (int x = 0; x < dimX; x++) {
                                    short voxel = buffer.getShort();
                                    imgBuffer.putShort(voxel);
                                }
                            }
                        }
                        break;
                    case DT_UINT8:
                        if (!imageFits(dimX, dimY, dimZ, 1, buffer)) {
                            break;
                        }
                        imgBuffer = ByteBuffer.allocate(dimX * dimY * dimZ * 1);
                        for (int z = 0; z < dimZ; z++) {
                            for (int y = 0; y < dimY; y++) {
                                for (int x = 0; x < dimX; x++) {
                                    byte voxel = buffer.get();
                                    imgBuffer.put(voxel);
                                }
                            }
                        }
                        break;
                }

            }

        } catch (FileNotFoundException ex) {
            // Errors are logged, not thrown, so callers get a partly built object rather than an
            // exception.
            Logger.getLogger(Nifti1File.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Nifti1File.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Constructor for new file from scratch
     * @param data - 3d matrix for all data
     * @param xDim - resolution of each voxel along x axis
     * @param yDim - resolution of each voxel along y axis
     * @param zDim - resolution of each voxel along z axis
     * @param units - units of measurement for each voxel element
     * @param bo - byte order for the data
     */
    public Nifti1File(byte[][][] data, float xDim, float yDim, float zDim, Nifti1DataTypes.DATA_UNITS units, ByteOrder bo) {
        // Only the header is built from the array. No voxel buffer is kept here.
        header = new Nifti1Hdr(data, xDim, yDim, zDim, units, bo);

    }

    /**
     * Constructor for new file from scratch
     * @param data - 3d matrix for all data
     * @param xDim - resolution of each voxel along x axis
     * @param yDim - resolution of each voxel along y axis
     * @param zDim - resolution of each voxel along z axis
     * @param units - units of measurement for each voxel element
     * @param bo - byte order for the data
     */
    public Nifti1File(short[][][] data, float xDim, float yDim, float zDim, Nifti1DataTypes.DATA_UNITS units, ByteOrder bo) {
        header = new Nifti1Hdr(data, xDim, yDim, zDim, units, bo);

    }

    /**
     * Constructor for new file from scratch
     * @param data - 3d matrix for all data
     * @param xDim - resolution of each voxel along x axis
     * @param yDim - resolution of each voxel along y axis
     * @param zDim - resolution of each voxel along z axis
     * @param units - units of measurement for each voxel element
     * @param bo - byte order for the data
     */
    public Nifti1File(int[][][] data, float xDim, float yDim, float zDim, Nifti1DataTypes.DATA_UNITS units, ByteOrder bo) {
        header = new Nifti1Hdr(data, xDim, yDim, zDim, units, bo);

    }

    /**
     * Constructor for new file from scratch
     * @param data - 3d matrix for all data
     * @param xDim - resolution of each voxel along x axis
     * @param yDim - resolution of each voxel along y axis
     * @param zDim - resolution of each voxel along z axis
     * @param units - units of measurement for each voxel element
     * @param bo - byte order for the data
     */
    public Nifti1File(float[][][] data, float xDim, float yDim, float zDim, Nifti1DataTypes.DATA_UNITS units, ByteOrder bo) {
        header = new Nifti1Hdr(data, xDim, yDim, zDim, units, bo);

    }

    /**
     * Constructor for new file from scratch
     * @param data - 3d matrix for all data
     * @param xDim - resolution of each voxel along x axis
     * @param yDim - resolution of each voxel along y axis
     * @param zDim - resolution of each voxel along z axis
     * @param units - units of measurement for each voxel element
     * @param bo - byte order for the data
     */
    public Nifti1File(double[][][] data, float xDim, float yDim, float zDim, Nifti1DataTypes.DATA_UNITS units, ByteOrder bo) {
        header = new Nifti1Hdr(data, xDim, yDim, zDim, units, bo);

    }


    /**
     * Writes the header's output to the file, gzip-compressed only when the absolute path ends in
     * lowercase ".gz". Returns true only when the header is valid and writing completed without an
     * IOException.
     */
    public boolean exportNifti1File(File out){

        boolean status = false;
        if (header != null && header.isValid()) {
            System.out.println("exportNifti1File: Header Valid!");
            String outFilename = out.getAbsolutePath();
            try (FileOutputStream fos = new FileOutputStream(outFilename)) {
                BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
                DataOutputStream dos;

                if (outFilename.endsWith(".gz")) {
                    GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
                    dos = new DataOutputStream(gzipOut);
                } else {
                    dos = new DataOutputStream(bos);
                }

                header.exportNifti1File(dos);
                // Closing the stream chain flushes the buffered bytes and, for gzip, writes the
                // compressed trailer. Without it the file is left truncated.
                dos.close();

                status = true;
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Nifti1File.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ioe) {
                Logger.getLogger(Nifti1File.class.getName()).log(Level.SEVERE, null, ioe);
            }

            if (outFilename.endsWith(".gz")) {
            }
        }
        return status;
    }

    public Nifti1Hdr getHeader() {
        return header;
    }

    /**
     * Returns true when dimX × dimY × dimZ × bytesPerVoxel fits in what remains of source.
     * Negative dimensions and a product overflowing long give false. Any zero dimension gives a
     * size of 0, which always fits.
     */
    private static boolean imageFits(int dimX, int dimY, int dimZ, int bytesPerVoxel, ByteBuffer source) {
        if (dimX < 0 || dimY < 0 || dimZ < 0) {
            return false;
        }
        try {
            // Example: 64 × 64 × 32 × 2 = 262,144 bytes, which must not exceed source.remaining().
            long size = Math.multiplyExact(Math.multiplyExact(Math.multiplyExact((long) dimX, (long) dimY), (long) dimZ), (long) bytesPerVoxel);
            return size <= source.remaining();
        } catch (ArithmeticException ex) {
            return false;
        }
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    /**
     * Returns null when no voxel buffer exists or the header checks fail. The caller must use the
     * getter matching the stored data type, since each reads dimX × dimY × dimZ elements of its
     * own width. For example, a 10 × 10 × 10 DT_FLOAT32 image holds 4,000 bytes, so
     * getDataAsDouble, which needs 8,000, throws BufferUnderflowException.
     */
    public byte[][][] getDataAsByte(){
        byte[][][] data = null;
        if(imgBuffer != null && header.isValid() && header.isDataTypeValid()) {
            // Flip rewinds to 0 with the limit at the current position. After the constructor's
            // copy, or after a previous full read, the position sits at the end, so the whole
            // image is read again. A read that stops short leaves the position there and so
            // shortens the limit for later calls.
            imgBuffer.flip();
            int dimX = header.getDimX();
            int dimY = header.getDimY();
            int dimZ = header.getDimZ();
            data = new byte[dimZ][dimY][dimX];
            for(int z = 0; z < dimZ; z++){
                for(int y = 0; y < dimY; y++){
                    for(int x = 0; x < dimX; x++){
                        data[z][y][x] = imgBuffer.get();
                    }
                }
            }
        }
        return data;
    }

    public short[][][] getDataAsShort(){
        short[][][] data = null;
        if(imgBuffer != null && header.isValid() && header.isDataTypeValid()) {
            imgBuffer.flip();
            int dimX = header.getDimX();
            int dimY = header.getDimY();
            int dimZ = header.getDimZ();
            data = new short[dimZ][dimY][dimX];
            for(int z = 0; z < dimZ; z++){
                for(int y = 0; y < dimY; y++){
                    for(int x = 0; x < dimX; x++){
                        data[z][y][x] = imgBuffer.getShort();
                    }
                }
            }
        }
        return data;
    }

    public int[][][] getDataAsInt(){
        int[][][] data = null;
        if(imgBuffer != null && header.isValid() && header.isDataTypeValid()) {
            imgBuffer.flip();
            int dimX = header.getDimX();
            int dimY = header.getDimY();
            int dimZ = header.getDimZ();
            data = new int[dimZ][dimY][dimX];
            for(int z = 0; z < dimZ; z++){
                for(int y = 0; y < dimY; y++){
                    for(int x = 0; x < dimX; x++){
                        data[z][y][x] = imgBuffer.getInt();
                    }
                }
            }
        }
        return data;
    }

    public float[][][] getDataAsFloat(){
        float[][][] data = null;
        if(imgBuffer != null && header.isValid() && header.isDataTypeValid()) {
            imgBuffer.flip();
            int dimX = header.getDimX();
            int dimY = header.getDimY();
            int dimZ = header.getDimZ();
            data = new float[dimZ][dimY][dimX];
            for(int z = 0; z < dimZ; z++){
                for(int y = 0; y < dimY; y++){
                    for(int x = 0; x < dimX; x++){
                        data[z][y][x] = imgBuffer.getFloat();
                    }
                }
            }
        }
        return data;
    }

    public double[][][] getDataAsDouble(){
        double[][][] data = null;
        if(imgBuffer != null && header.isValid() && header.isDataTypeValid()) {
            imgBuffer.flip();
            int dimX = header.getDimX();
            int dimY = header.getDimY();
            int dimZ = header.getDimZ();
            data = new double[dimZ][dimY][dimX];
            for(int z = 0; z < dimZ; z++){
                for(int y = 0; y < dimY; y++){
                    for(int x = 0; x < dimX; x++){
                        data[z][y][x] = imgBuffer.getDouble();
                    }
                }
            }
        }
        return data;
    }
}
