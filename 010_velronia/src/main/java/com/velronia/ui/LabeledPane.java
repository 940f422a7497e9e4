/*
 * A StackPane with a styled label pinned to the top centre over an inner content stack. Nodes
 * added through addContent gain a style class and are layered inside that inner stack.
 */
package com.velronia.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import unnamed.StringDecoder;

// + labeled pane
public class LabeledPane extends javafx.scene.layout.StackPane {

    private Node content;

    private Label label = new Label();
    private StackPane contentPane = new StackPane();

    public void setLabelText(String text) {
        // Pads the text with one space on each side, so Name becomes " Name ", and getLabelText
        // returns the padded form.
        label.setText(new StringBuilder(" ").append(text).append(" ").toString());
    }

    public Node getContent() {
        return content;
    }

    public void addContent(Node content) {
        // Each call adds another layered node with the style class; earlier nodes are not removed.
        content.getStyleClass().add(StringDecoder.decode(""));
        contentPane.getChildren().add(content);
    }

    public LabeledPane() {
        // label
        label.setText(StringDecoder.decode(""));
        label.getStyleClass().add(StringDecoder.decode(""));
        StackPane.setAlignment(label, Pos.TOP_CENTER);

        // stackpane
        this.getStyleClass().add(StringDecoder.decode(""));
        // Later StackPane children paint on top, so contentPane is drawn over the label.
        this.getChildren().addAll(label, contentPane);
    }

	public String getLabelText() {
		return label.getText();
	}
}
// - labeled pane
