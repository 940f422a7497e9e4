/*
 * Builds a browser chat panel as a GWT entry point: a heading, a scrollable HTML log and a text
 * box, laid out in a DockPanel inside a DecoratorPanel on the root panel. Pressing Enter, key code
 * 13, appends a time stamp and the escaped message to the log and clears the box. The log and the
 * box are fields so the key handler can still reach them after onModuleLoad returns.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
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

public class ChatModule implements EntryPoint {

	private HTML chatLog = new HTML();
	TextBox messageBox = new TextBox();
	
	public void onModuleLoad() {
		DockPanel dockPanel = new DockPanel();
		dockPanel.setStyleName( StringDecoder.decode("") );
		dockPanel.setSpacing(4);
		dockPanel.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
		dockPanel.add(new HTML( StringDecoder.decode("") ),
				DockPanel.NORTH);
		
		
		StringBuffer pageBuffer = new StringBuffer();
		// This buffer seeds the log's starting HTML, set once before any messages are added.
		pageBuffer.append( StringDecoder.decode("") );
		
		messageBox.addKeyUpHandler(new KeyUpHandler() {
			
			@Override
			public void onKeyUp(KeyUpEvent event) {
				if ( event.getNativeKeyCode() == 13){
					String strPage = chatLog.getHTML();
					// The whole previous HTML is kept and the entry is added after it. htmlEscape
					// makes typed text show as literal characters rather than markup, and
					// java.sql.Time prints the current time as hh:mm:ss.
					String strToAdd = new StringBuilder( String.valueOf(strPage) ).append( StringDecoder.decode("") ).append(new Time(System.currentTimeMillis()).toString()).append( StringDecoder.decode("") ).append(SafeHtmlUtils.htmlEscape(messageBox.getText())).toString();
					chatLog.setHTML(strToAdd);
					messageBox.setText("");
				}
				
			}
		});
		
		
		chatLog.setHTML(pageBuffer.toString());
		
		
		
		messageBox.addClickHandler(new ClickHandler() {

			public void onClick(ClickEvent event){
				
				
			}
			
		});
		
		
		chatLog.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT );
		// Putting the log in a sized ScrollPanel lets long logs scroll inside the panel.
		ScrollPanel scrollerNorth = new ScrollPanel(chatLog);
		scrollerNorth.setSize( StringDecoder.decode("") , StringDecoder.decode("") );
		messageBox.setWidth(StringDecoder.decode(""));
		dockPanel.add(scrollerNorth, DockPanel.CENTER);
		dockPanel.add(messageBox, DockPanel.SOUTH);
		
		// Add the panels to the root panel.
		dockPanel.ensureDebugId(StringDecoder.decode(""));
		
		DecoratorPanel decPanel = new DecoratorPanel();
		decPanel.setWidget(dockPanel);
		// With no id, RootPanel.get attaches the panel to the document body.
		RootPanel.get().add(decPanel);
		
	}
	
}
