package brivaNex.quant;

import ScientificCurves.Curve;

/**
 * Population-average FDG plasma input function.
 *
 * The curve is the tri-exponential FDG input function model of
 * Feng D, Huang SC, Wang X. "Models for computer simulation studies of input
 * functions for tracer kinetic modeling with positron emission tomography."
 * Int J Biomed Comput 1993;32(2):95-110:
 *
 * Cp(t) = (A1*t - A2 - A3)*exp(L1*t) + A2*exp(L2*t) + A3*exp(L3*t), t in minutes,
 *
 * with A1 = 851.1225 uCi/mL/min, A2 = 21.8798 uCi/mL, A3 = 20.8113 uCi/mL,
 * L1 = -4.133859 /min, L2 = -0.01043449 /min and L3 = -0.1190586 /min.
 * The arrival delay of the model is taken as 0, so the curve starts at 0 at t = 0.
 * Only the shape matters to the callers, which scale it to a measured curve.
 */
public class PETInputFunction extends InputFunction {

    private static final double A1 = 851.1225, A2 = 21.8798, A3 = 20.8113;
    private static final double L1 = -4.133859, L2 = -0.01043449, L3 = -0.1190586;

    /**
     * Last sample time of the population curve, in minutes.
     */
    private static final double END_MINUTES = 120d;

    /**
     * Model value at t minutes after injection.
     */
    private static double feng(double t) {
        return (A1 * t - A2 - A3) * Math.exp(L1 * t) + A2 * Math.exp(L2 * t) + A3 * Math.exp(L3 * t);
    }

    /**
     * The model sampled every 0.1 min over the first 5 min (the bolus peak lies near 0.24 min),
     * every 0.5 min up to 15 min and every minute up to 120 min. x is in seconds or minutes as
     * asked.
     */
    @Override
    public Curve getPopulationCurve(TIME_SCALE scale) {
        double factor = scale == TIME_SCALE.SECONDS ? 60d : 1d;
        Curve curve = new Curve();
        for (int i = 0; i <= 50; i++) {
            double t = i * 0.1;
            curve.addPoint(t * factor, feng(t));
        }
        for (double t = 5.5; t <= 15d; t += 0.5) {
            curve.addPoint(t * factor, feng(t));
        }
        for (double t = 16d; t <= END_MINUTES; t += 1d) {
            curve.addPoint(t * factor, feng(t));
        }
        return curve;
    }
}
