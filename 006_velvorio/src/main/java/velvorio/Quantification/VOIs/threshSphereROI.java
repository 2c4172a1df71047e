package velvorio.Quantification.VOIs;

import Dicom.DicomSeries;

import velvorio.ImageCanvasFX;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.TissueClassification.TissueClassFamily;

import brivaNex.ImageLayout;
import brivaNex.MatrixOps;
import brivaNex.geom.coords3D;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Locale;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Sphere twin of threshCubeROI: of the voxels within the sphere it keeps those
 * connected to the seed voxel and at or above a fraction of the seed's value.
 * The seed is the hottest voxel within the sphere.
 */
public class threshSphereROI extends SphereROI {

    // Threshold as a fraction of the seed voxel's value
    private float percentOfMax;

    // Grown region on whole voxels of the primary series, indexed [z][y][x] from gridOrigin
    private boolean[][][] voi = null;
    private coords3D gridOrigin = null;
    // Seed value in the image units of the last grow
    private float seedValue = 0.0f;
    // Draws the region; rebuilt after each regrow
    private ContourROI overlay = null;

    public threshSphereROI(DicomSeries _primary, DicomSeries _secondary, TissueClassFamily _tcf,
            Point3D _center, int roi_number, double _radius, double _percentOfMax) {
        super(_primary, _secondary, _tcf, _center, roi_number, _radius);
        percentOfMax = (float) _percentOfMax;
        // The mask shape follows the threshold, not the sphere.
        roiType = ROIObject.ROI_TYPE.VARIABLE_GEOMETRY;
        growRegion();
    }

    /**
     * The voxel the region grows from, in grid indices: the hottest voxel within the sphere.
     *
     * @param src voxel values, -Float.MAX_VALUE outside the sphere
     */
    protected coords3D getSeedVoxel(float[][][] src) {
        coords3D hotCell = new coords3D(0, 0, 0);
        float value = -Float.MAX_VALUE;
        for (int z = 0; z < src.length; ++z) {
            for (int y = 0; y < src[0].length; ++y) {
                for (int x = 0; x < src[0][0].length; ++x) {
                    if (src[z][y][x] > value) {
                        value = src[z][y][x];
                        hotCell = new coords3D(x, y, z);
                    }
                }
            }
        }
        return hotCell;
    }

    protected coords3D getGridOrigin() {
        return gridOrigin;
    }

    /**
     * Rebuilds voi from the sphere and percentOfMax. The grid is the sphere's box in whole
     * voxels, clipped to the primary series.
     */
    private void growRegion() {
        Bounds sphere = super.getBoundingBox();
        int x0 = Math.min(primaryDS.Columns() - 1, Math.max(0, (int) Math.floor(sphere.getMinX())));
        int y0 = Math.min(primaryDS.Rows() - 1, Math.max(0, (int) Math.floor(sphere.getMinY())));
        int z0 = Math.min(primaryDS.Slices() - 1, Math.max(0, (int) Math.floor(sphere.getMinZ())));
        int x1 = Math.max(x0 + 1, Math.min(primaryDS.Columns(), (int) Math.ceil(sphere.getMaxX())));
        int y1 = Math.max(y0 + 1, Math.min(primaryDS.Rows(), (int) Math.ceil(sphere.getMaxY())));
        int z1 = Math.max(z0 + 1, Math.min(primaryDS.Slices(), (int) Math.ceil(sphere.getMaxZ())));
        gridOrigin = new coords3D(x0, y0, z0);

        float[][][] srcImg = new float[z1 - z0][y1 - y0][x1 - x0];
        for (int z = 0; z < srcImg.length; ++z) {
            for (int y = 0; y < srcImg[0].length; ++y) {
                for (int x = 0; x < srcImg[0][0].length; ++x) {
                    srcImg[z][y][x] = contains(new Point3D(x + x0, y + y0, z + z0))
                            ? primaryDS.NormalizedImagePixel(z + z0, y + y0, x + x0)
                            : -Float.MAX_VALUE;
                }
            }
        }
        voi = new boolean[srcImg.length][srcImg[0].length][srcImg[0][0].length];
        coords3D seed = getSeedVoxel(srcImg);
        if (seed.getZ() >= 0 && seed.getZ() < voi.length && seed.getY() >= 0 && seed.getY() < voi[0].length
                && seed.getX() >= 0 && seed.getX() < voi[0][0].length
                && srcImg[seed.getZ()][seed.getY()][seed.getX()] > -Float.MAX_VALUE) {
            seedValue = srcImg[seed.getZ()][seed.getY()][seed.getX()];
            // For example, a seed of 250 with percentOfMax 0.4 gives a threshold of 100.
            float[][][] tarImg = new float[voi.length][voi[0].length][voi[0][0].length];
            if (MatrixOps.growFromPoint(srcImg, tarImg, seedValue * percentOfMax,
                    seed.getZ(), seed.getY(), seed.getX(), 1)) {
                for (int z = 0; z < voi.length; ++z) {
                    for (int y = 0; y < voi[0].length; ++y) {
                        for (int x = 0; x < voi[0][0].length; ++x) {
                            voi[z][y][x] = tarImg[z][y][x] != 0;
                        }
                    }
                }
            }
        }
        overlay = null;
    }

    /**
     * The grid of the grown region, so sampling lines up with the mask.
     */
    @Override
    public Bounds getBoundingBox() {
        return new BoundingBox(gridOrigin.getX(), gridOrigin.getY(), gridOrigin.getZ(),
                voi[0][0].length, voi[0].length, voi.length);
    }

    @Override
    public boolean[][][] getSamplingMask() {
        return voi;
    }

    @Override
    public void moveTo(Point3D point, MouseEvent me) {
        super.moveTo(point, me);
        growRegion();
    }

    @Override
    public void fatten() {
        super.fatten();
        origin = null;
        growRegion();
    }

    @Override
    protected void drawROI(GraphicsContext gc, DicomSeries ds, ImageLayout.LAYOUT_MODE lm,
            Point3D point, double zoom, int numProjections, int curProjection,
            double xOffset, double yOffset) {
        if (overlay == null) {
            overlay = new ContourROI(primaryDS, secondaryDS, tcf, gridOrigin.toPoint3D(), 0, voi);
        }
        overlay.setColor(getColor());
        overlay.drawROI(gc, ds, lm, point, zoom, numProjections, curProjection, xOffset, yOffset);
    }

    @Override
    public Menu getMenu(final ImageCanvasFX aCanvas) {
        Menu theMenu = super.getMenu(aCanvas);
        theMenu.getItems().add(new SeparatorMenuItem());

        Slider slider = new Slider(0.0, 100.0, percentOfMax * 100);
        slider.setShowTickLabels(true);
        slider.setShowTickMarks(true);
        slider.setMajorTickUnit(25);
        slider.setBlockIncrement(10);

        final Label label = new Label();
        final String units = getPrimaryDS().imageUnitsProperty().getValue();
        // For example, a seed of 250 at 40% reads "100.0 (40%) of 250.0" followed by the units.
        final String fmtString4Label = "%.1f (%d%%) of %.1f %s";
        // seedValue is already in the image units (NormalizedImagePixel applies the transform)
        label.setText(String.format(fmtString4Label, seedValue * percentOfMax,
                (int) slider.getValue(), seedValue, units));
        slider.valueProperty().addListener((ov, old_val, new_val) -> {
            percentOfMax = new_val.floatValue() / 100.0f;
            growRegion();
            label.setText(String.format(fmtString4Label, seedValue * percentOfMax,
                    new_val.intValue(), seedValue, units));
            aCanvas.update();
            aCanvas.refreshROIs();
        });
        Menu thresholdMenu = new Menu("Threshold");
        VBox layout = new VBox(10);
        label.setTextFill(Color.BLACK);
        label.setLabelFor(slider);
        layout.getChildren().addAll(label, slider);
        CustomMenuItem thresholdMenuItem = new CustomMenuItem(layout);
        // Keeps the menu open while the slider is dragged.
        thresholdMenuItem.setHideOnClick(false);
        thresholdMenu.getItems().add(thresholdMenuItem);
        theMenu.getItems().add(thresholdMenu);
        return theMenu;
    }

    /**
     * The name of the ROI type in a saved line.
     */
    protected String getTypeName() {
        return "ThreshSphereROI";
    }

    @Override
    public void saveToFile(BufferedWriter bw) throws IOException {
        // Same layout as threshCubeROI, with the radius in the size field.
        bw.write(String.format(Locale.ROOT, "%s,%s,%.3f,%.3f,%.3f,%d,%d,%d,%.2f,%s,%.2f\n",
                getTypeName(),
                getRoiName(),
                color.getRed(),
                color.getGreen(),
                color.getBlue(),
                (int) center.getX(),
                (int) center.getY(),
                (int) center.getZ(),
                getRadius(),
                getTissueClass().getDescription(),
                percentOfMax));
    }

    /**
     * The fixed-geometry form is written as a ContourROI of the current region.
     */
    @Override
    public void saveToFile(BufferedWriter bw, ROIObject.ROI_TYPE preferredGeometry) throws IOException {
        if (preferredGeometry.equals(ROIObject.ROI_TYPE.FIXED_GEOMETRY)) {
            ContourROI c = new ContourROI(getPrimaryDS(), getSecondaryDS(), getTissueClassFamily(),
                    gridOrigin.toPoint3D(), 0, getSamplingMask());
            c.setRoiName(getRoiName());
            c.setColor(getColor());
            c.setTissueClass(getTissueClass());
            c.saveToFile(bw);
        } else {
            saveToFile(bw);
        }
    }
}
