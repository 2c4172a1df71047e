/*
 * Shows captured console output in its own window. initialize, which FXMLLoader runs inside the
 * constructor, builds a PrintStream whose bytes are appended to the text area on the FX thread. It
 * points System.out and System.err at that stream and swaps the root logger's handlers for a
 * RedConsoleHandler. The two check boxes switch each stream between the window and the stream
 * saved when the object was built. The buttons clear the text, save it to a file, or pass the
 * close event to the main document.
 */
package velvorio.Dialogs.fxml;

import velvorio.MainDocument;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class LogWindowController extends Stage implements Initializable
{

    /**
     * Field initializers run before the constructor body, and so before load triggers initialize;
     * these therefore hold the streams that were in place before any redirection.
     */
    final PrintStream origOutStream = System.out;
    final PrintStream origErrStream = System.err;
    PrintStream redirectedStream;

    final MainDocument mainApp;
    @FXML
    private TextArea fxTextWindow;
    @FXML
    private CheckBox fxInfoCB;
    @FXML
    private CheckBox fxErrorsCB;
    @FXML
    private Button fxClear;
    @FXML
    private Button fxSave;
    @FXML
    private Button fxClose;

    public LogWindowController (MainDocument _mainApp) throws IOException
    {
        setTitle("Imager-4D Log");
        mainApp = _mainApp;

        // Setting this object as controller before load lets FXMLLoader inject the @FXML fields
        // and call initialize during load.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("LogWindow.fxml"));
        fxmlLoader.setController(this);
        setScene(new Scene(fxmlLoader.<Parent>load()));
        getScene().getWindow().sizeToScene();
        // Closing the window from its title bar goes the same way as Close, so the menu is unticked.
        setOnCloseRequest(e -> CloseWindow(null));
    }

    @FXML
    void InformationCB (ActionEvent event)
    {
        if (fxInfoCB.isSelected())
        {
            System.setOut(redirectedStream);
        }
        else
        {
            System.setOut(origOutStream);
        }
    }

    @FXML
    void ErrorsCB (ActionEvent event)
    {
        if (fxErrorsCB.isSelected())
        {
            System.setErr(redirectedStream);
        }
        else
        {
            System.setErr(origErrStream);
        }
    }

    @FXML
    void ClearWindow (ActionEvent event)
    {
        Platform.runLater(() ->
        {
            fxTextWindow.clear();
        });
    }

    @FXML
    void SaveLogFile (ActionEvent event)
    {
        // The name uses the current time as month-day-year, then hour, minute and second with no
        // separators; %1$te prints the day without a leading zero while the month is zero-padded.
        String proposedName = String.format("IMAGER-4D - %1$tm-%1$te-%1$tY %1$tH%1$tM%1$tS.txt", Calendar.getInstance());
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialFileName(proposedName);
        saveLog(fileChooser.showSaveDialog(this));
    }

    /** Writes the window's text to the chosen file (none when the chooser was cancelled). */
    void saveLog (File file)
    {
        if (file != null)
        {
            try (FileWriter fw = new FileWriter(file))
            {
                fw.write(fxTextWindow.getText());
            }
            catch (IOException ioe)
            {
                Logger.getLogger(LogWindowController.class.getName()).log(Level.SEVERE, null, ioe);
            }
        }
    }

    @FXML
    void CloseWindow (ActionEvent event)
    {
        try
        {
            // The close request handler passes null here, so DebugMessaging receives a null event
            // when the title bar closes the window.
            mainApp.DebugMessaging(event);
        }
        catch (IOException ex)
        {
            Logger.getLogger(LogWindowController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize (URL location, ResourceBundle resources)
    {
        fxTextWindow.clear();
        fxTextWindow.setWrapText(true);

        OutputStream out = new OutputStream()
        {
            @Override
            public void write (int i) throws IOException
            {
                insertInTextWindow(String.valueOf((char) i));
            }

            @Override
            public void write (byte[] b, int off, int len) throws IOException
            {
                // The bytes are decoded with the platform default charset.
                insertInTextWindow(new String(b, off, len));
            }

            @Override
            public void write (byte[] b) throws IOException
            {
                insertInTextWindow(new String(b, 0, b.length));
            }

            private void insertInTextWindow (String txt)
            {
                // Appends go through Platform.runLater, so text written from any thread reaches
                // the text area on the FX thread in the order it was queued.
                Platform.runLater(() ->
                {
                    fxTextWindow.appendText(txt);
                });
            }
        };

        redirectedStream = new PrintStream(out, true);

        // get the top Logger:
        Logger topLogger = LogManager.getLogManager().getLogger("");

        // remove Default Console Handlers 
        Handler[] handlers = topLogger.getHandlers();

        // After this loop, the RedConsoleHandler added below is the root logger's only handler,
        // and Level.ALL lets it accept records of every level that loggers pass on.
        for (Handler handler : handlers)
        {
            topLogger.removeHandler(handler);
        }

        // add our own console handler
        Handler newHandler = new RedConsoleHandler();
        newHandler.setLevel(Level.ALL);
        topLogger.addHandler(newHandler);

        // setSelected does not fire a check box's action event, so the handlers are called
        // directly to apply both redirections at once; they ignore the event, so null is fine.
        fxInfoCB.setSelected(true);
        InformationCB(null);
        fxErrorsCB.setSelected(true);
        ErrorsCB(null);
    }
}
