/*
 * Shows a modal prompt with a message and a single input field, and hands the typed text to a
 * PromptBoxHandler together with the isPassword flag and promptId given at construction. The OK
 * button and the Enter key both call submitAnswer; Cancel hides the dialog without telling the
 * handler. Whether the field masks its input is chosen by isHelpRequired, while isPassword is only
 * forwarded to the handler.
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

	private PromptBoxHandler handler;
	private int promptId;
	private DockPanel mainPanel;
	private TextBox inputField;
	private boolean isPassword;
	
	/**
	 * No check is made on the text, so an empty answer is passed to the handler like any other.
	 */
	private void submitAnswer(){
		handler.handlerAnswerAfterPrompt(inputField.getText(), isPassword, promptId);
		hide();		
	}
	
	/**
	 * Public so a caller can move focus into the field after showing the dialog. inputField exists
	 * once the constructor has returned.
	 */
	public void assignFocus(){
		inputField.setFocus(true);
	}
	
	private void buildUi(String message, boolean includeHelp, String content) {
		mainPanel = new DockPanel();

		HTML messageHtml = new HTML(message);		
		
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));		
		
		okButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent arg0) {
				submitAnswer();
			}});
		
		cancelButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent arg0) {
				// The handler is not called here, so the caller gets no notice that the prompt was
				// dismissed.
				hide();
			}});		
		
		// The flag selects a masked PasswordTextBox for the input
		if ( includeHelp ){
			inputField = new PasswordTextBox();
		} else {
			inputField = new TextBox();
		}
		if ( content != null ){
			inputField.setText(content);
		}
		
		// Added after the branch above, because the field object is only created there.
		inputField.addKeyUpHandler(new KeyUpHandler(){
			@Override
			public void onKeyUp(KeyUpEvent event) {
				if ( event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					submitAnswer();
				}				
			}});
		
		VerticalPanel vpanel = new VerticalPanel();
		vpanel.setStyleName(StringDecoder.decode(""));
	
		messageHtml.setStyleName(StringDecoder.decode(""));
		inputField.setStyleName(StringDecoder.decode(""));

		okButton.setStyleName(StringDecoder.decode(""));		
		cancelButton.setStyleName(StringDecoder.decode(""));
		
		vpanel.add(messageHtml);
		vpanel.add(inputField);
		
		FlowPanel flowPanel = new FlowPanel();

		flowPanel.add(okButton);
		flowPanel.add(cancelButton);
		
		mainPanel.add(vpanel, DockPanel.NORTH);
		mainPanel.add(flowPanel, DockPanel.SOUTH);
		
	}
	
	/**
	 * The handler, isPassword and promptId are stored before buildUi. The click and key handlers
	 * read them only when the user acts, by which point all three are set.
	 */
	public PromptBox(PromptBoxHandler handler, boolean isPassword, int promptId, String title, String message, String content, boolean isHelpRequired) {
		super(false, true);

		this.handler = handler;
		this.isPassword = isPassword;
		this.promptId = promptId;
		
		buildUi(message, isHelpRequired, content);
		
		setText(title);
		setWidget(mainPanel);
	}
}
