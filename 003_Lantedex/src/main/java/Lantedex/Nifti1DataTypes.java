/*
 * Shared constants and enums that translate between the numeric codes stored in a NIfTI-1 header
 * and Java enum constants. DATA_TYPE and DATA_UNITS each offer setValue to go from a name or a
 * code to a constant and getValue to go back, so a listed code read from a file and the code
 * produced for its constant agree. A name or code that is not listed falls back to the enum's
 * UNKNOWN default. DATA_VOL_TYPE only names the two volume kinds and its default.
 */
package Lantedex;

/**
 * As an interface, its fields are implicitly public static final and are visible to any class that
 * implements it.
 */
public interface Nifti1DataTypes {
    /**************************
     *
     * PUBLIC VARIABLES/CONSTANTS
     *
     *************************/


    /** Lantedex Header reference size (bytes) */
    public static final int REF_HEADER = 348;
    /** Offset location where data starts past header */
    public static final float REF_OFFSET = 352.00f;

    /** Magic sequence for NIFTI two file */
    public static final byte[] MAGIC_NI1 = { (byte) 110, (byte) 105, (byte) 49, (byte) 0 };
    /** Magic sequence for NIFTI single file */
    public static final byte[] MAGIC_Nplus1 = { (byte) 110, (byte) 43, (byte) 49, (byte) 0 };

    /** NIFTI data types enumeration */
    public enum DATA_TYPE {
        /** unknown data type */
        DT_UNKNOWN,
        /** unsigned char (8 bits per voxel) */
        DT_UINT8,
        /** signed short (16 bits) */
        DT_INT16,
        /** signed int (32 bits) */
        DT_INT32,
        /** single precision real (32 bits/voxel) */
        DT_FLOAT32,
        /** complex (64 bits/voxel) */
        DT_COMPLEX64,
        /** double precision real (64 bits/voxel) */
        DT_FLOAT64,
        /** 3 8-bit bytes per voxel */
        DT_RGB24;

        /**
         * Returned by both setValue methods whenever nothing matches.
         */
        public static DATA_TYPE getDefaultValue() {
            return DT_UNKNOWN;
        }

        /**
         * Matches the constant name ignoring case, so dt_uint8 gives DT_UINT8; a null or unknown
         * string gives DT_UNKNOWN.
         */
        public static DATA_TYPE setValue(String value) {
            for (DATA_TYPE dt : DATA_TYPE.values()) {
                if (dt.name().equalsIgnoreCase(value))
                    return dt;
            }
            return getDefaultValue();
        }

        /**
         * Codes are powers of two from 2 to 128, one per constant; any other short, such as 0 or
         * 3, gives DT_UNKNOWN.
         */
        public static DATA_TYPE setValue(short value) {
            DATA_TYPE type;
            switch (value) {
                case 2:
                    type = DT_UINT8;
                    break;
                case 4:
                    type = DT_INT16;
                    break;
                case 8:
                    type = DT_INT32;
                    break;
                case 16:
                    type = DT_FLOAT32;
                    break;
                case 32:
                    type = DT_COMPLEX64;
                    break;
                case 64:
                    type = DT_FLOAT64;
                    break;
                case 128:
                    type = DT_RGB24;
                    break;
                default:
                    type = DT_UNKNOWN;
                    break;

            }
            return type;
        }

        /**
         * Inverse of setValue(short): setValue(getValue(t)) returns t for each constant, and
         * DT_UNKNOWN maps to 0, which setValue sends back to DT_UNKNOWN.
         */
        public static short getValue(DATA_TYPE data_type) {
            short s;
            switch (data_type) {
                case DT_UNKNOWN:
                    s = 0;
                    break;
                case DT_UINT8:
                    s = 2;
                    break;
                case DT_INT16:
                    s = 4;
                    break;
                case DT_INT32:
                    s = 8;
                    break;
                case DT_FLOAT32:
                    s = 16;
                    break;
                case DT_COMPLEX64:
                    s = 32;
                    break;
                case DT_FLOAT64:
                    s = 64;
                    break;
                case DT_RGB24:
                    s = 128;
                    break;
                default:
                    // Reached only by a constant without a case above; each of the eight current
                    // constants has one.
                    throw new IncompatibleClassChangeError();
            }
            return s;
        }

        /**
         * The text differs from name() only for DT_COMPLEX64, which is shown as DT_CMPLX64.
         */
        public static String getValueAsString(DATA_TYPE data_type) {
            String value = "DT_UNKNOWN";
            switch (data_type) {
                case DT_UNKNOWN:
                    value = "DT_UNKNOWN";
                    break;
                case DT_UINT8:
                    value = "DT_UINT8";
                    break;
                case DT_INT16:
                    value = "DT_INT16";
                    break;
                case DT_INT32:
                    value = "DT_INT32";
                    break;
                case DT_FLOAT32:
                    value = "DT_FLOAT32";
                    break;
                case DT_COMPLEX64:
                    value = "DT_CMPLX64";
                    break;
                case DT_FLOAT64:
                    value = "DT_FLOAT64";
                    break;
                case DT_RGB24:
                    value = "DT_RGB24";
                    break;
                default:
                    break;
            }
            // Right-aligns in a 10-character field: DT_UINT8 gets two leading spaces, while
            // ten-character names such as DT_FLOAT64 are unchanged.
            return String.format("%1$10s", value);
        }
    }

    /** NIFTI data units enumeration */
    public enum DATA_UNITS {
        /** unknown units */
        NU_UNKNOWN,
        /** specified in meter */
        NU_METER,
        /** specified in millimeters */
        NU_MM,
        /** specified in microns */
        NU_MICRON,
        /** specified in seconds */
        NU_SEC,
        /** specified in milliseconds */
        NU_MSEC,
        /** specified in microseconds */
        NU_USEC,
        /** specified in Hertz */
        NU_HZ,
        /** specified in PPM */
        NU_PPM,
        /** specified in radians per second*/
        NU_RADS;

        public static DATA_UNITS getDefaultValue() {
            return NU_UNKNOWN;
        }

        /**
         * Same case-insensitive name match as DATA_TYPE, falling back to NU_UNKNOWN for null or
         * unknown text.
         */
        public static DATA_UNITS setValue(String value) {
            for (DATA_UNITS du : DATA_UNITS.values()) {
                if (du.name().equalsIgnoreCase(value))
                    return du;
            }
            return getDefaultValue();
        }

        /**
         * Codes 1 to 3 give the length units, 8, 16 and 24 the time units, and 32, 40 and 48 the
         * rest; any other byte, such as 5, gives NU_UNKNOWN.
         */
        public static DATA_UNITS setValue(byte value) {
            DATA_UNITS units;
            switch (value) {
                case 1:
                    units = NU_METER;
                    break;
                case 2:
                    units = NU_MM;
                    break;
                case 3:
                    units = NU_MICRON;
                    break;
                case 8:
                    units = NU_SEC;
                    break;
                case 16:
                    units = NU_MSEC;
                    break;
                case 24:
                    units = NU_USEC;
                    break;
                case 32:
                    units = NU_HZ;
                    break;
                case 40:
                    units = NU_PPM;
                    break;
                case 48:
                    units = NU_RADS;
                    break;
                default:
                    units = NU_UNKNOWN;
                    break;
            }
            return units;
        }

        /**
         * Unlike DATA_TYPE.getValue, the default branch returns 0 instead of throwing, so a
         * constant without a case would come out as the unknown code.
         */
        public static byte getValue(DATA_UNITS units) {
            byte b;
            switch (units) {
                case NU_UNKNOWN:
                    b = 0;
                    break;
                case NU_METER:
                    b = 1;
                    break;
                case NU_MM:
                    b = 2;
                    break;
                case NU_MICRON:
                    b = 3;
                    break;
                case NU_SEC:
                    b = 8;
                    break;
                case NU_MSEC:
                    b = 16;
                    break;
                case NU_USEC:
                    b = 24;
                    break;
                case NU_HZ:
                    b = 32;
                    break;
                case NU_PPM:
                    b = 40;
                    break;
                case NU_RADS:
                    b = 48;
                    break;
                default:
                    b = 0;
                    break;
            }
            return b;
        }
    }

    /** NIFTI data volume types enumeration */
    public enum DATA_VOL_TYPE {
        /** image data (default) */
        DVT_IMAGE,
        /** label map data */
        DVT_MASK;

        /**
         * DVT_IMAGE, not DVT_MASK, is the default volume kind.
         */
        public static DATA_VOL_TYPE getDefaultValue() {
            return DVT_IMAGE;
        }
    }   // end enum
}   // end interface
