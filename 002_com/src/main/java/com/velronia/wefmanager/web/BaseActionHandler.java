/*
 * Gives request handlers shared helpers: putTable and putMessage store a table and a text as
 * request attributes, process adds one attribute when the renderer level is 2 or more,
 * sendResponse writes text to the response, and hasEnoughLicenses checks the license count.
 */
package com.velronia.wefmanager.web;

import com.velronia.sradef.auth.RequestHandler;
import com.velronia.wefmanager.auth.LicenseChecker;

import unnamed.StringDecoder;

public class BaseActionHandler extends RequestHandler {

	public static final String EMPTY_STRING = "";

	protected void putTable( String[][] table ){
		request.setAttribute( StringDecoder.decode( "" ), table );
	}

	protected void putMessage( String text ){
		request.setAttribute( StringDecoder.decode( "" ), text );		
	}
	
	@Override
	public boolean process() {
		
		if( pageRenderer.getLevel() >= 2 ){
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		return true;
	}

	/** Writes the text as the whole answer. */
	protected void sendResponse( String text ){
		try {
			response.getWriter().print( text );
			response.getWriter().flush();
		} catch( java.io.IOException e ) {
			// Write failures are logged at level 40000 and not rethrown.
			com.velronia.commons.util.logging.LoggingFW.log( 40000, this, e.getMessage() );
		}
	}

	protected boolean hasEnoughLicenses() {
		// A result of 3 or more counts as enough, so 2 gives false and 3 gives true.
		if( new LicenseChecker().checkLicense( true ) < 3 ){
			return false;
		}
		return true;
	}
	
}
