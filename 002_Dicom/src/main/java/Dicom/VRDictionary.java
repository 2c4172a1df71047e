/*
 * Looks up DICOM value representations in a dictionary read from a text resource. The first lookup
 * of any kind loads the whole resource into a sorted map keyed by VR code, and every later call
 * reads from that map. The lookups answer a VR that is not found with a fallback value: a message,
 * -1 or Undefined.
 */
package Dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class To Represent Allowable DICOM Value Representations (VRs).
 */
public final class VRDictionary {

    private final static Logger LOGGER = Logger.getLogger(VRDictionary.class.getName());
    
    /**
     * Stays null until the first lookup; the null test in each accessor triggers the load.
     */
    private static TreeMap<String,VRElement> mapByVR = null;
    private static final String RESOURCE = "Resources/VRDICT.txt";


    private static void LoadDictionary(){
        mapByVR = new TreeMap<>();
        BufferedReader br = new BufferedReader (new InputStreamReader(VRDictionary.class.getResourceAsStream(RESOURCE)));
        String buf;
        String b;
        VRElement vrElement;
        String vr,description;
        int size;
        Multiplicity.MULTIPLICITY multiplicity;
        try{
            while((buf = br.readLine()) != null){
                // Lines starting with %% are skipped; each other line is comma separated as VR,
                // description, size and F or V multiplicity.
                if (!buf.startsWith("%%")){
                    String[] tokens = buf.split(",");  
                    // Defaults cover short lines, so a line with only a VR code still gets an
                    // entry with size 0 and Undefined multiplicity.
                    vr = "  ";
                    description = "UNDEFINED";
                    size = 0;
                    multiplicity = Multiplicity.MULTIPLICITY.Undefined;
                    if (tokens.length > 0){
                        vr = tokens[0].trim();
                        if (tokens.length > 1){
                            description = tokens[1].trim();
                            if (tokens.length > 2){
                                // A size that is not an integer throws NumberFormatException,
                                // which is not caught here.
                                size = Integer.parseInt(tokens[2].trim());
                                if (tokens.length > 3){
                                    b = tokens[3].trim();
                                    // Any value other than F or V, in either case, leaves the
                                    // multiplicity Undefined.
                                    if (b.equalsIgnoreCase("F"))
                                        multiplicity = Multiplicity.MULTIPLICITY.Fixed;
                                    else if (b.equalsIgnoreCase("V"))
                                        multiplicity = Multiplicity.MULTIPLICITY.Variable;
                                }
                            }
                        }
                    }
                    vrElement = new VRElement(vr,description,size,multiplicity);
                    // A repeated VR code replaces the entry from the earlier line.
                    mapByVR.put(vr,vrElement);
                }
            } 
            br.close();
        } catch (IOException ioe){
            // On a read error the entries read so far stay in the map, and no reload is tried.
            LOGGER.log(Level.SEVERE, null, ioe);

        }   
    }
    
    public static String[] SupportedVRs() {
        if (mapByVR == null) LoadDictionary();
        // The codes come back in TreeMap key order, sorted alphabetically.
        return mapByVR.keySet().toArray(new String[0]);
    }
    
    public static boolean ContainsVR(String _vr){
        if (mapByVR == null) LoadDictionary();
        return mapByVR.containsKey(_vr);
    }

    private static VRElement getVRE(String key){
        if (mapByVR == null) LoadDictionary();
        return mapByVR.get(key);
    }  
    
    public static String getDescription(String aVR){
        VRElement vre = getVRE(aVR);
        return (vre!=null ? vre.Description() : String.format("Requested VR %s not found in Dictionary.",aVR));
    }

    public static int getSize(String aVR){
        VRElement vre = getVRE(aVR);
        // A VR that is not found gives -1, which is distinct from the size 0 that short dictionary
        // lines get.
        return (vre!=null ? vre.DataSize() : -1);
    }
    
    public static Multiplicity.MULTIPLICITY getMultiplicity(String aVR){
        VRElement vre = getVRE(aVR);
        return (vre!=null ? vre.multiplicity() : Multiplicity.MULTIPLICITY.Undefined);
    }
    
}
