/*
 * Builds a resizable about dialog from an FXML layout. It passes the version details, licence
 * expiration text and feature list to the layout's controller, then shows the content with a
 * single OK button.
 */
package velvorio.Dialogs;

import velvorio.Dialogs.fxml.AboutAppDlgController;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class AboutDlg extends Dialog<ButtonType> {
	private static final Logger LOGGER = Logger.getLogger(AboutDlg.class.getName());
	
	public AboutDlg(VersionInfoClass _versionInfo, String _licExpiration, List<String> _featureData) {
		try {
			// The path is resolved relative to this class's package, so the layout is looked up in
			// the fxml folder beside it.
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("fxml/AboutAppDlg.fxml"));
			Parent root = loader.load();
			AboutAppDlgController controller = loader.getController();
			
			controller.setData(_versionInfo, _licExpiration, _featureData );
			
			getDialogPane().setContent(root);
			getDialogPane().getButtonTypes().addAll(ButtonType.OK);

			setResizable(true);
			setResultConverter(dialogButton -> {
				return dialogButton;
			});
		} catch (IOException ioe) {
			LOGGER.log(Level.SEVERE, null, ioe);
		}
	}
}
