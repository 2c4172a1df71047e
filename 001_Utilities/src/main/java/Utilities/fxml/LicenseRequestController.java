/*
 * A JavaFX controller that turns a slash-separated request string into a form for the user to fill
 * in. A button then formats the form as labelled, tab-separated lines, and another copies that
 * text to the system clipboard. setData must run first, or the application fields stay empty.
 */
package Utilities.fxml;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class LicenseRequestController implements Initializable {

    @FXML
    private TextArea fxLicenseText;
    @FXML
    private TextField fxAppName;
    @FXML
    private TextField fxAppVersion;
    @FXML
    private TextField fxMachineID;
    @FXML
    private TextField fxUsername;
    @FXML
    private TextField fxUserOrganization;
    @FXML
    private TextField fxUserEmail;
    @FXML
    private TextField fxUserPhone;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void setData(String request) {
        // The request needs at least four parts, application/major/minor/machine. For example,
        // "Tool/2/1/ABC" shows version 2.1 and machine ID ABC. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and extra parts are ignored.
        String[] tokens = request.split("/");
        fxAppName.setText(tokens[0]);
        fxAppVersion.setText(String.format("%s.%s", tokens[1], tokens[2]));
        fxMachineID.setText(tokens[3]);
        // The user fields are placeholders that the user overwrites before generating.
        fxUsername.setText("<Username>");
        fxUserOrganization.setText("<Organization>");
        fxUserEmail.setText("<Email>");
        fxUserPhone.setText("<Phone>");
        fxLicenseText.setText("");
    }

    @FXML
    void fxGenerateLicenseBtnPressed(ActionEvent event) {
        // Each field becomes one "Label:<tab>value" line, with no trailing newline after the phone
        // line.
        String request = String.format(
                "Application:\t%s\nVersion:\t%s\nMachineID:\t%s\nUser:\t%s\nOrganization:\t%s\nEmail:\t%s\nPhone:\t%s",
                fxAppName.getText(), fxAppVersion.getText(), fxMachineID.getText(),
                fxUsername.getText(), fxUserOrganization.getText(), fxUserEmail.getText(), fxUserPhone.getText());
        fxLicenseText.setText(request);
    }

    @FXML
    void fxJCopyToClipboardBtnPressed(ActionEvent event) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // The copy takes whatever the text area holds at the moment; before generate is pressed,
        // that is the empty string set by setData.
        content.putString(fxLicenseText.getText());
        clipboard.setContent(content);
    }

}
