package velvorio;

import static org.junit.jupiter.api.Assertions.*;

import Dicom.DicomSeries;

import java.nio.file.Path;

import javafx.scene.image.WritableImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerStartTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Viewer.start();
    }

    static int[] frame() throws Exception {
        WritableImage image = Viewer.fx(() -> Viewer.canvas().snapshot(null, null));
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        int[] argb = new int[w * h];
        image.getPixelReader().getPixels(0, 0, w, h, javafx.scene.image.PixelFormat.getIntArgbInstance(), argb, 0, w);
        return argb;
    }

    @Test
    void windowStartsAndDrawsAnOpenedSeries() throws Exception {
        assertTrue(Viewer.stage.isShowing());
        int[] empty = frame();
        DicomSeries ds = Viewer.open(Viewer.pet(dir, "1.2.826.0.1.3680043.9.7001.20", 5, 1, 100));
        assertEquals(5, ds.size());
        assertFalse(java.util.Arrays.equals(empty, frame()));
    }
}
