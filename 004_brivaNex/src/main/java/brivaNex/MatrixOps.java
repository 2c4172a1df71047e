package brivaNex;

import brivaNex.geom.coords2D;
import brivaNex.geom.coords3D;
import brivaNex.geom.extents2D;
import brivaNex.geom.extents3D;
import brivaNex.quant.SetOfDoubles;
import brivaNex.quant.statistics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Point3D;

/**
 * PrimitiveVector Operations Util
 */
public class MatrixOps {

    private final static Logger LOGGER = Logger.getLogger(MatrixOps.class.getName());
    private static boolean gpu = false;

    /**
     * Every _MP/_SP dispatcher reads this on each call, so the choice follows ThreadManager's
     * current state.
     */
    static public boolean getMP() {
        return ThreadManager.getMultiThreadedState();
    }

    static public double[] createDoubles(int length) {
        return new double[length];
    }

    /**
     * Create a new PrimitiveVector of doubles, and optionally set the initial values
     *
     * @param length
     * @param value
     * @return
     */
    static public double[] createDoubles(int length, double value) {
        // Arrays from new are already zero-filled, so the fill pass runs only for a nonzero value.
        // -0.0 compares equal to 0d, so asking for -0.0 yields cells of +0.0.
        return (value != 0d)
                ? setTo(createDoubles(length), value)
                : createDoubles(length);
    }

    static public double[][] createDoubles(int height, int width) {
        return new double[height][width];
    }

    /**
     * Create a new Plane of doubles, and optionally set the initial values
     *
     * @param height
     * @param width
     * @param value
     * @return
     */
    static public double[][] createDoubles(int height, int width, double value) {
        return (value != 0d)
                ? setTo(createDoubles(height, width), value)
                : createDoubles(height, width);
    }

    static public double[][][] createDoubles(int depth, int height, int width) {
        return new double[depth][height][width];
    }

    /**
     * Create a new Volume of doubles, and optionally set the initial values
     *
     * @param depth
     * @param height
     * @param width
     * @param value
     * @return
     */
    static public double[][][] createDoubles(int depth, int height, int width, double value) {
        return (value != 0d)
                ? setTo(createDoubles(depth, height, width), value)
                : createDoubles(depth, height, width);
    }

    static public float[] createFloats(int length) {
        return new float[length];

    }

    /**
     * Create a new PrimitiveVector of floats, and optionally set the initial values
     *
     * @param length
     * @param value
     * @return
     */
    static public float[] createFloats(int length, float value) {
        // Unlike the other creators, this one fills even when value is 0.
        return setTo(createFloats(length), value);
    }

    static public float[][] createFloats(int height, int width) {
        return new float[height][width];
    }

    /**
     * Create a new Plane of floats, and optionally set the initial values
     *
     * @param height
     * @param width
     * @param value
     * @return
     */
    static public float[][] createFloats(int height, int width, float value) {
        return (value != 0f)
                ? setTo(createFloats(height, width), value)
                : createFloats(height, width);
    }

    static public float[][][] createFloats(int depth, int height, int width) {
        return new float[depth][height][width];
    }

    /**
     * Create a new Volume of floats, and optionally set the initial values
     *
     * @param depth
     * @param height
     * @param width
     * @param value
     * @return
     */
    static public float[][][] createFloats(int depth, int height, int width, float value) {
        return (value != 0f)
                ? setTo(createFloats(depth, height, width), value)
                : createFloats(depth, height, width);
    }

    static public int[] createInts(int length) {
        return new int[length];

    }

    /**
     * Create a new PrimitiveVector of ints, and optionally set the initial values
     *
     * @param length
     * @param value
     * @return
     */
    static public int[] createInts(int length, long value) {
        // value is narrowed to int, keeping only the low 32 bits: 4294967297 (2^32 + 1) fills with
        // 1.
        return setTo(createInts(length), (int) value);
    }

    static public int[][] createInts(int height, int width) {
        return new int[height][width];
    }

    /**
     * Create a new Plane of ints, and optionally set the initial values
     *
     * @param height
     * @param width
     * @param value
     * @return
     */
    static public int[][] createInts(int height, int width, long value) {
        // The zero test runs on the long before narrowing, so 4294967296 (2^32) passes it and then
        // fills with 0.
        return (value != 0)
                ? setTo(createInts(height, width), (int) value)
                : createInts(height, width);
    }

    static public int[][][] createInts(int depth, int height, int width) {
        return new int[depth][height][width];
    }

    /**
     * Create a new Volume of ints, and optionally set the initial values
     *
     * @param depth
     * @param height
     * @param width
     * @param value
     * @return
     */
    static public int[][][] createInts(int depth, int height, int width, long value) {
        return (value != 0)
                ? setTo(createInts(depth, height, width), (int) value)
                : createInts(depth, height, width);
    }

    static public boolean[] createBooleans(int length) {
        return new boolean[length];

    }

    /**
     * Create a new PrimitiveVector of booleans, and optionally set the initial values
     *
     * @param length
     * @param value
     * @return
     */
    static public boolean[] createBooleans(int length, boolean value) {
        // false is already the default, so only true needs a fill.
        return value
                ? setTo(createBooleans(length), value)
                : createBooleans(length);
    }

    static public boolean[][] createBooleans(int height, int width) {
        return new boolean[height][width];
    }

    /**
     * Create a new Plane of booleans, and optionally set the initial values
     *
     * @param height
     * @param width
     * @param value
     * @return
     */
    static public boolean[][] createBooleans(int height, int width, boolean value) {
        return value
                ? setTo(createBooleans(height, width), value)
                : createBooleans(height, width);
    }

    static public boolean[][][] createBooleans(int depth, int height, int width) {
        return new boolean[depth][height][width];
    }

    /**
     * Create a new Volume of booleans, and optionally set the initial values
     *
     * @param depth
     * @param height
     * @param width
     * @param value
     * @return
     */
    static public boolean[][][] createBooleans(int depth, int height, int width, boolean value) {
        return value
                ? setTo(createBooleans(depth, height, width), value)
                : createBooleans(depth, height, width);
    }

    /**
     * Invert a volume of boolean values
     *
     * @param src
     * @return
     */
    static public boolean[][][] invert(boolean[][][] src) {
        // Flips the cells in place and returns the same array, so the caller's volume changes too.
        // Every plane is walked with the first plane's height and width.
        for (boolean[][] plane : src) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    plane[y][x] = !plane[y][x];
                }
            }
        }
        return src;
    }

    /**
     * Returns a new array; the cells are primitives, so nothing is shared with src.
     */
    static public double[] copy(double[] src) {

        double[] theCopy = createDoubles(src.length);
        System.arraycopy(src, 0, theCopy, 0, src.length);

        return theCopy;
    }

    static public double[][] copy(double[][] src) {
        // Sizes come from src[0], so the input must be rectangular, and an empty outer array
        // throws.
        double[][] theCopy = createDoubles(src.length, src[0].length);

        for (int y = 0; y < theCopy.length; y++) {
            System.arraycopy(src[y], 0, theCopy[y], 0, theCopy[0].length);
        }
        return theCopy;
    }

    static public double[][][] copy(double[][][] src) {
        // All sizes come from src[0] and src[0][0]; every plane and row must match them.
        double[][][] theCopy = createDoubles(src.length, src[0].length, src[0][0].length);

        for (int z = 0; z < theCopy.length; z++) {
            for (int y = 0; y < theCopy[0].length; y++) {
                System.arraycopy(src[z][y], 0, theCopy[z][y], 0, theCopy[0][0].length);
            }
        }
        return theCopy;
    }

    static public float[][][] copy(float[][][] src) {
        float[][][] theCopy = createFloats(src.length, src[0].length, src[0][0].length);

        for (int z = 0; z < theCopy.length; z++) {
            for (int y = 0; y < theCopy[0].length; y++) {
                System.arraycopy(src[z][y], 0, theCopy[z][y], 0, theCopy[0][0].length);
            }
        }
        return theCopy;
    }

    static public int[][][] copy(int[][][] src) {
        int[][][] theCopy = createInts(src.length, src[0].length, src[0][0].length);

        for (int z = 0; z < theCopy.length; z++) {
            for (int y = 0; y < theCopy[0].length; y++) {
                System.arraycopy(src[z][y], 0, theCopy[z][y], 0, theCopy[0][0].length);
            }
        }
        return theCopy;
    }

    static public boolean[] copy(boolean[] src) {

        boolean[] theCopy = createBooleans(src.length);
        System.arraycopy(src, 0, theCopy, 0, src.length);

        return theCopy;
    }

    static public boolean[][] copy(boolean[][] src) {
        boolean[][] theCopy = createBooleans(src.length, src[0].length);

        for (int y = 0; y < theCopy.length; y++) {
            System.arraycopy(src[y], 0, theCopy[y], 0, theCopy[0].length);
        }
        return theCopy;
    }

    static public boolean[][][] copy(boolean[][][] src) {
        boolean[][][] theCopy = createBooleans(src.length, src[0].length, src[0][0].length);

        for (int z = 0; z < theCopy.length; z++) {
            for (int y = 0; y < theCopy[0].length; y++) {
                System.arraycopy(src[z][y], 0, theCopy[z][y], 0, theCopy[0][0].length);
            }
        }
        return theCopy;
    }

    static public double[] setTo(double[] vector, double value) {
        Arrays.fill(vector, value);
        return vector;
    }

    static public double[][] setTo(double[][] plane, double value) {
        // Reassigning the loop variable has no effect. The fill happens in place in each row, and
        // plane is returned for chaining.
        for (double[] vector : plane) {
            vector = setTo(vector, value);
        }
        return plane;
    }

    static public double[][][] setTo(double[][][] volume, double value) {
        for (double[][] plane : volume) {
            plane = setTo(plane, value);
        }
        return volume;
    }

    static public float[] setTo(float[] vector, float value) {
        Arrays.fill(vector, value);
        return vector;
    }

    static public float[][] setTo(float[][] plane, float value) {
        for (float[] vector : plane) {
            vector = setTo(vector, value);
        }
        return plane;
    }

    static public float[][][] setTo(float[][][] volume, float value) {
        for (float[][] plane : volume) {

            plane = setTo(plane, value);
        }
        return volume;
    }

    static public int[] setTo(int[] vector, int value) {
        Arrays.fill(vector, value);
        return vector;
    }

    static public int[][] setTo(int[][] plane, int value) {
        for (int[] vector : plane) {
            vector = setTo(vector, value);
        }
        return plane;
    }

    static public int[][][] setTo(int[][][] volume, int value) {
        for (int[][] plane : volume) {
            plane = setTo(plane, value);
        }
        return volume;
    }

    static public boolean[] setTo(boolean[] vector, boolean value) {
        Arrays.fill(vector, value);
        return vector;
    }

    static public boolean[][] setTo(boolean[][] plane, boolean value) {
        for (boolean[] vector : plane) {
            vector = setTo(vector, value);
        }
        return plane;
    }

    static public boolean[][][] setTo(boolean[][][] volume, boolean value) {
        for (boolean[][] plane : volume) {
            plane = setTo(plane, value);
        }
        return volume;
    }

    public static double[][][] maskVolume(final double[][][] volume, double floor, double ceiling) {

        double[][][] result = createDoubles(volume.length, volume[0].length, volume[0][0].length);

        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    // Keeps voxels within [floor, ceiling] inclusive in a new volume, and
                    // everything else is 0. NaN fails both tests and becomes 0.
                    if (volume[z][y][x] >= floor && volume[z][y][x] <= ceiling) {
                        result[z][y][x] = volume[z][y][x];
                    }
                }
            }
        }

        return result;
    }

    public static float[][][] maskVolume(final float[][][] volume, float floor, float ceiling) {

        float[][][] result = createFloats(volume.length, volume[0].length, volume[0][0].length);

        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    if (volume[z][y][x] >= floor && volume[z][y][x] <= ceiling) {
                        result[z][y][x] = volume[z][y][x];
                    }
                }
            }
        }

        return result;
    }

    public static int[][][] maskVolume(final int[][][] volume, int floor, int ceiling) {

        int[][][] result = createInts(volume.length, volume[0].length, volume[0][0].length);

        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    if (volume[z][y][x] >= floor && volume[z][y][x] <= ceiling) {
                        result[z][y][x] = volume[z][y][x];
                    }
                }
            }
        }

        return result;
    }

    static public double[][][] maskVolume_MP(final double[][][] src, final boolean[][][] mask) {

        double[][][] result = createDoubles(src.length, src[0].length, src[0][0].length);

        // One task per z plane, and each task writes only result[z], so no two tasks share a cell.
        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int zIdx = 0; zIdx < src.length; zIdx++) {
            final int z = zIdx;

            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        result[z][y][x] = mask[z][y][x]
                                ? src[z][y][x]
                                : 0d;
                    }
                }

            });
        }

        // shutdown lets the queued tasks finish, and the loop spins until they all have, so result
        // is complete before it is returned.
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        return result;
    }

    static public double[][][] maskVolume_SP(final double[][][] src, final boolean[][][] mask) {

        double[][][] result = createDoubles(src.length, src[0].length, src[0][0].length);

        for (int z = 0; z < src.length; z++) {

            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    result[z][y][x] = mask[z][y][x]
                            ? src[z][y][x]
                            : 0d;
                }
            }

        }
        return result;
    }

    static public double[][][] maskVolume(final double[][][] src, final boolean[][][] mask) {
        return getMP()
                ? maskVolume_MP(src, mask)
                : maskVolume_SP(src, mask);
    }

    /**
     * Quantizes into levels bins, 0 to levels-1. Values below min go to 0 and values at or above
     * max go to levels-1; values in between scale linearly and truncate. E.g. min 0, max 100,
     * levels 8: 50 gives 0.5*7 = 3.5, so bin 3, and 99.9 gives 6.99, so bin 6; only values at or
     * above max reach 7. When max equals min no value reaches the division, so the zero range is
     * never divided by.
     */
    public static short[][][] getGLCMFixedDouble(double[][][] src, double min, double max, short levels) {
        short[][][] dVolume = new short[src.length][src[0].length][src[0][0].length];

        double range = max - min;

        for (int z = 0; z < dVolume.length; z++) {
            for (int y = 0; y < dVolume[0].length; y++) {
                for (int x = 0; x < dVolume[0][0].length; x++) {
                    if (src[z][y][x] < min) {
                        dVolume[z][y][x] = 0;
                    } else if (src[z][y][x] >= max) {
                        dVolume[z][y][x] = (short) (levels - 1);
                    } else {
                        dVolume[z][y][x] = (short) (((src[z][y][x] - min) / range) * (levels - 1));
                    }
                }
            }
        }

        return dVolume;
    }

    /**
     * Same binning rules as the double version, computed in float.
     */
    public static short[][][] getGLCMFixedFloat(float[][][] src, float min, float max, short levels) {
        short[][][] dVolume = new short[src.length][src[0].length][src[0][0].length];

        float range = max - min;

        for (int z = 0; z < dVolume.length; z++) {
            for (int y = 0; y < dVolume[0].length; y++) {
                for (int x = 0; x < dVolume[0][0].length; x++) {
                    if (src[z][y][x] < min) {
                        dVolume[z][y][x] = 0;
                    } else if (src[z][y][x] >= max) {
                        dVolume[z][y][x] = (short) (levels - 1);
                    } else {
                        dVolume[z][y][x] = (short) (((src[z][y][x] - min) / range) * (levels - 1));
                    }
                }
            }
        }

        return dVolume;
    }

    /**
     * Voxels outside the mask stay 0, which is also the lowest bin, so the mask is needed to tell
     * the two apart.
     */
    public static short[][][] getGLCMFixedwithMaskFloat(float[][][] src, boolean[][][] mask, float min, float max, short levels) {
        short[][][] dVolume = new short[src.length][src[0].length][src[0][0].length];

        float range = max - min;

        for (int z = 0; z < dVolume.length; z++) {
            for (int y = 0; y < dVolume[0].length; y++) {
                for (int x = 0; x < dVolume[0][0].length; x++) {
                    if (mask[z][y][x]) {
                        if (src[z][y][x] < min) {
                            dVolume[z][y][x] = 0;
                        } else if (src[z][y][x] >= max) {
                            dVolume[z][y][x] = (short) (levels - 1);
                        } else {
                            dVolume[z][y][x] = (short) (((src[z][y][x] - min) / range) * (levels - 1));
                        }
                    }
                }
            }
        }

        return dVolume;
    }

    /**
     * Unmasked voxels stay 0, the same as the lowest bin.
     */
    public static short[][][] getGLCMFixedwithMaskDouble(double[][][] src, boolean[][][] mask, double min, double max, short levels) {
        short[][][] dVolume = new short[src.length][src[0].length][src[0][0].length];

        double range = max - min;

        for (int z = 0; z < dVolume.length; z++) {
            for (int y = 0; y < dVolume[0].length; y++) {
                for (int x = 0; x < dVolume[0][0].length; x++) {
                    if (mask[z][y][x]) {
                        if (src[z][y][x] < min) {
                            dVolume[z][y][x] = 0;
                        } else if (src[z][y][x] >= max) {
                            dVolume[z][y][x] = (short) (levels - 1);
                        } else {
                            dVolume[z][y][x] = (short) (((src[z][y][x] - min) / range) * (levels - 1));
                        }
                    }
                }
            }
        }

        return dVolume;
    }

    /**
     * Bins have a fixed width rather than a fixed count, and levels is only logged. E.g. min 0,
     * max 100, width 30: levels is 3, a voxel of 45 gives bin 1, and values at or above max get
     * (int)(100/30) = 3. The top index therefore equals levels.
     */
    public static short[][][] getGLCMDynamicDouble(double[][][] src, double min, double max, double width) {
        short[][][] dVolume = new short[src.length][src[0].length][src[0][0].length];

        int levels = (int) ((max - min) / width);

        LOGGER.log(Level.INFO, String.format("Dynamic GLCM: Width= %.2f, Levels= %d", width, levels));

        for (int z = 0; z < dVolume.length; z++) {
            for (int y = 0; y < dVolume[0].length; y++) {
                for (int x = 0; x < dVolume[0][0].length; x++) {
                    double voxel = src[z][y][x];
                    if (voxel < min) {
                        dVolume[z][y][x] = 0;
                    } else if (voxel >= max) {
                        dVolume[z][y][x] = (short) ((max - min) / width);
                    } else {
                        dVolume[z][y][x] = (short) ((voxel - min) / width);
                    }
                }
            }
        }

        return dVolume;
    }

    public static short[][][] getGLCMDynamicwithMaskDouble(double[][][] src, boolean[][][] mask, double min, double max, double width) {
        short[][][] dVolume = new short[src.length][src[0].length][src[0][0].length];

        int levels = (int) ((max - min) / width);

        LOGGER.log(Level.INFO, String.format("Dyanamic GLCM: Width= %.2f, Levels= %d", width, levels));

        for (int z = 0; z < dVolume.length; z++) {
            for (int y = 0; y < dVolume[0].length; y++) {
                for (int x = 0; x < dVolume[0][0].length; x++) {
                    if (mask[z][y][x]) {
                        double voxel = src[z][y][x];
                        if (voxel < min) {
                            dVolume[z][y][x] = 0;
                        } else if (voxel >= max) {
                            dVolume[z][y][x] = (short) ((max - min) / width);
                        } else {
                            dVolume[z][y][x] = (short) ((voxel - min) / width);
                        }
                    }
                }
            }
        }

        return dVolume;
    }

    /**
     * min, max and every voxel are multiplied by normalizer before binning, but width is used as
     * given, so width is in normalized units. E.g. normalizer 0.5, min 0, max 200, width 10: _max
     * is 100 and levels is 10, and a voxel of 50 becomes 25, so bin 2.
     */
    public static short[][][] getGLCMDynamic(float[][][] src, float normalizer, float min, float max, float width) {
        short[][][] dVolume = new short[src.length][src[0].length][src[0][0].length];

        float _min = min * normalizer, _max = max * normalizer;

        int levels = (int) ((_max - _min) / width);

        LOGGER.log(Level.INFO, String.format("Dyanamic GLCM: Width= %.2f, Levels= %d", width, levels));

        for (int z = 0; z < dVolume.length; z++) {
            for (int y = 0; y < dVolume[0].length; y++) {
                for (int x = 0; x < dVolume[0][0].length; x++) {
                    float voxel = src[z][y][x] * normalizer;
                    if (voxel < _min) {
                        dVolume[z][y][x] = 0;
                    } else if (voxel >= _max) {
                        dVolume[z][y][x] = (short) ((_max - _min) / width);
                    } else {
                        dVolume[z][y][x] = (short) ((voxel - _min) / width);
                    }
                }
            }
        }

        return dVolume;
    }

    public static double[][][] threshVolume(final double[][][] volume, double threshold) {

        double[][][] result = createDoubles(volume.length, volume[0].length, volume[0][0].length);

        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    // Keeps voxels at or above threshold in a new volume, and everything else is
                    // 0; NaN voxels are dropped.
                    if (volume[z][y][x] >= threshold) {
                        result[z][y][x] = volume[z][y][x];
                    }
                }
            }
        }

        return result;
    }

    public static float[][][] threshVolume(final float[][][] volume, float threshold) {

        float[][][] result = createFloats(volume.length, volume[0].length, volume[0][0].length);

        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    if (volume[z][y][x] >= threshold) {
                        result[z][y][x] = volume[z][y][x];
                    }
                }
            }
        }

        return result;
    }

    public static int[][][] threshVolume(final int[][][] volume, int threshold) {

        int[][][] result = createInts(volume.length, volume[0].length, volume[0][0].length);

        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    if (volume[z][y][x] >= threshold) {
                        result[z][y][x] = volume[z][y][x];
                    }
                }
            }
        }

        return result;
    }

    static public double getMax(double[][][] volume) {
        return getMinMax(volume)[1];
    }

    static public double getMin(double[][][] volume) {
        return getMinMax(volume)[0];
    }

    static public double getMax(double[][] plane) {
        return getMinMax(plane)[1];
    }

    static public double getMin(double[][] plane) {
        return getMinMax(plane)[0];
    }

    static public double getMax(double[] vector) {
        return getMinMax(vector)[1];
    }

    static public double getMin(double[] vector) {
        return getMinMax(vector)[0];
    }

    /**
     * An empty vector returns {Double.MAX_VALUE, -Double.MAX_VALUE}, a pair that is neutral when
     * results are combined with min and max. The seeds are finite, so a vector holding only
     * -Infinity reports max -Double.MAX_VALUE. Math.min and Math.max return NaN if either argument
     * is NaN, so one NaN cell makes both results NaN.
     */
    static public double[] getMinMax(double[] vector) {
        double[] minmax = new double[2];

        minmax[0] = Double.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Double.MAX_VALUE;  // Force it to take the first thing we encounter

        for (double cell : vector) {

            minmax[0] = Math.min(minmax[0], cell);
            minmax[1] = Math.max(minmax[1], cell);
        }
        return minmax;
    }

    static public double[] getMinMax(double[][] plane) {

        return getMP()
                ? getMinMax_MP(plane)
                : getMinMax_SP(plane);
    }

    static private double[] getMinMax_SP(double[][] plane) {
        double[] minmax = new double[2];

        minmax[0] = Double.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Double.MAX_VALUE;  // Force it to take the first thing we encounter

        for (double[] vector : plane) {
            double[] tmp = getMinMax(vector);

            minmax[0] = Math.min(minmax[0], tmp[0]);
            minmax[1] = Math.max(minmax[1], tmp[1]);
        }
        return minmax;
    }

    static private double[] getMinMax_MP(final double[][] plane) {
        double[] minmax = new double[2];

        minmax[0] = Double.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Double.MAX_VALUE;  // Force it to take the first thing we encounter

        double[][] tmpMinMax = new double[plane.length][2];
        for (double[] tmpEntry : tmpMinMax) {
            tmpEntry[0] = Double.MAX_VALUE;
            tmpEntry[1] = -Double.MAX_VALUE;
        }

        final double[][] src = plane;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int i = 0; i < tmpMinMax.length; i++) {
            final int index = i;
            exec.execute(() -> {
                // Each task replaces only its own slot with a fresh array, so no two tasks write
                // the same slot.
                tmpMinMax[index] = getMinMax(src[index]);
            });
        }

        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        for (double[] tmpEntry : tmpMinMax) {
            minmax[0] = Math.min(minmax[0], tmpEntry[0]);
            minmax[1] = Math.max(minmax[1], tmpEntry[1]);
        }
        return minmax;
    }

    static public double[] getMinMax(double[][][] volume) {

        return getMP()
                ? getMinMax_MP(volume)
                : getMinMax_SP(volume);
    }

    static private double[] getMinMax_SP(double[][][] volume) {
        long timer = System.nanoTime();

        double[] minmax = new double[2];

        minmax[0] = Double.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Double.MAX_VALUE;  // Force it to take the first thing we encounter

        for (double[][] plane : volume) {
            // The plane dispatcher may itself use the thread pool for each plane.
            double[] tmp = getMinMax(plane);

            minmax[0] = Math.min(minmax[0], tmp[0]);
            minmax[1] = Math.max(minmax[1], tmp[1]);
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return minmax;
    }

    static private double[] getMinMax_MP(final double[][][] volume) {
        long timer = System.nanoTime();

        double[] minmax = new double[2];

        minmax[0] = Double.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Double.MAX_VALUE;  // Force it to take the first thing we encounter

        double[][] tmpMinMax = new double[volume.length][2];
        for (double[] tmpEntry : tmpMinMax) {
            tmpEntry[0] = Double.MAX_VALUE;
            tmpEntry[1] = -Double.MAX_VALUE;
        }

        final double[][][] src = volume;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int i = 0; i < tmpMinMax.length; i++) {
            final int index = i;
            exec.execute(() -> {
                // Calls the plane's single-threaded scan directly, so no further pool is requested
                // from inside a task.
                tmpMinMax[index] = getMinMax_SP(src[index]);
            });
        }

        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        for (double[] tmpEntry : tmpMinMax) {
            minmax[0] = Math.min(minmax[0], tmpEntry[0]);
            minmax[1] = Math.max(minmax[1], tmpEntry[1]);
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return minmax;
    }

    static public float getMax(float[][][] volume) {
        return getMinMax(volume)[1];
    }

    static public float getMin(float[][][] volume) {
        return getMinMax(volume)[0];
    }

    static public float getMax(float[][] plane) {
        return getMinMax(plane)[1];
    }

    static public float getMin(float[][] plane) {
        return getMinMax(plane)[0];
    }

    static public float getMax(float[] vector) {
        return getMinMax(vector)[1];
    }

    static public float getMin(float[] vector) {
        return getMinMax(vector)[0];
    }

    static public float[] getMinMax(float[] vector) {
        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        for (float cell : vector) {
            if (cell < minmax[0]) {
                minmax[0] = cell;
            }
            if (cell > minmax[1]) {
                minmax[1] = cell;
            }
        }

        return minmax;
    }

    static public float[] getAbsMinMax(float[] vector) {
        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        for (float cell : vector) {
            if (Math.abs(cell) < minmax[0]) {
                minmax[0] = Math.abs(cell);
            }
            if (Math.abs(cell) > minmax[1]) {
                minmax[1] = Math.abs(cell);
            }
        }

        return minmax;
    }

    /**
     * Float planes are always scanned on the calling thread; only the volume level is split across
     * threads.
     */
    static public float[] getMinMax(float[][] plane) {
        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        for (float[] vector : plane) {
            float[] tmp = getMinMax(vector);

            minmax[0] = Math.min(minmax[0], tmp[0]);
            minmax[1] = Math.max(minmax[1], tmp[1]);
        }

        return minmax;
    }

    static public float[] getAbsMinMax(float[][] plane) {
        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        for (float[] vector : plane) {
            float[] tmp = getAbsMinMax(vector);

            minmax[0] = Math.min(minmax[0], Math.abs(tmp[0]));
            minmax[1] = Math.max(minmax[1], Math.abs(tmp[1]));
        }

        return minmax;
    }

    static public float[] getMinMax(float[][][] volume) {
        return getMP()
                ? getMinMax_MP(volume)
                : getMinMax_SP(volume);
    }

    static private float[] getMinMax_SP(float[][][] volume) {
        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        for (float[][] plane : volume) {
            float[] tmp = getMinMax(plane);

            minmax[0] = Math.min(minmax[0], tmp[0]);
            minmax[1] = Math.max(minmax[1], tmp[1]);
        }

        return minmax;
    }

    static private float[] getMinMax_MP(final float[][][] volume) {
        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        float[][] tmpMinMax = new float[volume.length][2];
        for (float[] tmpEntry : tmpMinMax) {
            tmpEntry[0] = Float.MAX_VALUE;
            tmpEntry[1] = -Float.MAX_VALUE;
        }

        final float[][][] src = volume;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int i = 0; i < tmpMinMax.length; i++) {
            final int index = i;
            exec.execute(() -> {
                tmpMinMax[index] = getMinMax(src[index]);
            });
        }

        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        for (float[] tmpEntry : tmpMinMax) {
            minmax[0] = Math.min(minmax[0], tmpEntry[0]);
            minmax[1] = Math.max(minmax[1], tmpEntry[1]);
        }

        return minmax;
    }

    static private float[] getAbsMinMax_SP(float[][][] volume) {
        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        for (float[][] plane : volume) {
            float[] tmp = getAbsMinMax(plane);

            minmax[0] = Math.min(minmax[0], tmp[0]);
            minmax[1] = Math.max(minmax[1], tmp[1]);
        }

        return minmax;
    }

    static private float[] getAbsMinMax_MP(final float[][][] volume) {
        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        float[][] tmpMinMax = new float[volume.length][2];
        for (float[] tmpEntry : tmpMinMax) {
            tmpEntry[0] = Float.MAX_VALUE;
            tmpEntry[1] = -Float.MAX_VALUE;
        }

        final float[][][] src = volume;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int i = 0; i < tmpMinMax.length; i++) {
            final int index = i;
            exec.execute(() -> {
                tmpMinMax[index] = getAbsMinMax(src[index]);
            });
        }

        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        for (float[] tmpEntry : tmpMinMax) {
            minmax[0] = Math.min(minmax[0], tmpEntry[0]);
            minmax[1] = Math.max(minmax[1], tmpEntry[1]);
        }

        return minmax;
    }

    static public float[] getAbsMinMax(float[][][] volume) {
        return getMP()
                ? getAbsMinMax_MP(volume)
                : getAbsMinMax_SP(volume);
    }

    static public float[] getMinMax(float[][][][] volume) {
        return getMP()
                ? getMinMax_MP(volume)
                : getMinMax_SP(volume);
    }

    static private float[] getMinMax_SP(float[][][][] volume) {
        long timer = System.nanoTime();

        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        for (float[][][] vol : volume) {
            float[] tmp = getMinMax(vol);

            minmax[0] = Math.min(minmax[0], tmp[0]);
            minmax[1] = Math.max(minmax[1], tmp[1]);
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return minmax;
    }

    static private float[] getMinMax_MP(final float[][][][] volume) {
        long timer = System.nanoTime();

        float[] minmax = new float[2];

        minmax[0] = Float.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = -Float.MAX_VALUE;  // Force it to take the first thing we encounter

        float[][] tmpMinMax = new float[volume.length][2];
        for (float[] tmpEntry : tmpMinMax) {
            tmpEntry[0] = Float.MAX_VALUE;
            tmpEntry[1] = -Float.MAX_VALUE;
        }

        final float[][][][] src = volume;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int i = 0; i < tmpMinMax.length; i++) {
            final int index = i;
            exec.execute(() -> {
                // Each entry goes through the volume dispatcher, so in multi-threaded mode a task
                // may request another pool from ThreadManager.
                tmpMinMax[index] = getMinMax(src[index]);
            });
        }

        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        for (float[] tmpEntry : tmpMinMax) {
            minmax[0] = Math.min(minmax[0], tmpEntry[0]);
            minmax[1] = Math.max(minmax[1], tmpEntry[1]);
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return minmax;
    }

    static public int getMax(int[][][] volume) {
        return getMinMax(volume)[1];
    }

    static public int getMin(int[][][] volume) {
        return getMinMax(volume)[0];
    }

    static public int getMax(int[][] plane) {
        return getMinMax(plane)[1];
    }

    static public int getMin(int[][] plane) {
        return getMinMax(plane)[0];
    }

    static public int getMax(int[] vector) {
        return getMinMax(vector)[1];
    }

    static public int getMin(int[] vector) {
        return getMinMax(vector)[0];
    }

    /**
     * An empty vector returns {Integer.MAX_VALUE, Integer.MIN_VALUE}, which is neutral when
     * results are combined.
     */
    static public int[] getMinMax(int[] vector) {
        int[] minmax = new int[2];

        minmax[0] = Integer.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = Integer.MIN_VALUE;  // Force it to take the first thing we encounter

        for (int cell : vector) {

            minmax[0] = Math.min(minmax[0], cell);
            minmax[1] = Math.max(minmax[1], cell);
        }
        return minmax;
    }

    static public int[] getMinMax(int[][] plane) {
        int[] minmax = new int[2];

        minmax[0] = Integer.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = Integer.MIN_VALUE;  // Force it to take the first thing we encounter

        for (int[] vector : plane) {
            int[] tmp = getMinMax(vector);

            minmax[0] = Math.min(minmax[0], tmp[0]);
            minmax[1] = Math.max(minmax[1], tmp[1]);
        }
        return minmax;
    }

    /**
     * Get the minimum and maximum values in a volume of integers.
     *
     * @param volume
     * @param _ignoreValue If not null, define a value to be ignored during the scanning. If _ignore range Limit is null,
     *                     then this value on
     *                     its own is ignored. If _ignoreRangeLimit is not null, then any value between this value and
     *                     _ignoreRangeLimit
     *                     inclusive is to be ignored.
     *
     * @param _ignoreRangeLimit See _ignoreValue
     *
     * @return
     */
    static public int[] getMinMax(int[][][] volume, Integer _ignoreValue, Integer _ignoreRangeLimit) {
        // A null _ignoreValue means nothing is excluded. A lone value excludes only itself. A
        // range is inclusive and put in order, so (10, 5) and (5, 10) both exclude 5 to 10.
        if (_ignoreValue == null) {
            return getMinMax(volume);
        } else {

            int ignoreValue = _ignoreValue;
            int ignoreRangeLimit;
            if (_ignoreRangeLimit != null) {
                ignoreRangeLimit = _ignoreRangeLimit;
                if (ignoreRangeLimit < ignoreValue) {
                    // Swap values as needed
                    int t = ignoreValue;
                    ignoreValue = ignoreRangeLimit;
                    ignoreRangeLimit = t;
                }
            } else {
                ignoreRangeLimit = ignoreValue;
            }

            return getMP()
                    ? getMinMax_MP(volume, ignoreValue, ignoreRangeLimit)
                    : getMinMax_SP(volume, ignoreValue, ignoreRangeLimit);
        }
    }

    static private int[] getMinMax_SP(int[][][] volume, int ignoreValue, int ignoreRangeLimit) {
        long timer = System.nanoTime();

        int[] minmax = new int[2];

        minmax[0] = Integer.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = Integer.MIN_VALUE;  // Force it to take the first thing we encounter

        for (int[][] plane : volume) {
            for (int[] vector : plane) {
                for (int voxel : vector) {
                    // Values inside the ignore range are skipped. If every voxel is skipped, the
                    // result stays {Integer.MAX_VALUE, Integer.MIN_VALUE}.
                    if (voxel < ignoreValue || voxel > ignoreRangeLimit) {
                        minmax[0] = Math.min(minmax[0], voxel);
                        minmax[1] = Math.max(minmax[1], voxel);
                    }
                }
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return minmax;
    }

    static private int[] getMinMax_MP(final int[][][] volume, final int _ignoreValue, final int _ignoreRangeLimit) {
        long timer = System.nanoTime();

        int[] minmax = new int[2];

        minmax[0] = Integer.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = Integer.MIN_VALUE;  // Force it to take the first thing we encounter

        final int[][] tmpMinMax = new int[volume.length][2];
        for (int[] tmpEntry : tmpMinMax) {
            tmpEntry[0] = Integer.MAX_VALUE;
            tmpEntry[1] = Integer.MIN_VALUE;
        }

        final int ignoreValue = _ignoreValue;
        final int ignoreRangeLimit = _ignoreRangeLimit;

        final int[][][] src = volume;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int i = 0; i < tmpMinMax.length; i++) {
            final int index = i;
            exec.execute(() -> {

                for (int[] vector : src[index]) {
                    for (int voxel : vector) {
                        if (voxel < ignoreValue || voxel > ignoreRangeLimit) {
                            // Each task updates only tmpMinMax[index], so no locking is needed.
                            tmpMinMax[index][0] = Math.min(tmpMinMax[index][0], voxel);
                            tmpMinMax[index][1] = Math.max(tmpMinMax[index][1], voxel);
                        }
                    }
                }
            });
        }

        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        for (int[] tmpEntry : tmpMinMax) {
            minmax[0] = Math.min(minmax[0], tmpEntry[0]);
            minmax[1] = Math.max(minmax[1], tmpEntry[1]);
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return minmax;
    }

    static public int[] getMinMax(int[][][] volume) {
        return getMP()
                ? getMinMax_MP(volume)
                : getMinMax_SP(volume);
    }

    static private int[] getMinMax_SP(int[][][] volume) {
        long timer = System.nanoTime();

        int[] minmax = new int[2];

        minmax[0] = Integer.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = Integer.MIN_VALUE;  // Force it to take the first thing we encounter

        for (int[][] plane : volume) {
            int[] tmp = getMinMax(plane);

            minmax[0] = Math.min(minmax[0], tmp[0]);
            minmax[1] = Math.max(minmax[1], tmp[1]);
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return minmax;
    }

    static private int[] getMinMax_MP(final int[][][] volume) {
        long timer = System.nanoTime();

        int[] minmax = new int[2];

        minmax[0] = Integer.MAX_VALUE;   // Force it to take the first thing we encounter
        minmax[1] = Integer.MIN_VALUE;  // Force it to take the first thing we encounter

        int[][] tmpMinMax = new int[volume.length][2];
        for (int[] tmpEntry : tmpMinMax) {
            tmpEntry[0] = Integer.MAX_VALUE;
            tmpEntry[1] = Integer.MIN_VALUE;
        }

        final int[][][] src = volume;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int i = 0; i < tmpMinMax.length; i++) {
            final int index = i;
            exec.execute(() -> {
                tmpMinMax[index] = getMinMax(src[index]);
            });
        }

        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        for (int[] tmpEntry : tmpMinMax) {
            minmax[0] = Math.min(minmax[0], tmpEntry[0]);
            minmax[1] = Math.max(minmax[1], tmpEntry[1]);
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return minmax;
    }

    static public double[][] getHistogram(double[][][] volume) {

        // Always single-threaded.
        return getHistogram_SP(volume);
    }

    static private double[][] getHistogram_MP(final double[][][] volume) {

        voxelSet[] voxelSets = new voxelSet[volume.length];
        for (int i = 0; i < voxelSets.length; i++) {
            voxelSets[i] = new voxelSet();
        }

        ExecutorService exec = ThreadManager.getPreferredThreadPool(volume.length);

        int z = 0;
        for (double[][] plane : volume) {
            final int index = z;
            final voxelSet theSet = voxelSets[index];
            final double[][] theData = plane;

            exec.execute(() -> {
                for (double[] theRow : theData) {
                    for (int x = 0; x < theRow.length; x++) {
                        theSet.addVoxel(theRow[x]);
                    }
                }
            });

            z++;
        }
        /*
         * Shut down the executor
         */
        exec.shutdown();

        voxelSet results = new voxelSet();

        for (voxelSet vSet : voxelSets) {
            double[][] pHistogram = vSet.getHistogram();

            for (double[] histEntry : pHistogram) {
                results.addVoxel(histEntry[0], (long) histEntry[1]);
            }
        }

        return results.getHistogram();
    }

    static private double[][] getHistogram_SP(double[][][] volume) {

        voxelSet[] voxelSets = new voxelSet[volume.length];
        for (int i = 0; i < voxelSets.length; i++) {
            voxelSets[i] = new voxelSet();
        }

        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    voxelSets[z].addVoxel(volume[z][y][x]);
                }
            }
        }

        voxelSet results = new voxelSet();
        for (voxelSet vs : voxelSets) {

            double[][] pHistogram = vs.getHistogram();

            for (double[] histEntry : pHistogram) {
                // histEntry[0] is a value and histEntry[1] its count, as they are passed on here;
                // the per-plane sets are merged into one.
                results.addVoxel(histEntry[0], (long) histEntry[1]);
            }

        }

        return results.getHistogram();
    }

    static public statistics getStatistics(double[][] slice) {

        // Only strictly positive cells are counted; 0 and negative cells are treated as
        // background. The result is the population stdev, sqrt(E[x^2] - mean^2). E.g. 2 and 4 give
        // mean 3 and 20/2 - 9 = 1, so stdev 1. With no positive cell, both mean and stdev are 0.
        int count = 0;
        double sum = 0;
        double sumsqr = 0;

        for (double[] vector : slice) {
            for (int x = 0; x < vector.length; x++) {
                if (vector[x] > 0) {
                    count++;
                    sum += vector[x];
                    sumsqr += (vector[x] * vector[x]);
                }
            }
        }

        double mean, stdev;

        if (count > 0) {
            mean = sum / count;
            stdev = Math.sqrt(sumsqr / count - (mean * mean));
        } else {
            mean = 0d;
            stdev = 0d;
        }

        return new statistics(mean, stdev);
    }

    static public statistics getStatistics(float[][] slice) {

        int count = 0;
        double sum = 0;
        double sumsqr = 0;

        for (float[] vector : slice) {
            for (int x = 0; x < vector.length; x++) {
                if (vector[x] > 0) {
                    count++;
                    sum += vector[x];
                    sumsqr += (vector[x] * vector[x]);
                }
            }
        }

        double mean, stdev;

        if (count > 0) {
            mean = sum / count;
            stdev = Math.sqrt(sumsqr / count - (mean * mean));
        } else {
            mean = 0.0;
            stdev = 0.0;
        }

        return new statistics(mean, stdev);
    }

    static public statistics getStatistics(double[][][] volume) {

        int count = 0;
        double sum = 0;
        double sumsqr = 0;

        for (double[][] plane : volume) {
            for (double[] row : plane) {
                for (int x = 0; x < plane[0].length; x++) {
                    if (row[x] > 0) {
                        count++;
                        sum += row[x];
                        sumsqr += (row[x] * row[x]);
                    }
                }
            }
        }

        double mean, stdev;

        if (count > 0) {
            mean = sum / count;
            stdev = Math.sqrt(sumsqr / count - (mean * mean));
        } else {
            mean = 0d;
            stdev = 0d;
        }

        return new statistics(mean, stdev);
    }

    static public statistics getStatistics(float[][][] volume) {

        int count = 0;
        double sum = 0;
        double sumsqr = 0;

        for (float[][] plane : volume) {
            for (float[] row : plane) {
                for (int x = 0; x < plane[0].length; x++) {
                    if (row[x] > 0) {
                        count++;
                        sum += row[x];
                        sumsqr += (row[x] * row[x]);
                    }
                }
            }
        }

        double mean, stdev;

        if (count > 0) {
            mean = sum / count;
            stdev = Math.sqrt(sumsqr / count - (mean * mean));
        } else {
            mean = 0d;
            stdev = 0d;
        }

        return new statistics(mean, stdev);
    }

    static public coords2D calcCentroid(double[][] slice, double threshold) {

        // The centroid uses integer means truncated toward zero, so x values 1 and 2 give 1. At
        // least one cell must exceed threshold, because a count of 0 makes the integer division
        // throw ArithmeticException.
        int count = 0;
        int sumX = 0;
        int sumY = 0;

        for (int y = 0; y < slice.length; y++) {
            for (int x = 0; x < slice[0].length; x++) {
                if (slice[y][x] > threshold) {
                    count++;
                    sumX += x;
                    sumY += y;
                }
            }
        }

        return new coords2D(sumX / count, sumY / count);
    }

    static public coords2D calcCentroid(float[][] slice, float threshold) {

        int count = 0;
        int sumX = 0;
        int sumY = 0;

        for (int y = 0; y < slice.length; y++) {
            for (int x = 0; x < slice[0].length; x++) {
                if (slice[y][x] > threshold) {
                    count++;
                    sumX += x;
                    sumY += y;
                }
            }
        }

        return new coords2D(sumX / count, sumY / count);
    }

    static public coords2D calcCentroid(double[][] slice) {
        return calcCentroid(slice, 0d);
    }

    static public coords3D calcCentroid(double[][][] volume, double threshold) {

        // Same rules as the 2D centroid: truncated integer means, and at least one voxel must
        // exceed threshold.
        int count = 0;
        int sumZ = 0;
        int sumY = 0;
        int sumX = 0;

        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    if (volume[z][y][x] > threshold) {
                        sumZ += z;
                        sumY += y;
                        sumX += x;
                        count++;
                    }
                }
            }
        }

        return new coords3D(sumX / count, sumY / count, sumZ / count);
    }

    static public coords3D calcCentroidNew(double[][][] volume, double threshold) {

        // Returns the above-threshold voxel whose summed Euclidean distance to all the others is
        // smallest, so the result is always an actual voxel. Ties keep the first voxel in z, y, x
        // order. The work is quadratic in the number of such voxels. With none selected, get(0)
        // throws IndexOutOfBoundsException.
        ArrayList<coords3D> vOfCoords = new ArrayList<>();
        for (int z = 0; z < volume.length; z++) {
            for (int y = 0; y < volume[0].length; y++) {
                for (int x = 0; x < volume[0][0].length; x++) {
                    if (volume[z][y][x] > threshold) {
                        vOfCoords.add(new coords3D(x, y, z));
                    }
                }
            }
        }

        if (vOfCoords.size() > 1) {

            double[] distances = new double[vOfCoords.size()];
            for (int d = 0; d < distances.length; d++) {
                distances[d] = 0d;
            }

            for (int i = 0; i < vOfCoords.size(); i++) {
                coords3D base = vOfCoords.get(i);
                for (int c = 0; c < vOfCoords.size(); c++) {
                    if (i != c) {
                        coords3D alt = vOfCoords.get(c);
                        distances[i] += Math.sqrt(((base.getZ() - alt.getZ()) * (base.getZ() - alt.getZ()))
                                + ((base.getY() - alt.getY()) * (base.getY() - alt.getY()))
                                + ((base.getX() - alt.getX()) * (base.getX() - alt.getX())));
                    }
                }
            }

            // Find the smallest sum
            double smallest = distances[0];
            int smallest_index = 0;

            for (int i = 0; i < distances.length; i++) {
                if (distances[i] < smallest) {
                    smallest = distances[i];
                    smallest_index = i;
                }
            }

            return vOfCoords.get(smallest_index);
        } else {
            return vOfCoords.get(0);
        }
    }

    static public coords3D calcCentroid(double[][][] volume) {
        return calcCentroid(volume, 0d);
    }

    /**
     * Return a boolean volume with the same dimensions as the input volume, with all voxels set to "true", EXCEPT for
     * the background voxels that can be reached from outside the object. Returns null if that background cannot be
     * grown.
     *
     * @param src
     * @param growMethod
     * @return
     */
    static public boolean[][][] Exterior(boolean[][][] src, int growMethod) {

        /*
         * First step: dilate the source in all three dimensions. This will allow us to grow the exterior all the way
         * along one axis in every direction.
         */
        boolean[][][] dSrc = dilate(src);

        /*
         * Next: Invert the source, so we are left with a desired boolean region that represents the background, exterior
         * to the target.
         */
        boolean[][][] iSrc = invert(dSrc);

        /*
         * Now we jump into "normal" mode and prepare to call GrowFromPoint using the source mask and destination mask
         * that have been created to this point.
         */
        boolean[][][] dst = new boolean[iSrc.length][iSrc[0].length][iSrc[0][0].length];
        // dilate adds a one-voxel false border on every side, and after inversion that border
        // becomes one connected background shell touching every face. Seeding at its corner
        // (0,0,0) therefore reaches all background open to the outside, even where the object
        // touches the volume edges. invert works in place, so iSrc is the same array as dSrc, and
        // src is untouched because dilate copied it.
        if (growFromPoint(iSrc, dst, 0, 0, 0, growMethod)) {
            /*
             * If we get back a valid region here, then we can really complete this gig: invert the destination, and
             * copy its middle cube onto a new boolean mask the same size as the original source volume. This is the
             * resulting edges mask.
             */
            dst = invert(dst);
            // Drops the padding: mask[z][y][x] is dst[z+1][y+1][x+1].
            boolean[][][] mask = new boolean[dst.length - 2][dst[0].length - 2][dst[0][0].length - 2];

            for (int z = 0; z < src.length; z++) {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        mask[z][y][x] = dst[z + 1][y + 1][x + 1];
                    }
                }
            }
            return mask;
        }
        return null;

    }

    /**
     * Build a mask of the voxels at or above the background value and return its Exterior mask.
     *
     * @param src
     * @param bkgrnd
     * @param grow_method
     * @return
     */
    static public boolean[][][] getExteriorEdgeMask(double[][][] src, double bkgrnd, int grow_method) {

        // mask(src, bkgrnd) uses >=, so voxels exactly equal to bkgrnd count as object here.
        return MatrixOps.Exterior(MatrixOps.mask(src, bkgrnd), grow_method);
    }

    static public SortedSet<Double> getMaskValues(boolean[][][] mask, double[][][] src) {
        // Holds distinct values only, in ascending order; voxels with equal values collapse into
        // one entry.
        TreeSet<Double> values = new TreeSet<>();

        for (int z = 0; z < mask.length; z++) {
            for (int y = 0; y < mask[0].length; y++) {
                for (int x = 0; x < mask[0][0].length; x++) {
                    if (mask[z][y][x]) {
                        values.add(src[z][y][x]);
                    }
                }
            }
        }
        return values;
    }

    static public SortedSet<Voxel> getAllEdges(double[][][] src, double bkgrnd, int grow_method) {
        TreeSet<Voxel> edges = new TreeSet<>();

        // dilate pads with 0, not with bkgrnd, and growth starts at the padded corner using bkgrnd
        // as its threshold. It can only start when bkgrnd is 0 or less; otherwise the returned set
        // is empty.
        double[][][] buffer = dilate(src);

        boolean[][][] dest = createBooleans(buffer.length, buffer[0].length, buffer[0][0].length);

        if (growFromPoint(buffer, dest, bkgrnd, new coords3D(0, 0, 0), grow_method)) {

            for (int z = 0; z < src.length; z++) {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        // A voxel is an edge when it is above bkgrnd and at least one of its six
                        // face neighbours is at or below bkgrnd. Reads go through the padded
                        // buffer offset by one, so border voxels need no bounds checks, and the
                        // padding counts as background whenever bkgrnd is 0 or more.
                        if (buffer[z + 1][y + 1][x + 1] > bkgrnd) {
                            if (buffer[z][y + 1][x + 1] <= bkgrnd
                                    || buffer[z + 2][y + 1][x + 1] <= bkgrnd
                                    || buffer[z + 1][y][x + 1] <= bkgrnd
                                    || buffer[z + 1][y + 2][x + 1] <= bkgrnd
                                    || buffer[z + 1][y + 1][x] <= bkgrnd
                                    || buffer[z + 1][y + 1][x + 2] <= bkgrnd) {
                                edges.add(new Voxel(z, y, x, buffer[z + 1][y + 1][x + 1]));
                            }
                        }
                    }
                }
            }
        }

        return edges;
    }

    static public double[][] erode(double[][] slice) {
        // A nonzero cell becomes 0 when any in-range cell of its 3x3 block is 0. Cells beyond the
        // border are skipped, not treated as 0, so the plane edge alone erodes nothing.
        double[][] result = new double[slice.length][slice[0].length];
        for (int y = 0; y < slice.length; y++) {
            for (int x = 0; x < slice[0].length; x++) {
                result[y][x] = slice[y][x];
                if (slice[y][x] != 0) {
                    for (int offsY = -1; offsY <= 1; offsY++) {
                        int nY = y + offsY;
                        if (nY >= 0 && nY < slice.length) {
                            for (int offsX = -1; offsX <= 1; offsX++) {
                                int nX = x + offsX;
                                if (nX >= 0 && nX < slice[0].length) {
                                    if (slice[nY][nX] == 0) {
                                        result[y][x] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    static public float[][] erode(float[][] slice) {
        float[][] result = new float[slice.length][slice[0].length];
        for (int y = 0; y < slice.length; y++) {
            for (int x = 0; x < slice[0].length; x++) {
                result[y][x] = slice[y][x];
                if (slice[y][x] != 0) {
                    for (int offsY = -1; offsY <= 1; offsY++) {
                        int nY = y + offsY;
                        if (nY >= 0 && nY < slice.length) {
                            for (int offsX = -1; offsX <= 1; offsX++) {
                                int nX = x + offsX;
                                if (nX >= 0 && nX < slice[0].length) {
                                    if (slice[nY][nX] == 0) {
                                        result[y][x] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    static public VolumeWrapper erode(VolumeWrapper src, final double null_value, final int connectivity) {

        final int max_distance = connectivity;
        final double background = null_value;

        final VolumeWrapper source = src;
        // The output starts filled with null_value, so any voxel not copied below reads as
        // background.
        final VolumeWrapper dest = new VolumeWrapper(createDoubles(source.getZ(), source.getY(), source.getX(), background));

        final int[] steps = {-1, 0, 1};

        class EdgeEroderClass {

            public boolean OnEdge(int newX, int newY, int newZ) {
                // Voxels on the outer shell, or already equal to background, count as edges.
                // Besides eroding them, this means isEdge only inspects neighbours of interior
                // voxels, so its +/-1 reads stay inside the volume.
                return (newX <= 0) || (newX >= source.getX() - 1)
                        || (newY <= 0) || (newY >= source.getY() - 1)
                        || (newZ <= 0 | newZ >= source.getZ() - 1)
                        || (source.getVoxel(newZ, newY, newX) == background);
            }

            public boolean isEdge(int newX, int newY, int newZ) {
                if (!OnEdge(newX, newY, newZ)) {
                    for (int pz : steps) {
                        for (int py : steps) {
                            for (int px : steps) {
                                int distance = Math.abs(pz) + Math.abs(py) + Math.abs(px);
                                // connectivity caps the Manhattan distance of the neighbours
                                // checked: 1 checks the 6 face neighbours, 2 the 18 face and edge
                                // neighbours, 3 all 26.
                                if (distance != 0 && distance <= max_distance) {
                                    if (source.getVoxel(newZ + pz, newY + py, newX + px) == background) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
                return true;
            }

            public void erodeEdge() {
                for (int z = 0; z < source.getZ(); z++) {
                    for (int y = 0; y < source.getY(); y++) {
                        for (int x = 0; x < source.getX(); x++) {
                            if (!isEdge(x, y, z)) {
                                dest.setVoxel(z, y, x, source.getVoxel(z, y, x));
                            }
                        }
                    }
                }
            }
        }

        new EdgeEroderClass().erodeEdge();

        return dest;
    }

    static public double[][][] erode(double[][][] src, final double null_value, final int connectivity) {

        final int max_distance = connectivity;
        final double background = null_value;

        final VolumeWrapper source = new VolumeWrapper(src);
        final VolumeWrapper dest = new VolumeWrapper(createDoubles(source.getZ(), source.getY(), source.getX(), null_value));

        final int[] steps = {-1, 0, 1};

        class EdgeEroderClass {

            public boolean OnEdge(int newX, int newY, int newZ) {
                // Same shell rule as the wrapper version: shell and background voxels are edges,
                // which keeps the neighbour reads in isEdge in range.
                return (newX <= 0) || (newX >= source.getX() - 1)
                        || (newY <= 0) || (newY >= source.getY() - 1)
                        || (newZ <= 0 | newZ >= source.getZ() - 1)
                        || (source.getVoxel(newZ, newY, newX) == background);
            }

            public boolean isEdge(int newX, int newY, int newZ) {
                if (!OnEdge(newX, newY, newZ)) {
                    for (int pz : steps) {
                        for (int py : steps) {
                            for (int px : steps) {
                                int distance = Math.abs(pz) + Math.abs(py) + Math.abs(px);
                                if (distance != 0 && distance <= max_distance) {
                                    if (source.getVoxel(newZ + pz, newY + py, newX + px) == background) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
                return true;
            }

            public void erodeEdge() {
                for (int z = 0; z < source.getZ(); z++) {
                    for (int y = 0; y < source.getY(); y++) {
                        for (int x = 0; x < source.getX(); x++) {
                            if (!isEdge(x, y, z)) {
                                dest.setVoxel(z, y, x, source.getVoxel(z, y, x));
                            }
                        }
                    }
                }
            }
        }

        new EdgeEroderClass().erodeEdge();

        return dest.getData();
    }

    static public float[][][] erode(float[][][] src, final float null_value, final int connectivity) {

        final int max_distance = connectivity;
        final float background = null_value;

        final float[][][] source = src;
        // dest starts at 0 rather than at null_value, so eroded voxels read 0 in this version.
        final float[][][] dest = new float[src.length][src[0].length][src[0][0].length];

        final int[] steps = {-1, 0, 1};

        class EdgeEroderClass {

            public boolean OnEdge(int newX, int newY, int newZ) {
                return (newX <= 0) || (newX >= source[0][0].length - 1)
                        || (newY <= 0) || (newY >= source[0].length - 1)
                        || (newZ <= 0 | newZ >= source.length - 1)
                        || (source[newZ][newY][newX] == background);
            }

            public boolean isEdge(int newX, int newY, int newZ) {
                if (!OnEdge(newX, newY, newZ)) {
                    for (int pz : steps) {
                        for (int py : steps) {
                            for (int px : steps) {
                                int distance = Math.abs(pz) + Math.abs(py) + Math.abs(px);
                                if (distance != 0 && distance <= max_distance) {
                                    if (source[newZ + pz][newY + py][newX + px] == background) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
                return true;
            }

            public void erodeEdge() {
                for (int z = 0; z < source.length; z++) {
                    for (int y = 0; y < source[0].length; y++) {
                        for (int x = 0; x < source[0][0].length; x++) {
                            if (!isEdge(x, y, z)) {
                                dest[z][y][x] = source[z][y][x];
                            }
                        }
                    }
                }
            }
        }

        new EdgeEroderClass().erodeEdge();

        return dest;
    }

    /**
     * Erode, in the output volume, only those voxels that are at the exterior edge of the object.
     *
     * @param in
     * @param out
     * @param bkgrnd
     *
     * @return The voxel value that was eroded.
     */
    static public double erodeExteriorEdge(double[][][] in, double[][][] out, double bkgrnd, int growMethod, int connectivity) {

        // Voxels that are not copied into out keep whatever out already holds; nothing is cleared
        // first.
        final int grow_method = growMethod;
        final double background = bkgrnd;
        final VolumeWrapper source = new VolumeWrapper(in);
        final VolumeWrapper dest = new VolumeWrapper(out);

        class EdgeEroderClass {

            SortedSet<Double> edgeValues = null;
            boolean[][][] edgeMask = null;

            public EdgeEroderClass() {
                edgeMask = MatrixOps.getExteriorEdgeMask(source.getData(), background, grow_method);
                edgeValues = MatrixOps.getMaskValues(edgeMask, source.getData());
            }

            public double erodeEdge() {
                double valueToRemove;

                /*
                 * Pluck off the highest value in the set
                 */
                valueToRemove = edgeValues.last();

                // Copy every voxel except the edge voxels not above the value to remove.
                for (int z = 0; z < source.getZ(); z++) {
                    for (int y = 0; y < source.getY(); y++) {
                        for (int x = 0; x < source.getX(); x++) {
                            boolean isAnEdge = edgeMask[z][y][x];
                            // valueToRemove is the largest value in the set, so no masked voxel is
                            // above it and every masked voxel is left out.
                            if (!isAnEdge || (isAnEdge && source.getVoxel(z, y, x) > valueToRemove)) {
                                dest.setVoxel(z, y, x, source.getVoxel(z, y, x));
                            }
                        }
                    }
                }

                /*
                 * Now remove this value from the set of values we have.
                 */
                edgeValues.remove(valueToRemove);

                return valueToRemove;
            }
        }

        return new EdgeEroderClass().erodeEdge();
    }

    static public double erodeLowestEdge(double[][][] in, double[][][] out, double bkgrnd, int growMethod) {

        final int grow_method = growMethod;
        final double background = bkgrnd;
        final VolumeWrapper source = new VolumeWrapper(in);
        final VolumeWrapper dest = new VolumeWrapper(out);

        final int[] steps = {-1, 0, 1};

        class EdgeEroderClass {

            boolean[][][] edges = null;

            public EdgeEroderClass() {
                // The OnEdge flags are computed once, so both full scans in erodeEdge reuse them.
                edges = createEdges();
            }

            private boolean OnEdge(int newX, int newY, int newZ) {
                return (newX <= 0) || (newX >= source.getX() - 1)
                        || (newY <= 0) || (newY >= source.getY() - 1)
                        || (newZ <= 0 | newZ >= source.getZ() - 1)
                        || (source.getVoxel(newZ, newY, newX) == background);
            }

            private boolean[][][] createEdges() {
                boolean[][][] buf = new boolean[source.getZ()][source.getY()][source.getX()];
                for (int z = 0; z < source.getZ(); z++) {
                    for (int y = 0; y < source.getY(); y++) {
                        for (int x = 0; x < source.getX(); x++) {
                            buf[z][y][x] = OnEdge(x, y, z);
                        }
                    }
                }
                return buf;
            }

            public boolean isEdge(int newX, int newY, int newZ) {
                if (!edges[newZ][newY][newX]) {
                    for (int pz : steps) {
                        for (int py : steps) {
                            for (int px : steps) {
                                int distance = Math.abs(pz) + Math.abs(py) + Math.abs(px);
                                // grow_method is the Manhattan-distance limit for the neighbours
                                // checked here, as connectivity is in erode.
                                if (distance != 0 && distance <= grow_method) {
                                    if (source.getVoxel(newZ + pz, newY + py, newX + px) == background) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
                return true;
            }

            public double erodeEdge() {
                double valueToRemove;

                Comparator<VoxelClass> comparator = new VoxelComparator();

                PriorityQueue<VoxelClass> queue = new PriorityQueue<>(10, comparator);

                /*
                 * Grab all the edge voxels that are not the background value.
                 */
                for (int z = 0; z < source.getZ(); z++) {
                    for (int y = 0; y < source.getY(); y++) {
                        for (int x = 0; x < source.getX(); x++) {
                            // Only non-background edge voxels are queued, in the order
                            // VoxelComparator gives. If there are none, queue.remove() below
                            // throws NoSuchElementException.
                            if (isEdge(x, y, z) && source.getVoxel(z, y, x) != background) {
                                queue.add(new VoxelClass(x, y, z, source.getVoxel(z, y, x)));
                            }
                        }
                    }
                }

                /*
                 * Pluck off the head of the queue.
                 */
                valueToRemove = queue.remove().value;

                // Remove voxels of the value that matches the request, value that's on the edge.
                for (int z = 0; z < source.getZ(); z++) {
                    for (int y = 0; y < source.getY(); y++) {
                        for (int x = 0; x < source.getX(); x++) {
                            boolean isAnEdge = isEdge(x, y, z);
                            // Every edge voxel exactly equal to valueToRemove is left out. out is
                            // not cleared first, so those cells keep whatever out held before.
                            if (!isAnEdge || (isAnEdge && source.getVoxel(z, y, x) != valueToRemove)) {
                                dest.setVoxel(z, y, x, source.getVoxel(z, y, x));
                            }
                        }
                    }
                }

                /*
                 * Now remove this value from the queue.
                 */
                while (queue.peek() != null && queue.peek().value == valueToRemove) {
                    queue.remove();
                }

                return valueToRemove;
            }
        }

        return new EdgeEroderClass().erodeEdge();
    }

    static public double[][][] removeObject(double[][][] terrain, double[][][] src, double background) {

        // Edits terrain in place and returns it: every voxel where src is not background is set to
        // background.
        for (int z = 0; z < terrain.length; z++) {
            for (int y = 0; y < terrain[0].length; y++) {
                for (int x = 0; x < terrain[0][0].length; x++) {
                    if (src[z][y][x] != background) {
                        terrain[z][y][x] = background;
                    }
                }
            }
        }

        return terrain;
    }

    static public double[][][] removeObject(double[][][] terrain, double[][][] src) {

        // Only strictly positive src voxels clear terrain, and they set it to 0.
        for (int z = 0; z < terrain.length; z++) {
            for (int y = 0; y < terrain[0].length; y++) {
                for (int x = 0; x < terrain[0][0].length; x++) {
                    if (src[z][y][x] > 0) {
                        terrain[z][y][x] = 0;
                    }
                }
            }
        }

        return terrain;
    }

    static public float[][][] removeObject(float[][][] terrain, float[][][] src, float background) {

        for (int z = 0; z < terrain.length; z++) {
            for (int y = 0; y < terrain[0].length; y++) {
                for (int x = 0; x < terrain[0][0].length; x++) {
                    if (src[z][y][x] != background) {
                        terrain[z][y][x] = background;
                    }
                }
            }
        }

        return terrain;
    }

    static public float[][][] removeObject(float[][][] terrain, float[][][] src) {

        for (int z = 0; z < terrain.length; z++) {
            for (int y = 0; y < terrain[0].length; y++) {
                for (int x = 0; x < terrain[0][0].length; x++) {
                    if (src[z][y][x] > 0) {
                        terrain[z][y][x] = 0;
                    }
                }
            }
        }

        return terrain;
    }

    static public int[][][] removeObject(int[][][] terrain, int[][][] src, int background) {

        for (int z = 0; z < terrain.length; z++) {
            for (int y = 0; y < terrain[0].length; y++) {
                for (int x = 0; x < terrain[0][0].length; x++) {
                    if (src[z][y][x] != background) {
                        terrain[z][y][x] = background;
                    }
                }
            }
        }

        return terrain;
    }

    static public int[][][] removeObject(int[][][] terrain, int[][][] src) {

        for (int z = 0; z < terrain.length; z++) {
            for (int y = 0; y < terrain[0].length; y++) {
                for (int x = 0; x < terrain[0][0].length; x++) {
                    if (src[z][y][x] > 0) {
                        terrain[z][y][x] = 0;
                    }
                }
            }
        }

        return terrain;
    }

    static private double[][][] dilate(double[][][] src) {

        // The result is one voxel larger on each side of every axis. src[z][y][x] lands at
        // [z+1][y+1][x+1] and the border stays 0.
        double[][][] dst = new double[src.length + 2][src[0].length + 2][src[0][0].length + 2];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    System.arraycopy(src[z][y], 0, dst[z + 1][y + 1], 1, src[0][0].length);
                }
            }
        }

        return dst;
    }

    static private boolean[][][] dilate(boolean[][][] src) {

        // Same layout as the double version, with a false border.
        boolean[][][] dst = new boolean[src.length + 2][src[0].length + 2][src[0][0].length + 2];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                System.arraycopy(src[z][y], 0, dst[z + 1][y + 1], 1, src[0][0].length);
            }
        }

        return dst;
    }

    /**
     * Dilate 'source' into 'terrain'.
     *
     * @param src
     * @param terrain
     * @param null_value
     * @param grow_method
     *
     * @return
     */
    static public boolean dilateInto(VolumeWrapper src, VolumeWrapper terrain, final double null_value, final int grow_method) {

        final VolumeWrapper theSource = src;
        final VolumeWrapper theDest = new VolumeWrapper(theSource.getData(), true);
        final VolumeWrapper theTerrain = terrain;

        final double background = null_value;
        final int max_distance = grow_method;
        final int[] steps = {-1, 0, 1};

        class EdgeDilatorClass {

            private void prepareTerrain() {
                // Terrain is cleared wherever src already has data, so growth never claims a voxel
                // that src owns. This changes terrain even when nothing grows.
                for (int z = 0; z < theSource.getZ(); z++) {
                    for (int y = 0; y < theSource.getY(); y++) {
                        for (int x = 0; x < theSource.getX(); x++) {
                            if (theSource.getVoxel(z, y, x) != background) {
                                theTerrain.setVoxel(z, y, x, background);
                            }
                        }
                    }
                }
            }

            private boolean validCoordinate(int z, int y, int x) {
                return (z >= 0 && z < theSource.getZ())
                        && (y >= 0 && y < theSource.getY())
                        && (x >= 0 && x < theSource.getX());
            }

            private boolean dilateEdge(int z, int y, int x) {
                boolean grew = false;

                for (int pz : steps) {
                    for (int py : steps) {
                        for (int px : steps) {
                            int distance = Math.abs(pz) + Math.abs(py) + Math.abs(px);
                            if (distance != 0 && distance <= max_distance) {
                                if (validCoordinate(z + pz, y + py, x + px)
                                        && theTerrain.getVoxel(z + pz, y + py, x + px) != background) {
                                    // Moving the value into dest and clearing it in terrain means
                                    // each terrain voxel is claimed at most once per call.
                                    theDest.setVoxel(z + pz, y + py, x + px, theTerrain.getVoxel(z + pz, y + py, x + px));
                                    theTerrain.setVoxel(z + pz, y + py, x + px, background);
                                    grew = true;
                                }
                            }
                        }
                    }
                }
                return grew;
            }

            public boolean dilate() {
                prepareTerrain();

                boolean grew = false;

                for (int z = 0; z < theSource.getZ(); z++) {
                    for (int y = 0; y < theSource.getY(); y++) {
                        for (int x = 0; x < theSource.getX(); x++) {
                            if (theSource.getVoxel(z, y, x) != background) {
                                grew = dilateEdge(z, y, x) || grew;
                            }
                        }
                    }
                }
                return grew;
            }
        }

        if (new EdgeDilatorClass().dilate()) {
            // src is replaced only when something grew.
            theSource.setData(theDest.getData());
            return true;
        }

        return false;
    }

    static public int getPixelCount(double[] vector, double threshold) {

        int count = 0;

        for (double cell : vector) {
            count += cell > threshold ? 1 : 0;
        }

        return count;
    }

    static public int getPixelCount(float[] vector, float threshold) {

        int count = 0;

        for (float f : vector) {
            double cell = f;
            count += cell > threshold ? 1 : 0;
        }

        return count;
    }

    static public int getPixelCount(double[][] slice, double threshold) {

        int count = 0;

        for (double[] vector : slice) {
            count += getPixelCount(vector, threshold);
        }

        return count;
    }

    static public int getPixelCount(float[][] slice, float threshold) {

        int count = 0;

        for (float[] vector : slice) {
            count += getPixelCount(vector, threshold);
        }

        return count;
    }

    static public int getPixelCount(double[][][] volume, double threshold) {

        int count = 0;

        for (double[][] slice : volume) {
            count += getPixelCount(slice, threshold);
        }

        return count;
    }

    static public int getPixelCount(float[][][] volume, float threshold) {

        int count = 0;

        for (float[][] slice : volume) {
            count += getPixelCount(slice, threshold);
        }

        return count;
    }

    /**
     * Extents of a volume from <code>volume</code>, a volume of doubles.
     *
     * @param volume
     * @return
     */
    static public extents3D getExtents3D(double[][][] volume) {

        // Each bound is the first index holding a nonzero voxel, searched from that end. y is
        // searched only inside [z0, z1] and x only inside both ranges, which gives the tight
        // inclusive bounding box. The forward loops stop at the last index without testing it, so
        // an all-zero volume returns the last index of each axis as both bounds.
        boolean edge_detected = false;

        // Start at the front, and move back until we hit something
        int z0;
        for (z0 = 0; z0 < volume.length - 1; z0++) {
            for (int r = 0; r < volume[0].length; r++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[z0][r][c] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // Start at the back, and move forward until we hit something
        int z1;
        for (z1 = volume.length - 1; z1 > z0; z1--) {
            for (int r = 0; r < volume[0].length; r++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[z1][r][c] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z extents, now we need to find the Y extents
        int y0;
        for (y0 = 0; y0 < volume[0].length - 1; y0++) {
            for (int p = z0; p <= z1; p++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[p][y0][c] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z extents, now we need to find the Y extents
        int y1;
        for (y1 = volume[0].length - 1; y1 > y0; y1--) {
            for (int p = z0; p <= z1; p++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[p][y1][c] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z and Y extents, now we need to find the X extents
        int x0;
        for (x0 = 0; x0 < volume[0][0].length - 1; x0++) {
            for (int p = z0; p <= z1; p++) {
                for (int r = y0; r <= y1; r++) {
                    if (volume[p][r][x0] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        int x1;
        for (x1 = volume[0][0].length - 1; x1 > x0; x1--) {
            for (int p = z0; p <= z1; p++) {
                for (int r = y0; r <= y1; r++) {
                    if (volume[p][r][x1] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        return new extents3D(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Extents of a volume from <code>volume</code>, a volume of floats.
     *
     * @param volume
     * @return
     */
    static public extents3D getExtents3D(float[][][] volume) {
        // Same search rules as the double version, testing != 0.
        boolean edge_detected = false;

        // Start at the front, and move back until we hit something
        int z0;
        for (z0 = 0; z0 < volume.length - 1; z0++) {
            for (int r = 0; r < volume[0].length; r++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[z0][r][c] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // Start at the back, and move forward until we hit something
        int z1;
        for (z1 = volume.length - 1; z1 > z0; z1--) {
            for (int r = 0; r < volume[0].length; r++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[z1][r][c] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z extents, now we need to find the Y extents
        int y0;
        for (y0 = 0; y0 < volume[0].length - 1; y0++) {
            for (int p = z0; p <= z1; p++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[p][y0][c] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z extents, now we need to find the Y extents
        int y1;
        for (y1 = volume[0].length - 1; y1 > y0; y1--) {
            for (int p = z0; p <= z1; p++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[p][y1][c] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z and Y extents, now we need to find the X extents
        int x0;
        for (x0 = 0; x0 < volume[0][0].length - 1; x0++) {
            for (int p = z0; p <= z1; p++) {
                for (int r = y0; r <= y1; r++) {
                    if (volume[p][r][x0] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        int x1;
        for (x1 = volume[0][0].length - 1; x1 > x0; x1--) {
            for (int p = z0; p <= z1; p++) {
                for (int r = y0; r <= y1; r++) {
                    if (volume[p][r][x1] != 0) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        return new extents3D(x0, y0, z0, x1, y1, z1);
    }

    static public extents3D getExtents3D(boolean[][][] volume) {
        // Same search rules as the double version, testing for true.
        boolean edge_detected = false;

        // Start at the front, and move back until we hit something
        int z0;
        for (z0 = 0; z0 < volume.length - 1; z0++) {
            for (int r = 0; r < volume[0].length; r++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[z0][r][c]) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // Start at the back, and move forward until we hit something
        int z1;
        for (z1 = volume.length - 1; z1 > z0; z1--) {
            for (int r = 0; r < volume[0].length; r++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[z1][r][c]) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z extents, now we need to find the Y extents
        int y0;
        for (y0 = 0; y0 < volume[0].length - 1; y0++) {
            for (int p = z0; p <= z1; p++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[p][y0][c]) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z extents, now we need to find the Y extents
        int y1;
        for (y1 = volume[0].length - 1; y1 > y0; y1--) {
            for (int p = z0; p <= z1; p++) {
                for (int c = 0; c < volume[0][0].length; c++) {
                    if (volume[p][y1][c]) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Z and Y extents, now we need to find the X extents
        int x0;
        for (x0 = 0; x0 < volume[0][0].length - 1; x0++) {
            for (int p = z0; p <= z1; p++) {
                for (int r = y0; r <= y1; r++) {
                    if (volume[p][r][x0]) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        int x1;
        for (x1 = volume[0][0].length - 1; x1 > x0; x1--) {
            for (int p = z0; p <= z1; p++) {
                for (int r = y0; r <= y1; r++) {
                    if (volume[p][r][x1]) {
                        edge_detected = true;
                        break;
                    }
                }
                if (edge_detected) {
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        return new extents3D(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Extents of a plane from <code>plane</code>, a plane of doubles.
     *
     * @param slice
     * @return
     */
    static public extents2D getExtents2D(double[][] slice) {

        // Cells count only when > 0, so negative cells read as empty, unlike the != 0 test in the
        // 3D versions. An all-empty plane returns the last row and column as both bounds.
        boolean edge_detected = false;

        // Start at the top, and move down until we hit something
        int y0;
        for (y0 = 0; y0 < slice.length - 1; y0++) {
            for (int c = 0; c < slice[0].length; c++) {
                if (slice[y0][c] > 0) {
                    edge_detected = true;
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // Start at the bottom, and move up until we hit something
        int y1;
        for (y1 = slice.length - 1; y1 > y0; y1--) {
            for (int c = 0; c < slice[0].length; c++) {
                if (slice[y1][c] > 0) {
                    edge_detected = true;
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Y extents, now we need to find the X extents
        int x0;
        for (x0 = 0; x0 < slice[0].length - 1; x0++) {
            for (int r = y0; r <= y1; r++) {
                if (slice[r][x0] > 0) {
                    edge_detected = true;
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        int x1;
        for (x1 = slice[0].length - 1; x1 > x0; x1--) {
            for (int r = y0; r <= y1; r++) {
                if (slice[r][x1] > 0) {
                    edge_detected = true;
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        return new extents2D(x0, y0, x1, y1);
    }

    /**
     * Extents of a plane from <code>plane</code>, a plane of floats.
     *
     * @param slice
     * @return
     */
    static public extents2D getExtents2D(float[][] slice) {

        boolean edge_detected = false;

        // Start at the top, and move down until we hit something
        int y0;
        for (y0 = 0; y0 < slice.length - 1; y0++) {
            for (int c = 0; c < slice[0].length; c++) {
                if (slice[y0][c] > 0) {
                    edge_detected = true;
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // Start at the bottom, and move up until we hit something
        int y1;
        for (y1 = slice.length - 1; y1 > y0; y1--) {
            for (int c = 0; c < slice[0].length; c++) {
                if (slice[y1][c] > 0) {
                    edge_detected = true;
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        // We have the Y extents, now we need to find the X extents
        int x0;
        for (x0 = 0; x0 < slice[0].length - 1; x0++) {
            for (int r = y0; r <= y1; r++) {
                if (slice[r][x0] > 0) {
                    edge_detected = true;
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        edge_detected = false;

        int x1;
        for (x1 = slice[0].length - 1; x1 > x0; x1--) {
            for (int r = y0; r <= y1; r++) {
                if (slice[r][x1] > 0) {
                    edge_detected = true;
                    break;
                }
            }
            if (edge_detected) {
                break;
            }
        }

        return new extents2D(x0, y0, x1, y1);
    }

    /**
     * Ensure that the coordinate specified is within the range of valid coordinates for an image plane.
     *
     * @param slice
     * @param max
     * @return
     */
    private static int safeCoord(int slice, int max) {
        // Clamps into 0 to max-1: with max 10, -3 gives 0 and 12 gives 9. A max of 0 yields -1,
        // which the caller's array index then rejects.
        return slice < 0
                ? 0
                : slice >= max
                        ? max - 1
                        : slice;
    }

    /**
     * Return a (Axial) Plane extracted from a volume, represented as a doubles[][][]
     *
     * @param slicenum Slicenumber to extract
     *
     * @return The extracted Axial plane
     */
    static public double[][] getAxialPlane(
            double[][][] volume, int slicenum) {

        // Returns the volume's own plane, not a copy, so writes to it change the volume.
        return volume[safeCoord(slicenum, volume.length)];

    }

    /**
     * Return a (Axial) Plane extracted from a volume, represented as a boolean[][][]
     *
     * @param slicenum Slicenumber to extract
     *
     * @return The extracted Axial plane
     */
    static public boolean[][] getAxialPlane(
            boolean[][][] volume, int slicenum) {

        // Returns the volume's own plane, not a copy.
        return volume[safeCoord(slicenum, volume.length)];
    }

    /**
     * Return a Sagital Plane extracted from a volume, represented as a doubles[][][]
     *
     * @param slicenum Slicenumber to extract
     *
     * @return The extracted Sagital plane
     */
    static public double[][] getSagitalPlane(
            double[][][] volume, int slicenum) {

        // Builds a new array whose rows are z and columns are y, with x fixed at the clamped
        // slicenum.
        int w = volume[0].length;
        int h = volume.length;

        double[][] slice = new double[h][w];

        for (int Y = 0; Y < slice.length; Y++) {
            for (int X = 0; X < slice[0].length; X++) {
                slice[Y][X] = volume[Y][X][safeCoord(slicenum, volume[0][0].length)];
            }
        }

        return slice;
    }

    /**
     * Return a Sagital Plane extracted from a volume, represented as a boolean[][][]
     *
     * @param slicenum Slicenumber to extract
     *
     * @return The extracted Sagital plane
     */
    static public boolean[][] getSagitalPlane(
            boolean[][][] volume, int slicenum) {

        int w = volume[0].length;
        int h = volume.length;

        boolean[][] slice = new boolean[h][w];

        for (int Y = 0; Y < slice.length; Y++) {
            for (int X = 0; X < slice[0].length; X++) {
                slice[Y][X] = volume[Y][X][safeCoord(slicenum, volume[0][0].length)];
            }
        }

        return slice;
    }

    /**
     * Return a Coronal Plane extracted from a volume, represented as a doubles[][][]
     *
     * @param slicenum Slicenumber to extract
     *
     * @return The extracted Coronal plane
     */
    static public double[][] getCoronalPlane(
            double[][][] volume, int slicenum) {

        // Builds a new array whose rows are z and columns are x, with y fixed at the clamped
        // slicenum; rows are copied.
        int w = volume[0][0].length;
        int h = volume.length;

        double[][] slice = new double[h][w];

        for (int Y = 0; Y < slice.length; Y++) {
            System.arraycopy(volume[Y][safeCoord(slicenum, volume[0].length)], 0, slice[Y], 0, slice[0].length);
        }

        return slice;
    }

    /**
     * Return a Coronal Plane extracted from a volume, represented as a boolean[][][]
     *
     * @param slicenum Slicenumber to extract
     *
     * @return The extracted Coronal plane
     */
    static public boolean[][] getCoronalPlane(
            boolean[][][] volume, int slicenum) {

        int w = volume[0][0].length;
        int h = volume.length;

        boolean[][] slice = new boolean[h][w];

        for (int Y = 0; Y < slice.length; Y++) {
            System.arraycopy(volume[Y][safeCoord(slicenum, volume[0].length)], 0, slice[Y], 0, slice[0].length);
        }

        return slice;
    }

    /**
     * Crop a volume to the extents given.
     *
     * @param src
     * @param extents
     *
     * @return
     */
    static public double[][][] crop(double[][][] src, extents3D extents) {

        // A result index plus the upper-left origin gives the source index, so the extents must
        // lie inside src.
        coords3D origin = extents.getUpperLeft();

        double[][][] result = createDoubles(extents.getDepth(), extents.getHeight(), extents.getWidth(), 0d);

        for (int z = 0; z < result.length; z++) {
            for (int y = 0; y < result[0].length; y++) {
                for (int x = 0; x < result[0][0].length; x++) {
                    result[z][y][x] = src[z + origin.getZ()][y + origin.getY()][x + origin.getX()];

                }
            }
        }
        return result;
    }

    /**
     * Crop a volume to the extents given.
     *
     * @param src
     * @param extents
     *
     * @return
     */
    static public boolean[][][] crop(boolean[][][] src, extents3D extents) {

        coords3D origin = extents.getUpperLeft();

        boolean[][][] result = createBooleans(extents.getDepth(), extents.getHeight(), extents.getWidth());

        for (int z = 0; z < result.length; z++) {
            for (int y = 0; y < result[0].length; y++) {
                for (int x = 0; x < result[0][0].length; x++) {
                    result[z][y][x] = src[z + origin.getZ()][y + origin.getY()][x + origin.getX()];
                }
            }
        }
        return result;
    }

    /**
     * Crop a volume around the voxels containing data.
     *
     * @param src
     *
     * @return
     */
    static public double[][][] crop(double[][][] src) {

        // The box comes from getExtents3D, which looks for nonzero voxels.
        extents3D extents = getExtents3D(src);

        coords3D origin = extents.getUpperLeft();

        double[][][] result = createDoubles(extents.getDepth(), extents.getHeight(), extents.getWidth(), 0d);

        for (int z = 0; z < result.length; z++) {
            for (int y = 0; y < result[0].length; y++) {
                for (int x = 0; x < result[0][0].length; x++) {
                    result[z][y][x] = src[z + origin.getZ()][y + origin.getY()][x + origin.getX()];

                }
            }
        }
        return result;
    }

    /**
     * Return the number of Boolean "true" values in the vector
     *
     * @param vector
     *
     * @return Count of "true" values in the vector.
     */
    static public int countTrues(boolean[] vector) {

        int count = 0;

        for (boolean b : vector) {
            if (b) {
                count++;
            }
        }
        return count;
    }

    /**
     * Return the number of Boolean "true" values in the plane
     *
     * @param plane
     *
     * @return Count of "true" values in the plane.
     */
    static public int countTrues(boolean[][] plane) {

        int count = 0;

        for (boolean[] v : plane) {
            count += countTrues(v);
        }

        return count;
    }

    /**
     * Return the number of Boolean "true" values in the volume
     *
     * @param volume
     *
     * @return Count of "true" values in the volume.
     */
    static public int countTrues(boolean[][][] volume) {

        int count = 0;

        for (boolean[][] p : volume) {
            count += countTrues(p);
        }

        return count;
    }

    /**
     * Returns a mask of boolean values representing the voxels from the volume provided that have values other than
     * zero.
     *
     * @param src
     *
     * @return mask of voxels as a boolean volume
     */
    static public boolean[][][] mask(double[][][] src) {

        boolean[][][] mask = new boolean[src.length][src[0].length][src[0][0].length];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // NaN != 0 is true, so NaN voxels are included in the mask.
                    mask[z][y][x] = (src[z][y][x] != 0d);

                }
            }
        }

        return mask;
    }

    /**
     * Returns a mask of boolean values representing the voxels from the volume provided that have values equal to or
     * greater than limit.
     *
     * @param src
     * @param threshold Lower threshold
     *
     * @return mask of voxels as a boolean volume
     */
    static public boolean[][][] mask(double[][][] src, double threshold) {

        boolean[][][] mask = new boolean[src.length][src[0].length][src[0][0].length];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // NaN fails >=, so NaN voxels are left out of the mask.
                    mask[z][y][x] = (src[z][y][x] >= threshold);

                }
            }
        }

        return mask;
    }

    /**
     * Returns a mask of boolean values representing the voxels from the volume provided that have values other than
     * zero.
     *
     * @param src
     *
     * @return mask of voxels as a boolean volume
     */
    static public boolean[][][] mask(float[][][] src) {

        boolean[][][] mask = new boolean[src.length][src[0].length][src[0][0].length];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    mask[z][y][x] = (src[z][y][x] != 0d);

                }
            }
        }

        return mask;
    }

    /**
     * Returns a mask of boolean values representing the voxels from the volume provided that have values equal to or
     * greater than limit.
     *
     * @param src
     * @param threshold Lower threshold
     *
     * @return mask of voxels as a boolean volume
     */
    static public boolean[][][] mask(float[][][] src, float threshold) {

        boolean[][][] mask = new boolean[src.length][src[0].length][src[0][0].length];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    mask[z][y][x] = (src[z][y][x] >= threshold);

                }
            }
        }

        return mask;
    }

    static public boolean[][][] getContours(double[][][] src) {
        // The output keeps a one-voxel padding on all three axes: contours[z+1][y+1][x+1]
        // corresponds to src[z][y][x]. Background cells are marked when a nonzero cell lies in
        // their 3x3 block in the same plane, i.e. the ring just outside the object; the padding
        // lets that ring be drawn around objects touching the border.
        boolean[][][] contours = new boolean[src.length + 2][src[0].length + 2][src[0][0].length + 2];
        final int[] steps = {-1, 0, 1};
        double[][][] buffer = new double[src.length + 2][src[0].length + 2][src[0][0].length + 2];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {

                System.arraycopy(src[z][y], 0, buffer[z + 1][y + 1], 1, src[0][0].length);
            }
        }

        class EdgeEroderClass {

            public boolean isValid(int x, int y) {
                return (x >= 0 && x < contours[0][0].length) && (y >= 0 && y < contours[0].length);

            }

            public boolean isEdge(int x, int y, double[][] plane) {

                if (plane[y][x] == 0) {
                    for (int dx : steps) {
                        for (int dy : steps) {
                            if (isValid(x + dx, y + dy) && plane[y + dy][x + dx] != 0d) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            public void erodeEdge() {
                for (int z = 0; z < buffer.length; z++) {
                    double[][] plane = buffer[z];

                    for (int y = 0; y < plane.length; y++) {
                        for (int x = 0; x < plane[0].length; x++) {
                            contours[z][y][x] = isEdge(x, y, plane);
                        }
                    }
                }
            }
        }

        new EdgeEroderClass().erodeEdge();

        return contours;

    }

    /**
     * Take a boolean[][][] mask and return a new mask, padded by one voxel in X and Y, where only the voxels bordering
     * the object are "true".
     *
     * @param mask
     * @return contour mask
     */
    static public boolean[][][] contour(boolean[][][] mask) {

        // The input is padded by 2 in y and x, so the 3x3 reads around every output cell stay in
        // range. The output is padded by 1, so contours[z][y][x] corresponds to mask[z][y-1][x-1].
        // Only false cells with a true neighbour in the same plane are set, and z is not padded.
        boolean[][][] mask2 = new boolean[mask.length][mask[0].length + 4][mask[0][0].length + 4];

        for (int z = 0; z < mask.length; z++) {
            for (int y = 0; y < mask[0].length; y++) {
                System.arraycopy(mask[z][y], 0, mask2[z][y + 2], 2, mask[0][0].length);
            }
        }

        boolean[][][] contours = new boolean[mask.length][mask[0].length + 2][mask[0][0].length + 2];
        final int[] steps = {-1, 0, 1};

        for (int z = 0; z < mask.length; z++) {
            for (int y = 0; y < mask[0].length + 2; y++) {
                for (int x = 0; x < mask[0][0].length + 2; x++) {
                    if (!mask2[z][y + 1][x + 1]) {
                        for (int py : steps) {
                            for (int px : steps) {
                                contours[z][y][x] = contours[z][y][x] || mask2[z][y + 1 + py][x + 1 + px];
                            }
                        }
                    }

                }
            }
        }

        return contours;

    }

    /**
     * Take a double[][][] source volume and return a new boolean mask the same dimensions as the input, except that
     * only the edges of the object are set to "true".
     *
     * @param src
     *
     * @return contour mask
     */
    static public boolean[][][] contour(double[][][] src) {

        // Padding by one in y and x lets isEdge read +/-1 around every cell without bounds checks;
        // the output has the same size as src. Only zero cells can be marked.
        double[][][] src2 = new double[src.length][src[0].length + 2][src[0][0].length + 2];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                System.arraycopy(src[z][y], 0, src2[z][y + 1], 1, src[0][0].length);
            }
        }

        boolean[][][] contours = new boolean[src.length][src[0].length][src[0][0].length];
        final int[] steps = {-1, 0, 1};

        class EdgeEroderClass {

            public boolean isEdge(int x, int y, double[][] plane) {
                for (int py : steps) {
                    for (int px : steps) {
                        if (py != 0 || px != 0) {
                            if (plane[y + py][x + px] != 0d) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            public void erodeEdge() {
                for (int z = 0; z < src.length; z++) {
                    double[][] plane = src2[z];

                    for (int y = 0; y < src[0].length; y++) {
                        for (int x = 0; x < src[0][0].length; x++) {
                            contours[z][y][x] = plane[y + 1][x + 1] == 0d && isEdge(x + 1, y + 1, plane);
                        }
                    }
                }
            }
        }

        new EdgeEroderClass().erodeEdge();

        return contours;

    }

    /**
     * Filter a volume to reduce noise.
     *
     * @param src : source to be filtered
     * @param theFilter : structuring element filter
     * @param densities : density for the dimension of the filter
     *
     * @return : filtered volume of doubles
     */
    static public double[][][] filter(double[][][] src, double[][][] theFilter, int[][][] densities) {
        return getMP()
                ? filter_MP(src, theFilter, densities)
                : filter_SP(src, theFilter, densities);
    }

    static private double[][][] filter_SP(double[][][] src, double[][][] theFilter, int[][][] densities) {
        long timer = System.nanoTime();
        double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        // Only theFilter's dimensions are read; the weights come from densities, which must have
        // the same size. The window spans -len/2 to len/2, e.g. 5 gives -2 to 2, so sizes are
        // expected to be odd.
        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        int cumDensity;
        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    double cumPixel = 0;
                    cumDensity = 0;

                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;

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
                    // Taps outside the volume, or with weight 0 or less, are skipped, and the mean
                    // is taken over the weights actually used. Border voxels therefore average
                    // fewer neighbours rather than padding. E.g. weights 1, 2, 1 over 10, 20, 40
                    // give (10+40+40)/4 = 22.5. With no usable tap the voxel stays 0.
                    if (cumDensity > 0) {
                        result[z][y][x] = cumPixel / (double) cumDensity;
                    }
                }
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return result;
    }

    static private double[][][] filter_MP(final double[][][] src, final double[][][] theFilter, final int[][][] densities) {
        long timer = System.nanoTime();
        final double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int zIdx = 0; zIdx < src.length; zIdx++) {
            final int z = zIdx;

            // Each task writes only result[z]; src is only read.
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        int cumDensity = 0;
                        double cumPixel = 0;

                        for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                            int zp = z + fZ;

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
                        if (cumDensity > 0) {
                            result[z][y][x] = cumPixel / (double) cumDensity;
                        }
                    }
                }
            });

        }
        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return result;
    }

    /**
     * Filter a volume to reduce noise.
     *
     * @param src : source to be filtered
     * @param theFilter : structuring element filter
     * @param densities : density for the dimension of the filter
     *
     * @return : filtered volume of floats
     */
    static public float[][][] filter(float[][][] src, float[][][] theFilter, int[][][] densities) {
        /*
         * A filter represents a cube of values that are centered around [0,0,0] on some stepping boundary. This means
         * to "center" the filter, we know that we should center our filter along axes by halving the dimensions. There
         * may be roundoff errors when doing this: we just round down and live with it.
         */

        // Allocate an array for the result
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        int cumDensity;
        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    float cumPixel = 0;
                    cumDensity = 0;

                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;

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
                    if (cumDensity > 0) {
                        result[z][y][x] = cumPixel / (float) cumDensity;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Filter a volume to reduce noise, using the densities as the filter
     *
     * @param src : source to be filtered
     * @param densities : density for the dimension of the filter
     *
     * @return : filtered volume of floats
     */
    static public float[][][] filterPEAK(float[][][] src, int[][][] densities) {
        /*
         * A filter represents a cube of values that are centered around [0,0,0] on some stepping boundary. This means
         * to "center" the filter, we know that we should center our filter along axes by halving the dimensions. There
         * may be roundoff errors when doing this: we just round down and live with it.
         */
        float cumPixel;
        int cumDensity;

        // Allocate an array for the result
        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        // The window size is taken from densities itself.
        final int zOffs = densities.length / 2;
        final int yOffs = densities[0].length / 2;
        final int xOffs = densities[0][0].length / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    cumPixel = 0;
                    cumDensity = 0;

                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;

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
                    if (cumDensity > 0) {
                        result[z][y][x] = cumPixel / (float) cumDensity;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Filter a volume to reduce noise, using the densities as the filter
     *
     * @param src : source to be filtered
     * @param densities : density for the dimension of the filter
     *
     * @return : filtered volume of ints
     */
    static public int[][][] filterPEAK(int[][][] src, int[][][] densities) {
        /*
         * A filter represents a cube of values that are centered around [0,0,0] on some stepping boundary. This means
         * to "center" the filter, we know that we should center our filter along axes by halving the dimensions. There
         * may be roundoff errors when doing this: we just round down and live with it.
         */
        int cumPixel;
        int cumDensity;

        // Allocate an array for the result
        int[][][] result = new int[src.length][src[0].length][src[0][0].length];

        final int zOffs = densities.length / 2;
        final int yOffs = densities[0].length / 2;
        final int xOffs = densities[0][0].length / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    cumPixel = 0;
                    cumDensity = 0;

                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;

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
                    if (cumDensity > 0) {
                        // Integer division truncates, e.g. 7/2 gives 3.
                        result[z][y][x] = cumPixel / cumDensity;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Filter a volume to reduce noise.
     *
     * @param src : source to be filtered
     * @param theFilter : structuring element filter
     * @param densities : density for the dimension of the filter
     * @param threshold : filter out source voxels below this threshold value
     *
     * @return : filtered volume of doubles
     */
    static public double[][][] filter(double[][][] src, double[][][] theFilter, int[][][] densities,
            double threshold) {
        return getMP()
                ? filter_MP(src, theFilter, densities, threshold)
                : filter_SP(src, theFilter, densities, threshold);
    }

    static private double[][][] filter_MP(final double[][][] src, final double[][][] theFilter, final int[][][] densities, final double threshold) {
        long timer = System.nanoTime();
        final double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int zIdx = 0; zIdx < src.length; zIdx++) {
            final int z = zIdx;

            exec.execute(() -> {

                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        int cumDensity = 0;
                        double cumPixel = 0;

                        for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                            int zp = z + fZ;

                            if (zp >= 0 && zp < src.length) {
                                for (int fY = -yOffs; fY <= yOffs; fY++) {
                                    int yp = y + fY;

                                    if (yp >= 0 && yp < src[0].length) {
                                        for (int fX = -xOffs; fX <= xOffs; fX++) {
                                            int xp = x + fX;

                                            if (xp >= 0 && xp < src[0][0].length) {
                                                // Neighbours below threshold add nothing. The centre
                                                // voxel need not pass, so a voxel below threshold
                                                // can still get a mean from its neighbours.
                                                if (src[zp][yp][xp] >= threshold) {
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
                        }
                        if (cumDensity > 0) {
                            result[z][y][x] = cumPixel / (double) cumDensity;
                        }
                    }
                }
            });

        }
        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return result;
    }

    static private double[][][] filter_SP(double[][][] src, double[][][] theFilter, int[][][] densities, double threshold) {
        long timer = System.nanoTime();
        double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        int cumDensity;
        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    double cumPixel = 0;
                    cumDensity = 0;

                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;

                        if (zp >= 0 && zp < src.length) {
                            for (int fY = -yOffs; fY <= yOffs; fY++) {
                                int yp = y + fY;

                                if (yp >= 0 && yp < src[0].length) {
                                    for (int fX = -xOffs; fX <= xOffs; fX++) {
                                        int xp = x + fX;

                                        if (xp >= 0 && xp < src[0][0].length) {
                                            if (src[zp][yp][xp] >= threshold) {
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
                    }
                    if (cumDensity > 0) {
                        result[z][y][x] = cumPixel / (double) cumDensity;
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return result;
    }

    /**
     * Filter a volume of values to find mean and standard deviation
     *
     * @param src : volume to be convolved
     * @param theFilter : Filter
     * @param densities : density
     * @param sd : output parameter of standard deviation
     * @param cnt : microcell count
     *
     * @return : mean
     */
    static public double[][][] filter(double[][][] src, double[][][] theFilter, int[][][] densities,
            double[][][] sd, int[][][] cnt) {
        return getMP()
                ? filter_MP(src, theFilter, densities, sd, cnt)
                : filter_SP(src, theFilter, densities, sd, cnt);

    }

    static private double[][][] filter_SP(double[][][] src, double[][][] theFilter, int[][][] densities,
            double[][][] sd, int[][][] cnt) {
        long timer = System.nanoTime();
        double[][][] result = createDoubles(src.length, src[0].length, src[0][0].length, 0d);

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    double sums = 0;
                    double sumsqrs = 0;
                    long sumdensities = 0;

                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;

                        if (zp >= 0 && zp < src.length) {
                            for (int fY = -yOffs; fY <= yOffs; fY++) {
                                int yp = y + fY;

                                if (yp >= 0 && yp < src[0].length) {
                                    for (int fX = -xOffs; fX <= xOffs; fX++) {
                                        int xp = x + fX;

                                        if (xp >= 0 && xp < src[0][0].length) {
                                            if (densities[fZ + zOffs][fY + yOffs][fX + xOffs] > 0) {
                                                double pixel = src[zp][yp][xp];

                                                sums += densities[fZ + zOffs][fY + yOffs][fX + xOffs] * pixel;
                                                sumsqrs += densities[fZ + zOffs][fY + yOffs][fX + xOffs] * (pixel * pixel);
                                                sumdensities += densities[fZ + zOffs][fY + yOffs][fX + xOffs];

                                                // cnt counts contributing taps, one per tap whatever
                                                // its weight, and adds to what the caller's array
                                                // already holds, so it must start at 0.
                                                cnt[z][y][x] += 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (sumdensities > 0) {
                        result[z][y][x] = sums / sumdensities;
                        // This is the weighted population stdev, sqrt(E[x^2] - mean^2), with each
                        // expectation weighted by densities.
                        sd[z][y][x] = Math.sqrt((sumsqrs / sumdensities) - (result[z][y][x] * result[z][y][x]));
                    } else {
                        sd[z][y][x] = 0;
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return result;
    }

    static private double[][][] filter_MP(final double[][][] src, final double[][][] theFilter, final int[][][] densities,
            final double[][][] sd, final int[][][] cnt) {
        long timer = System.nanoTime();
        double[][][] result = createDoubles(src.length, src[0].length, src[0][0].length, 0d);

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int zIdx = 0; zIdx < src.length; zIdx++) {
            final int Z = zIdx;

            exec.execute(() -> {
                for (int z = Z, y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        double sums = 0;
                        double sumsqrs = 0;
                        double sumdensities = 0;

                        for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                            int zp = z + fZ;

                            if (zp >= 0 && zp < src.length) {
                                for (int fY = -yOffs; fY <= yOffs; fY++) {
                                    int yp = y + fY;

                                    if (yp >= 0 && yp < src[0].length) {
                                        for (int fX = -xOffs; fX <= xOffs; fX++) {
                                            int xp = x + fX;

                                            if (xp >= 0 && xp < src[0][0].length) {
                                                if (densities[fZ + zOffs][fY + yOffs][fX + xOffs] > 0) {
                                                    double pixel = src[zp][yp][xp];
                                                    // sumsqrs adds weight * pixel^2, as filter_SP does.
                                                    double weightedPixel = densities[fZ + zOffs][fY + yOffs][fX + xOffs] * pixel;

                                                    sums += weightedPixel;
                                                    sumsqrs += weightedPixel * pixel;
                                                    sumdensities += densities[fZ + zOffs][fY + yOffs][fX + xOffs];

                                                    cnt[z][y][x] += 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (sumdensities > 0) {
                            result[z][y][x] = sums / sumdensities;
                            sd[z][y][x] = Math.sqrt((sumsqrs / sumdensities) - (result[z][y][x] * result[z][y][x]));
                        } else {
                            sd[z][y][x] = 0;
                        }
                    }
                }
            });
        }
        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return result;
    }

    /**
     * Filter a volume to find the peak average voxel values. Each voxel in the resulting output is the average value of
     * voxels
     * around it that meet the threshold specified.
     *
     * @param src : source to be convolved
     * @param densities : structuring element filter and its density
     * @param sd : output array of standard deviations in voxels over the threshold
     * @param cnt : array of counts of voxels in each micro-cell that are within the threshold
     * @param threshold : discard all local voxels that are below this value
     *
     * @return : double[][][] filtered
     */
    static public double[][][] filterPAX(double[][][] src, int[][][] densities,
            double[][][] sd, int[][][] cnt, double threshold) {

        // Allocate an array for the result
        double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        // We need offsets for our structuring element, based on it's dimensions
        final int zOffs = densities.length / 2;
        final int yOffs = densities[0].length / 2;
        final int xOffs = densities[0][0].length / 2;

        long n;
        double m, m2, var;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    /*
                     * We will collect up the data from the filtering execution and use Welford's algorithm to
                     * accumulate
                     * numbers quickly with good numerical stability, allowing us to get a computationally efficient
                     * mean and variance.
                     */
                    n = 0;
                    m = 0d;
                    m2 = 0d;

                    /*
                     * For every voxel that the filter contains...
                     */
                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        // Where is this coordinate in the source data?
                        int zp = z + fZ;

                        // Is it still in bounds?
                        if (zp >= 0 && zp < src.length) {
                            for (int fY = -yOffs; fY <= yOffs; fY++) {
                                // Where is this coordinate in the source data?
                                int yp = y + fY;

                                // Is it still in bounds?
                                if (yp >= 0 && yp < src[0].length) {
                                    for (int fX = -xOffs; fX <= xOffs; fX++) {
                                        // Where is this coordinate in the source data?
                                        int xp = x + fX;

                                        // Is it still in bounds?
                                        if (xp >= 0 && xp < src[0][0].length) {
                                            /*
                                             * Filtering only occurs on voxels that exceed the threshold. So: If the
                                             * voxel in the
                                             * source data does not exceed that, discard it entirely.
                                             */
                                            if (src[zp][yp][xp] >= threshold) {
                                                /*
                                                 * This voxel will be included in the calculations, weighted by the
                                                 * contributing voxel weight (the weight of this micro-cell)
                                                 */
                                                if (densities[fZ + zOffs][fY + yOffs][fX + xOffs] > 0) {
                                                    // cnt adds the weight rather than 1, and it
                                                    // accumulates into the caller's array.
                                                    cnt[z][y][x] += densities[fZ + zOffs][fY + yOffs][fX + xOffs];

                                                    double pixel = src[zp][yp][xp];

                                                    /*
                                                     * The value of this voxel can be repeated several times:
                                                     */
                                                    for (int d = 0; d < densities[fZ + zOffs][fY + yOffs][fX + xOffs]; d++) {
                                                        // Feeding each value into the Welford update weight
                                                        // times gives the weighted mean and population
                                                        // variance. E.g. 2 then 4, each with weight 1: after
                                                        // the first, n=1, m=2, m2=0; after the second, delta
                                                        // is 2, m=3 and m2 = 2*(4-3) = 2, so var is 1 and sd
                                                        // is 1.
                                                        n++;
                                                        /*
                                                         * Compute an incremental delta
                                                         */
                                                        final double delta = pixel - m;

                                                        /*
                                                         * Update the mean
                                                         */
                                                        m += delta / (double) n;

                                                        /*
                                                         * Update the sum of squared differences
                                                         */
                                                        m2 += (delta * (pixel - m));

                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // n is positive only when some tap passed threshold with a positive weight.
                    if (n > 0) {
                        // Set the mean pixel value based on the contributing voxels
                        result[z][y][x] = m;

                        // Calculate the variance
                        var = m2 / n;

                        // Calculate the standard deviation
                        sd[z][y][x] = Math.sqrt(var);
                    } else {
                        result[z][y][x] = 0d;
                        sd[z][y][x] = 0d;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Filter a volume to find the peak average voxel values. Each voxel in the resulting output is the average value of
     * voxels
     * around it that meet the threshold and relative standard deviation specified.
     *
     * @param src : source to be convolved
     * @param densities : structuring element filter and its density
     * @param sd : output array of standard deviations in voxels over the threshold
     * @param cnt : array of counts of voxels in each micro-cell that are within the threshold
     * @param threshold : discard all local voxels that are below this value
     * @param paxDensity
     * @param paxRSD
     *
     * @return : double[][][] filtered
     */
    static public double[][][] filterPAX(double[][][] src, int[][][] densities,
            double[][][] sd, int[][][] cnt, double threshold, double paxDensity, double paxRSD) {

        // What is the minimum count of voxels required before we even look at the PAX number?
        int minCount = 0, count = 0;
        // minCount is floor(paxDensity * total positive weight): an all-ones 3x3x3 set of weights
        // totals 27, so paxDensity 0.5 gives 13. A NaN paxDensity leaves minCount at 0, which
        // turns the count test off, and so does any value small enough to floor to 0.
        if (!Double.isNaN(paxDensity)) {
            for (int[][] densityPlane : densities) {
                for (int y = 0; y < densities[0].length; y++) {
                    for (int x = 0; x < densities[0][0].length; x++) {
                        if (densityPlane[y][x] > 0) {
                            count += densityPlane[y][x];
                        }
                    }
                }
            }
            minCount = (int) (paxDensity * count);
            LOGGER.log(Level.INFO, String.format("PAX: Filter Density = %d micro-cells, minimum %d required.", count, minCount));
        }

        // Allocate an array for the result
        double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        // We need offsets for our structuring element, based on it's dimensions
        final int zOffs = densities.length / 2;
        final int yOffs = densities[0].length / 2;
        final int xOffs = densities[0][0].length / 2;

        long n;
        double m, m2, var;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    /*
                     * If the local voxel value exceeds the threshold, then we calculate the average of surrounding
                     * voxels.
                     */
                    if (src[z][y][x] >= threshold) {
                        /*
                         * We will collect up the data from the filtering execution and use Welford's algorithm to
                         * accumulate numbers quickly with good numerical stability, allowing us to get a
                         * computationally efficient mean and variance.
                         */
                        n = 0;
                        m = 0;
                        m2 = 0;

                        /*
                         * For every voxel that the filter contains...
                         */
                        for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                            // Where is this coordinate in the source data?
                            int zp = z + fZ;

                            // Is it still in bounds?
                            if (zp >= 0 && zp < src.length) {
                                for (int fY = -yOffs; fY <= yOffs; fY++) {
                                    // Where is this coordinate in the source data?
                                    int yp = y + fY;

                                    // Is it still in bounds?
                                    if (yp >= 0 && yp < src[0].length) {
                                        for (int fX = -xOffs; fX <= xOffs; fX++) {
                                            // Where is this coordinate in the source data?
                                            int xp = x + fX;

                                            // Is it still in bounds?
                                            if (xp >= 0 && xp < src[0][0].length) {
                                                /*
                                                 * Filtering only occurs on voxels that exceed the threshold. So: If the
                                                 * voxel in the source data does not exceed that, discard it entirely.
                                                 */
                                                if (src[zp][yp][xp] >= threshold) {
                                                    /*
                                                     * This voxel will be included in the calculations, weighted by the
                                                     * contributing voxel weight (the weight of this micro-cell)
                                                     */
                                                    if (densities[fZ + zOffs][fY + yOffs][fX + xOffs] > 0) {
                                                        cnt[z][y][x] += densities[fZ + zOffs][fY + yOffs][fX + xOffs];

                                                        double pixel = src[zp][yp][xp];

                                                        /*
                                                         * The value of this voxel can be repeated several times:
                                                         */
                                                        for (int d = 0; d < densities[fZ + zOffs][fY + yOffs][fX + xOffs]; d++) {
                                                            n++;
                                                            /*
                                                             * Compute an incremental delta
                                                             */
                                                            double delta = pixel - m;

                                                            /*
                                                             * Update the mean
                                                             */
                                                            m += delta / (double) n;

                                                            /*
                                                             * Update the sum of squared differences
                                                             */
                                                            m2 += delta * (pixel - m);

                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // If this test fails, neither result nor sd is written for the voxel:
                        // result stays 0 and sd keeps the caller's value.
                        if ((minCount == 0 || cnt[z][y][x] >= minCount) && n > 0) {
                            // Set the mean pixel value based on the contributing voxels
                            result[z][y][x] = m;

                            // Calculate the variance
                            var = m2 / n;

                            // Calculate the standard deviation
                            sd[z][y][x] = Math.sqrt(var);

                            // Is there a specified threshold for relative standard deviation? If so, then zero this voxel if it doesn't meet it.
                            if (!Double.isNaN(paxRSD)) {
                                // rsd is sd divided by the mean: mean 50 with sd 10 gives 0.2,
                                // which is zeroed when paxRSD is 0.15. A NaN paxRSD skips this
                                // test.
                                double rsd = sd[z][y][x] / result[z][y][x];
                                if (rsd > paxRSD) {
                                    result[z][y][x] = 0d;
                                    sd[z][y][x] = 0d;
                                }
                            }

                        }
                    } else {
                        // A centre voxel below threshold gets 0 without any neighbour being read.
                        result[z][y][x] = 0d;
                        sd[z][y][x] = 0d;
                    }
                }
            }
        }

        return result;
    }

    // Remember: Isn't really the definition of a Median filter is that the values
    // must be spatial neighbors.
    /**
     * Filter a volume using a median filter.
     *
     * @param src : source to be convolved
     * @param kernel_size : size of kernal
     *
     * @return : double[][][] filtered
     */
    static public double[][][] filterMedian(double[][][] src, int kernel_size) {

        // Allocate an array for the result
        double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        // An even kernel size is raised to the next odd one, e.g. 4 becomes 5 with half 2. Each
        // median is then taken over 125 samples; the count is always odd.
        if (kernel_size % 2 == 0) {
            kernel_size++;
        }
        int half_kernel = kernel_size / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // Gather up some data to sift through.
                    voxelSet voxels = new voxelSet();

                    for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                        for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                            for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                // Use mirror-reflection if needed
                                int zIdx = z + zk;
                                // Below 0 the index reflects about 0: -1 reads index 1 and -2
                                // reads index 2.
                                if (zIdx < 0) {
                                    zIdx = -zIdx;
                                } else if (zIdx >= src.length) {
                                    zIdx = 2 * (src.length - 1) - zIdx;
                                }

                                int yIdx = y + yk;
                                if (yIdx < 0) {
                                    yIdx = -yIdx;
                                } else if (yIdx >= src[0].length) {
                                    yIdx = 2 * (src[0].length - 1) - yIdx;
                                }

                                int xIdx = x + xk;
                                if (xIdx < 0) {
                                    xIdx = -xIdx;
                                } else if (xIdx >= src[0][0].length) {
                                    xIdx = 2 * (src[0][0].length - 1) - xIdx;
                                }

                                // Add the voxel to the set of values under consideration
                                voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                            }
                        }
                    }

                    // Now, filter the voxel and move on.
                    result[z][y][x] = voxels.getMedian();
                }
            }
        }

        return result;
    }

    /**
     * Filter a volume using a median filter.
     *
     * @param src : source to be convolved
     * @param kernel_size : size of kernal
     *
     * @return : int[][][] filtered
     */
    static public int[][][] filterMedian(int[][][] src, int kernel_size) {

        // Allocate an array for the result
        int[][][] result = new int[src.length][src[0].length][src[0][0].length];

        // Same odd-size rule as the double version. The median is truncated when stored as int.
        if (kernel_size % 2 == 0) {
            kernel_size++;
        }
        int half_kernel = kernel_size / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // Gather up some data to sift through.
                    voxelSet voxels = new voxelSet();

                    for (int zk = -half_kernel; zk <= half_kernel; zk++) {
                        for (int yk = -half_kernel; yk <= half_kernel; yk++) {
                            for (int xk = -half_kernel; xk <= half_kernel; xk++) {
                                // Use mirror-reflection if needed
                                int zIdx = z + zk;
                                if (zIdx < 0) {
                                    zIdx = -zIdx;
                                } else if (zIdx >= src.length) {
                                    zIdx = 2 * (src.length - 1) - zIdx;
                                }

                                int yIdx = y + yk;
                                if (yIdx < 0) {
                                    yIdx = -yIdx;
                                } else if (yIdx >= src[0].length) {
                                    yIdx = 2 * (src[0].length - 1) - yIdx;
                                }

                                int xIdx = x + xk;
                                if (xIdx < 0) {
                                    xIdx = -xIdx;
                                } else if (xIdx >= src[0][0].length) {
                                    xIdx = 2 * (src[0][0].length - 1) - xIdx;
                                }

                                // Add the voxel to the set of values under consideration
                                voxels.addVoxel(src[zIdx][yIdx][xIdx]);
                            }
                        }
                    }

                    // Now, filter the voxel and move on.
                    result[z][y][x] = (int) voxels.getMedian();
                }
            }
        }

        return result;
    }

    /**
     * Filter a volume to find the peak average voxel values. Each voxel in the resulting output is the average value of
     * voxels
     * around it that meet the threshold specified and contains more than the number of neighbors specified.
     *
     * @param src
     * @param sd
     * @param cnt
     * @param threshold
     * @param neighbors
     * @param connectivity
     * @param floatNeighbors
     *
     * @return : double[][][] filtered
     */
    static public double[][][] filterCluster(double[][][] src, double[][][] sd, int[][][] cnt,
            double threshold, int neighbors, int connectivity, boolean floatNeighbors) {

        // Allocate an array for the result
        double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    // Only voxels at or above threshold get a value. The 3x3x3 block includes the
                    // centre itself at distance 0, which is why neighbors + 1 values are needed:
                    // neighbors 2 requires 3 qualifying values, the centre included.
                    if (src[z][y][x] >= threshold) {
                        SetOfDoubles sod = new SetOfDoubles();

                        for (int fZ = -1; fZ <= 1; fZ++) {
                            // Where is this coordinate in the source data?
                            int zp = z + fZ;

                            // Is it still in bounds?
                            if (zp >= 0 && zp < src.length) {
                                for (int fY = -1; fY <= 1; fY++) {
                                    // Where is this coordinate in the source data?
                                    int yp = y + fY;

                                    // Is it still in bounds?
                                    if (yp >= 0 && yp < src[0].length) {
                                        for (int fX = -1; fX <= 1; fX++) {
                                            // Where is this coordinate in the source data?
                                            int xp = x + fX;

                                            // Is it still in bounds?
                                            if (xp >= 0 && xp < src[0][0].length) {
                                                if (src[zp][yp][xp] >= threshold) {
                                                    int distance = Math.abs(fZ) + Math.abs(fY) + Math.abs(fX);
                                                    // connectivity is the Manhattan limit: 1 admits the
                                                    // centre plus 6 face neighbours, and 3 admits all
                                                    // 27.
                                                    if (distance <= connectivity) {
                                                        sod.addEntry(src[zp][yp][xp]);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        int qualifyingNeighbors = sod.getNumOver(threshold);
                        // With floatNeighbors every qualifying value is used; otherwise only
                        // neighbors + 1 of them are passed to getMeanOfTop. cnt records how many
                        // values were used.
                        if (qualifyingNeighbors >= (neighbors + 1)) {
                            // Set the mean pixel value based on the contributing voxels
                            result[z][y][x] = sod.getMeanOfTop(floatNeighbors ? qualifyingNeighbors : neighbors + 1);

                            // Calculate the standard deviation
                            sd[z][y][x] = sod.getSdOfTop(floatNeighbors ? qualifyingNeighbors : neighbors + 1);

                            // The microcell count is the number of contributing voxels
                            cnt[z][y][x] = floatNeighbors ? qualifyingNeighbors : neighbors + 1;
                        } else {
                            result[z][y][x] = 0d;
                            sd[z][y][x] = 0d;
                            cnt[z][y][x] = 0;
                        }
                    } else {
                        // sd and cnt are overwritten for every voxel, unlike in filterPAX.
                        result[z][y][x] = 0d;
                        sd[z][y][x] = 0d;
                        cnt[z][y][x] = 0;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Filter a volume to do an edge detect (or some other "generic" filter operation)
     *
     * @param src : source to be convolved
     * @param theFilter : structuring element filter
     *
     * @return : double[][][] filtered
     */
    static public double[][][] filter(double[][][] src, double[][][] theFilter) {
        return getMP()
                ? filter_MP(src, theFilter)
                : filter_SP(src, theFilter);
    }

    static private double[][][] filter_MP(final double[][][] src, final double[][][] theFilter) {
        long timer = System.nanoTime();

        // We need to return a new set of data
        final double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int zIdx = 0; zIdx < src.length; zIdx++) {
            final int z = zIdx;

            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        double cumPixel = 0;

                        for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                            int zp = z + fZ;

                            if (zp >= 0 && zp < src.length) {
                                for (int fY = -yOffs; fY <= yOffs; fY++) {
                                    int yp = y + fY;

                                    if (yp >= 0 && yp < src[0].length) {
                                        for (int fX = -xOffs; fX <= xOffs; fX++) {
                                            int xp = x + fX;

                                            if (xp >= 0 && xp < src[0][0].length) {
                                                // This is plain correlation: the kernel is not
                                                // flipped, and taps outside the volume add nothing,
                                                // as if zero-padded. E.g. a kernel of -1, 0, 1 along
                                                // x over 1, 2, 4 gives 4 - 1 = 3 at the middle.
                                                cumPixel += (src[zp][yp][xp] * theFilter[fZ + zOffs][fY + yOffs][fX + xOffs]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        result[z][y][x] = cumPixel;
                    }
                }
            });
        }

        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return result;
    }

    static private double[][][] filter_SP(double[][][] src, double[][][] theFilter) {
        // We need to return a new set of data
        double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    double cumPixel = 0;

                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;

                        if (zp >= 0 && zp < src.length) {
                            for (int fY = -yOffs; fY <= yOffs; fY++) {
                                int yp = y + fY;

                                if (yp >= 0 && yp < src[0].length) {
                                    for (int fX = -xOffs; fX <= xOffs; fX++) {
                                        int xp = x + fX;

                                        if (xp >= 0 && xp < src[0][0].length) {
                                            cumPixel += (src[zp][yp][xp] * theFilter[fZ + zOffs][fY + yOffs][fX + xOffs]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    result[z][y][x] = cumPixel;
                }
            }
        }
        return result;
    }

    /**
     * Filter a volume to do an edge detect (or some other "generic" filter operation)
     *
     * @param src : source to be convolved
     * @param theFilter : structuring element filter
     *
     * @return : double[][][] filtered
     */
    static public double[][][] filter(double[][][] src, int[][][] theFilter) {
        return getMP()
                ? filter_MP(src, theFilter)
                : filter_SP(src, theFilter);
    }

    static private double[][][] filter_MP(final double[][][] src, final int[][][] theFilter) {
        long timer = System.nanoTime();

        // We need to return a new set of data
        final double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for (int zIdx = 0; zIdx < src.length; zIdx++) {
            final int z = zIdx;

            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        double cumPixel = 0;

                        for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                            int zp = z + fZ;

                            if (zp >= 0 && zp < src.length) {
                                for (int fY = -yOffs; fY <= yOffs; fY++) {
                                    int yp = y + fY;

                                    if (yp >= 0 && yp < src[0].length) {
                                        for (int fX = -xOffs; fX <= xOffs; fX++) {
                                            int xp = x + fX;

                                            if (xp >= 0 && xp < src[0][0].length) {
                                                // Sums the kernel weights at taps whose voxel is
                                                // positive; the voxel values themselves do not enter
                                                // the sum. An all-ones 3x3x3 kernel inside a
                                                // positive region gives 27.
                                                if (src[zp][yp][xp] > 0) {
                                                    cumPixel += theFilter[fZ + zOffs][fY + yOffs][fX + xOffs];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        result[z][y][x] = cumPixel;
                    }
                }
            });
        }
        /*
         * Shut down the executor
         */
        exec.shutdown();
        while (!exec.isTerminated()) {
            /*
             * Just allow the Executor to complete its job
             */
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1000000000d));

        return result;
    }

    static private double[][][] filter_SP(double[][][] src, int[][][] theFilter) {
        // We need to return a new set of data
        double[][][] result = new double[src.length][src[0].length][src[0][0].length];

        final int zOffs = theFilter.length / 2;
        final int yOffs = theFilter[0].length / 2;
        final int xOffs = theFilter[0][0].length / 2;

        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    double cumPixel = 0;

                    for (int fZ = -zOffs; fZ <= zOffs; fZ++) {
                        int zp = z + fZ;

                        if (zp >= 0 && zp < src.length) {
                            for (int fY = -yOffs; fY <= yOffs; fY++) {
                                int yp = y + fY;

                                if (yp >= 0 && yp < src[0].length) {
                                    for (int fX = -xOffs; fX <= xOffs; fX++) {
                                        int xp = x + fX;

                                        if (xp >= 0 && xp < src[0][0].length) {
                                            if (src[zp][yp][xp] > 0) {
                                                cumPixel += theFilter[fZ + zOffs][fY + yOffs][fX + xOffs];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    result[z][y][x] = cumPixel;
                }
            }
        }
        return result;
    }

    static public void exportVolume(double[][][] data, ByteOrder bo, String fileName) {
        try (FileOutputStream fos = new FileOutputStream(fileName);
                FileChannel fChan = fos.getChannel()) {

            // Uses 8 bytes per double, e.g. 64x64x64 needs 2,097,152 bytes.
            int SizeOfBuffer = data.length * data[0].length * data[0][0].length * 8;

            ByteBuffer bBuf = ByteBuffer.allocate(SizeOfBuffer);
            bBuf.order(bo);

            for (double[][] plane : data) {
                for (double[] vector : plane) {
                    for (double pixel : vector) {
                        bBuf.putDouble(pixel);
                    }
                }
            }
            // rewind puts the position back to 0. Without it the position sits at the end of the
            // buffer and write sends nothing.
            bBuf.rewind();
            fChan.write(bBuf);
        } catch (FileNotFoundException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }
    }

    static public double[][][] importVolume(String filename, ByteOrder bo, int dim) {

        double[][][] data = new double[dim][dim][dim];

        try (FileInputStream fis = new FileInputStream(filename);
                FileChannel fChan = fis.getChannel()) {

            int sizeOfBuffer = dim * dim * dim * 8;
            ByteBuffer bBuf = ByteBuffer.allocate(sizeOfBuffer);
            bBuf.order(bo);

            while (bBuf.hasRemaining() && fChan.read(bBuf) >= 0) {
                // Keep reading until the buffer is full or the file ends
            }
            bBuf.flip();
            for (double[][] plane : data) {
                for (double[] vector : plane) {
                    for (int x = 0; x < vector.length && bBuf.remaining() >= 8; x++) {
                        vector[x] = bBuf.getDouble();
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }
        return data;
    }

    /**
     * Find the 3D coordinates of the maximum voxel in the volume provided
     *
     * @param volume input
     *
     * @return the coordinates as a coords3D object
     */
    static public coords3D findMaxPixel(double[][][] volume) {
        // Seeded with the first voxel. The strict > keeps the first maximum in z, y, x order, and
        // an empty volume throws.
        double max = volume[0][0][0];
        int X = 0;
        int Y = 0;
        int Z = 0;

        int z = 0;
        for (double[][] plane : volume) {
            int y = 0;
            for (double[] vector : plane) {
                int x = 0;

                for (double pixel : vector) {
                    if (pixel > max) {
                        max = pixel;

                        X = x;
                        Y = y;
                        Z = z;
                    }
                    x++;
                }
                y++;
            }
            z++;
        }
        return new coords3D(X, Y, Z);
    }

    /**
     * Find the 2D coordinates of the maximum voxel in the plane provided
     *
     * @param plane input
     *
     * @return the coordinates as a coords2D object
     */
    static public coords2D findMaxPixel(
            double[][] plane) {

        coords2D pc = new coords2D();

        int y = 0;
        // Starts below every finite value; ties keep the first maximum in row order.
        double max = -Double.MAX_VALUE;
        for (double[] vector : plane) {

            int x = 0;
            for (double voxel : vector) {

                if (voxel > max) {
                    max = voxel;
                    pc.setCoords(x, y);
                }
                x++;
            }
            y++;
        }
        return pc;
    }

    /**
     * Find and return the vector coordinate of the maximum voxel in the vector provided
     *
     * @param vector input
     *
     * @return vector coordinate of maximum
     */
    static public int findMaxPixel(double[] vector) {
        // Returns 0 for an empty vector; ties keep the first index.
        int idx = 0;
        double max = -Double.MAX_VALUE;

        int x = 0;
        for (double voxel : vector) {
            if (voxel > max) {
                max = voxel;
                idx = x;
            }
            x++;
        }
        return idx;
    }

    /**
     * Find the 3D coordinates of the maximum voxel in the volume provided
     *
     * @param volume input
     *
     * @return the coordinates as a coords3D object
     */
    static public coords3D findMaxPixel(float[][][] volume) {
        // Seeded with the first voxel; ties keep the first maximum in z, y, x order.
        float max = volume[0][0][0];
        int X = 0;
        int Y = 0;
        int Z = 0;

        int z = 0;
        for (float[][] plane : volume) {
            int y = 0;
            for (float[] vector : plane) {
                int x = 0;

                for (float pixel : vector) {
                    if (pixel > max) {
                        max = pixel;

                        X = x;
                        Y = y;
                        Z = z;
                    }
                    x++;
                }
                y++;
            }
            z++;
        }
        return new coords3D(X, Y, Z);
    }

    /**
     * Find the 2D coordinates of the maximum voxel in the plane provided
     *
     * @param plane input
     *
     * @return the coordinates as a coords2D object
     */
    static public coords2D findMaxPixel(float[][] plane) {

        coords2D pc = new coords2D();

        int y = 0;
        // Starts below every finite value; ties keep the first maximum in row order.
        float max = -Float.MAX_VALUE;
        for (float[] vector : plane) {

            int x = 0;
            for (float voxel : vector) {

                if (voxel > max) {
                    max = voxel;
                    pc.setCoords(x, y);
                }
                x++;
            }
            y++;
        }
        return pc;
    }

    /**
     * Find and return the vector coordinate of the maximum voxel in the vector provided
     *
     * @param vector input
     *
     * @return vector coordinate of maximum
     */
    static public int findMaxPixel(float[] vector) {
        int idx = 0;
        float max = -Float.MAX_VALUE;

        int x = 0;
        for (float voxel : vector) {
            if (voxel > max) {
                max = voxel;
                idx = x;
            }
            x++;
        }
        return idx;
    }

    static public VOIObjVector getObjects(double[][][] input, double threshold, int growMethod, int minObjSize,
            int minConnections, Point3D vDims, double[][][] src, short[][][] glcm, TextureSettings ts) {

        // Each pass seeds at the highest remaining voxel of a private copy of input, grows an
        // object at threshold, and then either keeps the object or zeroes the seed. The loop ends
        // once the highest remaining voxel is 0 or below, so voxels at or below 0 never seed an
        // object.
        VOIObjVector voiObjects = new VOIObjVector();

        // We need a destructible copy of the source dataset. MatrixOps.copy makes the copy from the input, so
        // changes there will have no affect on the copy we modify.
        double[][][] terrain = MatrixOps.copy(input);

        // Make a destination object mask
        boolean[][][] objMask = MatrixOps.createBooleans(terrain.length, terrain[0].length, terrain[0][0].length);

        // Find the highest value voxel, returned as a coords3D
        coords3D dCrds = MatrixOps.findMaxPixel(terrain);

        // Keep growing objects from the highest remaining voxel until no positive voxel is left.
        while (dCrds.areValid() && terrain[dCrds.getZ()][dCrds.getY()][dCrds.getX()] > 0d) {
            // The growth rewrites every cell of objMask, so afterwards the mask holds only the
            // voxels of the current object.
            if (MatrixOps.growFromPoint(terrain, objMask, threshold, dCrds, growMethod)) {
                // Now we have the grown object from the point we started from

                // Get the volume mask represented by objMask
                VOIMask voiMask = new VOIMask(objMask);

                if (voiMask.isMaskValid(minObjSize, minConnections)) {
                    // Get the VOI Object from "mask" applied to the source.
                    VOIObject vObj = voiMask.applyMask(terrain, vDims, src, glcm, ts);

                    // The detector coordinate is the seed, i.e. the maximum voxel that started
                    // this object.
                    vObj.setDetectorCoord(dCrds);
                    voiObjects.add(vObj);

                    // Destroy the objects in the mask so that another may be built immediately.
                    objMask = MatrixOps.setTo(objMask, false);
                    voiMask.clearMask(terrain);
                } else {
                    // The object is invalid, so don't even try it again.
                    terrain[dCrds.getZ()][dCrds.getY()][dCrds.getX()] = 0;
                }
            } else {
                // Growth of this point didn't work. We need to flush the point and move on.
                terrain[dCrds.getZ()][dCrds.getY()][dCrds.getX()] = 0;
            }

            // In the failure branches, zeroing the seed is what stops findMaxPixel from returning
            // the same voxel again.
            dCrds = MatrixOps.findMaxPixel(terrain);
        }
        return voiObjects;
    }

    /**
     * Copy all elements of the source volume that are connected to the seed point at some threshold level into the
     * target volume. If the seed fails, false is returned.
     *
     * @param source
     * @param target
     * @param threshold
     * @param Z
     * @param Y
     * @param X
     * @param growMethod
     *
     * @return
     */
    static public boolean growFromPoint(double[][][] source, double[][][] target, double threshold,
            int Z, int Y, int X, int growMethod) {
        double[][][] dest;
        boolean status;

        try {
            dest = new double[target.length][target[0].length][target[0][0].length];
            // If the recursive fill overflows the stack, its partly filled dest is dropped. The
            // explicit-stack version then starts again on a fresh zeroed array, so results from
            // the two passes never mix.
            status = growFromPointRecur(source, dest, threshold, Z, Y, X, growMethod);
        } catch (StackOverflowError soe) {

            String msg = "";
            if (soe.getStackTrace().length > 0) {
                StackTraceElement ste = soe.getStackTrace()[0];
                msg = String.format("%s(%d)", ste.getFileName(), ste.getLineNumber());
            }

            msg = soe.getClass().getName()
                    .concat(":")
                    .concat(msg)
                    .concat("\nRe-running using slower, non-recursive algorithm");
            LOGGER.log(Level.WARNING, msg);

            LOGGER.log(Level.INFO, "Re-running using slower non-recursive algorithm");
            dest = new double[target.length][target[0].length][target[0][0].length];
            status = growFromPointUnrolled(source, dest, threshold, Z, Y, X, growMethod);
        }

        // Copying row by row keeps the caller's target arrays in place. Every cell of target is
        // overwritten, so any cell that was not grown ends up 0 whatever it held before.
        for (int z = 0; z < target.length; z++) {
            for (int y = 0; y < target[0].length; y++) {
                System.arraycopy(dest[z][y], 0, target[z][y], 0, target[0][0].length);
            }
        }

        return status;
    }

    static public boolean growFromPoint(float[][][] source, float[][][] target, float threshold,
            int Z, int Y, int X, int growMethod) {
        float[][][] dest;
        boolean status;

        try {
            dest = new float[target.length][target[0].length][target[0][0].length];
            status = growFromPointRecur(source, dest, threshold, Z, Y, X, growMethod);
        } catch (StackOverflowError soe) {

            String msg = "";
            if (soe.getStackTrace().length > 0) {
                StackTraceElement ste = soe.getStackTrace()[0];
                msg = String.format("%s(%d)", ste.getFileName(), ste.getLineNumber());
            }

            msg = soe.getClass().getName()
                    .concat(":")
                    .concat(msg)
                    .concat("\nRe-running using slower, non-recursive algorithm");
            LOGGER.log(Level.WARNING, msg);

            LOGGER.log(Level.INFO, "Re-running using slower non-recursive algorithm");
            dest = new float[target.length][target[0].length][target[0][0].length];
            status = growFromPointUnrolled(source, dest, threshold, Z, Y, X, growMethod);
        }

        for (int z = 0; z < target.length; z++) {
            for (int y = 0; y < target[0].length; y++) {
                System.arraycopy(dest[z][y], 0, target[z][y], 0, target[0][0].length);
            }
        }

        return status;
    }

    /**
     * Copy all elements of the input volume that are connected to the seed point at some threshold level into the
     * output volume.
     *
     * @param input
     * @param output
     * @param threshold
     * @param z Z coordinate of seed point
     * @param y Y coordinate of seed point
     * @param x X coordinate of seed point
     * @param growMethod
     *
     * @return true if successful
     */
    static private boolean growFromPointRecur(double[][][] input, double[][][] output,
            double threshold, int z, int y, int x, int growMethod) {

        final int method = growMethod;
        final double[][][] src = input;
        final double[][][] dst = output;
        final double thresh = threshold;

        final int maxX = src[0][0].length;
        final int maxY = src[0].length;
        final int maxZ = src.length;

        final int[] steps = {-1, 0, 1};

        class checkCoordsClass {

            public boolean checkCoords(int newX, int newY, int newZ) {
                // The visited test is dst differing from src. dst starts all 0, so a voxel whose
                // value is 0 already matches and is never entered, even when threshold is 0 or
                // below, and such voxels also stop growth from passing through them. A NaN voxel
                // fails the >= test and is never entered either.
                return ((newX >= 0) && (newY >= 0) && (newZ >= 0)
                        && (newX < maxX) && (newY < maxY) && (newZ < maxZ)
                        && (src[newZ][newY][newX] != dst[newZ][newY][newX])
                        && (src[newZ][newY][newX] >= thresh));
            }

            public boolean growVolumeFromPoint(int newZ, int newY, int newX) {

                boolean result;

                // The return value only says whether the seed itself qualified. Recursion depth
                // grows with the size of the region, which is why the public wrappers catch
                // StackOverflowError.
                if (result = checkCoords(newX, newY, newZ)) {
                    dst[newZ][newY][newX] = src[newZ][newY][newX];

                    for (int nz : steps) {
                        for (int ny : steps) {
                            for (int nx : steps) {
                                int distance = Math.abs(nz) + Math.abs(ny) + Math.abs(nx);
                                // growMethod is a Manhattan-distance limit inside the 3x3x3 block.
                                // 1 reaches the 6 face neighbours, 2 adds the 12 edge neighbours
                                // for 18 in all, and 3 adds the 8 corners for 26. A value of 0 or
                                // less grows nothing past the seed.
                                if (distance <= method && distance > 0) {
                                    growVolumeFromPoint(newZ + nz, newY + ny, newX + nx);
                                }
                            }
                        }
                    }
                }
                return result;
            }
        }

        return new checkCoordsClass().growVolumeFromPoint(z, y, x);
    }

    static private boolean growFromPointRecur(float[][][] input, float[][][] output,
            float threshold, int z, int y, int x, int growMethod) {

        final int method = growMethod;
        final float[][][] src = input;
        final float[][][] dst = output;
        final double thresh = threshold;

        final int maxX = src[0][0].length;
        final int maxY = src[0].length;
        final int maxZ = src.length;

        final int[] steps = {-1, 0, 1};

        class checkCoordsClass {

            public boolean checkCoords(int newX, int newY, int newZ) {
                return ((newX >= 0) && (newY >= 0) && (newZ >= 0)
                        && (newX < maxX) && (newY < maxY) && (newZ < maxZ)
                        && (src[newZ][newY][newX] != dst[newZ][newY][newX])
                        && (src[newZ][newY][newX] >= thresh));
            }

            public boolean growVolumeFromPoint(int newZ, int newY, int newX) {

                boolean result;

                if (result = checkCoords(newX, newY, newZ)) {
                    dst[newZ][newY][newX] = src[newZ][newY][newX];

                    for (int nz : steps) {
                        for (int ny : steps) {
                            for (int nx : steps) {
                                int distance = Math.abs(nz) + Math.abs(ny) + Math.abs(nx);
                                if (distance <= method && distance > 0) {
                                    growVolumeFromPoint(newZ + nz, newY + ny, newX + nx);
                                }
                            }
                        }
                    }
                }
                return result;
            }
        }

        return new checkCoordsClass().growVolumeFromPoint(z, y, x);
    }

    static private boolean growFromPointUnrolled(double[][][] input, double[][][] output,
            double threshold, int z, int y, int x, int growMethod) {

        final int method = growMethod;
        final double[][][] src = input;
        final double[][][] dst = output;
        final double thresh = threshold;

        final int maxX = src[0][0].length;
        final int maxY = src[0].length;
        final int maxZ = src.length;

        final int[] steps = {-1, 0, 1};

        class checkCoordsClass {

            public boolean checkCoords(int newX, int newY, int newZ) {
                return ((newX >= 0) && (newY >= 0) && (newZ >= 0)
                        && (newX < maxX) && (newY < maxY) && (newZ < maxZ)
                        && (src[newZ][newY][newX] != dst[newZ][newY][newX])
                        && (src[newZ][newY][newX] >= thresh));
            }

            public boolean growVolumeFromPoint(final int Z, final int Y, final int X) {

                ArrayDeque<coords3D> stack = new ArrayDeque<>();

                if (checkCoords(X, Y, Z)) {
                    stack.push(new coords3D(X, Y, Z));

                    while (!stack.isEmpty()) {
                        coords3D n = stack.pop();

                        // A voxel can be pushed many times before it is popped, and this re-check
                        // skips any that are already filled. Out-of-range neighbours are pushed
                        // too and are rejected only here.
                        if (checkCoords(n.getX(), n.getY(), n.getZ())) {
                            dst[n.getZ()][n.getY()][n.getX()] = src[n.getZ()][n.getY()][n.getX()];

                            for (int nz : steps) {
                                for (int ny : steps) {
                                    for (int nx : steps) {
                                        int distance = Math.abs(nz) + Math.abs(ny) + Math.abs(nx);
                                        if (distance > 0 && distance <= method) {
                                            // Each filled voxel pushes up to 26 entries, so the
                                            // stack can hold many more entries than the region has
                                            // voxels.
                                            stack.push(new coords3D(n.getX(nx), n.getY(ny), n.getZ(nz)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        return new checkCoordsClass().growVolumeFromPoint(z, y, x);
    }

    static private boolean growFromPointUnrolled(float[][][] input, float[][][] output,
            float threshold, int z, int y, int x, int growMethod) {

        final int method = growMethod;
        final float[][][] src = input;
        final float[][][] dst = output;
        final float thresh = threshold;

        final int maxX = src[0][0].length;
        final int maxY = src[0].length;
        final int maxZ = src.length;

        final int[] steps = {-1, 0, 1};

        class checkCoordsClass {

            public boolean checkCoords(int newX, int newY, int newZ) {
                return ((newX >= 0) && (newY >= 0) && (newZ >= 0)
                        && (newX < maxX) && (newY < maxY) && (newZ < maxZ)
                        && (src[newZ][newY][newX] != dst[newZ][newY][newX])
                        && (src[newZ][newY][newX] >= thresh));
            }

            public boolean growVolumeFromPoint(final int Z, final int Y, final int X) {

                ArrayDeque<coords3D> stack = new ArrayDeque<>();

                if (checkCoords(X, Y, Z)) {
                    stack.push(new coords3D(X, Y, Z));

                    while (!stack.isEmpty()) {
                        coords3D n = stack.pop();

                        if (checkCoords(n.getX(), n.getY(), n.getZ())) {
                            dst[n.getZ()][n.getY()][n.getX()] = src[n.getZ()][n.getY()][n.getX()];

                            for (int nz : steps) {
                                for (int ny : steps) {
                                    for (int nx : steps) {
                                        int distance = Math.abs(nz) + Math.abs(ny) + Math.abs(nx);
                                        if (distance > 0 && distance <= method) {
                                            stack.push(new coords3D(n.getX(nx), n.getY(ny), n.getZ(nz)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        return new checkCoordsClass().growVolumeFromPoint(z, y, x);
    }

    /**
     * Copy all elements of the source volume that are connected to the seed point at some threshold level into the
     * target volume.
     *
     * @param source
     * @param target
     * @param threshold
     * @param coords
     * @param growMethod
     *
     * @return
     */
    public static boolean growFromPoint(VolumeWrapper source, VolumeWrapper target, double threshold,
            coords3D coords, int growMethod) {
        double[][][] dest;
        boolean status;

        try {
            dest = new double[target.getZ()][target.getY()][target.getX()];
            status = growFromPointRecur(source.getData(), dest, threshold, coords.getZ(), coords.getY(),
                    coords.getX(), growMethod);
        } catch (StackOverflowError soe) {

            String msg = "dummy";
            if (soe.getStackTrace().length > 0) {
                StackTraceElement ste = soe.getStackTrace()[0];
                msg = String.format("%s(%d)", ste.getFileName(), ste.getLineNumber());
            }

            msg = soe.getClass().getName()
                    .concat(":")
                    .concat(msg)
                    .concat("\nRe-running using slower, non-recursive algorithm");
            LOGGER.log(Level.WARNING, msg);

            dest = new double[target.getZ()][target.getY()][target.getX()];
            status = growFromPointUnrolled(source.getData(), dest, threshold, coords.getZ(), coords.getY(),
                    coords.getX(), growMethod);
        }

        // This overload swaps a new array into the wrapper instead of copying into the existing
        // one. Anyone still holding the old data array does not see the result.
        target.setData(dest);
        return status;
    }

    /**
     * Copy all elements of the input volume that are connected to the seed point at some threshold level into the
     * output volume.
     *
     * @param input
     * @param output
     * @param threshold
     * @param coords
     * @param growMethod
     *
     * @return
     */
    public static boolean growFromPoint(double[][][] input, double[][][] output, double threshold,
            coords3D coords, int growMethod) {

        return growFromPoint(input, output, threshold, coords.getZ(), coords.getY(),
                coords.getX(), growMethod);
    }

    /**
     * Mark, in the target mask, all elements of the source volume that are connected to the seed point at some
     * threshold level.
     *
     * @param source
     * @param target
     * @param threshold
     * @param coords
     * @param growMethod
     *
     * @return
     */
    public static boolean growFromPoint(double[][][] source, boolean[][][] target, double threshold,
            coords3D coords, int growMethod) {
        boolean[][][] dest;
        boolean status;

        try {
            // dest starts all false and is copied over every cell of target afterwards, so target
            // ends up holding only the grown region.
            dest = new boolean[target.length][target[0].length][target[0][0].length];
            status = growFromPointRecur(source, dest, threshold, coords, growMethod);
        } catch (StackOverflowError soe) {

            String msg = "dummy";
            if (soe.getStackTrace().length > 0) {
                StackTraceElement ste = soe.getStackTrace()[0];
                msg = String.format("%s(%d)", ste.getFileName(), ste.getLineNumber());
            }
            LOGGER.log(Level.WARNING, String.format("%s:%s", soe.getClass().getName(), msg));

            LOGGER.log(Level.INFO, "Re-running using slower non-recursive algorithm");
            dest = new boolean[target.length][target[0].length][target[0][0].length];
            status = growFromPointUnrolled(source, dest, threshold, coords, growMethod);
        }

        for (int z = 0; z < target.length; z++) {
            for (int y = 0; y < target[0].length; y++) {
                System.arraycopy(dest[z][y], 0, target[z][y], 0, target[0][0].length);
            }
        }

        return status;
    }

    /**
     * Mark, in the destination mask, all elements of the source volume that are connected to the seed point at some
     * threshold level.
     *
     * @param src
     * @param dst
     * @param thresh
     * @param coords
     * @param growMethod
     *
     * @return true if successful
     */
    static private boolean growFromPointRecur(double[][][] src, boolean[][][] dst, double thresh,
            coords3D coords, int growMethod) {

        final int maxX = src[0][0].length;
        final int maxY = src[0].length;
        final int maxZ = src.length;

        final int[] steps = {-1, 0, 1};

        class checkCoordsClass {

            public boolean checkCoords(int newX, int newY, int newZ) {
                // Here visited is just a true mark in dst. Unlike the value-copying version, a
                // voxel with value 0 qualifies whenever it is at or above thresh.
                return ((newX >= 0) && (newY >= 0) && (newZ >= 0)
                        && (newX < maxX) && (newY < maxY) && (newZ < maxZ)
                        && (!dst[newZ][newY][newX])
                        && (src[newZ][newY][newX] >= thresh));
            }

            public boolean growVolumeFromPoint(int newZ, int newY, int newX) {

                if (checkCoords(newX, newY, newZ)) {
                    dst[newZ][newY][newX] = true;

                    for (int nz : steps) {
                        for (int ny : steps) {
                            for (int nx : steps) {
                                int distance = Math.abs(nz) + Math.abs(ny) + Math.abs(nx);
                                if (distance > 0 && distance <= growMethod) {
                                    growVolumeFromPoint(newZ + nz, newY + ny, newX + nx);
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        return new checkCoordsClass().growVolumeFromPoint(coords.getZ(), coords.getY(), coords.getX());
    }

    static private boolean growFromPointUnrolled(double[][][] src, boolean[][][] dst, double thresh,
            coords3D coords, int growMethod) {

        final int maxX = src[0][0].length;
        final int maxY = src[0].length;
        final int maxZ = src.length;

        final int[] steps = {-1, 0, 1};

        class checkCoordsClass {

            public boolean checkCoords(int newX, int newY, int newZ) {
                return ((newX >= 0) && (newY >= 0) && (newZ >= 0)
                        && (newX < maxX) && (newY < maxY) && (newZ < maxZ)
                        && (!dst[newZ][newY][newX])
                        && (src[newZ][newY][newX] >= thresh));
            }

            public boolean growVolumeFromPoint(final int startZ, final int Y, final int X) {

                ArrayDeque<coords3D> stack = new ArrayDeque<>();

                if (checkCoords(X, Y, startZ)) {
                    stack.push(new coords3D(X, Y, startZ));

                    while (!stack.isEmpty()) {
                        coords3D n = stack.pop();

                        if (checkCoords(n.getX(), n.getY(), n.getZ())) {
                            dst[n.getZ()][n.getY()][n.getX()] = true;

                            for (int nz : steps) {
                                for (int ny : steps) {
                                    for (int nx : steps) {
                                        int distance = Math.abs(nz) + Math.abs(ny) + Math.abs(nx);
                                        if (distance > 0 && distance <= growMethod) {
                                            stack.push(new coords3D(n.getX(nx), n.getY(ny), n.getZ(nz)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        return new checkCoordsClass().growVolumeFromPoint(coords.getZ(), coords.getY(), coords.getX());
    }

    /**
     * Copy all "true" elements of the input mask that are connected to the seed point into the output mask.
     *
     * @param input
     * @param output
     * @param startZ
     * @param Y
     * @param X
     * @param growMethod
     *
     * @return
     */
    static public boolean growFromPoint(boolean[][][] input, boolean[][][] output,
            int startZ, int Y, int X, int growMethod) {

        boolean[][][] dest;
        boolean status;

        try {
            dest = new boolean[output.length][output[0].length][output[0][0].length];
            status = growFromPointRecur(input, dest, startZ, Y, X, growMethod);
        } catch (StackOverflowError soe) {

            String msg = "";
            if (soe.getStackTrace().length > 0) {
                StackTraceElement ste = soe.getStackTrace()[0];
                msg = String.format("%s(%d)", ste.getFileName(), ste.getLineNumber());
            }

            msg = soe.getClass().getName()
                    .concat(":")
                    .concat(msg)
                    .concat("\nRe-running using slower, non-recursive algorithm");
            LOGGER.log(Level.WARNING, msg);

            dest = new boolean[output.length][output[0].length][output[0][0].length];
            status = growFromPointUnrolled(input, dest, startZ, Y, X, growMethod);
        }

        for (int z = 0; z < output.length; z++) {
            for (int y = 0; y < output[0].length; y++) {
                System.arraycopy(dest[z][y], 0, output[z][y], 0, output[0][0].length);
            }
        }

        return status;
    }

    /**
     * Copy all "true" elements of the input mask that are connected to the seed point into the output mask.
     *
     * @param input
     * @param output
     * @param z
     * @param y
     * @param x
     * @param growMethod
     *
     * @return
     */
    static private boolean growFromPointRecur(boolean[][][] input, boolean[][][] output, int z, int y, int x, int growMethod) {

        final int method = growMethod;
        final boolean[][][] src = input;
        final boolean[][][] dst = output;

        final int maxX = input[0][0].length;
        final int maxY = input[0].length;
        final int maxZ = input.length;

        final int[] steps = {-1, 0, 1};

        class checkCoordsClass {

            public boolean checkCoords(int newX, int newY, int newZ, boolean[][][] src, boolean[][][] dst) {
                // A cell qualifies only when it is true in src and not yet marked in dst. The
                // bounds test runs first, so out-of-range neighbours are rejected before any array
                // read.
                return ((newX >= 0) && (newX < maxX) && (newY >= 0) && (newY < maxY) && (newZ >= 0) && (newZ < maxZ))
                        && (src[newZ][newY][newX] && (!dst[newZ][newY][newX]));
            }

            public boolean growVolumeFromPoint(int newZ, int newY, int newX) {

                if (checkCoords(newX, newY, newZ, src, dst)) {
                    dst[newZ][newY][newX] = src[newZ][newY][newX];

                    for (int nz : steps) {
                        for (int ny : steps) {
                            for (int nx : steps) {
                                int distance = Math.abs(nz) + Math.abs(ny) + Math.abs(nx);
                                if (distance > 0 && distance <= method) {
                                    growVolumeFromPoint(newZ + nz, newY + ny, newX + nx);
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        return new checkCoordsClass().growVolumeFromPoint(z, y, x);
    }

    /**
     * Copy all "true" elements of the input mask that are connected to the seed point into the output mask, without
     * recursion.
     *
     * @param input
     * @param output
     * @param z
     * @param y
     * @param x
     * @param growMethod
     *
     * @return
     */
    static private boolean growFromPointUnrolled(boolean[][][] input, boolean[][][] output, int z, int y, int x, int growMethod) {

        final int method = growMethod;
        final boolean[][][] src = input;
        final boolean[][][] dst = output;

        final int maxX = input[0][0].length;
        final int maxY = input[0].length;
        final int maxZ = input.length;

        final int[] steps = {-1, 0, 1};

        class checkCoordsClass {

            public boolean checkCoords(int newX, int newY, int newZ, boolean[][][] src, boolean[][][] dst) {
                return ((newX >= 0) && (newX < maxX) && (newY >= 0) && (newY < maxY) && (newZ >= 0) && (newZ < maxZ))
                        && (src[newZ][newY][newX] && (!dst[newZ][newY][newX]));
            }

            public boolean growVolumeFromPoint(final int startZ, final int Y, final int X) {

                ArrayDeque<coords3D> stack = new ArrayDeque<>();

                if (checkCoords(X, Y, startZ, src, dst)) {
                    stack.push(new coords3D(X, Y, startZ));

                    while (!stack.isEmpty()) {
                        coords3D n = stack.pop();

                        if (checkCoords(n.getX(), n.getY(), n.getZ(), src, dst)) {
                            dst[n.getZ()][n.getY()][n.getX()] = true;

                            for (int nz : steps) {
                                for (int ny : steps) {
                                    for (int nx : steps) {
                                        int distance = Math.abs(nz) + Math.abs(ny) + Math.abs(nx);
                                        if (distance > 0 && distance <= method) {
                                            stack.push(new coords3D(n.getX(nx), n.getY(ny), n.getZ(nz)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        return new checkCoordsClass().growVolumeFromPoint(z, y, x);
    }

}
