/*
 * JavaFX controller for a restore window that lists Exchange backup files with checkboxes. setup
 * must run after FXML injection and initialize, because it reads the plugin settings and fills the
 * list. The list merges files matching a pattern in the plugin's local folder with names the
 * server reports for the profile; it drops duplicates, sorts the entries and checks all of them.
 * Restore builds a RestoreFileFilter from the checked names and installs it on the plugin before
 * closing, Exit only marks the result unsuccessful, and the caller reads the outcome through
 * getResult.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.syncrify.client.ConfigBase;
import com.velronia.syncrify.client.fx.Icons;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.plugin.RestoreSelection;
import com.velronia.syncrify.client.BackupExecutor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.controlsfx.control.CheckListView;

public class ExchangeRestoreController implements Initializable {

    @FXML
    private Button btnRestore;

    @FXML
    private Button btnExit;

    @FXML
    private CheckListView<String> fileList;
    
    private ExchangeSyncPlugin selectedPlugin;
	/** The profile whose files are offered for restore */
	private BackupProfile profile ;
	
	/** This object is returned to the caller upon closure of the restore window*/
	private RestoreSelection result = new RestoreSelection() ;
	
    @FXML
    public void onRestoreClicked(ActionEvent event) {
    	result.setSuccess(true) ;
    	// The filter is set on the plugin before the window closes, so it is already in place when
    	// the caller inspects the result.
    	restoreSelectedFiles() ;
    	closeWindow() ;
   }
    
    @FXML
    public void onExitClicked(ActionEvent event) {
    	result.setSuccess(false) ;
    	closeWindow() ;
    }
    
    private void closeWindow () {
		// Both handlers find the window through btnRestore, including the Exit handler; any
		// injected control would lead to the same stage.
		Stage stage = (Stage) btnRestore.getScene().getWindow();
		stage.close();

    }

	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		
        // initialize runs before setup, so only the plugin-independent icons are loaded here;
        // selectedPlugin and profile are still null at this point.
        btnRestore.setGraphic(  Icons.loadImageView("/images/restore.gif") );
        btnExit.setGraphic   (  Icons.loadImageView("/images/btnExit.gif") );
		
	}
	
	public void setup(ExchangeSyncPlugin plugin, BackupProfile repSource) {
		selectedPlugin = plugin ;
		profile = repSource ;
		
		populateFileList() ;
	}
	
	private void restoreSelectedFiles() {
		
		// The checked items are copied into a HashSet, so RestoreFileFilter.accept later matches
		// by exact name against a snapshot that no longer changes with the list.
		Set <String> selectedNames = new HashSet<String>() ;		
		selectedNames.addAll(fileList.getCheckModel().getCheckedItems()) ;					
		RestoreFileFilter filefilter = new RestoreFileFilter (new File(selectedPlugin.getSettings().getLocalFolder()), selectedNames) ;
		selectedPlugin.setFilter(filefilter);

	}
	
	/**
	 * Returns the user's response once the dialog is closed.
	 */
	public RestoreSelection getResult () {
		return result ;
	}

	private void populateFileList () {
		File path = new File (selectedPlugin.getSettings().getLocalFolder());
		FileFilterRules filefilter = new FileFilterRules() ;
		filefilter.addInclude (unnamed.G.L("")) ;
		
		// listFiles returns null when the folder is missing or unreadable; the null check skips
		// the local part, and the server query still runs.
		File[] backedUpFiles = path.listFiles(filefilter) ;
		// Local names are remembered so that server entries with the same name are not listed
		// twice: local {x} plus server {x, y} gives x and y once each.
		Set <String> matches = new HashSet<String> () ;
		if (backedUpFiles != null) 
			for (File file : backedUpFiles) {
				matches.add(file.getName());
				fileList.getItems().add (file.getName()) ;
			}
		
		// Now fetch information from the source to see what we can get 
		BackupExecutor fetcher = new BackupExecutor() ;		
		try {
			String temp = fetcher.requestFileList(profile.getServerUrl(-1, false), profile.getUserName(), profile.getPassword(), profile.getProfileName(), profile.getClientId(), selectedPlugin.getFriendlyName(), false, false, false, false, 0);
			List<ConfigBase> fList = fetcher.parseFileList(temp);
			for (ConfigBase r : fList) {
				if (! matches.contains(r.getName()))
					fileList.getItems().add (r.getName()) ;
			}
		} catch (IOException e) {
			// An IOException from the request or the parse is only logged, and the window keeps
			// just the local entries.
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		}
		
		// The list is sorted in natural String order, which is case-sensitive, and then every
		// entry is checked, so by default everything is restored.
		Collections.sort(fileList.getItems()) ;
		fileList.getCheckModel().checkAll();
		
		// The result's file is set to the local folder here, before the user has chosen either
		// button.
		result.setFile(new File(selectedPlugin.getSettings().getLocalFolder()));
		
	}

}
