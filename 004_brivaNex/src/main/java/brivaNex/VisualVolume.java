/*
 * Holds a three-dimensional volume of double values together with one aspect value per axis, which
 * default to 1.0 when no volume is given.
 */
package brivaNex;

public class VisualVolume {
    
    double[][][] data;
    double aspectX;
    double aspectY;
    double aspectZ;
    
    public VisualVolume(){
        data = null;
        aspectX = 1.0;
        aspectY = 1.0;
        aspectZ = 1.0;
    }
    
    public VisualVolume(double[][][] aVolume){
        // This constructor sets no aspect values, so all three stay at Java's default of 0.0
        // unless the four-argument constructor assigns them.
        data = MatrixOps.copy(aVolume);
    }
    
    public VisualVolume(double[][][] aVolume, double X, double Y, double Z){
        this(aVolume);
        aspectX = X;
        aspectY = Y;
        aspectZ = Z;
    }
}
