/*
 * A browser chat panel built with GWT: a header at the top, a scrollable log in the middle and a
 * text box at the bottom, wrapped in a DecoratorPanel and attached to the page. Each press of
 * Enter in the box adds the current time and the typed text to the end of the log's HTML, then
 * empties the box. The log and the box are fields so that the key handler can reach them after
 * onModuleLoad returns.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;

import java.sql.Time;

import unnamed.StringDecoder;

public class ChatEntryPoint implements EntryPoint {

	private HTML chatLog = new HTML();
	TextBox inputBox = new TextBox();

	public void onModuleLoad() {
		DockPanel panel = new DockPanel();

		panel.setStyleName(StringDecoder.decode(""));
		panel.setSpacing(4);
		panel.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
		HTML header = new HTML(StringDecoder.decode(""));

		panel.add(header, DockPanel.NORTH);

		// The buffer holds the log's starting content, which is set on the log only after the key
		// handler has been registered.
		final StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		inputBox.addKeyUpHandler(new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				// Only Enter commits a line; any other key leaves the text in the box.
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					// The whole log HTML is read and rebuilt on each entry, so every new line
					// comes after all earlier ones.
					String html = chatLog.getHTML();
					html += StringDecoder.decode("");
					// java.sql.Time prints local time as hh:mm:ss, for example 14:05:09, with no
					// date.
					Time now = new Time(System.currentTimeMillis());
					String nows = now.toString();
					html += nows;
					html += StringDecoder.decode("");
					html += inputBox.getText();
					chatLog.setHTML(html);
					inputBox.setText("");
				}
			}
		});
		chatLog.setHTML(sb.toString());
		inputBox.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
			}
		});
		chatLog.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		// The scroller wraps the log so a long history scrolls inside a fixed area instead of
		// growing the panel.
		ScrollPanel scroller = new ScrollPanel(chatLog);
		scroller.setSize(StringDecoder.decode(""), StringDecoder.decode(""));
		inputBox.setWidth(StringDecoder.decode(""));
		panel.add(scroller, DockPanel.CENTER);
		panel.add(inputBox, DockPanel.SOUTH);
		panel.ensureDebugId(StringDecoder.decode(""));
		DecoratorPanel decPanel = new DecoratorPanel();
		decPanel.setWidget(panel);
		// Nothing shows on the page until the decorated panel is added to the root panel.
		RootPanel.get().add(decPanel);
	}
}
