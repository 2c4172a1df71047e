/*
 * Tag, retired flag, description and VR strings are fixed at construction, while three
 * multiplicity counts have setters.
 */
package Dicom;

/*

	Description
		A class that represents the Data-Dictionary Element
		for Dicom entries.
	
*/

class DDElement
{
	private final Tag _tag;
	private final boolean _retired;
	private final String _description;
	private final String[] _validVRs;
	private int _minUnits;
	private int _maxUnits;
	private int _incUnits;

	public Tag Tag() {
		return _tag;
	}

	public Boolean Retired() {
		return _retired;
	}

	public String Description() {
		return _description;
	}

	public String[] ValidVRs() {
		// Returns the stored array itself, so callers share it; without one, returns a new
		// one-element array holding an empty string instead of null.
		return _validVRs != null ? _validVRs : new String[]{""};
	}

	public int MinMultiplicity() {
		return _minUnits;
	}
	public void MinMultiplicity(int value) {
		_minUnits = value;
	}

	public int MaxMultiplicity() {
		return _maxUnits;
	}
	public void MaxMultiplicity(int value) {
		_maxUnits = value;
	}

	public int IncMultiplicity() {
		return _incUnits;
	}
	public void IncMultiplicity(int value) {
		_incUnits = value;
	}

	/**
	 * VRs may be null, which ValidVRs handles; the multiplicity values are stored as given with no
	 * range check.
	 */
	public DDElement(Tag aTag, String aDescription, boolean retired, String[] VRs, int minUnits, int maxUnits, int incUnits)
	{
		_tag = aTag;
		_description = aDescription;
		_retired = retired;
		_validVRs = VRs;
		_minUnits = minUnits;
		_maxUnits = maxUnits;
		_incUnits = incUnits;
	}
}
