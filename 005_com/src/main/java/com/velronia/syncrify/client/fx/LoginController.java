/*
 * Drives a login dialog: the user enters server, user name and password, signs in to have them
 * checked, then picks or types a profile name and connects. Credential checks and the profile
 * fetch go through BackupExecutor, partly on worker threads, and their results reach the FX thread
 * through applyLoginResult and loadProfiles. The connected flag records a verified sign-in so a
 * later Connect only closes, and accepted is set when the dialog closes after a verified login;
 * the entered values stay readable through the package accessors.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ErrorResponse;
import com.velronia.syncrify.client.ConfigSettings;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.util.SettingsStore;
import com.velronia.ui.Dialogs;

import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class LoginController implements Initializable {


	@FXML
	private Button connectButton;

	@FXML
	private Label hostLabel;

	@FXML
	private Label infoLabel;

	@FXML
	private Button exitButton;

	@FXML
	private TextField hostField;

	@FXML
	TextField usernameField;

	@FXML
	PasswordField passwordField;

	@FXML
	private Label statusLabel;

	@FXML
	private Label profileLabel;
	
	@FXML
	private MenuButton profileMenu;

	@FXML
	private Button testButton;
	@FXML
	private CheckBox rememberCheckBox;
	
	@FXML
	private TextField profileField;
	@FXML
	private ImageView helpImage;
	

	@FXML
	private Label newProfileLabel;

	private SyncCallbacks listener;

	/**
	 * Shared by every profile menu item; it is built in initialize, so populateProfiles must not
	 * run before initialize.
	 */
	EventHandler<ActionEvent> menuItemHandler;
	/**
	 * Null until loadProfiles gets a list from the server; written on a worker thread and read on
	 * the FX thread.
	 */
	List<String> profiles;
	boolean accepted = false;
	boolean connected = false;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		exitButton.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) );
		connectButton.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) );
		profileMenu.setText("");
		testButton.setText("");
		rememberCheckBox.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) );
		hostLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) );		
		infoLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));		
		newProfileLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		statusLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		profileLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		
		exitButton.setGraphic(Icons.loadImageView(Icons.btnExitIcon));
		connectButton.setGraphic(Icons.loadImageView(Icons.new16Icon));
		profileMenu.setGraphic(Icons.loadImageView(Icons.searchIcon));
		testButton.setGraphic(Icons.loadImageView(Icons.testIcon));
		helpImage.setImage(new Image(Icons.helpIcon));
		
		// Connect stays disabled until onProfileKeyTyped sees a valid profile name.
		connectButton.setDisable(true);

		menuItemHandler = new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				Object source = null;
				if ((source = event.getSource()) instanceof MenuItem) {
					MenuItem item = (MenuItem) source;
					// Choosing a menu item copies its name into the profile field and re-runs the
					// same validation as typing, which may enable Connect.
					profileField.setText(item.getText());
					rememberCheckBox.setSelected(true);
					onProfileKeyTyped(null);
				}
			}
		};
	}

	@FXML
	protected void onHelpClicked(ActionEvent e) {
	}

	
	/**
	 * Updates the password field and the state of the credential fields on the FX thread.
	 * @param warningMessage an error message to be displayed to the user; null if the connection was verified.
	 * @param password
	 */
	private void applyLoginResult(String warningMessage, String password) {
		
		final String warning = warningMessage;
		final String pwd = password;
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// The field receives the password that was verified, which may be the value
				// returned by validateCredentials rather than what was typed.
				passwordField.setText(pwd);
				// A null warning means verification succeeded: both credential fields get
				// setFieldLocked with 1 and connected is set; otherwise they get 0 and the error
				// is shown.
				if (warning == null) {
					ErrorDisplay.setFieldLocked(passwordField, 1);
					ErrorDisplay.setFieldLocked(usernameField, 1);
					connected = true;
				} else {
					ErrorDisplay.setFieldLocked(passwordField, 0);
					ErrorDisplay.setFieldLocked(usernameField, 0);
					Dialogs.showErrorWithHeader(Messages.getInstance().getMessage(StringDecoder.xorDecode("")),
							Messages.getInstance().getMessage(StringDecoder.xorDecode("")), warning);
				}
	            // Ends the wait cursor that onSignIn turned on.
	            Dialogs.setWaitCursor(usernameField.getScene(), false);
			}
		};

		// Callers run on the FX thread (onLogin) and on a worker thread (onSignIn); controls may
		// only be touched on the FX thread, so the worker case is queued with runLater.
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}
	}
	
	
	/**
	 * Returns the content of the host field up to the first comma, or the whole content
	 * if it contains no comma.
	 * @return
	 */
	private String getHost(){
		int i;
		// The comma must be past index 0: "a,b" yields "a", while ",a" is returned whole.
		if( ( i = hostField.getText().indexOf(',')) > 0 ){
			String ret = hostField.getText().substring(0,i);
			return ret;
		} else {
			return hostField.getText();			
		}
	}

	
	/**
	 * Returns the name of the profile with space characters replaced by underscores.
	 * @return
	 */
	String getProfileName() {
		String profileName = profileField.getText();
		// Example: "my profile" becomes "my_profile".
		return profileName.replace(' ', '_');
	}

	
	private void closeWindow(){
		Stage stage = (Stage) hostField.getScene().getWindow();
		stage.close();		
	}

	
	@FXML
	protected void onProfileKeyTyped(KeyEvent e) {

		String msg = profileField.getText();
		// Empty names and names BackupProfile rejects disable Connect; the KeyEvent is not used,
		// so the menu handler can pass null.
		boolean isInvalid = msg.isEmpty() || BackupProfile.isInvalidProfileName(msg);
		
		connectButton.setDisable(isInvalid);
	}


	
	
	private void populateProfiles(List<String> profiles) {
		profileMenu.getItems().clear();
		// The menu is rebuilt from scratch on each call.
		for (Iterator iterator = profiles.iterator(); iterator.hasNext();) {
			String profile = (String) iterator.next();
			
			// Skip invalid names and names prefixed with "sboxp_"
			if( BackupProfile.isInvalidProfileName( profile) ){
				continue;
			} else if( profile.startsWith("sboxp_")){
				continue;
			}
			MenuItem mi = new MenuItem(profile, Icons.loadImageView(Icons.profileIcon));
			profileMenu.getItems().add(mi);
			mi.setOnAction(menuItemHandler);
		}
	}

		
	@FXML
	protected void onLogin(ActionEvent e) {
		// A missing profile name only shakes the field; nothing is sent to the server.
		if( profileField.getText() == null || profileField.getText().isEmpty()){
			Dialogs.shake(profileField);
			return;
		} else if( connected ){
			accepted = true;
			closeWindow();
			return;
		}
		String pwd = passwordField.getText(); // defaults to what was typed
		// A non-null result from validateCredentials replaces the typed password for verification
		// and is the value later put into the password field.
		String encryptedPwd = new BackupExecutor().validateCredentials(getHost(), usernameField.getText(), passwordField.getText());
		if( encryptedPwd != null ){
			pwd = encryptedPwd;
		}
		
		// Runs synchronously on the calling FX thread; a null response means success.
		ErrorResponse response = new BackupExecutor().verifyCredentials(getHost(), usernameField.getText(), pwd);
		String errMsg = response == null ? null : response.message;
		applyLoginResult(errMsg, pwd);
		if( response == null ){
			accepted = true;
			closeWindow();		
		}
	}


	
	String getUsername(){
		return usernameField.getText();
	}
	
	String getPassword(){
		return passwordField.getText();
	}

	
	String getServerAddress(){
		return hostField.getText();
	}
	
	
	@FXML
	protected void onCancel(ActionEvent e) { 
		closeWindow();
	}
	
	
	
    private void connectAsync(){
    	// All three credentials must be filled; otherwise no profile fetch starts.
    	if( hostField.getText().isEmpty() || usernameField.getText().isEmpty() || passwordField.getText().isEmpty() ){
    		return;
    	}

    	
		Runnable r = new Runnable() {
			@Override
			public void run() {
				loadProfiles();
	            
			}
		};
		
		Thread thread = new Thread( r );
		thread.start();
    	
    }
	
    
    private void loadProfiles(){
		// read profiles from server
        StringBuffer sb = new StringBuffer();
        // Runs on the worker thread started by connectAsync; a null list means the fetch failed
        // and the menu is left as it is.
        profiles = new BackupExecutor().fetchProfiles(getHost(), usernameField.getText(), passwordField.getText(), false, sb);
        
        if( profiles == null ){
        	return; // failed to get a list
        }
        
        
        // Sorted on the worker thread before the FX-thread Runnable reads the list.
        Collections.sort(profiles);
        Runnable r = new Runnable() {
			@Override
			public void run() {
				for( String s : profiles){
					// If any name, trimmed and ignoring case, equals ConfigSettings.resourceBase,
					// an info dialog appears, the profile field becomes read-only and the menu is
					// not filled.
					if( s.trim().equalsIgnoreCase(ConfigSettings.resourceBase)){
						String msg = Messages.getInstance().getMessage(Messages.getInstance().getMessage(1));
						Dialogs.showInfo(Messages.getInstance().getMessage(StringDecoder.xorDecode("")), msg);
						profileField.setEditable(false);
						return;
					}
				}
				populateProfiles( profiles );
			}
		};
		
		if( Platform.isFxApplicationThread() ){
			r.run();
		} else {
			Platform.runLater( r );
		}
    }

    
    public void setCredentials(String server, String user, String password){
    	
    	// Null arguments keep the field's current text; the call then tries a background profile
    	// fetch.
    	if( server != null ){
    		hostField.setText(server);
    	}
    	if( user != null ){
    		usernameField.setText(user);
    	}
    	if( password != null ){
    		passwordField.setText(password);
    	}

    	connectAsync();
    }
    
	public void setListener(SyncCallbacks listener) {
		// Must be set before onUseServer fires, which calls the listener without a null check.
		this.listener = listener;
	}
	
	
	/**
	 * 
	 * @return True if there is an existing profile with the same name as the one supplied
	 * in the text field. 
	 */
	boolean isExistingProfile(){
		String s = profileField.getText();
		// Comparison ignores case; profiles must already be loaded, since the list is null before
		// that.
		for( String t : profiles){
			if( t.equalsIgnoreCase(s)){
				return true;
			}
		}
		
		return false;
	}

    @FXML
    protected void onUseServer( ActionEvent e){
    	// Builds a status text from the trimmed SettingsStore property plus a suffix and hands it
    	// to the listener.
    	String s = SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode("");
    	listener.showStatus(s);
    }

	boolean isRememberChecked() {
		return rememberCheckBox.isSelected();
	}

	@FXML
	protected void onSignIn(ActionEvent e) {
		
		// Checks host, then password, then user name, shaking only the first empty field.
		if( hostField.getText().isEmpty() ){
			Dialogs.shake(hostField);
			return;
		} else if( passwordField.getText().isEmpty() ){
			Dialogs.shake(passwordField);
			return;
		} else if( usernameField.getText().isEmpty() ){
			Dialogs.shake(usernameField);
			return;
		} else {
			Dialogs.setWaitCursor( usernameField.getScene(), true );
		}
		
		
		// The host is read here on the FX thread; the Runnable reads the other fields from the
		// worker thread.
		final String host = getHost();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String pwd = passwordField.getText(); // defaults to what was typed
				String encryptedPwd = new BackupExecutor().validateCredentials(getHost(), usernameField.getText(), passwordField.getText());
				if( encryptedPwd != null ){
					pwd = encryptedPwd;
				}
				
				ErrorResponse response = new BackupExecutor().verifyCredentials(host, usernameField.getText(), pwd);
				String errMsg = response == null ? null : response.message;
				applyLoginResult(errMsg, pwd);
				// Runs whether or not verification succeeded; it loads profiles whenever all three
				// fields are filled.
				connectAsync();
			}
		};
		
		Thread thread = new Thread( r );
		thread.start();
    
	}

}
