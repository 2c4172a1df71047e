/*
 * Fits a running straight line of normalized voxel value against frame mid-time for every voxel of
 * a DicomSeries, as a background JavaFX task. For each slice it reads the per-slice times from the
 * TOI and the frame durations, then feeds each voxel's frames in order into one reused
 * LinearRegression. Frame t of the slope, intercept and correlation volumes therefore holds the
 * fit over frames 0 through t. The three volumes and their min-max ranges are stored on the
 * series, which then gets matching display sources, and progress is reported once per slice.
 */
package Dicom;

import Estimation.LinearRegression;

import brivaNex.DisplaySource;
import brivaNex.MatrixOps;

import java.util.logging.Logger;

import javafx.concurrent.Task;

/**
 * Simple LINEST Task for execution as a thread.
 */
class SimpleLSFTask extends Task<Object> {
     private static final Logger LOGGER = Logger.getLogger(SimpleLSFTask.class.getName());

    /**
     * DicomSeries to analyze.
     */
    private final DicomSeries ds;
    /**
     * When true each sample is weighted by the reciprocal of its value; otherwise all samples
     * count equally.
     */
    private final boolean weightedFit;
    
    public SimpleLSFTask(DicomSeries _ds, boolean _weightedFit){
        ds = _ds;
        weightedFit = _weightedFit;
    }
    
    @Override
    protected Object call() throws Exception {
        updateProgress(0,1);
        updateMessage(String.format("LSF: %3.0f%%",0.));
        int t,z,y,x;
        // Indexed [t][z][y][x]; sizes are read from element zero of each level, so the data must
        // be non-empty and rectangular.
        float[][][][] nrmData = ds.NormalizedImageData();
        
        // All three output volumes take the shape of the normalized data; their frame-0 entries
        // are never written and stay 0.
        ds.slopeImage = new float[nrmData.length][nrmData[0].length][nrmData[0][0].length][nrmData[0][0][0].length];
        ds.interceptImage = new float[nrmData.length][nrmData[0].length][nrmData[0][0].length][nrmData[0][0][0].length];
        ds.correlationImage = new float[nrmData.length][nrmData[0].length][nrmData[0][0].length][nrmData[0][0][0].length];
        
        LinearRegression lr = new LinearRegression();
        
        double Rt;
        double wi;
        int startFrame;
        int[] timing;
        int[] frameDurations;
        double value;
        int numElements;
        for (z=0;z<nrmData[0].length;z++){
            // Times from TOI in seconds
            timing = ds.getTimesFromTOIForSliceInSeconds(z);
            frameDurations = ds.FrameDurationsInSeconds();
            // adjust time to midway of frame to account for frame length...
            for (t=0;t<timing.length;t++){
                // Integer seconds: a frame starting 60 s after the TOI with a 30 s duration is
                // placed at 75; a 45 s duration adds 22, since the halving drops the fraction.
                timing[t] += frameDurations[t]/2;     
            }
            
            for (y=0;y<nrmData[0][0].length;y++){
                for (x=0;x<nrmData[0][0][0].length;x++){
                    // Clearing the accumulator per voxel keeps one voxel's samples out of the next
                    // voxel's fit.
                    lr.reset();
                    numElements = 0;
                    startFrame = 0;
                    for (t=0;t<timing.length;t++){
                        Rt = nrmData[t][z][y][x];
                        if (weightedFit){
                            // Zero or negative values get weight 1, so there is no division by
                            // zero and no negative weight.
                            wi = (nrmData[t][z][y][x]>0. ? 1./Rt : 1.);
                            lr.add(timing[t], Rt, wi);
                        } else
                            lr.add(timing[t], Rt);
                        numElements++;
                        // A single point cannot define a line, so results start at frame 1, with
                        // the fit covering frames 0 through t.
                        if (t > startFrame && numElements > 1){
                            value = lr.getSlope();
                            ds.slopeImage[t][z][y][x] = (float)value;
                            
                            value = lr.getIntercept();
                            ds.interceptImage[t][z][y][x] = (float)value;
                            
                            value = lr.getCorrelationCoefficient();
                            // A NaN coefficient is stored as 1.
                            ds.correlationImage[t][z][y][x] = (Float.isNaN((float)value) ? 1.f : (float)value);

                        }
                    }                            
                }                   
            }
            // Reports z+1, so the last report reaches 100%.
            updateProgress(z+1, nrmData[0].length);
            updateMessage(String.format("LSF: %3.0f%%",(double)(z+1)*100./(double)nrmData[0].length));
        }
        
        // After Generating SpeedUp...
        ds.slopeMinMax = MatrixOps.getMinMax(ds.slopeImage);
        ds.interceptMinMax = MatrixOps.getMinMax(ds.interceptImage);
        // The correlation range is fixed at 0 to 1 rather than measured.
        ds.correlationMinMax = new float[]{0.f,1.f};
        
        // add these volumes to display sources.
        if (ds.slopeImage != null) 
            ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.SLOPE);
        if (ds.interceptImage != null) 
            ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.INTERCEPT);
        if (ds.correlationImage != null) 
            ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.CORRELATION);
        
        
        // Only the slope volume is returned; the intercept and correlation volumes are reached
        // through the series fields.
        return ds.slopeImage;
    }
    
}
