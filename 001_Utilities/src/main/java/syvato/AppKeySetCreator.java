/*
 * Builds a modal dialog whose body is loaded from an FXML form, and turns the form's fields into a
 * new application key set when the user presses Apply. The result converter runs once the dialog
 * closes. It reads the name, versions and features from the form controller and stores the key set
 * for getCreatedKeySet, while Cancel leaves it untouched.
 */
package syvato;

import Utilities.ApplicationKeySetFX;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import syvato.fxml.AppKeySetCreatorController;

public class AppKeySetCreator extends Dialog<ButtonType> {
    private final static Logger LOGGER = Logger.getLogger(AppKeySetCreator.class.getName());
    
    /**
     * Stays null until Apply is pressed, so callers should check the dialog result before reading
     * it.
     */
    private ApplicationKeySetFX aks = null;
    
    public AppKeySetCreator() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("fxml/AppKeySetCreator.fxml"));
            Parent dlg = loader.load();
            AppKeySetCreatorController controller = loader.getController();
            getDialogPane().setContent(dlg);
            getDialogPane().getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL);
            setResultConverter(dialogButton -> {
            if (dialogButton.equals(ButtonType.APPLY)) {
                String appName = controller.getAppName();
                Integer majVer = controller.getAppMajVer();
                Integer minVer = controller.getAppMinVer();
                Object[] features = controller.getFeatureSet();
                aks = new ApplicationKeySetFX(appName, majVer, minVer, features, null);
            }
            return dialogButton;
            });
        }
        catch (IOException ioe) {
            LOGGER.log(Level.SEVERE,null,ioe);
        }
    }
    
    public ApplicationKeySetFX getCreatedKeySet() { return aks; }
}
