/*
 * Backs a JavaFX window where the user picks a source and a destination from the file system
 * roots. When FXMLLoader loads the window, initialize fills both combo boxes and the label texts.
 * The caller then hands over the plugin through populateFromPlugin, which preselects the stored
 * values. On OK, the chosen roots are written into the plugin's settings and turned into pre/post
 * script settings through BareMetalPluginDlg.assignScriptParams. The window then closes, and the
 * caller checks isConfirmed to learn whether it ended by OK.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.syncrify.client.SyncrifyClientSwing;
import com.velronia.syncrify.client.fx.ErrorDialog;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.LicenseProperties;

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

public class BareMetalPluginController implements Initializable {
	
	@FXML private ComboBox<String> sourceCombo;
	@FXML private ComboBox<String> destinationCombo;
	@FXML private ImageView logoView;
	@FXML private Label headerLabel;
	@FXML private Label sourceLabel;
	@FXML private Label destinationLabel;
	@FXML private Button cancelButton;
	@FXML private Button okayButton;
	/**
	 * Only populateFromPlugin sets this, and onOkayClicked dereferences it, so populateFromPlugin
	 * must run before OK can be pressed or a NullPointerException follows.
	 */
	private BareMetalPlugin pluginContext;
	
	////////////////////////////////////////////////////
	// Button Handlers
	////////////////////////////////////////////////////

	@FXML
	protected void onOkayClicked(ActionEvent event) {
		
		// User input validations
		if (!isValidSelection()) {
			// The window stays open so the user can correct the choice, and isValidSelection has
			// already shown the error.
			return;
		}
		// The destination goes into the device id and the source into the token, the same pairing
		// populateFromPlugin reads back.
		pluginContext.getSettings2().setDeviceId(destinationCombo.getSelectionModel().getSelectedItem());
		pluginContext.getSettings2().setToken(sourceCombo.getSelectionModel().getSelectedItem());
	
		// Config validations
		try {
			BareMetalPluginDlg.assignScriptParams(pluginContext.getPrePostSettings(), pluginContext.getSettings2());
		} catch (VelroniaException ex) {
			// The window stays open and confirmed stays false, although the two selections above
			// are already stored in the settings.
			new ErrorDialog().displayError(ex.getMessage());
			return;
		}

		// This is the only place confirmed becomes true, so Cancel or closing the window leaves it
		// false.
		confirmed = true;
		closeWindow();
	}
	
	@FXML
	protected void onCancelClicked(ActionEvent event) {
		closeWindow();
	}
	
	private void closeWindow(){
		// Any control on the scene leads to the window, so cancelButton serves both the OK and
		// Cancel paths.
		Stage stage = ((Stage)(cancelButton.getScene().getWindow()));
		stage.close();
	}
	
	////////////////////////////////////////////////////
	// Setters & getters
	////////////////////////////////////////////////////

	public void populateFromPlugin(BackupPlugin backupPlugin) {
		
		// A plugin of any other type makes this cast throw ClassCastException.
		this.pluginContext = (BareMetalPlugin) backupPlugin;

		if (pluginContext.getSettings2() != null) {
		
			// A null or empty token falls back to the first root in the list.
			if (pluginContext.getSettings2().getToken() != null &&  !pluginContext.getSettings2().getToken().isEmpty()) {
				sourceCombo.getSelectionModel().select(pluginContext.getSettings2().getToken());

			} else {
				sourceCombo.getSelectionModel().select(0);
			}

			// When getSettings2 returns null, nothing is preselected and isValidSelection will
			// reject OK until the user chooses.
			destinationCombo.getSelectionModel().select(pluginContext.getSettings2().getDeviceId());
		}	
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		headerLabel.setText(Localizer.getInstance().getMessage("") + "");
		sourceLabel.setText(Localizer.getInstance().getMessage("") + "");
		destinationLabel.setText(Localizer.getInstance().getMessage("") + "");
		cancelButton.setText(Localizer.getInstance().getMessage("") + "");
		okayButton.setText(Localizer.getInstance().getMessage("") + "");
		
		// Each root is added to both lists in the same order, so both offer identical choices.
		File[] files = File.listRoots();
		for (int i = 0, tot = files.length; i < tot; i++) {
			String s = files[i].getAbsolutePath();
			sourceCombo.getItems().add(s);
			destinationCombo.getItems().add(s);
		}
	}

	private boolean confirmed;
	
	public boolean isConfirmed() {
		return confirmed;
	}
	
	private boolean isValidSelection() {
		
		// An index of -1 means nothing is chosen, and the source is checked first, so at most one
		// error is shown per click.
		if (sourceCombo.getSelectionModel().getSelectedIndex() == -1) {

			String what = Localizer.getInstance().getMessage("");
			String msg = Localizer.getInstance().format("", what);
			new ErrorDialog().displayError(msg);
			return false;
			
		} else if (destinationCombo.getSelectionModel().getSelectedIndex() == -1) {

			String what = Localizer.getInstance().getMessage("");
			String msg = Localizer.getInstance().format("", what);
			new ErrorDialog().displayError(msg);
			return false;

		}
		return true;
	}
	
	@FXML
    protected void onLinkClicked(MouseEvent event) {
		// The address comes from LicenseProperties.
		SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + "");
	}
}
