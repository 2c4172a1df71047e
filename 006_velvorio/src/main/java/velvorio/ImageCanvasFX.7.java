package velvorio;

import Dicom.DicomSeries;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROIObject;

import brivaNex.DisplaySource;
import brivaNex.ImageLayout;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Slider;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;

/**
 * Using JavaFX canvas to display DICOM images, with zooming, overlays, animation, etc.
 */
public class ImageCanvasFX extends Canvas implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {
    private DicomSeries secondaryDS = null;

    private DicomSeries primaryDS = null;

    private GraphicsContext gc;

    WritableImage[][] primaryMIPImages = null;
    WritableImage[][] primaryAxialImages = null;
    WritableImage[][] primaryCoronalImages = null;
    WritableImage[][] primarySagitalImages = null;
    WritableImage[][] secondaryMIPImages = null;
    WritableImage[][] secondaryAxialImages = null;
    WritableImage[][] secondaryCoronalImages = null;
    WritableImage[][] secondarySagitalImages = null;

    /**
     * Rotation count shared by ROI drawing and the MIP annotation. Both must use the same value.
     */
    private int MAX_MIP_ROTATIONS = 36;

    private Slider timepointScroller;
    private Slider alphaBlender;

    private ROICollection ROIs = new ROICollection();

    /**
     * Secondary frame sizes in image pixels, used to centre the secondary frame over the primary
     * before zooming.
     */
    double axial_aWidth, axial_aHeight;
    double sag_aWidth;
    double cor_aWidth;

    private long mipAnimationSpeed = 1000L;
    private boolean animationOn = false;
    /**
     * The timer is built from animationSpeed. It only runs between the start and stop calls in
     * switchFrameTimeAnimation.
     */
    private Animator tpAnimator = new Animator(animationSpeed) {
        @Override
        public void handle() {
            // The time point advances first. Then the current getMipSpeed() goes to the animator,
            // so every tick passes the latest value.
            ImageCanvasFX.this.tickTimePoint();
            ImageCanvasFX.this.tpAnimator.updateSpeed(ImageCanvasFX.this.getMipSpeed());
        }
    };

    public void updateMipAnimationSpeedMs(long _speedMs) {
        // The stored value is a hundred times the argument, so 10 gives 1000, the starting value
        // of mipAnimationSpeed.
        this.mipAnimationSpeed = _speedMs * 100L;
    }

    /**
     * Toggles the time-point animation. animationOn must match whether tpAnimator is running, so
     * start and stop alternate and are never called twice in a row.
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
     * Does nothing unless a primary series is loaded and dynamic. The next time point goes through
     * the slider, not straight into timePointPosition.
     */
    private void tickTimePoint() {
        if (primaryDS != null) {
            if (primaryDS.isDynamic()) {
                int timePoint = timePointPosition.get() + 1;
                int maxTimePoint = primaryDS.NumberOfTimeSlices();
                // Wraps to the first time point. With 10 time slices, position 9 gives 10, which
                // equals the count, so the slider goes back to 0.
                timepointScroller.setValue(((timePoint != maxTimePoint) ? timePoint : 0));
            }
        }
    }

    private final Text text_object = new Text("");
    /**
     * Starts at Double.MIN_VALUE, the smallest positive double, not zero, until calcCharDimensions
     * measures the current font.
     */
    private double row_height = Double.MIN_VALUE;
    /**
     * Copies only the initial value. After that, only calcCharDimensions keeps the half values in
     * step with the full ones.
     */
    private double half_row_height = row_height;
    private double char_width = Double.MIN_VALUE;
    private double half_char_width = char_width;

    private final SimpleDoubleProperty primaryLUTCeiling = new SimpleDoubleProperty(1d);
    private final SimpleDoubleProperty secondaryLUTCeiling = new SimpleDoubleProperty(1d);
    private final SimpleDoubleProperty primaryLUTFloor = new SimpleDoubleProperty(0d);
    private final SimpleDoubleProperty secondaryLUTFloor = new SimpleDoubleProperty(0d);

    private final SimpleObjectProperty<Color> highlight = new SimpleObjectProperty<>();
    private final SimpleBooleanProperty useCrossHairs = new SimpleBooleanProperty(true);
    private final SimpleBooleanProperty useROIs = new SimpleBooleanProperty(true);
    private final SimpleIntegerProperty axialPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty coronalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty sagitalPosition = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty timePointPosition = new SimpleIntegerProperty(0);

    /**
     * The center argument is not used here. Crosshairs are drawn separately by drawCrosshairs.
     */
    private void draw(WritableImage wi, double x, double y, double w, double h, Point2D center) {
        gc.drawImage(wi, x, y, w, h);
    }

    private void draw() {
        draw(gc);
    }

    /**
     * Draws nothing when center is null. Otherwise the lines span the whole view x..x+w, y..y+h,
     * and center is relative to that view's corner.
     */
    private void drawCrosshairs(double x, double y, double w, double h, Point2D center) {
        if (center != null) {
            double offset = 20;
            double _alpha = gc.getGlobalAlpha();
            // Crosshairs are always fully opaque, whatever blend alpha draw has set. The previous
            // alpha and stroke are put back afterwards.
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

    private void draw(GraphicsContext _gc) {
        if (this.primaryDS != null) {
            if (this.primaryDS.isDynamic()) {
                // The time point must be set before any primary frame is fetched, or the frames
                // would come from the previous time point.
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
            // Blending order: the secondary frame is drawn first at 1 - blend alpha, then the
            // primary on top at the blend alpha. With no secondary series the primary is opaque.
            _gc.setGlobalAlpha((this.secondaryDS != null) ? alphaBlender.getValue() : 1);

            switch (lm) {
                case Axial:
                    yx = this.getAxialFrame((int) point.getZ(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primaryAxialImages);
                    yxWidth = yx.getWidth() * theZoom;
                    // Only the height is scaled by the aspect ratio, so pixel spacing is corrected
                    // vertically and the width is just the zoomed column count.
                    yxHeight = yx.getHeight() * theZoom * primaryDS.YXAspect().floatValue();
                    // The canvas is resized to the current view on every draw. It grows or shrinks
                    // with zoom and layout.
                    setWidth(yxWidth);
                    setHeight(yxHeight);
                    _gc.clearRect(0, 0, yxWidth, yxHeight);
                    if (this.secondaryDS != null) {
                        a_point = getAnatomyPoint(getTriangulationPoint());

                        if (a_point.getZ() != -1) {
                            WritableImage anatomy = this.getAxialFrame((int) a_point.getZ(), secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondaryAxialImages);

                            // Centres the secondary frame in primary image pixels, then scales by
                            // zoom. A 128-wide primary over a 96-wide secondary gives (128 - 96) /
                            // 2 = 16, drawn at x = 32 at zoom 2.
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
                            roi.draw(_gc, primaryDS, lm, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), 0, 0);
                        });
                    }
                    if (this.useCrossHairs.get()) {
                        drawCrosshairs(0, 0, yxWidth, yxHeight, getXYCoord(theZoom));
                    }
                    // The axial slice number counts down from the slice count. With 100 slices,
                    // position 0 shows 100 and position 99 shows 1. The other views add 1 instead.
                    // Coordinates are shown 1-based.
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
                    annotate(0, 0, zyWidth, zyHeight, this.sagitalPosition.getValue() + 1, primaryDS.Columns(), theZoom, String.format(coords_template, (int) point.getY() + 1, (int) point.getZ() + 1));
                    break;
                case TCS:
                    yx = this.getAxialFrame((int) point.getZ(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primaryAxialImages);
                    zy = this.getSagitalFrame((int) point.getX(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primarySagitalImages);
                    zx = this.getCoronalFrame((int) point.getY(), primaryDS, this.getPrimaryLUT(), primaryLUTFloor.floatValue(), primaryLUTCeiling.floatValue(), primaryCoronalImages);

                    // Composite layout from left to right: coronal, sagittal, axial. The total
                    // width is the sum of the three, and the height is the tallest of them.
                    zxWidth = zx.getWidth() * theZoom * primaryDS.YXAspect().floatValue();
                    zyWidth = zy.getWidth() * theZoom * primaryDS.YXAspect().floatValue();
                    yxWidth = yx.getWidth() * theZoom * primaryDS.YXAspect().floatValue();

                    final double compositeWidth = zxWidth + zyWidth + yxWidth;

                    zxHeight = zx.getHeight() * theZoom * primaryDS.ZXAspect().floatValue();
                    zyHeight = zy.getHeight() * theZoom * primaryDS.ZYAspect().floatValue();
                    yxHeight = yx.getHeight() * theZoom * primaryDS.YXAspect().floatValue();

                    final double compositeHeight = Math.max(zxHeight, Math.max(zyHeight, yxHeight));

                    // vertically centre the shorter of the axial and coronal views
                    double zOffset = 0d;
                    double yOffset = 0d;
                    // Example: an axial height of 200 and a coronal height of 300 give yOffset 50,
                    // while zOffset stays 0. zOffset is shared by the coronal and sagittal panels.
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
                        // Uses the point captured at the start of draw, so all three panels map
                        // the same position.
                        a_point = getAnatomyPoint(point);

                        if (a_point.getY() != -1) {
                            WritableImage anatomy = this.getCoronalFrame((int) a_point.getY(), secondaryDS, this.getSecondaryLUT(), secondaryLUTFloor.floatValue(), secondaryLUTCeiling.floatValue(), secondaryCoronalImages);

                            double xAnatomyOffset = (zx.getWidth() - cor_aWidth) / 2d;
                            _gc.setGlobalAlpha(1d - alphaBlender.getValue());
                            // zOffset is already in canvas pixels, so it is not multiplied by
                            // zoom. Only the centring offset is.
                            draw(anatomy, xAnatomyOffset * theZoom, zOffset,
                                    cor_aWidth * theZoom, zxHeight, null);
                            _gc.setGlobalAlpha(alphaBlender.getValue());
                        }
                    }

                    draw(zx, 0, zOffset, zxWidth, zxHeight, getXZCoord(theZoom));
                    if (useROIs.get()) {
                        for (ROIObject roi : ROIs) {
                            // In the composite, each ROI is drawn once per panel. It gets that
                            // panel's own layout mode and its canvas offset, instead of the
                            // overall mode and 0, 0.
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
                            // The sagittal panel starts after the coronal one, so every x here is
                            // shifted by zxWidth.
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
                            // The axial panel starts after both other panels. Its secondary frame
                            // is offset by yOffset plus the zoomed centring offset.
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

                    annotate(0, zOffset, zxWidth, zxHeight, coronalPosition.getValue() + 1, primaryDS.Rows(), theZoom, String.format(coords_template, (int) point.getX() + 1, (int) point.getZ() + 1));
                    annotate(zxWidth, zOffset, zyWidth, zyHeight, sagitalPosition.getValue() + 1, primaryDS.Columns(), theZoom, String.format(coords_template, (int) point.getY() + 1, (int) point.getZ() + 1));
                    annotate(zxWidth + zyWidth, yOffset, yxWidth, yxHeight, primaryDS.Slices() - this.axialPosition.getValue(), primaryDS.Slices(), theZoom, String.format(coords_template, (int) point.getX() + 1, (int) point.getY() + 1));
                    break;
                case MIP:
                    // MIP frames do not depend on the triangulation point. The secondary MIP is
                    // drawn with no -1 check, and the annotation shows the rotation index out of
                    // MAX_MIP_ROTATIONS with no coordinates.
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
                    // Here the annotation is drawn before the ROIs, so ROIs appear over the text.
                    // In the other layouts the annotation comes last.
                    annotate(0, 0, zzWidth, zzHeight, this.mipPosition.getValue(), MAX_MIP_ROTATIONS, theZoom, "");
                    if (useROIs.get()) {
                        ROIs.stream().forEach((roi) -> {
                            roi.draw(_gc, primaryDS, lm, point, theZoom, MAX_MIP_ROTATIONS, this.mipPosition.get(), 0, 0);
                        });
                    }
                    break;
                // Covers Coronal and any layout mode not named above.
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
            // Every branch breaks to here, so the alpha and stroke saved before the switch are
            // always restored.
            _gc.setGlobalAlpha(oldAlpha);
            _gc.setStroke(oldColor);
        }
        else {
            // With no primary series the canvas collapses to 0 by 0, and nothing is cleared or
            // drawn.
            setWidth(0);
            setHeight(0);
        }
    }

    /**
     * Measures one "W" in the graphics context's current font to get the row height and character
     * width. gc must be set first, and this must be called again after the font changes.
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
}
