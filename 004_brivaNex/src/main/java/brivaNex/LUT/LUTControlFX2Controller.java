package brivaNex.LUT;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

/**
 * FXML Controller class for LUTControlFX.fxml
 *
 */
public class LUTControlFX2Controller extends BorderPane {

	private static final Logger LOGGER = Logger.getLogger(LUTControlFX2Controller.class.getName());

	/**
	 * canvasLUT that is displayed by this Control.
	 */
	private final LUTCanvasFX lutCanvas;

	@FXML
	private Label fxUnits;
	/**
	 * String characterizing the units that the LUT is scaled to represent.
	 * The units label is bound to this value.
	 */
	private SimpleStringProperty units = new SimpleStringProperty("-");

	private SimpleStringProperty fmtStr = new SimpleStringProperty("%.0f");

	@FXML
	private Label fxCeiling;
	@FXML
	private Label fxFloor;

	@FXML
	private Pane fxLUTPane;

	public LUTControlFX2Controller() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("LUTControlFX.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			// If the FXML cannot be loaded the control has no children to work with, so the
			// failure is rethrown unchecked.
			throw new RuntimeException(exception);
		}

		lutCanvas = new LUTCanvasFX();
		fxLUTPane.getChildren().add(lutCanvas);
		lutCanvas.widthProperty().bind(fxLUTPane.widthProperty());
		lutCanvas.heightProperty().bind(fxLUTPane.heightProperty());
		// The label bindings hold the properties of the LUT in use when they were made, so they
		// are rebuilt whenever the canvas switches to another LUTObject.
		lutCanvas.canvasLUT.addListener((ObservableValue<? extends LUTObject> observable, LUTObject oldValue, LUTObject newValue) -> {
			updateTextPropertyBindings();
		});
		
		// This listener is added before the bind below so that any text change caused by the bind
		// already selects a format and builds the label bindings.
		fxUnits.textProperty().addListener((observable, oldValue, newValue) -> {
			// asString reads the format once, so a new format only takes effect through the
			// rebinding that follows.
			fmtStr.set(getFmtStr(newValue));
			updateTextPropertyBindings();
		});
		
		fxUnits.textProperty().bind(units);
	}

	/**
	 * Shown value = trueFloor + (trueCeiling - trueFloor) * canvas property. For example, with
	 * floor 0, ceiling 100 and a ceiling property of 0.75, the label reads 75 under %.0f. Binding
	 * again replaces the earlier binding.
	 */
	private void updateTextPropertyBindings() {
		fxCeiling.textProperty().bind(getLUTCanvas().getCanvasLUT().getTrueCeiling().subtract(getLUTCanvas().getCanvasLUT().getTrueFloor()).multiply(getLUTCanvas().getLUTCeilingProperty()).add(getLUTCanvas().getCanvasLUT().getTrueFloor()).asString(fmtStr.get()));
		fxFloor.textProperty().bind(getLUTCanvas().getCanvasLUT().getTrueCeiling().subtract(getLUTCanvas().getCanvasLUT().getTrueFloor()).multiply(getLUTCanvas().getLUTFloorProperty()).add(getLUTCanvas().getCanvasLUT().getTrueFloor()).asString(fmtStr.get()));

	}

	/**
	 * Method to get the LUTCanvas displayed by this control
	 *
	 * @return the LUTCanvas
	 *
	 */
	public LUTCanvasFX getLUTCanvas() {
		return lutCanvas;
	}

	/**
	 * Sets the LUT gradient representation for PET/CT overlays.
	 */
	public void setLUT4PETCT() {
		lutCanvas.setCanvasLUT4PETCT(LUTManagerFX.getDefaultPET4CT());

	}

	/**
	 * Sets the LUT gradient to the default LUT, No inversion, reflection,
	 * transparent background or step function
	 */
	public void setLUTDefault() {
		LUTObject newLUT = LUTManagerFX.getDefaultLut();
		lutCanvas.setInverted(false);
		lutCanvas.setTransparentBkgrnd(false);
		lutCanvas.setReflected(false);
		lutCanvas.setStepFunction(false);
		lutCanvas.setCanvasLUT(newLUT);

	}

	/**
	 * Sets the string characterizing the units that the LUT is scaled to
	 * represent.
	 *
	 * @param _units the string characterizing the units that the LUT is scaled
	 * to represent
	 */
	public void setUnits(String _units) {
		// Through the binding on fxUnits, this also changes the number format of the floor and
		// ceiling labels.
		units.set(_units);
		LOGGER.log(Level.INFO, String.format("setUnit(%s)", _units));

	}

	/**
	 * Returns the string characterizing the units that the LUT is scaled to
	 * represent.
	 *
	 * @return the string characterizing the units that the LUT is scaled to
	 * represent
	 */
	public String getUnits() {
		return units.get();
	}

	public SimpleStringProperty unitsProperty() {
		return units;
	}

	/**
	 * Matching is case-insensitive and units must not be null. HU, BQML, SUM and UNITS print as
	 * integers. R, LBM, BW and BSA1-4 print with two decimals. Anything else, K and V0 included,
	 * prints in scientific notation, e.g. 0.00123 prints as 1.230e-03.
	 */
	private String getFmtStr(String units) {
		String result = "%.0f";
		switch (units.toUpperCase()) {
			case "HU":
			case "BQML":
			case "SUM":
			case "UNITS":
				break;
			case "R":
			case "LBM":
			case "BW":
			case "BSA1":
			case "BSA2":
			case "BSA3":
			case "BSA4":
				result = "%.2f";
				break;
			case "K":
			case "V0":
			default:
				result = "%1.3e";
				break;
		}

		return result;
	}

	@FXML
	public void ResetLUT(ActionEvent event) {
		lutCanvas.reset();
		LOGGER.log(Level.INFO, "ResetLUT");
	}

	@FXML
	public void ZoomLUT(ActionEvent event) {
		lutCanvas.zoom();
		LOGGER.log(Level.INFO, "ZoomLUT");
	}

}
