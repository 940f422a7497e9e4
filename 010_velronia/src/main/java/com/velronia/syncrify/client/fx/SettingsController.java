/*
 * Drives the settings dialog: initialize copies values from the ClientSettings2 singleton, and the
 * existence of the AppPaths data file, into the text fields and switches and sets their localized
 * texts. Saving validates the two numeric fields, then writes every value back to ClientSettings2,
 * saves it, and creates or deletes the data file. Cancel closes the window without writing
 * anything.
 */
package com.velronia.syncrify.client.fx;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.AppPaths;
import com.velronia.syncrify.client.ClientSettings2;
import com.velronia.syncrify.client.Localizer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

import org.controlsfx.control.ToggleSwitch;

public class SettingsController implements Initializable {
    @FXML
    private ToggleSwitch connectionModeSwitch;
    @FXML
    private TextField hostField;
    @FXML
    private Button helpButton;
    @FXML
    private Label serverLabel;
    @FXML
    private Label portLabel;
    @FXML
    private Tab generalTab;
    @FXML
    private TextField dataDirField;
    @FXML
    private Button cancelButton;
    @FXML
    private ToggleSwitch autoLoginSwitch;
    @FXML
    private Label passwordLabel;
    @FXML
    private TextField userField;
    @FXML
    private ToggleSwitch startupSwitch;
    @FXML
    private TextField portField;
    @FXML
    private TextField threadsField;
    @FXML
    private ToggleSwitch enableSwitch;
    
    boolean modified = false;
    @FXML
    private Label userLabel;
    @FXML
    private ToggleSwitch autoSyncSwitch;
    @FXML
    private Label dataDirLabel;
    @FXML
    private Label hintLabel;
    @FXML
    private TextField passwordField;
    @FXML
    private Tab advancedTab;
    @FXML
    private Label statusLabel;
    @FXML
    private ToggleSwitch compressSwitch;
    @FXML
    private ToggleSwitch secureSwitch;
    @FXML
    private Label titleLabel;
    
    /**
     * Runs after FXML injection, so every annotated field is set here.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {       
        
        cancelButton.setGraphic(Icons.loadImageView(""));
        helpButton.setGraphic(Icons.loadImageView(""));
        
        cancelButton.setText(Localizer.getInstance().getMessage(decode("")));
        helpButton.setText(Localizer.getInstance().getMessage(decode("")));     
        
        // The pairings are: userField holds the server URL, portField the password, dataDirField
        // the domain and passwordField the encoded key; validateFields writes each field back to
        // the same setting.
        userField.setText(ClientSettings2.getInstance().getServerUrl());
        portField.setText(ClientSettings2.getInstance().getPassword());
        dataDirField.setText(ClientSettings2.getInstance().getDomain());
        passwordField.setText(ClientSettings2.getInstance().getEncodedKey());
        
        userField.setTooltip(new Tooltip(Localizer.getInstance().getMessage(decode(""))));
        portField.setTooltip(new Tooltip(Localizer.getInstance().getMessage(decode(""))));
        dataDirField.setTooltip(new Tooltip(Localizer.getInstance().getMessage(decode(""))));
        passwordField.setTooltip(new Tooltip(Localizer.getInstance().getMessage(decode(""))));
        
        autoLoginSwitch.setText(Localizer.getInstance().getMessage(decode("")));
        autoSyncSwitch.setText(Localizer.getInstance().getMessage(decode("")));
        compressSwitch.setText(Localizer.getInstance().getMessage(decode("")));
        connectionModeSwitch.setText(Localizer.getInstance().getMessage(decode("")));
        enableSwitch.setText(Localizer.getInstance().getMessage(decode("")));
        
        userField.setText(ClientSettings2.getInstance().getServerUrl());
        portField.setText(ClientSettings2.getInstance().getPassword());
        dataDirField.setText(ClientSettings2.getInstance().getDomain());
        passwordField.setText(ClientSettings2.getInstance().getEncodedKey());

        // autoLoginSwitch pairs with verbose, compressSwitch with syncOnStart and enableSwitch
        // with SSL; autoSyncSwitch is read from isEncrypted2 and written with setEncrypted.
        autoLoginSwitch.setSelected(ClientSettings2.getInstance().isVerbose());
        autoSyncSwitch.setSelected(ClientSettings2.getInstance().isEncrypted2());
        compressSwitch.setSelected(ClientSettings2.getInstance().isSyncOnStart());
        // On only when the stored priority equals defaultPriority; saving with it off writes
        // defaultBackoff, so any third stored value is replaced on the next save.
        connectionModeSwitch.setSelected(ClientSettings2.getInstance().getPriority() == ClientSettings2.defaultPriority);
        enableSwitch.setSelected(ClientSettings2.getInstance().isSslEnabled());

        // The switch mirrors whether the data file exists; validateFields creates or deletes that
        // file to match.
        startupSwitch.setSelected(AppPaths.getInstance().getDataFile().exists());
        // On for a stored thread count of 0 or 3; saving writes 3 when on and 2 when off, so a
        // stored 0 becomes 3 and a stored 5 becomes 2.
        secureSwitch.setSelected(ClientSettings2.getInstance().getThreadCount() == 0 || ClientSettings2.getInstance().getThreadCount() == 3);

        hintLabel.setText(Localizer.getInstance().getMessage(decode("")));
        portLabel.setText(Localizer.getInstance().getMessage(decode("")));
        statusLabel.setText(Localizer.getInstance().getMessage(decode("")));        
                
        dataDirLabel.setText(Localizer.getInstance().getMessage(decode("")));
        titleLabel.setText(Localizer.getInstance().getMessage(decode("")));
        serverLabel.setText(Localizer.getInstance().getMessage(decode("")));
        userLabel.setText(Localizer.getInstance().getMessage(decode("")));
        passwordLabel.setText(Localizer.getInstance().getMessage(decode("")));

        hostField.setText(ClientSettings2.getInstance().getAdminEmail());       
        // Shows the maximum connection count as decimal text.
        threadsField.setText(""+ ClientSettings2.getInstance().getMaxConnections());

        // Text that is blank after trimming falls back to a system property.
        if (hostField.getText().trim().length() == 0) {
            hostField.setText(System.getProperty(decode("")));
        }

                
        generalTab.setText(Localizer.getInstance().getMessage(decode("")));
        advancedTab.setText(Localizer.getInstance().getMessage(decode("")));
    }
    

    @FXML
    protected void onCancel(ActionEvent event) {        
        // Closes without touching ClientSettings2 or the data file.
        closeWindow();
    }

    @FXML
    protected void onSave(ActionEvent event) {     
        
        // The window stays open when validation fails, so the user can correct the highlighted
        // field.
        if (validateFields()) {
            closeWindow();
        }
    }
   

    /**
     * Checks portField and then threadsField; an empty text passes, and text such as 12a fails
     * Integer.parseInt. The first failure returns false before any setting is written. Once both
     * checks pass, the method also stores every value and saves the settings.
     */
    private boolean validateFields() {

        try {
            if (portField.getText().length() > 0) {
                Integer.parseInt(portField.getText());
            }
        } catch (Exception e) {
            // Shows the second tab of the pane that holds generalTab, then focuses and shakes the
            // field.
            generalTab.getTabPane().getSelectionModel().select(1);
            portField.requestFocus();          
            Dialogs.shake(portField);
            return false;
        }

        try {
            if (threadsField.getText().length() > 0) {
                Integer.parseInt(threadsField.getText());
            }
        } catch (Exception e) {
            // The threads field is shown on the first tab.
            generalTab.getTabPane().getSelectionModel().select(0);
            threadsField.requestFocus();          
            Dialogs.shake(threadsField);
            return false;
        }     
        
        // START UP
        startupSwitch.setText(Localizer.getInstance().getMessage(decode("")));

        // When this button is selected, there is a data file; if the UI button
        // is selected, then the data file is created, otherwise it's deleted
        if (startupSwitch.isSelected()) {
            try {
                // createNewFile returns false when the file already exists, so a repeated save
                // does not fail here.
                AppPaths.getInstance().getDataFile().createNewFile();
            } catch (Throwable e) {
                // A failure is only logged; saving the settings continues.
                LoggingFW.log(40000, this, decode("") + AppPaths.getInstance().getDataFile() + decode("") + e.getMessage());
            }       
        } else {
            // The result of delete is ignored, so a missing file is not an error.
            AppPaths.getInstance().getDataFile().delete();
        }

        secureSwitch.setText(Localizer.getInstance().getMessage(decode("")));      
        
        // This write is the reverse of the mapping made when the dialog opened.
        ClientSettings2.getInstance().setThreadCount(secureSwitch.isSelected() ? 3:2);        
        ClientSettings2.getInstance().setSyncOnStart(compressSwitch.isSelected());        
        ClientSettings2.getInstance().setEncrypted(autoSyncSwitch.isSelected());
        ClientSettings2.getInstance().setVerbose(autoLoginSwitch.isSelected());
        ClientSettings2.getInstance().setPriority(connectionModeSwitch.isSelected() ? ClientSettings2.defaultPriority : ClientSettings2.defaultBackoff);
        ClientSettings2.getInstance().setSslEnabled(enableSwitch.isSelected());

        ClientSettings2.getInstance().setAdminEmail(hostField.getText());       
        // The text is stored as an int.
        ClientSettings2.getInstance().setMaxConnections(Integer.parseInt(threadsField.getText()));
        ClientSettings2.getInstance().setServerUrl(userField.getText());
        ClientSettings2.getInstance().setPassword(portField.getText());
        ClientSettings2.getInstance().setDomain(dataDirField.getText());
        // The text is copied into a new String before it is stored.
        ClientSettings2.getInstance().setEncodedKey(new String(passwordField.getText()));

        // The setters above have already changed the in-memory settings; this call saves them.
        ClientSettings2.getInstance().saveSettings();

        return true;
    }

    /**
     * Closes the Stage that owns cancelButton; both onCancel and a successful onSave end here.
     */
    private void closeWindow() {
        ((Stage) cancelButton.getScene().getWindow()).close();    
    }
    
}
