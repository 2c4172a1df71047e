/*
 * Backs a dialog that shows source text: the caller hands the text in through setData once the
 * FXML fields are injected, and the copy button puts whatever the text area holds onto the system
 * clipboard as a plain string.
 */
package brivaNex;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class LicenseSrcDlgController implements Initializable
{

    @FXML private TextArea fxSourceText;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {

    }

    public void setData(String sourceData) {
        fxSourceText.setText(sourceData);
    }

    //region . . . Control Panel Events

    @FXML
    void fxCopyToClipboard(ActionEvent event) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(fxSourceText.getText());
        clipboard.setContent(content);
    }
    //endregion
}
