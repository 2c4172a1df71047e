/*
 * Applies 3D neighbourhood filters to a volume held as float[z][y][x] and returns a newly
 * allocated array of the same shape, reading src without writing to it. Each filter family has a
 * single-threaded path (nested z, y, x loops) and a multi-threaded path (one executor task per z
 * plane, each writing only its own result plane), chosen by ThreadManager's multithreaded flag at
 * dispatch time. Neighbours that fall outside the volume are folded back in with getNormalIndex,
 * except in the density filter, which drops them. The radiomic path quantizes each neighbourhood
 * into grey levels, builds a symmetric co-occurrence matrix and reduces it to one texture
 * statistic through calcRadiomicStatistic. A static progress callback, shared by every call,
 * receives (plane, plane count) in the paths that report progress, and each worker logs its
 * elapsed time in seconds.
 */
package brivaNex;

import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Filter implements FilterInterface {

    /**
     * Shared logger; every worker method writes its wall-clock runtime here at INFO level,
     * computed as a nanoTime difference divided by 1e9.
     */
    private static final Logger LOGGER = Logger.getLogger(Filter.class.getName());

    /**
     * Optional callback taking (index of the finished z plane, total planes). It is static, so one
     * registration applies to every later call from any thread, and null disables reporting
     * because each caller checks for null first. In the multi-threaded paths it runs on pool
     * threads, so planes can arrive out of order and calls can overlap.
     */
    private static BiConsumer<Integer, Integer> progressUpdate;

    public static boolean getMP() {
        // Read afresh on every dispatch, so changing the flag in ThreadManager affects the next
        // filter call, not one already running.
        return ThreadManager.getMultiThreadedState();
    }

    public static void setProgressUpdate(BiConsumer<Integer, Integer> _progressUpdate) {
        // Replaces the shared callback for all later filter calls; passing null stops progress
        // reporting.
        progressUpdate = _progressUpdate;
    }

    /**
     * Helper function to ensure the referenced pixels/voxels exist (avoid
     * exceptions)
     */
    private static int getNormalIndex(int target, int offset, int max) {
        // Below zero the index is mirrored about 0, e.g. -2 becomes 2. At or past max the result
        // is max - offset - 1, which depends only on the kernel offset and not on target: with max
        // 10, offset 1 gives 8 and offset 2 gives 7. The result stays inside [0, max) only while
        // the kernel half-width is smaller than max, because -target needs target > -max and max -
        // offset - 1 needs offset < max.
        return (target < 0) ? -target : (target >= max) ? (max - offset) - 1 : target;
    }

    public static float[][][] filterAverage(float[][][] src, int kernel_size, FILTER_SHAPE filter_shape) {
        // The averaging kernel holds only 0s and 1s, so its gain is the count of ones and
        // filter3D1Kernel divides by it, giving the plain mean of the covered neighbours: 27 of
        // them for a 3-wide cube, 7 for a 3-wide sphere.
        int[][][] kernel = getAveragingKernel(kernel_size, filter_shape);
        return filter3D1Kernel(src, kernel);
    }

    public static float[][][] filterModal(float[][][] src, int kernel_size, FILTER_SHAPE filter_shape) {
        // Any shape other than SPHERICAL, cubic included, goes to the cube version; a null
        // filter_shape throws NullPointerException at equals.
        return (filter_shape.equals(FILTER_SHAPE.SPHERICAL))
                ? filterModalSphere(src, kernel_size)
                : filterModalCube(src, kernel_size);
    }

    private static float[][][] filterModalSphere(float[][][] src, int kernel_size) {
        // Both branches compute the same value for every voxel; only the scheduling differs.
        return (getMP())
                ? filterModalSphere_MP(src, kernel_size)
                : filterModalSphere_SP(src, kernel_size);
    }

    private static float[][][] filterModalSphere_SP(float[][][] src, int kernel_size) {
        long timer = System.nanoTime();
        // The output shape is taken from src[0] and src[0][0], so every plane and row is expected
        // to match the first; an empty outer array fails here with ArrayIndexOutOfBoundsException.
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];
        // An even size is bumped to the next odd one so the window has a centre voxel, e.g. 4
        // becomes 5 with half_kernel 2.
        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // A fresh voxelSet per output voxel, so samples never carry over from one
                    // neighbourhood to the next.
                    voxelSet voxels = new voxelSet();

                    for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                        for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                            for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                // An integer offset is kept when its Euclidean distance from the
                                // centre is at most half_kernel; for half_kernel 1 this leaves the
                                // centre and its 6 face neighbours, for half_kernel 2 it leaves 33
                                // of the 125 cube positions.
                                double radius = Math.sqrt((xk * xk) + (yk * yk) + (zk * zk));
                                if (radius <= half_kernel) {
                                    // Edge neighbours are folded back with getNormalIndex, so
                                    // border voxels still collect the full sample count, with some
                                    // source voxels counted twice.
                                    int zIdx = getNormalIndex(z + zk, zk, src.length);
                                    int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                    int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                    voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                                }
                            }
                        }
                    }
                    // Whatever getModal yields for the gathered samples is cast to float for
                    // storage.
                    result[z][y][x] = (float) voxels.getModal();
                }
            }
            // Reported once per completed z plane, in increasing order in this single-threaded
            // path.
            if (progressUpdate != null) {
                progressUpdate.accept(z, src.length);
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterModalSphere_MP(float[][][] src, int kernel_size) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;

        // The pool is requested with the plane count; each task below owns one z plane and writes
        // only result[_z], so no two tasks write the same element and src is only read.
        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int z = 0; z < src.length; z++) {
            // Lambdas can capture only effectively final locals, hence the copy of the loop
            // counter.
            final int _z = z;
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        voxelSet voxels = new voxelSet();
                        for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                            for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                                for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                    double radius = Math.sqrt((xk * xk) + (yk * yk) + (zk * zk));
                                    if (radius <= half_kernel) {
                                        int zIdx = getNormalIndex(_z + zk, zk, src.length);
                                        int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                        int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                        voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                                    }
                                }
                            }
                        }
                        result[_z][y][x] = (float) voxels.getModal();
                    }
                }
                // Runs on the worker thread as soon as its plane is done, so the callback sees
                // planes in completion order rather than index order.
                if (progressUpdate != null) {
                    progressUpdate.accept(_z, src.length);
                }
            });
        }

        // shutdown lets the queued plane tasks finish while refusing new ones; the loop then spins
        // until every task has run, so result is complete before it is logged and returned.
        exec.shutdown();
        while (!exec.isTerminated()) {
            // wait
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterModalCube(float[][][] src, int kernel_size) {
        return (getMP())
                ? filterModalCube_MP(src, kernel_size)
                : filterModalCube_SP(src, kernel_size);
    }

    private static float[][][] filterModalCube_SP(float[][][] src, int kernel_size) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // Unlike the spherical versions, every offset in the kernel_size³ cube is
                    // sampled, e.g. 27 values for size 3 and 125 for size 5.
                    voxelSet voxels = new voxelSet();
                    for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                        for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                            for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                int zIdx = getNormalIndex(z + zk, zk, src.length);
                                int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                            }
                        }
                    }
                    result[z][y][x] = (float) voxels.getModal();
                }
            }
            if (progressUpdate != null) {
                progressUpdate.accept(z, src.length);
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterModalCube_MP(float[][][] src, int kernel_size) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;

        // Same per-plane task split as the spherical modal path, so result planes are filled
        // independently.
        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int z = 0; z < src.length; z++) {
            final int _z = z;
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        voxelSet voxels = new voxelSet();
                        for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                            for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                                for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                    int zIdx = getNormalIndex(_z + zk, zk, src.length);
                                    int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                    int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                    voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                                }
                            }
                        }
                        result[_z][y][x] = (float) voxels.getModal();
                    }
                }
                if (progressUpdate != null) {
                    progressUpdate.accept(_z, src.length);
                }
            });
        }

        // Blocks by spinning until all plane tasks have finished; returning earlier could hand
        // back planes still being written.
        exec.shutdown();
        while (!exec.isTerminated()) {
            // wait
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    public static float[][][] filterMedian(float[][][] src, int kernel_size, FILTER_SHAPE filter_shape) {
        // Same shape dispatch as filterModal: only SPHERICAL selects the sphere.
        return (filter_shape.equals(FILTER_SHAPE.SPHERICAL))
                ? filterMedianSphere(src, kernel_size)
                : filterMedianCube(src, kernel_size);
    }

    private static float[][][] filterMedianSphere(float[][][] src, int kernel_size) {
        return (getMP())
                ? filterMedianSphere_MP(src, kernel_size)
                : filterMedianSphere_SP(src, kernel_size);
    }

    private static float[][][] filterMedianSphere_MP(float[][][] src, int kernel_size) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];
        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;

        // One task per z plane again; each task only reads src and writes its own result plane.
        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);
        for (int z = 0; z < src.length; z++) {
            final int _z = z;
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        voxelSet voxels = new voxelSet();
                        for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                            for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                                for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                    double radius = Math.sqrt((xk * xk) + (yk * yk) + (zk * zk));
                                    if (radius <= half_kernel) {
                                        int zIdx = getNormalIndex(_z + zk, zk, src.length);
                                        int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                        int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                        voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                                    }
                                }
                            }
                        }
                        // The only difference from the modal sphere path is that getMedian reduces
                        // the samples.
                        result[_z][y][x] = (float) voxels.getMedian();
                    }
                }
                if (progressUpdate != null) {
                    progressUpdate.accept(_z, src.length);
                }
            });
        }
        exec.shutdown();
        while (!exec.isTerminated()) {
            // wait
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterMedianSphere_SP(float[][][] src, int kernel_size) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];
        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    voxelSet voxels = new voxelSet();
                    for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                        for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                            for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                double radius = Math.sqrt((xk * xk) + (yk * yk) + (zk * zk));
                                if (radius <= half_kernel) {
                                    int zIdx = getNormalIndex(z + zk, zk, src.length);
                                    int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                    int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                    voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                                }
                            }
                        }
                    }
                    // Median of the spherical sample set, cast to float.
                    result[z][y][x] = (float) voxels.getMedian();
                }
            }
            if (progressUpdate != null) {
                progressUpdate.accept(z, src.length);
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterMedianCube(float[][][] src, int kernel_size) {
        return (getMP())
                ? filterMedianCube_MP(src, kernel_size)
                : filterMedianCube_SP(src, kernel_size);
    }

    private static float[][][] filterMedianCube_SP(float[][][] src, int kernel_size) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];
        // Rounded up to odd exactly as in the modal paths, so median and modal filters of the same
        // size cover identical windows.
        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    voxelSet voxels = new voxelSet();
                    for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                        for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                            for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                int zIdx = getNormalIndex(z + zk, zk, src.length);
                                int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                            }
                        }
                    }
                    // Median of the full cube of kernel_size³ mirrored samples.
                    result[z][y][x] = (float) voxels.getMedian();
                }
            }
            if (progressUpdate != null) {
                progressUpdate.accept(z, src.length);
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterMedianCube_MP(float[][][] src, int kernel_size) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];
        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);
        for (int z = 0; z < src.length; z++) {
            final int _z = z;
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        voxelSet voxels = new voxelSet();
                        for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                            for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                                for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                    int zIdx = getNormalIndex(_z + zk, zk, src.length);
                                    int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                    int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                    voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                                }
                            }
                        }
                        // Each task writes only its own plane, so no locking is needed around
                        // result.
                        result[_z][y][x] = (float) voxels.getMedian();
                    }
                }
                if (progressUpdate != null) {
                    progressUpdate.accept(_z, src.length);
                }
            });
        }
        exec.shutdown();
        while (!exec.isTerminated()) {
            // wait
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    public static float[][][] filterKernel3D(float[][][] src, String filter) {
        // The name is resolved through FILTER_KERNELS.setValue; any constant that getKernel does
        // not map to an edge table gives null, and then null is returned instead of a filtered
        // volume.
        FILTER_KERNELS fk = FILTER_KERNELS.setValue(filter);
        int[][][] kernel = getKernel(fk);
        // getKernel is called a second time for the argument, which hands back the same static
        // table as kernel.
        return (kernel != null) ? filter3D1Kernel(src, getKernel(fk)) : null;
    }

    private static int[][][] getKernel(FILTER_KERNELS filter_Kernel) {
        // Returns the shared static tables themselves, so writing into the returned array would
        // change every later filter that uses it.
        switch (filter_Kernel) {
            case EDGE1:
                return EDGE_3D_1;
            case EDGE2:
                return EDGE_3D_2;
            case EDGE3:
                return EDGE_3D_3;
            default:
                return null;
        }
    }

    /**
     * Builds a kernel_size³ mask of ones, either the full cube or, for SPHERICAL, only the offsets
     * within half_kernel of the centre; an even size is rounded up to odd first.
     */
    private static int[][][] getAveragingKernel(int kernel_size, FILTER_SHAPE filter_shape) {
        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;
        final int[][][] kernel = new int[kernel_size][kernel_size][kernel_size];
        for (int z = -half_kernel; z <= half_kernel; z++) {
            for (int y = -half_kernel; y <= half_kernel; y++) {
                for (int x = -half_kernel; x <= half_kernel; x++) {
                    if (filter_shape.equals(FILTER_SHAPE.SPHERICAL)) {
                        double radius = Math.sqrt((z * z) + (y * y) + (x * x));
                        if (radius <= half_kernel) {
                            // Offsets are shifted by half_kernel to array indices, e.g. offset -1
                            // with half_kernel 1 lands at index 0.
                            kernel[z + half_kernel][y + half_kernel][x + half_kernel] = 1;
                        }
                    } else {
                        kernel[z + half_kernel][y + half_kernel][x + half_kernel] = 1;
                    }
                }
            }
        }
        return kernel;
    }

    /**
     * Weights sum to 0 (centre 6 against six face neighbours at -1), so calcFilterGain yields 0
     * and filter3D1Kernel stores the raw weighted sum, which is 0 on flat regions.
     */
    private static final int[][][] EDGE_3D_1 = {
        {{0, 0, 0}, {0, -1, 0}, {0, 0, 0}},
        {{0, -1, 0}, {-1, 6, -1}, {0, -1, 0}},
        {{0, 0, 0}, {0, -1, 0}, {0, 0, 0}}
    };

    /**
     * Centre 26 against all 26 neighbours at -1, again summing to 0.
     */
    private static final int[][][] EDGE_3D_2 = {
        {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}},
        {{-1, -1, -1}, {-1, 26, -1}, {-1, -1, -1}},
        {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}}
    };

    /**
     * Centre 32 against six face neighbours at -2 and twenty other neighbours at -1, which also
     * sums to 0.
     */
    private static final int[][][] EDGE_3D_3 = {
        {{-1, -1, -1}, {-1, -2, -1}, {-1, -1, -1}},
        {{-1, -2, -1}, {-2, 32, -2}, {-1, -2, -1}},
        {{-1, -1, -1}, {-1, -2, -1}, {-1, -1, -1}}
    };

    /**
     * Read by filterSobelFeldman; the sign flips along x, the innermost index, so the weights at x
     * offset -1 add to 16 and those at +1 add to -16, cancelling on a constant volume.
     */
    public static final int[][][] SOBEL_FELDMAN_3D_X = {
        {{1, 0, -1}, {2, 0, -2}, {1, 0, -1}},
        {{2, 0, -2}, {4, 0, -4}, {2, 0, -2}},
        {{1, 0, -1}, {2, 0, -2}, {1, 0, -1}}
    };

    /**
     * Same weights arranged so the sign flips along y, the middle index.
     */
    public static final int[][][] SOBEL_FELDMAN_3D_Y = {
        {{1, 2, 1}, {0, 0, 0}, {-1, -2, -1}},
        {{2, 4, 2}, {0, 0, 0}, {-2, -4, -2}},
        {{1, 2, 1}, {0, 0, 0}, {-1, -2, -1}}
    };

    /**
     * Sign flips along z, the outermost index: the first plane is positive, the last negative, the
     * middle plane all zero.
     */
    public static final int[][][] SOBEL_FELDMAN_3D_Z = {
        {{1, 2, 1}, {2, 4, 2}, {1, 2, 1}},
        {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}},
        {{-1, -2, -1}, {-2, -4, -2}, {-1, -2, -1}}
    };

    private static float[][][] filter3D1Kernel(float[][][] src, int[][][] kernel) {
        return (getMP())
                ? filter3D1Kernel_MP(src, kernel)
                : filter3D1Kernel_SP(src, kernel);
    }

    /**
     * Sum of all weights; filter3D1Kernel divides by it unless it is 0, so ones masks become
     * averages while the zero-sum edge tables pass raw sums through. Row and column counts come
     * from kernel[0], so every plane must share that shape.
     */
    private static int calcFilterGain(int[][][] kernel) {
        int sum = 0;
        for (int[][] kernelPlane : kernel) {
            for (int y = 0; y < kernel[0].length; y++) {
                for (int x = 0; x < kernel[0][0].length; x++) {
                    sum += kernelPlane[y][x];
                }
            }
        }
        return sum;
    }

    private static float[][][] filter3D1Kernel_SP(float[][][] src, int[][][] kernel) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        // Half-widths come from the kernel's own dimensions, putting its centre at length / 2; odd
        // lengths are expected, since an even length would make the loops reach one index past the
        // end.
        final int kZ = kernel.length / 2;
        final int kY = kernel[0].length / 2;
        final int kX = kernel[0][0].length / 2;
        final int filterGain = calcFilterGain(kernel);

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    float voxel_sum = 0;
                    for (int zk = -kZ; zk <= kZ; zk++) {
                        for (int yk = -kY; yk <= kY; yk++) {
                            for (int xk = -kX; xk <= kX; xk++) {
                                int kWeight = kernel[zk + kZ][yk + kY][xk + kX];
                                // Zero weights are skipped, so a spherical mask costs only its
                                // ones and the zero corners of EDGE_3D_1 cost nothing.
                                if (kWeight != 0) {
                                    int zIdx = getNormalIndex(z + zk, zk, src.length);
                                    int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                    int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                    voxel_sum += src[zIdx][yIdx][xIdx] * kWeight;
                                }
                            }
                        }
                    }
                    // Worked case: a 3×3×3 ones kernel over a region of value 2 sums 54, divided
                    // by gain 27 gives 2; an edge table with gain 0 stores the raw sum unchanged.
                    result[z][y][x] = (filterGain == 0) ? voxel_sum : voxel_sum / filterGain;
                }
            }
            if (progressUpdate != null) {
                progressUpdate.accept(z, src.length);
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filter3D1Kernel_MP(float[][][] src, int[][][] kernel) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        final int kZ = kernel.length / 2;
        final int kY = kernel[0].length / 2;
        final int kX = kernel[0][0].length / 2;
        final int filterGain = calcFilterGain(kernel);

        // One task per z plane; kernel and filterGain are computed once above and only read by the
        // tasks.
        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);
        for (int z = 0; z < src.length; z++) {
            final int _z = z;
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        float voxel_sum = 0;
                        for (int zk = -kZ; zk <= kZ; zk++) {
                            for (int yk = -kY; yk <= kY; yk++) {
                                for (int xk = -kX; xk <= kX; xk++) {
                                    int kWeight = kernel[zk + kZ][yk + kY][xk + kX];
                                    if (kWeight != 0) {
                                        int zIdx = getNormalIndex(_z + zk, zk, src.length);
                                        int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                        int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                        voxel_sum += src[zIdx][yIdx][xIdx] * kWeight;
                                    }
                                }
                            }
                        }
                        // Same normalisation rule as the single-threaded path, so both produce
                        // identical values.
                        result[_z][y][x] = (filterGain == 0) ? voxel_sum : voxel_sum / filterGain;
                    }
                }
                if (progressUpdate != null) {
                    progressUpdate.accept(_z, src.length);
                }
            });
        }
        // Waits by spinning until every plane task has completed before the result is used.
        exec.shutdown();
        while (!exec.isTerminated()) {
            // wait
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    /**
     * Combines the three directional Sobel-Feldman responses into one gradient magnitude per
     * voxel, with edges mirrored by getNormalIndex.
     */
    public static float[][][] filterSobelFeldman(float[][][] src) {
        return (getMP())
                ? filterSobelFeldman_MP(src)
                : filterSobelFeldman_SP(src);
    }

    private static float[][][] filterSobelFeldman_SP(float[][][] src) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    float voxelX_sum = 0;
                    float voxelY_sum = 0;
                    float voxelZ_sum = 0;
                    // Fixed 3×3×3 window; a single pass gathers all three directional sums from
                    // the same 27 neighbours.
                    for (int zk = -1; zk <= 1; zk++) {
                        for (int yk = -1; yk <= 1; yk++) {
                            for (int xk = -1; xk <= 1; xk++) {
                                int zIdx = getNormalIndex(z + zk, zk, src.length);
                                int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                voxelX_sum += src[zIdx][yIdx][xIdx] * SOBEL_FELDMAN_3D_X[zk + 1][yk + 1][xk + 1];
                                voxelY_sum += src[zIdx][yIdx][xIdx] * SOBEL_FELDMAN_3D_Y[zk + 1][yk + 1][xk + 1];
                                voxelZ_sum += src[zIdx][yIdx][xIdx] * SOBEL_FELDMAN_3D_Z[zk + 1][yk + 1][xk + 1];
                            }
                        }
                    }
                    // Magnitude sqrt(gx² + gy² + gz²): a volume rising by 1 per voxel along x
                    // gives gx = 16·v(x-1) − 16·v(x+1) = −32 and magnitude 32 in the interior,
                    // while a constant volume gives 0.
                    result[z][y][x] = (float) Math.sqrt((voxelX_sum * voxelX_sum) + (voxelY_sum * voxelY_sum) + (voxelZ_sum * voxelZ_sum));
                }
            }
            if (progressUpdate != null) {
                progressUpdate.accept(z, src.length);
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterSobelFeldman_MP(float[][][] src) {
        long timer = System.nanoTime();

        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        // Same per-plane split as the other multi-threaded filters; the three tables are only
        // read.
        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);
        for (int z = 0; z < src.length; z++) {
            final int _z = z;
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        float voxelX_sum = 0;
                        float voxelY_sum = 0;
                        float voxelZ_sum = 0;
                        for (int zk = -1; zk <= 1; zk++) {
                            for (int yk = -1; yk <= 1; yk++) {
                                for (int xk = -1; xk <= 1; xk++) {
                                    int zIdx = getNormalIndex(_z + zk, zk, src.length);
                                    int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                    int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                    voxelX_sum += src[zIdx][yIdx][xIdx] * SOBEL_FELDMAN_3D_X[zk + 1][yk + 1][xk + 1];
                                    voxelY_sum += src[zIdx][yIdx][xIdx] * SOBEL_FELDMAN_3D_Y[zk + 1][yk + 1][xk + 1];
                                    voxelZ_sum += src[zIdx][yIdx][xIdx] * SOBEL_FELDMAN_3D_Z[zk + 1][yk + 1][xk + 1];
                                }
                            }
                        }
                        // Identical magnitude formula to the single-threaded path.
                        result[_z][y][x] = (float) Math.sqrt((voxelX_sum * voxelX_sum) + (voxelY_sum * voxelY_sum) + (voxelZ_sum * voxelZ_sum));
                    }
                }
                if (progressUpdate != null) {
                    progressUpdate.accept(_z, src.length);
                }
            });
        }
        exec.shutdown();
        while (!exec.isTerminated()) {
            // wait
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    /**
     * Weighted mean over a neighbourhood whose shape and integer weights come from densities,
     * centred at its middle index.
     */
    public static float[][][] filterByDensity(float[][][] src, int[][][] densities) {
        return (getMP())
                ? filterByDensity_MP(src, densities)
                : filterByDensity_SP(src, densities);
    }

    private static float[][][] filterByDensity_SP(float[][][] src, int[][][] densities) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        // Half-extents per axis; densities is expected to have odd dimensions so the window is
        // centred on the voxel.
        int zOffs = densities.length / 2;
        int yOffs = densities[0].length / 2;
        int xOffs = densities[0][0].length / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    float cumPixel = 0;
                    int cumDensity = 0;
                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;
                        // Unlike the other filters, neighbours outside the volume are dropped
                        // rather than mirrored, so border voxels average over fewer samples.
                        if (zp >= 0 && zp < src.length) {
                            for (int fY = -yOffs; fY <= yOffs; fY++) {
                                int yp = y + fY;
                                if (yp >= 0 && yp < src[0].length) {
                                    for (int fX = -xOffs; fX <= xOffs; fX++) {
                                        int xp = x + fX;
                                        if (xp >= 0 && xp < src[0][0].length) {
                                            // Only positive weights count; zero and negative
                                            // entries are left out of both the weighted sum and
                                            // the weight total.
                                            if (densities[fZ + zOffs][fY + yOffs][fX + xOffs] > 0) {
                                                cumPixel += src[zp][yp][xp] * densities[fZ + zOffs][fY + yOffs][fX + xOffs];
                                                cumDensity += densities[fZ + zOffs][fY + yOffs][fX + xOffs];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Example: weights 1 and 3 on values 2 and 6 give (2 + 18) / 4 = 5; when no
                    // positive weight falls inside the volume the voxel keeps its default 0.
                    if (cumDensity > 0) {
                        result[z][y][x] = cumPixel / cumDensity;
                    }
                }
            }
        }

        // This single-threaded path reports no progress, while the multi-threaded one does per
        // plane.
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterByDensity_MP(float[][][] src, int[][][] densities) {
        long timer = System.nanoTime();
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        int zOffs = densities.length / 2;
        int yOffs = densities[0].length / 2;
        int xOffs = densities[0][0].length / 2;

        // Each task owns one z plane; densities and the offsets are shared read-only.
        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);
        for (int z = 0; z < src.length; z++) {
            final int _z = z;
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        float cumPixel = 0;
                        int cumDensity = 0;
                        for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                            int zp = _z + fZ;
                            if (zp >= 0 && zp < src.length) {
                                for (int fY = -yOffs; fY <= yOffs; fY++) {
                                    int yp = y + fY;
                                    if (yp >= 0 && yp < src[0].length) {
                                        for (int fX = -xOffs; fX <= xOffs; fX++) {
                                            int xp = x + fX;
                                            if (xp >= 0 && xp < src[0][0].length) {
                                                if (densities[fZ + zOffs][fY + yOffs][fX + xOffs] > 0) {
                                                    cumPixel += src[zp][yp][xp] * densities[fZ + zOffs][fY + yOffs][fX + xOffs];
                                                    cumDensity += densities[fZ + zOffs][fY + yOffs][fX + xOffs];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Same zero-total rule as the single-threaded path: the voxel stays 0.
                        if (cumDensity > 0) {
                            result[_z][y][x] = cumPixel / cumDensity;
                        }
                    }
                }
                if (progressUpdate != null) {
                    progressUpdate.accept(_z, src.length);
                }
            });
        }

        exec.shutdown();
        while (!exec.isTerminated()) {
            // wait
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    public static float[][][] filterRadiomic(float[][][] src, String domain, String fShape, int kernel_size, int levels, boolean normal_indices, TEXTURE_KERNELS statistic) {
        // domain GLOBAL quantizes against the range of the whole volume, any other string against
        // each neighbourhood's own range; normal_indices scales both the matrix and the index
        // coordinates used by the statistics.
        return (getMP())
                ? filterRadiomic_MP(src, domain, fShape, kernel_size, levels, normal_indices, statistic)
                : filterRadiomic_SP(src, domain, fShape, kernel_size, levels, normal_indices, statistic);
    }

    /**
     * Scans every value once; an empty array returns {Float.MAX_VALUE, -Float.MAX_VALUE}
     * unchanged.
     */
    private static float[] getMinMax(float[][][] src) {
        float[] minmax = new float[2];
        minmax[0] = Float.MAX_VALUE;
        minmax[1] = -Float.MAX_VALUE;

        for (float[][] plane : src) {
            for (float[] vector : plane) {
                for (int i = 0; i < vector.length; i++) {
                    minmax[0] = Math.min(minmax[0], vector[i]);
                    minmax[1] = Math.max(minmax[1], vector[i]);
                }
            }
        }
        return minmax;
    }

    /**
     * Change a float pixel array into quantized integer levels.
     *
     * @param src float based pixel array
     * @param _minmax precomputed min and max, if local values required,
     * set to null
     * @param levels to quantize into
     * @return equivalent integer space array with levels
     */
    private static int[][][] imHistogram(float[][][] src, float[] _minmax, int levels) {
        int[][][] result = new int[src.length][src[0].length][src[0][0].length];
        float[] minmax;
        if (_minmax == null) {
            minmax = getMinMax(src);
        } else {
            minmax = _minmax;
        }
        // A flat buffer has range 0, so (v - min) / range is 0/0, which is NaN in float, and (int)
        // NaN is 0, putting every voxel on level 0.
        float range = minmax[1] - minmax[0];
        // levels - 1 so the maximum maps to the last valid index instead of one past it.
        float _levels = levels - 1;
        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // Scales into [0, levels - 1] and truncates, so only the maximum reaches the
                    // top level: with min 0, max 10 and 8 levels, 5 maps to 3.5 and then 3, while
                    // 10 maps to 7. These values index calcCOMatrix's levels×levels array
                    // directly.
                    result[z][y][x] = (int) (((src[z][y][x] - minmax[0]) / range) * _levels);
                }
            }
        }

        return result;
    }

    /**
     * Tests whether (z, y, x) lies within hZ of the box centre (zz/2, yy/2, xx/2); only the z
     * half-size is used as radius, which for the cubic kernel_size³ buffers passed in equals the
     * other two.
     */
    private static boolean withinRadius(int z, int y, int x, int zz, int yy, int xx) {
        int hZ = zz / 2;
        int hY = yy / 2;
        int hX = xx / 2;
        int _z = z - hZ;
        int _y = y - hY;
        int _x = x - hX;
        double radius = Math.sqrt((_z * _z) + (_y * _y) + (_x * _x));
        return radius <= hZ;
    }

    /**
     * Counts grey-level pairs between each voxel and each of its up to 26 in-bounds neighbours in
     * the quantized buffer, then turns the counts into a symmetric, scaled matrix.
     */
    private static float[][] calcCOMatrix(int[][][] src, int levels, boolean qNormal, String fShape) {
        float[][] COMatrix = new float[levels][levels];

        // Always true here, so only the symmetric branch below runs.
        boolean force_symmetry = true;
        float sum = 0.0f;
        int maxZ = src.length;
        int maxY = src[0].length;
        int maxX = src[0][0].length;

        // Compared case-insensitively with the literal "Spherical"; any other string counts every
        // voxel of the buffer.
        boolean spheroid = fShape.equalsIgnoreCase("Spherical");

        for (int z = 0; z < maxZ; z++) {
            for (int y = 0; y < maxY; y++) {
                for (int x = 0; x < maxX; x++) {
                    // The sphere test limits only the centre voxel of each pair; its neighbours
                    // may lie outside the sphere.
                    if (!spheroid || withinRadius(z, y, x, maxZ, maxY, maxX)) {
                        for (int _z = -1; _z <= 1; _z++) {
                            int ofsZ = z + _z;
                            // Offsets are at most +1, so != max works as < max.
                            if (ofsZ >= 0 && ofsZ != maxZ) {
                                for (int _y = -1; _y <= 1; _y++) {
                                    int ofsY = y + _y;
                                    if (ofsY >= 0 && ofsY != maxY) {
                                        for (int _x = -1; _x <= 1; _x++) {
                                            int ofsX = x + _x;
                                            if (ofsX >= 0 && ofsX != maxX) {
                                                // The voxel is not paired with itself, leaving 26
                                                // directions; an interior voxel of a 3×3×3 buffer
                                                // adds 26 counts.
                                                if ((_z != 0) || (_y != 0) || (_x != 0)) {

                                                    // Row is the centre voxel's level, column the
                                                    // neighbour's; levels from imHistogram lie in [0,
                                                    // levels - 1], so they index the matrix without
                                                    // checks.
                                                    COMatrix[src[z][y][x]][src[ofsZ][ofsY][ofsX]]++;
                                                    sum++;

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        float[][] _comatrix = new float[levels][levels];

        // With qNormal the divisor carries 1/levels², so entries come out levels² times a plain
        // probability, e.g. 0.1 becomes 1.6 for 4 levels; calcRadiomicStatistic multiplies them
        // back by its dYX. With kernel_size 1 there are no neighbours, sum stays 0 and every entry
        // is 0/0, NaN.
        float dXY = (qNormal) ? 1.0f / (levels * levels) : 1.0f;
        for (int y = 0; y < levels; y++) {
            for (int x = 0; x < levels; x++) {
                // Symmetric form (C[y][x] + C[x][y]) / (2·sum·dXY): the matrix equals its
                // transpose and, without qNormal, its entries add up to 1.
                _comatrix[y][x] = (force_symmetry)
                        ? (COMatrix[y][x] + COMatrix[x][y]) / ((sum + sum) * dXY)
                        : COMatrix[y][x] / (sum * dXY);
            }
        }

        return _comatrix;
    }

    /**
     * Column-marginal mean: each column sum is weighted by its 1-based index x + 1 and by dX, and
     * the total is scaled by dX once more. Without qNormal dX is 1, so the result is Σ (x +
     * 1)·columnSum.
     */
    private static float getMeanOfCols(float[][] comatrix, float dX) {
        float meanOfCols = 0.0f;
        for (int x = 0; x < comatrix[0].length; x++) {
            float sum = 0.0f;
            for (float[] row : comatrix) {
                sum += row[x];
            }
            meanOfCols += (x + 1) * sum * dX;
        }
        meanOfCols *= dX;
        return meanOfCols;
    }

    /**
     * Spread of the column index around mean: each entry times ((x + 1)·dX − mean)², summed and
     * scaled by one dX factor; calcRadiomicStatistic takes the square root as a standard
     * deviation.
     */
    private static float getVarOfCols(float[][] comatrix, float mean, float dX) {
        float varOfCols = 0.0f;
        for (int x = 0; x < comatrix[0].length; x++) {
            for (float[] row : comatrix) {
                float term = (dX * (x + 1)) - mean;
                varOfCols += row[x] * term * term;
            }
        }
        varOfCols *= dX;
        return varOfCols;
    }

    /**
     * Row counterpart of getMeanOfCols, weighting each row sum by y + 1 and dY, then scaling by dY
     * again.
     */
    private static float getMeanOfRows(float[][] comatrix, float dY) {
        float meanOfRows = 0.0f;
        for (int y = 0; y < comatrix.length; y++) {
            float sum = 0.0f;
            for (int x = 0; x < comatrix[0].length; x++) {
                sum += comatrix[y][x];
            }
            meanOfRows += (y + 1) * sum * dY;
        }
        meanOfRows *= dY;
        return meanOfRows;
    }

    /**
     * Row counterpart of getVarOfCols, measured around the row mean.
     */
    private static float getVarOfRows(float[][] comatrix, float mean, float dY) {
        float varOfRows = 0.0f;
        for (int y = 0; y < comatrix.length; y++) {
            for (int x = 0; x < comatrix[0].length; x++) {
                float term = (dY * (y + 1)) - mean;
                varOfRows += comatrix[y][x] * term * term;
            }
        }
        varOfRows *= dY;
        return varOfRows;
    }

    /**
     * Reduces the matrix to one number. nY and nX are the 1-based row and column indices, divided
     * by the matrix size when qNormal, and dYX multiplies each entry by 1/size² to undo the
     * levels² factor applied in calcCOMatrix.
     */
    private static float calcRadiomicStatistic(float[][] comatrix, boolean qNormal, TEXTURE_KERNELS statistic) {
        float stat = 0.0f;
        float dYX = (float) ((qNormal) ? 1.0 / (comatrix.length * comatrix[0].length) : 1.0);
        float dX = (qNormal) ? 1.0f / ((float) comatrix[0].length) : 1.0f;
        float dY = (qNormal) ? 1.0f / ((float) comatrix.length) : 1.0f;

        // lazy evaluation variables
        Float mCols = null;
        // Boxed so that null can mean not yet computed; the means and deviations are filled on the
        // first cell that needs them and reused for the rest of the matrix.
        Float mRows = null;
        Float vCols = null;
        Float vRows = null;

        float nX;
        float nY;

        for (int y = 0; y < comatrix.length; y++) {
            nY = ((y + 1) * dY);
            for (int x = 0; x < comatrix[0].length; x++) {
                nX = ((x + 1) * dX);
                switch (statistic) {
                    case HOMOGENEITY:
                        // HOMOGENEITY divides by 1 + (nY − nX)², INVERSE_DIFFERENCE below by 1 +
                        // |nY − nX|; diagonal cells keep full weight in both.
                        stat += comatrix[y][x] * dYX / (1.0 + Math.pow(nY - nX, 2.0));
                        break;
                    case ENERGY:
                        stat += comatrix[y][x] * comatrix[y][x] * dYX;
                        break;
                    case ENTROPY:
                        // Empty cells are skipped because log(0) is −∞ and 0·−∞ would be NaN; the
                        // log argument is the dYX-scaled entry.
                        stat += (comatrix[y][x] > 0.0f)
                                ? -comatrix[y][x] * Math.log(comatrix[y][x] * dYX)
                                : 0;
                        break;
                    case CONTRAST:
                        // Example with qNormal and 4 levels: cell y = 0, x = 2 has nY = 0.25 and
                        // nX = 0.75, so its entry is weighted by 0.5² = 0.25.
                        stat += comatrix[y][x] * ((nY - nX) * (nY - nX)) * dYX;
                        break;
                    case DISSIMILARITY:
                        stat += comatrix[y][x] * Math.abs(nY - nX) * dYX;
                        break;
                    case INVERSE_DIFFERENCE:
                        stat += comatrix[y][x] * dYX / (1 + Math.abs(nY - nX));
                        break;
                    case AUTOCORRELATION:
                        stat += comatrix[y][x] * (nY * nX) * dYX;
                        break;
                    case MAXIMUM:
                        // MAXIMUM keeps the largest raw entry, without dYX scaling, starting from
                        // 0.
                        stat = (comatrix[y][x] > stat) ? comatrix[y][x] : stat;
                        break;
                    // Reached by every statistic not handled above; the marginal means are needed
                    // from here on.
                    default:
                        mCols = (mCols == null) ? getMeanOfCols(comatrix, dX) : mCols;
                        mRows = (mRows == null) ? getMeanOfRows(comatrix, dY) : mRows;

                        switch (statistic) {
                            case CLUSTER_TENDENCY:
                                stat += Math.pow((nY + nX - (mCols + mRows)), 2.0) * comatrix[y][x] * dYX;
                                break;
                            case CLUSTER_PROMINENCE:
                                stat += Math.pow((nY + nX - (mCols + mRows)), 4.0) * comatrix[y][x] * dYX;
                                break;
                            case CLUSTER_SHADE:
                                stat += Math.pow((nY + nX - (mCols + mRows)), 3.0) * comatrix[y][x] * dYX;
                                break;
                            // Reached only by statistics outside the cluster group; the standard
                            // deviations are computed once, on the first cell.
                            default:
                                vCols = (vCols == null) ? (float) Math.sqrt(getVarOfCols(comatrix, mCols, dX)) : vCols;
                                vRows = (vRows == null) ? (float) Math.sqrt(getVarOfRows(comatrix, mRows, dY)) : vRows;

                                // Only CORRELATION adds anything here; any other constant that
                                // reaches this switch leaves stat at 0.
                                switch (statistic) {
                                    case CORRELATION:
                                        // Each cell adds the product of its column and row
                                        // deviations from the means, each divided by its standard
                                        // deviation, weighted by the scaled entry.
                                        stat += ((nX - mCols) / vCols) * ((nY - mRows) / vRows) * comatrix[y][x] * dYX;
                                        break;
                                }
                        }
                }
            }
        }

        return stat;
    }

    private static float[][][] filterRadiomic_SP(float[][][] src, String domain, String fShape, int kernel_size, int levels, boolean normal_indices, TEXTURE_KERNELS statistic) {
        long timer = System.nanoTime();

        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        // Rounded up to odd so the buffer has a centre voxel, matching the other filters.
        kernel_size = (kernel_size % 2 == 0) ? kernel_size + 1 : kernel_size;
        final int half_kernel = kernel_size / 2;
        int[][][] histo;
        float[][] comatrix;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // A new kernel_size³ buffer per voxel holds the mirrored neighbourhood, so
                    // quantization and pair counting see only this window.
                    float[][][] buffer = new float[kernel_size][kernel_size][kernel_size];
                    for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                        for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                            for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                int zIdx = getNormalIndex(z + zk, zk, src.length);
                                int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                buffer[zk + half_kernel][yk + half_kernel][xk + half_kernel] = src[zIdx][yIdx][xIdx];
                            }
                        }
                    }
                    float[] _minmax = null;
                    // Any domain other than GLOBAL leaves _minmax null, so imHistogram uses the
                    // buffer's own range; in this path the global range is recomputed for every
                    // voxel from the same src.
                    if (domain.equalsIgnoreCase("GLOBAL")) {
                        _minmax = MatrixOps.getMinMax(src);
                    }
                    // The order is fixed: levels from imHistogram feed calcCOMatrix, whose matrix
                    // feeds calcRadiomicStatistic, and both of the last two take the same
                    // normal_indices because one applies the scaling the other removes.
                    histo = imHistogram(buffer, _minmax, levels);
                    comatrix = calcCOMatrix(histo, levels, normal_indices, fShape);
                    result[z][y][x] = calcRadiomicStatistic(comatrix, normal_indices, statistic);
                }
            }
        }

        // This single-threaded path reports no progress.
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }

    private static float[][][] filterRadiomic_MP(float[][][] src, String domain, String fShape, int _kernel_size, int _levels, boolean normal_indices, TEXTURE_KERNELS statistic) {
        long timer = System.nanoTime();

        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        // The parameters are reassigned here, so they are not effectively final; the final copies
        // made in the loop let the lambda capture them.
        _kernel_size = (_kernel_size % 2 == 0) ? _kernel_size + 1 : _kernel_size;
        final int half_kernel = _kernel_size / 2;

        // Computed once before any task starts and only read by the tasks; null selects
        // per-neighbourhood ranges.
        final float[] _minmax;
        if (domain.equalsIgnoreCase("GLOBAL")) {
            _minmax = MatrixOps.getMinMax(src);
        } else {
            _minmax = null;
        }

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int z = 0; z < src.length; z++) {
            final int _z = z;
            final int kernel_size = _kernel_size;
            final int levels = _levels;

            exec.execute(() -> {
                // Declared inside the task so each plane works on its own arrays instead of
                // sharing them across threads.
                int[][][] histo;
                float[][] comatrix;

                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        float[][][] buffer = new float[kernel_size][kernel_size][kernel_size];
                        for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                            for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                                for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                    int zIdx = getNormalIndex(_z + zk, zk, src.length);
                                    int yIdx = getNormalIndex(y + yk, yk, src[0].length);
                                    int xIdx = getNormalIndex(x + xk, xk, src[0][0].length);
                                    buffer[zk + half_kernel][yk + half_kernel][xk + half_kernel] = src[zIdx][yIdx][xIdx];
                                }
                            }
                        }
                        histo = imHistogram(buffer, _minmax, levels);
                        comatrix = calcCOMatrix(histo, levels, normal_indices, fShape);
                        result[_z][y][x] = calcRadiomicStatistic(comatrix, normal_indices, statistic);
                    }
                }
                // Progress is reported only for planes whose index is a multiple of levels, e.g.
                // 0, 8 and 16 with 8 levels, so the callback may never see the final plane.
                if ((progressUpdate != null) && (_z % levels == 0)) {
                    progressUpdate.accept(_z, src.length);
                }
            });
        }

        // Spins until every plane task has run, so all of result is written before the runtime is
        // logged and it is returned.
        exec.shutdown();
        while (!exec.isTerminated()) {
            // wait
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000.0));
        return result;
    }
}
