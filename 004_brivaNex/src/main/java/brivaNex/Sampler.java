/*
 * Builds a 3-D kernel that approximates a sphere of volume v on a grid of x-by-y-by-z voxels, then
 * measures how far the kernel's summed volume is from v. getSampler picks one of three builders
 * (far-corner inclusion, near-corner inclusion, or sub-voxel partial volume), runs
 * calcSamplerError, and optionally normalizes. All results live in static fields that each
 * getSampler call overwrites, so the getters return whatever the most recent build produced. Call
 * getSampler first: before that, theSampler is null and the array getters fail or return null.
 */
package brivaNex;

import lordeVia.MathUtilities;

public class Sampler implements SamplerInterface {

  /**
   * Per-voxel enclosed volume in the order [z][y][x], centred on the sphere's centre; after
   * normalization each entry is the covered fraction of one voxel.
   */
  private static double[][][] theSampler;
  /**
   * Per-voxel count of included points: 0 or 1 for the corner-based builders, and the number of
   * sub-voxel centres inside the sphere for the partial-volume builder.
   */
  private static int[][][] theDensities;
  /**
   * Sum of theSampler taken before normalization, so it stays in physical volume units.
   */
  private static double theSamplerVolume;
  /**
   * Signed relative error (sampled − true) / true, also taken before normalization.
   */
  private static double theError;

  private static double voxel_width;
  private static double voxel_height;
  private static double voxel_depth;

  /**
   * Returns the live static array, not a copy, so changes by the caller alter the shared kernel.
   */
  public static double[][][] getSampler() {
    return theSampler;
  }

  /**
   * Get a copy of the current kernel (sampler) converted to floats.
   */
  public static float[][][] getSamplerAsFloat() {
    // Dimensions come from the first row and plane, which relies on the builders always allocating
    // a rectangular array.
    float[][][] fSampler = new float[theSampler.length][theSampler[0].length][theSampler[0][0].length];
    for (int z = 0; z < theSampler.length; z++) {
      // for each row
      for (int y = 0; y < theSampler[0].length; y++) {
        // for each column
        for (int x = 0; x < theSampler[0][0].length; x++) {
          fSampler[z][y][x] = (float) (theSampler[z][y][x]);
        }
      }
    }
    return fSampler;
  }

  public static int[][][] getDensities() {
    return theDensities;
  }

  /**
   * @return the theSamplerVolume
   */
  public static double getSamplerVolume() {
    return theSamplerVolume;
  }

  /**
   * @return the samplerError
   */
  public static double getSamplerError() {
    return theError;
  }

  /**
   * Returns true once a kernel is built, and false when MANUAL_HYPER or AUTO_HYPER gets no
   * argument or a non-positive one. The argument types are unboxed by cast: CONSERVATIVE,
   * TRADITIONAL and LIBERAL expect a String flag in args[0]. MANUAL_HYPER expects an Integer
   * factor in args[0], and AUTO_HYPER a Double percent in args[0]. For the two hyper types, the
   * String flag goes in args[1]. Any other type there throws ClassCastException. A flag equal to
   * "DEBUG" in any case skips normalization.
   */
  public static boolean getSampler(SAMPLERTYPE typeOfSampler, double x, double y, double z, double v, Object... args) {
    boolean normalize = true;

    // flag to allow normalization of the sampler to 1 for Sampler-reusal
    switch (typeOfSampler) {

      case CONSERVATIVE:
        // ConservativeStyle: keep only voxels lying entirely inside the sphere
        getConservativeStyleVolumeSampler(x, y, z, v);
        calcSamplerError(v);
        if (args.length > 0) {
          String arg = (String) args[0];
          if (arg != null) {
            normalize = !arg.equalsIgnoreCase("DEBUG");
          }
        }
        if (normalize) {
          // x*y*z is the volume of one voxel, so a fully covered voxel normalizes to exactly 1.0.
          normalizeSampler(x * y * z);
        }
        return true;

      case LIBERAL:
        // LiberalStyle: keep every voxel that touches the sphere
        getLiberalStyleVolumeSampler(x, y, z, v);
        calcSamplerError(v);
        if (args.length > 0) {
          String arg = (String) args[0];
          if (arg != null) {
            normalize = !arg.equalsIgnoreCase("DEBUG");
          }
        }
        if (normalize) {
          normalizeSampler(x * y * z);
        }
        return true;

      case TRADITIONAL:
        // partial-volume sampling without hyper-sampling
        getPartialVolumeSampler(x, y, z, v, 1);
        calcSamplerError(v);
        if (args.length > 0) {
          String arg = (String) args[0];
          if (arg != null) {
            normalize = !arg.equalsIgnoreCase("DEBUG");
          }
        }
        if (normalize) {
          normalizeSampler(x * y * z);
        }
        return true;

      case MANUAL_HYPER:
        // Manual effort: permutation hyper-sampling
        if (args.length > 0) {
          // The cast unboxes only an Integer; passing a Long or Double here throws
          // ClassCastException.
          int resample_freq = (int) args[0];
          if (resample_freq > 0) {
            getPartialVolumeSampler(x, y, z, v, resample_freq);
            calcSamplerError(v);
            if (args.length > 1) {
              // permit the DEBUG flag on args[1]
              String arg = (String) args[1];
              if (arg != null) {
                normalize = !arg.equalsIgnoreCase("DEBUG");
              }
            }
            if (normalize) {
              normalizeSampler(x * y * z);
            }
            return true;
          } else // error: hypersample frequency <= 0
          {
            return false;
          }
        } else // error: no args
        {
          return false;
        }
      case AUTO_HYPER:
        // Automated batch effort: permutation hyper-sampling
        if (args.length > 0) {
          // The cast unboxes only a Double; an Integer argument such as 1 instead of 1.0 throws
          // ClassCastException.
          double percent_error = (double) args[0];
          if (percent_error > 0) {
            // Example: percent_error 1.0 gives error_limit 0.01. Passes then run with dx = 1, 3,
            // 5, … until the relative error is within 1%. Each pass reallocates and rebuilds the
            // whole kernel.
            double error_limit = percent_error / 100.0;
            int dx = -1;
            do {
              dx += 2;
              // increase the resampling factor until the error is within the limit;
              // start at -1 so that the 1st check will be 1, then step by 2 so
              // only odd factors are used, keeping the mesh symmetric about the origin
              getPartialVolumeSampler(x, y, z, v, dx);
              calcSamplerError(v);
            } while (Math.abs(theError) > Math.abs(error_limit));
            if (args.length > 1) {
              // permit the DEBUG flag on args[1]
              String arg = (String) args[1];
              if (arg != null) {
                normalize = !arg.equalsIgnoreCase("DEBUG");
              }
            }
            if (normalize) {
              normalizeSampler(x * y * z);
            }
            return true;
          } else {
            return false;
          }
          // error: percent error <= 0
        } else {
          return false;
        }
        // error: no args
    }
    return false;
  }

  private static void getConservativeStyleVolumeSampler(double x, double y, double z, double v) {
    voxel_width = x;
    voxel_height = y;
    voxel_depth = z;
    // Inverts V = 4/3·π·r³; for example v = 4.18879 (4π/3) gives radius 1.0.
    double radius = Math.cbrt(v / Math.PI * .75);
    double diameter = radius * 2.0;
    // Floor rounds the grid size down, so the grid never extends past the sphere's diameter in
    // that axis.
    double natZGrid = MathUtilities.oddDown(Math.floor(diameter / voxel_depth));
    double natYGrid = MathUtilities.oddDown(Math.floor(diameter / voxel_height));
    double natXGrid = MathUtilities.oddDown(Math.floor(diameter / voxel_width));
    theSampler = new double[(int) natZGrid][(int) natYGrid][(int) natXGrid];
    theDensities = new int[(int) natZGrid][(int) natYGrid][(int) natXGrid];
    double voxel_volume = z * y * x;
    // Integer halves let the loops run from −half to +half with index 0 at the centre voxel, then
    // shift by +half to get array indices.
    int zHalf = (int) (natZGrid / 2.0);
    int yHalf = (int) (natYGrid / 2.0);
    int xHalf = (int) (natXGrid / 2.0);
    for (int nz = -zHalf; nz <= zHalf; nz++) {
      for (int ny = -yHalf; ny <= yHalf; ny++) {
        for (int nx = -xHalf; nx <= xHalf; nx++) {
          // if the far corner of the current sampler voxel is inside the sphere
          double new_radius = Math.sqrt(((nz * z) + ((nz < 0 ? -1 : 1) * (z / 2.0))) * ((nz * z) + ((nz < 0 ? -1 : 1) * (z / 2.0)))
                  + ((ny * y) + ((ny < 0 ? -1 : 1) * (y / 2.0))) * ((ny * y) + ((ny < 0 ? -1 : 1) * (y / 2.0)))
                  + ((nx * x) + ((nx < 0 ? -1 : 1) * (x / 2.0))) * ((nx * x) + ((nx < 0 ? -1 : 1) * (x / 2.0))));
          if (new_radius <= radius) {
            theSampler[nz + zHalf][ny + yHalf][nx + xHalf] = voxel_volume;
            theDensities[nz + zHalf][ny + yHalf][nx + xHalf] = 1;
          }
        }
      }
    }
  }

  private static void getLiberalStyleVolumeSampler(double x, double y, double z, double v) {
    voxel_width = x;
    voxel_height = y;
    voxel_depth = z;
    double radius = Math.cbrt(v / Math.PI * .75);
    double diameter = radius * 2.0;
    // Ceil rounds the grid size up, so the grid covers the whole sphere even when the diameter is
    // not a whole number of voxels.
    double natZGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_depth));
    double natYGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_height));
    double natXGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_width));
    theSampler = new double[(int) natZGrid][(int) natYGrid][(int) natXGrid];
    theDensities = new int[(int) natZGrid][(int) natYGrid][(int) natXGrid];
    double voxel_volume = z * y * x;
    int zHalf = (int) (natZGrid / 2.0);
    int yHalf = (int) (natYGrid / 2.0);
    int xHalf = (int) (natXGrid / 2.0);
    for (int nz = -zHalf; nz <= zHalf; nz++) {
      for (int ny = -yHalf; ny <= yHalf; ny++) {
        for (int nx = -xHalf; nx <= xHalf; nx++) {
          // if the near corner of the current sampler voxel is inside the sphere
          double new_radius = Math.sqrt(((nz * z) - (Math.signum(nz) * (z / 2.0))) * ((nz * z) - (Math.signum(nz) * (z / 2.0)))
                  + ((ny * y) - (Math.signum(ny) * (y / 2.0))) * ((ny * y) - (Math.signum(ny) * (y / 2.0)))
                  + ((nx * x) - (Math.signum(nx) * (x / 2.0))) * ((nx * x) - (Math.signum(nx) * (x / 2.0))));
          if (new_radius <= radius) {
            theSampler[nz + zHalf][ny + yHalf][nx + xHalf] = voxel_volume;
            theDensities[nz + zHalf][ny + yHalf][nx + xHalf] = 1;
          }
        }
      }
    }
  }

  private static void getPartialVolumeSampler(double x, double y, double z, double v, int dx) {
    voxel_width = x;
    voxel_height = y;
    voxel_depth = z;
    double radius = Math.cbrt(v / Math.PI * .75);
    double diameter = radius * 2.0;
    double natZGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_depth));
    double natYGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_height));
    double natXGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_width));
    theSampler = new double[(int) natZGrid][(int) natYGrid][(int) natXGrid];
    theDensities = new int[(int) natZGrid][(int) natYGrid][(int) natXGrid];
    // Each voxel is split into dx·dx·dx sub-voxels; dx = 1 tests only voxel centres, and larger dx
    // refines the partial-volume estimate.
    double rz = voxel_depth / dx;
    double ry = voxel_height / dx;
    double rx = voxel_width / dx;
    double rvoxel_volume = rx * ry * rz;
    double zoomZGrid = MathUtilities.oddUp(natZGrid * dx);
    double zoomYGrid = MathUtilities.oddUp(natYGrid * dx);
    double zoomXGrid = MathUtilities.oddUp(natXGrid * dx);
    int zHalf = (int) (zoomZGrid / 2.0);
    int yHalf = (int) (zoomYGrid / 2.0);
    int xHalf = (int) (zoomXGrid / 2.0);
    for (int nz = -zHalf; nz <= zHalf; nz++) {
      for (int ny = -yHalf; ny <= yHalf; ny++) {
        for (int nx = -xHalf; nx <= xHalf; nx++) {
          // if the center of the current sub-voxel is inside the sphere, add its
          // volume to the enclosing sampler voxel
          double new_radius = Math.sqrt(((nz * rz) * (nz * rz))
                  + ((ny * ry) * (ny * ry))
                  + ((nx * rx) * (nx * rx)));
          if (new_radius <= radius) {
            // Integer division folds dx consecutive sub-voxels into one voxel. With a zoomed grid
            // of 9 and dx = 3, half is 4, and n+4 in 0..2, 3..5, 6..8 maps to voxel indices 0, 1,
            // 2.
            int zAdj = (nz + zHalf) / dx;
            int yAdj = (ny + yHalf) / dx;
            int xAdj = (nx + xHalf) / dx;
            theSampler[zAdj][yAdj][xAdj] += rvoxel_volume;
            theDensities[zAdj][yAdj][xAdj]++;
          }
        }
      }
    }
  }

  /**
   * Sums every element, assuming a rectangular array.
   */
  private static double calcSamplerVolume(double[][][] sampler) {
    double volume = 0.0;
    for (int z = 0; z < sampler.length; z++) {
      // for each row
      for (int y = 0; y < sampler[0].length; y++) {
        // for each column
        for (int x = 0; x < sampler[0][0].length; x++) {
          volume += sampler[z][y][x];
        }
      }
    }
    return volume;
  }

  /**
   * Must run before normalizeSampler so the volume and error are in physical units. A true_volume
   * of 0 makes the division yield NaN or infinity. Example: a sampled volume of 4.5 against
   * 4.18879 gives an error of about 0.0743.
   */
  private static void calcSamplerError(double true_volume) {
    theSamplerVolume = calcSamplerVolume(theSampler);
    theError = (theSamplerVolume - true_volume) / true_volume;
  }

  /**
   * Works on theSampler in place; theDensities and the stored volume and error are left unchanged.
   */
  private static void normalizeSampler(double cell_volume) {
    // divide each element by the voxel volume
    for (int z = 0; z < theSampler.length; z++) {
      for (int y = 0; y < theSampler[0].length; y++) {
        for (int x = 0; x < theSampler[0][0].length; x++) {
          theSampler[z][y][x] /= cell_volume;
        }
      }
    }
  }
}
