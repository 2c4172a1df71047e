package velvorio.Dialogs.fxml;

import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

public class TermsOfUseController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Label fxCopyright;

    @FXML
    private TextArea fxTerms;

    @FXML
    void initialize() {
        // These asserts fire only when the JVM runs with assertions enabled; otherwise a missing
        // fx:id surfaces as a NullPointerException at the setText calls below.
        assert fxCopyright != null : "fx:id=\"fxCopyright\" was not injected: check your FXML file 'TermsOfUse.fxml'.";
        assert fxTerms != null : "fx:id=\"fxTerms\" was not injected: check your FXML file 'TermsOfUse.fxml'.";
        
        StringBuilder content = new StringBuilder();
        // The year is read from the system clock each time the dialog loads, so the notice follows
        // the machine's current date.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        content.append(String.format("© %d Acme Research Institute", year));
        fxCopyright.setText(content.toString());
        
        content = new StringBuilder();        
        // Paragraphs are separated by blank lines ("\n\n"), and the last one has no trailing
        // break.
        content.append("Imager-4D is provided for research purposes only\n\n");
        content.append("The software is provided AS IS without any express or implied warranty. Acme Research Institute makes no warranty or representation about the suitability of the software for any purpose.\n\n");
        content.append("Acme Research Institute shall not be liable for any direct, indirect, special or consequential damages resulting from the loss of use, or data, or projects arising out of or in conjunction with the use or performance of this software.\n\n");
        content.append("Acme Research Institute cannot guarantee that the documentation associated with the software will be correct and represent the current version.\n\n");
        content.append("Acme Research Institute cannot give support for this software.\n\n");
        content.append("It is expected that academic usage of this software will be acknowledged in publications. Questions with respect to support, installation, other types of usage and other aspects related to the software should be directed to the authors at 'research-lab@mail.example'.");
        
        fxTerms.setText(content.toString());
    }
}
