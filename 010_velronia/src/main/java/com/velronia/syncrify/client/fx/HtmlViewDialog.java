/*
 * JavaFX controller for a window that shows an HTML string in a WebView and closes when its button
 * is pressed. loadHtml hands the text to the view's WebEngine and reports whether that call threw.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.Localizer;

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

public class HtmlViewDialog implements Initializable {

	@FXML
	private WebView htmlView;
	
	@FXML
	private Button closeButton;

	
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		closeButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		closeButton.setGraphic(Icons.loadImageView(""));
	}

    @FXML
    public void onClose(ActionEvent event) {
		Stage stage = (Stage) closeButton.getScene().getWindow();
	    stage.close();
    }

	/**
	 * Returns false only when getting the engine or calling loadContent throws, after logging the
	 * message at level 40000. loadContent loads asynchronously, so true does not mean the page has
	 * finished rendering.
	 */
	public boolean loadHtml(String html) {
		boolean success = true;
		try {
			WebEngine engine = htmlView.getEngine();
			engine.loadContent(html);
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			success = false;
		}
		return success;
	}

}
