/*
 * Displays a primary DICOM series on a JavaFX canvas, optionally blended with a co-registered
 * secondary series, in axial, sagittal, coronal, three-view (TCS) or rotating MIP layouts, and
 * manages the ROIs drawn over it. Observable settings are wired in initialize to one of two paths.
 * Settings that change how pixels are colored go to invalidate, which empties the cached rendered
 * frames before redrawing. Settings that only move or decorate the view go to update, which
 * redraws from the caches. draw renders the current layout from per-time-point frame caches, then
 * overlays ROIs, crosshairs and annotate's text, while mouse handlers map screen points to voxels
 * through screenToImage to move sliders, select and drag ROIs and open menus. setupData and
 * registerUI must run before most other calls, since nearly every path reads primaryDS and the
 * registered sliders.
 */
package velvorio;

import Dicom.DicomSeries;
import Interfaces.OneVariableFunction;
import Lantedex.Nifti1DataTypes;
import Lantedex.Nifti1File;
import ScientificCurves.Curve;
import lordeVia.DateAndTime;
import lordeVia.Message;
import lordeVia.StringUtilities;
import velvorio.Dialogs.ClassificationData;
import velvorio.Dialogs.FilterTextureSettingsData;
import velvorio.Dialogs.TextureData;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROICollector;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROISamplePanelController;
import velvorio.Quantification.ROIStatistics;
import velvorio.Quantification.RTSSMgr;
import velvorio.Quantification.TissueClassification.TissueClass;
import velvorio.Quantification.TissueClassification.TissueClassFamily;
import velvorio.Quantification.TissueClassification.TissueClassMgr;
import velvorio.Quantification.VOIs.ContourROI;
import velvorio.Quantification.VOIs.CubeROI;
import velvorio.Quantification.VOIs.ROIFactory;
import velvorio.Quantification.VOIs.SeedPointROI;
import velvorio.Quantification.VOIs.SphereROI;
import velvorio.Quantification.VOIs.threshCubeROI;
import velvorio.Quantification.VOIs.threshSphereROI;

import brivaNex.DisplaySource;
import brivaNex.FilterInterface;
import brivaNex.ImageLayout;
import brivaNex.ImageMathOps;
import brivaNex.LUT.LUTCanvasFX;
import brivaNex.LUT.LUTManagerFX;
import brivaNex.LUT.LUTObject;
import brivaNex.LiverAppInterface;
import brivaNex.LiverDetector;
import brivaNex.geom.coords3D;
import brivaNex.quant.InputFunction;
import brivaNex.quant.InputFunctionFactory;
import brivaNex.quant.LinearInterpolator;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Pair;
import javafx.util.StringConverter;
import javafx.util.converter.LocalDateStringConverter;
import javafx.util.converter.LocalDateTimeStringConverter;
import javafx.util.converter.LocalTimeStringConverter;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

/**
 * ImageCanvasFX is a Canvas Node that handles the display of DicomSeries,
 * including ROI based time course analysis. The ImageCanvasFX can display two
 * co-registered series, a primary and a secondary, as a single image.
 * <p>
 * Canvas that displays a primary series, with an optional secondary (anatomy) series, plus the
 * ROIs and texture settings that apply to them.
 * Using JavaFX canvas to display DICOM images, with zooming, overlays, animation, etc.
 */
public class ImageCanvasFX extends Canvas implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {

    private static final Logger LOGGER = Logger.getLogger(ImageCanvasFX.class.getName());

    ///////////////////////////////////// Section: DICOM Series /////////////////////////////////////
    // Ancillary image sets
    // Src References
    private DicomSeries secondaryDS = null;
    /**
     * Null until setupData, or addAnatomy with no primary loaded, assigns it; hasPrimaryData and
     * most public entry points test it first, and clearWorkspace sets it back to null.
     */
    private DicomSeries primaryDS = null;
    private GraphicsContext gc;
    private Pane myContainer = null;
    private ScrollPane myScrollPane = null;
    /**
     * Cache of rendered frames indexed [time point][position], filled lazily by the buffered
     * get*Frame methods and emptied by clearPrimaryImgBuffers; the secondary arrays below follow
     * the same layout for the anatomy series.
     */
    WritableImage[][] primaryMIPImages = null;
    WritableImage[][] primaryAxialImages = null;
    WritableImage[][] primaryCoronalImages = null;
    WritableImage[][] primarySagitalImages = null;
    WritableImage[][] secondaryMIPImages = null;
    WritableImage[][] secondaryAxialImages = null;
    WritableImage[][] secondaryCoronalImages = null;
    WritableImage[][] secondarySagitalImages = null;
    private Slider axialScroller;
    private Slider sagitalScroller;
    private Slider coronalScroller;
    private Slider mipScroller;
    /**
     * This is the cycle length used by mipPosition's wrapping. It must be greater than zero, or
     * every read of mipPosition fails.
     * Number of MIP positions; used both as the scroller range and as the wrap limit.
     * Rotation count shared by ROI drawing and the MIP annotation. Both must use the same value.
     */
    private int MAX_MIP_ROTATIONS = 36;
    /**
     * Read by getMipSpeed as frames per second; both animators take their tick interval from it,
     * so time-point animation shares the MIP speed setting.
     */
    private Slider mipSpeedScroller;
    private Slider timepointScroller;
    ///////////////////////////////////// Section: Annotation Fonts and Colors /////////////////////////////////////
    private Font annotationFont = Font.getDefault();
    private Color annotationColor = Color.BLACK;
    /**
     * Blend weight of the primary image when a secondary series is present: draw paints the
     * anatomy at one minus this value and then the primary at this value.
     */
    private Slider alphaBlender;
    private LUTCanvasFX primaryLUTCanvas = null;
    private LUTCanvasFX secondaryLUTCanvas = null;

    ///////////////////////////////////// Section: ROIs and Tissue Classification /////////////////////////////////////
    // ROI Support
    private ROICollection ROIs = new ROICollection();
    /**
     * Fast-ROI defaults read by dropFastROI: the type string is matched after upper-casing, the
     * size is truncated to an int radius, the threshold is a percentage divided by 100, and the
     * color value is cast to Color.
     */
    public StringProperty defFastROIType = new SimpleStringProperty();
    public StringProperty defFastROITissueClass = new SimpleStringProperty();
    public DoubleProperty defFastROISize = new SimpleDoubleProperty();
    public DoubleProperty defFastROIThreshold = new SimpleDoubleProperty();
    public ObjectProperty defFastROIColor = new SimpleObjectProperty();
    public BooleanProperty defFastROIEnabled = new SimpleBooleanProperty();
    /**
     * Screen point of the last press; mousePressed treats a non-null value as a press still
     * pending and clears it instead of starting a new one, and secondary-button drags move it
     * forward on every step.
     */
    private Point2D mousePressedPoint = null;
    /**
     * ROI currently selected for dragging or for the context menu; change it through setActiveROI
     * so the selected flag on the old and new ROI stays consistent.
     */
    ROIObject activeROI = null;
    /**
     * Offset from the pressed voxel to the active ROI centre, set in mousePressed and cleared
     * whenever the selection is dropped.
     */
    Point3D activeOffsets = null;
    /**
     * When true the active ROI is sampled once on mouse release; when false it is sampled on every
     * drag step instead. Toggled from the ROI context menu.
     */
    private boolean _smartRefresh = Boolean.TRUE;

    private File defInputFxPath = new File(System.getProperty("user.home"));
    /**
     * Curve loaded from a CSV by useFileBasedInputFunction; null when no file was loaded or
     * reading failed. ParametricImageTask uses it when the input type is File.
     */
    private Curve inputCurve = null;

    /**
     * texture parameters
     * Texture defaults are kernel 3, spherical shape, local domain, 32 gray levels and no index
     * normalisation. They change only through setFilterTextureSettingsData.
     */
    private int textureKernelSize = 3;
    private FilterTextureSettingsData.FSHAPE textureFilterShape = FilterTextureSettingsData.FSHAPE.Spherical;
    private FilterTextureSettingsData.Domain textureFilterDomain = FilterTextureSettingsData.Domain.Local;
    private int textureFilterLevels = 32;
    private boolean textureFilterNormalizeIndices = false;

    private ContextMenu popup = null;
    /**
     * Statistics of the auto-detected liver reference at the time point current when it was
     * placed, set by autoReferenceROI and cleared when that ROI is deleted or replaced.
     */
    private ROIStatistics percistReference = null;
    private ROIObject percistROI = null;
    private ROISamplePanelController roiSampleViewer = null;

    ///////////////////////////////////// Section: Texture Data /////////////////////////////////////
    private TextureData.Domain textureDomain = TextureData.Domain.Local;
    /**
     * Each primary texture setting has a Secondary twin; the two sets are packed into TextureData
     * by getTextureAnalysisParams and getTextureAnalysisParamsSecondary and handed together to
     * every ROI sample.
     */
    private TextureData.Domain textureDomainSecondary = TextureData.Domain.Local;

    private boolean textureUseVariableBinning = false;
    private boolean textureUseVariableBinningSecondary = false;

    private short textureGrayLevels = 32;
    private short textureGrayLevelsSecondary = 32;
    private float textureGrayLevelWidth = 1.0f;
    private float textureGrayLevelWidthSecondary = 1.0f;

    private boolean textureForceSymmetry = false;
    private boolean textureForceSymmetrySecondary = false;
    private boolean textureQuantizationNormalization = false;
    private boolean textureQuantizationNormalizationSecondary = false;

    ///////////////////////////////////// Section: Rendering (AND Scaling/Coregistration) /////////////////////////////////////
    double axial_a2fX;
    double axial_a2fY;
    /**
     * Size of the secondary image expressed in primary pixels, set in addAnatomy; draw centres the
     * anatomy by half the difference between the primary frame size and this size.
     */
    double axial_aWidth;
    double axial_aHeight;
    double sag_a2fX;
    double sag_aWidth;

    double cor_a2fX;

    double cor_aWidth;

    /**
     * Origin of the secondary series, copied from it in addAnatomy.
     */
    Point3D anatomyOrigin;

    ///////////////////////////////////// Section: File Save As Default Paths /////////////////////////////////////
    private File defFileSaveROIsPath = new File(System.getProperty("user.home"));
    private File defFileSaveAsPath = new File(System.getProperty("user.home"));
    private File defROIPath = new File(System.getProperty("user.home"));
    /**
     * Frame rate for movie export; the MIP branch of getImageStack replaces it with any positive
     * value entered in the format dialog, and saveStackAsMP4 passes it to the encoder.
     */
    private int avi_FramesPerSecond = 9;

    private boolean mipAnimationOn = false;
    /**
     * Initial tick interval handed to mipAnimator when it is built; running ticks take their
     * interval from getMipSpeed through updateSpeed.
     */
    private long mipAnimationSpeed = 1000L;

    /**
     * Each tick of this animator advances the MIP rotation one step via tickMipFrame;
     * switchMipAnimation starts and stops it.
     */
    private Animator mipAnimator = new Animator(mipAnimationSpeed) {
        @Override
        public void handle() {
            ImageCanvasFX.this.tickMipFrame();
        }
    };

    private boolean animationOn = false;

    private long animationSpeed = 1000;

    /**
     * Time-point animator: each tick steps to the next frame and then retunes its own interval
     * from the MIP speed slider, so both animations share one speed control.
     */
    private Animator tpAnimator = new Animator(animationSpeed) {
        @Override
        public void handle() {
            ImageCanvasFX.this.tickTimePoint();
            ImageCanvasFX.this.tpAnimator.updateSpeed(ImageCanvasFX.this.getMipSpeed());
        }
    };

    /**
     * Off-screen Text node used only to measure strings, so annotate can right-align text by
     * subtracting the measured width from the frame edge.
     */
    private final Text text_object = new Text("");

    /**
     * Double.MIN_VALUE is the smallest positive double, not zero, so this starts non-zero.
     * Starts at Double.MIN_VALUE, the smallest positive double, not zero, until calcCharDimensions
     * measures the current font.
     * Double.MIN_VALUE is the smallest positive double, so the height is never zero before
     * calcCharDimensions runs. half_row_height copies this initial value when the object is built.
     */
    private double row_height = Double.MIN_VALUE;

    /**
     * Field initialisers run in order, so this copies the current row_height once. It does not
     * follow later changes to row_height, and the same holds for half_char_width.
     * Copies only the initial value. After that, only calcCharDimensions keeps the half values in
     * step with the full ones.
     */
    private double half_row_height = row_height;
    private double char_width = Double.MIN_VALUE;
    private double half_char_width = char_width;

    private final LocalDateTimeStringConverter ldtsc = new LocalDateTimeStringConverter();
    private final LocalDateStringConverter ldsc = new LocalDateStringConverter();
    /**
     * Formats acquisition times as hours, minutes and seconds for the overlay; ldsc formats the
     * acquisition date.
     */
    private final LocalTimeStringConverter ltsc = new LocalTimeStringConverter(DateTimeFormatter.ofPattern("HH:mm:ss"), null);

    // LUTs
    /**
     * JavaFX calls invalidated() only when the property goes from valid to invalid. After one set,
     * a second set triggers it again only if the value has been read in between.
     * Cached primary frames were rendered with the old LUT, so any change clears them before
     * redrawing.
     * Changing the primary LUT redraws the whole view. Each property starts from its own deepCopy
     * of the default LUT.
     */
    private final SimpleObjectProperty<LUTObject> primaryLUT = new SimpleObjectProperty<LUTObject>(LUTManagerFX.getDefaultLut().deepCopy()) {
        @Override
        protected void invalidated() {
            ImageCanvasFX.this.invalidate();
        }
    };

    /**
     * Secondary LUT changes call invalidateAnatomy() rather than invalidate(), as the secondary
     * ceiling and floor listeners do.
     * Changing the secondary LUT calls invalidateAnatomy() rather than invalidate().
     */
    private final SimpleObjectProperty<LUTObject> secondaryLUT = new SimpleObjectProperty<LUTObject>(LUTManagerFX.getDefaultLut().deepCopy()) {
        @Override
        protected void invalidated() {
            ImageCanvasFX.this.invalidateAnatomy();
        }
    };
    /**
     * The LUT flag properties below are not read at draw time; listeners installed in initialize
     * copy each new value into the LUT object and clear the matching frame cache.
     */
    public final SimpleBooleanProperty primaryLUTInverted = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty secondaryLUTInverted = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty primaryLUTTransparentBkgrnd = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty secondaryLUTTransparentBkgrnd = new SimpleBooleanProperty(Boolean.FALSE);
    /**
     * When true, setupData and addAnatomy de-identify each series as it loads, deIdentifyChanged
     * applies later changes to the primary, and annotate shows epoch day zero instead of the
     * acquisition date.
     */
    public final SimpleBooleanProperty deidentifyDisplay = new SimpleBooleanProperty(Boolean.FALSE) {
    };
    public final SimpleBooleanProperty useRadiomics = new SimpleBooleanProperty(Boolean.FALSE) {
    };
    public final SimpleBooleanProperty primaryLUTReflected = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty secondaryLUTReflected = new SimpleBooleanProperty(Boolean.FALSE);
    /**
     * Floors and ceilings are fractions of the series' true value range, not raw values;
     * ctWindowLevelHandler converts Hounsfield limits into such fractions before applying them.
     */
    private final SimpleDoubleProperty primaryLUTCeiling = new SimpleDoubleProperty(1.0);
    private final SimpleDoubleProperty secondaryLUTCeiling = new SimpleDoubleProperty(1.0);
    private final SimpleDoubleProperty primaryLUTFloor = new SimpleDoubleProperty(0.0);
    private final SimpleDoubleProperty secondaryLUTFloor = new SimpleDoubleProperty(0.0);
    private final SimpleStringProperty primaryUnits = new SimpleStringProperty("UNITS");
    private final SimpleStringProperty secondaryUnits = new SimpleStringProperty("UNITS");
    /**
     * Stroke color for crosshairs and for the stroke draw sets on the context; changes trigger
     * update only.
     */
    private final SimpleObjectProperty<Color> highlight = new SimpleObjectProperty<>();
    private final SimpleBooleanProperty useCrossHairs = new SimpleBooleanProperty(Boolean.TRUE);
    private final SimpleBooleanProperty useOverlay = new SimpleBooleanProperty(Boolean.TRUE);
    private final SimpleBooleanProperty useROIs = new SimpleBooleanProperty(Boolean.TRUE);
    private final SimpleBooleanProperty autoZoom = new SimpleBooleanProperty(Boolean.FALSE);
    /**
     * Manual zoom factor, used by getZoom only when autoZoom is false.
     */
    private final SimpleDoubleProperty zoom = new SimpleDoubleProperty(1.0);
    private final SimpleStringProperty modelType = new SimpleStringProperty("");
    private final SimpleBooleanProperty weightedFit = new SimpleBooleanProperty(Boolean.FALSE);
    /**
     * Holds a LAYOUT_MODE constant name; layoutMode parses it with valueOf, so any other string
     * makes drawing and the mouse handlers throw.
     */
    private final SimpleStringProperty layout = new SimpleStringProperty(LAYOUT_MODE.getDefaultValue().name());
    /**
     * Name of the active tissue-class family; its listener pushes the matching family to every
     * ROI, and getTissueClassFamily resolves it on each call.
     */
    private final SimpleStringProperty tissueClass = new SimpleStringProperty(TissueClassMgr.getDefaultTissueClassFamily().getFamilyName());
    private final SimpleBooleanProperty useSummedImage = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleBooleanProperty useParamImages = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleBooleanProperty correlationMask = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleBooleanProperty correlationR2Mask = new SimpleBooleanProperty(Boolean.FALSE);
    /**
     * The four correlation properties are bound into the primary series by setupData, and each
     * change clears the primary frame cache via ChangeListenerImpl.
     */
    private final SimpleDoubleProperty correlationMaskValue = new SimpleDoubleProperty(1.0);
    private final SimpleBooleanProperty correlationRPositive = new SimpleBooleanProperty(Boolean.TRUE);
    ///////////////////////////////////// Section: Slice Properties /////////////////////////////////////
    private final SimpleIntegerProperty axialPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty coronalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty sagitalPosition = new SimpleIntegerProperty(0);
    /**
     * This class moves the slice, time and MIP positions by setting slider values rather than
     * these properties; each change only redraws. The axial value counts from the far end of the
     * slice index, see getTriangulationPoint.
     */
    private final SimpleIntegerProperty timePointPosition = new SimpleIntegerProperty(0);
    // wraps the stored value into [0, MAX_MIP_ROTATIONS)
    private final SimpleIntegerProperty mipPosition = new SimpleIntegerProperty(0) {
        @Override
        public int get() {
            // Example with 36 rotations: a stored 40 reads as 4 and a stored -5 reads as 31, so
            // the negative half of the MIP slider range set by initMIPScroller maps onto valid
            // buffer indices.
            int value = super.get();
            if (value >= MAX_MIP_ROTATIONS) {
                value %= MAX_MIP_ROTATIONS;
            } else if (value < 0) {
                do {
                    value += MAX_MIP_ROTATIONS;
                } while (value < 0);
            }
            return value;
        }
    };

    /**
     * Loads the FXML with this canvas as root and controller and installs all listeners; no series
     * is attached until setupData.
     */
    public ImageCanvasFX() {
        super();
        initialize();
    }

    /**
     * Listener wiring follows one rule: settings that change how primary pixels are colored call
     * invalidate, those for the secondary call invalidateAnatomy, and settings that only move or
     * decorate the view call update.
     */
    private void initialize() {
        // Load parts of the view from the FXML
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ImageCanvasFX.fxml"));
        // setRoot and setController must precede load so the FXML fills this canvas rather than
        // creating a new node.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        // gc is shared by every drawing method; annotate and drawCrosshairs save and restore the
        // state they alter on it.
        gc = getGraphicsContext2D();
        primaryDS = null;
        secondaryDS = null;
        annotationFont = Font.getDefault();
        setOnMouseDragged((MouseEvent event) -> handleMouseDragged(event));
        setOnScroll((ScrollEvent event) -> handleScroll(event));
        setOnMousePressed((MouseEvent event) -> handleMousePressed(event));
        setOnMouseReleased((MouseEvent event) -> handleMouseReleased(event));
        // Fires when draw calls setWidth or setHeight with a new size, as well as on outside
        // layout changes; the primary cache is cleared and the view drawn again.
        layoutBoundsProperty().addListener(evt -> {
            clearPrimaryImgBuffers();
            draw();
        });
        // These handlers mutate the current LUT object in place; because the LUT property keeps
        // the same object, its invalidated hook does not fire, so each handler clears its own
        // cache.
        primaryLUTInvertedProperty().addListener((observable, oldValue, newValue) -> primaryInvertedChanged(observable, oldValue, newValue));
        secondaryLUTInvertedProperty().addListener((observable, oldValue, newValue) -> secondaryInvertedChanged(observable, oldValue, newValue));
        primaryLUTTransparentBkgrndProperty().addListener((observable, oldValue, newValue) -> primaryTransparentChanged(observable, oldValue, newValue));
        secondaryLUTTransparentBkgrndProperty().addListener((observable, oldValue, newValue) -> secondaryTransparentChanged(observable, oldValue, newValue));
        primaryLUTReflectedProperty().addListener((observable, oldValue, newValue) -> primaryReflectedChanged(observable, oldValue, newValue));
        secondaryLUTReflectedProperty().addListener((observable, oldValue, newValue) -> secondaryReflectedChanged(observable, oldValue, newValue));

        // Floor and ceiling are baked into cached frames, so a change must drop the matching cache
        // rather than just redraw.
        primaryLUTCeilingProperty().addListener(evt -> {
            invalidate();
        });
        secondaryLUTCeilingProperty().addListener(evt -> {
            invalidateAnatomy();
        });
        primaryLUTFloorProperty().addListener(evt -> {
            invalidate();
        });
        secondaryLUTFloorProperty().addListener(evt -> {
            invalidateAnatomy();
        });
        // Highlight, overlay, crosshair, ROI, zoom and layout changes do not alter frame pixels,
        // so the caches are kept and only a redraw follows.
        highlightProperty().addListener(evt -> {
            update();
        });
        useOverlayProperty().addListener(evt -> {
            update();
        });
        useCrossHairsProperty().addListener(evt -> {
            update();
        });
        useROIsProperty().addListener(evt -> {
            update();
        });
        zoomProperty().addListener(evt -> {
            update();
        });
        autoZoomProperty().addListener(evt -> {
            update();
        });
        layoutProperty().addListener(evt -> {
            update();
        });
        // Switching family reassigns every ROI to the new family; the ROIs are not resampled.
        tissueClassProperty().addListener(evt -> {
            TissueClassFamily tcf = TissueClassMgr.getTissueClassFamily(tissueClassProperty().getValue());
            ROIs.forEach(roi -> roi.setTissueClassFamily(tcf));
        });
        axialPositionProperty().addListener(evt -> {
            update();
        });
        sagitalPositionProperty().addListener(evt -> {
            update();
        });
        coronalPositionProperty().addListener(evt -> {
            update();
        });
        mipPositionProperty().addListener(evt -> {
            update();
        });
        timePointPositionProperty().addListener(evt -> {
            update();
        });

        // The summed-image flag changes the primary pixels, so it drops the primary cache.
        useSummedImageProperty().addListener(evt -> {
            invalidate();
        });
        // Only logs the new model type; ParametricImageTask reads the value when a task is
        // requested.
        modelTypeProperty().addListener(evt -> {
            String _modelType = modelType.getValueSafe();
            LOGGER.log(Level.INFO, String.format("ModelType = %s", (_modelType.isEmpty() ? "<unknown>" : _modelType)));
        });
        deidentifyProperty().addListener((observable, oldValue, newValue) -> deIdentifyChanged(observable, oldValue, newValue));
        useRadiomicsProperty().addListener((observable, oldValue, newValue) -> refreshOnPrimaryChange(observable, oldValue, newValue));

        // Four separate instances of one listener class; any change to a correlation setting
        // clears the primary cache.
        correlationMaskProperty().addListener(new ChangeListenerImpl());
        correlationR2MaskProperty().addListener(new ChangeListenerImpl());
        correlationMaskValueProperty().addListener(new ChangeListenerImpl());
        correlationRPositiveProperty().addListener(new ChangeListenerImpl());
    }

    /**
     * Change listener for the correlation settings; any change, whatever the values, runs
     * invalidate.
     */
    private class ChangeListenerImpl implements ChangeListener<Object> {

        public ChangeListenerImpl() {
        }

        @Override
        public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
            invalidate();
        }
    };

    public boolean hasPrimaryData() {
        return (primaryDS != null);
    }

    public DicomSeries getPrimaryData() {
        return primaryDS;
    }

    /**
     * Default radius for menu-created ROIs: 15 with primary data and 1 without, though the drop
     * methods that use it return early when no primary is loaded.
     */
    private double getDefVOIRadius() {
        return (primaryDS != null ? 15 : 1);
    }

    /**
     * Resamples each ROI with the current primary and secondary texture parameters; it neither
     * redraws nor refreshes the sample viewer.
     */
    public void refreshROIs() {
        ROIs.forEach(roi -> sampleROI(roi));
    }

    /**
     * ROIs are copied into an array first because deleteActiveROI removes from the collection,
     * which would disturb an iteration over the collection itself.
     */
    public void eraseROIs() {
        if ((ROIs != null) && (ROIs.size() > 0)) {
            final ROIObject[] rois = ROIs.toArray(new ROIObject[0]);
            for (ROIObject roi : rois) {
                activeROI = roi;
                deleteActiveROI();
            }
            refreshROIs();
        }
    }

    public boolean hasSecondaryData() {
        return secondaryDS != null;
    }

    public DicomSeries getSecondaryData() {
        return secondaryDS;
    }

    /**
     * True only when a primary series exists and it holds a filtered image.
     */
    public boolean hasTertiaryData() {
        if (hasPrimaryData()) {
            return primaryDS.FilteredImage() != null;
        }
        return false;
    }

    /**
     * Returns the literal none when no primary series is loaded.
     */
    public String getTertiaryUnits() {
        if (primaryDS != null) {
            return primaryDS.getFilteredImageUnits();
        }
        return "none";
    }

    public ROICollection getROIs() {
        return ROIs;
    }

    /**
     * The factory's result replaces the current set only if it is non-empty; otherwise the
     * existing ROIs stay untouched.
     */
    public void consolidateROIs() {
        if ((ROIs != null) && (ROIs.size() > 0)) {
            ROICollection newROIs = ROIFactory.consolidateROIs(ROIs, primaryDS, secondaryDS);
            // eraseROIs also removes each ROI from the sample viewer, and addROI then
            // re-registers, samples and triangulates to each new one, so the view ends centred on
            // the last consolidated ROI.
            if ((newROIs != null) && (newROIs.size() > 0)) {
                eraseROIs();
                newROIs.forEach(roi -> addROI(roi));
                refreshROIs();
            }
        }
    }

    /**
     * close any external dialogs and associations
     */
    public void shutDown() {
        // Only the sample viewer is released here; animators and series are left as they are.
        if (roiSampleViewer != null) {
            if (roiSampleViewer.isShowing()) {
                roiSampleViewer.hide();
            }
            roiSampleViewer = null;
        }
    }

    /**
     * set the enclosing Pane
     *
     * @param _pane
     */
    public void setContainer(Pane _pane) {
        myContainer = _pane;
        // Redraws whenever the enclosing pane resizes; getZoom resizes this pane to the scroll
        // viewport under auto zoom, so both setContainer and setScrollPane must be called before
        // auto zoom is enabled.
        myContainer.layoutBoundsProperty().addListener(evt -> {
            draw();
        });
    }

    /**
     * set the enclosing ScrollPane
     *
     * @param _scrollPane
     */
    public void setScrollPane(ScrollPane _scrollPane) {
        myScrollPane = _scrollPane;
        myScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        myScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // A viewport size change redraws, which recomputes the auto-zoom fit in getZoom.
        myScrollPane.layoutBoundsProperty().addListener(evt -> {
            draw();
        });
    }

    /**
     * register the Scroll, Alphablender, and LUT Canvases with this ImageCanvas
     *
     * @param _axial
     * @param _sagital
     * @param _coronal
     * @param _mip
     * @param _timepoint
     * @param _mipSpeed
     * @param _alphaBlender
     * @param _primaryLUTCanvas
     * @param _secondaryLUTCanvas
     */
    public void registerUI(Slider _axial, Slider _sagital, Slider _coronal, Slider _mip, Slider _timepoint, Slider _mipSpeed, Slider _alphaBlender, LUTCanvasFX _primaryLUTCanvas, LUTCanvasFX _secondaryLUTCanvas) {
        axialScroller = _axial;
        sagitalScroller = _sagital;
        coronalScroller = _coronal;
        mipScroller = _mip;
        mipSpeedScroller = _mipSpeed;
        timepointScroller = _timepoint;
        alphaBlender = _alphaBlender;
        // Blending is applied at draw time, not stored in cached frames, so a plain redraw
        // suffices.
        alphaBlender.valueProperty().addListener(evt -> {
            draw();
        });
        primaryLUTCanvas = _primaryLUTCanvas;
        secondaryLUTCanvas = _secondaryLUTCanvas;
    }

    /**
     * Converts a mouse position to voxel indices (x column, y row, z slice) of the primary series,
     * or null when the point lies outside the image or the layout is MIP. Screen x is divided by
     * zoom alone, screen y by zoom times the view's aspect ratio.
     */
    private Point3D screenToImage(MouseEvent evt) {
        Point3D result = null;
        double theZoom = getZoom();
        switch (layoutMode()) {
            case Axial:
                // The axial slice index counts from the opposite end to the slider: with 100
                // slices and the slider at 10, Z is 89.
                int Z = primaryDS.Slices() - axialPosition.get() - 1;
                int X = (int) (evt.getX() / theZoom);
                // Example: zoom 2 and YX aspect 1.5 map a click at y 90 to row 30.
                int Y = (int) (evt.getY() / (theZoom * primaryDS.YXAspect().floatValue()));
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
                // TCS places coronal, sagittal and axial views left to right, with widths Columns,
                // Rows and Columns in unzoomed units, so the offset picks the view. Example with
                // 128 columns and 96 rows: offset 150 falls in the sagittal view at row 22.
                double offset = (evt.getX() / theZoom);
                if (offset > 0) {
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
                    // zOffset and yOffset are in screen pixels, since both heights include the
                    // zoom, so they are subtracted from the raw event y before dividing.
                    if (offset < primaryDS.Columns()) {
                        Y = coronalPosition.get();
                        X = (int) offset;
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
                        // Within the sagittal view the fixed coordinate is the current sagittal
                        // position and the horizontal offset into the view becomes the row.
                        X = sagitalPosition.get();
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
                        // Axial part of the strip: x is the offset past the coronal and sagittal
                        // widths and z comes from the axial slider as in the single axial view.
                        // Offsets past this view, or of zero or less, leave the result null.
                        Z = primaryDS.Slices() - axialPosition.get() - 1;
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
     * Removes the active ROI from the collection and the sample viewer, then clears the selection
     * and redraws; does nothing without an active ROI.
     */
    private void deleteActiveROI() {
        if (activeROI != null) {
            if (activeROI.isReference()) {
                // Deleting the auto-detected liver reference also drops the stored reference
                // statistics, so getPERCISTStatistics reports null afterwards.
                if (activeROI.getRoiName().equalsIgnoreCase("PERCIST-REF")) {
                    this.percistReference = null;
                }
            }
            ROIs.remove(activeROI);
            if (roiSampleViewer != null) {
                roiSampleViewer.removeROI(activeROI);
            }
            activeROI = setActiveROI(null);
            activeOffsets = null;
            update();
        }
    }

    /**
     * Builds the ROI part of the right-click menu: the active ROI's own menu, or an empty
     * Properties menu, followed by shared toggles and Delete.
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
        // Check states are read when the menu is built; each handler acts on whichever ROI is
        // active when the item is chosen.
        smartRefresh.setSelected(_smartRefresh);
        smartRefresh.setOnAction((ActionEvent event) -> toggleSmartRefreshHandler(event));
        final CheckMenuItem inputFxCMI = new CheckMenuItem("Is Input Fx");
        inputFxCMI.setSelected(activeROI != null && activeROI.isInputFx());
        inputFxCMI.setOnAction((ActionEvent et) -> inputFxToggleHandler(inputFxCMI, et));
        final CheckMenuItem referenceCMI = new CheckMenuItem("Is Reference");
        referenceCMI.setSelected(activeROI != null && activeROI.isReference());
        referenceCMI.setOnAction((ActionEvent et) -> referenceToggleHandler(referenceCMI, et));
        final MenuItem delete = new MenuItem("Delete");
        delete.setOnAction((ActionEvent event) -> deleteRoiHandler(event));
        PropertiesMenu.getItems().addAll(
                new SeparatorMenuItem(),
                smartRefresh,
                inputFxCMI,
                referenceCMI,
                delete);
        basePopup.getItems().add(PropertiesMenu);
        // Closing the menu pushes any edits to the sample viewer and drops the selection, see
        // roiPopupClosedHandler.
        basePopup.setOnHiding((WindowEvent event) -> roiPopupClosedHandler(event));
        return basePopup;
    }

    /**
     * Wraps a sampled curve as a continuous function by linear interpolation for the Patlak fit.
     */
    private OneVariableFunction getInterpolator(Curve aCurve) {
        return new LinearInterpolator(aCurve);
    }

    /**
     * Does nothing without primary data. A missing remembered folder falls back to the home
     * directory, and the chosen file's folder becomes the next starting folder.
     */
    public void reqFileBasedInputFunction(Window ownerWindow) {
        if (this.primaryDS != null) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Input Function");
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
                defInputFxPath = fileToOpen.getParentFile();
                useFileBasedInputFunction(fileToOpen);
            }
        }
    }

    /**
     * Replaces inputCurve with the file contents. A null file clears it; a read or number error,
     * or a file with no usable lines, clears it and shows an error alert.
     */
    private void useFileBasedInputFunction(File inputFile) {
        if (inputFile != null) {
            this.inputCurve = new Curve();
            try (FileReader fr = new FileReader(inputFile);
                    BufferedReader br = new BufferedReader(fr)) {
                //Reads "time,activity" lines; lines starting with %% are skipped
                while (br.ready()) {
                    String input = br.readLine();
                    // Lines without exactly two fields are skipped silently, while a field that
                    // fails to parse aborts the whole file. Example: 30,1250.5 adds the point (30,
                    // 1250.5); 30.5,1250 throws because the time must be an integer.
                    if (!input.startsWith("%%")) {
                        String[] components = input.split(",");
                        if (components.length == 2) {
                            int time = Integer.parseInt(components[0]);
                            double activity = Double.parseDouble(components[1]);
                            inputCurve.addPoint(time, activity);
                        }
                    }
                }
            } catch (IOException | NumberFormatException ioe) {
                inputCurve = null;
            } finally {
                // The finally block also runs after a successful read, so an empty file is
                // reported the same way as a parse failure.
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
     * Returns a task for parametric imaging of a PET primary series, or null when the modality is
     * not PT, the model type is unknown, or a Patlak input function cannot be built. LSF needs no
     * input function; PATLAK takes it from the loaded CSV (type File) or from the ROI flagged as
     * input function.
     */
    public Task<Object> ParametricImageTask(String inputFxType) {
        if (primaryDS.Modality().equalsIgnoreCase("PT")) {
            InputFunction input = InputFunctionFactory.getInputFunction("PT");
            // Derived input curves are expressed in minutes, so ROI frame times in seconds are
            // divided by 60 below.
            InputFunction.TIME_SCALE TIME2USE
                    = InputFunction.TIME_SCALE.MINUTES;
            String _modelType = modelType.getValueSafe();
            Boolean useWeightedFit = weightedFit.get();
            switch (_modelType.toUpperCase()) {
                case "PATLAK":
                    OneVariableFunction inputFx = null;
                    // A File input with no loaded curve falls through with inputFx still null and
                    // ends in the missing-input error below.
                    if (inputFxType.equalsIgnoreCase("File")) {
                        if (this.inputCurve != null) {
                            if (this.inputCurve.xValueAt(0) != 0d) {
                                //The loaded curve does not start at time zero,
                                //so scale the population curve to it.
                                Curve popCurve = input.getPopulationCurve(TIME2USE);
                                Curve _inputFx = input.getScaledCurve(popCurve, inputCurve);
                                inputFx = getInterpolator(_inputFx);
                            } else {
                                inputFx = getInterpolator(inputCurve);
                            }
                            return primaryDS.getPatlakTask(inputFx, input, useWeightedFit);
                        }
                    } else {
                        ROIObject blood = null;
                        // If several ROIs are flagged as input function, the last one in
                        // collection order is used; inputFxToggleHandler keeps at most one
                        // flagged.
                        for (ROIObject roi : ROIs) {
                            if (roi.isInputFx()) {
                                blood = roi;
                            }
                        }
                        if (blood != null) {
                            Curve rawInputFx, rawInFx2;
                            // Example: a frame at 90 seconds becomes 1.5 minutes; activities are
                            // copied unchanged.
                            final double sec2min = 60d;
                            switch (inputFxType.toUpperCase()) {
                                case "ROI-MEAN":
                                    // ROI-* types interpolate the ROI curve itself; SCALED-* types
                                    // instead fit the population input curve to the ROI curve via
                                    // getScaledCurve and interpolate that.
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
                                // An unrecognised input type leaves inputFx null, which leads to
                                // the error message below.
                                default:
                                    inputFx = null;
                                    break;
                            }
                        }
                    }
                    if (inputFx != null) {
                        return primaryDS.getPatlakTask(inputFx, input, useWeightedFit);
                    } else {
                        Message.Error("Error!", "Missing Input Function", "Please load a curve or select an ROI for derivation of the tracer input function.");
                    }
                    break;
                // LSF ignores any input function and uses only the weighted-fit flag.
                case "LSF":
                    return primaryDS.getLSFTask(useWeightedFit);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Returns null without primary data; otherwise the series builds the task.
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
     * Snapshots the filter-texture settings into a new object; editing that object does not affect
     * this canvas until setFilterTextureSettingsData is called.
     */
    public FilterTextureSettingsData getFilterTextureSettingsData() {
        return new FilterTextureSettingsData(
                textureKernelSize,
                textureFilterShape,
                textureFilterDomain,
                this.textureFilterLevels,
                this.textureFilterNormalizeIndices);
    }

    /**
     * Only stores the values; nothing is recomputed until getFilteredTextureTask is next called.
     */
    public void setFilterTextureSettingsData(FilterTextureSettingsData ftsd) {
        this.textureKernelSize = ftsd.getKernelSize();
        this.textureFilterShape = ftsd.getFilterShape();
        this.textureFilterDomain = ftsd.getDomain();
        this.textureFilterLevels = ftsd.getLevelsOfGray();
        this.textureFilterNormalizeIndices = ftsd.getNormalIndices();
    }

    /**
     * Domain and shape are passed as their enum names; null without primary data.
     */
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

    /**
     * volume_in_cc is passed through to the series; null without primary data.
     */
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

    /**
     * Window/level presets: a PET submenu when the primary is PT and a CT submenu when either
     * series is CT. PET presets are fractions of the display range; CT presets are Hounsfield
     * limits.
     */
    private Menu getWLMenu() {
        Menu wlMenu = new Menu("W/L");
        if (this.primaryDS != null) {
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
            // Reads as (secondary exists and is CT) or (primary is CT), because && binds tighter
            // than ||.
            if (this.secondaryDS != null && this.secondaryDS.Modality().equalsIgnoreCase("CT")
                    || this.primaryDS.Modality().equalsIgnoreCase("CT")) {
                Menu ctMenu = new Menu(null, new Label("CT"));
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

    /**
     * The fractions go unchanged to the primary LUT canvas via ptWindowLevelHandler.
     */
    private MenuItem getPTWLMenuItem(String name, double floor, double ceiling) {
        MenuItem aMenuItem = new MenuItem(name);
        aMenuItem.setOnAction((ActionEvent t) -> ptWindowLevelHandler(floor, ceiling, t));
        return aMenuItem;
    }

    private MenuItem getCTWLMenuItem(String name, double floor, double ceiling){
        MenuItem aMenuItem = new MenuItem(name);
        // Example tooltip for Lung: -1250Hu < 250Hu.
        String tip = String.format("%.0fHu < %.0fHu", floor, ceiling);
        Label aLabel = new Label(" ");
        aLabel.setTooltip(new Tooltip(tip));
        aMenuItem.setGraphic(aLabel);

        aMenuItem.setOnAction( (event) -> ctWindowLevelHandler(floor, ceiling, event));

        return aMenuItem;
    }

    /**
     * Switches the primary series to another unit system, resamples every ROI so its statistics
     * use the new units, and moves the primary LUT's true range to the new minimum and maximum
     * before redrawing.
     */
    private void setImageUnits(String unitsSelector){
        if (primaryDS!=null){
            primaryDS.setUnitsForTransform(unitsSelector);
            if ((ROIs != null) && (ROIs.size() > 0)) {
                ROIs.stream().forEach((roi) -> {
                    sampleROI(roi);
                    if (roiSampleViewer != null) {
                        roiSampleViewer.modifyROI(roi);
                    }
                });
            }
            // Floor and ceiling fractions refer to this true range, so it must follow the unit
            // change.
            getPrimaryLUT().getTrueCeiling().set(primaryDS.getTrueRangeMax().floatValue());
            getPrimaryLUT().getTrueFloor().set(primaryDS.getTrueRangeMin().floatValue());
            LOGGER.log(Level.INFO, String.format("%s setImageUnit(%s)", 
                    this.getClass().getName(), primaryDS.imageUnitsProperty().get()));
            this.update();
        }
    }

    /**
     * Builds the right-click menu for a voxel; target may be null when the click misses the image,
     * and the create methods then fall back to the triangulation point. Needs primary data because
     * it lists the series' valid units.
     */
    private ContextMenu getPopupMenu(ContextMenu base,Point3D _target){
        base = (null==base)?new ContextMenu():base;
        Point3D target = _target;
        if (defFastROIEnabled.getValue()){
            MenuItem FastROIMenuItem = new MenuItem("Fast-ROI");
            FastROIMenuItem.setOnAction((event) -> fastRoiHandler(target, event));
            // Inserted at index 0 so Fast-ROI stays first, above any ROI properties menu passed in
            // as base.
            base.getItems().add(0, FastROIMenuItem);
        }

        Menu ROIMenuItem = new Menu("New ROI");
        MenuItem SphereMenuItem = new MenuItem("Sphere");
        SphereMenuItem.setOnAction((event) -> sphereHandler(target, event));
        MenuItem CubeMenuItem = new MenuItem("Cube");
        CubeMenuItem.setOnAction((event) -> cubeHandler(target, event));

        MenuItem ThresholdSphereMenuItem= new MenuItem("Threshold Sphere");
        ThresholdSphereMenuItem.setOnAction((event) -> thresholdSphereHandler(target, event));
        MenuItem ThresholdCubeMenuItem = new MenuItem("Threshold Cube");
        ThresholdCubeMenuItem.setOnAction((event) -> thresholdCubeHandler(target, event));

        MenuItem SeedPointMenuItem = new MenuItem("SeedPoint");
        SeedPointMenuItem.setOnAction((event) -> seedPointHandler(target, event));

        ROIMenuItem.getItems().addAll(SphereMenuItem,CubeMenuItem,
                ThresholdSphereMenuItem,ThresholdCubeMenuItem,
                SeedPointMenuItem);

        Menu ImageUnitsMenuItem = new Menu("Image Units");
        // Each unit name becomes an item that calls setImageUnits with that name.
        List<String>imgUnits = primaryDS.validUnits();
        imgUnits.stream().map((imgUnit) -> new MenuItem(imgUnit)).forEachOrdered((aUnitsMenuItem) -> {
            ImageUnitsMenuItem.getItems().add(aUnitsMenuItem);
            aUnitsMenuItem.setOnAction( (event) -> setUnitsHandler(aUnitsMenuItem, event));
        });
        // PET series also get a Settings item that opens the series' unit settings and then
        // reapplies the current units.
        if (primaryDS.Modality().equalsIgnoreCase("PT")){
            ImageUnitsMenuItem.getItems().add(new SeparatorMenuItem());
            MenuItem PTUnitsSettings = new MenuItem("Settings");
            ImageUnitsMenuItem.getItems().add(PTUnitsSettings);
            PTUnitsSettings.setOnAction((event) -> adjustUnitsHandler(event));
        }

        base.getItems().addAll(ROIMenuItem,ImageUnitsMenuItem,getWLMenu());
        return base;
    }

    public void mousePressed(MouseEvent evt) {
        if (mousePressedPoint == null) { // becareful you may still have a previous mouse event pressed
            // A fresh press resets the selection, picks the ROI under the cursor and, on a right
            // click without Ctrl, shows the context menu; a press while an earlier one is still
            // recorded only clears that record.
            activeROI = setActiveROI(null);
            activeOffsets = null;
            mousePressedPoint = new Point2D(evt.getX(), evt.getY());
            // MIP views skip picking and menus, since screenToImage returns null for them.
            if (!layoutMode().equals(LAYOUT_MODE.MIP)) {
                Point3D target = screenToImage(evt);
                // The stream visits ROIs in order and both steps run for each match, so when ROIs
                // overlap the last one containing the point becomes active.
                ROIs.stream().filter((roi) -> (roi.contains(target))).map((roi) -> {
                    activeROI = setActiveROI(roi);
                    return roi;
                }).forEachOrdered((roi) -> {
                    // Offset is centre minus pressed voxel, e.g. centre (50,40,20) pressed at
                    // (48,40,20) gives (2,0,0).
                    activeOffsets = roi.getCenter().subtract(target);
                });
                // Ctrl with the right button is left to dragging; without Ctrl the menu opens at
                // the screen point.
                if (evt.isSecondaryButtonDown() && !evt.isControlDown()) {
                    popup = getPopupMenu((null!=activeROI)?roiPopupMenu():null,target);
                    popup.show(getScene().getWindow(), evt.getScreenX(), evt.getScreenY());
                }
            }
        } else {
            mousePressedPoint = null;
        }
    }

    /**
     * Centres the sliders on the ROI's triangulation coordinate and selects it; null is ignored.
     */
    public void triangulateToROI(ROIObject _roi) {
        if (null != _roi) {
            triangulateTo(_roi.getTriangulationCoordinate());
            activeROI = setActiveROI(_roi);
        }
    }

    /**
     * Moves all three sliders to a voxel; the axial slider counts from the far end, so z 20 of 100
     * slices sets it to 79. The sliders must already be registered.
     */
    public void triangulateTo(Point3D target) {
        axialScroller.setValue((primaryDS.Slices() - target.getZ()) - 1);
        sagitalScroller.setValue(target.getX());
        coronalScroller.setValue(target.getY());
    }

    /**
     * Creates an ROI from the Fast-ROI defaults at the target. An unrecognised type leaves aROI
     * null and nothing is added. Example: size 12.7 gives radius 12 and threshold 40 gives 0.4.
     */
    public void dropFastROI(Point3D target){
        if (primaryDS != null){
            ROIObject aROI = null;
            String reqROI = defFastROIType.get().toUpperCase();
            String tClassDescription = defFastROITissueClass.get();
            int roiRadius = defFastROISize.intValue();
            double roiThreshold = defFastROIThreshold.doubleValue()/100.;
            Color  roiColor = (Color) defFastROIColor.get();

            switch (reqROI){

                case "SPHERE-SOLID":
                    // New ROIs are numbered one past the current count.
                    aROI = createSphereROI(target, ROIs.size() + 1,roiRadius,tClassDescription,roiColor);
                break;

                case "CUBE-SOLID":
                    aROI = createCubeROI(target, ROIs.size() + 1,roiRadius,tClassDescription,roiColor);
                break;

                case "SPHERE-THRESHOLD":
                    aROI = createThresholdSphereROI(target, ROIs.size() + 1,roiRadius,roiThreshold,tClassDescription,roiColor);
                break;

                case "CUBE-THRESHOLD":
                    aROI = createThresholdCubeROI(target, ROIs.size() + 1,roiRadius,roiThreshold,tClassDescription,roiColor);
                break;

                case "SEED-THRESHOLD":
                    aROI = createSeedPointROI(target, ROIs.size() + 1,roiRadius,roiThreshold,tClassDescription,roiColor);
                break;

            }
            if (aROI!=null) addROI(aROI);
        }
    }

    public void dropSphere(Point3D target) {
        if (primaryDS != null) {
            ROIObject aROI = createSphereROI(target, ROIs.size() + 1,getDefVOIRadius());
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }

    public void dropCube(Point3D target) {
        if (primaryDS != null) {
            // With primary data the default radius is 15, so the cube gets 60 and the threshold
            // cube below 30; both threshold shapes and the seed point use 0.5.
            ROIObject aROI = createCubeROI(target, ROIs.size() + 1, getDefVOIRadius()*4.);
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }

    public void dropThresholdSphere(Point3D target) {
        if (primaryDS != null) {
            ROIObject aROI = createThresholdSphereROI(target, ROIs.size() + 1,getDefVOIRadius(),.5);
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }

    public void dropThresholdCube(Point3D target) {
        if (primaryDS != null) {
            ROIObject aROI = createThresholdCubeROI(target, ROIs.size() + 1,2.*getDefVOIRadius(),.5);
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }

    public void dropSeedPoint(Point3D target) {
        if (primaryDS != null) {
            ROIObject aROI = createSeedPointROI(target, ROIs.size() + 1,getDefVOIRadius(),.5);
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }

    /**
     * Adds, samples and registers the ROI, then moves the sliders to its centre and redraws. A
     * reference ROI first clears the reference flag on all existing ROIs, so at most one stays
     * marked.
     */
    private void addROI(ROIObject aROI){
        if (aROI.isReference()){
            ROIs.stream().forEach((roi) -> { roi.setReference(false); });
        } 
        ROIs.add(aROI);
        sampleROI(aROI);
        if (roiSampleViewer != null) {
            roiSampleViewer.registerROI(aROI);
        }
        triangulateTo(aROI.getCenter());
        this.update();
    }

    /**
     * Enlarges the ROI via fatten, then resamples every ROI, not just this one, and redraws.
     */
    private void growROI(ROIObject aROI){
        aROI.fatten();
        this.refreshROIs();
        this.update();
    }

    /**
     * A null target uses the current triangulation point, so menu actions outside the image still
     * place the ROI at the crosshair. Returns null without primary data.
     */
    private ROIObject createCubeROI(Point3D target, int roi_num, double radius) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new CubeROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius);
        }
        return aROI;
    }

    /**
     * The overloads taking a tissue class and color apply both after construction; a null from the
     * base overload is passed on unchanged.
     */
    private ROIObject createCubeROI(Point3D target, int roi_num, double radius,String tissueClass, Color roiColor){
        ROIObject aROI = createCubeROI(target, roi_num,radius);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    private ROIObject createSphereROI(Point3D target, int roi_num, double radius) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new SphereROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius);
        }
        return aROI;
    }

    private ROIObject createSphereROI(Point3D target, int roi_num, double radius,String tissueClass, Color roiColor){
        ROIObject aROI = createSphereROI(target, roi_num,radius);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    /**
     * percentOfMax is a fraction: 0.5 from the menu, or the Fast-ROI percentage divided by 100.
     */
    private ROIObject createThresholdSphereROI(Point3D target, int roi_num, double radius, double percentOfMax) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new threshSphereROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius, percentOfMax);
        }
        return aROI;
    }

    private ROIObject createThresholdSphereROI(Point3D target, int roi_num, double radius, 
            double percentOfMax,String tissueClass, Color roiColor){
        ROIObject aROI = createThresholdSphereROI(target, roi_num,radius,percentOfMax);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    private ROIObject createThresholdCubeROI(Point3D target, int roi_num, double radius, double percentOfMax) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new threshCubeROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius, percentOfMax);
        }
        return aROI;
    }

    private ROIObject createThresholdCubeROI(Point3D target, int roi_num, double radius, 
            double percentOfMax, String tissueClass, Color roiColor){
        ROIObject aROI = createThresholdCubeROI(target, roi_num,radius,percentOfMax);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    /**
     * Seed point ROIs take a radius and a threshold fraction like the threshold shapes.
     */
    private ROIObject createSeedPointROI(Point3D target, int roi_num, double radius, double threshold) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new SeedPointROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius, threshold);
        }
        return aROI;
    }

    private ROIObject createSeedPointROI(Point3D target, int roi_num, double radius, double threshold, 
            String tissueClass, Color roiColor){
        ROIObject aROI = createSeedPointROI(target, roi_num, radius, threshold);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    /**
     * Places a 15-voxel sphere named PERCIST-REF at the liver centroid found in the current
     * transformed volume, marks it as the reference and stores its statistics at the current time
     * point. Requires LBM units; returns false without primary data or when no such ROI exists
     * afterwards.
     */
    public boolean autoReferenceROI(){
        if (primaryDS!=null){
            // Any earlier auto reference is removed first, so repeated calls keep exactly one.
            if (null!=percistROI){
                if (roiSampleViewer != null) {
                    roiSampleViewer.removeROI(percistROI);
                }
                percistReference = null;
                ROIs.remove(percistROI);
                percistROI = null;       
            }
            if (primaryDS.imageUnitsProperty().getValue().equalsIgnoreCase("LBM")){
                float [][][] data = primaryDS.getCurrentTransformedVolume();
                float radius = 15.0f;

                float liverData [][][] = LiverDetector.removeContraLateralData(data);
                float floor = 0.9f;
                float SDLimit = 0.5f;
                LiverAppInterface.DETECTMETHOD detectMethod = LiverAppInterface.DETECTMETHOD.SLICE;
                coords3D liverCentroid = LiverDetector.detectLiver(liverData, floor, SDLimit, detectMethod);

                Point3D target = new Point3D(liverCentroid.getX(),liverCentroid.getY(),liverCentroid.getZ());
                percistROI = createSphereROI(target, ROIs.size() + 1, radius);
                percistROI.setRoiName("PERCIST-REF");
                percistROI.setReference(true);
                String tissueDesc = null;
                // a "Reference" tissue class is preferred; "Liver" is the fallback
                for(Map.Entry<Integer, TissueClass> entry: getTissueClassFamily().entrySet()){
                    if (entry.getValue().getDescription().equalsIgnoreCase("Reference")){
                        tissueDesc = entry.getValue().getDescription();
                    } else if ((tissueDesc==null)&&(entry.getValue().getDescription().equalsIgnoreCase("Liver"))){
                        tissueDesc = entry.getValue().getDescription();
                    }
                }
                // Reference wins over Liver whatever the map order, since Liver is taken only
                // while nothing is chosen and Reference overwrites; with neither present the ROI
                // keeps its default class.
                if (null!=tissueDesc) percistROI.setTissueClass(tissueDesc);
                addROI(percistROI);
                ObservableList<ROIStatistics> sampleList = percistROI.getStatistics();
                // Statistics are indexed by time point; the value is captured now and not updated
                // when the time point changes.
                percistReference = sampleList.get(primaryDS.getTimePoint());

            } else {
                Message.Error("Image Units Error", "SUV-LBM Required", "Auto-Detection of liver requires an image with units of SUV-LBM.");
            }
            // After the units error, any earlier reference has already been removed, so this
            // returns false.
            return percistROI!=null;
        } else return false;
    }

    public ROIStatistics getPERCISTStatistics(){
        return percistReference;
    }

    /**
     * Creates the viewer on first use and registers every existing ROI after resampling; later
     * calls only show it. Returns early without primary data, leaving the viewer null.
     */
    public void openROISampleViewer() throws IOException {
        if (null == roiSampleViewer) {
            if (primaryDS==null) return;
            roiSampleViewer = new ROISamplePanelController(this,primaryDS,secondaryDS);
            if ((ROIs != null) && (ROIs.size() > 0)) {
                refreshROIs();
                ROIs.stream().forEach((roi) -> {
                    roiSampleViewer.registerROI(roi);
                });
            }

        }
        roiSampleViewer.show();
    }

    /**
     * Closes and discards the viewer; it is rebuilt, with every ROI registered again, only if it
     * was showing.
     */
    public void rebuildROISampleViewer() throws IOException {
        if (null != roiSampleViewer) {
            boolean wasVisible = roiSampleViewer.isShowing();
            roiSampleViewer.close();
            roiSampleViewer = null;
            if (wasVisible){
                openROISampleViewer();
            }
        }
    }

    /**
     * Every sample uses both texture parameter sets, whether or not a secondary series is loaded.
     */
    private void sampleROI(ROIObject roi) {
        roi.sampleROI(getTextureAnalysisParams(),getTextureAnalysisParamsSecondary());
    }

    /**
     * While the context menu is showing, the release only redraws, so the selection survives for
     * the menu's actions.
     */
    private void mouseReleased(MouseEvent evt) {
        if ((popup == null) || ((popup != null) && (!popup.isShowing()))) {
            popup = null;
            mousePressedPoint = null;
            // With smart refresh on, a dragged ROI is sampled once here rather than on each drag
            // step.
            if ((activeROI != null) && _smartRefresh) {
                sampleROI(activeROI);
            }
            setActiveROI(null);
            activeOffsets = null;
        }
        update();
    }

    /**
     * Moves the selected flag from the old ROI to the new one, redraws, and returns the new one so
     * callers can assign it in one step.
     */
    private ROIObject setActiveROI(ROIObject aROI) {
        if (null != activeROI) {
            activeROI.setSelected(false);
        }
        activeROI = aROI;
        if (null != activeROI) {
            activeROI.setSelected(true);
        }
        update();
        return activeROI;
    }

    /**
     * Primary-button drags move the crosshair to the voxel, unless Ctrl is held, and drag the
     * active ROI; secondary-button drags on empty space page through slices by vertical travel.
     * Points outside the image are ignored.
     */
    private void mouse_dragged(MouseEvent evt) {
        Point3D point = screenToImage(evt);
        MouseButton button = evt.getButton();
        if (point != null) {
            if (button.equals(MouseButton.PRIMARY)) {
                // Ctrl keeps the slices still so an ROI can be moved without changing the view.
                if (!evt.isControlDown()){ 
                    axialScroller.setValue((primaryDS.Slices() - point.getZ()) - 1);
                    sagitalScroller.setValue(point.getX());
                    coronalScroller.setValue(point.getY());
                }
                if (null != activeROI) {
                    activeROI.moveTo(point, evt);
                    update();
                    // Without smart refresh the ROI is resampled on every step, one sample per
                    // mouse event.
                    if (!_smartRefresh) {
                        sampleROI(activeROI);
                    }
                }
            } else if ((mousePressedPoint != null) && (button.equals(MouseButton.SECONDARY)) && (activeROI == null)) {
                // In TCS the x position picks the view the same way as in screenToImage.
                LAYOUT_MODE lm = layoutMode();
                if (lm.equals(LAYOUT_MODE.TCS)){
                    double xOffset = evt.getX()/getZoom();
                    if (xOffset< primaryDS.Columns()){
                        lm = LAYOUT_MODE.Coronal;
                    } else if (xOffset< (primaryDS.Columns()+primaryDS.Rows())){
                        lm = LAYOUT_MODE.Sagital;
                    } else {
                        lm = LAYOUT_MODE.Axial;
                    }
                }
                // Upward travel gives a positive offset. Example: press at y 200, drag to 190 in
                // the axial view at slice z 30 of 100: the slider goes to 69 + 10 = 79.
                double offset = mousePressedPoint.getY() - evt.getY();

                switch (lm) {
                    case Axial:
                        axialScroller.setValue(((primaryDS.Slices() - point.getZ()) - 1) + offset);
                        break;
                    case Sagital:
                        sagitalScroller.setValue(point.getX() + offset);
                        break;
                    case Coronal:
                        coronalScroller.setValue(point.getY() + offset);
                        break;
                }
                // Resetting the anchor makes each step relative to the previous event, not to the
                // original press.
                mousePressedPoint = new Point2D(evt.getX(),evt.getY());
            }
        }
    }

    /**
     * Each wheel event moves one step: with Ctrl on a dynamic series the time point, otherwise the
     * slice of the view under the cursor or the MIP angle. Slice and angle positions wrap at both
     * ends.
     */
    private void mouseWheelEvent(ScrollEvent evt) {

        LAYOUT_MODE lm = layoutMode();

        // One step in the direction of the wheel motion
        double scrollerAdjustment = Math.signum(evt.getDeltaY());

        if (primaryDS.isDynamic() && evt.isControlDown()) { // Advance timepoint when Axial, Sagital, or Coronal view...

            double newTP = timepointScroller.getValue() + scrollerAdjustment;
            timepointScroller.setValue(newTP);

        } else {

            if (lm.equals(LAYOUT_MODE.TCS)) { // When TCs are displayed set reference mode based on the mouse wheel's x position

                double xOffset = evt.getX() / getZoom();
                if (xOffset < primaryDS.Columns()) {
                    lm = LAYOUT_MODE.Coronal;
                } else if (xOffset < (primaryDS.Columns() + primaryDS.Rows())) {
                    lm = LAYOUT_MODE.Sagital;
                } else {
                    lm = LAYOUT_MODE.Axial;
                }
            }

            switch (lm) {
                case Axial:
                    // Example with 100 slices: position 0 stepped by -1 gives -1, which wraps to
                    // 99; position 99 stepped by +1 wraps to 0.
                    double newPos = axialPosition.get() + scrollerAdjustment;
                    if (newPos < 0) {
                        newPos = newPos + primaryDS.Slices();
                    } else if (newPos >= primaryDS.Slices()) {
                        newPos = newPos - primaryDS.Slices();
                    }
                    axialScroller.setValue(newPos);
                    break;
                case Sagital:
                    newPos = sagitalPosition.get() + scrollerAdjustment;
                    if (newPos < 0) {
                        newPos = newPos + primaryDS.Columns();
                    } else if (newPos >= primaryDS.Columns()) {
                        newPos = newPos - primaryDS.Columns();
                    }
                    sagitalScroller.setValue(newPos);
                    break;
                case Coronal:
                    newPos = coronalPosition.get() + scrollerAdjustment;
                    if (newPos < 0) {
                        newPos = newPos + primaryDS.Rows();
                    } else if (newPos >= primaryDS.Rows()) {
                        newPos = newPos - primaryDS.Rows();
                    }
                    coronalScroller.setValue(newPos);
                    break;
                // MIP wraps at MAX_MIP_ROTATIONS, e.g. 35 + 1 becomes 0 with 36 rotations.
                case MIP:
                    newPos = mipPosition.get() + scrollerAdjustment;
                    if (newPos < 0) {
                        newPos = newPos + MAX_MIP_ROTATIONS;
                    } else if (newPos >= MAX_MIP_ROTATIONS) {
                        newPos = newPos - MAX_MIP_ROTATIONS;
                    }
                    mipScroller.setValue(newPos);
                    break;
                default:
                    break;
            }

        }
        // Consuming the event keeps it from reaching the enclosing ScrollPane, which would
        // otherwise scroll as well.
        evt.consume();
    }

    ///////////////////////////////////// Section: Texture Analysis Parameters /////////////////////////////////////
    public void resetPrimaryTextureAnalysisParameters() {
        // Defaults: local domain, 32 gray levels, width 1.0 and all three flags off; the secondary
        // reset uses the same values.
        updateTextureAnalysisParameters(new TextureData(TextureData.Domain.Local, (short) 32, 1.0f, false, false, false));
    }

    /**
     * Stores the primary texture settings and, when a primary series and ROIs exist, resamples
     * every ROI and refreshes its viewer header before redrawing; null is ignored.
     */
    public void updateTextureAnalysisParameters(TextureData sopd) {

        if (sopd != null) { // Shouldn't be - check to be sure regardless
            textureDomain = sopd.getDomain();
            textureGrayLevels = sopd.getLevelsOfGray();
            textureGrayLevelWidth = sopd.getGrayLevelWidth();
            textureUseVariableBinning = sopd.getUseVariableGrayLevelBinSize();
            textureForceSymmetry = sopd.forceSymmetry();
            textureQuantizationNormalization = sopd.quantizationNormalization();

            if (primaryDS != null && ROIs != null && ROIs.size() > 0) {
                ROIs.stream().forEach(roi -> {
                    sampleROI(roi);
                    if (roiSampleViewer != null) {
                        roiSampleViewer.refreshHeader(roi);
                    }
                });
                update();
            }
        }
    }

    public void resetSecondaryTextureAnalysisParameters() {
        updateTextureAnalysisParametersSecondary(new TextureData(TextureData.Domain.Local, (short) 32, 1.0f, false, false, false));
    }

    /**
     * As the primary version, but resampling happens only when a secondary series is loaded.
     */
    public void updateTextureAnalysisParametersSecondary(TextureData sopd) {

        if (sopd != null) { // Shouldn't be - check to be sure regardless
            textureDomainSecondary = sopd.getDomain();
            textureGrayLevelsSecondary = sopd.getLevelsOfGray();
            textureGrayLevelWidthSecondary = sopd.getGrayLevelWidth();
            textureUseVariableBinningSecondary = sopd.getUseVariableGrayLevelBinSize();
            textureForceSymmetrySecondary = sopd.forceSymmetry();
            textureQuantizationNormalizationSecondary = sopd.quantizationNormalization();

            if (secondaryDS != null && ROIs != null && ROIs.size() > 0) {
                ROIs.stream().forEach(roi -> {
                    sampleROI(roi);
                    if (roiSampleViewer != null) {
                        roiSampleViewer.refreshHeader(roi);
                    }
                });
                update();
            }
        }
    }

    /**
     * Returns a new object on each call, so callers cannot change the stored settings through it.
     */
    public TextureData getTextureAnalysisParams() {
        return new TextureData(textureDomain, textureGrayLevels, textureGrayLevelWidth, textureUseVariableBinning, textureForceSymmetry, textureQuantizationNormalization);
    }

    public TextureData getTextureAnalysisParamsSecondary() {
        return new TextureData(textureDomainSecondary, textureGrayLevelsSecondary, textureGrayLevelWidthSecondary, textureUseVariableBinningSecondary, textureForceSymmetrySecondary, textureQuantizationNormalizationSecondary);
    }

    /**
     * Returns the canvas to its empty state: unbinds units and correlation settings, drops both
     * series, the viewer and all ROIs, resets sliders and LUTs, and empties both caches. Unbinding
     * must come before primaryDS is nulled, since the bindings sit on the series.
     */
    public void clearWorkspace() {

        primaryUnitsProperty().unbind();
        primaryUnitsProperty().setValue("UNITS");
        if (primaryDS != null) {
            primaryDS.correlationMaskProperty().unbind();
            primaryDS.correlationR2MaskProperty().unbind();
            primaryDS.correlationMaskValueProperty().unbind();
        }
        primaryDS = null;

        if (secondaryDS != null) {
            secondaryUnitsProperty().unbind();
            secondaryUnitsProperty().setValue("UNITS");
            secondaryDS = null;
        }

        if (roiSampleViewer != null) {
            roiSampleViewer.close();
            roiSampleViewer = null;
        }

        ROIs.clear();

        // With no data the planar sliders get a placeholder range of 100: 0 to 99, value 50.
        initPlanarScroller(axialScroller, 100);
        initPlanarScroller(sagitalScroller, 100);
        initPlanarScroller(coronalScroller, 100);
        initMIPScroller(mipScroller, MAX_MIP_ROTATIONS);

        clearPrimaryImgBuffers();
        clearSecondsaryImgBuffers();

        // The primary LUT is reset and set non-inverted; the secondary LUT is only reset.
        getPrimaryLUT().reset();
        getPrimaryLUT().setInverted(false);
        getSecondaryLUT().reset();

        resetPrimaryTextureAnalysisParameters();
        resetSecondaryTextureAnalysisParameters();

        // Asks the JVM to reclaim the released series and cached frames; it is a request only.
        System.gc();
        invalidate();
    }

    ///////////////////////////////////// Section: Data Handling /////////////////////////////////////
    public void setupData(DicomSeries ds) {

        // Makes ds the primary series and rebuilds sliders, caches, viewer and bindings for it;
        // the sliders must already be registered through registerUI.
        primaryDS = ds;
        primaryDS.DeIdentify(deidentifyProperty().get());

        initPlanarScroller(axialScroller, primaryDS.Slices());
        initPlanarScroller(sagitalScroller, primaryDS.Columns());
        initPlanarScroller(coronalScroller, primaryDS.Rows());
        initMIPScroller(mipScroller, MAX_MIP_ROTATIONS);

        // Only dynamic series set up the time-point slider; its labels show each frame's start
        // time in seconds.
        if (primaryDS.isDynamic()) {
            Pair<String, int[]> optimal = new Pair("seconds", primaryDS.FrameTimesInSecondsFromStart());
            initTPScroller(timepointScroller, optimal.getKey(), optimal.getValue());
        }

        try {
            // A viewer failure is logged and leaves roiSampleViewer null; callers in this class
            // check for null before using it.
            roiSampleViewer = new ROISamplePanelController(this, primaryDS, secondaryDS);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        // Buffers are sized [time slices][positions] per view, with MAX_MIP_ROTATIONS positions
        // for MIP.
        createPrimaryImgBuffers();

        // The series' display units start at its native units; primaryUnits then follows them one
        // way through the binding.
        primaryDS.imageUnitsProperty().set(primaryDS.Units());
        primaryUnitsProperty().bind(primaryDS.imageUnitsProperty());
        // Correlation settings flow from this canvas into the series; while bound, the series' own
        // properties cannot be set directly.
        primaryDS.correlationMaskProperty().bind(correlationMaskProperty());
        primaryDS.correlationR2MaskProperty().bind(correlationR2MaskProperty());
        primaryDS.correlationMaskValueProperty().bind(correlationMaskValueProperty());
        primaryDS.correlationRPositiveProperty().bind(correlationRPositiveProperty());

        invalidate();
    }

    /**
     * Switches which image the primary series shows, empties the primary cache and reapplies the
     * current units, which resamples ROIs and redraws.
     */
    public void setDisplayMode(String newDisplayMode) {
        if (primaryDS != null) {
            primaryDS.setDisplaySource(newDisplayMode);
            clearPrimaryImgBuffers();
            setImageUnits(primaryDS.imageUnitsProperty().get());
            if (ROIs.size() > 0 && roiSampleViewer != null && roiSampleViewer.isShowing()) {
                roiSampleViewer.refreshTable();
            }
        }
    }

    /**
     * Attaches ds as the secondary series over the loaded primary, computing scale factors between
     * the voxel grids, building caches and resampling every ROI with it. Without a primary it
     * becomes the primary instead.
     */
    public void addAnatomy(DicomSeries ds) {

        if (primaryDS != null) {

            secondaryDS = ds;
            secondaryDS.DeIdentify(deidentifyProperty().get());

            // a2f values are primary over secondary voxel size; widths are the secondary extent in
            // primary pixels. Example: primary voxel 4 mm, secondary 1 mm with 512 columns gives
            // axial_a2fX 4 and axial_aWidth 128.
            axial_a2fX = (double) primaryDS.VoxelX() / (double) secondaryDS.VoxelX();
            axial_a2fY = (double) primaryDS.VoxelY() / (double) secondaryDS.VoxelY();
            axial_aWidth = ((double) secondaryDS.VoxelX() * secondaryDS.Columns()) / (double) primaryDS.VoxelX();
            axial_aHeight = ((double) secondaryDS.VoxelY() * secondaryDS.Rows()) / (double) primaryDS.VoxelY();

            sag_a2fX = (double) primaryDS.VoxelY() / (double) secondaryDS.VoxelY();
            sag_aWidth = ((double) secondaryDS.VoxelY() * secondaryDS.Rows()) / (double) primaryDS.VoxelY();

            cor_a2fX = (double) primaryDS.VoxelX() / (double) secondaryDS.VoxelX();
            cor_aWidth = ((double) secondaryDS.VoxelX() * secondaryDS.Columns()) / (double) primaryDS.VoxelX();

            anatomyOrigin = secondaryDS.Origin();
            createSecondaryImgBuffers();

            secondaryDS.imageUnitsProperty().set(secondaryDS.Units());
            secondaryUnitsProperty().bind(secondaryDS.imageUnitsProperty());

            // Register the anatomy with any preexisting ROIs...
            if (ROIs != null && ROIs.size() > 0) {

                // Each ROI gets the secondary source before it is sampled, so the new sample
                // covers both series.
                ROIs.stream()
                        .map(roi -> {
                            roi.addSecondarySource(secondaryDS);
                            return roi;
                        })
                        .map(roi -> {
                            sampleROI(roi);
                            return roi;
                        })
                        .filter(roi -> roiSampleViewer != null)
                        .forEachOrdered(roi -> {
                            roiSampleViewer.registerROISecondary(roi);
                        });

            }

            // The secondary LUT range follows the secondary series' true values, as setImageUnits
            // does for the primary.
            getSecondaryLUT().getTrueCeiling().set(secondaryDS.getTrueRangeMax().floatValue());
            getSecondaryLUT().getTrueFloor().set(secondaryDS.getTrueRangeMin().floatValue());

            // Anatomy always starts inverted; invalidateAnatomy then drops any frames rendered
            // with the old LUT.
            getSecondaryLUT().setInverted(true);
            invalidateAnatomy();
        } else { // No primary data yet - load this series as the primary
            setupData(ds);
        }
    }

    ///////////////////////////////////// Section: Canvas Properties /////////////////////////////////////
    public void setFont(Font aFont) {
        // Before initialize has obtained gc, only the stored font changes; annotate draws with
        // gc's font.
        annotationFont = aFont;
        if (gc != null) {
            gc.setFont(aFont);
            invalidate();
        }
    }

    public Font getFont() {
        return annotationFont;
    }

    public void setFontColor(Color aColor) {
        // Redraws through invalidate, which also drops the primary cache.
        annotationColor = aColor;
        if (gc != null) {
            invalidate();
        }
    }

    public Color getFontColor() {
        return annotationColor;
    }

    ///////////////////////////////////// Section: Save As... /////////////////////////////////////
    private List<FileChooser.ExtensionFilter> getExportableDataFormats() {

        // Offers each ImageIO writer suffix once, MP4 except in TCS, the voxel text export when
        // ROIs exist, and the tissue mapping always; without primary data only the mapping is
        // offered.
        ArrayList<FileChooser.ExtensionFilter> validFormats = new ArrayList<>();

        if (primaryDS != null) {
            String[] imageIOFormats = StringUtilities.unique(ImageIO.getWriterFileSuffixes());

            for (String imgFormat : imageIOFormats) {
                validFormats.add(new FileChooser.ExtensionFilter(
                        String.format("%s (*.%s)", imgFormat.toUpperCase(), imgFormat.toLowerCase()),
                        String.format("*.%s", imgFormat.toLowerCase())));
            }

            if (!layoutMode().equals(LAYOUT_MODE.TCS)) {
                validFormats.add(new FileChooser.ExtensionFilter("Movie (*.mp4)", "*.mp4"));
            }

            if (ROIs != null && ROIs.size() > 0) {
                validFormats.add(new FileChooser.ExtensionFilter("VOI voxel mappings (*.txt)", "*.txt"));
            }
        }

        validFormats.add(new FileChooser.ExtensionFilter("Tissue Classifications (*.map)", "*.map"));
        return validFormats;
    }

    ///////////////////////////////////// Section: Save ROIs... /////////////////////////////////////
    public void SaveROIsRequested(Window ownerWindow) {

        // Does nothing when there are no ROIs. Names ending nii.gz get mask files; any other name
        // is written as the ROI text template.
        if (ROIs != null && ROIs.size() > 0) {

            if (!defFileSaveROIsPath.exists()) {
                defFileSaveROIsPath = new File(System.getProperty("user.home"));
            }

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save ROIs...");
            fileChooser.setInitialDirectory(defFileSaveROIsPath);

            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ROI Template (*.roi)", "*.roi"));
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Lantedex (*.nii.gz)", "*.nii.gz"));

            File fileToSaveTo = fileChooser.showSaveDialog(ownerWindow);

            if (fileToSaveTo != null) {
                defFileSaveROIsPath = fileToSaveTo.getParentFile();

                if (fileToSaveTo.getName().endsWith("nii.gz")) {
                    saveROIMasks(fileToSaveTo);
                } else {
                    saveROIs(fileToSaveTo);
                }
            }

        }
    }

    /**
     * Writes the tissue-class mask of all ROIs to the file, then one 0/1 mask per class present as
     * <name>_<class>.nii.gz in defFileSaveROIsPath (the folder chosen in SaveROIsRequested).
     */
    private void saveROIMasks(File fileToSaveTo) {
        // Mask dimensions follow [slice][row][column] of the primary series; each ROI writes its
        // class value into the array it is given and returns it.
        byte[][][] classMask = new byte[primaryDS.Slices()][primaryDS.Rows()][primaryDS.Columns()];

        for (ROIObject roi : ROIs) {
            classMask = roi.getTissueClassMaskPrimary(classMask);
        }

        float dimX = primaryDS.VoxelX();
        float dimY = primaryDS.VoxelY();
        float dimZ = primaryDS.VoxelZ();

        Nifti1File nFile = new Nifti1File(classMask, dimX, dimY, dimZ, Nifti1DataTypes.DATA_UNITS.NU_MM, ByteOrder.LITTLE_ENDIAN);
        nFile.exportNifti1File(fileToSaveTo);

        String basename = fileToSaveTo.getName();
        // Example: study.nii.gz gives basename study, so a class named Liver is written as
        // study_Liver.nii.gz in the same folder.
        basename = basename.substring(0, basename.indexOf(".nii.gz"));

        TissueClassFamily _tcf = getTissueClassFamily();
        for (String tcName : _tcf.getTissueClassNames()) {
            TissueClass tc = _tcf.getTissueClass(tcName);
            byte tcVal = tc.getValueAsByte();

            // Bytes are signed, so only class values from 1 to 127 pass this test.
            if (tcVal > 0) {

                System.out.println(String.format("Evaluating for presence of: %s class", tcName));
                boolean containsTissue = false;
                byte[][][] classMask2 = new byte[classMask.length][classMask[0].length][classMask[0][0].length];

                for (int z = 0; z < classMask2.length; z++) {
                    for (int y = 0; y < classMask2[0].length; y++) {
                        for (int x = 0; x < classMask2[0][0].length; x++) {
                            if (classMask[z][y][x] == tcVal) {
                                containsTissue = true;
                                classMask2[z][y][x] = 1;
                            }
                        }
                    }
                }

                // A file is written only for a class with at least one voxel; it holds 1 where
                // that class was found and 0 elsewhere.
                if (containsTissue) {
                    String classFilename = String.format("%s_%s.nii.gz", basename, tcName);
                    File classFile2Export = new File(defFileSaveROIsPath, classFilename);
                    nFile = new Nifti1File(classMask2, dimX, dimY, dimZ, Nifti1DataTypes.DATA_UNITS.NU_MM, ByteOrder.LITTLE_ENDIAN);
                    nFile.exportNifti1File(classFile2Export);
                }
            }
        }
    }

    ///////////////////////////////////// Section: Save As... /////////////////////////////////////
    public void SaveAsRequested(Window ownerWindow) {

        // A missing remembered folder falls back to home; the chosen folder is remembered and
        // SaveAs dispatches on the file's extension.
        if (!defFileSaveAsPath.exists()) {
            defFileSaveAsPath = new File(System.getProperty("user.home"));
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save As...");
        fileChooser.setInitialDirectory(defFileSaveAsPath);
        fileChooser.getExtensionFilters().addAll(getExportableDataFormats());

        File fileToSaveTo = fileChooser.showSaveDialog(ownerWindow);
        if (fileToSaveTo != null) {
            defFileSaveAsPath = fileToSaveTo.getParentFile();
            SaveAs(fileToSaveTo);
        }
    }

    private void SaveAs(File file) {
        try {

            // The text after the last dot, upper-cased, picks the writer, e.g. scan.png gives PNG.
            // MP4, VOI, TXT and MAP have their own writers; anything else goes to ImageIO.
            String format = file.getName().substring(file.getName().lastIndexOf(".") + 1).toUpperCase();

            if (format.equalsIgnoreCase("MP4")) {
                saveStackAsMP4(file.getAbsolutePath());
            } else if (format.equalsIgnoreCase("VOI")) {
                saveROIs(file);
            } else if (format.equalsIgnoreCase("TXT")) {
                saveROIValues(file);
            } else if (format.equalsIgnoreCase("MAP")) {
                saveTissueClassificationMapping(file);
            } else {

                int w = (int) getWidth();
                int h = (int) getHeight();
                // Snapshot of the canvas at its present size on a transparent background.
                WritableImage wi = new WritableImage(w, h);
                SnapshotParameters sp = new SnapshotParameters();
                sp.setFill(Color.TRANSPARENT);
                wi = snapshot(sp, wi);

                try {

                    w = (int) wi.getWidth();
                    h = (int) wi.getHeight();

                    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

                    for (int r = 0; r < h; r++) {
                        for (int c = 0; c < w; c++) {
                            // Copying into TYPE_INT_RGB discards the alpha channel.
                            bi.setRGB(c, r, wi.getPixelReader().getArgb(c, r));
                        }
                    }

                    // ImageIO.write returns false without throwing when it has no writer for the
                    // format name.
                    ImageIO.write(bi, format, file);
                } catch (IOException ioe) {
                    LOGGER.log(Level.SEVERE, null, ioe);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    ///////////////////////////////////// Section: Generating Training Data /////////////////////////////////////
    public boolean classificationDataIsValid() {

        // True only when at least one ROI exists and every ROI's tissue class value is above 1.
        boolean status = false;
        if (ROIs != null && ROIs.size() > 0) {

            boolean reviewStatus = true;

            for (ROIObject roi : ROIs) {
                reviewStatus = reviewStatus && roi.getTissueClass().getValue().intValue() > 1;
            }

            return reviewStatus;
        }

        return status;
    }

    /**
     * The exporters receive this canvas's series and ROI collection themselves.
     */
    public Task<Object> getMLBinningTask(ClassificationData classData) {
        return new MLExporter(primaryDS, secondaryDS, ROIs, classData);
    }

    public Task<Object> getPhantomExportTask(String exportPath) {
        return new PhantomExporter(exportPath, primaryDS);
    }

    public Task<Object> getPatlakExportTask(String exportPath) {
        return new PatlakExporter(exportPath, primaryDS);
    }

    ///////////////////////////////////// Section: ROI Import Formats /////////////////////////////////////
    private List<FileChooser.ExtensionFilter> getImportableROIFormats() {

        ArrayList<FileChooser.ExtensionFilter> validFormats = new ArrayList<>();
        validFormats.add(new FileChooser.ExtensionFilter("ROI (*.roi)", "*.roi"));
        validFormats.add(new FileChooser.ExtensionFilter("RTSS (*.dcm)", "*.dcm"));
        return validFormats;
    }

    public boolean LoadROIsRequested(Window ownderWindow) {

        if (primaryDS != null) {
            final FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load ROI/RTSS");
            // A remembered folder with the Windows extended-length prefix \\?\ is replaced by the
            // home folder before reaching the chooser.
            if (defROIPath.getAbsolutePath().startsWith("\\\\?\\")) {
                defROIPath = new File(System.getProperty("user.home"));
            }
            if (!defROIPath.exists()) {
                defROIPath = new File(System.getProperty("user.home"));
            }
            fileChooser.setInitialDirectory(defROIPath);
            fileChooser.getExtensionFilters().addAll(getImportableROIFormats());

            final File fileToOpen = fileChooser.showOpenDialog(ownderWindow);
            if (fileToOpen != null) {
                defROIPath = fileToOpen.getParentFile();

                // Names ending in ROI, in any case, go to the text loader; everything else,
                // including .dcm, is read as RTSS.
                if (fileToOpen.getName().toUpperCase().endsWith("ROI")) {

                    boolean status = loadROIs(fileToOpen);

                    if (status == false) {

                        Alert alert = new Alert(AlertType.WARNING);
                        alert.setContentText(String.format("There was an error reading the ROI file: %s", fileToOpen.getName()));
                        alert.show();

                    }
                } else {
                    boolean status = loadRTSS(fileToOpen);
                    if (status == false) {
                        Alert alert = new Alert(AlertType.WARNING);
                        alert.setContentText(String.format("There was an error reading the RTSS file: %s", fileToOpen.getName()));
                        alert.show();
                    }
                }
            }

        }

        // Reports whether any ROIs exist afterwards, not whether this file loaded.
        return (ROIs != null && ROIs.size() > 0);

    }

    /**
     * Loads contours from an RTSS file, drops invalid ones and adds the rest directly, sampling
     * and registering each; unlike addROI this neither clears reference flags nor moves the
     * sliders.
     */
    private boolean loadRTSS(File file) {

        boolean status = false;

        ArrayList<ContourROI> vois = RTSSMgr.loadRTSS(primaryDS, secondaryDS, getTissueClassFamily(), file);
        vois.removeIf((r) -> {
            return !r.isValid();
        });
        if (vois.size() > 0) {
            vois.stream().map((roi) -> {
                ROIs.add(roi);
                return roi;
            }).map((roi) -> {
                sampleROI(roi);
                return roi;
            }).filter((roi) -> (roiSampleViewer != null)).forEachOrdered((roi) -> {
                roiSampleViewer.registerROI(roi);
            });
            update();
            status = true;
        }

        return status;
    }

    /**
     * Parses an ROI text file as written by saveROIs, groups the ROIs by tissue-class name, then
     * reconciles those names with the current or declared family before adding them. Returns true
     * only when ROIs were added.
     */
    private boolean loadROIs(File file) {

        boolean status = false;

        if (ROIs == null) {
            return status;
        }
        TissueClassFamily tcf = null;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            ROICollector newROIs = new ROICollector();

            while (br.ready()) {
                String input = br.readLine();

                // A header line of the form %% Tissue Class Family: <name> selects the family,
                // using the part after the first colon.
                if (input.startsWith("%% Tissue Class Family")) {
                    String[] components = input.split(":");
                    tcf = TissueClassMgr.getTissueClassFamily(components[1].trim());
                }
                // Each other non-comment line is one ROI: type, name, red, green and blue as
                // 0-to-1 values for Color.color, then type-specific fields. Unknown types are
                // skipped.
                if (!input.startsWith("%%")) {
                    String[] components = input.split(",");
                    ROIObject aROI;
                    String objType = components[0];
                    String objName = components[1];
                    Double red = Double.parseDouble(components[2]);
                    Double green = Double.parseDouble(components[3]);
                    Double blue = Double.parseDouble(components[4]);
                    Color objColor = Color.color(red, green, blue);

                    // Sphere and cube lines: x, y, z, radius, then an optional class name
                    // defaulting to Background. Example:
                    // SphereROI,Lesion1,1,0,0,64,70,30,10,Liver.
                    if (objType.equalsIgnoreCase("SphereROI")) {

                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double radius = Double.parseDouble(components[8]);
                        String tissueClassDesc = "Background";
                        if (components.length > 9) {
                            tissueClassDesc = components[9];
                        }

                        aROI = new SphereROI(primaryDS, secondaryDS, getTissueClassFamily(), center, ROIs.size() + 1, radius);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);

                        newROIs.add(tissueClassDesc, aROI);

                    } else if (objType.equalsIgnoreCase("CubeROI")) {
                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double radius = Double.parseDouble(components[8]);

                        String tissueClassDesc = "Background";
                        if (components.length > 9) {
                            tissueClassDesc = components[9];
                        }

                        aROI = new CubeROI(primaryDS, secondaryDS, getTissueClassFamily(), center, ROIs.size() + 1, radius);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);

                        newROIs.add(tissueClassDesc, aROI);

                    } else if (objType.equalsIgnoreCase("ContourROI")) {

                        // Contour header: mask depth, height and width (z, y, x), then origin z,
                        // y, x, then an optional class. After one skipped line come z times y rows
                        // of at least x values, where 1 marks an inside voxel; sizes 2,3,4 need 6
                        // rows of 4 values.
                        int z = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int x = Integer.parseInt(components[7]);
                        int originZ = Integer.parseInt(components[8]);
                        int originY = Integer.parseInt(components[9]);
                        int originX = Integer.parseInt(components[10]);
                        if (z < 0 || y < 0 || x < 0) {
                            throw new IOException(String.format("Invalid ContourROI dimensions in %s", file.getName()));
                        }
                        String tissueClassDesc = "Background";
                        if (components.length > 11) {
                            tissueClassDesc = components[11];
                        }

                        Point3D objOrigin = new Point3D(originX, originY, originZ);
                        // skip the line preceding the voxel mask
                        String buf = br.readLine();
                        List<boolean[]> maskRows = new ArrayList<>();
                        // The row count is computed as long so large dimensions cannot overflow
                        // int.
                        long rowCount = (long) z * y;
                        for (long row = 0; row < rowCount; row++) {
                            buf = br.readLine();
                            if (buf == null) {
                                throw new IOException(String.format("Incomplete ContourROI voxel mask in %s", file.getName()));
                            }
                            String[] elements = buf.split(",");
                            if (elements.length < x) {
                                throw new IOException(String.format("Incomplete ContourROI voxel mask row in %s", file.getName()));
                            }
                            boolean[] maskRow = new boolean[x];
                            for (int X = 0; X < x; X++) {
                                // Any value other than the exact text 1, including 1.0 or a blank,
                                // counts as outside.
                                maskRow[X] = "1".equals(elements[X]);
                            }
                            maskRows.add(maskRow);
                        }

                        // Rows are assigned in file order: all y rows of slice 0, then those of
                        // slice 1, and so on.
                        boolean[][][] voi = new boolean[z][y][];
                        int nextRow = 0;
                        for (int Z = 0; Z < z; Z++) {

                            for (int Y = 0; Y < y; Y++) {
                                voi[Z][Y] = maskRows.get(nextRow++);
                            }
                        }
                        aROI = new ContourROI(primaryDS, secondaryDS, getTissueClassFamily(), objOrigin, ROIs.size() + 1, voi);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);

                        newROIs.add(tissueClassDesc, aROI);

                    } else if (objType.equalsIgnoreCase("ThreshSphereROI")) {
                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double radius = Double.parseDouble(components[8]);
                        // Threshold shapes and seed points require the class at index 9 and the
                        // threshold at index 10; a shorter line throws and ends the whole import.
                        String tissueClassDesc = components[9];
                        double threshold = Double.parseDouble(components[10]);

                        aROI = new threshSphereROI(primaryDS, secondaryDS,getTissueClassFamily(),center, ROIs.size() + 1, radius,threshold);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);
                        newROIs.add(tissueClassDesc, aROI);

                    } else if (objType.equalsIgnoreCase("ThreshCubeROI")) {
                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double width = Double.parseDouble(components[8]);
                        String tissueClassDesc = components[9];
                        double threshold = Double.parseDouble(components[10]);

                        aROI = new threshCubeROI(primaryDS,secondaryDS,getTissueClassFamily(),center,ROIs.size() + 1,width,threshold);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);
                        newROIs.add(tissueClassDesc, aROI);
                    } else if (objType.equalsIgnoreCase("SeedPointROI")) {
                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double radius = Double.parseDouble(components[8]);
                        String tissueClassDesc = components[9];
                        double threshold = Double.parseDouble(components[10]);

                        aROI = new SeedPointROI(primaryDS, secondaryDS,getTissueClassFamily(),center, ROIs.size()+1, radius, threshold);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);
                        newROIs.add(tissueClassDesc, aROI);
                    } 
                }
            }

            // After parsing, three cases follow: nothing found, an empty workspace, or ROIs
            // already loaded. Only an empty workspace may switch the active tissue-class family.
            if (newROIs.isEmpty()) {
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error: ROI Import");
                alert.setHeaderText("No ROIs found to import!");
                alert.setContentText(String.format("No valid ROIs were found in the file: %s", file.getName()));
                alert.show();
                status = false;
            } else if (ROIs.isEmpty()) {
                // Without a family header, the first registered family containing every class name
                // in the file is adopted and import completes at once; otherwise the user may
                // import into the current family, with unmatched classes becoming Background.
                if (tcf == null) {
                    ArrayList<String> foundClasses = new ArrayList<String>();
                    newROIs.entrySet().forEach((entry) -> {
                        foundClasses.add(entry.getKey());
                    });

                    for (TissueClassFamily bestMatch : TissueClassMgr.getTissueClassFamilies()) {
                        if (bestMatch.getTissueClassNames().containsAll(foundClasses)) {
                            tcf = TissueClassMgr.getTissueClassFamily(bestMatch.getFamilyName());
                            tissueClassProperty().set(tcf.getFamilyName());
                            TissueClass tcb = tcf.getTissueClass("Background");
                            for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                                for (ROIObject anROI : entry.getValue()) {
                                    anROI.setTissueClass(tcf.getMatchingClassSafe(entry.getKey(), tcb));
                                    addROI(anROI);
                                }
                            }
                            return true;
                        }
                    }
                    // Reached only when no registered family contains all of the file's class
                    // names.
                    ButtonType proceed = new ButtonType("Proceed");
                    ButtonType abort = new ButtonType("Abort");
                    Alert alert = new Alert(AlertType.WARNING, "Continue to Import: ", proceed, abort);
                    alert.setTitle("Warning: ROI Import");
                    alert.setHeaderText("Incongruent Tissue Class Definitions");
                    String aContent = "Importing ROIs utilize Tissue Class Definitions "
                            + "for which no matching Tissue Class Family can be found."
                            + " Proceeding will reset an ROI's Tissue Class to 'Background' "
                            + "if a matching class definition can not be found "
                            + "within the current Tissue Class Family.";

                    alert.setContentText(aContent);
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.isPresent()) {
                        if (result.get() == proceed) {
                            tcf = getTissueClassFamily();
                            TissueClass tcb = tcf.getTissueClass("Background");
                            for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {

                                for (ROIObject anROI : entry.getValue()) {

                                    // force tissue classification match to current tissue class family
                                    anROI.setTissueClass(tcf.getMatchingClassSafe(entry.getKey(), tcb));

                                    addROI(anROI);
                                }

                            }
                            status = true;
                        } else {
                            status = false;
                        }
                    } else {
                        status = false;
                    }

                } else {
                    // A declared family is adopted outright; getMatchingClassSafe still falls back
                    // to Background for any class it lacks.
                    tissueClassProperty().set(tcf.getFamilyName());
                    TissueClass tcb = tcf.getTissueClass("Background");
                    for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                        for (ROIObject anROI : entry.getValue()) {
                            anROI.setTissueClass(tcf.getMatchingClassSafe(entry.getKey(), tcb));
                            addROI(anROI);
                        }
                    }
                    status = true;
                }

            } else {

                // With ROIs already present the current family is always kept; mismatched or
                // undeclared families only prompt for consent.
                boolean okToImport;
                TissueClassFamily curTCF = this.getTissueClassFamily();
                if (tcf == null) {

                    List<String> curClasses = curTCF.getTissueClassNames();
                    List<String> newClasses = new ArrayList<String>();

                    newROIs.entrySet().forEach((entry) -> {
                        newClasses.add(entry.getKey());
                    });

                    // Import proceeds without asking when the current family has every class name
                    // from the file.
                    okToImport = curClasses.containsAll(newClasses);

                    if (!okToImport) {
                        ButtonType proceed = new ButtonType("Proceed");
                        ButtonType abort = new ButtonType("Abort");
                        Alert alert = new Alert(AlertType.WARNING, "Continue to Import: ", proceed, abort);
                        alert.setTitle("Warning: ROI Import");
                        alert.setHeaderText("Incongruent Tissue Class Families");
                        String aContent = "Importing ROIs utilize a different Tissue Class Family than those currently loaded."
                                + " Proceeding will reset an ROI's Tissue Class to 'Background' "
                                + "if a matching class definition can not be found "
                                + "within the current Tissue Class Family.";
                        alert.setContentText(aContent);
                        Optional<ButtonType> result = alert.showAndWait();

                        // Closing the dialog without a choice leaves okToImport false.
                        if (result.isPresent()) {
                            okToImport = (result.get() == proceed);
                        }
                    }
                    if (okToImport) {
                        TissueClass tcb = curTCF.getTissueClass("Background");
                        for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                            for (ROIObject anROI : entry.getValue()) {

                                anROI.setTissueClass(curTCF.getMatchingClassSafe(entry.getKey(), tcb));
                                addROI(anROI);
                            }
                        }
                        status = true;
                    } else {

                        status = false;
                    }

                } else {
                    // Families are compared by name, ignoring case.
                    if (curTCF.getFamilyName().equalsIgnoreCase(tcf.getFamilyName())) {
                        TissueClass tcb = curTCF.getTissueClass("Background");
                        for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                            for (ROIObject anROI : entry.getValue()) {

                                anROI.setTissueClass(curTCF.getMatchingClassSafe(entry.getKey(), tcb));
                                addROI(anROI);
                            }
                        }

                        status = true;
                    } else {

                        ButtonType proceed = new ButtonType("Proceed");
                        ButtonType abort = new ButtonType("Abort");
                        Alert alert = new Alert(AlertType.WARNING, "Continue to Import: ", proceed, abort);
                        alert.setTitle("Warning: ROI Import");
                        alert.setHeaderText("Incongruent Tissue Class Definitions");
                        String aContent = "Importing ROIs utilize a different Tissue Class Family than those currently loaded."
                                + " Proceeding will reset an ROI's Tissue Class to 'Background' "
                                + "if a matching class definition can not be found "
                                + "within the current Tissue Class Family.";
                        alert.setContentText(aContent);
                        Optional<ButtonType> result = alert.showAndWait();
                        if (result.isPresent()) {
                            if (result.get() == proceed) {
                                TissueClass tcb = curTCF.getTissueClass("Background");
                                for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                                    for (ROIObject anROI : entry.getValue()) {

                                        anROI.setTissueClass(curTCF.getMatchingClassSafe(entry.getKey(), tcb));
                                        addROI(anROI);

                                    }
                                }
                                status = true;
                            } else {
                                status = false;
                            }
                        } else {

                            status = false;
                        }

                    }
                }
            }
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            // Number, index and I/O errors end parsing and are logged; status stays false, and
            // since ROIs are added only after parsing, none from this file are added.
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return status;
    }

    /**
     * Writes voxel samples for every ROI after three %% header lines; returns false when there are
     * no ROIs or writing fails.
     */
    private boolean saveROIValues(File file) {
        boolean result = false;

        if ((ROIs != null) && (ROIs.size() > 0)) {

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {

                // The date line uses %2$ so one argument fills weekday, month, day, time, zone and
                // year.
                bw.write("%% Imager-4D VOI Value File\n");
                bw.write(String.format("%s %2$ta %2$tb %2$td %2$tT %2$tZ %2$tY\n", "%%", DateAndTime.getRightNow()));
                bw.write("%% \n");
                for (ROIObject roi : ROIs) {
                    bw.write(roi.getSampleVoxels(primaryDS));
                }
                result = true;

            } catch (IOException ioe) {
                LOGGER.log(Level.SEVERE, null, ioe);
            }
        }

        return result;
    }

    /**
     * Writes the template loadROIs reads back: %% header lines including the family line, then one
     * entry per ROI written by the ROI itself. Up to two confirmations come first.
     */
    private boolean saveROIs(File file) {

        boolean result = false;

        if ((ROIs != null) && (ROIs.size() > 0)) {

            // first account for ROIs with background classification
            boolean containsBackground = ROIs.containsBackground();
            // Declining the background warning aborts the save and returns false.
            if (containsBackground) {
                Alert alert = new Alert(AlertType.CONFIRMATION);
                alert.setTitle("Classification Warning!");
                alert.setHeaderText("Possible Tissue Classification Error");

                Label lb = new Label("One or more ROIs have been detected\nwith BACKGROUND tissue classifications.\nContinue saving?");
                lb.setWrapText(true);
                alert.getDialogPane().setContent(lb);

                Optional<ButtonType> selButton = alert.showAndWait();
                if (selButton.get() != ButtonType.OK) {

                    return false;
                }
            }

            // then offer to convert threshold-based ROIs to fixed geometry
            boolean containsVarGeometry = ROIs.containsVariableGeometry();
            // Variable geometry is kept unless the user accepts conversion, in which case
            // threshold-based ROIs are written as fixed shapes.
            ROIObject.ROI_TYPE preferredGeometry = ROIObject.ROI_TYPE.VARIABLE_GEOMETRY;
            if (containsVarGeometry) {
                Alert alert = new Alert(AlertType.CONFIRMATION);
                alert.setTitle("Convert ROIs?");
                alert.setHeaderText("Convert threshold-based ROIs to Contours?");

                Label lb = new Label("Converting will guarantee their current shape\nwill be retained if loaded on a derived or alternative\nimage set.");
                lb.setWrapText(true);
                alert.getDialogPane().setContent(lb);

                Optional<ButtonType> selButton = alert.showAndWait();
                if (selButton.get() == ButtonType.OK) {
                    preferredGeometry = ROIObject.ROI_TYPE.FIXED_GEOMETRY;
                }
            }

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {

                bw.write("%% Imager-4D VOI Object Descriptors\n");
                bw.write(String.format("%s %2$ta %2$tb %2$td %2$tT %2$tZ %2$tY\n", "%%", DateAndTime.getRightNow()));
                // loadROIs reads this line back to choose the tissue-class family.
                bw.write(String.format("%s Tissue Class Family: %s\n", "%%",
                        this.getTissueClassFamily().getFamilyName()));
                bw.write("%% \n");

                for (ROIObject roi : ROIs) {
                    roi.saveToFile(bw, preferredGeometry);
                }
                result = true;

            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    /**
     * Writes one description,value line per class of the active family after the %% header, e.g.
     * Liver,3.
     */
    private boolean saveTissueClassificationMapping(File file) {

        boolean result = false;

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {

            TissueClassFamily tcf = this.getTissueClassFamily();

            bw.write("%% Imager-4D Tissue Classification Mapping\n");
            bw.write(String.format("%s %2$ta %2$tb %2$td %2$tT %2$tZ %2$tY\n", "%%", DateAndTime.getRightNow()));
            bw.write(String.format("%s Tissue Class Family: %s\n", "%%", tcf.getFamilyName()));
            bw.write("%% \n");

            for (Map.Entry<Integer, TissueClass> entry : tcf.entrySet()) {
                TissueClass tc = entry.getValue();
                bw.write(String.format("%s,%d\n", tc.getDescription(), tc.getValue()));
            }
            result = true;

        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return result;

    }

    /**
     * Asks for MIP frame sequencing and frame rate; returns null on cancel. The first mode is
     * preselected and an empty frame-rate field falls back to fps.
     */
    private Pair<AVI_MODES, Integer> getAVIFormatOptions(AVI_MODES[] aviModes, int fps) {
        Dialog<Pair<AVI_MODES, Integer>> dialog = new Dialog<>();
        dialog.setTitle("AVI Formatting Options");
        dialog.setHeaderText("AVI Format Options");

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        int row = 0;

        grid.add(new Label("Frame Sequencing:"), 0, row);
        ComboBox<AVI_MODES> comboBox = new ComboBox<>();
        comboBox.getItems().addAll(aviModes);
        comboBox.setValue(comboBox.getItems().get(0));
        grid.add(comboBox, 1, row++);

        grid.add(new Label("Frames per Second:"), 0, row);
        TextField textField = new TextField();
        // accept digits only; revert any other input
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null || newValue.isEmpty()) {
                return;
            }
            // Non-digit input reverts to the previous text, so the field holds only digits or is
            // empty.
            if (!newValue.matches("\\d*")) {
                textField.textProperty().setValue(oldValue);
            }
        });
        textField.textProperty().setValue(String.format("%d", fps));
        grid.add(textField, 1, row++);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter((ButtonType b) -> {
            if (b == ButtonType.OK) {
                String fpsText = textField.textProperty().getValue();
                // A digit string too long for an int still makes parseInt throw here.
                return new Pair<AVI_MODES, Integer>(comboBox.getValue(), (fpsText == null || fpsText.isEmpty()) ? fps : Integer.parseInt(fpsText));
            }
            return null;
        });

        Optional<Pair<AVI_MODES, Integer>> result = dialog.showAndWait();

        if (result != null && result.isPresent()) {
            return result.get();
        }
        return null;
    }

    /**
     * Copies pixel by pixel into an RGB image; the alpha channel is discarded.
     */
    private BufferedImage writableImageToBufferedImage(WritableImage wi) {
        int w = (int) wi.getWidth();
        int h = (int) wi.getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                bi.setRGB(c, r, wi.getPixelReader().getArgb(c, r));
            }
        }
        return bi;
    }

    /**
     * Renders every position of the current view for the movie, stepping the relevant slider and
     * snapshotting after each step, then restores the slider. Returns null for TCS, an unknown
     * layout, or a cancelled MIP dialog.
     */
    private BufferedImage[] getImageStack() {
        BufferedImage[] stack = null;
        WritableImage[] wiStack = null;
        int w = (int) getWidth();
        // Width and height are rounded up to even numbers, e.g. 301 becomes 302, and the extra
        // pixels take the transparent fill.
        if (w % 2 != 0) {
            w++;
        }
        int h = (int) getHeight();
        if (h % 2 != 0) {
            h++;
        }
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        switch (layoutMode()) {
            case Axial:
                wiStack = new WritableImage[primaryDS.Slices()];
                int curPos = axialPosition.get();
                for (int idx = 0; idx < primaryDS.Slices(); idx++) {
                    axialScroller.setValue(idx);
                    wiStack[idx] = new WritableImage(w, h);
                    wiStack[idx] = snapshot(sp, wiStack[idx]);
                }
                axialScroller.setValue(curPos);
                break;
            case Sagital:
                wiStack = new WritableImage[primaryDS.Columns()];
                curPos = sagitalPosition.get();
                for (int idx = 0; idx < primaryDS.Columns(); idx++) {
                    sagitalScroller.setValue(idx);
                    wiStack[idx] = new WritableImage(w, h);
                    wiStack[idx] = snapshot(sp, wiStack[idx]);
                }
                sagitalScroller.setValue(curPos);
                break;
            case Coronal:
                wiStack = new WritableImage[primaryDS.Rows()];
                curPos = coronalPosition.get();
                for (int idx = 0; idx < primaryDS.Rows(); idx++) {
                    coronalScroller.setValue(idx);
                    wiStack[idx] = new WritableImage(w, h);
                    wiStack[idx] = snapshot(sp, wiStack[idx]);
                }
                coronalScroller.setValue(curPos);
                break;
            case MIP:
                Pair<AVI_MODES, Integer> result = getAVIFormatOptions(AVI_MODES.values(), avi_FramesPerSecond);
                if (result == null) {
                    return null;
                }
                // Zero keeps the previous frame rate; only a positive entry replaces it.
                if (result.getValue() > 0) {
                    avi_FramesPerSecond = result.getValue();
                }
                switch (result.getKey()) {
                    case STATIC:
                        // STATIC records one full turn plus a closing frame back at angle 0, so 36
                        // rotations give 37 images.
                        wiStack = new WritableImage[MAX_MIP_ROTATIONS + 1];
                        curPos = mipPosition.get();
                        for (int idx = 0; idx <= MAX_MIP_ROTATIONS; idx++) {
                            mipScroller.setValue(idx == MAX_MIP_ROTATIONS ? 0.0 : idx);
                            wiStack[idx] = new WritableImage(w, h);
                            wiStack[idx] = snapshot(sp, wiStack[idx]);
                        }
                        mipScroller.setValue(curPos);
                        break;
                    case DYNAMIC:
                        // DYNAMIC keeps the current angle and steps through every time frame.
                        wiStack = new WritableImage[primaryDS.NumberOfTimeSlices()];
                        int curTP = timePointPosition.get();
                        for (int idx = 0; idx < primaryDS.NumberOfTimeSlices(); idx++) {
                            timepointScroller.setValue(idx);
                            wiStack[idx] = new WritableImage(w, h);
                            wiStack[idx] = snapshot(sp, wiStack[idx]);
                        }
                        timepointScroller.setValue(curTP);
                        break;
                    default:
                        int totalViews, 
                                numTimeSlices = primaryDS.NumberOfTimeSlices(), 
                                numMipViews = MAX_MIP_ROTATIONS;
                        // Post-decrement: totalViews uses the full counts, after which both
                        // variables hold the last valid index. Example: 3 time frames and 36
                        // angles give 108 images; the angle cycles 0 to 35 three times while the
                        // time point cycles 0, 1, 2 each step.
                        totalViews = numTimeSlices-- * numMipViews--;
                        wiStack = new WritableImage[totalViews];
                        int curMipPos = mipPosition.get();
                        int curTimePos = timePointPosition.get();
                        int mipIdx = 0, timeIdx = 0;
                        for (int idx = 0; idx < totalViews; idx++) {
                            mipScroller.setValue(mipIdx);
                            timepointScroller.setValue(timeIdx);
                            wiStack[idx] = new WritableImage(w, h);
                            wiStack[idx] = snapshot(sp, wiStack[idx]);
                            mipIdx = mipIdx < numMipViews ? mipIdx + 1 : 0;
                            timeIdx = timeIdx < numTimeSlices ? timeIdx + 1 : 0;
                        }
                        timepointScroller.setValue(curTimePos);
                        mipScroller.setValue(curMipPos);
                        break;
                }
                break;
            default:
                break;
        }
        if (wiStack != null) {
            stack = new BufferedImage[wiStack.length];
            for (int idx = 0; idx < wiStack.length; idx++) {
                stack[idx] = writableImageToBufferedImage(wiStack[idx]);
            }
        }
        return stack;
    }

    /**
     * Builds the image stack and encodes it as MP4 at avi_FramesPerSecond; a null stack from a
     * cancelled dialog or the TCS layout writes nothing.
     */
    private void saveStackAsMP4(String videoFilename) {
        BufferedImage[] imgStack = getImageStack();
        if (imgStack == null) {
            return;
        }
        try (SeekableByteChannel ch = NIOUtils.writableChannel(new File(videoFilename))) {
            // Rational R(fps, 1) sets the rate to fps frames per second, e.g. 9.
            AWTSequenceEncoder encoder = new AWTSequenceEncoder(ch, Rational.R(avi_FramesPerSecond, 1));
            if (imgStack.length > 0) {
                int index = 0;
                for (BufferedImage image : imgStack) {
                    int
                            w = image.getWidth(),
                            h = image.getHeight();
                    System.out.println(String.format("Image [%3d] has Width=%d; Height=%d", index++, w, h));
                    encoder.encodeImage(image);
                }
            }
            // finish completes the MP4 file; it runs even when the stack is empty.
            encoder.finish();
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }
    }

    /**
     * Example for 128 positions: range 0 to 127, value 64, block step and major ticks 32.
     */
    private void initPlanarScroller(Slider aSlider, int max) {
        aSlider.setMin(0);
        aSlider.setMax(max - 1);
        aSlider.setValue(max / 2.0);
        aSlider.setBlockIncrement(max / 4.0);
        aSlider.setMajorTickUnit(max / 4.0);
        aSlider.setMinorTickCount(1);
    }

    /**
     * Range -max to max, e.g. -36 to 36, starting at 0; mipPosition's get wraps values outside 0
     * to max-1.
     */
    private void initMIPScroller(Slider aSlider, int max) {
        aSlider.setMin(-max);
        aSlider.setMax(max);
        aSlider.setMajorTickUnit(max / 2.0);
        aSlider.setMinorTickCount(1);
        aSlider.setValue(0);
    }

    /**
     * One tick per frame, snapping to whole frames; labels show the frame's timing, e.g. value 2
     * with timings {0, 30, 60} shows 60.
     */
    private void initTPScroller(Slider aSlider, String units, int[] timings) {
        aSlider.setLabelFormatter(new StringConverter<Double>() {
            @Override
            public String toString(Double t) {
                // Floor keeps the label index on the frame the tick sits on.
                int tp = (int) Math.floor(t);
                return String.valueOf(timings[tp]);
            }

            @Override
            public Double fromString(String s) {
                return 0.0;
            }
        });
        aSlider.setMin(0);
        aSlider.setMax(timings.length - 1);
        aSlider.setMajorTickUnit(1);
        aSlider.setMinorTickCount(1);
        aSlider.setSnapToTicks(true);
        aSlider.setShowTickLabels(true);
        aSlider.setShowTickMarks(true);
        aSlider.setValue(0);
        aSlider.setTooltip(new Tooltip(units.concat(" since TOI")));
    }

    /**
     * Primary caches are sized by time slices and each view's position count; the MIP cache has
     * one slot per rotation.
     */
    private void createPrimaryImgBuffers() {
        primaryMIPImages = createImgBuffer(primaryDS.NumberOfTimeSlices(), MAX_MIP_ROTATIONS);
        primaryAxialImages = createImgBuffer(primaryDS.NumberOfTimeSlices(), primaryDS.Slices());
        primarySagitalImages = createImgBuffer(primaryDS.NumberOfTimeSlices(), primaryDS.Columns());
        primaryCoronalImages = createImgBuffer(primaryDS.NumberOfTimeSlices(), primaryDS.Rows());
    }

    private void createSecondaryImgBuffers() {
        secondaryMIPImages = createImgBuffer(secondaryDS.NumberOfTimeSlices(), MAX_MIP_ROTATIONS);
        secondaryAxialImages = createImgBuffer(secondaryDS.NumberOfTimeSlices(), secondaryDS.Slices());
        secondarySagitalImages = createImgBuffer(secondaryDS.NumberOfTimeSlices(), secondaryDS.Columns());
        secondaryCoronalImages = createImgBuffer(secondaryDS.NumberOfTimeSlices(), secondaryDS.Rows());
    }

    private WritableImage[][] createImgBuffer(int frames, int size) {
        return clearImgBuffers(new WritableImage[frames][size]);
    }

    /**
     * Empties each slot but keeps the array shapes, so the dimensions set at creation stay; a null
     * buffer passes through.
     */
    private WritableImage[][] clearImgBuffers(WritableImage[][] buffer) {
        if (buffer != null) {
            for (WritableImage[] buffer1 : buffer) {
                for (int s = 0; s < buffer1.length; s++) {
                    buffer1[s] = null;
                }
            }
        }
        return buffer;
    }

    private void clearPrimaryImgBuffers() {
        primaryMIPImages = clearImgBuffers(primaryMIPImages);
        primaryAxialImages = clearImgBuffers(primaryAxialImages);
        primarySagitalImages = clearImgBuffers(primarySagitalImages);
        primaryCoronalImages = clearImgBuffers(primaryCoronalImages);
    }

    private void clearSecondsaryImgBuffers() {
        secondaryMIPImages = clearImgBuffers(secondaryMIPImages);
        secondaryAxialImages = clearImgBuffers(secondaryAxialImages);
        secondarySagitalImages = clearImgBuffers(secondarySagitalImages);
        secondaryCoronalImages = clearImgBuffers(secondaryCoronalImages);
    }

    /**
     * Redraws without dropping cached frames; under auto zoom it also asks the scroll pane to lay
     * out again, and it refreshes the sample table.
     */
    public void update() {
        if (autoZoom.getValue()) {
            myScrollPane.requestLayout();
        }
        if (roiSampleViewer != null) {
            roiSampleViewer.refreshTable();
        }
        draw();
    }

    /**
     * Drops every cached primary frame before redrawing; use it whenever primary pixel colors may
     * change.
     */
    private void invalidate() {
        clearPrimaryImgBuffers();
        update();
    }

    /**
     * Drops only the secondary caches before redrawing.
     */
    private void invalidateAnatomy() {
        clearSecondsaryImgBuffers();
        update();
    }

    private LAYOUT_MODE layoutMode() {
        return LAYOUT_MODE.valueOf(layoutProperty().getValue());
    }

    public LUTObject getPrimaryLUT() {
        return primaryLUT.get();
    }

    public LUTObject getSecondaryLUT() {
        return secondaryLUT.get();
    }

    /**
     * Under auto zoom, picks the largest factor that fits the layout's unzoomed frame into the
     * scroll viewport; otherwise returns the zoom property. Example: axial 128 by 128 with aspect
     * 1 in a 512 by 400 viewport gives min(4, 3.125) = 3.125.
     */
    private double getZoom() {
        if (autoZoom.getValue()) {
            double
                    frameWidth, frameHeight,
                    imgX = primaryDS.Columns(),
                    imgY = primaryDS.Rows(),
                    imgZ = primaryDS.Slices();
            switch (layoutMode()) {
                case Axial:
                    frameWidth = imgX;
                    frameHeight = imgY * primaryDS.YXAspect().floatValue();
                    break;
                case Sagital:
                    frameWidth = imgY;
                    frameHeight = imgZ * primaryDS.ZYAspect().floatValue();
                    break;
                case TCS:
                    double
                            cW = imgX,
                            cH = imgZ * primaryDS.ZXAspect().floatValue(),
                            sW = imgY,
                            sH = imgZ * primaryDS.ZYAspect().floatValue(),
                            aW = imgX,
                            aH = imgY * primaryDS.YXAspect().floatValue();
                    // TCS places the three views side by side, so widths add and the tallest
                    // height bounds the frame.
                    frameWidth = (cW + sW + aW);
                    frameHeight = Math.max(cH, Math.max(sH, aH));
                    break;
                default:
                    frameWidth = imgX;
                    frameHeight = imgZ * primaryDS.ZXAspect().floatValue();
                    break;
            }

            Bounds viewport = myScrollPane.getLayoutBounds();
            // The container is resized to the viewport so its size matches the space the zoom is
            // fitted to.
            myContainer.resize(viewport.getWidth(), viewport.getHeight());
            double
                    zoomWidth = myContainer.getWidth() / frameWidth,
                    zoomHeight = myContainer.getHeight() / frameHeight;
            return Math.min(zoomWidth, zoomHeight);
        }
        return zoom.doubleValue();
    }

    /**
     * These four forward to the series; the overloads below add per-time-point caching on top.
     */
    private WritableImage getMIPFrame(DicomSeries ds, int frame, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling) {
        return ds.getMIPFrame(frame, MAX_MIP_ROTATIONS, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
    }

    private WritableImage getAxialFrame(DicomSeries ds, int frame, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling) {
        return ds.getAxialFrame(frame, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
    }

    private WritableImage getCoronalFrame(DicomSeries ds, int frame, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling) {
        return ds.getCoronalFrame(frame, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
    }

    private WritableImage getSagitalFrame(DicomSeries ds, int frame, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling) {
        return ds.getSagitalFrame(frame, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
    }

    /**
     * Returns the cached frame for the series' current time point and this position, rendering and
     * storing it on a miss. LUT and limits are used only on a miss, so changing them needs the
     * cache cleared first.
     */
    private WritableImage getAxialFrame(int frame, DicomSeries ds, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling, WritableImage[][] buffer) {
        WritableImage axialFrame;
        if (buffer[ds.getTimePoint()][frame] == null) {
            buffer[ds.getTimePoint()][frame] = axialFrame = getAxialFrame(ds, frame, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
        } else {
            axialFrame = buffer[ds.getTimePoint()][frame];
        }
        return axialFrame;
    }

    private WritableImage getSagitalFrame(int frame, DicomSeries ds, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling, WritableImage[][] buffer) {
        WritableImage sagitalFrame;
        if (buffer[ds.getTimePoint()][frame] == null) {
            buffer[ds.getTimePoint()][frame] = sagitalFrame = getSagitalFrame(ds, frame, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
        } else {
            sagitalFrame = buffer[ds.getTimePoint()][frame];
        }
        return sagitalFrame;
    }

    private WritableImage getCoronalFrame(int frame, DicomSeries ds, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling, WritableImage[][] buffer) {
        WritableImage coronalFrame;
        if (buffer[ds.getTimePoint()][frame] == null) {
            buffer[ds.getTimePoint()][frame] = coronalFrame = getCoronalFrame(ds, frame, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
        } else {
            coronalFrame = buffer[ds.getTimePoint()][frame];
        }
        return coronalFrame;
    }

    /**
     * The position comes from mipPosition, which is already wrapped into the buffer range.
     */
    private WritableImage getMIPFrame(DicomSeries ds, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling, WritableImage[][] buffer) {
        int frame = mipPositionProperty().get();
        WritableImage mipFrame;
        if (buffer[ds.getTimePoint()][frame] == null) {
            buffer[ds.getTimePoint()][frame] = mipFrame = getMIPFrame(ds, frame, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
        } else {
            mipFrame = buffer[ds.getTimePoint()][frame];
        }
        return mipFrame;
    }

    /**
     * Crosshair voxel: x from the sagittal position, y from the coronal position and z from the
     * axial slider counted from its maximum, e.g. maximum 99 and position 10 give z 89.
     */
    private Point3D getTriangulationPoint() {
        return new Point3D(sagitalPositionProperty().get(), coronalPositionProperty().get(), axialScroller.getMax() - axialPositionProperty().get());
    }

    /**
     * Adds 0.5 to reach the voxel centre before scaling, e.g. x 10 at zoom 3 lands at 31.5 pixels;
     * the vertical axis also scales by its aspect.
     */
    private Point2D getXYCoord(double zoom) {
        Point3D center = getTriangulationPoint();
        return new Point2D((center.getX() + 0.5) * zoom, (center.getY() + 0.5) * zoom * primaryDS.YXAspect().floatValue());
    }

    private Point2D getXZCoord(double zoom) {
        Point3D center = getTriangulationPoint();
        return new Point2D((center.getX() + 0.5) * zoom, (center.getZ() + 0.5) * zoom * primaryDS.ZXAspect().floatValue());
    }

    private Point2D getYZCoord(double zoom) {
        Point3D center = getTriangulationPoint();
        return new Point2D((center.getY() + 0.5) * zoom, (center.getZ() + 0.5) * zoom * primaryDS.ZYAspect().floatValue());
    }

    /**
     * Converts the speed slider's frames per second to milliseconds per frame, e.g. 10 gives 100
     * ms. The slider must hold at least 1, since a value truncating to 0 makes the long division
     * throw.
     */
    private long getMipSpeed() {
        long fps = (long) mipSpeedScroller.getValue();
        return 1000L / fps;
    }

    /**
     * Advances one rotation, wrapping from the last to 0, and retunes the animator from the speed
     * slider.
     */
    private void tickMipFrame() {
        if (primaryDS != null) {
            int mipFrame = mipPosition.get() + 1;
            mipScroller.setValue(mipFrame == MAX_MIP_ROTATIONS ? 0.0 : mipFrame);
            mipAnimator.updateSpeed(getMipSpeed());
        }
    }

    /**
     * Returns false with no change when no primary data is loaded; otherwise toggles the animator
     * and returns true.
     */
    public boolean switchMipAnimation() {
        if (primaryDS != null) {
            if (mipAnimationOn) {
                mipAnimator.stop();
                mipAnimationOn = false;
            } else {
                mipAnimator.start();
                mipAnimationOn = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the value times 100; the running animator's interval comes from getMipSpeed.
     */
    public void updateMipAnimationSpeedMs(long _speedMs) {
        this.mipAnimationSpeed = _speedMs * 100L;
    }

    /**
     * Unlike the MIP toggle this runs even without primary data; tickTimePoint then does nothing.
     */
    public void switchFrameTimeAnimation() {
        if (animationOn) {
            tpAnimator.stop();
            animationOn = false;
        }
        else {
            tpAnimator.start();
            animationOn = true;
        }
    }

    /**
     * Steps to the next frame and wraps to 0 after the last, only for dynamic series.
     */
    private void tickTimePoint() {
        if (primaryDS != null) {
            if (primaryDS.isDynamic()) {
                int timePoint = timePointPosition.get() + 1;
                int maxTimePoint = primaryDS.NumberOfTimeSlices();
                timepointScroller.setValue(((timePoint != maxTimePoint) ? timePoint : 0));
            }
        }
    }

    /**
     * Paints the frame scaled into the given rectangle with the context's current global alpha.
     */
    private void draw(WritableImage wi, double x, double y, double w, double h, Point2D center) {
        gc.drawImage(wi, x, y, w, h);
    }

    private void draw() {
        draw(gc);
    }

    /**
     * Draws full-width and full-height lines through the point at full opacity with the highlight
     * color, then restores the earlier stroke and alpha; a null center draws nothing.
     */
    private void drawCrosshairs(double x, double y, double w, double h, Point2D center) {
        if (center != null) {
            double offset = 20;
            double _alpha = gc.getGlobalAlpha();
            gc.setGlobalAlpha(1);
            final Color color = this.highlight.getValue();
            final Paint oldColor = gc.getStroke();
            gc.setStroke(color);
            // lines stop short of the centre, leaving a gap of "offset" around it
            gc.strokeLine(x, y + center.getY(), x + center.getX() - offset, y + center.getY());
            gc.strokeLine(x + center.getX() + offset, y + center.getY(), x + w, y + center.getY());

            gc.strokeLine(x + center.getX(), y, x + center.getX(), y + center.getY() - offset);
            gc.strokeLine(x + center.getX(), y + center.getY() + offset, x + center.getX(), y + h);
            gc.setStroke(oldColor);
            gc.setGlobalAlpha(_alpha);
        }
    }

    /**
     * Maps a voxel of the primary series to the matching indices of the secondary series
     * by physical position.
     */
    private Point3D getAnatomyPoint(Point3D target) {
        if (this.secondaryDS != null) {
            final double functional_slice_pos = primaryDS.SlicePosition((int) target.getZ());
            final int anatomy_slice_index = secondaryDS.SliceByPosition(functional_slice_pos);

            final double axialFrame = anatomy_slice_index;

            final double functional_column_pos = primaryDS.ColumnPosition((int) target.getX());
            final int anatomy_column_index = secondaryDS.ColumnByPosition(functional_column_pos);

            final double sagFrame = anatomy_column_index;

            final double functional_row_pos = primaryDS.RowPosition((int) target.getY());
            final int anatomy_row_index = secondaryDS.RowByPosition(functional_row_pos);

            final double corFrame = anatomy_row_index;
            return new Point3D(sagFrame, corFrame, axialFrame);

        }
        return target;
    }

    /**
     * Renders the current layout: fetch or render frames, size the canvas, paint anatomy then
     * primary with complementary alphas, then ROIs, crosshairs and annotations. Without primary
     * data the canvas shrinks to 0 by 0.
     */
    private void draw(GraphicsContext _gc) {
        if (this.primaryDS != null) {
            // The series' time point picks the cache row the frame getters use, so it must be set
            // before any frame is fetched.
            if (this.primaryDS.isDynamic()) {
                primaryDS.setTimePoint(this.timePointPosition.get());
            }

            LAYOUT_MODE lm = layoutMode();
            double theZoom = getZoom();
            final WritableImage yx;
            final WritableImage zx;
            final WritableImage zy;
            final double yxWidth;
            final double zxWidth;
            final double zyWidth;
            final double yxHeight;
            final double zxHeight;
            final double zyHeight;
            final Point3D point = getTriangulationPoint();
            Point3D a_point;
            String coords_template = "[%d,%d] ";
            final Color color = this.highlight.getValue();
            final Paint oldColor = _gc.getStroke();
            _gc.setStroke(color);
            double oldAlpha = _gc.getGlobalAlpha();
            // Without anatomy the primary is opaque; with it, the primary is painted at the
            // blender value after the anatomy at one minus it.
            _gc.setGlobalAlpha((this.secondaryDS != null) ? alphaBlender.getValue() : 1);

            switch (lm) {
                case Axial:
                    yx = this.getAxialFrame((int) point.getZ(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primaryAxialImages);
                    yxWidth = yx.getWidth() * theZoom;
                    yxHeight = yx.getHeight() * theZoom * primaryDS.YXAspect().floatValue();
                    // Resizing the canvas to the frame triggers the layoutBounds listener when the
                    // size actually differs.
                    setWidth(yxWidth);
                    setHeight(yxHeight);
                    _gc.clearRect(0, 0, yxWidth, yxHeight);
                    if (this.secondaryDS != null) {
                        a_point = getAnatomyPoint(getTriangulationPoint());

                        // Anatomy is drawn only when the mapped slice index is not -1.
                        if (a_point.getZ() != -1) {
                            WritableImage anatomy = this.getAxialFrame((int) a_point.getZ(), secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondaryAxialImages);

                            // Centres the anatomy in primary pixel units, then scales by zoom; a
                            // primary frame 128 wide with axial_aWidth 120 gives a 4-pixel offset
                            // before zoom.
                            double xOffset = (yx.getWidth() - axial_aWidth) / 2d;
                            double yOffset = (yx.getHeight() - axial_aHeight) / 2d;
                            _gc.setGlobalAlpha(1d - alphaBlender.getValue());
                            draw(anatomy, xOffset * theZoom, yOffset * theZoom,
                                    axial_aWidth * theZoom, axial_aHeight * theZoom, null);
                            _gc.setGlobalAlpha(alphaBlender.getValue());
                        }
                    }
                    draw(yx, 0, 0, yxWidth, yxHeight, getXYCoord(theZoom));
                    if (this.useROIs.get()) {
                        ROIs.forEach((roi) -> {
                            // Each ROI gets the layout, crosshair point, zoom, rotation count and
                            // MIP angle, plus the view's offset inside the canvas, 0,0 for single
                            // views.
                            roi.draw(_gc, primaryDS, lm, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), 0, 0);
                        });
                    }
                    if (this.useCrossHairs.get()) {
                        drawCrosshairs(0, 0, yxWidth, yxHeight, getXYCoord(theZoom));
                    }
                    // The axial annotation counts slices from the far end: with 100 slices and
                    // slider 10 it shows 90/100; coordinates are shown 1-based.
                    annotate(0, 0, yxWidth, yxHeight, primaryDS.Slices() - this.axialPosition.getValue(), primaryDS.Slices(), theZoom, String.format(coords_template, (int) point.getX() + 1, (int) point.getY() + 1));
                    break;
                case Sagital:
                    zy = this.getSagitalFrame((int) point.getX(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primarySagitalImages);
                    zyWidth = zy.getWidth() * theZoom;
                    zyHeight = zy.getHeight() * theZoom * primaryDS.ZYAspect().floatValue();
                    setWidth(zyWidth);
                    setHeight(zyHeight);
                    _gc.clearRect(0, 0, zyWidth, zyHeight);
                    if (this.secondaryDS != null) {
                        a_point = getAnatomyPoint(getTriangulationPoint());

                        if (a_point.getX() != -1) {
                            WritableImage anatomy = this.getSagitalFrame((int) a_point.getX(), secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondarySagitalImages);

                            double xOffset = (zy.getWidth() - sag_aWidth) / 2d;
                            _gc.setGlobalAlpha(1d - alphaBlender.getValue());
                            draw(anatomy, xOffset * theZoom, 0,
                                    sag_aWidth * theZoom, zyHeight, null);
                            _gc.setGlobalAlpha(alphaBlender.getValue());
                        }
                    }
                    draw(zy, 0, 0, zyWidth, zyHeight, getYZCoord(theZoom));
                    if (this.useROIs.get()) {
                        ROIs.forEach((roi) -> {
                            roi.draw(_gc, primaryDS, lm, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), 0, 0);
                        });
                    }
                    if (this.useCrossHairs.get()) {
                        drawCrosshairs(0, 0, zyWidth, zyHeight, getYZCoord(theZoom));
                    }
                    // Sagittal shows position + 1 of Columns, with y and z coordinates 1-based.
                    annotate(0, 0, zyWidth, zyHeight, this.sagitalPosition.getValue() + 1, primaryDS.Columns(), theZoom, String.format(coords_template, (int) point.getY() + 1, (int) point.getZ() + 1));
                    break;
                // TCS draws coronal at x 0, sagittal at the coronal width and axial after both,
                // each over its own anatomy slice.
                case TCS:
                    yx = this.getAxialFrame((int) point.getZ(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primaryAxialImages);
                    zy = this.getSagitalFrame((int) point.getX(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primarySagitalImages);
                    zx = this.getCoronalFrame((int) point.getY(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primaryCoronalImages);

                    zxWidth = zx.getWidth() * theZoom;
                    zyWidth = zy.getWidth() * theZoom;
                    yxWidth = yx.getWidth() * theZoom;

                    final double compositeWidth = zxWidth + zyWidth + yxWidth;

                    zxHeight = zx.getHeight() * theZoom * primaryDS.ZXAspect().floatValue();
                    zyHeight = zy.getHeight() * theZoom * primaryDS.ZYAspect().floatValue();
                    yxHeight = yx.getHeight() * theZoom * primaryDS.YXAspect().floatValue();

                    final double compositeHeight = Math.max(zxHeight, Math.max(zyHeight, yxHeight));

                    // vertically centre the shorter of the axial and coronal views
                    double zOffset = 0d;
                    double yOffset = 0d;
                    // Either the axial view moves down by yOffset or the coronal and sagittal
                    // views by zOffset, so the shorter set is centred vertically.
                    if (yxHeight < zxHeight) {
                        yOffset = (zxHeight - yxHeight) / 2d;
                    }
                    else {
                        zOffset = (yxHeight - zxHeight) / 2d;
                    }

                    setWidth(compositeWidth);
                    setHeight(compositeHeight);
                    _gc.clearRect(0, 0, compositeWidth, compositeHeight);

                    if (this.secondaryDS != null) {
                        a_point = getAnatomyPoint(point);

                        if (a_point.getY() != -1) {
                            WritableImage anatomy = this.getCoronalFrame((int) a_point.getY(), secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondaryCoronalImages);

                            double xAnatomyOffset = (zx.getWidth() - cor_aWidth) / 2d;
                            _gc.setGlobalAlpha(1d - alphaBlender.getValue());
                            // The anatomy is stretched to the coronal frame's zoomed height, so
                            // only its width comes from cor_aWidth.
                            draw(anatomy, xAnatomyOffset * theZoom, zOffset,
                                    cor_aWidth * theZoom, zxHeight, null);
                            _gc.setGlobalAlpha(alphaBlender.getValue());
                        }
                    }

                    draw(zx, 0, zOffset, zxWidth, zxHeight, getXZCoord(theZoom));
                    if (useROIs.get()) {
                        for (ROIObject roi : ROIs) {
                            // Each ROI is drawn once per view with that view's layout and offset,
                            // so one ROI can appear in all three.
                            roi.draw(_gc, primaryDS, LAYOUT_MODE.Coronal, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), 0, zOffset);
                        }
                    }
                    if (this.useCrossHairs.get()) {
                        drawCrosshairs(0, zOffset, zxWidth, zxHeight, getXZCoord(theZoom));
                    }

                    if (this.secondaryDS != null) {
                        a_point = getAnatomyPoint(point);

                        if (a_point.getX() != -1) {
                            WritableImage anatomy = this.getSagitalFrame((int) a_point.getX(), secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondarySagitalImages);

                            double xAnatomyOffset = (zy.getWidth() - sag_aWidth) / 2d;
                            _gc.setGlobalAlpha(1d - alphaBlender.getValue());
                            draw(anatomy, zxWidth + xAnatomyOffset * theZoom, zOffset,
                                    sag_aWidth * theZoom, zyHeight, null);
                            _gc.setGlobalAlpha(alphaBlender.getValue());
                        }
                    }

                    draw(zy, zxWidth, zOffset, zyWidth, zyHeight, getYZCoord(theZoom));

                    if (useROIs.get()) {
                        for (ROIObject roi : ROIs) {
                            roi.draw(_gc, primaryDS, LAYOUT_MODE.Sagital, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), zxWidth, zOffset);
                        }
                    }
                    if (this.useCrossHairs.get()) {
                        drawCrosshairs(zxWidth, zOffset, zyWidth, zyHeight, getYZCoord(theZoom));
                    }

                    if (this.secondaryDS != null) {
                        a_point = getAnatomyPoint(point);

                        if (a_point.getZ() != -1) {
                            WritableImage anatomy = this.getAxialFrame((int) a_point.getZ(), secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondaryAxialImages);

                            double xAnatomyOffset = (yx.getWidth() - axial_aWidth) / 2d;
                            double yAnatomyOffset = (yx.getHeight() - axial_aHeight) / 2d;
                            _gc.setGlobalAlpha(1d - alphaBlender.getValue());
                            draw(anatomy, zxWidth + zyWidth + xAnatomyOffset * theZoom, yOffset + yAnatomyOffset * theZoom,
                                    axial_aWidth * theZoom, axial_aHeight * theZoom, null);
                            _gc.setGlobalAlpha(alphaBlender.getValue());
                        }
                    }

                    draw(yx, zxWidth + zyWidth, yOffset, yxWidth, yxHeight, getXYCoord(theZoom));

                    if (useROIs.get()) {
                        for (ROIObject roi : ROIs) {
                            roi.draw(_gc, primaryDS, LAYOUT_MODE.Axial, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), zxWidth + zyWidth, yOffset);
                        }
                    }

                    if (useCrossHairs.get()) {
                        drawCrosshairs(zxWidth + zyWidth, yOffset, yxWidth, yxHeight, getXYCoord(theZoom));
                    }

                    // Each view gets its own annotation block inside its rectangle.
                    annotate(0, zOffset, zxWidth, zxHeight, coronalPosition.getValue() + 1, primaryDS.Rows(), theZoom, String.format(coords_template, (int) point.getX() + 1, (int) point.getZ() + 1));
                    annotate(zxWidth, zOffset, zyWidth, zyHeight, sagitalPosition.getValue() + 1, primaryDS.Columns(), theZoom, String.format(coords_template, (int) point.getY() + 1, (int) point.getZ() + 1));
                    annotate(zxWidth + zyWidth, yOffset, yxWidth, yxHeight, primaryDS.Slices() - this.axialPosition.getValue(), primaryDS.Slices(), theZoom, String.format(coords_template, (int) point.getX() + 1, (int) point.getY() + 1));
                    break;
                // MIP: the anatomy MIP is drawn centred as in the coronal view, the primary MIP
                // over it, then the annotation and ROIs; no crosshairs are drawn.
                case MIP:
                    WritableImage mip = this.getMIPFrame(primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), this.primaryMIPImages);
                    double zzWidth = mip.getWidth() * theZoom;
                    double zzHeight = mip.getHeight() * theZoom * primaryDS.ZXAspect().floatValue();
                    setWidth(zzWidth);
                    setHeight(zzHeight);
                    _gc.clearRect(0, 0, zzWidth, zzHeight);
                    if (this.secondaryDS != null) {
                        WritableImage anatomy = this.getMIPFrame(secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondaryMIPImages);

                        double xOffset = (mip.getWidth() - cor_aWidth) / 2d;
                        _gc.setGlobalAlpha(1d - alphaBlender.getValue());
                        draw(anatomy, xOffset * theZoom, 0,
                                cor_aWidth * theZoom, zzHeight, null);
                        _gc.setGlobalAlpha(alphaBlender.getValue());
                    }
                    draw(mip, 0, 0, zzWidth, zzHeight, null);
                    // Position is the wrapped rotation index, shown 0-based against
                    // MAX_MIP_ROTATIONS.
                    annotate(0, 0, zzWidth, zzHeight, this.mipPosition.getValue(), MAX_MIP_ROTATIONS, theZoom, "");
                    if (useROIs.get()) {
                        ROIs.stream().forEach((roi) -> {
                            roi.draw(_gc, primaryDS, lm, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), 0, 0);
                        });
                    }
                    break;
                // Any other layout draws the coronal view alone.
                default:
                    zx = this.getCoronalFrame((int) point.getY(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primaryCoronalImages);
                    zxWidth = zx.getWidth() * theZoom;
                    zxHeight = zx.getHeight() * theZoom * primaryDS.ZXAspect().floatValue();
                    setWidth(zxWidth);
                    setHeight(zxHeight);
                    _gc.clearRect(0, 0, zxWidth, zxHeight);

                    if (this.secondaryDS != null) {
                        a_point = getAnatomyPoint(getTriangulationPoint());

                        if (a_point.getY() != -1) {
                            WritableImage anatomy = this.getCoronalFrame((int) a_point.getY(), secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondaryCoronalImages);

                            double xOffset = (zx.getWidth() - cor_aWidth) / 2d;
                            _gc.setGlobalAlpha(1d - alphaBlender.getValue());
                            draw(anatomy, xOffset * theZoom, 0,
                                    cor_aWidth * theZoom, zxHeight, null);
                            _gc.setGlobalAlpha(alphaBlender.getValue());
                        }
                    }

                    draw(zx, 0, 0, zxWidth, zxHeight, getXZCoord(theZoom));
                    if (useROIs.get()) {
                        ROIs.forEach((roi) -> {
                            roi.draw(_gc, primaryDS, lm, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), 0, 0);
                        });
                    }
                    if (this.useCrossHairs.get()) {
                        drawCrosshairs(0, 0, zxWidth, zxHeight, getXZCoord(theZoom));
                    }
                    annotate(0, 0, zxWidth, zxHeight, coronalPosition.getValue() + 1, primaryDS.Rows(), theZoom, String.format(coords_template, (int) point.getX() + 1, (int) point.getZ() + 1));
                    break;
            }
            // Alpha and stroke return to what they were before, so later drawing on the shared
            // context is unaffected.
            _gc.setGlobalAlpha(oldAlpha);
            _gc.setStroke(oldColor);
        }
        else {
            // With no series the canvas collapses, so prefWidth and prefHeight report zero.
            setWidth(0);
            setHeight(0);
        }
    }

    /**
     * Measures a capital W in the current gc font to set line height, character width and their
     * halves, which annotate uses as spacing and margins.
     */
    private void calcCharDimensions() {
        text_object.setFont(gc.getFont());
        text_object.setText("W");
        text_object.autosize();
        this.row_height = text_object.getLayoutBounds().getHeight();
        this.half_row_height = this.row_height / 2;
        this.char_width = text_object.getLayoutBounds().getWidth();
        this.half_char_width = this.char_width / 2;
    }

    /**
     * Format for the overlay voxel value: integer for unk, BQML and HU; scientific for a unit the
     * series does not list; three decimals otherwise, e.g. 2.34567 prints as 2.346.
     */
    private String getFormatStringForDouble(double min, double max) {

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
     * @param position
     * @param positionCount
     * @param zoom
     * @param view_coords
     */
    private void annotate(double x, double y, double w, double h,
            double position, double positionCount, double zoom, String view_coords) {

        // Draws the overlay only with primary data and the overlay enabled; alpha, fill, smoothing
        // and font are changed here and restored at the end.
        if ((primaryDS != null) && useOverlayProperty().get()) {
            double _alpha = gc.getGlobalAlpha();
            gc.setGlobalAlpha(1.0);

            Paint _oldFill = gc.getFill();
            gc.setFill(annotationColor);

            FontSmoothingType oldFontSmoothingType = gc.getFontSmoothingType();
            gc.setFontSmoothingType(FontSmoothingType.LCD);

            Font oldFont = gc.getFont();

            Font newFont = Font.font(oldFont.getFamily(), FontWeight.BOLD,
                    oldFont.getSize());
            gc.setFont(newFont);

            calcCharDimensions();

            // Dynamic series append either the summed end time from the frame start times or a
            // 1-based frame count such as Frame 3 of 12.
            String suffix = String.format("%s",
                    primaryDS.isDynamic()
                    ? useSummedImage.get()
                            ? String.format(" Summed to %d sec",
                                    primaryDS.FrameTimesInSecondsFromStart()[timePointPosition.get()])
                            : String.format(" Frame %d of %d", timePointPosition.get() + 1,
                                    primaryDS.NumberOfTimeSlices())
                    : "");

            // Top-left rows: patient name, then MRN one row below.
            gc.fillText(primaryDS.PatientName(), x + half_char_width, y + row_height);
            gc.fillText(primaryDS.PatientMRN(), x + half_char_width, y + row_height + row_height);

            // Top-right rows are right-aligned by measuring each string; the row index advances
            // only for non-empty values, except time and modality, which always print.
            int rowIdx = 1;

            String txt;

            txt = primaryDS.StudyDescription();
            if (!txt.isEmpty()) {

                text_object.setText(txt);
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

            // De-identified displays show epoch day zero instead of the acquisition date.
            txt = ldsc.toString(deidentifyProperty().get()
                    ? LocalDate.ofEpochDay(0L)
                    : primaryDS.AcquisitionDate());

            if (!txt.isEmpty()) {

                text_object.setText(txt);

                gc.fillText(text_object.getText(),
                        x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                        y + rowIdx++ * row_height);

            }

            text_object.setText(ltsc.toString(primaryDS.AcquisitionTime()));

            gc.fillText(text_object.getText(),
                    x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                    y + rowIdx++ * row_height);

            text_object.setText(primaryDS.Modality());
            gc.fillText(text_object.getText(),
                    x + w - text_object.getLayoutBounds().getWidth() - half_char_width,
                    y + rowIdx++ * row_height);

            // Position and count are truncated toward zero by the int casts.
            gc.fillText(String.format("%d/%d%s",
                            (int) position,
                            (int) positionCount,
                            suffix),
                    x + half_char_width,
                    y + h - half_row_height);

            Point3D point = getTriangulationPoint();
            String strUnits = primaryDS.imageUnitsProperty().getValue();
            // Value of the voxel under the crosshair, addressed as slice, row, column.
            float voxel = primaryDS.NormalizedImagePixel((int) point.getZ(), (int) point.getY(), (int) point.getX());

            String voxelFormat = getFormatStringForDouble(primaryDS.getMinValue().floatValue(),
                    primaryDS.getMaxValue().floatValue());

            String primaryVoxelReporter = String.format("%s: " + voxelFormat + " %s",
                    primaryDS.Modality().trim(),
                    voxel,
                    strUnits);

            // row_offset counts rows above the bottom-right corner: 1 for coordinates over the
            // primary value, 2 when an anatomy value goes below them.
            int row_offset = 1;
            String anatomyVoxelReporter = "";

            //
            // the anatomy image gets its own voxel reporter when the point
            // falls within its domain
            //
            if (secondaryDS != null) {

                // Maps the crosshair into secondary indices by physical position; the value is
                // reported only when all three indices fall inside the secondary volume.
                int anatZ = secondaryDS.SliceByPosition(primaryDS.SlicePosition((int) point.getZ()));
                int anatY = secondaryDS.RowByPosition(primaryDS.RowPosition((int) point.getY()));
                int anatX = secondaryDS.ColumnByPosition(primaryDS.ColumnPosition((int) point.getX()));

                if ((anatZ >= 0) && (anatZ < secondaryDS.Slices())
                        && (anatY >= 0) && (anatY < secondaryDS.Rows())
                        && (anatX >= 0) && (anatX < secondaryDS.Columns())) {

                    float anatVoxel = secondaryDS.NormalizedImagePixel(anatZ, anatY, anatX);
                    String anatUnits = secondaryDS.Units().trim();

                    anatomyVoxelReporter = String.format("%s: %d %s",
                            secondaryDS.Modality().trim(),
                            (int) anatVoxel,
                            anatUnits);
                    row_offset = 2;

                } else {
                    anatomyVoxelReporter = "";
                }

            }

            // Bottom-right stack: coordinates, then the primary value, then the optional anatomy
            // value on the lowest row.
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

            gc.setFont(oldFont);
            gc.setFontSmoothingType(oldFontSmoothingType);
            gc.setFill(_oldFill);

            gc.setGlobalAlpha(_alpha);

        }

    }

    /**
     * Resizable so parent layouts can size it; prefWidth and prefHeight follow the size draw sets.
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
     * Looked up on each call from the family name, so it always matches tissueClassProperty.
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
     * Saves the Save As, ROI load and input-function folders as absolute paths.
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
     * Falls back to the safety path if building a File from primary throws.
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
     * Missing keys default to the home folder.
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
     * Turns an OK press into a pair of the selected mode and parsed frame rate, anything else into
     * null; an empty or overlong field makes parseInt throw.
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
     * Strips every non-digit, e.g. 12a5 becomes 125.
     */
    private static void aviDigitsOnlyFilter(TextField textField,
            ObservableValue observable, String oldValue, String newValue) {
        if (!newValue.matches("\\d*")) {
            textField.setText(newValue.replaceAll("[^\\d]", ""));
        }
    }

    private void adjustUnitsHandler(ActionEvent event) {
        primaryDS.AdjustUnitSettings();
        // As for a change of units: the ROIs are sampled again and the LUT range follows.
        setImageUnits(primaryDS.imageUnitsProperty().get());
    }

    /**
     * Applies the unit named on the menu item.
     */
    private void setUnitsHandler(MenuItem aUnitsMenuItem, ActionEvent event) {
        setImageUnits(aUnitsMenuItem.getText());
    }

    /**
     * The drop handlers ignore the event and pass on the voxel captured when the menu was built.
     */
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
     * Applies a CT Hounsfield preset to whichever series is CT, primary first. Limits become
     * fractions of that series' true range: with -1024 to 3071, Abdomen -135 to 215 gives about
     * 0.217 to 0.303.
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
            double trueCeiling = ds.getTrueRangeMax().floatValue();
            double trueFloor = ds.getTrueRangeMin().floatValue();
            double fullRange = trueCeiling - trueFloor;
            double newFloor = (floor - trueFloor) / fullRange;
            double newCeiling = (ceiling - trueFloor) / fullRange;

            activeLUTCanvas.force_reset(_floor == null ? null : newFloor,
                    _ceiling == null ? null : newCeiling);

            LOGGER.log(Level.INFO,
                    String.format("CT W/L: Floor = %.2f, Ceiling = %.2f",
                            newFloor, newCeiling));
        }

    }

    /**
     * PET presets are already fractions and go to the primary LUT canvas unchanged.
     */
    private void ptWindowLevelHandler(double floor, double ceiling, ActionEvent event) {
        primaryLUTCanvas.force_reset(floor, ceiling);
    }

    // pass changes in the active roi object on when the popup closes
    private void roiPopupClosedHandler(WindowEvent event) {
        if (activeROI != null && roiSampleViewer != null) {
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
     * Clears the flag on every ROI before setting it on the active one, so at most one reference
     * exists; unticking leaves none.
     */
    private void referenceToggleHandler(CheckMenuItem referenceCMI, ActionEvent event) {
        if (activeROI != null) {
            ROIs.forEach(roi -> roi.setReference(false));
            activeROI.setReference(referenceCMI.isSelected());
        }
    }

    /**
     * Clears the flag on every ROI first, so at most one input-function ROI exists; unticking
     * leaves none.
     */
    private void inputFxToggleHandler(CheckMenuItem inputFxCMI, ActionEvent event) {
        if (activeROI != null) {
            ROIs.forEach(roi -> roi.setInputFx(false));
            activeROI.setInputFx(inputFxCMI.isSelected());
        }
    }

    private void toggleSmartRefreshHandler(ActionEvent event) {
        _smartRefresh = !_smartRefresh;
    }

    /**
     * Toggling radiomics resamples the ROIs when any exist and always clears the primary cache.
     */
    private void refreshOnPrimaryChange(ObservableValue observable,
            Boolean oldValue, Boolean newValue) {

        if ((primaryDS != null) && (ROIs.size() > 0)) {
            refreshROIs();
        }

        invalidate();

    }

    /**
     * Reapplies de-identification to the primary and refreshes the viewer header through the first
     * ROI.
     */
    private void deIdentifyChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        if (primaryDS != null) {
            primaryDS.DeIdentify(newVal);
        }
        if (roiSampleViewer != null && ROIs.size() > 0) {
            roiSampleViewer.refreshHeader(ROIs.get(0));
        }
        invalidate();
    }

    /**
     * Secondary LUT flags affect only anatomy frames, so only the secondary cache is cleared.
     */
    private void secondaryReflectedChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        secondaryLUT.getValue().setReflected(newVal);
        invalidateAnatomy();
    }

    private void primaryReflectedChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        primaryLUT.getValue().setReflected(newVal);
        invalidate();
    }

    private void secondaryTransparentChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        secondaryLUT.getValue().setTransparentBkgrnd(newVal);
        invalidateAnatomy();
    }

    private void primaryTransparentChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        primaryLUT.getValue().setTransparentBkgrnd(newVal);
        invalidate();
    }

    private void secondaryInvertedChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        secondaryLUT.getValue().setInverted(newVal);
        invalidateAnatomy();
    }

    private void primaryInvertedChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        primaryLUT.getValue().setInverted(newVal);
        invalidate();
    }

    private void handleMouseReleased(MouseEvent evt) {
        mouseReleased(evt);
    }

    private void handleMousePressed(MouseEvent evt) {
        mousePressed(evt);
    }

    private void handleScroll(ScrollEvent evt) {
        mouseWheelEvent(evt);
    }

    private void handleMouseDragged(MouseEvent evt) {
        mouse_dragged(evt);
    }
}
