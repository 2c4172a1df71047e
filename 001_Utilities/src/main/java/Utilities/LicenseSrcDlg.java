/*
 * Presents a block of source text in a dialog loaded from fxml/LicenseSrcDlg.fxml, found relative
 * to this class, and hands the text to its controller through setData. A Close button ends the
 * dialog and is returned as the result. If the FXML cannot be loaded, the exception is logged and
 * the dialog has no content.
 */
package Utilities;

import Utilities.fxml.LicenseSrcDlgController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class LicenseSrcDlg extends Dialog<ButtonType> {
    private static final Logger LOGGER = Logger.getLogger(LicenseSrcDlg.class.getName());

    public LicenseSrcDlg(String sourceText) {
        try {
            FXMLLoader loader
                    = new FXMLLoader( getClass().getResource("fxml/LicenseSrcDlg.fxml"));

            Parent root = loader.load();
            LicenseSrcDlgController controller = loader.getController();
            controller.setData( sourceText );
            this.getDialogPane().setContent(root );
            this.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

            this.setResultConverter((dialogButton) -> dialogButton);
        }
        catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }
    }
}
