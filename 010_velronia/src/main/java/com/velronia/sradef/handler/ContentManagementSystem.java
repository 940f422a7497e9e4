package com.velronia.sradef.handler;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.deploy.PageLookup;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestMessages;
import com.velronia.sradef.util.SiteContext;
import com.velronia.sradef.util.TemplateRenderer;

import unnamed.StringDecoder;

public class ContentManagementSystem extends PageHandler {

	@Override
	public boolean handle() {

		// If the site in session is not the same, we clear the session attributes
		if ( SiteContext.getInstance().isSameSite( request, dbConnection) == false ) {
			TemplateRenderer.clearSessionAttributes(request);
		}

		// Flag 0x200 of the site flags decides the attribute value
		if( StaticConfig.getInstance().isHostBased() && (worker.getSiteFlags() & 0x200) == 512 ) {
			request.setAttribute(StringDecoder.decode(""),StringDecoder.decode("") ); 
		} else {
			request.setAttribute(StringDecoder.decode(""), "" ); 					
		}

		RequestMessages.setErrorMessage( request, StringDecoder.decode("") );
		
		// Set the attributes
		setContentAttributes();
		
		request.setAttribute(StringDecoder.decode(""),StringDecoder.decode("") ); 	
		
		// Display the page
		dispatchToJsp( StringDecoder.decode("") );
		
		// Success
		return true; 
	}

	
	/**
	 * Stores the page lookup entries in the request
	 */
	private void setContentAttributes( ) {
		
		// Get the singleton
		PageLookup pageLookup = PageLookup.getInstance();
		request.setAttribute( StringDecoder.decode(""), pageLookup.getEntries() );
		
	}
	
	
	
	
}
