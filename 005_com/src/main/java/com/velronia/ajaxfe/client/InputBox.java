/*
 * A modal dialog that asks for one line of text and reports the result to an InputBoxHandler,
 * tagged with a request id. The constructor stores the handler and sets the caption. It then calls
 * buildLayout, which creates the widgets and assigns dockPanel, so setWidget must come after it.
 * The OK click and the Enter key both go through submitInput. That method rejects empty text with
 * an alert; otherwise it passes the text on and hides the dialog.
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
	private DockPanel dockPanel;
	private HTML message;
	private TextBox input;
	private InputBoxHandler handler;
	
	/**
	 * requestId is final so the anonymous listeners can capture it. Every callback from this
	 * dialog carries that same id, so the handler can tell which request is being answered.
	 */
	private void buildLayout(String prompt, final int requestId, String defaultReply) {
		dockPanel = new DockPanel();
		
		message = new HTML(prompt);
		input = new TextBox();
		Button okButton = new Button(StringDecoder.xorDecode(""));
		Button cancelButton = new Button("");
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				submitInput(requestId);
			}
		});

		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Cancel notifies the handler before hiding, so the caller learns that the request
				// ended without input.
				handler.inputBoxCancelClicked(requestId);
				hide();
			}
		});
		
		input.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent event) {
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					submitInput(requestId);
				}
			}
		});

		// A null default leaves the box as created; any non-null value, even an empty one, is
		// written in.
		if (defaultReply != null) {
			input.setText(defaultReply);
		}
		
		VerticalPanel center = new VerticalPanel();
		center.setStyleName(StringDecoder.xorDecode(""));
		message.setStyleName(StringDecoder.xorDecode(""));
		input.setStyleName(StringDecoder.xorDecode(""));
		okButton.setStyleName(StringDecoder.xorDecode(""));
		cancelButton.setStyleName(StringDecoder.xorDecode(""));
		
		center.add(message);
		center.add(input);
		FlowPanel buttons = new FlowPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);

		dockPanel.add(center, DockPanel.NORTH);
		dockPanel.add(buttons, DockPanel.SOUTH);
	}
	
	private void submitInput(int requestId) {
		// Only zero-length text is refused, so a single space passes. After the alert the dialog
		// stays open, and the user can correct the text and submit again.
		if (input.getText().length() == 0) {
			Window.alert(StringDecoder.xorDecode(""));
			return;
		}
		handler.inputBoxOkClicked(requestId, input.getText());
		hide();
	}
	
	public InputBox(InputBoxHandler handler, int requestId, String title, String prompt, String defaultReply) {
		// DialogBox(autoHide=false, modal=true): clicking outside does not close it, and input to
		// other widgets is blocked while it is shown.
		super(false, true);
		this.handler = handler;

		setText(title);
		buildLayout(prompt, requestId, defaultReply);
		setWidget(dockPanel);
	}
}
