/*
 * Backs a JavaFX form with login fields and a list of files and folders to back up. List entries
 * are StatusMessage items, with code 1 for user-added files and code 2 for folders. setValues uses
 * the injected controls, so it runs after FXML loading. It fills labels and fields, adds change
 * listeners, disables submit when a field is empty, wires drag, drop and Delete handling, and
 * installs the icon cell factory. Edits, drops and removals set the dirty flag, which onSave hands
 * to the SyncListener callback together with the fields and list. prepareRestore replaces non-user
 * entries with folders resolved from the account's configuration files.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.fileio.SpecialFolders;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.ConnectionInfo;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.ConfigFileLocator;
import com.velronia.syncrify.util.AccountInfo;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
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

public class SyncriboxController {
	@FXML private Button cancelButton;
	@FXML private Button submitButton;
	
	@FXML private Label statusLabel;
	@FXML private Label infoLabel;
	@FXML private Label titleLabel;
	@FXML private Label folderLabel;
	
	@FXML private Button browseButton;
	@FXML private TextField nameField;
	@FXML private TextField urlField;
	@FXML private PasswordField passwordField;
	@FXML private ListView<StatusMessage> itemList;
	
	/**
	 * Set by text edits, drops and removals, passed to startBackup in onSave, and cleared only by
	 * resetDirty.
	 */
	private boolean dirty = false;
	/**
	 * Must be set through setCallback before the buttons are used, since onSave, onLogin and
	 * onCancel call it without a null check.
	 */
	private SyncListener callback;
	
	private static final String EMPTY = "";
	
	/**
	 * Skips a path already listed under any code; comparison is by exact string, so "/a" and "/a/"
	 * both appear.
	 */
	public void addFile (String file) {
		for (StatusMessage msg : itemList.getItems()) {
			if (msg.message.equals(file)) return;
		}
		// Code 1 marks a user-added file, the only kind clearAutoEntries keeps.
		itemList.getItems().add(new StatusMessage(file, 1));
	}
	public void addFolder (String folder) {
		for (StatusMessage msg : itemList.getItems()) {
			if (msg.message.equals(folder)) return;
		}
		// Code 2 marks a folder: it gets the folder icon, and a double-click creates it if it is
		// missing.
		itemList.getItems().add(new StatusMessage(folder, 2));		
	}
	
	/**
	 * Adds the folders of all configuration files found for the given account. Returns null if
	 * none were found, otherwise the folder under the user's home that was used when no target
	 * folder was given (null if a target folder was given)
	 */
	public String prepareRestore (String login, String password, String url, String targetFolder) {
		BackupExecutor pr = new BackupExecutor();

		
		List<ConfigFileLocator> lsFiles = pr.getConfigFileLocators (login, password, url);
		ConfigFileLocator cfl = null;
		String alternateFolder = null;
		
		// With no target folder, the fallback is a folder named after the account under the user's
		// home. If the account is not found, targetFolder stays null or empty and goes to
		// resolveFilePath unchanged.
		if (targetFolder == null || targetFolder.isEmpty()) {
			ConnectionInfo ci = new ConnectionInfo();
			ci.setLogin(login);
			ci.setPassword(password);
			ci.setServerUrl(url);
			AccountInfo acct = new BackupExecutor().findAccount(ci);
			
			if (acct != null) {
				SpecialFolders localStorage = new SpecialFolders();
				alternateFolder = 
						new File (localStorage.getFolder (SpecialFolders.SpFolderType.SP_USER_HOME), acct.getName()).getAbsolutePath();
				targetFolder = alternateFolder;
			}
		}
		
		
		int numFiles = 0;
		// Existing automatic entries are cleared only when locators exist, so an empty result
		// leaves the list untouched.
		if (lsFiles.size() > 0) {
			clearAutoEntries();
		
			for (Iterator<ConfigFileLocator> iterator = lsFiles.iterator(); iterator.hasNext();) {
				cfl = iterator.next();
				numFiles++;
				addFolder (cfl.resolveFilePath(targetFolder));
			}
		}
		
		// alternateFolder is also null when a target folder was given or the account lookup
		// failed, so a null return alone does not mean no files were found.
		if (numFiles == 0) return null;
		else return alternateFolder;
	}
	
	
	/**
	 * Clears out all auto-discovered file locations. Only user added files would 
	 * remain
	 */
	private void clearAutoEntries() {
		ObservableList<StatusMessage> listContent = itemList.getItems();
		
		// Walks backwards so removing index i does not shift the entries still to be visited.
		for (int i = listContent.size()-1; i>= 0; i--) {
			StatusMessage sm = listContent.get(i);
			
			// Removes every entry whose code is not 1, which covers the folders added by
			// addFolder.
			if (sm.code != 1) {
				listContent.remove(i);
			}
		}
	}
	
	@FXML protected void onSave (ActionEvent evt) {
		callback.startBackup(nameField.getText(), urlField.getText(), passwordField.getText(), itemList.getItems(), dirty);
	}
	
	private void bindDragHandlers() {
		itemList.setOnDragOver(new EventHandler<DragEvent>() {
			public void handle (DragEvent evt) {
				Dragboard db = evt.getDragboard();
				// Copy is accepted only for drags that carry files; other drags are consumed
				// without accepting.
				if (db.hasFiles()) {
					evt.acceptTransferModes(TransferMode.COPY);
				} else {
					evt.consume();
				}
			}
		});
	
		// Dropping over surface
		itemList.setOnDragDropped(new EventHandler<DragEvent>() {
			public void handle (DragEvent evt) {
				Dragboard db = evt.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					success = true;
					String filePath = null;
					// Each path goes through addFile, so duplicates are skipped, yet dirty is set
					// for every dropped file even if it was already listed.
					for (File file:db.getFiles()) {
						filePath = file.getAbsolutePath();
						addFile (filePath);
						dirty = true;
					}
				}
				// success reports that files were present, not that any new entry was added.
				evt.setDropCompleted(success);
				evt.consume();
			}
		});
		
		itemList.setOnKeyReleased(new EventHandler<KeyEvent>() {
			public void handle (KeyEvent evt) {
				if (evt.getCode() == KeyCode.DELETE) {
					removeSelected();
				}
			}
		});
	}
	
	public void setCallback (SyncListener callback) {
		this.callback = callback;
	}
	
	@FXML protected void onLogin (ActionEvent event) {
		callback.showError(nameField.getText(), urlField.getText(), passwordField.getText());
	}
	
	
	/**
	 * Returns true if all fields are non-empty. Null values are replaced 
	 * with empty text first
	 */
	private boolean validateFields () {				
		// Null text becomes empty so the isEmpty checks below cannot throw.
		if (nameField.getText() == null) {
			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			nameField.setText("");
		}
	
		if (urlField.getText() == null) {
			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			urlField.setText("");
		}
	
		// When called from setValues, the change listeners are already attached, so a null url or
		// password turned into empty text here also sets dirty.
		if (passwordField.getText() == null) {
			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			passwordField.setText("");
		}
		
		// True only when all three fields hold text; setValues disables submit otherwise.
		if (!nameField.getText().isEmpty() &&
				!urlField.getText().isEmpty() &&
				!passwordField.getText().isEmpty()) return true;				

		return false;
	}
	
	@FXML protected void onListClick  (MouseEvent event) {
		try {
			if (event.getClickCount() != 2) return;
		
			int index = itemList.getSelectionModel().getSelectedIndex();			
			if (index < 0) return;
			
			ObservableList<StatusMessage> lst = itemList.getItems();
			StatusMessage itm = lst.get(index);
			
			File f = new File (itm.message);

			// Automatically create directory to allow the user to select it easily
			if (itm.code == 2) {
				if (!f.exists()) {
					f.mkdirs();
				}
			}
			
			// A missing file entry, or a folder that mkdirs could not create, is reported through
			// callback.showMessage with its absolute path.
			if (f.exists()) {
				Desktop.getDesktop().open(f); // Open the file such that it gets opened by the default OS application that opens it
			} else {
				callback.showMessage ("", Messages.getInstance().format(StringDecoder.xorDecode(""),
								f.getAbsolutePath()));
			}
		} catch (IOException e) {
			// An IOException from opening the path is only logged at level 40000; the user sees
			// nothing.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") +
						e.getMessage());
		}
	}
	
	public void resetDirty() {
		dirty = false;
	}
	
	
	
	private void loadIcons() {
		Image fileIcon = null;
		Image folderIcon = null;
		
		byte[] icn = null;
		
		// Each icon comes from resource bytes; when no bytes are returned, that image stays null.
		icn  = new BackupExecutor().getResourceBytes(StringDecoder.xorDecode(""));
		if (icn != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(icn);
			fileIcon = new Image (bis);
		}
		
		icn  = new BackupExecutor().getResourceBytes(StringDecoder.xorDecode(""));
		if (icn != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(icn);
			folderIcon = new Image (bis);
		}
		
		// Final copies so the anonymous cell classes below can capture them.
		final Image folderFinal = folderIcon;
		final Image fileFinal = fileIcon;
		
		// Show a folder or file icon next to each entry
		itemList.setCellFactory(new Callback<ListView<StatusMessage>, ListCell<StatusMessage>> () {
			@Override
			public ListCell<StatusMessage> call (ListView<StatusMessage> param) {
				ListCell<StatusMessage> cell = new ListCell<StatusMessage> () {
					@Override
					public void updateItem (StatusMessage item, boolean empty) {
						super.updateItem(item,  empty);
						// Cells are reused, so an empty cell must drop the text and graphic left
						// over from a previous item.
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							setText(item.message);
							// Code 2 gets the folder icon; any other code, including 1, gets the
							// file icon.
							if (item.code == 2) {
								setGraphic(new ImageView(folderFinal));
							} else {
								setGraphic(new ImageView(fileFinal));
							}
						}
					}
				};
				return cell;
			}
		});
	}
	
	
	private void removeSelected() {
		int idx = itemList.getSelectionModel().getSelectedIndex();
		// A selected index of -1 means no row is selected, and nothing is removed.
		if (idx >= 0) {
			itemList.getItems().remove(idx);
			dirty = true;
		}
	}
	
	public void enableSubmit() {
		// Re-enables the button that setValues disables when a field is empty.
		submitButton.setDisable(false);
	}
	
	@FXML protected void onCancel (ActionEvent event) {
		// Cancel only clears the callback's busy state; the fields and list keep their contents.
		callback.setBusy(false);
	}
	
	/**
	 * Sets initial values and labels, then sets up change tracking, drag support and icons.
	 * @param name Username
	 * @param url  URL of the server
	 * @param password Password 
	 */
	public void setValues (String name, String url, String password) {
		try {
			
			// A null name becomes empty and is logged at level 20000; null url and password are
			// replaced later by validateFields.
			if (name == null) {
				name = EMPTY;
				LoggingFW.log(20000, "", StringDecoder.xorDecode(""));
			}
			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			
			titleLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			
			statusLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			infoLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			folderLabel.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			cancelButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			submitButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			browseButton.setText(Messages.getInstance().getString(StringDecoder.xorDecode("")));

			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			nameField.setText(name);
			urlField.setText(url);
			passwordField.setText(password);
			
			
			ChangeListener<String> ecl = new ChangeListener<String> () {
				@Override
				public void changed (ObservableValue<? extends String> ov, String oldValue, String newValue) {
					if (oldValue == null && newValue != null) {
						dirty = true;
					}
					// Marks any change of text, e.g. "a" to "ab", as dirty.
					if (!newValue.equals(oldValue)) {
						dirty = true;
					}
				}
			};
			
			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			// Listeners are attached after the fields are filled, so the initial values do not set
			// dirty.
			nameField.textProperty().addListener(ecl);
			urlField.textProperty().addListener(ecl);
			passwordField.textProperty().addListener(ecl);

			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			if (!validateFields()) {
				LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
				submitButton.setDisable(true);
			}

			// Set up drag support
			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			// The set-handlers and the cell factory replace earlier ones on each call, while the
			// text listeners added above accumulate if setValues runs again.
			bindDragHandlers();
			
			loadIcons();
		} catch (Exception e) {
			// Any exception stops setup at that step and is only logged, so later steps such as
			// drag support and icons are then not installed.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}
}
