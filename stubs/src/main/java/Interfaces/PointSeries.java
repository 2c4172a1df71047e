/*
 * Stand-in for outside code no registry serves: the point-series type of an outside numerical
 * library. Only the members the project calls.
 */
package Interfaces;

/**
 * An ordered series of (x, y) points, read by index in insertion order.
 */
public interface PointSeries {

    int size();

    double xValueAt(int index);

    double yValueAt(int index);
}
