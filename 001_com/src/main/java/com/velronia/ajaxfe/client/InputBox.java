/*
 * Asks for one line of text in a modal dialog and reports the result to an InputBoxHandler
 * together with the caller's requestId, so one handler can tell several boxes apart. The OK button
 * and the Enter key both go through submitInput. It rejects empty text with a browser alert and
 * keeps the dialog open; otherwise it passes the text on and hides. Cancel reports only the
 * requestId and hides.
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

	private InputBoxHandler handler;
	private DockPanel mainPanel;
	private TextBox inputField;
	private HTML messageHtml;

	/**
	 * Only zero length is rejected. Text made only of spaces has a non-zero length, so it is
	 * passed on.
	 */
	private void submitInput(int requestId){
		if ( inputField.getText().length() == 0 ){
			Window.alert(StringDecoder.decode(""));					
		} else {
			handler.inputBoxOkClicked(requestId, inputField.getText());
			hide();
		}
	}
	
	private void buildUi(String message, final int requestId, String content) {
		mainPanel = new DockPanel();
		
		messageHtml = new HTML(message);		
		inputField = new TextBox();
		
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));		
		
		okButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent arg0) {
				submitInput(requestId);
			}});
		
		cancelButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent arg0) {
				handler.inputBoxCancelClicked(requestId);
				hide();
			}});		
		// Enter is checked on key-up, so it submits the same way a click on OK does, including the
		// empty-text alert.
		inputField.addKeyUpHandler(new KeyUpHandler(){
			@Override
			public void onKeyUp(KeyUpEvent event) {
				if ( event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					submitInput(requestId);
				}
			}});		
		// With null content the field keeps its initial text instead of receiving a null.
		if ( content != null ){
			inputField.setText(content);
		}
		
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
	 * buildUi has to run before setWidget, because it is what creates mainPanel.
	 */
	public InputBox(InputBoxHandler handler, int requestId, String title, String message, String content) {
		super(false, true);

		this.handler = handler;
		
		setText(title);
		buildUi(message, requestId, content);
	
		setWidget(mainPanel);
	}

}
