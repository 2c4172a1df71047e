/*
 * Builds a texture parameter dialog from FXML and hands the header text and current TextureData to
 * its controller. On Apply it returns the controller's TextureData; Cancel or closing returns
 * null.
 */
package velvorio.Dialogs;

import velvorio.Dialogs.fxml.TextureParamsDlgController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class TextureDlg extends Dialog<TextureData>
{
   private static final Logger LOGGER = Logger.getLogger(TextureDlg.class.getName());

   public TextureDlg(String header, TextureData data)
   {
      super();
      try
      {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("fxml/TextureParamsDlg.fxml"));
         Parent root = loader.load();
         // getController gives a non-null value only after load() has run, so this call must
         // follow it.
         final TextureParamsDlgController controller = loader.getController();
         controller.setData(header, data);
         //set dialog's pane.
         getDialogPane().setContent(root);

         // define possible buttons
         getDialogPane().getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL);

         setResultConverter((ButtonType dialogButton) ->
         {
            if (dialogButton.equals(ButtonType.APPLY))
            {
               return controller.getResults();
            }
            return null;
         });
      }
      catch(IOException ioe)
      {
         // A failed load is only logged; the constructor still returns, leaving a dialog without
         // content or buttons.
         LOGGER.log(java.util.logging.Level.SEVERE, null, ioe);
      }
   }
}
