/*
 * Drives the MySQL backup settings dialog, editing the configuration held by a MysqlBackupPlugin.
 * The FXML loader calls initialize first, and then the caller must call loadSettings, which copies
 * the stored configuration into the fields. After every keystroke or check change,
 * updateButtonStates reruns a silent validation to enable or disable the buttons. Fetching
 * database names and testing connections run on new threads, and they hand UI updates to
 * populateDatabases and updateFieldIcons, which move the work onto the FX thread. onSave writes
 * the fields back into the same configuration object and sets the flag that the caller reads
 * through getSaved once the window has closed.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.FileUtil;
import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.fx.ErrorDisplay;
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

/**
 * Controller for the MySQL backup settings dialog
 *
 */
public class  MySqlConfigController implements Initializable{

	/**
	 * Checked by default in initialize, then set from isEnabled2 in loadSettings; onSave stores
	 * its state through setEnabled2.
	 */
	@FXML private CheckBox sslCheckBox;
	@FXML private TextField urlField;
	@FXML private Button saveButton;
	@FXML private TextField portField;
	@FXML private Label userLabel;
	/**
	 * Becomes true only in onSave, so closing through onCancel leaves it false.
	 */
	private boolean saved;
	@FXML private Label databaseLabel;
	@FXML private CustomTextField userField;
	@FXML private Label passwordLabel;
	@FXML private TextField databaseField;
	@SuppressWarnings("restriction")
	@FXML private CustomPasswordField passwordField;
	@FXML private CheckComboBox<String> databaseList;
	@FXML private Label portLabel;
	/**
	 * Becomes true only after a fetch returns a non-null list, which stops onFocusGained from
	 * fetching again.
	 */
	private boolean listLoaded = false;
	@FXML private Label hostLabel;
	@FXML private Button fetchButton;
	@FXML private Label nameLabel;
	/**
	 * Assigned by loadSettings; onSave calls getConfig on it without a null check, so it needs a
	 * plugin whose config is not null.
	 */
	MysqlBackupPlugin settings;
	/**
	 * Passed unchanged to every ensureDriver, getDatabaseNames and checkConnection call.
	 */
	private String driverPath;
	/**
	 * Whatever the label says, onSave stores this box's state through setSkipLocks.
	 */
	@FXML private CheckBox compressCheckBox;
	@FXML private Button clearButton;
	@FXML private Button helpButton;
	@FXML private Label urlLabel;
	@FXML private Button browseButton;
	@FXML private Label driverLabel;
	@FXML private TextField nameField;

	/**
	 * Replaces the list with items and then checks each name from checkedValues, adding any
	 * checked name that is missing so a saved choice stays visible. For example, items [a, b] with
	 * a checked value of c gives the list a, b, c with only c checked. A null items argument, as
	 * passed by loadSettings, leaves only the saved names.
	 */
	private void populateDatabases(final List<String> items, final String checkedValues) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Checks are cleared before the items so that no stale check refers to a removed
				// entry.
				databaseList.getCheckModel().clearChecks();
				databaseList.getItems().clear();
				if (items!=null) {
					databaseList.getItems().addAll(items);
				}
				List<String> selected = FileUtil.splitToList(checkedValues);
				for (String str:selected) {
					if (databaseList.getItems().indexOf(str)==-1) {
						databaseList.getItems().add(str);
					}

					databaseList.getCheckModel().check(str);
				}
			}
		};

		// Callers run on the fetch thread as well as the FX thread, so the work runs inline on the
		// FX thread and is queued from any other thread.
		if (Platform.isFxApplicationThread()) {
			r.run();
		}else {
			Platform.runLater(r);
		}
	}

	/**
	 * Constructor
	 *
	 */
	public MySqlConfigController () {}

	/**
	 * Sets localized label texts and button icons, gives the output folder field a default from
	 * getDriverFolder, and attaches listeners that keep the buttons up to date.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.driverLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.databaseLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.passwordLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.portLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.hostLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.userLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.nameLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.urlLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.compressCheckBox.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		this.sslCheckBox.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))
				+StringDecoder.decode(""));
		this.sslCheckBox.setSelected(true);

		this.browseButton.setGraphic(new ImageView(new Image(StringDecoder.decode(""))));
		this.fetchButton.setGraphic(new ImageView(new Image("")));
		this.saveButton.setGraphic(new ImageView(new Image(StringDecoder.decode(""))));
		this.clearButton.setGraphic(new ImageView(new Image("")));
		this.helpButton.setGraphic(new ImageView(new Image(StringDecoder.decode(""))));

		// onSave stores this field as the output folder; loadSettings replaces this default when
		// the configuration has a folder.
		this.urlField.setText(MysqlBackupPlugin.getDriverFolder());
		this.helpButton.setTooltip(new Tooltip(Localizer.getInstance().getMessage(StringDecoder.decode(""))));
		this.helpButton.setText("");

		// The listener fires when focus is lost as well as when it is gained; onFocusGained
		// decides on its own whether to fetch.
		this.databaseList.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				onFocusGained();
			}
		});
		
		// Each check or uncheck can change whether Save is allowed.
		this.databaseList.getCheckModel().getCheckedIndices().addListener(new ListChangeListener<Integer>() {
			@Override
			public void onChanged(Change<? extends Integer> c) {
				updateButtonStates();
			}
		});
	}

	/**
	 * Invoked when the Test Connection button is pressed
	 *
	 * @param event Event raised by JavaFX
	 */
	@FXML protected void onTestConnection(ActionEvent event) {
		// The connection tests run on a new thread so that slow connections do not block the
		// dialog.
		Runnable r  = new Runnable() {
			@Override
			public void run() {
				testCheckedDatabases();
			}};
			(new Thread(r)).start(); 
	}

	/**
	 * Invoked when the Refresh List button is pressed
	 *
	 * @param event Event raised by JavaFX 
	 */
	@FXML public void onFetchClicked (ActionEvent event) {

		// Non-silent validation shakes and focuses the first invalid field, and nothing is
		// fetched.
		if (!validateInput(false)) {
			return;
		}

		Runnable r  = new Runnable() {
			@Override
			public void run() {
				fetchDatabases();
			}
		};
		(new Thread(r)).start();
	}

	/**
	 * Runs on a worker thread. A null result counts as failure: the icons show invalid, the list
	 * is left alone and listLoaded stays false, so the next focus tries again.
	 */
	private void fetchDatabases() {
		MysqlBackupPlugin mysql = new MysqlBackupPlugin();
		List<String> result = mysql.getDatabaseNames(driverPath, this.databaseField.getText(), Integer.parseInt(this.portField.getText()), this.userField.getText(), this.passwordField.getText());
		if (result==null) {
			updateFieldIcons(false);
			return;
		}

		String selected = "";
		// Names saved in an existing configuration are checked again in the new list; with no
		// configuration nothing is checked.
		if (this.settings.getConfig()!=null) {
			selected = this.settings.getConfig().getDatabases();
		}
		populateDatabases(result, selected);
		updateButtonStates();
		updateFieldIcons(true);
		this.listLoaded = true;
	}

	/**
	 * Returns true if the user pressed Save or false if the user pressed Cancel
	 * @return true to save the settings or false to discard them
	 */
	public boolean getSaved() {
		return this.saved;
	}

	/**
	 * Sets the right-side icon of both the user and password fields to match the outcome of the
	 * last fetch or test, using the same thread handling as populateDatabases.
	 */
	private void updateFieldIcons(final boolean valid) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (valid) {
					passwordField.setRight(new ImageView(new Image("")));
					userField.setRight(new ImageView(new Image("")));
				}else {
					passwordField.setRight(new ImageView(new Image("")));
					userField.setRight(new ImageView(new Image("")));
				}
			}};

			if (Platform.isFxApplicationThread()) {
				r.run();
			}else {
				Platform.runLater(r);
			}
	}

	/**
	 * The Stage is reached through fetchButton only because it sits in this dialog's scene.
	 */
	private void closeWindow () {
		// Close this dialog
		Stage stage = (Stage) fetchButton.getScene().getWindow();
		stage.close();
	}

	/**
	 * Copies every field into the loaded configuration. parseInt throws NumberFormatException if
	 * the port text is not an integer. The flag is set before the window closes so that the caller
	 * sees it afterwards.
	 */
	@FXML
	protected void onSave(ActionEvent event) {

		settings.getConfig().setName(this.nameField.getText());
		settings.getConfig().setHost(this.databaseField.getText());
		settings.getConfig().setPort(Integer.parseInt(this.portField.getText()));
		settings.getConfig().setSkipLocks(compressCheckBox.isSelected());
		settings.getConfig().setDatabases(getCheckedDatabases());
		settings.getConfig().setOutputFolder(this.urlField.getText());
		settings.getConfig().setPassword(this.passwordField.getText());
		settings.getConfig().setEnabled2(this.sslCheckBox.isSelected());
		settings.getConfig().setUsername(this.userField.getText());
		this.saved = true;
		closeWindow();
	}

	/**
	 * Save and Fetch are enabled only when host, port, user and password pass validation, at least
	 * one database is checked and the name is not empty. For example, with all four fields filled
	 * but no database checked, both buttons stay disabled.
	 */
	private void updateButtonStates() {
		boolean enabled = validateInput(true);
		
		if (enabled) {
			enabled = this.databaseList.getCheckModel().getCheckedIndices().size()>0 && this.nameField.getText().length()>0;
		}
		
		this.fetchButton.setDisable(!enabled);
		
		this.saveButton.setDisable(!enabled);
	}

	/**
	 * A list filled by loadSettings from saved names is not empty, so opening an existing
	 * configuration does not fetch automatically.
	 */
	protected void onFocusGained() {
		// If the list has not been populated, and it is a new configuration (i.e. the user has not populated it, request
		// the populating here
		if (!this.listLoaded && this.databaseList.getItems().size()==0) {
			// Someone click on the database list, and the list is not populated yet
			onFetchClicked(null);
		}
	}

	@FXML
	protected void onKeyTyped(KeyEvent event) {
		updateButtonStates();
	}

	@FXML
	protected void onCancel(ActionEvent event) {
		closeWindow();
	}

	/**
	 * Calls ensureDriver before checking. It returns true only when checkConnection returns null;
	 * otherwise the returned message is appended to error for the caller.
	 */
	private boolean testDatabase(String database, StringBuffer error) {
		MysqlBackupPlugin mysql = new MysqlBackupPlugin();
		mysql.ensureDriver(driverPath);
		int port = Integer.parseInt(this.portField.getText());
		String resp = mysql.checkConnection(driverPath, this.databaseField.getText(), port, database, this.userField.getText(), this.passwordField.getText());
		if (resp!=null) {
			error.append(resp);
		}

		return resp==null? true: false;
	}

	/**
	 * Checks host, port, user and password in that order and stops at the first failure, so at
	 * most one field is shaken and focused. updateButtonStates passes silently as true so that
	 * typing does not shake the fields.
	 */
	private boolean validateInput(boolean silently) {
		// Check if the database URL is provided 
		if (this.databaseField.getText().isEmpty()) {
			if (!silently) {
				// Indicate invalid
				// Shake the input field
				highlightInvalid (this.databaseField);
				// Set focus to the field 
				this.databaseField.requestFocus();
			}
			return false;
		}

		// Check if the port is provided
		if (this.portField.getText().isEmpty() || !FileUtil.isNumeric(this.portField.getText())) {
			
			// Indicate invalid
			if (!silently) {
				// Shake the input field
				highlightInvalid (this.portField);
				// Set focus to the field 
				this.portField.requestFocus();
			}
			return false;
		}

		// Check if the user login is provided
		if (this.userField.getText().isEmpty()) {
			// Indicate invalid
			if (!silently) {
				// Shake the input field
				highlightInvalid (this.userField);
				// Set focus to the field 
				this.userField.requestFocus();
			}
			return false;
		}

		// Check if the user password is provided
		if (this.passwordField.getText().isEmpty()) {
			if (!silently) {
				// Indicate invalid
				// Shake the input field
				highlightInvalid (this.passwordField);
				// Set focus to the field 
				this.passwordField.requestFocus();
			}
			return false;
		}
		
		return true;
	}

	/**
	 * Tests the checked databases in order and stops at the first failure, showing its name and
	 * error. The success dialog appears only when at least one database is checked and all of them
	 * pass, so an empty selection shows nothing.
	 */
	private void testCheckedDatabases () {

		ObservableList<String> selected = this.databaseList.getCheckModel().getCheckedItems();
		for (String dbName:selected) {

			// Test the selected database 
			StringBuffer error = new StringBuffer();
			if (!testDatabase(dbName, error)) {
				updateFieldIcons(false);
				new ErrorDisplay().displayError(StringDecoder.decode("")+dbName+StringDecoder.decode("")+Localizer.getInstance().getMessage(StringDecoder.decode(""))+" "+error.toString());
				return;
			}
		}

		if (selected.size()>0) {
			updateFieldIcons(true);
			Dialogs.showInfo(Localizer.getInstance().getMessage(StringDecoder.decode("")), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		}

	}

	/**
	 * Runs Dialogs.shake on a new thread.
	 */
	private void highlightInvalid(final Control control) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Dialogs.shake(control);
			}};

			(new Thread(r)).start();

	}

	/**
	 * Loads the screen UI based on the provided settings
	 *
	 * @param settings MysqlBackupPlugin
	 */
	public void loadSettings(MysqlBackupPlugin settings) {
		this.settings = settings;
		if (settings.getConfig()!=null) {

			if (settings.getConfig().getName()!=null) {
				this.nameField.setText(settings.getConfig().getName());
			}

			if (settings.getConfig().getOutputFolder() !=null) {
				this.urlField.setText(settings.getConfig().getOutputFolder());
			}

			if (settings.getConfig().getHost()!=null) {
				this.databaseField.setText(settings.getConfig().getHost());
			}
			// The port is always written, turning the int into text, because it has no null state.
			this.portField.setText(""+settings.getConfig().getPort());

			if (settings.getConfig().getPassword()!=null) {
				this.passwordField.setText(settings.getConfig().getPassword());
			}

			if (settings.getConfig().getUsername()!=null) {
				this.userField.setText(settings.getConfig().getUsername());
			}

			this.compressCheckBox.setSelected(settings.getConfig().isSkipLocks());
			this.sslCheckBox.setSelected(settings.getConfig().isEnabled2());

			if (settings.getConfig().getDatabases()!=null) {
				// Passing null items lists only the saved names until a fetch replaces them.
				populateDatabases(null, settings.getConfig().getDatabases());
			}
		}
		updateButtonStates();

		// Forces Save to be disabled right after loading, even when updateButtonStates has just
		// enabled it, so the user must edit or check something first.
		this.saveButton.setDisable(true);

	}
	
	/**
	 * Joins the checked names into the single string stored by setDatabases, which
	 * populateDatabases later splits again.
	 */
	private String getCheckedDatabases() {
		return FileUtil.join(this.databaseList.getCheckModel().getCheckedItems());
	}
}
