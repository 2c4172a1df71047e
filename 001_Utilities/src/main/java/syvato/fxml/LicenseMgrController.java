/*
 * Drives the main license manager window: a table bound to an observable list of application key
 * sets, plus actions that create, load, save or clear those sets and open dialogs on the selected
 * row. New sets enter the list from the creator dialog or from a .keyset file of serialized
 * objects, both through one method that skips sets already in the list. Actions that work on a
 * selection do nothing when no row is selected. initialize must run before any action so the
 * columns and table are bound to the list.
 */
package syvato.fxml;

import Utilities.ApplicationKeySetFX;
import Utilities.ClientLicenseGenerator;
import Utilities.ClientLicenseViewer;
import Utilities.LicenseMgrAbout;
import Utilities.LicenseRequestDlg;
import Utilities.LicenseSrcDlg;
import Utilities.MachineID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;

import syvato.AppKeySetCreator;

public class LicenseMgrController implements Initializable {
    private final static Logger LOGGER = Logger.getLogger(LicenseMgrController.class.getName());

    /**
     * Shared by the table and every add or clear action, so edits to it show in the table at once.
     */
    private final ObservableList<ApplicationKeySetFX> tableData = FXCollections.observableArrayList();

    @FXML
    private TableView<ApplicationKeySetFX> fxTableView;
    @FXML
    private TableColumn<String, String> fxAppTblCol;
    @FXML
    private TableColumn<String, String> fxMajVerTblCol;
    @FXML
    private TableColumn<String, String> fxMinVerTblCol;
    @FXML
    private TableColumn<String, String> fxPubKeyTblCol;

    @FXML
    void fxClearApp(ActionEvent event) { tableData.clear(); }
    
    @FXML
    void fxAbout(ActionEvent event) {
        LicenseMgrAbout dlg = new LicenseMgrAbout();
        dlg.show();
    }

    @FXML
    void fxClose(ActionEvent event) { System.exit(0); }

    @FXML
    void fxCreateKeySet(ActionEvent event) {
        // Open the AppKeySetCreator dialog
        AppKeySetCreator dlg = new AppKeySetCreator();
        dlg.showAndWait();
        // The dialog's result converter returns the pressed button, so the key set is only read
        // when Apply was used and it has just been built.
        if (dlg.getResult() == ButtonType.APPLY) {
            ApplicationKeySetFX aks = dlg.getCreatedKeySet();
            addApplicationKeySet(aks);
        }
    }

    /**
     * Create a License File for an Application
     * @param event 
     */
    @FXML
    void fxCreateLicense(ActionEvent event) {
        // open Client license dialog
        ApplicationKeySetFX aks = (ApplicationKeySetFX) fxTableView.getSelectionModel().getSelectedItem();
        if (aks != null) {
            ClientLicenseGenerator dlg = new ClientLicenseGenerator(aks);
            dlg.show();
        }        
    }
    
    @FXML
    void fxLoad(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Application Key Set");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Application Key Set", "*.keyset"));
        File selectedFile = fileChooser.showOpenDialog(null);
        
        // A chosen file whose path does not end in .keyset is ignored with no message.
        if ((selectedFile != null) && selectedFile.getAbsolutePath().endsWith(".keyset")) {
            loadApplicationKeySet(selectedFile);
        }
    }

    private void addApplicationKeySet(ApplicationKeySetFX aks) {
        // Duplicates are judged by the key set's equals method, and a set already present is
        // silently dropped.
        if (!tableData.contains(aks)) {
            tableData.add(aks);
        }
    }    
    
    private void loadApplicationKeySet(File file) {
        // Reads only the first object in the file; try-with-resources closes the stream on every
        // path.
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            // The filter admits classes in the Utilities package and the java.base module and
            // rejects all others. A file holding any other class therefore fails with
            // InvalidClassException and lands in the alert below instead of being built.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("Utilities.*;java.base/*;!*"));
            try {
                Object obj = ois.readObject();
                if (obj instanceof ApplicationKeySetFX) {
                    ApplicationKeySetFX aks = (ApplicationKeySetFX) obj;
                    addApplicationKeySet(aks);
                }
                else {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setHeaderText("Invalid KeySet File!");
                    alert.setContentText("Keyset object invalid!");
                    alert.show(); 
                }
            } catch (InvalidClassException | ClassNotFoundException ex) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setHeaderText("Keyset Data Error!");
                alert.setContentText(ex.getMessage());
                alert.show();
            }
        }
        catch (IOException ioe) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("I/O Error!");
            alert.setContentText(ioe.getMessage());
            alert.show();
        }
    }

    
    @FXML
    void fxRequestLicense(ActionEvent event) {
        // Launch the License Request Dialog
        ApplicationKeySetFX aks = (ApplicationKeySetFX) fxTableView.getSelectionModel().getSelectedItem();
        if (aks != null) {
            // Define the parameter string
            String params = String.format("%s/%s/%s/%s", aks.getAppName(),aks.getMajVer(),aks.getMinVer(),
                    MachineID.getMachineID());
            LicenseRequestDlg lrd = new LicenseRequestDlg(params);
            lrd.showAndWait();
        }
    }

    @FXML
    void fxSave(ActionEvent event) {
        ApplicationKeySetFX aks = (ApplicationKeySetFX) fxTableView.getSelectionModel().getSelectedItem();
        if (aks != null) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Application Key Set");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Application Key Set", "*.keyset"));
            File fileToSave = fileChooser.showSaveDialog(null);
            if (fileToSave != null) {
                // Ensure that the suffix is .keyset
                String filename = fileToSave.getAbsolutePath();
                // Example: choosing "/home/u/keys" writes "/home/u/keys.keyset". A name already
                // ending in .keyset is kept as is, and an existing file is overwritten.
                if (!filename.endsWith(".keyset")) filename = filename.concat(".keyset");
                try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename))) {
                    oos.writeObject(aks);
                    oos.close();
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(LicenseMgrController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(LicenseMgrController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Show the source data associated with a given keyset
     * @param event
     */
    @FXML
    void fxShowSource(ActionEvent event) {
        ApplicationKeySetFX aks = (ApplicationKeySetFX) fxTableView.getSelectionModel().getSelectedItem();
        if (aks != null) {
            LicenseSrcDlg srcDlg = new LicenseSrcDlg(aks.getSourceData());
            srcDlg.show();
        }
    }

    @FXML
    void fxTestLicense(ActionEvent event) {
        // launch the License Verification dialog
        ApplicationKeySetFX aks = (ApplicationKeySetFX) fxTableView.getSelectionModel().getSelectedItem();
        if (aks != null) {
            ClientLicenseViewer dlg = new ClientLicenseViewer(aks);
            dlg.show();
        }
        
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Initialize the ApplicationKeySet TableField
        fxAppTblCol.setMinWidth(100);
        // PropertyValueFactory finds the named property on each row's key set by reflection, so
        // each string must match a property of ApplicationKeySetFX. A name that matches nothing
        // leaves the column empty.
        fxAppTblCol.setCellValueFactory(
        new PropertyValueFactory<>("AppName"));
        
        fxMajVerTblCol.setMinWidth(100);
        fxMajVerTblCol.setCellValueFactory(
        new PropertyValueFactory<>("MajVer"));
        
        fxMinVerTblCol.setMinWidth(100);
        fxMinVerTblCol.setCellValueFactory(
        new PropertyValueFactory<>("MinVer"));

        fxPubKeyTblCol.setMinWidth(100);
        fxPubKeyTblCol.setCellValueFactory(
        new PropertyValueFactory<>("PubKey"));
        
        // Binding the list here is what makes later add, load and clear actions visible in the
        // table.
        fxTableView.setItems(tableData);
    }
    
}
