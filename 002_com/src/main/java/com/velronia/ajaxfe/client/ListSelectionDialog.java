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

/**
 * Simple Dialog Box with title bar, content (html), OK, CANCEL buttons.
 * 
 * Calling code should implement DialogCallback to get notified when user
 * hits OK (onConfirm) or CANCEL (onCancel)
 */
public class ListSelectionDialog extends DialogBox
{
	
	private DialogCallback callback;
	private DockPanel layout;
	private HTML messageHtml;
	private ListBox listBox;
	
	/*
	 * layout on Dialog box with an Ok and a Cancel button. Assign separate
	 * click listeners to each of these 2 buttons
	 */
	private void buildLayout(String message, String[] msgs, final int confirmCode, final int cancelCode)
	{
		layout = new DockPanel();
		messageHtml = new HTML(message);
		listBox = new ListBox();
		
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));
		
		for (String msg: msgs){
			listBox.addItem(msg);
		}
		
		/* create the click handler for the OK button */
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				confirmSelection(confirmCode);
			}
		});
		
		/* create the click handler for the Cancel button */
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				callback.onCancel(confirmCode);
				hide();
			}
		});
		
		String panelStyle = StringDecoder.decode("");
		String lblStyle = StringDecoder.decode("");
		String BtnStyle = StringDecoder.decode("");
		String LbxStyle = StringDecoder.decode("");

		VerticalPanel vp2 = new VerticalPanel();
		vp2.setStyleName(panelStyle);
		messageHtml.setStyleName(lblStyle);
		listBox.setStyleName(LbxStyle);
		okButton.setStyleName(BtnStyle);
		cancelButton.setStyleName(BtnStyle);
		
		vp2.add(messageHtml);
		vp2.add(listBox);
		
		FlowPanel flow = new FlowPanel();
		flow.add(okButton);
		flow.add(cancelButton);
		
		
		layout.add(vp2, DockPanel.NORTH);
		layout.add(flow, DockPanel.SOUTH);
	}
	
	private void confirmSelection(int confirmCode){
		String userSelection = listBox.getSelectedItemText();
		callback.onConfirm(confirmCode, userSelection);
		hide();
	}
	
	/**
	 * constructor
	 * 
	 * @param callback
	 * @param confirmCode
	 * @param title
	 * @param message
	 */
	public ListSelectionDialog(DialogCallback callback, int confirmCode, String title, String message, String[] msgs, int cancelCode)
	{
		super(false, true);
		this.callback = callback;
		setText(title);
		buildLayout(message, msgs, confirmCode, cancelCode);
		setWidget(layout);
	}
}
