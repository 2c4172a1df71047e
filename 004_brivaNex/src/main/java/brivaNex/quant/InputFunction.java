package brivaNex.quant;

import Interfaces.OneVariableFunction;

import Interpolation.SplineInterpolator;

import Iterations.RombergIntegrator;

import ScientificCurves.Curve;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class representing the data and methods needed for retrieving and
 * managing the input function of a study.
 */
public abstract class InputFunction {

    private static final Logger LOGGER = Logger
            .getLogger(InputFunction.class.getName());

    /**
     * Time scale for selecting the study's time units.
     */
    public enum TIME_SCALE {
        SECONDS, MINUTES;
    }

    private enum INTERPOLATOR {

        Linear, Spline;
    }
    /**
     * Picks the interpolator class for every function this class builds from a curve.
     */
    private INTERPOLATOR Interpolator = INTERPOLATOR.Linear;

    /**
     * Builds a new interpolator over src each call; LinearInterpolator keeps the curve itself and
     * reads its points on every value call.
     */
    private OneVariableFunction getInterpolator(Curve src) {
        OneVariableFunction o;
        switch (Interpolator) {
            case Linear:
                o = new LinearInterpolator(src);
                break;
            case Spline:
                o = new SplineInterpolator(src);
                break;
            default:
                o = new LinearInterpolator(src);
                break;
        }
        return o;
    }

    /**
     * Romberg precision of 1.0 applies until setIntegrationPrecision is called.
     */
    private double _precision = 1.E00;

    /**
     * Gets the curve defining the input function.
     * @param scale
     * @return
     */
    public abstract Curve getPopulationCurve(TIME_SCALE scale);

    /**
     * Gets the population curve as an interpolated function.
     * @param scale
     * @return
     */
    public OneVariableFunction getPopulationFunction(TIME_SCALE scale) {
        return getInterpolator(getPopulationCurve(scale));
    }

    /**
     * Returns a copy of the curve with every y value multiplied by the
     * transform factor.
     * @param src
     * @param transform
     * @return
     */
    public Curve getTransformedCurve(Curve src, double transform) {
        // Builds a new curve, leaving src unchanged.
        Curve result = new Curve();

        // Keep the x values, scale the y values by the transform factor.
        for (int t = 0; t < src.size(); t++) {
            double x = src.xValueAt(t),
                    y = src.yValueAt(t) * transform;
            result.addPoint(x, y);
        }
        return result;
    }

    /**
     * Returns the transformed curve as an interpolated function.
     * @param src
     * @param transform
     * @return
     */
    public OneVariableFunction getTransformedCurveAsFunction(Curve src, double transform) {
        return getInterpolator(getTransformedCurve(src, transform));
    }

    /**
     * Scales the source curve by the least-squares factor
     * alpha = sum(Cp * Y) / sum(Cp * Cp), where Cp is the interpolated source
     * value at each point of the curve to scale to and Y that point's value.
     * @param src - Curve of data for the reference
     * @param toScaleTo - data for function needing to match reference.
     * @return The returned curve is the data after being scaled out.
     */
    public Curve getScaledCurve(Curve src, Curve toScaleTo) {
        // Interpolating the reference lets it be sampled at the x values of toScaleTo, which need
        // not match its own.
        OneVariableFunction _src = getInterpolator(src);
        double CpYp = 0., Cp2 = 0.;
        for (int i = 0; i < toScaleTo.size(); i++) {
            double x = toScaleTo.xValueAt(i),
                    y = toScaleTo.yValueAt(i);
            LOGGER.log(Level.INFO, String.format("Scalar: X= %.3f, Y= %.3f",
                    x, y));
            double popY = _src.value(x);
            CpYp += popY * y;
            Cp2 += popY * popY;
        }
        // If toScaleTo is empty or the reference is zero at all its x values, Cp2 is 0 and alpha
        // becomes NaN or infinite for every scaled point. Example: reference values 1 and 2
        // against data 2 and 4 give alpha = (2+8)/(1+4) = 2.
        double alpha = CpYp / Cp2;
        LOGGER.log(Level.INFO, String.format("Scaled Function: Alpha= %.5f",
                alpha));
        Curve scaled = new Curve();
        // Only the reference is scaled, and the result keeps the reference's x values, not those
        // of toScaleTo.
        for (int i = 0; i < src.size(); i++) {
            double x = src.xValueAt(i),
                    y = src.yValueAt(i);
            y = alpha * y;
            scaled.addPoint(x, y);
            LOGGER.log(Level.INFO, String.format("X= %.3f, Y= %.3f",
                    x, y));

        }

        return scaled;
    }

    /**
     * Returns the scaled curve as an interpolated function.
     * @param src - Curve of data for the reference
     * @param toScaleTo - data for function needing to match reference.
     * @return The scaled data as a function.
     */
    public OneVariableFunction getScaledCurveAsFunction(Curve src, Curve toScaleTo) {
        return getInterpolator(getScaledCurve(src, toScaleTo));
    }

    /**
     * Method for retrieving the precision which is used for all calls to
     * the Romberg integration routine.
     * @return the precision
     */
    public double getIntegrationPrecision() {
        return _precision;
    }

    /**
     * Method for setting the precision which is used for all calls to the
     * Romberg integration routine.
     * @param precision
     */
    public void setIntegrationPrecision(double precision) {
        _precision = precision;
    }

    /**
     * Returns the definite integral of the target function over the
     * specified interval using the configured integration precision.
     * @param src
     * @param start
     * @param stop
     * @return
     */
    public double IntegrateFunction(OneVariableFunction src,
            double start, double stop) {
        // A new integrator per call, so a precision change applies from the next call.
        RombergIntegrator integrator = new RombergIntegrator(src, start, stop);
        integrator.setDesiredPrecision(getIntegrationPrecision());
        integrator.evaluate();
        // The result is returned whether or not the integration converged; only the log records
        // which.
        double result = integrator.getResult();
        LOGGER.log(Level.INFO, String.format(
                "Function Integration[%3.1f,%3.1f]: %10.1f. Function %s in %d iterations.",
                start, stop, result,
                integrator.hasConverged() ? "converged" : "did not converge",
                integrator.getIterations()));
        return result;
    }
}
