/*
 * Models a cube-shaped region of interest. Its edge length is in the same physical units as the
 * series voxel sizes, and its center is in voxel coordinates. The edge is converted to voxels on
 * each axis to build a bounding box. That box drives the containment test, the on-screen
 * rectangles, the sampling mask and the VOI origin. Dragging moves the center, or resizes the cube
 * when Control is held; after the cube changes, the cached origin is cleared so getOrigin rebuilds
 * it from the new box. saveToFile writes one comma-separated line holding the color, the truncated
 * center, the width and the tissue class.
 */
package velvorio.Quantification.VOIs;

import Dicom.DicomSeries;

import velvorio.Quantification.ROIObject;
import velvorio.Quantification.TissueClassification.TissueClassFamily;

import brivaNex.ImageLayout;
import brivaNex.MIP;
import brivaNex.geom.coords3D;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Locale;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class CubeROI extends ROIObject
{
    /**
     * Edge length in physical units. hWidth is kept equal to width / 2 by the constructor, moveTo
     * and fatten.
     */
    private             double          width = 1.0;
    private             double          hWidth  = 0.5;           // Half-width
    
    public CubeROI(DicomSeries _primary,
                   DicomSeries _secondary,
                   TissueClassFamily _tcf,
                   Point3D _center,
                   int roi_number,
                   double _width)
    {
        super(_primary, _secondary, _tcf, roi_number);
        center = _center;
        width = _width;
        hWidth = width / 2.0;
        roiType     = ROIObject.ROI_TYPE.FIXED_GEOMETRY;
    }
    
    public double getWidth() {
        return width;
    }
    
    /**
     * The half-width is converted to voxels separately for each axis, so anisotropic voxels give
     * unequal voxel extents. Example: width 10, voxel sizes 2, 2 and 5, and center (50,50,20) give
     * half-extents of 2.5, 2.5 and 1 voxels, a minimum of (47.5,47.5,19) and a size of 5 x 5 x 2.
     */
    private Bounds getBoundingBox(Point3D _center, DicomSeries ds){
        double xRadVoxels = hWidth / ds.VoxelX().floatValue();
        double yRadVoxels = hWidth / ds.VoxelY().floatValue();
        double zRadVoxels = hWidth / ds.VoxelZ().floatValue();
        return new BoundingBox(_center.getX()-xRadVoxels, _center.getY()-yRadVoxels, _center.getZ()-zRadVoxels, 2 * xRadVoxels, 2 * yRadVoxels, 2 * zRadVoxels);
    }
    
    @Override
    public Bounds getBoundingBox(){
        return getBoundingBox(getCenter(), primaryDS);
    }
    
    @Override
    public boolean contains(Point3D point)
    {
        // A cube fills its box, so containment is just the JavaFX Bounds test, which counts points
        // lying on the faces as inside.
        return getBoundingBox(getCenter(), getPrimaryDS()).contains(point);
    }
    
    @Override
    protected void drawROI(GraphicsContext gc,
                           DicomSeries ds,
                           ImageLayout.LAYOUT_MODE lm,
                           Point3D point, 
                           double zoom, 
                           int numProjections, 
                           int curProjection, 
                           double hOffset, 
                           double vOffset) 
    {
        // The box is built in the voxel grid of the series being drawn, not necessarily the
        // primary series.
        Bounds box = getBoundingBox(getCenter(), ds);
        // Stroke color and line width are saved here and restored at the end, so the caller's
        // GraphicsContext is left as it was. The stroke is read as a Color.
        Color old_color = (Color) gc.getStroke();
        gc.setStroke(color);
        double old_linewidth = gc.getLineWidth();
        // Line width scales with zoom, so the outline keeps the same thickness relative to the
        // voxels at any magnification.
        gc.setLineWidth(zoom);
        switch (lm){
            // Nothing is drawn in the TCS layout.
            case TCS:
                break;
            case MIP:
                // Calculate MIP view rectangle size based on width
                Point2D ctr = new Point2D(getCenter().getX(), getCenter().getY());
                // The center is rotated by the negated projection angle to follow the rotating
                // projection; at projection 0 the center is not rotated.
                double theta = MIP.calcTheta(numProjections);
                if (curProjection > 0){
                     theta *= -curProjection;
                     ctr = MIP.rotatePoint(ctr, ds.Columns(), ds.Rows(), theta);
                }
                double xOfsMin = hWidth / ds.VoxelX().floatValue(); 
                // A rotated square projects to a width between its side and its diagonal. The
                // half-width is blended between xOfsMin and sqrt(2) times it by |sin 2θ|: it
                // equals the side at multiples of 90 degrees and the diagonal at 45 degrees.
                // Example: xOfsMin 5 at 45 degrees gives about 7.07.
                double xOfsMax = Math.sqrt(2) * xOfsMin;
                double scalar = Math.abs(Math.sin(theta * 2));
                double xOfs = xOfsMin + (xOfsMax - xOfsMin) * scalar;
                double x = (ctr.getX() - xOfs + 0.5) * zoom;
                // Vertical positions and heights are multiplied by ZXAspect so that slices are
                // stretched to screen proportions.
                double y = (getCenter().getZ() - (hWidth / ds.VoxelZ().floatValue()) + 0.5) * zoom * ds.ZXAspect().floatValue();
                double w = 2*xOfs*zoom;
                double h = (width/ds.VoxelZ().floatValue()) * zoom * ds.ZXAspect().floatValue();
                gc.strokeRect(x+hOffset, y+vOffset, w, h);
                break;
            case Axial:
                // The square is drawn only while the displayed Z slice lies inside the box's Z
                // range, with both ends included.
                if ((point.getZ() >= box.getMinZ()) &&
                   (point.getZ() <= box.getMaxZ())){                       
                x = (box.getMinX() + 0.5)   * zoom; 
                y = (box.getMinY() + 0.5)   * zoom * ds.YXAspect().floatValue();
                // The corner is shifted by half a voxel and one voxel is taken off each side.
                // Example: a minimum of 47.5 and a width of 5 give an outline from 48 to 52 in
                // voxel units, before zoom.
                w = (box.getWidth() - 1)    * zoom; 
                h = (box.getHeight() - 1)   * zoom * ds.YXAspect().floatValue();
                gc.strokeRect(x+hOffset, y+vOffset, w, h);
                }
                break;
            case Sagital:
                // The same rule along X: the square shows only while the displayed column is
                // inside the box.
                if ((point.getX() >= box.getMinX()) &&
                   (point.getX() <= box.getMaxX())){
                x = (box.getMinY() + 0.5)   * zoom; 
                y = (box.getMinZ() + 0.5)   * zoom * ds.ZYAspect().floatValue();
                w = (box.getHeight() - 1)   * zoom; 
                h = (box.getDepth() - 1)    * zoom * ds.ZYAspect().floatValue();
                gc.strokeRect(x+hOffset, y+vOffset, w, h);
                }
                break;
            default:
                // The remaining layout modes test the Y position and draw the X-Z face.
                if ((point.getY()   >= box.getMinY()) &&
                   (point.getY() <= box.getMaxY())){
                x = (box.getMinX() + 0.5)   * zoom; 
                y = (box.getMinZ() + 0.5)   * zoom * ds.ZXAspect().floatValue();
                w = (box.getWidth() - 1)    * zoom; 
                h = (box.getDepth() - 1)    * zoom * ds.ZXAspect().floatValue();
                gc.strokeRect(x+hOffset, y+vOffset, w, h);
                }
                break;
        }
        gc.setLineWidth(old_linewidth);
        gc.setStroke(old_color);
    }

    /**
     * The value is truncated before taking the remainder, so 5.9 counts as odd and 6.2 as even. A
     * negative value never matches, because Java's % keeps the sign.
     */
    private boolean isOdd (double value){
        return ((int) value % 2) == 1;
    }
    
    @Override
    public void moveTo(Point3D point, MouseEvent me) {
        // The new edge is the largest physical distance along any single axis from the center to
        // the pointer. It is accepted only when its integer part is odd and it is at least twice
        // the smallest voxel size; it is then rounded to a whole unit. Example: with unit voxels,
        // an offset of (7,2,0) gives width 7, while a distance of 6.3 is rejected and the size
        // stays the same.
        if (me.isControlDown()){
            // Resize
            double xDistance = Math.abs((getCenter().getX() - point.getX()) * getVoxelX());
            double yDistance = Math.abs((getCenter().getY() - point.getY()) * getVoxelY());
            double zDistance = Math.abs((getCenter().getZ() - point.getZ()) * getVoxelZ());
            double _width = Math.max(Math.max(xDistance, yDistance), zDistance);
            if ((isOdd(_width)) && 
                (_width >= 2*Math.min(getVoxelZ(), Math.min(getVoxelY(), getVoxelX())))){
                width = (int) Math.rint(_width);
                hWidth = width / 2.0;
                origin = null;
            }
        }
        else {
            // Moving keeps the size; only the center and the cached origin change.
            center = point;
            origin = null;
        }
    }
    
    protected boolean[][][] getSamplingMask(Bounds bounds, Point3D aCenter, DicomSeries ds){
        // Box dimensions are truncated to whole voxels (4.8 becomes 4), keeping at least one voxel
        // per axis. Every entry is true because a cube fills its bounding box.
        boolean[][][] mask = new boolean[Math.max(1, (int) bounds.getDepth())][Math.max(1, (int) bounds.getHeight())][Math.max(1, (int) bounds.getWidth())];
        for (int y = 0; y < mask[0].length; y++)
            for (int x = 0; x < mask[0][0].length; x++) {
                for (boolean[][] mask1 : mask) {
                    mask1[y][x] = true;
                }
            }
        return mask;
    }
    
    @Override
    public boolean[][][] getSamplingMask(){
        return getSamplingMask(getBoundingBox(), getCenter(), getPrimaryDS());
    }
      
    @Override
    public Point3D getCenter(){
        return center;
    }
    
    @Override
    public coords3D getVOIOrigin(){
        // The cast truncates toward zero, so a box minimum of 47.5 becomes voxel 47 and -0.5
        // becomes 0.
        Bounds bounds = getBoundingBox();
        return new coords3D((int) bounds.getMinX(), (int) bounds.getMinY(), (int) bounds.getMinZ());
    }
    
    @Override
    public Point3D getOrigin(){
        // Computed lazily. moveTo and fatten set origin to null so that the next call picks up the
        // new box.
        if (origin == null)
            origin = getVOIOrigin().toPoint3D();
        return origin;
    }
    
    @Override
    public void fatten() {
        // Grows the edge by one unit, which is half a unit on each side.
        width++;
        hWidth = width / 2.0;
        origin = null;
    }
    
    @Override
    public Point3D getTriangulationCoordinate(){
        return getCenter();
    }
    
    @Override
    public void saveToFile(BufferedWriter bw) throws IOException{
        // Locale.ROOT keeps a period as the decimal mark, so commas stay field separators. Color
        // channels are 0 to 1 fractions with three decimals, center coordinates are truncated to
        // integers, and width has two decimals.
        String output = String.format(Locale.ROOT, "%s,%s,%.3f,%.3f,%.3f,%d,%d,%d,%.2f,%s\n", "CubeROI", getRoiName(),
                                      color.getRed(),
                                      color.getGreen(),
                                      color.getBlue(),
                                      (int) center.getX(),
                                      (int) center.getY(),
                                      (int) center.getZ(),
                                      width,
                                      getTissueClass().getDescription());
            bw.write(output);
        }
    
    @Override
    public void saveToFile(BufferedWriter bw, ROI_TYPE preferredGeometry) throws IOException {
        // The preferred geometry is ignored; the cube is written in its own format.
        saveToFile(bw);
    }
       
}
