package brivaNex;

public interface ErosionInterface {
	/**
	 * Unlike the other enum holders here, these offer no name lookup or default value.
	 */
	public enum EROSIONMETHODS  { ALLEDGES, EXTERIOREDGES };
	public enum EROSIONRESIDUAL { RETAIN, DISPOSE };
}
