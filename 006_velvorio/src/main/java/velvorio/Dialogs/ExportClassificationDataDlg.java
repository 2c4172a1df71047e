/*
 * Shows the classification export settings from an FXML layout, preloading the controller with the
 * given data and returning the controller's results when APPLY is pressed.
 */
package velvorio.Dialogs;

import velvorio.Dialogs.fxml.MachineLearningDlgController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class ExportClassificationDataDlg extends Dialog<ClassificationData> {
	private static final Logger LOGGER = Logger.getLogger(ExportClassificationDataDlg.class.getName());
	
	public ExportClassificationDataDlg(ClassificationData data) {
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("fxml/MachineLearningDlg.fxml"));
			Parent root = loader.load();
			MachineLearningDlgController controller = loader.getController();

			controller.setData(data);

			getDialogPane().setContent(root);
			getDialogPane().getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL);

			// Any other button, including CANCEL, yields null, which showAndWait reports as an
			// empty Optional.
			setResultConverter(dialogButton -> {
			    if (dialogButton.equals(ButtonType.APPLY)) {
			        return controller.getResults();
			    }
			    return null;
			});
		} catch (IOException ioe) {
			// On a load failure the error is logged and the dialog is left without content or
			// buttons.
			LOGGER.log(Level.SEVERE, null, ioe);
		}
    }
}
