/*
 * Controller exposing only an FXML-injected tree view of strings.
 */
package com.velronia.syncrify.client.fx;

import javafx.fxml.FXML;
import javafx.scene.control.TreeView;

public class TreeController {

    @FXML
    private TreeView<String> fileTree;
}
