/*
 * Mutable integer 2D point that uses -1 on either axis as an "unset" marker. The no-argument
 * constructor starts in that state, and areValid tests for it. Callers can change a shared
 * instance in place through the setters, or take an independent snapshot with copy first.
 */
package brivaNex.geom;

public class coords2D {
    private int theXCoordinate, theYCoordinate;

    public coords2D() {
        this.theXCoordinate = -1;
        this.theYCoordinate = -1;
    }

    public coords2D(int X, int Y) {
        this.theXCoordinate = X;
        this.theYCoordinate = Y;
    }

    public void setCoords(int X, int Y) {
        this.theXCoordinate = X;
        this.theYCoordinate = Y;
    }

    /**
     * Same as setCoords, but it returns this so the call can be chained or passed straight as an
     * argument.
     */
    public coords2D setCoords2(int X, int Y) {
        this.theXCoordinate = X;
        this.theYCoordinate = Y;
        return this;
    }

    public int getX() {
        return this.theXCoordinate;
    }

    public int getY() {
        return this.theYCoordinate;
    }

    public void setX(int newX) {
        this.theXCoordinate = newX;
    }

    public void setY(int newY) {
        this.theYCoordinate = newY;
    }

    public boolean areValid() {
        return (theYCoordinate != -1 && theXCoordinate != -1);
    }

    /**
     * Compares values, not identity; a null target throws NullPointerException.
     */
    public boolean isEqualTo(coords2D target) {
        return (this.getX() == target.getX() && this.getY() == target.getY());
    }

    public coords2D copy() {
        return new coords2D(this.getX(), this.getY());
    }
}
