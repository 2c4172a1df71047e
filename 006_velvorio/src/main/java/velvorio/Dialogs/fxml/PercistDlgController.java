/*
 * Shows a reference region's mean and standard deviation, and two thresholds derived from them,
 * all as text with three decimals. initialize binds the text fields to string properties. setData
 * and updateStatistics rebind those properties to expressions over the statistics' Mean and Stdev,
 * so the fields follow later changes to those values without further calls.
 */
package velvorio.Dialogs.fxml;

import velvorio.Quantification.ROIStatistics;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Controller class for recommended evaluation criteria as specified by the
 * PERCIST reference. Such criteria are shown in the dialog and automatically
 * populated once the user has selected a reference region.
 *
 *
 */
public class PercistDlgController
{

    private ROIStatistics refStatistic = null;
    private final SimpleStringProperty strMean = new SimpleStringProperty("");
    private final SimpleStringProperty strSD = new SimpleStringProperty("");
    private final SimpleStringProperty strPERCISTBaselineThreshold = new SimpleStringProperty("");
    private final SimpleStringProperty strPERCISTFwupThreshold = new SimpleStringProperty("");

    //<editor-fold defaultstate="collapsed" desc="FXML GUI Elements">
    @FXML
    private TextField fxRefMean;

    @FXML
    private TextField fxRefSD;

    @FXML
    private TextField fxPERCISTBaselineThreshold;

    @FXML
    private TextField fxPERCISTFwupThreshold;
    //</editor-fold>

    public void setData (ROIStatistics statistics)
    {
        refStatistic = statistics;
        updateFields();
    }

    public void updateStatistics (ROIStatistics _statistic)
    {
        refStatistic = _statistic;
        updateFields();
    }

    private void updateFields ()
    {
        if (refStatistic != null)
        {
            // Binding again replaces any earlier binding, so switching to another statistics
            // object needs no unbind first.
            strMean.bind((ObservableValue) refStatistic.Mean.asString("%.3f"));
            strSD.bind((ObservableValue) refStatistic.Stdev.asString("%.3f"));

            // baseline: 1.5 x mean + 2 SD, follow-up: mean + 2 SD
            strPERCISTBaselineThreshold.bind((ObservableValue)
                    ((refStatistic.Mean.multiply(1.5))
                            .add(refStatistic.Stdev.multiply(2))).asString("%.3f"));
            // With mean 2.0 and SD 0.5 this reads 3.000, while the baseline above reads 4.000.
            strPERCISTFwupThreshold.bind((ObservableValue)
                    ((refStatistic.Mean).add(
                            refStatistic.Stdev.multiply(2))).asString("%.3f"));
        }
        else
        {
            // Unbinding keeps each property's current text, so a null statistic leaves the last
            // values shown rather than blanking the fields; on the first call from initialize they
            // are still empty.
            strMean.unbind();
            strSD.unbind();
            strPERCISTBaselineThreshold.unbind();
            strPERCISTFwupThreshold.unbind();
        }
    }

    @FXML
    public void initialize ()
    {
        fxRefMean.textProperty().bind(strMean);
        fxRefSD.textProperty().bind(strSD);
        fxPERCISTBaselineThreshold.textProperty().bind(strPERCISTBaselineThreshold);
        fxPERCISTFwupThreshold.textProperty().bind(strPERCISTFwupThreshold);

        updateFields();
    }
}
