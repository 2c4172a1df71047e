/*
 * Orders VoxelClass objects ascending by value; equal values compare as zero whatever their
 * coordinates.
 */
package brivaNex;

import java.util.Comparator;

class VoxelComparator implements Comparator<VoxelClass> {

  @Override
  public int compare(VoxelClass t, VoxelClass t1) {
    if (t.value<t1.value) return -1;
    if (t.value>t1.value) return 1;
    return 0;
  }
  
}
