/*
 * Runs one filter over every time index of a series' normalized four-level image array as a JavaFX
 * background Task, reporting progress and a percentage message. The constructor takes the
 * normalized data and allocates an output array of the same shape. The call method installs a
 * progress callback on Filter, filters each time index with the selected type, stores the result
 * and its min/max on the series, registers the filtered display source, and returns the filtered
 * array as the task value.
 */
package Dicom;

import brivaNex.DisplaySource;
import brivaNex.Filter;
import brivaNex.FilterInterface;
import brivaNex.MatrixOps;

import javafx.concurrent.Task;

class FilterImageTask extends Task<Object>
{

    private final String reportFmt = "Filter: %3.0f%%";
    private final DicomSeries ds;
    private final int window;
    private final FilterInterface.FILTER_SHAPE filter_shape;
    private final String filter_type;
    /**
     * Counts one unit for each index pair of the first two levels, so a 3 by 40 leading shape
     * gives 120. For example, 30 completed units report Filter:  25%.
     */
    private final int totalWork;
    private int completedWork = 0;

    private final float[][][][] normalData;
    private final float[][][][] filteredImage;

    public FilterImageTask(DicomSeries _ds, String _filter_type,
            int _window, FilterInterface.FILTER_SHAPE _filter_shape)
    {
        ds = _ds;
        normalData = ds.NormalizedImageData();
        // Assumes the data is non-empty and rectangular, because every size is taken from the
        // first element at each level.
        filteredImage = new float[normalData.length][normalData[0].length][normalData[0][0].length][normalData[0][0][0].length];

        totalWork = normalData.length * normalData[0].length;
        filter_type = _filter_type;
        window = _window;
        filter_shape = _filter_shape;

    }

    protected void updateStatus()
    {
        completedWork++;

        updateProgress(completedWork, totalWork);

        double percentComplete = 100.0d * ((double) completedWork / (double) totalWork);
        updateMessage(String.format(reportFmt, percentComplete));
    }

    @Override
    protected Object call() throws Exception
    {

        // A negative work value puts the JavaFX progress into indeterminate mode until the first
        // callback arrives.
        updateProgress(-1.0, 1.0);
        updateMessage("Filter: 0%");

        // initialization call for Filter to set lambda function.
        Filter.setProgressUpdate((workDone, max) -> updateStatus());

        for (int t = 0; t < normalData.length; t++)
        {
            switch (filter_type)
            {
                case "Average":
                    filteredImage[t] = Filter.filterAverage(normalData[t],
                            window, filter_shape);
                    break;
                case "Modal":
                    filteredImage[t] = Filter.filterModal(normalData[t],
                            window, filter_shape);
                    break;
                case "Median":
                    filteredImage[t] = Filter.filterMedian(normalData[t],
                            window, filter_shape);
                    break;
                case "Sobel":
                    filteredImage[t] = Filter.filterSobelFeldman(normalData[t]);
                    break;
                default:
                    // Any other name is passed to filterKernel3D as the kernel name. Sobel uses
                    // neither the window nor the shape.
                    filteredImage[t] = Filter.filterKernel3D(normalData[t],
                            filter_type);
                    break;
            }
        }

        // save data to series object and return array reference
        ds.filteredImage = filteredImage;
        // Clears the cached MIP so that it is rebuilt from the new filtered data.
        ds.filteredMIPData = null;
        ds.filteredMinMax = MatrixOps.getMinMax(ds.filteredImage);
        ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.FILTERED);
        return filteredImage;
    }

}
