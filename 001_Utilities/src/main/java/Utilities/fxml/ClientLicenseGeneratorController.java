/*
 * A JavaFX controller that turns an application key set into a client license file. setData fills
 * in the application name, the version, an expiration of today, and one checked table row per
 * feature string from the key set. On save, the checked rows are packed into a bit mask. That
 * mask, the machine ID and the expiration go to createLicense, and the returned bytes are written
 * as "<appname>.lic" in a directory the user picks. Saving does nothing until setData has supplied
 * a key set.
 */
package Utilities.fxml;

import Utilities.AppFeature;
import Utilities.ApplicationKeySetFX;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.stage.DirectoryChooser;

public class ClientLicenseGeneratorController implements Initializable {

    private final static Logger LOGGER = Logger.getLogger(ClientLicenseGeneratorController.class.getName());
    private ApplicationKeySetFX aks;

    private final ObservableList<AppFeature> availFeatures = FXCollections.observableArrayList();

    @FXML
    private TextField fxAppName;
    @FXML
    private TextField fxAppVersion;
    @FXML
    private TextField fxMachineID;
    @FXML
    private DatePicker fxExpiration;
    @FXML
    private TableView<AppFeature> fxFeatureTable;
    @FXML
    private TableColumn<AppFeature, Boolean> fxFeatureEnabled;
    @FXML
    private TableColumn<AppFeature, String> fxFeatureDescription;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The checkbox column is bound straight to each feature's featureEnabled property, so
        // ticking a cell changes the AppFeature object that the save handler reads later.
        fxFeatureEnabled.setCellValueFactory(f -> f.getValue().featureEnabled);
        fxFeatureEnabled.setCellFactory(tc -> new CheckBoxTableCell());
        fxFeatureEnabled.setEditable(true);

        fxFeatureDescription.setCellValueFactory(f -> f.getValue().featureDesc);

        fxFeatureTable.setItems(availFeatures);

        // The table must be editable as well as the column, or the checkbox cells will not accept
        // clicks.
        fxFeatureTable.setEditable(true);
    }

    public void setData(ApplicationKeySetFX _aks) {
        // hold on to the application we're working with...
        aks = _aks;
        // set the application name caption for the license
        fxAppName.setText(aks.getAppName());
        // set the version numbers for the license
        fxAppVersion.setText(String.format("%s.%s", aks.getMajVer(), aks.getMinVer()));
        fxExpiration.setValue(LocalDate.now());
        loadFeatureSet(aks.getFeatureSet());
    }

    /**
     * Rows are added in array order, and that order fixes which bit each feature takes in the
     * saved mask; each element is cast to String.
     */
    private void loadFeatureSet(Object[] _features) {
        for (Object obj : _features) {
            String desc = (String) obj;
            // put into the list the feature, initially enabled
            availFeatures.add(new AppFeature(true, desc));
        } 
    }

    @FXML
    void fxSaveClientLicense(ActionEvent event) {
        // make sure we have an application
        if (null == aks) {
            // Without a key set there is no application to license and nothing to call
            // createLicense on.
            return;
        }

        // get the machine ID supplied
        String machineID = fxMachineID.getText();

        // get the expiration date
        Calendar expiration = Calendar.getInstance();
        LocalDate ld = fxExpiration.getValue();
        // Calendar months count from zero, so the picker's month is reduced by one. The time of
        // day stays at the moment of the click because Calendar.getInstance starts from the
        // current time.
        expiration.set(ld.getYear(), ld.getMonthValue() - 1, ld.getDayOfMonth());

        // get the selected features for the license
        long increment = 1;
        long theFeatureSet = 0;
        // Row i contributes 2^i when checked: with three rows where the first and third are
        // ticked, the mask is 1 + 4 = 5. A long holds 64 such bits; after that, increment doubles
        // past the sign bit to zero.
        for (AppFeature af : availFeatures) {
            if (af.getFeatureEnabled()) {
                theFeatureSet += increment;
            }
            increment *= 2;
        }

        // get the fully initialized license as a byte array
        byte[] client_license = aks.createLicense(machineID, expiration, theFeatureSet);

        // write the license out to a file
        String clientLicenseFilename = aks.getAppName().concat(".lic");

        DirectoryChooser dc = new DirectoryChooser();
        // A null owner leaves the dialog without a parent window; a cancel returns null, and then
        // no file is written.
        File clientPath = dc.showDialog(null);

        if (null != clientPath) {
            String clientFilename = clientPath.getAbsolutePath().concat(File.separator).concat(clientLicenseFilename);
            // FileOutputStream replaces any existing file of the same name in the chosen
            // directory.
            try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(clientFilename))) {
                dos.write(client_license);
                dos.close();
            } catch (FileNotFoundException ex) {
                // Write failures are only logged, so the user gets no message in the window.
                Logger.getLogger(ClientLicenseGeneratorController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ClientLicenseGeneratorController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
