/*
 * Exports one patient's image volumes and a voxel class mask into folders under the export root,
 * as DICOM slices or NIfTI volumes. The constructor chooses the tissue class family and clones the
 * series picked as export target; that clone's slice list and locations set the grid, headers and
 * file count of every output. call() builds the class mask from the primary series' body mask plus
 * each ROI and resamples it to the target grid. It then writes the primary, secondary and tertiary
 * images as enabled, and the segmentations only if status is still true. The status field is
 * shared by every stage and read afterwards through getResult.
 */
package velvorio;

import Dicom.DicomImage;
import Dicom.DicomSeries;

import Lantedex.Nifti1DataTypes;
import Lantedex.Nifti1File;

import velvorio.Dialogs.ClassificationData;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.TissueClassification.TissueClass;
import velvorio.Quantification.TissueClassification.TissueClassFamily;
import velvorio.Quantification.TissueClassification.TissueClassMgr;

import brivaNex.MatrixOps;
import brivaNex.Resizer;

import java.io.File;
import java.nio.ByteOrder;
import java.util.TreeSet;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import lordeVia.FileSystem;

/**
 * Runs as a JavaFX Task, so call() does the work and updateProgress/updateMessage feed any bound
 * progress bar or label.
 */
class MLExporter extends Task<Object>  {
    
    private static final Logger LOGGER = Logger.getLogger(MLExporter.class.getName());
    
    private final DicomSeries primaryDS;
    private final DicomSeries secondaryDS;
    /**
     * Clone of the export target series; it is iterated for slices and supplies the target row,
     * column and slice locations for all resampling.
     */
    private final DicomSeries dsToFormat;
    private final ClassificationData classData;
    private final ROICollection ROIs;
    /**
     * Starts as the default family and is replaced by the first ROI's family when any ROI exists;
     * class names and values come from it.
     */
    private TissueClassFamily tcf;
    /**
     * Boxed flag that each write overwrites; getResult unboxes it.
     */
    private Boolean status;
    /**
     * Progress message pattern; "Primary" with 25.0 gives "Primary:  25%", as %3.0f pads the
     * number to three characters.
     */
    private final String reportFmt = "%s: %3.0f%%";
    
    public MLExporter (
            DicomSeries _primaryDS,
            DicomSeries _secondaryDS,
            ROICollection _ROIs, 
            ClassificationData _cd) {
        
        primaryDS = _primaryDS;
        secondaryDS = _secondaryDS;
        ROIs = _ROIs;
        
        /**
         * Get the tissue classification family
         */
        tcf = TissueClassMgr.getDefaultTissueClassFamily();
        // Only the first ROI is consulted, so the family of any later ROI is not checked.
        if (ROIs.size() > 0) tcf = ROIs.get(0).getTissueClassFamily();
        
        classData = _cd;
        
        // With a SECONDARY target the secondary series must be non-null, since clone is called on
        // it here.
        if (_cd.getExportTarget().equals(ClassificationData.EXPORT_TARGET.SECONDARY)) {
            dsToFormat = (DicomSeries) secondaryDS.clone();
        } else {
            dsToFormat = (DicomSeries) primaryDS.clone();
        }
        
        // Stays false until a write reports success, so getResult gives false before call() has
        // run.
        status = false;
        
    }
    
    /**
     * Meaningful only after call() has finished; until then it gives the constructor's false.
     */
    public boolean getResult(){
        return status;
    }
        
    /**
     * Builds the class mask, writes each enabled export, then the segmentations, and returns the
     * final status, which also becomes the Task's value.
     */
    @Override
    protected Object call() throws Exception {
        
        /**
         * Get the ROI classification mask for the body
         */
        TissueClass tcBackground = tcf.getTissueClass("Background");
        TissueClass tcNominal = tcf.getTissueClass("Nominal");
        // Voxels below the threshold get the Background code and the rest the Nominal code; the
        // class family must define both names.
        byte [][][] bodyMask = primaryDS.getBodyMask(
                tcBackground.getValueAsByte(),  // What intensity to use for the background
                tcNominal.getValueAsByte(),     // What intensity value to use for the body
                classData.getThresholdAsDouble().floatValue());
        // A separate array is filled so that the ROI passes work on classMask, not on the array
        // getBodyMask returned; the mask must have at least one slice and row.
        byte [][][] classMask = new byte[bodyMask.length][bodyMask[0].length][bodyMask[0][0].length];
        for (int z=0; z<bodyMask.length;z++) {
            for (int y=0;y<bodyMask[0].length;y++)
                System.arraycopy(bodyMask[z][y], 0, classMask[z][y], 0, bodyMask[0][0].length);
        }
        /**
         * Add all of the ROIs to the mask
         */
        for (ROIObject roi : ROIs) {
            // Each ROI receives the mask produced by the ROIs before it, so later ROIs are applied
            // over earlier ones.
            classMask = roi.getTissueClassMaskPrimary(classMask);
        }
        
        /**
         * The total number of items to assemble and write
         */
        int iterations = dsToFormat.Slices();
        iterations += dsToFormat.Slices();  // Segmentation Images
        if (classData.getExportSecondary() && secondaryDS != null) iterations += dsToFormat.Slices();
        if (classData.getExportTertiary()) iterations += dsToFormat.Slices();
        // Progress is reported once every chunk items; 120 items give chunk 7, while fewer than 16
        // give 0, so chunk becomes the total and progress is reported once at the end.
        int chunk = iterations / 16 ;
        if (chunk == 0) chunk = iterations;
        
        updateProgress(0L, (long) iterations);
        updateMessage("initializing");
        
        /**
         * Create export directories
         */
        String strMRN = primaryDS.PatientMRN();
        // Outputs go to root/MRN/, with one subfolder per stage such as PRIMARY.
        String pathToExportImages = classData
                .getExportRoot()
                .concat(File.separator)
                .concat(strMRN);
        String imagePath = pathToExportImages
                .concat(File.separator)
                .concat("PRIMARY")
                .concat(File.separator);
        FileSystem.CheckDirectories(imagePath);
        
        int numProcessed = 0;
        
        /**
         * Target Location Data
         */
        double tarSliceLocations [] = dsToFormat.SliceLocations();
        double tarRowLocations [] = dsToFormat.RowLocations();
        double tarColumnLocations [] = dsToFormat.ColumnLocations();
        
        /**
         * Classification Location Data
         */
        double clsSliceLocations [] = primaryDS.SliceLocations();
        double clsRowLocations [] = primaryDS.RowLocations();
        double clsColumnLocations [] = primaryDS.ColumnLocations();
        
        if (primaryDS != dsToFormat) {
            // Nearest neighbour keeps class codes as whole values taken from the source voxels
            // instead of blends of neighbouring codes.
            classMask = Resizer.resizeVolume(
                    classMask,
                    clsRowLocations,
                    clsColumnLocations,
                    clsSliceLocations,
                    tarRowLocations,
                    tarColumnLocations,
                    tarSliceLocations,
                    Resizer.INTERPOLATOR.NearestNeighbor);
        }
        
        if (classData.getExportPrimary()) {
            
            String primaryUnits = primaryDS.Units();
            // PET is recognised by the DICOM modality code PT; only PET images are scaled through
            // transform and a computed slope.
            boolean isPET = primaryDS.Modality().equalsIgnoreCase("PT");
            if (isPET) {
                // Any requested unit other than BQML, in any letter case, is written as GML.
                primaryUnits = classData.getPrimaryUnits().equalsIgnoreCase("BQML") ? 
                        "BQML" : "GML";
            }
            
            double srcSliceLocations [] = primaryDS.SliceLocations();
            double srcRowLocations [] = primaryDS.RowLocations();
            double srcColumnLocations [] = primaryDS.ColumnLocations();
            
            /**
             * Generate/fetch the normalized data
             */
            float [][][] nrmData = primaryDS.NormalizedImageData()[0];
            float [][][] newData;
            
            if (primaryDS == dsToFormat) {
                newData = nrmData;
            } else {
                newData = Resizer.resizeVolume(
                        nrmData,
                        srcRowLocations,
                        srcColumnLocations,
                        srcSliceLocations,
                        tarRowLocations,
                        tarColumnLocations,
                        tarSliceLocations,
                        Resizer.INTERPOLATOR.Linear);
            }
            
            // Defaults leave non-PET values unscaled: each voxel is multiplied by 1 and stored
            // with slope 1 and intercept 0.
            float transform = 1.F;
            double rescaleSlope = 1.d;
            double rescaleIntercept = 0.d;
           
            if (isPET) {
                 
                // The factor of 100 is applied on top of the series' unit transform before the
                // values are stored as shorts.
                transform = primaryDS.getImageUnitsTransform() * 100.F;
                
                /**
                 * max is what will be mapped to 32000.
                 */
            }
            
            // Taken after resampling, so the slope fits the values actually written.
            float max = MatrixOps.getMax(newData);
            // For PET the slope maps the largest transformed value to 32000, just under the short
            // limit of 32767. For example, max 4.0 and transform 250 give slope 0.03125, so 4.0 is
            // stored as 4.0*250/0.03125 = 32000.
            if (isPET) rescaleSlope = (max * transform) / 32000.F;
            
            // imageIdx counts slices in the set's iteration order and is used as the z index into
            // newData and classMask, so that order must match the volume's slice order.
            TreeSet<DicomImage> src = dsToFormat.getImageList(0);
             if (classData.getExportFormat().equals(ClassificationData.EXPORT_FORMAT.DICOM)) {
                
                int imageIdx = 0;
                // One buffer is reused for every slice; it is sized from newData, so every image
                // must have the same rows and columns.
                short[] imgData = new short[newData[0].length * newData[0][0].length];
                for (DicomImage di : src) {
                    
                    if (isCancelled()) {
                        status = false;
                        break;
                    }
                    
                    // Slice numbers are zero-padded to three digits, so slice 7 becomes
                    // MRN_007.dcm.
                    String filename = imagePath.trim().concat(String.format("%s_%03d.dcm", strMRN, imageIdx));
                    
                    for (int r = 0; r < newData[0].length; r++) {
                        for (int c = 0; c < newData[0][0].length; c++) {
                            // For non-PET data the value is only cast below, so 12.7 is stored as
                            // 12.
                            double voxel = newData[imageIdx][r][c] * transform;
                            if (isPET) voxel = voxel / rescaleSlope;
                            
                            /**
                             * Background voxels are set to zero
                             */
                            if (classMask[imageIdx][r][c] == tcBackground.getValue().intValue()) {
                                voxel = 0.d;
                            }
                            // The narrowing cast drops the fraction; values are laid out row by
                            // row, so row 2, column 5 of a 256-column slice lands at index 517.
                            imgData[r * newData[0][0].length + c] = (short) voxel;
                        }
                    }
                    
                    String modalityToUse = "RAW";
                    // status stays false for the rest of this export once a slice fails to write.
                    status = di.exportAsPart10File(
                            filename, 
                            null, 
                            null,
                            null, 
                            primaryUnits, 
                            modalityToUse, 
                            rescaleSlope, 
                            rescaleIntercept, 
                            imgData) && (imageIdx == 0 || status);

                    numProcessed++;
                    imageIdx++;
                    
                    // chunk is at least 1 unless there are no slices at all, so this guards the
                    // modulo against zero.
                    if (chunk > 0) {
                        if (numProcessed % chunk == 0) {
                            updateProgress(numProcessed, iterations);
                            updateMessage(String.format(reportFmt,
                                    "Primary",
                                    numProcessed * 100.d / iterations));
                        }
                    }

                }

                
            }
             else {
                 // NIfTI writes the whole resampled volume to one file, with voxel sizes from the
                 // first target image; progress is not updated on this path.
                 String filename = imagePath.trim().concat(String.format("%s.nii.gz", strMRN));
                  
                 float dimX = src.first().PixelSize('X').floatValue();
                 float dimY = src.first().PixelSize('Y').floatValue();
                 float dimZ = src.first().PixelSize('Z').floatValue();

                 Nifti1File nFile = new Nifti1File(
                         newData, 
                         dimX, 
                         dimY, 
                         dimZ, 
                         Nifti1DataTypes.DATA_UNITS.NU_MM, 
                         ByteOrder.LITTLE_ENDIAN);
                 status = nFile.exportNifti1File(new File(filename));
             }
        }
        
        // Requires both the flag and a non-null secondary series; the output goes to the SECONDARY
        // folder.
        if (classData.getExportSecondary() && secondaryDS != null) {
            
            imagePath = pathToExportImages
                    .concat(File.separator)
                    .concat("SECONDARY")
                    .concat(File.separator);
            FileSystem.CheckDirectories(imagePath);
            
            String secondaryUnits = secondaryDS.Units();
            boolean isPET = secondaryDS.Modality().equalsIgnoreCase("PT");
            
            float transform = 1.F;
            if (isPET) {
                transform = secondaryDS.getImageUnitsTransform() * 100.F;
            }
            
            double rescaleSlope = 1.d;
            double rescaleIntercept = 0.d;
            
            // Resampled with linear interpolation onto the target grid unless the series is itself
            // the target.
            float [][][] nrmData = secondaryDS.NormalizedImageData()[0];
            double srcSliceLocations [] = secondaryDS.SliceLocations();
            double srcRowLocations [] = secondaryDS.RowLocations();
            double srcColumnLocations [] = secondaryDS.ColumnLocations();
            
            float [][][] newData;
            
           if (secondaryDS == dsToFormat) {
               newData = nrmData;
           } else {
               newData = Resizer.resizeVolume(
                       nrmData, 
                       srcRowLocations, 
                       srcColumnLocations, 
                       srcSliceLocations, 
                       tarRowLocations, 
                       tarColumnLocations, 
                       tarSliceLocations, 
                       Resizer.INTERPOLATOR.Linear);
           }
   
           int imageIdx = 0;
           TreeSet<DicomImage> src = dsToFormat.getImageList(0);
        if (classData.getExportFormat().equals(ClassificationData.EXPORT_FORMAT.DICOM)) {
            for (DicomImage di : src) {
                if (isCancelled()) {
                        status = false;
                        break;
                    }
                if (!isPET) {
                    // Non-PET slices reuse the slope and intercept of the secondary series' first
                    // slice. PET keeps slope 1 and intercept 0, so it stores value times
                    // transform.
                    rescaleSlope = secondaryDS.RescaleSlope(0, 0).floatValue();
                    rescaleIntercept = secondaryDS.RescaleIntercept(0, 0).floatValue();
                }
                String filename = imagePath.trim().concat(String.format("%s_%03d.dcm", strMRN, imageIdx));
                
                // Each buffer is sized from the image's own rows and columns, which must match
                // newData and classMask for that slice.
                short[] imgData = new short[di.Rows() * di.Columns()];
                for (int r = 0; r < di.Rows(); r++) {
                    for (int c = 0; c < di.Columns(); c++) {
                        // Non-PET values are scaled by the stored slope and intercept, while PET
                        // values are multiplied by transform.
                        double voxeld = newData[imageIdx][r][c] * transform;
                        // For example, value 150 with slope 2 and intercept 10 is stored as
                        // (150 - 10)/2 = 70.
                        voxeld = (voxeld - rescaleIntercept) / rescaleSlope;
                        /**
                         * Background voxels are set to zero
                         */
                        if (classMask[imageIdx][r][c] == tcBackground.getValue().intValue()) {
                            voxeld = 0.d;
                        }
                        imgData[r * di.Columns() + c] = (short) voxeld;
                    }
                }
                
                numProcessed++;
                
                String modalityToUse = "RAW";
                status = di.exportAsPart10File(
                        filename, 
                        null, 
                        null,
                        null, 
                        secondaryUnits, 
                        modalityToUse, 
                        rescaleSlope, 
                        rescaleIntercept, 
                        imgData) && (imageIdx == 0 || status);

                imageIdx++;
                
                if (chunk > 0) {
                    if (numProcessed % chunk == 0) {
                        updateProgress(numProcessed, iterations);
                        updateMessage(String.format(reportFmt,
                                "Secondary",
                                numProcessed * 100.d / iterations));
                    }
                }
            }
        } else {
            String filename = imagePath.trim().concat(String.format("%s.nii.gz", strMRN));
                  
            float dimX = src.first().PixelSize('X').floatValue();
            float dimY = src.first().PixelSize('Y').floatValue();
            float dimZ = src.first().PixelSize('Z').floatValue();

            Nifti1File nFile = new Nifti1File(
                    newData, 
                    dimX, 
                    dimY, 
                    dimZ, 
                    Nifti1DataTypes.DATA_UNITS.NU_MM, 
                    ByteOrder.LITTLE_ENDIAN);
            status = nFile.exportNifti1File(new File(filename));
        }
    }
        
        // The tertiary stage exports the primary series' filtered volume rescaled to the 0 to 100
        // range, into the TERTIARY folder.
        if (classData.getExportTertiary()) {
            
            imagePath = pathToExportImages
                    .concat(File.separator)
                    .concat("TERTIARY")
                    .concat(File.separator);
            FileSystem.CheckDirectories(imagePath);
            
            float [][][] tertiaryData = primaryDS.FilteredImage()[0];
            float nrmMinMax[] = MatrixOps.getMinMax(tertiaryData);
            // Min and max come from the volume before resampling; with min 2 and max 12 the range
            // is 10, and a voxel of 7 becomes 50.
            float tertiaryRange = nrmMinMax[1] - nrmMinMax[0];
            
            String tertiaryUnits = classData.getTertiaryUnits().toUpperCase();
            double srcSliceLocations [] = primaryDS.SliceLocations();
            double srcRowLocations [] = primaryDS.RowLocations();
            double srcColumnLocations [] = primaryDS.ColumnLocations();
            
            float [][][] nrmData = primaryDS.FilteredImage()[0];
            float [][][] newData;
            
            if (primaryDS == dsToFormat) {
                newData = nrmData;
            } else {
                newData = Resizer.resizeVolume(
                        nrmData, 
                        srcRowLocations, 
                        srcColumnLocations, 
                        srcSliceLocations, 
                        tarRowLocations, 
                        tarColumnLocations, 
                        tarSliceLocations, 
                        Resizer.INTERPOLATOR.Linear);
            }
            int imageIdx = 0;
            TreeSet<DicomImage> src = dsToFormat.getImageList(0);
            
        if (classData.getExportFormat().equals(ClassificationData.EXPORT_FORMAT.DICOM)) {
            for (DicomImage di : src) {
                
                if (isCancelled()) {
                        status = false;
                        break;
                    }
                
                String filename = imagePath.trim().concat(String.format("%s_%03d.dcm", strMRN, imageIdx));
                
                short[] imgData = new short[di.Rows() * di.Columns()];
                for (int r = 0; r < di.Rows(); r++) {
                    for (int c = 0; c < di.Columns(); c++) {
                        float voxelf = newData[imageIdx][r][c];
                        // If every value is equal the range is 0, and the 0/0 division gives NaN,
                        // which the int cast turns into 0.
                        voxelf = ((voxelf - nrmMinMax[0]) / tertiaryRange);
                        int voxel = (int) (100.d * (double) voxelf);
                        /**
                         * Background voxels are set to zero
                         */
                        if (classMask[imageIdx][r][c] == tcBackground.getValue().intValue()) {
                            voxel = 0;
                        }
                        imgData[r * di.Columns() + c] = (short) voxel;
                    }
                }
                
                String modalityToUse = "RAW";
                // Slope 1 and intercept 0 mean the stored 0 to 100 values are read back unchanged.
                status = di.exportAsPart10File(
                        filename, 
                        null, 
                        null,
                        null, 
                        tertiaryUnits, 
                        modalityToUse, 
                        1.d, 
                        0.d, 
                        imgData) && (imageIdx == 0 || status);
                
                numProcessed++;
                imageIdx++;
                
                if (chunk > 0) {
                    if (numProcessed % chunk == 0) {
                        updateProgress(numProcessed, iterations);
                        updateMessage(String.format(reportFmt,
                                "Secondary",
                                numProcessed * 100.d / iterations));
                    }
                }
            } }else {
            String filename = imagePath.trim().concat(String.format("%s.nii.gz", strMRN));
                  
            float dimX = src.first().PixelSize('X').floatValue();
            float dimY = src.first().PixelSize('Y').floatValue();
            float dimZ = src.first().PixelSize('Z').floatValue();

            Nifti1File nFile = new Nifti1File(
                    newData, 
                    dimX, 
                    dimY, 
                    dimZ, 
                    Nifti1DataTypes.DATA_UNITS.NU_MM, 
                    ByteOrder.LITTLE_ENDIAN);
            status = nFile.exportNifti1File(new File(filename));
        }
    }

       
    // status starts false and holds the result of the last export that ran. Segmentations are
    // written only if some earlier export ran and all of its writes succeeded.
    if (status) {

        // Segmentations always go to the SEGMENTATIONS folder, in the same format as the image
        // exports.
        imagePath = pathToExportImages
                .concat(File.separator)
                .concat("SEGMENTATIONS")
                .concat(File.separator);
        FileSystem.CheckDirectories(imagePath);

        // Export classifications
        int imageIdx = 0;
        TreeSet<DicomImage> src = dsToFormat.getImageList(0);
        if (classData.getExportFormat().equals(ClassificationData.EXPORT_FORMAT.DICOM)) {
            for (DicomImage di : src) {

                // Unlike the other stages, cancelling here returns at once instead of breaking out
                // of the loop.
                if (isCancelled()) {
                    status = false;
                    return status;
                }

                String filename = imagePath.trim().concat(String.format("%s_%03d.dcm", strMRN, imageIdx));

                short[] imgData = new short[di.Rows() * di.Columns()];
                for (int r = 0; r < di.Rows(); r++) {
                    for (int c = 0; c < di.Columns(); c++) {
                        // Each byte class code widens to a short with its sign kept, so codes keep
                        // their byte values.
                        imgData[r * di.Columns() + c] = classMask[imageIdx][r][c];
                    }
                }

                String modalityToUse = "RAW";
                status = di.exportAsPart10File(
                        filename,
                        null,
                        "CLASSES",
                        null,
                        "UNK",
                        modalityToUse,
                        1.d,
                        0.d,
                        imgData) && (imageIdx == 0 || status);

                numProcessed++;
                imageIdx++;

                if (chunk > 0) {
                    if (numProcessed % chunk == 0) {
                        updateProgress(numProcessed, iterations);
                        updateMessage(String.format(reportFmt,
                                "Secondary",
                                numProcessed * 100.d / iterations));
                    }
                }
            }
        }
        else {
            // The NIfTI path writes the full label volume and then one binary mask per class; the
            // full write's result is not stored, so status comes from the per-class writes.
            String filename = imagePath.trim().concat(String.format("%s.nii.gz", strMRN));
            // A copy of classMask is made and handed to the Nifti1File writer.
            byte[][][] classifier = new byte[classMask.length][classMask[0].length][classMask[0][0].length];
            for (int z = 0; z < classifier.length; z++) {
                for (int y = 0; y < classifier[0].length; y++) {
                    for (int x = 0; x < classifier[0][0].length; x++) {
                        classifier[z][y][x] = classMask[z][y][x];
                    }
                }
            }

            float dimX = src.first().PixelSize('X').floatValue();
            float dimY = src.first().PixelSize('Y').floatValue();
            float dimZ = src.first().PixelSize('Z').floatValue();

            Nifti1File nFile = new Nifti1File(
                    classifier,
                    dimX,
                    dimY,
                    dimZ,
                    Nifti1DataTypes.DATA_UNITS.NU_MM,
                    ByteOrder.LITTLE_ENDIAN);
            nFile.exportNifti1File(new File(filename));

            // For each class with a positive code a 0/1 mask is built; a class with code 3 gives
            // MRN_Name.nii.gz with 1 wherever the label is 3.
            TissueClassFamily _tcf = tcf;
            for (String tcName:_tcf.getTissueClassNames()) {
                System.out.println(String.format("Evaluating for presence of: %s class", tcName));

                TissueClass tc = _tcf.getTissueClass(tcName);
                byte tcVal = tc.getValueAsByte();
                // Zero and negative byte codes are skipped, so classes coded 0, or above 127 where
                // a signed byte turns negative, get no mask file.
                if (tcVal > 0) {
                    boolean containsTissue = false;
                    byte[][][] data = new byte[classifier.length][classifier[0].length][classifier[0][0].length];
                    for (int z = 0; z < data.length; z++) {
                        for (int y = 0; y < data[0].length; y++) {
                            for (int x = 0; x < data[0][0].length; x++) {
                                if (classifier[z][y][x] == tcVal) {
                                    containsTissue = true;
                                    data[z][y][x] = 1;
                                }
                            }
                        }
                    }
                    // Only classes found in at least one voxel get a file, and each written file
                    // updates status.
                    if (containsTissue) {
                        filename = imagePath.trim().concat(String.format("%s_%s.nii.gz", strMRN, tcName));
                        nFile = new Nifti1File(
                                data,
                                dimX,
                                dimY,
                                dimZ,
                                Nifti1DataTypes.DATA_UNITS.NU_MM,
                                ByteOrder.LITTLE_ENDIAN);
                        status = nFile.exportNifti1File(new File(filename));
                    }
                }
            }
        }
    }
        // Also the Task's value; false if any export ran and failed or was cancelled, or if no
        // image export ran.
        return status;
    }

}
