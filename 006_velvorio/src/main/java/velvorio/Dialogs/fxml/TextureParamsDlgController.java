/*
 * Carries texture settings between a TextureData object and the dialog's controls. setData has to
 * run after FXML injection, and it copies the domain, gray-level count, bin width and flags into
 * radio buttons, check boxes and a spinner. getResults reads those same controls back into a new
 * TextureData. Level radio buttons are matched through their userData, which must hold an integer
 * string. The domain is matched by identity with the global button, so any other selection means
 * local.
 */
package velvorio.Dialogs.fxml;

import velvorio.Dialogs.TextureData;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

public class TextureParamsDlgController {
    @FXML
    private Label fxTextureDlgHeader;

    @FXML
    private RadioButton fxGLCMSourceGlobal;
    @FXML
    private ToggleGroup  fxGLCMDomainGroup;
    @FXML
    private RadioButton fxGLCMSourceLocal;

    @FXML
    private CheckBox fxGLCMUseVarGrayBinSize;
    @FXML
    private Spinner<Double> fxGrayLevelWidth;
    
    @FXML
    private ToggleGroup fxGLCMLevels;
    
    @FXML
    private CheckBox fxForceSymmetry;
    @FXML
    private CheckBox fxQuantNormalization;

    public void setData (String header, TextureData sopd) {
        // A header of "Reference" is shown as "(Reference Imageset)".
        fxTextureDlgHeader.setText(String.format("(%s Imageset)", header));
       
        // Select domain
        if (sopd.getDomain().equals(TextureData.Domain.Global))
            fxGLCMDomainGroup.selectToggle(fxGLCMSourceGlobal);
        else
            fxGLCMDomainGroup.selectToggle(fxGLCMSourceLocal);
        
        fxGLCMUseVarGrayBinSize.selectedProperty().set(sopd.getUseVariableGrayLevelBinSize());
        
        // Select levels
        fxGLCMLevels.getToggles().stream()
                .filter(rb-> Integer.parseInt(rb.getUserData().toString()) == sopd.getLevelsOfGray())
                .forEachOrdered(rb -> rb.setSelected(true));
        
        // Double value factory: range 0.1 to 256, default 0.5, step 0.05
        fxGrayLevelWidth.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, 256, 0.5, 0.05));
        
        // Only widths in (0, 256] are copied; for example 0 or 300 leaves the spinner at its
        // default 0.5.
        if ((sopd.getGrayLevelWidth() <= 256) && sopd.getGrayLevelWidth() > 0.0)
            fxGrayLevelWidth.getValueFactory().setValue((double) sopd.getGrayLevelWidth());
                
        fxForceSymmetry.selectedProperty().set(sopd.forceSymmetry());
        fxQuantNormalization.selectedProperty().set(sopd.quantizationNormalization());
    }

    // Build the texture settings from the current state of the dialog controls

    public TextureData getResults () {
        TextureData.Domain _domain;
        Toggle selected = fxGLCMDomainGroup.getSelectedToggle();
        // This relies on a domain toggle being selected, which setData guarantees.
        if (selected.equals(this.fxGLCMSourceGlobal))
            _domain = TextureData.Domain.Global;
        else
            _domain = TextureData.Domain.Local;
        
        // Get levels of grey
        Toggle rb = fxGLCMLevels.getSelectedToggle();
        // This requires a selected level toggle whose userData parses as a short, for example "16"
        // giving 16.
        short levelOfGrey = Short.parseShort(rb.getUserData().toString());
        
        boolean useVariableGrayLevelBinSize = fxGLCMUseVarGrayBinSize.selectedProperty().get();
        boolean forceSymmetry = fxForceSymmetry.selectedProperty().get();
        // The Double spinner value is narrowed to float.
        float grayLevelWidth = fxGrayLevelWidth.getValue().floatValue();
        boolean quantNormal = fxQuantNormalization.selectedProperty().get();
        
        
        // The arguments run domain, levels, width, variable-bin flag, symmetry, normalization,
        // which is not the order they were read above.
        return new TextureData(_domain, levelOfGrey, grayLevelWidth, useVariableGrayLevelBinSize, forceSymmetry, quantNormal);
    }

}
