/*
 * Controls a log window with a text area and a close button. initialize sets the button icon, and
 * onClose closes the stage found through the button's scene.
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

public class LogViewController implements Initializable {
    @FXML
    TextArea logArea;
    
    @FXML
    Button closeButton;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	closeButton.setGraphic(Icons.loadImageView("/images/closeWindow.png"));
    }
	
    @FXML
    public void onClose(ActionEvent e) {
		((Stage)closeButton.getScene().getWindow()).close();
    }

}
