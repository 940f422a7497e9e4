/*
 * Wraps an element that already exists on the host page as a Hidden widget, so its value can be
 * read through the widget API.
 */
package com.velronia.filedialog.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class ElementHiddenField extends Hidden {

	public ElementHiddenField(Element elem) {
		super(elem);
	}
	
	public void bindElement (Element elem){
		setElement (elem);
	}

}
