/*
 * Nested enum listing four mouse tracking states for LUT adjustment.
 */
package brivaNex.LUT;

public interface LUTMouseInterface {

	public static enum MouseState {

		NotTracking, AdjustingCeiling, AdjustingFloor, Moving
	}
}
