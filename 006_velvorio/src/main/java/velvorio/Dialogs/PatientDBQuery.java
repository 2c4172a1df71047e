package velvorio.Dialogs;

import velvorio.AppProperties;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lordeVia.DBTools;

/**
 * PatientDBQuery: 
 * provides information necessary to query a dicom catalog and return a selected series.
 */
public class PatientDBQuery extends Stage implements Initializable, AppProperties
{
    private Connection conn = null;
    private final DBParameters reqParameters = new DBParameters(); // required SQL parameters
    
    private boolean response = false;
    private boolean forceSeriesAggregation = false;
    
    private SQLDBbuilder.DBSORTORDER dbSortOrder; // current sort order
    
    private TreeItem rootNode = null; // MVC pattern : the model object, shown as the root of the tree view
    
    @FXML private ComboBox<String> dbDriver;
    @FXML private TextField dbHost;
    @FXML private TextField dbPort;
    @FXML private ComboBox<String> dbCatalog;
    @FXML private TextField dbUsername;
    @FXML private PasswordField dbPassword;
    @FXML private TextField dbImagePath;
    @FXML private AnchorPane PatientDBQueryDlg;
    @FXML private ToggleGroup SortGroup;
    @FXML private CheckBox ShowHidePwdBtn;
    @FXML private TextField PasswordTextField;
    @FXML private TreeView<String> TreeViewOfDB;
    @FXML private Button ConnectToDBBtn;
    @FXML private Button SelectDataBtn;
    @FXML public CheckBox fxAggregateSeries;
    
    public PatientDBQuery(DBParameters dbParameters) throws IOException
    {
        super();
        setTitle("Load from DICOM Database");
        // This copy must run before load() below, because initialize() reads reqParameters to fill
        // the fields and connect.
        reqParameters.copyFrom(dbParameters); // makes a copy so that altering params has no effect on original
        // load the GUI
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("fxml/PatientDBQuery.fxml"));
        // The controller must be set before load(), so FXML injects the @FXML fields into this
        // object and calls initialize() on it.
        fxmlLoader.setController(this);
        initModality(Modality.APPLICATION_MODAL);

        // load() runs initialize() synchronously, which may try to connect using the copied
        // parameters.
        Parent root = fxmlLoader.load();
        Scene scene = new Scene(root);
        setScene(scene);
        getScene().getWindow().sizeToScene();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // dbSortOrder must be set here: setRootNode and the sort buttons read it, and the buttons
        // call equals() on it.
        dbSortOrder = SQLDBbuilder.DBSORTORDER.PatientNam; // the default sort order
        // populate the driver combo box
        ObservableList<String> Drivers = FXCollections.observableArrayList();
        // Only drivers already registered with DriverManager are offered, listed by class name.
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while(drivers.hasMoreElements())
        {
            Driver d = drivers.nextElement();
            Drivers.add(d.getClass().getCanonicalName());
        }
        dbDriver.setItems(Drivers);
        // If no driver is registered, nothing is selected and getDriver() returns null.
        if(dbDriver.getItems().size() > 0)
            dbDriver.getSelectionModel().select(0);
        // Only a user choice of driver is written back to reqParameters.
        dbDriver.setOnAction((event) -> {
            String selectedDriver = dbDriver.getValue();
            reqParameters.setDriver(selectedDriver);
            });
        
        // A null root clears the tree view before any catalog is chosen.
        setRootNode(null); // so that all cascading menus can get ready
        // dbCatalog see PopulateCatalogs(...)
        dbCatalog.setOnAction((event) 
                -> {
                    String selectedCatalog=dbCatalog.getValue();
                    // The value can be null, for example after the catalog list is cleared on
                    // disconnect; the tree is then left as it is.
                    if(selectedCatalog != null)
                        {
                            reqParameters.setCatalog(selectedCatalog);
                            setRootNode(selectedCatalog);
                        }
                    } );
        // set up the toggle
        // Initially only the password field should be visible
        // Toggled on the PasswordTextField should be visible, and of course the other not
        PasswordTextField.setManaged(false);
        // These are only the initial states; the bindings below decide visibility from then on.
        PasswordTextField.setVisible(false);

        // Bind managed to selected property of the check box.
        PasswordTextField.managedProperty().bind(ShowHidePwdBtn.selectedProperty());
        PasswordTextField.visibleProperty().bind(ShowHidePwdBtn.selectedProperty());
        dbPassword.managedProperty().bind(ShowHidePwdBtn.selectedProperty().not());
        dbPassword.visibleProperty().bind(ShowHidePwdBtn.selectedProperty().not());
        // bind both password field to have same value always.
        PasswordTextField.textProperty().bindBidirectional(dbPassword.textProperty());
        // end toggle
        
        // setup and make a connection
        if(!reqParameters.getDriver().isEmpty() && dbDriver.getItems().contains(reqParameters.getDriver()))
            {
                dbDriver.getSelectionModel().select(reqParameters.getDriver());
            }
        setHost(reqParameters.getHost());
        setPort(reqParameters.getPort());
        setUsername(reqParameters.getUsername());
        setPassword(reqParameters.getPassword());
        setImagePath(reqParameters.getImagePath());
        String defCatalog = reqParameters.getCatalog();
        // conn is still null here, so this call tries to connect. On success the tree is rebuilt
        // for the stored catalog, but only if that catalog exists on the server.
        if(connectToDB(defCatalog))
        {
            setRootNode(defCatalog);
        }
        
        // Register for the file selection events
        TreeViewOfDB.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener()
                {
                    @Override
                    public void changed(ObservableValue ov, Object t, Object t1)
                        {
                            // t1 is null when the selection is cleared; isSeriesSelectable treats
                            // null as not selectable.
                            NodeClass selectedNode = (NodeClass) t1;
                            // enable the "Select Data" only if the selected series can be selected
                            SelectDataBtn.setDisable(isSeriesSelectable(selectedNode)?false:true);
                        }
                } );
        // Setting the box this way raises no ActionEvent, so the tree keeps its selection mode
        // from the FXML.
        fxAggregateSeries.selectedProperty().set(false);
    }
    
    /**
     * returns true if the series can be selected
     * checks that the modality is correct and that the imagepath is an appropriate path
     * @param nc the node class being considered
     * @return true if the series can be selected
     */
    private boolean isSeriesSelectable(NodeClass nc)
    {
        boolean isValid = false;
        // The class must be exactly SeriesNode, so patient, study and database nodes never enable
        // "Select Data".
        if(nc != null && nc.getClass().equals(SeriesNode.class))
            {
                SeriesNode sn = (SeriesNode) nc;
                // Accepted modalities are PT, CT, MR and NM, compared ignoring case; getModality()
                // must not be null.
                isValid = sn.getModality().equalsIgnoreCase("PT") ||
                          sn.getModality().equalsIgnoreCase("CT") ||
                          sn.getModality().equalsIgnoreCase("MR") ||
                          sn.getModality().equalsIgnoreCase("NM");
                String suggestedPath = dbImagePath.getText();
                // The assignment is inside the condition: isValid becomes false when the path text
                // is null.
                if((isValid = isValid && (suggestedPath != null)))
                    {
                        File filePath = new File(dbImagePath.getText());
                        // The image directory is checked on disk every time the selection changes.
                        isValid = isValid && (filePath.exists() && filePath.isDirectory());
                    }
            }
        return isValid;
    }
    
    /**
     * returns the SQL connection that may be useful to others.
     * @return The connection to the database.
     */
    private Connection getConnection()
    {
        return conn;
    }
    
//
//   The following private functions set or get information for the dialog
//    
    private String getDriver()
        {
            return dbDriver.getSelectionModel().getSelectedItem();
        }
    
    private void setDriver(String _driver)
        {
            if(dbDriver.getItems().contains(_driver))
                {
                    dbDriver.getSelectionModel().select(_driver);
                }
        }
    
    private String getHost()
    {
        return dbHost.getText();
    }
    private void setHost(String _host)
    {
        dbHost.setText(_host);
    }
    
    private String getPort()
    {
        return dbPort.getText();
    }
    private void setPort(String _port)
    {
        dbPort.setText(_port);
    }
    
    private String getUsername()
    {
        return dbUsername.getText();
    }
    private void setUsername(String _username)
    {
        dbUsername.setText(_username);
    }
    
    private String getPassword()
    {
        return dbPassword.getText();
    }
    private void setPassword(String _password)
    {
        dbPassword.setText(_password);
    }
    
    private String getImagePath()
    {
        return dbImagePath.getText();
    }
    private void setImagePath(String _imagepath)
    {
        dbImagePath.setText(_imagepath);
    }
    
    private String getCatalog()
    {
        // While disconnected the list is empty, so the stored catalog is returned, letting the
        // next connect restore it.
        if(dbCatalog.getItems().isEmpty())
            return reqParameters.getCatalog();
        return dbCatalog.getSelectionModel().getSelectedItem();
    }
    
    /**
     * get the parameters of this dialog and place them in _target 
     * A deep copy of parameters used for this dialog
     * @param _target a non-null Parameters object
     * @return _target
     */
    public DBParameters getParameters(DBParameters _target)
        {
            _target.setDriver(getDriver());
            _target.setHost(getHost());
            _target.setPort(getPort());
            _target.setUsername(getUsername());
            _target.setCatalog(getCatalog());
            _target.setPassword(dbPassword.getText());
            _target.setImagePath(dbImagePath.getText());
            return _target;
        }

    /**
     * create the tree structure starting from _root based on the MVC pattern. 
     * @param _root the root of tree
     * @return the root node 
     */
    private DatabaseNode setRootNode(String _root)
    {
        // null clears the tree. An unknown catalog leaves rootNode unchanged and reapplies it to
        // the view.
        if(_root == null)
            {
                //  make _root empty
                rootNode = null;
            }
        else if(DBTools.catalogExists(conn, _root))
            {
                rootNode = new DatabaseNode(_root);
                if(getConnection() != null)
                    {
                        // The catalog is switched on the connection before populate(), which
                        // queries through that connection.
                        DBTools.setCatalog(getConnection(), _root);
                        DatabaseNode dn = (DatabaseNode) rootNode;
                        // The sort order must be set before populate(), which builds the children
                        // in that order.
                        dn.setSortOrder(getSortOrder());
                        dn.populate(getConnection());
                    }
            }
        TreeViewOfDB.setRoot(rootNode);
        return (DatabaseNode) rootNode;

    }

    /**
     * Populate the dropdown list with catalogs
     * @param defCatalog the default catalog to select
     */
    private void populateCatalogs(String defCatalog)
    {
        // The list is cleared first, so a failing getCatalogs() leaves it empty rather than stale.
        dbCatalog.getItems().clear();
        try {
            ObservableList<String> Catalogs = FXCollections.observableArrayList(DBTools.getCatalogs(getConnection()));
            dbCatalog.setItems(Catalogs);
            // defCatalog must be non-null. The tree is built only when the default catalog is in
            // the list returned by the server.
            if(!defCatalog.isEmpty())
                {
                    dbCatalog.getSelectionModel().select(defCatalog);
                    if(Catalogs.contains(defCatalog))
                        {
                            dbCatalog.getSelectionModel().select(defCatalog);
                            setRootNode(defCatalog);
                        }
                }
            } catch (SQLException ex) {
            Logger.getLogger(PatientDBQuery.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * if no connection is made, then make one, populate the catalogs and select the default catalog
     * if a connection is made, then free up the connection and clear all of the catalogs
     * @param defCatalog the default catalog.
     * @return true if a connection was made
     */
    private boolean connectToDB(String defCatalog)
    {
        // This toggles: with no connection it connects, otherwise it disconnects.
        if(conn == null)
            {
                String strDriver = dbDriver.getSelectionModel().getSelectedItem();
                // Without a selected driver no connection is attempted. Driver, host, port and
                // username are trimmed; the password is passed as typed.
                if(strDriver == null)
                    return false;
                strDriver = strDriver.trim();
                String strHost = dbHost.getText();
                strHost = strHost.trim();
                String strPort = dbPort.getText();
                strPort = strPort.trim();
                String url = DBTools.composeURL(strDriver, strHost, strPort);
                // A null result means no connection was made; the catalog list is then left empty.
                conn = DBTools.makeConnection(url, dbUsername.getText().trim(), dbPassword.getText());
                if(conn != null)
                    populateCatalogs(defCatalog);
            }
        else
            {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    Logger.getLogger(PatientDBQuery.class.getName()).log(Level.SEVERE, null, ex);
                }
                finally
                {
                    // Runs even if close() throws, so the dialog always returns to the
                    // disconnected state.
                    dbCatalog.getItems().clear(); // remove all Catalogs from the list
                    setRootNode(null);
                    conn = null;
                }
            }
        // The button label follows the connection state: "Disconnect" while connected.
        ConnectToDBBtn.setText(conn != null?"Disconnect":"Connect");
        return conn != null;
    }
    @FXML
    void ConnectToDBAction(ActionEvent event)
    {
        // While disconnected this returns the stored catalog, because the list is empty; while
        // connected the value is ignored, because the call disconnects.
        String defCatalog = getCatalog();
        connectToDB(defCatalog);
    }

    public String[] getSelectedFiles()
    {
        // In aggregate mode, the rows of every selected series are joined in selection order;
        // selected patient, study and database nodes are skipped. With nothing selected, this mode
        // returns an empty array and single mode returns null.
        if(fxAggregateSeries.isSelected())
            {
                List<String> listOfFiles = new ArrayList<>();
                ObservableList objects = (ObservableList) TreeViewOfDB.getSelectionModel().getSelectedItems();
                for(Object obj : objects)
                    {
                        SeriesNode sn = obj instanceof SeriesNode ? (SeriesNode) obj : null;
                        if(sn != null)
                            {
                                // File rows are built against the image directory as currently
                                // typed.
                                String[] files = SQLDBbuilder.getImageRows(getConnection(), sn.getSeriesID(), dbImagePath.getText());
                                listOfFiles.addAll(Arrays.asList(files));
                            }
                    }
                return listOfFiles.toArray(new String[0]);
            }
        else
            {
                SeriesNode sn = (SeriesNode) TreeViewOfDB.getSelectionModel().getSelectedItem();
                if(sn != null)
                    {
                        return SQLDBbuilder.getImageRows(getConnection(), sn.getSeriesID(), dbImagePath.getText());
                    }
            }
        return null;
    }
    @FXML
    void LoadDataAction(ActionEvent event)
    {
        // response is read by showAndWaitForResponse() once the window is hidden.
        response = true;
        PatientDBQueryDlg.getScene().getWindow().hide();
    }

    @FXML
    void CancelDlgAction(ActionEvent event)
        {
            response = false;
            PatientDBQueryDlg.getScene().getWindow().hide();
        }

    /**
     * Shows the dialog and waits for the response
     * @return the user response as determined by the load data event
     */
    public boolean showAndWaitForResponse()
        {
            // Blocks until the window is hidden. Only Load sets response to true, so closing the
            // window any other way answers false, even after an earlier Load.
            response = false;
            showAndWait();
            return response;
        }
    
    /**
     * Click event for when the directory chooser is clicked
     * the chosen directory becomes the image path and the "Select Data" button
     * is enabled or disabled accordingly
     * @param event 
     */
    @FXML
    void ImageDirBtn(ActionEvent event)
    {
        DirectoryChooser dChooser = new DirectoryChooser();
        File selectedDirectory = dChooser.showDialog(this);
        // A cancelled chooser clears the path, so no series can be loaded.
        if(selectedDirectory == null)
        {
            dbImagePath.setText(null);
            SelectDataBtn.setDisable(true);
        }
        else
        {
            dbImagePath.setText(selectedDirectory.getAbsolutePath());
            NodeClass nc = (NodeClass) TreeViewOfDB.getSelectionModel().getSelectedItem();
            SelectDataBtn.setDisable(isSeriesSelectable(nc)?false:true);
            // reqParameters records the image path only when chosen here, not when typed.
            reqParameters.setImagePath(dbImagePath.getText());
        }
    }
    
    @FXML
    void RefreshDBAction(ActionEvent event)
        {
            // The root is either null or the DatabaseNode made by setRootNode.
            DatabaseNode dn = (DatabaseNode) TreeViewOfDB.getRoot();
            if(dn != null) 
                dn.populate(getConnection());
        }

    // if aggregate is selected, then the tree view selection model is set to MULTIPLE
    @FXML
    void OnAggregateSeries(ActionEvent event)
        {
            // SINGLE mode drops any extra selection, so getSelectedFiles reads one series.
            TreeViewOfDB.getSelectionModel().setSelectionMode(fxAggregateSeries.isSelected() ? SelectionMode.MULTIPLE:SelectionMode.SINGLE);
        }

    
    private SQLDBbuilder.DBSORTORDER getSortOrder()
    {
        return dbSortOrder;
    }
    

    @FXML
    void SortOrderByNameBtn(ActionEvent event)
        {
            // The tree is reloaded only when the order actually changes.
            if(!dbSortOrder.equals(SQLDBbuilder.DBSORTORDER.PatientNam))
                {
                    dbSortOrder = SQLDBbuilder.DBSORTORDER.PatientNam;
                    DatabaseNode dn = (DatabaseNode) TreeViewOfDB.getRoot();
                    if(dn != null)
                        {
                            dn.setSortOrder(dbSortOrder);
                            dn.populate(getConnection());
                        }
                }
        }


    @FXML
    void SortOrderByMRNBtn(ActionEvent event)
        {
            if(!dbSortOrder.equals(SQLDBbuilder.DBSORTORDER.PatientID))
                {
                    dbSortOrder = SQLDBbuilder.DBSORTORDER.PatientID;
                    DatabaseNode dn = (DatabaseNode) TreeViewOfDB.getRoot();
                    if(dn != null)
                        {
                            dn.setSortOrder(dbSortOrder);
                            dn.populate(getConnection());
                        }
                }
        }

    /**
     * When saving to properties, read the values from the dialog.
     * @param properties where to store the properties
     * @return properties
     */
    @Override
    public Properties getProperties(Properties properties)
        {
            if(properties != null)
                {
                    // Properties rejects null values, so a driver, catalog or image path that is
                    // not set removes its key instead.
                    setOrRemove(properties, "DICOM_SQL_DRIVER", dbDriver.getValue());
                    properties.setProperty("SQL_DICOM_HOST", dbHost.getText());
                    properties.setProperty("SQL_DICOM_PORT", dbPort.getText());
                    properties.setProperty("SQL_DICOM_USERNAME", dbUsername.getText());
                    // This field shares its text with dbPassword through the binding in
                    // initialize().
                    properties.setProperty("SQL_DICOM_PASSWORD", PasswordTextField.getText());
                    setOrRemove(properties, "SQL_DICOM_CATALOG", getCatalog());
                    setOrRemove(properties, "DICOM_IMAGE_PATH", dbImagePath.getText());
                }
            return properties;
        }

    private static void setOrRemove(Properties properties, String key, String value)
        {
            if(value == null)
                properties.remove(key);
            else
                properties.setProperty(key, value);
        }


    /**
     * Set the properties
     * @param properties where to take the properties 
     */
    @Override
    public void setProperties(Properties properties)
        {
            if(properties != null)
                {
                    String value;
                    // Defaults when a key is missing: host "localhost", port "3306", placeholder
                    // username and password; driver, catalog and image path become null.
                    value = properties.getProperty("DICOM_SQL_DRIVER", null);
                    dbDriver.setValue(value);
                    value = properties.getProperty("SQL_DICOM_HOST", "localhost");
                    dbHost.setText(value);
                    value = properties.getProperty("SQL_DICOM_PORT", "3306");
                    dbPort.setText(value);
                    value = properties.getProperty("SQL_DICOM_USERNAME", "username");
                    dbUsername.setText(value);
                    value = properties.getProperty("SQL_DICOM_PASSWORD", "password");
                    // Through the bidirectional binding, this also sets dbPassword.
                    PasswordTextField.setText(value);
                    value = properties.getProperty("SQL_DICOM_CATALOG", null);
                    dbCatalog.setValue(value);
                    value = properties.getProperty("DICOM_IMAGE_PATH", null);
                    dbImagePath.setText(value);
                }
        }
}
