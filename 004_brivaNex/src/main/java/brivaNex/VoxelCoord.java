package brivaNex;

/**
 * Basic voxel (2-D) coordinate with a connectedness value (for sorting).
 */
public class VoxelCoord implements Comparable {
    
    private int x;
    private int y;
    private double connectedness;
    
    public VoxelCoord(int aX, int aY, double theConnectedness) {
        x = aX;
        y = aY;
        connectedness = theConnectedness;
    }
    
    public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
    
    public double getConnectedness() {
        return connectedness;
    }

    /**
     * Sorts ascending by connectedness. Equal values are ordered by x, then y, so a sorted set keeps
     * every tied coordinate at a distinct position instead of merging them.
     */
    @Override
    public int compareTo(Object o) {
        
        VoxelCoord vc = (VoxelCoord) o; 
        
        if (connectedness < vc.connectedness)
            return -1;
        else if (connectedness > vc.connectedness)
            return 1;
        else if (x != vc.x)
            return x < vc.x ? -1 : 1;
        else if (y != vc.y)
            return y < vc.y ? -1 : 1;
        else
            return 0;
        
    }
    
}
