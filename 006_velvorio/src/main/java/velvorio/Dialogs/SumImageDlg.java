/*
 * Shows a summation dialog loaded from FXML, seeded with a list of time point labels and a start
 * and stop index. When Apply is pressed, it yields the integer pair that the controller holds.
 */
package velvorio.Dialogs;

import velvorio.Dialogs.fxml.SummationDialogController;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.util.Pair;

public class SumImageDlg  extends Dialog<Pair<Integer, Integer>>
{
   private static final Logger LOGGER = Logger.getLogger(SumImageDlg.class.getName());

   public SumImageDlg(List<String> timePoints, int start, int stop)
   {
      super();
      try
      {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("fxml/SummationDialog.fxml"));
         Parent root = loader.load();
         final SummationDialogController controller = loader.getController();
         // The controller must be fetched after load(), since FXMLLoader creates it only while
         // loading.
         controller.setData(timePoints, start, stop);
         //set dialog's pane.
         getDialogPane().setContent(root);

         // define possible buttons
         getDialogPane().getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL);

         setResultConverter((ButtonType dialogButton) ->
         {
            if (dialogButton.equals(ButtonType.APPLY))
            {
            }
            // Cancel or closing the window converts to null, so showAndWait then gives an empty
            // result rather than a pair.
            return dialogButton == ButtonType.APPLY ? controller.getResults() : null;
         });
      }
      catch(IOException ioe)
      {
         // On a load failure the error is only logged, and the buttons and content are never added
         // to the dialog.
         LOGGER.log(java.util.logging.Level.SEVERE, null, ioe);
      }
   }
}
