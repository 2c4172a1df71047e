/*
 * Builds synthetic volumes and checks that object detection splits and measures separate blobs and
 * that liver detection picks a homogeneous block. The first test passes the same array as values
 * and source, runs analyzeVOIs and then reads counts, maxima, detector values and TLG per object.
 */
package brivaNex;

import static org.junit.jupiter.api.Assertions.*;

import brivaNex.geom.coords3D;
import javafx.geometry.Point3D;
import org.junit.jupiter.api.Test;

class ObjectDetectionTest {

    private static void fill(double[][][] v, int z0, int y0, int x0, int size, double value) {
        for (int z = z0; z < z0 + size; z++) {
            for (int y = y0; y < y0 + size; y++) {
                for (int x = x0; x < x0 + size; x++) {
                    v[z][y][x] = value;
                }
            }
        }
    }

    @Test
    void twoBlobsGiveTwoObjects() {
        double[][][] v = new double[10][10][10];
        // A 2x2x2 block of 5 at 1..2 with one 9, and a 3x3x3 block of 3 at 5..7; the gap keeps
        // them apart.
        fill(v, 1, 1, 1, 2, 5d);
        v[1][1][1] = 9d;
        fill(v, 5, 5, 5, 3, 3d);
        VOIObjVector objs = MatrixOps.getObjects(v, 1d, 3, 1, 0, new Point3D(2, 2, 2), v, null, new TextureSettings());
        objs.analyzeVOIs();

        assertEquals(2, objs.size());
        VOIObject hot = objs.get(0), big = objs.get(1);
        assertEquals(8, hot.getCount());
        assertEquals(9d, hot.getMax());
        // The detector value is expected to be the 9, which is also the object maximum where
        // analyze() falls back when its detector coordinate lies off the object.
        assertEquals(9d, hot.getDetectorValue());
        assertEquals(27, big.getCount());
        assertEquals(3d, big.getMax());
        // mean 3 x 27 voxels x 0.008 cc
        assertEquals(0.648, big.getTLG(), 1e-9);
        // 8 + 27 voxels.
        assertEquals(35, objs.getTotalVoxels());
        assertTrue(objs.fullyDecomposed());
        // [6][6][6] lies inside the larger block, so reassembly must put back its value.
        assertEquals(v[6][6][6], objs.assembleVolume(10, 10, 10)[6][6][6]);
    }

    @Test
    void liverDetectorFindsHomogeneousBlockOnLiverSide() {
        float[][][] v = new float[8][40][40];
        for (int z = 0; z < 8; z++) {
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 40; x++) {
                    boolean liver = z >= 1 && z < 7 && y >= 10 && y < 30 && x >= 4 && x < 14;
                    // This region is as even as the liver and larger, so it must not win after the
                    // contralateral data is removed.
                    boolean other = y >= 5 && y < 35 && x >= 22 && x < 38;   // patient left, larger
                    boolean uneven = y >= 2 && y < 9 && x >= 14 && x < 19;   // hot but heterogeneous
                    // Liver and the other region vary only by 0.00 to 0.02, while the uneven
                    // region alternates 1 and 6 and so is hot but not homogeneous.
                    v[z][y][x] = liver || other ? 2f + 0.01f * ((x + y) % 3)
                            : uneven ? ((x + y) % 2 == 0 ? 1f : 6f) : 0.5f;
                }
            }
        }
        float[][][] liverSide = LiverDetector.removeContraLateralData(v);
        for (LiverAppInterface.DETECTMETHOD method : LiverAppInterface.DETECTMETHOD.values()) {
            // Every detection method must land inside the liver block.
            coords3D c = LiverDetector.detectLiver(liverSide, 0.9f, 0.5f, method);
            assertTrue(c.getZ() >= 1 && c.getZ() < 7 && c.getY() >= 10 && c.getY() < 30
                    && c.getX() >= 4 && c.getX() < 14, method + ": " + c.toPoint3D());
        }
    }
}
