/*
 * Asks the user for one line of text in a modal dialog and reports the result to an
 * InputBoxHandler, tagged with the caller's answerId. The OK button and the Enter key both call
 * submitValue, which refuses empty text with an alert and otherwise passes the text on and closes
 * the dialog. Cancel reports the same id to the handler, then closes.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class InputBox extends DialogBox {

	// Instance variables needed at various levels
	private InputBoxHandler handler = null;
	private HTML messageLabel = null;
	private TextBox textBox = null;
	private DockPanel layout = null;

	public InputBox(InputBoxHandler inputBoxHandler, int answerId, String title, String message, String initialText) {
		// Modal dialog
		super(false, true);
		this.handler = inputBoxHandler;

		this.setText(title);
		// buildLayout assigns layout, so it must run before setWidget.
		this.buildLayout(message, answerId, initialText);
		this.setWidget(this.layout);
	}

	/**
	 * answerId is passed back unchanged so that one handler can tell several prompts apart.
	 */
	private void submitValue(int answerId) {
		// Validate the values
		if (this.textBox.getText().length() == 0) {
			// Only empty text is refused; text made only of spaces passes. The dialog stays open
			// after the alert.
			Window.alert(StringDecoder.decode(""));
			return;
		}
		// Invoke the handler
		this.handler.inputBoxOkClicked(answerId, this.textBox.getText());
		// Hide ourselves
		this.hide();
	}

	private void buildLayout(String message, final int answerId, String initialText) {
		// Create the panel where the text box will go
		this.layout = new DockPanel();
		// Initialize some variables
		this.messageLabel = new HTML(message);
		this.textBox = new TextBox();
		final Button okButton = new Button(StringDecoder.decode(""));
		final Button cancelButton = new Button("");

		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent sender) {
				submitValue(answerId);
			}
		});

		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent sender) {
				// The handler learns of the cancel, with the same answerId, before the dialog
				// closes.
				handler.inputBoxCancelClicked(answerId);
				hide();
			}
		});

		this.textBox.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent sender) {
				int nativeKeyCode = sender.getNativeKeyCode();
				// Enter submits the same way as OK, including the empty-text check.
				if (nativeKeyCode == KeyCodes.KEY_ENTER) {
					submitValue(answerId);
				}
			}
		});
		// With a null initialText the box starts empty.
		if (initialText != null) {
			this.textBox.setText(initialText);
		}

		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName(StringDecoder.decode(""));
		this.messageLabel.setStyleName(StringDecoder.decode(""));
		this.textBox.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));

		vp.add(this.messageLabel);
		vp.add(this.textBox);

		FlowPanel fp = new FlowPanel();
		fp.add(okButton);
		fp.add(cancelButton);

		this.layout.add(vp, DockPanel.NORTH);
		this.layout.add(fp, DockPanel.SOUTH);
	}

}
