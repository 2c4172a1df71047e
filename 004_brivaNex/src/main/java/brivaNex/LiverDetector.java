package brivaNex;

import brivaNex.geom.coords2D;
import brivaNex.geom.coords3D;
import brivaNex.quant.statistics;

import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the centre of a homogeneous liver region in an SUV-LBM volume
 * [z][y][x], for placing the PERCIST reference sphere. A voxel is homogeneous
 * when it and its eight in-plane neighbours are all at or above the floor and
 * their standard deviation is at most the SD limit; the liver is taken as the
 * largest connected homogeneous region.
 */
public class LiverDetector implements LiverAppInterface {

    private static final Logger LOGGER = Logger.getLogger(LiverDetector.class.getName());

    /**
     * Returns a copy of the volume with the patient-left half (the half without the liver) set to
     * 0. DICOM x runs from the patient's right to the patient's left, so that is the upper half
     * of x.
     */
    public static float[][][] removeContraLateralData(float[][][] data) {
        float[][][] result = MatrixOps.copy(data);
        int half = data[0][0].length / 2;
        for (float[][] plane : result) {
            for (float[] row : plane) {
                for (int x = half; x < row.length; x++) {
                    row[x] = 0f;
                }
            }
        }
        return result;
    }

    /**
     * SLICE picks the axial slice whose largest homogeneous region is biggest and still has an SD
     * within the limit; VOLUME takes the largest homogeneous region in 3D; MIXED takes that 3D
     * region and its most populated slice. The centre returned always lies on a voxel of the
     * region; if there is no homogeneous voxel at all, the centre of the volume is returned.
     *
     * @param data SUV-LBM volume [z][y][x]
     * @param floor lowest value a liver voxel may have
     * @param SDLimit largest standard deviation of a homogeneous neighbourhood
     * @param method detection method
     * @return voxel coordinates of the liver centre, never null
     */
    public static coords3D detectLiver(float[][][] data, float floor, float SDLimit, DETECTMETHOD method) {
        boolean[][][] homogeneous = getHomogeneousMask(data, floor, SDLimit);
        coords3D centre = null;
        switch (method) {
            case VOLUME: {
                boolean[][][] region = largestRegion(homogeneous);
                if (region != null) {
                    centre = volumeCentre(region);
                }
                break;
            }
            case MIXED: {
                boolean[][][] region = largestRegion(homogeneous);
                if (region != null) {
                    int bestZ = 0;
                    for (int z = 1; z < region.length; z++) {
                        if (MatrixOps.countTrues(region[z]) > MatrixOps.countTrues(region[bestZ])) {
                            bestZ = z;
                        }
                    }
                    centre = sliceCentre(region[bestZ], bestZ);
                }
                break;
            }
            case SLICE:
            default: {
                int bestCount = 0;
                for (int z = 0; z < data.length; z++) {
                    boolean[][][] region = largestRegion(new boolean[][][]{homogeneous[z]});
                    if (region == null) {
                        continue;
                    }
                    float[][] values = new float[region[0].length][region[0][0].length];
                    for (int y = 0; y < values.length; y++) {
                        for (int x = 0; x < values[0].length; x++) {
                            values[y][x] = region[0][y][x] ? data[z][y][x] : 0f;
                        }
                    }
                    statistics stats = MatrixOps.getStatistics(values);
                    int count = MatrixOps.countTrues(region[0]);
                    if (stats.getStdev() <= SDLimit && count > bestCount) {
                        bestCount = count;
                        centre = sliceCentre(region[0], z);
                    }
                }
                break;
            }
        }
        if (centre == null) {
            LOGGER.log(Level.WARNING, "No homogeneous liver region found; using the volume centre.");
            centre = new coords3D(data[0][0].length / 2, data[0].length / 2, data.length / 2);
        }
        return centre;
    }

    private static boolean[][][] getHomogeneousMask(float[][][] data, float floor, float SDLimit) {
        boolean[][][] mask = new boolean[data.length][data[0].length][data[0][0].length];
        for (int z = 0; z < data.length; z++) {
            for (int y = 1; y < data[0].length - 1; y++) {
                for (int x = 1; x < data[0][0].length - 1; x++) {
                    double sum = 0d, sumsqr = 0d;
                    boolean aboveFloor = true;
                    for (int ny = y - 1; ny <= y + 1 && aboveFloor; ny++) {
                        for (int nx = x - 1; nx <= x + 1; nx++) {
                            float v = data[z][ny][nx];
                            aboveFloor &= v >= floor;
                            sum += v;
                            sumsqr += v * v;
                        }
                    }
                    double mean = sum / 9d;
                    mask[z][y][x] = aboveFloor && Math.sqrt(Math.max(0d, sumsqr / 9d - mean * mean)) <= SDLimit;
                }
            }
        }
        return mask;
    }

    /**
     * The largest 26-connected region of the mask (8-connected for a single slice), or null if
     * the mask is empty.
     */
    private static boolean[][][] largestRegion(boolean[][][] mask) {
        int depth = mask.length, height = mask[0].length, width = mask[0][0].length;
        int[][][] labels = new int[depth][height][width];
        int label = 0, bestLabel = 0, bestSize = 0;
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (!mask[z][y][x] || labels[z][y][x] != 0) {
                        continue;
                    }
                    label++;
                    int size = 0;
                    labels[z][y][x] = label;
                    queue.add(new int[]{z, y, x});
                    while (!queue.isEmpty()) {
                        int[] p = queue.poll();
                        size++;
                        for (int nz = Math.max(0, p[0] - 1); nz <= Math.min(depth - 1, p[0] + 1); nz++) {
                            for (int ny = Math.max(0, p[1] - 1); ny <= Math.min(height - 1, p[1] + 1); ny++) {
                                for (int nx = Math.max(0, p[2] - 1); nx <= Math.min(width - 1, p[2] + 1); nx++) {
                                    if (mask[nz][ny][nx] && labels[nz][ny][nx] == 0) {
                                        labels[nz][ny][nx] = label;
                                        queue.add(new int[]{nz, ny, nx});
                                    }
                                }
                            }
                        }
                    }
                    if (size > bestSize) {
                        bestSize = size;
                        bestLabel = label;
                    }
                }
            }
        }
        if (bestLabel == 0) {
            return null;
        }
        boolean[][][] region = new boolean[depth][height][width];
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    region[z][y][x] = labels[z][y][x] == bestLabel;
                }
            }
        }
        return region;
    }

    private static coords3D sliceCentre(boolean[][] region, int z) {
        float[][] indicator = new float[region.length][region[0].length];
        for (int y = 0; y < region.length; y++) {
            for (int x = 0; x < region[0].length; x++) {
                indicator[y][x] = region[y][x] ? 1f : 0f;
            }
        }
        coords2D c = MatrixOps.calcCentroid(indicator, 0f);
        return nearestInRegion(new boolean[][][]{region}, c.getX(), c.getY(), 0, z);
    }

    private static coords3D volumeCentre(boolean[][][] region) {
        long sumX = 0, sumY = 0, sumZ = 0, count = 0;
        for (int z = 0; z < region.length; z++) {
            for (int y = 0; y < region[0].length; y++) {
                for (int x = 0; x < region[0][0].length; x++) {
                    if (region[z][y][x]) {
                        sumX += x;
                        sumY += y;
                        sumZ += z;
                        count++;
                    }
                }
            }
        }
        return nearestInRegion(region, (int) (sumX / count), (int) (sumY / count), (int) (sumZ / count), 0);
    }

    /**
     * The region voxel nearest to (x, y, z); a concave region's centroid may lie outside it. zOffset
     * is added to the z of the result.
     */
    private static coords3D nearestInRegion(boolean[][][] region, int cx, int cy, int cz, int zOffset) {
        if (region[cz][cy][cx]) {
            return new coords3D(cx, cy, cz + zOffset);
        }
        coords3D best = null;
        long bestDist = Long.MAX_VALUE;
        for (int z = 0; z < region.length; z++) {
            for (int y = 0; y < region[0].length; y++) {
                for (int x = 0; x < region[0][0].length; x++) {
                    long dist = (long) (x - cx) * (x - cx) + (long) (y - cy) * (y - cy) + (long) (z - cz) * (z - cz);
                    if (region[z][y][x] && dist < bestDist) {
                        bestDist = dist;
                        best = new coords3D(x, y, z + zOffset);
                    }
                }
            }
        }
        return best;
    }
}
