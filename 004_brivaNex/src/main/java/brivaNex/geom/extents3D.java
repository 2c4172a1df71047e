/*
 * Axis-aligned integer box between two corner points, which are handed out as new coords3D
 * objects. Its sizes count both corners as inside, unlike extents2D.
 */
package brivaNex.geom;

public class extents3D {
    private int x0, y0, z0, x1, y1, z1;

    public extents3D(int X0, int Y0, int Z0, int X1, int Y1, int Z1) {
        this.x0 = X0;
        this.y0 = Y0;
        this.z0 = Z0;
        this.x1 = X1;
        this.y1 = Y1;
        this.z1 = Z1;
    }

    public coords3D getUpperLeft() {
        return new coords3D(this.x0,this.y0,this.z0);
    }

    public coords3D getLowerRight() {
        return new coords3D(this.x1,this.y1,this.z1);
    }

    public void setUpperLeft(coords3D coords) {
        this.x0 = coords.getX();
        this.y0 = coords.getY();
        this.z0 = coords.getZ();
    }
    /**
     * The int overloads take arguments in z, y, x order, the reverse of the constructor and
     * coords3D, so callers must pass z first.
     */
    public void setUpperLeft(int z, int y, int x) {
        this.x0 = x;
        this.y0 = y;
        this.z0 = z;
    }

    public void setLowerRight(coords3D coords) {
        this.x1 = coords.getX();
        this.y1 = coords.getY();
        this.z1 = coords.getZ();
    }
    public void setLowerRight(int z, int y, int x) {
        this.x1 = x;
        this.y1 = y;
        this.z1 = z;
    }

    public boolean areValid() {
        return (x0 <= x1 && y0 <= y1 && z0 <= z1);
    }

    /**
     * Inclusive size: z0=3 and z1=3 give a depth of 1, and z0=0 and z1=9 give 10.
     */
    public int getDepth() {
        return 1 + this.z1-this.z0;
    }

    public int getHeight() {
        return 1 + this.y1-this.y0;
    }

    public int getWidth() {
        return 1 + this.x1-this.x0;
    }

}
