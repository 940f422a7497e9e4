/*
 * A dialog form that gathers settings for a shared link and returns them through
 * PublicLinkDialogHandler.publicLinkDialogClosed. The settings are type, duration, notify flag,
 * recipient name and emails, password, subject and message. buildLayout fills an 11-row, 2-column
 * grid with one labelled control per row and wires Send and Cancel. Four static fields carry the
 * last recipient name, email, CC and subject across instances: Send writes them after calling the
 * handler, and the next dialog's buildLayout reads them back. The sendNotice flag chooses between
 * two captions, headings and images, and is passed back unchanged to the handler.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;

import unnamed.StringDecoder;

public class PublicLinkDialog extends DialogBox {
	/**
	 * Static, so these are shared by every instance on the page; they stay null until the first
	 * Send that gets past the password check.
	 */
	public static String vEndUserName;
	public static String vEndUserEmail;
	public static String vCCEmail;
	public static String vSubject;
	
	/**
	 * Row indexes into the grid. The grid is created with 11 rows, so ROW_10 is the last usable
	 * row.
	 */
	private static final int ROW_0 = 0;
	private static final int ROW_1 = 1;
	private static final int ROW_2 = 2;
	private static final int ROW_3 = 3;
	private static final int ROW_4 = 4;
	private static final int ROW_5 = 5;
	private static final int ROW_6 = 6;
	private static final int ROW_7 = 7;
	private static final int ROW_8 = 8;
	private static final int ROW_9 = 9;
	private static final int ROW_10 = 10;

	PublicLinkDialogHandler handler;
	
	private Grid grid;
	ListBox typeList = new ListBox();
	ListBox durationList = new ListBox();
	TextBox endUserNameBox = new TextBox();
	TextBox endUserEmailBox = new TextBox();
	TextBox ccEmailBox = new TextBox();
	TextBox subjectBox = new TextBox();
	CheckBox notifyCheckBox = new CheckBox(StringDecoder.xorDecode(""));
	TextArea message = new TextArea();
	PasswordTextBox passwordBox;
	/**
	 * When true, Send is refused while the password box is empty.
	 */
	boolean passwordRequired;
	
	private Button sendButton = new Button(StringDecoder.xorDecode(""));
	private Button cancelButton = new Button("");
	
	public PublicLinkDialog(PublicLinkDialogHandler handler, 
			boolean sendNotice, String defaultMessage, int defaultDuration, 
			boolean defaultNotify, boolean passwordRequired) {
		super();
		passwordBox = new PasswordTextBox();
		this.handler = handler;
		this.passwordRequired = passwordRequired;
		
		if (sendNotice) {
			setText(StringDecoder.xorDecode(""));
		} else {
			setText(StringDecoder.xorDecode(""));
		}
		
		// This runs after buildLayout, so defaultMessage overwrites any remembered vSubject that
		// buildLayout restored into the subject box.
		buildLayout(sendNotice, defaultDuration, defaultNotify);
		subjectBox.setText(defaultMessage);
		
		setWidget(grid);
	}

	private void buildLayout(final boolean sendNotice, int defaultDuration, boolean defaultNotify) {
		grid = new Grid(11, 2);
		grid.setStyleName(StringDecoder.xorDecode(""));
		sendButton.setStyleName(StringDecoder.xorDecode(""));
		cancelButton.setStyleName(StringDecoder.xorDecode(""));
		
		sendButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// These rewrites happen before the password check, so the boxes are changed even
				// when Send is then refused.
				if (endUserEmailBox.getText() ==null || endUserEmailBox.getText().length() ==0) {
					endUserEmailBox.setText("");
				}
				if (endUserNameBox.getText() ==null || endUserNameBox.getText().length() ==0) {
					endUserNameBox.setText("");
				}
				// Checked only when the dialog was built with passwordRequired. The early return
				// keeps the dialog open and skips both the handler call and the saving of the
				// remembered values.
				if (passwordRequired && passwordBox.getText().length()==0) {
					Window.alert(StringDecoder.xorDecode(""));
					return;
				}
				
				// Duration is the selected item's value string parsed as an int, so it depends on
				// that value being numeric; a non-numeric value throws before the handler runs.
				// The link type is reduced to a boolean that is true only when the first typeList
				// entry is selected.
				handler.publicLinkDialogClosed(sendNotice, 
						Integer.parseInt(durationList.getValue(durationList.getSelectedIndex())), 
						typeList.getSelectedIndex() == 0, 
						endUserNameBox.getText(), 
						endUserEmailBox.getText(), 
						ccEmailBox.getText(), 
						subjectBox.getText(), message.getText(), 
						passwordBox.getText(), 
						notifyCheckBox.getValue());
				// The remembered values are saved only on Send and only after the handler call
				// returns; Cancel leaves the previous ones untouched.
				vEndUserEmail = endUserEmailBox.getText();
				vEndUserName =  endUserNameBox.getText();
				vCCEmail = ccEmailBox.getText();
				vSubject = subjectBox.getText();
				hide();
			}
		});
		
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		
		message.setVisibleLines(3);
		message.setWidth(StringDecoder.xorDecode(""));
		subjectBox.setWidth(StringDecoder.xorDecode(""));
		HTML logo = new HTML();
		String html = "";
		String div=  StringDecoder.xorDecode("");
		String divEnd = StringDecoder.xorDecode("");
		// Both branches build the heading as div, then text, then divEnd; they differ only in the
		// middle text.
		if (sendNotice) {
			html += div;
			html += StringDecoder.xorDecode("");
			html += divEnd;
			logo.setHTML(html);
		} else {
			html += div;
			html += StringDecoder.xorDecode("");
			html += divEnd;
			logo.setHTML(html);
		}
		Image logoImage = new Image();
		if (sendNotice) {
			logoImage.setUrl(StringDecoder.xorDecode(""));
			logoImage.setTitle(StringDecoder.xorDecode(""));
		} else {
			logoImage.setUrl(StringDecoder.xorDecode(""));
			logoImage.setTitle(StringDecoder.xorDecode(""));
		}
		logoImage.addStyleName(StringDecoder.xorDecode(""));
		grid.setWidget(ROW_0, 0, logoImage);
		grid.setWidget(ROW_0, 1, logo);
		grid.setWidget(ROW_1, 0, new Label(StringDecoder.xorDecode("")));
		typeList.addItem(StringDecoder.xorDecode(""));
		typeList.addItem(StringDecoder.xorDecode(""));
		
		// Each addItem takes display text and a value. The value, not the display text, is what
		// Send parses as the duration.
		durationList.addItem(StringDecoder.xorDecode(""), "");
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		durationList.addItem(StringDecoder.xorDecode(""), "");
		// defaultDuration is an index into the 13 items above, not a duration value; for example,
		// 0 selects the first item.
		durationList.setSelectedIndex(defaultDuration);
		
		grid.setWidget(ROW_1, 1, typeList);
		grid.setWidget(ROW_2, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_2, 1, durationList);
		// A blank label fills the left cell so the checkbox sits in the control column like the
		// other inputs.
		grid.setWidget(ROW_3, 0, new Label(" "));
		grid.setWidget(ROW_3, 1, notifyCheckBox);
		
		grid.setWidget(ROW_4, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_4, 1, endUserNameBox);
		grid.setWidget(ROW_5, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_5, 1, endUserEmailBox);
		grid.setWidget(ROW_6, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_6, 1, ccEmailBox);
		grid.setWidget(ROW_7, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_7, 1, passwordBox);
		grid.setWidget(ROW_8, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_8, 1, subjectBox);
		grid.setWidget(ROW_9, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_9, 1, message);
		
		grid.setWidget(ROW_10, 0, sendButton);
		grid.setWidget(ROW_10, 1, cancelButton);
		
		typeList.setTitle(StringDecoder.xorDecode(""));
		durationList.setTitle(StringDecoder.xorDecode(""));
		endUserNameBox.setTitle(StringDecoder.xorDecode(""));
		endUserEmailBox.setTitle(StringDecoder.xorDecode(""));
		ccEmailBox.setTitle(StringDecoder.xorDecode(""));
		subjectBox.setTitle(StringDecoder.xorDecode(""));
		message.setTitle(StringDecoder.xorDecode(""));
		notifyCheckBox.setTitle(StringDecoder.xorDecode(""));
		passwordBox.setTitle(StringDecoder.xorDecode(""));
		
		// Restores the values from the last Send. A null field means no Send has completed in this
		// page yet, so that box keeps its current text.
		if (vEndUserEmail != null) {
			endUserEmailBox.setText(vEndUserEmail);
		}
		if (vEndUserName != null) {
			endUserNameBox.setText(vEndUserName);
		}
		if (vCCEmail != null) {
			ccEmailBox.setText(vCCEmail);
		}
		if (vSubject != null) {
			subjectBox.setText(vSubject);
		}
		
		// Passing false sets the checkbox without firing a ValueChangeEvent.
		notifyCheckBox.setValue(defaultNotify, false);
	}
}
