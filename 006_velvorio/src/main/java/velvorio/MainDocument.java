/*
 * Serves as the JavaFX controller for the main window: FXML injects its controls, and initialize
 * binds them one-way into the image canvas (myImageCanvas), so slider, checkbox and LUT changes
 * reach the canvas without explicit calls. Series loading goes through two background Tasks in
 * turn: a DicomLoader builds the series, then the series' own initialization task runs, and only
 * after both succeed is the UI filled. Filter, image math, summing, parametric, export and
 * machine-learning actions each get a Task from the canvas. They bind the one shared progress bar
 * and message label to it, run it on a new thread, and call resetProgressStatus when it succeeds.
 * A license file decides which menus and buttons are visible. Settings are kept as an XML
 * properties file in the user's home directory; it is loaded at the end of initialize and written
 * again by shutDown.
 */
package velvorio;

import Dicom.DicomSeries;

import velvorio.Dialogs.AboutDlg;
import velvorio.Dialogs.ClassificationData;
import velvorio.Dialogs.DBParameters;
import velvorio.Dialogs.ExportClassificationDataDlg;
import velvorio.Dialogs.FilterTextureSettingsData;
import velvorio.Dialogs.FilterTextureSettingsDlg;
import velvorio.Dialogs.PatientDBQuery;
import velvorio.Dialogs.PercistInfoDlg;
import velvorio.Dialogs.TermsOfUse;
import velvorio.Dialogs.TextureData;
import velvorio.Dialogs.TextureDlg;
import velvorio.Dialogs.VersionInfoClass;
import velvorio.Dialogs.fxml.LogWindowController;
import velvorio.Quantification.TissueClassification.TissueClassFamily;
import velvorio.Quantification.TissueClassification.TissueClassMgr;
import velvorio.Quantification.VOIs.ROIFactory;

import brivaNex.DisplaySource.DISPLAY_SOURCE;
import brivaNex.FilterInterface.FILTER_SHAPE;
import brivaNex.FilterInterface.TEXTURE_KERNELS;
import brivaNex.ImageLayout;
import brivaNex.ImageMathOps.IMAGE_MATH_OPS;
import brivaNex.LUT.LUTControlFX2Controller;
import brivaNex.ThreadManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.swing.JOptionPane;

import lordeVia.FileSystem;
import lordeVia.PropertiesTyped;

public class MainDocument implements Initializable, AppProperties {
    private static final Logger LOGGER
            = Logger.getLogger(MainDocument.class.getName());

    /**
     * APP_NAME names both the license file and the properties file in the user's home directory,
     * so changing it moves both files.
     */
    private final String APP_NAME = AppLicensing.getAppName();
    private final int APP_MAJOR_VERSION = AppLicensing.getMajorVersion();
    private final int APP_MINOR_VERSION = AppLicensing.getMinorVersion();
    /**
     * The sub-version and version type are fixed here and reach the user only through the About
     * dialog.
     */
    private final int APP_MINOR_SUB_VERSION = 0;
    private final String APP_VERSION_TYPE = "Beta";

    /**
     * Built with defaults in initialize and then overwritten by setProperties. It is handed to
     * PatientDBQuery at construction, and the dialog's edits are copied back into it after each
     * accepted query, so the connection settings saved on shutdown are the ones last used.
     */
    private DBParameters dbParameters;

    /**
     * PEAKEnabled is read when each loaded series creates its initialization task. Changing it
     * affects later loads; for an already-loaded series, only a PT primary is updated, through
     * setPeakEnabled.
     */
    public boolean PEAKEnabled = false;
    public boolean RadiomicsEnabled = false;
    public boolean PERCISTEnabled = false;
    public boolean MLEnabled = false;
    public boolean FilteringEnabled = false;
    /**
     * Starts true only on machines with more than one processor; initialize pushes this value to
     * both thread managers through setMultiThreaded.
     */
    private boolean MULTI_THREADED = Runtime.getRuntime().availableProcessors()>1;

    /**
     * Holds the feature names read from the license. It is cleared before every reload so that
     * reinstalling a license does not duplicate entries, and it is shown in the About dialog.
     */
    final private List<String> enabledFeatures = new ArrayList<>();
    /**
     * Keeps its previous text when reading the license throws, because the catch block resets only
     * the two feature flags.
     */
    private String licenseExpiry = "No licensed features";

    /**
     * The request is ANDed with the processor check, so on a single-processor machine passing true
     * still stores false. The result goes to both the brivaNex and the Dicom thread managers so
     * that the two sides agree.
     */
    public void setMultiThreaded(boolean multi_threaded) {
        MULTI_THREADED = (Runtime.getRuntime().availableProcessors()>1) && multi_threaded;
        ThreadManager.setMultiThreadedState(MULTI_THREADED);
        Dicom.ThreadManager.setMultiThreadedState(MULTI_THREADED);
    }
    public boolean getMultiThreaded() { return MULTI_THREADED; }
    /**
     * Keeps the field and the menu check mark in step. When a primary series is loaded, the flag
     * goes to it and, if present, to the secondary series, and the ROI sample viewer is rebuilt so
     * its figures match. With no primary data, only the flag and the menu change; an IOException
     * from the rebuild is logged and not passed on.
     */
    private void setRadiomicsEnabled(boolean enabled) {
        RadiomicsEnabled = enabled;
        RadiomicsProcessing.setSelected(enabled);
        if (myImageCanvas.hasPrimaryData()) {
            myImageCanvas.getPrimaryData().setUseRadiomics(RadiomicsEnabled);
            if (myImageCanvas.hasSecondaryData()) {
                myImageCanvas.getSecondaryData().setUseRadiomics(RadiomicsEnabled);
            }
            try {
                myImageCanvas.rebuildROISampleViewer();
            } catch (IOException ioe) {
                LOGGER.log(Level.SEVERE, null, ioe);
            }
        }
    }
    /**
     * Applies the flag to the loaded primary only when its modality is "PT", compared without
     * regard to case. For any other modality, only the flag and the menu item change, and the ROI
     * viewer is left as it is.
     */
    private void setPeakEnabled(boolean enabled) {
        PEAKEnabled = enabled;
        PEAKProcessing.setSelected(enabled);
        if (myImageCanvas.hasPrimaryData()) {
            DicomSeries ds = myImageCanvas.getPrimaryData();
            if (ds.Modality().equalsIgnoreCase("PT")) {
                ds.setUsePeak(enabled);
                try {
                    myImageCanvas.rebuildROISampleViewer();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    /**
     * Creates a new AppLicensing object on each call, so reinstalling a license takes effect at
     * once. The feature names "MACHINE_LEARNING" and "FILTERING" are matched exactly against the
     * loaded list. On any exception, both features are turned off, which hides the ML button and
     * the Filtering and Image Math menus.
     */
    private void checkLicenses() {
        AppLicensing appLicensing = new AppLicensing();
        enabledFeatures.clear();
        try {
            enabledFeatures.addAll(appLicensing.loadLicenseFile());
            licenseExpiry = appLicensing.getLicenseExpirationAsString();
            MLEnabled = enabledFeatures.contains("MACHINE_LEARNING");
            FilteringEnabled = enabledFeatures.contains("FILTERING");
        } catch (Exception ex) {
            FilteringEnabled = false;
            MLEnabled = false;
        }
        // The ML button is both disabled and hidden when the feature is off, so it cannot be fired
        // through a keyboard accelerator either.
        fxMLBtn.setDisable(!MLEnabled);
        fxMLBtn.setVisible(MLEnabled);
        fxFilteringMenu.setVisible(FilteringEnabled);
        fxImageMathMenu.setVisible(FilteringEnabled);
    }
    @FXML
    void RequestLicense(ActionEvent event) {
        AppLicensing appLicensing = new AppLicensing();
        appLicensing.RequestLicense();
    }
    @FXML
    void InstallLicense(ActionEvent event) {
        File usrDirectory = new File(System.getProperty("user.home"));
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Install License File");
        fileChooser.setInitialDirectory(usrDirectory);
        fileChooser.setInitialFileName(APP_NAME.concat(".lic"));
        File lFile = fileChooser.showOpenDialog(MainPane.getScene().getWindow());
        if (lFile != null) {
            File target = new File(System.getProperty("user.home").concat(File.separator).concat(APP_NAME).concat(".lic"));
            FileSystem.CopyFile(lFile.getAbsolutePath(), target.getAbsolutePath());
            checkLicenses();
        }
    }

    @FXML
    private CheckMenuItem DebugMessages;

    @FXML
    private CheckMenuItem RadiomicsProcessing;

    @FXML
    private CheckMenuItem PEAKProcessing;

    @FXML
    private CheckMenuItem MultiProcessing;

    @FXML
    private Button fxConsolidateROIsByClass;

    @FXML
    private CheckMenuItem fxROIControlPanelMenuItem;

    @FXML
    private HBox fxROIControlPanel;

    /**
     * A raw ComboBox; its listener in initialize uses String.valueOf on the selection to decide
     * whether the threshold and size panels are shown.
     */
    @FXML
    private ComboBox fxDefROIType;

    @FXML
    private ComboBox fxDefTissueType;

    @FXML
    private ColorPicker fxDefROIColorPicker;

    @FXML
    private HBox fxROIThresholdControlPanel;

    @FXML
    private Label fxDefROIThresholdReporter;

    @FXML
    private Slider fxDefROIThresholdSlider;

    @FXML
    private HBox fxROISizeControlPanel;

    @FXML
    private Label fxDefROISizeReporter;

    @FXML
    private Slider fxDefROISizeSlider;

    @FXML
    private CheckMenuItem Deidentify;
 
    @FXML
    private Menu fxProcessingMenu;

    @FXML
    private Menu fxFilteringMenu;

    @FXML
    private Menu fxImageMathMenu;

    /**
     * Once parametric data is loaded, this is bound into the canvas's modelTypeProperty, so the
     * canvas always follows the current selection; fileClearAction removes that binding.
     */
    @FXML
    private ComboBox<String> modelType;

    /**
     * Its onAction opens a file-based input-function request whenever the value becomes "File",
     * compared without regard to case, and this includes values set by code.
     */
    @FXML
    private ComboBox<String> inputFxType;

    @FXML
    private Button fxCalcTimeAveraged;

    @FXML
    private MenuItem fxTextureFilterParametersMenuItem;

    @FXML
    private Button fxCalcSummed;

    @FXML
    private Button exportPatlak;

    @FXML
    private Button calcParamImages;

    @FXML
    MenuItem TextureMenu;

    @FXML
    HBox TaskProgress;

    /**
     * Every background task binds this bar and TaskProgressMsg. A newly started task replaces the
     * previous binding, so only the most recent task's progress is shown.
     */
    @FXML
    ProgressBar TaskProgressBar;

    @FXML
    Label TaskProgressMsg;

    @FXML
    private ScrollPane myImageScrollPane;

    @FXML
    private StackPane fxImageHolder;

    @FXML
    private ImageCanvasFX myImageCanvas;

    @FXML
    private ComboBox<String> imageLayout;

    @FXML
    private ComboBox<String> imageToDisplay;

    @FXML
    private CheckBox infographicsCB;

    @FXML
    private ComboBox<String> fxTissueModel;

    @FXML
    private CheckBox crosshairsCB;

    @FXML
    private Slider zoomSlider;

    @FXML
    private CheckBox autoZoomCB;

    @FXML
    private VBox coronalScrollPanel;

    @FXML
    private Label coronalLabel;

    @FXML
    private Slider coronalScroller;

    @FXML
    private VBox sagitalScrollPanel;

    @FXML
    private Label sagitalLabel;

    @FXML
    private Slider sagitalScroller;

    @FXML
    private VBox axialScrollPanel;

    @FXML
    private Label axialLabel;

    @FXML
    private Slider axialScroller;

    @FXML
    private HBox mipScrollPanel;

    @FXML
    private Slider mipScroller;

    @FXML
    private Button mipScrollToLeftView;

    @FXML
    private Button mipScrollToFrontView;

    @FXML
    private Button mipScrollToRightView;

    @FXML
    private Button mipStartStopBtn;

    /**
     * The start and stop ImageViews are compared by identity in mipStartStopAction, so the
     * button's current graphic is the only record of whether the MIP animation is running.
     */
    private ImageView mipStartImage;
    private ImageView mipStopImage;

    @FXML
    private Slider alphaBlender;

    @FXML
    private Slider CorrelationMaskSlider;

    @FXML
    private CheckBox CorrelationMask;

    @FXML
    private CheckBox CorrelationMaskR2;

    @FXML
    private CheckBox CorrelationRPositive;

    @FXML
    private Slider mipSpeedScroller;

    @FXML
    private Slider fxTimePointSlider;

    /**
     * These icons are separate ImageView instances from the MIP ones, because a node can sit in
     * only one parent; AnimateTPAction also uses their identity as its play/pause state.
     */
    private ImageView animationPlayIcon;
    private ImageView animationPauseIcon;

    @FXML
    private Button fxAnimateTPButton;

    @FXML
    private Button fxSampleROIsBtn;

    @FXML
    private Button fxEraseROIsBtn;

    @FXML
    private CheckBox displayROIsCB;

    @FXML
    private Button fxMLBtn;

    private ClassificationData classificationData = null;
    /**
     * Starts as the working directory, but setProperties replaces it with the saved value or the
     * user's home directory. After each accepted ML export it takes the export root chosen in the
     * dialog.
     */
    private String defMachineLearningExportPath = System.getProperty("user.dir");
    /**
     * Null until the first ML run, when it is computed from the primary LUT floor; after that it
     * holds the threshold last confirmed in the export dialog, which is not written to the
     * properties file.
     */
    private Number defMachineLearningThreshold = null;

    @FXML
    @SuppressWarnings("unchecked")
    void CloseAppAction(ActionEvent event) {
        // shutDown runs first so that the properties file is written before System.exit ends the
        // JVM.
        shutDown();
        System.exit(0);
    }

    /**
     * The canvas is shut down first, then the log window is closed, then properties are saved to
     * the default file. saveProperties still asks the canvas for its properties after its shutDown
     * call.
     */
    public void shutDown() {
        myImageCanvas.shutDown();
        if (logWindow != null) logWindow.close();
        saveProperties(null);
    }

    @FXML
    @SuppressWarnings("unchecked")
    void LoadPrimaryAction(ActionEvent event) throws IOException {
        // The query dialog is created lazily with the shared dbParameters and then reused by both
        // load actions, so its fields keep their values between openings.
        if (patientDBQuery == null) {
            patientDBQuery = new PatientDBQuery(dbParameters);
        }
        boolean response = patientDBQuery.showAndWaitForResponse();
        if (response) {
            // Copies the connection settings edited in the dialog back into dbParameters, so they
            // are saved on shutdown.
            patientDBQuery.getParameters(dbParameters);
            boolean forceAggregation = patientDBQuery.fxAggregateSeries.isSelected();
            String[] filesToLoad = patientDBQuery.getSelectedFiles();
            // A null selection means nothing was chosen, and the method ends without starting a
            // task.
            if (filesToLoad != null) {
                DicomLoader dl = new DicomLoader(filesToLoad, forceAggregation);
                // Task state changes arrive on the JavaFX application thread, so this listener and
                // the nested one may update controls directly. Only SUCCEEDED is acted on; after a
                // failure or cancellation, the bar keeps the finished task's last values until
                // another task rebinds it.
                dl.stateProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue == Worker.State.SUCCEEDED) {
                        // Resetting between the two stages unbinds the bar from the finished
                        // loader and briefly shows "Ready" before the initializer is bound.
                        resetProgressStatus();
                        DicomSeries ds = dl.getResult();
                        // A null series skips initialization, so the load ends quietly with the
                        // bar already reset.
                        if (ds != null) {
                            // PEAKEnabled is read now, so a change made while this initialization
                            // runs does not affect this series.
                            Task<Object> initializer = ds.getInitializationTask(PEAKEnabled);
                            initializer.stateProperty().addListener((initObservable, initOldValue, initNewValue) -> {
                                if (initNewValue == Worker.State.SUCCEEDED) {
                                    primaryLUT.ResetLUT(event);
                                    // Radiomics is taken from the menu check state, which
                                    // setRadiomicsEnabled keeps equal to the RadiomicsEnabled
                                    // field.
                                    ds.setUseRadiomics(RadiomicsProcessing.isSelected());
                                    myImageCanvas.setupData(ds);
                                    DynamicControlPanel.visibleProperty().set(ds.isDynamic());
                                    ObservableList<String> displayableData = ds.getDisplayableData();
                                    imageToDisplay.setItems(displayableData);
                                    // Setting the value fires imageToDisplay's onAction, which
                                    // passes the first displayable entry to setDisplayMode; the
                                    // code assumes the list has at least one entry.
                                    imageToDisplay.setValue(displayableData.get(0));
                                    ParametricControlPanel.visibleProperty().set(ds.isParametric());
                                    if (ds.isParametric()) {
                                        modelType.getItems().clear();
                                        ObservableList<String> availableModels = FXCollections.observableArrayList(ds.getAvailableModels());
                                        modelType.setItems(availableModels);
                                        if (!availableModels.isEmpty()) {
                                            modelType.setValue(availableModels.get(0));
                                        }
                                        // The binding is created only for parametric data and is
                                        // removed by fileClearAction, so non-parametric loads
                                        // never push a model type to the canvas.
                                        myImageCanvas.modelTypeProperty().bind(modelType.valueProperty());
                                        inputFxType.getItems().clear();
                                        ObservableList<String> inputHandlers = FXCollections.observableArrayList(ds.getInputFxHandlers());
                                        inputFxType.setItems(inputHandlers);
                                        if (!inputHandlers.isEmpty()) {
                                            // Setting this value fires inputFxType's onAction, so
                                            // if the first handler is "File", the input-function
                                            // file request opens straight away as part of the
                                            // load.
                                            inputFxType.setValue(inputHandlers.get(0));
                                        }
                                    }
                                    resetProgressStatus();
                                }
                            });
                            // The bar switches from the finished loader to the initializer, which
                            // runs on its own non-daemon thread.
                            TaskProgressBar.progressProperty().bind(initializer.progressProperty());
                            TaskProgressMsg.textProperty().bind(initializer.messageProperty());
                            new Thread(initializer).start();
                        }
                    }
                });
                // Binding before start() means the first progress and message updates already
                // reach the bar.
                TaskProgressBar.progressProperty().bind(dl.progressProperty());
                TaskProgressMsg.textProperty().bind(dl.messageProperty());
                new Thread(dl).start();
            }
        }
    }

    @FXML
    @SuppressWarnings("unchecked")
    void LoadAnatomyAction(ActionEvent event) throws IOException {
        if (myImageCanvas.hasPrimaryData()) {
            if (patientDBQuery == null) {
                patientDBQuery = new PatientDBQuery(dbParameters);
            }
            boolean response = patientDBQuery.showAndWaitForResponse();
            if (response) {
                patientDBQuery.getParameters(dbParameters);
                boolean forceAggregation = patientDBQuery.fxAggregateSeries.isSelected();
                String[] filesToLoad = patientDBQuery.getSelectedFiles();
                if (filesToLoad != null) {
                    DicomLoader dl = new DicomLoader(filesToLoad, forceAggregation);
                    dl.stateProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue == Worker.State.SUCCEEDED) {
                            resetProgressStatus();
                            DicomSeries ds = dl.getResult();
                            if (ds != null) {
                                Task<Object> initializer = ds.getInitializationTask(PEAKEnabled);
                                initializer.stateProperty().addListener((initObservable, initOldValue, initNewValue) -> {
                                    if (initNewValue == Worker.State.SUCCEEDED) {
                                        // After the anatomy is added, the overlay controls (alpha
                                        // blender and secondary LUT) become visible, the secondary
                                        // LUT is reset, and the primary LUT is switched to its
                                        // PET/CT setting.
                                        myImageCanvas.addAnatomy(ds);
                                        ds.setUseRadiomics(RadiomicsProcessing.isSelected());
                                        alphaBlender.visibleProperty().set(true);
                                        secondaryLUT.visibleProperty().set(true);
                                        secondaryLUT.ResetLUT(event);
                                        primaryLUT.setLUT4PETCT();
                                        resetProgressStatus();
                                    }
                                });
                                TaskProgressBar.progressProperty().bind(initializer.progressProperty());
                                TaskProgressMsg.textProperty().bind(initializer.messageProperty());
                                new Thread(initializer).start();
                            }
                        }
                    });
                    TaskProgressBar.progressProperty().bind(dl.progressProperty());
                    TaskProgressMsg.textProperty().bind(dl.messageProperty());
                    new Thread(dl).start();
                }
            }
        }
        else {
            LoadPrimaryAction(event);
        }
    }

    @FXML
    @SuppressWarnings("unchecked")
    void fileClearAction(ActionEvent event) {
        primaryLUT.ResetLUT(event);
        secondaryLUT.ResetLUT(event);
        secondaryLUT.visibleProperty().set(false);
        alphaBlender.visibleProperty().set(false);
        myImageCanvas.clearWorkspace();
        primaryLUT.setLUTDefault();
        imageToDisplay.getItems().clear();
        myImageCanvas.modelTypeProperty().unbind();
        ParametricControlPanel.visibleProperty().set(false);
        MaskSliderControl.visibleProperty().set(false);
        DynamicControlPanel.visibleProperty().set(false);
        displayROIsCB.selectedProperty().set(true);
        exportPatlak.visibleProperty().set(false);
    }

    /**
     * The directory the open dialogs start in. It is updated to the first chosen file's parent and
     * saved as DEF_IMAGE_PATH.
     */
    private File _defaultOpenPath = new File(System.getProperty("user.home"));

    @FXML
    void OpenMenu(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open DICOM File(s)");
        // If the remembered folder no longer exists, the chooser starts in the user's home
        // directory instead.
        _defaultOpenPath = _defaultOpenPath.exists() ? _defaultOpenPath : new File(System.getProperty("user.home"));
        fileChooser.setInitialDirectory(_defaultOpenPath);
        List<File> listOfFilesToOpen
                = fileChooser.showOpenMultipleDialog(MainPane.getScene().getWindow());
        boolean forceAggregation = true;

        // showOpenMultipleDialog returns null when cancelled; the size check also covers an empty
        // list, and in both cases nothing is loaded.
        if (listOfFilesToOpen != null && listOfFilesToOpen.size() > 0) {
            String[] filesToLoad = new String[listOfFilesToOpen.size()];
            for (int i = 0; i < listOfFilesToOpen.size(); i++) {
                filesToLoad[i] = listOfFilesToOpen.get(i).getAbsolutePath();
            }
            if (filesToLoad != null) {
                // Only the first file's parent is remembered; for example, files chosen from one
                // folder set that folder for the next dialog.
                _defaultOpenPath = listOfFilesToOpen.get(0).getParentFile();
                DicomLoader dl = new DicomLoader(filesToLoad, forceAggregation);
                // The raw ChangeListener cast is why the method carries the unchecked suppression;
                // newValue is compared by identity with the SUCCEEDED enum constant.
                dl.stateProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                    if (newValue == Worker.State.SUCCEEDED) {
                        resetProgressStatus();
                        DicomSeries ds = dl.getResult();
                        if (ds != null) {
                            Task<Object> initializer = ds.getInitializationTask(PEAKEnabled);
                            initializer.stateProperty().addListener((ChangeListener) (initObservable, initOldValue, initNewValue) -> {
                                if (initNewValue == Worker.State.SUCCEEDED) {
                                    primaryLUT.ResetLUT(event);
                                    ds.setUseRadiomics(RadiomicsProcessing.isSelected());
                                    myImageCanvas.setupData(ds);
                                    DynamicControlPanel.visibleProperty().set(ds.isDynamic());
                                    ObservableList<String> displayableData = ds.getDisplayableData();
                                    imageToDisplay.setItems(displayableData);
                                    imageToDisplay.setValue(displayableData.get(0));
                                    ParametricControlPanel.visibleProperty().set(ds.isParametric());
                                    if (ds.isParametric()) {
                                        modelType.getItems().clear();
                                        ObservableList<String> availableModels = FXCollections.observableArrayList(ds.getAvailableModels());
                                        modelType.setItems(availableModels);
                                        if (!availableModels.isEmpty()) {
                                            modelType.setValue(availableModels.get(0));
                                        }
                                        myImageCanvas.modelTypeProperty().bind(modelType.valueProperty());
                                        inputFxType.getItems().clear();
                                        ObservableList<String> inputHandlers = FXCollections.observableArrayList(ds.getInputFxHandlers());
                                        inputFxType.setItems(inputHandlers);
                                        if (!inputHandlers.isEmpty()) {
                                            inputFxType.setValue(inputHandlers.get(0));
                                        }
                                    }
                                    resetProgressStatus();
                                }
                            });
                            TaskProgressBar.progressProperty().bind(initializer.progressProperty());
                            TaskProgressMsg.textProperty().bind(initializer.messageProperty());
                            new Thread(initializer).start();
                        }
                    }
                });
                TaskProgressBar.progressProperty().bind(dl.progressProperty());
                TaskProgressMsg.textProperty().bind(dl.messageProperty());
                new Thread(dl).start();
            }
        }
    }

    @FXML
    @SuppressWarnings("unchecked")
    void OpenAnatomyMenu(ActionEvent event) {
        if (myImageCanvas.hasPrimaryData()) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Open DICOM File(s)");
            _defaultOpenPath = _defaultOpenPath.exists() ? _defaultOpenPath : new File(System.getProperty("user.home"));
            fileChooser.setInitialDirectory(_defaultOpenPath);
            List<File> listOfFilesToOpen
                    = fileChooser.showOpenMultipleDialog(MainPane.getScene().getWindow());
            boolean forceAggregation = true;

            if (listOfFilesToOpen != null && listOfFilesToOpen.size() > 0) {
                String[] filesToLoad = new String[listOfFilesToOpen.size()];
                for (int i = 0; i < listOfFilesToOpen.size(); i++) {
                    filesToLoad[i] = listOfFilesToOpen.get(i).getAbsolutePath();
                }
                if (filesToLoad != null) {
                    _defaultOpenPath = listOfFilesToOpen.get(0).getParentFile();
                    DicomLoader dl = new DicomLoader(filesToLoad, forceAggregation);
                    dl.stateProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                        if (newValue == Worker.State.SUCCEEDED) {
                            resetProgressStatus();
                            DicomSeries ds = dl.getResult();
                            if (ds != null) {
                                Task<Object> initializer = ds.getInitializationTask(PEAKEnabled);
                                initializer.stateProperty().addListener((ChangeListener) (initObservable, initOldValue, initNewValue) -> {
                                    if (initNewValue == Worker.State.SUCCEEDED) {
                                        myImageCanvas.addAnatomy(ds);
                                        ds.setUseRadiomics(RadiomicsProcessing.isSelected());
                                        alphaBlender.visibleProperty().set(true);
                                        secondaryLUT.visibleProperty().set(true);
                                        secondaryLUT.ResetLUT(event);
                                        primaryLUT.setLUT4PETCT();
                                        resetProgressStatus();
                                    }
                                });
                                TaskProgressBar.progressProperty().bind(initializer.progressProperty());
                                TaskProgressMsg.textProperty().bind(initializer.messageProperty());
                                new Thread(initializer).start();
                            }
                        }
                    });
                    TaskProgressBar.progressProperty().bind(dl.progressProperty());
                    TaskProgressMsg.textProperty().bind(dl.messageProperty());
                    new Thread(dl).start();
                }
            }
        }
        else {
            OpenMenu(event);
        }
    }

    @FXML
    void LoadROIs(ActionEvent event) {
        // The ROI display checkbox is set to the canvas's return value, so display is turned on
        // when the load reports true and off when it reports false.
        displayROIsCB.selectedProperty().set(
                myImageCanvas.LoadROIsRequested(MainPane.getScene().getWindow()));
    }

    @FXML
    void SaveROIs(ActionEvent event) {
        myImageCanvas.SaveROIsRequested(MainPane.getScene().getWindow());
    }

    @FXML
    void SaveAsAction(ActionEvent event) {
        myImageCanvas.SaveAsRequested(MainPane.getScene().getWindow());
    }

    /**
     * Static, so the stage is shared by every instance of this controller, and each setStage call
     * replaces it.
     */
    private static Stage primaryStage;

    /**
     * One listener instance watches maximized state, size and position, and redraws the canvas on
     * each change. A null stage adds no listeners; a second call adds listeners to the new stage
     * without removing the old ones.
     */
    public void setStage(Stage _stage) {
        primaryStage = _stage;
        if (primaryStage != null) {
            ChangeSizeListener csl = new ChangeSizeListener();
            primaryStage.maximizedProperty().addListener(csl);
            primaryStage.widthProperty().addListener(csl);
            primaryStage.heightProperty().addListener(csl);
            primaryStage.xProperty().addListener(csl);
            primaryStage.yProperty().addListener(csl);
        }
    }

    // Redraws the image canvas whenever the stage is moved or resized
    private class ChangeSizeListener implements ChangeListener<Object> {

        @Override
        public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
            myImageCanvas.update();
        }
    }

    /**
     * Stays null until the first database load; setProperties passes settings on to it only once
     * it exists.
     */
    PatientDBQuery patientDBQuery = null;

    @FXML
    @SuppressWarnings("unchecked")
    void AboutAppAction(ActionEvent event) throws IOException {
        VersionInfoClass versionInfo = new VersionInfoClass(APP_MAJOR_VERSION, APP_MINOR_VERSION, APP_MINOR_SUB_VERSION, APP_VERSION_TYPE);
        Dialog<ButtonType> dialog = new AboutDlg(versionInfo, licenseExpiry, enabledFeatures);
        dialog.showAndWait();
    }

    @FXML
    void TextureSettingsPrimary(ActionEvent event) {
        TextureData sopd = myImageCanvas.getTextureAnalysisParams();
        TextureDlg sopdlg = new TextureDlg("Primary", sopd);
        Optional<TextureData> result = sopdlg.showAndWait();
        if (result.isPresent()) {
            myImageCanvas.updateTextureAnalysisParameters(result.get());
        }
    }

    @FXML
    void TextureSettingsSecondary(ActionEvent event) {
        TextureData sopd = myImageCanvas.getTextureAnalysisParamsSecondary();
        TextureDlg sopdlg = new TextureDlg("Secondary", sopd);
        Optional<TextureData> result = sopdlg.showAndWait();
        if (result.isPresent()) {
            myImageCanvas.updateTextureAnalysisParametersSecondary(result.get());
        }
    }

    @FXML
    @SuppressWarnings("unchecked")
    void TermsOfUseAction(ActionEvent event) throws IOException {
        TermsOfUse termsOfUse = new TermsOfUse();
        Optional<ButtonType> result = termsOfUse.showAndWait();
        if (!result.isPresent() || result.get().equals(ButtonType.NO)) {
            String msg = String.format("Use of %s requires acceptance of it's terms of use.", APP_NAME);
            Alert alert = new Alert(AlertType.ERROR,
                    msg);
            alert.showAndWait();
            System.exit(0);
        }
    }

    /**
     * Created on first use by DebugMessaging and closed by shutDown.
     */
    private LogWindowController logWindow = null;

    @FXML
    public void DebugMessaging(ActionEvent event) throws IOException {
        if (logWindow == null) {
            logWindow = new LogWindowController(this);
            logWindow.show();
            DebugMessages.setSelected(true);
        }
        else if (logWindow.isShowing()) {
            logWindow.hide();
            DebugMessages.setSelected(false);
        }
        else {
            logWindow.show();
            DebugMessages.setSelected(true);
        }
    }

    @FXML
    void UseRadiomics(ActionEvent event) throws IOException {
        setRadiomicsEnabled(RadiomicsProcessing.isSelected());
    }

    @FXML
    void UsePEAK(ActionEvent event) throws IOException {
        setPeakEnabled(PEAKProcessing.isSelected());
    }

    @FXML
    void UseMultiProcessing(ActionEvent event) throws IOException {
        setMultiThreaded(MultiProcessing.isSelected());
    }

    @FXML
    void ConsolidateROIsByClass(ActionEvent event) throws IOException {
        myImageCanvas.consolidateROIs();
    }

    @FXML
    void UseROIControlPanel(ActionEvent event) throws IOException {
        openROIControlPanel(fxROIControlPanelMenuItem.isSelected());
    }
    /**
     * Visibility also drives layout space, through the managed binding in initialize, and the
     * canvas's defFastROIEnabled, so hiding the panel turns off fast ROI creation.
     */
    private void openROIControlPanel(boolean status) {
        fxROIControlPanel.setVisible(status);
    }
    
    /**
     * Offers heap sizes from 4G upward by steps of 4G, each only when the JVM's whole-GiB maximum
     * is strictly greater. For example, a maximum of 17.5 GiB divides down to 17 and offers 4G,
     * 8G, 12G and 16G; exactly 8 GiB offers only 4G. Returns the full config line with the choice,
     * or null when cancelled.
     */
    private String getMemorySetting(String def) {
        Runtime runtime = Runtime.getRuntime();
        int bytesInGB = 1073741824; // 1024 * 1024 * 1024
        long MaxMemory = runtime.maxMemory() / bytesInGB;
        List<String> choices = new ArrayList<>();
        choices.add("4G");
        if (MaxMemory > 8) {
            choices.add("8G");
        }
        if (MaxMemory > 12) {
            choices.add("12G");
        }
        if (MaxMemory > 16) {
            choices.add("16G");
        }
        if (MaxMemory > 20) {
            choices.add("20G");
        }
        if (MaxMemory > 24) {
            choices.add("24G");
        }
        if (MaxMemory > 28) {
            choices.add("28G");
        }
        if (MaxMemory > 32) {
            choices.add("32G");
        }
        ChoiceDialog<String> dialog = new ChoiceDialog<>(def, choices);
        dialog.setTitle("Runtime Memory Configuration");
        dialog.setHeaderText("Memory to allocate to program");
        dialog.setContentText(String.format("Choose memory amount (%s currently selected)", def));
        Optional<String> result = dialog.showAndWait();
        
        if (result.isPresent()) {
            return "java-options=-Xms".concat(result.get());
        }
        return null;
    }
    /**
     * Shows a blocking alert and returns the button the user pressed, which callers compare with
     * ButtonType.OK.
     */
    private ButtonType showAlert(AlertType alertType, String title, String header, String content) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        alert.showAndWait();

        return alert.getResult();
    }
    /**
     * Puts the content in a wrapping Label, so long or multi-line messages wrap inside the dialog
     * instead of being cut off.
     */
    private ButtonType showAlertWithLabel(AlertType alertType, String title, String header, String content) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);

        // Label
        Label label = new Label(content);
        label.setWrapText(true);

        // Set Content
        alert.getDialogPane().setContent(label);

        alert.showAndWait();
        return alert.getResult();
    }
    @FXML
    void ConfigureAppRuntime(ActionEvent event) {
        String configPath = System.getProperty("user.dir").concat(File.separator).concat("app").concat(File.separator).concat("Imager-4D.cfg");
        System.out.println(configPath);
        ArrayList<String> stringlist = new ArrayList<>();
        File configFile = new File(configPath);
        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
            String line;
            boolean xMsLineFound = false;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("java-options=-Xms")) {
                    xMsLineFound = true;
                    String currentSelection = line.substring("java-options=-Xms".length());
                    // The text after the prefix, such as "8G", is the current setting shown as the
                    // dialog default; cancelling ends the method before anything is written.
                    String newSelection = getMemorySetting(currentSelection);
                    if (newSelection == null) {
                        br.close();
                        return;
                    }
                    line = newSelection;
                }
                stringlist.add(line);
            }
            br.close();
            
            // When no -Xms line exists and the user confirms, the default "4G" is offered, and a
            // "[JavaOptions]" section header plus the chosen line are appended at the end of the
            // file.
            if (!xMsLineFound) {
                ButtonType result = showAlert(AlertType.CONFIRMATION, "Configuration Change", "JVM Configuration Field Missing!", "JVM Configuration setting not found, add to configuration?");
                if (result == ButtonType.OK) {
                    xMsLineFound = true;
                    String currentSelection = "4G";
                    String newSelection = getMemorySetting(currentSelection);
                    if (newSelection == null) {
                        br.close();
                        return;
                    }
                    line = newSelection;
                    stringlist.add("[JavaOptions]");
                    stringlist.add(line);
                }
            }
                    
            if (xMsLineFound) {
                // Writing to a temporary file first means the configuration is replaced only after
                // the full new content has been written.
                File tmpFile = File.createTempFile("VelvoRio-",".tmp");
                if (tmpFile != null) {
                    // A one-element array lets the forEach lambda record a write error, since a
                    // lambda cannot assign a local variable.
                    final boolean[] writeFailed = {false};
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile))) {
                        stringlist.forEach((outline) -> {
                            try {
                                bw.write(outline);
                                bw.newLine();
                            } catch (IOException ex1) {
                                writeFailed[0] = true;
                                JOptionPane.showMessageDialog(null, ex1.getMessage());
                                LOGGER.log(Level.SEVERE, null, ex1);
                            }
                        });
                        bw.close();
                        if (writeFailed[0]) {
                            tmpFile.deleteOnExit();
                            return;
                        }
                        int status = -1;
                        // The file is made writable and then replaced with REPLACE_EXISTING. If
                        // either step fails, the permissions alert is shown; status becomes 0 only
                        // when the copy succeeds.
                        boolean result = configFile.setWritable(true);
                        if (result) {
                            try {
                                Files.copy(tmpFile.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                status = 0; //successful
                            } catch (IOException IOE) {
                                result = false;
                            }
                        }
                        if (!result) {
                            // deleteOnExit removes the temporary file only when the JVM ends, not
                            // immediately.
                            tmpFile.deleteOnExit();
                            showAlert(AlertType.ERROR, "Permissions Error", "Administrative Privileges Required", "Try again while running Imager-4D with Administrative Privileges");
                        }
                        if (status == 0) {
                            tmpFile.deleteOnExit();
                            showAlert(AlertType.INFORMATION, "Configuration changed!", "Restart required", "You must restart Imager-4D for the changes made to the runtime environment to take effect.");
                        }
                    } catch (IOException ex2) {
                        showAlert(AlertType.ERROR, "Error!", "I/O Exception", ex2.getMessage());
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing configuration file is reported as information, and the memory setting then
            // cannot be changed from the application.
            showAlertWithLabel(AlertType.INFORMATION, "Error", "File Not Found Exception", "Configuration file [Imager-4D.cfg] not found in this installation.\nUser runtime configuration unavailable.");
        } catch (IOException ex) {
            showAlert(AlertType.ERROR, "Error!", "I/O Exception", ex.getMessage());
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }
    @FXML
    @SuppressWarnings("unchecked")
    void SelectFontAction(ActionEvent event) throws IOException {
        // The returned font and color are applied to the canvas. On cancel, changeFont returns the
        // data it was given, so the current values are applied again unchanged.
        if (myImageCanvas != null) {
            FontData fontData = changeFont(new FontData(myImageCanvas.getFont(), myImageCanvas.getFontColor()));
            myImageCanvas.setFont(fontData.getFont());
            myImageCanvas.setFontColor(fontData.getColor());
        }
    }

    /**
     * Only the exact, case-sensitive substring "Italic" counts; for example, "Bold Italic" gives
     * ITALIC, and "Oblique" or "Regular" give REGULAR.
     */
    private FontPosture getPosture(String style) {
        return style.contains("Italic") ? FontPosture.ITALIC : FontPosture.REGULAR;
    }

    /**
     * This returns the first constant, in declaration order, whose enum name occurs in the style
     * string, compared without case. With no match it returns NORMAL.
     */
    private FontWeight getWeight(String style) {
        // The style is uppercased and searched for each constant name. For example, "Bold Italic"
        // becomes "BOLD ITALIC", which contains BOLD; "Semi Bold" has no underscore, so it never
        // matches SEMI_BOLD but does contain BOLD; "Regular" matches nothing and gives NORMAL.
        for (FontWeight fWeight : FontWeight.values()) {
            if (style.toUpperCase().contains(fWeight.name())) {
                return fWeight;
            }
        }
        return FontWeight.NORMAL;
    }

    /**
     * Color.invert keeps opacity and maps each channel c to 1 - c, so yellow (1, 1, 0) becomes
     * blue (0, 0, 1), while a 50% grey maps to itself.
     */
    private static Color getContrastColor(Color color) {
        // The inverted color serves as a contrasting background
        return color.invert();
    }

    /**
     * Creates a font choice dialog and gets the chosen font
     *
     * @param fontData - default values for the font
     *
     * @return User Selection of Font and Color
     */
    @SuppressWarnings("unchecked")
    public FontData changeFont(FontData fontData) {
        Dialog<FontData> dialog = new Dialog<>();
        dialog.setTitle("Font Picker");
        dialog.setHeaderText("Font Options");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Create the Font labels and fields.
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(20, 150, 10, 10));

        // Each control is added at the current row and row is then incremented, so the label/field
        // pairs stack top to bottom in column 0 and column 1.
        int row = 0;

        grid.add(new Label("Font Family:"), 0, row);
        ComboBox<String> fontFamily = new ComboBox<>();
        ObservableList<String> oListFamily = FXCollections.observableArrayList();
        oListFamily.addAll(Font.getFamilies());
        fontFamily.setItems(oListFamily);
        fontFamily.setValue(fontData.getFont().getFamily());
        grid.add(fontFamily, 1, row++);

        grid.add(new Label("Font Posture:"), 0, row);
        ComboBox<FontPosture> fontPosture = new ComboBox<>();
        ObservableList<FontPosture> oListPosture = FXCollections.observableArrayList();
        oListPosture.addAll(FontPosture.values());
        fontPosture.setItems(oListPosture);
        fontPosture.setValue(getPosture(fontData.getFont().getStyle()));
        grid.add(fontPosture, 1, row++);

        grid.add(new Label("Font Weight:"), 0, row);
        ComboBox<FontWeight> fontWeight = new ComboBox<>();
        ObservableList<FontWeight> oListWeight = FXCollections.observableArrayList();
        oListWeight.addAll(FontWeight.values());
        fontWeight.setItems(oListWeight);
        fontWeight.setValue(getWeight(fontData.getFont().getStyle()));
        grid.add(fontWeight, 1, row++);

        grid.add(new Label("Font Size:"), 0, row);
        Spinner<Integer> fontSize = new Spinner<>();
        // The spinner accepts 1 to 100, and the factory clamps values outside that range. The
        // starting size is rounded, so 12.5 becomes 13, and a 120-point font starts at 100.
        fontSize.setValueFactory(new IntegerSpinnerValueFactory(1, 100));
        fontSize.setEditable(true);
        fontSize.setPrefWidth(80.0);
        fontSize.getValueFactory().setValue((int) Math.round(fontData.getFont().getSize()));
        grid.add(fontSize, 1, row++);

        grid.add(new Label("Font Color:"), 0, row);
        ColorPicker fontColor = new ColorPicker(fontData.getColor());
        fontColor.setStyle("-fx-color-label-visible:false;");
        grid.add(fontColor, 1, row++);

        Label sampleText = new Label();
        sampleText.setPrefWidth(240);
        sampleText.setPrefHeight(40);
        sampleText.setFont(fontData.getFont());
        sampleText.setTextFill(fontData.getColor());
        sampleText.setText(" This is sample text");
        sampleText.setBackground(new Background(new BackgroundFill(getContrastColor(fontData.getColor()), CornerRadii.EMPTY, Insets.EMPTY)));
        sampleText.setOpacity(1);
        grid.add(sampleText, 1, row++);

        // Update the sample text whenever a font option changes.
        fontFamily.valueProperty().addListener((observable, oldValue, newValue) -> {
            Font newFont = Font.font(newValue, fontWeight.getValue(), fontPosture.getValue(), fontSize.getValue());
            sampleText.setFont(newFont);
        });
        fontPosture.valueProperty().addListener((observable, oldValue, newValue) -> {
            Font newFont = Font.font(fontFamily.getValue(), fontWeight.getValue(), newValue, fontSize.getValue());
            sampleText.setFont(newFont);
        });
        fontWeight.valueProperty().addListener((observable, oldValue, newValue) -> {
            Font newFont = Font.font(fontFamily.getValue(), newValue, fontPosture.getValue(), fontSize.getValue());
            sampleText.setFont(newFont);
        });
        fontSize.valueProperty().addListener((observable, oldValue, newValue) -> {
            Font newFont = Font.font(fontFamily.getValue(), fontWeight.getValue(), fontPosture.getValue(), newValue);
            sampleText.setFont(newFont);
        });
        fontColor.valueProperty().addListener((observable, oldValue, newValue) -> {
            sampleText.setTextFill(newValue);
            sampleText.setBackground(new Background(new BackgroundFill(getContrastColor(newValue), CornerRadii.EMPTY, Insets.EMPTY)));
        });

        dialog.getDialogPane().setContent(grid);

        // Convert the result to a font-color pair when the OK button is clicked.
        dialog.setResultConverter((ButtonType dialogButton) -> {
            if (dialogButton == ButtonType.OK) {
                // user chose Ok
                return new FontData(sampleText.getFont(), fontColor.getValue());
            }
            return fontData;
        });

        Optional<FontData> result = dialog.showAndWait();

        if (result != null) {
            return result.get();
        }
        return fontData;
    }

    /**
     * The same instance is filled by getProperties before every save and read by setProperties
     * after every load.
     */
    private Properties appProperties = new PropertiesTyped();
    private final String defPropertyFilename = APP_NAME.concat(".properties");

    /**
     * A null filename means the default file in the user's home directory. If the file does not
     * exist, the current state is saved to create it. Read errors are logged and the current
     * settings are kept, and the method returns true in every case.
     */
    private boolean loadProperties(String filename) {
        if (filename == null) {
            filename = System.getProperty("user.home").concat(File.separator).concat(defPropertyFilename);
        }
        File propFile = new File(filename);
        if (propFile.exists()) {
            if (dbParameters == null) dbParameters = new DBParameters();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(propFile);
                appProperties.loadFromXML(fis);
                setProperties(appProperties);
            } catch (FileNotFoundException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            } catch (IOException ioe) {
                LOGGER.log(Level.SEVERE, null, ioe);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        else {
            saveProperties(null);
        }
        return true;
    }

    private void saveProperties(String filename) {
        // getProperties fills and returns the same object unless given null. The XML comment uses
        // %tc, the full date and time of the save.
        if ((appProperties = getProperties(appProperties)) != null) {
            File propFile = new File(filename == null ? System.getProperty("user.home").concat(File.separator).concat(defPropertyFilename) : filename);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(propFile);
                String comment = String.format(APP_NAME.concat(" properties generated on %tc."), Calendar.getInstance());
                appProperties.storeToXML(fos, comment);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        LOGGER.log(Level.SEVERE, null, ioe);
                    }
                }
            }
        }
    }

    @Override
    public Properties getProperties(Properties properties) {
        if (properties != null) {
            if (dbParameters != null) {
                properties.setProperty("DICOM_SQL_DRIVER", dbParameters.getDriver());
                properties.setProperty("SQL_DICOM_HOST", dbParameters.getHost());
                properties.setProperty("SQL_DICOM_PORT", dbParameters.getPort());
                properties.setProperty("SQL_DICOM_CATALOG", dbParameters.getCatalog());
                properties.setProperty("SQL_DICOM_USERNAME", dbParameters.getUsername());
                properties.setProperty("SQL_DICOM_PASSWORD", dbParameters.getPassword());
                properties.setProperty("DICOM_IMAGE_PATH", dbParameters.getImagePath());
            }
            properties.setProperty("DEF_IMAGE_PATH", _defaultOpenPath.getAbsolutePath());
            properties.setProperty("DEF_TISSUE_CLASS", fxTissueModel.getValue());
            properties.setProperty("DEF_ML_EXPORT_PATH", defMachineLearningExportPath);
            properties = myImageCanvas.getProperties(properties);
        }
        return properties;
    }

    @Override
    public void setProperties(Properties properties) {
        if (properties != null) {
            if (dbParameters == null) dbParameters = new DBParameters();
            dbParameters.setDriver(properties.getProperty("DICOM_SQL_DRIVER", dbParameters.getDriver()));
            dbParameters.setHost(properties.getProperty("SQL_DICOM_HOST", dbParameters.getHost()));
            dbParameters.setPort(properties.getProperty("SQL_DICOM_PORT", dbParameters.getPort()));
            dbParameters.setCatalog(properties.getProperty("SQL_DICOM_CATALOG", dbParameters.getCatalog()));
            dbParameters.setUsername(properties.getProperty("SQL_DICOM_USERNAME", dbParameters.getUsername()));
            dbParameters.setPassword(properties.getProperty("SQL_DICOM_PASSWORD", dbParameters.getPassword()));
            dbParameters.setImagePath(properties.getProperty("DICOM_IMAGE_PATH", dbParameters.getImagePath()));
            if (patientDBQuery != null) {
                patientDBQuery.setProperties(properties);
            }
            _defaultOpenPath = new File(properties.getProperty("DEF_IMAGE_PATH", System.getProperty("user.home")));
            defMachineLearningExportPath = properties.getProperty("DEF_ML_EXPORT_PATH", System.getProperty("user.home"));
            // "F18-FDG" is used only when the file has no DEF_TISSUE_CLASS entry.
            fxTissueModel.setValue(properties.getProperty("DEF_TISSUE_CLASS", "F18-FDG"));
            myImageCanvas.setProperties(properties);
        }
    }

    @FXML
    private AnchorPane MainPane;

    /**
     * Shown as the InfographicsColor menu item's graphic; its value drives both the canvas
     * highlight and the overlay font color.
     */
    private final ColorPicker overlayColor = new ColorPicker(Color.BLACK);

    @FXML
    LUTControlFX2Controller secondaryLUT;

    @FXML
    LUTControlFX2Controller primaryLUT;

    @FXML
    MenuItem InfographicsColor;

    @FXML
    VBox MaskSliderControl;

    @FXML
    HBox DynamicControlPanel;

    @FXML
    HBox ParametricControlPanel;

    @FXML
    CheckBox UseWeightedFit;

    @SuppressWarnings("unchecked")
    public void initialize(URL url, ResourceBundle rb) {
        checkLicenses();
        // The menu check mark mirrors the processor-based default before that state is pushed to
        // the thread managers.
        MultiProcessing.setSelected(MULTI_THREADED);
        setMultiThreaded(MULTI_THREADED);
        // RadiomicsEnabled starts false, so this unticks the menu item; no data is loaded yet, so
        // nothing else changes.
        setRadiomicsEnabled(RadiomicsEnabled);
        fxFilteringMenu.setVisible(FilteringEnabled);
        fxImageMathMenu.setVisible(FilteringEnabled);

        // appProperties has not been loaded from file yet, so these values come from the second
        // arguments. Note that the constructor takes username, password and catalog in that order.
        // When a file exists, loadProperties further down replaces every field the file holds
        // through setProperties.
        dbParameters = new DBParameters(
                appProperties.getProperty("DICOM_SQL_DRIVER", "com.mysql.jdbc.Driver"),
                appProperties.getProperty("SQL_DICOM_HOST", "127.0.0.1"),
                appProperties.getProperty("SQL_DICOM_PORT", "3306"),
                appProperties.getProperty("SQL_DICOM_USERNAME", "root"),
                appProperties.getProperty("SQL_DICOM_PASSWORD", "CHANGE_ME"),
                appProperties.getProperty("SQL_DICOM_CATALOG", "mysql"),
                appProperties.getProperty("DICOM_IMAGE_PATH", "C:\\")
        );
        // The bar shows "Ready" from the start, before any task has been bound to it.
        resetProgressStatus();

        myImageCanvas.setContainer(fxImageHolder);
        myImageCanvas.setScrollPane(myImageScrollPane);

        // Binding managed to visible makes hidden panels give up their layout space instead of
        // leaving gaps.
        fxROIControlPanel.managedProperty().bind(fxROIControlPanel.visibleProperty());
        fxROISizeControlPanel.managedProperty().bind(fxROISizeControlPanel.visibleProperty());
        fxROIThresholdControlPanel.managedProperty().bind(fxROIThresholdControlPanel.visibleProperty());

        fxDefROIType.getItems().clear();
        fxDefROIType.getItems().addAll(ROIFactory.getAvailableROIs());
        // This listener is added before setValue below, so the first ROI type already shows or
        // hides the threshold and size panels.
        fxDefROIType.valueProperty().addListener((evt) -> {
            fxROIThresholdControlPanel.setVisible(ROIFactory.isThresholdBased(String.valueOf(fxDefROIType.getValue())));
            fxROISizeControlPanel.setVisible(ROIFactory.isSizeConstrained(String.valueOf(fxDefROIType.getValue())));
        });
        fxDefROIType.setValue(ROIFactory.getAvailableROIs().get(0));
        // The slider value is shown with no decimals; for example, 42.4 is shown as "Threshold:
        // (42% max)", where %% produces a literal percent sign.
        fxDefROIThresholdReporter.textProperty().bind(fxDefROIThresholdSlider.valueProperty().asString("Threshold: (%.0f%% max)"));
        fxDefROISizeReporter.textProperty().bind(fxDefROISizeSlider.valueProperty().asString("Size (%.0f):"));

        // These one-way bindings make the canvas's default fast-ROI type, tissue class, size,
        // threshold and color always follow the ROI control panel.
        myImageCanvas.defFastROIType.bind(fxDefROIType.valueProperty());
        myImageCanvas.defFastROITissueClass.bind(fxDefTissueType.valueProperty());
        myImageCanvas.defFastROISize.bind(fxDefROISizeSlider.valueProperty());
        myImageCanvas.defFastROIThreshold.bind(fxDefROIThresholdSlider.valueProperty());
        myImageCanvas.defFastROIColor.bind(fxDefROIColorPicker.valueProperty());
        myImageCanvas.defFastROIEnabled.bind(fxROIControlPanel.visibleProperty());
        // Applies the check state the menu item was given in FXML, so the panel starts visible or
        // hidden to match it.
        openROIControlPanel(fxROIControlPanelMenuItem.isSelected());


        // The canvas is redrawn whenever its holder changes size, in addition to the stage
        // listeners added by setStage.
        fxImageHolder.widthProperty().addListener((evt) -> {
            myImageCanvas.update();
        });
        fxImageHolder.heightProperty().addListener((evt) -> {
            myImageCanvas.update();
        });
        // Slice labels round the scroller position; for example, 63.7 is shown as "Axial (64)".
        coronalLabel.textProperty().bind(coronalScroller.valueProperty().asString("Coronal (%.0f)"));
        sagitalLabel.textProperty().bind(sagitalScroller.valueProperty().asString("Sagital (%.0f)"));
        axialLabel.textProperty().bind(axialScroller.valueProperty().asString("Axial (%.0f)"));

        // Icons are loaded from "resources" next to this class; a missing file gives a null
        // stream, and the Image constructor then throws, stopping initialize.
        Image mipLeftView = new Image(this.getClass().getResourceAsStream("resources/Left Face.png"));
        mipScrollToLeftView.setGraphic(new ImageView(mipLeftView));
        Image mipRightView = new Image(this.getClass().getResourceAsStream("resources/Right Face.png"));
        mipScrollToRightView.setGraphic(new ImageView(mipRightView));
        Image mipFrontView = new Image(this.getClass().getResourceAsStream("resources/Front View.png"));
        mipScrollToFrontView.setGraphic(new ImageView(mipFrontView));
        mipStartImage = new ImageView(new Image(this.getClass().getResourceAsStream("resources/Play.png")));
        mipStopImage = new ImageView(new Image(this.getClass().getResourceAsStream("resources/Pause.png")));
        mipStartStopBtn.setGraphic(mipStartImage);

        imageLayout.getItems().clear();
        // The layout choices come from LAYOUT_MODE's valid values, and the default is selected by
        // its enum name; the visibility bindings below compare against these strings.
        ObservableList<String> layouts = FXCollections.observableArrayList(Arrays.asList(ImageLayout.LAYOUT_MODE.getValidValues()));
        imageLayout.setItems(layouts);
        imageLayout.setValue(ImageLayout.LAYOUT_MODE.getDefaultValue().name());
        
        // Added before the items are set, so the setValue below fills fxDefTissueType. Each change
        // replaces the tissue types with the chosen family's class names and selects the first
        // one.
        fxTissueModel.valueProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                TissueClassFamily tcf = TissueClassMgr.getTissueClassFamily(fxTissueModel.valueProperty().get());
                ObservableList<String> tissueClasses = FXCollections.observableArrayList(tcf.getTissueClassNames());
                fxDefTissueType.getItems().clear();
                fxDefTissueType.getItems().setAll(tissueClasses);
                fxDefTissueType.setValue(tissueClasses.get(0));
            }
        });

        fxTissueModel.getItems().clear();
        ObservableList<String> tissueModels = FXCollections.observableArrayList(Arrays.asList(TissueClassMgr.getTissueClassFamilyNames()));
        fxTissueModel.setItems(tissueModels);
        fxTissueModel.setValue(TissueClassMgr.getDefaultTissueClassFamily().getFamilyName());

        imageToDisplay.getItems().clear();
        // onAction also fires when code sets the value, so loads and showResult reach
        // setDisplayMode through this handler.
        imageToDisplay.setOnAction((event) -> {
            myImageCanvas.setDisplayMode(imageToDisplay.getValue());
        });

        coronalScrollPanel.managedProperty().bind(coronalScrollPanel.visibleProperty());
        axialScrollPanel.managedProperty().bind(axialScrollPanel.visibleProperty());
        sagitalScrollPanel.managedProperty().bind(sagitalScrollPanel.visibleProperty());
        mipScrollPanel.managedProperty().bind(mipScrollPanel.visibleProperty());

        // "TCS" shows all three orthogonal scrollers; a single-plane layout shows only its own;
        // "MIP" shows only the MIP scroller.
        coronalScrollPanel.visibleProperty().bind(imageLayout.valueProperty().isEqualTo("Coronal").or(imageLayout.valueProperty().isEqualTo("TCS")));
        sagitalScrollPanel.visibleProperty().bind(imageLayout.valueProperty().isEqualTo("Sagital").or(imageLayout.valueProperty().isEqualTo("TCS")));
        axialScrollPanel.visibleProperty().bind(imageLayout.valueProperty().isEqualTo("Axial").or(imageLayout.valueProperty().isEqualTo("TCS")));
        mipScrollPanel.visibleProperty().bind(imageLayout.valueProperty().isEqualTo("MIP"));

        // The image canvas reads each LUT's table, inversion, transparency, reflection, ceiling
        // and floor through one-way bindings from the two LUT canvases.
        myImageCanvas.getPrimaryLUTProperty().bind(primaryLUT.getLUTCanvas().getCanvasLUTProperty());
        myImageCanvas.getSecondaryLUTProperty().bind(secondaryLUT.getLUTCanvas().getCanvasLUTProperty());

        myImageCanvas.primaryLUTInvertedProperty().bind(primaryLUT.getLUTCanvas().invertedProperty());
        myImageCanvas.secondaryLUTInvertedProperty().bind(secondaryLUT.getLUTCanvas().invertedProperty());

        myImageCanvas.primaryLUTTransparentBkgrndProperty().bind(primaryLUT.getLUTCanvas().TransparentBkgrndProperty());
        myImageCanvas.secondaryLUTTransparentBkgrndProperty().bind(secondaryLUT.getLUTCanvas().TransparentBkgrndProperty());

        myImageCanvas.primaryLUTReflectedProperty().bind(primaryLUT.getLUTCanvas().reflectedProperty());
        myImageCanvas.secondaryLUTReflectedProperty().bind(secondaryLUT.getLUTCanvas().reflectedProperty());

        myImageCanvas.primaryLUTCeilingProperty().bind(primaryLUT.getLUTCanvas().getLUTCeilingProperty());
        myImageCanvas.secondaryLUTCeilingProperty().bind(secondaryLUT.getLUTCanvas().getLUTCeilingProperty());

        myImageCanvas.primaryLUTFloorProperty().bind(primaryLUT.getLUTCanvas().getLUTFloorProperty());
        myImageCanvas.secondaryLUTFloorProperty().bind(secondaryLUT.getLUTCanvas().getLUTFloorProperty());

        myImageCanvas.useOverlayProperty().bind(infographicsCB.selectedProperty());
        myImageCanvas.useCrossHairsProperty().bind(crosshairsCB.selectedProperty());

        myImageCanvas.useROIsProperty().bind(displayROIsCB.selectedProperty());
        // Set after the binding, so the canvas receives the initial true value.
        displayROIsCB.selectedProperty().set(true); // default

        myImageCanvas.axialPositionProperty().bind(axialScroller.valueProperty());
        myImageCanvas.sagitalPositionProperty().bind(sagitalScroller.valueProperty());
        myImageCanvas.coronalPositionProperty().bind(coronalScroller.valueProperty());
        myImageCanvas.mipPositionProperty().bind(mipScroller.valueProperty());

        myImageCanvas.timePointPositionProperty().bind(fxTimePointSlider.valueProperty());

        myImageCanvas.deidentifyProperty().bind(Deidentify.selectedProperty());
        myImageCanvas.useRadiomicsProperty().bind(RadiomicsProcessing.selectedProperty());

        // The zoom value is a factor, so the tick labels show 1.5 as "150%".
        zoomSlider.setLabelFormatter(new StringConverter<Double>() {
            @Override
            public String toString(Double object) {
                return String.format("%.0f%%", object * 100d);
            }

            @Override
            public Double fromString(String string) {
                return Double.parseDouble(string);
            }
        });
        myImageCanvas.zoomProperty().bind(zoomSlider.valueProperty());
        autoZoomCB.setSelected(true);
        myImageCanvas.autoZoomProperty().bind(autoZoomCB.selectedProperty());

        overlayColor.setStyle("-fx-color-label-visible: false;");
        InfographicsColor.setGraphic(overlayColor);
        // onAction fires only when the user picks a color, so the initial black is pushed to the
        // canvas once, explicitly, below.
        overlayColor.setOnAction((event) -> {
            myImageCanvas.highlightProperty().set(overlayColor.getValue());
            myImageCanvas.setFontColor(overlayColor.getValue());
        });
        myImageCanvas.highlightProperty().set(overlayColor.getValue());

        myImageCanvas.layoutProperty().bind(imageLayout.valueProperty());

        // Bidirectional, so a tissue model set by the canvas also updates the combo box and,
        // through its listener, the default tissue types.
        myImageCanvas.tissueClassProperty().bindBidirectional(fxTissueModel.valueProperty());

        ParametricControlPanel.managedProperty().bind(ParametricControlPanel.visibleProperty());
        ParametricControlPanel.visibleProperty().set(false);

        DynamicControlPanel.managedProperty().bind(DynamicControlPanel.visibleProperty());
        DynamicControlPanel.visibleProperty().set(false);

        exportPatlak.visibleProperty().set(false);

        // The blend starts at 0.25 but stays hidden until an anatomy series is added.
        alphaBlender.setValue(0.25);
        alphaBlender.managedProperty().bind(alphaBlender.visibleProperty());
        alphaBlender.setVisible(false);

        myImageCanvas.registerUI(axialScroller, sagitalScroller, coronalScroller, mipScroller, fxTimePointSlider, mipSpeedScroller, alphaBlender, primaryLUT.getLUTCanvas(), secondaryLUT.getLUTCanvas());
        myImageCanvas.weightedFitProperty().bind(UseWeightedFit.selectedProperty());

        // Units flow the other way here, from the canvas to the LUT controls, so the LUTs label
        // values in the loaded data's units.
        primaryLUT.unitsProperty().bind(myImageCanvas.primaryUnitsProperty());
        secondaryLUT.unitsProperty().bind(myImageCanvas.secondaryUnitsProperty());

        secondaryLUT.managedProperty().bind(secondaryLUT.visibleProperty());
        secondaryLUT.visibleProperty().set(false);

        MaskSliderControl.managedProperty().bind(MaskSliderControl.visibleProperty());
        MaskSliderControl.visibleProperty().set(false);
        myImageCanvas.correlationMaskProperty().bind(CorrelationMask.selectedProperty());
        myImageCanvas.correlationR2MaskProperty().bind(CorrelationMaskR2.selectedProperty());
        myImageCanvas.correlationMaskValueProperty().bind(CorrelationMaskSlider.valueProperty());
        myImageCanvas.correlationRPositiveProperty().bind(CorrelationRPositive.selectedProperty());
        
        ImageView consolidateROIsBtnIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/ROIs_Consolidate.png")));
        fxConsolidateROIsByClass.setGraphic(consolidateROIsBtnIcon);

        ImageView infoButtonIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/Annotations.png")));
        infographicsCB.setGraphic(infoButtonIcon);
        ImageView crossHairButtonIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/CrossHair.png")));
        crosshairsCB.setGraphic(crossHairButtonIcon);
        ImageView roiButtonIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/ROIs.png")));
        displayROIsCB.setGraphic(roiButtonIcon);
        ImageView eraseROIButtonIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/eraseROIs.png")));
        fxEraseROIsBtn.setGraphic(eraseROIButtonIcon);
        ImageView reportButtonIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/SamplingReport.png")));
        fxSampleROIsBtn.setGraphic(reportButtonIcon);

        animationPlayIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/Play.png")));
        animationPauseIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/Pause.png")));
        fxAnimateTPButton.setGraphic(animationPlayIcon);

        ImageView sumButtonIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/Summation.png")));
        fxCalcSummed.setGraphic(sumButtonIcon);

        ImageView avgButtonIcon = new ImageView(new Image(this.getClass().getResourceAsStream("resources/TimeAveraged.png")));
        fxCalcTimeAveraged.setGraphic(avgButtonIcon);

        // The texture settings menu is usable only while the radiomics menu item is ticked.
        TextureMenu.disableProperty().bind(RadiomicsProcessing.selectedProperty().not());

        inputFxType.setOnAction((event) -> {
            String _inputFxType = inputFxType.getValue();
            // A null value is skipped; a cleared combo box has no value and must not trigger a
            // file request.
            if (_inputFxType != null) {
                if (_inputFxType.equalsIgnoreCase("File")) {
                    myImageCanvas.reqFileBasedInputFunction(MainPane.getScene().getWindow());
                }
            }
        });


        // Loaded only after all the bindings above, so restored values reach the tissue model, the
        // canvas and the database settings.
        loadProperties(null);
        // show the terms of use dialog
        try {
            // A null event is passed because the terms dialog does not use it; an IOException here
            // also ends the application.
            TermsOfUseAction(null);
        } catch (IOException ioe) {
            System.exit(0);
        }
    }

    @FXML
    void fx1ccSphere(ActionEvent event) {
        filterSphereByVolume(1);
    }

    @FXML
    void fx3ccSphere(ActionEvent event) {
        filterSphereByVolume(3);
    }

    @FXML
    void fx5ccSphere(ActionEvent event) {
        filterSphereByVolume(5);
    }

    @FXML
    void fx7ccSphere(ActionEvent event) {
        filterSphereByVolume(7);
    }

    @FXML
    void fx9ccSphere(ActionEvent event) {
        filterSphereByVolume(9);
    }

    @SuppressWarnings("unchecked")
    void filterSphereByVolume(double volume_in_cc) {
        Task<Object> filter = myImageCanvas.getFilteredSphereByVolume(volume_in_cc);
        if (filter != null) {
            TaskProgressBar.progressProperty().bind(filter.progressProperty());
            TaskProgressMsg.textProperty().bind(filter.messageProperty());
            filter.stateProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == Worker.State.SUCCEEDED) {
                    showResult(DISPLAY_SOURCE.FILTERED);
                    resetProgressStatus();
                }
            });
            new Thread(filter).start();
        }
    }

    /*
     * Filtering menu items
     */
    @FXML
    void fxAvgFilterCubic3x3(ActionEvent event) {
        FilterImage("Average", 3, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxAvgFilterCubic5x5(ActionEvent event) {
        FilterImage("Average", 5, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxAvgFilterCubic7x7(ActionEvent event) {
        FilterImage("Average", 7, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxAvgFilterSphere3x3(ActionEvent event) {
        FilterImage("Average", 3, FILTER_SHAPE.SPHERICAL);
    }

    @FXML
    void fxAvgFilterSphere5x5(ActionEvent event) {
        FilterImage("Average", 5, FILTER_SHAPE.SPHERICAL);
    }

    @FXML
    void fxAvgFilterSphere7x7(ActionEvent event) {
        FilterImage("Average", 7, FILTER_SHAPE.SPHERICAL);
    }

    @FXML
    void fxModalFilterCubic3x3(ActionEvent event) {
        FilterImage("Modal", 3, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxModalFilterCubic5x5(ActionEvent event) {
        FilterImage("Modal", 5, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxModalFilterCubic7x7(ActionEvent event) {
        FilterImage("Modal", 7, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxModalFilterSphere3x3(ActionEvent event) {
        FilterImage("Modal", 3, FILTER_SHAPE.SPHERICAL);
    }

    @FXML
    void fxModalFilterSphere5x5(ActionEvent event) {
        FilterImage("Modal", 5, FILTER_SHAPE.SPHERICAL);
    }

    @FXML
    void fxModalFilterSphere7x7(ActionEvent event) {
        FilterImage("Modal", 7, FILTER_SHAPE.SPHERICAL);
    }

    @FXML
    void fxMedianFilterCubic3x3(ActionEvent event) {
        FilterImage("Median", 3, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxMedianFilterCubic5x5(ActionEvent event) {
        FilterImage("Median", 5, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxMedianFilterCubic7x7(ActionEvent event) {
        FilterImage("Median", 7, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxMedianFilterSphere3x3(ActionEvent event) {
        FilterImage("Median", 3, FILTER_SHAPE.SPHERICAL);
    }

    @FXML
    void fxMedianFilterSphere5x5(ActionEvent event) {
        FilterImage("Median", 5, FILTER_SHAPE.SPHERICAL);
    }

    @FXML
    void fxMedianFilterSphere7x7(ActionEvent event) {
        FilterImage("Median", 7, FILTER_SHAPE.SPHERICAL);
    }

    /** A task's result is shown even when its display source is the one already selected. */
    private void showResult(DISPLAY_SOURCE source) {
        // Setting the combo box to the value it already holds fires no action, so in that case the
        // canvas is told to redisplay directly.
        if (source.toString().equals(imageToDisplay.getValue())) {
            myImageCanvas.setDisplayMode(source.toString());
        } else {
            imageToDisplay.setValue(source.toString());
        }
    }

    @SuppressWarnings("unchecked")
    void FilterImage(String filter_type, int window, FILTER_SHAPE filter_shape) {
        Task<Object> filter = myImageCanvas.getFilteredImageTask(filter_type, window, filter_shape);
        if (filter != null) {
            TaskProgressBar.progressProperty().bind(filter.progressProperty());
            TaskProgressMsg.textProperty().bind(filter.messageProperty());
            filter.stateProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == Worker.State.SUCCEEDED) {
                    showResult(DISPLAY_SOURCE.FILTERED);
                    resetProgressStatus();
                }
            });
            new Thread(filter).start();
        }
    }

    @FXML
    void fxHomogeneityFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.HOMOGENEITY);
    }

    @FXML
    void fxEnergyFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.ENERGY);
    }

    @FXML
    void fxEntropyFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.ENTROPY);
    }

    @FXML
    void fxContrastFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.CONTRAST);
    }

    @FXML
    void fxCorrelationFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.CORRELATION);
    }

    @FXML
    void fxDissimilarityFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.DISSIMILARITY);
    }

    @FXML
    void fxInvDifferenceFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.INVERSE_DIFFERENCE);
    }

    @FXML
    void fxAutoCorrelationFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.AUTOCORRELATION);
    }

    @FXML
    void fxMaxProbabilityFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.MAXIMUM);
    }

    @FXML
    void fxClusterTendencyFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.CLUSTER_TENDENCY);
    }

    @FXML
    void fxClusterProminenceFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.CLUSTER_PROMINENCE);
    }

    @FXML
    void fxClusterShadeFilter(ActionEvent event) {
        FilterTexture(TEXTURE_KERNELS.CLUSTER_SHADE);
    }

    @FXML
    void fxTextureFilterParameters(ActionEvent event) {
        FilterTextureSettingsData ftsd = myImageCanvas.getFilterTextureSettingsData();
        FilterTextureSettingsDlg ftsdlg = new FilterTextureSettingsDlg(ftsd);
        Optional<FilterTextureSettingsData> result = ftsdlg.showAndWait();
        if (result.isPresent()) {
            ftsd = result.get();
            myImageCanvas.setFilterTextureSettingsData(ftsd);
            String reqDomain = (ftsd.getDomain().equals(FilterTextureSettingsData.Domain.Global)) ? "G" : "L";
            fxTextureFilterParametersMenuItem.setText(String.format("Texture: (%s-K%dL%d)", reqDomain, ftsd.getKernelSize(), ftsd.getLevelsOfGray()));
        }
    }

    @SuppressWarnings("unchecked")
    void FilterTexture(TEXTURE_KERNELS statistic) {
        Task<Object> filter = myImageCanvas.getFilteredTextureTask(statistic);
        if (filter != null) {
            TaskProgressBar.progressProperty().bind(filter.progressProperty());
            TaskProgressMsg.textProperty().bind(filter.messageProperty());
            filter.stateProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == Worker.State.SUCCEEDED) {
                    showResult(DISPLAY_SOURCE.FILTERED);
                    resetProgressStatus();
                }
            });
            new Thread(filter).start();
        }
    }

    @FXML
    void fxSobelFeldmanFilter(ActionEvent event) {
        FilterImage("Sobel", 0, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxEdge3DFilter1(ActionEvent event) {
        FilterImage("Edge1", 0, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxEdge3DFilter2(ActionEvent event) {
        FilterImage("Edge2", 0, FILTER_SHAPE.CUBIC);
    }

    @FXML
    void fxEdge3DFilter3(ActionEvent event) {
        FilterImage("Edge3", 0, FILTER_SHAPE.CUBIC);
    }

    /*
     * Image math menu options
     */
    @FXML
    void fxImageMathInvert(ActionEvent event) {
        ImageMathOp(IMAGE_MATH_OPS.INVERT);
    }

    @SuppressWarnings("unchecked")
    void ImageMathOp(IMAGE_MATH_OPS imageMathOp) {
        Task<Object> imgMathOp = myImageCanvas.getImageMathOpTask(imageMathOp);
        if (imgMathOp != null) {
            TaskProgressBar.progressProperty().bind(imgMathOp.progressProperty());
            TaskProgressMsg.textProperty().bind(imgMathOp.messageProperty());
            imgMathOp.stateProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == Worker.State.SUCCEEDED) {
                    showResult(DISPLAY_SOURCE.IMAGEMATH);
                    resetProgressStatus();
                }
            });
            new Thread(imgMathOp).start();
        }
    }

    @SuppressWarnings("unchecked")
    @FXML
    void CalcTimeAveragedImages(ActionEvent event) {
        Task<Object> sum = myImageCanvas.getImageSumTask(true);
        if (sum != null) {
            TaskProgressBar.progressProperty().bind(sum.progressProperty());
            TaskProgressMsg.textProperty().bind(sum.messageProperty());
            sum.stateProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == Worker.State.SUCCEEDED) {
                    showResult(DISPLAY_SOURCE.SUMMED);
                    resetProgressStatus();
                }
            });
            new Thread(sum).start();
        }
    }

    @SuppressWarnings("unchecked")
    @FXML
    void CalcSummedImages(ActionEvent event) {
        Task<Object> sum = myImageCanvas.getImageSumTask(false);
        if (sum != null) {
            TaskProgressBar.progressProperty().bind(sum.progressProperty());
            TaskProgressMsg.textProperty().bind(sum.messageProperty());
            sum.stateProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == Worker.State.SUCCEEDED) {
                    showResult(DISPLAY_SOURCE.SUMMED);
                    resetProgressStatus();
                }
            });
            new Thread(sum).start();
        }
    }

    @SuppressWarnings("unchecked")
    @FXML
    void fxExportPhantomImages(ActionEvent event) {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Save Phantom Images to...");
        File selectedDirectory = dirChooser.showDialog(MainPane.getScene().getWindow());
        if (selectedDirectory != null) {
            Task<Object> exporter = myImageCanvas.getPhantomExportTask(selectedDirectory.getAbsolutePath());
            if (exporter != null) {
                TaskProgressBar.progressProperty().bind(exporter.progressProperty());
                TaskProgressMsg.textProperty().bind(exporter.messageProperty());
                exporter.stateProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue == Worker.State.SUCCEEDED) {
                        resetProgressStatus();
                    }
                });
                new Thread(exporter).start();
            }
        }
    }

    /**
     * Places the PERCIST liver reference ROI (the image must be in SUV-LBM units, or the canvas
     * shows its own error) and shows the reference statistics with the PERCIST thresholds.
     */
    @FXML
    void fxPERCISTReference(ActionEvent event) {
        // The statistics dialog opens with show, not showAndWait, so it does not block the main
        // window.
        if (myImageCanvas.autoReferenceROI()) {
            new PercistInfoDlg(myImageCanvas.getPERCISTStatistics()).show();
        }
    }

    @SuppressWarnings("unchecked")
    @FXML
    void ExportPatlakImages(ActionEvent event) {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Save Patlak Images to...");
        File selectedDirectory = dirChooser.showDialog(MainPane.getScene().getWindow());
        if (selectedDirectory != null) {
            Task<Object> exporter = myImageCanvas.getPatlakExportTask(selectedDirectory.getAbsolutePath());
            if (exporter != null) {
                TaskProgressBar.progressProperty().bind(exporter.progressProperty());
                TaskProgressMsg.textProperty().bind(exporter.messageProperty());
                exporter.stateProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue == Worker.State.SUCCEEDED) {
                        resetProgressStatus();
                    }
                });
                new Thread(exporter).start();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @FXML
    void CalcParametricImages(ActionEvent event) {
        final String _modelToUse = modelType.getValue();
        final String _inputFxType = inputFxType.getValue();
        LOGGER.log(Level.INFO, String.format("Calculating %s parametric images using %s as input function....", _modelToUse, _inputFxType));
        final Task<Object> patlak = myImageCanvas.ParametricImageTask(_inputFxType);
        if (patlak != null) {
            TaskProgressBar.progressProperty().bind(patlak.progressProperty());
            TaskProgressMsg.textProperty().bind(patlak.messageProperty());
            patlak.stateProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == Worker.State.SUCCEEDED) {
                    showResult(DISPLAY_SOURCE.SLOPE);
                    MaskSliderControl.visibleProperty().set(true);
                    exportPatlak.visibleProperty().set(true);
                    resetProgressStatus();
                }
            });
            new Thread(patlak).start();
        }
    }

    /**
     * Unbinding must come first, because setting a bound JavaFX property throws a
     * RuntimeException.
     */
    protected void resetProgressStatus() {
        TaskProgressBar.progressProperty().unbind();
        TaskProgressMsg.textProperty().unbind();
        TaskProgressBar.setProgress(0d);
        TaskProgressMsg.textProperty().set("Ready");
    }

    @FXML
    void mipStartStopAction(ActionEvent event) {
        // The current graphic is the state flag, and it is swapped only when the canvas reports
        // that the switch happened, so a refused start or stop keeps the icon as it was.
        if (mipStartStopBtn.getGraphic().equals(mipStartImage)) {
            if (myImageCanvas.switchMipAnimation()) {
                mipStartStopBtn.setGraphic(mipStopImage);
            }
        }
        else {
            if (myImageCanvas.switchMipAnimation()) {
                mipStartStopBtn.setGraphic(mipStartImage);
            }
        }
    }
    @FXML
    void mipScrollToLeftAction(ActionEvent event) {
        // Left and right views sit at one quarter and three quarters of the scroller range and the
        // front view at 0; for example, a maximum of 360 gives 90 and 270.
        mipScroller.setValue(mipScroller.getMax() / 4d);
    }
    @FXML
    void mipScrollToFrontAction(ActionEvent event) {
        mipScroller.setValue(0d);
    }
    @FXML
    void mipScrollToRightAction(ActionEvent event) {
        mipScroller.setValue(3d * mipScroller.getMax() / 4d);
    }
    @FXML
    void AnimateTPAction(ActionEvent event) {
        // Unlike the MIP button, the icon is swapped whatever the canvas does, so it reflects the
        // number of clicks.
        if (fxAnimateTPButton.getGraphic().equals(animationPlayIcon)) {
            myImageCanvas.switchFrameTimeAnimation();
            fxAnimateTPButton.setGraphic(animationPauseIcon);
        }
        else {
            myImageCanvas.switchFrameTimeAnimation();
            fxAnimateTPButton.setGraphic(animationPlayIcon);
        }
    }
    @FXML
    void EraseROIs(ActionEvent event) {
        myImageCanvas.eraseROIs();
    }
    @FXML
    void SampleROIs(ActionEvent event) {
        // An IOException from opening the viewer is logged, and the click has no other effect.
        try {
            myImageCanvas.openROISampleViewer();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    @SuppressWarnings("unchecked")
    @FXML
    void MachineLearning(ActionEvent event) {
        // Does nothing without primary data. When some ROIs have no tissue class, a confirmation
        // is shown with Cancel as the default button, so pressing Enter does not go ahead.
        if (myImageCanvas.hasPrimaryData()) {
            boolean proceed = true;
            if (!myImageCanvas.classificationDataIsValid()) {
                Alert a = new Alert(Alert.AlertType.CONFIRMATION);
                a.setHeaderText("Confirm Tissue Class mappings");
                a.setContentText("One or more ROIs have Unclassified (Background) tissue class mappings. They will not appear in the segmentation mapping. Are you sure you want to proceed?");
                a.setTitle("Tissue Classification Warning");
                Button okButton = (Button) a.getDialogPane().lookupButton(ButtonType.OK);
                okButton.setDefaultButton(false);
                Button cancelButton = (Button) a.getDialogPane().lookupButton(ButtonType.CANCEL);
                cancelButton.setDefaultButton(true);
                Optional<ButtonType> result = a.showAndWait();
                proceed = result.isPresent() && result.get() == ButtonType.OK;
            }
            if (proceed) {
                // On the first run only, the threshold is the primary LUT floor converted to the
                // series' current units; later runs reuse the threshold last confirmed in the
                // dialog.
                if (defMachineLearningThreshold == null) {
                    defMachineLearningThreshold = myImageCanvas.getPrimaryData().getMinInCurrentUnits((float) primaryLUT.getLUTCanvas().getLUTFloor());
                }
                // DICOM format and the PRIMARY target are the defaults offered. The flags and
                // units tell the dialog which of the primary, secondary and tertiary data are
                // present.
                classificationData = new ClassificationData(defMachineLearningExportPath, ClassificationData.EXPORT_FORMAT.DICOM, ClassificationData.EXPORT_TARGET.PRIMARY, defMachineLearningThreshold,
                        myImageCanvas.hasPrimaryData(), myImageCanvas.primaryUnitsProperty().get(),
                        myImageCanvas.hasSecondaryData(), myImageCanvas.secondaryUnitsProperty().get(), 
                        myImageCanvas.hasTertiaryData(), myImageCanvas.getTertiaryUnits()
                );
                ExportClassificationDataDlg ecdd = new ExportClassificationDataDlg(classificationData);
                Optional<ClassificationData> result = ecdd.showAndWait();
                if (result.isPresent()) {
                    classificationData = result.get();
                    // The export root and threshold are remembered for the next run, and the
                    // export root is also saved as DEF_ML_EXPORT_PATH.
                    defMachineLearningExportPath = classificationData.getExportRoot();
                    defMachineLearningThreshold = classificationData.getThreshold();
                    final Task<Object> ml = myImageCanvas.getMLBinningTask(classificationData);
                    // The listener and bindings are attached before the thread starts, so no state
                    // change or progress update is missed.
                    ml.stateProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue == Worker.State.SUCCEEDED) {
                            resetProgressStatus();
                        }
                    });
                    TaskProgressBar.progressProperty().bind(ml.progressProperty());
                    TaskProgressMsg.textProperty().bind(ml.messageProperty());
                    new Thread(ml).start();
                }
            }
        }
    }
}
