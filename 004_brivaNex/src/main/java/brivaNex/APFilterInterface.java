package brivaNex;

/**
 * Defines the enumerated types and constants for creating different types of filters for filtered back 
 * projection. The filter type can be set to one of four methods:
 * 
 * <ol>
 *  <li value="1">AW (Allesen-Wenzel) - Creates a filter using the algorithm of Allesen-Wenzel</li>
 *  <li value="2">Standard - Creates a filter using the iterative approach of Gregoire and Sibomana</li>
 *  <li value="3">Hyperfocused (manual) - Creates a filter using Gregoire and Sibomana, with the caveat that the 
 *    sampling density can be user adjusted (allows increased accuracy from standard)</li>
 *  <li value="4">Hyperfocused (auto) - Creates a filter using Gregoire and Sibomana, with the caveat that the 
 *    algorithm attempts to set the sampling density to minimize error</li>
 * </ol>
 */
public interface APFilterInterface {
    public enum FILTERTYPE {
        AW, 
      	STANDARD, 
      	MANUAL_HYPER, 
      	AUTO_HYPER; 
    
        /**
         * Used by the single-argument setValue when the name matches no constant.
         */
        public static FILTERTYPE getDefaultValue() {
            return AUTO_HYPER;
        }
       
        /**
         * The match is against the constant name, ignoring case, so "auto_hyper" resolves to
         * AUTO_HYPER. A null or unknown string yields AUTO_HYPER.
         */
        public static FILTERTYPE setValue(final String value) {
            for (final FILTERTYPE s : values()) {
                if (s.name().equalsIgnoreCase(value))
                    return s;
            }

            return getDefaultValue();
        }
       
        /**
         * Same lookup as above, but a null or unmatched string returns defValue, which may itself
         * be null.
         */
        public static FILTERTYPE setValue(final String value, final FILTERTYPE defValue) {
            for (final FILTERTYPE s : values()) {
                if (s.name().equalsIgnoreCase(value))
                    return s;
            }
          
            return defValue;
        } 
     
        public static String[] getValidValues() {
            final FILTERTYPE[] values = FILTERTYPE.values();
            final String[]     valueNames  = new String[values.length];
         
            for (int i=0;i<values.length;i++)
                valueNames[i] = values[i].toString();
          
            return valueNames;
        }
     
        /**
         * Joins the names in declaration order. With "," this gives
         * "AW,STANDARD,MANUAL_HYPER,AUTO_HYPER".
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
