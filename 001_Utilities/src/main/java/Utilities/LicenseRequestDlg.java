/*
 * Displays a license request string in a dialog built from fxml/LicenseRequest.fxml and gives the
 * text to the loaded controller through setData. It offers a single OK button, which becomes the
 * result when pressed. License.requestLicense opens it with the encoded request. An IOException
 * during loading is logged and the pane stays empty.
 */
package Utilities;

import Utilities.fxml.LicenseRequestController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class LicenseRequestDlg extends Dialog<ButtonType> {
    private static final Logger LOGGER = Logger.getLogger(LicenseRequestDlg.class.getName());

    public LicenseRequestDlg(String request) {
        try {
            FXMLLoader loader
                    = new FXMLLoader(getClass().getResource( "fxml/LicenseRequest.fxml" ));

            Parent root = loader.load();
            LicenseRequestController controller = loader.getController();
            controller.setData( request );
            this.getDialogPane().setContent(root);
            this.getDialogPane().getButtonTypes().addAll(ButtonType.OK);

            this.setResultConverter((dialogButton) -> dialogButton);
        }
        catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }
    }
}
