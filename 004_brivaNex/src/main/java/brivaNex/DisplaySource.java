/*
 * Lists the display sources as an enum with helpers that map text to a constant and list the
 * accepted names. setValue matches a name ignoring case and falls back to NATIVE or to a
 * caller-given default.
 */
package brivaNex;

/**
 * Enumerated type used to set the display source, i.e., NATIVE data versus processed data 
 */
public interface DisplaySource {
    public enum DISPLAY_SOURCE {
     	NATIVE, 
      	SUMMED, 
      	FILTERED, 
      	IMAGEMATH, 
      	SLOPE, 
      	INTERCEPT,
      	CORRELATION,
      	PATLAKX,
      	PATLAKY;
    
        public static DISPLAY_SOURCE getDefaultValue() {
            return NATIVE;
        }
       
        /**
         * A null or unknown string matches nothing, since equalsIgnoreCase returns false for null,
         * so NATIVE comes back.
         */
        public static DISPLAY_SOURCE setValue(final String value) {
            for (final DISPLAY_SOURCE d : values()) {
                if (d.name().equalsIgnoreCase(value))
                    return d;
            }

            return getDefaultValue();
        }
       
        public static DISPLAY_SOURCE setValue(final String value, final DISPLAY_SOURCE defValue) {
            for (final DISPLAY_SOURCE d : values()) {
                if (d.name().equalsIgnoreCase(value))
                    return d;
            }
          
            return defValue;
        }
     
        /**
         * toString gives each constant's name because the enum does not override it.
         */
        public static String[] getValidValues() {
            final DISPLAY_SOURCE[] values = DISPLAY_SOURCE.values();
            final String[]         valueNames  = new String[values.length];
         
            for (int i=0;i<values.length;i++)
                valueNames[i] = values[i].toString();
          
            return valueNames;
        }
     
        /**
         * Joins names in declaration order: with delimiter ", " the result starts "NATIVE, SUMMED,
         * FILTERED".
         */
        public static String getValidValuesAsString(final String delimiter) {
            final String[] valueNames = getValidValues();
            String valueStr  = valueNames[0];
         
            for (int i=1;i<valueNames.length;i++)
                valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
          
            return valueStr;
        }
     }
	
}
