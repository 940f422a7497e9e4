/*
 * Schedules a restart of the application for the calling client. When a system property matches a
 * decoded value and the request does not come from the local host, the request is refused.
 * Otherwise the caller sees either a text message with their IP or the JSP named by the held key,
 * and then the restart is scheduled with that IP.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.NetAddresses;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.KeyHolder;
import com.velronia.sradef.util.ShutdownManager;

import unnamed.StringDecoder;

/**
 * This class catches the RestartApp Commands and initiates it after issuing initial warning.
 *
 */

public class RestartApp extends BaseRequestHandler {

	@Override
	public boolean handle() {
	    // Refusal needs both conditions: the property match and a remote address that is not the
	    // local host.
	    if (System.getProperty(StringDecoder.xorDecode(""), "")
	    			.equals(StringDecoder.xorDecode(""))
	         && NetAddresses.isLocalHost(request.getRemoteAddr()) == false) {
	        displayError(StringDecoder.xorDecode(""),
	        			StringDecoder.xorDecode(""));
	        
	        return true;
	    }

		
		String key = KeyHolder.getInstance().getKey();
		if (key == null || key.isEmpty()) {
			displayText(new StringBuilder(StringDecoder.xorDecode(
					""))
					.append(ClientIpResolver.getClientIp(request))
					.append(StringDecoder.xorDecode(""))
					.toString());
		} else {
			// A non-empty key is used directly as the JSP path to dispatch to.
			dispatchToJsp(key);
		}

		// The restart is scheduled on both branches, after the response content has been produced.
		ShutdownManager.getInstance().scheduleRestart(ClientIpResolver.getClientIp(request));
		return true;
	}


}
