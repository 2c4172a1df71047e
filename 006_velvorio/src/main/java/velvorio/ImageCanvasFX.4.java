package velvorio;

import Dicom.DicomSeries;

import Lantedex.Nifti1DataTypes;
import Lantedex.Nifti1File;

import velvorio.Dialogs.ClassificationData;
import velvorio.Dialogs.TextureData;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROISamplePanelController;
import velvorio.Quantification.TissueClassification.TissueClass;
import velvorio.Quantification.TissueClassification.TissueClassFamily;

import brivaNex.DisplaySource;
import brivaNex.ImageLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.geometry.Point3D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Slider;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.imageio.ImageIO;
import lordeVia.StringUtilities;

/**
 * Canvas that displays a primary series, with an optional secondary (anatomy) series, plus the
 * ROIs and texture settings that apply to them.
 */
public class ImageCanvasFX extends Canvas implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {

    private final static Logger LOGGER = Logger.getLogger(ImageCanvasFX.class.getName());

    ///////////////////////////////////// Section: DICOM Series /////////////////////////////////////
    private DicomSeries secondaryDS = null;
    private DicomSeries primaryDS = null;

    private GraphicsContext gc;
    private Slider axialScroller, sagitalScroller, coronalScroller, mipScroller, timepointScroller;
    /**
     * Number of MIP positions; used both as the scroller range and as the wrap limit.
     */
    private int MAX_MIP_ROTATIONS = 36;

    ///////////////////////////////////// Section: Annotation Fonts and Colors /////////////////////////////////////
    private Font annotationFont = Font.getDefault();
    private Color annotationColor = Color.BLACK;

    ///////////////////////////////////// Section: ROIs and Tissue Classification /////////////////////////////////////
    private ROICollection ROIs = new ROICollection();
    private ROISamplePanelController roiSampleViewer = null;

    ///////////////////////////////////// Section: Texture Data /////////////////////////////////////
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

    ///////////////////////////////////// Section: Rendering (AND Scaling/Coregistration) /////////////////////////////////////
    double axial_a2fX, axial_a2fY, axial_aWidth, axial_aHeight;
    double sag_a2fX, sag_aWidth, cor_a2fX, cor_aWidth;
    Point3D anatomyOrigin;

    ///////////////////////////////////// Section: File Save As Default Paths /////////////////////////////////////
    private File defFileSaveROIsPath = new File(System.getProperty("user.home"));
    private File defFileSaveAsPath = new File(System.getProperty("user.home"));

    ///////////////////////////////////// Section: Slice Properties /////////////////////////////////////
    private final SimpleIntegerProperty axialPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty coronalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty sagitalPosition = new SimpleIntegerProperty(0);

    private void mouseWheelEvent(ScrollEvent evt) {

        LAYOUT_MODE lm = layoutMode();

        // One step in the direction of the wheel motion
        double scrollerAdjustment = evt.getDeltaY() / Math.abs(evt.getDeltaY());

        if (primaryDS.isDynamic() && evt.isControlDown()) { // Advance timepoint when Axial, Sagital, or Coronal view...

            // The timepoint is not wrapped, unlike the planar positions.
            double newTP = timepointScroller.getValue() + scrollerAdjustment;
            timepointScroller.setValue(newTP);

        } else {

            if (lm.equals(LAYOUT_MODE.TCS)) { // When TCs are displayed set reference mode based on the mouse wheel's x position

                // Divide by zoom to get image pixels. The TCS panels sit left to right as coronal
                // (Columns wide), sagittal (Rows wide), then axial. Example: 256 x 256 data at
                // zoom 2, x = 600 gives 300, which falls in the sagittal panel.
                double xOffset = (double) evt.getX() / getZoom();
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
                    // Positions wrap around: with 64 slices, one step down from 0 gives 63 and one
                    // step up from 63 gives 0. A single add or subtract is enough because the step
                    // is always +1 or -1.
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
                case MIP:
                    // MIP positions wrap over MAX_MIP_ROTATIONS the same way the planar positions
                    // wrap over the slice count.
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
        // Consume the event so the wheel scroll does not also reach parent nodes.
        evt.consume();
    }

    ///////////////////////////////////// Section: Texture Analysis Parameters /////////////////////////////////////
    public void resetPrimaryTextureAnalysisParameters() {
        // These defaults match the field initializers; keep the two in sync.
        TextureData sopd = new TextureData(TextureData.Domain.Local, (short) 32, 1.0f, false, false, false);
        updateTextureAnalysisParameters(sopd);
    }

    public void updateTextureAnalysisParameters(TextureData sopd) {

        if (sopd != null) { // Shouldn't be - check to be sure regardless
            textureDomain = sopd.getDomain();
            textureGrayLevels = sopd.getLevelsOfGray();
            textureGrayLevelWidth = sopd.getGrayLevelWidth();
            textureUseVariableBinning = sopd.getUseVariableGrayLevelBinSize();
            textureForceSymmetry = sopd.forceSymmetry();
            textureQuantizationNormalization = sopd.quantizationNormalization();

            // Changed parameters change every ROI's statistics, so each ROI is re-sampled and its
            // header refreshed. This only happens when data and ROIs exist.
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
        TextureData sopd = new TextureData(TextureData.Domain.Local, (short) 32, 1.0f, false, false, false);
        updateTextureAnalysisParametersSecondary(sopd);
    }

    public void updateTextureAnalysisParametersSecondary(TextureData sopd) {

        if (sopd != null) { // Shouldn't be - check to be sure regardless
            textureDomainSecondary = sopd.getDomain();
            textureGrayLevelsSecondary = sopd.getLevelsOfGray();
            textureGrayLevelWidthSecondary = sopd.getGrayLevelWidth();
            textureUseVariableBinningSecondary = sopd.getUseVariableGrayLevelBinSize();
            textureForceSymmetrySecondary = sopd.forceSymmetry();
            textureQuantizationNormalizationSecondary = sopd.quantizationNormalization();

            // Secondary parameters matter only once a secondary series is loaded.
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

    public TextureData getTextureAnalysisParams() {
        return new TextureData(textureDomain, textureGrayLevels, textureGrayLevelWidth, textureUseVariableBinning, textureForceSymmetry, textureQuantizationNormalization);
    }

    public TextureData getTextureAnalysisParamsSecondary() {
        return new TextureData(textureDomainSecondary, textureGrayLevelsSecondary, textureGrayLevelWidthSecondary, textureUseVariableBinningSecondary, textureForceSymmetrySecondary, textureQuantizationNormalizationSecondary);
    }

    public void clearWorkspace() {

        // A bound JavaFX property throws if set, so unbind before writing the placeholder text.
        primaryUnitsProperty().unbind();
        primaryUnitsProperty().setValue("UNITS");
        if (primaryDS != null) {
            // Unbind the correlation properties so the discarded series no longer follows the
            // canvas controls.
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

        // With no data loaded, the planar scrollers get a range of 100.
        initPlanarScroller(axialScroller, 100);
        initPlanarScroller(sagitalScroller, 100);
        initPlanarScroller(coronalScroller, 100);
        initMIPScroller(mipScroller, MAX_MIP_ROTATIONS);

        clearPrimaryImgBuffers();
        clearSecondsaryImgBuffers();

        getPrimaryLUT().reset();
        getPrimaryLUT().setInverted(false);
        getSecondaryLUT().reset();

        resetPrimaryTextureAnalysisParameters();
        resetSecondaryTextureAnalysisParameters();

        // Only a hint to the JVM after the large image buffers are dropped.
        System.gc();
        invalidate();
    }

    ///////////////////////////////////// Section: Data Handling /////////////////////////////////////
    public void setupData(DicomSeries ds) {

        // Precondition: ds is non-null; it replaces any current primary without clearing the
        // workspace first.
        primaryDS = ds;
        primaryDS.DeIdentify(deidentifyProperty().get());

        initPlanarScroller(axialScroller, primaryDS.Slices());
        initPlanarScroller(sagitalScroller, primaryDS.Columns());
        initPlanarScroller(coronalScroller, primaryDS.Rows());
        initMIPScroller(mipScroller, MAX_MIP_ROTATIONS);

        if (primaryDS.isDynamic()) {
            // Frame times are given in seconds from the start of the series.
            Pair<String, int[]> optimal = new Pair("seconds", primaryDS.FrameTimesInSecondsFromStart());
            initTPScroller(timepointScroller, optimal.getKey(), optimal.getValue());
        }

        // The viewer gets whatever secondary series is loaded now (possibly null). If construction
        // fails, the field keeps its previous value, which is why later uses check it for null.
        try {
            roiSampleViewer = new ROISamplePanelController(this, primaryDS, secondaryDS);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        createPrimaryImgBuffers();

        // Units are set on the series before the canvas units property is bound to them.
        primaryDS.imageUnitsProperty().set(primaryDS.Units());
        primaryUnitsProperty().bind(primaryDS.imageUnitsProperty());
        // Binding direction: the canvas correlation controls drive the series, not the reverse.
        primaryDS.correlationMaskProperty().bind(correlationMaskProperty());
        primaryDS.correlationR2MaskProperty().bind(correlationR2MaskProperty());
        primaryDS.correlationMaskValueProperty().bind(correlationMaskValueProperty());
        primaryDS.correlationRPositiveProperty().bind(correlationRPositiveProperty());

        invalidate();
    }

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

    public void addAnatomy(DicomSeries ds) {

        if (primaryDS != null) {

            secondaryDS = ds;
            secondaryDS.DeIdentify(deidentifyProperty().get());

            // Secondary pixels per primary pixel along X, and the secondary's width in primary
            // pixels. Example: primary voxel 2.0 mm, secondary 0.5 mm with 512 columns gives a2fX
            // = 4 and aWidth = 0.5 * 512 / 2.0 = 128.
            axial_a2fX = (double) primaryDS.VoxelX() / (double) secondaryDS.VoxelX();
            axial_a2fY = (double) primaryDS.VoxelY() / (double) secondaryDS.VoxelY();
            axial_aWidth = ((double) secondaryDS.VoxelX() * secondaryDS.Columns()) / (double) primaryDS.VoxelX();
            axial_aHeight = ((double) secondaryDS.VoxelY() * secondaryDS.Rows()) / (double) primaryDS.VoxelY();

            // The sagittal view's horizontal axis runs along rows, so it scales by VoxelY and
            // Rows; coronal runs along columns and uses VoxelX and Columns.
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

                // Per ROI, the secondary source must be attached before sampling so the new sample
                // covers both series; registration with the viewer happens only when a viewer
                // exists.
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

            // The secondary LUT is scaled to the full true data range of the anatomy series.
            getSecondaryLUT().getTrueCeiling().set(secondaryDS.getTrueRangeMax().floatValue());
            getSecondaryLUT().getTrueFloor().set(secondaryDS.getTrueRangeMin().floatValue());

            getSecondaryLUT().setInverted(true);
            invalidateAnatomy();
        } else { // No primary data yet - load this series as the primary
            // With no primary yet, the first series loaded always becomes the primary.
            setupData(ds);
        }
    }

    ///////////////////////////////////// Section: Canvas Properties /////////////////////////////////////
    public void setFont(Font aFont) {
        annotationFont = aFont;
        // Before the graphics context exists, the font is only stored.
        if (gc != null) {
            gc.setFont(aFont);
            invalidate();
        }
    }

    public Font getFont() {
        return annotationFont;
    }

    public void setFontColor(Color aColor) {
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

        ArrayList<FileChooser.ExtensionFilter> validFormats = new ArrayList<>();

        if (primaryDS != null) {
            // ImageIO may list the same suffix more than once across writers, so duplicates are
            // removed before building filters.
            String[] imageIOFormats = StringUtilities.unique(ImageIO.getWriterFileSuffixes());

            for (String imgFormat : imageIOFormats) {
                validFormats.add(new FileChooser.ExtensionFilter(
                        String.format("%s (*.%s)", imgFormat.toUpperCase(), imgFormat.toLowerCase()),
                        String.format("*.%s", imgFormat.toLowerCase())));
            }

            // A movie is not offered in the TCS layout.
            if (!layoutMode().equals(LAYOUT_MODE.TCS)) {
                validFormats.add(new FileChooser.ExtensionFilter("Movie (*.mp4)", "*.mp4"));
            }

            if (ROIs != null && ROIs.size() > 0) {
                validFormats.add(new FileChooser.ExtensionFilter("VOI voxel mappings (*.txt)", "*.txt"));
            }
        }

        // Tissue classification export is offered even when no data is loaded.
        validFormats.add(new FileChooser.ExtensionFilter("Tissue Classifications (*.map)", "*.map"));
        return validFormats;
    }

    ///////////////////////////////////// Section: Save ROIs... /////////////////////////////////////
    public void SaveROIsRequested(Window ownerWindow) {

        if (ROIs != null && ROIs.size() > 0) {

            // Fall back to the home folder if the remembered folder no longer exists.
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
                // Remember the chosen folder for the next save.
                defFileSaveROIsPath = fileToSaveTo.getParentFile();

                // Any other choice, including the .roi template, goes to saveROIs.
                if (fileToSaveTo.getName().endsWith("nii.gz")) {

                    // Mask is indexed [slice][row][column] to match the primary series geometry;
                    // it is passed through every ROI in turn.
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
                    // Strip ".nii.gz" to build the per-class file names.
                    basename = basename.substring(0, basename.indexOf(".nii.gz"));

                    TissueClassFamily _tcf = getTissueClassFamily();
                    for (String tcName : _tcf.getTissueClassNames()) {
                        TissueClass tc = _tcf.getTissueClass(tcName);
                        byte tcVal = tc.getValueAsByte();

                        // Only classes with a positive byte value get their own file. Java bytes
                        // are signed, so values above 127 read as negative and are skipped too.
                        if (tcVal > 0) {

                            System.out.println(String.format("Evaluating for presence of: %s class", tcName));
                            boolean containsTissue = false;
                            // Binary mask for one class: 1 where the combined mask holds this
                            // class value, 0 elsewhere.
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

                            // A file is written only if the class occurs at least once. Example:
                            // "scan.nii.gz" and class "Tumor" give "scan_Tumor.nii.gz" in the same
                            // folder as the combined file.
                            if (containsTissue) {
                                String classFilename = String.format("%s_%s.nii.gz", basename, tcName);
                                File classFile2Export = new File(defFileSaveROIsPath, classFilename);
                                nFile = new Nifti1File(classMask2, dimX, dimY, dimZ, Nifti1DataTypes.DATA_UNITS.NU_MM, ByteOrder.LITTLE_ENDIAN);
                                nFile.exportNifti1File(classFile2Export);
                            }
                        }
                    }

                } else {
                    saveROIs(fileToSaveTo);
                }
            }

        }
    }

    ///////////////////////////////////// Section: Save As... /////////////////////////////////////
    public void SaveAsRequested(Window ownerWindow) {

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

            // Format is the text after the last dot, upper-cased. A name with no dot uses the
            // whole name.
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
                WritableImage wi = new WritableImage(w, h);
                SnapshotParameters sp = new SnapshotParameters();
                sp.setFill(Color.TRANSPARENT);
                // Snapshot of the canvas as displayed, with a transparent fill behind it.
                wi = snapshot(sp, wi);

                try {

                    w = (int) wi.getWidth();
                    h = (int) wi.getHeight();

                    // TYPE_INT_RGB has no alpha, so the alpha byte of each ARGB pixel is dropped
                    // on copy.
                    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

                    for (int r = 0; r < h; r++) {
                        for (int c = 0; c < w; c++) {
                            bi.setRGB(c, r, wi.getPixelReader().getArgb(c, r));
                        }
                    }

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

        boolean status = false;
        if (ROIs != null && ROIs.size() > 0) {

            boolean reviewStatus = true;

            for (ROIObject roi : ROIs) {
                // Every ROI needs a tissue class value above 1 to count as valid; no ROIs means
                // invalid.
                reviewStatus = reviewStatus && roi.getTissueClass().getValue().intValue() > 1;
            }

            return reviewStatus;
        }

        return status;
    }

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

}
