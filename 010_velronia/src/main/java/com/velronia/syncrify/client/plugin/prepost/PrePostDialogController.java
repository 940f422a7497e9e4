/*
 * Edits one pre/post script entry in a JavaFX dialog. initialize fills the labels, the three-entry
 * order list and the icons, and setPlugin then copies the model's name, script path, log path and
 * direction into the fields. Each key release and each picked file reruns validateInput, which
 * keeps Save disabled until a name and an existing script path are present. Save writes the fields
 * back to the model and sets the saved flag before closing, while Cancel closes without touching
 * the model, so the caller reads isSaved after the window closes to tell the two apart.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.plugin.BackupPlugin;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.CustomTextField;

import unnamed.StringDecoder;

public class PrePostDialogController implements Initializable {


    @FXML
    private TextField logFileField;
    @FXML
    private Label logFileLabel;
    @FXML
    private Button saveButton;
    @FXML
    private Button browseLogButton;
    @FXML
    private Label orderLabel;
    @FXML
    private Label hintLabel;
    @FXML
    private CustomTextField scriptPathField;
    @FXML
    private TextField nameField;
    @FXML
    private Label nameLabel;
    @FXML
    private Label scriptLabel;
    @FXML
    private Button browseScriptButton;
    @FXML
    private Button cancelButton;
    @FXML
    private ComboBox<String> orderComboBox;

    /**
     * Set by setPlugin after FXML loading; save and both browse handlers dereference it, so the
     * dialog must not be used before setPlugin runs.
     */
    private PrePostPlugin plugin;
    /**
     * Stays false unless save ran, so closing through Cancel leaves it false.
     */
    private boolean saved;

    @FXML
    protected void save(ActionEvent event) {
    	// The selected index (0, 1 or 2 for the three entries added in initialize) is stored as
    	// the direction, and setPlugin selects by the same index, so the list order must match the
    	// stored values.
    	plugin.getModel().setDirection(orderComboBox.getSelectionModel().getSelectedIndex());
    	plugin.getModel().setName(nameField.getText());
    	plugin.getModel().setLogPath(logFileField.getText());
    	plugin.getModel().setScriptPath(scriptPathField.getText());
    	saved = true;
    	closeWindow();
    }

    public boolean isSaved() {
    	return saved;
    }


    @FXML
    protected void cancel(ActionEvent event) {
    	closeWindow();
    }

    @FXML
    protected void onBrowseLogAction(ActionEvent event) {
    	validateInput();
    }

    @FXML
    protected void onKeyReleased(KeyEvent event) {
    	validateInput();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	nameLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
        orderComboBox.getItems().add(Localizer.getInstance().getMessage(StringDecoder.decode("")));       	
        orderComboBox.getItems().add(Localizer.getInstance().getMessage(StringDecoder.decode("")));       	
        orderComboBox.getItems().add(Localizer.getInstance().getMessage(StringDecoder.decode("")));       	
        
        // Defaults to the first entry so a new entry always has a direction; setPlugin overrides
        // this from the model.
        orderComboBox.getSelectionModel().select(0);	



        orderLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")) +StringDecoder.decode(""));
        scriptLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))+StringDecoder.decode(""));
        logFileLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))+StringDecoder.decode(""));
        
        hintLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode(""))+StringDecoder.decode(""));
    	saveButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
    	browseLogButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
    	saveButton.setGraphic(new ImageView(new Image("")));
    	browseLogButton.setGraphic(new ImageView(new Image("")));
    	cancelButton.setGraphic(new ImageView(new Image(StringDecoder.decode(""))));
    	browseScriptButton.setGraphic(new ImageView(new Image(StringDecoder.decode(""))));
    	
    	cancelButton.setText("");
    	browseScriptButton.setText("");
    	
    	// Save starts disabled here; setPlugin fills the fields without revalidating, so Save
    	// stays disabled until the next key release or file pick even for a complete stored entry.
    	validateInput();

    }
    
    @FXML
    protected void browseLogFile(ActionEvent event) {
    	FileChooser fileChooser = new FileChooser();

    	// Try and load the folder which is already set
    	File f; 
    	// The starting folder comes from the model's saved log path, not from the text field, and
    	// is used only when that parent folder exists; otherwise the chooser opens at its default.
    	if (plugin.getModel().getLogPath()!=null) {
    		f = new File(plugin.getModel().getLogPath());
    		if (f.getParentFile()!=null && f.getParentFile().exists()){
    			fileChooser.setInitialDirectory(f.getParentFile());
    		}
    	}

    	// A null result means the user cancelled, which leaves the field as it was.
    	f = fileChooser.showOpenDialog(cancelButton.getScene().getWindow());
    	if (f!=null) {
    		logFileField.setText(f.getAbsolutePath());
    		validateInput();
    	}
    	validateInput();
    }

    public void setPlugin(BackupPlugin plugin) {
		// The cast requires a PrePostPlugin; a null model value leaves the matching field
		// unchanged.
		this.plugin = (PrePostPlugin)plugin;
		if (this.plugin !=null && this.plugin.getModel() !=null){
			if (this.plugin.getModel().getName() !=null){
				nameField.setText(this.plugin.getModel().getName());
			}
			if (this.plugin.getModel().getScriptPath() !=null){
				scriptPathField.setText(this.plugin.getModel().getScriptPath());
			}
			if (this.plugin.getModel().getLogPath() !=null){
				logFileField.setText(this.plugin.getModel().getLogPath());
			}
		}
		orderComboBox.getSelectionModel().select(this.plugin.getModel().getDirection());	
	}

    @FXML
    protected void browseScript(ActionEvent event) {
    	FileChooser fileChooser = new FileChooser();

    	// Try and load the folder which is already set
    	File f; 
    	// The same rule as for the log file applies: the saved script path's existing parent
    	// folder seeds the chooser.
    	if (plugin.getModel().getScriptPath()!=null) {
    		f = new File(plugin.getModel().getScriptPath());
    		if (f.getParentFile()!=null && f.getParentFile().exists()){
    			fileChooser.setInitialDirectory(f.getParentFile());
    		}
    	}

    	f = fileChooser.showOpenDialog(cancelButton.getScene().getWindow());
    	if (f!=null) {
    		scriptPathField.setText(f.getAbsolutePath());
    		validateInput();
    	}
    }


	private void validateInput() {
		// Example: name "Nightly" with a blank script path fails here, while path "/opt/run.sh"
		// passes on to the existence check.
		boolean isValid = nameField.getText().trim().length()>0;
		isValid = isValid && (scriptPathField.getText().trim().length()>0);
		if (isValid) {
			// Only existence is checked, not executability; the status icon is only updated when
			// both fields are non-blank, so clearing a field keeps the last icon.
			isValid = (new File(scriptPathField.getText().trim())).exists();
			scriptPathField.setRight(new ImageView(new Image(isValid ? "" : "")));
		}
		saveButton.setDisable(!isValid);		
	}

	/**
	 * Closes the stage that owns the Cancel button, which is the dialog's own window.
	 */
	private void closeWindow() {
		((Stage)cancelButton.getScene().getWindow()).close();		
	}
}
