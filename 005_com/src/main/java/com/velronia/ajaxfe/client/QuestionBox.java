/*
 * A modal confirmation with only a message and two buttons that reuses InputBoxHandler. OK reports
 * inputBoxOkClicked with the request id and a fixed reply, and Cancel reports
 * inputBoxCancelClicked; both then hide the dialog. The constructor stores the handler before
 * building the layout. The listeners read that field when clicked.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class QuestionBox extends DialogBox {
	private DockPanel layout;
	private InputBoxHandler handler;
	private HTML message;
	
	private void buildLayout(String prompt, final int requestId) {
		layout = new DockPanel();
		
		message = new HTML(prompt);
		Button okButton = new Button(StringDecoder.xorDecode(""));
		Button cancelButton = new Button("");
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// No text is collected here, so the reply argument is always the same literal.
				handler.inputBoxOkClicked(requestId, "");
				hide();
			}
		});

		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				handler.inputBoxCancelClicked(requestId);
				hide();
			}
		});
		
		VerticalPanel center = new VerticalPanel();
		center.setStyleName(StringDecoder.xorDecode(""));
		message.setStyleName(StringDecoder.xorDecode(""));
		okButton.setStyleName(StringDecoder.xorDecode(""));
		cancelButton.setStyleName(StringDecoder.xorDecode(""));
		
		center.add(message);
		FlowPanel buttons = new FlowPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);

		layout.add(center, DockPanel.NORTH);
		layout.add(buttons, DockPanel.SOUTH);
	}
	
	public QuestionBox(InputBoxHandler handler, int requestId, String title, String prompt) {
		// Not auto-hiding and modal, the same settings as InputBox.
		super(false, true);
		this.handler = handler;
		// The caption is a fixed string; the title parameter is never read by this constructor.
		setText(StringDecoder.xorDecode(""));
		buildLayout(prompt, requestId);
		setWidget(layout);
	}
}
