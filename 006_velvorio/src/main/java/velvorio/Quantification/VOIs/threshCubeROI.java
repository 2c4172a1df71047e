/*
 * Defines a cube-bounded region whose voxels are picked by a threshold set as a fraction of the
 * brightest voxel inside the cube. growRegion copies the cube's voxels from the primary series,
 * finds the peak, and grows a region from it into voi. The constructor, moveTo, fatten and the
 * threshold slider each rerun it. getSamplingMask re-applies the threshold to voi, and drawROI
 * overlays that mask in whichever layout is shown, caching MIP overlays in voiMIPs until the next
 * grow. The ROI is saved either as its own CSV record or as a ContourROI built from the mask.
 */
package velvorio.Quantification.VOIs;

import Dicom.DicomSeries;

import velvorio.ImageCanvasFX;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.TissueClassification.TissueClassFamily;

import brivaNex.ImageLayout;
import brivaNex.MIP;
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
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class threshCubeROI 
extends CubeROI {
	
    // Threshold as a fraction of the hottest voxel
	private float percentOfMax;
	
	// Voxels in VOI and MIPs of VOI
	private float[][][]	voi = null;
	/**
	 * Per-projection MIP overlay of the region. drawROI builds it lazily in MIP layout, and every
	 * growRegion sets it back to null so a projection of an older region is not drawn.
	 */
	private boolean[][][] voiMIPs = null;
	/**
	 * Peak value found by the last growRegion; the threshold is this times percentOfMax. It holds
	 * -Float.MAX_VALUE until the first grow runs.
	 */
	private float cur_hot_voxel = -Float.MAX_VALUE;
	
	// constructor
	
	public threshCubeROI(DicomSeries _primary, DicomSeries _secondary, TissueClassFamily _tcf, 
			             Point3D _center, int roi_number, 
			             double _width, double _percentOfMax) {
		// The superclass must set up series, center and width first, because growRegion below
		// reads the bounding box and primaryDS.
		super(_primary, _secondary, _tcf, _center, roi_number, _width);
		
		// Must be set before growRegion, which multiplies the peak by it; for example, 0.4 keeps
		// voxels at 40% of the peak or more.
		percentOfMax = (float)_percentOfMax;
		roiType = ROIObject.ROI_TYPE.VARIABLE_GEOMETRY;
		growRegion();
	}
	
	// Helper methods
	
	/**
     * In addition to CubeROI.moveTo(), need to cause the mask to be recalculated
     * @param point Point3D
     * @param me MouseEvent
     */
    @Override
    public void moveTo(Point3D point, MouseEvent me) {
        // The superclass moves the cube first, so the regrow samples voxels at the new position.
        super.moveTo(point, me);
        growRegion();
    }	
    
    @Override
    public boolean[][][]	getSamplingMask() {
    		// Returns null when the last grow failed. Otherwise it re-applies the threshold voxel
    		// by voxel: a peak of 200 at 0.4 gives 80, so a voxel of 80 is kept and 79.9 is
    		// dropped. The mask has voi's size and is relative to the cube origin.
    		boolean[][][] mask = null;
    		if (voi != null) {
    			double threshold = cur_hot_voxel * percentOfMax;
    			mask = new boolean[voi.length][voi[0].length][voi[0][0].length];
    			for (int z = 0; z < voi.length; ++z) {
    				for (int y = 0; y < voi[0].length; ++y) {
    					for (int x = 0; x < voi[0][0].length; ++x) {
    						mask[z][y][x] = voi[z][y][x] >= threshold;
    					}
    				}
    			}
    		}
    		return mask;
    }
	    
	/**
	 * The extents equal the voi array sizes. The ds argument does not affect the
	 * result.
	 */
	private Bounds	getBoundingBox(DicomSeries ds) {
		// voi must be non-null here. drawROI only reaches the slice tests after getSamplingMask
		// returned a mask, and that happens only when voi is non-null. Depth, height and width
		// follow voi's [z][y][x] layout.
		double depth = voi.length;
		double height = voi[0].length;
		double width = voi[0][0].length;
		return new BoundingBox(getOrigin().getX(), getOrigin().getY(), getOrigin().getZ(), 
				width, height, depth);
	}
	
    // No need to ray cast -- contained on the edge is good enough
	private boolean containsAxlSlice(int slice, DicomSeries ds) {
		// Use the primary DicomSeries if none is given
		DicomSeries _ds = ds!=null ? ds : getPrimaryDS(); 
		// Get in voxel coordinates
        Bounds bBox = getBoundingBox(_ds);
        // Simple z-coord range
        return ((slice >= bBox.getMinZ()) && (slice < bBox.getMaxZ()));
    }
	
	/**
	 * Each slice test is half open: with an origin x of 10 and a voi width of 5, slices 10 to 14
	 * are inside and 15 is not.
	 */
	private boolean containsSagSlice(int slice, DicomSeries ds) {
		// Use the primary DicomSeries if none is given
		DicomSeries _ds = ds!=null ? ds : getPrimaryDS(); 
		// Get in voxel coordinates
        Bounds bBox = getBoundingBox(_ds);
        // Simple x-coord range
        return ((slice >= bBox.getMinX()) && (slice < bBox.getMaxX()));
    }
	
	private boolean containsCorSlice(int slice, DicomSeries ds) {
		// Use the primary DicomSeries if none is given
		DicomSeries _ds = ds!=null ? ds : getPrimaryDS(); 
		// Get in voxel coordinates
        Bounds bBox = getBoundingBox(_ds);
        // Simple y-coord range
        return ((slice >= bBox.getMinY()) && (slice < bBox.getMaxY()));
    }
		
	/**
	 * Places the region into a zeroed, series-sized volume at the truncated cube origin and skips
	 * voxels that fall outside the series. It marks voxels where voi is positive rather than
	 * applying getSamplingMask's threshold test, then projects the whole volume.
	 */
	private boolean[][][] calcVOIMIPs(int projections) {
	    // Create a working array
        boolean[][][] src = MatrixOps.createBooleans(
                primaryDS.Slices(),
                primaryDS.Rows(),
                primaryDS.Columns());
        // Convenience variables
        int Z = (int)getOrigin().getZ();
        int Y = (int)getOrigin().getY();
        int X = (int)getOrigin().getX();
        // Project threshold into working array -- watch for slice orientation
        for (int z = 0; z < voi.length; ++z)
            for (int y = 0; y < voi[0].length; ++y)
                for (int x = 0; x < voi[0][0].length; ++x)
                    if (validCoords(Z+z, Y+y, X+x, src.length, src[0].length, src[0][0].length))
                        src[Z+z][Y+y][X+x] = voi[z][y][x] > 0;
        // Project the working array and return
        return MIP.createMIP(src, projections);
	}
	
	@Override
    protected void drawROI(GraphicsContext gc, DicomSeries ds, 
            ImageLayout.LAYOUT_MODE lm, Point3D point, double zoom, 
            int numProjections, int curProjection,
            double xOffset, double yOffset) {
				
	    // The colour is written as ARGB for region voxels. Every other pixel gets 0, which is
	    // fully transparent, so only the region tints the image.
	    int color2use = getColorAsInt();
        // The mask is rebuilt from voi on every draw. A null here means the last grow failed, and
        // then nothing is drawn in any layout.
        boolean[][][] mask = getSamplingMask();
        if (mask != null) {
            switch(lm) {
                case MIP:
                    // Check on mask MIPs
                    voiMIPs = voiMIPs!=null ? voiMIPs : calcVOIMIPs(numProjections);
                    if (voiMIPs!=null) {
                        boolean[][] voiSlice = voiMIPs[curProjection];
                        WritableImage overlay = new WritableImage(
                                voiSlice[0].length,
                                voiSlice.length);
                        PixelWriter pw = overlay.getPixelWriter();
                        for (int z = 0; z < voiSlice.length; ++z)
                            for (int x = 0; x < voiSlice[0].length; ++x)
                                pw.setArgb(x, z, voiSlice[z][x] ? color2use : 0);
                        // The projection spans the whole series, so it is placed at the canvas
                        // offsets alone, and its rows are stretched by the z-to-x aspect ratio.
                        double x = 0;
                        double z = 0;
                        double width = voiSlice[0].length * zoom;
                        double height = voiSlice.length * zoom * ds.ZXAspect().floatValue();
                        gc.drawImage(overlay, x + xOffset, 
                                              z + yOffset, 
                                              width, height);
                    }
                    break;
                // Nothing is drawn in this layout.
                case  TCS:
                    break;
                case Axial: {
                    // Slice #
                    int z = (int)point.getZ(); // in voxel coordinates!
                    // Slice in ROI?
                    if (containsAxlSlice(z, ds)) {
                        // Get slice
                        boolean[][] voiSlice = MatrixOps.getAxialPlane(mask, z-(int)getOrigin().getZ());
                        // Create an overlay to add to canvas
                        WritableImage overlay = new WritableImage(
                                voiSlice[0].length,
                                voiSlice.length);
                        // toggle fake alpha channel as specified
                        PixelWriter pw = overlay.getPixelWriter();
                        // The axial plane is indexed [y][x], so rows map to screen y and columns
                        // to screen x with no aspect correction.
                        for (int y = 0; y < voiSlice.length; ++y)
                            for (int x = 0; x < voiSlice[0].length; ++x) 
                                pw.setArgb(x, y, voiSlice[y][x] ? color2use : 0);                       
                        // The slice is placed at the cube origin scaled by zoom, so its pixels sit
                        // over the matching image voxels.
                        double x = getOrigin().getX() * zoom;
                        double y = getOrigin().getY() * zoom;
                        double width = voiSlice[0].length * zoom;
                        double height = voiSlice.length * zoom;
                        // Now stamp a copy of the slice in the proper spot
                        gc.drawImage(overlay, x + xOffset, 
                                              y + yOffset, 
                                              width, height);
                    }
                    break;
                }
                // The sagittal plane is indexed [z][y], so y becomes the horizontal screen axis
                // and z the vertical one.
                case Sagital: {
                    // Slice #
                    int x = (int)point.getX();
                    // Slice in ROI?
                    if (containsSagSlice(x, ds)) {
                        // Get slice
                        boolean[][] voiSlice = MatrixOps.getSagitalPlane(mask, (int)(x-getOrigin().getX()));
                        // Create an overlay to add to canvas
                        WritableImage overlay = new WritableImage(
                                voiSlice[0].length,
                                voiSlice.length);
                        // toggle fake alpha channel as specified
                        PixelWriter pw = overlay.getPixelWriter();
                        for (int z = 0; z < voiSlice.length; ++z)
                            for (int y = 0; y < voiSlice[0].length; ++y) 
                                pw.setArgb(y, z, voiSlice[z][y] ? color2use : 0);                       
                        double y = getOrigin().getY() * zoom;
                        // Both the vertical origin and the height use ZYAspect, so slices stack at
                        // the series' z-to-y spacing.
                        double z = getOrigin().getZ() * zoom * ds.ZYAspect().floatValue();
                        double width = voiSlice[0].length * zoom;
                        double height = voiSlice.length * zoom * ds.ZYAspect().floatValue();
                        // Now stamp a copy of the slice in the proper spot
                        gc.drawImage(overlay, y + xOffset, 
                                              z + yOffset, 
                                              width, height);
                    }
                    break;
                }                
                // Any layout not handled above is drawn as coronal. That plane is [z][x], with x
                // horizontal and z vertical, scaled by the z-to-x aspect ratio.
                default: {
                    // Slice #
                    int y = (int)point.getY();
                    // Slice in ROI?
                    if (containsCorSlice(y, ds)) {
                        // Get slice
                        boolean[][] voiSlice = MatrixOps.getCoronalPlane(mask, (int)(y-getOrigin().getY()));
                        // Create an overlay to add to canvas
                        WritableImage overlay = new WritableImage(
                                voiSlice[0].length,
                                voiSlice.length);
                        // toggle fake alpha channel as specified
                        PixelWriter pw = overlay.getPixelWriter();
                        for (int z = 0; z < voiSlice.length; ++z)
                            for (int x = 0; x < voiSlice[0].length; ++x) 
                                pw.setArgb(x, z, voiSlice[z][x] ? color2use : 0);                       
                        double x = getOrigin().getX() * zoom;
                        double z = getOrigin().getZ() * zoom * ds.ZXAspect().floatValue();
                        double width = voiSlice[0].length * zoom;
                        double height = voiSlice.length * zoom * ds.ZXAspect().floatValue();
                        // Now stamp a copy of the slice in the proper spot
                        gc.drawImage(overlay, x + xOffset, 
                                              z + yOffset, 
                                              width, height);
                    }
                    break;
                }                
            }
        }
    }

    /**
     * Upper limits are exclusive: a maxZ of Slices() admits indices 0 to Slices()-1.
     */
    private boolean validCoords(int z, int y, int x, int maxZ, int maxY, int maxX) {
        return (z >= 0 && z < maxZ) && (y >= 0 && y < maxY) && (x >= 0 && x < maxX);
    }
    
    private float[][][] getSrcRegion(Bounds bounds) {
        int maxZ = primaryDS.Slices();
        int maxY = primaryDS.Rows();
        int maxX = primaryDS.Columns();
        
        // Extents are truncated to int, and the cube may reach past the edges of the series.
        float[][][] srcImg = new float[(int)bounds.getDepth()][(int)bounds.getHeight()][(int)bounds.getWidth()];
        int _z = (int)bounds.getMinZ();
        int _y = (int)bounds.getMinY();
        int _x = (int)bounds.getMinX();
        
        // The loops run in series coordinates and write at the offset from the cube corner. With a
        // minX of -2, for example, the first two columns lie outside the series and stay 0.
        for (int z = _z; z < _z + srcImg.length; ++z) {
            for (int y = _y; y < _y + srcImg[0].length; ++y) {
                for (int x = _x; x < _x + srcImg[0][0].length; ++x) {
                    // Voxels outside the series are zero
                    if (validCoords(z, y, x, maxZ, maxY, maxX)) 
                        srcImg[z-_z][y-_y][x-_x] = primaryDS.NormalizedImagePixel(z,y,x);
                    else
                        srcImg[z-_z][y-_y][x-_x] = 0.0f;
                }
            }
        }
        return srcImg;
    }
    
    private void growRegion() {
        // Dropping the MIP cache first makes drawROI rebuild it from the new voi.
        voiMIPs = null;
        Bounds bounds = getBoundingBox();
        float[][][] srcImg = getSrcRegion(bounds);
        coords3D hottest = getHottestVoxel(srcImg);   

        // coords3D is built as x, y, z but read back here as z, y, x indices into the [z][y][x]
        // array.
        cur_hot_voxel = srcImg[hottest.getZ()][hottest.getY()][hottest.getX()];
        float _threshold = cur_hot_voxel * percentOfMax;
        float[][][] tarImg = new float[srcImg.length][srcImg[0].length][srcImg[0][0].length];
        // Grows from the hottest voxel at the new threshold. Only a true return publishes tarImg
        // as voi; otherwise voi becomes null and getSamplingMask, getVOIMask and drawROI yield
        // nothing. cur_hot_voxel keeps the new peak either way.
        if (MatrixOps.growFromPoint(
		srcImg, 
		tarImg, 
		_threshold, 
		hottest.getZ(), 
		hottest.getY(), 
		hottest.getX(),
		1)) 
        {
            voi = tarImg;
        } else {
            voi = null;
        }
    }
    
    private coords3D getHottestVoxel(float[][][] image) {
        // Starts at the first voxel, and only a strictly greater value moves the pick. Ties keep
        // the earliest voxel in z, y, x scan order, and a uniform region yields (0,0,0).
        coords3D hotCell = new coords3D(0,0,0);
        double value = image[0][0][0];
        for (int z = 0; z < image.length; ++z)
            for (int y = 0; y < image[0].length; ++y)
                for (int x = 0; x < image[0][0].length; ++x) {
                    if (image[z][y][x] > value) {
                        value = image[z][y][x];
                        hotCell = new coords3D(x,y,z);
                    }
                }
        return hotCell;
    }
	
	@Override
	public coords3D	getVOIOrigin() {
		// Uses the superclass's no-argument bounding box and truncates its minimum corner to whole
		// voxels.
		Bounds bounds = getBoundingBox();
		return new coords3D(
				(int)bounds.getMinX(), 
				(int)bounds.getMinY(), 
				(int)bounds.getMinZ());
	}
	
	public boolean[][][]	getVOIMask() {
		// Null when the last grow failed.
		return voi!=null ? MatrixOps.mask(voi) : null;
	}

	@Override
	public void fatten() {
		super.fatten();
		// Regrows so voi, the peak and the MIP cache follow the cube as the superclass changed it.
		growRegion();
	}
	
    @Override
    public Menu getMenu(final ImageCanvasFX aCanvas) {
        Menu theMenu = super.getMenu(aCanvas);
        theMenu.getItems().add(new SeparatorMenuItem());
        
        // The slider works in percent while percentOfMax is a fraction, so 0.4 starts it at 40 and
        // the listener divides by 100.
        Slider slider = new Slider(0.0, 100.0, percentOfMax*100);
        slider.setShowTickLabels(true);
        slider.setShowTickMarks(true);
        slider.setMajorTickUnit(25); 
        slider.setBlockIncrement(10);
        slider.setShowTickLabels(true);
        slider.setShowTickMarks(true);
        
        final Label label = new Label();
        String units = getPrimaryDS().imageUnitsProperty().getValue();
        // For example, a max of 500 at 40% reads "200.0 (40%) of 500.0" followed by the series
        // units.
        final String fmtString4Label = "%.1f (%d%%) of %.1f %s";
        // The label starts from the statistics maximum for the current time point; the mask's
        // peak is left as the last grow set it. The slider listener shows the region peak after
        // each regrow.
        float statMax = getStatistics().get(getPrimaryDS().getTimePoint()).Max.floatValue();
        label.setText(
                String.format(
                        fmtString4Label, 
                        statMax * percentOfMax,
                        (int)slider.getValue(), 
                        statMax,
                        units));
        // Fires on every value change, so dragging regrows the region at each step. The new
        // fraction must be stored before growRegion, and the label reads cur_hot_voxel only after
        // the grow has refreshed it.
        slider.valueProperty().addListener((ov, old_val, new_val) -> {
                percentOfMax = new_val.floatValue() / 100.0f;
                growRegion();
                label.textProperty().setValue(
                        String.format(
                                fmtString4Label, 
                                cur_hot_voxel * percentOfMax, 
                                new_val.intValue(),
                                cur_hot_voxel,
                                units));
                // The canvas and its ROIs are redrawn so the new mask shows at once.
                aCanvas.update();
                aCanvas.refreshROIs();
            });
        Menu thresholdMenu = new Menu("Threshold");
        VBox layout = new VBox(10);
        label.setTextFill(Color.BLACK);
        label.setLabelFor(slider);
        layout.getChildren().addAll(label, slider); 
        CustomMenuItem thresholdMenuItem = new CustomMenuItem();
        thresholdMenuItem.setContent(layout);
        // Keeps the menu open when the slider is clicked, so it can be dragged.
        thresholdMenuItem.setHideOnClick(false);
        thresholdMenu.getItems().add(thresholdMenuItem);
        theMenu.getItems().add(thresholdMenu);
        return theMenu;
    }
    
    @Override
    public void saveToFile(BufferedWriter bw) throws IOException {
        // Locale.ROOT fixes '.' as the decimal separator. Center coordinates are truncated to
        // ints, and percentOfMax is written as a fraction, such as 0.40, with two decimals.
        String output =
                String.format(Locale.ROOT,
                        "%s,%s,%.3f,%.3f,%.3f,%d,%d,%d,%.2f,%s,%.2f\n",
                        "ThreshCubeROI",
                        getRoiName(),
                        color.getRed(),
                        color.getGreen(),
                        color.getBlue(),
                        (int)center.getX(),
                        (int)center.getY(),
                        (int)center.getZ(),
                        getWidth(),
                        getTissueClass().getDescription(),
                        percentOfMax);
        bw.write(output);
    }
    
    /**
     * ThreshCubeROIs can be saved in either fixed or variable geometry 
     * format.
     * @param bw BufferedWriter
     * @param preferredGeometry ROI_TYPE
     */
    @Override
    public void saveToFile(BufferedWriter bw, ROIObject.ROI_TYPE preferredGeometry) throws IOException {
        // The fixed form stores the current thresholded mask as a ContourROI anchored at the cube
        // origin with ROI number 0, copying name, colour and tissue class across. Any other type
        // writes the one-line record that keeps width and threshold.
        if (preferredGeometry.equals(ROIObject.ROI_TYPE.FIXED_GEOMETRY)) {
            ContourROI c = new ContourROI(
                    getPrimaryDS(),
                    getSecondaryDS(),
                    getTissueClassFamily(),
                    getOrigin(),
                    0,
                    getSamplingMask());
            c.setRoiName(getRoiName());
            c.setColor(getColor());
            c.setTissueClass(getTissueClass());
            c.saveToFile(bw);
        } else {
            saveToFile(bw);
        }
    }
}
