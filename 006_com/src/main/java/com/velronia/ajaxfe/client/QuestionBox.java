/*
 * Shows a modal confirmation box that holds a message and two buttons. Each button reports the
 * caller's request id to the supplied InputBoxHandler and then hides the box. The constructor must
 * call buildLayout before setWidget, because dockPanel is null until buildLayout creates it.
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
	private DockPanel dockPanel; 
	private InputBoxHandler inputHandler;
	private HTML messageHtml;
	
	public QuestionBox(final InputBoxHandler handler, final int requestId, String title, String message) {
		// Passing autoHide false and modal true means a click outside neither closes the box nor
		// reaches other widgets, so it closes only through a button or a direct hide call.
		super(false, true);
		inputHandler = handler;
		setText(StringDecoder.decode(""));
		
		buildLayout(message, requestId); 
		setWidget(dockPanel);
	}
	
	private void buildLayout(String message, final int requestId) {
		dockPanel = new DockPanel();
		messageHtml = new HTML(message);
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));
	    
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// The handler is called before hide runs. It receives an empty answer because this
				// box has no input field, so only the request id matters to it.
				inputHandler.inputBoxOkClicked(requestId, "");
				QuestionBox.this.hide();
			}
		});
		
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				inputHandler.inputBoxCancelClicked(requestId);
				QuestionBox.this.hide();
			}
		});

		VerticalPanel flowPanel = new VerticalPanel();		
	    flowPanel.setStyleName(StringDecoder.decode(""));
		messageHtml.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));		

		flowPanel.add(messageHtml);
	    
	    FlowPanel southPanel = new FlowPanel();
	    
		southPanel.add(okButton); 
		southPanel.add(cancelButton); 
		
	    // Message above and buttons below: DockPanel places the NORTH and SOUTH children in those
	    // two positions.
	    dockPanel.add(flowPanel, DockPanel.NORTH);
	    dockPanel.add(southPanel, DockPanel.SOUTH);
 	}

}
