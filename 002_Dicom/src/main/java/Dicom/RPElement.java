package Dicom;

/**
 * Immutable record of a code, a pharmaceutical name and an isotope, created for each non-comment
 * line of the radiopharmaceutical dictionary resource. Any field may be an empty string.
 */
class RPElement {

    private final String _code;
    private final String _pharmaceutical;
    private final String _isotope;

    public String Code() {
        return _code;
    }

    public String Pharmaceutical() {
        return _pharmaceutical;
    }

    public String Isotope() {
        return _isotope;
    }

    public RPElement(String aCode, String aPharmaceutical, String anIsotope) {
        _code = aCode;
        _pharmaceutical = aPharmaceutical;
        _isotope = anIsotope;
    }
}
