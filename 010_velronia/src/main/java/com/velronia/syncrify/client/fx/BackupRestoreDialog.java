/*
 * JavaFX controller for a small dialog that closes itself and records which button closed it as an
 * integer that callers read afterwards with getChoice. The backup button stays disabled until the
 * confirmation box is ticked. Each action handler sets choice first and then calls close2, which
 * closes the owning stage on the FX thread.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Localizer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class BackupRestoreDialog implements Initializable{

	@FXML
	private Button restoreButton;
	@FXML
	private Button backupButton;
	@FXML
	private Button exitButton;
	@FXML
	private Label messageLabel;
	@FXML
	private CheckBox confirmCheck;
	/**
	 * 0 after cancel, 1 after backup, 2 after restore; it stays 0 if the window is closed without
	 * pressing any of the three buttons.
	 */
	private int choice = 0;

    @FXML
    public void onCancel(ActionEvent event) {
        choice = 0; // cancelled
        close2();
    }
    
    /**
     * Enables the backup button only while the confirmation box is checked.
     */
    @FXML
    public void onConfirmToggled(ActionEvent event) {
    	backupButton.setDisable(!confirmCheck.isSelected());
    }
    
	public int getChoice() {
		return this.choice;
	}
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Starts disabled so backup cannot be chosen until onConfirmToggled sees the box checked.
		backupButton.setDisable(true);
		backupButton.setGraphic( Icons.loadImageView("/images/backup.gif"));
		restoreButton.setGraphic(Icons.loadImageView("/images/restore.gif"));
		exitButton.setGraphic( Icons.loadImageView("/images/btnExit.gif"));
		backupButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		restoreButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		exitButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
	}

    @FXML
    public void onBackup(ActionEvent event) {
        choice = 1;
        close2();
    }
    
	/**
	 * Finds the stage through restoreButton's scene, so it only works once the dialog is shown;
	 * off the FX thread the close is queued with runLater instead of run directly.
	 */
	public void close2() {
	    Runnable runnable= new Runnable() {
	        public void run() {
	            Stage stage = (Stage) restoreButton.getScene().getWindow();
	            stage.close();
	        }
	    };

	    if(javafx.application.Platform.isFxApplicationThread()) {
	        runnable.run();
	    }else {
	        javafx.application.Platform.runLater(runnable);
	    }
	}

    @FXML
    public void onRestore(ActionEvent event) {
         choice = 2;
         close2();
    }

	/**
	 * Only sets the label text, so it must be called after FXML loading has injected messageLabel.
	 */
	public void setMessage(String msg) {
		messageLabel.setText(msg);
	}

}
