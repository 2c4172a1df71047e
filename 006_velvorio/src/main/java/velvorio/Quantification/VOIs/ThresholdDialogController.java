/*
 * Controller for a JavaFX dialog that is itself a Stage. It keeps the image canvas and the
 * seed-point region given to its constructor, and the FXML loader injects the slider and its label
 * into the annotated fields.
 */
package velvorio.Quantification.VOIs;

import velvorio.ImageCanvasFX;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ThresholdDialogController extends Stage implements Initializable {

    // Class fields
    private ImageCanvasFX mainCanvas            = null;
    private SeedPointROI theROI                 = null;
    
    
    /**
     * Set by the FXML loader from the matching fx:id, and null before loading.
     */
    @FXML
    private Slider fxSlider;
    @FXML
    private Label fxSliderLabel;
        
    public ThresholdDialogController (ImageCanvasFX _canvas, SeedPointROI _roi) {
        mainCanvas      = _canvas;
        theROI       = _roi;
    }
    
    @FXML
    void fxSliderDragged(MouseEvent event) {

    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }
}
