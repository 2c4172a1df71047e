package brivaNex;

public interface ImageLayout
{

    /**
     * Constant names are mixed case and are returned exactly as declared by getValidValues, for
     * example "Axial", while setValue accepts any case.
     */
    public enum LAYOUT_MODE
    {
        Axial,
        Coronal,
        Sagital,
        TCS,
        MIP;

        /**
         * The default layout mode
         *
         * @return the default choice for TCS layout
         */
        public static LAYOUT_MODE getDefaultValue()
        {
            // TCS is the default even though it is not declared first.
            return TCS;
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @return enum
         */
        public static LAYOUT_MODE setValue(String value)
        {
            // Null or unrecognised input yields TCS.
            for (LAYOUT_MODE s : LAYOUT_MODE.values())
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
        public static LAYOUT_MODE setValue(String value, LAYOUT_MODE defValue)
        {
            for (LAYOUT_MODE s : LAYOUT_MODE.values())
            if (s.name().equalsIgnoreCase(value))
            return s;

            // May return null if the caller passes null, which marks the input as unrecognised.
            return defValue;
        }

        /**
         * Get valid enum value strings.
         *
         * @return valid enum value strings
         */
        public static String[] getValidValues()
        {
            LAYOUT_MODE[] values = LAYOUT_MODE.values();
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
            // With ", " this gives "Axial, Coronal, Sagital, TCS, MIP".
            String valueStr = valueNames[0];
            for (int i=1; i<valueNames.length; i++)
            {
                valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
            }
            return valueStr;
        }
    }    
}
