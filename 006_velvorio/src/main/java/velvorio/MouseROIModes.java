/*
 * Declares the four ROI mouse modes, NONE included, as a nested enum.
 */
package velvorio;

interface MouseROIModes {
    public enum MOUSE_ROI_MODE {
        NONE, DROP, RESIZE, MENU;
    }
}
