/*
 * Wraps a GWT RichTextArea and its RichTextToolbar in a vertical panel and exposes the area's HTML
 * through setHtml and getHtml. The constructor calls buildWidget, which also creates the editor
 * field, before initWidget, so both accessors depend on the constructor having run. When a page
 * element with a decoded id exists and has a value, the toolbar gets that value as its starting
 * HTML; otherwise it gets an empty string.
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

public class RichEditor extends Composite {

	private RichTextArea editor; 
	
	public RichEditor() {
		Widget title = buildWidget();
		title.setHeight( StringDecoder.decode("") );
		initWidget(title);
	}

	public void setHtml(String strText) {
		editor.setHTML(strText);
	}
	
	public void reset() {
		
	}
	
	public String getHtml() {
		return editor.getHTML();
	}
	
	private Widget buildWidget() {
		
		// Retrieve the HTML page field, if such field is provided to populate RTE
		String strHtml = ""; 
		Element elemHtml = DOM.getElementById( StringDecoder.decode("") );
		if (elemHtml != null) {
			HiddenElementWidget hiddenWidget = new HiddenElementWidget(elemHtml);
			if ( hiddenWidget.getValue() != null ) {
				strHtml = hiddenWidget.getValue();
			}
		}
		
		// Create the rich text editor 
	    editor = new RichTextArea();
	    final RichTextToolbar toolbar = new RichTextToolbar(editor, strHtml);
	    
	    // Add edit panel to the UI layout
	    VerticalPanel vp = new VerticalPanel();
	    vp.add(toolbar);
	    vp.add(editor);
	    editor.setStyleName( StringDecoder.decode("") );
	    
	    vp.setWidth( StringDecoder.decode("") );
	    
	    vp.setCellVerticalAlignment(editor, HasVerticalAlignment.ALIGN_TOP );
	    return vp;
	}

}
