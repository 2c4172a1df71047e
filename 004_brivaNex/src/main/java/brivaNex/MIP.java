package brivaNex;

import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Point2D;

/**
 * Rotating maximum intensity projections of a volume indexed src[z][y][x]. For each frame the x-y
 * plane is rotated about its centre by frame * 2*PI/frames. Each output cell theMIP[frame][z][x]
 * collapses the rotated column along y. All planes are assumed to share the size of src[0], and
 * every dimension must be at least 1.
 */
public class MIP {
	private final static Logger LOGGER = Logger.getLogger(MIP.class.getName());
	/**
	 * Chooses the path for every createMIP overload at call time: true uses one pool task per
	 * frame, false runs single-threaded.
	 */
	private static boolean mp = true;
	
	/**
	 * Returns the value passed in, not the previous setting.
	 */
	public static synchronized boolean setMP( boolean multiprocessor_enabled ) {
		mp = multiprocessor_enabled;
		return multiprocessor_enabled;
	}
	public static boolean getMP() { return mp; }
	
	/**
	 * Angle step between frames in radians. frames = 36 gives about 0.1745 (10 degrees), and frame
	 * * theta covers 0 up to, but not including, 2*PI. frames = 0 yields Infinity.
	 */
	public static double calcTheta( final int NumFrames ) {
		return 2.0 * Math.PI / NumFrames;
	}
	
	/**
	 * Projection by logical OR: an output cell is true if any in-bounds sample on its rotated ray
	 * is true.
	 */
	public static boolean[][][] createMIP(boolean[][][]src, final int frames) {
		return (mp ? createMIP_MP(src, frames) : createMIP_SP(src, frames));
	}
	private static boolean[][][] createMIP_SP(boolean[][][]src, final int frames) {
		long timer = System.nanoTime();
		// Output shape is frames x depth x width; the y axis is what gets projected away.
		boolean[][][]theMIP = new boolean[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int x, y, z, frame;
		double theta4Frame;
		double sinTheta, cosTheta;
		// Real-valued centre: a height of 5 gives 2.5, a height of 4 gives 2.0.
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		// These lookup tables depend only on the frame angle. They are filled once per frame and
		// reused for every z plane, and overwritten on the next frame.
		int[][] tRotX = new int[src[0].length][src[0][0].length];
		int[][] tRotY = new int[src[0].length][src[0][0].length];
		
		for (frame = 0; frame < frames; frame++) {
			// frame 0 is the unrotated view; the last frame stops one step short of a full turn.
			theta4Frame = (double) frame * theta;
			cosTheta = Math.cos(theta4Frame);
			sinTheta = Math.sin(theta4Frame);

			for (y = 0; y < src[0].length; y++) {
				for (x = 0; x < src[0][0].length; x++) {
					// Inverse mapping: for output position (x, y) this finds the source pixel,
					// rotating by theta4Frame about the real-valued centre. For a 4x4 plane the
					// centre is (2, 2). With frames = 4 and frame 1, theta is PI/2, so cos is
					// about 0 and sin is 1. Then x = 3, y = 2 gives tRotX = 1*0 - 0*1 + 2 = 2 and
					// tRotY = 1*1 + 0*0 + 2 = 3, so source (2, 3) is read.
					tRotX[y][x] = (int) Math.round((x - xOffs) * cosTheta - (y - yOffs) * sinTheta + xOffs);		//These are all ints...
					tRotY[y][x] = (int) Math.round((x - xOffs) * sinTheta + (y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
				} // Calculate rotation offset for each pixel (not for each z-position).
			}

			for (z = 0; z < src.length; z++) {
				for (x = 0; x < src[0][0].length; x++) {
					boolean onPixel = false;
					for (y = 0; y < src[0].length; y++) {
						// After rotation the corners of the output grid map outside the image, and
						// those samples are skipped. If every sample on a ray is outside, the cell
						// is never written and keeps its default (false here, 0 or 0.0 in the
						// numeric variants).
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length)) {
							// Once true the accumulator stays true for the rest of the ray.
							onPixel |= src[z][tRotY[y][x]][tRotX[y][x]];
							// The cell is rewritten on every in-bounds sample, so after the loop
							// it holds the OR of all of them.
							theMIP[frame][z][x] = onPixel;
						}
					}
				} //Inverse post rotation pixels to get pre rotation.
			}
		}
		
		// nanoTime difference divided by 1e9 gives seconds.
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	private static boolean[][][] createMIP_MP(boolean[][][]src, final int frames) {
		long timer = System.nanoTime();
		// All tasks share this output array, but each task writes only theMIP[myCurFrame]. No two
		// tasks touch the same cell, so no locking is used. src is only read.
		boolean[][][]theMIP = new boolean[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int frame;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);
		
		for (frame = 0; frame < frames; frame++) {
			// The lambda can only capture an effectively final value, so the loop counter is
			// copied per iteration.
			final int curFrame = frame;
			final double theta4Frame = (double) curFrame * theta;
			
			exec.execute( () -> {
				final int myCurFrame = curFrame;
				// Declare and initialize each thread's variables.
				int x, y, z;
				double cosTheta = Math.cos( theta4Frame );
				double sinTheta = Math.sin( theta4Frame );		// sin and cos already have ranges set for radians 0 to 2*PI
				// Each task needs its own tables. Sharing one pair as the single-threaded path
				// does would let concurrent frames overwrite each other's mappings.
				int[][] tRotX = new int[src[0].length][src[0][0].length];
				int[][] tRotY = new int[src[0].length][src[0][0].length];
				
				for (y = 0; y < src[0].length; y++) {
					for (x = 0; x < src[0][0].length; x++) {
						tRotX[y][x] = (int) Math.round(((double)x - xOffs) * cosTheta - ((double)y - yOffs) * sinTheta + xOffs);
						tRotY[y][x] = (int) Math.round(((double)x - xOffs) * sinTheta + ((double)y - yOffs) * cosTheta + yOffs);
					} // Calculate rotation offset for each pixel (not for each z-position).
				}

				for (z = 0; z < src.length; z++) {
					for (x = 0; x < src[0][0].length; x++) {
						boolean onPixel = false;
						for (y = 0; y < src[0].length; y++) {
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length)) {
								onPixel |= src[z][tRotY[y][x]][tRotX[y][x]];
								theMIP[myCurFrame][z][x] = onPixel;
							}
						}
					} //Inverse post rotation pixels to get pre rotation.
				}
			});
		}
		
		// shutdown() only stops new submissions. Waiting for isTerminated() is what guarantees
		// every frame task has finished writing before the array is returned; returning earlier
		// could hand back frames that are still all false.
		exec.shutdown();
		while( !exec.isTerminated() ) {}
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	
	public static int[][][] createMIP(int[][][]src, final int frames) {
		return (mp ? createMIP_MP(src, frames) : createMIP_SP(src, frames));
	}
	private static int[][][] createMIP_SP(int[][][]src, final int frames) {
		long timer = System.nanoTime();
		int[][][]theMIP = new int[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int x, y, z, frame, max_pixel;
		double theta4Frame;
		double sinTheta, cosTheta;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		int[][] tRotX = new int[src[0].length][src[0][0].length];
		int[][] tRotY = new int[src[0].length][src[0][0].length];
		
		for (frame = 0; frame < frames; frame++) {
			theta4Frame = frame * theta;
			cosTheta = Math.cos(theta4Frame);
			sinTheta = Math.sin(theta4Frame);

			for (y = 0; y < src[0].length; y++) {
				for (x = 0; x < src[0][0].length; x++) {
					tRotX[y][x] = (int) Math.round((x - xOffs) * cosTheta - (y - yOffs) * sinTheta + xOffs);		//These are all ints...
					tRotY[y][x] = (int) Math.round((x - xOffs) * sinTheta + (y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
				} // Calculate rotation offset for each pixel (not for each z-position).
			}

			for (z = 0; z < src.length; z++) {
				for (x = 0; x < src[0][0].length; x++) {
					// Starting at Integer.MIN_VALUE lets any in-bounds sample, including negative
					// ones, win the first comparison.
					max_pixel = Integer.MIN_VALUE;
					for (y = 0; y < src[0].length; y++) {
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length)) {
							// The running maximum is stored on every in-bounds sample, so the cell
							// ends up with the ray's maximum.
							theMIP[frame][z][x] = max_pixel = Math.max(max_pixel, src[z][tRotY[y][x]][tRotX[y][x]]);
						}
					}
				} //Inverse post rotation pixels to get pre rotation.
			}
		}
		
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	private static int[][][] createMIP_MP(int[][][]src, final int frames) {
		long timer = System.nanoTime();
		int[][][]theMIP = new int[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int frame;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

		for (frame = 0; frame < frames; frame++) {
			final int curFrame = frame;
			final double theta4Frame = (double) curFrame * theta;
			
			exec.execute( () -> {
				final int myCurFrame = curFrame;
				// Declare and initialize each thread's variables.
				int x, y, z, max_pixel;
				double cosTheta = Math.cos( theta4Frame );
				double sinTheta = Math.sin( theta4Frame );		// sin and cos already have ranges set for radians 0 to 2*PI
				int[][] tRotX = new int[src[0].length][src[0][0].length];
				int[][] tRotY = new int[src[0].length][src[0][0].length];
				
				for (y = 0; y < src[0].length; y++) {
					for (x = 0; x < src[0][0].length; x++) {
						tRotX[y][x] = (int) Math.round(((double)x - xOffs) * cosTheta - ((double)y - yOffs) * sinTheta + xOffs);		//These are all ints...
						tRotY[y][x] = (int) Math.round(((double)x - xOffs) * sinTheta + ((double)y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
					} // Calculate rotation offset for each pixel (not for each z-position).
				}
				
				for (z = 0; z < src.length; z++) {
					for (x = 0; x < src[0][0].length; x++) {
						max_pixel = Integer.MIN_VALUE;
						for (y = 0; y < src[0].length; y++) {
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length)) {
								theMIP[myCurFrame][z][x] = max_pixel = Math.max(max_pixel, src[z][tRotY[y][x]][tRotX[y][x]]);
							}
						}
					} //Inverse post rotation pixels to get pre rotation.
				}
			});
		}
		
		exec.shutdown();
		while( !exec.isTerminated() ) {}
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	
	public static float[][][] createMIP(float[][][]src, final int frames) {
		return (mp ? createMIP_MP(src, frames) : createMIP_SP(src, frames));
	}
	private static float[][][] createMIP_SP(float[][][]src, final int frames) {
		long timer = System.nanoTime();
		float[][][]theMIP = new float[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int x, y, z, frame;
		float max_pixel;
		double theta4Frame;
		double sinTheta, cosTheta;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		int[][] tRotX = new int[src[0].length][src[0][0].length];
		int[][] tRotY = new int[src[0].length][src[0][0].length];
		
		for (frame = 0; frame < frames; frame++) {
			theta4Frame = frame * theta;
			cosTheta = Math.cos(theta4Frame);
			sinTheta = Math.sin(theta4Frame);

			for (y = 0; y < src[0].length; y++) {
				for (x = 0; x < src[0][0].length; x++) {
					tRotX[y][x] = (int) Math.round((x - xOffs) * cosTheta - (y - yOffs) * sinTheta + xOffs);			//These are all ints...
					tRotY[y][x] = (int) Math.round((x - xOffs) * sinTheta + (y - yOffs) * cosTheta + yOffs);			//Can I use doubles here?
				} // Calculate rotation offset for each pixel (not for each z-position).
			}

			for (z = 0; z < src.length; z++) {
				for (x = 0; x < src[0][0].length; x++) {
					// -Float.MAX_VALUE is the most negative finite float; Float.MIN_VALUE would be
					// a tiny positive number.
					max_pixel = -Float.MAX_VALUE;
					for (y = 0; y < src[0].length; y++) {
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length)) {
							// Math.max returns NaN when either argument is NaN. One NaN sample
							// therefore makes this cell NaN for the rest of the ray.
							theMIP[frame][z][x] = max_pixel = Math.max(max_pixel, src[z][tRotY[y][x]][tRotX[y][x]]);
						}
					}
				} //Inverse post rotation pixels to get pre rotation.
			}
		}

		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	private static float[][][] createMIP_MP(float[][][]src, final int frames) {
		long timer = System.nanoTime();
		float[][][]theMIP = new float[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int frame;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

		for (frame = 0; frame < frames; frame++) {
			final int curFrame = frame;
			final double theta4Frame = (double) curFrame * theta;
			// Here cos and sin are computed on the submitting thread and captured as finals; other
			// overloads compute them inside the task.
			final double cosTheta = Math.cos(theta4Frame);
			final double sinTheta = Math.sin(theta4Frame);
			
			exec.execute( () -> {
				final int myCurFrame = curFrame;
				// Declare and initialize each thread's variables.
				int x, y, z;
				float max_pixel;
				int[][] tRotX = new int[src[0].length][src[0][0].length];
				int[][] tRotY = new int[src[0].length][src[0][0].length];
				
				for (y = 0; y < src[0].length; y++) {
					for (x = 0; x < src[0][0].length; x++) {
						tRotX[y][x] = (int) Math.round(((double)x - xOffs) * cosTheta - ((double)y - yOffs) * sinTheta + xOffs);		//These are all ints...
						tRotY[y][x] = (int) Math.round(((double)x - xOffs) * sinTheta + ((double)y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
					} // Calculate rotation offset for each pixel (not for each z-position).
				}

				for (z = 0; z < src.length; z++) {
					for (x = 0; x < src[0][0].length; x++) {
						max_pixel = -Float.MAX_VALUE;
						for (y = 0; y < src[0].length; y++) {
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length)) {
								theMIP[myCurFrame][z][x] = max_pixel = Math.max(max_pixel, src[z][tRotY[y][x]][tRotX[y][x]]);
							}
						}
					} //Inverse post rotation pixels to get pre rotation.
				}
			});
		}

		exec.shutdown();
		while( !exec.isTerminated() ) {}
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	
	public static double[][][] createMIP(double[][][]src, final int frames) {
		return (mp ? createMIP_MP(src, frames) : createMIP_SP(src, frames));
	}
	private static double[][][] createMIP_SP(double[][][]src, final int frames) {
		long timer = System.nanoTime();
		double[][][]theMIP = new double[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int x, y, z, frame;
		double max_pixel;
		double theta4Frame;
		double sinTheta, cosTheta;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		int[][] tRotX = new int[src[0].length][src[0][0].length];
		int[][] tRotY = new int[src[0].length][src[0][0].length];
		
		frame = 0;
		// Every do-while body runs at least once, so frames and each src dimension must be at
		// least 1. Otherwise the first array access fails.
		do {
			theta4Frame = frame * theta;
			cosTheta = Math.cos(theta4Frame);
			sinTheta = Math.sin(theta4Frame);

			y = 0;
			do {
				x = 0;
				do {
					tRotX[y][x] = (int) Math.round((x - xOffs) * cosTheta - (y - yOffs) * sinTheta + xOffs);			//These are all ints...
					tRotY[y][x] = (int) Math.round((x - xOffs) * sinTheta + (y - yOffs) * cosTheta + yOffs);			//Can I use doubles here?
					x++;
				} while (x < src[0][0].length); // Calculate rotation offset for each pixel (not for each z-position).
				y++;
			} while (y < src[0].length);

			z = 0;
			do {
				x = 0;
				do {
					max_pixel = -Double.MAX_VALUE;
					y = 0;
					do {
						// The cell is written only when a sample beats the running maximum, so a
						// ray with no winning sample keeps the array's initial 0.0.
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
							theMIP[frame][z][x] = max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
						} //Inverse post rotation pixels to get pre rotation.
						y++;
					} while (y < src[0].length);
					x++;
				} while (x < src[0][0].length);
				z++;
			} while (z < src.length);
		} while (++frame < frames);
		
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	private static double[][][] createMIP_MP(double[][][]src, final int frames) {
		long timer = System.nanoTime();
		double[][][]theMIP = new double[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int frame;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

		frame = 0;
		do {
			final int curFrame = frame;
			final double theta4Frame = (double) curFrame * theta;
			
			exec.execute( () -> {
				final int myCurFrame = curFrame;
				// Declare and initialize each thread's variables.
				int x, y, z;
				double cosTheta = Math.cos( theta4Frame );
				double sinTheta = Math.sin( theta4Frame );		// sin and cos already have ranges set for radians 0 to 2*PI
				double max_pixel;
				int[][] tRotX = new int[src[0].length][src[0][0].length];
				int[][] tRotY = new int[src[0].length][src[0][0].length];
				
				y = 0;
				do {
					x = 0;
					do {
						tRotX[y][x] = (int) Math.round(((double)x - xOffs) * cosTheta - ((double)y - yOffs) * sinTheta + xOffs);			//These are all ints...
						tRotY[y][x] = (int) Math.round(((double)x - xOffs) * sinTheta + ((double)y - yOffs) * cosTheta + yOffs);			//Can I use doubles here?
						x++;
					} while (x < src[0][0].length); // Calculate rotation offset for each pixel (not for each z-position).
					y++;
				} while (y < src[0].length);
				
				z = 0;
				do {
					x = 0;
					do {
						max_pixel = -Double.MAX_VALUE;
						y = 0;
						do {
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
								theMIP[myCurFrame][z][x] = max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
							} //Inverse post rotation pixels to get pre rotation.
							y++;
						} while (y < src[0].length);
						x++;
					} while (x < src[0][0].length);
					z++;
				} while (z < src.length);
			});
		} while (++frame < frames);
		
		exec.shutdown();
		while( !exec.isTerminated() ) {}
		LOGGER.log(Level.INFO,String.format("MIP.createMIP_MP-Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	
	/**
	 * Like the plain projection, but the result is -1 wherever a true mask sample lies in front of
	 * the brightest pixel on the ray. mask must have the same shape as src.
	 */
	public static int[][][] createMIP(int[][][]in, boolean[][][]mask, final int frames) {
		return ( mp ? createMIP_MP(in, mask, frames) : createMIP_SP(in, mask, frames) );
	}
	private static int[][][] createMIP_SP(int[][][]src, boolean[][][]mask, final int frames) {
		long timer = System.nanoTime();
		int[][][]theMIP = new int[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int x, y, z, frame, max_pixel, dCoord;
		double theta4Frame;
		double sinTheta, cosTheta;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		int[][] tRotX = new int[src[0].length][src[0][0].length];
		int[][] tRotY = new int[src[0].length][src[0][0].length];
		
		for (frame = 0; frame < frames; frame++) {
			theta4Frame = (double) frame * theta;
			cosTheta = Math.cos(theta4Frame);
			sinTheta = Math.sin(theta4Frame);

			for (y = 0; y < src[0].length; y++) {
				for (x = 0; x < src[0][0].length; x++) {
					tRotX[y][x] = (int) Math.round((x - xOffs) * cosTheta - (y - yOffs) * sinTheta + xOffs);		//These are all ints...
					tRotY[y][x] = (int) Math.round((x - xOffs) * sinTheta + (y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
				} // Calculate rotation offset for each pixel (not for each z-position).
			}

			for (z = 0; z < src.length; z++) {
				for (x = 0; x < src[0][0].length; x++) {
					// If no sample on the ray is in bounds, this start value is what gets stored,
					// since the cell is written unconditionally below.
					max_pixel = Integer.MIN_VALUE;
					dCoord = 0;	//	Depth of the brightest pixel along the ray.
					for (y = 0; y < src[0].length; y++) {
						// The strict > keeps the first sample of equal maxima, the one with the
						// smallest y. dCoord therefore marks the nearest occurrence of the
						// brightest value along the ray.
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
							max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
							dCoord = y;
						}
					}
					// The scan stops before dCoord, so a masked sample at the brightest pixel
					// itself, or behind it, does not mark the ray.
					for (y = 0; y < dCoord; y++) {	//	A masked pixel in front of the brightest one marks it with -1.
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (mask[z][tRotY[y][x]][tRotX[y][x]])) {
							// -1 is the marker value for an occluded maximum. Further hits leave
							// it unchanged.
							max_pixel = -1;
						}
					}
					// Unlike the unmasked variants, every cell is written here, whether or not any
					// sample was in bounds.
					theMIP[frame][z][x] = max_pixel;
				} //Inverse post rotation pixels to get pre rotation.
			}
		}
		
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	private static int[][][] createMIP_MP(int[][][]src, boolean[][][]mask, final int frames) {
		long timer = System.nanoTime();
		int[][][]theMIP = new int[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int frame;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

		for (frame = 0; frame < frames; frame++) {
			final int curFrame = frame;
			
			exec.execute( () -> {
				final int myCurFrame = curFrame;
				// Declare and initialize each thread's variables.
				int x, y, z, max_pixel, dCoord;
				// myCurFrame * theta gives the same angle as theta4Frame in the single-threaded
				// path.
				double cosTheta = Math.cos( myCurFrame * theta );
				double sinTheta = Math.sin( myCurFrame * theta );		// sin and cos already have ranges set for radians 0 to 2*PI
				int[][] tRotX = new int[src[0].length][src[0][0].length];
				int[][] tRotY = new int[src[0].length][src[0][0].length];
				
				for (y = 0; y < src[0].length; y++) {
					for (x = 0; x < src[0][0].length; x++) {
						tRotX[y][x] = (int) Math.round(((double)x - xOffs) * cosTheta - ((double)y - yOffs) * sinTheta + xOffs);		//These are all ints...
						tRotY[y][x] = (int) Math.round(((double)x - xOffs) * sinTheta + ((double)y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
					} // Calculate rotation offset for each pixel (not for each z-position).
				}
				
				for (z = 0; z < src.length; z++) {
					for (x = 0; x < src[0][0].length; x++) {
						max_pixel = Integer.MIN_VALUE;
						dCoord = 0;	//	Depth of the brightest pixel along the ray.
						for (y = 0; y < src[0].length; y++) {
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
								max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
								dCoord = y;
							}
						}
						for (y = 0; y < dCoord; y++) {	//	A masked pixel in front of the brightest one marks it with -1.
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (mask[z][tRotY[y][x]][tRotX[y][x]])) {
								max_pixel = -1;
							}
						}
						theMIP[myCurFrame][z][x] = max_pixel;
					} //Inverse post rotation pixels to get pre rotation.
				}
			});
		}
		
		exec.shutdown();
		while( !exec.isTerminated() ) {}
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	
	public static float[][][] createMIP( float[][][] in, boolean[][][] mask, final int frames) {
		return (mp ? createMIP_MP(in, mask, frames) : createMIP_SP(in, mask, frames));
	}
	private static float[][][] createMIP_SP( float[][][] src, boolean[][][] mask, final int frames) {
		long timer = System.nanoTime();
		float[][][]theMIP = new float[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int x, y, z, frame, dCoord;
		float max_pixel;
		double theta4Frame;
		double sinTheta, cosTheta;
		double yOffs = (double) src[0].length / 2.0;
		double xOffs = (double) src[0][0].length / 2.0;
		int[][] tRotX = new int[src[0].length][src[0][0].length];
		int[][] tRotY = new int[src[0].length][src[0][0].length];
		
		for (frame = 0; frame < frames; frame++) {
			theta4Frame = (double) frame * theta;
			cosTheta = Math.cos(theta4Frame);
			sinTheta = Math.sin(theta4Frame);

			for (y = 0; y < src[0].length; y++) {
				for (x = 0; x < src[0][0].length; x++) {
					tRotX[y][x] = (int) Math.round((x - xOffs) * cosTheta - (y - yOffs) * sinTheta + xOffs);		//These are all ints...
					tRotY[y][x] = (int) Math.round((x - xOffs) * sinTheta + (y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
				} // Calculate rotation offset for each pixel (not for each z-position).
			}

			for (z = 0; z < src.length; z++) {
				for (x = 0; x < src[0][0].length; x++) {
					// If no sample is in bounds, -Float.MAX_VALUE is stored for this cell.
					max_pixel = -Float.MAX_VALUE;
					dCoord = 0;	//	Depth of the brightest pixel along the ray.
					for (y = 0; y < src[0].length; y++) {
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
							max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
							dCoord = y;
						}
					}
					for (y = 0; y < dCoord; y++) {	//	A masked pixel in front of the brightest one marks it with -1.
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (mask[z][tRotY[y][x]][tRotX[y][x]])) {
							max_pixel = -1;
						}
					}
					theMIP[frame][z][x] = max_pixel;
				} //Inverse post rotation pixels to get pre rotation.
			}
		}
		
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	private static float[][][] createMIP_MP( float[][][] src, boolean[][][] mask, final int frames) {
		long timer = System.nanoTime();
		float[][][]theMIP = new float[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int frame;
		double yOffs = (double) src[0].length / 2.0;
		double xOffs = (double) src[0][0].length / 2.0;
		ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

		for (frame = 0; frame < frames; frame++) {
			final int curFrame = frame;
			
			exec.execute( () -> {
				final int myCurFrame = curFrame;
				// Declare and initialize each thread's variables.
				int x, y, z, dCoord;
				double cosTheta = Math.cos( myCurFrame * theta );
				double sinTheta = Math.sin( myCurFrame * theta );		// sin and cos already have ranges set for radians 0 to 2*PI
				float max_pixel;
				int[][] tRotX = new int[src[0].length][src[0][0].length];
				int[][] tRotY = new int[src[0].length][src[0][0].length];
				
				for (y = 0; y < src[0].length; y++) {
					for (x = 0; x < src[0][0].length; x++) {
						tRotX[y][x] = (int) Math.round(((double)x - xOffs) * cosTheta - ((double)y - yOffs) * sinTheta + xOffs);		//These are all ints...
						tRotY[y][x] = (int) Math.round(((double)x - xOffs) * sinTheta + ((double)y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
					} // Calculate rotation offset for each pixel (not for each z-position).
				}
				
				for (z = 0; z < src.length; z++) {
					for (x = 0; x < src[0][0].length; x++) {
						max_pixel = -Float.MAX_VALUE;
						dCoord = 0;	//	Depth of the brightest pixel along the ray.
						for (y = 0; y < src[0].length; y++) {
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
								max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
								dCoord = y;
							}
						}
						for (y = 0; y < dCoord; y++) {	//	A masked pixel in front of the brightest one marks it with -1.
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (mask[z][tRotY[y][x]][tRotX[y][x]])) {
								max_pixel = -1;
							}
						}
						theMIP[myCurFrame][z][x] = max_pixel;
					} //Inverse post rotation pixels to get pre rotation.
				}
			});
		}
		
		exec.shutdown();
		while( !exec.isTerminated() ) {}
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	
	/**
	 * Double version of the masked projection, run with do-while loops, so every dimension and
	 * frames must be at least 1.
	 */
	public static double[][][] createMIP(double[][][]in, boolean[][][]mask, final int frames) { return ( mp ? createMIP_MP(in, mask, frames) : createMIP_SP(in, mask, frames) ); }
	private static double[][][] createMIP_SP(double[][][]src, boolean[][][]mask, final int frames) {
		long timer = System.nanoTime();
		double[][][]theMIP = new double[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int x, y, z, frame, dCoord;
		double max_pixel;
		double theta4Frame;
		double sinTheta, cosTheta;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		int[][] tRotX = new int[src[0].length][src[0][0].length];
		int[][] tRotY = new int[src[0].length][src[0][0].length];
		
		frame = 0;
		do {
			theta4Frame = (double) frame * theta;
			cosTheta = Math.cos(theta4Frame);
			sinTheta = Math.sin(theta4Frame);

			y = 0;
			do {
				x = 0;
				do {
					tRotX[y][x] = (int) Math.round((x - xOffs) * cosTheta - (y - yOffs) * sinTheta + xOffs);		//These are all ints...
					tRotY[y][x] = (int) Math.round((x - xOffs) * sinTheta + (y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
					x++;
				} while (x < src[0][0].length); // Calculate rotation offset for each pixel (not for each z-position).
				y++;
			} while (y < src[0].length);

			z = 0;
			do {
				x = 0;
				do {
					max_pixel = -Double.MAX_VALUE;
					dCoord = 0;	//	Depth of the brightest pixel along the ray.
					y = 0;
					do {
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
							max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
							dCoord = y;
						}
						y++;
					} while (y < src[0].length);
					y = 0;
					do {	//	A masked pixel in front of the brightest one marks it with -1.
						if((y < dCoord) && (tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (mask[z][tRotY[y][x]][tRotX[y][x]])) {
							max_pixel = -1;
						}
					} while (++y < dCoord);
					theMIP[frame][z][x] = max_pixel;
					x++;
				} while (x < src[0][0].length); //Inverse post rotation pixels to get pre rotation.
				z++;
			} while (z < src.length);
		} while (++frame < frames);
		
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	private static double[][][] createMIP_MP(double[][][]src, boolean[][][]mask, final int frames) {
		long timer = System.nanoTime();
		double[][][]theMIP = new double[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int frame;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

		frame = 0;
		do {
			final int curFrame = frame;
			
			exec.execute( () -> {
				final int myCurFrame = curFrame;
				// Declare and initialize each thread's variables.
				int x, y, z, dCoord;
				double cosTheta = Math.cos( myCurFrame * theta );
				double sinTheta = Math.sin( myCurFrame * theta );	// sin and cos already have ranges set for radians 0 to 2*PI
				double max_pixel;
				int[][] tRotX = new int[src[0].length][src[0][0].length];
				int[][] tRotY = new int[src[0].length][src[0][0].length];
				
				y = 0;
				do {
					x = 0;
					do {
						tRotX[y][x] = (int) Math.round(((double)x - xOffs) * cosTheta - ((double)y - yOffs) * sinTheta + xOffs);			//These are all ints...
						tRotY[y][x] = (int) Math.round(((double)x - xOffs) * sinTheta + ((double)y - yOffs) * cosTheta + yOffs);			//Can I use doubles here?
						x++;
					} while (x < src[0][0].length); // Calculate rotation offset for each pixel (not for each z-position).
					y++;
				} while (y < src[0].length);
				
				z = 0;
				do {
					x = 0;
					do {
						max_pixel = -Double.MAX_VALUE;
						dCoord = 0;	//	Depth of the brightest pixel along the ray.
						y = 0;
						do {
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
								max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
								dCoord = y;
							}
							y++;
						} while (y < src[0].length);
						y = 0;
						do {	//	A masked pixel in front of the brightest one marks it with -1.
							if((y < dCoord) && (tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (mask[z][tRotY[y][x]][tRotX[y][x]])) {
								max_pixel = -1;
							}
						} while (++y < dCoord);
						theMIP[myCurFrame][z][x] = max_pixel;
						x++;
					} while (x < src[0][0].length); //Inverse post rotation pixels to get pre rotation.
					z++;
				} while (z < src.length);
			});
		} while (++frame < frames);
		
		exec.shutdown();
		while( !exec.isTerminated() ) {}
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	
	/**
	 * shineThrough widens the mask test from samples in front of the brightest pixel to every
	 * sample on the ray.
	 */
	public static double[][][] createMIP(double[][][]in, boolean[][][]mask, boolean shineThrough, final int frames) {
		return ( mp ? createMIP_MP(in, mask, shineThrough, frames) : createMIP_SP(in, mask, shineThrough, frames) );
	}
	private static double[][][] createMIP_SP(double[][][]src, boolean[][][]mask, boolean shineThrough, final int frames) {
		long timer = System.nanoTime();
		double[][][]theMIP = new double[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int x, y, z, frame, dCoord;
		double max_pixel;
		double theta4Frame;
		double sinTheta, cosTheta;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		int[][] tRotX = new int[src[0].length][src[0][0].length];
		int[][] tRotY = new int[src[0].length][src[0][0].length];
		
		frame = 0;
		do {
			theta4Frame = (double) frame * theta;
			cosTheta = Math.cos(theta4Frame);
			sinTheta = Math.sin(theta4Frame);

			y = 0;
			do {
				x = 0;
				do {
					tRotX[y][x] = (int) Math.round((x - xOffs) * cosTheta - (y - yOffs) * sinTheta + xOffs);		//These are all ints...
					tRotY[y][x] = (int) Math.round((x - xOffs) * sinTheta + (y - yOffs) * cosTheta + yOffs);		//Can I use doubles here?
					x++;
				} while (x < src[0][0].length); // Calculate rotation offset for each pixel (not for each z-position).
				y++;
			} while (y < src[0].length);

			z = 0;
			do {
				x = 0;
				do {
					max_pixel = -Double.MAX_VALUE;
					dCoord = 0;	//	Depth of the brightest pixel along the ray.
					y = 0;
					do {
						if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
							max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
							dCoord = y;
						}
						y++;
					} while (y < src[0].length);
					y = 0;
					do {	//	A masked pixel in front of the brightest one (or anywhere with shineThrough) marks it with -1.
						if((shineThrough || y < dCoord) && (tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (mask[z][tRotY[y][x]][tRotX[y][x]])) {
							max_pixel = -1;
						}
						y++;
					} while (y < (shineThrough ? src[0].length : dCoord));
					theMIP[frame][z][x] = max_pixel;
					x++;
				} while (x < src[0][0].length); //Inverse post rotation pixels to get pre rotation.
				z++;
			} while (z < src.length);
		} while (++frame < frames);
		
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	private static double[][][] createMIP_MP(double[][][]src, boolean[][][]mask, boolean shineThrough, final int frames) {
		long timer = System.nanoTime();
		double[][][]theMIP = new double[frames][src.length][src[0][0].length];
		double theta = calcTheta(frames);
		int frame;
		double yOffs = (double) src[0].length / (double) 2;
		double xOffs = (double) src[0][0].length / (double) 2;
		ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);

		frame = 0;
		do {
			final int curFrame = frame;
			
			exec.execute( () -> {
				final int myCurFrame = curFrame;
				// Declare and initialize each thread's variables.
				int x, y, z, dCoord;
				double cosTheta = Math.cos( myCurFrame * theta );
				double sinTheta = Math.sin( myCurFrame * theta );	// sin and cos already have ranges set for radians 0 to 2*PI
				double max_pixel;
				int[][] tRotX = new int[src[0].length][src[0][0].length];
				int[][] tRotY = new int[src[0].length][src[0][0].length];
				
				y = 0;
				do {
					x = 0;
					do {
						tRotX[y][x] = (int) Math.round(((double)x - xOffs) * cosTheta - ((double)y - yOffs) * sinTheta + xOffs);			//These are all ints...
						tRotY[y][x] = (int) Math.round(((double)x - xOffs) * sinTheta + ((double)y - yOffs) * cosTheta + yOffs);			//Can I use doubles here?
						x++;
					} while (x < src[0][0].length); // Calculate rotation offset for each pixel (not for each z-position).
					y++;
				} while (y < src[0].length);
				
				z = 0;
				do {
					x = 0;
					do {
						max_pixel = -Double.MAX_VALUE;
						dCoord = 0;	//	Depth of the brightest pixel along the ray.
						y = 0;
						do {
							if((tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (src[z][tRotY[y][x]][tRotX[y][x]] > max_pixel)) {
								max_pixel = src[z][tRotY[y][x]][tRotX[y][x]];
								dCoord = y;
							}
							y++;
						} while (y < src[0].length);
						y = 0;
						do {	//	A masked pixel in front of the brightest one (or anywhere with shineThrough) marks it with -1.
							if((shineThrough || y < dCoord) && (tRotX[y][x] >= 0) && (tRotX[y][x] < src[0][0].length) && (tRotY[y][x] >= 0) && (tRotY[y][x] < src[0].length) && (mask[z][tRotY[y][x]][tRotX[y][x]])) {
								max_pixel = -1;
							}
							y++;
						} while (y < (shineThrough ? src[0].length : dCoord));
						theMIP[myCurFrame][z][x] = max_pixel;
						x++;
					} while (x < src[0][0].length); //Inverse post rotation pixels to get pre rotation.
					z++;
				} while (z < src.length);
			});
		} while (++frame < frames);
		
		exec.shutdown();
		while( !exec.isTerminated() ) {}
		LOGGER.log(Level.INFO,String.format("Runtime: %.5f seconds.",(((double)System.nanoTime()-timer)/1000000000.0)));
		return theMIP;
	}
	
	// Must have width and height from the parent image for this spot. 
	public static Point2D rotatePoint( final Point2D ptToRotate, final int width, final int height, final double theta ) {
		// Applies the same rotation matrix and sign convention as the per-frame tables, to a
		// single point.
		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);					// sin and cos already have ranges set for radians 0 to 2*PI
		
		// Integer center of the parent image.
		double yOffs = (double) (height / 2);
		// The centre is taken after integer division: width 5 gives 2.0 here, while createMIP uses
		// 2.5 for the same width.
		double xOffs = (double) (width / 2);
		
		double dRotX, dRotY;
		double yPos, xPos;
		
		yPos = (ptToRotate.getY() - yOffs);
		xPos = (ptToRotate.getX() - xOffs);
		
		dRotX = xPos * cosTheta - yPos * sinTheta;
		dRotY = xPos * sinTheta + yPos * cosTheta;
		
		// Math.rint rounds halves to the even integer (2.5 becomes 2, 3.5 becomes 4).
		int iRotX = (int)Math.rint(dRotX + xOffs);
		int iRotY = (int)Math.rint(dRotY + yOffs);
		
		// The rounded ints are widened back to double, so both coordinates of the result are
		// always whole numbers.
		return new Point2D( iRotX, iRotY );
	}
}
