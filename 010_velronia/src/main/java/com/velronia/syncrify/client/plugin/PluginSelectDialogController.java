/*
 * Drives an FXML dialog in which the user picks a database of a MySQL or SQL Server plugin and one
 * of its stored versions on the server. After FXMLLoader has called initialize, the caller must
 * call setPlugin, which fills the database list and loads versions for the first database on a
 * background thread. Choosing another database reloads the versions through onDatabaseSelected.
 * onOk and onCancel set the confirmation and close the stage, after which getResult assembles the
 * RestoreSelection.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.FileVersionClient;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.fx.ErrorDialog;
import com.velronia.syncrify.client.fx.Icons;
import com.velronia.syncrify.client.plugin.mysql.MysqlDumpPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.util.VersionEntry;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class PluginSelectDialogController implements Initializable {
	@FXML
	private Label infoLabel;
	@FXML
	private ComboBox<String> databaseCombo;
	@FXML
	private Button cancelButton;
	@FXML
	private ComboBox<String> versionCombo;
	@FXML
	private Label titleLabel;
	@FXML
	private Button okButton;

	private BackupPlugin selectedPlugin;
	private RestoreSelection result = new RestoreSelection();
	private BackupProfile profile;
	/**
	 * This stays null until a listing returns; after that its indexes match the versionCombo
	 * entries, since both are filled in the same order.
	 */
	private List<VersionEntry> versions = null; 

	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		titleLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		infoLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		okButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		cancelButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		okButton.setGraphic(Icons.loadImageView(""));
		cancelButton.setGraphic(Icons.loadImageView(""));
	}
	
	/**
	 * Each call appends another backup source to the profile, connects for the target file of
	 * databaseName, and lists the versions stored for it.
	 */
	protected void loadVersions(String databaseName) {
		ServerClient client = new ServerClient();
		BackupFolder source;
		source = selectedPlugin.createBackupSource();
		profile.getFolders().add(source);

		// Here, we need to identify where to host the logical database. The name of the database is used to identify the name of the
		// logical database
		FileVersionClient fvc = client.connect(profile, source.getRootPath(), selectedPlugin.targetFileFor(databaseName));
		fvc.sendVersionCommand(profile.commandFor(-1, false));

		try {
			versionCombo.getItems().clear();
			versions = fvc.listVersions(true);
			// A null or empty listing leaves a single message entry and returns before any
			// selection is made.
			if (versions == null) {
				versionCombo.getItems().add(Localizer.getInstance().getMessage(StringDecoder.decode("")));
				return;
			} else {
				if (versions.size() == 0) {
					versionCombo.getItems().add(Localizer.getInstance().getMessage(StringDecoder.decode("")));
					return;
				} else {
					for (int i=0; i < versions.size(); i++) {
						versionCombo.getItems().add(versions.get(i).getDisplayName());
					}
				}
			}
		} catch (IOException e) {
			// After the error dialog the method still goes on to select the first entry, if there
			// is one.
			new ErrorDialog().displayError(Localizer.getInstance().format(StringDecoder.decode(""), e.getMessage()));
		}

		// Lastly, let's display the first version
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (versionCombo.getItems().size() > 0) {
					versionCombo.getSelectionModel().select(0);
				}
			}
		};
		
		// loadVersions runs on a background thread when called from setPlugin and on the FX thread
		// when called from onDatabaseSelected. The selection is therefore made directly in the
		// second case and queued with runLater in the first.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	/**
	 * Links the plugin and a copy of the profile to this dialog and fills the database list.
	 * This method should be called prior to invoking this dialog.
	 */
	public void setPlugin(BackupPlugin plugin, BackupProfile p) {
		this.selectedPlugin = plugin;
		this.profile = new BackupProfile(p.copy());
		// Only these two plugin types supply database names. For any other plugin the list stays
		// empty, so no versions are loaded and onOk returns without closing.
		if (selectedPlugin instanceof MysqlDumpPlugin) {
			databaseCombo.getItems().addAll(((MysqlDumpPlugin)plugin).getConfig().getDatabaseNames());
		} else if (selectedPlugin instanceof SqlServerPlugin) {
			databaseCombo.getItems().addAll(((SqlServerPlugin)plugin).getSettings().getDatabaseNames());
		}
		if (databaseCombo.getItems().size() > 0) {
			databaseCombo.getSelectionModel().select(0);
			this.loadVersionsInBackground();
		}

	}
	@FXML
	protected void onCancel(ActionEvent event) {
		result.setConfirmed(false);
		closeWindow();
	}

	private void loadVersionsInBackground() {
		// The selected name is read on the calling thread and captured, so the background thread
		// never reads the combo's selection.
		final String database = databaseCombo.getSelectionModel().getSelectedItem();
		if (database == null) {
			return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				loadVersions(database);
			}
		};
		
		new Thread(runnable).start();
	}
	
	
	private void closeWindow() {
		Stage stage = (Stage) cancelButton.getScene().getWindow();
		stage.close();
	}

	/**
	 * Both a database and a version must be selected; otherwise the press is ignored and the
	 * dialog stays open.
	 */
	@FXML
	protected void onOk(ActionEvent event) {
		if (databaseCombo.getSelectionModel().getSelectedIndex() == -1) {
			return;
		}
		if (versionCombo.getSelectionModel().getSelectedIndex() == -1) {
			return;
		}
		
		result.setConfirmed(true);
		closeWindow();
	}

	@FXML
	protected void onDatabaseSelected(ActionEvent event) {
		String selectedDatabase = databaseCombo.getSelectionModel().getSelectedItem();
		if (selectedDatabase != null) {
			loadVersions(selectedDatabase);
		}
	}

	/**
	 * @return the result
	 */
	public RestoreSelection getResult() {
		if (versions == null || versions.size() == 0) {
			result.setVersion(null);
		}
		if (versionCombo.getSelectionModel().getSelectedIndex() > 0) {
			result.setVersion(versions.get(versionCombo.getSelectionModel().getSelectedIndex()));
		} 
		// The target directory is the parent of the plugin's target file for the selected
		// database. For SQL Server that file's name is also handed to the plugin, so each
		// getResult call updates the plugin too.
		result.setTargetDir(selectedPlugin.targetFileFor(databaseCombo.getSelectionModel().getSelectedItem()).getParentFile());
		if (selectedPlugin instanceof SqlServerPlugin) {
			String remoteDatabaseName = selectedPlugin.targetFileFor(databaseCombo.getSelectionModel().getSelectedItem()).getName();
			((SqlServerPlugin) selectedPlugin).setFileName(remoteDatabaseName);
		}
		return result;
	}	
}
