/*
 * Declares the property key strings for DICOM database access, image locations and default paths,
 * and a contract for types that write their settings into a Properties object and read them back.
 * Interface fields are implicitly public, static and final.
 */
package velvorio;

import java.util.Properties;

public interface AppProperties {
    static String PROP_VERSION                  = "PROP_VERSION";

    /**
     * The key strings do not match the field names. The driver key is "DICOM_SQL_DRIVER", but
     * PROP_DICOM_SQL_HOST maps to "SQL_DICOM_HOST", so a stored file holds the string values, not
     * the field names.
     */
    static String PROP_DICOM_SQL_DRIVER        = "DICOM_SQL_DRIVER";
    static String PROP_DICOM_SQL_HOST           = "SQL_DICOM_HOST";
    static String PROP_DICOM_SQL_PORT           = "SQL_DICOM_PORT";
    static String PROP_DICOM_SQL_CATALOG        = "SQL_DICOM_CATALOG";
    static String PROP_DICOM_SQL_USERNAME       = "SQL_DICOM_USERNAME";
    static String PROP_DICOM_SQL_PASSWORD       = "SQL_DICOM_PASSWORD";
    // DICOM related properties
    static String PROP_DICOM_IMAGE_PATH = "DICOM_IMAGE_PATH";

    // Default paths and settings
    static String PROP_DEF_FILE_SAVEAS_PATH     = "DEF_FILE_SAVEAS_PATH";
    static String PROP_DEF_FILE_ROI_PATH        = "DEF_FILE_ROI_PATH";
    static String PROP_DEF_INPUT_FX_PATH        = "DEF_INPUT_FX_PATH";
    static String PROP_DEF_IMAGE_PATH           = "DEF_IMAGE_PATH";
    static String PROP_DEF_TISSUE_CLASS         = "DEF_TISSUE_CLASS";
    static String PROP_DEF_ML_EXPORT_PATH       = "DEF_ML_EXPORT_PATH";

    Properties getProperties(Properties props);
    void setProperties(Properties props);
}
