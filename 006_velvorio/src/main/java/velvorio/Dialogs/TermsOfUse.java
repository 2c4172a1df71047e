/*
 * Displays terms text loaded from FXML in a dialog with Yes and No buttons, returning whichever
 * button closed it.
 */
package velvorio.Dialogs;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class TermsOfUse extends Dialog<ButtonType>
{
   private static final Logger LOGGER = Logger.getLogger(TermsOfUse.class.getName());

   public TermsOfUse()
   {
      try
      {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("fxml/TermsOfUse.fxml"));
         Parent root = loader.load();
         
         //set dialog's pane.
         getDialogPane().setContent(root);
         
         // define possible buttons
         getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
         
         // The pressed button is passed straight through, so callers compare the result with
         // ButtonType.YES or ButtonType.NO.
         setResultConverter((ButtonType dialogButton) ->
         {
            return dialogButton;
         });
      }
      catch(IOException ioe)
      {
         // If the FXML cannot be loaded the exception is only logged, and the dialog is left
         // without content or buttons.
         LOGGER.log(java.util.logging.Level.SEVERE, null, ioe);
      }
   }
   
}
