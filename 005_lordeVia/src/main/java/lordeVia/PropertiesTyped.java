/*
 * Adds typed getters to Properties. Each getter reads the stored text, using the default's own
 * string when the key is absent, and then parses it.
 */
package lordeVia;

import java.util.Properties;

public class PropertiesTyped extends Properties {

    /**
     * Text that fails to parse, such as "abc", falls back to defaultValue rather than throwing.
     */
    public double getPropertyAsDouble(String key, double defaultValue) {
        String strValue = getProperty(key, Double.toString(defaultValue));
        try {
            return Double.parseDouble(strValue);    
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public float getPropertyAsFloat(String key, float defaultValue) {
        String strValue = getProperty(key, Float.toString(defaultValue));
        try {
            return Float.parseFloat(strValue);    
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }


    public int getPropertyAsInt(String key, int defaultValue) {
        String strValue = getProperty(key, Integer.toString(defaultValue));
        try {
            return Integer.parseInt(strValue);    
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * The default is an int widened to long, so defaults outside the int range cannot be passed.
     */
    public long getPropertyAsLong(String key, int defaultValue) {
        String strValue = getProperty(key, Long.toString(defaultValue));
        try {
            return Long.parseLong(strValue);    
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }
    
    /**
     * Boolean.parseBoolean never throws: a stored "yes" gives false even when the default is true,
     * and only a case-insensitive "true" gives true.
     */
    public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
        String strValue = getProperty(key, Boolean.toString(defaultValue));    
            return Boolean.parseBoolean(strValue);    
    }
}
