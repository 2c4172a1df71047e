package brivaNex;

import brivaNex.geom.coords3D;
import brivaNex.geom.extents3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Extension of the ArrayList&lt;VOIObject&gt; class for holding
 * volume of interest objects. See the VOIObject class for more info on
 * statistics calculated.
 *
 * @see VOIObject
 * 
 */
public class VOIObjVector extends ArrayList<VOIObject> implements ErosionInterface{
    
    /**
     * Logger for VOI object vector class.
     */
    private static final Logger LOGGER = Logger.getLogger(VOIObjVector.class.getName());
    
    /**
     * Shared by all instances and read by analyzeVOIs to choose the pooled or the serial path.
     */
    private static boolean multi_processing = true;
    
    public static boolean getMP(){
        return multi_processing;
    }
    
    public static synchronized boolean setMP(boolean status){
        // Returns the newly assigned value.
        return multi_processing = status;
    }
    
    /**
     * Shared by all instances and read only when a table is created. Tables built earlier keep
     * their columns.
     */
    private static boolean textureEnabled = true;
    
    public static void EnableTexture(boolean status){
        textureEnabled = status;
    }
    
    /**
     * Assembles the selected objects of this VOI object vector into a 3D array.
     * @param z number of slices
     * @param y number of rows
     * @param x number of columns 
     * @return 3D array of double values
     */
    public double[][][] assembleVolume(int z, int y, int x){
        // Selected objects are inserted in list order into one array, and the reference is
        // replaced by each insert's return value.
        double[][][] vol = MatrixOps.createDoubles(z,y,x);
        for(VOIObject vObj: this){
            if(vObj.getUseInAssembly())
                vol = vObj.insertVOI(vol);
        }
        return vol;
    }
    
    /**
     * Assembles the selected objects of this VOI object vector into a boolean
     * mask array for use in displays.
     * @param z number of slices
     * @param y number of rows
     * @param x number of columns 
     * @return 3D array of boolean values
     */
    public boolean[][][] assembleMask(int z, int y, int x){
        // Starts all false, so it stays all false when no object is selected.
        boolean[][][] target = new boolean[z][y][x];
        for(VOIObject vObj: this){
            if(vObj.getUseInAssembly())
                target = vObj.insertMask(target);
        }
        return target;
    }
    
    /**
     * Assembles the contours of the selected objects of this VOI object vector
     * into a boolean array for use in displays.
     * @param z number of slices
     * @param y number of rows
     * @param x number of columns 
     * @return 3D array of boolean values
     */
    public boolean[][][] assembleContours(int z, int y, int x){
        boolean[][][] target = new boolean[z][y][x];
        for(VOIObject vObj: this){
            if(vObj.getUseInAssembly())
                target = vObj.insertContour(target);
        }
        return target;
    }
    
    public int getNumSelectedObjects(){
        int counter = 0;
        // Counts selected objects. The result is 0 for an empty vector.
        counter = this.stream()
                .filter((VOIObject vObj) -> vObj.getUseInAssembly())
                .map(_item -> 1)
                .reduce(counter, Integer::sum);
        return counter;
    }
    
    /**
     * Generates a mapped key-value dictionary by VOI class for getting the VOI
     * object vector objects whose class (and number) is specified by the key.
     * @return special TreeMap of all possible VOI classes
     */
    public TreeMap<String, VOIObjVector> getVOIObjClassDictionary(){
        return new VOIObjClassDictionary(this).getVOIClassDictionary();
    }
    
    /**
     * Used for generating an object tree for displaying in a JTree object
     * for information on the number of objects and the statistics contained
     * in VOI objects.
     * 
     * @param topNodeName top-most node name to be displayed in the JTree object
     * @return Object tree for use in GUI display
     */
    public TreeNode getTreeNode(String topNodeName){
        DefaultMutableTreeNode tree = new DefaultMutableTreeNode(topNodeName);
        int idx = 0;
        for (VOIObject vObj: this){
            // Node numbers are 1-based, the same as the "#0001" labels in the table.
            idx+=1;
            tree.add(vObj.getAsTreeNode(idx));
        }
        return tree;
    }
    
    /**
     * Used to get an empty selection table before the volume file is loaded and
     * the VOI objects extracted from the selected input volume-of-interest file.
     * 
     * @see VOIObjTable
     * 
     * @return Empty table model for use in GUI display
     */
    public static AbstractTableModel getEmptyTable(){
        // A null vector makes VOIObjTable produce four blank rows. The zero dimensions are never
        // used because no volume is computed.
        return new VOIObjTable(null, "Detector", 0.0, 0.0, 0.0,
                textureEnabled);
    }
    
    /**
     * Used to get a table model whose data generated from the contents of this
     * class including statistics (MAX, MEAN, COUNT, CV, TLG), volume per cell
     * (volume in cc based on height, width and depth) and, if enabled, texture
     * parameters (ASM, IDM, energy, entropy).
     * See the VOIObjTable class for more information.
     * 
     * @see VOIObjTable
     * 
     * @param theDetector detector name used for the detector value column
     * @param x dimension along x-axis in millimeters.
     * @param y dimension along y-axis in millimeters.
     * @param z dimension along z-axis in millimeters.
     * @return Populated table model for use in GUI display
     */
    public AbstractTableModel getTable(String theDetector, double x, double y, double z){
        // x, y and z are in millimeters. The table shows Count times x*y*z/1000 as cc.
        return new VOIObjTable(this, theDetector, x, y, z,
                textureEnabled);
    }
    
    /**
     * Method for getting specific VOI object by the hash-tag in the title of 
     * the object.
     * 
     * @param id string of the object title ("#0001" - "#9999")
     * @return selected VOI object
     */
    public VOIObject getVOIObject(String id){
        // For example, " #0012 " is trimmed, the first character is dropped, "12" is parsed, and
        // index 11 is returned. A non-numeric remainder throws NumberFormatException, and an index
        // outside the list throws IndexOutOfBoundsException.
        return get( Integer.parseInt(id.trim().substring(1)) - 1 );
    }
    
    /**
     * Method for getting Total Lesion Glycolysis (TLG) for all VOI objects in
     * the VOI object vector which have been selected for use in assembly by the
     * correctly filled out method getUseInAssembly() method of an individual
     * VOI object in this assembled object arraylist.
     * 
     * @param cell_volume per cell volume in cubic centimeters
     * @return TLG of all selected objects
     */
    public double getTLG(double cell_volume){        
        // Sums each selected object's own TLG. The result is 0.0 when nothing is selected.
        double tlg = 0.0;
        tlg = this.stream()
                .filter((VOIObject vObj) -> vObj.getUseInAssembly())
                .map(vObj -> vObj.getTLG())
                .reduce(tlg, (accumulator, _item) -> accumulator + _item);
        return tlg;
    }
    
    /**
     * Method for getting the composite VOI count for all VOI objects in
     * the VOI objects vector which have been selected for use in assembly by
     * the correctly filled out method getUseInAssembly() method of an 
     * individual VOI object in this assembled object arraylist.
     * 
     * @return Total number of voxels in all selected, assembled objects
     */
    public int getTotalVoxels(){        
        int count = 0;
        // Sums the voxel counts of selected objects only, as an int.
        count = this.stream()
                .filter((VOIObject vObj) -> vObj.getUseInAssembly())
                .map(vObj -> vObj.getCount())
                .reduce(count, Integer::sum);
        return count;
    }
    
    /**
     * Method for getting all the VOI objects in this VOI object vector
     * which are able to be be used in an assembled volume. (i.e., setUseInAssembly
     * field of the individual VOI objects in this vector have been selected as 
     * TRUE)
     * 
     * @return a new VOI object vector composed of only those objects which are 
     * selected for use.
     */
    public VOIObjVector getVectorToUse(){
        // The new vector holds the same object references. Changes made through it also affect the
        // objects in this vector.
        VOIObjVector voiObjVector = new VOIObjVector();
        this
                .stream()
                .filter((VOIObject vObj) -> vObj.getUseInAssembly())
                .forEachOrdered((VOIObject vObj) -> voiObjVector.add(vObj));
        return voiObjVector;
    }
    
    /**
     * Method used to regenerate texture data due to change in the texture
     * calculation parameters.
     * 
     * @see TextureSettings
     * 
     * @param nGLCM GLCM data for texture calculation
     * @param texture texture calculation parameter settings
     */
    public void reanalyzeVOIs(short[][][] nGLCM, TextureSettings texture){
        // Every object gets the same GLCM and settings before any of them is re-analyzed.
        this.forEach(vObj -> vObj.setTextureSettings(nGLCM, texture));
        analyzeVOIs();
    }
    
    /**
     * Analyzes all VOI objects, multi-threaded or serially depending on the
     * multi-processing setting.
     *
     * @see VOIObject
     * 
     */
    public void analyzeVOIs(){
        if(!multi_processing)
            analyzeVOIs_SP();
        else analyzeVOIs_MP();
    }
    
    /**
     * Multi-threaded analysis version.
     *
     * @see VOIObject
     * 
     */
    private void analyzeVOIs_MP(){
        
        long timer = System.nanoTime();
        
        // The pool is sized from the object count, and each object is analyzed as its own task.
        ExecutorService exec = ThreadManager.getPreferredThreadPool(this.size());
        this.stream()
                .map(vObj -> vObj)
                .forEachOrdered(theObj -> exec.execute(() -> theObj.analyze()));
        // shutdown lets queued tasks finish. The loop then spins on the calling thread until all
        // of them have finished, so the method returns only after every object is analyzed.
        exec.shutdown();
        while (!exec.isTerminated()){}
        
        // Elapsed nanoseconds divided by 1e9. For example, 2,500,000,000 ns is logged as 2.50000
        // seconds.
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", 
                (double)(System.nanoTime() - timer) / 1.0E9));
    }
    
    /**
     * Serial analysis version.
     *
     * @see VOIObject
     * 
     */
    private void analyzeVOIs_SP(){
        long timer = System.nanoTime();
        this.forEach(vObj -> vObj.analyze());
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", 
                (double)(System.nanoTime() - timer) / 1.0E9));
    }
    
    /**
     * Private method for actually getting the object with the maximum detector
     * value from the provided VOI object vector.
     * 
     * @param disease VOI object vector to search
     * @return VOI object that has been identified as having the maximum 
     * detector value, or null if the vector is empty
     */
    private VOIObject getMaxDetectorObject(VOIObjVector disease){
        // An empty vector yields null.
        if (disease.size() > 0){
            VOIObject detectorObject = disease.get(0);
            LOGGER.log(Level.INFO, String.format("First DetectorObject: %.2f", detectorObject.getDetectorValue()));
            for (VOIObject vObj: disease){
                LOGGER.log(Level.INFO, String.format("Next DetectorObject: %.2f", vObj.getDetectorValue()));
                // Strict comparison, so on ties the earliest object in list order wins.
                if(vObj.getDetectorValue() > detectorObject.getDetectorValue())
                    detectorObject = vObj;
            }
            LOGGER.log(Level.INFO, String.format("Return DetectorObject: %.2f", detectorObject.getDetectorValue()));
            return detectorObject;
        }
        return null;
    }
    
    /**
     * Method for getting the VOI object that has been identified as having the
     * maximum detector value for all VOI objects in this vector.
     * 
     * @return VOI object that has been identified as having the maximum 
     * detector value.
     */
    public VOIObject getMaxDetectorObject(){
        return getMaxDetectorObject(this);
    }
    
    /**
     * Method for getting the VOI object that has been identified as having the
     * maximum detector value only of objects which have been selected for use
     * in assembled volumes.
     * 
     * @return VOI object that has been identified as having the maximum 
     * detector value for inclusion in assembled volumes.
     */
    public VOIObject getMaxDetectorDiseaseObject(){
        // Searches only selected objects, and returns null when none are selected.
        return getMaxDetectorObject(getVectorToUse());
    }
    
    /**
     * Method for getting the VOI object that has been identified as having the
     * maximum actual SUV/intensity value (instead of whole lesion SUV metric) 
     * for a set of possible volume of interest objects whose membership is 
     * specified by a provided VOI object vector object.
     * 
     * @param disease VOI object vector to search
     * @return VOI object that has been identified as having the maximum 
     * SUV/intensity value for a given VOI object vector.
     */
    public VOIObject getMaxSUVObject(VOIObjVector disease){
        // The vector must not be empty. Ties keep the earlier object.
        VOIObject maxObject = disease.get(0);
        for(VOIObject vObj: disease)
            maxObject = vObj.getMax()> maxObject.getMax()?vObj:maxObject;
        return maxObject;
    }
    
    /**
     * Method for getting the VOI object that has been identified as having the
     * maximum actual SUV/intensity value (instead of whole lesion SUV metric) 
     * for the current set of possible volume of interest objects stored in
     * this instantiated VOIObjVector.
     * 
     * @return VOI object that has been identified as having the maximum 
     * SUV/intensity value for a given VOI object vector.
     */
    public VOIObject getMaxSUVObject(){
        return getMaxSUVObject(this);
    }
    
    
    /**
     * Method for getting the VOI object that has been identified as having the
     * maximum actual SUV/intensity value (instead of whole lesion SUV metric) 
     * of all detected disease objects (i.e., objects which were selected for 
     * assembly by the method setUseInAssembly().
     * 
     * @param disease not used; the selected objects of this vector are searched
     * @return Hottest VOI object with the maximum SUV/intensity value.
     */
    public VOIObject getMaxSUVDiseaseObject(VOIObjVector disease){
        // The argument is not read. At least one object of this vector must be selected, or get(0)
        // on the empty result throws.
        return getMaxSUVObject(getVectorToUse());
    }
    
    /**
     * Method for sorting the internal VOIObject array by the DetectorValue 
     * within them.
     *
     */
    public void sortByDetectorValue(){
        Collections.sort(this, new DetectorComparator());
    }
    
    /**
     * Merges the given objects into one new VOI, replaces them in this vector, and returns the new
     * object's index. With fewer than two objects nothing changes and -1 is returned.
     */
    public int consolidate(VOIObjVector objsToConsolidate, int z, int y, int x){
        if (objsToConsolidate.size() > 1){
            // assembleVolume draws only the selected members into the merged volume.
            double[][][] target = objsToConsolidate.assembleVolume(z, y, x);
            extents3D extents = MatrixOps.getExtents3D(target);
            // The upper-left corner of the occupied extent places the cropped volume back at its
            // original position.
            coords3D origin = extents.getUpperLeft();
            double[][][] voi = MatrixOps.crop(target);
            // This reorders the caller's vector. Its first element after sorting supplies
            // dimensions, source, GLCM, texture settings and detector parameters.
            objsToConsolidate.sortByDetectorValue();
            VOIObject vObj = objsToConsolidate.get(0);
            VOIObject cVOI = new VOIObject(voi, origin, 
                    vObj.getVDimensions(), vObj.getSource(),
                    vObj.getGLCM(), vObj.getTextureSettings());
            cVOI.setDetectorParams(vObj.getDetectorValue(), 
                    vObj.getDetectorSD(), vObj.getDetectorCount(),
                    vObj.getDetectorCoord());
            // Statistics are computed before the object enters this vector and the table.
            cVOI.analyze();
            this.removeAll(objsToConsolidate);
            this.add(cVOI);
            // The whole vector is re-sorted, so the returned index is after sorting and the
            // positions of other objects may shift.
            sortByDetectorValue();
            return this.indexOf(cVOI);
        }
        return -1;
    }

    @Override
    public boolean fullyDecomposed() {
        // Every object counts as one cluster. For example, 3 objects each reporting 1 gives 3 ==
        // 3, true, while one reporting 2 gives 4, false. An empty vector gives 0 == 0, true.
        int totalSubClusters = 0;
        totalSubClusters = this.stream()
                .map((vObj) -> vObj.getClusters())
                .reduce(totalSubClusters, Integer::sum);
        return totalSubClusters == this.size();
    }

}
