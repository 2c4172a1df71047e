/*
 * Drives Help and Tools actions of the running viewer and reaches private controller state through
 * reflection. readLater posts an FX task that reads the first open DialogPane and presses one of
 * its buttons, re-posting itself until a dialog appears. It is therefore started before the action
 * that opens the dialog, and its future is awaited with a timeout. The log window, About, licence
 * request, foreign licence install and runtime configuration are each checked by their visible
 * results: saved text, labels, request text, hidden menus and the rewritten launcher file.
 */
package velvorio;

import static org.junit.jupiter.api.Assertions.*;

import Utilities.ApplicationKeySetFX;
import Utilities.MachineID;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velvorio.Dialogs.fxml.LogWindowController;
import velvorio.Dialogs.fxml.TableEntry;

/** Help and Tools jobs: log window, About, licence request and install, runtime configuration. */
class HelpJobsTest {

    /**
     * Shared by all tests in the class: the saved log, the chosen licence and the launcher folder
     * all go here.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Viewer.start();
    }

    /** The open dialogs' panes, on the FX thread. */
    static List<DialogPane> dialogs() {
        // The window list is copied before streaming so that dialogs opening or closing during the
        // scan do not disturb the iteration. Windows whose scene root is not a DialogPane are
        // ignored.
        return new ArrayList<>(Window.getWindows()).stream().map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).collect(Collectors.toList());
    }

    /** Once a dialog opens: reads it, then presses its button; the reading is the result. */
    static <T> CompletableFuture<T> readLater(Function<DialogPane, T> read, ButtonType press) {
        CompletableFuture<T> f = new CompletableFuture<>();
        // Only the first dialog pane found is read; with several open, the window list's order
        // decides which one.
        Platform.runLater(() -> dialogs().stream().findFirst().ifPresentOrElse(p -> {
            try {
                // A failing read completes the future exceptionally, but the button is still
                // pressed so the dialog does not stay open.
                f.complete(read.apply(p));
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
            ((Button) p.lookupButton(press)).fire();
        }, () -> readLater(read, press).whenComplete((v, t) -> {
            // Each retry is a fresh runLater with no limit, so it tries once per event cycle; the
            // caller's get timeout is what bounds the wait.
            if (t == null) f.complete(v); else f.completeExceptionally(t);
        })));
        return f;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass raises NoSuchFieldException.
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    void logWindowShowsLoggedMessagesFiltersSavesAndCloses() throws Exception {
        LogWindowController log = Viewer.fx(() -> {
            Viewer.doc.DebugMessaging(null);
            // DebugMessaging opens the log window; its controller is then read from the document's
            // private logWindow field.
            return field(Viewer.doc, "logWindow");
        });
        TextArea text = field(log, "fxTextWindow");
        // Both a logged warning and a System.out line are sent while both filters are still
        // ticked; both must end up in the saved log.
        Logger.getLogger("HelpJobsTest").warning("a logged message");
        System.out.println("a console line");
        Viewer.fx(() -> {
            // unticking both filters hands the console back
            ((CheckBox) field(log, "fxInfoCB")).fire();
            ((CheckBox) field(log, "fxErrorsCB")).fire();
            return null;
        });
        // Printed after both filters were unticked, so it must not reach the text area.
        System.out.println("not shown");
        Path saved = dir.resolve("log.txt");
        Viewer.fx(() -> {
            // saveLog is private, so it is called reflectively with the target file instead of
            // going through a file chooser.
            Method save = LogWindowController.class.getDeclaredMethod("saveLog", java.io.File.class);
            save.setAccessible(true);
            save.invoke(log, saved.toFile());
            // A close request is fired at the window itself; afterwards the window must be hidden
            // and the DebugMessages menu item unticked.
            log.fireEvent(new WindowEvent(log, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        String content = Files.readString(saved);
        assertTrue(content.contains("a logged message") && content.contains("a console line"), content);
        assertFalse(text.getText().contains("not shown"));
        assertFalse(log.isShowing());
        assertFalse(((CheckMenuItem) Viewer.node("DebugMessages")).isSelected());
    }

    @Test
    void aboutWithoutLicenceListsNoFeatures() throws Exception {
        // Collects every label text plus "name=value" for each table row, so an entry with an
        // empty value reads like "Features=".
        CompletableFuture<List<String>> shown = readLater(p -> {
            List<String> texts = p.lookupAll(".label").stream().map(n -> ((Label) n).getText())
                    .collect(Collectors.toList());
            for (Node n : p.lookupAll(".table-view")) {
                for (Object e : ((TableView<?>) n).getItems()) {
                    texts.add(((TableEntry) e).getName() + "=" + ((TableEntry) e).getValue());
                }
            }
            return texts;
        }, ButtonType.OK);
        Viewer.fx(() -> {
            Viewer.doc.AboutAppAction(null);
            return null;
        });
        // The read is started before AboutAppAction, and its result is then awaited for up to 30
        // s.
        List<String> texts = shown.get(30, TimeUnit.SECONDS);
        assertTrue(texts.contains("3.20.00 (Beta)"), texts.toString());
        assertTrue(texts.contains("No License Loaded"), texts.toString());
        assertTrue(texts.contains("Features="), texts.toString());
        assertTrue(texts.contains("os.name=" + System.getProperty("os.name")), texts.toString());
    }

    @Test
    void licenceRequestNamesProgramVersionAndMachine() throws Exception {
        // Presses the first button whose text starts with "Generate" and then reads the request
        // text; OK is pressed after the read.
        CompletableFuture<String> request = readLater(p -> {
            p.lookupAll(".button").stream().map(n -> (Button) n)
                    .filter(b -> b.getText().startsWith("Generate")).findFirst().get().fire();
            return ((TextArea) p.lookup(".text-area")).getText();
        }, ButtonType.OK);
        Viewer.fx(() -> {
            Viewer.doc.RequestLicense(null);
            return null;
        });
        String text = request.get(30, TimeUnit.SECONDS);
        // The request lists the application, version and machine on tab-separated lines, with the
        // version as major.minor.
        assertTrue(text.contains("Application:\t" + AppLicensing.getAppName() + "\nVersion:\t3.20\nMachineID:\t" + MachineID.getMachineID()),
                text);
    }

    @Test
    void foreignLicenceLeavesGatedMenusHidden() throws Exception {
        // made with the licence manager's classes and a key set of this test's own
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 1);
        // The licence is made for this machine with a key set built here, enables two features and
        // expires a year from now.
        byte[] licence = new ApplicationKeySetFX(AppLicensing.getAppName(), 3, 20, new Object[] {"Filtering", "Machine Learning"},
                null).createLicense(MachineID.getMachineID(), expiry, 3);
        Path chosen = Files.write(dir.resolve("chosen.lic"), licence);
        // The licence is installed as <app name>.lic in user.home and deleted in finally.
        Path installed = Path.of(System.getProperty("user.home"), AppLicensing.getAppName() + ".lic");
        try {
            List<String> errors = Viewer.fx(() -> {
                // what Install License does with the chosen file
                lordeVia.FileSystem.CopyFile(chosen.toString(), installed.toString());
                Method check = MainDocument.class.getDeclaredMethod("checkLicenses");
                check.setAccessible(true);
                check.invoke(Viewer.doc);
                // Headers are collected before OK is pressed on every open dialog; the licence
                // error dialog must be among them.
                List<String> headers = dialogs().stream().map(DialogPane::getHeaderText).collect(Collectors.toList());
                dialogs().forEach(p -> ((Button) p.lookupButton(ButtonType.OK)).fire());
                return headers;
            });
            // The install must copy the chosen file byte for byte.
            assertArrayEquals(licence, Files.readAllBytes(installed));
            assertTrue(errors.contains("License Error!"), errors.toString());
            assertFalse(((MenuItem) Viewer.node("fxFilteringMenu")).isVisible());
            assertFalse(((MenuItem) Viewer.node("fxImageMathMenu")).isVisible());
            assertFalse(((Node) Viewer.node("fxMLBtn")).isVisible());
        } finally {
            Files.deleteIfExists(installed);
        }
    }

    @Test
    void configureRuntimeWritesTheMemoryOption() throws Exception {
        // the launcher file lives under user.dir/app: point it at a temporary folder
        Path cfg = Files.createDirectories(dir.resolve("app")).resolve(AppLicensing.getAppName() + ".cfg");
        Files.writeString(cfg, "[Application]\napp.mainclass=velvorio.VelvoRio\n");
        String userDir = System.getProperty("user.dir");
        // user.dir points at the temporary folder only while the action runs and is restored in
        // finally.
        System.setProperty("user.dir", dir.toString());
        try {
            // One answer is queued for each dialog the action is expected to raise, before the
            // action runs.
            Viewer.answerLater("Field Missing", ButtonType.OK);
            Viewer.answerLater("Memory to allocate", ButtonType.OK);
            Viewer.answerLater("Restart required", ButtonType.OK);
            Viewer.fx(() -> {
                Viewer.doc.ConfigureAppRuntime(null);
                return null;
            });
        } finally {
            System.setProperty("user.dir", userDir);
        }
        // The existing lines must stay unchanged, followed by a new [JavaOptions] section that
        // holds the memory option accepted with OK.
        assertEquals(List.of("[Application]", "app.mainclass=velvorio.VelvoRio", "[JavaOptions]",
                "java-options=-Xms4G"), Files.readAllLines(cfg));
    }
}
