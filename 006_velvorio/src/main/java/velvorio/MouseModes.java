/*
 * Declares the four mouse modes as an enum nested in an interface.
 */
package velvorio;

interface MouseModes {
    public enum MOUSE_MODE {
        REPORTER, SCROLLER, TRACKER, WINLEV;
    }
}
