package velvorio;

import Dicom.DicomSeries;

import Interfaces.OneVariableFunction;

import ScientificCurves.Curve;
import velvorio.Dialogs.FilterTextureSettingsData;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROISamplePanelController;
import velvorio.Quantification.ROIStatistics;

import brivaNex.DisplaySource;
import brivaNex.FilterInterface;
import brivaNex.ImageLayout;
import brivaNex.ImageMathOps;
import brivaNex.quant.InputFunction;
import brivaNex.quant.InputFunctionFactory;
import brivaNex.quant.LinearInterpolator;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Point3D;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import lordeVia.Message;

public class ImageCanvasFX extends Canvas implements
        AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {

    private DicomSeries secondaryDS = null;
    private DicomSeries primaryDS = null;
    private ROICollection ROIs = new ROICollection();
    ROIObject activeROI = null;
    Point3D activeOffsets = null;
    private boolean _smartRefresh = true;
    private final SimpleStringProperty modelType = new SimpleStringProperty("");
    private final SimpleBooleanProperty weightedFit = new SimpleBooleanProperty(false);
    private final SimpleIntegerProperty axialPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty coronalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty sagitalPosition = new SimpleIntegerProperty(0);

    /**
     * Maps a mouse position on the canvas to voxel indices (X column, Y row, Z slice) of the
     * primary series for the current layout. It returns null when the point falls outside the
     * image or the layout is not one of the handled cases, so callers must check for null.
     */
    private Point3D screenToImage(MouseEvent evt) {
        Point3D result = null;
        double theZoom = getZoom();
        switch (layoutMode()) {
            case Axial:
                // Axial slices count from the opposite end of Z. With 100 slices, axialPosition 0
                // gives Z 99 and axialPosition 99 gives Z 0.
                int Z = primaryDS.Slices() - axialPosition.get() - 1;
                int X = (int) (evt.getX() / theZoom);
                // Rows are drawn stretched by the Y/X aspect, so the vertical pixel is divided by
                // zoom times that ratio. With zoom 2 and aspect 1.5, y 300 maps to row 100.
                int Y = (int) (evt.getY() / (theZoom * primaryDS.YXAspect().floatValue()));
                // Out-of-range indices are flagged as -1 rather than clamped, so a click in the
                // margin yields null instead of snapping to an edge voxel.
                if (X < 0 || X >= primaryDS.Columns()) {
                    X = -1;
                }
                if (Y < 0 || Y >= primaryDS.Rows()) {
                    Y = -1;
                }
                if (X != -1 && Y != -1) {
                    result = new Point3D(X, Y, Z);
                }
                break;
            case Sagital:
                // In the sagital view X is fixed at the current sagital slice. Horizontal maps to
                // Y and vertical to Z, scaled by the Z/Y aspect.
                X = sagitalPosition.get();
                Y = (int) (evt.getX() / theZoom);
                Z = (int) (evt.getY() / (theZoom * primaryDS.ZYAspect().floatValue()));
                if (Y < 0 || Y >= primaryDS.Rows()) {
                    Y = -1;
                }
                if (Z < 0 || Z >= primaryDS.Slices()) {
                    Z = -1;
                }
                if (Y != -1 && Z != -1) {
                    result = new Point3D(X, Y, Z);
                }
                break;
            case Coronal:
                // In the coronal view Y is fixed at the current coronal slice. Horizontal maps to
                // X and vertical to Z, scaled by the Z/X aspect.
                Y = coronalPosition.get();
                X = (int) (evt.getX() / theZoom);
                Z = (int) (evt.getY() / (theZoom * primaryDS.ZXAspect().floatValue()));
                if (X < 0 || X >= primaryDS.Columns()) {
                    X = -1;
                }
                if (Z < 0 || Z >= primaryDS.Slices()) {
                    Z = -1;
                }
                if (X != -1 && Z != -1) {
                    result = new Point3D(X, Y, Z);
                }
                break;
            case TCS:
                // In the TCS layout the coronal, sagital and axial panes sit side by side. offset
                // is the horizontal position in unzoomed voxel units and picks the pane; an offset
                // of exactly 0 yields null.
                double offset = (evt.getX() / theZoom);
                if (offset > 0) {
                    // The screen heights of both views are compared so the centering gap of the
                    // shorter one can be removed from y. For example, cHeight 300 and aHeight 200
                    // give a yOffset of 50 for the axial pane.
                    double cHeight = primaryDS.Slices() * theZoom * primaryDS.ZXAspect().floatValue();
                    double aHeight = primaryDS.Rows() * theZoom * primaryDS.YXAspect().floatValue();
                    double zOffset = 0.0d;
                    double yOffset = 0.0d;
                    if (aHeight < cHeight) {
                        //the axial view is shorter and centered: there is a y gap
                        yOffset = (cHeight - aHeight) / 2;
                    } else {
                        //the coronal/sagital views are shorter and centered: there is a z gap
                        zOffset = (aHeight - cHeight) / 2;
                    }
                    // With 128 columns and 128 rows, offsets below 128 hit the coronal pane, 128
                    // to 256 the sagital pane and 256 to 384 the axial pane. Anything beyond gives
                    // null.
                    if (offset < primaryDS.Columns()) {
                        Y = coronalPosition.get();
                        X = (int) offset;
                        // zOffset is zero when the axial view is the shorter one, so only a real
                        // gap is subtracted.
                        Z = (int) ((evt.getY() - zOffset) / (theZoom * primaryDS.ZXAspect().floatValue()));

                        if (X < 0 || X >= primaryDS.Columns()) {
                            X = -1;
                        }
                        if (Z < 0 || Z >= primaryDS.Slices()) {
                            Z = -1;
                        }
                        if (X != -1 && Z != -1) {
                            result = new Point3D(X, Y, Z);
                        }
                    } else if (offset < (primaryDS.Columns() + primaryDS.Rows())) {
                        X = sagitalPosition.get();
                        // Subtracting the coronal pane width gives the position within the sagital
                        // pane.
                        Y = (int) (offset - primaryDS.Columns());
                        Z = (int) ((evt.getY() - zOffset) / (theZoom * primaryDS.ZYAspect().floatValue()));
                        if (Y < 0 || Y >= primaryDS.Rows()) {
                            Y = -1;
                        }
                        if (Z < 0 || Z >= primaryDS.Slices()) {
                            Z = -1;
                        }
                        if (Y != -1 && Z != -1) {
                            result = new Point3D(X, Y, Z);
                        }
                    } else if (offset < (primaryDS.Columns()
                            + primaryDS.Rows()
                            + primaryDS.Columns())) {
                        // Same Z flip as the plain axial layout.
                        Z = primaryDS.Slices() - axialPosition.get() - 1;
                        // Both preceding pane widths are subtracted to get the column within the
                        // axial pane.
                        X = (int) (offset - primaryDS.Columns() - primaryDS.Rows());
                        Y = (int) ((evt.getY() - yOffset) / (theZoom * primaryDS.YXAspect().floatValue()));
                        if (Y < 0 || Y >= primaryDS.Rows()) {
                            Y = -1;
                        }
                        if (X < 0 || X >= primaryDS.Columns()) {
                            X = -1;
                        }
                        if (X != -1 && Y != -1) {
                            result = new Point3D(X, Y, Z);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Removes the active ROI from the collection and the sample viewer, clears the selection and
     * redraws. Does nothing when no ROI is active.
     */
    private void deleteActiveROI() {
        if (activeROI != null) {
            if (activeROI.isReference()) {
                // A reference ROI named PERCIST-REF (any case) backs percistReference, so deleting
                // it also drops that reference rather than keeping statistics of a removed ROI.
                if (activeROI.getRoiName().equalsIgnoreCase("PERCIST-REF")) {
                    this.percistReference = null;
                }
            }
            ROIs.remove(activeROI);
            roiSampleViewer.removeROI(activeROI);
            // The active ROI and its offsets are cleared together so no later drag uses offsets
            // from the deleted ROI.
            activeROI = setActiveROI(null);
            activeOffsets = null;
            update();
        }
    }

    /**
     * Builds the right-click menu. With an active ROI, that ROI's own Properties menu is extended.
     * Otherwise an empty Properties menu gets the same common items, and both check items show
     * unchecked.
     */
    private ContextMenu roiPopupMenu() {
        ContextMenu basePopup = new ContextMenu();
        Menu PropertiesMenu;
        if (activeROI != null) {
            PropertiesMenu = activeROI.getMenu(this);
        } else {
            PropertiesMenu = new Menu("Properties");
        }
        final CheckMenuItem smartRefresh = new CheckMenuItem("Smart Refresh");
        smartRefresh.setSelected(_smartRefresh);
        smartRefresh.setOnAction((ActionEvent event) -> _lambda$roiPopupMenu$38(event));
        final CheckMenuItem selectedCMI = new CheckMenuItem("Is Input Fx");
        selectedCMI.setSelected(activeROI != null && activeROI.isInputFx());
        selectedCMI.setOnAction((ActionEvent et) -> _lambda$roiPopupMenu$40(selectedCMI, et));
        final CheckMenuItem referenceCMI = new CheckMenuItem("Is Reference");
        referenceCMI.setSelected(activeROI != null && activeROI.isReference());
        referenceCMI.setOnAction((ActionEvent et) -> _lambda$roiPopupMenu$42(referenceCMI, et));
        final MenuItem delete = new MenuItem("Delete");
        delete.setOnAction((ActionEvent event) -> _lambda$roiPopupMenu$43(event));
        // The separator keeps the common items apart from any ROI-specific entries already in the
        // menu.
        PropertiesMenu.getItems().addAll(
                new SeparatorMenuItem(),
                smartRefresh,
                selectedCMI,
                referenceCMI,
                delete);
        basePopup.getItems().add(PropertiesMenu);
        basePopup.setOnHiding((WindowEvent event) -> _lambda$roiPopupMenu$44(event));
        return basePopup;
    }
    private Curve inputCurve = null;

    private OneVariableFunction getInterpolator(Curve aCurve) {
        return new LinearInterpolator(aCurve);
    }

    /**
     * Opens the CSV chooser only when a primary series is loaded. Cancelling leaves the current
     * input curve untouched.
     */
    public void reqFileBasedInputFunction(Window ownerWindow) {
        if (this.primaryDS != null) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Input Function");
            // The remembered folder may no longer exist; falling back to the home directory keeps
            // the chooser from opening on a missing path.
            if (!defInputFxPath.exists()) {
                defInputFxPath = new File(System.getProperty("user.home"));
            }
            fileChooser.setInitialDirectory(defInputFxPath);
            FileChooser.ExtensionFilter csv = new FileChooser.ExtensionFilter(
                    "CSV (*.csv)",
                    "*.csv");
            fileChooser.getExtensionFilters().add(csv);
            File fileToOpen = fileChooser.showOpenDialog(ownerWindow);
            if (fileToOpen != null) {
                // The chosen file's folder becomes the starting folder for the next load.
                defInputFxPath = fileToOpen.getParentFile();
                useFileBasedInputFunction(fileToOpen);
            }
        }
    }
    private File defInputFxPath = new File(System.getProperty("user.home"));

    /**
     * Replaces inputCurve with the file's samples, and a null file clears it. On a read error, or
     * a file with no usable lines, the curve becomes null and an error alert is shown; the
     * previous curve is not kept in either case.
     */
    private void useFileBasedInputFunction(File inputFile) {
        if (inputFile != null) {
            this.inputCurve = new Curve();
            try {
                //Reads "time,activity" lines; lines starting with %% are skipped
                FileReader fr = new FileReader(inputFile);
                BufferedReader br = new BufferedReader(fr);
                while (br.ready()) {
                    String input = br.readLine();
                    if (!input.startsWith("%%")) {
                        String[] components = input.split(",");
                        // Lines without exactly two comma-separated fields are ignored. The time
                        // field is parsed as a whole number, so "30,1.2" adds time 30 with
                        // activity 1.2.
                        if (components.length == 2) {
                            int time = Integer.parseInt(components[0]);
                            double activity = Double.parseDouble(components[1]);
                            inputCurve.addPoint(time, activity);
                        }
                    }
                }
                br.close();
                fr.close();
            } catch (IOException ioe) {
                inputCurve = null;
            } finally {
                // Runs after both success and IOException, so an empty file and an unreadable file
                // both end with a null curve and an alert.
                if (inputCurve == null || inputCurve.size() < 1) {
                    inputCurve = null;
                    Alert a = new Alert(Alert.AlertType.ERROR,
                            "Error reading Input Function File!");
                    a.showAndWait();
                }
            }
        } else {
            inputCurve = null;
        }
    }

    /**
     * Builds the parametric-image task for PET series only; any other modality or model type
     * yields null. PATLAK needs an input function from a loaded file or from an ROI flagged as
     * input function, while LSF needs none.
     */
    public Task<Object> ParametricImageTask(String inputFxType) {
        if (primaryDS.Modality().equalsIgnoreCase("PT")) {
            InputFunction input = InputFunctionFactory.getInputFunction("PT");
            InputFunction.TIME_SCALE TIME2USE
                    = InputFunction.TIME_SCALE.MINUTES;
            String _modelType = modelType.getValueSafe();
            Boolean useWeightedFit = weightedFit.get();
            switch (_modelType.toUpperCase()) {
                case "PATLAK":
                    OneVariableFunction inputFx = null;
                    if (inputFxType.equalsIgnoreCase("File")) {
                        if (this.inputCurve != null) {
                            // xValueAt(0) needs at least one point. useFileBasedInputFunction
                            // never leaves an empty curve, only a null one.
                            if (this.inputCurve.xValueAt(0) != 0d) {
                                //The loaded curve does not start at time zero,
                                //so scale the population curve to it.
                                Curve popCurve = input.getPopulationCurve(TIME2USE);
                                Curve _inputFx = input.getScaledCurve(popCurve, inputCurve);
                                inputFx = getInterpolator(_inputFx);
                            } else {
                                inputFx = getInterpolator(inputCurve);
                            }
                            // When no file curve is loaded, control falls through to the
                            // missing-input error below.
                            return primaryDS.getPatlakTask(inputFx, input, useWeightedFit);
                        }
                    } else {
                        ROIObject blood = null;
                        // There is no break, so when several ROIs are flagged as input function,
                        // the last one in the collection is used.
                        for (ROIObject roi : ROIs) {
                            if (roi.isInputFx()) {
                                blood = roi;
                            }
                        }
                        if (blood != null) {
                            Curve rawInputFx, rawInFx2;
                            // ROI series times are converted from seconds to minutes to match
                            // TIME2USE. For example, a frame at 90 s becomes 1.5 min.
                            final double sec2min = 60d;
                            switch (inputFxType.toUpperCase()) {
                                case "ROI-MEAN":
                                    rawInputFx = blood.getSeriesDataAsCurve("MEAN");
                                    if (TIME2USE.equals(InputFunction.TIME_SCALE.MINUTES)) {
                                        rawInFx2 = new Curve();
                                        for (int t = 0; t < rawInputFx.size(); t++) {
                                            rawInFx2.addPoint(rawInputFx.xValueAt(t) / sec2min, rawInputFx.yValueAt(t));
                                        }
                                        rawInputFx = rawInFx2;
                                    } else {
                                        rawInFx2 = new Curve();
                                        for (int t = 0; t < rawInputFx.size(); t++) {
                                            rawInFx2.addPoint(rawInputFx.xValueAt(t), rawInputFx.yValueAt(t));
                                        }
                                        rawInputFx = rawInFx2;
                                    }
                                    inputFx = getInterpolator(rawInputFx);
                                    break;
                                case "ROI-MAX":
                                    rawInputFx = blood.getSeriesDataAsCurve("MAX");
                                    if (TIME2USE.equals(InputFunction.TIME_SCALE.MINUTES)) {
                                        rawInFx2 = new Curve();
                                        for (int t = 0; t < rawInputFx.size(); t++) {
                                            rawInFx2.addPoint(rawInputFx.xValueAt(t) / sec2min, rawInputFx.yValueAt(t));
                                        }
                                        rawInputFx = rawInFx2;
                                        inputFx = getInterpolator(rawInputFx);
                                    } else {
                                        inputFx = getInterpolator(rawInputFx);
                                    }
                                    break;
                                case "ROI-PEAK":
                                    rawInputFx = blood.getSeriesDataAsCurve("PEAK");
                                    if (TIME2USE.equals(InputFunction.TIME_SCALE.MINUTES)) {
                                        rawInFx2 = new Curve();
                                        for (int t = 0; t < rawInputFx.size(); t++) {
                                            rawInFx2.addPoint(rawInputFx.xValueAt(t) / sec2min, rawInputFx.yValueAt(t));
                                        }
                                        rawInputFx = rawInFx2;
                                        inputFx = getInterpolator(rawInputFx);
                                    } else {
                                        inputFx = getInterpolator(rawInputFx);
                                    }
                                    break;
                                case "SCALED-MEAN":
                                    rawInputFx = blood.getSeriesDataAsCurve("MEAN");
                                    if (TIME2USE.equals(InputFunction.TIME_SCALE.MINUTES)) {
                                        rawInFx2 = new Curve();
                                        for (int t = 0; t < rawInputFx.size(); t++) {
                                            rawInFx2.addPoint(rawInputFx.xValueAt(t) / sec2min, rawInputFx.yValueAt(t));
                                        }
                                        rawInputFx = rawInFx2;
                                        // The population curve is taken in minutes so both curves
                                        // share one time scale before scaling.
                                        Curve _inputCurve = input.getPopulationCurve(InputFunction.TIME_SCALE.MINUTES);
                                        Curve _inputFx = input.getScaledCurve(_inputCurve, rawInputFx);
                                        inputFx = getInterpolator(_inputFx);
                                    } else {
                                        Curve _inputCurve = input.getPopulationCurve(InputFunction.TIME_SCALE.SECONDS);
                                        Curve _inputFx = input.getScaledCurve(_inputCurve, rawInputFx);
                                        inputFx = getInterpolator(_inputFx);
                                    }
                                    break;
                                case "SCALED-MAX":
                                    rawInputFx = blood.getSeriesDataAsCurve("MAX");
                                    if (TIME2USE.equals(InputFunction.TIME_SCALE.MINUTES)) {
                                        rawInFx2 = new Curve();
                                        for (int t = 0; t < rawInputFx.size(); t++) {
                                            rawInFx2.addPoint(rawInputFx.xValueAt(t) / sec2min, rawInputFx.yValueAt(t));
                                        }
                                        rawInputFx = rawInFx2;
                                        Curve _inputCurve = input.getPopulationCurve(InputFunction.TIME_SCALE.MINUTES);
                                        Curve _inputFx = input.getScaledCurve(_inputCurve, rawInputFx);
                                        inputFx = getInterpolator(_inputFx);
                                    } else {
                                        Curve _inputCurve = input.getPopulationCurve(InputFunction.TIME_SCALE.SECONDS);
                                        Curve _inputFx = input.getScaledCurve(_inputCurve, rawInputFx);
                                        inputFx = getInterpolator(_inputFx);
                                    }
                                    break;
                                case "SCALED-PEAK":
                                    rawInputFx = blood.getSeriesDataAsCurve("PEAK");
                                    if (TIME2USE.equals(InputFunction.TIME_SCALE.MINUTES)) {
                                        rawInFx2 = new Curve();
                                        for (int t = 0; t < rawInputFx.size(); t++) {
                                            rawInFx2.addPoint(rawInputFx.xValueAt(t) / sec2min, rawInputFx.yValueAt(t));
                                        }
                                        rawInputFx = rawInFx2;
                                        Curve _inputCurve = input.getPopulationCurve(InputFunction.TIME_SCALE.MINUTES);
                                        Curve _inputFx = input.getScaledCurve(_inputCurve, rawInputFx);
                                        inputFx = getInterpolator(_inputFx);
                                    } else {
                                        Curve _inputCurve = input.getPopulationCurve(InputFunction.TIME_SCALE.SECONDS);
                                        Curve _inputFx = input.getScaledCurve(_inputCurve, rawInputFx);
                                        inputFx = getInterpolator(_inputFx);
                                    }
                                    break;
                                // An unknown input type leaves inputFx null, which leads to the
                                // error message and a null result.
                                default:
                                    inputFx = null;
                                    break;
                            }
                        }
                    }
                    if (inputFx != null) {
                        return primaryDS.getPatlakTask(inputFx, input, useWeightedFit);
                    } else {
                        // After the error message the method returns null, so callers must handle
                        // a null task.
                        Message.Error("Error!", "Missing Input Function", "Please load a curve or select an ROI for derivation of the tracer input function.");
                    }
                    break;
                case "LSF":
                    return primaryDS.getLSFTask(useWeightedFit);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Returns null when no primary series is loaded; the other filter task getters below follow
     * the same rule.
     */
    public Task<Object> getImageMathOpTask(ImageMathOps.IMAGE_MATH_OPS imageMathOps) {
        Task<Object> imageMathOp = null;
        if (primaryDS != null) {
            imageMathOp = primaryDS.getImageMathTask(imageMathOps);
        }
        return imageMathOp;
    }

    public Task<Object> getFilteredImageTask(String filter_type,
            int window,
            FilterInterface.FILTER_SHAPE filter_shape) {
        Task<Object> filter = null;
        if (this.primaryDS != null) {
            filter = primaryDS.getFilteredImageTask(
                    filter_type, 
                    window, 
                    filter_shape);
        }
        return filter;
    }
    /**
     * Texture defaults are kernel 3, spherical shape, local domain, 32 gray levels and no index
     * normalisation. They change only through setFilterTextureSettingsData.
     */
    private int textureKernelSize = 3;
    private FilterTextureSettingsData.FSHAPE textureFilterShape = FilterTextureSettingsData.FSHAPE.Spherical;
    private FilterTextureSettingsData.Domain textureFilterDomain = FilterTextureSettingsData.Domain.Local;
    private int textureFilterLevels = 32;
    private boolean textureFilterNormalizeIndices = false;

    /**
     * Each call returns a new settings object, so edits to it have no effect on this canvas until
     * it is passed back to the setter.
     */
    public FilterTextureSettingsData getFilterTextureSettingsData() {
        return new FilterTextureSettingsData(
                textureKernelSize,
                textureFilterShape,
                textureFilterDomain,
                this.textureFilterLevels,
                this.textureFilterNormalizeIndices);
    }

    public void setFilterTextureSettingsData(FilterTextureSettingsData ftsd) {
        this.textureKernelSize = ftsd.getKernelSize();
        this.textureFilterShape = ftsd.getFilterShape();
        this.textureFilterDomain = ftsd.getDomain();
        this.textureFilterLevels = ftsd.getLevelsOfGray();
        this.textureFilterNormalizeIndices = ftsd.getNormalIndices();
    }

    public Task<Object> getFilteredTextureTask(FilterInterface.TEXTURE_KERNELS statistic) {
        Task<Object> filter = null;
        if (this.primaryDS != null) {
            filter = primaryDS.getTextureFilterTask(
                    statistic,
                    textureFilterDomain.toString(),
                    textureFilterShape.toString(),
                    textureKernelSize,
                    textureFilterLevels,
                    textureFilterNormalizeIndices);
        }
        return filter;
    }

    public Task<Object> getFilteredSphereByVolume(double volume_in_cc) {
        Task<Object> filter = null;
        if (this.primaryDS != null) {
            filter = primaryDS.getFilteredImageBySphereTask(volume_in_cc);
        }
        return filter;
    }

    /**
     * Returns a Task that sums the frames of the dynamic primary series, or
     * null if there is no dynamic primary series.
     *
     * @param time_average
     * @return
     */
    public Task<Object> getImageSumTask(boolean time_average) {
        Task<Object> sum = null;
        if (this.primaryDS != null && this.primaryDS.isDynamic()) {
            sum = primaryDS.getSummedImageTask(time_average);
        }
        return sum;
    }

    private Menu getWLMenu() {
        Menu wlMenu = new Menu("W/L");
        if (this.primaryDS != null) {
            // Each PET preset maps 0 up to a fraction of the range. For example, "0% > 25%" passes
            // floor 0 and ceiling 0.25.
            if (this.primaryDS.Modality().equalsIgnoreCase("PT")) {
                Menu ptMenu = new Menu(null, new Label("PET"));
                ptMenu.getItems().add(getPTWLMenuItem("0% > 5%", 0d, 0.05d));
                ptMenu.getItems().add(getPTWLMenuItem("0% > 10%", 0d, 0.1d));
                ptMenu.getItems().add(getPTWLMenuItem("0% > 25%", 0d, 0.25d));
                ptMenu.getItems().add(getPTWLMenuItem("0% > 50%", 0d, 0.5d));
                ptMenu.getItems().add(getPTWLMenuItem("0% > 75%", 0d, 0.75d));
                ptMenu.getItems().add(getPTWLMenuItem("0% > 100%", 0d, 1d));
                wlMenu.getItems().add(ptMenu);
            }
            // Because && binds tighter than ||, the CT presets appear when the secondary series is
            // CT or the primary series is CT.
            if (this.secondaryDS != null && this.secondaryDS.Modality().equalsIgnoreCase("CT")
                    || this.primaryDS.Modality().equalsIgnoreCase("CT")) {
                Menu ctMenu = new Menu(null, new Label("CT"));
                // Each preset gives a lower and an upper value. For Abdomen, -135 to 215 spans 350
                // with its middle at 40.
                ctMenu.getItems().add(getCTWLMenuItem("Abdomen", -135d, 215d));
                ctMenu.getItems().add(getCTWLMenuItem("Lung", -1250d, 250d));
                ctMenu.getItems().add(getCTWLMenuItem("Bone", -770d, 1730d));
                ctMenu.getItems().add(getCTWLMenuItem("Liver", 10d, 130d));
                ctMenu.getItems().add(getCTWLMenuItem("Kidney", -300d, 400d));
                ctMenu.getItems().add(getCTWLMenuItem("Head/Neck", -155d, 195d));
                ctMenu.getItems().add(getCTWLMenuItem("Brain", 0d, 80d));
                wlMenu.getItems().add(ctMenu);
            }
        }
        return wlMenu;
    }

    private MenuItem getPTWLMenuItem(String name, double floor, double ceiling) {
        MenuItem aMenuItem = new MenuItem(name);
        aMenuItem.setOnAction((ActionEvent t) -> _lambda$getPTWLMenuItem$45(floor, ceiling, t));
        return aMenuItem;
    }
    /**
     * Cleared by deleteActiveROI when the PERCIST-REF reference ROI is removed.
     */
    private ROIStatistics percistReference = null;
    private ROISamplePanelController roiSampleViewer = null;

}
