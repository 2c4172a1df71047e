/*
 * Immutable record of one DICOM value representation, built by VRDictionary from one line of its
 * resource: code, description, data size and multiplicity.
 */
package Dicom;

/**
 * Internal Class to Represent a DICOM Value Representation (VR).
 * 
 */
class VRElement {
    private final String _vr;
    private final String _description;
    private final int _dataSize;
    private final Multiplicity.MULTIPLICITY _multiplicity;
    
    public String VR() { return _vr; }
    public String Description() { return _description; }
    public int DataSize() { return _dataSize; }
    public Multiplicity.MULTIPLICITY multiplicity() { return _multiplicity; }
        
    public VRElement(String aVR, String aDesc, int dSize, Multiplicity.MULTIPLICITY m){
        _vr = aVR;
        _description = aDesc;
        _dataSize = dSize;
        _multiplicity = m;
    }
}
