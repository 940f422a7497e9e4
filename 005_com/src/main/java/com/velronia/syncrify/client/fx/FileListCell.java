/*
 * Renders excluded-file entries in a list, each with a file, folder or missing icon taken from the
 * disk at render time.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.ExcludedFileEntry;

import java.io.File;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import unnamed.StringDecoder;

public class FileListCell<T> extends ListCell<ExcludedFileEntry> {

	/**
	 * The three images are loaded once and shared, while each cell wraps one in a new ImageView.
	 */
	public static final Image fileIcon    = new Image(StringDecoder.xorDecode(""));
	public static final Image folderIcon  = new Image(StringDecoder.xorDecode(""));
	public static final Image missingIcon = new Image(StringDecoder.xorDecode(""));
	
  @Override
  public void updateItem(ExcludedFileEntry item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so empty cells must clear both text and icon, or they would show stale
		// content.
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
		} else {
			setText(item.getName());
			// The entry name serves as the file path, so a relative name resolves against the
			// working directory.
			File fi = new File(item.getName());
			if (!fi.exists()) {
				setGraphic(new ImageView(missingIcon));
			} else {
				if (fi.isDirectory()) {
					setGraphic(new ImageView(folderIcon));
				} else {
					setGraphic(new ImageView(fileIcon));
				}
			}
		}
	}
}
