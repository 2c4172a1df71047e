package brivaNex;

import Interfaces.OneVariableFunction;

import ScientificCurves.Curve;

import brivaNex.quant.LinearInterpolator;
import brivaNex.quant.NearestNeighborInterpolator;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every resize is separable: each axis is resampled on its own with a 1-D curve fit, and later
 * passes read the output of earlier ones.
 */
public class Resizer {

  private static final Logger LOGGER = Logger.getLogger(Resizer.class.getName());

  public static enum INTERPOLATOR {
    Linear,
    NearestNeighbor
  };

  //<editor-fold defaultstate="collapsed" desc="Software parallel-processing choice controls">
  public static boolean getMP() {
    return ThreadManager.getMultiThreadedState();
  }
  //</editor-fold>

  private static OneVariableFunction getInterpolator(Curve aCurve, INTERPOLATOR interpolator) {

    // Any constant not listed falls back to linear. A null interpolator throws
    // NullPointerException here, because a switch on an enum dereferences its argument.
    switch (interpolator) {
      case Linear:
        return new LinearInterpolator(aCurve);
      case NearestNeighbor:
        return new NearestNeighborInterpolator(aCurve);
      default:
        return new LinearInterpolator(aCurve);
    }
  }

  /**
   * Given a mapping of one discrete vector to a second discrete vector, fit a
   * function to that mapping and then (re)interpolate values for specific spots
   * from the (fitting) function assumed to exist.
   *
   * @param srcVector a 1-D float array consisting of the source y values for
   * the mapping.
   * @param srcCoords a 1-D double array consisting of source x values for the
   * mapping; Must be in acending (not necessarily increasing) order.
   * @param dstCoords a 1-D double array consisting of destination x values to
   * sample the source data
   * @param interpolator algorithm to be used for
   * (re)interpolating/(re)sampling the source data
   * @return a 1-D float array consisting of the y values for the dstCoords
   * values. Null if srcVector.length!=srcCoords.length
   *
   */
  public static float[] resizeVector(float[] srcVector, double[] srcCoords, double[] dstCoords, INTERPOLATOR interpolator) {

    // Only the source X and Y lengths must match. dstCoords may have any length, and an empty one
    // gives an empty result. On a mismatch this returns null rather than throwing, so callers must
    // check.
    if (srcVector.length == srcCoords.length) {
      //Create a curve object from the x & y vectors:
      Curve srcCurve = new Curve();
      for (int i = 0; i < srcVector.length; i++) {
        srcCurve.addPoint(srcCoords[i], srcVector[i]);
      }

      //Create an interpolator for the source curve
      OneVariableFunction interpolate = getInterpolator(srcCurve, interpolator);

      //Interpolate new points using the dstCoords vector
      float[] retVector = new float[dstCoords.length];
      for (int i = 0; i < dstCoords.length; i++) {
        // The interpolator returns a double, which is narrowed to float here.
        retVector[i] = (float) (interpolate.value(dstCoords[i]));
      }
      return retVector;
    } else {
      LOGGER.log(Level.SEVERE, "Resize Vector Error! Source X & Y vectors different sizes.");
      return null;
    }
  }

  /**
   * Given a mapping of one planar matrix & its vectors to a second planar
   * matrix & its new vectors, fit a function to that mapping and then
   * (re)interpolate values for specific spots from the (fitting) function
   * assumed to exist.
   *
   * @param srcPlane a 2-D float array consisting of the source y values for the
   * mapping.
   * @param srcRowCoords a 1-D double array consisting of source x values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param srcColumnCoords a 1-D double array consisting of source x values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param dstRowCoords a 1-D double array consisting of destination x values
   * to sample the source data
   * @param dstColumnCoords a 1-D double array consisting of destination x
   * values to sample the source data
   * @param interpolator algorithm to be used for
   * (re)interpolating/(re)sampling the source data
   * @return a 2-D float array consisting of the z values for the dstCoords
   * values. Null if the plane dimensions don't match the source coordinate
   * vector lengths
   *
   */
  public static float[][] resizePlane(float[][] srcPlane, double[] srcRowCoords, double[] srcColumnCoords,
          double[] dstRowCoords, double[] dstColumnCoords,
          INTERPOLATOR interpolator) {

    // Only row 0 is measured, so all rows are assumed to be the same length. A plane with no rows
    // throws ArrayIndexOutOfBoundsException here instead of reaching the null branch.
    if ((srcPlane.length == srcRowCoords.length) && (srcPlane[0].length == srcColumnCoords.length)) {
      float[][] retPlane = new float[dstRowCoords.length][dstColumnCoords.length];
      // The column pass writes to this buffer, which keeps the source row count at the destination
      // column count. For example, 4x6 resized to 8x3 goes through a 4x3 buffer before the row
      // pass fills the 8x3 result.
      float[][] tmpPlane = new float[srcRowCoords.length][dstColumnCoords.length];

      //Resize X (column) vectors by interpolation IAW the new X-values given:      
      for (int r = 0; r < srcPlane.length; r++) {
        //Create a curve object from the x & y vectors:
        Curve srcCurve = new Curve();
        for (int c = 0; c < srcPlane[0].length; c++) {
          srcCurve.addPoint(srcColumnCoords[c], srcPlane[r][c]);
        }
        //Create an interpolator for the source curve
        OneVariableFunction interpolate = getInterpolator(srcCurve, interpolator);

        //Interpolate new Cs
        for (int c = 0; c < retPlane[0].length; c++) {
          // retPlane[0].length equals dstColumnCoords.length, which is also the width of tmpPlane.
          tmpPlane[r][c] = (float) (interpolate.value(dstColumnCoords[c]));
        }

      }

      //Resize Y (row) vectors by interpolation IAW the new Y-values given,
      // reading from the column-resized buffer:
      for (int c = 0; c < tmpPlane[0].length; c++) {
        //Create a curve object from the x & y vectors:
        Curve srcCurve = new Curve();
        // tmpPlane still has one row per source row, so each buffer column is fitted against
        // srcRowCoords, not against the destination rows.
        for (int r = 0; r < srcPlane.length; r++) {
          srcCurve.addPoint(srcRowCoords[r], tmpPlane[r][c]);
        }
        //Create an interpolator for the source curve
        OneVariableFunction interpolate = getInterpolator(srcCurve, interpolator);

        //Interpolate new Rs
        for (int r = 0; r < retPlane.length; r++) {
          retPlane[r][c] = (float) (interpolate.value(dstRowCoords[r]));
        }

      }

      return retPlane;
    } else {
      LOGGER.log(Level.SEVERE, "Resize Plane Error! Source Vector dimensions are different sizes.");
      return null;
    }
  }

  /**
   * Given a mapping of one 3D linear matrix & its vectors to a second 3D linear
   * matrix & its new vectors, fit a function to that mapping and then
   * (re)interpolate values for specific spots from the (fitting) function
   * assumed to exist.
   *
   * @param srcVolume a 3-D float array consisting of the source q values for
   * the mapping.
   * @param srcRowCoords a 1-D double array consisting of source x values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param srcColumnCoords a 1-D double array consisting of source y values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param srcSliceCoords a 1-D double array consisting of source z values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param dstRowCoords a 1-D double array consisting of destination x values
   * to sample the source data
   * @param dstColumnCoords a 1-D double array consisting of destination y
   * values to sample the source data
   * @param dstSliceCoords a 1-D double array consisting of destination z values
   * to sample the source data
   * @param interpolator algorithm to be used for
   * (re)interpolating/(re)sampling the source data
   * @return a 3-D float array consisting of the q values for the dstCoords
   * values. Null if the dimensions of the source volume don't match
   * srcColumnCoords/srcRowCoords/srcSliceCoords
   *
   */
  public static float[][][] resizeVolume(float[][][] srcVolume,
          double[] srcRowCoords, double[] srcColumnCoords, double[] srcSliceCoords,
          double[] dstRowCoords, double[] dstColumnCoords, double[] dstSliceCoords,
          INTERPOLATOR interpolator) {
    // The volume is indexed [slice][row][column]. Only slice 0 and its row 0 are measured, so
    // every slice is assumed to have the same shape.
    if ((srcVolume.length == srcSliceCoords.length)
            && (srcVolume[0].length == srcRowCoords.length)
            && (srcVolume[0][0].length == srcColumnCoords.length)) {

      //Resize vectors in each slice by interpolation IAW the new vectors given. 
      float[][][] tempPlanarMatVolume = new float[srcSliceCoords.length][dstRowCoords.length][dstColumnCoords.length];
      // First pass: each slice is resized in-plane. The slice count stays at the source value
      // until the depth pass below.
      for (int z = 0; z < srcSliceCoords.length; z++) {
        float[][] plane = resizePlane(srcVolume[z], srcRowCoords, srcColumnCoords,
                dstRowCoords, dstColumnCoords, interpolator);
        for (int r = 0; r < plane.length; r++) {
          // plane is dstRowCoords.length by dstColumnCoords.length, the same shape as
          // tempPlanarMatVolume[z].
          System.arraycopy(plane[r], 0, tempPlanarMatVolume[z][r], 0, plane[0].length);
        }
      }
      //Resize depth (slice) vectors by interpolation IAW the new vectors given,
      //reading from the slice-resized buffer:
      float[][][] retVolume = new float[dstSliceCoords.length][dstRowCoords.length][dstColumnCoords.length];
      // One buffer is refilled for every (row, column) pair. resizeVector copies its values into a
      // new Curve on each call, so no values carry over from one call to the next.
      float[] srcV = new float[tempPlanarMatVolume.length];

      for (int r = 0; r < dstRowCoords.length; r++) {
        for (int c = 0; c < dstColumnCoords.length; c++) {
          for (int z = 0; z < srcV.length; z++) {
            srcV[z] = tempPlanarMatVolume[z][r][c];
          }
          // srcV always has srcSliceCoords.length entries, so the length check passes and dstV has
          // dstSliceCoords.length entries.
          float[] dstV = resizeVector(srcV, srcSliceCoords,
                  dstSliceCoords, interpolator);
          for (int z = 0; z < dstV.length; z++) {
            retVolume[z][r][c] = dstV[z];
          }
        }
      }

      return retVolume;
    } else {
      LOGGER.log(Level.SEVERE, "Resize Volume Error! Source dimensions don't match coordinate vector lengths.");
      return null;
    }

  }

  /**
   * Given a mapping of one discrete vector to a second discrete vector, fit a
   * function to that mapping and the (re)interpolate values for specific spots
   * from the (fitting) function assumed to exist.
   *
   * @param srcV a 1-D byte array consisting of the source y values for the
   * mapping.
   * @param srcCoords a 1-D double array consisting of source x values for the
   * mapping; Must be in acending (not necessarily increasing) order.
   * @param dstCoords a 1-D double array consisting of destination x values to
   * sample the source data
   * @param interpolator algorithm to be used for
   * (re)interpolating/(re)sampling the source data
   * @return a 1-D byte array consisting of the y values for the dstCoords
   * values. Null if srcV.length!=srcCoords.length
   *
   */
  public static byte[] resizeVector(byte[] srcV, double[] srcCoords, double[] dstCoords, INTERPOLATOR interpolator) {

    // Same contract as the float version: a null result means the X and Y lengths differ.
    if (srcV.length == srcCoords.length) {
      //Create a curve object from the x & y vectors:
      Curve srcCurve = new Curve();
      for (int i = 0; i < srcV.length; i++) {
        // Java bytes are signed, so stored values 128..255 enter the curve as -128..-1.
        srcCurve.addPoint(srcCoords[i], srcV[i]);
      }

      //Create an interpolator for the source curve
      OneVariableFunction interpolate = getInterpolator(srcCurve, interpolator);

      //Interpolate new points using the dstCoords vector
      byte[] retVector = new byte[dstCoords.length];
      for (int i = 0; i < dstCoords.length; i++) {
        // A double cast to byte first truncates toward zero to int, then keeps the low 8 bits. For
        // example, 127.6 becomes 127 and 200.0 becomes -56.
        retVector[i] = (byte) (interpolate.value(dstCoords[i]));
      }
      return retVector;
    } else {
      LOGGER.log(Level.SEVERE, "Resize Vector Error! Source X & Y vectors different sizes.");
      return null;
    }

  }

  /**
   * Given a mapping of one planar matrix & its vectors to a second planar
   * matrix & its new vectors, fit a function to that mapping and then
   * (re)interpolate values for specific spots from the (fitting) function
   * assumed to exist.
   *
   * @param srcPlane a 2-D byte array consisting of the source y values for the
   * mapping.
   * @param srcRowCoords a 1-D double array consisting of source x values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param srcColumnCoords a 1-D double array consisting of source x values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param dstRowCoords a 1-D double array consisting of destination x values
   * to sample the source data
   * @param dstColumnCoords a 1-D double array consisting of destination x
   * values to sample the source data
   * @param interpolator algorithm to be used for
   * (re)interpolating/(re)sampling the source data
   * @return a 2-D byte array consisting of the z values for the dstCoords
   * values. Null if the plane dimensions don't match the source coordinate
   * vector lengths
   *
   */
  public static byte[][] resizePlane(byte[][] srcPlane, double[] srcRowCoords, double[] srcColumnCoords,
          double[] dstRowCoords, double[] dstColumnCoords,
          INTERPOLATOR interpolator) {

    if ((srcPlane.length == srcRowCoords.length) && (srcPlane[0].length == srcColumnCoords.length)) {
      byte[][] retPlane = new byte[dstRowCoords.length][dstColumnCoords.length];
      // Unlike the float version, this intermediate buffer is byte, so column-pass values are
      // truncated before the row pass fits them.
      byte[][] tmpPlane = new byte[srcRowCoords.length][dstColumnCoords.length];

      //Resize X (column) vectors by interpolation IAW the new X-values given:      
      for (int r = 0; r < srcPlane.length; r++) {
        //Create a curve object from the x & y vectors:
        Curve srcCurve = new Curve();
        for (int c = 0; c < srcPlane[0].length; c++) {
          srcCurve.addPoint(srcColumnCoords[c], srcPlane[r][c]);
        }
        //Create an interpolator for the source curve
        OneVariableFunction interpolate = getInterpolator(srcCurve, interpolator);

        //Interpolate new Cs
        for (int c = 0; c < retPlane[0].length; c++) {
          tmpPlane[r][c] = (byte) (interpolate.value(dstColumnCoords[c]));
        }

      }

      //Resize Y (row) vectors by interpolation IAW the new Y-values given,
      // reading from the column-resized buffer:
      for (int c = 0; c < tmpPlane[0].length; c++) {
        //Create a curve object from the x & y vectors:
        Curve srcCurve = new Curve();
        for (int r = 0; r < srcPlane.length; r++) {
          srcCurve.addPoint(srcRowCoords[r], tmpPlane[r][c]);
        }
        //Create an interpolator for the source curve
        OneVariableFunction interpolate = getInterpolator(srcCurve, interpolator);

        //Interpolate new Rs
        for (int r = 0; r < retPlane.length; r++) {
          retPlane[r][c] = (byte) (interpolate.value(dstRowCoords[r]));
        }

      }

      return retPlane;
    } else {
      LOGGER.log(Level.SEVERE, "Resize Plane Error! Source Vector dimensions are different sizes.");
      return null;
    }

  }

  /**
   * Given a mapping of one 3D linear matrix & its vectors to a second 3D linear
   * matrix & its new vectors, fit a function to that mapping and then
   * (re)interpolate values for specific spots from the (fitting) function
   * assumed to exist.
   *
   * @param srcVolume a 3-D byte array consisting of the source q values for the
   * mapping.
   * @param srcRowCoords a 1-D double array consisting of source x values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param srcColumnCoords a 1-D double array consisting of source y values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param srcSliceCoords a 1-D double array consisting of source z values for
   * the mapping; Must be in acending (not necessarily increasing) order.
   * @param dstRowCoords a 1-D double array consisting of destination x values
   * to sample the source data
   * @param dstColumnCoords a 1-D double array consisting of destination y
   * values to sample the source data
   * @param dstSliceCoords a 1 Dimensional array consisting of destination z
   * values to sample the source data
   * @param interpolator algorithm to be used for
   * (re)interpolating/(re)sampling the source data
   * @return a 3-D byte array consisting of the q values for the dstCoords
   * values. Null if the dimensions of the source volume don't match
   * srcColumnCoords/srcRowCoords/srcSliceCoords
   *
   */
  public static byte[][][] resizeVolume(byte[][][] srcVolume,
          double[] srcRowCoords, double[] srcColumnCoords, double[] srcSliceCoords,
          double[] dstRowCoords, double[] dstColumnCoords, double[] dstSliceCoords,
          INTERPOLATOR interpolator) {
    if ((srcVolume.length == srcSliceCoords.length)
            && (srcVolume[0].length == srcRowCoords.length)
            && (srcVolume[0][0].length == srcColumnCoords.length)) {

      //Resize vectors in each slice by interpolation IAW the new vectors given. 
      byte[][][] tempPlanarMatVolume = new byte[srcSliceCoords.length][dstRowCoords.length][dstColumnCoords.length];
      for (int z = 0; z < srcSliceCoords.length; z++) {
        byte[][] plane = resizePlane(srcVolume[z], srcRowCoords, srcColumnCoords,
                dstRowCoords, dstColumnCoords, interpolator);
        for (int r = 0; r < plane.length; r++) {
          // The byte volume's first pass reuses the byte plane resize, so each slice is already
          // truncated before the depth pass.
          System.arraycopy(plane[r], 0, tempPlanarMatVolume[z][r], 0, plane[0].length);
        }
      }
      //Resize depth (slice) vectors by interpolation IAW the new vectors given,
      //reading from the slice-resized buffer:
      byte[][][] retVolume = new byte[dstSliceCoords.length][dstRowCoords.length][dstColumnCoords.length];
      // This buffer is reused for every (row, column) pair, as in the float version.
      byte[] srcV = new byte[tempPlanarMatVolume.length];

      for (int r = 0; r < dstRowCoords.length; r++) {
        for (int c = 0; c < dstColumnCoords.length; c++) {
          for (int z = 0; z < srcV.length; z++) {
            srcV[z] = tempPlanarMatVolume[z][r][c];
          }
          byte[] dstV = resizeVector(srcV, srcSliceCoords,
                  dstSliceCoords, interpolator);
          for (int z = 0; z < dstV.length; z++) {
            retVolume[z][r][c] = dstV[z];
          }
        }
      }

      return retVolume;
    } else {
      LOGGER.log(Level.SEVERE, "Resize Volume Error! Source dimensions don't match coordinate vector lengths.");
      return null;
    }
  }

}
