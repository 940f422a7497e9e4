/*
 * JavaFX controller for the sync window, which gathers folder, URL, password and path input and
 * starts syncs. setStage fills the labels, restores saved settings and wires the mode choice, drag
 * and drop and the delete key, so it must run after FXML injection. onStart validates the form,
 * saves its fields and starts a SyncTask on a new thread, with this controller as the
 * SyncFolderListener. onStatusChanged and onPathChanged move their work onto the FX thread, and a
 * reported path opens a dialog that can create a shortcut and copy the path. The package-visible
 * fields are read directly by SyncTask and ProgressUpdateTask.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncProfile;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.util.ConnectionSettings;
import com.velronia.ui.Dialogs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

public class SyncriboxController2 implements Initializable, SyncFolderListener {
    @FXML ProgressBar progressBar;
    @FXML TextField urlField;
    @FXML ListView<String> pathList;
    @FXML TextField folderField;
    @FXML CheckBox advancedCheckBox;
    @FXML private Button cancelButton;
    @FXML private Label listLabel;
    @FXML private Button actionButton;
    @FXML private Label folderLabel;
    /**
     * Hidden on status 1000 and by onCancel; both need setStage to have run first.
     */
    private Stage stage;
    @FXML PasswordField passwordField;
    @FXML private Label serverLabel;
    private ConnectionSettings job;
    @FXML CheckBox mirrorCheckBox;
    @FXML private Label pathLabel;
    @FXML private Label listHeaderLabel;
    /**
     * Used to turn the wait cursor on in startSync and off again in SyncTask.
     */
    Scene scene;
    @FXML private Label hostLabel;
    @FXML TextField portField;
    /**
     * Set by setContext; SyncTask takes its name as the server URL and hands it to SyncJob, so
     * setContext must come before any sync.
     */
    SyncProfile serverInfo;
    /**
     * Index 0 starts a non-server sync using the path list; index 1 starts a server sync, shows
     * the mirror checkbox and marks the package as receiving.
     */
    @FXML ChoiceBox<String> modeChoice;

    // Choices made in the dialog shown after a URL has been created
    private static class DialogResult {
        boolean autoStart;
        /**
         * Saved as the settings' connected flag and also used to seed the checkbox the next time.
         */
        boolean copyToClipboard;
    }

	/**
	 * With nothing selected the index is -1 and the list is left unchanged.
	 */
	private void removeSelectedPath() {
		int index = pathList.getSelectionModel().getSelectedIndex(); if (index < 0 ) return;
		pathList.getItems().remove(index);
	}
    
    /**
     * Builds a modal dialog seeded from the settings and blocks in showAndWait; on OK it saves
     * both choices, then creates a shortcut for url and copies url to the system clipboard as
     * chosen.
     */
    protected void showCopyDialog(String url) {
        Dialog<DialogResult> dialog = new Dialog<DialogResult>();
        dialog.setTitle(Localizer.getInstance().getMessage(unnamed.G.L("")));
        dialog.setHeaderText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        dialog.setResizable(true);

        CheckBox autoStart = new CheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
        CheckBox copyToClipboard = new CheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
        
        GridPane grid = new GridPane();
        grid.add(autoStart, 1, 1);
        grid.add(copyToClipboard, 1, 2);
        grid.setVgap(5); 
        
        copyToClipboard.setSelected(SyncriboxSettings.getInstance().isConnected());
        autoStart.setSelected(SyncriboxSettings.getInstance().isAutoStart());

        dialog.getDialogPane().setContent(grid);

		// A failure getting the window or loading the icon is only logged, so the dialog is still
		// shown.
		try {
            Stage s = (Stage) dialog.getDialogPane().getScene().getWindow();
            Image img = new Image(unnamed.G.L(""));
            s.getIcons().add(img);
		} catch (Exception ex) {
			LoggingFW.log(40000, this, unnamed.G.L("")  + ex.getMessage());
		}

        ButtonType ButtonTypeOk = new ButtonType(Localizer.getInstance().getMessage(unnamed.G.L("")));

        dialog.getDialogPane().getButtonTypes().add(ButtonTypeOk);

        dialog.setResultConverter(new Callback<ButtonType, DialogResult>() {
            @Override
            public DialogResult call(ButtonType b) {

                // Any other button yields null, so showAndWait returns an empty Optional and
                // nothing is saved or done.
                if (b == ButtonTypeOk) {
                    DialogResult dr = new DialogResult();
                    dr.copyToClipboard = copyToClipboard.isSelected();
                    dr.autoStart = autoStart.isSelected();
                    return dr;
                }

                return null;
            }
        });

        Optional<DialogResult> result = dialog.showAndWait();
        
        result.ifPresent(new Consumer<DialogResult>() {

            @Override
            public void accept(DialogResult t) {
                SyncriboxSettings.getInstance().setAutoStart(t.autoStart);
                SyncriboxSettings.getInstance().setConnected(t.copyToClipboard);
                // A shortcut failure is logged and does not prevent the clipboard step below.
                if (t.autoStart) {
                    try {
                        FileUtil.createShortcut(url);
					} catch (Exception ex) {
						LoggingFW.log(40000, SyncriboxController2.this, unnamed.G.L("") + url + unnamed.G.L("") + ex.getMessage());
					}
                }
                if (t.copyToClipboard) {
                    try {
                        StringSelection selection = new StringSelection(url);
                        // Uses the AWT system clipboard; any failure is logged together with the
                        // url.
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        clipboard.setContents(selection, null);
                    } catch (Exception ex) {
                     LoggingFW.log(40000, SyncriboxController2.this, unnamed.G.L("") + url + unnamed.G.L(""));
                    }
                }
            }
            
        });
    }

	@Override
	public void onPathChanged(String path) {
        // The dialog must be created on the FX thread, so a call from the sync thread is queued
        // with runLater, while a call already on the FX thread runs at once.
        Runnable r = new Runnable() { public void run() { showCopyDialog(path); }};
        if (Platform.isFxApplicationThread()) {
             r.run();
        } else {
            Platform.runLater(r);
        }
	}

    /**
     * Stores the profile and connection settings for later syncs and labels the mirror checkbox
     * with a formatted message that uses the job's password, or a fixed string when job is null.
     */
    public void setContext(SyncProfile serverInfo, ConnectionSettings job) {
        this.serverInfo = serverInfo;
        this.job = job;
        this.mirrorCheckBox.setText(Localizer.getInstance().format(unnamed.G.L(""), job == null ? unnamed.G.L("") : job.getPassword()));
    }

	private void setupDragAndDrop() {
        
        // Only drags that carry files are accepted, and only as copies; any other drag is consumed
        // without being accepted.
        pathList.setOnDragOver(new EventHandler<DragEvent>() {
        
            @Override
            public void handle(DragEvent event) {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY);
                } else {
                    event.consume();
                }
            }
        });
            
        pathList.setOnDragDropped(new EventHandler<DragEvent>() {
        
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    success = true;
                    String filePath = null;
                    // Each dropped file goes through addPath, so paths already in the list are
                    // skipped and the drop still counts as completed.
                    for (final File file:db.getFiles()) {
                        filePath = file.getAbsolutePath();
                        addPath(filePath);
                    }
                }
                
                event.setDropCompleted(success);
                event.consume();
            }
        });
        
        pathList.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// The Delete key removes the selected entry, if there is one.
				if (event.getCode() == KeyCode.DELETE) {
					removeSelectedPath();
				}
			}
        });
        
	}

    /**
     * Picks the action button text from the advanced checkbox state, then refreshes which fields
     * are enabled.
     */
    public void onModeChanged(ActionEvent evt) {
        if (advancedCheckBox.isSelected()) {
            actionButton.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        } else {
            actionButton.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        }
        updateFieldStates(evt);
    }

    /**
     * Index 0 shows the path list and its two labels, index 1 shows only the mirror checkbox, and
     * any other index hides all four.
     */
    protected void showPanel(int index) {
        pathList.setVisible(index == 0);
        listHeaderLabel.setVisible(index == 0);
        listLabel.setVisible(index == 0);
        mirrorCheckBox.setVisible(index == 1);
    }
 
    /**
     * The two fields and their labels are enabled only while the advanced checkbox is selected;
     * evt is not read.
     */
    public void updateFieldStates(ActionEvent evt) {
        folderField.setDisable(!advancedCheckBox.isSelected());
        urlField.setDisable(!advancedCheckBox.isSelected());
        serverLabel.setDisable(!advancedCheckBox.isSelected());
        folderLabel.setDisable(!advancedCheckBox.isSelected());
    }
    
    /**
     * Always posts through runLater, so it is safe to call from the sync thread; ignoreTotal
     * becomes the task's forceToShow flag.
     */
    private void updateProgress(double progress, boolean ignoreTotal) {
        Platform.runLater(new ProgressUpdateTask(this, ignoreTotal, progress));
    }         
 
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    /**
     * Skips a path already in the list, so dropping the same file twice adds it once.
     */
    public void addPath(String path) {
        if (pathList.getItems().contains(path)) return;
        pathList.getItems().add(path);
    }
    
    /**
     * Main setup entry: every injected control is used here, so it must run after FXML loading and
     * before the user acts.
     */
    public void setStage(Stage stage, Scene scene) {
        this.stage = stage;
        this.scene = scene;

        serverLabel.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        folderLabel.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        hostLabel.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        pathLabel.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        listHeaderLabel.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        
        // The list hint text depends on the OS category reported by OsDetector.
        if (OsDetector.isCategoryZero()) {
            listLabel.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        } else if (OsDetector.isCategoryOne()) {
            listLabel.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        } else {
            listLabel.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        }

        modeChoice.getItems().add(Localizer.getInstance().getMessage(unnamed.G.L("")));
        modeChoice.getItems().add(Localizer.getInstance().getMessage(unnamed.G.L("")));

        advancedCheckBox.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        // Starting with the advanced checkbox selected means validateInput checks every field
        // unless the user clears it.
        advancedCheckBox.setSelected(true);
        
        cancelButton.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));
        actionButton.setText(Localizer.getInstance().getMessage(unnamed.G.L("")));

        // This runs before the listener below is added, so showPanel is not called for the initial
        // choice; the explicit visibility settings here define the starting panel.
        modeChoice.getSelectionModel().select(0);
        progressBar.setVisible(false);
        portField.setText(unnamed.G.L(""));
        
        // Show panel depending on the selected index
        modeChoice.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
				showPanel(arg2.intValue());
			}
        });
        
        // Add a style class to the labels
        serverLabel.getStyleClass().add(unnamed.G.L(""));
        folderLabel.getStyleClass().add(unnamed.G.L(""));
        pathLabel.getStyleClass().add(unnamed.G.L(""));
        hostLabel.getStyleClass().add(unnamed.G.L(""));
        listHeaderLabel.getStyleClass().add(unnamed.G.L(""));

        mirrorCheckBox.setText(unnamed.G.L(""));
        mirrorCheckBox.setVisible(false);
        
        // load any previous settings to the screen
        if (SyncriboxSettings.getInstance().getServerUrl() != null) 	urlField.setText(SyncriboxSettings.getInstance().getServerUrl());
        // The saved user name is shown in portField, which SyncTask parses as expiry days, falling
        // back to 14 when the text is not a number.
        if (SyncriboxSettings.getInstance().getUserName() != null) 	portField.setText(SyncriboxSettings.getInstance().getUserName());
        if (SyncriboxSettings.getInstance().getToken() != null) 	folderField.setText(SyncriboxSettings.getInstance().getToken());
 
        // Wires the list's drag, drop and key handlers; this must happen after pathList has been
        // injected.
        setupDragAndDrop();
    }

	@Override
	public void onStatusChanged(int status) {
        // Status 0 to 100 is a percentage: 40 becomes progress 0.4 with forced visibility, while 0
        // and 100 hide the bar. Status 1000 hides the window and 2000 hides the progress bar, each
        // on the FX thread.
        if (status >= 0 && status <= 100) {
        	updateProgress(status * 0.01, true);
        }
        if (status == 1000) {
            Runnable r = new Runnable() { public void run() { stage.hide(); }};
            if (Platform.isFxApplicationThread()) { r.run(); } else { Platform.runLater(r);}
        }
        if (status == 2000) {
            Runnable r = new Runnable() { public void run() { progressBar.setVisible(false); }};
            if (Platform.isFxApplicationThread()) { r.run(); } else {Platform.runLater(r); }
        }
	}


	/**
	 * With advanced unchecked every input passes; otherwise the first blank folder or URL field,
	 * or an empty path list in mode 0, is shaken and validation stops there.
	 */
	private boolean validateInput() {
		if (!advancedCheckBox.isSelected()) {
			return true;
		} else {
			if (folderField.getText() == null || folderField.getText().trim().isEmpty()) {
				Dialogs.shake(folderField);
				return false;
			}
			if (urlField.getText() == null || urlField.getText().trim().isEmpty()) {
				Dialogs.shake(urlField);
				return false;
			}
			if (modeChoice.getSelectionModel().getSelectedIndex() == 0 && pathList.getItems().size() == 0) {
				Dialogs.shake(pathList);
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the wait cursor on the calling FX thread, then runs the sync on a new thread, so the
	 * cursor stays set until SyncTask clears it.
	 */
	private void startSync(boolean toServer) {
        final SyncriboxController2 self = this;
        Dialogs.setWaitCursor(scene, true);
        // The controller is passed as the SyncFolderListener, whose onStatusChanged and
        // onPathChanged are implemented in this class.
        Runnable r = new SyncTask(this, toServer, self);
		Thread thread = new Thread(r);
		thread.start();
	}

	public void onStart(ActionEvent evt) {
        if (!validateInput()) return;

        // Fields are saved before the sync starts, so they persist even if it fails, and setStage
        // restores them next time.
        SyncriboxSettings.getInstance().setServerUrl(urlField.getText());
        SyncriboxSettings.getInstance().setUserName(portField.getText());
        SyncriboxSettings.getInstance().setToken(folderField.getText());

        // Mode 0 runs the non-server sync with the path list; any other mode syncs to the server.
        if (modeChoice.getSelectionModel().isSelected(0)) {
            startSync(false);
        } else {
            startSync(true);
        }
    }
    
    /**
     * Only hides the stage; a sync thread that has already started is not stopped.
     */
    public void onCancel(ActionEvent event) {
        stage.hide();
    }
}
