/*
 * Defines the kernel-building strategies that Sampler.getSampler switches on. It also provides
 * helpers that parse a type name without regard to case, falling back to a default, and that list
 * the valid names for display.
 */
package brivaNex;

public interface SamplerInterface {

  public enum SAMPLERTYPE {
    CONSERVATIVE, TRADITIONAL, LIBERAL, MANUAL_HYPER, AUTO_HYPER;

    public static SAMPLERTYPE getDefaultValue() {
      return AUTO_HYPER;
    }

    /**
     * Matching ignores case, so "liberal" gives LIBERAL. An unknown or null string gives
     * AUTO_HYPER, because equalsIgnoreCase(null) is false.
     */
    public static SAMPLERTYPE setValue(String value) {
      for (SAMPLERTYPE s : values()) {
        if (s.name().equalsIgnoreCase(value)) {
          return s;
        }
      }
      return getDefaultValue();
    }

    public static SAMPLERTYPE setValue(String value, SAMPLERTYPE defValue) {
      for (SAMPLERTYPE s : values()) {
        if (s.name().equalsIgnoreCase(value)) {
          return s;
        }
      }
      return defValue;
    }

    /**
     * Without an overridden toString, each entry is the constant name.
     */
    public static String[] getValidValues() {
      SAMPLERTYPE[] values = SAMPLERTYPE.values();
      String[] valueNames = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        valueNames[i] = values[i].toString();
      }
      return valueNames;
    }

    /**
     * Starting from element 0 is fine because the enum has five constants; for example, ", "
     * yields "CONSERVATIVE, TRADITIONAL, LIBERAL, MANUAL_HYPER, AUTO_HYPER".
     */
    public static String getValidValuesAsString(String delimiter) {
      String[] valueNames = getValidValues();
      String valueStr = valueNames[0];
      for (int i = 1; i < valueNames.length; i++) {
        valueStr = valueStr.concat(delimiter).concat(valueNames[i]);
      }
      return valueStr;
    }
  }
}
