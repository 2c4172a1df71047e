/*
 * Loads a comma-separated resource into a sorted map from code to pharmaceutical and isotope the
 * first time any public method is called, and answers lookups from that map. Lines starting with
 * %% are skipped.
 */
package Dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RadioPharmaceuticalDictionary {

    private static final Logger LOGGER = Logger.getLogger(RadioPharmaceuticalDictionary.class.getName());

    private static TreeMap<String, RPElement> mapByCode = null;

    private static final String RESOURCE = "Resources/RADIOPHARMACEUTICALDICT.txt";

    /**
     * Each line gives the code, pharmaceutical and isotope in fields 0 to 2, all trimmed; missing
     * trailing fields become empty strings. A duplicate code keeps the later line. The map is
     * assigned before reading, so an IOException is logged and the entries read so far remain.
     */
    private static void LoadDictionary() {
        mapByCode = new TreeMap<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(RadioPharmaceuticalDictionary.class.getResourceAsStream(RESOURCE)));
        try {
            String buf;
            while ((buf = br.readLine()) != null) {
                if (!buf.startsWith("%%")) {
                    String[] tokens = buf.split(",");
                    String code = "";
                    String pharmaceutical = "";
                    String isotope = "";
                    if (tokens.length > 0) {
                        code = tokens[0].trim();
                        if (tokens.length > 1) {
                            pharmaceutical = tokens[1].trim();
                            if (tokens.length > 2) {
                                isotope = tokens[2].trim();
                            }
                        }
                    }
                    RPElement rpElement = new RPElement(code, pharmaceutical, isotope);
                    mapByCode.put(code, rpElement);
                }
            }
            br.close();
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }

    }

    /**
     * Codes are returned in the TreeMap's ascending string order.
     */
    public static String[] SupportedCodes() {
        if (mapByCode == null) {
            LoadDictionary();
        }
        return mapByCode.keySet().toArray(new String[0]);
    }

    public static boolean ContainsCode(String code) {
        if (mapByCode == null) {
            LoadDictionary();
        }
        return mapByCode.containsKey(code);
    }

    private static RPElement getRPE(String key) {
        if (mapByCode == null) {
            LoadDictionary();
        }
        return mapByCode.get(key);
    }

    /**
     * Unknown codes yield an empty string rather than null.
     */
    public static String getPharmaceutical(String code) {
        RPElement rpe = getRPE(code);
        return (rpe != null) ? rpe.Pharmaceutical() : "";
    }

    /**
     * Unknown codes yield an empty string, as does a known line that has no third field.
     */
    public static String getIsotope(String code) {
        RPElement rpe = getRPE(code);
        return (rpe != null) ? rpe.Isotope() : "";
    }
}
