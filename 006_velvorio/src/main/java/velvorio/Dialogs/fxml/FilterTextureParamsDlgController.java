/*
 * Moves texture filter settings between a settings object and the dialog's toggles and check box.
 * setData picks, in each toggle group, the toggle whose user data matches the setting. getResults
 * reads the selected toggles back into a new settings object. Each toggle's user data must
 * therefore hold the text form of the value it stands for.
 */
package velvorio.Dialogs.fxml;

import velvorio.Dialogs.FilterTextureSettingsData;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * Controller for texture filter parameters
 *
 */
public class FilterTextureParamsDlgController
{

    //<editor-fold defaultstate="collapsed" desc="FXML GUI Elements">
    @FXML
    private RadioButton fxGLCMSourceGlobal;

    @FXML
    private ToggleGroup fxGLCMDomainGroup;

    @FXML
    private ToggleGroup fxTextureFilterShape;

    @FXML
    private RadioButton fxGLCMSourceLocal;

    @FXML
    private CheckBox fxQuantizationNormalization;

    @FXML
    private ToggleGroup fxKernelSize;

    @FXML
    private ToggleGroup fxGLCMLevels;

    //</editor-fold>
    /**
     * Restores the interface values 
     * @param sopd 
     */
    public void setData (FilterTextureSettingsData sopd)
    {
        // kernel size
        System.out.println(String.format("KernelSize = %d", sopd.getKernelSize()));
        // Each kernel-size toggle's user data must parse as an int, or NumberFormatException is
        // thrown; with kernel size 5 the toggle whose user data is "5" is selected, and if none
        // matches the group keeps its current selection.
        fxKernelSize.getToggles().stream()
                .filter((rb) -> (Integer.parseInt(rb.getUserData().toString()) == sopd.getKernelSize()))
                .forEachOrdered((rb) ->
                {
                    rb.setSelected(true);
                });
        // filter shape
        fxTextureFilterShape.getToggles().stream()
                .filter((fs) -> (fs.getUserData().toString().equalsIgnoreCase(sopd.getFilterShape().toString())))
                .forEachOrdered((fs) ->
                {
                    // Matching here ignores case, but getResults uses FSHAPE.valueOf, which does
                    // not, so the user data must spell the enum constant exactly for the choice to
                    // read back.
                    fs.setSelected(true);
                });
        // domain
        switch (sopd.getDomain())
        {
            case Global:
                fxGLCMDomainGroup.selectToggle(fxGLCMSourceGlobal);
                break;
            case Local:
                fxGLCMDomainGroup.selectToggle(fxGLCMSourceLocal);
                break;
            // A domain other than Global or Local leaves the domain group as it was.
            default:
                break;
        }

        // levels
        fxGLCMLevels.getToggles().stream()
                .filter((rb) ->
                        (Integer.parseInt(rb.getUserData().toString()) == sopd.getLevelsOfGray()))
                .forEachOrdered((rb) ->
                {
                    rb.setSelected(true);
                });

        // normalization
        fxQuantizationNormalization.setSelected(sopd.getNormalIndices());

    }

    /**
     * Returns a new FilterTextureSettingsData object with the updated
     * preferences.
     *
     * @return FilterTextureSettingsData object updated.
     */
    public FilterTextureSettingsData getResults ()
    {
        // kernel size
        Toggle ks = fxKernelSize.getSelectedToggle();
        // Every group needs a selection: getSelectedToggle returns null when none is chosen, and
        // reading its user data then throws NullPointerException.
        int kernel_size = Integer.parseInt(ks.getUserData().toString());
        // filter shape
        Toggle fs = fxTextureFilterShape.getSelectedToggle();
        FilterTextureSettingsData.FSHAPE fShape = FilterTextureSettingsData.FSHAPE.valueOf(fs.getUserData().toString());
        // domain
        Toggle selected = fxGLCMDomainGroup.getSelectedToggle();
        FilterTextureSettingsData.Domain domain;
        // Any domain toggle other than the global button maps to Local.
        if (selected.equals(fxGLCMSourceGlobal))
        {
            domain = FilterTextureSettingsData.Domain.Global;
        }
        else
        {
            domain = FilterTextureSettingsData.Domain.Local;
        }
        // levels
        Toggle greys = fxGLCMLevels.getSelectedToggle();
        // Levels must fit a short, -32768 to 32767; larger user data throws NumberFormatException.
        short levelOfGrey = Short.parseShort(greys.getUserData().toString());
        // normalization
        boolean normalQuant = fxQuantizationNormalization.isSelected();
        // output
        return new FilterTextureSettingsData(
            kernel_size, fShape, domain,
            levelOfGrey, normalQuant);
    }
}
