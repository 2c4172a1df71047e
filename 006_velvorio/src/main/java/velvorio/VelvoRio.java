/*
 * The application entry point. It loads MainDocument.fxml, gives the controller the stage, titles
 * the window with the licensing app name and sizes it to the primary screen's visible area. It is
 * also the window's close-request handler and forwards each close request to the controller's
 * shutDown.
 */
package velvorio;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class VelvoRio extends Application implements EventHandler<WindowEvent> {

    MainDocument mainDocument;

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("MainDocument.fxml"));
        Parent root = loader.load();
        // The controller must be stored before the window can be closed, because handle calls
        // shutDown on it.
        mainDocument = loader.getController();
        mainDocument.setStage(stage);
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(AppLicensing.getAppName());

        stage.setOnCloseRequest(this);

        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

        // The window starts 10 px in from the top-left corner. Width shrinks by the same 10 px, so
        // the right edge meets the visible area's right edge; height shrinks by 40 px, leaving 30
        // px free at the bottom.
        stage.setX(primaryScreenBounds.getMinX()+10);
        stage.setY(primaryScreenBounds.getMinY()+10);
        stage.setWidth(primaryScreenBounds.getWidth()-10);
        stage.setHeight(primaryScreenBounds.getHeight()-40);

        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void stop() throws Exception {
        super.stop();
    }

    @Override
    public void handle(WindowEvent event) {
        mainDocument.shutDown();
    }
}
