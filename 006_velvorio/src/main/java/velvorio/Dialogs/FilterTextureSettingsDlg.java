/*
 * Shows the texture filter parameters from an FXML layout and seeds the controller with the given
 * settings. On APPLY, the dialog result is whatever the controller's getResults returns.
 */
package velvorio.Dialogs;

import velvorio.Dialogs.fxml.FilterTextureParamsDlgController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class FilterTextureSettingsDlg extends Dialog<FilterTextureSettingsData> {
	private static final Logger LOGGER = Logger.getLogger(FilterTextureSettingsDlg.class.getName());
	
	public FilterTextureSettingsDlg(FilterTextureSettingsData data) {
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("fxml/FilterTextureParamsDlg.fxml"));
			// The FXML must declare a FilterTextureParamsDlgController as its controller, or the
			// cast on the next line throws ClassCastException.
			Parent root = (Parent) loader.load();
			FilterTextureParamsDlgController controller = (FilterTextureParamsDlgController) loader.getController();

			controller.setData(data);

			getDialogPane().setContent(root);
			getDialogPane().getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL);

			setResultConverter(dialogButton -> {
			    if (dialogButton.equals(ButtonType.APPLY)) {
			        return controller.getResults();
			    } else {
			    	// CANCEL yields null, so showAndWait returns an empty Optional.
			    	return null;
			    }
			});
		} catch (IOException ioe) {
			LOGGER.log(Level.SEVERE, null, ioe);
		}
    }
}
