/*
 * Shows a message with one button that only hides the dialog; no caller is told when it closes, so
 * it suits notices that need no answer.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class MessageDialog extends DialogBox
{
	/**
	 * constructor
	 * 
	 * @param title
	 * @param message
	 * @param buttonLabel
	 */
	public MessageDialog(String title, String message,
			String buttonLabel)
	{
		setText(title);
		// The caller supplies the button label, unlike the other dialogs here, which take their
		// labels from StringDecoder.
		Button okButton = new Button(buttonLabel);
		
		/* create the click handler for the OK button */
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				hide();
			}
		});
		
		String BtnStyle = StringDecoder.decode("");
		okButton.setStyleName(BtnStyle);

		VerticalPanel vp = new VerticalPanel();
		String LblStyle = StringDecoder.decode("");
		// The message is set as HTML, so callers must escape any text meant to appear literally.
		HTML messageHtml = new HTML(message);
		messageHtml.setStyleName(LblStyle);
		vp.add(messageHtml);
		vp.add(okButton);
		// Centres only the button; the message keeps the panel's default alignment.
		vp.setCellHorizontalAlignment(okButton, HasHorizontalAlignment.ALIGN_CENTER);
				
		setWidget(vp);
	}
}
