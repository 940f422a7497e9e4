/*
 * Renders FileNode items in a tree with the node's label and graphic, and colors the text by file
 * state: blue when missing on the server, green when missing on the client, red when modified,
 * light gray without access, black otherwise.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.fx.FileNode.FileState;

import javafx.scene.control.TreeCell;
import javafx.scene.paint.Color;

public class FileTreeCell <T> extends TreeCell<FileNode> {
	
	/*
	 * Update file color on the explorer tree based on its state
	 * */
	@Override
    public void updateItem(FileNode item, boolean empty) {
        // The superclass must update first so the cell's item and empty state are current.
        super.updateItem(item, empty);
        // Empty cells are fully reset because cells are reused for other rows as the tree scrolls.
        if (empty) {
            setText("");
            setGraphic(null);
            setUnderline(false);
            setTextFill(Color.BLACK);
        } else {
        	setText(item.getLabel());
        	if (item.getGraphic() != null) {
        		setGraphic(item.getGraphic());
        	}
        	// THIS CODE DETERMINES THE COLOR OF THE FILE EXPLORER
        	if (item != null && item.getState() != null) {
        		if (item.getState()==FileState.FS_NOT_ON_SERVER) {
        			setTextFill(Color.BLUE);
        		} else if (item.getState()==FileState.FS_NOT_ON_CLIENT) {
        			setTextFill(Color.GREEN);
        		} else if (item.getState()==FileState.FS_MODIFIED) {
        			setTextFill(Color.RED);
        		} else if (item.getState()==FileState.FS_NO_ACCESS) {
        			setTextFill(Color.LIGHTGRAY);
        		} else {
        			setTextFill(Color.BLACK);
        		}
        	} 
        	
        }
        
    }
    
}
