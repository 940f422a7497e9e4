/*
 * Asks the user for one line of text in a modal dialog and reports the result to a handler
 * together with the id given at construction. The OK button and the Enter key share one submit
 * path, which refuses empty text with a browser alert and otherwise calls the handler and closes.
 * Cancel reports the id to the handler and closes without reading the text.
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
	private HTML messageLabel;
	private DockPanel mainPanel;
	private TextBox inputBox;
	
	/**
	 * Empty input keeps the dialog open; the handler is called before hide, so it runs while the
	 * dialog is still showing.
	 */
	private void submitInput(int id) {
		if (inputBox.getText().length() == 0) {
			Window.alert(StringDecoder.decode(""));
			return;
		}
		handler.inputBoxOkClicked(id, inputBox.getText());
		hide();
	}
	
	/**
	 * id is final so that the click and key handlers can capture it, and each instance reports the
	 * id it was built with.
	 */
	private void buildLayout(String message, final int id, String initialValue) {
		mainPanel = new DockPanel();
		messageLabel = new HTML(message);
		inputBox = new TextBox();
		final Button okBtn = new Button(StringDecoder.decode("")); 
		final Button cancelBtn = new Button(StringDecoder.decode(""));
		
		okBtn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				submitInput(id);
				
			}
		});
		
		cancelBtn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				handler.inputBoxCancelClicked(id);
				hide();
				
			}
		});
		
		inputBox.addKeyUpHandler(new KeyUpHandler() {
			
			@Override
			public void onKeyUp(KeyUpEvent event) {
				// Only Enter submits; other keys just edit the text.
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					submitInput(id);
				}
			}
		});

		
		// A null initial value leaves the box empty.
		if (initialValue != null) {
			inputBox.setText(initialValue);
		}
		
		VerticalPanel topPanel = new VerticalPanel();
		topPanel.setStyleName(StringDecoder.decode(""));
		
		messageLabel.setStyleName(StringDecoder.decode(""));
		inputBox.setStyleName(StringDecoder.decode(""));
		okBtn.setStyleName(StringDecoder.decode(""));
		cancelBtn.setStyleName(StringDecoder.decode(""));
		
		topPanel.add(messageLabel);
		topPanel.add(inputBox);
		FlowPanel fp = new FlowPanel();
		fp.add(okBtn);
		fp.add(cancelBtn);
		
		mainPanel.add(topPanel, DockPanel.NORTH);
		mainPanel.add(fp, DockPanel.SOUTH);
	}
	
	/**
	 * Auto-hide off and modal on, so clicking outside does not close the dialog.
	 */
	public InputBox(InputBoxHandler handler, int id, String title, String message, String initialValue) {
		super(false,true);
		this.handler = handler;
		setText(title);
		buildLayout(message, id, initialValue);
		setWidget(mainPanel);
	}
}
