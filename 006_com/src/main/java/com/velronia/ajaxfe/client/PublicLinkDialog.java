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

/**
 *         <p>
 *         Implements a public link dialog UI element. There are two ways to use
 *         this element as far as its UI is concerned. One of them can be used
 *         for creation of link, where as the other one is use for modification
 *         of existing link.
 *         </p>
 */
public class PublicLinkDialog extends DialogBox {

	
	/********************************************************
	 * 
	 * Fields
	 *
	 ********************************************************/
	//Row indexes in the grid
	private static final int ROW_TITLE = 0;
	private static final int ROW_MODE = 1;
	private static final int ROW_EXPIRY = 2;
	private static final int ROW_NOTIFY = 3;
	private static final int ROW_END_USER_NAME = 4;
	private static final int ROW_END_USER_EMAIL = 5;
	private static final int ROW_CC_EMAIL = 6;
	private static final int ROW_PASSWORD = 7;
	private static final int ROW_SUBJECT = 8;
	private static final int ROW_MESSAGE = 9;
	private static final int ROW_BUTTONS = 10;

	private Grid layoutGrid;  //Grid based layout panel
	PublicLinkDialogHandler handler; //The handler
	boolean requirePassword; //If password is required
	
	//All input fields
	ListBox modeList = new ListBox();
	ListBox expiryList = new ListBox();
	TextBox endUserNameBox = new TextBox();
	TextBox endUserEmailBox = new TextBox();
	TextBox ccEmailBox = new TextBox();
	TextBox subjectBox = new TextBox();
	CheckBox notifyCheckBox = new CheckBox(
			StringDecoder.decode("")
			);
	TextArea messageArea = new TextArea();
	private Button okButton = new Button(StringDecoder.decode(""));
	private Button cancelButton = new Button(
			StringDecoder.decode(""));
	PasswordTextBox passwordBox = new PasswordTextBox();

	
	//*** Static fields remembering the last entered values
	
	//The email address of the end user
	public static String vEndUserEmail;
	//Name of the user
	public static String vEndUserName;
	//CC email address
	public static String vCCEmail;
	//Subject text
	public static String vSubject;

	
	/********************************************************
	 * 
	 * Methods
	 *
	 ********************************************************/
	
	/**
	 * Constructs a createNew (true) or modify (false) based on the parameters
	 * @param handler			The handler to receive answer after user clicks Ok
	 * @param createNew			Tells if its a request to create a new link (true) or modify
	 * 							the existing name link (false)
	 * @param vSubject			Default subject to be populated
	 * @param selection			index in list as a default selection
	 * @param vNotify			Notify to be selected by default
	 * @param requirePassword	Tells if a password must be entered before the dialog
	 * can be closed with Ok.
	 */
	public PublicLinkDialog(PublicLinkDialogHandler handler, boolean createNew, String vSubject,
			int selection, boolean vNotify, boolean requirePassword) {

		this.handler = handler;
		this.requirePassword = requirePassword;
		if (createNew)
			 setText(StringDecoder.decode(""));
		else setText(StringDecoder.decode(""));
		buildUi(createNew, selection, vNotify); //Build the UI
		subjectBox.setText(vSubject);
		setWidget(layoutGrid); //Setting the outermost widget in DialogBox, which is Base class		
	}

	/**
	 * Builds a UI elements and assigning it to the layout panel that includes
	 * buttons, a title text as well as input fields.
	 * @param createNew
	 * @param selection
	 * @param vNotify
	 */
	private void buildUi(final boolean createNew, int selection, boolean vNotify) {

		layoutGrid = new Grid(11, 2);
		layoutGrid.setStyleName(StringDecoder.decode(
				""));

		okButton.setStyleName(StringDecoder.decode(
				""));
		cancelButton.setStyleName(StringDecoder.decode(
				""));

		//Adding click handler to the Ok button
		okButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {	
				//The email field is blank, populate it
				if (endUserEmailBox.getText() == null || endUserEmailBox.getText().length() == 0){
					endUserEmailBox.setText("");
				}
				//The name field is blank, populate it
				if (endUserNameBox.getText() == null || endUserNameBox.getText().length() == 0){
					endUserNameBox.setText("");
				}
				
				//If password is required and the password box is left blank, return to let the user try again
				if (requirePassword && passwordBox.getText().length() == 0){
					Window.alert(StringDecoder.decode(""));
					return;
				}
				
				//Send data back to the handler, data from various UI fields
				handler.publicLinkDialogClosed(createNew,
						Integer.parseInt(expiryList.getValue(expiryList.getSelectedIndex ())),
						modeList.getSelectedIndex () == 0 ? true : false, 
								endUserNameBox.getText(), endUserEmailBox.getText(), ccEmailBox.getText(),
								subjectBox.getText(), messageArea.getText(), passwordBox.getText(),
								notifyCheckBox.getValue());
				
				vEndUserEmail = endUserEmailBox.getText();
				vEndUserName = endUserNameBox.getText();
				vCCEmail = ccEmailBox.getText();
				vSubject = subjectBox.getText();
				hide();
			}
		});

		//Adding click handler to the Cancel button
		cancelButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) { //Closes the dialog
				hide();
			}
		});

		messageArea.setVisibleLines(3);
		messageArea.setWidth(StringDecoder.decode(""));
		subjectBox.setWidth(StringDecoder.decode(""));

		//Title
		HTML title = new HTML();
		String colorSpan = StringDecoder.decode("");
		String endColorSpan = StringDecoder.decode("");
		if (createNew)
			title.setHTML(colorSpan
					+ StringDecoder.decode("")
					+ endColorSpan);
		else
			title.setHTML(colorSpan
					+ StringDecoder.decode("")
					+ endColorSpan);

		//Image
		Image image = new Image();
		if (createNew) {
			image.setUrl(StringDecoder
					.decode(""));
			image.setTitle(StringDecoder
					.decode(""));
		} else {
			image.setUrl(StringDecoder
					.decode(""));
			image.setTitle(StringDecoder
					.decode(""));
		}
		image.addStyleName(
				StringDecoder.decode(""));

		layoutGrid.setWidget(ROW_TITLE, 0, image);
		layoutGrid.setWidget(ROW_TITLE, 1, title);
		layoutGrid.setWidget(ROW_MODE, 0, new Label(
				StringDecoder.decode("")));
		modeList.addItem(StringDecoder.decode(""));
		modeList.addItem(StringDecoder.decode(""));

		expiryList.addItem(StringDecoder.decode(""),"");
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),
				StringDecoder.decode(""));
		expiryList.setSelectedIndex(selection);

		layoutGrid.setWidget(ROW_MODE, 1, modeList);
		layoutGrid.setWidget(ROW_EXPIRY, 0, new Label(
				StringDecoder.decode("")));
		layoutGrid.setWidget(ROW_EXPIRY, 1, expiryList);
		layoutGrid.setWidget(ROW_NOTIFY, 0, new Label(
				StringDecoder.decode("")));
		layoutGrid.setWidget(ROW_NOTIFY, 1, notifyCheckBox);
		layoutGrid.setWidget(ROW_END_USER_NAME, 0, new Label(
				StringDecoder.decode("")));
		layoutGrid.setWidget(ROW_END_USER_NAME, 1, endUserNameBox);
		layoutGrid.setWidget(ROW_END_USER_EMAIL, 0, new Label(
				StringDecoder.decode("")));
		layoutGrid.setWidget(ROW_END_USER_EMAIL, 1, endUserEmailBox);
		layoutGrid.setWidget(ROW_CC_EMAIL, 0, new Label(
				StringDecoder.decode("")));
		layoutGrid.setWidget(ROW_CC_EMAIL, 1, ccEmailBox);
		layoutGrid.setWidget(ROW_PASSWORD, 0, new Label(
				StringDecoder.decode("")));
		layoutGrid.setWidget(ROW_PASSWORD, 1, passwordBox);
		layoutGrid.setWidget(ROW_SUBJECT, 0, new Label(
				StringDecoder.decode("")));
		layoutGrid.setWidget(ROW_SUBJECT, 1, subjectBox);
		layoutGrid.setWidget(ROW_MESSAGE, 0, new Label(
				StringDecoder.decode("")));
		layoutGrid.setWidget(ROW_MESSAGE, 1, messageArea);
		layoutGrid.setWidget(ROW_BUTTONS, 0, okButton);
		layoutGrid.setWidget(ROW_BUTTONS, 1, cancelButton);

		modeList.setTitle(StringDecoder
				.decode(""));
		expiryList.setTitle(StringDecoder
				.decode(""));
		endUserNameBox.setTitle(StringDecoder
				.decode(""));
		endUserEmailBox.setTitle(StringDecoder
				.decode(""));
		ccEmailBox.setTitle(StringDecoder
				.decode(""));

		subjectBox.setTitle(StringDecoder
				.decode(""));
		messageArea.setTitle(StringDecoder
				.decode(""));

		notifyCheckBox.setTitle(StringDecoder
				.decode(""));
		passwordBox.setTitle(StringDecoder
				.decode(""));

		//Post processing after UI is built.
		//If subject etc. are present, populate on their respective fields
		if (vEndUserEmail != null) endUserEmailBox.setText(vEndUserEmail);
		if (vEndUserName != null) endUserNameBox.setText(vEndUserName);
		if (vCCEmail != null) ccEmailBox.setText(vCCEmail);
		if (vSubject != null) subjectBox.setText(vSubject);
		
		//Select the notify box according to the passed setting
		notifyCheckBox.setValue(vNotify, false);
	}// End of buildUI

	
}
