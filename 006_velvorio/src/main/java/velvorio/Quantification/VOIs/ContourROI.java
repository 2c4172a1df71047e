/*
 * Represents a free-form volume of interest as a boolean mask indexed [z][y][x], placed in the
 * primary series by an origin voxel. Containment, bounding box, center and slice tests convert
 * series coordinates to mask indices by subtracting the origin. drawROI paints the mask as an
 * overlay, coloured where set and transparent elsewhere, for axial, sagittal, coronal or MIP
 * views; the MIP view uses projections built once and cached. fatten grows the mask and shifts the
 * origin, clearing the cached center and projections so they are rebuilt. saveToFile writes a
 * header line and then the mask as 0/1 rows.
 */
package velvorio.Quantification.VOIs;

import Dicom.DicomSeries;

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
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;

public class ContourROI extends ROIObject {

    /**
     * Mask indexed [z][y][x]; index [0][0][0] sits at the origin voxel.
     */
    private boolean[][][] voi = null;        
    /**
     * Projections of the mask placed in series space, built on the first MIP draw and reused until
     * fatten clears them.
     */
    private boolean[][][] voiMIPs = null;
    
    public ContourROI(DicomSeries _primary, DicomSeries _secondary, TissueClassFamily _tcf, Point3D _origin, int roi_number, boolean[][][] mask) {
        super(_primary,_secondary, _tcf, roi_number);
        origin = _origin;
        // The caller's array is stored, not copied, so later changes to it change this ROI.
        voi = mask;
        roiType = ROI_TYPE.VARIABLE_GEOMETRY;
    }
   

    
    @Override
    public Bounds getBoundingBox() {
        return getBoundingBox(primaryDS);
    }

    /**
     * Width, height and depth are the mask's x, y and z sizes in voxels, and the box starts at the
     * origin; the series argument does not affect the result.
     */
    private Bounds getBoundingBox(DicomSeries ds) {
        double sFactor =  1.0;
        double depth = voi.length*sFactor;
        double height = voi[0].length*sFactor;
        double width = voi[0][0].length*sFactor;
        return new BoundingBox(getOrigin().getX(),
                                    getOrigin().getY(),
                                    getOrigin().getZ(), 
                                    width, height, depth);
    }

    @Override
    public boolean contains(Point3D point) {
        // adjust coordinate
        Point3D _origin = getOrigin();
        // The int cast truncates toward zero, so an offset of -0.5 becomes index 0 and counts as
        // inside, while offsets of -1 or less fall outside.
        int x = (int) (point.getX() - _origin.getX());
        int y = (int) (point.getY() - _origin.getY());
        int z = (int) (point.getZ() - _origin.getZ());
        boolean isContained = false;
        if ((z>=0) && (z<voi.length)){
            if ((y>=0) && (y<voi[0].length)) {
                if ((x>=0) && (x<voi[0][0].length))
                    isContained = voi[z][y][x];
            }
        } 
        return isContained;
    }
    private boolean containsAxlSlice(int slice, DicomSeries ds){
        DicomSeries _ds = (ds != null) ? ds : getPrimaryDS();
        Bounds bBox = getBoundingBox(_ds);
        // Half-open range: with origin z 10 and mask depth 4, slices 10 to 13 qualify and 14 does
        // not.
        return (slice >= bBox.getMinZ()) && (slice < bBox.getMaxZ());
    }
    private boolean containsSagSlice(int slice, DicomSeries ds){
        DicomSeries _ds = (ds != null) ? ds : getPrimaryDS();
        Bounds bBox = getBoundingBox(_ds);
        return (slice >= bBox.getMinX()) && (slice < bBox.getMaxX());
    }
    private boolean containsCorSlice(int slice, DicomSeries ds){
        DicomSeries _ds = (ds != null) ? ds : getPrimaryDS();
        Bounds bBox = getBoundingBox(_ds);
        return (slice >= bBox.getMinY()) && (slice < bBox.getMaxY());
    }    
    

    @Override
    public void moveTo(Point3D point, MouseEvent me) {
        
    }
    
    /**
     * Places the mask in a volume the size of the primary series at its origin offset, then
     * projects it. Parts of the mask outside the series are left out.
     */
    private boolean[][][] calcVOIMIPs(int projections){
        boolean[][][] src = MatrixOps.createBooleans(primaryDS.Slices(),
                                                    primaryDS.Rows(),
                                                    primaryDS.Columns());
        int Z1 = (int) getOrigin().getZ();
        int Y = (int) getOrigin().getY();
        int X = (int) getOrigin().getX();
        // copy the mask to a new matrix to create an overlay
        for(int z=0;z<voi.length;z++){
            // Mask slices or rows that fall outside the series are skipped.
            if (z+Z1 < 0 || z+Z1 >= src.length) continue;
            for(int y=0;y<voi[0].length; y++){
                if (y+Y < 0 || y+Y >= src[0].length) continue;
                // Clips each mask row to the series width. With X = -2, a mask 5 wide and a series
                // 10 wide: x0 = 2 and len = min(5, 12) - 2 = 3, so mask columns 2..4 land in
                // series columns 0..2.
                int x0 = Math.max(0, -X);
                int len = Math.min(voi[0][0].length, src[0][0].length - X) - x0;
                if (len > 0) System.arraycopy(voi[z][y], x0, src[z+Z1][y+Y], X + x0, len);
            }
        }
        return MIP.createMIP(src, projections);
    }
    
    @Override
    protected void drawROI(GraphicsContext gc, DicomSeries ds, ImageLayout.LAYOUT_MODE lm, Point3D point, double zoom, int numProjections, int curProjection, double xOffset, double yOffset) {
       int color2use = this.getColorAsInt(); // get the ROIs Color
       switch (lm) {
            case TCS:
                break;
            case MIP:
                
                // Computed once; later draws reuse it even if numProjections differs, until fatten
                // resets the cache.
                voiMIPs = (voiMIPs == null) ? calcVOIMIPs(numProjections) : voiMIPs;   
                if (voiMIPs !=  null){
                    boolean[][] voiSlice = voiMIPs[curProjection];
                    WritableImage overlay = new WritableImage(voiSlice[0].length, voiSlice.length);
                    PixelWriter pw = overlay.getPixelWriter();
                    for (int z=0; z<voiSlice.length; z++)
                        for (int x=0; x<voiSlice[0].length;x++)
                            pw.setArgb(x, z, (voiSlice[z][x]) ? color2use : 0x00000000);
                
                    // The projection spans the whole series, so it is placed at the offsets only;
                    // its rows are slices, stretched by the series' z-to-x voxel aspect.
                    double x = 0;
                    double z = 0;

                    double width = voiSlice[0].length*zoom;
                    // adjust the height for the ZXAspect
                    double height = voiSlice.length*zoom * ds.ZXAspect().floatValue();
                    gc.drawImage(overlay, x + xOffset, z + yOffset, width, height);
                    
                    }
                

                break;
            case Axial: {
                // The mask plane is this slice minus the origin z; it is drawn at the origin's
                // in-plane position scaled by zoom, with no aspect correction.
                int z = (int) point.getZ();
                 // draw the mask
                 if (containsAxlSlice(z, ds)){
                     boolean[][] voiSlice = MatrixOps.getAxialPlane(voi, z-(int) getOrigin().getZ());
                     WritableImage overlay = new WritableImage(voiSlice[0].length, voiSlice.length);
                     PixelWriter pw = overlay.getPixelWriter();
                    for (int y=0; y<voiSlice.length; y++)
                        for (int x=0; x<voiSlice[0].length;x++)
                            pw.setArgb(x, y, (voiSlice[y][x]) ? color2use : 0x00000000);

                    double x = getOrigin().getX()*zoom;
                    double y = getOrigin().getY()*zoom;
                    double width = voiSlice[0].length*zoom;
                    double height = voiSlice.length*zoom;
                    gc.drawImage(overlay, x + xOffset, y + yOffset, width, height);
                 }    
                break;
            }
            case Sagital: {
                int x = (int) point.getX();
                // is the voi in this sagital slice
                if (containsSagSlice(x, ds)){
                    // Sagittal planes have y as columns and z as rows, so y maps to the canvas's
                    // horizontal axis and z is stretched by the z-to-y aspect.
                    boolean[][] voiSlice = MatrixOps.getSagitalPlane(voi, (int) (x-getOrigin().getX()));
                    WritableImage overlay = new WritableImage(voiSlice[0].length, voiSlice.length);
                    PixelWriter pw = overlay.getPixelWriter();                    
                    for (int z=0; z<voiSlice.length; z++)
                        for (int y=0; y<voiSlice[0].length;y++)                            
                            pw.setArgb(y, z, (voiSlice[z][y]) ? color2use : 0x00000000);
                
                    double y = getOrigin().getY()*zoom;
                    double z = getOrigin().getZ()*zoom * ds.ZYAspect().floatValue();

                    double width = voiSlice[0].length*zoom;
                    double height = voiSlice.length*zoom * ds.ZYAspect().floatValue();
                    gc.drawImage(overlay, y + xOffset, z + yOffset, width, height);
                }    
                break;
            }  
            // Every layout mode not handled above takes this branch: columns are x and rows are z,
            // with z stretched by the z-to-x aspect.
            default: {
                // this is coronal
                int y = (int) point.getY();
                // is the voi in this coronal slice
                if (containsCorSlice(y, ds)){
                    boolean[][] voiSlice = MatrixOps.getCoronalPlane(voi, (int) (y-getOrigin().getY()));
                    // the voiSlice is indexed by z and x
                    WritableImage overlay = new WritableImage(voiSlice[0].length, voiSlice.length);
                    PixelWriter pw = overlay.getPixelWriter();                    
                    for (int z=0; z<voiSlice.length; z++)
                        for (int x=0; x<voiSlice[0].length;x++)
                            pw.setArgb(x, z, (voiSlice[z][x]) ? color2use : 0x00000000);
                
                    double x = getOrigin().getX()*zoom;
                    double z = getOrigin().getZ()*zoom * ds.ZXAspect().floatValue();

                    double width = voiSlice[0].length*zoom;
                    double height = voiSlice.length*zoom * ds.ZXAspect().floatValue();
                    gc.drawImage(overlay, x + xOffset, z + yOffset, width, height);
                }   
                break;
            }              
        }       
    }

    @Override
    public boolean[][][] getSamplingMask() {        
        // Returns the stored array itself, so changes made by the caller alter this ROI.
        return voi;
    }

    @Override
    public Point3D getCenter() {
        // Cached: with origin (10, 20, 5) and a mask 8 wide, 6 high and 4 deep, the center is (14,
        // 23, 7); fatten clears the cache.
        if (center == null){
            Bounds bounds = getBoundingBox();
            center =  new Point3D(getOrigin().getX()+bounds.getWidth()/2.0, 
                    getOrigin().getY()+bounds.getHeight()/2.0, 
                    getOrigin().getZ()+bounds.getDepth()/2.0);
        }
        return center;
    }    
    
    @Override
    public coords3D getVOIOrigin() {
        Bounds bounds = getBoundingBox();
        // The box minimums equal the origin, truncated to whole voxels.
        return new coords3D((int) bounds.getMinX(), (int) bounds.getMinY(), (int) bounds.getMinZ());
    }

    @Override
    public Point3D getOrigin() {
        return origin;
    }

    @Override
    public void fatten() {
        // grow the mask by one voxel along each axis direction
        
        // create a new mask
        boolean [][][] orig = voi;
        // Each dimension grows by two, one voxel per side, so a 3x3x3 mask becomes 5x5x5 and
        // original voxel (z, y, x) moves to (z+1, y+1, x+1).
        boolean [][][] newVOI = new boolean[orig.length+2][orig[0].length+2][orig[0][0].length+2];
        
        for (int z=0; z<orig.length; z++){
            for (int y=0; y<orig[0].length; y++){
                for (int x=0; x<orig[0][0].length; x++){
                    if (orig[z][y][x]){
                        // Sets the voxel and its six face neighbours, a one-step dilation that
                        // leaves edge and corner neighbours unset.
                        newVOI[z+1][y+1][x+1] = true;
                        newVOI[z][y+1][x+1] = true;
                        newVOI[z+2][y+1][x+1] = true;
                        newVOI[z+1][y][x+1] = true;
                        newVOI[z+1][y+2][x+1] = true;
                        newVOI[z+1][y+1][x] = true;
                        newVOI[z+1][y+1][x+1+1] = true;                        
                    }
                }
            }
        }
        // Moving the origin back one voxel on each axis keeps the original voxels at the same
        // series positions.
        origin = origin.subtract(1, 1, 1);    
        center = null; // recalculate at next access
        voiMIPs = null;
        voi = newVOI;        
    }    

    @Override
    public Point3D getTriangulationCoordinate() {
        return getCenter();
    }

    @Override
    public void saveToFile(BufferedWriter bw) throws IOException {
        Bounds extents = this.getBoundingBox();
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is. The
        // header lists the colour components with three decimals, the sizes in z, y, x order, the
        // origin in z, y, x order, and the tissue class description.
        String output = String.format(Locale.ROOT, "%s,%s,%.3f,%.3f,%.3f,%d,%d,%d,%d,%d,%d,%s\n", 
                "ContourROI",
                this.getRoiName(),
                color.getRed(), color.getGreen(), color.getBlue(),
                (int) extents.getDepth(), (int) extents.getHeight(), (int) extents.getWidth(), 
                (int) origin.getZ(), (int) origin.getY(), (int) origin.getX(), 
                getTissueClass().getDescription());
        bw.write(output);    
        bw.write("%% Mask Data\n");
        boolean[][][] mask = getSamplingMask();
        int lastIndex = mask[0][0].length-1;
        // One text line per (z, y) row with the x values comma-separated, so depth times height
        // lines follow; a mask one voxel wide writes one value per line.
        for (boolean[][] mask1 : mask) {
            for (int y = 0; y < mask[0].length; y++) {
                for (int x = 0; x < mask[0][0].length; x++) {
                    if (x < lastIndex) {
                        bw.write(String.format("%d,", mask1[y][x] ? 1 : 0));
                    } else {
                        bw.write(String.format("%d\n", mask1[y][x] ? 1 : 0));
                    }
                }
            }
        }

    }

    @Override
    public void saveToFile(BufferedWriter bw, ROI_TYPE preferredGeometry) throws IOException {
        // always save in Variable Geometry 
        saveToFile(bw);
    }
    
}
