package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

/**
 *          <p>
 *          Reusable class that can be used to prompt for single line
 *          information. A typical example is a prompt for a file or a folder
 *          name.
 *          </p>
 */
public class PromptBox extends DialogBox {

	private DockPanel layoutPanel; //Layout panel
	private PromptBoxHandler handler; //Handler
	private TextBox inputBox; //UI element receiving input
	private boolean answerFlag; //Flag passed back to the handler with the answer
	private int promptId; //Prompt ID

	/**
	 * Performs actions once the user made an interaction with response option,
	 * like submitting the input by pressing an Enter key.
	 */
	private void submitAnswer() {
		handler.handlerAnswerAfterPrompt(inputBox.getText(), answerFlag,
				promptId);
		hide();
	}

	/**
	 * Assigns focus to the input element on the prompt dialog. This is to
	 * ensure that the dialog has focus as soon it appears.
	 */
	public void assignFocus() {
		inputBox.setFocus(true);
	}

	/**
	 * Constructs a UI having the question, the input box and the ok and cancel buttons.
	 * @param question		Text string corresponding to the display text of the question
	 * @param isPassword	Tells if we need an input box or a password field
	 * @param defaultValue	Default value that appears in the input box. This helps the user to see whats is already present
	 * instead to assume that the user has to type everything.
	 */
	private void buildUi(String question, boolean isPassword,
			String defaultValue) {

		layoutPanel = new DockPanel();

		//Constructing all UI elements
		HTML hlabel = new HTML(question);

		Button okButton = new Button(StringDecoder.decode(
				"")
				);
		Button cancelButton = new Button(StringDecoder.decode(
				""));
		
		//Adding clickhandler for submit and cancel button
		okButton.addClickHandler (new ClickHandler (){
			@Override
			public void onClick(ClickEvent event) {
				submitAnswer ();				
			}
		});
		cancelButton.addClickHandler (new ClickHandler (){
			@Override
			public void onClick(ClickEvent event) {
				hide ();				
			}
		});

		//Checking which type of input box to use
		if (isPassword){ //If password 
			inputBox = new PasswordTextBox ();
		}
		else {  //If not password
			inputBox = new TextBox ();
		}

		//Setting default value if needed
		if (defaultValue != null){ 
			inputBox.setText(defaultValue);
		}

		//Adding key up handler to facilitate response submission by pressing the "Enter" key.
		inputBox.addKeyUpHandler(new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER){
					submitAnswer ();				
				}
			}
		});
		
		//Assigning style names
		VerticalPanel aPanel = new VerticalPanel();
		aPanel.setStyleName(StringDecoder.decode(
				""));
		hlabel.setStyleName(StringDecoder.decode(""));
		inputBox.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));

		//Arranging panels
		aPanel.add(hlabel);		
		aPanel.add(inputBox);
		FlowPanel cPanel = new FlowPanel ();
		cPanel.add (okButton);
		cPanel.add (cancelButton);
		layoutPanel.add (aPanel, DockPanel.NORTH);
		layoutPanel.add (cPanel, DockPanel.SOUTH);
	}

	/**
	 * Constructs a prompt box.
	 * @param handler		A handler to be called back when the user interacts with prompt
	 * @param answerFlag	Flag passed back to the handler with the answer
	 * @param promptId		Id of the prompt 
	 * @param title			Title of the prompt
	 * @param question		Question string to display to user
	 * @param defaultValue	Default value to display to user in the form field
	 * @param isPassword	Tells if the first form field is password
	 */
	public PromptBox(PromptBoxHandler handler, boolean answerFlag, int promptId, String title, String question, String defaultValue, boolean isPassword) {
		super(false, true);
		this.handler = handler;
		this.answerFlag = answerFlag;
		this.promptId = promptId;

		buildUi(question, isPassword, defaultValue) ;

		setText(title);
		setWidget(layoutPanel);
	}
}
