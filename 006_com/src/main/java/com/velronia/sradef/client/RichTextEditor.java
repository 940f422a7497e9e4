/*
 * A Composite that stacks a RichTextToolbar above a GWT RichTextArea in a vertical panel, with
 * getHtml and setHtml reading and writing the area's HTML. At construction it looks up a page
 * element by id. If that element exists and has a value, the value is read through ElementHidden
 * and passed to the toolbar; otherwise the toolbar gets an empty string. buildPanel runs before
 * initWidget because it creates the area that the accessors use.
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

/**
 * This is a simple, rich-text editor.
 */

public class RichTextEditor extends Composite {
	/**
	 * Created in buildPanel during construction, so it is non-null once the constructor returns.
	 */
	private RichTextArea _editor;
	
	public void setHtml(String value) {
		_editor.setHTML(value) ;
	}
	
  public RichTextEditor() {
    Widget editor = buildPanel();
    
    editor.setHeight(StringDecoder.decode("")); //$NON-NLS-1$
    initWidget(editor);
  }
    
  public void reset() {
  }
  
  public String getHtml() {
  	return _editor.getHTML();
  }
  
  private Widget buildPanel() {  
  	/*
  	 * Read the value for the toolbar from the hidden field, if present
  	 */
  	String parentId = "";//$NON-NLS-1$
  	// The lookup happens while the editor is being constructed, so the element must already be in
  	// the page by then or its value is not used.
  	Element element = DOM.getElementById(StringDecoder.decode(""));
  	ElementHidden parentIdWidget;
  	if(null != element) {
  		parentIdWidget= new ElementHidden(element);
  	  if(null != parentIdWidget.getValue()) {
  	  	parentId = parentIdWidget.getValue();
  	  }
  	}
  	    
    _editor = new RichTextArea();
    // The toolbar is given the same area instance that getHtml and setHtml use, so its formatting
    // acts on the content this class exposes.
    RichTextToolbar toolbar = new RichTextToolbar(_editor, parentId);

    VerticalPanel panel = new VerticalPanel();
    
    
    panel.add(toolbar);
    panel.add(_editor);
    _editor.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$
    panel.setWidth(StringDecoder.decode("")); //$NON-NLS-1$
    // Top alignment keeps the editing area directly under the toolbar when the panel is taller
    // than its contents.
    panel.setCellVerticalAlignment(_editor, HasVerticalAlignment.ALIGN_TOP) ;
    return panel;
  }

}
