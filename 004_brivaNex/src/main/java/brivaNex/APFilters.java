package brivaNex;

import lordeVia.MathUtilities;

/** 
 * Provides several different partial volume correction filters. 
 */
public class APFilters implements APFilterInterface {
	/**
	 * The volumetric matrix that holds the actual filter weights
	 */
	private static double[][][] theFilter;
	
	/**
	 * The volumetric matrix that holds the density each element of the filter
	 */
	private static int[][][]    theDensities;
	
	/** 
	 * The volume of the filter (mm^3)
	 */
	private static double    theFilterVolume;
	
	/**
	 * The relative error of the filter volume
	 */
	private static double    theError;
	
	/**
	 * Each builder stores its voxel dimensions here, so every build overwrites the previous
	 * values.
	 */
	private static double voxel_width;
	private static double voxel_height;
	private static double voxel_depth;
	
	/** 
	 * Returns the filter
	 * 
	 * @return The filter
	 */
	public static double[][][] getFilter() {
		// Returns the stored array itself, so a caller's edits change the filter that later calls
		// see. The next create call replaces it.
		return theFilter;
	}
	
	/** 
	 * Returns the densities (per voxel)
	 * 
	 * @return The densities
	 */
	public static int[][][] getDensities() {
		return theDensities;
	}
	
	/** 
	 * Returns the volume of the filter (in mm^3)
	 * 
	 * @return The volume of the filter
	 */
	public static double getFilterVolume() {
		return theFilterVolume;
	}
	
	/** 
	 * Returns the sampling error 
	 * 
	 * @return The error
	 */
	public static double getFilterError() {
		return theError;
	}
	
	/**
	 * Based on the desired partial volume filter type, this routine calls the necessary specific implementation routines to generate 
	 * the actual filter 
	 * 
	 * @param filterType _AW_: AW style partial volume filter; _STANDARD_: non-focused PV filter; _MANUAL_HYPER_: hyperfocused PV filter 
	 * with user adjustable sampling frequency; _AUTO_HYPER_: hyperfocused PV filter with error tolerance specified
	 * @param x voxel width
	 * @param y voxel height
	 * @param z voxel depth
	 * @param v filter volume
	 * @param args an Integer sampling frequency for MANUAL_HYPER, a Double percent error for AUTO_HYPER
	 * @return true if successful
	 */
	public static boolean createFilter( FILTERTYPE filterType, double x, double y, double z, double v, Object... args ) {
		// A null filterType throws NullPointerException at the switch. The default branch is
		// reached only by a constant with no case here.
		switch ( filterType ) {
		case AW:						// AW style partial volume filter
			return createAWStyleVolumeFilter( x, y, z, v );
		case STANDARD:					// non-focused PV filter
			return createPartialVolumeFilter( x, y, z, v, 1 );
		case MANUAL_HYPER:				// hyperfocused PV filter with user adjustable sampling frequency
			// MANUAL_HYPER needs args[0] to be an Integer and AUTO_HYPER needs a Double. A missing
			// or mistyped argument throws before any filter is built.
			Integer resample_freq = (Integer) args[ 0 ];
			return createPartialVolumeFilter( x, y, z, v, resample_freq.intValue() );
		case AUTO_HYPER:				// hyperfocused PV filter with error tolerance specified
			Double percent_error = (Double) args[ 0 ];
			return createPartialVolumeFilter( x, y, z, v, percent_error.doubleValue() );
		default:
			throw new RuntimeException( "Undefined FilterType found!" );
		}
	}
	
	/**
	 * Implementation of the Gregoire & Sibomana partial volume filter algorithm. After the filter build, the routine
	 * is corrected so that the sum of the elements of the filter equal 1. 
	 * 
	 * @param x voxel width 
	 * @param y voxel height
	 * @param z voxel length
	 * @param v volume of filter
	 * @param resample_freq sampling frequency (1 == standard; 3 == 3 samples per voxel length)
	 * @return true if successful
	 */
	public static boolean createPartialVolumeFilter(double x, double y, double z, double v, int resample_freq) {
		// A frequency of 0 would divide the voxel size by zero below, so non-positive values build
		// nothing and return false.
		if (resample_freq > 0) {
			getPartialVolumeFilter(x, y, z, v, resample_freq);
			calcFilterError(v);
			// The error must be computed first, while cells still hold mm^3. After this call they
			// hold voxel fractions, which cannot be compared with v.
			normalizeFilter(x * y * z);
			normalizeForUnityGain();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Implementation of the Gregoire & Sibomana partial volume filter algorithm. In this case, the algorithm will change the 
	 * sampling frequency in intervals of two, attempting to reduce the error to an acceptable tolerance.
	 *  
	 * @param x voxel width 
	 * @param y voxel height
	 * @param z voxel length
	 * @param v volume of filter
	 * @param percent_error percent error of the volume filter, with respect to the desired filter volume
	 * 
	 * @return true if successful
	 */
	public static boolean createPartialVolumeFilter(double x, double y, double z, double v, double percent_error) {
		if (percent_error > 0) {
			// Converts percent to a fraction, e.g. 1.0 becomes 0.01.
			double error_limit = percent_error / 100.0;
			// Starts at -1 so the first pass uses dx = 1, then 3, 5, and so on. The sampling
			// density is therefore always odd.
			int dx = -1;
			
			do {
				dx+=2;
				getPartialVolumeFilter(x, y, z, v, dx);
				calcFilterError(v);
			} while (Math.abs(theError) > Math.abs(error_limit));
			normalizeFilter(x * y * z);
			return true;
		}
		
		return false;
	}
	
	/** 
	 * Implementation of the Alessen-Wenzel non-focused partial volume filter algorithm. 
	 * 
	 * @param x voxel width 
	 * @param y voxel height
	 * @param z voxel length
	 * @param v volume of filter
	 * @return true if successful
	 */
	public static boolean createAWStyleVolumeFilter(double x, double y, double z, double v) {
		// Every cell is either fully in or fully out, so the volume error reflects only the grid
		// coarseness.
		getAWStyleVolumeFilter(x, y, z, v);
		calcFilterError(v);
		normalizeFilter(x * y * z);
		return true;
	}
	
	/**
	 * Creates a Gaussian filter
	 * 
	 * @param x voxel width 
	 * @param y voxel height
	 * @param z voxel length
	 * @param fwhm FWHM of gaussian filter (in mm)
	 * @return true if successful
	 */
	public static boolean createGaussianFilter(double x, double y, double z, double fwhm) {
		getGaussianFilter(x, y, z, fwhm);
		return true;
	}
	
	/** 
	 * Returns a non-focused filter, as defined by the Alessen-Wenzel weighting scheme 
	 * 
	 * @param x voxel width
	 * @param y voxel height
	 * @param z voxel depth
	 * @param v filter volume 
	 */
	private static void getAWStyleVolumeFilter( double x, double y, double z, double v ) {
		voxel_width  = x;
		voxel_height = y;
		voxel_depth  = z;
		
		// Inverts v = 4/3 * pi * r^3. For example, v = 4188.79 mm^3 gives r = 10 mm.
		double radius   = Math.cbrt( v / Math.PI * 0.75 );
		double diameter = radius * 2.0;
		
		// Ceil makes the grid cover the whole sphere, as in the Gregoire-Sibomana grid.
		double natZGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_depth));
		double natYGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_height));
		double natXGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_width));

		// The loops visit 2 * half + 1 cells per axis, so each grid size must be odd for nz +
		// zHalf to stay inside the array.
		theFilter    = new double[ (int)natZGrid ][ (int)natYGrid ][ (int)natXGrid ];
		theDensities = new int[ (int)natZGrid ][ (int)natYGrid ][ (int)natXGrid ];

		double voxel_volume = z * y * x;
		int zHalf = (int)( natZGrid / 2. );
		int yHalf = (int)( natYGrid / 2. );
		int xHalf = (int)( natXGrid / 2. );

		for( int nz = -zHalf; nz <= zHalf; ++nz ) {
			for( int ny = -yHalf; ny <= yHalf; ++ny ) {
				for( int nx = -xHalf; nx <= xHalf; ++nx ) {
					double new_radius = Math.sqrt( nz * z * nz * z + ny * y * ny * y + nx * x * nx * x );

					// A cell counts only if its centre lies within the radius. The centre cell
					// always does, because its distance is 0.
					if( new_radius <= radius ) {
						theFilter[nz + zHalf][ny + yHalf][nx + xHalf] = voxel_volume;
						theDensities[nz + zHalf][ny + yHalf][nx + xHalf] = 1;
					}
				}
			}
		}
	}

	/** 
	 * Returns a partial volume filter using the Gregoire-Sibomana algorithm
	 * 
	 * @param x voxel width
	 * @param y voxel height
	 * @param z voxel depth
	 * @param v filter volume 
	 * @param dx sampling density (integer frequency)
	 */
	private static void getPartialVolumeFilter(double x, double y, double z, double v, int dx) {
		voxel_width  = x;
		voxel_height = y;
		voxel_depth  = z;
		
		// radius of a sphere of volume v
		double radius = Math.cbrt( v / Math.PI * 0.75 );
		double diameter = 2.0 * (radius);

		// Ceil makes the grid cover the whole sphere, so no sub-sample inside the radius falls off
		// the array.
		double natZGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_depth));
		double natYGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_height));
		double natXGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_width));

		theFilter    = new double[ (int)natZGrid ][ (int)natYGrid ][ (int)natXGrid ];
		theDensities = new int[ (int)natZGrid ][ (int)natYGrid ][ (int)natXGrid ];

		// Splits each voxel into dx sub-voxels per axis, e.g. 2 mm with dx = 3 gives 0.667 mm
		// steps.
		double rz = ( voxel_depth  / dx );
		double ry = ( voxel_height / dx );
		double rx = ( voxel_width  / dx );

		double rvoxel_volume = rx * ry * rz;

		// The sub-sample grid spans the same extent as the coarse grid, with dx times as many
		// points per axis.
		double zoomZGrid = MathUtilities.oddUp(natZGrid * dx);
		double zoomYGrid = MathUtilities.oddUp(natYGrid * dx);
		double zoomXGrid = MathUtilities.oddUp(natXGrid * dx);

		int zHalf = (int)( zoomZGrid / 2. );
		int yHalf = (int)( zoomYGrid / 2. );
		int xHalf = (int)( zoomXGrid / 2. );

		for( int nz = -zHalf; nz <= zHalf; ++nz ) {
			for( int ny = -yHalf; ny <= yHalf; ++ny ) {
				for( int nx = -xHalf; nx <= xHalf; ++nx ) {
					double new_radius = Math.sqrt( nz * rz * nz * rz + ny * ry * ny * ry + nx * rx * nx * rx );

					if( new_radius <= radius ) {
						// This maps each sub-sample back to its voxel. With a 15-sample axis and
						// dx = 3, half is 7 and (nz + 7) / 3 sends -7..7 onto 0..4, three
						// sub-samples per voxel.
						int zAdj = ( nz + zHalf ) / dx;
						int yAdj = ( ny + yHalf ) / dx;
						int xAdj = ( nx + xHalf ) / dx;

						// Each voxel collects the volume of its sub-samples inside the sphere. The
						// voxel's weight therefore approaches the true overlap volume as dx grows.
						theFilter[zAdj][yAdj][xAdj] += rvoxel_volume;
						theDensities[zAdj][yAdj][xAdj]++;
					}
				}
			}
		}
	}
	
	/** 
	 * Creates an isotropic gaussian kernel with the specified FWHM
	 * 
	 * @param x voxel width
	 * @param y voxel height
	 * @param z voxel depth
	 * @param fwhm FWHM of kernel
	 */
	private static void getGaussianFilter(double x, double y, double z, double fwhm) {
		voxel_width = x;
		voxel_height = y;
		voxel_depth = z;

		double sigma = fwhm / 2.35482;   // 2(2ln2)^1/2 
		double diameter = 2 * (sigma * 3); // kernel truncated at 3 standard deviations
		
		// For example, fwhm = 6 mm gives sigma of about 2.548 and a diameter of about 15.29 mm.
		// With 2 mm voxels that is ceil(7.64) = 8 before the odd adjustment.
		double natZGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_depth));
		double natYGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_height));
		double natXGrid = MathUtilities.oddUp(Math.ceil(diameter / voxel_width));

		theFilter    = new double[ (int)natZGrid ][ (int)natYGrid ][ (int)natXGrid ];
		theDensities = new int[ (int)natZGrid ][ (int)natYGrid ][ (int)natXGrid ];
		
		int offZ = (int)natZGrid / 2;
		int offY = (int)natYGrid / 2;
		int offX = (int)natXGrid / 2;
		
		double r;
		double sum = 0;
		for (int nz=-offZ; nz<=offZ; nz++) {
			for (int ny=-offY; ny<=offY; ny++) {
				for (int nx=-offX; nx<=offX; nx++) {
					r = Math.sqrt(nz * nz * z * z + ny * ny * y * y + nx * nx * x * x);
					// Equivalent to r <= 3 sigma, which keeps the kernel spherical. Corner cells
					// beyond that stay 0.
					if (2*r <= diameter) {
						theFilter[nz+offZ][ny+offY][nx+offX] = Math.exp(-(r*r) / (2*sigma*sigma));
						sum += theFilter[nz+offZ][ny+offY][nx+offX];
						theDensities[nz + offZ][ny + offY][nx + offX] = 1;
					}
				} 
			}
		}
		
		// Divides by the sum so the weights add to 1. The sum is never 0, because the centre cell
		// contributes exp(0) = 1.
		for (int nz=0;nz<theFilter.length; nz++) {
			for (int ny=0;ny<theFilter[0].length; ny++) {
				for (int nx=0;nx<theFilter[0][0].length; nx++) {
					theFilter[nz][ny][nx] = theFilter[nz][ny][nx] / sum;
				}
			}
		}
	}
	
	/** 
	 * Returns the calculation of the volume of the passed filter 
	 * 
	 * @param filter volumetric matrix holding the filter weights
	 * @return The volume of the filter
	 */
	private static double calcFilterVolume( double[][][] filter ) {
		double volume = 0;

		for( int z = 0; z < filter.length; ++z ) {
			for( int y = 0; y < filter[0].length; ++y ) {
				for( int x = 0; x < filter[0][0].length; ++x ) {
					volume += filter[z][y][x];
				}
			}
		}

		return volume;
	}
	
	/** 
	 * Calculates the volume and the relative error of the filter under analysis 
	 * 
	 * @param true_volume desired volume of the filter (v)
	 */
	private static void calcFilterError( double true_volume ) {
		theFilterVolume = calcFilterVolume( theFilter );
		// Positive when the filter is smaller than v, negative when it is larger. A v of 0 makes
		// the result NaN or infinite.
		theError = ( true_volume - theFilterVolume ) / true_volume;
	}
	
	/**
	 * Divides the filter weights by the voxel volume
	 * 
	 * @param cell_volume volume of a single voxel
	 */
	private static void normalizeFilter( double cell_volume ) {

		//normalizes the partial volume filter to match the cell size volume
		for( int z = 0; z < theFilter.length; z++ ) {
			for( int y = 0; y < theFilter[0].length; y++ ) {
				for( int x = 0; x < theFilter[0][0].length; x++ ) {
					// Converts volumes to voxel fractions. With dx = 3 a voxel holding all 27
					// sub-samples becomes 1.0, and one holding 14 becomes about 0.52.
					theFilter[z][y][x] /= cell_volume;
				}
			}
		}
	}
	
	/**
	 * Normalizes the filter so that it doesn't amplify or attenuate signal, i.e., so that the 
	 * sum of its elements equals 1.
	 */
	private static void normalizeForUnityGain() {
		// The centre cell is always inside the sphere, so the sum is positive and the division
		// below is defined.
		double sum = 0;
		for( int z = 0; z < theFilter.length; z++ ) {
			for( int y = 0; y < theFilter[0].length; y++ ) {
				for( int x = 0; x < theFilter[0][0].length; x++ ) {
					sum += theFilter[z][y][x];
				}
			}
		}


		for( int z = 0; z < theFilter.length; z++ ) {
			for( int y = 0; y < theFilter[0].length; y++ ) {
				for( int x = 0; x < theFilter[0][0].length; x++ ) {
					theFilter[z][y][x] /= sum;
				}
			}
		}
	}
}
