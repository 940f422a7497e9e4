/*
 * Builds a chat-style page: a dock panel with a header, a scrollable HTML history and an input
 * box, attached to the root panel. Pressing Enter in the box adds the current time and the escaped
 * typed text to the history.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;

import java.sql.Time;

import unnamed.StringDecoder;

public class MainEntryPoint implements EntryPoint {
    
	/**
	 * The history as HTML; each Enter rebuilds it from its previous HTML plus one new entry.
	 */
	private HTML chatHistory;
    TextBox messageInput;

    public MainEntryPoint() {
    	chatHistory = new HTML();
    	messageInput = new TextBox();
    }
        
	public void onModuleLoad() {
		DockPanel panel = new DockPanel();
		panel.setStyleName( StringDecoder.decode("") );
		panel.setSpacing( 4 );
		panel.setHorizontalAlignment( DockPanel.ALIGN_CENTER );
		panel.add( new HTML( StringDecoder.decode("") ), DockPanel.NORTH );
		
		StringBuffer buffer = new StringBuffer();
		// The starting history content, applied to chatHistory once the key handler is registered.
		buffer.append(StringDecoder.decode(""));
		// Enter appends a time-stamped line to the history and clears the input
		messageInput.addKeyUpHandler(
				new KeyUpHandler() {
					public void onKeyUp(KeyUpEvent event) {
					    if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					    	// Only the typed text is HTML-escaped; the earlier history and the
					    	// decoded separator strings go in as markup.
					    	String old = chatHistory.getHTML();
					    	String text = old + 
					    			StringDecoder.decode("") + 
					    			(new Time(
					    					System.currentTimeMillis())).toString() + 
					    					StringDecoder.decode("") + 
					    			SafeHtmlUtils.htmlEscape(messageInput.getText());
					    		chatHistory.setHTML(text);
					    		messageInput.setText("");
				    	}
					}
				} 
		);
		
		chatHistory.setHTML(buffer.toString());
		messageInput.addClickHandler(
			new ClickHandler () {
				public void onClick(ClickEvent event) {
				}
			}    	
    	);
		
		chatHistory.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		
		// The scroller keeps the history at a fixed size, so long histories scroll rather than
		// grow the page.
		ScrollPanel scroller = new ScrollPanel(chatHistory);
		scroller.setSize( StringDecoder.decode(""), StringDecoder.decode("")); 
		
		messageInput.setWidth( StringDecoder.decode("") );
    	
		panel.add( scroller, DockPanel.CENTER );
		panel.add( messageInput, DockPanel.SOUTH );
		panel.ensureDebugId( StringDecoder.decode("") );

		DecoratorPanel decPanel = new DecoratorPanel();
		decPanel.setWidget( panel );
		RootPanel.get().add( decPanel );
	}	
}
