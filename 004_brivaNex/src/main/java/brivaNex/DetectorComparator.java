package brivaNex;

import java.util.Comparator;

/**
 * Orders VOI objects by descending detector value
 */
class DetectorComparator implements Comparator<VOIObject> {
	@Override
    public int compare( VOIObject o1, VOIObject o2 ) {
		// Larger detector values sort first. NaN values compare as equal to everything.
		return o1.getDetectorValue() < o2.getDetectorValue() ? 1 : o1.getDetectorValue() > o2.getDetectorValue() ? -1 : 0;
	}
}
