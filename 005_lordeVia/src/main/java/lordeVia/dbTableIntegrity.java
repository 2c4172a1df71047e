package lordeVia;

public interface dbTableIntegrity {

	public static enum INTEGRITY {
		MATCH,				// Table structures match exactly.
		ADDITIONS, 			// Reference table has had field(s) added.
		REMOVALS, 			// Reference table has had field(s) removed.
		BOTH, 				// Reference table has had field(s) both removed and added.
		NOTABLE;			// The request doesn't contain a valid target table.

		/* Get the default value for this class
		 */
		public static INTEGRITY getDefaultValue() {
		      return (MATCH);
		}

		/* Match string-based integrity value 
		 * against the values in the enum list.
		 */
		public static INTEGRITY setValue(String value) {
		    // Names match ignoring case; null or unknown text returns MATCH, since
		    // equalsIgnoreCase(null) is false.
		    for (INTEGRITY s : values()) {
		        if (s.name().equalsIgnoreCase(value)) {
		        	return s;
		        }
		    }
		    return(getDefaultValue());
		}

		/* Match string-based integrity value 
		 * against the values in the enum list.
		 */
		public static INTEGRITY setValue(String value, INTEGRITY defValue) {
		    for (INTEGRITY s : values()) {
		        if (s.name().equalsIgnoreCase(value)) {
		        	return s;
		        }
		    }
		    // Same matching, but unmatched input returns the caller's default, which may be null.
		    return(defValue);
		}


		/* Return all of the possible values that might be expected.
		 */
		public static String[] getValidValues() {
			
			int iter = 0; 
			INTEGRITY[] values = values();
		    String[] valueNames = new String[values.length];

			for (INTEGRITY s : values) {
		        // Order follows declaration order; toString() gives the name unless a constant
		        // overrides it.
		        valueNames[iter++] = s.toString();
			}
			return(valueNames);
		}
		
		
		/* Return all of the possible values that might be expected
		 * as a formatted string.
		 */
		public static String getValidValuesAsString(String delimiter) {
			
			String[] valueNames = getValidValues();
			
			// Needs at least one constant; delimiters go only between names, as in "MATCH,
			// ADDITIONS, ...".
			String valueStr = valueNames[0];
			
			for (int i = 1; i < valueNames.length; i++)
				valueStr = valueStr.concat(delimiter).concat(valueNames[i]);

			return(valueStr);
		}
	}
}
