/*
 * A JavaFX controller that lets the user pick a .lic file and shows a readable report of its
 * contents. setData supplies the key set. The load handler opens a file chooser and passes the
 * chosen file to loadLicenseFile. That method builds a License from the key set's name and
 * version, loads the file with the key set's public key, and lists the license's validity,
 * application, version, expiration and each feature's state in the text area. A chosen file is
 * ignored when no key set has been supplied.
 */
package Utilities.fxml;

import Utilities.ApplicationKeySetFX;
import Utilities.License;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

public class ClientLicenseViewerController implements Initializable {

    private ApplicationKeySetFX aks = null;

    @FXML
    private TextField fxLicenseFilename;
    @FXML
    private TextArea fxLicenseText;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Placeholder text stays until a license has been loaded.
        fxLicenseFilename.setText("<license filename>");
        fxLicenseText.setText("<license contents>");
    }

    @FXML
    void fxLoadLicense(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();

        //Set title and extension filter
        fileChooser.setTitle("Load Client License");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("License File", "*.lic"));

        //Show open file dialog
        File selectedFile = fileChooser.showOpenDialog(null);

        // A cancelled dialog returns null and leaves the current report unchanged.
        if (selectedFile != null) {
            loadLicenseFile(selectedFile);
        }
    }

    public void setData(ApplicationKeySetFX _aks) {
        aks = _aks;
    }
    
    private void loadLicenseFile(File fileToLoad) {
        if (null != aks) {
            fxLicenseFilename.setText(fileToLoad.getName());

            // The name is uppercased and the version strings are parsed as integers; a non-numeric
            // version throws NumberFormatException before any file is read.
            final String APPNAME = aks.getAppName().toUpperCase();
            final Integer APPMAJVER = Integer.parseInt(aks.getMajVer());
            final Integer APPMINVER = Integer.parseInt(aks.getMinVer());

            StringBuilder sb = new StringBuilder();

            // create a client license object
            License license = new License(APPNAME, APPMAJVER, APPMINVER);
            // load the file into a more usable form
            boolean licStatus = license.loadLicense(fileToLoad, aks.PubKey.get());
            // did the file load OK?
            if (licStatus) {
                // get the validity of the file
                boolean status = license.isValid();
                sb.append(String.format("License : %s\n", (status ? "is valid!" : "is invalid!")));

                sb.append(String.format("App Name : %s\n", license.getApplication()));
                sb.append(String.format("App Version : %d.%d\n", license.getMajorVersion(), license.getMinorVersion()));
                // show license expiration
                SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");
                // The pattern spells out the weekday and month names, then the year and a 12-hour
                // time with AM or PM.
                sb.append(String.format("License Exp : %s\n", format.format(license.getExpiration().getTime())));
                // show what was registered
                long licFeatures = license.getFeatures();
                long curFeature = 1;
                // Feature i in the key set is tested against bit 2^i, the same order the generator
                // uses. With a mask of 5, the first and third features show as enabled and the
                // second as not enabled.
                for (Object o : aks.getFeatureSet()) {
                    String feature = (String) o;
                    boolean enabled = (curFeature & licFeatures) == curFeature;
                    // Features of an invalid license are reported in the past tense ("was").
                    sb.append(String.format(" Feature: %s %s %s\n", feature, (status ? "is" : "was"), (enabled ? "enabled" : "not enabled")));
                    curFeature *= 2;
                }
            } else {
                // file wasn't loaded...
                sb.append("Invalid license file!");
            }

            fxLicenseText.setText(sb.toString());
        }
    }

}
