/*
 * JavaFX controller for a dialog that runs an EncryptDecryptEngine scan over a chosen file or
 * folder, using a password and a selected mode, and shows progress as the engine reports it.
 * onStart validates the inputs on the FX thread, then runs runScan on a new background thread. The
 * engine calls back through the ProgressListener methods, which route label and progress bar
 * changes onto the FX thread. When the scan returns, the elapsed time is shown and showLog is
 * queued to offer the log buffer if it holds text.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.listener.ProgressListener;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.util.EncryptDecryptEngine;
import com.velronia.ui.Dialogs;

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

public class BackupScanDialog implements Initializable, ProgressListener {


	@FXML
	private Label		titleLabel;

	@FXML
	private Button browseButton;

	@FXML
	private Button startButton;

	@FXML
	private TextField pathField;

	@FXML
	private Label  statusLabel;

	@FXML
	private CheckBox  includeSubfoldersCheck;

	@FXML
	private Button cancelButton;

	@FXML
	private Label modeLabel;
	
	private String currentItem = null;

	/**
	 * Replaced by a fresh 32000-capacity buffer at the start of each runScan, so showLog only sees
	 * text from the latest scan.
	 */
	private StringBuffer logBuffer = new StringBuffer(4096);
	
	@FXML
	private Label passwordLabel;

	@FXML
	private CheckBox recursiveCheck;

	@FXML
	private Label sourceLabel;

	@FXML
	private ComboBox<String>	modeCombo;

	@FXML
	private ProgressBar	progressBar;

	@FXML
	private PasswordField	passwordField;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Check labels
		recursiveCheck.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		includeSubfoldersCheck.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		// Combo items
		modeCombo.getItems().add(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		modeCombo.getItems().add(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		// Buttons
		cancelButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		startButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		browseButton.setText(""); //$NON-NLS-1$
		
		// Labels
		modeLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		sourceLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		titleLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		passwordLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		statusLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		
		// Set button icons
		cancelButton.setGraphic(Icons.loadImageView(""));
		startButton.setGraphic(Icons.loadImageView(""));
		browseButton.setGraphic(Icons.loadImageView(""));

		// Set tooltips
		browseButton.setTooltip(new Tooltip(Localizer.getInstance().getMessage(StringDecoder.decode(""))));
		cancelButton.setTooltip(new Tooltip(Localizer.getInstance().getMessage(StringDecoder.decode(""))));
		startButton.setTooltip(new Tooltip(Localizer.getInstance().getMessage(StringDecoder.decode(""))));

		// Set progress bar 
		progressBar.setMaxWidth(Double.MAX_VALUE);

		// Select recursive by default
		recursiveCheck.setSelected(true);

		// Select the first mode
		modeCombo.getSelectionModel().select(0);
	}

	@FXML
	protected void onStart( ActionEvent event ){
		this.validateAndStart();
	}

	/**
	 * Does nothing when the buffer is empty. Otherwise it asks for confirmation and, if the user
	 * agrees, opens the buffer text through DialogLauncher. It opens windows, so runScan reaches
	 * it through runLater.
	 */
	private void showLog() {
		if(logBuffer.length() > 0) {
			String[] buttons = new String[2];
			buttons[0] = Localizer.getInstance().getMessage(StringDecoder.decode(""));
			buttons[1] = Localizer.getInstance().getMessage(StringDecoder.decode(""));
			if(Dialogs.confirmWithHeader(startButton.getScene().getWindow(), Localizer.getInstance().getMessage(StringDecoder.decode("")), null, 
					Localizer.getInstance().getMessage(StringDecoder.decode("")))){
				DialogLauncher dl = new DialogLauncher();
				dl.showDialog(StringDecoder.decode(""), logBuffer.toString(), cancelButton.getScene().getWindow());
			}
		}
	}

	@FXML
	protected void onCancel( ActionEvent event ){
		Stage stage = (Stage) cancelButton.getScene().getWindow();
		stage.close();
	}

	@Override
	public void updateCurrentlyProcessing(int source, String name) {
		setStatus(name);
	}

	private void setStatus(String text) {
		// Runs inline on the FX thread and is queued otherwise, since runScan and the engine
		// callbacks call this from the worker thread.
		Runnable runnable= new Runnable() {
			public void run() {
				statusLabel.setText(text);		
			}
		};

		if(Platform.isFxApplicationThread()) {
			runnable.run();
		}else {
			Platform.runLater(runnable);
		}
	}

	@Override
	public void updatePercentDone(int source, int percent) {
		Runnable runnable= new Runnable() {
			public void run() {
				// A percent of 0 or less leaves the status text unchanged, so the final
				// updatePercentDone(0,0) only resets the bar.
				if(percent > 0){
					statusLabel.setText(Localizer.getInstance().format(StringDecoder.decode(""),
							currentItem, percent));
				}
				// Values outside 0..100 leave the bar alone; for example, 45 becomes 0.45, while
				// 150 is ignored.
				if(percent >= 0 && percent <= 100) {
					progressBar.setProgress( (double)percent / (double) 100 );
				}
			}
		};

		if(Platform.isFxApplicationThread()) {
			runnable.run();
		}else {
			Platform.runLater(runnable);
		}

	}

	@FXML
	protected void onBrowse(ActionEvent event){
		FileChooser fc = new FileChooser();
		File f = fc.showOpenDialog(browseButton.getScene().getWindow());
		// A null result means the chooser was dismissed, so the current path text is kept.
		if( f == null)
			return;
		pathField.setText(f.getAbsolutePath());
	}

	/**
	 * Checks run in order, and the first failure shows an error and stops. The order is a blank
	 * password, then a password longer than 16 characters, then an empty path. The length check is
	 * on the untrimmed text, so a 17-character password fails even if it includes spaces.
	 */
	private void validateAndStart() {
		String pwd = getPassword();
		if(  pwd == null || pwd.trim().length() == 0 ) {
			Dialogs.showError(Localizer.getInstance().getMessage(StringDecoder.decode("")),
					Localizer.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}

		if( pwd.length() > 16 ){
			Dialogs.showError(Localizer.getInstance().getMessage(StringDecoder.decode("")),
					Localizer.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}			

		if(pathField.getText().trim().length() == 0) {
			Dialogs.showError(Localizer.getInstance().getMessage(StringDecoder.decode("")),
					Localizer.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}

		Runnable runnable= new Runnable() {
			public void run() {
				runScan();
			}	
		};
		// The scan runs on a new plain thread so the FX thread stays free to draw the progress
		// updates the engine sends.
		new Thread(runnable).start();
		return;				
	}

	/**
	 * A path that does not exist ends the run after a status message, with no timing, progress
	 * reset or log prompt.
	 */
	protected void runScan() {
		String pwd = getPassword();
		this.logBuffer = new StringBuffer(32000);

		File file = new File(pathField.getText());
		if(!file.exists()) {
			setStatus(StringDecoder.decode("") + file.getAbsolutePath());
    		return;
		}
		
		long start = System.currentTimeMillis();

		EncryptDecryptEngine eng = new EncryptDecryptEngine(this);		
		// Directories use the four-argument scan with the recursive flag, while a single file uses
		// the three-argument form, so the checkbox has no effect there. The mode passed is the
		// selected combo index.
		if(file.isDirectory())
			eng.scan(file, modeCombo.getSelectionModel().getSelectedIndex(), pwd, recursiveCheck.isSelected());
		else
			eng.scan(file, modeCombo.getSelectionModel().getSelectedIndex(), pwd);
		long end = System.currentTimeMillis();

		// Resets the bar to zero; because percent is 0, the status text is left for the setStatus
		// call below to replace.
		updatePercentDone(0,0);
		// The elapsed milliseconds, for example 65000 if end minus start is that much, are passed
		// to FileUtil.formatDuration for the finished status message.
		setStatus(Localizer.getInstance().format(StringDecoder.decode(""), 
				FileUtil.formatDuration(end - start)));
		
		// Queued after the setStatus updates above, and runLater runs tasks in submission order,
		// so the final status is set before the log prompt appears.
		Platform.runLater(new Runnable() {
	        @Override public void run() {
	        	showLog();
	        }
	    });
	}

	private String getPassword() {
		return passwordField.getText();
	}
}
