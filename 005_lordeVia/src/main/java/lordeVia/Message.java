package lordeVia;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public class Message {

	// Shows an error alert and waits until the user closes it; call on the JavaFX application thread.
	public static void Error(String title, String header, String content) {
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		alert.showAndWait();
	}
}
