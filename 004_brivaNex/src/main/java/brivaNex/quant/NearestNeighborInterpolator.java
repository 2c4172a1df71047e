package brivaNex.quant;

import Interfaces.OneVariableFunction;
import Interfaces.PointSeries;

/**
 * Basic Nearest Neighbor Interpolation class. Will return the value of the interpolation
 * for any acceptable x position.
 */
public class NearestNeighborInterpolator implements OneVariableFunction {

    protected PointSeries points;

    public NearestNeighborInterpolator(PointSeries pts) {
        this.points = pts;
    }

    /**
     * Points must be sorted by x, ascending or descending. Values outside the
     * domain return the y value of the nearest end point.
     */
    @Override
    public double value(double x) {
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

            // The range checks above ensure the scan stops by the last point.
            i = 1;
            while (points.xValueAt(i) < x) {
                ++i; // we know we'll exit this loop without trying to use a nonexistent point
            }
            frac = (x - points.xValueAt(i - 1)) / (points.xValueAt(i) - points.xValueAt(i - 1));
            // Exactly halfway, frac 0.5, returns point i-1. Example: points at x 0 and 10 with x=6
            // give frac 0.6 and the y of point i.
            return Math.abs(frac) > 0.5 ? points.yValueAt(i) : points.yValueAt(i - 1);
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
            frac = Math.abs((x - points.xValueAt(i - 1)) / (points.xValueAt(i) - points.xValueAt(i - 1)));

            // As in the ascending branch, frac above 0.5 means x lies nearer point i.
            return Math.abs(frac) > 0.5 ? points.yValueAt(i) : points.yValueAt(i - 1);
        }
    }

}
