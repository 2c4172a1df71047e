/*
 * Starts the JavaFX platform, runs the lookup-table and control checks on its thread and waits for
 * them here. A CompletableFuture carries either completion or the thrown assertion back to the
 * test thread, bounded by a 30 second wait.
 */
package brivaNex.LUT;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import org.junit.jupiter.api.Test;

class LUTControlTest {

    @Test
    void lutsLoadAndControlLoadsItsView() throws Exception {
        try {
            // Platform.startup throws IllegalStateException when the platform is already running,
            // for instance after another test started it, so that case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Controls must be built on the JavaFX thread, and assertion errors there would be lost
        // without completeExceptionally.
        Platform.runLater(() -> {
            try {
                int[] mono = LUTManagerFX.getDefaultLut().getLUT();
                assertEquals(256, mono.length);
                // In ARGB, entry 0 is opaque black and entry 255 opaque white.
                assertEquals(0xFF000000, mono[0]);      // background
                assertEquals(0xFFFFFFFF, mono[255]);    // ceiling
                assertEquals("HotIron", LUTManagerFX.getDefaultPET4CT().getName());

                LUTControlFX2Controller control = new LUTControlFX2Controller();
                Pane pane = (Pane) control.lookup("#fxLUTPane");
                assertSame(control.getLUTCanvas(), pane.getChildren().get(0));
                control.setLUT4PETCT();
                assertEquals("HotIron", control.getLUTCanvas().getCanvasLUT().getName());
                control.setUnits("LBM");
                assertEquals("100.00", ((Label) control.lookup("#fxCeiling")).getText());
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }
}
