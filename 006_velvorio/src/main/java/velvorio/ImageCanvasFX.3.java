package velvorio;

import Dicom.DicomSeries;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROISamplePanelController;
import velvorio.Quantification.ROIStatistics;
import velvorio.Quantification.TissueClassification.TissueClass;
import velvorio.Quantification.VOIs.CubeROI;
import velvorio.Quantification.VOIs.SeedPointROI;
import velvorio.Quantification.VOIs.SphereROI;
import velvorio.Quantification.VOIs.threshCubeROI;
import velvorio.Quantification.VOIs.threshSphereROI;

import brivaNex.DisplaySource;
import brivaNex.ImageLayout;
import brivaNex.LiverAppInterface;
import brivaNex.LiverDetector;
import brivaNex.geom.coords3D;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import lordeVia.Message;

public class ImageCanvasFX extends Canvas 
        implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes{
    private final static Logger LOGGER = Logger.getLogger(ImageCanvasFX.class.getName());

    private DicomSeries secondaryDS = null;
    private DicomSeries primaryDS = null;

    private Slider axialScroller, sagitalScroller, coronalScroller;

    private ROICollection ROIs = new ROICollection();

    public StringProperty defFastROIType = new SimpleStringProperty();
    public StringProperty defFastROITissueClass = new SimpleStringProperty();
    public DoubleProperty defFastROISize = new SimpleDoubleProperty();
    public DoubleProperty defFastROIThreshold = new SimpleDoubleProperty();
    public ObjectProperty defFastROIColor = new SimpleObjectProperty();
    public BooleanProperty defFastROIEnabled = new SimpleBooleanProperty();

    private Point2D mousePressedPoint = null;
    
    
    private MenuItem getCTWLMenuItem(String name, double floor, double ceiling){
        MenuItem aMenuItem = new MenuItem(name);
        // The tooltip shows the window bounds rounded to whole numbers, e.g. floor -160 and
        // ceiling 240 give "-160Hu < 240Hu". The blank label exists only to carry this tooltip.
        String tip = String.format("%.0fHu < %.0fHu", floor, ceiling);
        Label aLabel = new Label(" ");
        aLabel.setTooltip(new Tooltip(tip));
        aMenuItem.setGraphic(aLabel);
        
        aMenuItem.setOnAction( (event) -> _lambda$getCTWLMenuItem$46(floor, ceiling, event));
        
        return aMenuItem;
    }
    
    /**
     * Every ROI is resampled because its statistics depend on the unit transform. The LUT true
     * range is then reset to the series' new range before redrawing. Nothing happens when no
     * primary series is loaded.
     */
    private void setImageUnits(String unitsSelector){
        if (primaryDS!=null){
            primaryDS.setUnitsForTransform(unitsSelector);
            if ((ROIs != null) && (ROIs.size() > 0)) {
                ROIs.stream().forEach((roi) -> {
                    sampleROI(roi);
                    if (roiSampleViewer != null) {
                        roiSampleViewer.modifyROI(roi);
                    }
                });
            }
            getPrimaryLUT().getTrueCeiling().set(primaryDS.getTrueRangeMax().floatValue());
            getPrimaryLUT().getTrueFloor().set(primaryDS.getTrueRangeMin().floatValue());
            LOGGER.log(Level.INFO, String.format("%s setImageUnit(%s)", 
                    this.getClass().getName(), primaryDS.imageUnitsProperty().get()));
            this.update();
        }
    }
    
    private ContextMenu popup = null;
    
    /**
     * primaryDS is dereferenced for its units and modality, so this must only be called with a
     * primary series loaded.
     */
    private ContextMenu getPopupMenu(ContextMenu base,Point3D _target){
        base = (null==base)?new ContextMenu():base;
        Point3D target = _target;
        if (defFastROIEnabled.getValue()){
            MenuItem FastROIMenuItem = new MenuItem("Fast-ROI");
            FastROIMenuItem.setOnAction((event) -> _lambda$getPopupMenu$48(target, event));
            // Inserted at index 0, so Fast-ROI is the first entry even when an ROI menu is the
            // base.
            base.getItems().add(0, FastROIMenuItem);
        }
        
        Menu ROIMenuItem = new Menu("New ROI");
        MenuItem SphereMenuItem = new MenuItem("Sphere");
        SphereMenuItem.setOnAction((event) -> _lambda$getPopupMenu$49(target, event));
        MenuItem CubeMenuItem = new MenuItem("Cube");
        CubeMenuItem.setOnAction((event) -> _lambda$getPopupMenu$50(target, event));
        
        MenuItem ThresholdSphereMenuItem= new MenuItem("Threshold Sphere");
        ThresholdSphereMenuItem.setOnAction((event) -> _lambda$getPopupMenu$51(target, event));
        MenuItem ThresholdCubeMenuItem = new MenuItem("Threshold Cube");
        ThresholdCubeMenuItem.setOnAction((event) -> _lambda$getPopupMenu$52(target, event));
        
        MenuItem SeedPointMenuItem = new MenuItem("SeedPoint");
        SeedPointMenuItem.setOnAction((event) -> _lambda$getPopupMenu$53(target, event));

        ROIMenuItem.getItems().addAll(SphereMenuItem,CubeMenuItem,
                ThresholdSphereMenuItem,ThresholdCubeMenuItem,
                SeedPointMenuItem);

        Menu ImageUnitsMenuItem = new Menu("Image Units");
        List<String>imgUnits = primaryDS.validUnits();
        imgUnits.stream().map((imgUnit) -> new MenuItem(imgUnit)).forEachOrdered((aUnitsMenuItem) -> {
            ImageUnitsMenuItem.getItems().add(aUnitsMenuItem);
            aUnitsMenuItem.setOnAction( (event) -> _lambda$getPopupMenu$55(aUnitsMenuItem, event));
        });
        // The Settings entry is added only for PT series; other modalities get just the unit list.
        if (primaryDS.Modality().equalsIgnoreCase("PT")){
            ImageUnitsMenuItem.getItems().add(new SeparatorMenuItem());
            MenuItem PTUnitsSettings = new MenuItem("Settings");
            ImageUnitsMenuItem.getItems().add(PTUnitsSettings);
            PTUnitsSettings.setOnAction((event) -> _lambda$getPopupMenu$57(event));
        }
        
    
        base.getItems().addAll(ROIMenuItem,ImageUnitsMenuItem,getWLMenu());
        return base;
    }


    public void mousePressed(MouseEvent evt) {
        // A second press with no release in between clears the anchor instead of starting a new
        // selection. The next press then starts fresh.
        if (mousePressedPoint == null) { // becareful you may still have a previous mouse event pressed
            activeROI = setActiveROI(null);
            activeOffsets = null;
            mousePressedPoint = new Point2D(evt.getX(), evt.getY());
            if (!layoutMode().equals(LAYOUT_MODE.MIP)) {
                Point3D target = screenToImage(evt);
                // Every ROI containing the point is selected in turn, so the last match in
                // collection order ends up active. activeOffsets comes from that one.
                ROIs.stream().filter((roi) -> (roi.contains(target))).map((roi) -> {
                    activeROI = setActiveROI(roi);
                    return roi;
                }).forEachOrdered((roi) -> {
                    activeOffsets = roi.getCenter().subtract(target);
                });
                // The popup opens only on a right-press without Control, and never in MIP layout.
                // When an ROI was hit, its own menu is the base and the generic items are appended
                // to it.
                if (evt.isSecondaryButtonDown() && !evt.isControlDown()) {
                    popup = getPopupMenu((null!=activeROI)?roiPopupMenu():null,target);
                    popup.show(getScene().getWindow(), evt.getScreenX(), evt.getScreenY());
                }
            }
        } else {
            mousePressedPoint = null;
        }
    }

    public void triangulateToROI(ROIObject _roi) {
        if (null != _roi) {
            triangulateTo(_roi.getTriangulationCoordinate());
            activeROI = setActiveROI(_roi);
        }
    }

    public void triangulateTo(Point3D target) {
        // The axial scroller runs opposite to slice index: with 100 slices, z = 0 maps to 99 and z
        // = 99 maps to 0. The same mapping is used in mouse_dragged.
        axialScroller.setValue((primaryDS.Slices() - target.getZ()) - 1);
        sagitalScroller.setValue(target.getX());
        coronalScroller.setValue(target.getY());
    }
    
    /**
     * The percent threshold is scaled to a fraction (40 becomes 0.4), and the size is truncated to
     * an int (7.8 becomes 7). An unrecognised type string matches no case, so nothing is added.
     */
    public void dropFastROI(Point3D target){
        if (primaryDS != null){
            ROIObject aROI = null;
            String reqROI = defFastROIType.get().toUpperCase();
            String tClassDescription = defFastROITissueClass.get();
            int roiRadius = defFastROISize.intValue();
            double roiThreshold = defFastROIThreshold.doubleValue()/100.;
            Color  roiColor = (Color) defFastROIColor.get();
            
            
            switch (reqROI){
                
                case "SPHERE-SOLID":
                    // ROI numbers are the collection size plus one, so a number can repeat after
                    // an ROI has been removed.
                    aROI = createSphereROI(target, ROIs.size() + 1,roiRadius,tClassDescription,roiColor);
                break;
                
                case "CUBE-SOLID":
                    aROI = createCubeROI(target, ROIs.size() + 1,roiRadius,tClassDescription,roiColor);
                break;
                
                case "SPHERE-THRESHOLD":
                    aROI = createThresholdSphereROI(target, ROIs.size() + 1,roiRadius,roiThreshold,tClassDescription,roiColor);
                break;
                
                case "CUBE-THRESHOLD":
                    aROI = createThresholdCubeROI(target, ROIs.size() + 1,roiRadius,roiThreshold,tClassDescription,roiColor);
                break;
                
                case "SEED-THRESHOLD":
                    aROI = createSeedPointROI(target, ROIs.size() + 1,roiRadius,roiThreshold,tClassDescription,roiColor);
                break;
            
            }
            if (aROI!=null) addROI(aROI);
        }
    }

    public void dropSphere(Point3D target) {
        if (primaryDS != null) {
            ROIObject aROI = createSphereROI(target, ROIs.size() + 1,getDefVOIRadius());
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }

    public void dropCube(Point3D target) {
        if (primaryDS != null) {
            // Cubes get four times the default radius and threshold cubes twice; the threshold .5
            // is a fraction of the maximum.
            ROIObject aROI = createCubeROI(target, ROIs.size() + 1, getDefVOIRadius()*4.);
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }

    public void dropThresholdSphere(Point3D target) {
        if (primaryDS != null) {
            ROIObject aROI = createThresholdSphereROI(target, ROIs.size() + 1,getDefVOIRadius(),.5);
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }

    public void dropThresholdCube(Point3D target) {
        if (primaryDS != null) {
            ROIObject aROI = createThresholdCubeROI(target, ROIs.size() + 1,2.*getDefVOIRadius(),.5);
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }
    
    public void dropSeedPoint(Point3D target) {
        if (primaryDS != null) {
            ROIObject aROI = createSeedPointROI(target, ROIs.size() + 1,getDefVOIRadius(),.5);
            if (aROI != null) {
                addROI(aROI);
            }
        }
    }
    
    /**
     * Only one ROI may be the reference, so adding a reference clears the flag on all others
     * first. The ROI is sampled before the viewer registers it. The view is then centred on it.
     */
    private void addROI(ROIObject aROI){
        if (aROI.isReference()){
            ROIs.stream().forEach((roi) -> { roi.setReference(false); });
        } 
        ROIs.add(aROI);
        sampleROI(aROI);
        if (roiSampleViewer != null) {
            roiSampleViewer.registerROI(aROI);
        }
        triangulateTo(aROI.getCenter());
        this.update();
    }
    
    /**
     * Other ROIs are refreshed after fattening, then the canvas is redrawn.
     */
    private void growROI(ROIObject aROI){
        aROI.fatten();
        this.refreshROIs();
        this.update();
    }


    private ROIObject createCubeROI(Point3D target, int roi_num, double radius) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            // A null target falls back to the current triangulation point.
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new CubeROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius);
        }
        return aROI;
    }
    
    /**
     * These overloads return null when no primary series is loaded, and then apply tissue class
     * and colour only to a created ROI.
     */
    private ROIObject createCubeROI(Point3D target, int roi_num, double radius,String tissueClass, Color roiColor){
        ROIObject aROI = createCubeROI(target, roi_num,radius);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    private ROIObject createSphereROI(Point3D target, int roi_num, double radius) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new SphereROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius);
        }
        return aROI;
    }
    
    private ROIObject createSphereROI(Point3D target, int roi_num, double radius,String tissueClass, Color roiColor){
        ROIObject aROI = createSphereROI(target, roi_num,radius);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    private ROIObject createThresholdSphereROI(Point3D target, int roi_num, double radius, double percentOfMax) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new threshSphereROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius, percentOfMax);
        }
        return aROI;
    }
    
    private ROIObject createThresholdSphereROI(Point3D target, int roi_num, double radius, 
            double percentOfMax,String tissueClass, Color roiColor){
        ROIObject aROI = createThresholdSphereROI(target, roi_num,radius,percentOfMax);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    private ROIObject createThresholdCubeROI(Point3D target, int roi_num, double radius, double percentOfMax) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new threshCubeROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius, percentOfMax);
        }
        return aROI;
    }
    
    private ROIObject createThresholdCubeROI(Point3D target, int roi_num, double radius, 
            double percentOfMax, String tissueClass, Color roiColor){
        ROIObject aROI = createThresholdCubeROI(target, roi_num,radius,percentOfMax);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }
    
    private ROIObject createSeedPointROI(Point3D target, int roi_num, double radius, double threshold) {
        ROIObject aROI = null;
        if (primaryDS != null) {
            Point3D point = (target != null) ? target : getTriangulationPoint();
            aROI = new SeedPointROI(this.primaryDS, this.secondaryDS, 
                    this.getTissueClassFamily(), point, roi_num, radius, threshold);
        }
        return aROI;
    }
    
    private ROIObject createSeedPointROI(Point3D target, int roi_num, double radius, double threshold, 
            String tissueClass, Color roiColor){
        ROIObject aROI = createSeedPointROI(target, roi_num, radius, threshold);
        if (null!=aROI){
            aROI.setTissueClass(tissueClass);
            aROI.setColor(roiColor);
        }
        return aROI;
    }

    private ROIObject percistROI = null;
    private ROIStatistics percistReference = null;
    
    /**
     * A previous PERCIST reference is removed first, so repeated calls replace it rather than
     * stacking ROIs. Returns false when no primary series is loaded or the units are not LBM.
     */
    public boolean autoReferenceROI(){
        if (primaryDS!=null){
            if (null!=percistROI){
                if (roiSampleViewer != null) {
                    roiSampleViewer.removeROI(percistROI);
                }
                percistReference = null;
                ROIs.remove(percistROI);
                percistROI = null;       
            }
            if (primaryDS.imageUnitsProperty().getValue().equalsIgnoreCase("LBM")){
                float [][][] data = primaryDS.getCurrentTransformedVolume();
                float radius = 15.0f;

                // The liver centroid is found on the contralateral-reduced volume using fixed
                // detection settings, and a 15-voxel-radius sphere is dropped there.
                float liverData [][][] = LiverDetector.removeContraLateralData(data);
                float floor = 0.9f;
                float SDLimit = 0.5f;
                LiverAppInterface.DETECTMETHOD detectMethod = LiverAppInterface.DETECTMETHOD.SLICE;
                coords3D liverCentroid = LiverDetector.detectLiver(liverData, floor, SDLimit, detectMethod);

                Point3D target = new Point3D(liverCentroid.getX(),liverCentroid.getY(),liverCentroid.getZ());
                percistROI = createSphereROI(target, ROIs.size() + 1, radius);
                percistROI.setRoiName("PERCIST-REF");
                percistROI.setReference(true);
                String tissueDesc = null;
                // a "Reference" tissue class is preferred; "Liver" is the fallback
                for(Map.Entry<Integer, TissueClass> entry: getTissueClassFamily().entrySet()){
                    if (entry.getValue().getDescription().equalsIgnoreCase("Reference")){
                        tissueDesc = entry.getValue().getDescription();
                    } else if ((tissueDesc==null)&&(entry.getValue().getDescription().equalsIgnoreCase("Liver"))){
                        tissueDesc = entry.getValue().getDescription();
                    }
                }
                if (null!=tissueDesc) percistROI.setTissueClass(tissueDesc);
                addROI(percistROI);
                ObservableList<ROIStatistics> sampleList = percistROI.getStatistics();
                // Statistics are indexed by time point, so the reference holds the values for the
                // time point current at creation.
                percistReference = sampleList.get(primaryDS.getTimePoint());
                
            } else {
                Message.Error("Image Units Error", "SUV-LBM Required", "Auto-Detection of liver requires an image with units of SUV-LBM.");
            }
            return percistROI!=null;
        } else return false;
    }
    
    public ROIStatistics getPERCISTStatistics(){
        return percistReference;
    }

    private ROISamplePanelController roiSampleViewer = null;

    /**
     * Does nothing without a primary series. The viewer is built lazily, refreshing existing ROIs
     * before registering them; an existing viewer is only shown again.
     */
    public void openROISampleViewer() throws IOException {
        if (null == roiSampleViewer) {
            if (primaryDS==null) return;
            roiSampleViewer = new ROISamplePanelController(this,primaryDS,secondaryDS);
            if ((ROIs != null) && (ROIs.size() > 0)) {
                refreshROIs();
                ROIs.stream().forEach((roi) -> {
                    roiSampleViewer.registerROI(roi);
                });
            }

        }
        roiSampleViewer.show();
    }
    
    /**
     * The viewer is reopened only if it was visible. Otherwise it stays null and is rebuilt on the
     * next openROISampleViewer.
     */
    public void rebuildROISampleViewer() throws IOException {
        if (null != roiSampleViewer) {
            boolean wasVisible = roiSampleViewer.isShowing();
            roiSampleViewer.close();
            roiSampleViewer = null;
            if (wasVisible){
                openROISampleViewer();
            }
        }
    }

    private void sampleROI(ROIObject roi) {
        roi.sampleROI(getTextureAnalysisParams(),getTextureAnalysisParamsSecondary());
    }

    private void mouseReleased(MouseEvent evt) {
        // While the popup is showing, the press state and active ROI are kept. This lets the menu
        // actions still act on the ROI that was right-clicked.
        if ((popup == null) || ((popup != null) && (!popup.isShowing()))) {
            popup = null;
            mousePressedPoint = null;
            // With smart refresh, the dragged ROI is sampled once here rather than on each drag
            // step.
            if ((activeROI != null) && _smartRefresh) {
                sampleROI(activeROI);
            }
            setActiveROI(null);
            activeOffsets = null;
        }
        update();
    }

    ROIObject activeROI = null;
    Point3D activeOffsets = null;
    private boolean _smartRefresh = true;

    /**
     * Deselects the previous ROI, selects the new one and redraws. It sets the field itself and
     * also returns the value for callers that assign it.
     */
    private ROIObject setActiveROI(ROIObject aROI) {
        if (null != activeROI) {
            activeROI.setSelected(false);
        }
        activeROI = aROI;
        if (null != activeROI) {
            activeROI.setSelected(true);
        }
        update();
        return activeROI;
    }

    private void mouse_dragged(MouseEvent evt) {
        Point3D point = screenToImage(evt);
        MouseButton button = evt.getButton();
        if (point != null) {
            if (button.equals(MouseButton.PRIMARY)) {
                // With Control held, a primary drag moves only the active ROI and leaves the
                // crosshair scrollers where they are.
                if (!evt.isControlDown()){ 
                    axialScroller.setValue((primaryDS.Slices() - point.getZ()) - 1);
                    sagitalScroller.setValue(point.getX());
                    coronalScroller.setValue(point.getY());
                }
                if (null != activeROI) {
                    activeROI.moveTo(point, evt);
                    update();
                    // Without smart refresh, the ROI is resampled on every drag step; with it,
                    // resampling waits for mouseReleased.
                    if (!_smartRefresh) {
                        sampleROI(activeROI);
                    }
                }
            } else if ((mousePressedPoint != null) && (button.equals(MouseButton.SECONDARY)) && (activeROI == null)) {
                // In the combined TCS layout the pane under the cursor picks the scroller, by x in
                // image columns (x divided by zoom). With 128 columns, 128 rows and zoom 2, x =
                // 300 gives 150, which lands in the sagittal band (128 to 256).
                LAYOUT_MODE lm = layoutMode();
                if (lm.equals(LAYOUT_MODE.TCS)){
                    double xOffset = evt.getX()/getZoom();
                    if (xOffset< primaryDS.Columns()){
                        lm = LAYOUT_MODE.Coronal;
                    } else if (xOffset< (primaryDS.Columns()+primaryDS.Rows())){
                        lm = LAYOUT_MODE.Sagital;
                    } else {
                        lm = LAYOUT_MODE.Axial;
                    }
                }
                // The offset is in screen pixels, not divided by zoom, and is positive when
                // dragging upward. It is added to the slice under the cursor, so the step depends
                // on where the cursor sits as well as on the drag.
                double offset = mousePressedPoint.getY() - evt.getY();

                switch (lm) {
                    case Axial:
                        axialScroller.setValue(((primaryDS.Slices() - point.getZ()) - 1) + offset);
                        break;
                    case Sagital:
                        sagitalScroller.setValue(point.getX() + offset);
                        break;
                    case Coronal:
                        coronalScroller.setValue(point.getY() + offset);
                        break;
                }
                // Resetting the anchor on every event makes each offset incremental rather than
                // cumulative from the original press.
                mousePressedPoint = new Point2D(evt.getX(),evt.getY());
            }
        }
    }
}
