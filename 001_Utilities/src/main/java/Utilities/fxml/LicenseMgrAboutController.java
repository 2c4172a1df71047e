package Utilities.fxml;

import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class LicenseMgrAboutController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        fxAppAuthor.setText("Sam Author (sam.author@mail.example)");
        fxAppCopyright.setText(String.format("Copyright %d Sam Author", Calendar.getInstance().get(Calendar.YEAR)));
        fxAppVersion.setText("2.0");
        
        // PropertyValueFactory finds the TableEntry accessor for "name" by reflection at render
        // time, so renaming getName would leave the column empty without a compile error.
        fxRuntimePropertyColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        // Setting min, preferred and max to the same 200 pixels fixes the property column's width;
        // the value column keeps its default sizing.
        fxRuntimePropertyColumn.setMinWidth(200);
        fxRuntimePropertyColumn.setPrefWidth(200);
        fxRuntimePropertyColumn.setMaxWidth(200);
        fxRuntimeValueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        fxRuntimeTableView.setItems(runtimeData);
        
        fxSystemPropertyColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        fxSystemPropertyColumn.setMinWidth(200);
        fxSystemPropertyColumn.setPrefWidth(200);
        fxSystemPropertyColumn.setMaxWidth(200);
        fxSystemValueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        fxSystemTableView.setItems(systemData);
        
        loadRuntimeTable();
        
        loadSystemTable();
    }
    
    /**
     * These fields are declared after initialize but are set when the object is constructed, which
     * happens before FXMLLoader calls initialize.
     */
    private final ObservableList<TableEntry> runtimeData = FXCollections.observableArrayList();
    private final ObservableList<TableEntry> systemData = FXCollections.observableArrayList();

    @FXML
    private Label fxAppVersion;
    @FXML
    private Label fxAppAuthor;
    @FXML
    private Label fxAppCopyright;
    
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
    
    private void loadRuntimeTable() {
        // clear out the data table
        runtimeData.clear();
        // 1_048_576 is 1024 × 1024. The divisions below are integer divisions, so 1.9 MB of free
        // memory shows as 1.
        int bytesInMB = 1_048_576;
        Runtime runtime = Runtime.getRuntime();
        // freeMemory is measured within the currently allocated total, not within the maximum the
        // heap may grow to.
        runtimeData.add(new TableEntry("Memory - Avail (MB)", String.format("%d", (runtime.freeMemory() / bytesInMB))));
        runtimeData.add(new TableEntry("Memory - Total (MB)", String.format("%d", (runtime.totalMemory() / bytesInMB))));
        runtimeData.add(new TableEntry("Memory - Max (MB)", String.format("%d", (runtime.maxMemory() / bytesInMB))));
        runtimeData.add(new TableEntry("Processors", String.format("%d", runtime.availableProcessors())));
    }
    
    private void loadSystemTable() {
        // clear out the data table
        systemData.clear();
        Properties SysProps = System.getProperties();
        // Keys come in the Properties hash table's order, so the system table is not sorted by
        // name.
        Enumeration<Object> keys = SysProps.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = SysProps.getProperty(key);
            systemData.add(new TableEntry(key, val));
        }
    }

}
