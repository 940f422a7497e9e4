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

/**
 * Simple dialog box with 2 buttons: OK and Cancel
 */
public class ConfirmDialog extends DialogBox {
	private DialogCallback callback;
	private DockPanel layout;
	private HTML messageHtml;

	/*
	 * layout on Dialog box with an Ok and a Cancel button. Assign separate
	 * click listeners to each of these 2 buttons
	 */
	private void buildLayout(String message, final int confirmCode) {
		layout = new DockPanel();
		messageHtml = new HTML(message);

		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));

		/* create the click handler for the OK button */
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				callback.onConfirm(confirmCode, "");
				hide();
			}
		});

		/* create the click handler for the Cancel button */
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				callback.onCancel(confirmCode);
				hide();
			}
		});

		String panelStyle = StringDecoder.decode("");
		String lblStyle = StringDecoder.decode("");
		String BtnStyle = StringDecoder.decode("");

		VerticalPanel vp2 = new VerticalPanel();
		vp2.setStyleName(panelStyle);
		messageHtml.setStyleName(lblStyle);
		okButton.setStyleName(BtnStyle);
		cancelButton.setStyleName(BtnStyle);

		vp2.add(messageHtml);

		FlowPanel flow = new FlowPanel();
		flow.add(okButton);
		flow.add(cancelButton);

		layout.add(vp2, DockPanel.NORTH);
		layout.add(flow, DockPanel.SOUTH);
	}

	/**
	 * constructor
	 * 
	 * @param callback
	 * @param confirmCode
	 * @param title
	 * @param message
	 */
	public ConfirmDialog(DialogCallback callback, int confirmCode, String title, String message) {
		super(false, true);
		this.callback = callback;
		setText(StringDecoder.decode(""));
		buildLayout(message, confirmCode);
		setWidget(layout);
	}
}
