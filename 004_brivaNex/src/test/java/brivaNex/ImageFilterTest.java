/*
 * Checks the smoothing, edge, texture and projection filters on small hand-built volumes whose
 * expected values can be worked out by hand. The smoothing filters get a one-voxel spike on a
 * step, the Sobel filter the plain step, the texture kernels a two-value checkerboard and the
 * projection an all-negative volume.
 */
package brivaNex;

import static org.junit.jupiter.api.Assertions.*;

import brivaNex.FilterInterface.FILTER_SHAPE;
import brivaNex.FilterInterface.TEXTURE_KERNELS;
import org.junit.jupiter.api.Test;

class ImageFilterTest {

    /** 5x5x5 step: 1 where x <= 2, else 0. */
    private static float[][][] step() {
        float[][][] v = new float[5][5][5];
        for (float[][] plane : v) {
            for (float[] row : plane) {
                // Only x = 0..2 are set, so every plane has ones on its left and zeros on its
                // right, with the drop between x = 2 and x = 3.
                for (int x = 0; x <= 2; x++) {
                    row[x] = 1f;
                }
            }
        }
        return v;
    }

    @Test
    void smoothingFiltersRemoveSpikeAndEdgeFilterFindsStep() {
        float[][][] v = step();
        // With 9 zeros, 17 ones and the 27 in the centre window, the 14th of the 27 sorted values
        // is 1, so median and mode both drop the spike.
        v[2][2][2] = 27f;
        // Centre 3x3x3: 17 ones, the spike and 9 zeros.
        assertEquals(44f / 27f, Filter.filterAverage(v, 3, FILTER_SHAPE.CUBIC)[2][2][2], 1e-5);
        assertEquals(1f, Filter.filterMedian(v, 3, FILTER_SHAPE.CUBIC)[2][2][2], 1e-6);
        assertEquals(1f, Filter.filterModal(v, 3, FILTER_SHAPE.CUBIC)[2][2][2], 1e-6);

        float[][][] edges = Filter.filterSobelFeldman(step());
        // x = 0 lies inside the run of ones; x = 2 sits beside the zeros at x = 3, so only there
        // must a gradient show.
        assertEquals(0f, edges[2][2][0], 1e-6);
        assertTrue(edges[2][2][2] > 0f);
    }

    @Test
    void clusterShadeIsOddAndProminenceEvenPower() {
        // Checkerboard of two values: the co-occurrence pairs (1,1) and (2,2) lie at -1 and +1 from
        // the mean level sum, so shade is p22 - p11 and prominence p22 + p11.
        float[][][] v = new float[5][5][5];
        for (int z = 0; z < 5; z++) {
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 5; x++) {
                    // The parity of x + y + z gives each voxel the other value in all six face
                    // neighbours.
                    v[z][y][x] = (x + y + z) % 2;
                }
            }
        }
        float shade = Filter.filterRadiomic(v, "GLOBAL", "Cubic", 3, 2, false, TEXTURE_KERNELS.CLUSTER_SHADE)[2][2][2];
        float prominence = Filter.filterRadiomic(v, "GLOBAL", "Cubic", 3, 2, false, TEXTURE_KERNELS.CLUSTER_PROMINENCE)[2][2][2];
        assertTrue(prominence > 0f);
        assertTrue(prominence > Math.abs(shade), shade + " vs " + prominence);
    }

    @Test
    void mipOfNegativeDataKeepsTheLargestValue() {
        double[][][] v = new double[2][4][4];
        for (double[][] plane : v) {
            for (double[] row : plane) {
                // Filling with -1000 instead of leaving zeros means a projection that started from
                // 0 would report 0 rather than the real maximum.
                java.util.Arrays.fill(row, -1000d);
            }
        }
        v[0][2][1] = -5d;
        double[][][] mip = MIP.createMIP(v, 4);
        assertEquals(-5d, mip[0][0][1]);
        assertEquals(-1000d, mip[0][1][1]);
    }
}
