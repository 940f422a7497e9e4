/*
 * Dialog that records where a restore should go in a FileEntry2. active tells a confirmed choice
 * from a cancel, hidden records that the default location was chosen, and label holds the path
 * text. The caller reads the result through getOptions after the window closes. updateControls
 * keeps the path field and confirm button disabled while the default radio is selected.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.FileEntry2;
import com.velronia.ui.Dialogs;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class RestoreLocationController implements Initializable{

    @FXML
    TextField pathField;

    @FXML
    private Button browseButton;

    @FXML
    private Label titleLabel;

    @FXML
    private Button confirmButton;

    @FXML
    private RadioButton customPathRadio;

    @FXML
    private Label infoLabel;

    @FXML
    private RadioButton defaultPathRadio;

    @FXML
    private Button cancelButton;

    /**
     * Filled by onOk or onCancel; until one of them runs, it holds the FileEntry2 defaults.
     */
    FileEntry2 options = new FileEntry2();
    
    boolean modified = false;
    

    @FXML
    protected void onToggle(ActionEvent event) {
		updateControls();
	}

    FileEntry2 getOptions() {
		return options;
	}

	/**
	 * Opens the chooser at the typed path only if that path exists; a cancelled chooser returns
	 * null and leaves the field unchanged.
	 */
	@FXML
    protected void onBrowse(ActionEvent event) {
		DirectoryChooser chooser = new DirectoryChooser(); 

		String initialDir = pathField.getText();
		if (new File(initialDir).exists()) {
			chooser.setInitialDirectory(new File(initialDir));
		}
		
		File dir = chooser.showDialog(browseButton.getScene().getWindow());
		if (dir != null) {
			pathField.setText(dir.getAbsolutePath());
		}
	}
	
	/**
	 * Records the choice even on cancel, but with active false so the caller can tell that nothing
	 * was confirmed.
	 */
	@FXML
    protected void onCancel(ActionEvent event) {
		options.active = false;
		options.hidden = defaultPathRadio.isSelected();
		options.label = pathField.getText();
		
		((Stage)browseButton.getScene().getWindow()).close();
	}
	

 
	/**
	 * A custom path must name an existing file or folder; otherwise an error is shown and the
	 * window stays open. The default choice skips this check.
	 */
	@FXML
    protected void onOk(ActionEvent event) {
		options.active = true;
		options.hidden = defaultPathRadio.isSelected();		
		options.label = pathField.getText();
		
		if (!options.hidden) {
			if (!new File(options.label).exists()) {
				Dialogs.showError(Messages.getInstance().getString(StringDecoder.xorDecode("")), Messages.getInstance().format(StringDecoder.xorDecode(""), pathField.getText()));
				return;
			}
		}
		
		((Stage)browseButton.getScene().getWindow()).close();
	}
    @Override
    public void initialize(URL location, ResourceBundle resources) {
     	// Localization
    	browseButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    	cancelButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    	defaultPathRadio.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    	customPathRadio.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		infoLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		titleLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		
		ToggleGroup group = new ToggleGroup();
		defaultPathRadio.setToggleGroup(group);
		customPathRadio.setToggleGroup(group);
		// The default choice starts selected, so updateControls below starts with the path field
		// and confirm button disabled.
		defaultPathRadio.setSelected(true);

		// Prefills the field only when the folder under the directory taken from this system
		// property exists.
		String userHome = System.getProperty(StringDecoder.xorDecode("")); //$NON-NLS-1$
		File defaultRestoreFolder = new File(userHome, StringDecoder.xorDecode(""));//$NON-NLS-1$
		if (defaultRestoreFolder.exists()) {
			pathField.setText(defaultRestoreFolder.getAbsolutePath());
		}

		browseButton.setGraphic(Icons.loadImageView(""));
        cancelButton.setGraphic(Icons.loadImageView(""));
        confirmButton.setGraphic(Icons.loadImageView(""));
		
		updateControls();
	}

	private void updateControls() {
		pathField.setDisable(defaultPathRadio.isSelected());
		confirmButton.setDisable(defaultPathRadio.isSelected());
	}
}
