package brivaNex;

import java.io.DataOutputStream;
import java.io.IOException;

import lordeVia.Swapper;

/**
 * A point or vector in space, written as one normal or vertex of a binary STL
 * facet: three 32-bit floats, little-endian.
 */
class PISpace {

  final float x;
  final float y;
  final float z;

  PISpace(float _x, float _y, float _z) {
    this.x = _x;
    this.y = _y;
    this.z = _z;
  }

  /**
   * DataOutputStream writes big-endian, so each float's bits are byte-swapped first.
   */
  public void writeOut(DataOutputStream dos) throws IOException {
    dos.writeInt(Swapper.Integer(Float.floatToIntBits(x)));
    dos.writeInt(Swapper.Integer(Float.floatToIntBits(y)));
    dos.writeInt(Swapper.Integer(Float.floatToIntBits(z)));
  }
}
