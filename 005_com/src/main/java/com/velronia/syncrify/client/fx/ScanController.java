/*
 * Controller for a scan dialog. It collects a path, password, mode and recursion choice, then runs
 * a FileScanner on a background thread. The controller is itself the scanner's ProgressListener,
 * so progress and file callbacks can arrive off the FX thread and are forwarded to the label and
 * bar with runLater. validateAndStart checks the inputs before starting the thread. runScan times
 * the scan, reports the elapsed time, then queues the result dialog on the FX thread, which offers
 * the log when it is not empty.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.callbacks.ProgressListener;
import com.velronia.commons.util.CommonUtil;
import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.util.FileScanner;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class ScanController implements Initializable, ProgressListener {
	@FXML
	private CheckBox optionCheckBox, recursiveCheckBox;

	@FXML
	private ComboBox<String> modeBox;

	@FXML
	private Label descriptionLabel, infoLabel, noteLabel, hintLabel, statusLabel;

	@FXML
	private Button startButton, closeButton, browseButton;

	@FXML
	private TextField pathField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private ProgressBar progressBar;

	@FXML
	protected void onCancelClicked(final ActionEvent event) {
		Stage dialog = (Stage) closeButton.getScene().getWindow();
		dialog.close();
	}

	@FXML
	protected void onBrowseClicked(final ActionEvent event) {
		FileChooser chooser = new FileChooser();

		File file = chooser.showOpenDialog(browseButton.getScene().getWindow());
		if (file == null)
			return;

		pathField.setText(file.getAbsolutePath());
	}

	@FXML
	protected void onStartClicked(final ActionEvent event) {
		validateAndStart();
	}

	/**
	 * Replaced with a new, larger buffer at the start of each scan. showResultDialog acts only
	 * when it holds text.
	 */
	private StringBuffer log = new StringBuffer(4096);

	/**
	 * Read by updatePercentDone to fill its status message.
	 */
	private String currentItem = null;

	/**
	 * The scanner may call this from the scan thread, so all UI work goes into a runnable, and max
	 * is not used. For example, percent 40 writes a status line and sets the bar to 0.4, while
	 * percent 0 only resets the bar.
	 */
	@Override
	public void updatePercentDone(final int max, final int percent) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (percent > 0) {
					statusLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode(""), currentItem, percent));
				}
				// Values outside 0 to 100 are ignored, so the bar never gets a fraction above 1.
				if (percent >= 0 && percent <= 100) {
					progressBar.setProgress(percent / 100.0);
				}
			}
		};

		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	@Override
	public void updateCurrentlyProcessing(final int max, final String fileName) {
		setStatusText(fileName);
	}

	private void showResultDialog() {
		// With an empty log nothing is shown. Otherwise the user confirms first, then ModalDialog
		// shows the log modally over this window.
		if (log.length() > 0) {
			String[] bo = new String[2];
			bo[0] = Messages.getInstance().getString(StringDecoder.xorDecode(""));
			bo[1] = Messages.getInstance().getString(StringDecoder.xorDecode(""));

			String message = Messages.getInstance().getString(StringDecoder.xorDecode(""));
			if (Dialogs.confirmWithHeader(startButton.getScene().getWindow(), Messages.getInstance().getString(StringDecoder.xorDecode("")), null, message)) {
				ModalDialog modal = new ModalDialog();
				modal.showModal(StringDecoder.xorDecode(""), log.toString(), closeButton.getScene().getWindow());
			}
		}
	}

	public ScanController() {
		super();
	}

	/**
	 * Checks run in order: password not blank, password at most 16 characters, path not blank. The
	 * first failure shows an error and returns, so a 17-character password with an empty path
	 * reports only the length error.
	 */
	private void validateAndStart() {
		String pass = getPassword();

		if (pass == null || pass.trim().length() == 0) {
			// Show prompt
			String title = Messages.getInstance().getString(StringDecoder.xorDecode(""));
			String message = Messages.getInstance().getString(StringDecoder.xorDecode(""));
			Dialogs.showError(title, message);
			return;
		}

		// Length is counted on the untrimmed text, so surrounding spaces count toward the limit of
		// 16.
		if (pass.length() > 16) {
			// Show prompt
			String title = Messages.getInstance().getString(StringDecoder.xorDecode(""));
			String message = Messages.getInstance().getString(StringDecoder.xorDecode(""));
			Dialogs.showError(title, message);
			return;
		}

		if (pathField.getText().trim().length() == 0) {
			String title = Messages.getInstance().getString(StringDecoder.xorDecode(""));
			String message = Messages.getInstance().getString(StringDecoder.xorDecode(""));
			Dialogs.showError(title, message);
			return;
		}

		// Run in a new thread
		Runnable scanTask = new Runnable() {
			@Override
			public void run() {
				runScan();
			}
		};

		// The scan runs on a new plain thread so the FX thread stays responsive, and each click
		// that passes validation starts another thread.
		new Thread(scanTask).start();
	}

	/**
	 * Runs on the scan thread and reads the password, path, mode and check box straight from the
	 * controls.
	 */
	protected void runScan() {
		String pass = getPassword();

		log = new StringBuffer(32000);
		File target = new File(pathField.getText());
		// A missing target ends the run with only a status message, and no result dialog follows.
		if (!target.exists()) {
			String message = StringDecoder.xorDecode("") + target.getAbsolutePath();
			setStatusText(message);
			return;
		}

		long start = System.currentTimeMillis();
		FileScanner scanner = new FileScanner(this);
		// A directory gets the recursion flag, while a single file uses the three-argument
		// overload. The mode is the combo index, 0 or 1 as filled in initialize.
		if (target.isDirectory()) {
			scanner.scan(target, modeBox.getSelectionModel().getSelectedIndex(), pass, recursiveCheckBox.isSelected());
		} else {
			scanner.scan(target, modeBox.getSelectionModel().getSelectedIndex(), pass);
		}
		long stop = System.currentTimeMillis();

		// Resets the bar to zero. Because percent is 0, the status text is left alone and is then
		// replaced by the elapsed-time message.
		updatePercentDone(0, 0);
		String message = Messages.getInstance().getString(StringDecoder.xorDecode(""), CommonUtil.formatElapsedTime(stop - start));
		setStatusText(message);

		// showResultDialog opens dialogs, so it is queued to the FX thread instead of being called
		// from the scan thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				showResultDialog();
			}
		});
	}

	private String getPassword() {
		return passwordField.getText();
	}

	/**
	 * Updates the label directly on the FX thread and queues the update from any other thread.
	 */
	private void setStatusText(final String message) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(message);
			}
		};

		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// Load static text
		recursiveCheckBox.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		optionCheckBox.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		// Two entries are added, so the index passed to the scanner is 0 or 1.
		modeBox.getItems().add(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		modeBox.getItems().add(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		closeButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		startButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		browseButton.setText("");
		descriptionLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		hintLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		infoLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		noteLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		statusLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));

		// Set icons
		closeButton.setGraphic(Icons.loadImageView(""));
		startButton.setGraphic(Icons.loadImageView(""));
		browseButton.setGraphic(Icons.loadImageView(""));
		browseButton.setTooltip(new Tooltip(Messages.getInstance().getString(StringDecoder.xorDecode(""))));
		closeButton.setTooltip(new Tooltip(Messages.getInstance().getString(StringDecoder.xorDecode(""))));
		startButton.setTooltip(new Tooltip(Messages.getInstance().getString(StringDecoder.xorDecode(""))));

		// Set defaults
		progressBar.setMaxWidth(Double.MAX_VALUE);
		recursiveCheckBox.setSelected(true);
		// The first mode is selected by default, so the scanner never gets index -1 unless the
		// selection is cleared.
		modeBox.getSelectionModel().select(0);
	}
}
