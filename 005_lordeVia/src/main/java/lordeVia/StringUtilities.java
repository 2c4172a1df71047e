package lordeVia;

import java.util.HashSet;
import java.util.Set;

public class StringUtilities {
	
	// Is the string painted in a printable character set?
	public static boolean isAlphaNumeric(String s) {
	    boolean status = true;
	    // Bytes use the platform charset; anything above 0x7f is negative as a Java byte and
	    // fails. NUL is accepted, and an empty string is true.
	    byte[] b = s.getBytes();
	    int i = 0;
	    while ((status) & (i < b.length)) {
	        // & binds tighter than |, so this is (0x20..0x7e) or zero; neither operator
	        // short-circuits.
	        status &= ((b[i] > 0x1f) & (b[i] < 0x7f) | (b[i] == 0));
	        i++;
	    }
	    return(status);
	}

	// Is the byte array painted in a printable character set?
		public static boolean isAlphaNumeric(byte[] b) {
		    boolean status = true;
		    int i = 0;
		    while ((status) & (i < b.length)) {
		        status &= ((b[i] > 0x1f) & (b[i] < 0x7f) | (b[i] == 0));
		        i++;
		    }
		    return(status);
		}

		// Is the string entirely numeric?
		public static boolean isNumeric(String s) {
		    boolean status = true;
		    byte[] b = s.getBytes();
		    int i = 0;
		    while ((status) & (i < b.length)) {
		        // Only ASCII '0' to '9' pass, so signs and decimal points are rejected; empty
		        // input is true.
		        status &= ((b[i] > 0x2f) & (b[i] <= 0x39));
		        i++;
		    }
		    return(status);
		}
		
		// Is the byte array entirely numeric?
		public static boolean isNumeric(byte[] b) {
		    boolean status = true;
		    int i = 0;
		    while ((status) & (i < b.length)) {
		        status &= ((b[i] > 0x2f) & (b[i] <= 0x39));
		        i++;
		    }
		    return(status);
		}
		
		// Remove embedded character from string
		public static String cleanOfStr(String src, String reg) {
			String result = src;
			int idx;
			while (!reg.isEmpty() && (idx = result.indexOf(reg)) >= 0)
				result = result.substring(0, idx).concat(result.substring(idx+1));

			return(result);
		}
		
		// Truncate and trim a string to a maximum length
		public static String cleanStr(String src, int maxLen) {
			String result = src;
			result = result.trim();
			// Trimming first keeps leading spaces from using up maxLen; a negative maxLen throws.
			result = result.substring(0, (result.length() > maxLen) ? maxLen : result.length());
			return(result);
		}

		
		// Remove duplicate strings
		public static String[] unique(String[] strArray) {
			
			// Values are lowercased, so case variants merge and the output is lowercase; HashSet
			// does not keep input order.
			Set< String > set = new HashSet< String >();
			// convert string array to set
			for ( String value : strArray )
			   set.add( value.toLowerCase() );
			// Convert set to String array.
			return(set.toArray(new String[0]) );		
		}
}
