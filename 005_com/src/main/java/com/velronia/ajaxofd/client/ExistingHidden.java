/*
 * Hidden widget that wraps an element already in the page, so the element's value can be read.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class ExistingHidden extends Hidden {

    public ExistingHidden(Element element) {
        super(element);
    }

    public void setExistingElement(Element element) {
        setElement(element);
    }
}
