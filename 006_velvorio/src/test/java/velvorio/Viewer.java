package velvorio;

import Dicom.DicomSeries;
import Dicom.Synth;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: the main window started as VelvoRio starts it (its FXML, the Terms of Use answered
 * Yes), and series opened as File ▸ Open opens them (DicomLoader, then the series' initialization
 * task, then the canvas). user.home is the build's test-home folder (see the pom).
 */
final class Viewer {

    static FXMLLoader loader;
    static MainDocument doc;
    static Stage stage;

    static <T> T fx(Callable<T> work) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(work.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.get(120, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
        }
    }

    /** Presses the given button of the first open dialog whose header text contains the words. */
    static void answerLater(String header, ButtonType button) {
        Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r)
                .filter(p -> p.getHeaderText() != null && p.getHeaderText().contains(header)
                        || p.getContentText() != null && p.getContentText().contains(header)
                        || header.isEmpty())
                .findFirst().ifPresentOrElse(p -> ((Button) p.lookupButton(button)).fire(),
                        () -> answerLater(header, button)));
    }

    /** The element of the main window with that fx:id. */
    @SuppressWarnings("unchecked")
    static <T> T node(String fxId) {
        return (T) loader.getNamespace().get(fxId);
    }

    static ImageCanvasFX canvas() {
        return node("myImageCanvas");
    }

    /** Starts the toolkit once and opens the main window, answering the Terms of Use with Yes. */
    static MainDocument start() throws Exception {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException started) {
        }
        Platform.setImplicitExit(false);
        Files.createDirectories(Path.of(System.getProperty("user.home")));
        return fx(() -> {
            if (stage != null) {
                stage.close();
            }
            Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r)
                    .filter(p -> p.lookupButton(ButtonType.YES) != null).findFirst()
                    .ifPresent(p -> ((Button) p.lookupButton(ButtonType.YES)).fire()));
            loader = new FXMLLoader(VelvoRio.class.getResource("MainDocument.fxml"));
            Parent root = loader.load();
            doc = loader.getController();
            stage = new Stage();
            doc.setStage(stage);
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            return doc;
        });
    }

    static <T> T run(Task<T> task) throws Exception {
        Thread t = new Thread(task);
        t.start();
        return task.get(120, TimeUnit.SECONDS);
    }

    /** Reads the files as File ▸ Open does and hands the initialized series to the canvas. */
    static DicomSeries open(List<Path> files) throws Exception {
        String[] names = files.stream().map(Path::toString).toArray(String[]::new);
        DicomLoader dl = new DicomLoader(names, true);
        run(dl);
        DicomSeries ds = dl.getResult();
        run(ds.getInitializationTask(false));
        fx(() -> {
            canvas().setupData(ds);
            return null;
        });
        return ds;
    }

    /**
     * A PET series of the given slices (3 mm apart) and frames (60 s each), 4x4 voxels of
     * raw + column, raw growing by 10 each frame: the files, in a new folder of dir.
     */
    static List<Path> pet(Path dir, String series, int slices, int frames, int raw) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(series));
        List<Path> files = new ArrayList<>();
        for (int f = 0; f < frames; f++) {
            for (int s = 0; s < slices; s++) {
                String time = String.format("10%02d00", f);
                files.add(Synth.pet(folder, series, f * slices + s + 1, f * slices + s + 1, 3.0 * s, time, slices,
                        frames, frames > 1 ? "START" : "NONE", 1.0, raw + 10 * f));
            }
        }
        return files;
    }
}
