/*
 * Controller for a dialog with a message area and a close button; FXML injects both fields, and
 * onClose closes the window.
 */
package com.velronia.syncrify.client.fx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class MessageDialogController implements Initializable {
    @FXML
    TextArea messageArea;
    
    @FXML
    Button closeButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        closeButton.setGraphic(Icons.loadImageView(Icons.closeWindowIcon));
    }
    
    @FXML
    public void onClose(ActionEvent event) {
        // The Stage comes from the button's scene, so the dialog must be showing.
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

}
