/*
 * Sorts images by ascending temporal position identifier, then by descending slice location within
 * one position; inverse flips both levels.
 */
package Dicom;

import java.util.Comparator;

class ByTemporalPositionIdentifier implements Comparator<DicomImage>
{
	private boolean inverse = false;

	public ByTemporalPositionIdentifier() {
	}

	public ByTemporalPositionIdentifier(boolean _inverse) {
		inverse = _inverse;
	}

	@Override
	public int compare(DicomImage d1, DicomImage d2)
	{
		Integer tpi1 = d1.TemporalPositionIdentifier();
		Integer tpi2 = d2.TemporalPositionIdentifier();
		int result = tpi1.compareTo(tpi2);

		// For images at the same temporal position reverse sort on slice location
		if (result == 0)
		{
			Double sl1 = d1.SliceLocation();
			Double sl2 = d2.SliceLocation();
			// Example: at the same position, locations 3.0 and 7.0 give +1, so the 7.0 image comes
			// first.
			result = -sl1.compareTo(sl2);
		}

		return inverse ? -result : result;
	}
}
