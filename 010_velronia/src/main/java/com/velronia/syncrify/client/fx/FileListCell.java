/*
 * List cell that shows a PrefixedName's name with an icon chosen by checking that name as a path
 * on disk.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.PrefixedName;

import java.io.File;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import unnamed.StringDecoder;

public class FileListCell<T> extends ListCell<PrefixedName> {
    /**
     * All three icons are loaded once at class initialization and shared by every cell.
     */
    public static final Image fileIcon = new Image(StringDecoder.decode(""));
    public static final Image folderIcon = new Image(StringDecoder.decode(""));
    public static final Image missingIcon = new Image(StringDecoder.decode(""));

    @Override public void updateItem(PrefixedName name, boolean empty) {
        super.updateItem(name, empty);
        // Cells are reused, so empty or null items must clear both text and graphic, or stale
        // content would remain.
        if (!empty && name != null) {
            setText(name.getName());

            File file = new File(name.getName());
            // A relative name resolves against the working directory; a missing path gets its icon
            // before the directory test.
            if (!file.exists()) {
                setGraphic(new ImageView(missingIcon));
            } else if (file.isDirectory()) {
                setGraphic(new ImageView(folderIcon));
            } else {
                setGraphic(new ImageView(fileIcon));
            }
        } else {
            setText(null);
            setGraphic(null);
        }
    }
}
