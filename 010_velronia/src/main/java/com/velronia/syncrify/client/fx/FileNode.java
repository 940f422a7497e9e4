package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupFolder;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A simple utility class to display the folders and the files in a Tree View.
 * It holds the path, the label and the icon of a file or folder. Note that the
 * images are specific to the {@code JavaFX} framework.
 */
public class FileNode {
    /**
     * The path that the node represents
     */
    String path;

    /**
     * The label to be displayed to the user.
     */
    String label;

    /**
     * {@code true} if the node is a directory or false otherwise
     */
    boolean directory;

    /**
     * The connection details
     */
    BackupFolder connection;

    /**
     * An image view representing a file or folder
     */
    ImageView icon;

    /**
     * Returns the path of the folder or the file that the instance represents.
     * @return The path of folder or the file that the instance represents.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the value of {@link #label}. The value that this instance
     * displays on the user interface.
     * @return The value of {@link #label}
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the flag to indicate whether the node is a directory or not.
     * @param directory {@code true} or {@code false}
     */
    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    /**
     * Returns an image view with a folder or file icon, created on first use.
     * @return Instance of the {@code ImageView} that represents an icon
     */
    public ImageView getIcon() {
        if (icon == null) {
            if (directory) {
                icon = new ImageView( new Image("/images/folder_open_16.gif"));            
            } else {
                icon = new ImageView( new Image("/images/file_16.gif"));            
            }
        }
        return icon;
    }
}
