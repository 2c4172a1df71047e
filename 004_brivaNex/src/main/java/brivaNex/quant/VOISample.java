package brivaNex.quant;

/**
 * Result of sampling a volume of interest around a point: the centre voxel,
 * the extreme, mean (plain and filter weighted), deviation and median values,
 * the filter volume in mm³ and the number of contributing voxels. All values
 * stay 0 when nothing was sampled.
 */
public class VOISample {

    private double target = 0d;
    private double maximum = 0d;
    private double minimum = 0d;
    private double mean = 0d;
    private double rMean = 0d;
    private double stDeviation = 0d;
    private double rStDeviation = 0d;
    private double median = 0d;
    private double volume = 0d;
    private int count = 0;

    public VOISample() {
    }

    public double getTarget() {
        return target;
    }

    public void setTarget(double target) {
        this.target = target;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMean() {
        return mean;
    }

    public void setMean(double mean) {
        this.mean = mean;
    }

    public double getRMean() {
        return rMean;
    }

    public void setRMean(double rMean) {
        this.rMean = rMean;
    }

    public double getStDeviation() {
        return stDeviation;
    }

    public void setStDeviation(double stDeviation) {
        this.stDeviation = stDeviation;
    }

    public double getRStDeviation() {
        return rStDeviation;
    }

    public void setRStDeviation(double rStDeviation) {
        this.rStDeviation = rStDeviation;
    }

    public double getMedian() {
        return median;
    }

    public void setMedian(double median) {
        this.median = median;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
