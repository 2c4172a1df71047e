package brivaNex.geom;

/**
 * coords4D Holds coordinates in X,Y,Z, and position in time axis for 4D images
 * (bad choice of name, should be "positions4D")
 *
 */
public class coords4D {

    private int    _time   = -1;
    private coords3D _coords = null;

    /**
     * Time -1 and an all -1 position mark an unset position.
     */
    public coords4D() {
        _time   = -1;
        _coords = new coords3D();
    }

    /**
     * Keeps the given coords3D object itself, so later changes to it show through getCoords.
     */
    public coords4D(int time, coords3D coords) {
        _time   = time;
        _coords = coords;
    }

    public coords4D(int time, int x, int y, int z) {
        _time   = time;
        _coords = new coords3D(x, y, z);
    }

    public coords3D getCoords() {
        return _coords;
    }

    public int getTime() {
        return _time;
    }

}
