/*
 * Stand-in for outside code no registry serves: the linear least-squares fit of an outside
 * numerical library, plain and weighted. Only the members the project calls. commons-math3's
 * SimpleRegression has no weights, so the weighted sums are kept here (as running weighted
 * means and centred sums).
 */
package Estimation;

/**
 * Weighted least-squares fit of y = intercept + slope * x.
 */
public class LinearRegression {

    private double sumW, meanX, meanY, cxx, cxy, cyy;

    public LinearRegression() {
        reset();
    }

    /**
     * Removes every point added so far.
     */
    public void reset() {
        sumW = meanX = meanY = cxx = cxy = cyy = 0.0;
    }

    /**
     * Adds a point of weight 1.
     */
    public void add(double x, double y) {
        add(x, y, 1.0);
    }

    /**
     * Adds a point of weight w.
     */
    public void add(double x, double y, double w) {
        sumW += w;
        double dx = x - meanX, dy = y - meanY;
        meanX += w * dx / sumW;
        meanY += w * dy / sumW;
        cxx += w * dx * (x - meanX);
        cxy += w * dx * (y - meanY);
        cyy += w * dy * (y - meanY);
    }

    public double getSlope() {
        return cxy / cxx;
    }

    public double getIntercept() {
        return meanY - getSlope() * meanX;
    }

    /**
     * Signed correlation coefficient r; NaN when x or y does not vary.
     */
    public double getCorrelationCoefficient() {
        double den = Math.sqrt(cxx * cyy);
        return den > 0.0 ? cxy / den : Double.NaN;
    }
}
