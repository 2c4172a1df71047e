/*
 * Backs the key set form: it limits both version spinners to 0–99 and keeps the feature names in
 * an observable list shown by the list view. Its two handlers let the user add or remove entries,
 * and the getters let the dialog read the entered values after it closes.
 */
package syvato.fxml;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

public class AppKeySetCreatorController implements Initializable {

    @FXML
    private TextField fxAppName;
    @FXML
    private Spinner<Integer> fxAppMajVer;
    @FXML
    private Spinner<Integer> fxAppMinVer;
    @FXML
    private ListView<String> fxFeatureSet;
    
    /**
     * Only the add and remove handlers change this list, and adding checks for an existing entry
     * first. The list view displays this list directly, so each change shows at once.
     */
    private final ObservableList<String> obsFeatureSet = FXCollections.observableArrayList();
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        fxFeatureSet.setItems(obsFeatureSet);
        // Natural range for Version numbers
        fxAppMajVer.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0,99,0));
        fxAppMinVer.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0,99,0));
    }    

    public String getAppName() { return fxAppName.getText(); }
    public Integer getAppMajVer() { return fxAppMajVer.getValue(); }
    public Integer getAppMinVer() { return fxAppMinVer.getValue(); }
    public Object[] getFeatureSet() { return obsFeatureSet.toArray(); }
    
    @FXML
    void fxAddFeature(ActionEvent event) {
        TextInputDialog td = new TextInputDialog("Feature to Add");
        td.setHeaderText("Add Feature");
        // Cancel gives no result, and then nothing is added.
        String feature = td.showAndWait().orElse(null);
        if (feature == null) return;
        // Purge Invalid decorator chars
        feature = feature.replaceAll("[-+.^:;,]", "");
        // Replace spaces with underscores
        feature = feature.replaceAll(" ", "_");
        if (feature != null) {
            // Duplicates are found by exact, case-sensitive match on the cleaned name, so "Beta"
            // and "beta" both go in.
            if (!obsFeatureSet.contains(feature)) obsFeatureSet.add(feature);
            else {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setHeaderText("Duplicate Feature!");
                alert.setContentText(String.format("Requested feature (%s) already exists in feature set!",
                        feature));
                alert.show();
            }
        }
    }

    @FXML
    void fxRemoveFeature(ActionEvent event) {
        String itemToRemove = (String) fxFeatureSet.getSelectionModel().getSelectedItem();
        // Nothing happens when no row is selected.
        if (itemToRemove != null) obsFeatureSet.remove(itemToRemove);
    }
    
}
