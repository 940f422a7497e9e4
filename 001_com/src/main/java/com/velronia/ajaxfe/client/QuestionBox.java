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
 * Displays a widget to get input
 */
public class QuestionBox extends DialogBox
{
	private InputBoxHandler handler;
	private HTML messageHtml;
	private DockPanel layout;

	/**
	 * Creates the layout
	 * @param message   Text of the question
	 * @param requestId To indicate which is being asked	 
	 */
	private void buildLayout(String message, final int requestId)
	{
		layout = new DockPanel();
		messageHtml = new HTML( message);
		
		Button okButton = new Button( StringDecoder.decode( ""));
		Button cancelButton = new Button( StringDecoder.decode( ""));
		
		//
		// Handle clicks
		//
		okButton.addClickHandler( new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				handler.inputBoxOkClicked( requestId, "");
				hide();
			}
		});
		cancelButton.addClickHandler( new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				handler.inputBoxCancelClicked( requestId);
				hide();
			}
		});
		
		VerticalPanel vPanel = new VerticalPanel();
		vPanel.setStyleName( StringDecoder.decode( ""));
		messageHtml.setStyleName( StringDecoder.decode( ""));
		okButton.setStyleName( StringDecoder.decode( ""));
		cancelButton.setStyleName( StringDecoder.decode( ""));
		
		vPanel.add( messageHtml);

		FlowPanel buttonPanel = new FlowPanel();
		buttonPanel.add( okButton);
		buttonPanel.add( cancelButton);
		
		layout.add( vPanel, DockPanel.NORTH);		
		layout.add( buttonPanel, DockPanel.SOUTH);
	}
	
	/**
	 * Constructor
	 * @param handler    To be notified of the input 
	 * @param requestId  To indicate which question box is being answered
	 * @param caption    Not used; the caption is fixed
	 * @param message    Text of the question
	 */
	public QuestionBox( InputBoxHandler handler, int requestId, String caption, String message)
	{
		super( false, true);
		this.handler = handler;
		setText( StringDecoder.decode( ""));
		
		buildLayout( message, requestId);
		setWidget( layout);
	}
}
