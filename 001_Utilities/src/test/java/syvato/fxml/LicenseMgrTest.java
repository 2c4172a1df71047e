/*
 * Drives the license manager's controllers and dialogs on the JavaFX thread and checks the key
 * sets, licenses and texts they produce. Each UI step goes through fx, which blocks the test
 * thread until the work finishes. A step that opens a dialog and waits on it is answered by tasks
 * queued earlier with Platform.runLater, which run while that dialog is showing. Licenses are made
 * for the current machine's id, so the tests do not depend on the machine.
 */
package syvato.fxml;

import static org.junit.jupiter.api.Assertions.*;

import Utilities.*;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.Calendar;
import java.util.concurrent.*;
import java.util.regex.*;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.input.Clipboard;
import javafx.stage.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import syvato.LicenseMgr;

/** Jobs of the license manager, run on the FX thread (under xvfb-run). */
class LicenseMgrTest {
    @TempDir Path dir;

    @BeforeAll
    static void startFx() {
        // startup throws IllegalStateException when the toolkit is already running, which is
        // ignored; implicit exit is off so closing the last window in one test does not stop the
        // toolkit for the next.
        try { Platform.startup(() -> {}); } catch (IllegalStateException started) { }
        Platform.setImplicitExit(false);
    }

    /**
     * Waits at most 60 seconds, after which a TimeoutException fails the test; an exception thrown
     * by work is unwrapped so the test sees it directly.
     */
    static <T> T fx(Callable<T> work) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> { try { f.complete(work.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
        try { return f.get(60, TimeUnit.SECONDS); } catch (ExecutionException e) { throw (Exception) e.getCause(); }
    }

    static DialogPane openPane(String header, ButtonType button) {
        // An empty header matches the first dialog that has the given button, which is how the key
        // set creator is found by its Apply button; no match throws NoSuchElementException.
        return Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r)
                .filter(p -> header.equals(p.getHeaderText()) || (header.isEmpty() && p.lookupButton(button) != null))
                .findFirst().orElseThrow();
    }

    static Button button(Parent root, String text) {
        return (Button) root.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    static Object call(Object target, String method, Object arg) throws Exception {
        // getDeclaredMethod matches the argument's runtime class exactly, so the private method
        // must take exactly that type, here File.
        Method m = target.getClass().getDeclaredMethod(method, arg.getClass());
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    File writeLicence(ApplicationKeySetFX aks, String machineID, long features) throws IOException {
        // An expiry one year ahead keeps the license valid while the test runs.
        Calendar exp = Calendar.getInstance();
        exp.add(Calendar.YEAR, 1);
        return Files.write(dir.resolve(machineID + ".lic"), aks.createLicense(machineID, exp, features)).toFile();
    }

    @Test
    void createKeySetWithFeaturesAndCancelAddsNoFeature() throws Exception {
        FXMLLoader loader = new FXMLLoader(LicenseMgr.class.getResource("fxml/LicenseMgr.fxml"));
        TableView<?> table = fx(() -> (TableView<?>) ((Parent) loader.load()).lookup("#fxTableView"));
        LicenseMgrController ctl = loader.getController();
        fx(() -> {
            // This task runs once fxCreateKeySet below has opened the creator; each Add Feature
            // press opens a nested dialog answered by the task queued just before it: the first
            // enters "Pro Mode" and presses OK, the second presses Cancel.
            Platform.runLater(() -> {
                DialogPane creator = openPane("", ButtonType.APPLY);
                ((TextField) creator.lookup("#fxAppName")).setText("Viewer");
                Platform.runLater(() -> {
                    DialogPane add = openPane("Add Feature", null);
                    ((TextField) add.lookup(".text-field")).setText("Pro Mode");
                    ((Button) add.lookupButton(ButtonType.OK)).fire();
                });
                button((Parent) creator.getContent(), "Add Feature").fire();
                Platform.runLater(() -> ((Button) openPane("Add Feature", null).lookupButton(ButtonType.CANCEL)).fire());
                button((Parent) creator.getContent(), "Add Feature").fire();
                ((Button) creator.lookupButton(ButtonType.APPLY)).fire();
            });
            ctl.fxCreateKeySet(null);
            return null;
        });
        ApplicationKeySetFX aks = (ApplicationKeySetFX) table.getItems().get(0);
        assertEquals("Viewer", aks.getAppName());
        // Only the feature confirmed with OK is kept, and its space is expected to be stored as an
        // underscore.
        assertArrayEquals(new Object[] {"Pro_Mode"}, aks.getFeatureSet());
    }

    @Test
    void keySetSavedAndLoadedStillMakesLicences() throws Exception {
        ApplicationKeySetFX aks = new ApplicationKeySetFX("Viewer", 2, 1, new Object[] {"A"}, null);
        File file = dir.resolve("v.keyset").toFile();
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) { oos.writeObject(aks); }
        FXMLLoader loader = new FXMLLoader(LicenseMgr.class.getResource("fxml/LicenseMgr.fxml"));
        TableView<?> table = fx(() -> (TableView<?>) ((Parent) loader.load()).lookup("#fxTableView"));
        LicenseMgrController ctl = loader.getController();
        ApplicationKeySetFX loaded = fx(() -> {
            call(ctl, "loadApplicationKeySet", file);
            return (ApplicationKeySetFX) table.getItems().get(0);
        });
        assertEquals(aks.getPubKey(), loaded.getPubKey());
        License lic = new License("Viewer", 2, 1);
        // A license made by the reloaded key set must verify against the original public key, so
        // the reloaded set still signs licenses that key accepts.
        assertTrue(lic.loadLicense(writeLicence(loaded, MachineID.getMachineID(), 1), aks.getPubKey()) && lic.isValid());
        fx(() -> { ctl.fxClearApp(null); return null; });
        assertTrue(table.getItems().isEmpty());
    }

    @Test
    void licenceIsValidForThisMachineAndShownByViewer() throws Exception {
        ApplicationKeySetFX aks = new ApplicationKeySetFX("Viewer", 3, 20, new Object[] {"Filter", "ML", "Export"}, null);
        File good = writeLicence(aks, MachineID.getMachineID(), 5);
        // The application name is given in upper case, so matching it with the key set's "Viewer"
        // is expected to ignore case.
        License lic = new License("VIEWER", 3, 20);
        assertTrue(fx(() -> lic.loadLicense(good, aks.getPubKey())));
        // Features 5 is binary 101: values 1 and 4 are on and 2 is off, so isValid(4) holds,
        // isValid(2) does not, and the viewer reports ML, the second feature, as not enabled.
        assertTrue(lic.isValid() && lic.isValid(4) && !lic.isValid(2));
        assertEquals(5, lic.getFeatures());
        assertTrue(viewerText(aks, good).contains("is valid!\n"));
        assertTrue(viewerText(aks, good).contains("Feature: ML is not enabled"));
    }

    @Test
    void foreignMalformedOrDamagedLicenceIsRefused() throws Exception {
        ApplicationKeySetFX aks = new ApplicationKeySetFX("Viewer", 3, 20, new Object[] {"Filter"}, null);
        // A license for another machine id is still reported as a license, only invalid, unlike
        // the unreadable file below.
        assertTrue(viewerText(aks, writeLicence(aks, "OTHERMACHINE", 1)).startsWith("License : is invalid!"));
        File damaged = Files.write(dir.resolve("bad.lic"), new byte[256]).toFile();
        assertEquals("Invalid license file!", viewerText(aks, damaged));
        License lic = new License("Viewer", 3, 20);
        assertFalse(fx(() -> lic.loadLicense(damaged, aks.getPubKey())) || lic.isValid());
        // A non-numeric minor version and a text with only four fields both fail decoding.
        assertThrows(InvalidLicenseException.class, () -> LicenseParser.decodeLicense("Viewer/3/x/ID/1/2030-01-01"));
        assertThrows(InvalidLicenseException.class, () -> LicenseParser.decodeLicense("Viewer/3/20/ID"));
    }

    String viewerText(ApplicationKeySetFX aks, File licence) throws Exception {
        return fx(() -> {
            // The fxml is loaded directly so its controller can be given the key set and a file
            // without showing a dialog.
            FXMLLoader loader = new FXMLLoader(ClientLicenseViewer.class.getResource("fxml/ClientLicenseViewer.fxml"));
            Parent root = loader.load();
            Utilities.fxml.ClientLicenseViewerController ctl = loader.getController();
            ctl.setData(aks);
            call(ctl, "loadLicenseFile", licence);
            return ((TextArea) root.lookup("#fxLicenseText")).getText();
        });
    }

    @Test
    void requestTextAndSourceTextAreCopied() throws Exception {
        String request = new License("Viewer", 3, 20).getLicenseRequest();
        assertEquals("Viewer/3/20/" + MachineID.getMachineID(), request);
        String copied = fx(() -> {
            Parent root = (Parent) new LicenseRequestDlg(request).getDialogPane().getContent();
            button(root, "Generate Request").fire();
            button(root, "Copy to Clipboard").fire();
            return Clipboard.getSystemClipboard().getString();
        });
        // The copied text shows the version as major.minor, here 3 and 20 as 3.20.
        assertTrue(copied.startsWith("Application:\tViewer\nVersion:\t3.20\nMachineID:\t" + MachineID.getMachineID() + "\n"));

        ApplicationKeySetFX aks = new ApplicationKeySetFX("Viewer", 3, 20, new Object[] {"Filter", "Machine Learning"}, null);
        String source = fx(() -> {
            button((Parent) new LicenseSrcDlg(aks.getSourceData()).getDialogPane().getContent(), "Copy to Clipboard").fire();
            return Clipboard.getSystemClipboard().getString();
        });
        // The second feature gets the bit value 0x0002, and its name is upper-cased with the space
        // replaced by an underscore.
        assertTrue(source.contains("APPFEATURE_MACHINE_LEARNING = 0x0002;"));
        // The public key is written as several quoted string pieces after PUBLICKEY; joining every
        // quoted piece from there must give back the exact key text.
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(source.substring(source.indexOf("PUBLICKEY")));
        StringBuilder key = new StringBuilder();
        while (m.find()) key.append(m.group(1));
        assertEquals(aks.getPubKey(), key.toString());
    }

    @Test
    void startAndEveryViewLoadWithTheirControllers() throws Exception {
        ApplicationKeySetFX aks = new ApplicationKeySetFX("Viewer", 1, 0, new Object[] {"A"}, null);
        Stage stage = fx(() -> { Stage s = new Stage(); new LicenseMgr().start(s); return s; });
        assertTrue(stage.isShowing() && stage.getScene().getRoot().lookup("#fxTableView") != null);
        fx(() -> {
            for (Dialog<?> d : new Dialog<?>[] {new ClientLicenseGenerator(aks), new ClientLicenseViewer(aks),
                    new LicenseRequestDlg("A/1/0/ID"), new LicenseSrcDlg("src"), new syvato.AppKeySetCreator()}) {
                assertNotNull(d.getDialogPane().getContent());
            }
            Parent about = (Parent) new LicenseMgrAbout().getDialogPane().getContent();
            assertEquals("2.0", ((Label) about.lookup("#fxAppVersion")).getText());
            // Closing the stage leaves the toolkit running because implicit exit is off.
            stage.close();
            return null;
        });
    }
}
