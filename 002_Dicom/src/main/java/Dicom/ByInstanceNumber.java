/*
 * Sorts images by ascending instance number, or descending when inverse is true; equal numbers
 * compare as zero.
 */
package Dicom;

import java.util.Comparator;

class ByInstanceNumber implements Comparator<DicomImage>
{
	private boolean inverse = false;

	public ByInstanceNumber() {
	}

	public ByInstanceNumber(boolean _inverse) {
		inverse = _inverse;
	}

	@Override
	public int compare(DicomImage d1, DicomImage d2)
	{
		Integer in1 = d1.InstanceNumber();
		Integer in2 = d2.InstanceNumber();

		int result = in1.compareTo(in2);

		return inverse ? -result : result;
	}
}
