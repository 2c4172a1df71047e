/*
 * Inverts a 3-D float volume by replacing each voxel with minmax[1] minus its value, writing into
 * a new array of the same shape. ImageMathOpInvert picks the per-slice thread-pool path or the
 * single-threaded path from ThreadManager's shared flag, and both paths log elapsed seconds. The
 * static progressUpdate callback must be set beforehand and is called only by the pool path, once
 * per finished slice.
 */
package brivaNex;

import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageMath
{
    private static final Logger LOGGER = Logger.getLogger( ImageMath.class.getName() );

    private static BiConsumer<Integer, Integer> progressUpdate;

    public static boolean getMP(){
        return ThreadManager.getMultiThreadedState();
    }

    public static void setProgressUpdate(BiConsumer<Integer, Integer> _progressUpdate){
        progressUpdate = _progressUpdate;
    }

    public static float[][][] ImageMathOpInvert(float[][][] src, float[] _minmax){
        return getMP() ? ImageMathOpInvert_MP(src, _minmax) : ImageMathOpInvert_SP(src, _minmax);
    }

    private static float[][][] ImageMathOpInvert_SP(float[][][] src, float[] _minmax){
        long timer = System.nanoTime();

        // A null _minmax makes the method compute it from src; otherwise the caller's array is
        // used as given.
        float[] minmax = _minmax != null ? _minmax : MatrixOps.getMinMax(src);

        float[][][] result = new float[src.length][src[0].length][src[0][0].length];
        for(int z  = 0; z < src.length; z++){
            for(int y = 0; y < src[0].length; y++){
                for(int x = 0; x < src[0][0].length; x++){
                    // With minmax[1] = 100, a voxel of 30 becomes 70.
                    result[z][y][x] = minmax[1] - src[z][y][x];
                }
            }
        }
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1e9));
        return result;
    }

    private static float[][][] ImageMathOpInvert_MP(float[][][] src, float[] _minmax){
        long timer = System.nanoTime();

        float[] minmax = _minmax != null ? _minmax : MatrixOps.getMinMax(src);

        float[][][] result = new float[src.length][src[0].length][src[0][0].length];

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

        for(int _z  = 0; _z < src.length; _z++) {
            final int z = _z;
            exec.execute(() -> {
                for (int y = 0; y < src[0].length; y++) {
                    for (int x = 0; x < src[0][0].length; x++) {
                        result[z][y][x] = minmax[1] - src[z][y][x];
                    }
                }
                // Receives the slice index z and the total slice count; tasks may finish out of
                // order, so z is not a count of finished slices.
                if (progressUpdate != null) progressUpdate.accept(z, src.length);
            });
        }
        exec.shutdown();
        // Spins until every slice task ends, so result is complete before it is returned.
        while(!exec.isTerminated()) {}

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (System.nanoTime() - timer) / 1e9));
        return result;
    }
}
