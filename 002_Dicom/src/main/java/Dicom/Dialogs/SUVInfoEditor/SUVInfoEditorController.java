/*
 * A JavaFX controller for a dialog that edits the patient and injection values used for SUV.
 * initialize, which the FXML loader runs after injecting the controls, sets the spinner ranges,
 * the sex choices and the focus listeners. setModel copies a SUVInfoEditorData into the controls,
 * and getModel builds a new one from what they show, so initialize must run before either.
 */
package Dicom.Dialogs.SUVInfoEditor;

import Dicom.Dialogs.SUVInfoEditorData;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.util.converter.LocalDateTimeStringConverter;
import javafx.util.converter.LocalTimeStringConverter;

public class SUVInfoEditorController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Spinner<Double> fxHeightSpinner;

    @FXML
    private Spinner<Double> fxWeightSpinner;

    @FXML
    private ComboBox<String> fxSexCombobox;

    @FXML
    private DatePicker fxAcqDatePicker;

    @FXML
    private TextField fxTimeOfInjection;

    @FXML
    private TextField fxTOIStartDateTime;

    @FXML
    private TextField fxRadiopharmaceutical;

    @FXML
    private TextField fxRadioisotope;

    @FXML
    private TextField fxRadioisotopeHalflife;

    /**
     * Checks the injection time text when focus leaves that field.
     */
    private final Time24HoursValidator time24HoursValidator = new Time24HoursValidator();
    /**
     * Formats and parses injection times as HH:mm:ss, for example 14:05:30, so setModel and
     * getModel read and write the same text form.
     */
    private final LocalTimeStringConverter ltsc = new LocalTimeStringConverter(DateTimeFormatter.ofPattern("HH:mm:ss"), null);
    private final LocalDateTimeStringConverter ldtsc = new LocalDateTimeStringConverter(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss"), null);

    @FXML
    void initialize() {
        assert fxHeightSpinner != null : "fx:id=\"fxHeightSpinner\" was not injected: check your FXML file 'UnitsEditorDialog.fxml'.";
        assert fxWeightSpinner != null : "fx:id=\"fxWeightSpinner\" was not injected: check your FXML file 'UnitsEditorDialog.fxml'.";
        assert fxSexCombobox != null : "fx:id=\"fxSexCombobox\" was not injected: check your FXML file 'UnitsEditorDialog.fxml'.";

        // set up spinners
        SpinnerValueFactory.DoubleSpinnerValueFactory heightFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 3, 0, 0.01);
        // Height runs from 0 to 3 in steps of 0.01 and weight from 0 to 500 in steps of 0.1; both
        // start at 0 until setModel runs.
        fxHeightSpinner.setValueFactory(heightFactory);

        SpinnerValueFactory.DoubleSpinnerValueFactory weightFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 500, 0, 0.1);
        fxWeightSpinner.setValueFactory(weightFactory);

        // need to do this on all spinners in this dialog: commit the typed text when focus is lost
        for (Field field : this.getClass().getDeclaredFields()) {
            try {
                // Reading a private field works here because the reflective call comes from this
                // same class. Controls that were not injected are null and are skipped, as are
                // fields that are not spinners.
                Object obj = field.get(this);
                if (obj != null && obj instanceof Spinner) {
                    ((Spinner) obj).focusedProperty().addListener((observable, oldValue, newValue) -> {
                        // A zero-step increment leaves the number as it is but runs the spinner's
                        // update path, so typed text is not lost when focus moves elsewhere.
                        if (!newValue) {
                            ((Spinner) obj).increment(0);
                        }
                    });
                }
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }
        }

        fxSexCombobox.getItems().addAll("M", "F");

        // set up listeners on focus
        fxTimeOfInjection.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) { // false is for focus leaving the TextField
                // Text that fails the check is cleared, so getModel later parses an empty time
                // rather than a malformed one.
                if (!time24HoursValidator.validate(fxTimeOfInjection.getText()))
                    fxTimeOfInjection.setText("");
            }
        });
    }

    public void setModel(SUVInfoEditorData ued) {
        fxHeightSpinner.getValueFactory().setValue((Double)ued.pHeight);
        fxWeightSpinner.getValueFactory().setValue((Double)ued.pWeight);
        fxSexCombobox.setValue(ued.pSex);
        fxAcqDatePicker.setValue(ued.pAcqDate);
        fxTimeOfInjection.textProperty().set(ltsc.toString(ued.pTOI));
        fxRadiopharmaceutical.textProperty().set(ued.pRadiopharmaceutical);
        fxRadioisotope.textProperty().set(ued.pRadioisotope);
        // String.format uses the default locale, so 109.8 may be shown as "109,8"; getModel turns
        // the comma back into a dot before parsing.
        fxRadioisotopeHalflife.textProperty().set(String.format("%.1f", ued.pRadioisotopeHalflife));
    }

    public SUVInfoEditorData getModel() {
        // Each call returns a new object; the object given to setModel is never changed.
        SUVInfoEditorData ued = new SUVInfoEditorData();

        ued.pHeight = fxHeightSpinner.getValue();
        ued.pWeight = fxWeightSpinner.getValue();
        ued.pSex = fxSexCombobox.getValue();
        ued.pAcqDate = fxAcqDatePicker.getValue();
        // Surrounding spaces are trimmed first, since the HH:mm:ss pattern would not accept them.
        ued.pTOI = ltsc.fromString(fxTimeOfInjection.getText().trim());
        ued.pRadiopharmaceutical = fxRadiopharmaceutical.getText();
        ued.pRadioisotope = fxRadioisotope.getText();
        // Float.parseFloat throws NumberFormatException if this field is empty or holds text that
        // is not a number.
        ued.pRadioisotopeHalflife = Float.parseFloat(fxRadioisotopeHalflife.getText().trim().replace(',', '.'));

        return ued;
    }
}
