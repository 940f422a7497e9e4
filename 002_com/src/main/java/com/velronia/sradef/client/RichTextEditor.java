/*
 * A composite rich-text editor with a toolbar above a RichTextArea. Its starting content comes
 * from a hidden element on the host page when that element exists, and setHtml and getHtml read
 * and write the area's HTML directly.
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
		Widget rte;
		rte = buildPanel();
		rte.setHeight( StringDecoder.decode( "" ) );
		initWidget(rte);		
	}

	private Widget buildPanel() {
		Element el;
		// If the element is missing, or its value is null, the content stays an empty string.
		el = DOM.getElementById( StringDecoder.decode( "" ) );
		HiddenValue hv;
		String content = "";

		// Initial content comes from a hidden field on the host page, if present
		if( el != null ) {
			hv = new HiddenValue( el );
			if( hv.getValue() != null ) {
				content = hv.getValue();
			}
		}
		editor = new RichTextArea();
		// The content goes to EditorToolbar together with the area; this method never sets it on
		// the area itself.
		EditorToolbar toolbar = new EditorToolbar( editor, content );
		VerticalPanel vPanel = new VerticalPanel();
		vPanel.add( toolbar );
		vPanel.add( editor );

		editor.setStyleName( StringDecoder.decode("") );
		vPanel.setWidth( StringDecoder.decode( "" ) );
		vPanel.setCellVerticalAlignment( editor, HasVerticalAlignment.ALIGN_TOP );
		return vPanel;
	}
	
	public void noop() {
	}
	
	/**
	 * editor is created in buildPanel, which the constructor runs, so it is non-null for every
	 * constructed instance.
	 */
	public void setHtml( String html ) {
		editor.setHTML( html );
	}
	
	public String getHtml() {
		return editor.getHTML();
	}
}
