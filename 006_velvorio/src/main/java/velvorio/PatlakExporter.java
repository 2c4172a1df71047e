/*
 * Exports the Patlak slope, intercept and correlation volumes of a DICOM series for its current
 * time point as three new DICOM series, on a background JavaFX task. The constructor takes the
 * three 3D volumes for that time point. call() then creates a fresh per-patient folder under the
 * export path. For each map in turn, it rescales the volume to 0–32000 and writes one Part 10 file
 * per source image into that map's own subfolder, reporting progress across all three passes. The
 * value returned by call(), also read through getResult(), is the success flag of the last file
 * written, or false if cancelled or nothing was written.
 */
package velvorio;

import Dicom.DicomImage;
import Dicom.DicomSeries;
import Dicom.Tag;

import brivaNex.MatrixOps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import lordeVia.DateAndTime;
import lordeVia.FileSystem;

class PatlakExporter extends Task <Object> {

    private static final Logger LOGGER = Logger.getLogger(PatlakExporter.class.getName());

    private final DicomSeries primaryDS;
    /**
     * Volumes are indexed [slice][row][column] and taken from the per-time-point arrays at
     * construction, so a later change of the series' time point does not change which volumes are
     * exported.
     */
    private final float[][][] slope;
    private final float[][][] intercept;
    private final float[][][] correlation;
    private final int timePoint;
    
    private final String exportPath;  // full pathway to the export folder on disk 
    /**
     * Boxed flag that starts false; call() overwrites it with each file's export result.
     */
    private Boolean status;
    
    private final String reportFmt = "%s: %3.0f%%";
    
    public PatlakExporter(String _exportPath, DicomSeries _primaryDS) {
        
        exportPath = _exportPath;
        primaryDS = _primaryDS;
        timePoint = primaryDS.getTimePoint();
        slope = primaryDS.SlopeImage() [timePoint];
        intercept = primaryDS.InterceptImage() [timePoint];
        correlation = primaryDS.CorrelationImage() [timePoint];
        status = false;
    } // end PatlakExporter constructor method
    
    public boolean getResult() {
        return status;
    }
    
    /**
     * Resolves both paths to absolute, normalized form, which removes '..' segments and a trailing
     * separator, then requires the target to lie strictly below the folder. For example, folder
     * /exp with path /exp/../other throws, path /exp itself throws, and /exp/SLOPE/x.dcm passes.
     */
    private static void checkWithin(String folder, String path) throws IOException {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Export path outside of export folder: " + path);
        }
    }
    
    @Override
    protected Object call () throws Exception {
        
        // One step per slice in each of the three passes. For example, 20 slices give 60 steps and
        // a chunk of 3, so progress is sent after every third file. With 5 slices the 15 steps
        // give a chunk of 0, which is replaced by 15, so only the final file reports.
        int iterations = 3 * primaryDS.Slices();
        int chunk = iterations / 16;  // used to store how often to update
        if (chunk == 0) {  // if iterations is too low, update only once at the end
            chunk = iterations;
        }
        updateProgress(0, iterations);
        updateMessage("initializing");
        
        String strMRN = primaryDS.PatientMRN();
        String rootExportPath = exportPath.concat(File.separator).concat(strMRN);
        int count = 0;
         // Takes the first name not already on disk: MRN, then MRN_000, MRN_001 and so on. The
         // post-increment makes the first suffix _000.
         while (Files.exists(Paths.get(rootExportPath))) {
            rootExportPath = exportPath.concat(File.separator).concat(strMRN).concat(String.format("_%03d", count++));
        }
        // The MRN comes from the series data, so the chosen folder must lie strictly inside the
        // export folder before any subfolder is made.
        checkWithin(exportPath.concat(File.separator), rootExportPath);
        TreeSet<DicomImage> src = primaryDS.getImageList(timePoint);  // the images of the primary series at the current time point
        // Taken once, so every file amends its series UID with the same stamp, while each SOP
        // instance UID gets a fresh per-image stamp.
        String seriesDateTimeStamp = DateAndTime.Calendar2DicomDateTimeString(DateAndTime.getRightNow());
        
        // save new slope images
        int numProcessed = 0;
        String SlopePath = rootExportPath.concat(File.separator).concat("SLOPE").concat(File.separator);
        FileSystem.CheckDirectories(SlopePath);
        
        // calculate the image range (min - max)
        float rIntercept;
        float rSlope;
        float[] minmax = MatrixOps.getMinMax(slope);
        rIntercept = minmax[0];
        // Linear map from [min, max] onto [0, 32000], which fits in a signed short. For example,
        // min -2 and max 6 give rSlope 4000, so 6 maps to 32000. The file's rescale slope 1/rSlope
        // and intercept -2 then turn 32000 back into 6.
        rSlope = 32000.0f / (minmax[1] - minmax[0]);
        LOGGER.log(Level.INFO, String.format("Slope: slope=%10.2f; intercept=%2.5f; min=%2.5f; max=%2.5f",
                rSlope, rIntercept, minmax[0], minmax[1]));
        
        // iterate through the src images and export them
        String filename, milliTimeStamp, SOPInstanceUID, seriesInstanceUID, seriesDescription, units;
        int imageIndex = 0;
        // imageIndex pairs the n-th image in the set's order with slice n of the volume. The set
        // must therefore be ordered like the volume's z axis and hold no more images than the
        // volume has slices.
        for (DicomImage di : src) {
            // A cancel sets status false, and each later pass checks first and stops at once, so
            // call() returns false.
            if (isCancelled()) {
                status = false;
                break;
            }
            numProcessed++;              
            // Named after the source image's SOP instance UID, whereas the UID written into the
            // file is a new one amended with a per-image timestamp.
            filename = SlopePath.trim().concat(di.SOPInstanceUID().trim()).concat(".dcm");
            checkWithin(SlopePath.trim(), filename);
            milliTimeStamp = DateAndTime.getInstanceUID();
            SOPInstanceUID = di.getField(Tag.SOPInstanceUID).amendUID(milliTimeStamp);
            seriesInstanceUID = di.getField(Tag.SeriesInstanceUID).amendUID(seriesDateTimeStamp);
            seriesDescription = "SLOPE-".concat(di.SeriesDescription().trim());
            units = "K";
            // extract image from image volume
            short[] imgData = new short[slope[0].length * slope[0][0].length];  // slope[z][y][x]
            // Flattens the slice row by row, putting (r, c) at r * columns + c; the short cast
            // truncates toward zero.
            for (int r = 0; r < slope[0].length; r++) {
                for (int c = 0; c < slope[0][0].length; c++) {
                    float voxel = (slope[imageIndex][r][c] - rIntercept) * rSlope;  // mapped to the range 0 to 32000
                    imgData[(r * slope[0][0].length + c)] = (short) voxel;
                }
            }
            // Overwrites status, so only the last file's result survives.
            status = di.exportAsPart10File(filename, SOPInstanceUID, seriesDescription, seriesInstanceUID, units, di.Modality(), 1.0f / rSlope, rIntercept, imgData);
            // chunk > 0 guards the modulo when the series has no slices and chunk stays 0.
            if (chunk > 0 && numProcessed % chunk == 0) { // if needed, update
                updateProgress(numProcessed, iterations);
                updateMessage(String.format(reportFmt, "Slope", 100.0 * numProcessed / iterations));
            }
            
            imageIndex++;
        } // end for images
        
        // save new intercept images
        String InterceptPath = rootExportPath.concat(File.separator).concat("INTERCEPT").concat(File.separator);
        FileSystem.CheckDirectories(InterceptPath);
        minmax = MatrixOps.getMinMax(intercept);
        rIntercept = minmax[0];
        rSlope = 32000.0f / (minmax[1] - minmax[0]);
        LOGGER.log(Level.INFO, String.format("Intercept: slope=%10.2f; intercept=%2.5f; min=%2.5f; max=%2.5f",
                rSlope, rIntercept, minmax[0], minmax[1]));
                
        // iterate through the src images and export them
        imageIndex = 0;
        for (DicomImage di : src) {
            if (isCancelled()) {
                status = false;
                break;
            }
            numProcessed++;
            // Here and in the correlation pass, the new UIDs and description are read from a clone
            // of the source image, while the file name still uses the original's UID.
            DicomImage di2 = (DicomImage) di.clone();
            filename = InterceptPath.trim().concat(di.SOPInstanceUID().trim()).concat(".dcm");
            checkWithin(InterceptPath.trim(), filename);
            milliTimeStamp = DateAndTime.getInstanceUID();
            SOPInstanceUID = di2.getField(Tag.SOPInstanceUID).amendUID(milliTimeStamp);
            seriesInstanceUID = di2.getField(Tag.SeriesInstanceUID).amendUID(seriesDateTimeStamp);
            seriesDescription = "INTERCEPT-".concat(di2.SeriesDescription().trim());
            units = "V0";
            // extract image from image volume
            short[] imgData = new short[intercept[0].length * intercept[0][0].length];  // intercept[z][y][x]
            for (int r = 0; r < intercept[0].length; r++) {
                for (int c = 0; c < intercept[0][0].length; c++) {
                    // Scaled with the intercept volume's own min and max, computed just above, not
                    // the slope's.
                    float voxel = (intercept[imageIndex][r][c] - rIntercept) * rSlope;  // mapped to the range 0 to 32000
                    imgData[(r * intercept[0][0].length + c)] = (short) voxel;
                }
            }
            status = di2.exportAsPart10File(filename, SOPInstanceUID, seriesDescription, seriesInstanceUID, units, di2.Modality(), 1.0 / rSlope, rIntercept, imgData);
            if (chunk > 0 && numProcessed % chunk == 0) { // if needed, update
                updateProgress(numProcessed, iterations);
                updateMessage(String.format(reportFmt, "Intercept", 100.0 * numProcessed / iterations));
            }
            
            imageIndex++;
        } // end for images
        
        // save new correlation images
        String CorrelationPath = rootExportPath.concat(File.separator).concat("CORRELATION").concat(File.separator);
        FileSystem.CheckDirectories(CorrelationPath);
        minmax = MatrixOps.getMinMax(correlation);
        rIntercept = minmax[0];
        rSlope = 32000.0f / (minmax[1] - minmax[0]);
        // iterate through the src images and export them
        imageIndex = 0;
        for (DicomImage di : src) {
            if (isCancelled()) {
                status = false;
                break;
            }
            numProcessed++;
            DicomImage di2 = (DicomImage) di.clone();
            filename = CorrelationPath.trim().concat(di.SOPInstanceUID().trim()).concat(".dcm");
            checkWithin(CorrelationPath.trim(), filename);
            milliTimeStamp = DateAndTime.getInstanceUID();
            SOPInstanceUID = di2.getField(Tag.SOPInstanceUID).amendUID(milliTimeStamp);
            seriesInstanceUID = di2.getField(Tag.SeriesInstanceUID).amendUID(seriesDateTimeStamp);
            seriesDescription = "CORRELATION-".concat(di2.SeriesDescription().trim());
            units = "r";
            // extract image from image volume
            short[] imgData = new short[correlation[0].length * correlation[0][0].length];  // correlation[z][y][x]
            for (int r = 0; r < correlation[0].length; r++) {
                for (int c = 0; c < correlation[0][0].length; c++) {
                    float voxel = (correlation[imageIndex][r][c] - rIntercept) * rSlope;  // mapped to the range 0 to 32000
                    imgData[(r * correlation[0][0].length + c)] = (short) voxel;
                }
            }
            status = di2.exportAsPart10File(filename, SOPInstanceUID, seriesDescription, seriesInstanceUID, units, di2.Modality(), 1.0 / rSlope, rIntercept, imgData);
            if (chunk > 0 && numProcessed % chunk == 0) { // if needed, update
                updateProgress(numProcessed, iterations);
                updateMessage(String.format(reportFmt, "Correlation", 100.0 * numProcessed / iterations));
            }
            
            imageIndex++;
        } // end for images
        
        // False if the image list was empty, since status changes only inside the loops.
        return status;
        
    } // end overridden 'call' method
    
    

} // end Class PatlakExporter
