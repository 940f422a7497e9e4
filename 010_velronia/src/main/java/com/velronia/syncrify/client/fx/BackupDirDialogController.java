/*
 * Runs a small JavaFX dialog where the user picks the default backup folder or a custom one, and
 * records the choice in a SyncOptions object. initialize labels the controls, groups the two radio
 * buttons, pre-fills the path and disables the custom-path controls, and each radio click repeats
 * that enable/disable step. The OK and Cancel handlers copy the choice into the shared result and
 * close the window, and the caller then reads it through getResult.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.SyncOptions;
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

public class BackupDirDialogController implements Initializable {

	@FXML
	private Label infoLabel;
	@FXML
	private RadioButton customPathRadio;
	@FXML
	TextField pathField;
	@FXML
	private Button cancelButton;
	boolean pathChanged = false;
	@FXML
	private Button browseButton;
	@FXML
	private RadioButton defaultPathRadio;
	/**
	 * getResult hands out this same object, so whatever the handlers write here is what the caller
	 * sees after the window closes.
	 */
	SyncOptions result = new SyncOptions();
	@FXML
	private Button okButton;
	@FXML
	private Label pathLabel;
	
	@FXML
	protected void browseDirectory( ActionEvent event) {
		
		DirectoryChooser chooser = new DirectoryChooser();
		
		// If the typed path does not exist, the chooser opens at its own default location; a
		// cancelled chooser returns null and leaves the field unchanged.
		String path = pathField.getText();
		File f = new File( path);
		if (f.exists()){
			chooser.setInitialDirectory( f);
		}
		
		File dir;
		if ((dir = chooser.showDialog( okButton.getScene().getWindow())) != null) {
			pathField.setText( dir.getAbsolutePath());
		}

	}


	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		okButton.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")));
		cancelButton.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")));
		defaultPathRadio.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")));
		customPathRadio.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")));
		pathLabel.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")) + StringDecoder.decode(""));
		infoLabel.setText( Localizer.getInstance().getMessage( StringDecoder.decode("")));

		// Set up the radio button group
		ToggleGroup group = new ToggleGroup();
		defaultPathRadio.setToggleGroup( group); // checked by default
		customPathRadio.setToggleGroup( group);
		defaultPathRadio.setSelected(true);

		// The field is pre-filled only when the directory below the system-property path exists;
		// otherwise it keeps its text from the FXML.
		String path = System.getProperty( StringDecoder.decode(""));
		File dir = new File( path, StringDecoder.decode(""));
		if ( dir.exists()) {
			pathField.setText(dir.getAbsolutePath());
		}
		
		okButton.setGraphic( Icons.loadImageView( ""));
		cancelButton.setGraphic( Icons.loadImageView( ""));
		browseButton.setGraphic( Icons.loadImageView( ""));
		
		// Runs after the default radio is selected, so the dialog opens with the path field and
		// browse button disabled.
		updateFieldState();

	}


	@FXML
	protected void cancel( ActionEvent event) {
		// Cancel stores the same overwrite and destination values as confirm; verbose is the only
		// field that differs, false here and true after confirm.
		result.verbose = false;
		result.overwrite = defaultPathRadio.isSelected();
		result.destination = pathField.getText();
		Stage stage = (Stage) okButton.getScene().getWindow();
		stage.close();		
	}	
	
	/**
	 * Disable the path field and the browse button while the default path radio button is selected
	 */
	private void updateFieldState() {
		boolean disabled = defaultPathRadio.isSelected();
		pathField.setDisable(disabled);
		browseButton.setDisable( disabled);
	}
	@FXML
	protected void confirm( ActionEvent event) {
		result.verbose = true;
		result.overwrite = defaultPathRadio.isSelected();
		result.destination = pathField.getText();
		
		// Validate the inputs. 
		if ( ! result.overwrite) {
			File dir = new File( result.destination);
			if ( ! dir.exists() ) {
				Dialogs.showError( Localizer.getInstance().getMessage( StringDecoder.decode("")),
						Localizer.getInstance().format( StringDecoder.decode(""), pathField.getText())
						);
				return; // do not close the window if the problem is not resolved
			}
		}

		Stage stage = (Stage) okButton.getScene().getWindow();
		stage.close();		
	}
	

	@FXML
	protected void onRadioChanged( ActionEvent event) {
		updateFieldState();
	}

	SyncOptions getResult() {
		return result;
	}

}
