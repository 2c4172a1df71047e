/*
 * Builds a dialog whose content comes from an FXML layout and offers a single OK button. The given
 * ROI statistics are handed to that layout's controller. Later statistics go to the same
 * controller through updateStatistics.
 */
package velvorio.Dialogs;

import velvorio.Dialogs.fxml.PercistDlgController;
import velvorio.Quantification.ROIStatistics;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * PercistInfoDlg:
 * a dialog that shows statistics for user selected ROIs
 */
public class PercistInfoDlg extends Dialog<ButtonType>
{
    private static final Logger LOGGER = Logger.getLogger(PercistInfoDlg.class.getName());
    private PercistDlgController controller;

    /**
     * constructs a dialog that contains statistics about ROIs
     * @param statistics the non-null statistics associated with ROIs
     */
    public PercistInfoDlg(ROIStatistics statistics)
    {
        super();
        try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("fxml/PercistDlg.fxml"));
                Parent root = loader.load();
                controller = loader.getController();
                controller.setData(statistics);
                getDialogPane().setContent(root);
                getDialogPane().getButtonTypes().addAll(ButtonType.OK);
                // Whichever button closes the dialog, the converter hides the window itself and
                // returns the pressed button as the result, for example ButtonType.OK.
                setResultConverter(dialogButton -> {
                    root.getScene().getWindow().hide();
                    return dialogButton;
                });
            }
            catch(IOException ioe) {
               // A load failure is only logged. The dialog is still constructed, but without
               // content or buttons.
               LOGGER.log(Level.SEVERE, null, ioe);
            }
    }

    public void updateStatistics(ROIStatistics statistics)
    {
        controller.updateStatistics(statistics);
    }
}
