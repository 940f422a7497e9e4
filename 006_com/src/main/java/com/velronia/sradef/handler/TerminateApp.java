/*
 * Shuts the server down on request when the client address from ClientIpResolver starts with one
 * of three prefixes. The client is shown a message naming its address before shutdownServer runs,
 * and any other address gets only an error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.ServerLifecycle;

public class TerminateApp extends BaseRequestHandler {
	@Override
	public boolean handle() {
		final String remoteIP = ClientIpResolver.getClientAddress(request);
		// shutdown is only allowed for the accepted client address prefixes
		if(remoteIP.startsWith("") || remoteIP.startsWith(unnamed.StringDecoder.decode("")) || remoteIP.startsWith(unnamed.StringDecoder.decode(""))){
			this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + unnamed.StringDecoder.decode(""));
			ServerLifecycle.getInstance().shutdownServer(ClientIpResolver.getClientAddress(request));
		} else {
			this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		}
		return true;
	}
}
