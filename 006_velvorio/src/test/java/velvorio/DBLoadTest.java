/*
 * Loads a series through the PatientDBQuery dialog against a MariaDB database named by TEST_DB_*
 * variables. Setup builds the schema from the bundled SQL, deletes rows left under the same keys,
 * writes a three-file PET series to a temporary folder, inserts patient, study, series and image
 * rows pointing at it, then starts the viewer. The first test opens the dialog from File ▸ Load,
 * fills and connects, picks the series by its tree labels, and waits for three loaded images. It
 * then checks aggregate selection and the answer after closing. The second test expects a wrong
 * password to leave the tree without a root.
 */
package velvorio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velvorio.Dialogs.DBParameters;
import velvorio.Dialogs.PatientDBQuery;

/** File ▸ Load: the series chosen in PatientDBQuery from the MariaDB test database (TEST_DB_*). */
class DBLoadTest {

    /**
     * Every variable except the port is null when unset; the port falls back to 3306.
     */
    static final String HOST = System.getenv("TEST_DB_HOST"), PORT = System.getenv().getOrDefault("TEST_DB_PORT", "3306"),
            USER = System.getenv("TEST_DB_USER"), PWD = System.getenv("TEST_DB_PASSWORD"), DB = System.getenv("TEST_DB_NAME");
    /**
     * These keys tie the inserted rows to the tree labels searched for below and to the rows clean
     * deletes.
     */
    static final String MRN = "MRN-T11", STUDY = "1.2.826.0.1.3680043.9.7011.1", SERIES = "1.2.826.0.1.3680043.9.7011.2";

    @TempDir
    static Path dir;
    static Connection conn;
    static List<Path> files;

    @BeforeAll
    static void database() throws Exception {
        // A failed assumption in @BeforeAll aborts every test of the class before any connection
        // is made, so conn stays null.
        Assumptions.assumeTrue(HOST != null, "TEST_DB_HOST is not set");
        conn = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + DB, USER, PWD);
        // Stripping "--" comments to the line end keeps a semicolon inside a comment from
        // splitting a statement, and turns comment-only chunks into blanks, which the loop skips.
        String schema = new String(PatientDBQuery.class.getResourceAsStream("/velvorio/sql/schema.sql").readAllBytes(),
                StandardCharsets.UTF_8).replaceAll("--.*", "");
        for (String sql : schema.split(";")) {
            if (!sql.isBlank()) conn.createStatement().execute(sql);
        }
        // Rows an earlier run may have left under the same keys are removed before inserting
        // again.
        clean();
        // Three slices of one frame, matching the three images the first test waits for.
        files = Viewer.pet(dir, SERIES, 3, 1, 100);
        insert("DICOMPatients", MRN, "TEST^ELEVEN", "M");
        insert("DICOMStudies", STUDY, "20240102", "100000", "PET study", MRN);
        insert("DICOMSeries", SERIES, "20240102", "100000", "PT", "PET WB", STUDY);
        // Image rows store paths relative to dir; the dialog joins them back with the image path
        // typed into dbImagePath.
        for (Path f : files) insert("DICOMImages", SERIES, dir.relativize(f).toString());
        Viewer.start();
    }

    static void insert(String table, String... values) throws Exception {
        // Values are positional, so they must follow the table's column order in the schema. Three
        // values give "(?,?,?)"; with none, repeat(-1) throws IllegalArgumentException.
        PreparedStatement st = conn.prepareStatement("INSERT INTO " + table + " VALUES (?" + ",?".repeat(values.length - 1) + ")");
        for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
        st.executeUpdate();
    }

    @AfterAll
    static void clean() throws Exception {
        // Runs both before the inserts and after all tests, and returns early when the assumption
        // stopped setup before connecting.
        if (conn == null) return;
        for (String[] t : new String[][] { { "DICOMPatients", "PatientID", MRN }, { "DICOMStudies", "PatientID", MRN },
                { "DICOMSeries", "StudyInsta", STUDY }, { "DICOMImages", "SeriesInst", SERIES } }) {
            PreparedStatement st = conn.prepareStatement("DELETE FROM " + t[0] + " WHERE " + t[1] + "=?");
            st.setString(1, t[2]);
            st.executeUpdate();
        }
    }

    /**
     * Looks a node up by id with the CSS selector "#id"; the unchecked cast takes the caller's
     * type, so a wrong type fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    static <T> T n(PatientDBQuery d, String id) {
        return (T) d.getScene().lookup("#" + id);
    }

    static TreeItem<String> child(TreeItem<String> parent, String label) {
        // A missing label throws NoSuchElementException, which fails the test at the tree level
        // that lacks it.
        return parent.getChildren().stream().filter(c -> c.getValue().equals(label)).findFirst().orElseThrow();
    }

    @Test
    void loadsTheSeriesChosenInTheTree() throws Exception {
        // Posted without waiting for it, so this thread stays free to poll for the dialog the
        // action opens.
        Platform.runLater(() -> {
            try {
                Viewer.doc.LoadPrimaryAction(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        PatientDBQuery d = null;
        // Up to 300 lookups, with 50 ms slept after each miss, bound the wait to about 15 s; d
        // stays null if the dialog never shows.
        for (int i = 0; i < 300 && d == null; i++, Thread.sleep(50)) {
            d = Viewer.fx(() -> (PatientDBQuery) Window.getWindows().stream().filter(w -> w instanceof PatientDBQuery && w.isShowing())
                    .findFirst().orElse(null));
        }
        // An effectively final copy so the lambdas below can use it.
        PatientDBQuery dlg = d;
        TreeItem<String> series = Viewer.fx(() -> {
            ((TextField) n(dlg, "dbHost")).setText(HOST);
            ((TextField) n(dlg, "dbPort")).setText(PORT);
            ((TextField) n(dlg, "dbUsername")).setText(USER);
            ((TextField) n(dlg, "dbPassword")).setText(PWD);
            ((TextField) n(dlg, "dbImagePath")).setText(dir.toString());
            Button connect = n(dlg, "ConnectToDBBtn");
            // When the dialog opens already connected, it is disconnected first so the connection
            // uses the fields just set.
            if (connect.getText().equals("Disconnect")) connect.fire();
            connect.fire();
            ((ComboBox<String>) n(dlg, "dbCatalog")).getSelectionModel().select(DB);
            TreeView<String> tree = n(dlg, "TreeViewOfDB");
            // Labels follow the inserted rows: patient "name [MRN] (sex)", study "date time :
            // description", series "date time [modality] description".
            TreeItem<String> s = child(child(child(tree.getRoot(), "TEST^ELEVEN [MRN-T11] (M)"), "20240102 100000 : PET study"),
                    "20240102 100000 [PT] PET WB");
            tree.getSelectionModel().select(s);
            return s;
        });
        // The selected series must give exactly the generated files, in the same order.
        assertArrayEquals(files.stream().map(Path::toString).toArray(), Viewer.fx(dlg::getSelectedFiles));
        Viewer.fx(() -> {
            ((Button) n(dlg, "SelectDataBtn")).fire();
            return null;
        });
        // Waits up to 600 × 50 ms, about 30 s, for the canvas to report primary data.
        for (int i = 0; i < 600 && !Viewer.fx(() -> Viewer.canvas().hasPrimaryData()); i++) Thread.sleep(50);
        assertEquals(3, Viewer.fx(() -> Viewer.canvas().getPrimaryData().size()));

        // aggregate: a selected patient is skipped, the series gives its files
        Viewer.fx(() -> {
            dlg.fxAggregateSeries.fire();
            TreeView<String> tree = n(dlg, "TreeViewOfDB");
            // The patient is selected before the series, so the count below shows that the patient
            // selection adds no files of its own.
            tree.getSelectionModel().select(series.getParent().getParent());
            tree.getSelectionModel().select(series);
            return null;
        });
        assertEquals(files.size(), Viewer.fx(dlg::getSelectedFiles).length);
        // closed without Select Data, after an earlier Select Data: no answer to load
        assertFalse(Viewer.fx(() -> {
            // Queued so the hide runs only after showAndWaitForResponse has started waiting; done
            // in the other order, the call would block with nothing left to close the dialog.
            Platform.runLater(dlg::hide);
            return dlg.showAndWaitForResponse();
        }));
    }

    @Test
    void wrongPasswordLeavesTheTreeEmpty() throws Exception {
        // Built directly from DBParameters with a wrong password, skipping File ▸ Load.
        PatientDBQuery d = Viewer.fx(() -> new PatientDBQuery(
                new DBParameters("com.mysql.cj.jdbc.Driver", HOST, PORT, USER, "wrong" + PWD, DB, dir.toString())));
        assertNull(Viewer.fx(() -> ((TreeView<?>) n(d, "TreeViewOfDB")).getRoot()));
        assertEquals("Connect", Viewer.fx(() -> ((Button) n(d, "ConnectToDBBtn")).getText()));
    }
}
