/*
 * Lets the user pick a start and a stop time point from two combo boxes and returns their indices
 * as a pair. The change handlers keep stop at or after start by moving the other box. The restore
 * labels reselect the defaults stored by setData. initialize, run by FXMLLoader, creates the
 * backing lists, so setData works only after the FXML has loaded.
 */
package velvorio.Dialogs.fxml;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.util.Pair;

/**
 * FXML Controller class
 */
public class SummationDialogController
{

    /**
     * Default indices from setData, reused by the restore actions.
     */
    private int start_value = 0;
    private int stop_value = 0;

    private ObservableList<String> startValues;
    private ObservableList<String> stopValues;

    //<editor-fold defaultstate="collapsed" desc="FXML GUI Elements">
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private ComboBox<String> fxStartTimeCB;

    @FXML
    private Label fxRestoreStart;

    @FXML
    private ComboBox<String> fxStopTimeCB;

    @FXML
    private Label fxRestoreStop;
    //</editor-fold>

    @FXML
    void fxRestoreStartAction (MouseEvent event)
    {
        fxStartTimeCB.getSelectionModel().select(start_value);
    }

    @FXML
    void fxRestoreStopAction (MouseEvent event)
    {
        fxStopTimeCB.getSelectionModel().select(stop_value);
    }

    @FXML
    void fxStartTimeChanged (ActionEvent event)
    {
        int _start = fxStartTimeCB.getSelectionModel().getSelectedIndex();
        int _stop = fxStopTimeCB.getSelectionModel().getSelectedIndex();
        // Picking start index 4 while stop sits at 2 moves stop to 4; if that selection fires the
        // stop handler, it finds equal indices and changes nothing.
        if (_stop < _start)
        {
            // keep stop from preceding start
            fxStopTimeCB.getSelectionModel().select(_start);
        }
    }

    @FXML
    void fxStopTimeChanged (ActionEvent event)
    {
        int _stop = fxStopTimeCB.getSelectionModel().getSelectedIndex();
        int _start = fxStartTimeCB.getSelectionModel().getSelectedIndex();
        if (_stop < _start)
        {
            // keep start from following stop
            fxStartTimeCB.getSelectionModel().select(_stop);
        }
    }

    public void setData (List<String> timePoints, int defStart, int defStop)
    {
        // The boxes receive copies of timePoints' elements, so changing that list later does not
        // change the boxes.
        startValues.clear();
        startValues.addAll(timePoints);

        stopValues.clear();
        stopValues.addAll(timePoints);

        fxStartTimeCB.getItems().clear();
        fxStartTimeCB.getItems().addAll(startValues);

        fxStopTimeCB.getItems().clear();
        fxStopTimeCB.getItems().addAll(stopValues);

        start_value = defStart;
        fxStartTimeCB.getSelectionModel().select(start_value);
        stop_value = defStop;
        fxStopTimeCB.getSelectionModel().select(stop_value);
    }

    /**
     * Returns zero-based indices into timePoints, not the labels; getSelectedIndex gives -1 for a
     * box with no selection.
     */
    public Pair<Integer, Integer> getResults ()
    {
        int _start = fxStartTimeCB.getSelectionModel().getSelectedIndex();
        int _stop = fxStopTimeCB.getSelectionModel().getSelectedIndex();
        return new Pair<>(_start, _stop);
    }

    @FXML
    void initialize ()
    {
        assert fxStartTimeCB != null : "fx:id=\"fxStartTimeCB\" was not injected: check your FXML file 'SummationDialog.fxml'.";
        assert fxRestoreStart != null : "fx:id=\"fxRestoreStart\" was not injected: check your FXML file 'SummationDialog.fxml'.";
        assert fxStopTimeCB != null : "fx:id=\"fxStopTimeCB\" was not injected: check your FXML file 'SummationDialog.fxml'.";
        assert fxRestoreStop != null : "fx:id=\"fxRestoreStop\" was not injected: check your FXML file 'SummationDialog.fxml'.";

        // initialize the array lists
        startValues = FXCollections.observableArrayList();
        stopValues = FXCollections.observableArrayList();
    }
}
