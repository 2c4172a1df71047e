/*
 * Applies an image math operation to the series' current image data one time point at a time,
 * using the series' overall min and max values. The result and its range are stored on the series
 * as the image-math display source. Progress is driven by the ImageMath callback, one step per
 * call, against time points times slices.
 */
package Dicom;

import brivaNex.DisplaySource;
import brivaNex.ImageMath;
import brivaNex.ImageMathOps;
import brivaNex.MatrixOps;

import javafx.concurrent.Task;

class ImageMathOpTask extends Task<Object> {

    private final String reportFmt = "MathOp: %3.0f%%";

    private final DicomSeries ds;
    private final ImageMathOps.IMAGE_MATH_OPS imageMathOp;

    /**
     * Captured at construction so that every time point is processed with the same series-wide
     * range rather than its own volume's range.
     */
    private final float[] _minmax = new float[2];

    private final int totalWork;
    private int completedWork = 0;

    private final float[][][][] imgData;

    private final float[][][][] MathOpImg;

    public ImageMathOpTask(DicomSeries _ds, ImageMathOps.IMAGE_MATH_OPS _imageMathOp) {
        ds = _ds;
        imgData = ds.getCurrentImageData();
        _minmax[0] = ds.getMinValue();
        _minmax[1] = ds.getMaxValue();
        MathOpImg = new float[imgData.length][imgData[0].length][imgData[0][0].length][imgData[0][0][0].length];
        totalWork = imgData.length * imgData[0].length;
        imageMathOp = _imageMathOp;
    }

    protected void updateStatus() {
        completedWork++;
        updateProgress(completedWork, totalWork);
        double percentComplete = 100.0 * (double) completedWork / (double) totalWork;
        updateMessage(String.format(reportFmt, percentComplete));

    }

    @Override
    protected Object call() throws Exception {

        updateProgress(-1, 1);
        updateMessage("MathOp: 0%");
        ImageMath.setProgressUpdate((workDone, max) -> {
            updateStatus();
        });

        float[] minmax = _minmax;
        for (int t = 0; t < imgData.length; t++) {
            // Every operation value reaches the invert routine, because the default branch also
            // inverts.
            switch (imageMathOp) {

                case INVERT:
                    MathOpImg[t] = ImageMath.ImageMathOpInvert(imgData[t], minmax);
                    break;
                default:
                    MathOpImg[t] = ImageMath.ImageMathOpInvert(imgData[t], minmax);
            }
        }

        ds.imageMathImage = MathOpImg;
        // Nulling imageMathMIPData drops any projection built from the earlier imageMathImage.
        ds.imageMathMIPData = null;
        ds.imageMathMinMax = MatrixOps.getMinMax(MathOpImg);
        ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.IMAGEMATH);
        return MathOpImg;
    }
}
