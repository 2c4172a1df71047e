package brivaNex;

public interface ImageMathOps
{

    /**
     * INVERT is the only operation; the trailing comma before the semicolon is legal Java.
     */
    public enum IMAGE_MATH_OPS {
        INVERT,
        ;

        /**
         * The default image math operation
         *
         * @return the default image math operation
         */
        public static IMAGE_MATH_OPS getDefaultValue()
        {
            return INVERT;
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @return enum
         */
        public static IMAGE_MATH_OPS setValue(String value)
        {

            // There is no overload taking a fallback, so any unknown or null string maps to
            // INVERT.
            for (IMAGE_MATH_OPS i : values())
                if (i.name().equalsIgnoreCase(value))
                    return i;

            return getDefaultValue();
        }

        /**
         * Get valid enum value strings.
         *
         * @return valid enum value strings
         */
        public static String[] getValidValues()
        {
            IMAGE_MATH_OPS[] values = IMAGE_MATH_OPS.values();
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
            // With a single constant the delimiter is never used and the result is just "INVERT".
            String valueStr = valueNames[0];
            for (int i=1; i<valueNames.length; i++)
            {
                valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
            }
            return valueStr;
        }
    }
}
