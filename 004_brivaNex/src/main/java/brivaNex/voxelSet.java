package brivaNex;

import java.util.Iterator;
import java.util.TreeSet;

import lordeVia.MathUtilities;

public class voxelSet {
    
    /**
     * There is one entry per distinct value, in ascending order, because voxelEntry compares by
     * value only.
     */
    private TreeSet<voxelEntry> voxels = new TreeSet<>();
    
    /**
     * If the value is already present, add rejects the new entry and a linear scan finds the
     * stored one to increment.
     */
    public void addVoxel(double aValue) {
        // try to add it...
        if (!voxels.add(new voxelEntry(aValue))) {
            // couldn't add it, therefore increment the count of the existing entry
            Iterator iterator = voxels.iterator();
            voxelEntry ve;
            while (iterator.hasNext()) {
                ve = (voxelEntry) iterator.next();
                if (ve.getValue() == aValue) {
                    ve.incCount();
                    break;
                }
            }
        }
    }
    
    public void addVoxel(double aValue, long aCount) {
        
        // try to add it...
        if (!voxels.add(new voxelEntry(aValue,aCount))) {
            // couldn't add it, therefore increment the count of the existing entry
            Iterator iterator = voxels.iterator();
            voxelEntry ve;
            while (iterator.hasNext()) {
                ve = (voxelEntry) iterator.next();
                if (ve.getValue() == aValue) {
                    ve.incCount(aCount);
                    break;
                }
            }
        }
    }
    
    public int size() {
        return voxels.size();
    }
    
    // returns voxel value set as an array
    public double[] getArray() {
        
        double[] vector;
        
        vector = new double[voxels.size()];
        
        int i = 0;
        
        for (voxelEntry ve : voxels) {
            vector[i] = ve.getValue();
            i++;
        }
        
        return vector;
    }
    
    /**
     * Each row is [value, count], in ascending value order.
     */
    public double[][] getHistogram() {
        
        double[][] histogram;
        voxelEntry ve;
        
        histogram = new double[this.size()][2];
        Object[] ves = voxels.toArray();
        
        for (int i=0; i<ves.length; i++) {
            ve = (voxelEntry) ves[i];
            histogram[i][0] = ve.getValue();
            histogram[i][1] = ve.getCount();
        }
        
        return histogram;
    }
    
    /**
     * The median is weighted by counts. For example, values 1 and 2 seen twice each give total 4
     * and medianIdx 2. The first entry brings count to exactly 2, so the result is 1.5.
     */
    private voxelEntry getMedianVoxel(TreeSet<voxelEntry> src) {
        
        voxelEntry ve,ve2;
        long totalVoxels = 0;
        
        // find total voxels
        totalVoxels = src.stream().map((ve1) -> ve1.getCount()).reduce(totalVoxels, (accumulator, _item) -> accumulator + _item);
        
        // ensure there is a valid voxel set...
        if (totalVoxels == 0)
            return null;
        
        if (totalVoxels == 1)
            return src.first();
        
        // if there are an even number of voxels, there isn't going to be a 
        // single voxel median value, but a median averaged between 2 values...
        
        long medianIdx = totalVoxels/2;
        long count = 0;
        
        Iterator iterator = src.iterator();
        
        while (iterator.hasNext()) {
            ve = (voxelEntry) iterator.next();
            count += ve.getCount();
            // On an even total, reaching exactly half puts the two middle voxels in ve and the
            // next entry, and the median is their average.
            if (count == medianIdx && MathUtilities.isOdd(totalVoxels)==false) {
                ve2 = src.higher(ve);
                return new voxelEntry((ve.getValue()+ve2.getValue())/2.0,ve.getCount());
            } else if (count > medianIdx)
                return ve;
        }
        
        return null;
        
    }
    
    /**
     * An empty set yields 0, the same result as a median of 0.
     */
    public double getMedian() {
        
        voxelEntry ve = getMedianVoxel(voxels);
        
        return (ve != null) ? ve.getValue() : 0;
        
    }
    
    /**
     * Every entry that shares the highest count is kept.
     */
    private TreeSet<voxelEntry> getModalValues(TreeSet<voxelEntry> src) {
        
        TreeSet<voxelEntry> modalValues = new TreeSet<>();
        long maxCount = 0;
        
        for (voxelEntry ve : src) {
            if (ve.getCount() > maxCount) {
                modalValues.clear();
                maxCount = ve.getCount();
                modalValues.add(ve);
            } else if (ve.getCount() == maxCount) {
                modalValues.add(ve);
            }
        }
        
        return modalValues;
        
    }
    
    /**
     * Several modes are resolved by their median. For example, modes 3 and 7, each seen 4 times,
     * give 5.
     */
    public double getModal() {
        
        TreeSet<voxelEntry> modalValues = getModalValues(voxels);
        
        voxelEntry ve;
        if (modalValues.isEmpty())
            ve = null;
        else
            ve = (modalValues.size()>1) ? getMedianVoxel(modalValues) : modalValues.first();
        
        return (ve != null) ? ve.getValue() : 0;
        
    }

}
