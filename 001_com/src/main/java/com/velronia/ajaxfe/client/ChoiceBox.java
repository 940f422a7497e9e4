/*
 * Modal dialog showing a message above a drop-down list of choices, which reports the user's
 * decision to an InputBoxHandler. Each report is tagged with the index the caller supplied, so one
 * handler can serve several dialogs. OK passes the selected item's text, Cancel passes only the
 * index, and both then hide the dialog.
 */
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

public class ChoiceBox extends DialogBox
{
	private HTML messageHtml;
	private InputBoxHandler handler = null;
	private DockPanel layoutPanel;
	private ListBox choiceList;
	
	public ChoiceBox(InputBoxHandler handler, final int index, String title, String message, String[] choices, final int selectedIndex)
	{
		super(false, true); // AutoHide, Modal
		this.handler = handler;
		this.setText(title);
		// buildLayout must run before setWidget because it is what assigns layoutPanel; in the
		// other order the dialog would receive null.
		buildLayout(message, choices, index, selectedIndex);
		setWidget(layoutPanel);
	}
	
	private void confirmSelection(int index)
	{
		String selectedText = choiceList.getSelectedItemText();
		// The handler is called before hide(), so it runs while the dialog is still shown.
		handler.inputBoxOkClicked(index, selectedText);
		hide();
	}
	
	private void buildLayout(String message, String[] choices, final int index, final int selectedIndex)
	{
		layoutPanel = new DockPanel();
		messageHtml = new HTML(message);
		choiceList = new ListBox();
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));
		// Items are added in array order, so list position i holds choices[i].
		for (String choice : choices) {
			choiceList.addItem(choice);
		}
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				confirmSelection(index);
			}
		});
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Cancel reports only the index, not any text, so the handler can tell the two
				// outcomes apart.
				handler.inputBoxCancelClicked(index);
				hide();
			}
		});
		
		VerticalPanel centralPanel = new VerticalPanel();
		
		centralPanel.setStyleName(StringDecoder.decode(""));
		messageHtml.setStyleName(StringDecoder.decode(""));
		choiceList.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));
		
		centralPanel.add(messageHtml);
		centralPanel.add(choiceList);
		FlowPanel buttonPanel = new FlowPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		// The message and list sit at the top and the two buttons below them.
		layoutPanel.add(centralPanel, DockPanel.NORTH);
		layoutPanel.add(buttonPanel, DockPanel.SOUTH);
	}
}
