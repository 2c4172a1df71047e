/*
 * A background JavaFX task that reads each given file as a DicomImage and collects the images into
 * one DicomSeries, reporting progress in about sixteen steps. Once the task ends, getResult
 * returns the same object that call returned: the filled series, or null if the task was cancelled
 * during the loop.
 */
package velvorio;

import Dicom.DicomImage;
import Dicom.DicomSeries;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

class DicomLoader extends Task<Object> {
    private static final Logger LOGGER = Logger.getLogger(DicomLoader.class.getName());

    private final String reportFmt = "Loading: %3.0f%%";

    private final String[] filesToLoad;
    private final boolean aggregate;
    private DicomSeries ds = null;

    public DicomLoader(String[] files, boolean forceAggregation) { 
        filesToLoad = files; 
        aggregate = forceAggregation;
        ds = new DicomSeries();
        LOGGER.log(Level.INFO, String.format("Starting to load %d files, Aggregation: %b", filesToLoad.length, aggregate));
    } 
    
    public DicomSeries getResult() { return ds; }  
        
    @Override 
    public Object call() throws Exception {
        int iterations  = filesToLoad.length;
        // Progress is reported about every sixteenth of the work. For example, 40 files give a
        // chunk of 2, so progress updates every 2 files; with fewer than 16 files the chunk
        // becomes the whole count and there is a single update at the end.
        int chunk       = iterations/16;
        if (chunk==0) chunk = iterations;
        DicomImage di;

        int filesLoaded = 0;
        updateProgress(0, iterations);
        updateMessage(String.format(reportFmt, 0.0));

        for (String file : filesToLoad) {
            // Cancelling drops the partial series, so both the task value and getResult are null
            // rather than incomplete.
            if (isCancelled()) {
                ds = null;
                break;
            }
            
            di = new DicomImage(file);

            filesLoaded++;
            // The forceAggregation flag chooses ForceAdd instead of Add for every file in the
            // batch.
            if (aggregate) {
                ds.ForceAdd(di);
            }
            else
                ds.Add(di);

            if (chunk>0 && filesLoaded%chunk == 0) {
                updateProgress(filesLoaded, iterations);
                updateMessage(String.format(reportFmt, (double)filesLoaded*100/iterations));
            }
        }
        
        LOGGER.log(Level.INFO, String.format("Completed loading of %d files as Dicom Series.", filesLoaded));
        
        // Progress is reset to 0 of 0 and the message is cleared once loading ends, whether or not
        // it was cancelled.
        updateProgress(0, 0);  
        updateMessage("");  
        return ds; 
    }
}
