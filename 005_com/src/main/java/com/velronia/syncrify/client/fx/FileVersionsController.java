/*
 * Shows the stored versions of one backed-up file in a table and restores either the current file
 * or a chosen version. open records the file and callbacks, then a worker thread lists versions
 * through a VersionClient and fills versionItems; selecting a row calls updateSelection, which
 * sets selectedIndex and the radio labels. The restore button asks for confirmation, then runs
 * restoreCurrentFile or restoreFromFile on a new thread, and each clears the wait cursor when
 * done. setStatus and notifyRestored route UI updates to the JavaFX thread because this work runs
 * off it.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.VersionClient;
import com.velronia.syncrify.client.FileEntry2;
import com.velronia.syncrify.client.VersionDialog;
import com.velronia.syncrify.util.ConfigSpec;
import com.velronia.ui.Dialogs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class FileVersionsController implements Initializable {


	/**
	 * Set by open; performAction and fetchVersion read its config, selected entry and
	 * applyOptions, so open must run before any restore.
	 */
	SyncCallbacks host;
	
	@FXML
    private Label titleLabel;

	/**
	 * Backing list of the version table; addVersions only appends to it, so rows from an earlier
	 * load stay.
	 */
	ObservableList<FileVersionInfo> versionItems = FXCollections.observableArrayList();

	/**
	 * -1 means the current-file row is chosen; otherwise it holds the number parsed from the
	 * selected row's version, used by getVersionFile and the VersionClient calls.
	 */
	int selectedIndex = -1;

	@FXML
    private RadioButton versionRadio;

    @FXML
    private Button cancelButton;

    @FXML
    private Button restoreButton;

    @FXML
    private Label statusLabel;

    @FXML
    private RadioButton currentVersionRadio;

    @FXML
    private Label fileNameLabel;

    @FXML
    private TableView<FileVersionInfo> versionTable;

	/**
	 * Set by open; version files are derived from it, and it is the target when the current file
	 * is restored or replaced.
	 */
	File localFile;
	
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	
    	// Localization
    	restoreButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    	cancelButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    	titleLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));

    	fileNameLabel.setText("");
    	
    	infoLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    	statusLabel.setText("");
    	currentVersionRadio.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    	versionRadio.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    	
    	cancelButton.setGraphic(Icons.loadImageView(""));
    	restoreButton.setGraphic(Icons.loadImageView(""));
    	
    	// Assumes the FXML table has at least three columns in the order version, last modified,
    	// size; fewer would throw, and another order would mislabel them.
    	TableColumn<FileVersionInfo,String> versionCol = (TableColumn<FileVersionInfo,String>) versionTable.getColumns().get(0);
    	TableColumn<FileVersionInfo,String> versionCol1 = (TableColumn<FileVersionInfo,String>) versionTable.getColumns().get(1);
    	TableColumn<FileVersionInfo,String> versionCol2 = (TableColumn<FileVersionInfo,String>) versionTable.getColumns().get(2);
    	versionCol.setText(VersionDialog.VERSION);
        versionCol1.setText(VersionDialog.LAST_MODIFIED_DATE);
        versionCol2.setText(VersionDialog.FILE_SIZE);

        // PropertyValueFactory reads the named property of each FileVersionInfo by reflection, so
        // these names must match its getters.
        versionCol.setCellValueFactory(new PropertyValueFactory<>(StringDecoder.xorDecode("")));
    	versionCol1.setCellValueFactory(new PropertyValueFactory<>(StringDecoder.xorDecode("")));
    	versionCol2.setCellValueFactory(new PropertyValueFactory<>(StringDecoder.xorDecode("")));
    	versionTable.setItems(versionItems);
    	
       	// Radio buttons share one toggle group
    	ToggleGroup group = new ToggleGroup();
		currentVersionRadio.setToggleGroup(group);
		versionRadio.setToggleGroup(group);

		// The selection becomes null when the table is cleared, so only real rows update the radio
		// buttons.
		versionTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<FileVersionInfo>() {

			@Override
			public void changed(ObservableValue<? extends FileVersionInfo> arg0, FileVersionInfo arg1, FileVersionInfo selectedItem) {
				if(selectedItem != null) {
					updateSelection(selectedItem.getVersion());
				}
			}
		});
	}
    
	/**
	 * Called from worker threads, while JavaFX controls may only be changed on the application
	 * thread, so the update runs directly there or is queued with runLater.
	 */
	private void setStatus(final String string) {
		Runnable r = new Runnable() {
			public void run() {
				statusLabel.setText(string);
			}
		};

		if (Platform.isFxApplicationThread()) {
			r.run();
		}
		else {
			Platform.runLater(r);
		}
	}

	private void addVersions(List<ConfigSpec> list) {
		for(ConfigSpec cs : list){
			versionItems.add(cs.toSpec());
		}
	}

	@FXML
    protected void onRestoreClicked(ActionEvent event) {
		restoreSelected();
	}

    /**
     * Example: version "3" sets selectedIndex to 3, enables and selects versionRadio, and labels
     * it with the name of getVersionFile(3). The current-file row, matched case-insensitively,
     * disables versionRadio, selects currentVersionRadio and resets selectedIndex to -1.
     */
    protected void updateSelection(String version) {
		if(version.equalsIgnoreCase(VersionDialog.CURRENT_FILE_VERSION_TEXT)){
			versionRadio.setDisable(true);
			versionRadio.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			currentVersionRadio.setSelected(true);
			selectedIndex = -1;
		}else{
			versionRadio.setDisable(false);
			selectedIndex = CommonUtil.parseInt(version, 0);
			versionRadio.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("") + getVersionFile(selectedIndex).getName() + StringDecoder.xorDecode(""));
			versionRadio.setSelected(true);
			
		}
	}

	/**
	 * Builds a new VersionClient on each call from the host's config, the selected entry's name
	 * and localFile. The action key picks deleteVersion or removeVersion on selectedIndex; an
	 * unmatched key returns false. An IOException is reported to the host, logged, and shown in
	 * the status, and the method returns false.
	 */
	private boolean performAction(String action) {
		VersionClient versionClient = new BackupExecutor()
			.createVersionClient(host.getConfig(), host.getSelectedEntry().getName(), localFile);
		versionClient.setVersionUrl(host.getConfig().getServerUrl(-1, false));
		
		try {
			if(action.equals(StringDecoder.xorDecode(""))){
				return versionClient.deleteVersion(selectedIndex);
			}else if(action.equals(StringDecoder.xorDecode(""))){
				return versionClient.removeVersion(selectedIndex);
			}
		} catch (IOException e) {
			host.displayError(Messages.getInstance().format(StringDecoder.xorDecode(""), e.getMessage()));
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			setStatus(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			return false;
		}
		
		return false;
	}

	@FXML
    protected void onCancel(ActionEvent event) {
		((Stage)statusLabel.getScene().getWindow()).close();
	}

	/**
	 * Both helpers only choose an action key for performAction; restoreFromFile downloads first
	 * and calls this one after fetchVersion succeeds.
	 */
	private boolean performRestore() {
		return performAction(StringDecoder.xorDecode(""));
	}
	
	private boolean performDownload() {
		return performAction(StringDecoder.xorDecode(""));
	}
	
	/**
	 * Shows the result dialog, then closes the window through onCancel, which ignores its event
	 * argument, so null is accepted.
	 */
	private void notifyRestored(final File file) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				Dialogs.showInfo(Messages.getInstance().getString(StringDecoder.xorDecode("")), Messages.getInstance().format(StringDecoder.xorDecode(""), file.getName()));
				onCancel(null);				
			}
		};

		if (Platform.isFxApplicationThread()) {
			r.run();
		}
		else {
			Platform.runLater(r);
		}
	}

    @FXML
    protected void onDetails(ActionEvent event) {
	}
    
	/**
	 * versionFile is computed before the worker starts so the Runnable can capture it as a final
	 * value; it is null only on the current-file path, which never reads it.
	 */
	private void restoreSelected() {
    	// Ask for confirmation
		final File versionFile = selectedIndex == -1?null : getVersionFile(selectedIndex);

		// The current-file row always asks for confirmation; a stored version asks only when the
		// target chosen by the radio buttons already exists, and otherwise the restore starts
		// without a dialog. Cancelling returns before the wait cursor is set.
		if (selectedIndex == -1) {
			if (!Dialogs.confirm(statusLabel.getScene().getWindow(), Messages.getInstance().getString(StringDecoder.xorDecode("")))) {
				return;
			}
		}
		else if (currentVersionRadio.isSelected() && localFile.exists()) {
			if (!Dialogs.confirm(statusLabel.getScene().getWindow(), Messages.getInstance().getString(StringDecoder.xorDecode("")))) {
				return;
			}
		}
		else if (versionRadio.isSelected() && versionFile.exists()){
				if (!Dialogs.confirm(statusLabel.getScene().getWindow(), Messages.getInstance().format(StringDecoder.xorDecode(""), versionFile.getName()))) {
					return;
				}
		}
		
		// --- Fetch the version ---
		Dialogs.setWaitCursor(statusLabel.getScene(), true);
			
		// Both restore methods clear the wait cursor set above when they finish on this thread.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (selectedIndex == -1) {
					restoreCurrentFile();
				}
				else {
					restoreFromFile(versionFile);						
				}
			}

		};

		Thread f = new Thread(r);
		f.start();
	}

	/**
	 * Passes the file to the host's applyOptions with a fresh FileEntry2 whose active and hidden
	 * flags are both set; the boolean result decides whether the restore counts as done.
	 */
	private boolean fetchVersion(File restoredFile) {
		FileEntry2 od = new FileEntry2();
		od.active = true;
		od.hidden = true;
		return host.applyOptions(restoredFile, od);		
	}

	@FXML
    private Label infoLabel;

	/**
	 * Runs on the worker thread started by open. Example: three versions give three rows and a
	 * status formatted with 3. Row 0 is then selected, which fires the table listener and so
	 * updateSelection. A null or empty list, or an IOException, shows an error dialog and status
	 * instead.
	 */
	private void loadVersions(BackupProfile profile, String remotePath, File localFile) {
		VersionClient versionClient = new BackupExecutor().createVersionClient(profile, remotePath, localFile);
		versionClient.setVersionUrl(profile.getServerUrl(-1, false));

		try {
			List<ConfigSpec> list = versionClient.listVersions(true);
			if (list != null && list.size() != 0) {
				addVersions(list);
				setStatus(Messages.getInstance().format(StringDecoder.xorDecode(""), list.size()));
				versionTable.getSelectionModel().select(0);
			}
			else {
				Dialogs.showError(Messages.getInstance().getString(StringDecoder.xorDecode("")),
						Messages.getInstance().getString(StringDecoder.xorDecode("")));
				setStatus(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			}
		} catch (IOException e1) {
			Dialogs.showError(Messages.getInstance().getString(StringDecoder.xorDecode("")), Messages.getInstance().format(StringDecoder.xorDecode(""), e1.getMessage()));
			setStatus(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		}
	}

	/**
	 * Must run after the FXML is loaded, since it writes to injected labels. Loading happens on a
	 * new thread, so this returns at once.
	 */
	public void open(final BackupProfile profile, final String remotePath, final File localFile, SyncCallbacks host) {
		this.host = host;
		this.localFile = localFile;
		fileNameLabel.setText(localFile.getName());
		
		currentVersionRadio.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")) +  StringDecoder.xorDecode("") + localFile.getName()  + StringDecoder.xorDecode(""));

		Runnable r = new Runnable() {

			@Override
			public void run() {
				
				// Pauses 200 ms before setting the wait cursor; restoreButton.getScene() is used
				// directly, so the scene must exist by then.
				CommonUtil.sleep(200);
				
				// Disable the buttons
				Dialogs.setWaitCursor(restoreButton.getScene(), true);
				
				// Load versions
				loadVersions(profile, remotePath, localFile);
				
				// Enable the buttons
				Dialogs.setWaitCursor(restoreButton.getScene(), false);
			}
		};

		Thread f = new Thread(r);
		f.start();
	}

	/**
	 * The order is fixed: download through performAction, apply the file through fetchVersion,
	 * then the second performAction call. localFile is deleted and the restored file renamed onto
	 * it only when currentVersionRadio is selected. The status and wait cursor are reset on every
	 * path, but the dialog appears only after fetchVersion succeeds.
	 */
	protected void restoreFromFile(File restoredFile) {
		
		setStatus(Messages.getInstance().getString(StringDecoder.xorDecode("")));

		// --- Fetch the version file from server ---
		boolean restored = false;
		if (performDownload()) {
			setStatus(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			if (fetchVersion(restoredFile)) {
				
				performRestore();
				if (currentVersionRadio.isSelected()) {
					localFile.delete();
					restoredFile.renameTo(localFile);
				}
				restored = true;						
			}
		}
		
		// --- clean up ---
		setStatus(StringDecoder.xorDecode(""));
		Dialogs.setWaitCursor(statusLabel.getScene(), false);
		
		// --- Notify restore ---
		if (restored) {
			notifyRestored(restoredFile);
		}
	}

	/**
	 * Derives the file for a version number from localFile through ConfigSpec.withPrefix; its name
	 * appears in the radio label and the confirmation message.
	 */
	private File getVersionFile(int index) {
		return ConfigSpec.withPrefix(localFile, index);
	}
	
	/**
	 * Applies localFile itself through fetchVersion. On failure the status is formatted with the
	 * file name and an empty second argument; the wait cursor is cleared either way.
	 */
	protected void restoreCurrentFile() {
		setStatus(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		
		if (fetchVersion(localFile)) {
			setStatus(StringDecoder.xorDecode(""));
			notifyRestored(localFile);						
		}
		else {
			setStatus(Messages.getInstance().format(StringDecoder.xorDecode(""), localFile.getName(), ""));
		}
		
		// --- clean up ---
		Dialogs.setWaitCursor(statusLabel.getScene(), false);				
	}
}
