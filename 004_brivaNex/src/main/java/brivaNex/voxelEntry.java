/*
 * Pairs a voxel value with how often it occurs. voxelSet keeps these in a TreeSet, where ordering
 * by value alone allows one entry per distinct value, and repeated values raise that entry's count
 * through incCount.
 */
package brivaNex;

/**
 * A voxel value together with the number of times it occurs.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class voxelEntry implements Comparable {
    
    private double value;
    private long count;
    
    public voxelEntry(double aValue, long aCount) {
        value = aValue;
        count = aCount;
    }
    
    public voxelEntry(double aValue) {
        // A single-argument entry starts with a count of one, standing for one newly seen voxel.
        this(aValue,1);
    }
    
    public double getValue() {
        return value;
    }
    
    public long getCount() {
        return count;
    }
    
    public void incCount() {
        count++;
    }
    
    public void incCount(long increment) {
        count += increment;
    }
    
    // entries are ordered by value only
    @Override
    public int compareTo(Object o) {
        
        voxelEntry ve = (voxelEntry)o;
        
        if (this.getValue() < ve.getValue()) 
            return -1;
        else if (this.getValue() > ve.getValue())
            return 1;
        else
            return 0;
        
    }
    
    
}
