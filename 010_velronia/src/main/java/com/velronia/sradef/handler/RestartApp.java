package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SessionValue;
import com.velronia.sradef.util.ShutdownManager;

/**
 * This class handles the restart application request.
 */
public class RestartApp extends PageHandler {

	@Override
	public boolean handle() {
		
		// When the system property has the given value, only requests from
		// a local address may restart the application.
		
		if ( System.getProperty( unnamed.StringDecoder.decode(""), "").equals( unnamed.StringDecoder.decode("") ) ) {
			
			if ( NetworkUtils.isLocalAddress( request.getRemoteAddr() ) == false ) {
				this.displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
				return true ;
			}
		}

		// Display the restart page or a text message
		
		String page = SessionValue.getInstance().getValue() ;
		if ( page == null || page.isEmpty() ) {
			this.displayText( unnamed.StringDecoder.decode("") + 
					ClientIpResolver.getClientAddress(request) + 
					unnamed.StringDecoder.decode("") ) ;
		} else {
			this.dispatchToJsp( page ) ;
		}
		
		// Initiate a shutdown
		ShutdownManager.getInstance().shutdownWithDelay( 
				ClientIpResolver.getClientAddress(request) ) ;
		return true ;
	}

}
