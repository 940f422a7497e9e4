/*
 * JavaFX controller for a form that collects recipient, mode and paths, runs an upload on a
 * background thread, and reacts to its progress and result. setup must run after FXML injection
 * and before the form is used: it fills labels from Messages, restores fields from SessionState,
 * and wires the mode and drag-and-drop handlers. onSubmit validates the form, saves the fields,
 * and starts a SyncTask that reads the controls directly. The task reports back through onProgress
 * and onMessage, which move UI work onto the FX thread. setSyncData must supply syncConfig before
 * a submit, because the task reads its login.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.api.ConnectionInfo;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.util.AccountInfo;
import com.velronia.ui.Dialogs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

public class SyncBoxController implements Initializable, ProgressListener {

	/**
	 * Fields without private are read directly by SyncTask or ProgressUpdater. This box is visible
	 * only in mode 1, and its state is sent as the upload-to-home-dir flag in home mode.
	 */
	@FXML CheckBox modeCheckBox;
	@FXML private Button cancelButton;
	@FXML private Button startButton;
	/**
	 * Gates validation and becomes the send-email flag. When it is cleared, username and host are
	 * disabled and no longer required.
	 */
	@FXML CheckBox enableCheck;
	@FXML private Label hostLabel;
	@FXML private Label portLabel;
	@FXML private Label userLabel;
	@FXML private Label modeLabel;
	@FXML private Label titleLabel;
	@FXML private Label pathsLabel;
	/**
	 * SyncTask parses its text as the expiry day count, and onSubmit saves it to SessionState as
	 * the folder value.
	 */
	@FXML TextField portField;
	@FXML ChoiceBox<String> modeChoice;
	@FXML TextField usernameField;
	@FXML TextField hostField;
	@FXML ListView<String> pathList;
	@FXML PasswordField passwordField;
	@FXML ProgressBar progressBar;
	/**
	 * Set by setSyncData. SyncTask passes it to the uploader and uses its login as the server URL.
	 */
	ConnectionInfo syncConfig;
	/**
	 * Kept for the wait cursor, which startSync turns on and SyncTask turns off.
	 */
	Scene scene;
	private Stage stage;
	private AccountInfo profile;

	private void removeSelectedItem() {

		// Index -1 means nothing is selected, so a Delete key press with no selection changes
		// nothing.
		int selected = pathList.getSelectionModel().getSelectedIndex();
		if (selected < 0)
			return;
		pathList.getItems().remove(selected);
	}

	private void updateProgress(double progress, boolean visible) {

		// Posting a ProgressUpdater with runLater lets callers on the worker thread update the bar
		// without touching it directly.
		Platform.runLater(new ProgressUpdater(this, visible, progress));
	}

	public void setup(Stage stage, Scene scene) {

		this.stage = stage;
		this.scene = scene;

		titleLabel.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		hostLabel.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		userLabel.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		portLabel.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		pathsLabel.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		// The mode label text depends on which OS family PlatformDetector reports, with a third
		// text for any other platform.
		if (PlatformDetector.isOsFamilyA())
			modeLabel.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		else if (PlatformDetector.isOsFamilyB())
			modeLabel.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		else
			modeLabel.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		modeChoice.getItems().add(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		modeChoice.getItems().add(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		enableCheck.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		// Checked by default, so username and host start out required.
		enableCheck.setSelected(true);
		cancelButton.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		startButton.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		// Index 0 is selected before the listener is added, so updateModeVisibility does not run
		// for this initial choice.
		modeChoice.getSelectionModel().select(0);
		// Hidden until ProgressUpdater receives a fraction strictly between 0 and 1.
		progressBar.setVisible(false);
		portField.setText(unnamed.StringDecoder.xorDecode(""));

		modeChoice.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
				updateModeVisibility(newValue.intValue());
			}
		});

		titleLabel.getStyleClass().add(unnamed.StringDecoder.xorDecode(""));
		hostLabel.getStyleClass().add(unnamed.StringDecoder.xorDecode(""));
		portLabel.getStyleClass().add(unnamed.StringDecoder.xorDecode(""));
		userLabel.getStyleClass().add(unnamed.StringDecoder.xorDecode(""));
		pathsLabel.getStyleClass().add(unnamed.StringDecoder.xorDecode(""));
		modeCheckBox.setText(unnamed.StringDecoder.xorDecode(""));
		modeCheckBox.setVisible(false);

		// Values saved by a previous submit replace the defaults. A null leaves the field as set
		// above, so the port field keeps its default text when no folder is stored.
		if (SessionState.getInstance().getServerUrl() != null)
			hostField.setText(SessionState.getInstance().getServerUrl());

		if (SessionState.getInstance().getFolder() != null)
			portField.setText(SessionState.getInstance().getFolder());

		if (SessionState.getInstance().getUser() != null)
			usernameField.setText(SessionState.getInstance().getUser());

		registerDragHandlers();
	}

	protected void showResultDialog(String message) {

		// Shows a blocking dialog with two boxes preset from SessionState, stores the choices
		// back, then acts on message.
		final Dialog<ObjectList> dialog = new Dialog<ObjectList>();
		dialog.setTitle(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		dialog.setHeaderText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		dialog.setResizable(true);

		final CheckBox startup = new CheckBox(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		final CheckBox copy = new CheckBox(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		GridPane grid = new GridPane();
		grid.add(startup, 1, 1);
		grid.add(copy, 1, 2);
		grid.setVgap(5);
		copy.setSelected(SessionState.getInstance().isDebugMode());
		startup.setSelected(SessionState.getInstance().isAutoStart());
		dialog.getDialogPane().setContent(grid);

		// Set icon
		try {
			// The icon is optional: a missing resource or window is logged at level 40000, and the
			// dialog still opens.
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			final Image icon = new Image(unnamed.StringDecoder.xorDecode(""));
			stage.getIcons().add(icon);
		} catch (Exception e2) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.StringDecoder.xorDecode("")).append(e2.getMessage()).toString());
		}


		final ButtonType okType = new ButtonType(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		dialog.getDialogPane().getButtonTypes().add(okType);
		dialog.setResultConverter(new Callback<ButtonType, ObjectList>() {
			@Override
			public ObjectList call(ButtonType b) {

				// Only the OK button yields a result. Closing the dialog any other way gives null,
				// so the Optional is empty and no setting changes.
				if (b == okType) {
					ObjectList o = new ObjectList();
					o.copySelected = copy.isSelected();
					o.startupSelected = startup.isSelected();
					return o;
				}
				return null;
			}
		});

		Optional<ObjectList> result = dialog.showAndWait();
		if (result.isPresent()) {

			// The startup box drives both auto-start and opening message in the browser, and the
			// copy box drives both debug mode and the clipboard copy.
			SessionState.getInstance().setAutoStart(result.get().startupSelected);
			SessionState.getInstance().setDebugMode(result.get().copySelected);

			if (result.get().startupSelected) {
				try {
					CommonUtil.openInBrowser(message);
				} catch (Exception e1) {
					LoggingFW.log(40000, this, new StringBuilder(unnamed.StringDecoder.xorDecode("")).append(message).append(unnamed.StringDecoder.xorDecode("")).append(e1.getMessage()).toString());
				} 
			}

			if (result.get().copySelected) {
				try {
					// Clipboard failures only log the message and are not shown to the user.
					final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					final StringSelection data = new StringSelection(message);
					clipboard.setContents(data, null);
				} catch (Exception e) {
					LoggingFW.log(40000, this, new StringBuilder(unnamed.StringDecoder.xorDecode("")).append(message).append(unnamed.StringDecoder.xorDecode("")).toString());
				}
			}
		}
	}

	protected void updateModeVisibility(int newValue) {

		// Index 0 shows the path list and its labels, and index 1 shows modeCheckBox instead. Any
		// other index, such as -1 for a cleared selection, hides all four.
		pathList.setVisible(newValue == 0);
		pathsLabel.setVisible(newValue == 0);
		modeLabel.setVisible(newValue == 0);
		modeCheckBox.setVisible(newValue == 1);

	}

	private void startSync(boolean useSnapshot) {

		// The cursor is cleared by SyncTask at its end. The controller is passed as both owner and
		// progress listener.
		Dialogs.setWaitCursor(scene, true);
		Runnable r = new SyncTask(this , useSnapshot, this);
		new Thread(r).start();
	}

	public void onSyncClicked(ActionEvent arg0) {

		// Changes the start button text to match the enable box, then applies the same disabling
		// as onEnableToggled.
		if (enableCheck.isSelected()) {
			startButton.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		} else {
			startButton.setText(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")));
		}

		onEnableToggled(arg0);
	}

	public void onCancel(ActionEvent arg0) {

		stage.hide();
	}

	private boolean validateInputs() {

		// Checks run in order and stop at the first failure, shaking only that control: username,
		// then host, then, in mode 0, a non-empty path list. With the box cleared, the form always
		// passes.
		if (enableCheck.isSelected()) {
			if (usernameField.getText() == null || usernameField.getText().trim().isEmpty()) {
				Dialogs.shake(usernameField);
				return false;
			}

			if (hostField.getText() == null || hostField.getText().trim().isEmpty()) {
				Dialogs.shake(hostField);
				return false;
			}

			if (modeChoice.getSelectionModel().getSelectedIndex() == 0 && pathList.getItems().size() == 0) {
				Dialogs.shake(pathList);
				return false;
			}
		}

		return true;
	}

	public void onSubmit(ActionEvent arg0) {

		if (! validateInputs())
			return;

		// Saved before the task starts, so setup restores these values next time even if the
		// upload fails.
		SessionState.getInstance().setServerUrl(hostField.getText());
		SessionState.getInstance().setFolder(portField.getText());
		SessionState.getInstance().setUser(usernameField.getText());

		// Mode 0 uploads the path list, and any other selection starts home mode.
		if (modeChoice.getSelectionModel().isSelected(0)) {
			startSync(false);
		} else {
			startSync(true);
		}
	}

	private void registerDragHandlers() {

		pathList.setOnDragOver(new EventHandler <DragEvent>() {
			public void handle(DragEvent event) {

				// Only drags that carry files are offered COPY. Other content is consumed without
				// being accepted, so it cannot be dropped.
				if (event.getDragboard().hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY);
				} else {
					event.consume();
				}
			}
		});

		pathList.setOnDragDropped(new EventHandler <DragEvent>() {
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					success = true;
					// Each dropped file's absolute path goes through addPath, which skips
					// duplicates.
					for (File file:db.getFiles()) {
						addPath(file.getAbsolutePath());
					}
				}
				event.setDropCompleted(success);
				event.consume();
			}
		});

		pathList.setOnKeyReleased(new EventHandler<KeyEvent>() {

			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.DELETE) {
					removeSelectedItem();
				}
			}
		});
	}

	public void initialize(URL arg0, ResourceBundle arg1) {
	}

	public void addPath(String path) {
		// Exact string match: the same file dropped twice appears once.
		if (pathList.getItems().contains(path))
			return;
		pathList.getItems().add(path);
	}

	@Override
	public void onProgress(int progress) {
		// Values from 0 to 100 are percentages scaled to a fraction. For example, 45 becomes 0.45
		// and shows the bar, while 100 becomes 1.0 and hides it. The code 1000 closes the window,
		// 2000 hides the bar, and other values are ignored.
		if (progress >= 0 && progress <= 100) {
			updateProgress(progress * 0.01, true);
		}

		if (progress == 1000) {

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					stage.hide();					
				}};

				// Runs at once on the FX thread, and otherwise posts the change there, because the
				// stage may only be touched on that thread.
				if(Platform.isFxApplicationThread()) {
					runnable.run();
				} else {
					Platform.runLater(runnable);
				}
		}

		if (progress == 2000) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					progressBar.setVisible(false);
				}};

				if(Platform.isFxApplicationThread()) {
					runnable.run();
				} else {
					Platform.runLater(runnable);
				}
		}
	}

	public void setSyncData(ConnectionInfo selectedServer, AccountInfo profile) {

		syncConfig = selectedServer;
		this.profile = profile;
		// The box text is a Messages format filled with the profile name, or with a fixed text
		// when profile is null.
		modeCheckBox.setText(Messages.getInstance().format(unnamed.StringDecoder.xorDecode(""), (profile == null)?unnamed.StringDecoder.xorDecode(""):this.profile.getName()));
	}

	@Override
	public void onMessage(String message) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				showResultDialog(message);					
			}};

			// showResultDialog blocks in showAndWait, which must run on the FX thread, so calls
			// from the worker are posted there.
			if(Platform.isFxApplicationThread()) {
				runnable.run();
			} else {
				Platform.runLater(runnable);
			}
	}

	public void onEnableToggled(ActionEvent arg0) {
		// The title and host labels follow the fields, while the password, port and path list stay
		// editable.
		usernameField.setDisable(! enableCheck.isSelected());
		hostField.setDisable(! enableCheck.isSelected());

		titleLabel.setDisable(! enableCheck.isSelected());
		hostLabel.setDisable(! enableCheck.isSelected());
	}

	// Choices made in the result dialog
	private static class ObjectList {
		/**
		 * Maps to the debug-mode setting and the clipboard copy.
		 */
		boolean copySelected;
		/**
		 * Maps to the auto-start setting and opening in the browser.
		 */
		boolean startupSelected;
	}

}
