package velvorio.Dialogs;

/**
 * Mutable holder passed into and back out of the export dialog. It holds the destination root,
 * format, thresholded dataset, threshold and a flag plus units string for each of three series.
 */
public class ClassificationData {
	/**
	 * Constants to specify data format and targets
	 */
	public enum EXPORT_TARGET {
		PRIMARY,
		SECONDARY
	};
	public enum EXPORT_FORMAT {
		DICOM,
		NIFTI
	};
	
	/**
	 * Member Variables
	 */
	private String _root;
	/**
	 * Selects which dataset the threshold is applied to; which series are written is decided
	 * separately by the three export flags.
	 */
	private EXPORT_TARGET exportTarget;
	private EXPORT_FORMAT exportFormat;
	/**
	 * Kept as a Number so an integer or a floating threshold keeps its type until one of the typed
	 * getters converts it.
	 */
	private Number _threshold;
	
	private boolean exportPrimary;
	private String primaryUnits;

	private boolean exportSecondary;
	private String secondaryUnits;
	
	private boolean exportTertiary;
	private String tertiaryUnits;
	
	/**
	 * Constructor
	 * 
	 * @param root The destination folder and filename root
	 * @param _exportFormat Specify the export format
	 * @param _exportTarget Specify which data set is thresholded
	 * @param threshold Threshold the data above this value
	 * @param _primary Bool flag says export primary data with threshold
	 * @param _pUnits Primary series units
	 * @param _secondary Bool flag says export secondary data with threshold
	 * @param _sUnits Secondary series units
	 * @param _tertiary Bool flag says export tertiary data with threshold
	 * @param _tUnits Tertiary series units
	 */
	public ClassificationData(String root, EXPORT_FORMAT _exportFormat, EXPORT_TARGET _exportTarget, Number threshold,
			boolean _primary, String _pUnits,
			boolean _secondary, String _sUnits,
			boolean _tertiary, String _tUnits ) {
		_root = root;
		exportFormat = _exportFormat;
		exportTarget = _exportTarget;
		_threshold = threshold;
		
		exportPrimary = _primary;
		primaryUnits = _pUnits;
		
		exportSecondary = _secondary;
		secondaryUnits = _sUnits;
		
		exportTertiary = _tertiary;
		tertiaryUnits = _tUnits;
	}
	
	/**
	 * Root Filename (string) Targets
	 * 
	 * @return Export Root Path
	 */
	public String getExportRoot() {
		return _root;
	}
	
	/**
	 * Root Filename (string) Targets
	 * 
	 * @param root Export Root Path
	 */
	public void setExportRoot(String root) {
		_root = root;
	}
	
	/**
	 * Export format
	 */
	public EXPORT_FORMAT getExportFormat() {
		return exportFormat;
	}
	
	/**
	 * Export format
	 * 
	 * @param _exportFormat Export Format
	 */
	public void setExportFormat(EXPORT_FORMAT _exportFormat) {
		exportFormat = _exportFormat;
	}
	
	/**
	 * Which dataset is thresholded and exported
	 * 
	 * @return Receive the export target
	 */
	public EXPORT_TARGET getExportTarget() {
		return exportTarget;
	}
	
	/**
	 * Which dataset is thresholded and exported
	 * 
	 * @param _exportTarget Set the export target
	 */
	public void setExportTarget(EXPORT_TARGET _exportTarget) {
		exportTarget = _exportTarget;
	}
	
	/**
	 * Access Threshold
	 * 
	 * @return Return requested threshold
	 */
	public Double getThresholdAsDouble() {
		// Throws NullPointerException if the threshold was constructed or set as null.
		return _threshold.doubleValue();
	}
	
	/**
	 * Access Threshold
	 * 
	 * @return Return requested threshold
	 */
	public Integer getThresholdAsInt() {
		// Truncates toward zero: a threshold of 2.7 gives 2 and -2.7 gives -2.
		return _threshold.intValue();
	}
	
	/**
	 * Access Threshold
	 * 
	 * @return Return requested threshold
	 */
	public Number getThreshold() {
		return _threshold;
	}
	
	/**
	 * Access Threshold
	 * 
	 * @param threshold Set request threshold
	 */
	public void setThreshold(Number threshold) {
		_threshold = threshold;
	}
	
	/**
	 * Access Threshold
	 * 
	 * @param threshold Set request threshold
	 */
	public void setThreshold(Double threshold) {
		// Behaves exactly like the Number overload. All three setters overwrite the same field.
		_threshold = threshold;
	}
		
	/**
	 * Access Threshold
	 * 
	 * @param threshold Set request threshold
	 */
	public void setThreshold(Integer threshold) {
		_threshold = threshold;
	}
		
	/**
	 * Boolean Flag for Primary Data Exporting
	 * 
	 * @return Bool Flag state for Primary Data Exporting
	 */
	public Boolean getExportPrimary() {
		// Boxes the primitive flag, so this never returns null.
		return exportPrimary;
	}
	
	/**
	 * Set Flag for Primary Data Exporting
	 */
	public void setExportPrimary(Boolean status) {
		// The Boolean is unboxed into a primitive, so passing null throws NullPointerException;
		// the same holds for the other two flag setters.
		exportPrimary = status;
	}
	
	/**
	 * Primary units access
	 * 
	 * @return Primary Units String
	 */
	public String getPrimaryUnits() {
		return primaryUnits;
	}
	
	/**
	 * Primary units access
	 * 
	 * @param units Primary Units String
	 */
	public void setPrimaryUnits(String units) {
		primaryUnits = units;
	}
	
	/**
	 * Boolean Flag for Secondary Data Exporting
	 * 
	 * @return Bool Flag state for Secondary Data Exporting
	 */
	public Boolean getExportSecondary() {
		return exportSecondary;
	}
	
	/**
	 * Set Flag for Secondary Data Exporting
	 */
	public void setExportSecondary(Boolean status) {
		exportSecondary = status;
	}
	
	/**
	 * Secondary units access
	 * 
	 * @return Secondary Units String
	 */
	public String getSecondaryUnits() {
		return secondaryUnits;
	}
	
	/**
	 * Secondary units access
	 * 
	 * @param units Secondary Units String
	 */
	public void setSecondaryUnits(String units) {
		secondaryUnits = units;
	}
	
	/**
	 * Boolean Flag for Tertiary Data Exporting
	 * 
	 * @return Bool Flag state for Tertiary Data Exporting
	 */
	public Boolean getExportTertiary() {
		return exportTertiary;
	}
	
	/**
	 * Set Flag for Tertiary Data Exporting
	 */
	public void setExportTertiary(Boolean status) {
		exportTertiary = status;
	}
	
	/**
	 * Tertiary units access
	 * 
	 * @return Tertiary Units String
	 */
	public String getTertiaryUnits() {
		return tertiaryUnits;
	}
	
	/**
	 * Tertiary units access
	 * 
	 * @param units Tertiary Units String
	 */
	public void setTertiaryUnits(String units) {
		tertiaryUnits = units;
	}
}
