package com.velronia.sradef.client;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Hidden;

/**
 * This class allows us to encapsulate a DOM element as a Hidden element. 
 */

public class ElementHidden extends Hidden {
    public ElementHidden(Element _element) {
        super(_element);
    }

    public void attachElement(Element _element) {
        setElement(_element);
    }
}
