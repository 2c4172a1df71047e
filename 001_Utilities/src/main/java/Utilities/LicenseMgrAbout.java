/*
 * Shows a resizable about dialog whose content is loaded from fxml/LicenseMgrAbout.fxml, found
 * relative to this class; no data is passed to any controller. It offers one Close button and
 * returns the button pressed. An IOException during loading is logged and leaves the dialog empty.
 */
package Utilities;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class LicenseMgrAbout extends Dialog<ButtonType> {
    private static final Logger LOGGER
            = Logger.getLogger(LicenseMgrAbout.class.getName());

    public LicenseMgrAbout() {
        super();

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("fxml/LicenseMgrAbout.fxml"));

            Parent root = (Parent) loader.load();
            this.resizableProperty().set( true );
            this.getDialogPane().setContent(root);
            this.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

            this.setResultConverter( (dialogButton) -> dialogButton );
        }
        catch( IOException ioe ) {
            LOGGER.log( Level.SEVERE, null, ioe );
        }
    }
}
