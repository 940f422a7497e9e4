/*
 * Backs a JavaFX dialog for editing a SqlServerPlugin's connection settings, wired to its controls
 * through FXML. loadConfig must be called with the plugin before the dialog is used, because
 * saving and fetching databases read the plugin's config from it. Database names are fetched and
 * test connections are run on background threads. Results come back to the controls through
 * setValidationIcons and populateDatabaseList, which run their work on the FX thread. Save and
 * test stay disabled until updateButtonState, re-run on key releases, input actions and check
 * changes, finds the required fields filled and at least one database checked.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.fx.ErrorDisplay;
import com.velronia.ui.Dialogs;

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

public class SqlServerConfigDialog implements Initializable {

	@FXML
	private Label userLabel;

    /**
     * Set only by onSave, so after the window closes, isSaved tells the caller whether the
     * plugin's config was overwritten or the dialog was cancelled.
     */
    private boolean saved;
	@FXML private TextField databaseField;
	@FXML private Label portLabel;
	@FXML private CustomPasswordField passwordField;
	@FXML private Button testButton;
	@FXML private Label hintLabel;
	/**
	 * Becomes true only after a fetch returns a list; a failed fetch leaves it false so the next
	 * focus change on the combo tries again.
	 */
	private boolean databasesLoaded = false;
	@FXML private Label serverLabel;
	@FXML private Label passwordLabel;
	@FXML private TextField driverField;
	@FXML private Button clearButton;
	@FXML private Label instanceLabel;
	@FXML private CheckBox encryptCheckBox;
	@FXML private TextField portField;
	/**
	 * Server passed to every queryNames and testConnection call; it is supplied through setServer,
	 * not read from serverField.
	 */
	private String serverName;
	@FXML private Label pathLabel;
	@FXML private Button helpButton;
	@FXML private Button refreshButton;
	@FXML private TextField serverField;
	@FXML private Label databaseLabel;
	@FXML private CheckComboBox<String> databaseCombo;
	@FXML private Label testLabel;
	@FXML private CustomTextField userNameField;
	@FXML private CheckBox trustCertCheckBox;
	/**
	 * Plugin whose config is read by loadConfig and written by onSave; it stays null until
	 * loadConfig runs.
	 */
	private SqlServerPlugin config;
	@FXML private Button saveButton;
	@FXML private TextField instanceField;
	
	
	
	
	/**
	 * Any control in the dialog would do; testButton just provides a route to the owning Stage.
	 */
	private void closeWindow() {
		((Stage)testButton.getScene().getWindow()).close();
	}
	
	
	
	/**
	 * Loads the plugin's settings into the form when the dialog is opened.
	 * @param plugin
	 */
	public void loadConfig(SqlServerPlugin plugin) {
		
		// Stored first so that fetchDatabases and onSave can reach the same config object later.
		config=plugin;
		
		if (plugin.getConfig()!=null) {
			if (plugin.getConfig().getName()!=null) {
				serverField.setText(plugin.getConfig().getName());
			}
			if (plugin.getConfig().getFileLocation()!=null) {
				driverField.setText(plugin.getConfig().getFileLocation());
			}
			if (plugin.getConfig().getHost()!=null) {
				instanceField.setText(plugin.getConfig().getHost());
			}
			if (plugin.getConfig().getInstanceName()!=null) {
				databaseField.setText(plugin.getConfig().getInstanceName());
			}
			// The port is always copied, even when it is zero, since it is a primitive with no
			// null case.
			portField.setText(""+plugin.getConfig().getPort());
			if (plugin.getConfig().getPassword()!=null) {
				passwordField.setText(plugin.getConfig().getPassword());
			}
			if (plugin.getConfig().getLogin()!=null) {
				userNameField.setText(plugin.getConfig().getLogin());
			}
			// These two pairings must match the setters in onSave, or a save followed by a reload
			// would swap the values.
			encryptCheckBox.setSelected(plugin.getConfig().isAutoRestore());
			trustCertCheckBox.setSelected(plugin.getConfig().isRetainWorkFile());
			if (plugin.getConfig().getDatabaseSpec()!=null) {
				// Passing null for the fetched list makes populateDatabaseList show only the saved
				// names, all checked, without contacting the server.
				populateDatabaseList(null, plugin.getConfig().getDatabaseSpec());
			}
		}
		// The state is computed first, and then save is forced off so a freshly loaded dialog
		// cannot be saved until the user changes something.
		updateButtonState();
		saveButton.setDisable(true);
	}


	/**
	 * Runs on the thread started by onLoadDatabases. queryNames returning null is treated as a
	 * connection or login failure.
	 */
	private void fetchDatabases() {

		List<String> databases;
		SqlServerPlugin mySql = new SqlServerPlugin();
		databases = mySql.queryNames(serverName, instanceField.getText(), Integer.parseInt(portField.getText()), databaseField.getText(), userNameField.getText(), passwordField.getText());
		
		if (databases==null) {
			setValidationIcons(false);
			return;
		}
		
		// The saved selection is re-applied over the fresh list, so names the user had checked
		// before stay checked.
		String list = "";
		if (config.getConfig()!=null) {
			list = config.getConfig().getDatabaseSpec();
		}
		
		populateDatabaseList(databases, list);
		updateButtonState();
		setValidationIcons(true);
		databasesLoaded=true;
		
	}
	
	
	
	
	
	/**
	 * Must be called before loading or testing, since those calls pass serverName straight to the
	 * plugin.
	 */
	public void setServer(String serverName) {
		this.serverName=serverName;
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Fetches the list of databases in a background thread
	 * (invoked on button click)
	 * @param event
	 */
	@FXML public void onLoadDatabases(ActionEvent event) {
		
		// validateInput(false) shakes and focuses the first bad field, so an invalid click gives
		// feedback instead of starting a thread.
		if (!validateInput(false)) {
			return;
		}
		
		Runnable task = new Runnable() {
            public void run() {
            	fetchDatabases();
            }
		};

		// run the thread
		new Thread(task).start();
		

	}

	
	/**
	 * Currently does nothing.
	 * @param event
	 */
	@FXML protected void onOptionalAction(ActionEvent event) {
		
		
	}

	/**
	 * Don't make any changes; simply close the window
	 * @param event
	 */
	@FXML protected void onCancel(ActionEvent event) {
		closeWindow();
	}
	
	
	
	/**
	 * This method is called by the FXMLLoader when initialization is complete
	 */
	@Override public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
		

		serverLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode(""))); 
		userLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		passwordLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		databaseLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		instanceLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		pathLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		portLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		testLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		hintLabel.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		encryptCheckBox.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));
		trustCertCheckBox.setText(Messages.getInstance().getMessage(StringDecoder.decode("")));

		// Defaults for a new configuration. loadConfig, called after FXML loading, overwrites them
		// when stored values exist.
		trustCertCheckBox.setSelected(true);
		instanceField.setText("");
		instanceField.setEditable(false);
		
		helpButton.setGraphic(new ImageView(new Image(StringDecoder.decode("")))); 
		testButton.setGraphic(new ImageView(new Image(""))); 
		saveButton.setGraphic(new ImageView(new Image(StringDecoder.decode("")))); 
		clearButton.setGraphic(new ImageView(new Image(""))); 
		refreshButton.setGraphic(new ImageView(new Image(StringDecoder.decode("")))); 
		// Default path shown for a new configuration; loadConfig replaces it when the config has a
		// file location.
		driverField.setText(SqlServerPlugin.getSupportFilePath());
		
		
		helpButton.setTooltip(new Tooltip(Messages.getInstance().getMessage(StringDecoder.decode("")))); 
		refreshButton.setTooltip(new Tooltip(Messages.getInstance().getMessage(StringDecoder.decode("")))); 
	
		// Add listener - When the user clicks on the combo box, if it is not loaded yet, fetch databases 
		databaseCombo.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Fires on both focus gain and focus loss; reloadIfEmpty decides whether a fetch
				// is needed.
				reloadIfEmpty();
			}
		});
		

		// If choices change (a name was added or removed), then enable/disable the buttons 
		databaseCombo.getCheckModel().getCheckedIndices().addListener(new ListChangeListener<Integer>() {
			@Override
			public void onChanged(Change<? extends Integer> c) {
				// Checking or unchecking a database is the only change that can satisfy the "at
				// least one checked" rule, so it must refresh the buttons.
				updateButtonState();
			}
		});
		
	
	}
	
	
	
	
	
	

	
	/**
	 * Loads lazily: only when nothing has been fetched yet and the combo has no items. Saved names
	 * from loadConfig therefore suppress the automatic fetch.
	 */
	protected void reloadIfEmpty() {
	
		if (!databasesLoaded) {
			if (databaseCombo.getItems().size() == 0) {
				onLoadDatabases(null);
			}
		}
	}

	/**
	 * Can be called from worker threads, so the icon change is posted to the FX thread unless the
	 * caller is already on it.
	 */
	private void setValidationIcons(boolean success) {
	
		Runnable task = new Runnable() {

            public void run() {
            	
            	if (success) { 
            	    passwordField.setRight(new ImageView(new Image("")));  			
            	    userNameField.setRight(new ImageView(new Image("")));  			
            	} else {
            	    passwordField.setRight(new ImageView(new Image("")));  			
            	    userNameField.setRight(new ImageView(new Image("")));	
            	}

            }
		};

		// run on the FX thread
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}

	
				
	}

	
	/**
	 * Silent validation is used here because this runs on every key release, and shaking fields
	 * while the user types would be disruptive.
	 */
	private void updateButtonState() {
		
		boolean enable = validateInput(true);
		if (enable) {
			
			// Example: valid fields and a non-empty serverField but no checked database still
			// leave both buttons disabled.
			enable = databaseCombo.getCheckModel().getCheckedIndices().size() > 0 && serverField.getText().length() > 0;
			
		}
		testButton.setDisable(!enable);
		saveButton.setDisable(!enable);
	}

	/**
	 * Tests can block on the network, so they run off the FX thread to keep the dialog responsive.
	 */
	@FXML protected void onTestSelected(ActionEvent event) {
		
		Runnable task = new Runnable() {
            public void run() {
            	testSelectedDatabases();
            }
		};
		new Thread(task).start();
		
	}


	/**
	 * Stops at the first database that fails and reports only that one, with the error text
	 * collected by testDatabase.
	 */
	private void testSelectedDatabases() {
		
		ObservableList<String> observable = databaseCombo.getCheckModel().getCheckedItems();
		for (String dbName:observable) {
			
			StringBuffer sb = new StringBuffer();
			boolean result = testDatabase(dbName, sb);
			if (!result) {
				setValidationIcons(false);
				new ErrorDisplay().displayError(StringDecoder.decode("") + dbName + StringDecoder.decode("")
						+ Messages.getInstance().getMessage(StringDecoder.decode("")) + " " + sb.toString());

				return;
			}
		}
		// With nothing checked, the loop does no work and no success message is shown.
		if (observable.size()>0) {
			setValidationIcons(true);
			Dialogs.showInfo(Messages.getInstance().getMessage(StringDecoder.decode("")), Messages.getInstance().getMessage(StringDecoder.decode("")));
		}
	}
	
	
	
	private void highlightField(final Control control) {
		
		Runnable task = new Runnable() {
            public void run() {
            	
            	Dialogs.shake(control);
            }
            
            
		};

		// run the thread
		new Thread(task).start();
		
		
	}

	/**
	 * Produces the comma-joined form that onSave stores and loadConfig later feeds back into
	 * populateDatabaseList.
	 */
	private String getCheckedDatabaseList() {
		return CommonUtil.join(databaseCombo.getCheckModel().getCheckedItems(), ",");
	}

	/**
	 * False until onSave runs; cancelling or closing the window leaves it false.
	 */
	public boolean isSaved() {
		return saved;
	}
	
	
	
	@FXML protected void onKeyReleased( KeyEvent event ) {
		updateButtonState();
	}
	
	
	
	
	
	
	/**
	 * Rebuilds the combo from scratch on the FX thread. Example: a fetched list [a, c] with saved
	 * "a,b" gives the items a, c, b, with a and b checked.
	 */
	private void populateDatabaseList(final List<String> databases, final String checkedList) {

		Runnable task = new Runnable() {
            public void run() {
            	
        		databaseCombo.getCheckModel().clearChecks();
        		databaseCombo.getItems().clear();
        		if (databases!=null) {
        			databaseCombo.getItems().addAll(databases);
        		}
        		
        		// Saved names that the server did not return are appended, so a saved selection is
        		// never silently dropped.
        		List<String> list = CommonUtil.splitList(checkedList);
        		for (String entry:list) {
        			if (databaseCombo.getItems().indexOf(entry)==-1) {
        				databaseCombo.getItems().add(entry);
        			}
        			databaseCombo.getCheckModel().check(entry);
        		}
        		// A null list means the items came only from the saved selection, and checkAll
        		// keeps every one of them checked.
        		if (databases==null) {
       				databaseCombo.getCheckModel().checkAll();
        		}
            }
		};

		// run on the FX thread
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
		
	}

	
	
	/**
	 * Returns true only when testConnection returns no message. On failure, the message is
	 * appended to falseMessage for the caller's error dialog.
	 */
	private boolean testDatabase(String dbName, StringBuffer falseMessage) {
		
		SqlServerPlugin sqlServer = new SqlServerPlugin();
		sqlServer.setServerUrl(serverName);
		
		int port = Integer.parseInt(portField.getText());
		String errorMessage = sqlServer.testConnection(serverName, instanceField.getText(), port, dbName, databaseField.getText(), userNameField.getText(), passwordField.getText());
		
		if (errorMessage!=null) {
			falseMessage.append(errorMessage);
		}
		
		
		if (errorMessage==null) {
			return true;
		} else {
			return false;
		}
		
		
	}
	
	
	
	/**
	 * Uses the reverse of loadConfig's field mapping and dereferences the plugin config without a
	 * null check.
	 */
	@FXML protected void onSave( ActionEvent event ) {
		config.getConfig().setName(serverField.getText());
		config.getConfig().setHost(instanceField.getText());
		// parseInt relies on the save button being enabled only after validateInput(true) accepted
		// the port text.
		config.getConfig().setPort(Integer.parseInt(portField.getText()));
		config.getConfig().setAutoRestore(encryptCheckBox.isSelected());
		config.getConfig().setDatabaseSpec(getCheckedDatabaseList());
		config.getConfig().setFileLocation(driverField.getText());
		config.getConfig().setInstanceName(databaseField.getText());
		config.getConfig().setPassword(passwordField.getText());
		config.getConfig().setRetainWorkFile(trustCertCheckBox.isSelected());
		config.getConfig().setLogin(userNameField.getText());
		
		// Set before closing so that a caller blocked on the window sees true once it returns.
		saved=true;
		closeWindow();
	
	}
	
	

	/**
	 * Validate the fields.
	 * @param silent when false, the first invalid field is flashed and focused
	 * @return true if all required fields are valid
	 */
	private boolean validateInput(boolean silent) {
		
		// Checks run in a fixed order and stop at the first failure, so only one field is flagged
		// per attempt.
		if (instanceField.getText().isEmpty()) {
			if (!silent) {
				highlightField(instanceField);
				instanceField.requestFocus();
			}
			return false;
		}
		if (portField.getText().isEmpty() || !CommonUtil.isValidPort(portField.getText())) {
			if (!silent) {
				highlightField(portField);
				portField.requestFocus();
			}
			return false;
		}
		if (userNameField.getText().isEmpty()) {
			if (!silent) {
				highlightField(userNameField);
				userNameField.requestFocus();
			}
			return false;
		}
		if (passwordField.getText().isEmpty()) {
			if (!silent) {
				highlightField(passwordField);
				passwordField.requestFocus();
			}
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Keeps the buttons in step with input actions as well as key releases.
	 */
	@FXML protected void onInputChanged(ActionEvent event) {
		updateButtonState();
	}	
	
	
	
	
	
	
}
