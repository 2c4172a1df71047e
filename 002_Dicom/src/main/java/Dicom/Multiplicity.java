package Dicom;

/**
 * Three-way multiplicity classification.
 */
public interface Multiplicity {

    public static enum MULTIPLICITY {
        Fixed, Variable, Undefined
    }

}
