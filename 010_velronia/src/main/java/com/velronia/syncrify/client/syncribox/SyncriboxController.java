/*
 * Backs a dialog for a server URL, user name, password and a list of files and folders to sync.
 * showConfig has to run after the FXML fields are injected: it fills in labels and fields,
 * attaches listeners that set the dirty flag, and installs the drag-drop, delete-key and cell-icon
 * handlers. The button handlers pass the current values and the dirty flag to the
 * SyncActionListener, so setListener must come before any click. resolveSyncPath swaps the
 * non-file entries for folders reported by the server.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.fileio.SystemFolderHelper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.ConnectionProfile;
import com.velronia.syncrify.client.CacheSettings;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.util.ConnectionSettings;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

import unnamed.StringDecoder;

/**
 * Controller of the configuration dialog for Syncribox client. 
 * 
 *
 */
public class SyncriboxController {

	private static final String EMPTY_TEXT = "";
	
	/**
	 * The click handlers use this without a null check, so it must be set first.
	 */
	private SyncActionListener listener;
	/**
	 * Set by text edits made after showConfig attaches its listeners, by drops and by removals.
	 * Only clearDirty resets it.
	 */
	private boolean dirty = false;
	
	@FXML private Label titleLabel;
	@FXML private Label hintLabel;

	@FXML private Button saveButton;
	@FXML private Button connectButton;
	@FXML private Button cancelButton;
	
	@FXML private TextField urlField;
	@FXML private TextField userField;
	@FXML private PasswordField passwordField;
	@FXML private ListView<SyncItem> itemList;
	@FXML private Label serverLabel;
	@FXML private Label statusLabel;
	
	@FXML
    protected void onSaveClicked(ActionEvent event) {
		// Passes the list that backs the view, so the listener sees any later changes made to it.
		listener.onSave(urlField.getText(), userField.getText(), passwordField.getText(), itemList.getItems(), dirty);
    }

    @FXML
    protected void onConnectClicked(ActionEvent event) {
    	listener.onConnect(urlField.getText(), userField.getText(), passwordField.getText());
    }
    
    @FXML
    protected void onCancelClicked(ActionEvent event) {
    	// Cancel reports false as the window's new visibility.
    	listener.onDialogClosed(false);
    }
    
    @FXML
    protected void onItemDoubleClick(MouseEvent mouseEvent){
    	try{
	        // Single clicks are ignored, and so are triple clicks.
	        if (mouseEvent.getClickCount() != 2) {
	        	return;
	        }
 
	        int itemIndex = itemList.getSelectionModel().getSelectedIndex();
	        if (itemIndex < 0) {
	        	return;
	        }
	
	        SyncItem item = itemList.getItems().get(itemIndex);
	        
	        File selectedDir = new File(item.path);
	        // A missing folder is created before it is opened. The notice branch is reached only
	        // by missing files, or by folders that mkdirs could not create.
	        if (item.type == SyncItem.TYPE_FOLDER && !selectedDir.exists()){
	        	selectedDir.mkdirs();
	        }
	        
	        if (selectedDir.exists()){
		        Desktop.getDesktop().open(selectedDir);
	        }else{
				// The notice has an empty title and a localized text that contains the absolute
				// path.
				listener.onFolderPicked(EMPTY_TEXT, Localizer.getInstance().format(StringDecoder.decode(""), selectedDir.getAbsolutePath()));
	        }

    	}catch (IOException ex){
        	LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());

    	}
    }

    /**
     * Null texts become empty strings so that the isEmpty checks below cannot throw. Returns true
     * only when all three fields are non-empty.
     */
    private boolean validateFields(){
    	if (urlField.getText() == null){
        	LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
    		urlField.setText(EMPTY_TEXT);
    	}
    	
    	if (userField.getText() == null){
        	LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
    		userField.setText(EMPTY_TEXT);
    	}
    	
    	if (passwordField.getText() == null){
        	LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
    		passwordField.setText(EMPTY_TEXT);
    	}

    	if (urlField.getText().isEmpty()
    	|| userField.getText().isEmpty()
    	|| passwordField.getText().isEmpty()){
    		return false;
    	}

    	return true;
    }
    
    /**
     * Lets the list receive dropped files and removes the selected item
     * when the DELETE key is released.
     */
    private void setupDragAndDrop(){

    	// Only drags that carry files are accepted, as COPY; any other drag is consumed.
    	itemList.setOnDragOver(new EventHandler<DragEvent>() {
			public void handle(DragEvent evt) {
    			Dragboard db = evt.getDragboard();
    			if (db.hasFiles()){
        			evt.acceptTransferModes(TransferMode.COPY);
    			}else{
    				evt.consume();
    			}
            }
        });

    	itemList.setOnDragDropped(new EventHandler<DragEvent>() {
			public void handle(DragEvent evt) {
            	Dragboard db = evt.getDragboard();
            	boolean isUpdated = false;
            	if (db.hasFiles()){
            		isUpdated = true;
            		// Every dropped entry, directory or not, goes in through addFilePath and so
            		// gets TYPE_FILE. Duplicates are skipped there, but dirty is set anyway.
            		for (File file : db.getFiles()){
            			addFilePath(file.getAbsolutePath());
            			dirty = true;
            		}
            	}
            	// The drop is reported complete whenever the dragboard held files, even if every
            	// one was already listed.
            	evt.setDropCompleted(isUpdated);
            	evt.consume();
            }
        });
		
    	itemList.setOnKeyReleased(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent ke) {
            	if (ke.getCode() == KeyCode.DELETE){
                    removeSelectedItem();
            	}
			}
    	});
	}

    private void removeSelectedItem(){
        int idx = itemList.getSelectionModel().getSelectedIndex();
        // An index of -1 means nothing is selected, so nothing is removed.
        if (idx >= 0){
            itemList.getItems().remove(idx);
            dirty = true;
        }
    }
	
    
	/**
	 * Sets up specialized cell factory to show files and folders with different icons.
	 */
	private void setupCellFactory(){
        Image fileImg = null;
        Image folderImg = null;
        
        // A null resource leaves the matching icon null; a file icon and a folder icon are read
        // one after the other.
        byte[] imgText = new ServerClient().readResource(StringDecoder.decode(""));
        if (imgText != null){
	        ByteArrayInputStream bis = new ByteArrayInputStream(imgText);
	        fileImg = new Image(bis );
        }
        
        imgText = new ServerClient().readResource(StringDecoder.decode(""));
        if (imgText != null){
	        ByteArrayInputStream bis = new ByteArrayInputStream(imgText);
	        folderImg = new Image(bis );
        }
        
        // Final copies so the anonymous cell class can capture them.
        final Image folderIcon = folderImg;
        final Image fileIcon = fileImg;

        itemList.setCellFactory(new Callback<ListView<SyncItem>, ListCell<SyncItem>>(){
            @Override
            public ListCell<SyncItem> call(ListView<SyncItem> p) {
                return new ListCell<SyncItem>(){
                    
                    @Override
                    public void updateItem(SyncItem item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused, so empty ones must drop their text and icon or stale
                        // content would show.
                        if(empty){
                            setText(null);
                            setGraphic(null);
                        }else{
                            setText(item.path);
                            // Any type other than TYPE_FOLDER gets the file icon.
                            if (item.type == SyncItem.TYPE_FOLDER){
                                setGraphic(new ImageView(folderIcon));
                            }else{
                                setGraphic(new ImageView(fileIcon));
                            }
                        }
                    }
                };
            }
        });
	}
	
	
	/**
	 * Fills the dialog with the given connection values and sets up its controls.
	 * @param serverUrl
	 * @param userName
	 * @param password
	 */
	public void showConfig(String serverUrl, String userName, String password){
        try{
	        // Only the URL is defaulted here; null user or password texts are replaced later by
	        // validateFields.
	        if (serverUrl == null){
	        	serverUrl = EMPTY_TEXT;
	        	LoggingFW.log(20000, EMPTY_TEXT, StringDecoder.decode(""));
	        }
	
	        LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
	        serverLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
	        statusLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

	        titleLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
	        hintLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

	        cancelButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
	        saveButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
	        connectButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
	        
	        LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
	        urlField.setText(serverUrl);
	        userField.setText(userName);
	        passwordField.setText(password);
	        
	        ChangeListener<String> fieldTextChangeListener = new ChangeListener<String>() {
	            @Override
	            public void changed(ObservableValue<? extends String> obs, String old, String newVal) {
            		if (old == null && newVal != null) {
            			dirty = true;
            		}
            		// Example: old "a" and new "ab" differ, so the dialog becomes dirty.
            		if (!newVal.equals(old)) {
            			dirty = true;
            		}
	            }
	        };

	        LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
	        // The listeners are attached after the fields are filled, so the initial values do not
	        // mark the dialog dirty. The null-to-empty replacement in validateFields, which runs
	        // afterwards, does.
	        urlField.textProperty().addListener(fieldTextChangeListener);
	        userField.textProperty().addListener(fieldTextChangeListener);
	        passwordField.textProperty().addListener(fieldTextChangeListener);
	        
	        LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
	        if (validateFields() == false){
	        	LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
	        	// Once disabled here, Save comes back only through enableSave; editing the fields
	        	// does not re-enable it.
	        	saveButton.setDisable(true);
	        }
	
	        LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode(""));
	        
	        // Each showConfig call adds the text listeners again, while these setOn handlers and
	        // the cell factory replace earlier ones.
	        setupDragAndDrop();
	        setupCellFactory();
	        
        }catch (Exception ex){
        	// An exception anywhere above skips the remaining setup steps, including drag-drop and
        	// the cell factory.
        	LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
        }
	}
	
	/**
	 * Used to pass the results back to the caller.
	 * @param listener
	 */
	public void setListener(SyncActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Adds a folder entry to the list.
	 * @param newPath The path to add. 
	 */
	public void addFolderPath(String newPath){
		// Add only if the newPath does not already exist
		for (SyncItem s : itemList.getItems()){
			// Paths are compared as exact strings, so two spellings of the same folder are both
			// kept.
			if (s.path.equals(newPath)){
				return;
			}
		}

		// Adding through this method does not set dirty.
		itemList.getItems().add(new SyncItem(newPath, SyncItem.TYPE_FOLDER));
	}

	/**
	 * Adds a file entry to the list.
	 * @param newPath
	 */
	public void addFilePath(String newPath){
		// Add only if the newPath does not already exist
		for (SyncItem s : itemList.getItems()){
			if (s.path.equals(newPath)){
				return;
			}
		}

		itemList.getItems().add(new SyncItem(newPath, SyncItem.TYPE_FILE));
	}

	public void clearDirty(){
		dirty = false;
	}
	
	public void enableSave(){
		// The only way to re-enable Save after showConfig disabled it.
		saveButton.setDisable(false);
	}

	/**
	 * Removes every item that is not a file from the list.
	 */
	private void removeNonFileItems(){
    	ObservableList<SyncItem> observableItems = itemList.getItems();
    	
    	int len = observableItems.size()-1;
    	// Walking from the end means a removal never shifts entries not yet visited. Example:
    	// [file, folder, folder] removes indexes 2 and then 1, leaving [file].
    	for (int i=len; i >= 0; i--){
    		SyncItem si = observableItems.get(i);
    		if (si.type != SyncItem.TYPE_FILE){
    			observableItems.remove(i);
    		}
		}
	}
	
	/**
	 * Looks for any configured folders from the server.
	 * If found, adds them to the list so that they are synchronized with the server automatically.
	 * @return The sync path if user has not selected any previously.
	 */
	public String resolveSyncPath(String  serviceUrl, String authToken, String servicePath, String syncBasePath){
		
		List<CacheSettings> cacheList = new ServerClient().getCacheSettings(serviceUrl, authToken, servicePath);
		
		// If selected local folder is empty for the first time, then put something there....
		String returnPath = null;
		// A default base path is derived only when the caller gave none.
		if (syncBasePath == null || syncBasePath.isEmpty()){
			// The profile's name, url and path are filled from serviceUrl, authToken and
			// servicePath, in that order.
			ConnectionProfile wad2 = new ConnectionProfile();
			wad2.setName(serviceUrl);
			wad2.setUrl(authToken);
			wad2.setPath(servicePath);

			ConnectionSettings cs = new ServerClient().getConnectionSettings(wad2);
			if (cs != null){
				SystemFolderHelper sHelper = new SystemFolderHelper();
				// Example: a home of /home/u and host h give /home/u/h, which becomes both the
				// return value and the base path for the folders below.
				returnPath = new File(sHelper.getSpecialFolder(SystemFolderHelper.SpFolderType.SP_USER_HOME), cs.getHostName()).getAbsolutePath(); 
				syncBasePath = returnPath;
			}
		}
		
		int totalFoldersSynced = 0;
		if (cacheList.size() > 0){
			// When the server lists folders, every non-file entry is dropped before they are
			// added.
			removeNonFileItems();
			
			for (CacheSettings c : cacheList){
				// Counts every cache entry, even when addFolderPath skips a duplicate, so the
				// total equals cacheList's size.
				totalFoldersSynced++;
				addFolderPath(c.resolveStorageDir(syncBasePath));
			}
		}
		
		// So the result is non-null only when the base path was derived here and the server listed
		// at least one folder.
		if (totalFoldersSynced == 0){
			// No folders found on the server.
			returnPath = null;
		}
		
		return returnPath;
	}
}
