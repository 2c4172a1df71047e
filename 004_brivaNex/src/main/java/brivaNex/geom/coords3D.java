/*
 * Mutable integer 3D point that uses -1 per axis as an "unset" marker, which areValid checks on
 * all three axes. It can be moved in place with adjustCoords, read with an offset through the
 * one-argument getters without changing state, and converted to a JavaFX Point3D.
 */
package brivaNex.geom;

import javafx.geometry.Point3D;

public class coords3D {
    private int theZCoordinate, theYCoordinate, theXCoordinate;

    public coords3D() {
        this.theXCoordinate = -1;
        this.theYCoordinate = -1;
        this.theZCoordinate = -1;
    }

    public coords3D(int X, int Y, int Z) {
        this.theXCoordinate = X;
        this.theYCoordinate = Y;
        this.theZCoordinate = Z;
    }

    public void setCoords(int X, int Y, int Z) {
        this.theXCoordinate = X;
        this.theYCoordinate = Y;
        this.theZCoordinate = Z;
    }

    /**
     * Adds the deltas to the stored values, so (2,3,4) adjusted by (1,-1,0) becomes (3,2,4). If
     * any axis lands on -1, areValid becomes false.
     */
    public void adjustCoords(int X, int Y, int Z) {
        this.theXCoordinate += X;
        this.theYCoordinate += Y;
        this.theZCoordinate += Z;
    }

    public int getX() {
        return this.theXCoordinate;
    }

    public int getY() {
        return this.theYCoordinate;
    }

    public int getZ() {
        return this.theZCoordinate;
    }

    /**
     * Offset read only: with X=5, getX(2) returns 7 and X stays 5.
     */
    public int getX(int deltaX) {
        return this.theXCoordinate + deltaX;
    }

    public int getY(int deltaY) {
        return this.theYCoordinate + deltaY;
    }

    public int getZ(int deltaZ) {
        return this.theZCoordinate + deltaZ;
    }

    public void setX(int newX) {
        this.theXCoordinate = newX;
    }

    public void setY(int newY) {
        this.theYCoordinate = newY;
    }

    public void setZ(int newZ) {
        this.theZCoordinate = newZ;
    }

    public boolean areValid() {
        return (theZCoordinate != -1 && theYCoordinate != -1 && theXCoordinate != -1);
    }

    public Point3D toPoint3D() {
        return new Point3D(this.getX(), this.getY(), this.getZ());
    }
}
