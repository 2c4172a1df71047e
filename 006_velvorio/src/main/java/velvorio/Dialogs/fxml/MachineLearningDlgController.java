package velvorio.Dialogs.fxml;

import velvorio.Dialogs.ClassificationData;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;

/**
 * Controller for setting machine learning preferences from the GUI input.
 *
 */
public class MachineLearningDlgController
{

    // holds the data results gathered by the GUI
    private ClassificationData _data;

    //<editor-fold defaultstate="collapsed" desc="FXML GUI Elements">
    @FXML
    private RadioButton
            fxMLExportFormatPrimary;

    /**
     * The export target radios are read back by checking fxMLExportFormatPrimary, not through this
     * group.
     */
    @FXML
    private ToggleGroup
            Group;

    @FXML
    private RadioButton
            fxMLExportFormatSecondary;

    @FXML
    private TextField
            fxSelectedDestFolder;

    @FXML
    private Label
            fxImageUnits;

    @FXML
    private TextField
            fxThreshold;

    @FXML
    private CheckBox
            fxExportPrimary,
            fxExportSecondary,
            fxExportTertiary;

    @FXML
    private RadioButton
            fxExportDicom,
            fxExportNifti;

    @FXML
    private ToggleGroup
            tgExportFormat;

    //</editor-fold>
    /**
     * Update the GUI elements with the base class values
     *
     * @param data classification data for machine learning
     */
    public void setData (ClassificationData data)
    {
        // The same ClassificationData object is kept and changed in place by getData. setData must
        // run before getResults or fxSelectDestFolder, because both dereference _data.
        _data = data;
        // establish export format
        switch (data.getExportFormat())
        {
            // Formats other than these two leave the radio buttons as the FXML set them.
            case DICOM:
                fxExportDicom.selectedProperty().set(true);
                break;

            case NIFTI:
                fxExportNifti.selectedProperty().set(true);
                break;

            default:
                break;
        }
        // establish export target
        switch (data.getExportTarget())
        {
            case PRIMARY:
                fxMLExportFormatPrimary.selectedProperty().set(true);
                break;

            case SECONDARY:
                fxMLExportFormatSecondary.selectedProperty().set(true);
                break;

            default:
                break;
        }
        // establish the destination folder
        fxSelectedDestFolder.setText(_data.getExportRoot());

        // establish the threshold
        fxThreshold.setText(_data.getThreshold().toString());

        // establish export checkbox
        if (_data.getExportPrimary())
        {
            fxExportPrimary.setSelected(true);
            if (_data.getPrimaryUnits() != null)
            {
                // Primary units go in a separate label, while secondary and tertiary units are
                // written into their checkbox text.
                fxImageUnits.textProperty().set(_data.getPrimaryUnits());
            }
        }
        else
        {
            fxExportPrimary.setSelected(false);
            // A disabled export box stays unchecked, so getData always records that export as
            // false.
            fxExportPrimary.setDisable(true);
        }
        if (_data.getExportSecondary())
        {
            fxExportSecondary.setSelected(true);
            if (_data.getSecondaryUnits() != null)
            {
                fxExportSecondary.setText(String.format("Secondary (%s)", _data.getSecondaryUnits()));
            }
        }
        else
        {
            fxExportSecondary.setSelected(false);
            fxExportSecondary.setDisable(true);
        }
        if (_data.getExportTertiary())
        {
            fxExportTertiary.setSelected(true);
            if (_data.getTertiaryUnits() != null)
            {
                fxExportTertiary.setText(String.format("Tertiary (%s)", _data.getTertiaryUnits()));
            }
        }
        else
        {
            fxExportTertiary.setSelected(false);
            fxExportTertiary.setDisable(true);
        }
    }

    /**
     * Updates the local reference to the data, for threshold this can throw an
     * exception
     *
     * @return updated reference to the classification data
     * @throws NumberFormatException
     */
    private ClassificationData getData () throws NumberFormatException
    {
        // Any selection other than DICOM, including none, is stored as NIFTI. Likewise, anything
        // other than Primary is stored as SECONDARY.
        _data.setExportFormat(fxExportDicom.isSelected() ? ClassificationData.EXPORT_FORMAT.DICOM : ClassificationData.EXPORT_FORMAT.NIFTI);
        _data.setExportTarget(fxMLExportFormatPrimary.isSelected() ? ClassificationData.EXPORT_TARGET.PRIMARY : ClassificationData.EXPORT_TARGET.SECONDARY);
        // Format and target are already written to _data when this parse runs. If it throws, _data
        // keeps the new format and target but the old threshold and export flags.
        Number thresh = Double.parseDouble(fxThreshold.getText());
        _data.setThreshold(thresh);
        _data.setExportPrimary(fxExportPrimary.isSelected());
        _data.setExportSecondary(fxExportSecondary.isSelected());
        _data.setExportTertiary(fxExportTertiary.isSelected());
        return _data;
    }

    /**
     * Pops a Directory Chooser to get the destination directory
     *
     * @param event event from the dialog
     */
    @FXML
    void fxSelectDestFolder (ActionEvent event)
    {
        // The chooser starts in the working directory unless an export root was stored earlier.
        File dst = new File(System.getProperty("user.dir"));
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Select Destination Folder");

        // recall past destination
        if (_data.getExportRoot() != null)
        {
            dst = new File(_data.getExportRoot());
        }
        dirChooser.setInitialDirectory(dst);
        // With a null owner the chooser is not tied to this dialog's window.
        dst = dirChooser.showDialog(null);
        if (dst != null)
        {
            _data.setExportRoot(dst.getAbsolutePath());
            fxSelectedDestFolder.setText(_data.getExportRoot());
        }
        else
        {
            // Cancelling keeps the stored export root and shows it again. getData never
            // reads this field, so the earlier root is still used.
            fxSelectedDestFolder.setText(_data.getExportRoot());
        }
    }

    /**
     * Public method to get the updated class preferences
     *
     * @return ClassificationData
     */
    public ClassificationData getResults ()
    {
        // This throws NumberFormatException when the threshold text is not a number.
        return getData();
    }
}
