package brivaNex;

import brivaNex.geom.extents3D;

import javafx.geometry.Point3D;

/**
 * The voxel mask of one grown object. The mask is copied on construction, so
 * the caller may clear or reuse its own array.
 */
public class VOIMask {

    private final boolean[][][] mask;

    public VOIMask(boolean[][][] objMask) {
        mask = MatrixOps.copy(objMask);
    }

    /**
     * A mask is valid when it holds at least minObjSize voxels and at least one
     * of them has minConnections or more of its 26 neighbours in the mask.
     */
    public boolean isMaskValid(int minObjSize, int minConnections) {
        if (MatrixOps.countTrues(mask) < minObjSize) {
            return false;
        }
        for (int z = 0; z < mask.length; z++) {
            for (int y = 0; y < mask[0].length; y++) {
                for (int x = 0; x < mask[0][0].length; x++) {
                    if (mask[z][y][x] && countNeighbours(z, y, x) >= minConnections) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int countNeighbours(int z, int y, int x) {
        int count = 0;
        for (int nz = Math.max(0, z - 1); nz <= Math.min(mask.length - 1, z + 1); nz++) {
            for (int ny = Math.max(0, y - 1); ny <= Math.min(mask[0].length - 1, y + 1); ny++) {
                for (int nx = Math.max(0, x - 1); nx <= Math.min(mask[0][0].length - 1, x + 1); nx++) {
                    if (mask[nz][ny][nx] && !(nz == z && ny == y && nx == x)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Crops the terrain values under the mask to the mask's extents and builds
     * the object from them; the upper-left corner of the extents is its origin.
     */
    public VOIObject applyMask(double[][][] terrain, Point3D vDims, double[][][] src,
            short[][][] glcm, TextureSettings ts) {
        extents3D extents = MatrixOps.getExtents3D(mask);
        double[][][] voi = MatrixOps.crop(MatrixOps.maskVolume(terrain, mask), extents);
        return new VOIObject(voi, extents.getUpperLeft(), vDims, src, glcm, ts);
    }

    /**
     * Sets the masked voxels of the terrain to 0.
     */
    public void clearMask(double[][][] terrain) {
        for (int z = 0; z < mask.length; z++) {
            for (int y = 0; y < mask[0].length; y++) {
                for (int x = 0; x < mask[0][0].length; x++) {
                    if (mask[z][y][x]) {
                        terrain[z][y][x] = 0d;
                    }
                }
            }
        }
    }
}
