package brivaNex.quant;

/**
 * Mean and population standard deviation of a set of voxels, as returned by
 * MatrixOps.getStatistics.
 */
public class statistics {

    private final double mean;
    private final double stdev;

    public statistics(double mean, double stdev) {
        this.mean = mean;
        this.stdev = stdev;
    }

    public double getMean() {
        return mean;
    }

    public double getStdev() {
        return stdev;
    }
}
