/*
 * Declares the icon images bundled for the client; GWT.create builds the implementation at compile
 * time, and each @Source names an image file resolved beside this interface.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface IconBundle extends ClientBundle {
	public static final IconBundle INSTANCE = GWT.create(IconBundle.class);
	
	@Source("searchResults.gif")
	ImageResource getSearchIcon();
	
	@Source("folder.gif")
	ImageResource getFolderIcon();
	
}
