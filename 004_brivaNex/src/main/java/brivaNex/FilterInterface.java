package brivaNex;

/**
 * Definitions for dealing with Kernel Operations.
 * 
 */
public interface FilterInterface
{

    /**
     * Shapes of filter kernels.
     *
     */
    public enum FILTER_SHAPE 
    {
        /**
         * Declaration order fixes the order of values(), and so of getValidValues and
         * getValidValuesAsString. The default is named explicitly, so reordering does not change
         * it.
         */
        CUBIC,
        SPHERICAL;

        /**
         * The default filter shape
         *
         * @return the default filter shape
         */
        public static FILTER_SHAPE getDefaultValue()
        {
            return CUBIC;
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @return enum
         */
        public static FILTER_SHAPE setValue(String value)
        {
            // Matches on name() ignoring case, so "cubic" and "Cubic" both give CUBIC. A null
            // value matches nothing, because equalsIgnoreCase(null) is false.
            for (FILTER_SHAPE s : FILTER_SHAPE.values())
            if (s.name().equalsIgnoreCase(value))
            return s;

            // Any unmatched or null value silently becomes CUBIC rather than raising an error.
            return getDefaultValue();
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @param defValue default value to return
         * @return enum
         */
        public static FILTER_SHAPE setValue(String value, FILTER_SHAPE defValue)
        {
            for (FILTER_SHAPE s : FILTER_SHAPE.values())
            if (s.name().equalsIgnoreCase(value))
            return s;

            // Passing null as defValue makes an unmatched value return null, which lets the caller
            // tell bad input apart from a real match.
            return defValue;
        }

        /**
         * Get valid enum value strings.
         *
         * @return valid enum value strings
         */
        public static String[] getValidValues()
        {
            FILTER_SHAPE[] values = FILTER_SHAPE.values();
            String[] valueNames = new String[values.length];
            for (int i=0; i<values.length; i++)
            {
                // toString() is not overridden, so each entry equals name() and can be fed back
                // into setValue unchanged.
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
            // Seeded with the first name so the delimiter only goes between entries: with ", " the
            // result is "CUBIC, SPHERICAL". Index 0 exists because each enum here declares at
            // least one constant.
            String valueStr = valueNames[0];
            for (int i=1; i<valueNames.length; i++)
            {
                // A null delimiter makes concat throw NullPointerException once there is a second
                // name.
                valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
            }
            return valueStr;
        }


    }

    /**
     * Holds general kernels plus texture measures. From HOMOGENEITY on, the names repeat
     * TEXTURE_KERNELS, so a name() from one resolves in the other through setValue.
     */
    public enum KERNELS {
        AVERAGING,
        PEAK,
        SOBEL,
        HOMOGENEITY,
        INVERSE_DIFFERENCE,
        ENTROPY, 
        CONTRAST,
        ENERGY,
        DISSIMILARITY,
        AUTOCORRELATION,
        MAXIMUM,
        CORRELATION,
        CLUSTER_TENDENCY,
        CLUSTER_PROMINENCE,
        CLUSTER_SHADE;
    
            /**
         * The default kernel
         *
         * @return the default kernel
         */
        public static KERNELS getDefaultValue()
        {
            return AVERAGING;
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @return enum
         */
        public static KERNELS setValue(String value)
        {
            // Same case-insensitive name match as the other enums. Null or unknown input falls
            // through to AVERAGING.
            for (KERNELS k : KERNELS.values())
            if (k.name().equalsIgnoreCase(value))
            return k;

            return getDefaultValue();
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @param defValue default value to return
         * @return enum
         */
        public static KERNELS setValue(String value, KERNELS defValue)
        {
            // Returns defValue, possibly null, when nothing matches.
            for (KERNELS k : KERNELS.values())
            if (k.name().equalsIgnoreCase(value))
            return k;

            return defValue;
        }

        /**
         * Get valid enum value strings.
         *
         * @return valid enum value strings
         */
        public static String[] getValidValues()
        {
            KERNELS[] values = KERNELS.values();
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
            String valueStr = valueNames[0];
            for (int i=1; i<valueNames.length; i++)
            {
                valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
            }
            return valueStr;
        }

        /**
         * The texture codes here are the same strings TEXTURE_KERNELS.getShortString returns, so
         * the two should change together.
         */
        public static String getShortString(KERNELS k){
            // A null k throws NullPointerException at the switch.
            switch (k){
                case AVERAGING: return "avg";
                case SOBEL: return "sob";
                case HOMOGENEITY: return "hmg";
                case INVERSE_DIFFERENCE: return "idm";
                case ENTROPY: return "ent";
                case CONTRAST: return "cnt";
                case ENERGY: return "nrg";
                case DISSIMILARITY: return "dis";
                case AUTOCORRELATION: return "auto";
                case MAXIMUM: return "max";
                case CORRELATION: return "cor";
                case CLUSTER_TENDENCY: return "ctd";
                case CLUSTER_PROMINENCE: return "cpr";
                case CLUSTER_SHADE: return "csh";
                // Any constant with no case of its own falls to "unk".
                default: return "unk";
            }
        }

    }

        /**
         * Texture Analysis Domain - Local vs Global
         */
        public enum TEXTURE_DOMAIN
        {
            LOCAL,
            GLOBAL;
    
            /**
             * The default value for Texture Analysis Domain
             *
             * @return the default choice for texture domain
             */
            public static TEXTURE_DOMAIN getDefaultValue()
            {
                return LOCAL;
            }
    
            /**
             * Given a string value, get the corresponding enum.
             *
             * @param value parameter value to select
             * @return enum
             */
            public static TEXTURE_DOMAIN setValue(String value)
            {
                // Unknown or null input yields LOCAL, whatever the declaration order.
                for (TEXTURE_DOMAIN td : TEXTURE_DOMAIN.values())
                    if (td.name().equalsIgnoreCase(value))
                        return td;
    
                return getDefaultValue();
            }
    
            /**
             * Given a string value, get the corresponding enum.
             *
             * @param value parameter value to select
             * @param defValue default value to return
             * @return enum
             */
            public static TEXTURE_DOMAIN setValue(String value, TEXTURE_DOMAIN defValue)
            {
                for (TEXTURE_DOMAIN td : TEXTURE_DOMAIN.values())
                    if (td.name().equalsIgnoreCase(value))
                        return td;
    
                return defValue;
            }
    
            /**
             * Get valid enum value strings.
             *
             * @return valid enum value strings
             */
            public static String[] getValidValues()
            {
                TEXTURE_DOMAIN[] values = TEXTURE_DOMAIN.values();
                String[] valueNames = new String[values.length];
                for (int i = 0; i < values.length; i++)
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
                String valueStr = valueNames[0];
                for (int i = 1; i < valueNames.length; i++)
                {
                    valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
                }
                return valueStr;
            }
        }
    
        /**
         * Declared static, which nested enums already are; this changes nothing.
         */
        public static enum FILTER_KERNELS {
            EDGE1,
            EDGE2,
            EDGE3;
    
                    /**
         * The default filter kernel
         *
         * @return the default filter kernel
         */
        public static FILTER_KERNELS getDefaultValue()
        {
            return EDGE1;
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @return enum
         */
        public static FILTER_KERNELS setValue(String value)
        {
            // Unmatched or null names fall back to EDGE1.
            for (FILTER_KERNELS fk : FILTER_KERNELS.values())
            if (fk.name().equalsIgnoreCase(value))
            return fk;

            return getDefaultValue();
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @param defValue default value to return
         * @return enum
         */
        public static FILTER_KERNELS setValue(String value, FILTER_KERNELS defValue)
        {
            for (FILTER_KERNELS fk : FILTER_KERNELS.values())
            if (fk.name().equalsIgnoreCase(value))
            return fk;

            return defValue;
        }

        /**
         * Get valid enum value strings.
         *
         * @return valid enum value strings
         */
        public static String[] getValidValues()
        {
            FILTER_KERNELS[] values = FILTER_KERNELS.values();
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
            // For the three edge kernels with delimiter "|" this yields "EDGE1|EDGE2|EDGE3".
            String[] valueNames = getValidValues();
            String valueStr = valueNames[0];
            for (int i=1; i<valueNames.length; i++)
            {
                valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
            }
            return valueStr;
        }
        
    }


        /**
     * Types of texture kernels.
     *
     */
    public enum TEXTURE_KERNELS {
        /**
         * Texture-only subset of KERNELS with identical names, so values convert between the two
         * enums by name().
         */
        HOMOGENEITY,
        INVERSE_DIFFERENCE,
        ENTROPY, 
        CONTRAST,
        ENERGY,
        DISSIMILARITY,
        AUTOCORRELATION,
        MAXIMUM,
        CORRELATION,
        CLUSTER_TENDENCY,
        CLUSTER_PROMINENCE,
        CLUSTER_SHADE;
    
            /**
         * The default texture kernel
         *
         * @return the default texture kernel
         */
        public static TEXTURE_KERNELS getDefaultValue()
        {
            return HOMOGENEITY;
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @return enum
         */
        public static TEXTURE_KERNELS setValue(String value)
        {
            // Unmatched or null names fall back to HOMOGENEITY.
            for (TEXTURE_KERNELS tk : TEXTURE_KERNELS.values())
            if (tk.name().equalsIgnoreCase(value))
            return tk;

            return getDefaultValue();
        }

        /**
         * Given a string value, get the corresponding enum.
         *
         * @param value parameter value to select
         * @param defValue default value to return
         * @return enum
         */
        public static TEXTURE_KERNELS setValue(String value, TEXTURE_KERNELS defValue)
        {
            for (TEXTURE_KERNELS tk : TEXTURE_KERNELS.values())
            if (tk.name().equalsIgnoreCase(value))
            return tk;

            return defValue;
        }

        /**
         * Get valid enum value strings.
         *
         * @return valid enum value strings
         */
        public static String[] getValidValues()
        {
            TEXTURE_KERNELS[] values = TEXTURE_KERNELS.values();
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
            String valueStr = valueNames[0];
            for (int i=1; i<valueNames.length; i++)
            {
                valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
            }
            return valueStr;
        }

        /**
         * Codes must stay identical to KERNELS.getShortString for shared names; for example,
         * ENTROPY maps to "ent" in both.
         */
        public static String getShortString(TEXTURE_KERNELS k){
            switch (k){
                case HOMOGENEITY: return "hmg";
                case INVERSE_DIFFERENCE: return "idm";
                case ENTROPY: return "ent";
                case CONTRAST: return "cnt";
                case ENERGY: return "nrg";
                case DISSIMILARITY: return "dis";
                case AUTOCORRELATION: return "auto";
                case MAXIMUM: return "max";
                case CORRELATION: return "cor";
                case CLUSTER_TENDENCY: return "ctd";
                case CLUSTER_PROMINENCE: return "cpr";
                case CLUSTER_SHADE: return "csh";
                // Reached only if a constant lacks a case; every current constant has one.
                default: return "unk";
            }
        }

    }

}
