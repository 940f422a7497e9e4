/*
 * Controls a dialog that records the user's pick of cancel, backup or restore in choice and then
 * closes its window, and the caller reads getChoice afterwards. The backup button stays disabled
 * until the agree check box is ticked. initialize sets the button icons and the localized labels.
 */
package com.velronia.syncrify.client.fx;

import static unnamed.StringDecoder.xorDecode;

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
import javafx.stage.Stage;

public class BackupRestoreController implements Initializable{
    @FXML
    private Button      backupButton, restoreButton, exitButton;
    @FXML
    private CheckBox    agreeCheckBox;
    @FXML
    private Label       statusLabel;
    
    /**
     * Starts at 0, so a window closed without pressing any button reads as cancel.
     */
    private int choice = 0; // 0... Cancel, 1...Backup, 2...Restore  
    
	public void setStatus(String status) {
		statusLabel.setText(status);
	}
    
	/**
	 * This method can be called independently from any thread, so we have to ensure that it is always executed
	 * on the JavaFX UI thread.
	 */
	public void closeWindow() {
		Runnable runnable = new Runnable() {
			// The stage is reached through restoreButton's scene, so this only works once the view
			// is in a scene.
			public void run() { ((Stage)restoreButton.getScene().getWindow()).close();}
		};

		// On the FX thread the window closes at once. From any other thread the close is queued
		// and happens later.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		}else{
			Platform.runLater(runnable);
		}
	}
    
	@FXML
    public void onCancel(ActionEvent e) {
		choice = 0;
		closeWindow(); 
    }
	
    @Override
    public void initialize(URL url, ResourceBundle rb) {
		// Disabled first, so backup cannot be chosen until onAgreeToggled sees the box ticked.
		backupButton.setDisable(true);

		backupButton.setGraphic(Icons.loadImageView("/images/backup.gif"));
		restoreButton.setGraphic(Icons.loadImageView("/images/restore.gif"));
		exitButton.setGraphic(Icons.loadImageView("/images/btnExit.gif"));

		backupButton.setText(Messages.getInstance().get(xorDecode("")));
		restoreButton.setText(Messages.getInstance().get(xorDecode("")));
		exitButton.setText(Messages.getInstance().get(xorDecode("")));

    }

    @FXML
    public void onAgreeToggled(ActionEvent e) {
    	// Unticking the box disables backup again. The restore button is not affected.
    	backupButton.setDisable(!agreeCheckBox.isSelected());
    }  
    
	public int getChoice() {
		return choice;
	}
    
    @FXML
    public void onRestore(ActionEvent e) {
    	choice = 2;
    	closeWindow();
    }

    @FXML
    public void onBackup(ActionEvent e) {
    	choice = 1;
    	closeWindow();
    }
    
}
