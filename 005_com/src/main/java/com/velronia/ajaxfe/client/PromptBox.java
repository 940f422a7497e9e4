/*
 * A modal dialog that collects a plain-text or masked answer. It hands the answer, together with
 * the caller's answerFlag and requestId, to a PromptBoxHandler. The constructor stores those
 * values in fields, calls buildLayout (which creates input and assigns layout), and then installs
 * layout as the dialog's widget. OK and Enter both route to submitAnswer, which accepts any text,
 * including empty text. Cancel only hides the dialog and never calls the handler. assignFocus lets
 * the caller place the cursor in the input.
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
	private TextBox input;
	private int requestId;
	private DockPanel layout;
	/**
	 * Carried through unchanged to the handler; nothing else in this class reads it.
	 */
	private boolean answerFlag;
	private PromptBoxHandler handler;
	
	public PromptBox(PromptBoxHandler handler, boolean answerFlag, int requestId, String title, String prompt, String defaultReply, boolean isPasswordRequired) {
		super(false, true);
		this.handler =handler;
		this.answerFlag = answerFlag;
		this.requestId = requestId;
		buildLayout(prompt, isPasswordRequired, defaultReply);
		setText(title);
		setWidget(layout);
	}
	
	private void buildLayout(String prompt, boolean isPasswordRequired, String defaultReply) {
		layout = new DockPanel();
		
		HTML message = new HTML(prompt);
		Button okButton = new Button(StringDecoder.xorDecode(""));
		Button cancelButton = new Button("");
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				submitAnswer();
			}
		});

		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		
		// PasswordTextBox is a subclass of TextBox, so one field holds either kind and the rest of
		// the setup treats both alike.
		if (isPasswordRequired) 
			input = new PasswordTextBox();
		else  {
			input = new TextBox();
		}

		if (defaultReply != null) {
			input.setText(defaultReply);
		}

		// The Enter listener is added after the branch, so it attaches to whichever box was
		// created.
		input.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent event) {
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					submitAnswer();
				}
			}
		});
		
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

		layout.add(center, DockPanel.NORTH);
		layout.add(buttons, DockPanel.SOUTH);
	}
	
	/**
	 * Relies on input having been created by the constructor's buildLayout call.
	 */
	public void assignFocus() {
		input.setFocus(true);
	}
	
	/**
	 * There is no length check here, so an empty box is delivered to the handler as empty text.
	 */
	private void submitAnswer() {
		handler.handlerAnswerAfterPrompt(input.getText(), answerFlag, requestId);
		this.hide();
	}
}
