/*
 * Immutable set of texture filter settings fixed at construction: kernel size, filter shape,
 * global or local domain, number of gray levels and a normal indices flag.
 */
package velvorio.Dialogs;

public class FilterTextureSettingsData {
	public enum FSHAPE {
		Spherical,
		Cuboid
	}
	
	public enum Domain {
		Global,
		Local
	}
	
	private final int KernelSize;
	private final Domain domain;
	private final FSHAPE fShape;
	private final int LevelsOfGray;
	private final boolean normal_indices;
	
	public FilterTextureSettingsData(int _kernelSize, FSHAPE _fShape, Domain _domain, int _levelsOfGray, boolean _normal_indices) {
		KernelSize = _kernelSize;
		fShape = _fShape;
		domain = _domain;
		LevelsOfGray = _levelsOfGray;
		normal_indices = _normal_indices;
	}
	
	public int getKernelSize() {
		return KernelSize;
	}
	
	public FSHAPE getFilterShape() {
		return fShape;
	}
	
	public Domain getDomain() {
		return domain;
	}
	
	public int getLevelsOfGray() {
		return LevelsOfGray;
	}
	
	/**
	 * Returns the primitive flag autoboxed as a Boolean, so the result is never null.
	 */
	public Boolean getNormalIndices() {
		return normal_indices;
	}
}
