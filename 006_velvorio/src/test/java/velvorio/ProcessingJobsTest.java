/*
 * Runs processing jobs of the main window on synthetic DICOM series and checks their results
 * against values worked out from the loaded voxels. open clears the window, loads files and sets
 * the display, model and input combos as File ▸ Open would. handle invokes a handler reflectively
 * and polls until the display combo names its result. onDialog posts a task that acts on the first
 * open dialog, retrying every event cycle, so it is set up before the action that opens that
 * dialog. Voxel arrays are indexed [frame][slice][row][column], and units changes go through the
 * canvas's right-click menu.
 */
package velvorio;

import static org.junit.jupiter.api.Assertions.*;

import Dicom.DicomImage;
import Dicom.DicomSeries;
import Dicom.Synth;
import brivaNex.MatrixOps;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Point3D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROIStatistics;

/** Dynamic, parametric, export, SUV, licence-gated and PERCIST jobs of the main window. */
class ProcessingJobsTest {

    /**
     * Every generated series is written into its own subfolder of this shared folder.
     */
    @TempDir
    static Path dir;

    /** F-18 decay from the injection at 09:30 to the 10:00 scans of the synthetic series. */
    static final double DECAY = Math.exp(Math.log(2) / 6586.2 * 1800);

    @BeforeAll
    static void start() throws Exception {
        Viewer.start();
    }

    /**
     * Up to 600 tries, 50 ms apart, give about 30 s; it does not fail on its own, so the caller's
     * next assertion reports a timeout.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !Viewer.fx(done); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * The unchecked cast assumes imageToDisplay holds strings.
     */
    static String shown() {
        return ((ComboBox<String>) Viewer.node("imageToDisplay")).getValue();
    }

    /** Runs a handler on the native image and waits until the window shows its result. */
    static void handle(String handler, String source) throws Exception {
        Method m = MainDocument.class.getDeclaredMethod(handler, ActionEvent.class);
        Viewer.fx(() -> {
            ((ComboBox<String>) Viewer.node("imageToDisplay")).setValue("NATIVE");
            return m.invoke(Viewer.doc, new ActionEvent());
        });
        // Returns once the combo names the handler's result image, or after await's 30 s.
        await(() -> source.equals(shown()));
    }

    /** Acts on the next dialog that opens (answering it ends its showAndWait). */
    static void onDialog(Consumer<DialogPane> act) {
        // The lookup re-posts itself until a DialogPane exists, with no limit, then acts once on
        // the first one found.
        Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst()
                .ifPresentOrElse(act, () -> onDialog(act)));
    }

    /**
     * The dialog must have a button of that type; otherwise the null lookup ends in a
     * NullPointerException.
     */
    static void press(DialogPane p, ButtonType b) {
        ((Button) p.lookupButton(b)).fire();
    }

    /** File ▸ Clear, then File ▸ Open, with the combos File ▸ Open fills (the input choice set without its chooser). */
    static DicomSeries open(List<Path> files) throws Exception {
        Viewer.fx(() -> {
            Viewer.doc.fileClearAction(new ActionEvent());
            return null;
        });
        DicomSeries ds = Viewer.open(files);
        Viewer.fx(() -> {
            ComboBox<String> show = Viewer.node("imageToDisplay"), model = Viewer.node("modelType"), input = Viewer.node("inputFxType");
            // The series supplies the image names, fitting models and input-function sources;
            // Patlak is chosen as the model.
            show.setItems(ds.getDisplayableData());
            show.setValue("NATIVE");
            model.getItems().setAll(ds.getAvailableModels());
            model.setValue("Patlak");
            // Bound, so later changes to the model combo reach the canvas.
            Viewer.canvas().modelTypeProperty().bind(model.valueProperty());
            var chooser = input.getOnAction();
            // setValue fires onAction, so the handler is detached while "File" is chosen and then
            // put back; this keeps the file chooser from opening.
            input.setOnAction(null);
            input.getItems().setAll(ds.getInputFxHandlers());
            input.setValue("File");
            input.setOnAction(chooser);
            return null;
        });
        return ds;
    }

    /** Right-click ▸ Image Units ▸ item. */
    static void units(String item) throws Exception {
        // getPopupMenu is private and is called with no existing menu at point (1, 1, 1); the
        // Image Units submenu and its item are found by text.
        Method popup = ImageCanvasFX.class.getDeclaredMethod("getPopupMenu", ContextMenu.class, Point3D.class);
        popup.setAccessible(true);
        Viewer.fx(() -> {
            Menu units = (Menu) ((ContextMenu) popup.invoke(Viewer.canvas(), null, new Point3D(1, 1, 1))).getItems().stream()
                    .filter(i -> "Image Units".equals(i.getText())).findFirst().get();
            units.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().get().fire();
            return null;
        });
    }

    /** A 4-frame dynamic PET series (3 slices), Patlak-fitted with a constant input function of 1000 read from a CSV file. */
    static DicomSeries patlak() throws Exception {
        // Three slices and four frames.
        DicomSeries ds = open(Viewer.pet(dir, "1.2.826.0.1.3680043.9.7001.90", 3, 4, 100));
        Method file = ImageCanvasFX.class.getDeclaredMethod("useFileBasedInputFunction", File.class);
        file.setAccessible(true);
        // A "%%" header line and two rows at times 0 and 100, both 1000, give a constant input
        // function.
        File csv = Files.writeString(dir.resolve("cp.csv"), "%% time,activity\n0,1000\n100,1000\n").toFile();
        Viewer.fx(() -> file.invoke(Viewer.canvas(), csv));
        // The fit is started and awaited until the display shows SLOPE.
        handle("CalcParametricImages", "SLOPE");
        // the fit over all frames is seen at the last time point
        Viewer.fx(() -> {
            ((Slider) Viewer.node("fxTimePointSlider")).setValue(3);
            return null;
        });
        return ds;
    }

    /**
     * Without a licence the Filtering and Image Math menus are hidden, and the machine-learning
     * button is hidden and disabled. The callers still invoke the gated handlers directly.
     */
    static void gated() {
        assertFalse(((Menu) Viewer.node("fxFilteringMenu")).isVisible());
        assertFalse(((Menu) Viewer.node("fxImageMathMenu")).isVisible());
        Button ml = Viewer.node("fxMLBtn");
        assertFalse(ml.isVisible());
        assertTrue(ml.isDisable());
    }

    /** A static PET series of 5 slices whose raw values are 100, 200, 1000, 200, 100 + column. */
    static DicomSeries hotSlice(String series) throws Exception {
        List<Path> files = new ArrayList<>();
        // One value per slice with the hot slice in the middle; each slice is its own file in a
        // folder named after the series.
        int[] raw = {100, 200, 1000, 200, 100};
        for (int s = 0; s < raw.length; s++) {
            files.add(Synth.pet(Files.createDirectories(dir.resolve(series)), series, s + 1, s + 1, 3.0 * s, "100000", 5, 1, "NONE", 1.0, raw[s]));
        }
        return open(files);
    }

    @Test
    void summedAndTimeAveragedImages() throws Exception {
        // Three slices and four frames, so a sum covers four values.
        DicomSeries ds = open(Viewer.pet(dir, "1.2.826.0.1.3680043.9.7001.91", 3, 4, 100));
        float[][][][] n = ds.NormalizedImageData();
        // The expected sum adds the four frames at slice 1, row 2, column 3.
        float sum = n[0][1][2][3] + n[1][1][2][3] + n[2][1][2][3] + n[3][1][2][3];
        handle("CalcSummedImages", "SUMMED");
        // The summed result is stored at frame index 3, the last frame.
        assertEquals(sum, ds.SummedImage()[3][1][2][3], 1e-3);
        // The time average is also shown as SUMMED and replaces SummedImage, so the same place
        // must now hold sum / 4.
        handle("CalcTimeAveragedImages", "SUMMED");
        assertEquals(sum / 4, ds.SummedImage()[3][1][2][3], 1e-3);
    }

    @Test
    void patlakWithAFileInputFunction() throws Exception {
        DicomSeries ds = patlak();
        float[][][][] n = ds.NormalizedImageData();
        // frames 1 min long from 30 min after injection: mid-frame times 30.5 .. 33.5 min; Cp = 1000
        double slope = (-1.5 * n[0][1][2][3] - 0.5 * n[1][1][2][3] + 0.5 * n[2][1][2][3] + 1.5 * n[3][1][2][3]) / 5 / 1000;
        // With a constant input function of 1000, each Patlak y value is the voxel divided by
        // 1000, and the mean time is 32 min.
        double mean = (n[0][1][2][3] + n[1][1][2][3] + n[2][1][2][3] + n[3][1][2][3]) / 4 / 1000;
        // With a constant input, the integral of Cp over Cp is the elapsed time, so the x value at
        // the last frame is its mid-frame time, 33.5 min.
        assertEquals(33.5, ds.PatlakXimage()[3][1][2][3], 1e-4);
        // Least squares: the time deviations from 32 are -1.5, -0.5, 0.5 and 1.5, their squares
        // sum to 5, so slope = Σ(deviation × y) / 5.
        assertEquals(slope, ds.SlopeImage()[3][1][2][3], 1e-6);
        // The fitted line passes through the means, so intercept = mean y − slope × 32.
        assertEquals(mean - 32 * slope, ds.InterceptImage()[3][1][2][3], 1e-4);
        // After a fit, the mask slider and the Patlak export are shown.
        assertTrue(((javafx.scene.Node) Viewer.node("MaskSliderControl")).isVisible());
        assertTrue(((javafx.scene.Node) Viewer.node("exportPatlak")).isVisible());
    }

    @Test
    void patlakExportReadsBack() throws Exception {
        DicomSeries ds = patlak();
        Path out = Files.createDirectories(dir.resolve("patlak"));
        // The export task runs to its end before the files are read back.
        Viewer.run(Viewer.fx(() -> Viewer.canvas().getPatlakExportTask(out.toString())));
        int slice = 0;
        // Images of the last frame are paired with the slice counter, so their list order must
        // match the slice order of the image arrays.
        for (DicomImage src : ds.getImageList(3)) {
            for (String kind : new String[]{"SLOPE", "INTERCEPT", "CORRELATION"}) {
                // Each kind is written to MRN1/<kind>/<source SOP UID>.dcm with the description
                // "<kind>-PET", and the voxel at row 2, column 3 must match.
                DicomImage back = new DicomImage(out.resolve("MRN1/" + kind + "/" + src.SOPInstanceUID().trim() + ".dcm").toString());
                float[][][][] image = kind.equals("SLOPE") ? ds.SlopeImage() : kind.equals("INTERCEPT") ? ds.InterceptImage() : ds.CorrelationImage();
                assertEquals(kind + "-PET", back.SeriesDescription().trim());
                assertEquals(image[3][slice][2][3], back.getRescaledVoxel(0, 2, 3), 1e-4, kind);
            }
            slice++;
        }
    }

    @Test
    void phantomExportReadsBack() throws Exception {
        // Twelve slices of one frame, giving the six blocks of two slices checked below.
        open(Viewer.pet(dir, "1.2.826.0.1.3680043.9.7001.92", 12, 1, 100));
        Path out = Files.createDirectories(dir.resolve("phantom"));
        Viewer.run(Viewer.fx(() -> Viewer.canvas().getPhantomExportTask(out.toString())));
        List<String> files;
        try (Stream<Path> w = Files.list(out.resolve("MRN1/PHANTOM"))) {
            files = w.map(Path::toString).collect(Collectors.toList());
        }
        // The exported files are loaded back like any series, and its initialization task runs
        // before the voxels are read.
        DicomLoader dl = new DicomLoader(files.toArray(String[]::new), true);
        Viewer.run(dl);
        DicomSeries back = dl.getResult();
        Viewer.run(back.getInitializationTask(false));
        assertEquals("CT", back.Modality());
        // six blocks of two slices: zeros, checkerboards of steps 1, 2, 4 and 6, ones (in the series' slice order)
        List<String> slices = new ArrayList<>();
        // Each 4 × 4 plane becomes 16 digits, read row by row; for example "1010010110100101" is
        // the rows 1010, 0101, 1010, 0101.
        for (float[][] plane : back.NormalizedImageData()[0]) {
            StringBuilder voxels = new StringBuilder();
            for (float[] row : plane) {
                for (float v : row) {
                    voxels.append((int) v);
                }
            }
            slices.add(voxels.toString());
        }
        String zeros = "0000000000000000", step4 = "1000100001111000";
        assertEquals(List.of(zeros, zeros, "1010010110100101", "0101101001011010", "1001011001101001", "0110100110010110",
                step4, step4, step4, step4, "1111111111111111", "1111111111111111"), slices);
    }

    @Test
    void suvUnitsAndTheirEditorChangeTheValuesShown() throws Exception {
        // Five slices of one frame.
        DicomSeries ds = open(Viewer.pet(dir, "1.2.826.0.1.3680043.9.7001.93", 5, 1, 100));
        units("BW");
        // 70 kg and 370 MBq: SUV-BW = Bq/ml * 70000 g / 370e6 Bq
        float suv = ds.NormalizedImagePixel(2, 1, 3);
        // With DECAY ≈ 1.2086, this is 103 × 1.2086 × 70000 / 3.7e8 ≈ 0.02355.
        assertEquals(103 * DECAY * 70000 / 370e6, suv, 1e-5);
        Viewer.fx(() -> {
            // A sphere ROI at x 1, y 1, slice 2; its statistics object is kept and read again
            // after the units edit.
            Viewer.canvas().dropSphere(new Point3D(1, 1, 2));
            return null;
        });
        ROIStatistics roi = Viewer.canvas().getROIs().get(0).getStatistics().get(0);
        double mean = roi.getMean();
        // Set up before units("Settings") opens the editor; it sets 80 kg and a 09:00:00 injection
        // and applies them.
        onDialog(p -> {
            ((Spinner<Double>) p.lookup("#fxWeightSpinner")).getValueFactory().setValue(80.0);
            ((TextField) p.lookup("#fxTimeOfInjection")).setText("09:00:00");
            press(p, ButtonType.APPLY);
        });
        units("Settings");
        // 80 kg instead of 70, and 30 min more of decay from the earlier injection
        double factor = 80.0 / 70 * DECAY;
        assertEquals(suv * factor, ds.NormalizedImagePixel(2, 1, 3), 1e-5);
        // The same statistics object must follow the new units without being fetched again.
        assertEquals(mean * factor, roi.getMean(), 1e-5);
    }

    @Test
    void averageFilterBehindTheLicenceGate() throws Exception {
        gated();
        DicomSeries ds = hotSlice("1.2.826.0.1.3680043.9.7001.94");
        float[][][][] n = ds.NormalizedImageData();
        double sum = 0;
        // The 27 voxels of slices 1 to 3, rows 0 to 2 and columns 0 to 2 surround slice 2, row 1,
        // column 1, where the 3 × 3 × 3 mean is checked.
        for (int z = 1; z <= 3; z++) {
            for (int y = 0; y <= 2; y++) {
                for (int x = 0; x <= 2; x++) {
                    sum += n[0][z][y][x];
                }
            }
        }
        handle("fxAvgFilterCubic3x3", "FILTERED");
        assertEquals(sum / 27, ds.FilteredImage()[0][2][1][1], 1e-2);
    }

    @Test
    void aSecondFilterIsShownInPlaceOfTheFirst() throws Exception {
        DicomSeries ds = hotSlice("1.2.826.0.1.3680043.9.7001.97");
        handle("fxAvgFilterCubic3x3", "FILTERED");
        float[][][][] first = ds.FilteredImage();
        // The second filter counts as shown once FilteredImage is a new array and the LUT ceiling
        // equals the series' true range maximum.
        Callable<Boolean> shown = () -> ds.FilteredImage() != first
                && ds.getTrueRangeMax() == Viewer.canvas().getPrimaryLUT().getTrueCeiling().get();
        Viewer.fx(() -> {
            Viewer.doc.fxAvgFilterCubic5x5(new ActionEvent());
            return null;
        });
        await(shown);
        // Checked once more directly, because await does not fail by itself when it runs out of
        // time.
        assertTrue(Viewer.fx(shown));
        // The series maximum must no longer be the first filter's maximum, so the range was
        // recomputed for the second result.
        assertNotEquals(MatrixOps.getMinMax(first)[1], ds.getMaxValue());
    }

    @Test
    void textureFilterWithItsParametersBehindTheLicenceGate() throws Exception {
        gated();
        DicomSeries ds = hotSlice("1.2.826.0.1.3680043.9.7001.95");
        // Picks the radio buttons labelled "5", "Global" and "16" and applies; the menu item text
        // then reads "Texture: (G-K5L16)".
        onDialog(p -> {
            p.lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                    .filter(r -> Set.of("5", "Global", "16").contains(r.getText())).forEach(r -> r.setSelected(true));
            press(p, ButtonType.APPLY);
        });
        Viewer.fx(() -> {
            Viewer.doc.fxTextureFilterParameters(new ActionEvent());
            return null;
        });
        assertEquals("Texture: (G-K5L16)", ((MenuItem) Viewer.node("fxTextureFilterParametersMenuItem")).getText());
        handle("fxEnergyFilter", "FILTERED");
        for (float[][] plane : ds.FilteredImage()[0]) {
            for (float[] row : plane) {
                for (float energy : row) {
                    // GLCM energy is a sum of squared co-occurrence probabilities, so every value
                    // lies in (0, 1].
                    assertTrue(energy > 0 && energy <= 1, "GLCM energy " + energy);
                }
            }
        }
    }

    @Test
    void invertBehindTheLicenceGate() throws Exception {
        gated();
        DicomSeries ds = hotSlice("1.2.826.0.1.3680043.9.7001.96");
        // The series maximum and one voxel; the inverted voxel must equal max − v.
        float max = ds.getMaxValue(), v = ds.NormalizedImageData()[0][1][2][3];
        handle("fxImageMathInvert", "IMAGEMATH");
        assertEquals(max - v, ds.ImageMathImage()[0][1][2][3], 1e-3);
        // A zero here means the voxel at slice 2, row 0, column 3 holds the series maximum.
        assertEquals(0, ds.ImageMathImage()[0][2][0][3], 1e-3);
    }

    @Test
    void machineLearningExportWritesItsFolders() throws Exception {
        gated();
        hotSlice("1.2.826.0.1.3680043.9.7001.97");
        // The private export root is set reflectively for each format, so each format writes to
        // its own folder.
        java.lang.reflect.Field root = MainDocument.class.getDeclaredField("defMachineLearningExportPath");
        root.setAccessible(true);
        for (String format : new String[]{"DICOM", "NIfTI"}) {
            Path out = Files.createDirectories(dir.resolve("ml" + format));
            root.set(Viewer.doc, out.toString());
            // no ROI is classified: the warning is confirmed, then the export is set up
            onDialog(p -> {
                press(p, ButtonType.OK);
                // Posted only after OK is pressed on the warning, so it acts on the export
                // settings dialog that follows, choosing the format and a threshold of 500.
                onDialog(ml -> {
                    ml.lookupAll(".radio-button").stream().map(n -> (RadioButton) n).filter(r -> format.equals(r.getText())).forEach(r -> r.setSelected(true));
                    ((TextField) ml.lookup("#fxThreshold")).setText("500");
                    press(ml, ButtonType.APPLY);
                });
            });
            Viewer.fx(() -> {
                Viewer.doc.MachineLearning(new ActionEvent());
                return null;
            });
            Path seg = out.resolve("MRN1/SEGMENTATIONS");
            // the status bar reads "Ready" again once the export has succeeded
            await(() -> "Ready".equals(((javafx.scene.control.Label) Viewer.node("TaskProgressMsg")).getText()));
            if (format.equals("NIfTI")) {
                // NIfTI writes one segmentation volume per class plus one for the whole series.
                assertEquals(Set.of("MRN1.nii.gz", "MRN1_Background.nii.gz", "MRN1_Nominal.nii.gz"), Set.of(seg.toFile().list()));
                assertTrue(Files.size(out.resolve("MRN1/PRIMARY/MRN1.nii.gz")) > 0);
            } else {
                // only the hot slice (about 1210 Bq/ml) is above the threshold of 500: body (Nominal), the rest background
                List<Float> classes = new ArrayList<>(), primary = new ArrayList<>();
                for (int i = 0; i < 5; i++) {
                    // DICOM writes one file per slice, named with a three-digit index; for
                    // example, the hot slice is MRN1_002.dcm, read at row 1, column 1.
                    classes.add(new DicomImage(seg.resolve(String.format("MRN1_%03d.dcm", i)).toString()).getRescaledVoxel(0, 1, 1));
                    primary.add(new DicomImage(out.resolve(String.format("MRN1/PRIMARY/MRN1_%03d.dcm", i)).toString()).getRescaledVoxel(0, 1, 1));
                }
                // Class 2 marks only the hot slice; all the other slices are class 1.
                assertEquals(List.of(1f, 1f, 2f, 1f, 1f), classes);
                assertEquals(0f, primary.get(0));
                // 1001 × 1.2086 × 100 ≈ 120 977, accepted within 40.
                assertEquals(1001 * DECAY * 100, primary.get(2), 40);
            }
        }
    }

    /** A static PET series of 24 x 24 voxels of 4 mm, 12 slices, with a homogeneous liver block on the patient's right. */
    static List<Path> liver(String series) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(series));
        List<Path> files = new ArrayList<>();
        for (int z = 0; z < 12; z++) {
            short[] px = new short[24 * 24];
            for (int i = 0; i < px.length; i++) {
                int y = i / 24, x = i % 24;
                // In file order the block covers slices 2 to 8, rows 6 to 17 (5 to 17 on slice 5)
                // and columns 1 to 10.
                boolean liver = Math.abs(z - 5) <= 3 && y >= (z == 5 ? 5 : 6) && y <= 17 && x >= 1 && x <= 10;
                // Liver voxels alternate between 10000 and 10300 by the parity of x + y + z; for
                // example, x 1, y 6, z 5 sum to 12 and give 10000. Everything else is 500.
                px[i] = (short) (liver ? 10000 + 300 * ((x + y + z) % 2) : 500);
            }
            Synth nuclide = new Synth(true).str(0x0008, 0x0100, "SH", "C-111A1").str(0x0008, 0x0104, "LO", "^18^Fluorine");
            Synth info = new Synth(true).str(0x0018, 0x1072, "TM", "093000").str(0x0018, 0x1074, "DS", "370000000")
                    .str(0x0018, 0x1075, "DS", "6586.2").seq(0x0054, 0x0300, nuclide);
            // Each file is named after its SOP UID, which is the series UID plus "." and the slice
            // number.
            String sop = series + "." + (z + 1);
            files.add(new Synth(true).str(0x0008, 0x0018, "UI", sop).str(0x0008, 0x0032, "TM", "100000")
                    .str(0x0008, 0x0060, "CS", "PT").str(0x0008, 0x103E, "LO", "PET").str(0x0010, 0x0020, "LO", "MRN2")
                    .str(0x0010, 0x0040, "CS", "M").str(0x0010, 0x1020, "DS", "1.75").str(0x0010, 0x1030, "DS", "70")
                    .str(0x0018, 0x0050, "DS", "4").str(0x0018, 0x1242, "IS", "60000").str(0x0020, 0x000E, "UI", series)
                    .str(0x0020, 0x0013, "IS", Integer.toString(z + 1)).str(0x0020, 0x0032, "DS", "0\\0\\" + 4 * z)
                    .us(0x0028, 0x0010, 24).us(0x0028, 0x0011, 24).str(0x0028, 0x0030, "DS", "4\\4")
                    .us(0x0028, 0x0100, 16).us(0x0028, 0x0101, 16).us(0x0028, 0x0102, 15).us(0x0028, 0x0103, 0)
                    .str(0x0028, 0x1052, "DS", "0").str(0x0028, 0x1053, "DS", "1").seq(0x0054, 0x0016, info)
                    .us(0x0054, 0x0081, 12).us(0x0054, 0x0101, 1).str(0x0054, 0x1001, "CS", "BQML")
                    .str(0x0054, 0x1102, "CS", "NONE").ow(0x7FE0, 0x0010, px).write(folder.resolve(sop + ".dcm"), sop));
        }
        return files;
    }

    @Test
    void percistPlacesTheLiverReferenceAndShowsItsThresholds() throws Exception {
        DicomSeries ds = open(liver("1.2.826.0.1.3680043.9.7001.98"));
        // The first attempt is answered with OK and must place no ROI while the units are not
        // SUV-LBM.
        Viewer.answerLater("SUV-LBM Required", ButtonType.OK);
        Viewer.fx(() -> {
            Viewer.doc.fxPERCISTReference(new ActionEvent());
            return null;
        });
        assertTrue(Viewer.canvas().getROIs().isEmpty());
        // The attempt is repeated once the units are SUV-LBM.
        units("LBM");
        Viewer.fx(() -> {
            Viewer.doc.fxPERCISTReference(new ActionEvent());
            return null;
        });
        ROIObject ref = Viewer.canvas().getROIs().get(0);
        assertEquals("PERCIST-REF", ref.getRoiName());
        assertEquals("Reference", ref.getTissueClass().getDescription());
        Point3D c = ref.getCenter();
        // the block spans x 1..10, y 5..17 and slices 3..9 (highest position first)
        assertTrue(c.getX() >= 4 && c.getX() <= 7 && c.getY() >= 9 && c.getY() <= 13 && c.getZ() >= 5 && c.getZ() <= 7, c.toString());
        ROIStatistics st = Viewer.canvas().getPERCISTStatistics();
        // Neighbouring columns sit on opposite checkerboard values, so their average stands for
        // the liver mean; 1% of it is accepted.
        double liver = (ds.NormalizedImagePixel(6, 10, 5) + ds.NormalizedImagePixel(6, 10, 6)) / 2;
        assertEquals(liver, st.getMean(), 0.01 * liver);
        List<String> shown = Viewer.fx(() -> {
            DialogPane p = Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                    .map(r -> (DialogPane) r).findFirst().get();
            // The four values are read from the PERCIST dialog before it is closed with OK.
            List<String> texts = Stream.of("#fxRefMean", "#fxRefSD", "#fxPERCISTBaselineThreshold", "#fxPERCISTFwupThreshold")
                    .map(id -> ((TextField) p.lookup(id)).getText()).collect(Collectors.toList());
            press(p, ButtonType.OK);
            return texts;
        });
        double mean = st.getMean(), sd = st.getStdev();
        // Baseline is 1.5 × mean + 2 × sd and follow-up is mean + 2 × sd, each shown with three
        // decimals; mean 2.0 and sd 0.1 give "3.200" and "2.200".
        assertEquals(Stream.of(mean, sd, 1.5 * mean + 2 * sd, mean + 2 * sd).map(v -> String.format("%.3f", v)).collect(Collectors.toList()), shown);
    }

    @Test
    void correlationMaskInR2ModeHidesTheSameVoxelInEveryView() throws Exception {
        DicomSeries ds = patlak();
        // The correlation at the last frame, slice 0, row 0, column 3 is the voxel watched in all
        // three views.
        float r = ds.CorrelationImage()[3][0][0][3];
        Callable<List<Integer>> views = () -> {
            brivaNex.LUT.LUTObject lut = Viewer.canvas().getPrimaryLUT();
            // That voxel is seen at (3, 0) of axial slice 0, at (0, 0) of sagittal column 3 and at
            // (3, 0) of coronal row 0.
            return List.of(ds.getAxialFrame(0, lut, 0f, 1f).getPixelReader().getArgb(3, 0),
                    ds.getSagitalFrame(3, lut, 0f, 1f).getPixelReader().getArgb(0, 0),
                    ds.getCoronalFrame(0, lut, 0f, 1f).getPixelReader().getArgb(3, 0));
        };
        // Positive r, R² mode and the mask itself are switched on before the threshold is moved.
        Viewer.fx(() -> {
            ((CheckBox) Viewer.node("CorrelationRPositive")).setSelected(true);
            ((CheckBox) Viewer.node("CorrelationMaskR2")).setSelected(true);
            ((CheckBox) Viewer.node("CorrelationMask")).setSelected(true);
            return null;
        });
        List<Integer> masked = Viewer.fx(() -> {
            ((Slider) Viewer.node("CorrelationMaskSlider")).setValue(1);
            return views.call();
        });
        // a threshold between r² and r keeps the voxel (r² is at least the threshold squared) in every view
        List<Integer> kept = Viewer.fx(() -> {
            ((Slider) Viewer.node("CorrelationMaskSlider")).setValue((r + r * r) / 2);
            return views.call();
        });
        assertEquals(List.of(masked.get(0), masked.get(0), masked.get(0)), masked);
        // The kept colour must differ from the masked one and be the same in every view.
        assertNotEquals(masked.get(0), kept.get(0));
        assertEquals(List.of(kept.get(0), kept.get(0), kept.get(0)), kept);
    }
}
