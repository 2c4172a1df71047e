/*
 * Checks DicomSeries against synthetic PET files that Synth writes into a temporary directory.
 * setUp builds one static series and one dynamic series, and most tests share them. Each test
 * checks one of these against values worked out by hand from the raw pixel ramps: volume layout,
 * decay factors, SUV transforms, position lookups, the SUV editor dialog, or the processing tasks
 * (sum, image math, filter, LSF, Patlak). Tasks run synchronously on the test thread through run.
 * Tests that change unit settings load their own series from staticFiles, so the shared static
 * series keeps its settings.
 */
package Dicom;

import static org.junit.jupiter.api.Assertions.*;

import Dicom.Dialogs.SUVInfoEditor.Time24HoursValidator;

import brivaNex.FilterInterface;
import brivaNex.ImageMathOps;
import brivaNex.quant.InputFunctionFactory;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomSeriesTest {

    @TempDir
    static Path dir;
    /**
     * Kept so that tests can build fresh, uninitialised series from the same three slices.
     */
    static final List<Path> staticFiles = new ArrayList<>();
    /**
     * Both are built once. Tests that run tasks on dyn store their result images in it.
     */
    static DicomSeries stat, dyn;
    /**
     * Matches the dose string "370000000" that Synth.pet writes. The SUV transforms below divide
     * by it.
     */
    static final double DOSE = 370e6;

    /**
     * A static PET series of 3 slices (z 0, 3, 6; raw 1000, 1100, 1200 + column; slope 0.5;
     * decay corrected to START) and a dynamic one of 3 slices x 3 one-minute frames from 10:00
     * (raw 100 + 10 * frame + column), whose SOP UIDs put two frames of one slice first.
     */
    @BeforeAll
    static void setUp() throws Exception {
        // Platform.startup throws IllegalStateException when the toolkit is already running, so
        // setUp works whether or not an earlier class started it.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
        for (int s = 0; s < 3; s++) {
            // Each slice gets uid and instance s + 1, z = 3s and acquisition 10:00:00 in a
            // 3-slice, 1-frame series, with START decay correction, slope 0.5 and raw 1000 + 100s.
            staticFiles.add(Synth.pet(dir, "1.2.826.0.1.3680043.9.7001.4", s + 1, s + 1, 3.0 * s, "100000", 3, 1, "START", 0.5, 1000 + 100 * s));
        }
        stat = load(staticFiles);
        // The volume is built here once, before any test reads it.
        run(stat.getInitializationTask(false));

        List<Path> dynamicFiles = new ArrayList<>();
        for (int f = 0; f < 3; f++) {
            for (int s = 0; s < 3; s++) {
                // The uid is 10 * (s + 1) + f, so slice 1 frame 2 gets uid 22. Instance numbers 3f
                // + s + 1 count slices within each frame, and acquisition times are 100000, 100100
                // and 100200.
                dynamicFiles.add(Synth.pet(dir, "1.2.826.0.1.3680043.9.7001.5", 10 * (s + 1) + f, 3 * f + s + 1, 3.0 * s,
                        String.format("10%02d00", f), 3, 3, "NONE", 1.0, 100 + 10 * f));
            }
        }
        dyn = load(dynamicFiles);
        run(dyn.getInitializationTask(false));
    }

    /**
     * Adds the images in list order and runs no initialization task. Tests that need the volume
     * run it themselves.
     */
    private static DicomSeries load(List<Path> files) throws Exception {
        DicomSeries ds = new DicomSeries();
        for (Path p : files) {
            ds.Add(new DicomImage(p.toString()));
        }
        return ds;
    }

    /**
     * Task.run executes on the calling thread. get then returns the result or rethrows the task's
     * failure wrapped in an ExecutionException, which fails the test.
     */
    private static Object run(Task<Object> task) throws Exception {
        task.run();
        return task.get();
    }

    @Test
    void initializationBuildsTheDecayCorrectedVolume() {
        // Indexed [frame][slice][row][column]: one frame, three slices, 4 x 4 pixels.
        float[][][][] v = stat.NormalizedImageData();
        assertEquals(1, v.length);
        assertEquals(3, v[0].length);
        assertEquals(4, v[0][0].length);
        // The 2 comes from pixel spacing "2\2". VoxelZ is 3 from the z positions 0, 3 and 6, not
        // the 3.27 slice thickness written in the files.
        assertEquals(2f, stat.VoxelX());
        assertEquals(3f, stat.VoxelZ());
        // injection 09:30, scan 10:00, half-life 6586 s
        double factor = Math.exp(Math.log(2) / 6586 * 1800);
        // The factor is about 1.2086. So index [0][0][2][3] expects (1200 + 3) * 0.5 * 1.2086,
        // about 727.
        assertEquals(factor, stat.getImageDecayFactors(null)[0], 1e-5);
        // slices run from the highest z
        assertEquals((1200 + 3) * 0.5 * factor, v[0][0][2][3], 1e-2);
    }

    @Test
    void dynamicSeriesIsSplitIntoFramesWithItsSliceSpacing() {
        assertEquals(3, dyn.NumberOfTimeSlices());
        assertEquals(3, dyn.Slices());
        assertEquals(3f, dyn.VoxelZ());
        // The first frame is 1800 s, the 30 minutes from the 09:30 injection to 10:00, and the
        // frames follow 60 s apart.
        assertArrayEquals(new int[]{1800, 1860, 1920}, dyn.FrameTimesInSecondsFromStart());
        // Frame 2 has raw 120, and column 1 adds 1.
        assertEquals(121f, dyn.NormalizedImageData()[2][0][0][1]);
    }

    @Test
    void suvUnitsComeFromWeightHeightSexAndDose() throws Exception {
        // A fresh series, so changing units leaves the shared stat untouched.
        DicomSeries ds = load(staticFiles);
        assertTrue(ds.validUnits().containsAll(List.of("BW", "LBM")));
        assertEquals("BW", ds.setUnitsForTransform("BW"));
        // Weight in grams over dose: 70000 / 370e6, about 1.892e-4.
        assertEquals(70 * 1000 / DOSE, ds.getImageUnitsTransform(), 1e-9);
        ds.setUnitsForTransform("LBM");
        // For a 70 kg, 175 cm male this is 77 - 128 * 0.16 = 56.52 kg.
        double lbm = 1.1 * 70 - 128 * Math.pow(70 / 175.0, 2);
        assertEquals(lbm * 1000 / DOSE, ds.getImageUnitsTransform(), 1e-9);
    }

    @Test
    void positionsMapToTheLastSliceRowAndColumn() {
        // Slices run from the highest z, so z 0 is slice index 2.
        assertEquals(2, stat.SliceByPosition(0.0));
        // With origin -4 and 2 mm spacing, (1.5 + 4) / 2 = 2.75, which is nearest column 3. Rows
        // work the same way.
        assertEquals(3, stat.ColumnByPosition(1.5));
        assertEquals(3, stat.RowByPosition(1.5));
    }

    @Test
    void minInCurrentUnitsStartsFromTheMinimum() {
        float min = stat.getMinValue();
        float max = stat.getMaxValue();
        // A fraction of 0.25 maps linearly into the [min, max] range.
        assertEquals(min + 0.25f * (max - min), stat.getMinInCurrentUnits(0.25f), 1e-2);
    }

    @Test
    @SuppressWarnings("unchecked")
    void suvEditorAppliesItsValues() throws Exception {
        // Accepts only two-digit HH:MM:SS with hours 00 to 23. A single-digit hour and 24 are
        // rejected.
        Time24HoursValidator time = new Time24HoursValidator();
        assertTrue(time.validate("23:05:59"));
        assertFalse(time.validate("7:05:00"));
        assertFalse(time.validate("24:00:00"));

        DicomSeries ds = load(staticFiles);
        // BW is chosen so that the transform afterwards shows the weight edited in the dialog.
        ds.setUnitsForTransform("BW");
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            // runs inside the dialog's event loop
            Platform.runLater(() -> {
                // Finds the open window whose scene root is a DialogPane, sets weight 80 and a new
                // date, then presses Apply.
                DialogPane pane = (DialogPane) Window.getWindows().stream().filter(w -> w.getScene() != null).map(w -> w.getScene().getRoot())
                        .filter(DialogPane.class::isInstance).findFirst().orElseThrow();
                ((Spinner<Double>) pane.lookup("#fxWeightSpinner")).getValueFactory().setValue(80.0);
                ((DatePicker) pane.lookup("#fxAcqDatePicker")).setValue(LocalDate.of(2024, 1, 3));
                ((Button) pane.lookupButton(ButtonType.APPLY)).fire();
            });
            // This returns only after the dialog closes, so done completes after the edited values
            // are applied.
            ds.AdjustUnitSettings();
            done.complete(null);
        });
        // The timeout turns a dialog that never closes into a failure instead of a hang.
        done.get(30, TimeUnit.SECONDS);
        // 80 kg gives 80000 / 370e6.
        assertEquals(80 * 1000 / DOSE, ds.getImageUnitsTransform(), 1e-9);
        assertEquals(LocalDate.of(2024, 1, 3), ds.AcquisitionDate());
    }

    @Test
    void summedTaskAddsTheFramesUp() throws Exception {
        run(dyn.getSummedImageTask(false));
        // Frames with raw 100, 110 and 120 sum to 330, and column 2 adds 2 in each of the three
        // frames.
        assertEquals(300 + 30 + 3 * 2, dyn.SummedImage()[2][1][0][2], 1e-3);
    }

    @Test
    void imageMathInvertsAgainstTheMaximum() throws Exception {
        run(dyn.getImageMathTask(ImageMathOps.IMAGE_MATH_OPS.INVERT));
        // The series maximum is 123 (raw 120 + column 3). Frame 0, column 1 holds 101, so
        // inverting gives 22.
        assertEquals(123 - 101, dyn.ImageMathImage()[0][1][2][1], 1e-3);
    }

    @Test
    void averageFilterKeepsALinearRamp() throws Exception {
        run(dyn.getFilteredImageTask("Average", 3, FilterInterface.FILTER_SHAPE.CUBIC));
        // Values are linear in column, so a symmetric 3-wide window around an interior voxel
        // averages back to its own value, 110 + 1.
        assertEquals(111f, dyn.FilteredImage()[1][1][1][1], 1e-3);
    }

    @Test
    void lsfSlopeIsTheRateOfChange() throws Exception {
        run(dyn.getLSFTask(false));
        // Each voxel rises 10 per 60 s frame, so the slope is 10/60 per second. The fit is exact,
        // so the correlation is 1.
        assertEquals(10.0 / 60.0, dyn.SlopeImage()[2][1][2][3], 1e-4);
        assertEquals(1.0, dyn.CorrelationImage()[2][1][2][3], 1e-4);
    }

    @Test
    void patlakSlopeWithAConstantInput() throws Exception {
        // Cp = 10, so x is the mid-frame time in minutes and y = (100 + 10 t + c) / 10
        run(dyn.getPatlakTask(t -> 10.0, InputFunctionFactory.getInputFunction("PT"), false));
        // Each frame steps x by 1 minute and y by 10 / 10, giving slope 1.
        assertEquals(1.0, dyn.SlopeImage()[2][0][1][1], 1e-3);
    }
}
