/*
 * Holds one voxel's integer position and double value, and orders voxels by value alone so they
 * can be sorted by intensity.
 */
package brivaNex;

import brivaNex.geom.coords3D;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Voxel implements Comparable {
    
    int x;
    int y;
    int z;
    double value;
    
    public Voxel(int _z, int _y, int _x, double _value) {
        z = _z;
        y = _y;
        x = _x;
        value = _value;
    }
    
    public coords3D getCoords() {
        // The constructor takes coordinates in z,y,x order, but coords3D is built with x first.
        return new coords3D(x,y,z);
    }
    
    public double getValue() {
        return value;
    }
    
    @Override
    public int compareTo(Object o) {
        
        Voxel v = (Voxel) o;
        
        if (value > v.value) return 1;
        if (value < v.value) return -1;
        
        return 0;
    }
    
}
