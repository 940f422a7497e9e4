/*
 * Asks for one text answer in a modal dialog, masking the input when requested. The answer goes to
 * a PromptBoxHandler together with the isPassword flag and the promptId given at construction. OK
 * and Enter both call submitAnswer, which sends the text exactly as typed, even when empty, and
 * closes the dialog. Cancel only closes it, without calling the handler.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class PromptBox extends DialogBox {

	// Instance variables needed at various levels
	private TextBox textBox = null;
	private DockPanel layout = null;
	private PromptBoxHandler handler = null;
	/**
	 * Passed to the handler unchanged; it does not control masking, which comes from isMasked.
	 */
	private boolean isPassword = true;
	private int promptId;

	public PromptBox(PromptBoxHandler handler, boolean isPassword, int promptId, String title, String message, String initialText, boolean isMasked) {
		// Modal dialog
		super(false, true);

		// Assign them to local instance variables
		this.handler = handler;
		this.isPassword = isPassword;
		this.promptId = promptId;

		// Build the layout
		this.buildLayout(message, isMasked, initialText);
		this.setText(title);
		// layout exists only after buildLayout has run, which is why that call comes first.
		this.setWidget(this.layout);
	}

	/**
	 * Works any time after construction, because buildLayout always creates textBox.
	 */
	public void assignFocus() {
		this.textBox.setFocus(true);
	}

	private void buildLayout(String message, boolean masked, String initialText) {
		// Create the panel where the text box will go
		this.layout = new DockPanel();
		// Initialize some variables
		HTML messageLabel = new HTML(message);
		final Button okButton = new Button(StringDecoder.decode(""));
		final Button cancelButton = new Button("");

		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent sender) {
				submitAnswer();
			}
		});

		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent sender) {
				// Cancel closes without notifying the handler, so the caller is never told of it.
				hide();
			}
		});
		// Create the text box
		if (masked) {
			// PasswordTextBox is a TextBox subclass, so the same field and handlers serve both
			// cases.
			this.textBox = new PasswordTextBox();
		} else {
			this.textBox = new TextBox();
		}
		if (initialText != null) {
			this.textBox.setText(initialText);
		}

		this.textBox.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent sender) {
				int nativeKeyCode = sender.getNativeKeyCode();
				// Enter submits exactly like OK.
				if (nativeKeyCode == KeyCodes.KEY_ENTER) {
					submitAnswer();
				}
			}
		});

		// ----- Assemble everything together
		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName(StringDecoder.decode(""));
		messageLabel.setStyleName(StringDecoder.decode(""));
		this.textBox.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));

		vp.add(messageLabel);
		vp.add(this.textBox);

		FlowPanel fp = new FlowPanel();
		fp.add(okButton);
		fp.add(cancelButton);

		this.layout.add(vp, DockPanel.NORTH);
		this.layout.add(fp, DockPanel.SOUTH);
	}

	private void submitAnswer() {
		// The text is not checked; an empty answer is passed on like any other.
		this.handler.handlerAnswerAfterPrompt(this.textBox.getText(), this.isPassword, this.promptId);
		this.hide();
	}

}
