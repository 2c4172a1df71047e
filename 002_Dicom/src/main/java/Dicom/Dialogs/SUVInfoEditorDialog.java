/*
 * Shows a dialog for editing SUV-related patient and acquisition values. The layout is loaded from
 * an FXML resource next to this class, and the given data object is handed to that layout's
 * controller as its model. Apply yields the controller's model as the dialog result and Cancel
 * yields null.
 */
package Dicom.Dialogs;

import Dicom.Dialogs.SUVInfoEditor.SUVInfoEditorController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**SUVInfoEditorDialog Presents a Dialog for Editing SUV-Related Information.
 * 
 */
public class SUVInfoEditorDialog extends Dialog<SUVInfoEditorData> {
    
    private final static Logger LOGGER = Logger.getLogger(SUVInfoEditorDialog.class.getName());
    
    public SUVInfoEditorDialog(SUVInfoEditorData _ued){
       
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SUVInfoEditor/SUVInfoEditorDialog.fxml"));
            Parent root = (Parent)loader.load();
            SUVInfoEditorController controller = (SUVInfoEditorController)loader.getController();
            controller.setModel(_ued);
            getDialogPane().setContent(root);
            getDialogPane().getButtonTypes().addAll(ButtonType.APPLY,ButtonType.CANCEL);
            // Apply returns whatever model the controller holds at that moment, so edits made in
            // the form are in the result.
            setResultConverter(dialogButton -> {
                if (dialogButton == ButtonType.APPLY)
                    return controller.getModel();
                return null; 
            });
        } catch (IOException ioe){
            // When the FXML fails to load the error is only logged, and the dialog is left with no
            // content and no buttons.
            LOGGER.log(Level.SEVERE, null, ioe);
        
        }
        
    }
    
}
