package velvorio;

import Dicom.DicomSeries;
import velvorio.Quantification.TissueClassification.TissueClassFamily;
import velvorio.Quantification.TissueClassification.TissueClassMgr;

import brivaNex.DisplaySource;
import brivaNex.ImageLayout;
import brivaNex.LUT.LUTCanvasFX;
import brivaNex.LUT.LUTManagerFX;
import brivaNex.LUT.LUTObject;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Point3D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javafx.util.Pair;
import javafx.util.converter.LocalDateStringConverter;
import javafx.util.converter.LocalTimeStringConverter;

/**
 * ImageCanvasFX is a Canvas Node that handles the display of DicomSeries,
 * including ROI based time course analysis. The ImageCanvasFX can display two
 * co-registered series, a primary and a secondary, as a single image.
 */
public class ImageCanvasFX extends Canvas implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {
    
    private static final Logger LOGGER
            = Logger.getLogger(ImageCanvasFX.class.getName());

    private DicomSeries secondaryDS = null;
    private DicomSeries primaryDS = null;

    private GraphicsContext gc;
    private Color annotationColor = Color.BLACK;

    private LUTCanvasFX primaryLUTCanvas = null;
    private LUTCanvasFX secondaryLUTCanvas = null;
    private File defInputFxPath = new File(System.getProperty("user.home"));
    private File defFileSaveAsPath = new File(System.getProperty("user.home"));
    private File defROIPath = new File(System.getProperty("user.home"));
    private final Text text_object = new Text("");

    /**
     * Double.MIN_VALUE is the smallest positive double, so the height is never zero before
     * calcCharDimensions runs. half_row_height copies this initial value when the object is built.
     */
    private double row_height = Double.MIN_VALUE;

    private double half_row_height = row_height;
    private double half_char_width = char_width;

    private final LocalDateStringConverter ldsc
            = new LocalDateStringConverter();

    /**
     * 24-hour time with seconds; null leaves the parse format at its default.
     */
    private final LocalTimeStringConverter ltsc
            = new LocalTimeStringConverter(DateTimeFormatter.ofPattern("HH:mm:ss"), null);

    /**
     * Changing the primary LUT redraws the whole view. Each property starts from its own deepCopy
     * of the default LUT.
     */
    private final SimpleObjectProperty<LUTObject> primaryLUT
            = new SimpleObjectProperty<>(LUTManagerFX.getDefaultLut().deepCopy()) {
        @Override
        protected void invalidated() {
            invalidate();
        }
    };

    /**
     * Changing the secondary LUT calls invalidateAnatomy() rather than invalidate().
     */
    private final SimpleObjectProperty<LUTObject> secondaryLUT
            = new SimpleObjectProperty<>(LUTManagerFX.getDefaultLut().deepCopy()) {
        @Override
        protected void invalidated() {
            invalidateAnatomy();
        }
    };

    public final SimpleBooleanProperty primaryLUTInverted
            = new SimpleBooleanProperty(false);

    public final SimpleBooleanProperty secondaryLUTInverted
            = new SimpleBooleanProperty(false);

    public final SimpleBooleanProperty primaryLUTTransparentBkgrnd
            = new SimpleBooleanProperty(false);

    public final SimpleBooleanProperty secondaryLUTTransparentBkgrnd
            = new SimpleBooleanProperty(false);

    public final SimpleBooleanProperty deidentifyDisplay
            = new SimpleBooleanProperty(false) {
    };

    public final SimpleBooleanProperty useRadiomics
            = new SimpleBooleanProperty(false) {
    };

    public final SimpleBooleanProperty primaryLUTReflected
            = new SimpleBooleanProperty(false);

    public final SimpleBooleanProperty secondaryLUTReflected
            = new SimpleBooleanProperty(false);

    /**
     * Floor and ceiling default to 0.0 and 1.0, the whole range as fractions, the same scale the
     * CT window handler computes.
     */
    private final SimpleDoubleProperty primaryLUTCeiling
            = new SimpleDoubleProperty(1.0);

    private final SimpleDoubleProperty secondaryLUTCeiling
            = new SimpleDoubleProperty(1.0);

    private final SimpleDoubleProperty primaryLUTFloor
            = new SimpleDoubleProperty(0.0);

    private final SimpleDoubleProperty secondaryLUTFloor
            = new SimpleDoubleProperty(0.0);

    private final SimpleStringProperty primaryUnits
            = new SimpleStringProperty("UNITS");

    private final SimpleStringProperty secondaryUnits
            = new SimpleStringProperty("UNITS");

    private final SimpleObjectProperty<Color> highlight
            = new SimpleObjectProperty<>();

    private final SimpleBooleanProperty useCrossHairs
            = new SimpleBooleanProperty(true);

    private final SimpleBooleanProperty useOverlay
            = new SimpleBooleanProperty(true);

    private final SimpleBooleanProperty useROIs
            = new SimpleBooleanProperty(true);

    private final SimpleBooleanProperty autoZoom
            = new SimpleBooleanProperty(false);

    private final SimpleDoubleProperty zoom
            = new SimpleDoubleProperty(1.0);

    private final SimpleStringProperty modelType
            = new SimpleStringProperty("");

    private final SimpleBooleanProperty weightedFit
            = new SimpleBooleanProperty(false);

    /**
     * Holds the layout mode's enum name, not the enum itself.
     */
    private final SimpleStringProperty layout
            = new SimpleStringProperty(LAYOUT_MODE.getDefaultValue().name());

    private final SimpleStringProperty tissueClass
            = new SimpleStringProperty(TissueClassMgr.getDefaultTissueClassFamily().getFamilyName());

    private final SimpleBooleanProperty useSummedImage
            = new SimpleBooleanProperty(false);

    private final SimpleBooleanProperty useParamImages
            = new SimpleBooleanProperty(false);

    private final SimpleBooleanProperty correlationMask
            = new SimpleBooleanProperty(false);

    private final SimpleBooleanProperty correlationR2Mask
            = new SimpleBooleanProperty(false);

    private final SimpleDoubleProperty correlationMaskValue
            = new SimpleDoubleProperty(1.0d);

    private final SimpleBooleanProperty correlationRPositive
            = new SimpleBooleanProperty(true);

    private final SimpleIntegerProperty axialPosition
            = new SimpleIntegerProperty(0);

    private final SimpleIntegerProperty coronalPosition
            = new SimpleIntegerProperty(0);

    private final SimpleIntegerProperty sagitalPosition
            = new SimpleIntegerProperty(0);

    private final SimpleIntegerProperty timePointPosition
            = new SimpleIntegerProperty(0);

    /**
     * Picks the printf pattern for the primary voxel value from the primary units. "unk", "BQML"
     * and "HU" get whole numbers, units listed in primaryDS.validUnits() get three decimals, and
     * anything else gets scientific notation. The default branch reads primaryDS, so it must be
     * non-null there.
     */
    private String getFormatStringForDouble(double min, double max) {

        // getValueSafe turns a null units value into "", so the String switch cannot throw; ""
        // then falls to the default branch.
        String _units = primaryUnitsProperty().getValueSafe();

        switch (_units) {
            case "unk":
                return "%.0f";

            case "BQML":
                return "%.0f";

            case "HU":
                return "%.0f";

            default:
                List<String> units = primaryDS.validUnits();

                if (!units.contains(_units)) {
                    return "%e";
                }
        }

        return "%.3f";

    }

    /** 
     * Standard overlay drawing fcn, draws both alphanumeric information and 
     * intensity value based on current voxel under the cursor.
     * @param x
     * @param y
     * @param w
     * @param h
     * @param x_coord
     * @param y_coord
     * @param zoom
     * @param view_coords
     */
    private void annotate(double x, double y, double w, double h,
            double x_coord, double y_coord, double zoom, String view_coords) {

        // The overlay is drawn only with a primary series and the overlay switch on. Every gc
        // setting changed below is restored at the end, so later drawing is unaffected.
        if ((primaryDS != null) && useOverlayProperty().get()) {
            double _alpha = gc.getGlobalAlpha();
            // Forces opaque text whatever alpha the images were blended with.
            gc.setGlobalAlpha(1.0);

            Paint _oldFill = gc.getFill();
            gc.setFill(annotationColor);

            FontSmoothingType oldFontSmoothingType = gc.getFontSmoothingType();
            gc.setFontSmoothingType(FontSmoothingType.LCD);

            Font oldFont = gc.getFont();

            Font newFont = Font.font(oldFont.getFamily(), FontWeight.BOLD,
                    oldFont.getSize());
            gc.setFont(newFont);

            // Must run before any row_height or half_char_width use below, so positions follow the
            // bold font.
            calcCharDimensions();

            // Frame numbers are shown 1-based: position 0 reads "Frame 1 of N". Summed mode
            // instead indexes the frame-time array at the current position.
            String suffix = String.format("%s",
                    primaryDS.isDynamic()
                    ? useSummedImage.get()
                            ? String.format(" Summed to %d min",
                                    primaryDS.FrameTimesInSecondsFromStart()[timePointPosition.get()])
                            : String.format(" Frame %d of %d", timePointPosition.get() + 1,
                                    primaryDS.NumberOfTimeSlices())
                    : "");

            gc.fillText(primaryDS.PatientName(), x + half_char_width, y + row_height);
            gc.fillText(primaryDS.PatientMRN(), x + half_char_width, y + row_height + row_height);

            // The right-hand rows advance only for text actually drawn. If the study description
            // is empty, the series description takes row 1 and no gap is left.
            int rowIdx = 1;

            String txt;

            txt = primaryDS.StudyDescription();
            if (!txt.isEmpty()) {

                text_object.setText(txt);
                // Right-aligns by measuring the string in text_object: x + w - width - half a
                // character.
                gc.fillText(text_object.getText(),
                        x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                        y + rowIdx++ * row_height);

            }

            txt = primaryDS.SeriesDescription();
            if (!txt.isEmpty()) {

                text_object.setText(txt);

                gc.fillText(text_object.getText(),
                        x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                        y + rowIdx++ * row_height);

            }

            // When de-identifying, the acquisition date is replaced by epoch day zero.
            txt = ldsc.toString(deidentifyProperty().get()
                    ? LocalDate.ofEpochDay(0L)
                    : primaryDS.AcquisitionDate());

            if (!txt.isEmpty()) {

                text_object.setText(txt);

                gc.fillText(text_object.getText(),
                        x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                        y + rowIdx++ * row_height);

            }

            // Time and modality always take a row, even when empty.
            text_object.setText(ltsc.toString(primaryDS.AcquisitionTime()));

            gc.fillText(text_object.getText(),
                    x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                    y + rowIdx++ * row_height);

            text_object.setText(primaryDS.Modality());
            gc.fillText(text_object.getText(),
                    x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                    y + rowIdx++ * row_height);

            // Coordinates are truncated toward zero by the int casts.
            gc.fillText(String.format("%d/%d%s",
                            (int) x_coord,
                            (int) y_coord,
                            suffix),
                    x + half_char_width,
                    y + h - half_row_height);

            Point3D point = getTriangulationPoint();
            String strUnits = primaryDS.imageUnitsProperty().getValue();
            float voxel = primaryDS.NormalizedImagePixel((int) point.getZ(), (int) point.getY(), (int) point.getX());

            String voxelFormat = getFormatStringForDouble(primaryDS.getMinValue().floatValue(),
                    primaryDS.getMaxValue().floatValue());

            String primaryVoxelReporter = String.format("%s: " + voxelFormat + " %s",
                    primaryDS.Modality().trim(),
                    voxel,
                    strUnits);

            // row_offset counts the rows above the bottom line. With an in-bounds secondary voxel,
            // Coord sits at h - 2.5 rows, primary at h - 1.5 and anatomy at h - 0.5. Without one,
            // Coord is at h - 1.5 and primary at h - 0.5.
            int row_offset = 1;
            String anatomyVoxelReporter = "";

            //
            // the anatomy image gets its own voxel reporter when the point
            // falls within its domain
            //
            if (secondaryDS != null) {

                // Maps each primary index to a physical position and then to a secondary index.
                // The bounds test below keeps out-of-range indices from reaching
                // NormalizedImagePixel.
                int anatZ = secondaryDS.SliceByPosition(primaryDS.SlicePosition((int) point.getZ()));
                int anatY = secondaryDS.RowByPosition(primaryDS.RowPosition((int) point.getY()));
                int anatX = secondaryDS.ColumnByPosition(primaryDS.ColumnPosition((int) point.getX()));

                if ((anatZ >= 0) && (anatZ < secondaryDS.Slices())
                        && (anatY >= 0) && (anatY < secondaryDS.Rows())
                        && (anatX >= 0) && (anatX < secondaryDS.Columns())) {

                    float anatVoxel = secondaryDS.NormalizedImagePixel(anatZ, anatY, anatX);
                    String anatUnits = secondaryDS.Units().trim();

                    // The anatomy value is shown truncated to an int.
                    anatomyVoxelReporter = String.format("%s: %d %s",
                            secondaryDS.Modality().trim(),
                            (int) anatVoxel,
                            anatUnits);
                    row_offset = 2;

                } else {
                    anatomyVoxelReporter = "";
                }

            }

            text_object.setText(String.format("Coord: %s", view_coords));
            gc.fillText(text_object.getText(),
                    x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                    y + h - (row_offset * row_height + half_row_height));

            row_offset--;

            text_object.setText(primaryVoxelReporter);
            gc.fillText(text_object.getText(),
                    x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                    y + h - (row_offset * row_height + half_row_height));

            if ((secondaryDS != null) && !anatomyVoxelReporter.isEmpty()) {

                text_object.setText(anatomyVoxelReporter);
                gc.fillText(text_object.getText(),
                        x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                        y + h - half_row_height);

            }

            // Restores font, smoothing, fill and alpha saved at the start.
            gc.setFont(oldFont);
            gc.setFontSmoothingType(oldFontSmoothingType);
            gc.setFill(_oldFill);

            gc.setGlobalAlpha(_alpha);

        }

    }

    /**
     * Lets layout parents treat the canvas as resizable. The preferred size is its current size,
     * so it asks for nothing larger.
     */
    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public double prefWidth(double height) {
        return getWidth();
    }

    @Override
    public double prefHeight(double width) {
        return getHeight();
    }

    public ObjectProperty<LUTObject> getPrimaryLUTProperty() {
        return primaryLUT;
    }

    public ObjectProperty<LUTObject> getSecondaryLUTProperty() {
        return secondaryLUT;
    }

    public SimpleBooleanProperty primaryLUTInvertedProperty() {
        return primaryLUTInverted;
    }

    public SimpleBooleanProperty secondaryLUTInvertedProperty() {
        return secondaryLUTInverted;
    }

    public SimpleBooleanProperty primaryLUTTransparentBkgrndProperty() {
        return primaryLUTTransparentBkgrnd;
    }

    public SimpleBooleanProperty secondaryLUTTransparentBkgrndProperty() {
        return secondaryLUTTransparentBkgrnd;
    }

    public SimpleBooleanProperty deidentifyProperty() {
        return deidentifyDisplay;
    }

    public SimpleBooleanProperty useRadiomicsProperty() {
        return useRadiomics;
    }

    public SimpleBooleanProperty primaryLUTReflectedProperty() {
        return primaryLUTReflected;
    }

    public SimpleBooleanProperty secondaryLUTReflectedProperty() {
        return secondaryLUTReflected;
    }

    public SimpleDoubleProperty primaryLUTCeilingProperty() {
        return primaryLUTCeiling;
    }

    public SimpleDoubleProperty secondaryLUTCeilingProperty() {
        return secondaryLUTCeiling;
    }

    public SimpleDoubleProperty primaryLUTFloorProperty() {
        return primaryLUTFloor;
    }

    public SimpleDoubleProperty secondaryLUTFloorProperty() {
        return secondaryLUTFloor;
    }

    public SimpleStringProperty primaryUnitsProperty() {
        return primaryUnits;
    }

    public SimpleStringProperty secondaryUnitsProperty() {
        return secondaryUnits;
    }

    public SimpleObjectProperty<Color> highlightProperty() {
        return highlight;
    }

    public SimpleBooleanProperty useCrossHairsProperty() {
        return useCrossHairs;
    }

    public SimpleBooleanProperty useOverlayProperty() {
        return useOverlay;
    }

    public SimpleBooleanProperty useROIsProperty() {
        return useROIs;
    }

    public SimpleBooleanProperty autoZoomProperty() {
        return autoZoom;
    }

    public SimpleDoubleProperty zoomProperty() {
        return zoom;
    }

    public SimpleStringProperty modelTypeProperty() {
        return modelType;
    }

    public SimpleBooleanProperty weightedFitProperty() {
        return weightedFit;
    }

    public SimpleStringProperty layoutProperty() {
        return layout;
    }

    public SimpleStringProperty tissueClassProperty() {
        return tissueClass;
    }

    /**
     * Looks up the family by the name stored in tissueClass.
     */
    public TissueClassFamily getTissueClassFamily() {
        return TissueClassMgr.getTissueClassFamily(tissueClassProperty().getValue());
    }

    public SimpleBooleanProperty useSummedImageProperty() {
        return useSummedImage;
    }

    public SimpleBooleanProperty useParamImagesProperty() {
        return useParamImages;
    }

    public SimpleBooleanProperty correlationMaskProperty() {
        return correlationMask;
    }

    public SimpleBooleanProperty correlationR2MaskProperty() {
        return correlationR2Mask;
    }

    public SimpleDoubleProperty correlationMaskValueProperty() {
        return correlationMaskValue;
    }

    public SimpleBooleanProperty correlationRPositiveProperty() {
        return correlationRPositive;
    }

    public SimpleIntegerProperty axialPositionProperty() {
        return axialPosition;
    }

    public SimpleIntegerProperty coronalPositionProperty() {
        return coronalPosition;
    }

    public SimpleIntegerProperty sagitalPositionProperty() {
        return sagitalPosition;
    }

    public SimpleIntegerProperty timePointPositionProperty() {
        return timePointPosition;
    }

    public SimpleIntegerProperty mipPositionProperty() {
        return mipPosition;
    }

    /**
     * Writes the three default paths as absolute paths. A null argument is returned as null.
     */
    @Override
    public Properties getProperties(Properties properties) {
        if (properties != null) {
            properties.setProperty("DEF_FILE_SAVEAS_PATH", defFileSaveAsPath.getAbsolutePath());
            properties.setProperty("DEF_FILE_ROI_PATH", defROIPath.getAbsolutePath());
            properties.setProperty("DEF_INPUT_FX_PATH", defInputFxPath.getAbsolutePath());
        }
        return properties;
    }

    /**
     * Falls back to the safety path when building a File from primary throws, for example on null.
     * Whether the path exists is not checked.
     */
    private File assignPathToFile(String primary, String safety) {
        File result;
        try {
            result = new File(primary);
        } catch (Exception ex) {
            result = new File(safety);
        }
        return result;
    }

    /**
     * Missing keys fall back to the user home; a null Properties leaves the current paths
     * untouched.
     */
    @Override
    public void setProperties(Properties properties) {
        if (properties != null) {
            String safetyPath = System.getProperty("user.home");
            defFileSaveAsPath
                    = assignPathToFile(properties.getProperty("DEF_FILE_SAVEAS_PATH", safetyPath), safetyPath);
            defROIPath
                    = assignPathToFile(properties.getProperty("DEF_FILE_ROI_PATH", safetyPath), safetyPath);
            defInputFxPath
                    = assignPathToFile(properties.getProperty("DEF_INPUT_FX_PATH", safetyPath), safetyPath);
        }
    }

    /**
     * Dialog result converter: OK yields (interleave mode, frames per second). Any other button
     * yields null. The combo value must be an AVI_MODES or the cast throws.
     */
    private static Pair aviResultConverter(ComboBox comboBox, TextField textField, ButtonType dialogButton) {

        if (dialogButton == ButtonType.OK) {
            AVIInterleaveModes.AVI_MODES selectedInterleave
                    = (AVIInterleaveModes.AVI_MODES) comboBox.getValue();

            Integer selectedFPSec = Integer.parseInt(textField.getText());

            return new Pair(selectedInterleave, selectedFPSec);
        }

        return null;
    }

    /**
     * Strips non-digits, e.g. "12a3" becomes "123". The setText fires this listener again, but the
     * new text matches, so it stops there.
     */
    private static void aviDigitsOnlyFilter(TextField textField,
            ObservableValue observable, String oldValue, String newValue) {
        if (!newValue.matches("\\d*")) {
            textField.setText(newValue.replaceAll("[^\\d]", ""));
        }
    }

    private void adjustUnitsHandler(ActionEvent event) {
        primaryDS.AdjustUnitSettings();
        update();
    }

    private void setUnitsHandler(MenuItem aUnitsMenuItem, ActionEvent event) {
        setImageUnits(aUnitsMenuItem.getText());
    }

    private void seedPointHandler(Point3D target, ActionEvent event) {
        dropSeedPoint(target);
    }

    private void thresholdCubeHandler(Point3D target, ActionEvent event) {
        dropThresholdCube(target);
    }

    private void thresholdSphereHandler(Point3D target, ActionEvent event) {
        dropThresholdSphere(target);
    }

    private void cubeHandler(Point3D target, ActionEvent event) {
        dropCube(target);
    }

    private void sphereHandler(Point3D target, ActionEvent event) {
        dropSphere(target);
    }

    private void fastRoiHandler(Point3D target, ActionEvent event) {
        dropFastROI(target);
    }

    /**
     * Applies a CT window given in image units to whichever series is CT. The primary wins when
     * both are CT; when neither is, nothing changes. primaryDS must be non-null.
     */
    private void ctWindowLevelHandler(double floor, double ceiling, ActionEvent event) {

        DicomSeries ds = null;
        LUTCanvasFX activeLUTCanvas = null;
        SimpleDoubleProperty _floor = null;
        SimpleDoubleProperty _ceiling = null;

        if ("CT".equalsIgnoreCase(primaryDS.Modality())) {
            ds = primaryDS;
            activeLUTCanvas = primaryLUTCanvas;
            _floor = primaryLUTFloorProperty();
            _ceiling = primaryLUTCeilingProperty();
        } else if ((secondaryDS != null) && "CT".equalsIgnoreCase(secondaryDS.Modality())) {
            ds = secondaryDS;
            activeLUTCanvas = secondaryLUTCanvas;
            _floor = secondaryLUTFloorProperty();
            _ceiling = secondaryLUTCeilingProperty();
        }

        if ((ds != null) && (activeLUTCanvas != null)) {
            double trueRange = ds.getTrueRangeMax().floatValue();
            double trueFloor = ds.getTrueRangeMin().floatValue();
            // Converts the window to fractions of the true range. For example, a range of
            // -1024..3071 (4095 wide) with floor -160 and ceiling 240 gives 864/4095 ≈ 0.211 and
            // 1264/4095 ≈ 0.309.
            double fullRange = trueRange - trueFloor;
            double newFloor = (floor - trueFloor) / fullRange;
            double newCeiling = (ceiling - trueFloor) / fullRange;

            // _floor and _ceiling are set whenever ds is, so the computed values are always the
            // ones passed.
            activeLUTCanvas.force_reset(_floor == null ? null : newFloor,
                    _ceiling == null ? null : newCeiling);

            LOGGER.log(Level.INFO,
                    String.format("CT W/L: Floor = %.2f, Ceiling = %.2f",
                            newFloor, newCeiling));
        }

    }

    /**
     * Passes floor and ceiling to the primary LUT unchanged, with no conversion from the true
     * range.
     */
    private void ptWindowLevelHandler(double floor, double ceiling, ActionEvent event) {
        primaryLUTCanvas.force_reset(floor, ceiling);
    }

    // pass changes in the active roi object on when the popup closes
    private void roiPopupClosedHandler(WindowEvent event) {
        if (activeROI != null) {
            roiSampleViewer.modifyROI(activeROI);
        }
        activeROI = setActiveROI(null);
        activeOffsets = null;
        update();
    }

    private void deleteRoiHandler(ActionEvent event) {
        if (activeROI != null) {
            deleteActiveROI();
        }
    }

    /**
     * Clears the flag on every ROI before setting the active one, so at most one ROI is the
     * reference. Unchecking leaves none.
     */
    private void referenceToggleHandler(CheckMenuItem referenceCMI, ActionEvent event) {
        if (activeROI != null) {
            ROIs.forEach(roi -> roi.setReference(false));
            activeROI.setReference(referenceCMI.isSelected());
        }
    }

    /**
     * As with the reference flag, at most one ROI is the input function.
     */
    private void inputFxToggleHandler(CheckMenuItem selectedCMI, ActionEvent event) {
        if (activeROI != null) {
            ROIs.forEach(roi -> roi.setInputFx(false));
            activeROI.setInputFx(selectedCMI.isSelected());
        }
    }

    private void toggleSmartRefreshHandler(ActionEvent event) {
        _smartRefresh = !_smartRefresh;
    }

    /**
     * ROIs are refreshed only when a primary series is loaded and ROIs exist; the view is
     * invalidated every time.
     */
    private void refreshOnPrimaryChange(ObservableValue observable,
            Boolean oldValue, Boolean newValue) {

        if ((primaryDS != null) && (ROIs.size() > 0)) {
            refreshROIs();
        }

        invalidate();

    }

}
