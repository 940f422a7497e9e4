/*
 * A modal dialog that shows a message above a list of choices, with OK and Cancel buttons. OK
 * reports the selected item text and the dialog id to the InputBoxHandler, Cancel reports only the
 * id, and both then hide the dialog. buildUi must run before setWidget because it creates the
 * dockPanel that becomes the dialog content.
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
	private InputBoxHandler handler;
	private HTML messageHtml;
	private ListBox listBox;
	private DockPanel dockPanel;

	public ChoiceBox(InputBoxHandler handler, final int id, String title, String message, String[] choices, int currentChoice)
	{
		// GWT DialogBox(autoHide, modal): the dialog does not close on outside clicks and blocks
		// input to the rest of the page.
		super(false,true);
		this.handler = handler;
		setText(title);

		buildUi(message, choices, id, currentChoice);
		setWidget(dockPanel);

		
	}

	private void okClicked(int id) 
	{
		// The handler receives the item's display text rather than its index, so duplicate choices
		// cannot be told apart.
		String selected = listBox.getSelectedItemText();
		handler.inputBoxOkClicked(id, selected);
		hide();
	}

	private void buildUi(String message, String[] choices, final int id, int currentChoice)
	{
		dockPanel = new DockPanel();
		messageHtml = new HTML(message);
		listBox = new ListBox();

		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));

		// Items are added in array order; an empty array leaves the list empty.
		for (String choice : choices)
			listBox.addItem(choice);
		
		okButton.addClickHandler(new ClickHandler() 
		{
			@Override
			public void onClick(ClickEvent event) 
			{
				okClicked(id);
			}
		});

		cancelButton.addClickHandler(new ClickHandler() 
		{
			@Override
			public void onClick(ClickEvent event) 
			{
				handler.inputBoxCancelClicked(id);
				ChoiceBox.this.hide();
			}
		});

		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName(StringDecoder.decode(""));
		messageHtml.setStyleName(StringDecoder.decode(""));
		listBox.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));
		vp.add(messageHtml);
		vp.add(listBox);

		FlowPanel fp = new FlowPanel();
		fp.add(okButton);
		fp.add(cancelButton);

		// Message and list sit at the top, and the buttons sit below in the south slot.
		dockPanel.add(vp, DockPanel.NORTH);
		dockPanel.add(fp, DockPanel.SOUTH);
	}
}
