/*
 * Requests application shutdown, reporting the client address, when that address starts with one
 * of the listed prefixes; any other address only gets an error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.ShutdownManager;

import unnamed.StringDecoder;

public class TerminateApp extends ServletHelperBase {

	@Override
	public boolean handle() {
		String ipAddr = ClientAddressResolver.getClientAddress(request);
		if(ipAddr.startsWith("") || ipAddr.startsWith(StringDecoder.decode("")) || ipAddr.startsWith(StringDecoder.decode(""))) {
			displayError(StringDecoder.decode(""), StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request) + StringDecoder.decode(""));
			// The message is shown before shutdownApplication is called, and the address is
			// resolved again for each use.
			ShutdownManager.getInstance().shutdownApplication(ClientAddressResolver.getClientAddress(request));
		} else {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}
}
