package brivaNex.quant;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A collection of values from which the mean and population standard
 * deviation of the n largest entries can be taken.
 */
public class SetOfDoubles {

    private final ArrayList<Double> entries = new ArrayList<>();

    public SetOfDoubles() {
    }

    public void addEntry(double value) {
        entries.add(value);
    }

    /**
     * Number of entries at or above the threshold.
     */
    public int getNumOver(double threshold) {
        int count = 0;
        for (double d : entries) {
            if (d >= threshold) {
                count++;
            }
        }
        return count;
    }

    private double[] getTop(int n) {
        ArrayList<Double> sorted = new ArrayList<>(entries);
        Collections.sort(sorted, Collections.reverseOrder());
        n = Math.min(n, sorted.size());
        double[] top = new double[n];
        for (int i = 0; i < n; i++) {
            top[i] = sorted.get(i);
        }
        return top;
    }

    /**
     * Mean of the n largest entries.
     */
    public double getMeanOfTop(int n) {
        double[] top = getTop(n);
        double sum = 0d;
        for (double d : top) {
            sum += d;
        }
        return top.length > 0 ? sum / top.length : 0d;
    }

    /**
     * Population standard deviation of the n largest entries.
     */
    public double getSdOfTop(int n) {
        double[] top = getTop(n);
        if (top.length == 0) {
            return 0d;
        }
        double mean = getMeanOfTop(n);
        double sumsqr = 0d;
        for (double d : top) {
            sumsqr += (d - mean) * (d - mean);
        }
        return Math.sqrt(sumsqr / top.length);
    }
}
