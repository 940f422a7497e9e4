/*
 * Shows a modal message dialog built from an FXML resource. The loaded controller, if any, gets
 * its close caption and message; a new Stage then gets the page, an optional title, the
 * application icon and a stylesheet, and blocks in showAndWait until closed. Any failure, such as
 * a missing resource, is logged rather than thrown.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.Localizer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import unnamed.StringDecoder;

public class DialogLauncher {

    public void showDialog(String title, String message, Window parent) {
        try {
            FXMLLoader _loader = new FXMLLoader(getClass().getResource(StringDecoder.decode("")));
            Parent _page = (Parent)_loader.load();
            
            MessageDialogController msgDlgController = _loader.getController();
            // getController is null when the FXML declares no controller; the dialog still opens,
            // only without its texts.
            if (msgDlgController != null) {
                msgDlgController.closeButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
                msgDlgController.messageArea.setText(message);
            }

            Stage stage = new Stage();
            Scene scene = new Scene(_page);
            stage.setScene(scene);
            // A null title leaves the stage's default title.
            if (title != null) {
               stage.setTitle(title);
            }
            stage.getIcons().add(MainApp.getInstance().getIcon());
            
            scene.getStylesheets().add(getClass().getResource(StringDecoder.decode("")).toExternalForm());
            
            // Owner and modality must be set before the stage is shown; APPLICATION_MODAL blocks
            // input to the application's other windows.
            stage.initOwner(parent);
            stage.initModality(Modality.APPLICATION_MODAL);

            stage.showAndWait();
        } catch (Throwable ex) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
        } 
    }
}
