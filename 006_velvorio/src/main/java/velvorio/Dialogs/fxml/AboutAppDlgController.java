package velvorio.Dialogs.fxml;

import velvorio.Dialogs.VersionInfoClass;

import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

/**
 * Controller for about application dialog box, lists runtime, system, and
 * licensing information
 */
public class AboutAppDlgController
{

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Label fxVersionInfo;

    @FXML
    private Label fxAuthorInfo;

    @FXML
    private Label fxCopyrightInfo;

    @FXML
    private Label fxLicenseInfo;

    @FXML
    private TableView<TableEntry> fxRuntimeTableView;

    @FXML
    private TableColumn<?, ?> fxRuntimePropertyColumn;

    @FXML
    private TableColumn<?, ?> fxRuntimeValueColumn;

    @FXML
    private TableView<TableEntry> fxSystemTableView;

    @FXML
    private TableColumn<?, ?> fxSystemPropertyColumn;

    @FXML
    private TableColumn<?, ?> fxSystemValueColumn;

    /**
     * Once initialize sets this as the runtime table's items, rows added here, including the one
     * from setData, appear without a refresh.
     */
    private final ObservableList<TableEntry> runtimeData = FXCollections.observableArrayList();

    private final ObservableList<TableEntry> systemData = FXCollections.observableArrayList();

    public void setData (VersionInfoClass _versionInfo, String _licExpiration, List<String> _features)
    {
        fxVersionInfo.textProperty().set(_versionInfo.getVersionString());
        fxLicenseInfo.textProperty().set(_licExpiration);
        // Joins the feature names with a comma and a space, so ["A", "B"] shows as "A, B" and an
        // empty list shows an empty value; the row lands after the four rows from
        // loadRuntimeTable.
        runtimeData.add(new TableEntry("Features", String.join(", ", _features)));
    }

    private void loadRuntimeTable ()
    {
        runtimeData.clear();
        // memory figures are reported in megabytes
        int bytesInMB = 1024 * 1024;
        Runtime runtime = Runtime.getRuntime();
        // Integer division by 1,048,576 truncates, so 268,435,456 free bytes show as 256 and 1.9
        // MB shows as 1.
        runtimeData.add(new TableEntry("Memory - Avail (MB)",
                String.format("%d", runtime.freeMemory() / bytesInMB)));
        runtimeData.add(new TableEntry("Memory - Total (MB)",
                String.format("%d", runtime.totalMemory() / bytesInMB)));
        runtimeData.add(new TableEntry("Memory - Max (MB)",
                String.format("%d", runtime.maxMemory() / bytesInMB)));
        runtimeData.add(new TableEntry("Processors",
                String.format("%d", runtime.availableProcessors())));
    }

    private void loadSystemTable ()
    {
        systemData.clear();
        Properties sysProps = System.getProperties();
        // Properties is a Hashtable, so the keys come in no set order and the rows follow that
        // order.
        for (Enumeration<Object> keys = sysProps.keys(); keys.hasMoreElements();)
        {
            // The cast assumes every key is a String; any other key type throws ClassCastException
            // here.
            String key = (String) keys.nextElement();
            String val = sysProps.getProperty(key);
            systemData.add(new TableEntry(key, val));
        }
    }

    @FXML
    public void initialize ()
    {
        // These checks run only when assertions are enabled with -ea; otherwise a missing fx:id
        // shows up later as a NullPointerException.
        assert fxVersionInfo != null : "fx:id=\"fxVersionInfo\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxAuthorInfo != null : "fx:id=\"fxAuthorInfo\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxCopyrightInfo != null : "fx:id=\"fxCopyrightInfo\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxLicenseInfo != null : "fx:id=\"fxLicenseInfo\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxRuntimeTableView != null : "fx:id=\"fxRuntimeTableView\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxRuntimePropertyColumn != null : "fx:id=\"fxRuntimePropertyColumn\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxRuntimeValueColumn != null : "fx:id=\"fxRuntimeValueColumn\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxSystemTableView != null : "fx:id=\"fxSystemTableView\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxSystemPropertyColumn != null : "fx:id=\"fxSystemPropertyColumn\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";
        assert fxSystemValueColumn != null : "fx:id=\"fxSystemValueColumn\" was not injected: check your FXML file 'AboutAppDlg.fxml'.";

        fxAuthorInfo.setText("Sam Doe");
        fxCopyrightInfo.setText(String.format("Copyright %d Example Imaging Lab", Calendar.getInstance().get(Calendar.YEAR)));
        fxLicenseInfo.setText("Pending");

        // The columns are declared with wildcard types, so the raw Callback cast is needed to
        // assign the factory. TableEntry has no nameProperty method, so PropertyValueFactory falls
        // back to getName and cells do not follow later setName or setValue calls.
        fxRuntimePropertyColumn.setCellValueFactory((Callback) new PropertyValueFactory("name"));
        fxRuntimeValueColumn.setCellValueFactory((Callback) new PropertyValueFactory("value"));
        fxRuntimeTableView.setItems(runtimeData);

        fxSystemPropertyColumn.setCellValueFactory((Callback) new PropertyValueFactory("name"));
        fxSystemValueColumn.setCellValueFactory((Callback) new PropertyValueFactory("value"));
        fxSystemTableView.setItems(systemData);

        loadRuntimeTable();
        loadSystemTable();
    }
}
