package com.velronia.syncrify.client.fx;

import javafx.scene.control.TreeCell;
import javafx.scene.paint.Color;

/**
 * Custom cell for client tree view nodes
 *
 * This subclass is used to implement file state icon and text.
 *
 * @param <T>
 */
public class FileStateTreeCell<T> extends TreeCell<FileNode2>
{
	@Override
	public void updateItem(FileNode2 item, boolean empty)
	{
		super.updateItem(item, empty);

		if (empty)
		{
			// The cell has no item, clear the display
			setText("");
			setGraphic(null);
			setUnderline(false);
			setTextFill(Color.BLACK);
		}
		else
		{
			// Set the text and image
			setText(item.getDisplayName());

			if (item.getIcon() != null) {
				setGraphic(item.getIcon());
			}

			if (item != null && item.getState() != null)
			{
				// Change the color by the status of the file
				if (item.getState() == FileNode2.FileState.FS_NOT_ON_SERVER) {
					setTextFill(Color.BLUE);
				} else if (item.getState() == FileNode2.FileState.FS_NOT_ON_CLIENT) {
					setTextFill(Color.GREEN);
				} else if (item.getState() == FileNode2.FileState.FS_MODIFIED) {
					setTextFill(Color.RED);
				} else if (item.getState() == FileNode2.FileState.FS_NO_ACCESS) {
					setTextFill(Color.LIGHTGRAY);
				} else {
					setTextFill(Color.BLACK);
				}
			}
		}
	}
}
