/*
 * Controls a window that shows an HTML string in a WebView and closes when its button is pressed;
 * loadContent2 reports through its return value whether the content reached the engine.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.Messages;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class WebViewController  implements Initializable {
	
    @FXML private WebView webView;
    @FXML private Button closeButton;

	
	public boolean loadContent2(String string ){
		try{
	        WebEngine webEngine = webView.getEngine();
	        webEngine.loadContent(string);
	        return true;
		} catch (Exception e) {
			// Any failure is logged at level 40000 with the exception message and reported as
			// false instead of propagating.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
		
		return false;
	}
	
	@FXML
	public void onClose(ActionEvent e){
		Stage stage = (Stage) closeButton.getScene().getWindow();
		stage.close();
	}


	@Override
	public void initialize(URL url, ResourceBundle res) {
	    closeButton.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) );
	    closeButton.setGraphic( Icons.loadImageView(""));
		
	}

}
