/*
 * Checks that Fast-ROI drops on a synthetic five-slice PET series give the expected statistics for
 * each ROI type, and that saving and reloading an ROI file reproduces those statistics. The FX
 * platform, the series and one ImageCanvasFX over it are built once in setUp and shared by both
 * tests. Each test calls dropAll, which erases earlier ROIs before dropping, so neither test
 * depends on the other having run. Canvas work runs on the FX thread through Viewer.fx, and
 * private canvas methods are reached by reflection.
 */
package velvorio;

import static org.junit.jupiter.api.Assertions.*;

import Dicom.DicomImage;
import Dicom.DicomSeries;
import Dicom.Synth;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Point3D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Slider;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROIStatistics;

class ROIJobsTest {

    @TempDir
    static Path dir;
    static DicomSeries ds;
    static ImageCanvasFX canvas;

    /** A static PET series of 5 slices 3 mm apart, 2 mm pixels; raw 100, 200, 1000, 200, 100 + column. */
    @BeforeAll
    static void setUp() throws Exception {
        // Platform.startup throws IllegalStateException when the FX runtime is already running,
        // for example after another test class started it; the empty catch lets this class run in
        // either case.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException started) {
        }
        // Without this, the FX runtime would exit when its last window closes, such as the dialog
        // dismissed in the save test, and later FX calls would fail.
        Platform.setImplicitExit(false);
        ds = new DicomSeries();
        int[] raw = {100, 200, 1000, 200, 100};
        for (int s = 0; s < raw.length; s++) {
            // Slice s sits at 3.0 * s mm and takes raw[s] as its base value, so slice 2 is the hot
            // slice at 1000.
            ds.Add(new DicomImage(Synth.pet(dir, "1.2.826.0.1.3680043.9.7001.6", s + 1, s + 1, 3.0 * s, "100000", 5, 1, "NONE", 1.0, raw[s]).toString()));
        }
        // The task runs on this thread, and get() rethrows any failure before the canvas is built
        // on the series.
        Task<Object> init = ds.getInitializationTask(false);
        init.run();
        init.get();
        canvas = Viewer.fx(() -> {
            ImageCanvasFX c = new ImageCanvasFX();
            // Detached sliders and two nulls let the canvas be set up without the main window.
            c.registerUI(new Slider(), new Slider(), new Slider(), new Slider(), new Slider(), new Slider(), new Slider(), null, null);
            c.setupData(ds);
            return c;
        });
    }

    /** Drops one ROI of each type through the Fast-ROI path; the seed point sits on slice 1. */
    static List<ROIObject> dropAll() throws Exception {
        return Viewer.fx(() -> {
            canvas.eraseROIs();
            canvas.defFastROITissueClass.set("Lesion");
            canvas.defFastROIColor.set(Color.BLUE);
            // Each row is type, size, threshold in percent, and the slice of the seed point at (1,
            // 1). Only the seed-threshold drop starts on slice 1 (raw 200); the others start on
            // slice 2 (raw 1000).
            Object[][] drops = {{"SEED-THRESHOLD", 3, 60, 1}, {"SPHERE-THRESHOLD", 3, 50, 2},
                {"CUBE-THRESHOLD", 6, 50, 2}, {"CUBE-SOLID", 6, 0, 2}, {"SPHERE-SOLID", 3, 0, 2}};
            for (Object[] d : drops) {
                canvas.defFastROIType.set((String) d[0]);
                canvas.defFastROISize.set((Integer) d[1]);
                canvas.defFastROIThreshold.set((Integer) d[2]);
                canvas.dropFastROI(new Point3D(1, 1, (Integer) d[3]));
            }
            // Copying the list keeps the result unchanged by the eraseROIs of a later call.
            return new ArrayList<>(canvas.getROIs());
        });
    }

    static String stats(ROIObject roi) {
        // Only the first entry is read because the series has a single frame.
        ROIStatistics st = roi.getStatistics().get(0);
        return String.format("%s n=%d max=%.1f min=%.1f mean=%.2f", roi.getClass().getSimpleName(),
                (int) st.getCount(), st.getMax(), st.getMin(), st.getMean());
    }

    @Test
    void eachRoiTypeGetsTheStatisticsOfItsVoxels() throws Exception {
        // A transform of 1.0 makes the statistics equal the stored voxels, raw + column. For
        // example, the maximum 1002 is slice 2 at column 2.
        assertEquals(1.0f, ds.getImageUnitsTransform());
        List<String> found = dropAll().stream().map(ROIJobsTest::stats).collect(Collectors.toList());
        assertEquals(List.of(
                // seed 201 at 60%: slice 1 within 3 mm (200..202) and the 1001 above it
                "SeedPointROI n=10 max=1001.0 min=200.0 mean=281.00",
                // hottest 1002 at 50%: the 3x3 of slice 2, not the 201s above and below
                "threshSphereROI n=9 max=1002.0 min=1000.0 mean=1001.00",
                "threshCubeROI n=9 max=1002.0 min=1000.0 mean=1001.00",
                "CubeROI n=18 max=1002.0 min=200.0 mean=601.00",
                "SphereROI n=11 max=1002.0 min=201.0 mean=855.55"), found);
    }

    /**
     * Invokes a private one-File method of the shared canvas; the result is returned as Object.
     */
    static Object call(String method, File file) throws Exception {
        Method m = ImageCanvasFX.class.getDeclaredMethod(method, File.class);
        m.setAccessible(true);
        return m.invoke(canvas, file);
    }

    @Test
    void savedRoiFileLoadsBackEveryType() throws Exception {
        List<String> dropped = dropAll().stream().map(ROIJobsTest::stats).sorted().collect(Collectors.toList());
        File file = dir.resolve("all.roi").toFile();
        AtomicBoolean offered = new AtomicBoolean();
        // The dialog search is queued with runLater before saveROIs is called, so it runs only
        // after the FX thread handles events again while the save is in progress. CANCEL declines
        // the conversion, and the outer assertion expects saveROIs to return true.
        assertEquals(true, Viewer.fx(() -> {
            // threshold ROIs are kept as they are: the offer to convert them to contours is declined
            Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r)
                    .filter(p -> "Convert threshold-based ROIs to Contours?".equals(p.getHeaderText()))
                    .findFirst().ifPresent(p -> {
                        offered.set(true);
                        ((Button) p.lookupButton(ButtonType.CANCEL)).fire();
                    }));
            return call("saveROIs", file);
        }));
        assertTrue(offered.get());
        List<String> loaded = Viewer.fx(() -> {
            // Erasing first leaves only the ROIs read from the file in the list that is compared.
            canvas.eraseROIs();
            assertEquals(true, call("loadROIs", file));
            return canvas.getROIs().stream().map(ROIJobsTest::stats).sorted().collect(Collectors.toList());
        });
        // Both lists are sorted, so the order in which the file restores ROIs does not matter.
        assertEquals(dropped, loaded);
    }
}
