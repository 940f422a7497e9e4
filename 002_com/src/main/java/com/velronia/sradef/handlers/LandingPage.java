/*
 * Decides where a browser landing here is sent, unless a system property matches a set value and
 * the caller is not on a local address, in which case only a message is shown.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.util.ClientAddressResolver;
import com.velronia.util.NetworkUtils;
import com.velronia.sradef.backup.RestartManager;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.auth.RequestHandler;

public class LandingPage extends RequestHandler {

	@Override
	public boolean process() {
		
		if( System.getProperty( decode( ""), "").equals( decode( "")) && !NetworkUtils.isLocalAddress( request.getRemoteAddr())) {
			
			showMessage( decode( ""), decode( ""));
			return true;
		}

		String url = ServerConfig.getInstance().getBaseUrl(); 
		if( url == null || url.isEmpty()) {
			
			// With no base URL configured, the forward target is built around the client's own
			// address; either way a delayed restart keyed to that client address is scheduled, and
			// true is returned.
			forwardTo( decode( "") + ClientAddressResolver.getClientAddress(request) + decode( ""));
		}
		else {
			
			redirectTo( url);
		}
		
		RestartManager.getInstance().restartAfterDelay(ClientAddressResolver.getClientAddress(request));

		return true;
	}
}
