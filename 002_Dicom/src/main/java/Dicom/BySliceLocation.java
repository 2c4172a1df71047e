/*
 * Sorts images by ascending slice location, or descending when inverse is true; Double.compareTo
 * places NaN above every other value.
 */
package Dicom;

import java.util.Comparator;

class BySliceLocation implements Comparator<DicomImage>
{
	private boolean inverse = false;

	public BySliceLocation() {
	}

	public BySliceLocation(boolean _inverse) {
		inverse = _inverse;
	}

	@Override
	public int compare(DicomImage d1, DicomImage d2)
	{
		Double sl1 = d1.SliceLocation();
		Double sl2 = d2.SliceLocation();

		int result = sl1.compareTo(sl2);

		return inverse ? -result : result;
	}
}
