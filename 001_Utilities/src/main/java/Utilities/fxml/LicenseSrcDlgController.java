/*
 * A JavaFX controller that shows text passed in through setData in a text area. A button puts the
 * area's current contents on the system clipboard as a plain string.
 */
package Utilities.fxml;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class LicenseSrcDlgController implements Initializable {

    @FXML
    private TextArea fxSourceText;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }    
    
    public void setData(String sourceData) {
        fxSourceText.setText(sourceData);
    }

    @FXML
    void fxCopyToClipboard(ActionEvent event) {
        // Setting new content replaces whatever the system clipboard held before.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(fxSourceText.getText());
        clipboard.setContent(content);
    }

}
