package Dicom;

import brivaNex.DisplaySource;
import brivaNex.MatrixOps;

import javafx.concurrent.Task;

/**
 * Concrete Implementation of Task to Sum Image Data.
 */
class SumImageDataTask extends Task<Object> {
    private final String reportFmt = "Sum: %3.0f%%";
    
    /**
     * DicomSeries to analyze.
     */
    private final DicomSeries ds;
    
    private int totalWork;
    private int completedWork;
    
    // Set as interval between status reports.
    private final int workStep;
    
    private float[][][][] summedImage;
    private final boolean time_average;
    
    
    public SumImageDataTask(DicomSeries _ds, boolean _time_average){
        ds = _ds;
        time_average = _time_average;
        
        // One status report is made every NumberOfTimeSlices slices. A value of zero would make
        // updateStatus divide by zero.
        workStep = ds.NumberOfTimeSlices(); 
    }

    /**
     * This routine is used to seed the thread with an initial message prior to
     * the completed work being updated.
     */
    protected void initStatus(){
        updateProgress(-1., 1.);
        updateMessage("Init Summation");        
    }
    
    /**
     * Report Message and Progress back to Caller.
     */
    protected void updateStatus(){
        // Reports only when completedWork is a multiple of workStep, which limits how many
        // messages reach the caller.
        if ((completedWork % workStep) == 0){
            updateProgress(completedWork, totalWork);
            updateMessage(String.format(reportFmt,(double)completedWork*100./(double)totalWork));
        }
    }
    
    /**
     * Call to Compute the Summed Image Data provided by the DicomSeries.
     * Each frame of the result holds the running sum of the frame-duration
     * normalized data up to that frame, divided by the number of frames
     * summed when time averaging is requested.
     *@return Object A float[t][z][y][x] Matrix Result.
     */  
    @Override protected Object call() throws Exception {
        updateProgress(-1., 1.);
        updateMessage("Sum: 0%");
        int t,z,y,x;
        float[][][][] normalData = ds.NormalizedImageData();
        summedImage =new float[normalData.length][normalData[0].length][normalData[0][0].length][normalData[0][0][0].length];
        float summedVoxel;
        double[] frameNormalizers = ds.FrameDurationNormalizers();
        totalWork = summedImage[0].length;
        completedWork = 0;
        for (z=0;z<summedImage[0].length;z++){
            for (y=0;y<summedImage[0][0].length;y++){
                for (x=0;x<summedImage[0][0][0].length;x++){
                    summedVoxel = 0.f;
                    for (t=0;t<normalData.length;t++){
                        // Running sum of each frame divided by its duration normalizer. With
                        // averaging, normalized values 2 and 4 give 2, then 3.
                        summedVoxel = (float)(summedVoxel + normalData[t][z][y][x]/frameNormalizers[t]);
                        summedImage[t][z][y][x] = (time_average ? summedVoxel/(float)(t+1) : summedVoxel);
                    } 
                }
            }
            // completedWork is the slice index, so reports start at 0 and the last one is
            // totalWork-1.
            completedWork = z;
            updateStatus();
        }
        // Stored on the series before the min/max and display source that depend on it.
        ds.summedImage = summedImage;
        ds.summedMIPData = null;

        // After Generating SpeedUp...
        ds.summedMinMax = MatrixOps.getMinMax(ds.summedImage);
        
        // add this volume to set of display sources available.
        ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.SUMMED);
        
        
        return summedImage;
    }
}
