/*
 * Holds a JavaFX Font together with the Color to draw it in; both are fixed by the constructor.
 */
package velvorio;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class FontData {
    private final Font aFont;
    private final Color aColor;
   
    public FontData(Font oFont, Color oColor) {
        aFont = oFont;
        aColor = oColor;
    }
    
    public Font getFont() { return aFont; }
    public Color getColor() { return aColor; }
}
