/*
 * Shows a dialog whose content is loaded from fxml/ClientLicenseGenerator.fxml, found relative to
 * this class, and whose controller receives the application key set through setData. A single
 * Close button ends the dialog, and the button pressed is the result. If loading fails, the error
 * is logged and the dialog stays empty.
 */
package Utilities;

import Utilities.fxml.ClientLicenseGeneratorController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class ClientLicenseGenerator extends Dialog<ButtonType> {
    private static final Logger LOGGER
            = Logger.getLogger(ClientLicenseGenerator.class.getName());

    public ClientLicenseGenerator(ApplicationKeySetFX _aks) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("fxml/ClientLicenseGenerator.fxml"));

            Parent root = loader.load();
            ClientLicenseGeneratorController controller
                    = (ClientLicenseGeneratorController)loader.getController();
            controller.setData( _aks );
            this.getDialogPane().setContent(root);
            this.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

            this.setResultConverter((dialogButton) -> dialogButton);
        }
        catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }
    }
}
