/*
 * Five static overloads hand each short, int, long, float or double argument back as passed.
 */
package lordeVia;

/** 
 * Endian conversions; the values are returned unchanged.
 */

public class Endian {

    /**
     * The parameter is a full int, and no narrowing to 16 bits happens here.
     */
    public static int Short(int s) {
    	return(s);
    }
    
    public static int Integer(int i) {
    	return(i);
    }
    
    public static long Long(long l) {
    	return(l);
    } 
    
    public static float Float(float f) {
    	return(f);
    } 
    
    public static double Double(double d) {
    	return(d);
    } 
}
