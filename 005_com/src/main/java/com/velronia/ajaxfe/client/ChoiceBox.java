package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class ChoiceBox extends DialogBox {

	private DockPanel dockPanel;
	private HTML messageLabel;
	private ListBox choiceList;
	private InputBoxHandler handler;
	
	public ChoiceBox(final InputBoxHandler handler, final int id, String windowTitle, String message, String[] choices, int defaultIndex) {
		super(false, true);
		
		this.handler = handler;
		
		// Window Title
		setText(windowTitle);

		// Build the layout
		buildLayout( message, choices, id, defaultIndex);

		// Add the dockPanel at the end, when everything has been added to it.
		setWidget(dockPanel);
	}

	private void notifyOkClicked(int id) {
		String choice = choiceList.getSelectedItemText();
		handler.inputBoxOkClicked(id, choice);
		hide();		
	}
	
	private void buildLayout(String message, String[] choices, final int id, int defaultIndex) {
		// Container for the dialog content
		dockPanel = new DockPanel();
		messageLabel = new HTML(message);		

		// list box
		choiceList = new ListBox();
		
		// buttons
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button("");
		
		// add the choices
		for (String choice : choices) {
			choiceList.addItem(choice);
		}
	
		// Pass the selected choice to the handler
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				notifyOkClicked(id);
			}
		});

		// Add a handler to close the DialogBox
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				handler.inputBoxCancelClicked(id);
				hide();
			}
		});
		
		// Layout
		VerticalPanel inputVPanel = new VerticalPanel();
		
		inputVPanel.setStyleName(StringDecoder.decode(""));
		messageLabel.setStyleName(StringDecoder.decode(""));
		choiceList.setStyleName(StringDecoder.decode("")) ;
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));
		
		// Message and field
		inputVPanel.add(messageLabel) ;
		inputVPanel.add(choiceList) ;
		
		// Put the OK and Cancel buttons in a flow panel
		FlowPanel fp = new FlowPanel() ;		
		fp.add(okButton) ;
		fp.add(cancelButton) ;

		dockPanel.add(inputVPanel, DockPanel.NORTH) ;
		dockPanel.add(fp, DockPanel.SOUTH) ;		
	}
}
