/*
 * GWT client bundle that exposes two GIF images as ImageResource methods; theInstance is made once
 * through GWT.create, which generates the implementation.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface FEImages extends ClientBundle {
	public static FEImages theInstance = (FEImages)GWT.create(FEImages.class);
	
	@Source( "searchResults.gif" )
	ImageResource searchResults();

	@Source( "folder.gif" )
	ImageResource folder();
}
