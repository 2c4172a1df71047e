package brivaNex;

/**
 * Class for sharing a reference to a volume of doubles.
 * Contains basic methods for getting data from the volume.
 * Note the order of axes is (z,y,x)
 */
public class VolumeWrapper {
  
  /**
   * Axis order is (z,y,x). The size getters read only src[0] and src[0][0], so the volume is
   * assumed rectangular, with at least one slice and one row.
   */
  double[][][] src;
  
  /**
   * Create a wrapper around a data array.
   * It does not copy this array, it uses the reference to the array
   * passed into the class.
   * 
   * @param data The data to wrap.
   */
  public VolumeWrapper(double[][][] data) {
    src = data;
  }
  
  /**
   * Create a wrapper around a data array.
   * The boolean parameter determines whether a copy of the data is made
   * and used internally by the wrapper.
   * 
   * @param data The data to wrap.
   * @param copy Whether to copy the data before using it.
   */
  public VolumeWrapper(double[][][] data, boolean copy) {
    // With copy false the wrapper shares the caller's array, so writes through either one are
    // visible to both.
    src = copy ? MatrixOps.copy(data) : data;
  }
  
  /**
   * Create this object from the data of another wrapper.
   * This avoids the need to declare a second data wrapper before making a data copy.
   * 
   * @param data The wrapper whose data is used.
   * @param copy Whether to copy the data before using it.
   */
  public VolumeWrapper(VolumeWrapper data, boolean copy) {
    src = copy ? MatrixOps.copy(data.getData()) : data.getData();
  }
  
  /**
   * Sets new data.  It does not create a new data array, but copies the new data into
   * the existing array.
   * 
   * @param newData The new data that will replace the existing data.
   */
  public void setData(double[][][] newData) {
        
    // This writes into the existing arrays, so every holder of this reference sees the new values.
    // newData must be at least this size on every axis. Extra data is ignored, and a smaller array
    // throws ArrayIndexOutOfBoundsException.
    for (int z=0; z<src.length; z++)
      for (int y=0; y<src[0].length; y++)
        System.arraycopy(newData[z][y],0,src[z][y],0,src[0][0].length);
    
  }
  
  /**
   * Get voxel value at specified location.
   * 
   * @param z The z-coord to sample at.
   * @param y The y-coord to sample at.
   * @param x The x-coord to sample at.
   * @return The value at the specified coordinates.
   */
  public double getVoxel(int z, int y, int x) {
    return src[z][y][x];
  }
  
  /**
   * Get voxel value at specified location.
   * This method is safely called since it first checks the bounds of the data before
   * trying to sample, instead of trying to sample straight away then catching an index
   * out of bounds exception.
   * 
   * @param z The z-coord to sample at.
   * @param y The y-coord to sample at.
   * @param x The x-coord to sample at.
   * @param default_value The default value to use if the given coordinates are out of bounds.
   * @return The value at the specified coordinates, or the default value
   * if the given coordinates are out of bounds.
   */
  public double getVoxel(int z, int y, int x, double default_value) {    
    // The && chain stops at the first failed test, so a volume with no z-slices returns
    // default_value before getY or getX read src[0].
    return (z>=0 && z<getZ() && y>=0 && y<getY() && x>=0 && x<getX()) ? getVoxel(z, y, x) : default_value;
  }
  
  /**
   * Test whether the voxel at the given location contains the given null value.
   * This method is safely called because it checks the data bounds before trying to sample.
   * 
   * @param z The z-coordinate to test.
   * @param y The y-coordinate to test.
   * @param x The x-coordinate to test.
   * @param null_value The null value to test for.
   * @return True if the coordinates are out of range or the voxel at the given
   * coordinates equals the given null value, false otherwise.
   */
  public boolean isVoxelNull(int z, int y, int x, double null_value) {
    // Out-of-range coordinates count as null. The test uses ==, so a NaN null_value never matches
    // an in-range voxel.
    return (z<0 || z>=getZ() || y<0 || y>=getY() || x<0 || x>=getX()) ? true : src[z][y][x]==null_value;
  }
  
  /**
   * Assign a value to the voxel at the given location.
   * 
   * @param z The z-coord of the voxel.
   * @param y The y-coord of the voxel.
   * @param x The x-coord of the voxel.
   * @param value The value to assign.
   */
  public void setVoxel(int z, int y, int x, double value) {
    src[z][y][x] = value;
  }
  
  /**
   * Get a reference to the internal data array.
   * 
   * @return The reference to the internal data array.
   */
  public double[][][] getData() {
    // This is the live array, not a copy, so writes to it change this wrapper.
    return src;
  }
  
  /**
   * Get the z-dimension of the data.
   * 
   * @return The z-dimension of the data.
   */
  public int getZ() {
    return src.length;
  }
  
  /**
   * Get the y-dimension of the data.
   * 
   * @return The y-dimension of the data.
   */
  public int getY() {
    return src[0].length;
  }
  
  /**
   * Get the x dimension of the data.
   * 
   * @return The x-dimension of the data.
   */
  public int getX() {
    return src[0][0].length;
  }
  
}
