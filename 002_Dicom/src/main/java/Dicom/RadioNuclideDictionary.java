/*
 * Loads a comma-separated resource into a sorted map from code to radionuclide the first time any
 * public method is called, and answers lookups from that map. Lines starting with %% are skipped.
 */
package Dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RadioNuclideDictionary {

    private static final Logger LOGGER = Logger.getLogger(RadioNuclideDictionary.class.getName());

    private static TreeMap<String, RNElement> mapByCode = null;

    private static final String RESOURCE = "Resources/RADIONUCLIDEDICT.txt";

    /**
     * Each line gives the code in field 0 and the radionuclide in field 1, both trimmed; missing
     * fields become empty strings. A duplicate code keeps the later line. The map is assigned
     * before reading, so an IOException is logged and the entries read so far remain.
     */
    private static void LoadDictionary() {
        mapByCode = new TreeMap<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(RadioNuclideDictionary.class.getResourceAsStream(RESOURCE)));
        try {
            String buf;
            while ((buf = br.readLine()) != null) {
                if (!buf.startsWith("%%")) {
                    String[] tokens = buf.split(",");
                    String code = "";
                    String radionuclide = "";
                    if (tokens.length > 0) {
                        code = tokens[0].trim();
                        if (tokens.length > 1) {
                            radionuclide = tokens[1].trim();
                        }
                    }
                    RNElement rnElement = new RNElement(code, radionuclide);
                    mapByCode.put(code, rnElement);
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

    private static RNElement getRNE(String key) {
        if (mapByCode == null) {
            LoadDictionary();
        }
        return mapByCode.get(key);
    }

    /**
     * Unknown codes yield an empty string rather than null.
     */
    public static String getRadionuclide(String code) {
        RNElement rne = getRNE(code);
        return (rne != null) ? rne.Radionuclide() : "";
    }
}
