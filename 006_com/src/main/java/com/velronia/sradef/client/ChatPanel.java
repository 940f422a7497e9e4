/*
 * A GWT entry point that builds a chat box: a scrolling HTML message area above a text box, inside
 * a dock panel wrapped in a decorator panel and added to the page root. Pressing Enter in the text
 * box appends a timestamp and the HTML-escaped typed text to the message area's existing HTML,
 * then clears the box. The whole history lives only in the HTML widget's content, and nothing is
 * sent to a server.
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

/**
 * This will be a simple chat panel.
 */


public class ChatPanel implements EntryPoint {
	/**
	 * Holds the entire chat history as one HTML string; each Enter reads it back and writes it out
	 * again with the new line appended.
	 */
	private HTML messages = new HTML();
	TextBox input = new TextBox();
	
  public ChatPanel() {
  }

  /**
   * Entry point classes define <code>onModuleLoad()</code>.
   */
  @Override
  public void onModuleLoad() {
    DockPanel northPanel = new DockPanel();
        
    northPanel.setStyleName(StringDecoder.decode(""));//$NON-NLS-1$
    northPanel.setSpacing(4);
    northPanel.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

    northPanel.add(new HTML(StringDecoder.decode("")), DockPanel.NORTH);//$NON-NLS-1$
    
    StringBuffer sb = new StringBuffer();
    sb.append(StringDecoder.decode(""));//$NON-NLS-1$

    // Key-up fires after the key is handled, so getText already holds the full typed line; every
    // key other than Enter is ignored.
    input.addKeyUpHandler(new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)  {
					String current = messages.getHTML();
					
					// Only the user's text is escaped, so markup they type shows as text and is
					// not added to the HTML; the timestamp comes from java.sql.Time.toString,
					// which gives hh:mm:ss.
					String now = current + StringDecoder.decode("") + (new Time(System.currentTimeMillis())).toString() + StringDecoder.decode("") + SafeHtmlUtils.htmlEscape(input.getText());//$NON-NLS-1$ //$NON-NLS-2$

					messages.setHTML(now);
					input.setText("");//$NON-NLS-1$
				}
			}
		});

  	
    // The starting content is set before the widget is attached, so it is in place before any key
    // event can fire.
    messages.setHTML(sb.toString());
    
  	input.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
			}
		});
  	
  	

  	messages.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
  	
  	
  	
  	// The message area sits inside a scroll panel of fixed size, so a history taller than that
  	// scrolls instead of growing the page.
  	ScrollPanel scrollPanel = new ScrollPanel(messages);
  	scrollPanel.setSize(StringDecoder.decode(""), StringDecoder.decode(""));//$NON-NLS-1$ //$NON-NLS-2$
  	
  	
  	
  	input.setWidth(StringDecoder.decode(""));//$NON-NLS-1$
  	

  	
    northPanel.add(scrollPanel, DockPanel.CENTER);
    northPanel.add(input, DockPanel.SOUTH);
    
    

    northPanel.ensureDebugId(StringDecoder.decode(""));//$NON-NLS-1$
    
    DecoratorPanel decPanel = new DecoratorPanel();
    decPanel.setWidget(northPanel);
    
    // RootPanel.get() with no id adds the panel to the document body.
    RootPanel.get().add(decPanel);
  }
}
