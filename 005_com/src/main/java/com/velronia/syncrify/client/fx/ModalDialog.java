package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.Messages;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import unnamed.StringDecoder;

public class ModalDialog {
	public void showModal(String title, String data, Window window) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(StringDecoder.xorDecode("")));
			Parent root = loader.load(); // load the FXML

			// Get a reference to the controller and assign the provided data
			LogViewController logController = (LogViewController) loader.getController();
			if (logController != null) {
				logController.closeButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));

				// Display the provided text
				logController.logArea.setText(data);
			}

			// Create a new window and set the parsed FXML as root
			Stage modal = new Stage();
			Scene scene = new Scene(root); // create scene using the root element
			modal.setScene(scene);// Set the scene to the stage

			if (title != null) {
				modal.setTitle(title);
			}

			// Load the icons for the stage/window
			modal.getIcons().add(SyncrifyApp.getInstance().loadIcon());

			scene.getStylesheets().add(getClass().getResource(StringDecoder.xorDecode("")).toExternalForm());

			// Indicate that we are a modal dialog
			modal.initOwner(window);
			modal.initModality(Modality.APPLICATION_MODAL);

			modal.showAndWait(); // show the stage and wait for closure
		} catch (Throwable ex) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ex.getMessage());
		}
	}
}
