/*
 * Performs voxel-wise Patlak graphical analysis. For each slice, it builds frame mid-times in
 * minutes and integrates the input function up to each one. For each voxel, it then fits a running
 * linear regression of tissue/input against integral/input. X, Y, slope, intercept and correlation
 * are stored per time point on the series, so the slope at time t reflects the frames fitted up to
 * t. Progress is reported per slice, then ranges are computed and display sources added.
 */
package Dicom;

import Estimation.LinearRegression;

import Interfaces.OneVariableFunction;

import brivaNex.DisplaySource;
import brivaNex.MatrixOps;
import brivaNex.quant.InputFunction;

import java.util.logging.Logger;

import javafx.concurrent.Task;

class PatlakImageDataTask extends Task<Object> {

    private static final Logger LOGGER = Logger.getLogger(PatlakImageDataTask.class.getName());

    private final DicomSeries ds;
    private final OneVariableFunction inFx;
    private final boolean weightedFit;
    private final InputFunction integrator;

    public PatlakImageDataTask(DicomSeries _ds, OneVariableFunction _inputFx, InputFunction _integrator, boolean _weightedFit) {
        ds = _ds;
        // Projections cached from earlier results are cleared at construction, before the new
        // images are built.
        ds.slopeMIPData = null;
        ds.interceptMIPData = null;
        ds.correlationMIPData = null;
        inFx = _inputFx;
        integrator = _integrator;
        weightedFit = _weightedFit;
        updateProgress(0, 1);
        updateMessage(String.format("Patlak: %3.0f%%", 0.0));
    }

    @Override
    protected Object call() throws Exception {
        float[][][][] nrmData = ds.NormalizedImageData();
        ds.patlakXimage = new float[nrmData.length][nrmData[0].length][nrmData[0][0].length][nrmData[0][0][0].length];
        ds.patlakYimage = new float[nrmData.length][nrmData[0].length][nrmData[0][0].length][nrmData[0][0][0].length];
        ds.slopeImage = new float[nrmData.length][nrmData[0].length][nrmData[0][0].length][nrmData[0][0][0].length];
        ds.interceptImage = new float[nrmData.length][nrmData[0].length][nrmData[0][0].length][nrmData[0][0][0].length];
        ds.correlationImage = new float[nrmData.length][nrmData[0].length][nrmData[0][0].length][nrmData[0][0][0].length];

        // Scales normalized values into the units used for the tissue term Rt.
        float unitConverter = ds.getImageUnitsTransform();
        int[] frameDurations = ds.FrameDurationsInSeconds();
        LinearRegression lr = new LinearRegression();
        // Integration step, in the same minute units as timings.
        double _dt = 0.0167;
        for (int z = 0; z < nrmData[0].length; z++) {
            int[] timing = ds.getTimesFromTOIForSliceInSeconds(z);
            double[] timings = new double[timing.length];
            for (int t = 0; t < timing.length; t++) {
                // Moves each start time to the frame midpoint in seconds, then converts it to
                // minutes. For example, a start of 120 s with a 60 s duration gives 150 s, or 2.5
                // min. The halving uses integer division, so odd durations drop half a second.
                timing[t] += (frameDurations[t] / 2);
                timings[t] = (double) timing[t] / 60.0;
            }
            double[] integrals = new double[timings.length];
            integrator.setIntegrationPrecision(_dt);
            // The integrals depend only on frame times, so they are computed once per slice and
            // reused for every voxel.
            for (int t = 0; t < timings.length; t++) {
                integrals[t] = integrator.IntegrateFunction(inFx, 0.0, timings[t]);
            }

            for (int y = 0; y < nrmData[0][0].length; y++) {
                for (int x = 0; x < nrmData[0][0][0].length; x++) {
                    lr.reset();
                    int numElements = 0;
                    // startFrame records the last frame whose input value was not positive.
                    // Outputs are written only for later frames that have at least two points in
                    // the fit.
                    int startFrame = 0;
                    for (int t = 0; t < timings.length; t++) {
                        double Rt = nrmData[t][z][y][x] * unitConverter;
                        double Cpt = inFx.value(timings[t]);
                        // Frames where the input function is zero or negative are left out, since
                        // both Patlak coordinates divide by Cpt.
                        if (Cpt > 0.0) {
                            double iCpt = integrals[t];
                            ds.patlakXimage[t][z][y][x] = (float) (iCpt / Cpt);
                            ds.patlakYimage[t][z][y][x] = (float) (Rt / Cpt);
                            double wi;
                            // The weighted fit uses wi = duration in minutes * Cpt^2 / (Rt * decay
                            // factor), but only for positive voxel values; otherwise the weight is
                            // 1. For example, dt 1, Cpt 2, Rt 4 and dcf 1 gives 1.0.
                            if (weightedFit) {
                                if(nrmData[t][z][y][x] > 0){
                                    double dt = (double) frameDurations[t] / 60.0;
                                    double dcf = ds.getImageDecayFactors(null)[t];
                                    wi = (dt * Cpt * Cpt) / (Rt * dcf);
                                } else {
                                    wi = 1.0;
                                }

                            } else {
                                wi = 1.0;
                            }
                            lr.add(ds.patlakXimage[t][z][y][x], ds.patlakYimage[t][z][y][x], wi);
                            numElements++;
                        } else {
                            startFrame = t;
                        }
                        // If Cpt is positive from frame 0 on, the first outputs appear at t = 1
                        // with two points in the fit, and frame 0 keeps its zeros.
                        if (t > startFrame && numElements > 1) {
                            float value = (float) lr.getSlope();
                            ds.slopeImage[t][z][y][x] = value;
                            value = (float) lr.getIntercept();
                            ds.interceptImage[t][z][y][x] = value;
                            value = (float) lr.getCorrelationCoefficient();
                            // A NaN correlation is stored as 0.
                            ds.correlationImage[t][z][y][x] = (Float.isNaN(value) ? 0f : value);
                        }
                    }
                }
            }
            // Reports z out of the slice count after each slice, so the final slice reports
            // (n-1)/n.
            updateProgress(z, nrmData[0].length);
            updateMessage(String.format("Patlak: %3.0f%%", 100.0 * (double) z / (double) nrmData[0].length));
        }

        ds.slopeMinMax = MatrixOps.getMinMax(ds.slopeImage);
        ds.interceptMinMax = MatrixOps.getMinMax(ds.interceptImage);
        // The correlation range is fixed at 0..1 rather than measured from the data.
        ds.correlationMinMax = new float[]{0, 1};
        if (ds.slopeImage != null) {
            ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.SLOPE);
        }
        if (ds.interceptImage != null) {
            ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.INTERCEPT);
        }
        if (ds.correlationImage != null) {
            ds.addDisplaySource(DisplaySource.DISPLAY_SOURCE.CORRELATION);
        }

        return ds.slopeImage;
    }
}
