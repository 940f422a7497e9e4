package com.velronia.syncrify.client.fx;

import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.SyncrifyLauncher;
import com.velronia.syncrify.util.LicenseProperties;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import unnamed.StringDecoder;

public class ConnectionController implements Initializable
{

	@FXML
	private Button exitButton;

	@FXML
	private TextField profileNameField;

	@FXML
	private Label userLabel;

	boolean exitRequested = false;

	@FXML
	private Label passwordLabel;

	boolean connectionVerified = false;

	@FXML
	CustomTextField userField;

	@FXML
	private Label profileNameLabel;

	@FXML
	private Label rememberLabel;

	List<String> profileNames;

	@FXML
	private Button newButton;

	@FXML
	private CheckBox rememberCheckBox;

	@FXML
	private Button browseButton;
	private WizardHost parentContext;

	@FXML
	private Label serverLabel;

	@FXML
	private MenuButton profileMenu;

	@FXML
	private TextField serverField;

	@FXML
	CustomPasswordField passwordField;

	EventHandler<ActionEvent> profileSelectHandler;

	@FXML
	private ImageView helpImage;

	/**
	 * Populates profiles
	 */
	private void loadProfiles()
	{
		StringBuffer errorMessage = new StringBuffer();

		profileNames = new ServerClient().listProfiles(getHost(), userField.getText(), passwordField.getText(), false, errorMessage);

		if (profileNames == null)
		{
			return;
		}

		Collections.sort(profileNames);

		Runnable r = new Runnable()
		{
			public void run()
			{
				boolean serialNumInUse = false;

				// Stop if the list contains the reserved key
				for (String name : profileNames)
				{
					if (name.trim().equalsIgnoreCase(SyncrifyLauncher.defaultKey)) {
						serialNumInUse = true;
						break;
					}
				}

				if (serialNumInUse)
				{
					String errMessage = Localizer.getInstance().getString(Localizer.getInstance().getKey(1));
					Dialogs.showError(Localizer.getInstance().getString(StringDecoder.decode("")), errMessage);

					profileNameField.setEditable(false);
				}
				else
				{
					populateProfileMenu(profileNames);
				}
			}
		};

		if (javafx.application.Platform.isFxApplicationThread())
		{
			r.run();
		}
		else
		{
			javafx.application.Platform.runLater(r);
		}
	}

	/**
	 * Returns true if the remember me option is selected
	 *
	 * @return True if the remember me option is selected
	 */
	boolean isRememberSelected()
	{
		return rememberCheckBox.isSelected();
	}

	@FXML
	protected void onCancel(ActionEvent evt)
	{
		closeWindow();
	}

	/**
	 * Stores the reference of the parent object.
	 *
	 * @param context
	 */
	public void setParentContext(WizardHost context)
	{
		this.parentContext = context;
	}

	/**
	 * Initializes the controller class.
	 */
	public void initialize(URL url, ResourceBundle rb)
	{
		exitButton.setText(Localizer.getInstance().getString(StringDecoder.decode("")));
		newButton.setText(Localizer.getInstance().getString(StringDecoder.decode("")));

		profileMenu.setText("");
		browseButton.setText("");

		rememberCheckBox.setText(Localizer.getInstance().getString(StringDecoder.decode("")));
		rememberLabel.setText(Localizer.getInstance().getString(StringDecoder.decode("")));

		userLabel.setText(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		passwordLabel.setText(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		serverLabel.setText(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		profileNameLabel.setText(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));

		exitButton.setGraphic(Icons.loadImageView("/images/btnExit.gif"));
		newButton.setGraphic(Icons.loadImageView("/images/new16.gif"));
		profileMenu.setGraphic(Icons.loadImageView("/images/search.gif"));

		browseButton.setGraphic(Icons.loadImageView("/images/test.gif"));

		helpImage.setImage(new Image("/images/help.gif"));

		passwordField.setRight(Icons.loadImageView("/images/security.png"));

		newButton.setDisable(true);

		this.profileSelectHandler = new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				Object o = event.getSource();
				if (o instanceof MenuItem) {
					MenuItem m = (MenuItem) o;
					profileNameField.setText(m.getText());

					rememberCheckBox.setSelected(true);

					onProfileNameKeyReleased(null);
				}
			}
		};
	}

	/**
	 * Returns the user name entered by the user
	 *
	 * @return
	 */
	String getUserName()
	{
		return userField.getText();
	}

	/**
	 * Handler for the test connection button
	 */
	@FXML
	protected void onTestConnection(ActionEvent event)
	{
		if (serverField.getText().isEmpty()) {
			Dialogs.shake(serverField);
		} else if (passwordField.getText().isEmpty()) {
			Dialogs.shake(passwordField);
		} else if (userField.getText().isEmpty()) {
			Dialogs.shake(userField);
		} else {
			// Set the cursor to wait mode. This is necessary while we perform the validation
			Dialogs.setWaitCursor(userField.getScene(), true);

			final String host = getHost();

			// Let's validate the user in a separate thread. We don't want to slow the user interface thread
			Runnable validateRunner = new Runnable()
			{
				public void run()
				{
					// Use the entered password unless it can be decrypted
					String password = passwordField.getText();

					String decryptedPassword = new ServerClient().decryptPassword(getHost(), userField.getText(), passwordField.getText());
					if (decryptedPassword != null)
					{
						password = decryptedPassword;
					}

					ValidationResult validationResult = new ServerClient().validateUser(host, userField.getText(), password);
					showValidationResult(validationResult == null ? null : validationResult.errorMessage, password);

					// Since the validation is complete we can read backup profiles from the server
					triggerAutoConnect();
				}
			};
			new Thread(validateRunner).start();
		}
	}

	/**
	 * Returns the password from the window
	 *
	 * @return The password from the window
	 */
	String getPassword()
	{
		return passwordField.getText();
	}

	/**
	 * Returns the server address from the window
	 *
	 * @return The server address from the window
	 */
	String getServerAddress()
	{
		return this.serverField.getText();
	}

	/**
	 * Updates the UI for the validation result.
	 *
	 * @param errorMessage null if the validation succeeded
	 * @param password
	 */
	private void showValidationResult(final String errorMessage, final String password)
	{
		Runnable validationResultHandler = new ValidationResultRunnable(this, password, errorMessage);
		if (javafx.application.Platform.isFxApplicationThread())
		{
			validationResultHandler.run();
		}
		else
		{
			javafx.application.Platform.runLater(validationResultHandler);
		}
	}

	/**
	 * Populates profile names in the menu button.
	 *
	 * Clears the menu button before populating it.
	 *
	 * @param profileNames
	 */
	private void populateProfileMenu(List<String> profileNames)
	{
		profileMenu.getItems().clear();

		for (String pName : profileNames)
		{
			// Skip reserved profile names
			if (BackupProfile.isReservedName(pName)) {
				continue;
			}
			// skip profiles with the sboxp_ prefix
			else if (pName.startsWith("sboxp_")) {
				continue;
			}
			MenuItem m = new MenuItem(pName, Icons.loadImageView("/images/profile.gif"));
			profileMenu.getItems().add(m);
			m.setOnAction(profileSelectHandler);
		}
	}

	@FXML
	protected void onEmptyAction(ActionEvent event)
	{
		// no actions, just waiting for user
	}

	/**
	 * Returns the profile name entered by the user
	 *
	 * @return The profile name entered by the user
	 */
	String getProfileName()
	{
		String pn = this.profileNameField.getText();
		return pn.replace(' ', '_');
	}

	/**
	 * Triggers auto connect and display list of profiles.
	 */
	private void triggerAutoConnect()
	{
		// only proceed if the user entered the host, username and password.
		if (!serverField.getText().isEmpty()) {
			if (!userField.getText().isEmpty()) {
				if (!passwordField.getText().isEmpty()) {
					Runnable r = new Runnable()
					{
						public void run()
						{
							loadProfiles();
						}
					};
					new Thread(r).start();
				}
			}
		}
	}

	/**
	 * Closes this window.
	 */
	private void closeWindow()
	{
		Stage stage = (Stage) serverField.getScene().getWindow();
		stage.close();
	}

	/**
	 * Closes the window once a profile name is entered, validating the connection first if it
	 * wasn't verified yet.
	 *
	 * @param event
	 */
	@FXML
	protected void onSaveProfile(ActionEvent event)
	{
		if (this.profileNameField.getText() == null || this.profileNameField.getText().isEmpty()) {
			Dialogs.shake(profileNameField);
		} else {
			if (connectionVerified) {
				exitRequested = true;
				closeWindow();
			} else {
				// The connection wasn't validated yet, so validate it now
				String password = passwordField.getText();
				String encryptedPassword = new ServerClient().decryptPassword(getHost(), userField.getText(), passwordField.getText());
				if (encryptedPassword != null) {
					password = encryptedPassword;
				}

				ValidationResult result = new ServerClient().validateUser(getHost(), userField.getText(), password);

				showValidationResult(result == null ? null : result.errorMessage, password);

				// If we don't get any errors then we will proceed to close the window
				// With exit requested flag being true
				if (result == null) {
					exitRequested = true;
					closeWindow();
				}
			}
		}
	}

	@FXML
	protected void onProfileNameKeyReleased(KeyEvent event) {
		String pName = profileNameField.getText();

		// the new button is disabled for an empty or reserved profile name
		boolean disable = (pName.isEmpty() || BackupProfile.isReservedName(pName));

		newButton.setDisable(disable);
	}

	/**
	 * Returns the server address up to the first comma
	 *
	 * @return The server address up to the first comma
	 */
	private String getHost()
	{
		int index = this.serverField.getText().indexOf(',');
		String host;
		if (index > 0)
		{
			host = this.serverField.getText().substring(0, index);

		}
		else
		{
			host = this.serverField.getText();
		}
		return host;
	}

	/**
	 * Returns true if the entered profile name is among the loaded profiles
	 *
	 * @return
	 */
	boolean profileExists()
	{
		String profileName = profileNameField.getText();
		for (String pName : profileNames)
		{
			if (pName.equalsIgnoreCase(profileName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Conditionally prefill each field with provided strings.
	 *
	 * @param serverAddress
	 * @param userName
	 * @param password
	 */
	public void fillFields(String serverAddress, String userName, String password)
	{
		if (serverAddress != null) {
			this.serverField.setText(serverAddress);
		}

		if (userName != null) {
			this.userField.setText(userName);
		}

		if (password != null) {
			this.passwordField.setText(password);
		}

		triggerAutoConnect();
	}

	public ConnectionController()
	{
	}

	@FXML
	protected void onBrowse(ActionEvent event)
	{
		parentContext.setMessage(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
	}
}
