/*
 * Controller for an agreement window. initialize fills the controls with localized text, loads a
 * license page into the web view, sets button icons and preselects the check box. The accept
 * button works in two steps. The first press calls the listener's refresh, switches the button
 * text and disables continue. A later press sets the flag read by isAccepted. closeWindow can be
 * called from any thread.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Messages;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class AgreementController implements Initializable {
	@FXML
	private WebView licenseView;

	@FXML
	private Button continueButton, acceptButton;

	@FXML
	private Label statusLabel;

	@FXML
	private CheckBox agreeCheckBox;

	/**
	 * Set only by an accept press made after the button text has changed, and never reset in this
	 * class.
	 */
	private boolean accepted = false;

	/**
	 * Retrieves a value indicating whether the check box is selected
	 * 
	 * @return True if the check box was selected, otherwise False
	 */
	public boolean isChecked() {
		return agreeCheckBox.isSelected();
	}

	/**
	 * Looked up once when the class loads. onAcceptClicked compares the button's current text with
	 * this value to tell the first press from later ones.
	 */
	private static final String initialButtonText = Messages.getInstance().getString(StringDecoder.xorDecode(""));
	private static final String changedButtonText = Messages.getInstance().getString(StringDecoder.xorDecode(""));

	/**
	 * onAcceptClicked calls refresh on this without a null check, so setListener must run before
	 * the first accept press.
	 */
	SyncCallbacks listener;

	public void setListener(SyncCallbacks listener) {
		this.listener = listener;
	}

	@FXML
	protected void onAcceptClicked(final ActionEvent event) {
		// initialize sets the text to initialButtonText and the first press replaces it, so every
		// later press takes the else branch.
		if (acceptButton.getText().equals(initialButtonText)) {
			listener.refresh();
			acceptButton.setText(changedButtonText);
			continueButton.setDisable(true);
		} else {
			accepted = true;
		}
	}

	public void closeWindow() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Stage stage = (Stage) continueButton.getScene().getWindow();
				stage.close();
			}
		};

		// The stage is closed on the FX application thread. From another thread the close is
		// queued, so it happens after this method returns.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	public void setStatus(String message) {
		// The message is passed as an argument to a localized pattern rather than shown as it is.
		statusLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode(""), message));
	}

	@FXML
	protected void onCloseClicked(final ActionEvent event) {
		closeWindow();
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// Load static text
		acceptButton.setText(initialButtonText);
		continueButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		statusLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		agreeCheckBox.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		agreeCheckBox.setTooltip(new Tooltip(Messages.getInstance().getString(StringDecoder.xorDecode(""))));
		String head = StringDecoder.xorDecode("");
		String tail = StringDecoder.xorDecode("");
		String body = Messages.getInstance().getString(StringDecoder.xorDecode(""));
		// The page is a string built from head, localized body and tail, and loadContent takes it
		// as content, not as a URL.
		licenseView.getEngine().loadContent(head + body + tail);

		// Set the default image for the buttons
		acceptButton.setGraphic(Icons.loadImageView(""));
		continueButton.setGraphic(Icons.loadImageView(""));
		// isChecked returns true until the user clears the box.
		agreeCheckBox.setSelected(true);
	}

	/**
	 * Retrieves whether the accept button was pressed again after its text
	 * changed
	 * 
	 * @return True if the second press happened, otherwise False
	 */
	public boolean isAccepted() {
		return accepted; // return the condition
	}
}
