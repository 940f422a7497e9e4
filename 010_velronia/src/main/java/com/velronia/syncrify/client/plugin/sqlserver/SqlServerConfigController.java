/*
 * Backs a JavaFX form that edits the settings of a SqlServerPlugin: connection fields, a set of
 * checked databases and two flags. After FXML injection and initialize, the caller sets the server
 * address and calls setConfig, which copies stored settings into the controls. Loading and testing
 * databases run on new threads, and list and icon updates reach the controls through
 * Platform.runLater when called off the FX thread. Input events funnel into updateButtonStates,
 * which enables Save only when required fields validate, a profile name exists and at least one
 * database is checked. onSave writes the controls back and sets the flag the caller reads through
 * isSaved.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.util.FileUtil;
import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.fx.ErrorDialog;
import com.velronia.syncrify.client.Localizer;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import unnamed.StringDecoder;

public class SqlServerConfigController implements Initializable {

	@FXML
	private Label description;
	@FXML
	private Button btnSave;
	@FXML
	private Button btnCancel;
	@FXML
	private TextField txtProfileName;
	@FXML
	private Label lblProfileName;
	@FXML
	private Label lblServerAddress;
	@FXML
	private TextField txtPort;
	@FXML
	private TextField txtDatabaseName;
	@FXML
	private TextField txtInstanceName;
	/**
	 * Set once a database listing succeeds; after that, focusing the database list no longer
	 * triggers a load.
	 */
	private boolean databasesLoaded = false;
	@FXML
	private Label lblPort;
	@FXML
	private Label lblDatabase;
	/**
	 * Passed to every plugin call; it comes from the caller through setServerAddress, not from a
	 * form field.
	 */
	private String serverAddress;
	@FXML
	private Label lblInstance;
	@FXML
	private Label lblUser;
	@FXML
	private Button btnRefresh;
	@FXML
	private CustomTextField txtFilter;
	@FXML
	private CheckBox chkEncrypt;
	@FXML
	private Label lblPassword;
	@FXML
	private Button btnClear;
	/**
	 * False until onSave runs; stays false when the window is closed with Cancel.
	 */
	private boolean saved;
	@FXML
	private CheckComboBox<String> chkDatabases;
	@FXML
	private Label lblDatabases;
	@FXML
	private CustomPasswordField txtPassword;
	@FXML
	private CheckBox chkIntegratedSecurity;
	@FXML
	private Button btnBrowse;
	private SqlServerPlugin config;
	@FXML
	private TextField txtUser;

	/**
	 * The control-to-setting pairing here must match setConfig, which reads the same settings back
	 * into the same controls: txtDatabaseName to host, txtUser to file location, txtFilter to
	 * login, and so on. parseInt relies on Save being enabled only after validateInputs accepted
	 * the port.
	 */
	@FXML
	protected void onSave(ActionEvent event) {

		config.getSettings().setProfileName(txtProfileName.getText());
		config.getSettings().setHost(txtDatabaseName.getText());
		config.getSettings().setPort(Integer.parseInt(txtPort.getText()));
		config.getSettings().setAutoRestore(chkEncrypt.isSelected());
		config.getSettings().setDatabaseSpec(getSelectedDatabases());
		config.getSettings().setFileLocation(txtUser.getText());
		config.getSettings().setInstanceName(txtInstanceName.getText());
		config.getSettings().setPassword(txtPassword.getText());
		config.getSettings().setRetainWorkFile(chkIntegratedSecurity.isSelected());
		config.getSettings().setLogin(txtFilter.getText());
		saved = true;

		closeWindow();

	}

	/**
	 * Triggered by focus changes. onLoadDatabases(null) validates non-silently, so focusing the
	 * list while a field is missing highlights that field instead of loading.
	 */
	protected void refreshDatabasesIfEmpty() {
		if (!databasesLoaded && chkDatabases.getItems().size() == 0) {
			onLoadDatabases(null);
		}
	}
	
	/**
	 * Sets the indicator icons of the login and password fields on the FX thread.
	 * 
	 * @param enabled
	 */
	private void setErrorIcons(final boolean enabled) {
		// Called from background threads by loadDatabases and testSelectedDatabases, so the icon
		// update is pushed to the FX thread unless already on it. true and false select different
		// icons for both fields.
		Runnable runnable = new Runnable() {
		
			@Override
			public void run() {
				if (enabled) {
					txtPassword.setRight(new ImageView(new Image("")));
					txtFilter.setRight(new ImageView(new Image("")));
					return;
				}
				
				txtPassword.setRight(new ImageView(new Image("")));
				txtFilter.setRight(new ImageView(new Image("")));
						
			}
		};


		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}	
	
	/**
	 * A fresh plugin instance is used per call, and ensureDownloaded runs before runScript. A null
	 * result means success; any returned text is appended to message for the error dialog, and the
	 * method returns false.
	 */
	private boolean testConnection (String database, StringBuffer message) {
		
		SqlServerPlugin plugin = new SqlServerPlugin ();;
		plugin.ensureDownloaded(serverAddress);
		int port = Integer.parseInt(txtPort.getText());
		String str = plugin.runScript(serverAddress, txtDatabaseName.getText(), port, database, txtInstanceName.getText(), txtFilter.getText(), txtPassword.getText());
		if (str != null) {
			message.append(str);
		}
		if (str == null) {
			return true;
		}
		return false;
	}

	private void closeWindow() {
		// The stage is found through btnSave's scene, so any handler on this window can close it.
		Stage stage = (Stage) btnSave.getScene().getWindow();
		stage.close();
	}

	@FXML
	protected void onInputChanged(ActionEvent event) {
		updateButtonStates();
	}

	@FXML
	protected void onCancel(ActionEvent event) {
		closeWindow();
	}

	public boolean isSaved() {
		return saved;
	}


	@FXML
	protected void onTestConnection(ActionEvent event) {

		// Tests run on a new thread so the FX thread is not blocked while connecting.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				testSelectedDatabases();
			}
		};

		new Thread(runnable).start();

	}

	/**
	 * Rebuilds the list from the server's names, then adds any saved name missing from it and
	 * checks every saved name, so saved choices survive even if the server no longer lists them.
	 * Example: databases A and B with saved names B and C give items A, B, C, with B and C
	 * checked. With databases null, as from setConfig, the list holds only the saved names and all
	 * are checked.
	 */
	private void populateDatabases(List<String> databases, String savedDatabases) {
		
		
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				
				chkDatabases.getCheckModel().clearChecks();
				chkDatabases.getItems().clear();
				if (databases != null) {
					chkDatabases.getItems().addAll(databases);
				}

				List<String> chosenItems = FileUtil.splitList(savedDatabases);
				for (String item : chosenItems) {
					if (chkDatabases.getItems().indexOf(item) == -1) {
						chkDatabases.getItems().add(item);
					}
					chkDatabases.getCheckModel().check(item);
				}

				// If no database list was given, check all items
				if (databases == null) {
					chkDatabases.getCheckModel().checkAll();
				}
			}
		};
		
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}

		
	}

	/**
	 * Checks the required fields. Unless silent, the first invalid field is
	 * highlighted and focused.
	 */
	private boolean validateInputs(boolean silent) {

		// Fields are checked in form order, and the first failure returns, so at most one control
		// is highlighted per call.
		if (txtDatabaseName.getText().isEmpty()) {
			if (!silent) {
				highlightControl(txtDatabaseName);
				txtDatabaseName.requestFocus();
			}

			return false;
		}

		// The port must be non-empty and accepted by FileUtil.isValidPort, which lets
		// loadDatabases and onSave parse it without checking again.
		if (txtPort.getText().isEmpty() || !FileUtil.isValidPort(txtPort.getText())) {
			if (!silent) {
				highlightControl(txtPort);
				txtPort.requestFocus();
			}

			return false;
		}

		if (txtFilter.getText().isEmpty()) {
			if (!silent) {
				highlightControl(txtFilter);
				txtFilter.requestFocus();
			}

			return false;
		}

		if (txtPassword.getText().isEmpty()) {
			if (!silent) {
				highlightControl(txtPassword);
				txtPassword.requestFocus();
			}

			return false;
		}

		return true;

	}

	@FXML
	protected void onHelp(ActionEvent event) {

	}

	/**
	 * Runs after FXML injection and before setConfig. Integrated security starts checked, and the
	 * host field starts empty and read-only. txtUser starts with the driver jar path, which
	 * setConfig replaces only when a file location is stored.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {

		lblProfileName.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		lblServerAddress.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		lblPassword.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		lblUser.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		lblInstance.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		lblPort.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		lblDatabase.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		lblDatabases.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		description.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		chkEncrypt.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		chkIntegratedSecurity.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		
		chkIntegratedSecurity.setSelected(true);
		txtDatabaseName.setText("");
		
		txtDatabaseName.setEditable(false);

		btnBrowse.setGraphic(new ImageView(new Image(StringDecoder.decode(""))));
		btnSave.setGraphic(new ImageView(new Image("")));
		btnCancel.setGraphic(new ImageView(new Image(StringDecoder.decode(""))));
		btnClear.setGraphic(new ImageView(new Image("")));
		btnRefresh.setGraphic(new ImageView(new Image(StringDecoder.decode(""))));
		txtUser.setText(SqlServerPlugin.getDriverJarPath());

		btnBrowse.setTooltip(new Tooltip(Localizer.getInstance().getMessage(StringDecoder.decode(""))));
		btnRefresh.setTooltip(new Tooltip(Localizer.getInstance().getMessage(StringDecoder.decode(""))));

		// The focus listener fires on both gaining and losing focus; refreshDatabasesIfEmpty
		// guards against repeated loads.
		chkDatabases.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean chkDatabasesHasFocus) {
				refreshDatabasesIfEmpty();
			}
		});

		// Checking or unchecking a database changes whether Save may be enabled.
		chkDatabases.getCheckModel().getCheckedIndices().addListener(new ListChangeListener<Integer>() {

			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends Integer> arg0) {
				updateButtonStates();
			}

		});



	}

	/**
	 * Runs on the thread started by onTestConnection. It stops at the first failing database and
	 * shows its message. The success dialog appears only when at least one database was checked
	 * and all of them passed, so an empty selection shows nothing.
	 */
	private void testSelectedDatabases() {
		
		ObservableList<String> checkedItems = chkDatabases.getCheckModel().getCheckedItems();
		for (String database : checkedItems) {
			StringBuffer message = new StringBuffer();
			boolean success = testConnection (database, message);
			if (!success) {
				setErrorIcons(false);
				new ErrorDialog().displayError(StringDecoder.decode("") + database + StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + " " + message.toString());
				return;
			}
		}
		
		if (checkedItems.size() > 0) {
			setErrorIcons(true);
			Dialogs.showInfo(Localizer.getInstance().getMessage(StringDecoder.decode("")), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		}
		
	}
	
	/**
	 * Runs on the thread started by onLoadDatabases after validation, so the port parses. A null
	 * list signals failure and leaves the current items. On success, the names are merged with the
	 * stored database spec, which is empty when there are no settings.
	 */
	private void loadDatabases() {

		SqlServerPlugin sqlServerPlugin = new SqlServerPlugin();
		int port = Integer.parseInt(txtPort.getText());

		List<String> databases = sqlServerPlugin.listTables(serverAddress, txtDatabaseName.getText(), port, txtInstanceName.getText(), txtFilter.getText(), txtPassword.getText());

		if (databases == null) {
			setErrorIcons(false);
		} else {
			String savedDatabases = "";
			if (config.getSettings() != null) {
				savedDatabases = config.getSettings().getDatabaseSpec();
			}
			populateDatabases(databases, savedDatabases);
			updateButtonStates();
			setErrorIcons(true);
			// Set only on success, so after a failed load, focusing the still-empty list tries
			// again.
			databasesLoaded = true;
		}

	}

	public SqlServerConfigController() {

	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * Returns the currently CHECKED databases joined into a single string.
	 * 
	 * @return String the checked databases.
	 */
	private String getSelectedDatabases() {
		// Feeds setDatabaseSpec; populateDatabases reads the same value back through
		// FileUtil.splitList.
		return FileUtil.joinItems(chkDatabases.getCheckModel().getCheckedItems());
	}

	/**
	 * Enables and disables the buttons below the form based on their current
	 * context. This needs to be performed every time a value on the form changes.
	 */
	private void updateButtonStates() {
		// Silent, so typing does not highlight or move focus. Save additionally needs a checked
		// database and a non-empty profile name, and Cancel follows the same flag.
		boolean key = validateInputs(true);
		if (key) {
			key = chkDatabases.getCheckModel().getCheckedIndices().size() > 0 && txtProfileName.getText().length() > 0;
		}

		btnSave.setDisable(!key);
		btnCancel.setDisable(!key);

	}

	/**
	 * Must be called after initialize, since it writes injected controls. Null settings, or null
	 * individual values, leave the initialize defaults in place, while the port is always written
	 * as text.
	 */
	public void setConfig(SqlServerPlugin config) {
		this.config = config;
		
		if (config.getSettings() != null) {
			if (config.getSettings().getProfileName() != null) {
				txtProfileName.setText(config.getSettings().getProfileName());
			}

			if (config.getSettings().getFileLocation() != null) {
				txtUser.setText(config.getSettings().getFileLocation());
			}
			if (config.getSettings().getHost() != null) {
				txtDatabaseName.setText(config.getSettings().getHost());
			}
	
			if (config.getSettings().getInstanceName() != null) {
				txtInstanceName.setText(config.getSettings().getInstanceName());				
			}
	
			txtPort.setText("" + config.getSettings().getPort());
			if (config.getSettings().getPassword() != null) {
				txtPassword.setText(config.getSettings().getPassword());
			}
	
			if (config.getSettings().getLogin() != null) {
				txtFilter.setText(config.getSettings().getLogin());
			}
	
			chkEncrypt.setSelected(config.getSettings().isAutoRestore());
			chkIntegratedSecurity.setSelected(config.getSettings().isRetainWorkFile());
	
			if (config.getSettings().getDatabaseSpec() != null) {
				// Passing null shows just the saved names, all checked, before any server listing.
				populateDatabases(null, config.getSettings().getDatabaseSpec());
			}
		}
		
		updateButtonStates();
		// Overrides the Cancel state that updateButtonStates just computed.
		btnCancel.setDisable(true);
	}

	private void highlightControl(final Control ctrl) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Dialogs d = null;
				d.shake(ctrl);
			}

		};

		Thread th = new Thread(runnable);
		th.start();

	}

	@FXML
	public void onLoadDatabases(ActionEvent event) {
		// Validation runs here with highlighting, and only valid input starts the background load.
		if (!validateInputs(false)) {
			return;
		}

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				loadDatabases();
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Key events recompute the button states, as onInputChanged does.
	 */
	@FXML
	protected void onKeyPressed(KeyEvent event) {
		updateButtonStates();
	}
}
