package velvorio;

import Dicom.DicomSeries;
import velvorio.Quantification.ROISamplePanelController;

import brivaNex.DisplaySource;
import brivaNex.ImageLayout;
import brivaNex.LUT.LUTManagerFX;
import brivaNex.LUT.LUTObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Pair;
import javafx.util.StringConverter;

import org.jcodec.api.awt.AWTSequenceEncoder;

public class ImageCanvasFX extends Canvas implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {

    private final static Logger LOGGER = Logger.getLogger(ImageCanvasFX.class.getName());

    private DicomSeries secondaryDS = null;
    private DicomSeries primaryDS = null;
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
    private int MAX_MIP_ROTATIONS = 36;
    private Slider mipSpeedScroller;
    private Slider timepointScroller;
    private ROISamplePanelController roiSampleViewer = null;
    private int avi_FramesPerSecond = 9;

    private boolean mipAnimationOn = false;
    private Animator mipAnimator = new Animator(mipAnimationSpeed) {
        @Override
        public void handle() {
            tickMipFrame();
        }
    };

    /**
     * Cached primary frames were rendered with the old LUT, so any change clears them before
     * redrawing.
     */
    private final SimpleObjectProperty<LUTObject> primaryLUT = new SimpleObjectProperty<LUTObject>(LUTManagerFX.getDefaultLut().deepCopy()) {
        @Override
        protected void invalidated() {
            invalidate();
        }
    };
    private final SimpleObjectProperty<LUTObject> secondaryLUT = new SimpleObjectProperty<LUTObject>(LUTManagerFX.getDefaultLut().deepCopy()) {
        @Override
        protected void invalidated() {
            // A secondary LUT change clears only the secondary buffers. Primary frames stay
            // cached.
            invalidateAnatomy();
        }
    };
    private final SimpleBooleanProperty autoZoom = new SimpleBooleanProperty(false);
    private final SimpleDoubleProperty zoom = new SimpleDoubleProperty(1.0);

    private final SimpleIntegerProperty axialPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty coronalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty sagitalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty timePointPosition = new SimpleIntegerProperty(0);

    /**
     * Returns the chosen mode and frame rate, or null when the dialog is cancelled or closed. The
     * combo box starts on the first mode given.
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
            // Empty text is let through so the field can be cleared while typing.
            if (newValue == null || newValue.isEmpty()) {
                return;
            }
            // Any change that is not all digits is undone by restoring the previous text.
            if (!newValue.matches("\\d*")) {
                textField.textProperty().setValue(oldValue);
            }
        });
        textField.textProperty().setValue(String.format("%d", fps));
        grid.add(textField, 1, row++);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter((ButtonType b) -> {
            if (b == ButtonType.OK) {
                return new Pair<AVI_MODES, Integer>(comboBox.getValue(), Integer.parseInt(textField.textProperty().getValue()));
            }
            return null;
        });

        Optional<Pair<AVI_MODES, Integer>> result = dialog.showAndWait();

        // showAndWait gives an empty Optional when the result converter returns null on Cancel.
        if (result != null && result.isPresent()) {
            return result.get();
        }
        return null;
    }

    private BufferedImage writableImageToBufferedImage(WritableImage wi) {
        int w = (int) wi.getWidth();
        int h = (int) wi.getHeight();
        // TYPE_INT_RGB drops the alpha channel. Areas left by the transparent snapshot fill, which
        // has zero colour channels, come out black.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                bi.setRGB(c, r, wi.getPixelReader().getArgb(c, r));
            }
        }
        return bi;
    }

    /**
     * Returns null when the layout has no stack export or the format dialog is cancelled.
     * Otherwise it returns one image per slice, rotation or time point, in display order.
     */
    private BufferedImage[] getImageStack() {
        BufferedImage[] stack = null;
        WritableImage[] wiStack = null;
        int w = (int) getWidth();
        // Width and height are rounded up to even numbers, since H.264 with 4:2:0 chroma needs
        // even frame sizes. For example, 513 becomes 514.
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
                    // Each slice is chosen by moving its slider before the snapshot. The position
                    // read before the loop is put back afterwards so the view returns to where the
                    // user left it.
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
                // The dialog's frame-rate value is not used here; only its sequencing mode decides
                // which frames are captured.
                Pair<AVI_MODES, Integer> result = getAVIFormatOptions(AVI_MODES.values(), avi_FramesPerSecond);
                if (result == null) {
                    return null;
                }
                switch (result.getKey()) {
                    case STATIC:
                        wiStack = new WritableImage[MAX_MIP_ROTATIONS + 1];
                        curPos = mipPosition.get();
                        for (int idx = 0; idx <= MAX_MIP_ROTATIONS; idx++) {
                            // One extra frame is taken and the last one is set back to rotation 0.
                            // With 36 rotations this gives 37 frames, and the clip ends on the
                            // view it started from.
                            mipScroller.setValue(idx == MAX_MIP_ROTATIONS ? 0.0 : idx);
                            wiStack[idx] = new WritableImage(w, h);
                            wiStack[idx] = snapshot(sp, wiStack[idx]);
                        }
                        mipScroller.setValue(curPos);
                        break;
                    case DYNAMIC:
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
                        // Post-decrement: the product uses the full counts, then both become the
                        // highest index used for wrapping. With 4 time slices and 36 rotations
                        // that gives 144 frames, with mipIdx wrapping after 35 and timeIdx after
                        // 3.
                        totalViews = numTimeSlices-- * numMipViews--;
                        wiStack = new WritableImage[totalViews];
                        int curMipPos = mipPosition.get();
                        int curTimePos = timePointPosition.get();
                        int mipIdx = 0, timeIdx = 0;
                        // Both indices advance on every frame and each wraps on its own, so
                        // rotation and time step together rather than in nested loops.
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

    private void saveStackAsMP4(String videoFilename) {
        BufferedImage[] imgStack = getImageStack();
        try {
            File out = new File(videoFilename);
            // The output frame rate comes from avi_FramesPerSecond, not from the stack images.
            AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(out, avi_FramesPerSecond);
            if (imgStack != null && imgStack.length > 0) {
                int index = 0;
                for (BufferedImage image : imgStack) {
                    int
                            w = image.getWidth(),
                            h = image.getHeight();
                    System.out.println(String.format("Image [%3d] has Width=%d; Height=%d", index++, w, h));
                    encoder.encodeImage(image);
                }
            }
            // finish is only reached when no IOException was thrown. An I/O failure is logged and
            // the file is not finished.
            encoder.finish();
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }
    }

    /**
     * The range is 0..max-1 and starts near the middle. With max 128: range 0..127, starting at
     * 64, with steps and major ticks of 32.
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
     * The range is symmetric around 0, and the slider starts at 0.
     */
    private void initMIPScroller(Slider aSlider, int max) {
        aSlider.setMin(-max);
        aSlider.setMax(max);
        aSlider.setMajorTickUnit(max / 2.0);
        aSlider.setMinorTickCount(1);
        aSlider.setValue(0);
    }

    /**
     * The label formatter floors the slider value and uses it as an index into timings. The min,
     * max and snap settings keep that index within 0..timings.length-1.
     */
    private void initTPScroller(Slider aSlider, String units, int[] timings) {
        aSlider.setLabelFormatter(new StringConverter<Double>() {
            @Override
            public String toString(Double t) {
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

    /**
     * This builds a [time slice][position] grid filled lazily by the get*Frame methods. A new
     * array already holds nulls.
     */
    private WritableImage[][] createImgBuffer(int frames, int size) {
        return clearImgBuffers(new WritableImage[frames][size]);
    }

    /**
     * The array's shape is kept and only its entries are nulled, so existing indices stay valid. A
     * null buffer is returned unchanged.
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
     * When auto zoom is on, layout is requested first so the zoom is recomputed for the current
     * viewport. The ROI table is refreshed before the canvas is drawn.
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

    private void invalidate() {
        clearPrimaryImgBuffers();
        update();
    }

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
     * Auto zoom fits the current layout into the viewport, using the smaller of the width and
     * height ratios. Frame heights are scaled by voxel aspect. As a side effect, the container is
     * resized to the viewport.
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
                // The three views sit side by side: their widths add up and the height is the
                // tallest of the three. For 128x128x64 with all aspects 1, that is 384 wide and
                // 128 high.
                case TCS:
                    double
                            cW = imgX,
                            cH = imgZ * primaryDS.ZXAspect().floatValue(),
                            sW = imgY,
                            sH = imgZ * primaryDS.ZYAspect().floatValue(),
                            aW = imgX,
                            aH = imgY * primaryDS.YXAspect().floatValue();
                    frameWidth = (cW + sW + aW);
                    frameHeight = Math.max(cH, Math.max(sH, aH));
                    break;
                default:
                    frameWidth = imgX;
                    frameHeight = imgZ * primaryDS.ZXAspect().floatValue();
                    break;
            }

            Bounds viewport = myScrollPane.getLayoutBounds();
            myContainer.resize(viewport.getWidth(), viewport.getHeight());
            double
                    zoomWidth = myContainer.getWidth() / frameWidth,
                    zoomHeight = myContainer.getHeight() / frameHeight;
            return Math.min(zoomWidth, zoomHeight);
        }
        return zoom.doubleValue();
    }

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

    private WritableImage getAxialFrame(int frame, DicomSeries ds, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling, WritableImage[][] buffer) {
        WritableImage axialFrame;
        // The cache is keyed by the series' current time point and the frame index. A miss renders
        // with the given LUT and window and stores the result, and later hits return the same
        // image.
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

    private WritableImage getMIPFrame(DicomSeries ds, LUTObject aLUT, float _primaryLUTFloor, float _primaryLUTCeiling, WritableImage[][] buffer) {
        // The frame comes from the MIP position and is used as a buffer index, so it must lie in
        // 0..MAX_MIP_ROTATIONS-1.
        int frame = mipPositionProperty().get();
        WritableImage mipFrame;
        if (buffer[ds.getTimePoint()][frame] == null) {
            buffer[ds.getTimePoint()][frame] = mipFrame = getMIPFrame(ds, frame, aLUT, _primaryLUTFloor, _primaryLUTCeiling);
        } else {
            mipFrame = buffer[ds.getTimePoint()][frame];
        }
        return mipFrame;
    }

    private Point3D getTriangulationPoint() {
        // Z is counted down from the axial slider's maximum. With a maximum of 63, axial position
        // 10 gives Z = 53.
        return new Point3D(sagitalPositionProperty().get(), coronalPositionProperty().get(), axialScroller.getMax() - axialPositionProperty().get());
    }

    private Point2D getXYCoord(double zoom) {
        Point3D center = getTriangulationPoint();
        // Adding 0.5 places the point at the pixel centre. Y is also scaled by the voxel aspect so
        // it lines up with the stretched image.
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
     * The slider value is cut to a whole number and used as a divisor, so it must be at least 1.
     * For example, 12 fps gives 1000 / 12 = 83 ms per frame.
     */
    private long getMipSpeed() {
        long fps = (long) mipSpeedScroller.getValue();
        long speed = 1000L / fps;
        return speed;
    }

    private void tickMipFrame() {
        if (primaryDS != null) {
            // The frame wraps to 0 at MAX_MIP_ROTATIONS. This keeps it within 0..35, the index
            // range of the MIP buffers.
            int mipFrame = mipPosition.get() + 1;
            mipScroller.setValue(mipFrame == MAX_MIP_ROTATIONS ? 0.0 : mipFrame);
            // The delay is re-read on every tick so a change to the speed slider takes effect
            // while the animation runs.
            mipAnimator.updateSpeed(getMipSpeed());
        }
    }

    /**
     * This toggles the MIP animation. It returns false and changes nothing when no primary series
     * is loaded.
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

}
