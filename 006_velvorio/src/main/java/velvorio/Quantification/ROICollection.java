package velvorio.Quantification;

import java.util.ArrayList;

public class ROICollection extends ArrayList<ROIObject>{
    
    /**
     * 
     * @return true if the collection contains any variable geometry ROIs 
     */
    public boolean containsVariableGeometry () {
        // An empty collection returns false. After the first match, || skips further type checks.
        boolean status = false;
        if (this.size() > 0) {
            for (ROIObject roi : this) {
                status = status || roi.getRoiType().equals(ROIObject.ROI_TYPE.VARIABLE_GEOMETRY);
            }
        }
        return status;
    }
    
    /**
     * 
     * @return true if the collection contains a "background" class description
     */
    public boolean containsBackground () {
        boolean status = false;
        if (this.size() > 0) {
            for (ROIObject roi : this) {
                // The match ignores case. Each ROI's roiClass and its description must be
                // non-null.
                status = status || roi.roiClass.getDescription().equalsIgnoreCase("BACKGROUND");
            }
        }
        return status;
    }
}
