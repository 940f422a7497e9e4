package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.SyncOptions;

import java.io.File;

/**
 * Interface for a window that interacts with the wizard.
 */
public interface WizardHost {
    /**
     * Resets the window to its initial state
     */
    public void reset();

    /**
     * Confirms the back up of the folder
     * @param selectedPath The path to the folder
     * @param backupOptions An instance of the type {@code SyncOptions} with
     * the options selected for the profile
     * @return {@code true} if the user confirmed or {@code false}
     * otherwise
     */
    public boolean confirmFolder(File selectedPath, SyncOptions backupOptions);

    /**
     * Updates the status message on the window
     * @param message The message to be displayed to update the status
     */
    public void setMessage(String message);

    /**
     * Returns the progress model.
     * @return An instance of the {@code BackupProfile}.
     */
    public BackupProfile getProgressModel();

    /**
     * Displays the error {@code error} via a pop-up box to the user.
     * @param error The error to be displayed to the user
     */
    public void displayError(String error);

    /**
     * Returns the connection
     * @return The {@code BackupFolder} object
     */
    public BackupFolder getConnection();
}
