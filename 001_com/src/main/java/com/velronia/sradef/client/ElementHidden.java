package com.velronia.sradef.client;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class ElementHidden extends Hidden {
	public void attach(Element element){
		this.setElement(element);
	}
	
	/**
	 * Creates a new instance of ElementHidden, whose DOM element is the 
	 * specified element.
	 * @param element
	 */
	public ElementHidden(Element element){
		super(element);
	}
}
