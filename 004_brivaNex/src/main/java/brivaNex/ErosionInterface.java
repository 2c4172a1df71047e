package brivaNex;

public interface ErosionInterface {
	/**
	 * Unlike the other enum holders here, these offer no name lookup or default value.
	 */
	public enum EROSIONMETHODS  { ALLEDGES, EXTERIOREDGES };
	public enum EROSIONRESIDUAL { RETAIN, DISPOSE };

	/**
	 * True when erosion splits no object any further: every object reports one cluster.
	 */
	boolean fullyDecomposed();
}
