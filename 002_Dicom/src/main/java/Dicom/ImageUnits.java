/*
 * Declares two enums: image value units and the SUV_TYPES constants.
 */
package Dicom;

public interface ImageUnits {

    public static enum IMAGE_UNITS {
        CNTS, NONE, CM2, CM2ML, PCNT, CPS, BQML, MGMINML, UMOLML, PROPCNTS, PROPCPS, MLMINML, MLML, GML, STDEV
    }

    static enum SUV_TYPES {
        BSA, BW, LBM
    }

}
