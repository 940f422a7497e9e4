/*
 * Backs a JavaFX dialog that collects directory backup options into one ExtendedClient kept for
 * the dialog's life. initialize fills the labels and defaults, setDirectory seeds the path and
 * cut-off, and typing in the days field recomputes a cut-off timestamp. OK copies the check boxes,
 * radio choice, path and cut-off into that object and closes the window, while Cancel only clears
 * its confirmed flag; the caller reads the result through getSettings after the window closes.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.Messages;
import com.velronia.ui.Dialogs;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class DirectoryOptionsController implements Initializable {

	@FXML
	private Button okButton;

	@FXML
	private Button helpButton;

	@FXML
	private Button browseButton;


	@FXML
	private Label directoryLabel;

	@FXML
	private TextField cutoffDaysField;

	@FXML
	private RadioButton defaultRadio;

	@FXML
	private RadioButton customRadio;


	@FXML
	private CheckBox includeSubdirsCheck;

	@FXML
	private CheckBox rememberCheck;

	@FXML
	private ImageView iconView;
	
	@FXML
	private Label daysLabel;

	@FXML
	private TextField directoryField;

	
	@FXML
	private Label timeStatusLabel;
	
	
	/**
	 * Created with the controller and never reassigned, so getSettings always returns this same
	 * instance; its confirmed flag tells the caller whether OK or Cancel closed the dialog.
	 */
	private ExtendedClient settings = new ExtendedClient();
	
	public DirectoryOptionsController() {
	}
	

	
	
	
	private long updateCutoffTime() {
		double days = 0;
		
		// Text that is not a number counts as zero days, which shows the no-cut-off message and
		// returns 0.
		try {
			days = Double.parseDouble(cutoffDaysField.getText());
		} catch (NumberFormatException e) {
			days = 0;
		}
		
		
		if (days == 0) {
			timeStatusLabel.setText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
			return 0;
		}
		
		long current = System.currentTimeMillis();
		// The int product is 86,400,000 ms per day; the compound assignment computes in double and
		// narrows back to long, so fractional days work: 1.5 days subtracts 129,600,000 ms. A
		// negative count yields a time in the future.
		current -= days * (24 * 60 * 60 * 1000);
		timeStatusLabel.setText(CommonUtil.formatElapsedTime(current));
		return current;
	}

	
	
	
	/**
	 * 
	 * When user sets the correct selections and presses the OK button.<br>
	 * In order to send the selected options, invoke {@link #getSettings()}
	 * 
	 * @param e
	 */
	@FXML
    protected void onOk(ActionEvent e) { 
		settings.confirmed = true;
		settings.setIgnored( includeSubdirsCheck.isSelected());
		// The remember box is stored inverted: checked gives setDirty(false).
		settings.setDirty(!rememberCheck.isSelected());
		
		// Only the custom choice records a path and cut-off; the default choice resets both and
		// clears the modified flag.
		if( customRadio.isSelected()){
			settings.setChecksum( directoryField.getText() );
			settings.setSize( updateCutoffTime() );
			settings.setModified(true);
			
			File f =  new File( settings.getChecksum() );
			// mkdirs returns false when the directory already exists, so success is judged by
			// exists() instead; on failure the window stays open so the path can be corrected, and
			// the values set above remain on settings.
			f.mkdirs();
			if(! f.exists() ){
				Dialogs.showInfo( Messages.getInstance().getMessage(StringDecoder.xorDecode("")), Messages.getInstance().getMessage(StringDecoder.xorDecode(""), directoryField.getText()));
				return;
			}
			
		} else {
			settings.setChecksum( "" );
			settings.setSize( 0L );       			
			settings.setModified(false);
		}
		
		
		Stage stage = (Stage) okButton.getScene().getWindow();
		stage.close();
    }
	
	
	@FXML
    protected void onCancel(ActionEvent e) {
		// Only the flag changes; other settings keep whatever an earlier OK stored.
		settings.confirmed = false;
		Stage stage = (Stage) okButton.getScene().getWindow();
		stage.close();
	}
	

	@FXML
	protected void onBrowse(ActionEvent e) {
		       
		DirectoryChooser directoryChooser = new DirectoryChooser();

		String s = directoryField.getText();
		File f = new File(s); 		
		// Only an existing path is offered as the chooser's starting folder.
		if( f.exists()){
			directoryChooser.setInitialDirectory( new File(s) );
		}
		
		
		File file = directoryChooser.showDialog( okButton.getScene().getWindow());
		// showDialog returns null when the chooser is dismissed, leaving the field as it was.
		if (file != null) {
			directoryField.setText( file.getAbsolutePath());
		}       		
	}
	

	/**
	 * Shows the normalized path of the given directory and recalculates the cut-off time.
	 * When not updateable, the days field is disabled.
	 * @param file
	 * @param updateable
	 */
	public void setDirectory(File file, boolean updateable ){
		// When not updateable the days field is locked; updateCutoffTime below still runs and
		// writes its own text to the status label.
		if( !updateable ){
			timeStatusLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
			cutoffDaysField.setDisable(true);
		}
		
		// The path is normalized by BackupExecutor before display, and that normalized text is
		// what OK later stores.
		String s = new BackupExecutor().normalizePath(file.getAbsolutePath());

		directoryField.setText( s );
		this.updateCutoffTime();
	}

	
	@Override
	public void initialize( URL arg0, ResourceBundle arg1) {
	    directoryLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    defaultRadio.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    customRadio.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    daysLabel.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    includeSubdirsCheck.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    rememberCheck.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    okButton.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    browseButton.setText( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    helpButton.setText("");

	    okButton.setGraphic( new ImageView( new Image("") ) );
	    browseButton.setGraphic( new ImageView( new Image("") ) );
	    helpButton.setGraphic( new ImageView( new Image("") ) );

	    includeSubdirsCheck.setSelected(true);
	    rememberCheck.setSelected(true);

	    // Grouping makes the two radios mutually exclusive; custom is preselected, so OK stores a
	    // path unless the user switches to default.
	    ToggleGroup toggleGroup = new ToggleGroup(); 
	    defaultRadio.setToggleGroup(toggleGroup);
	    customRadio.setToggleGroup(toggleGroup);
	    customRadio.setSelected(true);
	    cutoffDaysField.setText("");
	}
	

	
	/**
	 * Returns a object containing the user preferences for directory backup; never returns null.
	 * Make sure to call this method after the user selects [OK] and the dialog closes.
	 * @return
	 */
	public  ExtendedClient getSettings() {
		return settings;
	}
	

	/**
	 * Recalculates the cut-off time when the days field changes.
	 * @param e
	 */
	@FXML
	protected void onDaysKeyTyped(KeyEvent e) {
		updateCutoffTime();
	}

	
}
