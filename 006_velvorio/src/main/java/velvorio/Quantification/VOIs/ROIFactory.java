/*
 * Static helpers that list the region type names offered for creation and classify those names by
 * case-insensitive substring. They also merge a collection of regions into one contour region per
 * tissue class. consolidateROIs groups the input using the tissue class family of the first
 * region. consolidate then draws each group's sampling masks into a grid the size of the whole
 * volume, and crops that grid to its occupied extent to build the result.
 */
package velvorio.Quantification.VOIs;

import Dicom.DicomSeries;

import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.TissueClassification.TissueClass;
import velvorio.Quantification.TissueClassification.TissueClassFamily;

import brivaNex.MatrixOps;
import brivaNex.geom.coords3D;
import brivaNex.geom.extents3D;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

public final class ROIFactory {
    
    private final static Logger LOGGER = Logger.getLogger(ROIFactory.class.getName());
    
    /**
     * Builds a new list on each call, so a caller can change it without affecting later calls.
     */
    public static List<String> getAvailableROIs(){
        List<String> result = new ArrayList<>();
        result.add("Sphere-Solid");
        result.add("Cube-Solid");
        result.add("Sphere-Threshold");
        result.add("Cube-Threshold");
        result.add("Seed-Threshold");
        return result;
    }
    
    /**
     * Matching is a case-insensitive substring search, so both Sphere-Threshold and Seed-Threshold
     * count as threshold based.
     */
    public static boolean isThresholdBased(String aROI){
        return (aROI.toUpperCase().contains("THRESHOLD"));
    }
    
    /**
     * Any name without SEED counts as size constrained; of the listed names, only Seed-Threshold
     * does not.
     */
    public static boolean isSizeConstrained(String aROI){
        return (!(aROI.toUpperCase().contains("SEED")));
    }
    
    public static ROICollection consolidateROIs(ROICollection rois, DicomSeries primary, DicomSeries secondary){
        ROICollection roiCollection = new ROICollection();
        
        // For each tissue class...
        if (rois.size() > 0){
            // The first region's family supplies the class keys. A region whose class equals none
            // of that family's classes joins no group and is left out of the result. An empty
            // input returns an empty collection.
            ROIObject first = rois.get(0);
            TissueClassFamily tcf = first.getTissueClassFamily();
            Set<Integer> keys = tcf.keySet();
            keys.forEach((key) -> {
                TissueClass tc = tcf.get(key);
                ROICollection roisOfClass = new ROICollection();
                // Grouping uses TissueClass.equals, and forEachOrdered keeps the input order
                // within each group.
                rois.stream().filter((roi) -> (roi.getTissueClass().equals(tc))).forEachOrdered((roi) -> {
                    roisOfClass.add(roi);
                });
                // ...consolidate the ROIs of that class...
                if (roisOfClass.size() > 0){
                     ROIObject newROI = consolidate(roisOfClass);
                     if (newROI != null){
                         roiCollection.add(newROI);
                     }
                }                
            });
        }
        return roiCollection;
    }
    
    private static ROIObject consolidate(ROICollection rois){
        
        // Initialize variables
        ROIObject first = rois.get(0);
        DicomSeries primary = first.getPrimaryDS();
        // The grid spans the whole primary series and is indexed [slice][row][column], which
        // matches the [z][y][x] layout of the masks.
        boolean[][][] target = new boolean[primary.Slices()][primary.Rows()][primary.Columns()];
        TissueClass tc = first.getTissueClass();
        Color roiColor = first.getColor();
        // The name comes from the class description with -1 appended; for example, a class
        // described as Lesion gives Lesion-1.
        String roiName = String.format("%s-1", tc.getDescription());
        
        // Create composite VOI
        rois.forEach((roi) -> {
            // Each mask is placed at its VOI origin. A voxel that falls outside the volume is
            // skipped.
            coords3D origin = roi.getVOIOrigin();
                boolean[][][] mask = roi.getSamplingMask();
                int zOrigin = origin.getZ();
                int yOrigin = origin.getY();
                int xOrigin = origin.getX();
                for (int z = 0; z < mask.length; z++){
                    for (int y = 0; y < mask[0].length; y++){
                        for (int x = 0; x < mask[0][0].length; x++){
                            if (mask[z][y][x]
                                    && z + zOrigin >= 0 && z + zOrigin < target.length
                                    && y + yOrigin >= 0 && y + yOrigin < target[0].length
                                    && x + xOrigin >= 0 && x + xOrigin < target[0][0].length)
                                target[z + zOrigin][y + yOrigin][x + xOrigin] = true;
                        }
                    }
                }
        });
        
        // New ROI
        extents3D extents = MatrixOps.getExtents3D(target);
        // The grid is reduced to the extent of its true voxels, and the upper-left corner of that
        // extent becomes the new region's origin in volume coordinates.
        boolean[][][] voi = MatrixOps.crop(target, extents);
        Point3D origin = new Point3D(extents.getUpperLeft().getX(), 
                                     extents.getUpperLeft().getY(), 
                                     extents.getUpperLeft().getZ());
        // The result is a ContourROI numbered 1. Its secondary series, family, color and class are
        // all taken from the group's first region.
        ROIObject out = new ContourROI(primary, first.getSecondaryDS(), 
                                     first.getTissueClassFamily(), origin, 1, voi);
        
        // Set parameters
        out.setRoiName(roiName);
        out.setColor(roiColor);
        out.setTissueClass(tc);
        
        return out;
    }
}
