/*
 * Drives the JavaFX dialog in which the user picks the two drive roots for bare-metal backup.
 * initialize localizes the labels and fills both combo boxes with every filesystem root.
 * setPlugin, called after loading, preselects from the plugin's current settings. onSave validates
 * both choices, writes them into the settings, passes them to
 * BareMetalPluginDlg.assignScriptParams and, only if that succeeds, marks the dialog saved and
 * closes it. Callers read isSaved after the window closes to learn whether the settings were
 * accepted.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncrifyClientSwing;
import com.velronia.syncrify.client.fx.ErrorDisplay;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class BareMetalSetupController implements Initializable {

	@FXML
	private Button cancelButton;
	@FXML
	private ComboBox<String> secondDriveCombo;
	@FXML
	private ImageView logoImage;
	@FXML
	private Label titleLabel;
	@FXML
	private Label versionLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private ComboBox<String> firstDriveCombo;
	/**
	 * Stays false on cancel, on window close and on a failed save.
	 */
	private boolean saved;
	private BareMetalPlugin plugin;
	@FXML
	private Button saveButton;
	
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		this.versionLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("" ));
		this.descriptionLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("" ));
		this.titleLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("" ));
		this.cancelButton.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("" ) );
		this.saveButton.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("" ) );
		
		int i =0;
		File [] roots = File.listRoots();
		// Both lists receive every root in the same order, so index 0 in either box is the first
		// root.
		while ( i < roots.length ) {
			String key = roots[i].getAbsolutePath();
			this.firstDriveCombo.getItems().add( key );
			this.secondDriveCombo.getItems().add( key );
			i++;
		}		
	}
	
	@FXML
	protected void onSave(ActionEvent ae) {
		
		if ( !this.validateSelection() ) 
			return;
		
		// The keys are stored before assignScriptParams reads them; if it throws, the settings
		// keep the new values but the dialog stays open and unsaved.
		this.plugin.getSettings().setSecondKey( this.secondDriveCombo.getSelectionModel().getSelectedItem() );
		this.plugin.getSettings().setFirstKey( this.firstDriveCombo.getSelectionModel().getSelectedItem() );
		
		try {
			BareMetalPluginDlg.assignScriptParams(this.plugin.getModel(), this.plugin.getSettings() );	
		} catch ( VelroniaException se ) {
			new ErrorDisplay().displayError( se.getMessage());
			return;
		}
		this.saved = true;
		this.close2();
	}
	
	@FXML
	protected void onCancel(ActionEvent ae) {
		this.close2();
	}
	
	public void setPlugin(BackupPlugin backupPlugin ) {
		// Any plugin that is not a BareMetalPlugin fails this cast with ClassCastException.
		this.plugin = (BareMetalPlugin) backupPlugin;
		if ( this.plugin.getSettings() != null ) {
			if ( this.plugin.getSettings().getFirstKey() == null || this.plugin.getSettings().getFirstKey().isEmpty() ) {
				// An unset first key falls back to the first root in the list; the second box gets
				// no such default.
				this.firstDriveCombo.getSelectionModel().select(0);
			} else {
				this.firstDriveCombo.getSelectionModel().select( this.plugin.getSettings().getFirstKey());
			}
			
			this.secondDriveCombo.getSelectionModel().select( this.plugin.getSettings().getSecondKey());
		}
	}
	
	@FXML
	protected void onLinkClicked(MouseEvent me  ) {
		// Opens the system browser at a URL built from a stored client property and a fixed
		// suffix.
		SyncrifyClientSwing.getInstance().openWebBrowser( ""+ SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
	}

	private void close2() {
		((Stage)(this.cancelButton.getScene().getWindow( ) )).close();
	}
	
	public boolean isSaved() {
		return this.saved;
	}
	
	/**
	 * Checks the first box before the second and reports only the first missing choice, naming it
	 * through a localized field label.
	 */
	private boolean validateSelection(){
		if ( this.firstDriveCombo.getSelectionModel().getSelectedIndex()== -1) {
			String fieldName = Messages.getInstance().getMessage(StringDecoder.xorDecode("" ));
			String msg = Messages.getInstance().getMessage(StringDecoder.xorDecode("" ), fieldName );			
			new ErrorDisplay().displayError(msg);
			return false;			
		}	
		
		if ( this.secondDriveCombo.getSelectionModel().getSelectedIndex()== -1) {
			String fieldName = Messages.getInstance().getMessage(StringDecoder.xorDecode("" ));
			String msg = Messages.getInstance().getMessage(StringDecoder.xorDecode("" ), fieldName );			
			new ErrorDisplay().displayError(msg);
			return false;
		}
		
		return true;
	}
	
}
