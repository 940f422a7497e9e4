/*
 * Holds one tree entry's data: its FolderEntry, path, name and a folder flag, and hands out an
 * icon chosen by that flag.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.FolderEntry;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Tree entry data for a backup location, with an icon created on first use
 */
@SuppressWarnings({ "unused" })
public class FileTreeItem {
	FolderEntry node;
	boolean folder;
	ImageView icon;

	String path;
	String name;

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isFolder() {
		return folder;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	// Built on the first call and cached. The folder flag must be set before then, because later
	// setFolder calls leave the icon unchanged.
	public ImageView getIcon() {
		if (this.icon == null) {
			if (folder) {
				this.icon = new ImageView(new Image("/images/folder_open_16.gif"));
			} else {
				this.icon = new ImageView(new Image("/images/file_16.gif"));
			}
		}

		return this.icon;
	}
}
