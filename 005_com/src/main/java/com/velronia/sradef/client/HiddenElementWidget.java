package com.velronia.sradef.client;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Hidden;

/*
A GWT Hidden widget whose underlying element can be set from an existing element.
*/
public class HiddenElementWidget extends Hidden {

	public HiddenElementWidget(Element e) {
		super(e);
	}

	public void attachElement(Element e) {
		setElement(e);
	}
	
}
