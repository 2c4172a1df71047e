package brivaNex.quant;

import Interfaces.OneVariableFunction;
import Interfaces.PointSeries;

/**
 * Basic Linear Interpolation class. Will return the value of the interpolation
 * for any acceptable x position.
 */
public class LinearInterpolator implements OneVariableFunction
{
    protected PointSeries points;

    public LinearInterpolator(PointSeries pts)
    {
        this.points = pts;
    }

    /**
     * Points must be sorted by x, ascending or descending. Values outside the
     * domain return the y value of the nearest end point.
     */
    @Override
    public double value(double x)
    {
        int i;
        double frac;
        boolean ascending;

        // Needs at least two points. Equal first two x values are treated as descending.
        ascending = points.xValueAt(1) > points.xValueAt(0) ? true : false;

        if (ascending) {
            if (x < points.xValueAt(0)) {
                return points.yValueAt(0);
            }
            if (x > points.xValueAt(points.size() - 1)) {
                return points.yValueAt(points.size() - 1);
            }

            // The range checks above ensure some point lies at or past x, so i stays within the
            // series.
            i = 1;
            while (points.xValueAt(i) < x) {
                ++i; // we know we'll exit this loop without trying to use a nonexistent point
            }
            // Example: points (0,0) and (10,20) with x=2.5 give frac 0.25 and value 5.
            frac = (x - points.xValueAt(i - 1)) / (points.xValueAt(i) - points.xValueAt(i - 1));

            return frac * points.yValueAt(i) + (1.0 - frac) * points.yValueAt(i - 1);
        } else {
            if (x > points.xValueAt(0)) {
                return points.yValueAt(0);
            }
            if (x < points.xValueAt(points.size() - 1)) {
                return points.yValueAt(points.size() - 1);
            }

            i = 1;
            while (points.xValueAt(i) > x) {
                ++i; // we know we'll exit this loop without trying to use a nonexistent point
            }
            // abs keeps frac as the fractional distance from point i-1, as in the ascending
            // branch.
            frac = Math.abs((x - points.xValueAt(i - 1)) / (points.xValueAt(i) - points.xValueAt(i - 1)));

            return frac * points.yValueAt(i) + (1.0 - frac) * points.yValueAt(i - 1);
        }
    }

}
