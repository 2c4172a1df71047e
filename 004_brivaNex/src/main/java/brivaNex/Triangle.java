/*
 * Groups a normal and three vertices and writes them in the fixed order n, p1, p2, p3, which
 * defines the record layout in the stream.
 */
package brivaNex;

import java.io.DataOutputStream;
import java.io.IOException;

class Triangle {

  PISpace n;
  PISpace p1;
  PISpace p2;
  PISpace p3;

  public Triangle(PISpace _n, PISpace _p1, PISpace _p2, PISpace _p3) {
    this.n = _n;
    this.p1 = _p1;
    this.p2 = _p2;
    this.p3 = _p3;
  }

  public void writeOut(DataOutputStream dos) throws IOException {
    n.writeOut(dos);
    p1.writeOut(dos);
    p2.writeOut(dos);
    p3.writeOut(dos);
  }
}
