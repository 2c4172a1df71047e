package velvorio;

import Dicom.DicomSeries;

import ScientificCurves.Curve;
import velvorio.Dialogs.FilterTextureSettingsData;
import velvorio.Dialogs.TextureData;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROISamplePanelController;
import velvorio.Quantification.ROIStatistics;
import velvorio.Quantification.TissueClassification.TissueClassFamily;
import velvorio.Quantification.TissueClassification.TissueClassMgr;
import velvorio.Quantification.VOIs.ROIFactory;

import brivaNex.DisplaySource;
import brivaNex.ImageLayout;
import brivaNex.LUT.LUTCanvasFX;
import brivaNex.LUT.LUTManagerFX;
import brivaNex.LUT.LUTObject;
import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.converter.LocalDateStringConverter;
import javafx.util.converter.LocalDateTimeStringConverter;
import javafx.util.converter.LocalTimeStringConverter;

public class ImageCanvasFX extends Canvas implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {

    private static final Logger LOGGER = Logger.getLogger(ImageCanvasFX.class.getName());

    private DicomSeries secondaryDS = null;
    private DicomSeries primaryDS = null;
    private GraphicsContext gc;
    private Pane myContainer = null;
    private ScrollPane myScrollPane = null;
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
     */
    private int MAX_MIP_ROTATIONS = 36;
    private Slider mipSpeedScroller;
    private Slider timepointScroller;
    private Font annotationFont = Font.getDefault();
    private Color annotationColor = Color.BLACK;
    private Slider alphaBlender;
    private LUTCanvasFX primaryLUTCanvas = null;
    private LUTCanvasFX secondaryLUTCanvas = null;

    private ROICollection ROIs = new ROICollection();
    public StringProperty defFastROIType = new SimpleStringProperty();
    public StringProperty defFastROITissueClass = new SimpleStringProperty();
    public DoubleProperty defFastROISize = new SimpleDoubleProperty();
    public DoubleProperty defFastROIThreshold = new SimpleDoubleProperty();
    public ObjectProperty defFastROIColor = new SimpleObjectProperty();
    public BooleanProperty defFastROIEnabled = new SimpleBooleanProperty();
    private Point2D mousePressedPoint = null;
    ROIObject activeROI = null;
    Point3D activeOffsets = null;
    private boolean _smartRefresh = Boolean.TRUE;

    private File defInputFxPath = new File(System.getProperty("user.home"));
    private Curve inputCurve = null;

    /**
     * texture parameters
     */
    private int textureKernelSize = 3;
    private FilterTextureSettingsData.FSHAPE textureFilterShape = FilterTextureSettingsData.FSHAPE.Spherical;
    private FilterTextureSettingsData.Domain textureFilterDomain = FilterTextureSettingsData.Domain.Local;
    private int textureFilterLevels = 32;
    private boolean textureFilterNormalizeIndices = false;

    private ContextMenu popup = null;
    private ROIStatistics percistReference = null;
    private ROIObject percistROI = null;
    private ROISamplePanelController roiSampleViewer = null;

    private TextureData.Domain textureDomain = TextureData.Domain.Local;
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

    double axial_a2fX;
    double axial_a2fY;
    double axial_aWidth;
    double axial_aHeight;
    double sag_a2fX;
    double sag_aWidth;

    double cor_a2fX;

    double cor_aWidth;

    Point3D anatomyOrigin;

    private File defFileSaveROIsPath = new File(System.getProperty("user.home"));
    private File defFileSaveAsPath = new File(System.getProperty("user.home"));
    private File defROIPath = new File(System.getProperty("user.home"));
    private int avi_FramesPerSecond = 9;

    private boolean mipAnimationOn = false;
    private long mipAnimationSpeed = 1000L;

    /**
     * The animator gets mipAnimationSpeed's value when the field is initialised, so later changes
     * to that field do not reach it.
     */
    private Animator mipAnimator = new Animator(mipAnimationSpeed) {
        @Override
        public void handle() {
            ImageCanvasFX.this.tickMipFrame();
        }
    };

    private boolean animationOn = false;

    private long animationSpeed = 1000;

    private Animator tpAnimator = new Animator(animationSpeed) {
        @Override
        public void handle() {
            ImageCanvasFX.this.tickTimePoint();
            // After each tick the timepoint animator takes its interval from getMipSpeed(), so
            // animationSpeed only sets the first interval.
            ImageCanvasFX.this.tpAnimator.updateSpeed(ImageCanvasFX.this.getMipSpeed());
        }
    };

    private final Text text_object = new Text("");

    /**
     * Double.MIN_VALUE is the smallest positive double, not zero, so this starts non-zero.
     */
    private double row_height = Double.MIN_VALUE;

    /**
     * Field initialisers run in order, so this copies the current row_height once. It does not
     * follow later changes to row_height, and the same holds for half_char_width.
     */
    private double half_row_height = row_height;
    private double char_width = Double.MIN_VALUE;
    private double half_char_width = char_width;

    private final LocalDateTimeStringConverter ldtsc = new LocalDateTimeStringConverter();
    private final LocalDateStringConverter ldsc = new LocalDateStringConverter();
    private final LocalTimeStringConverter ltsc = new LocalTimeStringConverter(DateTimeFormatter.ofPattern("HH:mm:ss"), null);

    /**
     * JavaFX calls invalidated() only when the property goes from valid to invalid. After one set,
     * a second set triggers it again only if the value has been read in between.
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
     */
    private final SimpleObjectProperty<LUTObject> secondaryLUT = new SimpleObjectProperty<LUTObject>(LUTManagerFX.getDefaultLut().deepCopy()) {
        @Override
        protected void invalidated() {
            ImageCanvasFX.this.invalidateAnatomy();
        }
    };
    public final SimpleBooleanProperty primaryLUTInverted = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty secondaryLUTInverted = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty primaryLUTTransparentBkgrnd = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty secondaryLUTTransparentBkgrnd = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty deidentifyDisplay = new SimpleBooleanProperty(Boolean.FALSE) {
    };
    public final SimpleBooleanProperty useRadiomics = new SimpleBooleanProperty(Boolean.FALSE) {
    };
    public final SimpleBooleanProperty primaryLUTReflected = new SimpleBooleanProperty(Boolean.FALSE);
    public final SimpleBooleanProperty secondaryLUTReflected = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleDoubleProperty primaryLUTCeiling = new SimpleDoubleProperty(1.0);
    private final SimpleDoubleProperty secondaryLUTCeiling = new SimpleDoubleProperty(1.0);
    private final SimpleDoubleProperty primaryLUTFloor = new SimpleDoubleProperty(0.0);
    private final SimpleDoubleProperty secondaryLUTFloor = new SimpleDoubleProperty(0.0);
    private final SimpleStringProperty primaryUnits = new SimpleStringProperty("UNITS");
    private final SimpleStringProperty secondaryUnits = new SimpleStringProperty("UNITS");
    private final SimpleObjectProperty<Color> highlight = new SimpleObjectProperty<>();
    private final SimpleBooleanProperty useCrossHairs = new SimpleBooleanProperty(Boolean.TRUE);
    private final SimpleBooleanProperty useOverlay = new SimpleBooleanProperty(Boolean.TRUE);
    private final SimpleBooleanProperty useROIs = new SimpleBooleanProperty(Boolean.TRUE);
    private final SimpleBooleanProperty autoZoom = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleDoubleProperty zoom = new SimpleDoubleProperty(1.0);
    private final SimpleStringProperty modelType = new SimpleStringProperty("");
    private final SimpleBooleanProperty weightedFit = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleStringProperty layout = new SimpleStringProperty(LAYOUT_MODE.getDefaultValue().name());
    private final SimpleStringProperty tissueClass = new SimpleStringProperty(TissueClassMgr.getDefaultTissueClassFamily().getFamilyName());
    private final SimpleBooleanProperty useSummedImage = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleBooleanProperty useParamImages = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleBooleanProperty correlationMask = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleBooleanProperty correlationR2Mask = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleDoubleProperty correlationMaskValue = new SimpleDoubleProperty(1.0);
    private final SimpleBooleanProperty correlationRPositive = new SimpleBooleanProperty(Boolean.TRUE);
    private final SimpleIntegerProperty axialPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty coronalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty sagitalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty timePointPosition = new SimpleIntegerProperty(0);
    // wraps the stored value into [0, MAX_MIP_ROTATIONS)
    private final SimpleIntegerProperty mipPosition = new SimpleIntegerProperty(0) {
        @Override
        public int get() {
            int value = super.get();
            // For example, with 36 rotations a stored 40 reads as 4 and a stored 36 reads as 0.
            // MAX_MIP_ROTATIONS must stay positive: at 0 this modulo throws ArithmeticException
            // for any non-negative value.
            if (value >= MAX_MIP_ROTATIONS) {
                value %= MAX_MIP_ROTATIONS;
            } else if (value < 0) {
                // Repeated addition handles values more than one cycle below zero: -1 reads as 35,
                // and -73 reads as 35 after three additions. Only the read is wrapped, so the
                // stored value keeps drifting and listeners fire even when the wrapped result is
                // the same.
                do {
                    value += MAX_MIP_ROTATIONS;
                } while (value < 0);
            }
            return value;
        }
    };

    public ImageCanvasFX() {
        super();
        initialize();
    }

    private void initialize() {
        // Load parts of the view from the FXML
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ImageCanvasFX.fxml"));
        // Root and controller are both this canvas, so the FXML fills in this instance instead of
        // building a separate node.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A load failure aborts construction rather than leaving a canvas without its FXML
            // content.
            throw new RuntimeException(exception);
        }
        gc = getGraphicsContext2D();
        primaryDS = null;
        secondaryDS = null;
        annotationFont = Font.getDefault();
        setOnMouseDragged((MouseEvent event) -> _lambda$initialize$0(event));
        setOnScroll((ScrollEvent event) -> _lambda$initialize$1(event));
        setOnMousePressed((MouseEvent event) -> _lambda$initialize$2(event));
        setOnMouseReleased((MouseEvent event) -> _lambda$initialize$3(event));
        // The primary buffers are cleared before draw() so that the redraw does not reuse images
        // built for the old bounds.
        layoutBoundsProperty().addListener(evt -> {
            clearPrimaryImgBuffers();
            draw();
        });
        primaryLUTInvertedProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$5(observable, oldValue, newValue));
        secondaryLUTInvertedProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$6(observable, oldValue, newValue));
        primaryLUTTransparentBkgrndProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$7(observable, oldValue, newValue));
        secondaryLUTTransparentBkgrndProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$8(observable, oldValue, newValue));
        primaryLUTReflectedProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$9(observable, oldValue, newValue));
        secondaryLUTReflectedProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$10(observable, oldValue, newValue));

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
        tissueClassProperty().addListener(evt -> {
            // This only reassigns the family on every ROI. It neither resamples nor redraws them.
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

        useSummedImageProperty().addListener(evt -> {
            invalidate();
        });
        modelTypeProperty().addListener(evt -> {
            // getValueSafe() returns "" for null, so both null and empty are logged as <unknown>.
            String _modelType = modelType.getValueSafe();
            LOGGER.log(Level.INFO, String.format("ModelType = %s", (_modelType.isEmpty() ? "<unknown>" : _modelType)));
        });
        deidentifyProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$31(observable, oldValue, newValue));
        useRadiomicsProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$32(observable, oldValue, newValue));

        // Each correlation setting gets its own listener. A ChangeListener fires only when the new
        // value differs from the old, and every such change leads to invalidate().
        correlationMaskProperty().addListener(new ChangeListenerImpl());
        correlationR2MaskProperty().addListener(new ChangeListenerImpl());
        correlationMaskValueProperty().addListener(new ChangeListenerImpl());
        correlationRPositiveProperty().addListener(new ChangeListenerImpl());
    }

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
     * The default radius is 15 once primary data is loaded and 1 without it.
     */
    private double getDefVOIRadius() {
        return (primaryDS != null ? 15 : 1);
    }

    public void refreshROIs() {
        ROIs.forEach(roi -> sampleROI(roi));
    }

    public void eraseROIs() {
        if ((ROIs != null) && (ROIs.size() > 0)) {
            // The loop walks a snapshot array, so removals made by deleteActiveROI() do not
            // disturb the iteration.
            final ROIObject[] rois = ROIs.toArray(new ROIObject[0]);
            for (ROIObject roi : rois) {
                // deleteActiveROI() works on activeROI, so each ROI has to be made active before
                // it is deleted.
                activeROI = roi;
                deleteActiveROI();
            }
            // Resampling runs once, after all the deletions, rather than once per ROI.
            refreshROIs();
        }
    }

    public boolean hasSecondaryData() {
        return secondaryDS != null;
    }

    public DicomSeries getSecondaryData() {
        return secondaryDS;
    }

    public boolean hasTertiaryData() {
        // Tertiary data is the primary series' filtered image. Without a primary series the answer
        // is always false.
        if (hasPrimaryData()) {
            return primaryDS.FilteredImage() != null;
        }
        return false;
    }

    public String getTertiaryUnits() {
        if (primaryDS != null) {
            return primaryDS.getFilteredImageUnits();
        }
        // Without a primary series the units are reported as "none".
        return "none";
    }

    public ROICollection getROIs() {
        return ROIs;
    }

    public void consolidateROIs() {
        if ((ROIs != null) && (ROIs.size() > 0)) {
            // The current ROIs are replaced only when consolidation returns a non-empty
            // collection. A null or empty result leaves the existing ROIs untouched.
            ROICollection newROIs = ROIFactory.consolidateROIs(ROIs, primaryDS, secondaryDS);
            if ((newROIs != null) && (newROIs.size() > 0)) {
                // The old ROIs are erased before the consolidated ones are added, so the two sets
                // never exist side by side.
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
        // After this the viewer reference is null, so calling shutDown() again does nothing.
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
        // _pane must not be null, because a listener is added to it straight away. Every call adds
        // another redraw listener to the pane passed in.
        myContainer = _pane;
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
        // Scroll bars appear only when the canvas is larger than the visible area.
        myScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        myScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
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
        // The sliders and LUT canvases are stored exactly as passed. Only the alpha blender gets a
        // listener here.
        axialScroller = _axial;
        sagitalScroller = _sagital;
        coronalScroller = _coronal;
        mipScroller = _mip;
        mipSpeedScroller = _mipSpeed;
        timepointScroller = _timepoint;
        alphaBlender = _alphaBlender;
        // _alphaBlender must not be null. Blend changes call draw() directly rather than
        // invalidating any cached image.
        alphaBlender.valueProperty().addListener(evt -> {
            draw();
        });
        primaryLUTCanvas = _primaryLUTCanvas;
        secondaryLUTCanvas = _secondaryLUTCanvas;
    }
}
