/*
 * Rectangle defined by two integer corners. The getters return new coords2D objects, so changing
 * them does not move the rectangle.
 */
package brivaNex.geom;

public class extents2D {
    private int x0, y0, x1, y1;

    public extents2D(int X0, int Y0, int X1, int Y1) {
        this.x0 = X0;
        this.y0 = Y0;
        this.x1 = X1;
        this.y1 = Y1;
    }

    public coords2D getUpperLeft() {
        return new coords2D(this.x0,this.y0);
    }

    public coords2D getLowerRight() {
        return new coords2D(this.x1,this.y1);
    }

    public void setUpperLeft(coords2D coords) {
        this.x0 = coords.getX();
        this.y0 = coords.getY();
    }
    public void setUpperLeft(int x, int y) {
        this.x0 = x;
        this.y0 = y;
    }

    public void setLowerRight(coords2D coords) {
        this.x1 = coords.getX();
        this.y1 = coords.getY();
    }
    public void setLowerRight(int x, int y) {
        this.x1 = x;
        this.y1 = y;
    }

    /**
     * The size excludes x1: x0=2 and x1=5 give 3. Reversed corners give a negative width, which
     * areValid reports as false.
     */
    public int getWidth() {
        return this.x1-this.x0;
    }

    public int getHeight() {
        return this.y1-this.y0;
    }



    /**
     * Equal corners give a zero-size rectangle, which still counts as valid.
     */
    public boolean areValid() {
        return (x0 <= x1 && y0 <= y1);
    }
}
