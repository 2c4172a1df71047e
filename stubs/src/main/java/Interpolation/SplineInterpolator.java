/*
 * Stand-in for outside code no registry serves: the cubic spline interpolator of an outside
 * numerical library. Only the members the project calls; the natural cubic spline is
 * commons-math3's.
 */
package Interpolation;

import Interfaces.OneVariableFunction;
import Interfaces.PointSeries;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;

/**
 * Natural cubic spline through the points (ascending or descending x). Outside the points it gives
 * the y value of the nearest end point; with two points it is the straight line.
 */
public class SplineInterpolator implements OneVariableFunction {

    private final double[] x, y;
    private final UnivariateFunction spline;

    public SplineInterpolator(PointSeries points) {
        int n = points.size();
        boolean descending = n > 1 && points.xValueAt(n - 1) < points.xValueAt(0);
        x = new double[n];
        y = new double[n];
        for (int i = 0; i < n; i++) {
            int k = descending ? n - 1 - i : i;
            x[i] = points.xValueAt(k);
            y[i] = points.yValueAt(k);
        }
        spline = n < 3 ? new LinearInterpolator().interpolate(x, y)
                : new org.apache.commons.math3.analysis.interpolation.SplineInterpolator().interpolate(x, y);
    }

    @Override
    public double value(double v) {
        if (v <= x[0]) {
            return y[0];
        }
        if (v >= x[x.length - 1]) {
            return y[y.length - 1];
        }
        return spline.value(v);
    }
}
