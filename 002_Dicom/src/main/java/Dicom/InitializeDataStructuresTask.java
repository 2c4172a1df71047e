/*
 * Builds the series' normalized 4D float array from raw pixels, applying a per-slice rescale slope
 * and intercept and a per-time-point decay factor, then enables the native display source. Time
 * points follow the order of SortedImageSet, and slices follow each frame set's order. A
 * multi-frame image supplies several consecutive slices at once. Progress starts indeterminate,
 * then advances once per time point.
 */
package Dicom;

import brivaNex.DisplaySource;

import java.util.TreeSet;
import java.util.logging.Logger;

import javafx.concurrent.Task;

class InitializeDataStructuresTask extends Task<Object> {

    private static final Logger LOGGER = Logger.getLogger(InitializeDataStructuresTask.class.getName());

    private final String reportFmt = "Init: %3.0f%%";
    private final DicomSeries ds;
    private int totalWork;
    private int completedWork;

    private final boolean calcPeak;

    public InitializeDataStructuresTask(DicomSeries _ds, boolean _calcPeak) {
        ds = _ds;
        // Peak calculation is enabled only when it is requested and the modality equals PT,
        // ignoring case.
        this.calcPeak = _calcPeak && ds.Modality().equalsIgnoreCase("PT");
    }

    protected void initStatus() {
        // Progress is indefinite until we know totalWork, 
        // so set to -1 for indefinite
        updateProgress(-1, 1);
        updateMessage("Initializing");
    }

    protected void updateStatus() {
        completedWork++;
        updateProgress(completedWork, totalWork);
        updateMessage(String.format(reportFmt, 100.0 * (double) completedWork / (double) totalWork));
    }

    @Override
    protected Object call() throws Exception {

        initStatus(); // Start calculations

        // Convert image data to float
        int rows = ds.Rows();
        int cols = ds.Columns();
        int numOfTimepoints = ds.NumberOfTimeSlices();
        int numOfSlices = ds.Slices();

        ds._normalized_image_data = new float[numOfTimepoints][numOfSlices][rows][cols];
        // totalWork is known only from this point on, so updateStatus must not run earlier or its
        // percentage would divide by zero.
        totalWork = numOfTimepoints; // update progress indicator for every timepoint
        completedWork = 0;
        int timePoint = 0;
        // Indexed by time point, so the array needs at least as many entries as there are frame
        // sets.
        Float[] decay_factors = ds.getImageDecayFactors(null);
        for (TreeSet<DicomImage> frame : ds.SortedImageSet()) {
            // for each time point of 4D volume...
            int tp = timePoint;
            // slice carries across the images of a frame, so each following image continues from
            // where the previous one stopped.
            int slice = 0;
            float decay_corrector = decay_factors[tp];
            
            for (DicomImage image : frame) {
                if (image.NumberOfFrames() > 1) {
                    // The image has multiple slices
                    for (; slice < image.NumberOfFrames(); slice++) {
                        float slope = ds.RescaleSlope(tp, slice);
                        float intercept = ds.RescaleIntercept(tp, slice);
                        for (int r = 0; r < rows; r++) {
                            for (int c = 0; c < cols; c++) {
                                // value = (raw * slope + intercept) * decay; for example, raw 100,
                                // slope 2, intercept -10 and decay 1.5 gives 285.
                                ds._normalized_image_data[tp][slice][r][c]
                                        = (((float) ds.RawImagePixel(tp, slice, r, c) * slope) + intercept)
                                        * decay_corrector;
                            }
                        }
                    }
                } else {
                    float slope = ds.RescaleSlope(tp, slice);
                    float intercept = ds.RescaleIntercept(tp, slice);
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < cols; c++) {
                            ds._normalized_image_data[tp][slice][r][c]
                                    = (((float) ds.RawImagePixel(tp, slice, r, c) * slope) + intercept)
                                    * decay_corrector;
                        }
                    }                        
                    slice++;
                }

            }
            updateStatus();
            timePoint++;
        }

        ds.setUsePeak(calcPeak);
        ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.NATIVE);
        return (ds._normalized_image_data != null);
    }
}
