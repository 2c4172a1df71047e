package velvorio;

import Dicom.DicomSeries;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROISamplePanelController;

import brivaNex.DisplaySource;
import brivaNex.ImageLayout;
import brivaNex.LUT.LUTManagerFX;
import brivaNex.LUT.LUTObject;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.canvas.Canvas;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class ImageCanvasFX extends Canvas implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {

    // Src References
    private DicomSeries primaryDS = null;

    private ROICollection ROIs = new ROICollection();
    private ROISamplePanelController roiSampleViewer = null;

    // LUTs
    private final SimpleObjectProperty<LUTObject> primaryLUT = new SimpleObjectProperty<LUTObject>(LUTManagerFX.getDefaultLut().deepCopy()) {
        // Fires only when the property is set to a different LUT reference. Replacing the primary
        // LUT repaints the whole image.
        @Override
        protected void invalidated() {
            invalidate();
        }
    };
    private final SimpleObjectProperty<LUTObject> secondaryLUT = new SimpleObjectProperty<LUTObject>(LUTManagerFX.getDefaultLut().deepCopy()) {
        // Replacing the secondary LUT redraws only the anatomy layer, so this calls
        // invalidateAnatomy() and not invalidate().
        @Override
        protected void invalidated() {
            invalidateAnatomy();
        }
    };

    /**
     * Applies the de-identify flag to the loaded series, then refreshes the sample viewer header
     * from the first ROI. Each step is skipped when its target is absent, and the size check keeps
     * get(0) from failing on an empty collection.
     */
    private void deIdentifyChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        if (primaryDS != null) {
            primaryDS.DeIdentify(newVal);
        }
        if (roiSampleViewer != null && ROIs.size() > 0) {
            roiSampleViewer.refreshHeader(ROIs.get(0));
        }
        invalidate();
    }


    private void secondaryReflectedChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        // The held LUT is changed in place, which does not fire the property's invalidated(), so
        // the redraw is requested explicitly.
        secondaryLUT.getValue().setReflected(newVal);
        invalidateAnatomy();
    }

    private void primaryReflectedChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        primaryLUT.getValue().setReflected(newVal);
        invalidate();
    }

    private void secondaryTransparentChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        secondaryLUT.getValue().setTransparentBkgrnd(newVal);
        invalidateAnatomy();
    }

    private void primaryTransparentChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        primaryLUT.getValue().setTransparentBkgrnd(newVal);
        invalidate();
    }

    private void secondaryInvertedChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        secondaryLUT.getValue().setInverted(newVal);
        invalidateAnatomy();
    }

    private void primaryInvertedChanged(ObservableValue<? extends Boolean> b, Boolean oldVal, Boolean newVal) {
        primaryLUT.getValue().setInverted(newVal);
        invalidate();
    }

    private void handleMouseReleased(MouseEvent evt) {
        mouseReleased(evt);
    }

    private void handleMousePressed(MouseEvent evt) {
        mousePressed(evt);
    }

    private void handleScroll(ScrollEvent evt) {
        mouseWheelEvent(evt);
    }

    private void handleMouseDragged(MouseEvent evt) {
        mouse_dragged(evt);
    }

    /**
     * Repaints on any change, ignoring the old and new values.
     */
    private class ChangeListenerImpl implements ChangeListener<Object> {

        @Override
        public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
            invalidate();
        }
    }

}
