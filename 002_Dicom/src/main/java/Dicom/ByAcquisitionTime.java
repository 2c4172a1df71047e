/*
 * Sorts images by acquisition time, then by descending slice location; inverse flips both levels.
 */
package Dicom;

import java.time.LocalTime;
import java.util.Comparator;

class ByAcquisitionTime implements Comparator<DicomImage>
{
	private boolean inverse = false;

	public ByAcquisitionTime() {
	}

	public ByAcquisitionTime(boolean _inverse) {
		inverse = _inverse;
	}

	@Override
	public int compare(DicomImage d1, DicomImage d2)
	{
		LocalTime at1 = d1.AcquisitionTime();
		LocalTime at2 = d2.AcquisitionTime();

		int result = at1.compareTo(at2);

		// For images at the same acquisition time reverse sort on slice location
		if (result == 0)
		{
			Double sl1 = d1.SliceLocation();
			Double sl2 = d2.SliceLocation();

			// Example: equal times with slice locations 5.0 and 2.0 give -1, so the 5.0 image
			// sorts first.
			result = -sl1.compareTo(sl2);
		}

		return inverse ? -result : result;
	}
}
