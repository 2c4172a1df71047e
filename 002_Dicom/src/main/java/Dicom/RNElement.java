package Dicom;

/**
 * Immutable pair of a code and a radionuclide name, stored as the map value in
 * RadioNuclideDictionary.
 */
class RNElement {

    private final String _code;
    private final String _radionuclide;

    public String Code() {
        return _code;
    }

    public String Radionuclide() {
        return _radionuclide;
    }

    public RNElement(String aCode, String aRadionuclide) {
        _code = aCode;
        _radionuclide = aRadionuclide;

    }

}
