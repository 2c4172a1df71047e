/*
 * A JavaFX window that loads its layout from an FXML resource, acts as its own controller and
 * shows per-ROI statistics as a table and, for dynamic series, as a line chart over time. Callers
 * register, modify or remove ROI objects. Registering copies each ROI's statistics rows into the
 * shared tableData list behind the table and adds that ROI's chart series. The statistic picked in
 * the choice box decides which series each ROI supplies and names the Y axis. Results go to the
 * clipboard as tab-separated text, or to a file as a text report or, when the graph tab exists, as
 * an image of the chart.
 */
package velvorio.Quantification;

import Dicom.DicomSeries;

import velvorio.Dialogs.TextureData;
import velvorio.ImageCanvasFX;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import lordeVia.StringUtilities;

public class ROISamplePanelController extends Stage implements Initializable {

    /**
     * Rows behind the table, the text export and the chart updates; register methods skip rows
     * already present, so each ROIStatistics object appears at most once.
     */
    private final ObservableList<ROIStatistics> tableData = FXCollections.observableArrayList();
    /**
     * Column order shared by the table and getTableDataAsString, which keeps exported header cells
     * aligned with row cells.
     */
    private final ObservableList<TableColumn> tableColumns = FXCollections.observableArrayList();
    /**
     * Left null until the constructor sets it; initialize unboxes it, so it must be assigned
     * before the FXML load runs initialize.
     */
    private Boolean isDynamic = null;
    private DicomSeries primaryDS = null;
    private DicomSeries anatomyDS = null;
    private ImageCanvasFX mainCanvas = null;

    @FXML
    private ChoiceBox<String> fxStatistics;
    @FXML
    private Tab fxTableTab;
    @FXML
    private TableView<ROIStatistics> roiTableView;
    @FXML
    private Tab fxTreeTableTab;
    @FXML
    private Tab fxGraphTab;
    @FXML
    private LineChart<Number, Number> roiScatterChart;
    @FXML
    private AnchorPane fxResultsAnchorPane;

    @FXML
    private TabPane fxResultsTabPane;
    @FXML
    private CheckBox fxAlwaysOnTopCB;
    @FXML
    private Button fxCopyTextBtn;
    @FXML
    private Button fxSaveResultsBtn;
    @FXML
    private Button closeResultsPanelBtn;

    private final String delimiter = "\t";
    private final String newLine = System.lineSeparator();

    /**
     * Fields are assigned before the FXML load because load calls initialize, which reads
     * primaryDS and isDynamic; a null _primary fails at the isDynamic call.
     */
    public ROISamplePanelController(ImageCanvasFX _mainCanvas,
            DicomSeries _primary,
            DicomSeries _anatomy) throws IOException {
        mainCanvas = _mainCanvas;
        primaryDS = _primary;
        anatomyDS = _anatomy;

        isDynamic = (primaryDS.isDynamic());

        setTitle("Results Viewer");
        // The resource path is resolved relative to this class's package.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("fxml/ROISamplePanel.fxml"));
        fxmlLoader.setController(this);
        setScene(new Scene(fxmlLoader.load()));
        getScene().getWindow().sizeToScene();
    }

    /**
     * Runs inside fxmlLoader.load(), so the injected controls exist here but nothing has been
     * registered yet.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Drops any columns declared in the FXML so that only the columns built below appear.
        roiTableView.getColumns().clear();
        roiTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each statistic name becomes a choice-box entry, a column header and, lowercased, a
        // property name on ROIStatistics.
        String[] availableStats = ROIStatistics.getAvailableStatistics(primaryDS);

        fxStatistics.setItems(FXCollections.observableArrayList(availableStats));
        // Selecting the first entry gives fxStatistics.getValue() a statistic for later series
        // lookups and axis labels, provided the list is not empty.
        fxStatistics.getSelectionModel().selectFirst();
        // Changing the statistic rebuilds every registered ROI's chart series and relabels the Y
        // axis through updateUnits.
        fxStatistics.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends String> observable,
                        String oldValue, String newValue) -> {
                    updateUnits(newValue);
                });

        // Shared factories: every call builds a new cell, so all statistic columns and the time
        // column use the same formatting.
        Callback<TableColumn<String, Double>, TableCell<String, Double>> doubleCellFactory
                = (TableColumn<String, Double> column) -> new DoubleFormatCell(3);

        Callback<TableColumn<String, Integer>, TableCell<String, Integer>> timeCellFactory
                = (TableColumn<String, Integer> column) -> new TimeFormatCell();

        // Add General Information Columns .
        TableColumn<String, String> nameColumn = new TableColumn<>("Name");
        nameColumn.setMinWidth(100);
        // PropertyValueFactory finds the value by reflection on ROIStatistics, from a property or
        // getter matching "Name".
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("Name"));
        nameColumn.setStyle("-fx-alignment: CENTER");
        tableColumns.add(nameColumn);

        TableColumn<String, String> modalityColumn = new TableColumn<>("Modality");
        modalityColumn.setMinWidth(100);
        modalityColumn.setCellValueFactory(new PropertyValueFactory<>("Modality"));
        modalityColumn.setStyle("-fx-alignment: CENTER");
        tableColumns.add(modalityColumn);

        TableColumn<String, String> tissueColumn = new TableColumn<>("Tissue");
        tissueColumn.setMinWidth(100);
        tissueColumn.setCellValueFactory(new PropertyValueFactory<>("Tissue"));
        tissueColumn.setStyle("-fx-alignment: CENTER");
        tableColumns.add(tissueColumn);

        // If time series data present, add a time column.
        if (isDynamic) {
            TableColumn<String, Integer> timeColumn = new TableColumn<>("Time");
            timeColumn.setMinWidth(100);
            timeColumn.setCellValueFactory(
                    new PropertyValueFactory<>("SecsSinceStart"));
            timeColumn.setCellFactory(timeCellFactory);
            timeColumn.setStyle("-fx-alignment: CENTER");
            tableColumns.add(timeColumn);
        }

        // Statisitcs columns.
        fxStatistics.getItems().stream().map((stat) -> {
            TableColumn<String, Double> aColumn = new TableColumn<>(stat);
            aColumn.setMinWidth(100);
            aColumn.setCellValueFactory(new PropertyValueFactory<>(stat.toLowerCase()));
            if (!"COUNT".equalsIgnoreCase(stat)) {
                aColumn.setCellFactory(doubleCellFactory);
            }
            return aColumn;
        }).map((aColumn) -> {
            aColumn.setStyle("-fx-alignment: CENTER-RIGHT");
            return aColumn;
        }).forEachOrdered((aColumn) -> {
            tableColumns.add(aColumn);
        });

        // Columns are added in the order general, time if dynamic, then statistics, which is also
        // the export order.
        tableColumns.forEach((aColumn) -> {
            roiTableView.getColumns().add(aColumn);
        });

        // A double click on a selected row makes the main canvas triangulate to that row's ROI;
        // single clicks only change the selection.
        roiTableView.setOnMouseClicked((MouseEvent event) -> {
            ROIStatistics selected = roiTableView.getSelectionModel().getSelectedItem();
            if (event.getClickCount() == 2 && selected != null) {
                mainCanvas.triangulateToROI(selected.getParent());
            }
        });

        roiTableView.setItems(tableData);

        // For a static series the graph tab is removed, and fxSaveResultsAction checks for that
        // tab to decide whether image formats are offered; the first label has no units until a
        // series is added.
        if (isDynamic) {
            roiScatterChart.getXAxis().setLabel("Seconds post TOI/Start");
            roiScatterChart.getYAxis().setLabel(fxStatistics.getValue());
        } else {
            fxResultsTabPane.getTabs().remove(fxGraphTab);
        }
    }

    @FXML
    void fxAlwaysOnTop(ActionEvent event) {
        // Follows the checkbox state each time it is toggled.
        this.setAlwaysOnTop(fxAlwaysOnTopCB.isSelected());
    }

    @FXML
    void fxCopyText(ActionEvent event) {
        // With an empty table the clipboard is left unchanged.
        if (roiTableView.getItems().size() > 0) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(getTableDataAsString());
            clipboard.setContent(content);
        }
    }

    @FXML
    void fxSaveResultsAction(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save As...");

        // A static series has no graph tab and so no chart to picture; only TXT is offered then.
        List<String> formats = fxResultsTabPane.getTabs().contains(fxGraphTab)
                ? getImageFileFormats() : new ArrayList<>();
        // Both branches yield a fresh modifiable list, so TXT can always be appended as the last
        // choice.
        formats.add("TXT");

        formats.stream().forEach((format) -> {
            // Each format becomes a filter whose description is its upper-case name, e.g. "png"
            // gives description "PNG" with pattern "*.png".
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    format.toUpperCase(), "*." + format.toLowerCase()));
        });

        //Show save file dialog
        File fileToSaveTo = fileChooser.showSaveDialog(fxResultsAnchorPane.getScene().getWindow());

        if (fileToSaveTo != null) {
            // The filter description is used as the format name: "TXT" writes the text report and
            // any other name goes to ImageIO; no texture data is passed, so the report has no
            // texture section.
            String extension = fileChooser.getSelectedExtensionFilter().getDescription();
            exportResultsAsTable(extension, fileToSaveTo, null, null);
        }
    }

    @FXML
    void closeResultsPanel(ActionEvent event) {
        // Hiding keeps the Stage and its registered rows, so the window can be shown again with
        // its data.
        fxResultsAnchorPane.getScene().getWindow().hide();
    }

    public List<String> getImageFileFormats() {
        List<String> validFormats = new ArrayList<>();
        // Writer suffixes come from the installed ImageIO writers and are passed through
        // StringUtilities.unique before being listed.
        String[] imageIOFormats = StringUtilities.unique(ImageIO.getWriterFileSuffixes());

        validFormats.addAll(Arrays.asList(imageIOFormats));
        return validFormats;
    }

    /**
     * Builds a text report: patient and series header lines, optional texture sections, then the
     * table text; an empty table gives an empty string.
     */
    public String reportResults(TextureData primaryTD, TextureData secondaryTD) {
        StringBuilder sb = new StringBuilder();

        if (!tableData.isEmpty()) {

            // Header details come from the first row's ROI and its primary series, not from the
            // primaryDS field.
            DicomSeries source = tableData.get(0).getParent().getPrimaryDS();
            sb.append(String.format("Name:%s%s%s", delimiter, source.PatientName(), newLine));
            sb.append(String.format("MRN:\t%s\n", source.PatientMRN()));
            sb.append(String.format("Study:\t%s\n", source.StudyDescription()));
            sb.append(String.format("Series:\t%s\n", source.SeriesDescription()));
            sb.append(String.format("Image Units:\t%s\n", source.imageUnitsProperty().getValue()));

            if (primaryTD != null) {
                sb.append("Texture Parameters (Primary):\n");
                sb.append(String.format("\tDomain:\t%s\n", primaryTD.getDomain().toString()));
                // The variable-bin flag picks which value is reported: the bin width with three
                // decimals, or the whole count of gray levels.
                if (primaryTD.getUseVariableGrayLevelBinSize()) {
                    sb.append(String.format("\tGray Level Step:\t%.3f\n",
                            primaryTD.getGrayLevelWidth()));
                } else {
                    sb.append(String.format("\tGray Levels:\t%d\n",
                            primaryTD.getLevelsOfGray()));
                }

                sb.append(String.format("\tForce Symmetry:\t%b\n", primaryTD.forceSymmetry()));
                sb.append(newLine);
            }

            if (secondaryTD != null) {
                sb.append("Texture Parameters (Secondary):\n");
                sb.append(String.format("\tDomain:\t%s\n", secondaryTD.getDomain().toString()));
                if (secondaryTD.getUseVariableGrayLevelBinSize()) {
                    sb.append(String.format("\tGray Level Step:\t%.3f\n",
                            secondaryTD.getGrayLevelWidth()));
                } else {
                    sb.append(String.format("\tGray Levels:\t%d\n",
                        secondaryTD.getLevelsOfGray()));
                }

                sb.append(String.format("\tForce Symmetry:\t%b\n", secondaryTD.forceSymmetry()));
                sb.append(newLine);
            }

            // Actual data:
            sb.append(getTableDataAsString());
        }

        return sb.toString();
    }

    /**
     * Joins column headers with tabs, then writes one line per row with each column's cell value
     * in column order, so a row might read "Liver", tab, "CT", tab and so on.
     */
    private String getTableDataAsString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < tableColumns.size(); i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(tableColumns.get(i).getText());
        }
        sb.append(System.lineSeparator());

        // The map step appends one row's cells as a side effect; the stream is sequential, so each
        // row's line separator follows its own cells.
        tableData.stream().map((roiStat) -> {
            for (int c = 0; c < tableColumns.size(); c++) {
                if (c > 0) {
                    sb.append(delimiter);
                }
                ObservableValue cobs = tableColumns.get(c).getCellObservableValue(roiStat);
                sb.append(cobs.getValue().toString());
            }
            return roiStat;
        }).forEachOrdered((item) -> {
            sb.append(System.lineSeparator());
        });
        return sb.toString();
    }

    /**
     * Returns true only after a successful write; an empty table writes nothing and returns false,
     * and an IOException is logged and gives false.
     */
    public boolean exportResultsAsTable(String format, File destination, TextureData primaryTD, TextureData secondaryTD) {
        boolean status = false;

        if (!tableData.isEmpty()) {
            if (format.equalsIgnoreCase("TXT")) {
                String report = reportResults(primaryTD, secondaryTD);
                // try-with-resources closes the writer even when the write fails.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(destination))) {
                    writer.write(report);
                    status = true;
                } catch (IOException ex) {
                    Logger.getLogger(ROISamplePanelController.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else { // render as figure.
                // The white fill fills the snapshot background that the transparent chart area
                // would otherwise leave empty.
                SnapshotParameters sp = new SnapshotParameters();
                sp.setFill(Color.WHITE); // sets background.
                // The target size is the chart's current layout size, truncated to whole pixels.
                int w = (int) roiScatterChart.getWidth();
                int h = (int) roiScatterChart.getHeight();
                WritableImage wi = new WritableImage(w, h);
                wi = roiScatterChart.snapshot(sp, wi);
                try {
                    // The size is read again from the returned snapshot, and the copy loops use
                    // those dimensions.
                    w = (int) wi.getWidth();
                    h = (int) wi.getHeight();
                    // TYPE_INT_RGB keeps no alpha, so each ARGB pixel copied below keeps only its
                    // colour channels.
                    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    for (int r = 0; r < h; r++) {
                        for (int c = 0; c < w; c++) {
                            bi.setRGB(c, r, wi.getPixelReader().getArgb(c, r));
                        }
                    }
                    // ImageIO.write returns false when no writer matches the format, and that
                    // becomes the result.
                    status = ImageIO.write(bi, format, destination);
                } catch (IOException ioe) {
                    Logger.getLogger(ROISamplePanelController.class.getName()).log(Level.SEVERE, null, ioe);
                }
            }
        }
        return status;
    }

    /**
     * Rebuilds each row's ROI series; the label takes the units of the last row's ROI, and an
     * empty table leaves the units blank, e.g. "MEAN-".
     */
    private void updateUnits(String newValue) {
        String base_units = "";
        for (ROIStatistics roiStats: tableData){
            ROIObject roi = roiStats.getParent();
            modifySeries(roi);
            base_units = roi.measurement_units.get();
        }

        roiScatterChart.getYAxis().setLabel(String.format("%s-%s", newValue, base_units));
    }

    /**
     * Checks each series on the chart against the ROI's series for the current statistic by
     * comparing hashCode values; an empty chart gives false.
     */
    private boolean seriesExists(ROIObject roi) {
        boolean exists = false;
        for (XYChart.Series<Number, Number> series : roiScatterChart.getData()) {
            XYChart.Series<Number, Number> aSeries = roi.getSeries(
                    fxStatistics.getValue(), false);
            exists = exists || series.hashCode() == aSeries.hashCode();
        }

        return exists;
    }

    /**
     * Adds the ROI's series once, colours it, then sets the Y axis label from the statistic and
     * the ROI's units.
     */
    private void addSeries(ROIObject roi) {
        if (!seriesExists(roi)) {
            XYChart.Series<Number, Number> roiSeries = roi.getSeries(
                    fxStatistics.getValue(), false);
            roiScatterChart.getData().add(roiSeries);
            setSeriesColors(roi, roiSeries);
            roiScatterChart.getYAxis().setLabel(
                    String.format("%s-%s", fxStatistics.getValue(),
                    roi.measurement_units.get()));
        }
    }

    /**
     * Styles the nodes found by the style class "series" plus the series' index in the chart data;
     * colour parts from 0 to 1 are scaled to 255 and truncated, e.g. red 1.0, green 0.5, blue 0
     * gives "255, 127, 0".
     */
    private void setSeriesColors(ROIObject roi, XYChart.Series roiSeries) {
        // Stroke the series line in the ROI's colour.
        if (roi != null) {
            Node roiNode = roiSeries.getNode();
            // A series has no node until the chart has created one for it, and in that case no
            // style is applied.
            if (roiNode != null) {
                int index = roiScatterChart.getData().indexOf(roiSeries);
                Set<Node> nodes
                        = roiScatterChart.lookupAll(".series" + index);
                String colorString = String.format("%d, %d, %d",
                        (int) (roi.color.getRed() * 255),
                        (int) (roi.color.getGreen() * 255),
                        (int) (roi.color.getBlue() * 255));

                String fxStyle = String.format("-fx-stroke: rgb(%s, 1.0);",
                        colorString);
                nodes.stream().forEach(node -> {
                    node.setStyle(fxStyle);
                });
            }
        }
    }

    /**
     * Only the series for the currently selected statistic is removed.
     */
    private void removeSeries(ROIObject roi) {
        if (seriesExists(roi)) {
            roiScatterChart.getData().remove(roi.getSeries(fxStatistics.getValue(), false));
        }

    }

    /**
     * Swaps the series in place at the same index, so the index used for the style lookup is
     * unchanged; it does nothing when the ROI has no series on the chart.
     */
    private void modifySeries(ROIObject roi) {
        if (seriesExists(roi)) {
            int index = roiScatterChart.getData().indexOf(roi.getSeries(
                    fxStatistics.getValue(), false));
            roiScatterChart.getData().remove(index);
            // The replacement is fetched with the second argument true, whereas the existence
            // checks fetch it with false.
            XYChart.Series<Number, Number> roiSeries = roi.getSeries(
                    fxStatistics.getValue(), true);
            roiScatterChart.getData().add(index, roiSeries);
            setSeriesColors(roi, roiSeries);
            roiScatterChart.getYAxis().setLabel(
                    String.format("%s-%s", fxStatistics.getValue(),
                    roi.measurement_units.get()));
        }
    }

    /**
     * Adds secondary rows only when the ROI has a secondary series; these rows get no chart
     * series.
     */
    public void registerROISecondary(ROIObject roi) {
        if (roi.getSecondaryDS() != null) {
            ObservableList<ROIStatistics> roiStats = roi.getSecondaryStatistics();
            if (roiStats != null && tableData != null) {
                roiStats.stream().filter((roiStat) -> (!tableData.contains(roiStat))).forEach((roiStat) -> {
                    tableData.add(roiStat);
                });
            }
        }
    }

    /**
     * Secondary rows are added first, so the empty-table check for the chart title happens after
     * they are in.
     */
    public void registerROI(ROIObject roi) {
        registerROISecondary(roi);

        ObservableList<ROIStatistics> roiStats = roi.getStatistics();

        if (roiStats != null && tableData != null) {

            if (tableData.isEmpty()) {
                String header = String.format("%s (MRN:%s) %s",
                        roi.getPrimaryDS().PatientName(),
                        roi.getPrimaryDS().PatientMRN(),
                        roi.getPrimaryDS().StudyDate());
                roiScatterChart.setTitle(header);
            }

            roiStats.stream().filter((roiStat) -> (!tableData.contains(roiStat))).forEach((roiStat) -> {
                tableData.add(roiStat);
            });

            addSeries(roi);
        }
    }

    /**
     * Rebuilds series and units for the current statistic, then retitles the chart from the given
     * ROI; an empty table leaves everything as it is.
     */
    public void refreshHeader(ROIObject roi){
        if (!tableData.isEmpty()) {
            updateUnits(fxStatistics.getSelectionModel().selectedItemProperty().getValue());
            String header = String.format("%s (MRN:%s) %s",
                    roi.getPrimaryDS().PatientName(),
                    roi.getPrimaryDS().PatientMRN(),
                    roi.getPrimaryDS().StudyDate());
            roiScatterChart.setTitle(header);
        }
    }

    public void refreshTable() {
        // Fit the time axis to the frame times, then redraw the table cells.
        NumberAxis axis = (NumberAxis) roiScatterChart.getXAxis();
        axis.setForceZeroInRange(false);
        axis.setAutoRanging(true);
        // Needs at least one frame time, and two in the parametric case. For example, times {0,
        // 30, 60, 120} give bounds 30 to 120 for parametric data and 0 to 120 otherwise.
        int[] times = primaryDS.FrameTimesInSecondsFromStart();
        // Auto-ranging is switched off only for parametric data; in the other case it stays on.
        if (primaryDS.isCurrentDataParametric()) {
            axis.setAutoRanging(false);
            axis.setLowerBound(times[1]);
        } else {
            axis.setLowerBound(times[0]);
        }
        axis.setUpperBound(times[times.length - 1]);

        // Redraws cells so that changed row values show without replacing the items.
        roiTableView.refresh();
    }

    /**
     * Returns true whenever both lists exist, even if no row matched, so the caller then removes
     * the chart series.
     */
    private boolean removeROI(ObservableList<ROIStatistics> roiStats, ROIObject roi) {

        if (roiStats != null && tableData != null) {
            roiStats.stream().filter((roiStat) -> (tableData.contains(roiStat))).forEach((roiStat) -> {
                tableData.remove(roiStat);
            });
            return true;
        }
        return false;
    }

    public void removeROI(ROIObject roi) {
        // Secondary rows are removed first; the chart series is removed only when the ROI's
        // primary statistics list is not null.
        removeROI(roi.getSecondaryStatistics(), roi);
        if (removeROI(roi.getStatistics(), roi)) {
            removeSeries(roi);
        }
    }

    /**
     * Only the chart series is rebuilt; table rows are redrawn by refreshTable.
     */
    public void modifyROI(ROIObject roi) {
            modifySeries(roi);
    }
}
