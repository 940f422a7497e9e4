/*
 * Sets up a single-page chat panel: a scrolling HTML log above a text box, wrapped in a decorator
 * and attached to the page root. The log starts with the text built in sb, and each Enter key
 * press adds a line to it. Entries are kept only in the log widget's HTML and are never sent
 * anywhere.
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

public class ChatApp implements EntryPoint {

	TextBox input = new TextBox();
	private HTML chatLog = new HTML();

	public void onModuleLoad() {
		DockPanel panel = new DockPanel();
		panel.setStyleName(StringDecoder.decode(""));
		panel.setSpacing(4);
		panel.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
		panel.add(new HTML(StringDecoder.decode("")), DockPanel.NORTH);
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		this.input.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent event) {
				// Only Enter adds an entry; other keys leave the log and the box unchanged.
				if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER){
					String log = chatLog.getHTML();
					// Each entry is appended to the whole existing log HTML as a decoded prefix,
					// the local time formatted as hh:mm:ss by java.sql.Time, a decoded separator,
					// and the typed text. The text is HTML-escaped, so markup such as <b> shows as
					// literal text.
					log += StringDecoder.decode("")
							+ new Time(System.currentTimeMillis()).toString()
							+ StringDecoder.decode("")
							+ SafeHtmlUtils.htmlEscape(input.getText());
					chatLog.setHTML(log);
					// Clearing the box only after appending means an Enter with an empty box still
					// adds a timestamped line.
					input.setText("");
				}
			}
		});
		this.chatLog.setHTML(sb.toString());
		this.input.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
			}
		});
		this.chatLog.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		ScrollPanel scroll = new ScrollPanel(this.chatLog);
		scroll.setSize(StringDecoder.decode(""), StringDecoder.decode(""));
		this.input.setWidth(StringDecoder.decode(""));
		panel.add(scroll, DockPanel.CENTER);
		panel.add(this.input, DockPanel.SOUTH);
		panel.ensureDebugId(StringDecoder.decode(""));
		DecoratorPanel decorator = new DecoratorPanel();
		decorator.setWidget(panel);
		RootPanel.get().add(decorator);
	}
}
