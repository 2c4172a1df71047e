/*
 * Stand-in for outside code no registry serves: the curve type of an outside numerical library.
 * Only the members the project calls.
 */
package ScientificCurves;

import Interfaces.PointSeries;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of (x, y) points kept in the order they were added (not sorted, so descending x stays).
 */
public class Curve implements PointSeries {

    private final List<double[]> points = new ArrayList<>();

    public Curve() {
    }

    public void addPoint(double x, double y) {
        points.add(new double[]{x, y});
    }

    @Override
    public int size() {
        return points.size();
    }

    @Override
    public double xValueAt(int index) {
        return points.get(index)[0];
    }

    @Override
    public double yValueAt(int index) {
        return points.get(index)[1];
    }
}
