/*
 * Holds only the FXML-injected tree view and defines no behaviour of its own.
 */
package com.velronia.syncrify.client.fx;

import javafx.fxml.FXML;
import javafx.scene.control.TreeView;

public class FileTreeController {
	
		
	  @FXML private  TreeView<String> treeView;

}
