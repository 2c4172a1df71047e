/*
 * Builds, on first use, a process-wide map from family name to TissueClassFamily by loading every
 * .tissue file in the resources folder under this package, whether the classes sit in a directory
 * or inside a jar. Each public getter triggers the load while the shared map is still null, then
 * reads from it; the map is not reloaded afterwards. Keys come from each file's FAMILY line, so
 * files declaring the same name overwrite one another and the last one processed is kept.
 */
package velvorio.Quantification.TissueClassification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TissueClassMgr implements TissueClassificationInterface {
    static private HashMap<String, TissueClassFamily> myTissueClasses;

    /**
     * Runs on the first call to any of the getters.
     */
    static private void loadTissueClasses()  {
        try {
            // Assigned before anything can fail, so after an error the map stays non-null but
            // partly filled and the getters do not retry the load.
            myTissueClasses = new HashMap<>();
            // Turns the package name into a classpath folder:
            // velvorio.Quantification.TissueClassification becomes
            // velvorio/Quantification/TissueClassification/resources/.
            String resource = TissueClassMgr.class.getPackage().getName().replaceAll("\\.", "/")
                    .concat("/resources/");
            URL dirURL = TissueClassMgr.class.getClassLoader().getResource(resource);
            if ("file".equalsIgnoreCase(dirURL.getProtocol())) {
                File dirList = new File(dirURL.toURI());
                processFileEntries(resource, dirList.list());
            } else if ("jar".equalsIgnoreCase(dirURL.getProtocol())){
                // A jar URL path has the form file:<jar path>!<entry path>; characters from index
                // 5 up to the '!' are the jar's path, still URL-encoded, hence the decode.
                String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!"));
                JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
                Enumeration<JarEntry> entries = jar.entries();
                // create a sorted list
                TreeSet<String> ts = new TreeSet<>();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith(resource)) {
                        // This prefix test also admits the folder entry itself and files in
                        // subfolders; processJarEntries filters those out.
                        ts.add(entry);
                    }
                }
                // Only entry names are taken from the jar here; contents are opened later through
                // the class's resource lookup.
                jar.close();
                processJarEntries(resource, ts);
            }            
        } catch (IOException | URISyntaxException ex){
            Logger.getLogger(TissueClassMgr.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    static private void processFileEntries(String resource, String[] entries){
        // Entries from File.list are bare file names, so each is joined to the resource folder to
        // form its resource path.
        for (String entry : entries) {
            if (entry.endsWith(".tissue")) {
                //gets the resource stream
                InputStream is = ClassLoader.getSystemResourceAsStream(resource.concat(entry));
                if (is != null) {
                    TissueClassFamily tcf = new TissueClassFamily(is);
                    //gets the tissueClassFamily name
                    myTissueClasses.put(tcf.getFamilyName(), tcf);
                }
            }
        }        
    }
    
    static private void processJarEntries(final String resource, TreeSet<String> entries){
        // Entries arrive sorted by name from the TreeSet, so when family names repeat, the
        // alphabetically last file wins.
        entries.forEach((entry) -> {
            //extract resource name
            String path = entry.substring(resource.length());
            
            //only entries directly inside the resource folder
            int separator = path.lastIndexOf("/");
            // The folder entry itself leaves an empty path, which fails the suffix test.
            if (separator < 0 && path.endsWith(".tissue")) {
                // The leading slash makes Class.getResource resolve from the classpath root
                // instead of from this package.
                String resourcePath = "/".concat(resource).concat(path);
                InputStream is;
                try {
                    is = TissueClassMgr.class.getResource(resourcePath).openStream();
                    if (is != null){
                        TissueClassFamily tcf = new TissueClassFamily(is);
                        //gets the tissueClassFamily name
                        myTissueClasses.put(tcf.getFamilyName(), tcf);
                    } else {
                        Logger.getLogger(TissueClassMgr.class.getName()).log(Level.WARNING, String.format("Error opening Resource in root: %s", resourcePath));
                    }
                } catch (IOException ex) {
                    Logger.getLogger(TissueClassMgr.class.getName()).log(Level.SEVERE, null, ex);
                }

            }            
        });        
    }
    
    static public TissueClassFamily getDefaultTissueClassFamily(){
        if (myTissueClasses == null)
            loadTissueClasses();
        for (Map.Entry<String, TissueClassFamily> entry : myTissueClasses.entrySet()){
            if (entry.getKey().equalsIgnoreCase(DEFAULT_FAMILY))
                return entry.getValue();
        }        
        return null;
    }
    
    static public String[] getTissueClassFamilyNames(){
        if (myTissueClasses == null)
            loadTissueClasses();
        // Names come out in HashMap iteration order, which is unspecified but matches
        // getTissueClassFamilies and the index used by getTissueClassFamily(int) while the map is
        // unchanged.
        String[] listOfFamilies = new String[myTissueClasses.size()];
        int i=0;
        for (Map.Entry<String, TissueClassFamily> entry : myTissueClasses.entrySet()){
            listOfFamilies[i++] = entry.getKey();
        }
        return listOfFamilies;
    }
    
    static public List<TissueClassFamily> getTissueClassFamilies(){
        if (myTissueClasses == null)
            loadTissueClasses();
        List<TissueClassFamily> families = new ArrayList<>();
        myTissueClasses.entrySet().forEach((entry) -> {
            families.add(entry.getValue());
        });
        return families;
    }
    
    static public TissueClassFamily getTissueClassFamily(int index){
        if (myTissueClasses == null)
            loadTissueClasses();
        // Walks the map in iteration order; a negative index, or one at or past the map size,
        // returns null.
        int i=0;
        for (Map.Entry<String, TissueClassFamily> entry : myTissueClasses.entrySet()){
            if (index == i){
                return entry.getValue();
            } else
                i++;
        }
        return null;
    }
    
    static public TissueClassFamily getTissueClassFamily(String familyName){
        if (myTissueClasses == null)
            loadTissueClasses();
        for (Map.Entry<String, TissueClassFamily> entry : myTissueClasses.entrySet()){
            if (entry.getKey().equalsIgnoreCase(familyName))
                return entry.getValue();
        }
        return null;
    }
    
}
