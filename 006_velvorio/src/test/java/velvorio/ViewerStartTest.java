/*
 * End-to-end tests of the main window, driven through Viewer: the window is started once for the
 * class, and each test opens synthetic PET series from a shared temporary folder. Controls are
 * changed by fx:id on the FX thread, and canvas snapshots are compared as ARGB pixel arrays. The
 * tests share the one window, the temporary folder and the settings file under user.home, and the
 * restart test replaces Viewer.doc and Viewer.stage with a fresh window.
 */
package velvorio;

import static org.junit.jupiter.api.Assertions.*;

import Dicom.DicomSeries;
import Dicom.Synth;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javafx.geometry.Point3D;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerStartTest {

    /**
     * Shared by every test; each test uses its own series name, and pet creates a folder of that
     * name, so the file sets stay apart.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Viewer.doc, Viewer.stage and the loader's namespace, which every test reads, are set
        // here.
        Viewer.start();
    }

    static int[] frame() throws Exception {
        // Snapshots must be taken on the FX thread, hence Viewer.fx; null arguments ask for
        // default parameters and a new image.
        WritableImage image = Viewer.fx(() -> Viewer.canvas().snapshot(null, null));
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        int[] argb = new int[w * h];
        // One int per pixel with row stride w, so two frames are Arrays.equals only when both have
        // the same size and every pixel matches.
        image.getPixelReader().getPixels(0, 0, w, h, javafx.scene.image.PixelFormat.getIntArgbInstance(), argb, 0, w);
        return argb;
    }

    /** The workspace cleared as File ▸ Clear clears it, then the series opened as File ▸ Open opens it. */
    static DicomSeries open(String series, int frames) throws Exception {
        Viewer.fx(() -> {
            // Clearing first means each test's series is drawn alone, whatever an earlier test
            // left open.
            Viewer.doc.fileClearAction(null);
            return null;
        });
        // Five slices with raw value 100, so a three-frame series holds 15 files with raw values
        // 100, 110 and 120.
        return Viewer.open(Viewer.pet(dir, series, 5, frames, 100));
    }

    static <T> void set(String fxId, T value) throws Exception {
        Viewer.fx(() -> {
            Object node = Viewer.node(fxId);
            // Slider values must be passed as Double; any other node is taken as a ComboBox of the
            // value's type, and a mismatch fails inside fx and is rethrown to the caller.
            if (node instanceof Slider s) {
                s.setValue((Double) value);
            } else {
                @SuppressWarnings("unchecked")
                ComboBox<T> combo = (ComboBox<T>) node;
                combo.setValue(value);
            }
            return null;
        });
    }

    @Test
    void windowStartsAndDrawsAnOpenedSeries() throws Exception {
        assertTrue(Viewer.stage.isShowing());
        // Baseline before any series is open, so the next assertion proves that opening changed
        // the picture.
        int[] empty = frame();
        DicomSeries ds = open("1.2.826.0.1.3680043.9.7001.20", 1);
        assertEquals(5, ds.size());
        assertFalse(Arrays.equals(empty, frame()));
        // every layout draws its own picture
        Set<List<Integer>> pictures = new HashSet<>();
        // Frames are boxed into lists so the HashSet compares them by content; five entries mean
        // no two layouts drew the same picture.
        for (String layout : List.of("Axial", "Coronal", "Sagital", "MIP", "TCS")) {
            set("imageLayout", layout);
            pictures.add(Arrays.stream(frame()).boxed().toList());
        }
        assertEquals(5, pictures.size());
        Viewer.fx(() -> {
            Viewer.doc.fileClearAction(null);
            return null;
        });
        // After clearing, every pixel has the same colour.
        assertEquals(1, Arrays.stream(frame()).distinct().count());
    }

    @Test
    void dynamicSeriesDrawsEachTimePoint() throws Exception {
        DicomSeries ds = open("1.2.826.0.1.3680043.9.7001.21", 3);
        assertTrue(ds.isDynamic());
        assertEquals(3, ds.NumberOfTimeSlices());
        set("imageLayout", "Axial");
        int[] first = frame();
        set("fxTimePointSlider", 2.0);
        assertFalse(Arrays.equals(first, frame()));
    }

    /** Five 8x8 CT slices of 1 mm pixels over the PET's field and slices: HU 40 in the centre, -1000 around. */
    static List<Path> ct() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("ct"));
        List<Path> files = new ArrayList<>();
        for (int s = 0; s < 5; s++) {
            short[] px = new short[64];
            for (int i = 0; i < px.length; i++) {
                // i / 8 is the row and i % 8 the column; |r - 3.5| < 2 holds for rows and columns
                // 2 to 5, so the centre 4x4 block stores 1064, which the rescale intercept of
                // -1024 and slope 1 turn into HU 40, and the rest stores 24, giving -1000.
                px[i] = (short) (Math.abs(i / 8 - 3.5) < 2 && Math.abs(i % 8 - 3.5) < 2 ? 1064 : 24);
            }
            String sop = "1.2.826.0.1.3680043.9.7001.22." + (s + 1);
            // Position -4\-4 with eight 1 mm pixels spans -4 to 4 mm, and z steps of 3 mm match
            // the PET slice spacing; 16 bits allocated and stored, high bit 15 and pixel
            // representation 1 mean signed 16-bit samples.
            files.add(new Synth(false).str(0x0008, 0x0018, "UI", sop).str(0x0008, 0x0060, "CS", "CT")
                    .str(0x0010, 0x0010, "PN", "DOE^JOHN").str(0x0018, 0x0050, "DS", "3")
                    .str(0x0020, 0x000E, "UI", "1.2.826.0.1.3680043.9.7001.22")
                    .str(0x0020, 0x0013, "IS", Integer.toString(s + 1)).str(0x0020, 0x0032, "DS", "-4\\-4\\" + 3.0 * s)
                    .us(0x0028, 0x0010, 8).us(0x0028, 0x0011, 8).str(0x0028, 0x0030, "DS", "1\\1")
                    .us(0x0028, 0x0100, 16).us(0x0028, 0x0101, 16).us(0x0028, 0x0102, 15).us(0x0028, 0x0103, 1)
                    .str(0x0028, 0x1052, "DS", "-1024").str(0x0028, 0x1053, "DS", "1")
                    .ow(0x7FE0, 0x0010, px).write(folder.resolve(sop + ".dcm"), sop));
        }
        return files;
    }

    @Test
    void anatomyOverlayIsFusedWithTheAlphaBlender() throws Exception {
        open("1.2.826.0.1.3680043.9.7001.23", 1);
        set("imageLayout", "Axial");
        int[] pet = frame();
        DicomLoader dl = new DicomLoader(ct().stream().map(Path::toString).toArray(String[]::new), true);
        Viewer.run(dl);
        DicomSeries ds = dl.getResult();
        Viewer.run(ds.getInitializationTask(false));
        // Loaded as in Viewer.open but passed to addAnatomy instead of setupData, so the PET
        // remains the series shown.
        Viewer.fx(() -> {
            Viewer.canvas().addAnatomy(ds);
            return null;
        });
        set("alphaBlender", 0.0);
        int[] anatomy = frame();
        set("alphaBlender", 0.5);
        int[] fused = frame();
        assertFalse(Arrays.equals(pet, anatomy));
        assertFalse(Arrays.equals(pet, fused));
        assertFalse(Arrays.equals(anatomy, fused));
    }

    @Test
    void saveAsWritesEachFormat() throws Exception {
        open("1.2.826.0.1.3680043.9.7001.24", 1);
        set("imageLayout", "Axial");
        set("fxDefROIType", "Cube-Solid");
        set("fxDefTissueType", "Lesion");
        set("fxDefROISizeSlider", 6.0);
        // SaveAs is private and is reached by reflection; only the file name differs between the
        // five calls, and the checks below expect a different content for each.
        Method saveAs = ImageCanvasFX.class.getDeclaredMethod("SaveAs", File.class);
        saveAs.setAccessible(true);
        Viewer.fx(() -> {
            // The cube ROI dropped here, sized by the controls set above, is the VOI #1 that the
            // text and VOI files must list.
            Viewer.canvas().dropFastROI(new Point3D(1, 1, 2));
            for (String name : List.of("snap.png", "movie.mp4", "values.txt", "classes.map", "rois.voi")) {
                saveAs.invoke(Viewer.canvas(), dir.resolve(name).toFile());
            }
            return null;
        });
        assertEquals((int) Viewer.canvas().getWidth(), ImageIO.read(dir.resolve("snap.png").toFile()).getWidth());
        // An MP4 file's first box has its type in bytes 4 to 7.
        assertEquals("ftyp", new String(Files.readAllBytes(dir.resolve("movie.mp4")), 4, 4));
        assertTrue(Files.readString(dir.resolve("values.txt")).contains("ROI:\tVOI #1"));
        assertTrue(Files.readString(dir.resolve("classes.map")).contains("\nBackground,1\n"));
        assertTrue(Files.readString(dir.resolve("rois.voi")).contains("\nCubeROI,VOI #1,"));
    }

    @Test
    void settingsSurviveARestart() throws Exception {
        // a settings file holding only the image folder: the other keys keep their defaults
        Path settings = Path.of(System.getProperty("user.home"), AppLicensing.getAppName() + ".properties");
        Properties old = new Properties();
        old.setProperty("DEF_IMAGE_PATH", dir.toString());
        try (var out = Files.newOutputStream(settings)) {
            old.storeToXML(out, null);
        }
        // Starting reads the file; shutDown writes it back, filling the missing keys, such as the
        // port, with their defaults.
        Viewer.start();
        Viewer.fx(() -> {
            Viewer.doc.shutDown();
            return null;
        });
        Properties saved = new Properties();
        try (var in = Files.newInputStream(settings)) {
            saved.loadFromXML(in);
        }
        assertEquals(dir.toString(), saved.getProperty("DEF_IMAGE_PATH"));
        assertEquals("3306", saved.getProperty("SQL_DICOM_PORT"));
        // A second start shows the saved folder is read back into the document's properties.
        Viewer.start();
        assertEquals(dir.toString(), Viewer.fx(() -> Viewer.doc.getProperties(new Properties())).getProperty("DEF_IMAGE_PATH"));
        // Removed so later starts do not read this test's settings.
        Files.delete(settings);
    }
}
