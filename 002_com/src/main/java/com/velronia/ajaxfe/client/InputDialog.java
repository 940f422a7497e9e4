/*
 * Shows a modal dialog with a message, a single-line text box and OK and Cancel buttons, and
 * reports the typed text to a DialogCallback. OK and the Enter key both go through submit, which
 * rejects empty text with an alert and otherwise calls onConfirm, then hides. Cancel calls
 * onCancel with the same confirm code, then hides. The constructor builds the layout before
 * setWidget, because buildLayout is what creates it.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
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

/**
 * Simple dialog box with 2 buttons: OK and Cancel
 */
public class InputDialog extends DialogBox
{
	/**
	 * Receives every outcome; the handlers call it without a null check, so it must be set.
	 */
	private DialogCallback callback;
	private DockPanel layout;
	private HTML messageHtml;
	private TextBox inputBox;
	
	/*
	 * layout on Dialog box with an Ok and a Cancel button. Assign separate
	 * click listeners to each of these 2 buttons
	 */
	private void buildLayout(String message, final int confirmCode, String userInput)
	{
		layout = new DockPanel();
		messageHtml = new HTML(message);
		inputBox = new TextBox();
		
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));
		
		/* create the click handler for the OK button */
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				submit(confirmCode);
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
		
		// Lets Enter in the box submit exactly like OK, including the empty-text check.
		inputBox.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp( KeyUpEvent event){
				if (event.getNativeKeyCode() == 13){ // 13 for Enter 
					submit(confirmCode);
				}
			}
		});
		
		// A null value leaves the box empty; any other value pre-fills it, for example an existing
		// name to edit.
		if (userInput != null)
			inputBox.setText(userInput);
		
		String panelStyle = StringDecoder.decode("");
		String lblStyle = StringDecoder.decode("");
		String BtnStyle = StringDecoder.decode("");
		String LbxStyle = StringDecoder.decode("");

		VerticalPanel vp2 = new VerticalPanel();
		vp2.setStyleName(panelStyle);
		messageHtml.setStyleName(lblStyle);
		inputBox.setStyleName(LbxStyle);
		okButton.setStyleName(BtnStyle);
		cancelButton.setStyleName(BtnStyle);
		
		vp2.add(messageHtml);
		vp2.add(inputBox);
		
		FlowPanel flow = new FlowPanel();
		flow.add(okButton);
		flow.add(cancelButton);
		
		layout.add(vp2, DockPanel.NORTH);
		layout.add(flow, DockPanel.SOUTH);
	}
	
	private void submit(int confirmCode){
		// Only a zero-length string is rejected: " " passes and reaches onConfirm as-is, and after
		// the alert the dialog stays open.
		if (inputBox.getText().length() == 0){
			Window.alert(StringDecoder.decode(""));
			return;
		}
		// The text is read again here, so any edits made after the check are what the callback
		// receives.
		callback.onConfirm(confirmCode, inputBox.getText());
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
	public InputDialog(DialogCallback callback, int confirmCode, String title, String message, String userInput)
	{
		// Not auto-hiding and modal, so clicks outside neither close the dialog nor reach the page
		// beneath it.
		super(false, true);
		this.callback = callback;
		setText(title);
		buildLayout(message, confirmCode, userInput);
		setWidget(layout);
	}
}
