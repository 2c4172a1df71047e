/*
 * Stand-in for outside code no registry serves: the Romberg integrator of an outside numerical
 * library. Only the members the project calls; the integration is commons-math3's.
 */
package Iterations;

import Interfaces.OneVariableFunction;
import org.apache.commons.math3.exception.MathIllegalStateException;

/**
 * Integrates f from one bound to the other. A result is given even when the desired relative
 * precision is not reached (hasConverged() then tells false); from greater than to gives the
 * negative of the integral from to to from.
 */
public class RombergIntegrator {

    private static final int MAX_ITERATIONS = 20;

    private final OneVariableFunction f;
    private final double from, to;
    private double precision = org.apache.commons.math3.analysis.integration.BaseAbstractUnivariateIntegrator.DEFAULT_RELATIVE_ACCURACY;
    private double result;
    private boolean converged;
    private int iterations;

    public RombergIntegrator(OneVariableFunction f, double from, double to) {
        this.f = f;
        this.from = from;
        this.to = to;
    }

    /**
     * Relative precision at which the iterations stop.
     */
    public void setDesiredPrecision(double precision) {
        this.precision = precision;
    }

    public void evaluate() {
        if (from == to) {
            result = 0.0;
            converged = true;
            iterations = 0;
            return;
        }
        double a = Math.min(from, to), b = Math.max(from, to);
        org.apache.commons.math3.analysis.integration.RombergIntegrator r
                = new org.apache.commons.math3.analysis.integration.RombergIntegrator(precision,
                        org.apache.commons.math3.analysis.integration.BaseAbstractUnivariateIntegrator.DEFAULT_ABSOLUTE_ACCURACY,
                        org.apache.commons.math3.analysis.integration.BaseAbstractUnivariateIntegrator.DEFAULT_MIN_ITERATIONS_COUNT,
                        MAX_ITERATIONS);
        try {
            result = r.integrate(Integer.MAX_VALUE, f::value, a, b);
            converged = true;
        } catch (MathIllegalStateException notConverged) {
            // Take the estimate of the last allowed iteration, with no accuracy asked.
            r = new org.apache.commons.math3.analysis.integration.RombergIntegrator(
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, MAX_ITERATIONS - 1, MAX_ITERATIONS);
            result = r.integrate(Integer.MAX_VALUE, f::value, a, b);
            converged = false;
        }
        iterations = r.getIterations();
        if (from > to) {
            result = -result;
        }
    }

    public double getResult() {
        return result;
    }

    public boolean hasConverged() {
        return converged;
    }

    public int getIterations() {
        return iterations;
    }
}
