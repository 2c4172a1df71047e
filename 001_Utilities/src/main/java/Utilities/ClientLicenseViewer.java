/*
 * Builds a dialog from fxml/ClientLicenseViewer.fxml, resolved relative to this class's package,
 * and passes the key set to its controller through setData before display. The dialog closes
 * through one Close button and returns that button as its result. An IOException during loading is
 * logged and leaves the pane without content.
 */
package Utilities;

import Utilities.fxml.ClientLicenseViewerController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class ClientLicenseViewer extends Dialog<ButtonType> {
    private static final Logger LOGGER
            = Logger.getLogger(ClientLicenseViewer.class.getName());

    public ClientLicenseViewer( ApplicationKeySetFX _aks ) {
        try {
            FXMLLoader loader
                = new FXMLLoader(getClass().getResource( "fxml/ClientLicenseViewer.fxml" ));

            Parent root = loader.load();
            ClientLicenseViewerController controller = loader.getController();
            controller.setData( _aks );
            getDialogPane().setContent( root );
            getDialogPane().getButtonTypes().addAll( ButtonType.CLOSE );

            this.setResultConverter( (dialogButton) -> dialogButton );
        }
        catch( IOException ioe ) {
            LOGGER.log( Level.SEVERE, null, ioe );
        }
    }
}
