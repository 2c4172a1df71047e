/*
 * Models a sphere-shaped region of interest. Its radius is in physical units and its center is in
 * voxel coordinates. Containment uses the Euclidean distance after scaling voxel offsets by voxel
 * size, so the region is round in physical space. The sampling mask tests every voxel of a padded
 * bounding box with that rule. Drawing shows an ellipse for the MIP view and, on slice views, the
 * circle where the slice cuts the sphere. Dragging moves the center or, with Control held, resizes
 * the sphere; both paths clear the cached origin.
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

public class SphereROI extends ROIObject
{
    /**
     * Compared directly against physical distances in contains and moveTo.
     */
    private             double          radius;
        
    public SphereROI(DicomSeries _primary,
                     DicomSeries _secondary,
                     TissueClassFamily _tcf,
                     Point3D _center,
                     int roi_number,
                     double _radius)
    {
        super(_primary, _secondary, _tcf, roi_number);
        center = _center;
        radius = _radius;
        roiType = ROIObject.ROI_TYPE.FIXED_GEOMETRY;
    }
    
    public double getRadius() {
        return radius;
    }
    
    private Bounds getBoundingBox(Point3D _center, DicomSeries ds){
        double xRadVoxels = radius / ds.VoxelX().floatValue();
        double yRadVoxels = radius / ds.VoxelY().floatValue();
        double zRadVoxels = radius / ds.VoxelZ().floatValue();
        // One voxel is added to each size, so the box covers the center minus the radius through
        // the center plus the radius, both voxels included. Example: radius 5, voxel sizes 1, 1
        // and 2.5, and center (30,30,10) give a minimum of (25,25,8) and a size of 11 x 11 x 5.
        return new BoundingBox(_center.getX()-xRadVoxels, _center.getY()-yRadVoxels, _center.getZ()-zRadVoxels, 2 * xRadVoxels + 1, 2 * yRadVoxels + 1, 2 * zRadVoxels + 1);
    }
    
    @Override
    public Bounds getBoundingBox(){
        return getBoundingBox(getCenter(), primaryDS);
    }
    
    @Override
    public boolean contains(Point3D point)
    {
        Point3D _center = getCenter();
        DicomSeries ds = getPrimaryDS();
        // Offsets are turned into physical distances before squaring, so anisotropic voxels do not
        // distort the sphere. Points at exactly the radius count as inside. Example: an offset of
        // (3,4,0) with unit voxels is distance 5, inside a radius-5 sphere.
        double x = (_center.getX() - point.getX()) * ds.VoxelX().floatValue();
        double y = (_center.getY() - point.getY()) * ds.VoxelY().floatValue();
        double z = (_center.getZ() - point.getZ()) * ds.VoxelZ().floatValue();

        double distance = Math.sqrt((x * x) + (y * y) + (z * z));
        return (distance <= radius);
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
        // Stroke color and line width are restored at the end, leaving the caller's
        // GraphicsContext unchanged.
        Color old_color = (Color) gc.getStroke();
        gc.setStroke(color);
        double old_linewidth = gc.getLineWidth();
        gc.setLineWidth(zoom);
        switch (lm){
            case TCS:
                break;
            case MIP:
                // A sphere projects to the same outline at any angle, so only the center is
                // rotated. The ellipse spans the radius in columns horizontally and in slices
                // vertically, stretched by ZYAspect.
                double xRadius = radius / ds.VoxelX().floatValue();
                double zRadius = radius / ds.VoxelZ().floatValue();
                double originV = getCenter().getZ() - zRadius;
                // Calculate X-offset by MIP view angle
                Point2D ctr = new Point2D(getCenter().getX(), getCenter().getY());
                double theta = MIP.calcTheta(numProjections);
                if (curProjection > 0){
                     theta *= -curProjection;
                     ctr = MIP.rotatePoint(ctr, ds.Columns(), ds.Rows(), theta);
                }
                double originH = ctr.getX() - xRadius;
                originH *= zoom;
                originV *= zoom * ds.ZYAspect().floatValue();
                double width = 2.0 * xRadius * zoom;
                double height = 2.0 * zRadius * zoom * ds.ZYAspect().floatValue();
                gc.strokeOval(originH + hOffset, originV + vOffset, width, height);
                break; 
            case Axial:
                // The circle on a slice is the sphere's cross-section. If b is the physical
                // distance from the center to the slice, the circle's radius is sqrt(r² − b²).
                // Example: radius 5 and a slice 3 units from the center give a radius of 4.
                double b = Math.abs(point.getZ() - getCenter().getZ()) * ds.VoxelZ().floatValue();
                double depthRadius = Math.sqrt((radius * radius) - (b * b));
                xRadius = depthRadius / ds.VoxelX().floatValue();
                // Dividing by VoxelY / YXAspect folds the display aspect into the vertical radius.
                double yRadius = depthRadius / (ds.VoxelY() / ds.YXAspect());
                double x = (getCenter().getX() - xRadius + 0.5) * zoom;
                double y = (getCenter().getY() - yRadius + 0.5) * zoom;
                width = 2.0 * xRadius * zoom;
                height = 2.0 * yRadius * zoom;
                gc.strokeOval(x+hOffset, y+vOffset, width, height);
                break;
            case Sagital:
                // The same cross-section rule, with the distance taken along X and the ellipse
                // drawn on the Y-Z axes.
                b = Math.abs(point.getX() - getCenter().getX()) * ds.VoxelX().floatValue();
                depthRadius = Math.sqrt((radius * radius) - (b * b));
                xRadius = depthRadius / ds.VoxelY().floatValue();
                yRadius = depthRadius / (ds.VoxelZ() / ds.ZYAspect());
                x = (getCenter().getY() - xRadius + 0.5) * zoom;
                y = (getCenter().getZ() - (depthRadius / ds.VoxelZ().floatValue()) + 0.5) * zoom * ds.ZYAspect().floatValue();
                width = 2.0 * xRadius * zoom;
                height = 2.0 * yRadius * zoom;
                gc.strokeOval(x+hOffset, y+vOffset, width, height);
                break;
            default:
                // The remaining layout modes take the distance along Y and draw on the X-Z axes.
                b = Math.abs(point.getY() - getCenter().getY()) * ds.VoxelY().floatValue();
                depthRadius = Math.sqrt((radius * radius) - (b * b));
                xRadius = depthRadius / ds.VoxelX().floatValue();
                yRadius = depthRadius / (ds.VoxelZ() / ds.ZXAspect());
                x = (getCenter().getX() - xRadius + 0.5) * zoom;
                y = (getCenter().getZ() - (depthRadius / ds.VoxelZ().floatValue()) + 0.5) * zoom * ds.ZXAspect().floatValue();
                width = 2.0 * xRadius * zoom;
                height = 2.0 * yRadius * zoom;
                gc.strokeOval(x+hOffset, y+vOffset, width, height);
                break;
            }
        gc.setLineWidth(old_linewidth);
        gc.setStroke(old_color);
    }
    
    @Override
    public void moveTo(Point3D point, MouseEvent me) {
        // Resize
        if (me.isControlDown()){
            double xDistance = Math.abs((getCenter().getX() - point.getX()) * getVoxelX());
            double yDistance = Math.abs((getCenter().getY() - point.getY()) * getVoxelY());
            double zDistance = Math.abs((getCenter().getZ() - point.getZ()) * getVoxelZ());
            double _radius = Math.max(Math.max(xDistance, yDistance), zDistance);
            if (_radius >= 2*Math.min(getVoxelZ(), Math.min(getVoxelY(), getVoxelX()))){
                radius = _radius;
            }
            origin = null;
        }
        // Move
        else
            center = point;
            // This runs after either branch, so getOrigin recomputes the origin after every move
            // or resize attempt.
            origin = null;
        }
    
    private boolean[][][] getSamplingMask(Bounds bounds, Point3D aCenter, DicomSeries ds){
         
        int xOrigin = (int) bounds.getMinX();
        int yOrigin = (int) bounds.getMinY();
        int zOrigin = (int) bounds.getMinZ();
        // Mask indices run from the truncated box minimum to the ceiling of its maximum. Example:
        // a minimum of 24.6 and a width of 11.8 give origin 24 and extent ceil(36.4) = 37, which
        // is 13 voxels. Mask entry [z][y][x] therefore matches volume voxel origin + (x,y,z), as
        // placed by getVOIOrigin.
        int xExtent = (int) Math.ceil(bounds.getMinX() + bounds.getWidth());
        int yExtent = (int) Math.ceil(bounds.getMinY() + bounds.getHeight());
        int zExtent = (int) Math.ceil(bounds.getMinZ() + bounds.getDepth());
        int width   = xExtent - xOrigin;
        int height  = yExtent - yOrigin;
        int depth   = zExtent - zOrigin;
        
        boolean[][][] mask = new boolean[depth][height][width];
        for (int y = 0; y < mask[0].length; y++){
            for (int x = 0; x < mask[0][0].length; x++){
                for (int z = 0; z < mask.length; z++){
                    Point3D target = new Point3D(x + xOrigin, y + yOrigin, z + zOrigin);
                    // contains measures against the primary series and its voxel sizes.
                    mask[z][y][x] = contains(target);
                }
            }
        }
        return mask;
    }
    
    @Override
    public boolean[][][] getSamplingMask(){
        return getSamplingMask(getBoundingBox(), getCenter(), getPrimaryDS());
    }
    
    @Override
    public void fatten() {
        // Grows the radius by one physical unit on every side.
        radius++;
    }
    
    @Override
    public Point3D getTriangulationCoordinate(){
        return getCenter();
    }
    
    @Override
    public Point3D getCenter(){
        return center;
    }
    
    @Override
    public coords3D getVOIOrigin(){
        Bounds bounds = getBoundingBox();
        // The cast truncates toward zero, so a box minimum of 24.6 becomes voxel 24.
        return new coords3D((int) bounds.getMinX(), (int) bounds.getMinY(), (int) bounds.getMinZ());
    }
    
    @Override
    public Point3D getOrigin(){
        // Computed lazily from the current bounding box and kept until moveTo clears it.
        if (origin == null)
            origin = getVOIOrigin().toPoint3D();
        return origin;
    }
    
    @Override
    public void saveToFile(BufferedWriter bw) throws IOException{
        // Locale.ROOT keeps a period as the decimal mark so commas stay separators. Center
        // coordinates are truncated to integers, and the radius is written with two decimals.
        String output = String.format(Locale.ROOT, "%s,%s,%.3f,%.3f,%.3f,%d,%d,%d,%.2f,%s\n", "SphereROI", getRoiName(),
                                      color.getRed(),
                                      color.getGreen(),
                                      color.getBlue(),
                                      (int) center.getX(),
                                      (int) center.getY(),
                                      (int) center.getZ(),
                                      radius,
                                      getTissueClass().getDescription());
            bw.write(output);
        }
    
    @Override
    public void saveToFile(BufferedWriter bw, ROI_TYPE preferredGeometry) throws IOException {
        // The preferred geometry is ignored; the sphere is written in its own format.
        saveToFile(bw);
    }
       
}
