/*
 * Composite that stacks a RollingWindow toolbar above a RichTextArea, seeding the toolbar with
 * initial content read from a hidden host-page element. getHtml and setHtml pass straight through
 * to the area.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import unnamed.StringDecoder;

public class RichTextEditor extends Composite {

	private RichTextArea editor;

	public RichTextEditor() {
		Widget content = this.buildEditor();
		// The height is set before initWidget on the whole stacked panel.
		content.setHeight(StringDecoder.decode(""));
		this.initWidget(content);
	}

	public String getHtml() {
		return this.editor.getHTML();
	}

	public void noOp(){}

	public void setHtml(String html) {
		this.editor.setHTML(html);
	}

	/**
	 * The editor is encapsulated in panel
	 * @return Widget
	 */
	private Widget buildEditor() {

		String content = "";

		ElementHidden p;
		// Content stays empty when the element is absent or its value is null.
		Element e = DOM.getElementById(StringDecoder.decode(""));
		if(e != null){
			p = new ElementHidden(e);
			if(p.getValue() != null)
				content = p.getValue();
		}

		// The area is created before RollingWindow, which receives it with the content.
		this.editor = new RichTextArea();

		RollingWindow menu = new RollingWindow(this.editor, content);

		VerticalPanel ve = new VerticalPanel();
		ve.add(menu);
		ve.add(this.editor);
		this.editor.setStyleName(StringDecoder.decode(""));
		ve.setWidth(StringDecoder.decode(""));
		ve.setCellVerticalAlignment(this.editor, HasVerticalAlignment.ALIGN_TOP);
		return ve;
	}
}
