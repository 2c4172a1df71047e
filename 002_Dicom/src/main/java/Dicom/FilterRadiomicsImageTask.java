/*
 * Runs a radiomic texture filter over every time point of the series' normalized 4D data as a
 * JavaFX background task. It then stores the result, a display range and units on the series and
 * registers the filtered display source. Progress comes from a callback that Filter invokes, and
 * each invocation counts one unit toward totalWork, which the constructor estimates per time
 * point.
 */
package Dicom;

import brivaNex.DisplaySource;
import brivaNex.Filter;
import brivaNex.FilterInterface;
import brivaNex.MatrixOps;

import javafx.concurrent.Task;

class FilterRadiomicsImageTask extends Task<Object> {

    private final String reportFmt = "Filter: %3.0f%%";

    private final DicomSeries ds;
    private final int kernel_size;
    private final int levels;
    private final boolean normal_indices;
    private final FilterInterface.TEXTURE_KERNELS statistic;
    private final String fShape;
    private final String domain;

    private final int totalWork;
    private int completedWork = 0;

    private final float[][][][] normalData;

    private final float[][][][] filteredImage;

    public FilterRadiomicsImageTask(DicomSeries _ds, String _domain, String _fShape,
            int _kernel_size, int _levels, boolean _normal_indices, FilterInterface.TEXTURE_KERNELS _statistic) {
        ds = _ds;
        normalData = ds.NormalizedImageData();
        filteredImage = new float[normalData.length][normalData[0].length][normalData[0][0].length][normalData[0][0][0].length];
        // The work estimate is ceil(slices / levels) per time point. For example, 10 slices with 4
        // levels gives 2 + 1 = 3, which is then multiplied by the number of time points. An
        // integer division by a levels value of 0 would throw ArithmeticException here.
        int workPerVolume = normalData[0].length / _levels;
        workPerVolume += (normalData[0].length % _levels != 0) ? 1 : 0;
        totalWork = normalData.length * workPerVolume;
        domain = _domain;
        fShape = _fShape;
        kernel_size = _kernel_size;
        levels = _levels;
        normal_indices = _normal_indices;
        statistic = _statistic;
    }

    /**
     * Called from the Filter progress callback, which ignores its own arguments. The percentage
     * therefore depends only on how many times the callback fires compared with totalWork.
     */
    protected void updateStatus() {
        completedWork++;
        updateProgress(completedWork, totalWork);
        double percentComplete = 100.0 * (double) completedWork / (double) totalWork;
        updateMessage(String.format(reportFmt, percentComplete));

    }

    @Override
    protected Object call() throws Exception {

        // A value of -1 shows indeterminate progress until the first callback arrives.
        updateProgress(-1, 1);
        updateMessage("Filter: 0%");
        // The callback is set statically on Filter, so it must be registered before the loop for
        // the filtering calls to report through it.
        Filter.setProgressUpdate((workDone, max) -> {
            updateStatus();
        });

        for (int t = 0; t < normalData.length; t++) {
            filteredImage[t] = Filter.filterRadiomic(normalData[t], domain, fShape, kernel_size, levels, normal_indices, statistic);
        }

        ds.filteredImage = filteredImage;
        // Clearing filteredMIPData discards any projection built from an earlier filteredImage.
        ds.filteredMIPData = null;
        // Min and max come from the data itself. The switch then overrides bounds for statistics
        // with fixed ranges: CORRELATION always shows -1..1, and HOMOGENEITY, ENERGY and
        // INVERSE_DIFFERENCE only pin the lower bound to 0.
        float[] fMinMax = MatrixOps.getMinMax(ds.filteredImage);
        // Fixed display range for statistics with known bounds.
        switch (statistic) {
            case HOMOGENEITY:
                fMinMax[0] = 0.0f;
                break;
            case ENERGY:
                fMinMax[0] = 0.0f;
                break;
            case INVERSE_DIFFERENCE:
                fMinMax[0] = 0.0f;
                break;
            case CORRELATION:
                fMinMax[0] = -1.0f;
                fMinMax[1] = 1.0f;
                break;
            default:
                break;
        }
        ds.filteredMinMax = fMinMax;
        ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.FILTERED);
        ds.setPrefFilteredUnits(FilterInterface.TEXTURE_KERNELS.getShortString(statistic));
        return filteredImage;
    }
}
