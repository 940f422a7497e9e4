package com.velronia.syncrify.client.fx;

import com.velronia.ui.Dialogs;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

/**
 * Controller of the client's main window: shows its message line and its errors.
 */
public class ErrorDisplay {

	@FXML
	Label messageLabel;

	private Scene scene;

	public void setMessage(String message) {
		if (messageLabel != null) {
			messageLabel.setText(message);
		}
	}

	public void attachTo(Scene scene) {
		this.scene = scene;
	}

	/** Escape closes the window of the scene the display is attached to. */
	public void close() {
		if (scene != null) {
			Window window = scene.getWindow();
			if (window != null) {
				window.hide();
			}
		}
	}

	public void displayError(String message) {
		Dialogs.showError("", message);
	}

	/** state 1 locks the field, 0 frees it. */
	public static void setFieldLocked(TextInputControl field, int state) {
		field.setEditable(state == 0);
		field.setDisable(state != 0);
	}
}
