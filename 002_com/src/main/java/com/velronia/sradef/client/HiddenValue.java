/*
 * Wraps an existing hidden-input element as a Hidden widget so its value can be read; attachTo
 * swaps in another element.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class HiddenValue extends Hidden {
	public HiddenValue(Element element) {
		super( element );  
	}

	public void attachTo( Element parent ) {
		this.setElement( parent );
	}
}
