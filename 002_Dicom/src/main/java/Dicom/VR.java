/*
 * Names the implicit and explicit DICOM value-representation encodings.
 */
package Dicom;

public interface VR       
{
    public static enum VRType {Implicit,Explicit};
    
}
