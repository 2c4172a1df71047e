package brivaNex;

/**
 * Definitions for liver detection methods.
 * 
 */
public interface LiverAppInterface
{

    /**
     * Declaration order sets the order of getValidValues. SLICE is the default by explicit return,
     * not by position.
     */
    public enum DETECTMETHOD
    {
        SLICE,
        VOLUME,
        MIXED;

        /**
         * The default detection method
         *
         * @return the default detection method
         */
        public static DETECTMETHOD getDefaultValue()
        {
            return SLICE;
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @return enum
         */
        public static DETECTMETHOD setValue(String value)
        {

            // Case-insensitive name match: "volume" gives VOLUME, while null or unknown input
            // gives SLICE.
            for (DETECTMETHOD s : DETECTMETHOD.values())
            if (s.name().equalsIgnoreCase(value))
            return s;

            return getDefaultValue();
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @param defValue default value to return
         * @return enum
         */
        public static DETECTMETHOD setValue(String value, DETECTMETHOD defValue)
        {
            for (DETECTMETHOD s : DETECTMETHOD.values())
                if (s.name().equalsIgnoreCase(value))
                    return s;

            // Passing null as defValue lets callers detect unrecognised input instead of receiving
            // a valid method.
            return defValue;
        }

        /**
         * Get valid enum value strings.
         *
         * @return valid enum value strings
         */
        public static String[] getValidValues()
        {
            DETECTMETHOD[] values = DETECTMETHOD.values();
            String[] valueNames = new String[values.length];
            for (int i=0; i<values.length; i++)
            {
                valueNames[i] = values[i].toString();
            }
            return valueNames;
        }

        /**
         * Get valid enum values in a delimiter separated string.
         *
         * @param delimiter delimiter of string returned
         * @return valid enum values separated by delimiter
         */
        public static String getValidValuesAsString(String delimiter)
        {
            String[] valueNames = getValidValues();
            // With ", " this yields "SLICE, VOLUME, MIXED".
            String valueStr = valueNames[0];
            for (int i=1; i<valueNames.length; i++)
            {
                valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
            }
            return valueStr;
        }
    }    
}
