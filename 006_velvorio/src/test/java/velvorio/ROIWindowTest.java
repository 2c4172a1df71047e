/*
 * Exercises the main window's ROI features end to end on synthetic PET series: the statistics
 * window and its text export, a threshold cube across unit changes, NIfTI mask saving per tissue
 * class, consolidation by class, RT structure set loading and radiomics texture settings. The
 * window starts once in start; each test calls open, which clears the document and loads a fresh
 * series. Dialogs are answered by runnables queued with Platform.runLater before the action that
 * opens them. Private canvas methods and fields are reached by reflection.
 */
package velvorio;

import static org.junit.jupiter.api.Assertions.*;

import Dicom.Synth;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROISamplePanelController;
import velvorio.Quantification.ROIStatistics;

/** The ROI jobs of the main window on synthetic 4x4 PET series (voxel = raw + column, 2 mm pixels, 3 mm slices). */
class ROIWindowTest {

    @TempDir
    static Path dir;
    /**
     * This is bumped on every open so that each series gets a distinct UID suffix.
     */
    static int series;

    @BeforeAll
    static void start() throws Exception {
        Viewer.start();
    }

    /** File ▸ Clear, then a new series opened as File ▸ Open does. */
    static ImageCanvasFX open(int slices, int frames) throws Exception {
        Viewer.fx(() -> {
            Viewer.doc.fileClearAction(null);
            return null;
        });
        // The pre-increment runs before concatenation, so the first series ends in .1.
        Viewer.open(Viewer.pet(dir, "1.2.826.0.1.3680043.9.7002." + ++series, slices, frames, 1000));
        return Viewer.canvas();
    }

    /** A Fast-ROI drop with the panel set to the type, class and size given. */
    static ROIObject fastROI(String type, String tissue, int size, Point3D at) throws Exception {
        return Viewer.fx(() -> {
            // The values go through the panel's own controls, not through canvas properties as in
            // ROIJobsTest.
            Viewer.<ComboBox<String>>node("fxDefROIType").setValue(type);
            Viewer.<ComboBox<String>>node("fxDefTissueType").setValue(tissue);
            Viewer.<Slider>node("fxDefROISizeSlider").setValue(size);
            Viewer.canvas().dropFastROI(at);
            // The ROI just dropped is the last one in the canvas list.
            return Viewer.canvas().getROIs().get(Viewer.canvas().getROIs().size() - 1);
        });
    }

    static Object call(String method, Class<?> type, Object arg) throws Exception {
        Method m = ImageCanvasFX.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(Viewer.canvas(), arg);
    }

    static ROISamplePanelController statisticsWindow() {
        // The statistics window is itself a Window subclass; orElseThrow fails the test if it is
        // not open.
        return (ROISamplePanelController) Window.getWindows().stream()
                .filter(w -> w instanceof ROISamplePanelController).findFirst().orElseThrow();
    }

    @Test
    void statisticsWindowShowsEachFrameAndSavesItsText() throws Exception {
        // Three slices of 4x4 make 48 voxels per frame, and two frames give two statistics rows.
        ImageCanvasFX canvas = open(3, 2);
        // New ROI ▸ Cube: 60 mm, larger than the whole series, so it holds every voxel
        Viewer.fx(() -> {
            canvas.dropCube(new Point3D(1, 1, 1));
            // Sampling the ROIs opens the statistics window that is looked up below.
            Viewer.doc.SampleROIs(null);
            return null;
        });
        ROISamplePanelController window = statisticsWindow();
        File txt = dir.resolve("stats.txt").toFile();
        List<String> rows = Viewer.fx(() -> {
            assertTrue(window.isShowing());
            TabPane tabs = (TabPane) window.getScene().lookup("#fxResultsTabPane");
            assertEquals(List.of("Table", "Tree Table", "Graph"), tabs.getTabs().stream().map(t -> t.getText()).collect(Collectors.toList()));
            TableView<ROIStatistics> table = (TableView<ROIStatistics>) window.getScene().lookup("#roiTableView");
            ((ButtonBase) window.getScene().lookup("#fxAlwaysOnTopCB")).fire();
            assertTrue(window.isAlwaysOnTop());
            // The table is exported before the window closes, so the file is written while the
            // window is still shown.
            window.exportResultsAsTable("TXT", txt, null, null);
            ((Button) window.getScene().lookup("#closeResultsPanelBtn")).fire();
            assertFalse(window.isShowing());
            // The table items stay readable after the close; each row is formatted as name, count,
            // mean and standard deviation.
            return table.getItems().stream().map(s -> String.format("%s n=%d %.2f %.3f", s.getName(), (int) s.getCount(), s.getMean(), s.getStdev()))
                    .collect(Collectors.toList());
        });
        // There is one row per frame, and each is compared with the mean and SD computed directly
        // from that frame's data.
        assertEquals(List.of("VOI #1 n=48 " + meanSD(canvas, 0), "VOI #1 n=48 " + meanSD(canvas, 1)), rows);
        List<String> text = Files.readAllLines(txt.toPath());
        assertTrue(text.contains("MRN:\tMRN1"));
        assertTrue(text.stream().anyMatch(l -> l.startsWith("Name\tModality\tTissue\tTime\tMAX\tMIN")));
        // Both frames' rows must appear, each with class Background and count 48.
        assertEquals(2, text.stream().filter(l -> l.startsWith("VOI #1\tPT\tBackground\t") && l.contains("\t48\t576.0\t")).count());
    }

    /** The mean and standard deviation of all 48 voxels of a frame, as the series holds them. */
    static String meanSD(ImageCanvasFX canvas, int frame) {
        // The sums are kept in double so that the squares of float voxels do not lose precision.
        double sum = 0, squares = 0;
        for (float[][] slice : canvas.getPrimaryData().getCurrentImageData()[frame]) {
            for (float[] row : slice) {
                for (float v : row) {
                    sum += v;
                    squares += (double) v * v;
                }
            }
        }
        // This is the population SD, sqrt(E[v²] − mean²), with a fixed count of 48. For example,
        // values 1 and 3 with n = 2 give sum 4 and squares 10, so the mean is 2 and sqrt(5 − 4) =
        // 1.
        return String.format("%.2f %.3f", sum / 48, Math.sqrt(squares / 48 - sum * sum / 48 / 48));
    }

    @Test
    void thresholdCubeHoldsTheVoxelsOfItsMask() throws Exception {
        ImageCanvasFX canvas = open(3, 1);
        String stats = Viewer.fx(() -> {
            // Image Units ▸ BW, then New ROI ▸ Threshold Cube, 30 mm across: its box starts at column -5.5
            call("setImageUnits", String.class, "BW");
            canvas.dropThresholdCube(new Point3D(2, 2, 1));
            ROIObject roi = canvas.getROIs().get(0);
            call("setImageUnits", String.class, "BQML");
            // the right-click menu is built; its threshold slider is not moved, so the mask stays
            roi.getMenu(canvas);
            canvas.refreshROIs();
            return String.format("n=%d %.2f %.3f", (int) roi.getStatistics().get(0).getCount(),
                    roi.getStatistics().get(0).getMean(), roi.getStatistics().get(0).getStdev());
        });
        // The count of 48 means every voxel of the three slices is inside the mask.
        assertEquals("n=48 " + meanSD(canvas, 0), stats);
    }

    @Test
    void savedMasksHoldOneFilePerTissueClass() throws Exception {
        ImageCanvasFX canvas = open(3, 1);
        fastROI("Cube-Solid", "Liver", 6, new Point3D(1, 1, 1));
        fastROI("Sphere-Solid", "Lesion", 2, new Point3D(3, 3, 1));
        Path masks = Files.createDirectories(dir.resolve("masks"));
        Viewer.fx(() -> {
            // Save ROIs ▸ *.nii.gz, the folder chosen being remembered first
            java.lang.reflect.Field folder = ImageCanvasFX.class.getDeclaredField("defFileSaveROIsPath");
            folder.setAccessible(true);
            folder.set(canvas, masks.toFile());
            return call("saveROIMasks", File.class, masks.resolve("m.nii.gz").toFile());
        });
        // Liver (3), the cube: 3x3 voxels on 2 slices; Lesion (5), the sphere: its centre and the
        // two voxels 2 mm from it inside the series
        assertEquals("{3=18, 5=3}", voxels(masks.resolve("m.nii.gz")));
        assertEquals("{1=18}", voxels(masks.resolve("m_Liver.nii.gz")));
        assertEquals("{1=3}", voxels(masks.resolve("m_Lesion.nii.gz")));
        // The folder must hold exactly the combined file and one file per tissue class.
        assertEquals(3, Files.list(masks).count());
    }

    @Test
    void consolidationKeepsTheVoxelsInsideTheSeries() throws Exception {
        ImageCanvasFX canvas = open(3, 1);
        // a sphere dropped on the corner voxel reaches past the series' edges
        ROIObject sphere = fastROI("Sphere-Solid", "Lesion", 6, new Point3D(0, 0, 1));
        String merged = Viewer.fx(() -> {
            // The count is read before consolidation, for comparison with the merged ROI.
            int before = (int) sphere.getStatistics().get(0).getCount();
            Viewer.doc.ConsolidateROIsByClass(null);
            ROIObject roi = canvas.getROIs().get(0);
            return String.format("%d %s %s n=%d of %d", canvas.getROIs().size(), roi.getClass().getSimpleName(),
                    roi.getTissueClass().getDescription(), (int) roi.getStatistics().get(0).getCount(), before);
        });
        // One ContourROI remains with the same 27 voxels, so consolidation dropped none that lie
        // inside the series.
        assertEquals("1 ContourROI Lesion n=27 of 27", merged);
    }

    /** Counts of the non-zero byte voxels of a NIfTI-1 file (header of 348 bytes, data at 352). */
    static String voxels(Path file) throws Exception {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            byte[] all = in.readAllBytes();
            // The expected size is the data offset 352 plus one byte per voxel of the 4x4x3
            // series.
            assertEquals(352 + 4 * 4 * 3, all.length);
            java.util.TreeMap<Integer, Integer> counts = new java.util.TreeMap<>();
            // Scanning starts at the data offset so that header bytes are not counted. The TreeMap
            // sorts the labels, so toString gives a fixed string such as {3=18, 5=3}.
            for (int i = 352; i < all.length; i++) {
                if (all[i] != 0) {
                    counts.merge((int) all[i], 1, Integer::sum);
                }
            }
            return counts.toString();
        }
    }

    /** An RT structure set of the synthetic study: squares of 3x3 voxels from the corner (-4,-4). */
    static Path rtss(Path file, int[] numbers, String[] names, int[] refs, double[] z) throws Exception {
        Synth[] set = new Synth[numbers.length];
        Synth[] contours = new Synth[refs.length];
        for (int i = 0; i < numbers.length; i++) {
            // Each set entry pairs an ROI number with its name.
            set[i] = new Synth(true).str(0x3006, 0x0022, "IS", "" + numbers[i]).str(0x3006, 0x0026, "LO", names[i]);
        }
        for (int i = 0; i < refs.length; i++) {
            // The format reuses the first argument through %1$s, so all four corners (-4,-4),
            // (2,-4), (2,2) and (-4,2) share the plane z[i]. This makes a 6 mm square, or 3x3
            // voxels of 2 mm.
            String points = String.format("-4\\-4\\%s\\2\\-4\\%1$s\\2\\2\\%1$s\\-4\\2\\%1$s", z[i]);
            Synth contour = new Synth(true).str(0x3006, 0x0042, "CS", "CLOSED_PLANAR").str(0x3006, 0x0050, "DS", points);
            // The first contour is red and any later one is green. refs[i] links the contour to
            // the set entry with that number, not to the entry at that position.
            contours[i] = new Synth(true).str(0x3006, 0x002A, "IS", i == 0 ? "255\\0\\0" : "0\\255\\0")
                    .seq(0x3006, 0x0040, contour).str(0x3006, 0x0084, "IS", "" + refs[i]);
        }
        Synth study = new Synth(true).str(0x0008, 0x1155, "UI", Synth.STUDY);
        // The set sequence and the contour sequence are written into one RTSTRUCT file, and its
        // path is returned.
        return new Synth(true).str(0x0008, 0x0060, "CS", "RTSTRUCT")
                .seq(0x3006, 0x0010, new Synth(true).seq(0x3006, 0x0012, study))
                .seq(0x3006, 0x0020, set).seq(0x3006, 0x0039, contours).write(file, "1.2.826.0.1.3680043.9.7002.99");
    }

    @Test
    void rtStructureSetLoadsAsNamedContours() throws Exception {
        ImageCanvasFX canvas = open(3, 1);
        // ROI numbers are not positions: the set lists number 2 before number 1
        Path file = rtss(dir.resolve("rtss.dcm"), new int[]{2, 1}, new String[]{"Liver", "LN"}, new int[]{1, 2}, new double[]{0, 6});
        assertEquals(true, Viewer.fx(() -> call("loadRTSS", File.class, file.toFile())));
        List<String> found = Viewer.fx(() -> canvas.getROIs().stream().map(r -> {
            ROIStatistics st = r.getStatistics().get(0);
            return String.format("%s %s %s %s n=%d", r.getClass().getSimpleName(), r.getRoiName(),
                    r.getTissueClass().getDescription(), r.getColor(), (int) st.getCount());
        }).collect(Collectors.toList()));
        // LN takes the red colour and the Lesion class, and Liver takes green. Each ROI holds the
        // 9 voxels of its square.
        assertEquals(List.of("ContourROI LN Lesion 0xff0000ff n=9", "ContourROI Liver Liver 0x00ff00ff n=9"), found);
    }

    @Test
    void radiomicsShowsGlcmValuesThatFollowTheTextureSettings() throws Exception {
        ImageCanvasFX canvas = open(3, 1);
        fastROI("Cube-Solid", "Lesion", 6, new Point3D(1, 1, 1));
        String before = Viewer.fx(() -> {
            CheckMenuItem radiomics = Viewer.node("RadiomicsProcessing");
            radiomics.setSelected(true);
            // The menu item is selected first, because UseRadiomics acts on its state. SampleROIs
            // then opens the statistics window with texture columns.
            Viewer.doc.UseRadiomics(null);
            Viewer.doc.SampleROIs(null);
            return contrast();
        });
        String after = Viewer.fx(() -> {
            // Texture ▸ Primary: 8 gray levels instead of 32, then Apply
            choose8GrayLevels();
            Viewer.doc.TextureSettingsPrimary(null);
            assertEquals(8, canvas.getTextureAnalysisParams().getLevelsOfGray());
            return contrast();
        });
        // columns 0..2 quantized to 0, 15, 31 of 32 levels, then to 0, 3, 7 of 8
        assertEquals(List.of("CONTRAST 151.326", "CONTRAST 7.865"), List.of(before, after));
    }

    /** Picks 8 gray levels in the texture dialog about to open and presses Apply. */
    static void choose8GrayLevels() {
        Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst().ifPresentOrElse(p -> {
                    p.getContent().lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                            .filter(b -> b.getText().equals("8")).findFirst().orElseThrow().fire();
                    ((Button) p.lookupButton(ButtonType.APPLY)).fire();
                }, ROIWindowTest::choose8GrayLevels));
    }

    /** The CONTRAST cell of the statistics window's first row. */
    @SuppressWarnings("unchecked")
    static String contrast() {
        TableView<ROIStatistics> table = (TableView<ROIStatistics>) statisticsWindow().getScene().lookup("#roiTableView");
        TableColumn<ROIStatistics, ?> column = table.getColumns().stream().filter(c -> c.getText().equals("CONTRAST"))
                .findFirst().orElseThrow();
        // The value of the cell in row 0 is cast to Double and formatted to three decimals.
        return String.format("CONTRAST %.3f", (Double) column.getCellObservableValue(0).getValue());
    }
}
