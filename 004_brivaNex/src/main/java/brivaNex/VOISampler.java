package brivaNex;

import brivaNex.geom.coords3D;
import brivaNex.quant.VOISample;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For sampling and generating voxels of interest.
 * 
 */
public class VOISampler {
    
    /**
     * Logger for VOI sampling class.
     */
    private static final Logger LOGGER = Logger.getLogger(VOISampler.class.getName());
    
    /**
     * Method for getting a voxels of interest within the dimensions of the 
     * provided filter. The center of the filter is matched with the coordinates
     * provided and all offsets are calculated with respect to the (0,0) center
     * point of the sampling filter.
     * @param input original float data set
     * @param filter partial volume filter
     * @param densities voxel densities for partial volume filtering
     * @param coords center of filtering
     * @return voxels of interest from filtered results
     */
    public static VOISample getVOI(double[][][] input, double[][][] filter, 
            int[][][] densities, coords3D coords){
        VOISample voi = new VOISample();
        // Filter sides are expected to be odd. For example, a length of 5 gives offset 2 and loop
        // -2..2, which maps to indices 0..4. The input is read as a rectangular array through its
        // [0] sub-arrays.
        int offZ = filter.length / 2;
        int offY = filter[0].length / 2;
        int offX = filter[0][0].length / 2;
        double max = -Double.MAX_VALUE; // maximum float
        double min = Double.MAX_VALUE; // minimum float
        double count = 0.0;
        double sum = 0.0; // density-weighted sum
        double sumsqr = 0.0; // density-weighted sum of squares
        double rmean = 0.0; // reduced mean
        double sumweights = 0.0; // summed weights for reduced mean
        // initialize median class
        voxelSet vs = new voxelSet(); 
        for (int z = -offZ; z <= offZ; z++){
            // Filter positions outside the volume are skipped, so near an edge fewer voxels
            // contribute and count is smaller.
            if(coords.getZ()+z>=0 & coords.getZ()+z<input.length){
                for (int y = -offY; y <= offY; y++){
                    if(coords.getY()+y>=0 & coords.getY()+y<input[0].length){
                        for (int x = -offX; x <= offX; x++){
                            if(coords.getX()+x>=0 & 
                                    coords.getX()+x<input[0][0].length){
                                // normalized filter weight is > 0
                                if(filter[z+offZ][y+offY][x+offX]>0){
                                    // number of filter positions with possible 
                                    // contributions has to be > 0
                                    if(densities[z+offZ][y+offY][x+offX]>0){
                                        // Only positions with positive filter weight and positive
                                        // density contribute to any statistic.
                                        final double target = input[coords.getZ()+z]
                                                [coords.getY()+y][coords.getX()+x];
                                        final int density = densities[z+offZ][y+offY][x+offX];
                                        if(target > max){
                                            max = target;
                                        }
                                        if(target < min){
                                            min = target;
                                        }
                                        // Each voxel counts density times. For example, a value of
                                        // 2 with density 1 and a value of 4 with density 3 give
                                        // count 4, sum 14 and mean 3.5.
                                        count+=density;
                                        sum+=target*(density);
                                        sumsqr+=target*target*(density);
                                        // The median is weighted by density as well.
                                        vs.addVoxel(target, density);
                                        // The reduced mean is weighted by the filter value, not by
                                        // density.
                                        sumweights += filter[z+offZ][y+offY][x+offX];
                                        rmean += filter[z+offZ][y+offY][x+offX]*target;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // If no position passed the tests, this is 0.0/0.0, which is NaN. It is then not stored,
        // since count is 0.
        rmean /= sumweights;
        double rvar = 0.0; // reduced variance
        // A second pass is needed because the reduced variance uses the finished reduced mean.
        for (int z = -offZ; z <= offZ; z++){
            if(coords.getZ()+z>=0 & coords.getZ()+z<input.length){
                for (int y = -offY; y <= offY; y++){
                    if(coords.getY()+y>=0 & coords.getY()+y<input[0].length){
                        for (int x = -offX; x <= offX; x++){
                            if(coords.getX()+x>=0 & 
                                    coords.getX()+x<input[0][0].length){
                                // normalized filter weight is > 0
                                if(filter[z+offZ][y+offY][x+offX]>0 && densities[z+offZ][y+offY][x+offX]>0){
                                    final double target = input[coords.getZ()+z]
                                            [coords.getY()+y][coords.getX()+x];
                                    rvar += filter[z+offZ][y+offY][x+offX]*(target-rmean)*(target-rmean);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (count > 0){
            // The centre voxel itself, so coords must lie inside the volume.
            voi.setTarget(input[coords.getZ()][coords.getY()][coords.getX()]);
            double mean = sum / count;
            // Variance as E[x²] minus mean². Continuing the example, sumsqr = 4 + 48 = 52, 52/4 =
            // 13, and 13 − 12.25 = 0.75, so SD ≈ 0.866.
            double var = (sumsqr / count) - (mean*mean);
            voi.setMaximum(max);
            voi.setMinimum(min);
            voi.setMean(mean);
            voi.setRMean(rmean);
            voi.setStDeviation(Math.sqrt(var));
            // Filter-weighted SD about the reduced mean.
            voi.setRStDeviation(Math.sqrt(rvar/sumweights));
            voi.setMedian(vs.getMedian());
            // The filter is supplied by the caller, so no volume is known here.
            voi.setVolume(0);
            // Densities are integers, so the count is a whole number before the cast.
            voi.setCount((int)count);
        } else {
            // When no voxel contributes, the returned sample keeps its default fields.
            LOGGER.log(Level.INFO, "VOI cannot be calculated!");
        }
        return voi;
    }
    
    /**
     * Method for getting a voxels of interest within the dimensions of the 
     * to be generated within this class. The center of the filter is matched 
     * with the coordinates provided and all offsets are calculated with respect
     * to the (0, 0) center point of the sampling filter.
     * @param input original float data set
     * @param dimX x dimension of the VOI filter
     * @param dimY y dimension of the VOI filter
     * @param dimZ z dimension of the VOI filter
     * @param coords center of filtering
     * @param volume volume with respect to filter
     * @param resample_freq oversampling factor
     * @return voxels of interest from filtered results
     */
    public static VOISample getVOI(double[][][] input, double dimX, double dimY, 
            double dimZ, coords3D coords, double volume, int resample_freq){
        VOISample voi = new VOISample();
        // The filter, densities and volume are read back through APFilters getters, so they belong
        // to this creation call and must be read before another filter is created.
        if (APFilters.createPartialVolumeFilter(dimX, dimY, dimZ, volume, resample_freq)){
            double[][][] filter = APFilters.getFilter();
            int[][][] densities = APFilters.getDensities();
            int offZ = filter.length / 2;
            int offY = filter[0].length / 2;
            int offX = filter[0][0].length / 2;
            double max = -Double.MAX_VALUE; // maximum float
            double min = Double.MAX_VALUE; // minimum float
            double count = 0.0;
            double sum = 0.0; // density-weighted sum
            double sumsqr = 0.0; // density-weighted sum of squares
            // initialize median class
            voxelSet vs = new voxelSet(); 
            for (int z = -offZ; z <= offZ; z++){
                if(coords.getZ()+z>=0 & coords.getZ()+z<input.length){
                    for (int y = -offY; y <= offY; y++){
                        if(coords.getY()+y>=0 & coords.getY()+y<input[0].length){
                            for (int x = -offX; x <= offX; x++){
                                if(coords.getX()+x>=0 & 
                                        coords.getX()+x<input[0][0].length){
                                    // normalized filter weight is > 0
                                    if(filter[z+offZ][y+offY][x+offX]>0){
                                        // number of filter positions with possible 
                                        // contributions has to be > 0
                                        if(densities[z+offZ][y+offY][x+offX]>0){
                                            final double target = input[coords.getZ()+z]
                                                    [coords.getY()+y][coords.getX()+x];
                                            final int density = densities[z+offZ][y+offY][x+offX];
                                            if(target > max){
                                                max = target;
                                            }
                                            if(target < min){
                                                min = target;
                                            }
                                            // Same density weighting as in the first overload, but
                                            // no reduced mean or reduced SD is computed here.
                                            count+=density;
                                            sum+=target*(density);
                                            sumsqr+=target*target*(density);
                                            vs.addVoxel(target, density);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (count > 0){
                voi.setTarget(input[coords.getZ()][coords.getY()][coords.getX()]);
                double mean = sum / count;
                double var = (sumsqr / count) - (mean*mean);
                voi.setMaximum(max);
                voi.setMinimum(min);
                voi.setMean(mean);
                voi.setStDeviation(Math.sqrt(var));
                voi.setMedian(vs.getMedian());
                // The volume comes from the created filter, not from the volume argument.
                voi.setVolume(APFilters.getFilterVolume());
                voi.setCount((int)count);
            } else {
                LOGGER.log(Level.INFO, "Count == 0.0; VOI cannot be calculated!");
            }
        } else {
            LOGGER.log(Level.INFO, "Filter cannot be generated, VOI cannot be calculated!");
        }
        return voi;
    }
    
    /**
     * Method for getting a voxels of interest within the dimensions of the 
     * to be generated within this class. The center of the filter is matched 
     * with the coordinates provided and all offsets are calculated with respect
     * to the (0, 0) center point of the sampling filter.
     * @param input original float data set
     * @param dimX x dimension of the VOI filter
     * @param dimY y dimension of the VOI filter
     * @param dimZ z dimension of the VOI filter
     * @param coords center of filtering
     * @param volume volume with respect to filter
     * @param error interpolation error threshold
     * @return voxels of interest from filtered results
     */
    public static VOISample getVOI(double[][][] input, double dimX, double dimY, 
            double dimZ, coords3D coords, double volume, double error){
        // This overload differs from the one above only in the type of the last argument. An int
        // argument selects the resample_freq version, and a double selects this one.
        VOISample voi = new VOISample();
        if (APFilters.createPartialVolumeFilter(dimX, dimY, dimZ, volume, error)){
            double[][][] filter = APFilters.getFilter();
            int[][][] densities = APFilters.getDensities();
            int offZ = filter.length / 2;
            int offY = filter[0].length / 2;
            int offX = filter[0][0].length / 2;
            double max = -Double.MAX_VALUE;
            double min = Double.MAX_VALUE;
            double count = 0.0;
            double sum = 0.0;
            double sumsqr = 0.0;
            // initialize median class
            voxelSet vs = new voxelSet(); 
            for (int z = -offZ; z <= offZ; z++){
                if(coords.getZ()+z>=0 & coords.getZ()+z<input.length){
                    for (int y = -offY; y <= offY; y++){
                        if(coords.getY()+y>=0 & coords.getY()+y<input[0].length){
                            for (int x = -offX; x <= offX; x++){
                                if(coords.getX()+x>=0 & 
                                        coords.getX()+x<input[0][0].length){
                                    // normalized filter weight is > 0
                                    if(filter[z+offZ][y+offY][x+offX]>0){
                                        // number of filter positions with possible 
                                        // contributions has to be > 0
                                        if(densities[z+offZ][y+offY][x+offX]>0){
                                            final double target = input[coords.getZ()+z]
                                                    [coords.getY()+y][coords.getX()+x];
                                            final int density = densities[z+offZ][y+offY][x+offX];
                                            if(target > max){
                                                max = target;
                                            }
                                            if(target < min){
                                                min = target;
                                            }
                                            count+=density;
                                            sum+=target*(density);
                                            sumsqr+=target*target*(density);
                                            vs.addVoxel(target, density);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (count > 0){
                voi.setTarget(input[coords.getZ()][coords.getY()][coords.getX()]);
                double mean = sum / count;
                double var = (sumsqr / count) - (mean*mean);
                voi.setMaximum(max);
                voi.setMinimum(min);
                voi.setMean(mean);
                voi.setStDeviation(Math.sqrt(var));
                voi.setMedian(vs.getMedian());
                voi.setVolume(APFilters.getFilterVolume());
                voi.setCount((int)count);
            } else {
                LOGGER.log(Level.INFO, "Count == 0; VOI cannot be calculated!");
            }
        } else {
            LOGGER.log(Level.INFO, "Filter cannot be generated, VOI cannot be calculated!");
        }
        return voi;
    }
    
}
