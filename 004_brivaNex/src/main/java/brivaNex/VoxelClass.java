package brivaNex;

/**
 * Voxel coordinates with a value, used for sorting.
 */
class VoxelClass {           
  
  int x,y,z;
  double value;

  /**
   * The arguments are in (x,y,z) order, unlike Voxel's (z,y,x).
   */
  public VoxelClass(int _x, int _y, int _z, double _value) {
    x=_x;
    y=_y;
    z=_z;
    value = _value;
  }
}
