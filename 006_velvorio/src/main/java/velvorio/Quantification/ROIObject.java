/*
 * Provides the shared base for a volume of interest laid over a DICOM series: subclasses supply
 * the geometry through getBoundingBox and getSamplingMask, and this base turns that geometry into
 * per-time-point ROIStatistics, on-screen outlines, chart series and tissue-class label volumes.
 * Sampling runs over the box, reading image voxels at box origin plus mask offset, and writes into
 * statistics lists that were sized to the frame count when the object was built. Chart data is
 * bound to those statistics, so a later sampleROI call updates plotted points in place. An
 * optional secondary series is handled by mapping the primary box and mask through physical
 * coordinates into the secondary series' index space.
 */
package velvorio.Quantification;

import Dicom.DicomSeries;

import ScientificCurves.Curve;

import velvorio.Dialogs.TextureData;
import velvorio.ImageCanvasFX;
import velvorio.Quantification.TissueClassification.TissueClass;
import velvorio.Quantification.TissueClassification.TissueClassFamily;

import brivaNex.ImageLayout;
import brivaNex.geom.coords3D;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * Subclasses must keep getBoundingBox and getSamplingMask consistent: every method here indexes
 * the mask as [slice][row][column] and adds the box minimum to reach image indices.
 */
public abstract class ROIObject {

    /**
     * Default colour palette; the constructor picks entry roi_number modulo the array length, so
     * numbering wraps after the last entry.
     */
    private final Color[] RoiColors = {Color.RED, Color.GREEN, Color.BLUE,
        Color.DARKORANGE, Color.DARKOLIVEGREEN, Color.DARKORCHID, Color.FIREBRICK, Color.FORESTGREEN,
        Color.FUCHSIA, Color.CYAN, Color.YELLOW, Color.MAGENTA, Color.BROWN, Color.CHARTREUSE,
        Color.CRIMSON, Color.DARKMAGENTA, Color.DARKORCHID, Color.DARKSALMON};
    private static final Logger LOGGER = Logger.getLogger(ROIObject.class.getName());

    // *** PUBLIC ENUMS ***
    public enum ROI_TYPE {
        FIXED_GEOMETRY, VARIABLE_GEOMETRY
    };

    // *** PROTECTED FIELDS ***
    protected ROI_TYPE roiType;

    /**
     * Series the ROI geometry is defined on; voxel sizes, frame times, units and the bounding box
     * all refer to its index space.
     */
    protected DicomSeries primaryDS = null;
    /**
     * Optional second series; its box and mask are derived from the primary ones rather than
     * stored.
     */
    protected DicomSeries secondaryDS = null;

    protected Point3D center = null;
    /**
     * Returned by getOrigin, which isValid uses as the first voxel of the box; subclasses are
     * expected to set it.
     */
    protected Point3D origin = null;

    protected Color color;
    protected double voxel_x;
    protected double voxel_y;
    protected double voxel_z;

    protected boolean isSelected = false;
    protected boolean isInputFx = false;
    protected boolean isReference = false;

    /**
     * Frame start times copied from the primary series; entry t becomes the x value of statistics
     * entry t.
     */
    protected int[] timePoints;
    /**
     * One slot per time slice, filled by sampleROI with the image index of the highest voxel found
     * for that frame.
     */
    protected Point3D[] maxCoord;

    /**
     * Bound to the primary series' unit property in the constructor, so it follows unit changes
     * without being set directly.
     */
    protected SimpleStringProperty measurement_units = new SimpleStringProperty();

    protected TissueClassFamily tcf;
    protected TissueClass roiClass;

    /**
     * One entry per primary frame, created once and then overwritten in place by each sampling
     * pass, which lets bound chart points and listeners keep working.
     */
    private final ObservableList<ROIStatistics> statistics;
    /**
     * Holds a single entry when a secondary series exists and stays null otherwise, so callers
     * must check for null.
     */
    private ObservableList<ROIStatistics> stats4secondary;
    /**
     * Added to the box minimum before it is truncated to the voxel origin, the origin the ROI
     * masks are built on (getVOIOrigin): 2.5 and 2.7 give 2. getSample rounds with Math.rint.
     */
    private final double ROUNDING_OFFSET = 0.0;
    /**
     * Public and observable; setRoiName also pushes the new name into every statistics entry.
     */
    public SimpleStringProperty roiName;

    // *** PRIVATE FIELDS ***
    private XYChart.Series<Number, Number> roiSeries = null;

    // *** CONSTRUCTORS
    public ROIObject(DicomSeries _primaryDS, DicomSeries _secondaryDS,
            TissueClassFamily _tcf, int roi_number) {
        // The primary series is required: the lines below read its frame count, voxel sizes, times
        // and units.
        this.primaryDS = _primaryDS;
        this.secondaryDS = _secondaryDS;
        this.roiName = new SimpleStringProperty(String.format("VOI #%d", roi_number));
        this.maxCoord = new Point3D[primaryDS.NumberOfTimeSlices()];
        // roi_number must not be negative, since a negative remainder would index outside the
        // palette. Example with the 18-entry palette: roi number 20 gives index 2, BLUE.
        this.color = RoiColors[roi_number % RoiColors.length];
        this.voxel_x = primaryDS.VoxelX().floatValue();
        this.voxel_y = primaryDS.VoxelY().floatValue();
        this.voxel_z = primaryDS.VoxelZ().floatValue();
        this.timePoints = primaryDS.FrameTimesInSecondsFromStart();
        measurement_units.bind(primaryDS.imageUnitsProperty());
        this.tcf = _tcf;
        // New ROIs start in the family's "Background" class, so the family must be non-null here.
        this.roiClass = tcf.getTissueClass("Background");
        this.statistics = FXCollections.observableArrayList();
        // Sizes the statistics list from the frame-time array, not from NumberOfTimeSlices as
        // maxCoord is; sampling indexes both by the same t.
        for (int n = 0; n < timePoints.length; n++) {
            this.statistics.add(new ROIStatistics(this));
        }
        if (this.secondaryDS != null) {
            stats4secondary = FXCollections.observableArrayList();
            stats4secondary.add(new ROIStatistics(this));
        } else {
            stats4secondary = null;
        }
    }

    // *** ACCESSOR METHODS
    public ROI_TYPE getRoiType() {
        return roiType;
    }

    /**
     * Replaces any earlier secondary series and starts a fresh one-entry statistics list, dropping
     * earlier secondary results.
     */
    public void addSecondarySource(DicomSeries ds) {
        this.secondaryDS = ds;
        this.stats4secondary = FXCollections.observableArrayList();
        stats4secondary.add(new ROIStatistics(this));
    }

    /**
     * Renaming only touches the label fields of existing statistics; chart series already built
     * keep the name they were created with.
     */
    public void setRoiName(String _name) {
        roiName.setValue(_name);
        if (statistics != null) {
            statistics.stream().forEach((stats) -> {
                stats.setName(roiName.getValue());
            });
        }
        if (stats4secondary != null) {
            stats4secondary.stream().forEach((stats) -> {
                stats.setName(roiName.getValue());
            });
        }
    }

    public String getRoiName() {
        return roiName.getValue();
    }

    public TissueClass getTissueClass() {
        return roiClass;
    }

    /**
     * Only the class reference and family change here; unlike setTissueClass, the statistics
     * entries keep their old tissue description until the next sampling pass or class change.
     */
    public void setTissueClassFamily(TissueClassFamily _tcf) {
        // Maintain current tissue class if the rois previous tissue class is 
        // in the new tissue class family
        roiClass = _tcf.getMatchingClassSafe(roiClass.getDescription(), _tcf.getTissueClass("Background"));
        tcf = _tcf;
    }

    public TissueClassFamily getTissueClassFamily() {
        return tcf;
    }

    /**
     * Descriptions come out in the family's entry-set order; with no family, the list holds the
     * single placeholder "None Found".
     */
    public List<String> getTissueClasses() {
        ArrayList<String> tissueTypes = new ArrayList();
        if (tcf != null) {
            tcf.entrySet().forEach((entry) -> {
                tissueTypes.add(entry.getValue().getDescription());
            });
        } else {
            tissueTypes.add("None Found");
        }
        return tissueTypes;
    }

    /**
     * Pushes the class description into every primary and secondary statistics entry so tables
     * show the new class without resampling.
     */
    public void setTissueClass(TissueClass _tc) {
        roiClass = _tc;
        if (statistics != null) {
            statistics.stream().forEach((stats) -> {
                stats.setTissue(roiClass.getDescription());
            });
        }
        if (stats4secondary != null) {
            stats4secondary.stream().forEach((stats) -> {
                stats.setTissue(roiClass.getDescription());
            });
        }
    }

    /**
     * Resolves a description against the current family, passing its "Background" class as the
     * second argument, and then applies it through the method above.
     */
    public void setTissueClass(String desc) {
        setTissueClass(tcf.getMatchingClassSafe(desc, tcf.getTissueClass("Background")));
    }

    public DicomSeries getPrimaryDS() {
        return primaryDS;
    }

    public DicomSeries getSecondaryDS() {
        return secondaryDS;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Packs the colour as 0xAARRGGBB with alpha forced to 0xFF; each channel is scaled to 0..255
     * and truncated. Example: RED gives 255,0,0, so the result is 0xFFFF0000, which is negative as
     * a Java int.
     */
    public int getColorAsInt() {
        Color myColor = getColor();
        int red = (int) (myColor.getRed() * 255);
        int green = (int) (myColor.getGreen() * 255);
        int blue = (int) (myColor.getBlue() * 255);
        int rgb = 0xFF;
        rgb = ((rgb << 8) + red);
        rgb = ((rgb << 8) + green);
        rgb = ((rgb << 8) + blue);
        return rgb;
    }

    public void setColor(Color _color) {
        this.color = _color;
    }

    /**
     * Valid only when every box dimension is at least one voxel and the last voxel of the box lies
     * in the series. For example, origin (10,10,5) with a 20x20x3 box needs at least 30 columns,
     * 30 rows and 8 slices.
     */
    public boolean isValid() {
        Bounds bounds = getBoundingBox();
        // Subtracting 1 turns each size into the offset of the last voxel, so the extent is an
        // index that must be strictly below the series dimension.
        Point3D extent = getOrigin().add(bounds.getWidth() - 1, bounds.getHeight() - 1, bounds.getDepth() - 1);
        boolean valid_extents = extent.getX() < primaryDS.Columns()
                && extent.getY() < primaryDS.Rows() && extent.getZ() < primaryDS.Slices();
        return (bounds.getDepth() >= 1 && bounds.getHeight() >= 1 && bounds.getWidth() >= 1 && valid_extents);
    }

    /**
     * Each setter returns the value it just stored.
     */
    public boolean setSelected(boolean status) {
        return isSelected = status;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean setInputFx(boolean status) {
        return isInputFx = status;
    }

    public boolean isInputFx() {
        return isInputFx;
    }

    public boolean setReference(boolean status) {
        return isReference = status;
    }

    public boolean isReference() {
        return isReference;
    }

    protected double getVoxelX() {
        return voxel_x;
    }

    protected double getVoxelY() {
        return voxel_y;
    }

    protected double getVoxelZ() {
        return voxel_z;
    }

    // *** ABSTRACT METHODS
    public abstract Bounds getBoundingBox();

    public abstract boolean contains(Point3D xyz);

    public abstract void moveTo(Point3D newCoords, MouseEvent e);

    protected abstract void drawROI(GraphicsContext gc, DicomSeries ds, ImageLayout.LAYOUT_MODE displlayMode,
            Point3D coords, double zoom, int numProjections, int curProjection,
            double xOffset, double yOffset);

    public abstract boolean[][][] getSamplingMask();

    public abstract Point3D getCenter();

    public abstract coords3D getVOIOrigin();

    public Point3D getOrigin() {
        return origin;
    }

    public abstract void fatten();

    public abstract Point3D getTriangulationCoordinate();

    public abstract void saveToFile(BufferedWriter out) throws IOException;

    public abstract void saveToFile(BufferedWriter out, ROI_TYPE type) throws IOException;

    public ObservableList<ROIStatistics> getStatistics() {
        return statistics;
    }

    public ObservableList<ROIStatistics> getSecondaryStatistics() {
        return stats4secondary;
    }

    /**
     * Outlines the box in gray only when the current cursor plane cuts it: for axial views the z
     * coordinate must lie within the box's z range, and so on for the other two views. Vertical
     * sizes are scaled by the series aspect ratio. Example: axial view, box at x=10, y=20, 5 wide,
     * 4 high, zoom 2, YX aspect 1.5 draws a 10 by 12 rectangle at (20+hOffset, 60+vOffset).
     */
    protected void drawBoundingBox(GraphicsContext gc, ImageLayout.LAYOUT_MODE lm, Point3D point,
            double zoom, double hOffset, double vOffset) {
        Bounds box = getBoundingBox();
        // Stroke, fill and line width are saved and restored at the end so the caller's graphics
        // state is unchanged; the saved stroke must be a Color for this cast to succeed.
        Color old_color = (Color) gc.getStroke();
        gc.setStroke(Color.GRAY);
        Paint oldFill = gc.getFill();
        gc.setFill(Color.TRANSPARENT);
        double old_linewidth = gc.getLineWidth();
        // Line width follows zoom, so the outline stays one image pixel thick at any
        // magnification.
        gc.setLineWidth(zoom);
        double x, y, w, h;
        switch (lm) {
            case Axial:
                if (point.getZ() >= box.getMinZ() && point.getZ() <= box.getMaxZ()) {
                    x = box.getMinX() * zoom;
                    y = box.getMinY() * zoom * getPrimaryDS().YXAspect().floatValue();
                    w = box.getWidth() * zoom;
                    h = box.getHeight() * zoom * getPrimaryDS().YXAspect().floatValue();
                    gc.strokeRect(x + hOffset, y + vOffset, w, h);
                }
                break;
            case Sagital:
                if (point.getX() >= box.getMinX() && point.getX() <= box.getMaxX()) {
                    x = box.getMinY() * zoom;
                    y = box.getMinZ() * zoom * getPrimaryDS().ZYAspect().floatValue();
                    w = box.getHeight() * zoom;
                    h = box.getDepth() * zoom * getPrimaryDS().ZYAspect().floatValue();
                    gc.strokeRect(x + hOffset, y + vOffset, w, h);
                }
                break;
            case Coronal:
                if (point.getY() >= box.getMinY() && point.getY() <= box.getMaxY()) {
                    x = box.getMinX() * zoom;
                    y = box.getMinZ() * zoom * getPrimaryDS().ZXAspect().floatValue();
                    w = box.getWidth() * zoom;
                    h = box.getDepth() * zoom * getPrimaryDS().ZXAspect().floatValue();
                    gc.strokeRect(x + hOffset, y + vOffset, w, h);
                }
                break;
        }
        gc.setLineWidth(old_linewidth);
        gc.setFill(oldFill);
        gc.setStroke(old_color);
    }

    public void draw(GraphicsContext gc, DicomSeries ds, ImageLayout.LAYOUT_MODE displayMode,
            Point3D coords, double zoom, int numProjections, int curProjection,
            double xOffset, double yOffset) {
        // The selection box is drawn before the ROI, so the ROI shape paints over it.
        if (isSelected()) {
            drawBoundingBox(gc, displayMode, coords, zoom, xOffset, yOffset);
        }
        final double old_alpha = gc.getGlobalAlpha();
        // The subclass always draws at full opacity; the caller's alpha is put back afterwards.
        gc.setGlobalAlpha(1.0);
        drawROI(gc, ds, displayMode, coords, zoom, numProjections, curProjection, xOffset, yOffset);
        gc.setGlobalAlpha(old_alpha);
    }

    /**
     * Caches one series: the statistic passed on the first call, or on a call with refresh true,
     * decides what is plotted, and later calls with another statistic but no refresh return the
     * cached series.
     */
    public XYChart.Series<Number, Number> getSeries(String statistic, boolean refresh) {
        if (roiSeries == null || refresh) {
            roiSeries = createSeries(statistic);
        }
        return roiSeries;
    }

    private XYChart.Series<Number, Number> createSeries(String statistic) {
        XYChart.Series<Number, Number> series = new XYChart.Series();
        series.setName(roiName.get());
        series.getData().addAll(getSeriesData(statistic));
        return series;
    }

    /**
     * Takes a snapshot of current values in statistics-list order, with time in seconds as x;
     * names not listed in the switch fall back to the maximum. Later resampling does not change a
     * returned curve.
     */
    public Curve getSeriesDataAsCurve(String statistic) {
        Curve result = new Curve();
        this.getStatistics().forEach((roiStat) -> {
            double x = roiStat.getSecsSinceStart();
            double y;
            switch (statistic) {
                case "MAX":
                    y = roiStat.getMax();
                    break;
                case "MIN":
                    y = roiStat.getMin();
                    break;
                case "PEAK":
                    y = roiStat.getPeak();
                    break;
                case "MEAN":
                    y = roiStat.getMean();
                    break;
                case "STDEV":
                    y = roiStat.getStdev();
                    break;
                case "CV":
                    y = roiStat.getCv();
                    break;
                case "COUNT":
                    y = roiStat.getCount();
                    break;
                case "VOLUME":
                    y = roiStat.getVolume();
                    break;
                case "SKEW":
                    y = roiStat.getSkew();
                    break;
                case "KURTOSIS":
                    y = roiStat.getKurtosis();
                    break;
                case "ENERGY":
                    y = roiStat.getEnergy();
                    break;
                case "ENTROPY":
                    y = roiStat.getEntropy();
                    break;
                case "HOMOGENEITY":
                    y = roiStat.getHomogeneity();
                    break;
                case "CONTRAST":
                    y = roiStat.getContrast();
                    break;
                case "CORRELATION":
                    y = roiStat.getCorrelation();
                    break;
                case "DISSIMILARITY":
                    y = roiStat.getDissimilarity();
                    break;
                case "INVERSEDIFFERENCE":
                    y = roiStat.getInversedifference();
                    break;
                case "AUTOCORRELATION":
                    y = roiStat.getAutocorrelation();
                    break;
                case "CLUSTERTENDENCY":
                    y = roiStat.getClustertendency();
                    break;
                case "CLUSTERPROMINENCE":
                    y = roiStat.getClusterprominence();
                    break;
                case "CLUSTERSHADE":
                    y = roiStat.getClustershade();
                    break;
                case "PATLAKX":
                    y = roiStat.getPatlakx();
                    break;
                case "PATLAKY":
                    y = roiStat.getPatlaky();
                    break;
                default:
                    y = roiStat.getMax();
                    break;
            }
            result.addPoint(x, y);
        });
        return result;
    }

    /**
     * Each point's x and y are bound to ROIStatistics properties rather than copied, so values
     * written by a later sampleROI call move the plotted points. Unknown statistic names are bound
     * to Max.
     */
    private ObservableList<XYChart.Data<Number, Number>> getSeriesData(String statistic) {
        ObservableList<XYChart.Data<Number, Number>> seriesData = FXCollections.observableArrayList();
        this.getStatistics().stream().map((roiStat) -> {
            XYChart.Data<Number, Number> data = new XYChart.Data();
            data.XValueProperty().bind(roiStat.SecsSinceStart);
            switch (statistic) {

                case "MAX":
                    data.YValueProperty().bind(roiStat.Max);
                    break;
                case "MIN":
                    data.YValueProperty().bind(roiStat.Min);
                    break;
                case "PEAK":
                    data.YValueProperty().bind(roiStat.Peak);
                    break;
                case "MEAN":
                    data.YValueProperty().bind(roiStat.Mean);
                    break;
                case "STDEV":
                    data.YValueProperty().bind(roiStat.Stdev);
                    break;
                case "CV":
                    data.YValueProperty().bind(roiStat.Cv);
                    break;
                case "COUNT":
                    data.YValueProperty().bind(roiStat.Count);
                    break;
                case "VOLUME":
                    data.YValueProperty().bind(roiStat.Volume);
                    break;
                case "SKEW":
                    data.YValueProperty().bind(roiStat.Skew);
                    break;
                case "KURTOSIS":
                    data.YValueProperty().bind(roiStat.Kurtosis);
                    break;
                case "ENERGY":
                    data.YValueProperty().bind(roiStat.Energy);
                    break;
                case "ENTROPY":
                    data.YValueProperty().bind(roiStat.Entropy);
                    break;
                case "HOMOGENEITY":
                    data.YValueProperty().bind(roiStat.Homogeneity);
                    break;
                case "CONTRAST":
                    data.YValueProperty().bind(roiStat.Contrast);
                    break;
                case "CORRELATION":
                    data.YValueProperty().bind(roiStat.Correlation);
                    break;
                case "INVERSEDIFFERENCE":
                    data.YValueProperty().bind(roiStat.Inversedifference);
                    break;
                case "AUTOCORRELATION":
                    data.YValueProperty().bind(roiStat.Autocorrelation);
                    break;
                case "CLUSTERTENDENCY":
                    data.YValueProperty().bind(roiStat.Clustertendency);
                    break;
                case "CLUSTERPROMINENCE":
                    data.YValueProperty().bind(roiStat.Clusterprominence);
                    break;
                case "CLUSTERSHADE":
                    data.YValueProperty().bind(roiStat.Clustershade);
                    break;
                case "DISSIMILARITY":
                    data.YValueProperty().bind(roiStat.Dissimilarity);
                    break;
                case "PATLAKX":
                    data.YValueProperty().bind(roiStat.Patlakx);
                    break;
                case "PATLAKY":
                    data.YValueProperty().bind(roiStat.Patlaky);
                    break;
                default:
                    data.YValueProperty().bind(roiStat.Max);
                    break;
            }
            return data;
        }).forEachOrdered((data) -> {
            seriesData.add(data);
        });
        return seriesData;
    }

    /**
     * Samples the primary series with the subclass mask and box, then the secondary series with
     * the mapped mask and box; the secondary texture options must be non-null whenever a secondary
     * series is present.
     */
    public void sampleROI(TextureData primaryTextureOptions, TextureData secondaryTextureOptions) {
        sampleROI(primaryDS, getSamplingMask(), getBoundingBox(), statistics,
                primaryTextureOptions.getDomain(),
                primaryTextureOptions.getUseVariableGrayLevelBinSize(),
                primaryTextureOptions.getLevelsOfGray(),
                primaryTextureOptions.getGrayLevelWidth(),
                primaryTextureOptions.forceSymmetry(),
                primaryTextureOptions.quantizationNormalization());
        if (secondaryDS != null) {
            sampleROI(secondaryDS, getSamplingMaskSecondary(),
                    getBoundingBoxSecondary(), stats4secondary,
                    secondaryTextureOptions.getDomain(),
                    secondaryTextureOptions.getUseVariableGrayLevelBinSize(),
                    secondaryTextureOptions.getLevelsOfGray(),
                    secondaryTextureOptions.getGrayLevelWidth(),
                    secondaryTextureOptions.forceSymmetry(),
                    secondaryTextureOptions.quantizationNormalization());
        }
    }

    /**
     * Copies masked voxels from the normalized image data, scaled to image units, into an array
     * shaped [time][mask slices][mask rows][mask columns]; unmasked entries stay 0. The origin is
     * rounded with rint, which rounds halves to even: a minimum of 4.5 gives 4 and 5.5 gives 6. No
     * index check is made, so the mask must fit inside the series.
     */
    public float[][][][] getSample(DicomSeries source) {
        boolean[][][] mask = getSamplingMask();
        Bounds bounds = getBoundingBox();
        int xOrigin = (int) Math.rint((bounds.getMinX() + ROUNDING_OFFSET));
        int yOrigin = (int) Math.rint((bounds.getMinY() + ROUNDING_OFFSET));
        int zOrigin = (int) Math.rint((bounds.getMinZ() + ROUNDING_OFFSET));
        // Timpoint,Slices,Rows,Columns
        float[][][][] src = source.NormalizedImageData();
        float scalar = source.getImageUnitsTransform();
        float[][][][] sample = new float[src.length][mask.length][mask[0].length][mask[0][0].length];
        for (int t = 0; t < src.length; t++) {
            for (int z = 0; z < mask.length; z++) {
                for (int y = 0; y < mask[0].length; y++) {
                    for (int x = 0; x < mask[0][0].length; x++) {
                        if (mask[z][y][x]) {
                            sample[t][z][y][x] = src[t][z + zOrigin][y + yOrigin][x + xOrigin] * scalar;
                        }
                    }
                }
            }
        }
        return sample;
    }

    /**
     * Builds a tab-separated text dump of raw current image values (no unit transform) for every
     * frame and slice, using a truncated origin; unmasked voxels get an empty tab cell so columns
     * stay aligned.
     */
    public String getSampleVoxels(DicomSeries source) {
        StringBuilder sb = new StringBuilder();
        boolean[][][] mask = getSamplingMask();
        Bounds bounds = getBoundingBox();
        sb.append(String.format("ROI:\t%s\n", getRoiName()));
        sb.append(String.format("Type:\t%s\n", this.getClass().getName()));
        int xOrigin = (int) (bounds.getMinX() + ROUNDING_OFFSET);
        int yOrigin = (int) (bounds.getMinY() + ROUNDING_OFFSET);
        int zOrigin = (int) (bounds.getMinZ() + ROUNDING_OFFSET);
        // Sizes are truncated to whole voxels and only appear in the header; the loops below use
        // the mask dimensions.
        int width = (int) bounds.getWidth();
        int height = (int) bounds.getHeight();
        int depth = (int) bounds.getDepth();
        sb.append(String.format("Origin[X,Y,Z]:\t%d\t%d\t%d\n", xOrigin, yOrigin, zOrigin));
        sb.append(String.format("Bounds[X,Y,Z]:\t%.0f\t%.0f\t%.0f\n", bounds.getMaxX(),
                bounds.getMaxY(), bounds.getMaxZ()));
        sb.append(String.format("Size[W,H,D];\t%d\t%d\t%d\n", width, height, depth));

        // Timpoint,Slices,Rows,Columns
        float[][][][] src = source.getCurrentImageData();
        for (int t = 0; t < src.length; t++) {
            sb.append(String.format("Timepoint[t]:\t%d\n", t));
            for (int z = 0; z < mask.length; z++) {
                sb.append(String.format("Raw Slice:\t%d\n", zOrigin + z));
                for (int y = 0; y < mask[0].length; y++) {
                    for (int x = 0; x < mask[0][0].length; x++) {
                        // Prints the origin voxel once per time point, at the first cell of the
                        // first slice.
                        if ((z == 0) && (y == 0) && (x == 0)) {
                            sb.append(String.format("Origin Voxel[X,Y,Z}:\t%d\t%d\t%d\n", x + xOrigin, y + yOrigin, z + zOrigin));
                        }
                        if (mask[z][y][x]) {
                            float voxel = src[t][z + zOrigin][y + yOrigin][x + xOrigin];
                            sb.append(String.format("\t%.3f", voxel));
                        } else {
                            sb.append("\t");
                        }
                    }
                    sb.append("\n");
                }
                sb.append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Recomputes every statistic for each frame in the given list: first-order values from one
     * pass over the masked voxels, then, when radiomics is enabled, skew, kurtosis and texture
     * measures from a second pass. The list must hold at least as many entries as the source has
     * frames, since entry t is read for every t.
     */
    private void sampleROI(DicomSeries source, boolean[][][] mask, Bounds bounds,
            ObservableList<ROIStatistics> stats, TextureData.Domain domain,
            boolean useVariableBinning, short grayLevels,
            float gLevelWidth, boolean forceSymmetry, boolean quantNormalize) {
        Float _max, _min, _peak, _patlakXsum, _patlakYsum;
        float transform = source.getImageUnitsTransform();
        float[][][][] src = source.getCurrentImageData();
        float peak[][][][] = source.getPEAKData();
        // Offsets are truncated toward zero, matching the voxel origin the masks are built on.
        int zOffset = (int) (bounds.getMinZ() + ROUNDING_OFFSET);
        int yOffset = (int) (bounds.getMinY() + ROUNDING_OFFSET);
        int xOffset = (int) (bounds.getMinX() + ROUNDING_OFFSET);
        for (int t = 0; t < src.length; t++) {
            stats.get(t).setName(roiName.getValue());
            stats.get(t).setModality(source.Modality());
            stats.get(t).setSecsSinceStart(timePoints[t]);
            stats.get(t).setTissue(roiClass.getDescription());
            // Every value is reset first so a frame that is skipped, or a measure that is not
            // computed, reads 0 instead of a stale result.
            stats.get(t).setMax(0.0);
            stats.get(t).setMin(0.0);
            stats.get(t).setPeak(0.0);
            stats.get(t).setCount(0);
            stats.get(t).setVolume(0.0);
            stats.get(t).setMean(0.0);
            stats.get(t).setStdev(0.0);
            stats.get(t).setCv(0.0);
            stats.get(t).setSkew(0.0);
            stats.get(t).setKurtosis(0.0);
            stats.get(t).setHomogeneity(0.0);
            stats.get(t).setEnergy(Math.sqrt(0.0));
            stats.get(t).setEntropy(0.0);
            stats.get(t).setContrast(0.0);
            stats.get(t).setDissimilarity(0.0);
            stats.get(t).setInversedifference(0.0);
            stats.get(t).setAutocorrelation(0.0);
            stats.get(t).setClustertendency(0.0);
            stats.get(t).setClustershade(0.0);
            stats.get(t).setClusterprominence(0.0);
            stats.get(t).setCorrelation(0.0);
            // For parametric data the first frame is left at the zeroed values and not sampled.
            if (source.isCurrentDataParametric() && (t == 0)) {
                continue;
            }
            // NaN marks "nothing seen yet", so the first masked voxel seeds max and min; with no
            // masked voxel inside the image they stay NaN. Peak uses null instead when the series
            // has no peak data.
            _max = Float.NaN;
            _min = Float.NaN;
            _peak = (peak == null) ? null : Float.NaN;
            _patlakXsum = 0.0f;
            _patlakYsum = 0.0f;
            double sum = 0.0;
            double sumsqrs = 0.0;
            Float voxel;
            int counter = 0;
            for (int z = 0; z < mask.length; z++) {
                int _z = z + zOffset;
                for (int y = 0; y < mask[0].length; y++) {
                    int _y = y + yOffset;
                    for (int x = 0; x < mask[0][0].length; x++) {
                        int _x = x + xOffset;
                        // Mask cells whose image index falls outside the frame are ignored, so a
                        // box hanging over the edge only counts voxels inside.
                        if (mask[z][y][x] && (_z >= 0 && _z < src[t].length)
                                && (_y >= 0 && _y < src[t][_z].length)
                                && (_x >= 0 && _x < src[t][_z][_y].length)) {
                            voxel = src[t][_z][_y][_x] * transform;
                            // Strict comparison keeps the first voxel in slice, row, column order
                            // when several share the maximum; maxCoord stores image indices, not
                            // mask offsets.
                            if (Float.isNaN(_max) || voxel > _max) {
                                _max = voxel;
                                maxCoord[t] = new Point3D(_x, _y, _z);
                            }
                            if (Float.isNaN(_min) || voxel < _min) {
                                _min = voxel;
                            }
                            sum += voxel;
                            // The square is taken in double to avoid float overflow and precision
                            // loss on large intensities.
                            sumsqrs += (double) voxel * voxel;
                            if (peak != null) {
                                Float pVoxel = peak[t][_z][_y][_x] * transform;
                                _peak = (Float.isNaN(_peak)) ? pVoxel : Math.max(_peak, pVoxel);
                            }
                            if (source.PatlakXimage() != null) {
                                _patlakXsum += source.PatlakXimage()[t][_z][_y][_x];
                            }
                            if (source.PatlakYimage() != null) {
                                _patlakYsum += source.PatlakYimage()[t][_z][_y][_x];
                            }
                            counter++;
                        }
                    }
                }
            }
            stats.get(t).setMax(_max);
            stats.get(t).setMin(_min);
            stats.get(t).setPeak((peak != null) ? _peak : Double.NaN);
            stats.get(t).setCount(counter);
            // Volume is count times the three voxel sizes. Example: 100 voxels of 0.5 by 0.5 by 2
            // give 50 in the series' voxel units.
            stats.get(t).setVolume(counter * source.VoxelX() * source.VoxelY() * source.VoxelZ());
            // Population statistics from running sums: values 2 and 4 give sum 6, sum of squares
            // 20 and count 2, so mean 3, variance 20/2 − 9 = 1, stdev 1 and CV 1/3. With count 0
            // the 0/0 division gives NaN.
            Float _mean = (float) (sum / counter);
            Float _stdev = (float) Math.sqrt((sumsqrs / counter) - (sum / counter) * (sum / counter));
            stats.get(t).setMean(_mean);
            stats.get(t).setStdev(_stdev);
            double _cv = (double) (_stdev / _mean);
            stats.get(t).setCv(_cv);
            if (source.getUseRadiomics()) {
                // Despite the name, this array holds the quantized gray level of each voxel in box
                // coordinates; the co-occurrence counts are built from it in getCOMatrix.
                int[][][] glcm = new int[mask.length][mask[0].length][mask[0][0].length];

                // 0 = MIN, 1 = MAX;
                float[] minmax = new float[2];
                // Global domain scales by the whole series' minimum and maximum; otherwise the
                // range is this frame's ROI minimum and maximum.
                if (domain.equals(TextureData.Domain.Global)) {
                    minmax[0] = source.getMinValue() * transform;
                    minmax[1] = source.getMaxValue() * transform;
                } else {
                    minmax[0] = _min;
                    minmax[1] = _max;
                }
                float range = minmax[1] - minmax[0];
                if (useVariableBinning) {
                    // Variable binning derives the level count from a fixed bin width. Example:
                    // range 100 with width 10 gives (int)(10 + 1) = 11 levels.
                    grayLevels = (short) (int) ((range / gLevelWidth) + 1.0f);
                }
                double m3 = 0;
                double m4 = 0;
                for (int z = 0; z < mask.length; z++) {
                    int _z = z + zOffset;
                    for (int y = 0; y < mask[0].length; y++) {
                        int _y = y + yOffset;
                        for (int x = 0; x < mask[0][0].length; x++) {
                            int _x = x + xOffset;
                            if (mask[z][y][x] && (_z >= 0 && _z < src[0].length)
                                    && (_y >= 0 && _y < src[0][0].length)
                                    && (_x >= 0 && _x < src[0][0][0].length)) {
                                voxel = src[t][_z][_y][_x] * transform;
                                double diff = (voxel - _mean);
                                // Moments are built from standardized deviations, so skew is the
                                // mean cubed z-score and kurtosis the mean fourth power minus 3,
                                // giving 0 for a normal distribution.
                                m3 += Math.pow(diff / _stdev, 3);
                                m4 += Math.pow(diff / _stdev, 4);
                                // Maps the value to 0..1 across the range and then to levels
                                // 0..grayLevels−1 by truncation. Example: minimum 0, maximum 100,
                                // 64 levels: value 50 gives 0.5 × 63 = 31.5, stored as 31, and
                                // value 100 gives 63.
                                float tGLCM = (voxel - minmax[0]) / range;
                                glcm[z][y][x] = (int) (tGLCM * (grayLevels - 1));
                            }
                        }
                    }
                }
                double _skew = m3 / counter;
                double _kurtosis = (m4 / counter) - 3D;
                stats.get(t).setSkew(_skew);
                stats.get(t).setKurtosis(_kurtosis);

                double[][] COMatrix = getCOMatrix(glcm, mask, forceSymmetry, quantNormalize, grayLevels);
                calcSecondOrderStatistics(COMatrix, quantNormalize, stats.get(t));
            }
            if (source.PatlakXimage() != null) {
                // The mean Patlak value is the sum of the raw Patlak image values divided by the
                // voxel count; the unit transform is not applied to them.
                stats.get(t).setPatlakx(_patlakXsum / counter);
            }
            if (source.PatlakYimage() != null) {
                stats.get(t).setPatlaky(_patlakYsum / counter);
            }
        }
    }

    /**
     * Counts gray-level pairs between each masked voxel and its masked neighbours at slice, row
     * and column offsets −1..1, i.e. up to 26 neighbours. Since offsets never exceed +1, the
     * "!= max" tests act as upper bounds.
     */
    private double[][] getCOMatrix(int[][][] glcm, boolean[][][] mask, boolean forceSymmetry, boolean qNormal, int grays) {
        // Raw counts are indexed [level of centre voxel][level of neighbour], so the level values
        // from sampleROI must lie in 0..grays−1.
        double[][] comatrix = new double[grays][grays];
        final int maxZ = glcm.length, maxY = glcm[0].length, maxX = glcm[0][0].length;
        double sum = 0;
        for (int z = 0; z < glcm.length; z++) {
            for (int y = 0; y < glcm[0].length; y++) {
                for (int x = 0; x < glcm[0][0].length; x++) {
                    if (mask[z][y][x]) {
                        // neighbours are taken from the previous, current and next slices
                        for (int zz = -1; zz <= 1; zz++) {
                            for (int yy = -1; yy <= 1; yy++) {
                                for (int xx = -1; xx <= 1; xx++) {
                                    if (!(zz == 0 && yy == 0 && xx == 0)) {
                                        int ofsZ = z + zz;
                                        int ofsY = y + yy;
                                        int ofsX = x + xx;
                                        if (((ofsZ >= 0 && ofsZ != maxZ)) && ((ofsY >= 0 && ofsY != maxY)) && ((ofsX >= 0 && ofsX != maxX))) {
                                            if (mask[ofsZ][ofsY][ofsX]) {
                                                comatrix[glcm[z][y][x]][glcm[ofsZ][ofsY][ofsX]]++;
                                                sum++;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        double[][] _comatrix = new double[comatrix.length][comatrix[0].length];
        // With quantization normalization each entry is divided by sum/(grays²) instead of sum,
        // scaling the matrix up by the number of cells.
        double dXY = qNormal ? 1D / (comatrix.length * comatrix[0].length) : 1.0;
        for (int y = 0; y < grays; y++) {
            for (int x = 0; x < grays; x++) {
                // Without symmetry each entry is count/(sum·dXY); with symmetry it is the averaged
                // pair (c[x][y] + c[y][x])/(2·sum·dXY). Example: 2 levels, counts c[0][1]=3 and
                // c[1][0]=1, sum 4, no quantization normalization: both symmetric entries become
                // 4/8 = 0.5.
                _comatrix[x][y] = forceSymmetry ? (comatrix[x][y] + comatrix[y][x]) / ((sum + sum) * dXY) : comatrix[x][y] / (sum * dXY);
            }
        }
        return _comatrix;
    }

    /**
     * Levels are treated as 1-based positions (index + 1), scaled by 1/levels when quantization
     * normalization is on, so with 4 levels index 1 becomes 0.5. Most sums are weighted by dYX;
     * correlation and inverse difference are summed without it.
     */
    private void calcSecondOrderStatistics(double[][] matrix, boolean qNormal, ROIStatistics stat) {
        double _energy = 0;
        double _entropy = 0;
        double _homogeneity = 0;
        double _contrast = 0;
        double _dissimilarity = 0;
        double _correlation = 0;

        double _clustertendency = 0;
        double _clustershade = 0;
        double _clusterprominence = 0;
        double _inversedifference = 0;
        double _autocorrelation = 0;
        float dYX = (qNormal) ? (float) (1D / (matrix.length * matrix[0].length)) : 1.0f;
        float dX = qNormal ? 1.0f / matrix[0].length : 1.0f;
        float dY = qNormal ? 1.0f / matrix.length : 1.0f;
        // Row and column means and variances feed the correlation denominator and the cluster
        // terms, so they must be computed before the loop.
        double mRows = meanOfRows(matrix, dY);
        double vRows = varOfRows(matrix, mRows, dY);
        double mCols = meanOfCols(matrix, dX);
        double vCols = varOfCols(matrix, mCols, dX);
        double _sqrroot_variance = Math.sqrt(vCols * vRows);
        float nY, nX;
        for (int y = 0; y < matrix.length; y++) {
            for (int x = 0; x < matrix[0].length; x++) {
                nY = (y + 1) * dY;
                nX = (x + 1) * dX;
                _homogeneity += (matrix[y][x] * dYX) / (1D + Math.pow(nY - nX, 2));
                _energy += matrix[y][x] * matrix[y][x] * dYX;
                // Zero entries are skipped because log(0) is negative infinity and 0 × log 0 would
                // give NaN.
                _entropy += (matrix[y][x] > 0) ? -matrix[y][x] * (Math.log(matrix[y][x])) * dYX : 0;
                _contrast += matrix[y][x] * Math.pow((nY - nX), 2) * dYX;
                _dissimilarity += matrix[y][x] * Math.abs(nY - nX) * dYX;
                _correlation += (matrix[y][x] * (nX - mCols) * (nY - mRows)) / (_sqrroot_variance);
                // The cluster distance compares the level sum with the sum of the row and column
                // means; tendency, shade and prominence are its second, third and fourth powers
                // weighted by the matrix entry.
                double cluster = nX + nY - (mRows + mCols);
                _clustertendency += Math.pow(cluster, 2) * matrix[y][x] * dYX;
                _clusterprominence += Math.pow(cluster, 4) * matrix[y][x] * dYX;
                _clustershade += Math.pow(cluster, 3) * matrix[y][x] * dYX;
                _inversedifference += matrix[y][x] / (1D + Math.abs(nY - nX));
                _autocorrelation += matrix[y][x] * nY * nX * dYX;
            }
        }
        stat.setHomogeneity(_homogeneity);
        stat.setEnergy(_energy);
        stat.setEntropy(_entropy);
        stat.setContrast(_contrast);
        stat.setDissimilarity(_dissimilarity);
        stat.setInversedifference(_inversedifference);
        stat.setAutocorrelation(_autocorrelation);
        stat.setClustertendency(_clustertendency);
        stat.setClustershade(_clustershade);
        stat.setClusterprominence(_clusterprominence);
        stat.setCorrelation(_correlation);
    }

    /**
     * Weights each row's total by its 1-based index times dY and scales the whole sum by dY once
     * more. Example without normalization: a 2 by 2 matrix of 0.25 has row totals 0.5 and 0.5,
     * giving 1·0.5 + 2·0.5 = 1.5.
     */
    private double meanOfRows(double[][] matrix, double dY) {
        double mean = 0;
        for (int y = 1; y <= matrix.length; y++) {
            double sum = 0;
            for (int x = 1; x <= matrix[0].length; x++) {
                sum += matrix[y - 1][x - 1];
            }
            mean += y * sum * dY;
        }
        return mean * dY;
    }

    /**
     * Same as meanOfRows but over columns, with column totals weighted by 1-based column index.
     */
    private double meanOfCols(double[][] matrix, double dX) {
        double mean = 0;
        for (int x = 1; x <= matrix[0].length; x++) {
            double sum = 0;
            for (int y = 1; y <= matrix.length; y++) {
                sum += matrix[y - 1][x - 1];
            }
            mean += x * sum * dX;
        }
        return mean * dX;
    }

    /**
     * Sums each entry times the squared distance of its scaled row position from the mean, then
     * scales by dY. Continuing the 2 by 2 example with mean 1.5: 4 × 0.25 × 0.25 = 0.25.
     */
    private double varOfRows(double[][] matrix, double mean, double dY) {
        double variance = 0;
        for (int y = 1; y <= matrix.length; y++) {
            for (int x = 1; x <= matrix[0].length; x++) {
                double term = ((dY * y) - mean);
                variance += (matrix[y - 1][x - 1] * term * term);
            }
        }
        return variance * dY;
    }

    private double varOfCols(double[][] matrix, double mean, double dX) {
        double variance = 0;
        for (int x = 1; x <= matrix[0].length; x++) {
            for (int y = 1; y <= matrix.length; y++) {
                double term = ((dX * x) - mean);
                variance += (matrix[y - 1][x - 1] * term * term);

            }
        }
        return variance * dX;
    }

    /**
     * Converts the primary box corners to physical positions and back to secondary indices; the
     * far corner is taken one index past the truncated maximum, so width, height and depth come
     * from the difference of the mapped ends. Without a secondary series the primary box is
     * returned. Each call logs the result at INFO.
     */
    public Bounds getBoundingBoxSecondary() {
        Bounds primary = getBoundingBox();
        if (secondaryDS != null) {
            int minZ = secondaryDS.SliceByPosition(primaryDS.SlicePosition((int) primary.getMinZ()));
            int minY = secondaryDS.RowByPosition(primaryDS.RowPosition((int) primary.getMinY()));
            int minX = secondaryDS.ColumnByPosition(primaryDS.ColumnPosition((int) primary.getMinX()));
            int maxZ = secondaryDS.SliceByPosition(primaryDS.SlicePosition((int) primary.getMaxZ() + 1));
            int maxY = secondaryDS.RowByPosition(primaryDS.RowPosition((int) primary.getMaxY() + 1));
            int maxX = secondaryDS.ColumnByPosition(primaryDS.ColumnPosition((int) primary.getMaxX() + 1));
            primary = new BoundingBox(minX, minY, minZ, maxX - minX, maxY - minY, maxZ - minZ);
        }

        LOGGER.log(Level.INFO, String.format("x=%.0f, y=%.0f, z=%.0f, w=%.0f, h=%.0f, d=%.0f", primary.getMinX(), primary.getMinY(), primary.getMinZ(), primary.getWidth(), primary.getHeight(), primary.getDepth()));
        return primary;
    }

    /**
     * Builds the secondary mask by walking every voxel of the mapped secondary box, converting it
     * to physical coordinates and then to a primary index, and copying the primary mask bit at
     * that index relative to the primary box origin. Voxels that land outside the primary mask
     * stay false.
     */
    public boolean[][][] getSamplingMaskSecondary() {
        Bounds pBounds = getBoundingBox();
        boolean[][][] pMask = getSamplingMask();
        Point3D pOrigin = primaryDS.getCoordsByIndex((int) pBounds.getMinX(), (int) pBounds.getMinY(), (int) pBounds.getMinZ());
        Point3D pExtent = primaryDS.getCoordsByIndex((int) (pBounds.getMinX() + pBounds.getWidth()),
                (int) (pBounds.getMinY() + pBounds.getHeight()),
                (int) (pBounds.getMinZ() + pBounds.getDepth()));
        Bounds sBounds = getBoundingBoxSecondary();
        boolean[][][] sMask = new boolean[(int) sBounds.getDepth()][(int) sBounds.getHeight()][(int) sBounds.getWidth()];
        Point3D sOrigin = secondaryDS.getCoordsByIndex((int) sBounds.getMinX(), (int) sBounds.getMinY(), (int) sBounds.getMinZ());
        Point3D sExtent = secondaryDS.getCoordsByIndex((int) (sBounds.getMinX() + sBounds.getWidth()),
                (int) (sBounds.getMinY() + sBounds.getHeight()),
                (int) (sBounds.getMinZ() + sBounds.getDepth()));
        for (int z = 0; z < sMask.length; z++) {
            int sZ = (int) sBounds.getMinZ() + z;
            for (int y = 0; y < sMask[0].length; y++) {
                int sY = (int) sBounds.getMinY() + y;
                for (int x = 0; x < sMask[0][0].length; x++) {
                    int sX = (int) sBounds.getMinX() + x;
                    Point3D sCoords = secondaryDS.getCoordsByIndex(sX, sY, sZ);
                    Point3D pCoords = primaryDS.getIndexByCoords(sCoords);
                    // Primary indices are truncated, so each secondary voxel takes the bit of the
                    // primary voxel whose index lies at or below the mapped position.
                    int pZ = (int) (pCoords.getZ() - pBounds.getMinZ());
                    int pY = (int) (pCoords.getY() - pBounds.getMinY());
                    int pX = (int) (pCoords.getX() - pBounds.getMinX());
                    if (pZ < pMask.length && pZ >= 0 && pY < pMask[0].length && pY >= 0 && pX < pMask[0][0].length && pX >= 0) {
                        sMask[z][y][x] = pMask[pZ][pY][pX];
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, String.format("pOrigin(%.2f,%.2f,%.2f); sOrigin(%.2f,%.2f,%.2f", pOrigin.getX(), pOrigin.getY(), pOrigin.getZ(), sOrigin.getX(), sOrigin.getY(), sOrigin.getZ()));
        LOGGER.log(Level.INFO, String.format("pExtent(%.2f,%.2f,%.2f), sExtent(%.2f,%.2f,%.2f", pExtent.getX(), pExtent.getY(), pExtent.getZ(), sExtent.getX(), sExtent.getY(), sExtent.getZ()));
        return sMask;
    }

    /**
     * Checks against the first plane and first row only, so it assumes the volume is rectangular.
     */
    private boolean validCoords(int z, int y, int x, byte[][][] vol) {
        return (z >= 0 && z < vol.length) && (y >= 0 && y < vol[0].length) && (x >= 0 && x < vol[0][0].length);
    }

    /**
     * Paints this ROI's class value into a shared label volume in place and returns the same
     * array. A masked voxel is only overwritten when this class value is greater than the value
     * already there, so higher classes win wherever ROIs overlap, whatever the order of calls.
     * Example: an existing 2 becomes 3 for a class of value 3, while an existing 5 is kept.
     */
    public byte[][][] getTissueClassMaskPrimary(byte[][][] vol) {
        Bounds pBounds = getBoundingBox();
        int originZ = (int) pBounds.getMinZ();
        int originY = (int) pBounds.getMinY();
        int originX = (int) pBounds.getMinX();
        boolean[][][] roiMask = getSamplingMask();
        for (int z = 0; z < roiMask.length; z++) {
            int Z1 = z + originZ;
            for (int y = 0; y < roiMask[0].length; y++) {
                int Y = y + originY;
                for (int x = 0; x < roiMask[0][0].length; x++) {
                    int X = x + originX;
                    if (validCoords(Z1, Y, X, vol) && roiMask[z][y][x]) {
                        byte target = vol[z + originZ][y + originY][x + originX];
                        if (roiClass.getValue() > target) {
                            vol[z + originZ][y + originY][x + originX] = roiClass.getValueAsByte();
                        }
                    }
                }
            }
        }
        return vol;
    }

    /**
     * Builds a Properties menu with three submenus, for name, colour and tissue class, each
     * wrapping a live control in a CustomMenuItem created with hide-on-click false, so the menu
     * stays open while the user types or picks.
     */
    public Menu getMenu(ImageCanvasFX aCanvas) {
        // *** CREATE THE MENU ***
        Menu propMenu = new Menu("Properties");
        // *** CREATE MENUITEM LABEL ***
        TextField labelMaker = new TextField(getRoiName());
        // Renames on every key release, so statistics labels follow each keystroke rather than
        // waiting for Enter.
        labelMaker.setOnKeyReleased(event -> {
            setRoiName(labelMaker.getText());
        });
        Menu nameItem = new Menu("Name");
        CustomMenuItem labelMakerMenuItem = new CustomMenuItem(labelMaker, false);
        nameItem.getItems().add(labelMakerMenuItem);

        // *** CREATE MENUITEM COLOR ***
        ColorPicker colorPicker = new ColorPicker(this.color);
        colorPicker.getStyleClass().add(".color-palette .visibility:hidden");
        // Only the ROI colour field changes here; nothing is redrawn by this handler.
        colorPicker.setOnAction((final ActionEvent t) -> {
            setColor(colorPicker.getValue());
            t.consume();
        });
        Menu colorItem = new Menu("Color");
        CustomMenuItem colorPickerMenuItem = new CustomMenuItem(colorPicker, false);
        colorItem.getItems().add(colorPickerMenuItem);

        // *** Create MENUITEM Tissue Class Chooser ***
        ComboBox<String> tissueCB = new ComboBox();
        // The choices are a copy of the family's descriptions taken when the menu is built, so a
        // later family change is not reflected in a menu already created.
        tissueCB.setItems(FXCollections.observableArrayList(getTissueClasses()));
        tissueCB.setValue(roiClass.getDescription());
        // The chosen description is resolved through setTissueClass(String), which falls back to
        // Background and updates all statistics entries.
        tissueCB.setOnAction(event -> {
            setTissueClass(tissueCB.getValue());
            event.consume();
        });
        Menu tissueClass = new Menu("Class");
        CustomMenuItem tissueClassMenuItem = new CustomMenuItem(tissueCB, false);
        tissueClass.getItems().add(tissueClassMenuItem);

        // *** Add MENUITEMS to MENU ***
        propMenu.getItems().addAll(nameItem, colorItem, tissueClass);
        return propMenu;
    }
}
