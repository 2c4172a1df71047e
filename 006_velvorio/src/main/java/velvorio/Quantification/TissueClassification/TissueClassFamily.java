/*
 * Reads a comma-separated class list from a stream into a map from label value to TissueClass, and
 * resolves free-text labels against it. A FAMILY line names the family and every other line not
 * starting with %% adds a class. Description lookups scan in ascending value order and ignore
 * case; getClosestMatch rewrites lymph-node style labels into a _LESION form and retries once
 * before returning the caller's default.
 */
package velvorio.Quantification.TissueClassification;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TissueClassFamily extends TreeMap<Integer, TissueClass> {
    private static final Logger LOGGER = Logger.getLogger(TissueClassFamily.class.getName());   
    /**
     * Stays null unless the stream has a FAMILY line; a later FAMILY line replaces an earlier one.
     */
    private String FamilyName;
    
    public TissueClassFamily(InputStream is){
        loadFromStream(is);
    }
    
    public TissueClassFamily(String filename) throws FileNotFoundException {
        this(new FileInputStream(filename));        
    }
    private void loadFromStream(InputStream is){
        
        InputStreamReader isr = new InputStreamReader(is);
        try (BufferedReader br = new BufferedReader(isr)){
            String tmp;
            while ((tmp = br.readLine()) != null){
                if (!tmp.startsWith("%%")){
                    // Each remaining line needs at least two comma-separated fields with an
                    // integer second field, otherwise an unchecked exception leaves the
                    // constructor.
                    String[] parsedString = tmp.split(",");   
                    if ("FAMILY".equalsIgnoreCase(parsedString[0])){
                        FamilyName = parsedString[1].trim();
                    } else {
                        // Only the value is trimmed, so a line 'Liver ,3' stores the description
                        // 'Liver ' with its trailing space, which a lookup of 'Liver' will not
                        // match.
                        TissueClass tc = new TissueClass(parsedString[0], Integer.parseInt(parsedString[1].trim()));
                        // A repeated value replaces the earlier class with that value.
                        put(tc.getValue(), tc);
                    }
                }
            }
        } catch (IOException ex) {
            // Classes read before the error are kept.
            LOGGER.log(Level.SEVERE, null, ex);
        }
              
    }
    
    public String getFamilyName() { return FamilyName;} 
    
    public List<String> getTissueClassNames(){
        List<String> names = new ArrayList<String>();
        entrySet().forEach((entry) -> {
            names.add(entry.getValue().getDescription());
        });
        return names;
    }
    
    /**
     * The index is the label value used as map key, not a position: getTissueClass(3) returns the
     * class whose value is 3, or null.
     */
    public TissueClass getTissueClass(int index){
        return get(index);
    }
    public TissueClass getTissueClass(String desc){
        for (Map.Entry<Integer, TissueClass> entry : this.entrySet())
            if (entry.getValue().getDescription().equalsIgnoreCase(desc)) {
                return entry.getValue();
            }
        return null;
    }
    
    /**
     * Matches on description alone and returns this family's own instance, so a class from another
     * family maps to the local value.
     */
    public TissueClass getMatchingClass(TissueClass _tc){
        for (Map.Entry<Integer, TissueClass> entry : entrySet())
            if (entry.getValue().getDescription().equalsIgnoreCase(_tc.getDescription())){
                return entry.getValue();
            }
        return null;
    }
    
    public TissueClass getMatchingClassSafe(String desc, TissueClass _default){
        return getMatchingClassSafe(getTissueClass(desc), _default);
    }
    
    public TissueClass getMatchingClassSafe(TissueClass _tc, TissueClass _default) {
        TissueClass newTC = null;
        if (_tc != null)
            newTC = getMatchingClass(_tc);
        return (newTC != null) ? newTC : _default;
    }
    
    public TissueClass getClosestMatch(String desc, TissueClass _default) {
        // desc must be non-null; it is upper-cased once so the suffix tests below see a single
        // case.
        String upDesc = desc.trim().toUpperCase();
        if (upDesc.trim().equalsIgnoreCase("NODE"))
            upDesc = "LESION";
        if (upDesc.trim().equalsIgnoreCase("NODE"))
            upDesc = "LESION";
        if (upDesc.trim().equalsIgnoreCase("LN"))
            upDesc = "LESION";
        if (upDesc.endsWith("_LN"))
            upDesc = upDesc.replace("_LN", "_LESION");
        if (upDesc.endsWith(" LN"))
            upDesc = upDesc.replace(" LN", "_LESION");
        if (upDesc.endsWith(" LESION"))
            upDesc = upDesc.replace(" LESION", "_LESION");
        // Labels not yet in lesion form keep only their last space- or underscore-separated word,
        // so 'RIGHT LUNG' becomes 'LUNG'.
        if (!upDesc.endsWith("_LESION")){
            if (upDesc.contains(" ")){
                String[] labels = upDesc.split(" ");
                upDesc = labels[labels.length-1];
            } else if (upDesc.contains("_")){
                String[] labels = upDesc.split("_");
                upDesc = labels[labels.length-1];            
            }
        }    
        for (Map.Entry<Integer, TissueClass> entry : entrySet())
            if (entry.getValue().getDescription().equalsIgnoreCase(upDesc))
                return entry.getValue();
        // If 'LUNG' is absent, a second pass tries 'LUNG_LESION'; that string already contains
        // _LESION, so the recursion stops there and returns the default if nothing matches.
        if (!upDesc.contains("_LESION")){
            upDesc = upDesc.concat("_LESION");
            return getClosestMatch(upDesc, _default);
        }
        return _default;                
    }
    
}
