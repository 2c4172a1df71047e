/*
 * Builds a synthetic volume with the same slice, row and column counts as a DICOM series and
 * exports it slice by slice as a new DICOM series, on a background JavaFX task. The constructor
 * fills the volume through generateData. That method stacks six bands of slices: all zeros, four
 * 0/1 patterns toggled every 1, 2, 4 and 6 voxels, and all ones. call() then picks a fresh
 * per-patient folder under the export path and writes one Part 10 file per image of the series'
 * current time point, storing the phantom's 0/1 values unscaled. It returns true only if every
 * write succeeded.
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

class PhantomExporter extends Task <Object> {

    private static final Logger LOGGER = Logger.getLogger(PhantomExporter.class.getName());

    private final DicomSeries primaryDS;
    /**
     * Phantom volume indexed [slice][row][column], built once at construction from the series'
     * dimensions.
     */
    private final float[][][] pData;
    private final int timePoint;
    
    private final String exportPath;  // full pathway to the export folder on disk 
    /**
     * Starts false; call() folds each export result into it.
     */
    private Boolean status;
    
    private final String reportFmt = "%s: %3.0f%%";
    
    public PhantomExporter(String _exportPath, DicomSeries _primaryDS) {
        
        exportPath = _exportPath;
        primaryDS = _primaryDS;
        timePoint = primaryDS.getTimePoint();
        pData = generateData(primaryDS.Slices(), primaryDS.Rows(), primaryDS.Columns());
        status = false;
    } // end PhantomExporter constructor method
    
    public boolean getResult() {
        return status;
    }
    
    /**
     * Accepts path only if, after both are made absolute and normalized, it lies strictly below
     * folder; a path equal to the folder, or outside it, raises IOException.
     */
    private static void checkWithin(String folder, String path) throws IOException {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Export path outside of export folder: " + path);
        }
    }
    
    /**
     * Splits z into six bands of z / 6 slices, filled in order by the switch, then zeros the z % 6
     * leftover slices. For example, z = 20 gives bands of 3 covering slices 0–17, and slices 18
     * and 19 become zero. With fewer than 6 slices the band size is 0 and the whole volume stays
     * zero.
     */
    private float[][][] generateData(int z, int y, int x) {
        float[][][] phantom = new float[z][y][x];
        
        // Partition data into 6 chunks
        int numChunks = 6;
        int chunkSize = z / numChunks;
        // sliceNum carries over between bands, so each case writes the slices directly after the
        // previous band's.
        int sliceNum = 0;
        
        for (int i = 0; i < numChunks; i++) {
            
            switch (i) {
                // First chunk is all zeros
                case 0:
                {
                    for (int _z = 0; _z < chunkSize; _z++) {
                        for (int _y = 0; _y < y; _y++) {
                            for (int _x = 0; _x < x; _x++) {
                                phantom[sliceNum][_y][_x] = 0f;
                            }
                            
                        }
                        sliceNum++;
                    }
                    break;
                }
                // Second is alternating 0s and 1s, 3D checker board with interval 1
                case 1:
                {
                    // xOn is written before it is toggled, and it toggles whenever the column
                    // index is a multiple of interval. With interval 1 that is every column, so a
                    // row reads 1, 0, 1, 0.
                    int interval = 1;
                    // booleans to determine logic for on/off pieces
                    boolean zOn = true;
                    boolean yOn = true;
                    boolean xOn = true;

                    for (int _z = 0; _z < chunkSize; _z++) {

                        for (int _y = 0; _y < y; _y++) {
                            for (int _x = 0; _x < x; _x++) {
                                if (xOn) {
                                    phantom[sliceNum][_y][_x] = 1f;
                                }
                                else {
                                    phantom[sliceNum][_y][_x] = 0f;
                                }
                                if (_x % interval == 0) {
                                    xOn = !xOn;
                                }
                            }

                            // xOn is not reset per row: it keeps its value from the row's end and
                            // is flipped again here. With interval 1 and an even column count such
                            // as 512, each row therefore starts opposite to the row before it.
                            if (_y % interval == 0) {
                                yOn = !yOn;
                                xOn = !xOn;
                            }
                        }
                        // At the end of any slice whose index is a multiple of interval, xOn flips
                        // once more, shifting the starting value of the next slice.
                        if (_z % interval == 0) {
                            zOn = !zOn;
                            yOn = !yOn;
                            xOn = !xOn;
                        }
                        sliceNum++;
                    }
                    break;
                }
                // Third is alternating 0s and 1s, 3D checker board with interval 2
                case 2:
                {
                    // Column 0 is a multiple of 2, so the first toggle comes right after it and a
                    // row starts 1, 0, 0, 1, 1, 0, 0. The first run is one voxel long and later
                    // runs are two.
                    int interval = 2;
                    // booleans to determine logic for on/off pieces
                    boolean zOn = true;
                    boolean yOn = true;
                    boolean xOn = true;

                    for (int _z = 0; _z < chunkSize; _z++) {

                        for (int _y = 0; _y < y; _y++) {
                            for (int _x = 0; _x < x; _x++) {
                                if (xOn) {
                                    phantom[sliceNum][_y][_x] = 1f;
                                }
                                else {
                                    phantom[sliceNum][_y][_x] = 0f;
                                }
                                if (_x % interval == 0) {
                                    xOn = !xOn;
                                }
                            }

                            if (_y % interval == 0) {
                                yOn = !yOn;
                                xOn = !xOn;
                            }
                        }
                        if (_z % interval == 0) {
                            zOn = !zOn;
                            yOn = !yOn;
                            xOn = !xOn;
                        }
                        sliceNum++;
                    }
                    break;
                }
                // Fourth is alternating 0s and 1s, 3D checker board with interval 4
                case 3:
                {
                    // Same toggling with interval 4: after a first run of one voxel, runs are four
                    // long (1, 0, 0, 0, 0, 1, 1, 1, 1, ...).
                    int interval = 4;
                    // booleans to determine logic for on/off pieces
                    boolean zOn = true;
                    boolean yOn = true;
                    boolean xOn = true;

                    for (int _z = 0; _z < chunkSize; _z++) {

                        for (int _y = 0; _y < y; _y++) {
                            for (int _x = 0; _x < x; _x++) {
                                if (xOn) {
                                    phantom[sliceNum][_y][_x] = 1f;
                                }
                                else {
                                    phantom[sliceNum][_y][_x] = 0f;
                                }
                                if (_x % interval == 0) {
                                    xOn = !xOn;
                                }
                            }

                            if (_y % interval == 0) {
                                yOn = !yOn;
                                xOn = !xOn;
                            }
                        }
                        if (_z % interval == 0) {
                            zOn = !zOn;
                            yOn = !yOn;
                            xOn = !xOn;
                        }
                        sliceNum++;
                    }
                    break;
                }
                // Fifth is alternating 0s and 1s, 3D checker board with interval 6
                case 4:
                {
                    // With interval 6, runs are six voxels long after the single-voxel first run.
                    int interval = 6;
                    // booleans to determine logic for on/off pieces
                    boolean zOn = true;
                    boolean yOn = true;
                    boolean xOn = true;

                    for (int _z = 0; _z < chunkSize; _z++) {

                        for (int _y = 0; _y < y; _y++) {
                            for (int _x = 0; _x < x; _x++) {
                                if (xOn) {
                                    phantom[sliceNum][_y][_x] = 1f;
                                }
                                else {
                                    phantom[sliceNum][_y][_x] = 0f;
                                }
                                if (_x % interval == 0) {
                                    xOn = !xOn;
                                }
                            }

                            if (_y % interval == 0) {
                                yOn = !yOn;
                                xOn = !xOn;
                            }
                        }
                        if (_z % interval == 0) {
                            zOn = !zOn;
                            yOn = !yOn;
                            xOn = !xOn;
                        }
                        sliceNum++;
                    }
                    break;
                }
                // Sixth is all ones
                case 5:
                {
                    // The last band is all ones, the volume's maximum value.
                    for (int _z = 0; _z < chunkSize; _z++) {
                        for (int _y = 0; _y < y; _y++) {
                            for (int _x = 0; _x < x; _x++) {
                                phantom[sliceNum][_y][_x] = 1f;
                            }

                        }
                        sliceNum++;
                    }
                    break;
                }
                
            } // end switch chunk number
            
        } // end for chunk number
        // Brings any remaining slices to zeros
        for (int _z = sliceNum; _z < z; _z++) {
            for (int _y = 0; _y < y; _y++) {
                for (int _x = 0; _x < x; _x++) {
                    phantom[_z][_y][_x] = 0f;
                }
                
            }
        }
        return phantom;
    }
    
    @Override
    protected Object call () throws Exception {
        
        // One step per slice. For example, 64 slices give a chunk of 4. Below 16 slices the chunk
        // is 0 and is replaced by the slice count, so only the final image reports. With no slices
        // the chunk stays 0, and the chunk > 0 check skips the modulo.
        int iterations = primaryDS.Slices();
        int chunk = iterations / 16;  // used to store how often to update
        if (chunk == 0) {  // if iterations is too low, update only once at the end
            chunk = iterations;
        }
        updateProgress(0, iterations);
        updateMessage("initializing");
        
        String strMRN = primaryDS.PatientMRN();
        String rootExportPath = exportPath.concat(File.separator).concat(strMRN);
        int count = 0;
         // Takes the first unused name among MRN, MRN_000, MRN_001 and so on; the result must then
         // lie strictly inside the export folder.
         while (Files.exists(Paths.get(rootExportPath))) {
            rootExportPath = exportPath.concat(File.separator).concat(strMRN).concat(String.format("_%03d", count++));
        }
        checkWithin(exportPath.concat(File.separator), rootExportPath);
        TreeSet<DicomImage> src = primaryDS.getImageList(timePoint);  // the images of the primary series at the current time point
        // One stamp for every file's series UID; each image gets its own stamp for its SOP
        // instance UID.
        String seriesDateTimeStamp = DateAndTime.Calendar2DicomDateTimeString(DateAndTime.getRightNow());
        
        // save new phantom images
        int numProcessed = 0;
        String phantomPath = rootExportPath.concat(File.separator).concat("PHANTOM").concat(File.separator);
        FileSystem.CheckDirectories(phantomPath);
        
        // calculate the image range (min - max); the phantom is exported unscaled
        float rIntercept = 0;
        float rSlope = 1;
        float[] minmax = MatrixOps.getMinMax(pData);
        LOGGER.log(Level.INFO, String.format("Phantom: slope=%10.2f; intercept=%2.5f; min=%2.5f; max=%2.5f",
                rSlope, rIntercept, minmax[0], minmax[1]));
        
        // iterate through the src images and export them
        String filename, milliTimeStamp, SOPInstanceUID, seriesInstanceUID, seriesDescription, units, modality;
        int imageIndex = 0;
        // Pairs the n-th image in the set's order with slice n of pData, so the set must hold no
        // more images than the series has slices.
        for (DicomImage di : src) {
            // Cancelling returns false no matter how many earlier writes succeeded.
            if (isCancelled()) {
                status = false;
                break;
            }
            numProcessed++;              
            // Named after the source image's UID, while the file itself gets a new,
            // timestamp-amended UID.
            filename = phantomPath.trim().concat(di.SOPInstanceUID().trim()).concat(".dcm");
            checkWithin(phantomPath.trim(), filename);
            milliTimeStamp = DateAndTime.getInstanceUID();
            SOPInstanceUID = di.getField(Tag.SOPInstanceUID).amendUID(milliTimeStamp);
            seriesInstanceUID = di.getField(Tag.SeriesInstanceUID).amendUID(seriesDateTimeStamp);
            seriesDescription = "PHANTOM-".concat(di.SeriesDescription().trim());
            units = "UNK";
            // Modality is fixed to CT for every file, whatever the source image's modality.
            modality = "CT";
            // extract image from image volume
            short[] imgData = new short[pData[0].length * pData[0][0].length];  // pData[z][y][x]
            for (int r = 0; r < pData[0].length; r++) {
                for (int c = 0; c < pData[0][0].length; c++) {
                   // Phantom values are only 0 or 1, so the direct cast to short keeps them
                   // exactly.
                   imgData[(r * pData[0][0].length + c)] = (short) pData[imageIndex][r][c];
                }
            }
            LOGGER.log(Level.INFO, String.format("Image: %d, Image Data created and Export called!", imageIndex));
            // The export sits on the left of &&, so it still runs for every image after an earlier
            // failure. The first image, where numProcessed == 1, ignores the constructor's initial
            // false. After that, any single failed write keeps status false.
            status = di.exportPhantomAsPart10File(filename, SOPInstanceUID, seriesDescription, seriesInstanceUID, units, modality, 1.0, 0.0, imgData)
                    && (numProcessed == 1 || status);
            LOGGER.log(Level.INFO, "Export returned!");
            if (chunk > 0 && numProcessed % chunk == 0) { // if needed, update
                updateProgress(numProcessed, iterations);
                updateMessage(String.format(reportFmt, "Phantom", 100.0 * numProcessed / iterations));
            }
            
            imageIndex++;
        } // end for images
        // False when cancelled, when the image list is empty, or when any write failed.
        return status;
        
    } // end overridden 'call' method
    
    

} // end Class PhantomExporter
