package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.FileVersionClient;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.SyncOptions;
import com.velronia.syncrify.client.VersionDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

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

/**
 * Popup controller for browsing and restoring prior file versions.
 *
 * Shows a table of the versions of a single file with columns for version, last modified date
 * and file size. Allows the user to restore a selected version.
 */
public class VersionBrowserController implements Initializable {
    @FXML
    private Label statusLabel;

    @FXML
    private Label infoLabel;
    int selectedIndex = -1;

    @FXML
    private RadioButton specificVersionRadio;

    @FXML
    private Button restoreButton;

    @FXML
    private Button cancelButton;

    ObservableList<VersionRow> versionRows = FXCollections.observableArrayList();

    @FXML
    private TableView<VersionRow> versionTable;
    WizardHost syncContext;

    @FXML
    private Label headerLabel;

    @FXML
    private Label fileNameLabel;
    File targetFile;

    @FXML
    private RadioButton currentVersionRadio;

    /** Restores (copies) the given versioned file over the target, returns true on success. */
    private boolean restoreFile(File versionedFile) {
        SyncOptions opts = new SyncOptions();
        opts.verbose = true;
        opts.overwrite = true;

        return syncContext.confirmFolder(versionedFile, opts);
    }

    @FXML
    protected void onRestore(ActionEvent event) {
        beginRestore();
    }

    /**
     * Sends the command that follows a successful restore of the selected version.
     */
    private boolean fetchCurrentFile() {
        return transferSelectedVersion(StringDecoder.decode(""));
    }

    /**
     * Sets the version selected in the table.
     * @param version
     */
    protected void selectVersion(String version) {
        if (version.equalsIgnoreCase(VersionDialog.CURRENT_FILE_VERSION_TEXT)) {
            specificVersionRadio.setDisable(true);
            specificVersionRadio.setText(Localizer.getInstance().getString(StringDecoder.decode("")));
            currentVersionRadio.setSelected(true);
            selectedIndex = -1;
        } else {
            // enable specificVersionRadio for a prior version
            specificVersionRadio.setDisable(false);
            selectedIndex = FileUtil.parseInt(version, 0);
            specificVersionRadio.setText(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode("") + getVersionFile(selectedIndex).getName() + StringDecoder.decode(""));
            specificVersionRadio.setSelected(true);
        }
    }

    /**
     * Restores the current version of the target file.
     */
    protected void restoreCurrentVersion() {
        setStatus(Localizer.getInstance().getString(StringDecoder.decode("")));

        if (restoreFile(targetFile)) {
            setStatus(StringDecoder.decode(""));
            notifyRestored(targetFile);
        } else {
            setStatus(Localizer.getInstance().format(StringDecoder.decode(""), targetFile.getName(), ""));
        }
        // now, let's reset the cursor.
        Dialogs.setWaitCursor(statusLabel.getScene(), false);
    }

    /**
     * Opens the version browser and loads the versions of the given file.
     *
     * @param profile the backup profile
     * @param relativeRemotePath passed on to the version client
     * @param targetFile the local file
     * @param context the hosting window
     */
    public void open(final BackupProfile profile, final String relativeRemotePath, final File targetFile, WizardHost context) {
        this.syncContext = context;
        this.targetFile = targetFile;

        this.fileNameLabel.setText(targetFile.getName());
        this.currentVersionRadio.setText(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode("") + targetFile.getName() + StringDecoder.decode(""));

        // Load the versions in a background thread, with a wait cursor while loading
        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                // short pause before loading
                FileUtil.sleep(200);

                Dialogs.setWaitCursor(restoreButton.getScene(), true);

                loadVersionList(profile, relativeRemotePath, targetFile);

                Dialogs.setWaitCursor(restoreButton.getScene(), false);
            }
        };

        new Thread(loadRunnable).start();
    }

    /**
     * Restores a prior version
     * @param pre_downloaded_file
     */
    protected void applyDownloadedFile(File pre_downloaded_file) {
        setStatus(Localizer.getInstance().getString(StringDecoder.decode("")));
        boolean success = false;

        if (prepareVersionFile()) {
            setStatus(Localizer.getInstance().getString(StringDecoder.decode("")));

            if (restoreFile(pre_downloaded_file)) {
                fetchCurrentFile();

                // If current version is selected, the restored file replaces the target file.
                if (currentVersionRadio.isSelected()) {
                    targetFile.delete();

                    pre_downloaded_file.renameTo(targetFile);
                }
                success = true;
            }
        }
        setStatus(StringDecoder.decode(""));
        Dialogs.setWaitCursor(statusLabel.getScene(), false);

        if (success) {
            notifyRestored(pre_downloaded_file);
        }
    }

    /**
     * Sends the given command for the selected version.
     *
     * @param params
     * @return
     */
    private boolean transferSelectedVersion(String params) {
        BackupProfile backupProfile = syncContext.getProfile();

        FileVersionClient fc = new ServerClient().createVersionClient(backupProfile, syncContext.getCredentials().getPassword(), targetFile);
        fc.setServiceUrl(backupProfile.getServiceUrl(-1, false));

        try {
            if (params.equals(StringDecoder.decode(""))) {
                return fc.sendVersionCommand(selectedIndex);
            } else {
                if (params.equals(StringDecoder.decode(""))) {
                    return fc.sendVersionCommandQuiet(selectedIndex);
                }
            }
        } catch (IOException e) {
            syncContext.displayError(Localizer.getInstance().format(StringDecoder.decode(""), e.getMessage()));

            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());

            setStatus(Localizer.getInstance().getString(StringDecoder.decode("")));
        }
        return false;
    }

    /**
     * Obtains the list of versions from the server
     * @param profile The backup profile
     * @param remoteRelativePath passed on to the version client
     * @param file The versioned file
     */
    private void loadVersionList(BackupProfile profile, String remoteRelativePath, File file) {
        FileVersionClient fc = new ServerClient().createVersionClient(profile, remoteRelativePath, file);
        fc.setServiceUrl(profile.getServiceUrl(-1, false));

        try {
            List<com.velronia.syncrify.util.VersionEntry> versionEntries = fc.listVersions(true);

            if (versionEntries == null || versionEntries.size() == 0) {
                Dialogs.showError(Localizer.getInstance().getString(StringDecoder.decode("")), Localizer.getInstance().getString(StringDecoder.decode("")));
                setStatus(Localizer.getInstance().getString(StringDecoder.decode("")));
                return;
            }

            // Populate displayed table for user interaction
            addVersionRows(versionEntries);

            setStatus(Localizer.getInstance().format(StringDecoder.decode(""), versionEntries.size()));
            versionTable.getSelectionModel().select(0);

        } catch (IOException e) {
            Dialogs.showError(Localizer.getInstance().getString(StringDecoder.decode("")), Localizer.getInstance().format(StringDecoder.decode(""), e.getMessage()));
            setStatus(Localizer.getInstance().getString(StringDecoder.decode("")));
        }
    }

    /**
     * Updates the user interface statusLabel in the FX thread.
     * @param message
     */
    private void setStatus(final String message) {
        Runnable runner = new Runnable() {
            public void run() {
                statusLabel.setText(message);
            }
        };

        if (javafx.application.Platform.isFxApplicationThread()) {
            runner.run();
        } else {
            javafx.application.Platform.runLater(runner);
        }
    }

    @FXML
    protected void onEmptyAction(ActionEvent event) {
        // no actions, just waiting for user
    }

    /**
     * Sends the first command of a restore for the selected version.
     * @return
     */
    private boolean prepareVersionFile() {
        return transferSelectedVersion(StringDecoder.decode(""));
    }

    /**
     * Entry point for the restore process.
     *
     */
    private void beginRestore() {
        final File selected = ((selectedIndex == -1) ? null : getVersionFile(selectedIndex));

        if (selectedIndex == -1) {
            if (!Dialogs.confirm(statusLabel.getScene().getWindow(), Localizer.getInstance().getString(StringDecoder.decode("")))) {
                return;
            }
        } else if (currentVersionRadio.isSelected() && targetFile.exists()) {
            if (!Dialogs.confirm(statusLabel.getScene().getWindow(), Localizer.getInstance().getString(StringDecoder.decode("")))) {
                return;
            }
        } else if (specificVersionRadio.isSelected()) {
            // re-store versioned file
            if (selected.exists()) {
                if (!Dialogs.confirm(statusLabel.getScene().getWindow(), Localizer.getInstance().format( StringDecoder.decode(""), selected.getName()))) {
                    return;
                }
            }
        }
        // The wait cursor is reset by the background restore
        Dialogs.setWaitCursor(statusLabel.getScene(), true);

        // Let restore the version
        Runnable backupFile = new Runnable() {
            public void run() {
                // if no version is selected, then restore the current version
                if (selectedIndex == -1) {
                    restoreCurrentVersion();
                }
                // otherwise restore the selected version file
                else {
                    applyDownloadedFile(selected);
                }
            }
        };
        new Thread(backupFile).start();
    }

    /**
     * Iterates through version list and adds a row for each entry to the table rows.
     *
     * @param versionEntries
     */
    private void addVersionRows(List<com.velronia.syncrify.util.VersionEntry> versionEntries) {
        for (com.velronia.syncrify.util.VersionEntry ve : versionEntries) {
            versionRows.add(ve.toVersionRow());
        }
    }

    /**
     * Initializes the controller class.
     */
    public void initialize(URL url, ResourceBundle rb) {
        restoreButton.setText(Localizer.getInstance().getString(StringDecoder.decode("")));
        cancelButton.setText(Localizer.getInstance().getString(StringDecoder.decode("")));

        headerLabel.setText(Localizer.getInstance().getString(StringDecoder.decode("")));
        fileNameLabel.setText("");
        infoLabel.setText(Localizer.getInstance().getString(StringDecoder.decode("")));

        statusLabel.setText("");

        currentVersionRadio.setText(Localizer.getInstance().getString(StringDecoder.decode("")));
        specificVersionRadio.setText(Localizer.getInstance().getString(StringDecoder.decode("")));

        cancelButton.setGraphic(Icons.loadImageView(""));
        restoreButton.setGraphic(Icons.loadImageView(""));

        // header text and custom cell values
        TableColumn<VersionRow, String> vcol = (TableColumn<VersionRow, String>) versionTable.getColumns().get(0);
        TableColumn<VersionRow, String> lm = (TableColumn<VersionRow, String>) versionTable.getColumns().get(1);
        TableColumn<VersionRow, String> vs = (TableColumn<VersionRow, String>) versionTable.getColumns().get(2);

        vcol.setText(VersionDialog.VERSION);
        lm.setText(VersionDialog.LAST_MODIFIED_DATE);
        vs.setText(VersionDialog.FILE_SIZE);

        // find property names in VersionRow class
        vcol.setCellValueFactory(new PropertyValueFactory<VersionRow, String>(StringDecoder.decode("")));
        lm.setCellValueFactory(new PropertyValueFactory<VersionRow, String>(StringDecoder.decode("")));
        vs.setCellValueFactory(new PropertyValueFactory<VersionRow, String>(StringDecoder.decode("")));

        versionTable.setItems(versionRows);

        // establish radio button choices
        ToggleGroup tg = new ToggleGroup();
        currentVersionRadio.setToggleGroup(tg);
        specificVersionRadio.setToggleGroup(tg);

        // setup listeners
        versionTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<VersionRow>() {
            @Override
            public void changed(ObservableValue<? extends VersionRow> ov, VersionRow old_val, VersionRow new_val) {
                if (new_val != null) {
                    selectVersion(new_val.getVersion());
                }
            }
        });
    }

    /**
     * Closes the window
     * @param event
     */
    @FXML
    protected void onClose(ActionEvent event) {
        Stage stage = (Stage) statusLabel.getScene().getWindow();
        stage.close();
    }

    /**
     * Shows that the file was restored and closes the window
     * @param targetRestoredFile
     */
    private void notifyRestored(final File targetRestoredFile) {
        Runnable completeNotificationRunnable = new Runnable() {
            public void run() {
                Dialogs.showInfo(Localizer.getInstance().getString(StringDecoder.decode("")), Localizer.getInstance().format(StringDecoder.decode(""), targetRestoredFile.getName()));
                onClose(null);
            }
        };

        if (javafx.application.Platform.isFxApplicationThread()) {
            completeNotificationRunnable.run();
        } else{
            javafx.application.Platform.runLater(completeNotificationRunnable);
        }
    }

    /**
     * Returns the versioned file given the index
     * @param versionIndex
     * @return
     */
    private File getVersionFile(int versionIndex) {
        return com.velronia.syncrify.util.VersionEntry.versionedFile(targetFile, versionIndex);
    }
}
