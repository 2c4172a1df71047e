/*
 * Filters every time point of the normalized data with a density kernel that Sampler builds for a
 * sphere of the requested volume, using the series' voxel sizes. The result is stored on the
 * series as the filtered display source. If getSampler reports failure, nothing is stored and the
 * returned array stays all zeros.
 */
package Dicom;

import brivaNex.DisplaySource;
import brivaNex.Filter;
import brivaNex.MatrixOps;
import brivaNex.Sampler;
import brivaNex.SamplerInterface;

import javafx.concurrent.Task;

class FilterSphereByVolumeTask extends Task<Object> {

    private final String reportFmt = "Sphere: %3.0f%%";

    private final DicomSeries ds;

    private final int totalWork;
    private int completedWork = 0;

    private final float[][][][] normalData;

    private final float[][][][] filteredImage;

    /**
     * Target volume in cubic millimetres, since one cc is 1000 mm3; for example, 2.5 cc becomes
     * 2500.
     */
    private final double mm3;

    /**
     * Passed to the sampler as its only extra parameter.
     */
    private final double pErr = 0.5;

    private final float _voxelX, _voxelY, _voxelZ;

    public FilterSphereByVolumeTask(DicomSeries _ds, double volume_in_cc) {
        ds = _ds;
        normalData = ds.NormalizedImageData();
        filteredImage = new float[normalData.length][normalData[0].length][normalData[0][0].length][normalData[0][0][0].length];
        // One unit of work per slice per time point; the Filter callbacks count against this
        // total.
        totalWork = normalData.length * normalData[0].length;
        _voxelX = ds.VoxelX();
        _voxelY = ds.VoxelY();
        _voxelZ = ds.VoxelZ();
        mm3 = volume_in_cc * 1000.0;
    }

    protected void updateStatus() {
        completedWork++;
        updateProgress(completedWork, totalWork);
        double percentComplete = 100.0 * (double) completedWork / (double) totalWork;
        updateMessage(String.format(reportFmt, percentComplete));
    }

    @Override
    protected Object call() throws Exception {

        updateProgress(0, 1);
        updateMessage("Sphere: 0%");
        Filter.setProgressUpdate((workDone, max) -> {
            updateStatus();
        });

        // getSampler returns whether sampling succeeded, and the densities are read from the
        // static Sampler afterwards, so the two calls must stay in this order.
        if (Sampler.getSampler(SamplerInterface.SAMPLERTYPE.AUTO_HYPER, _voxelX, _voxelY, _voxelZ, mm3,
                new Object[]{pErr})) {

            int[][][] densities = Sampler.getDensities();

            for (int t = 0; t < normalData.length; t++) {
                filteredImage[t] = Filter.filterByDensity(normalData[t], densities);
            }

            ds.filteredImage = filteredImage;
            ds.filteredMIPData = null;
            ds.filteredMinMax = MatrixOps.getMinMax(ds.filteredImage);
            ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.FILTERED);
        }

        return filteredImage;
    }
}
