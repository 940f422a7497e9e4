/*
 * Marks which custom Windows client builds, 32- and 64-bit, desktop and service, exist on disk,
 * adds one configuration string to the request, and forwards to a page.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

public class DownloadCustomClient extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		// Existence is checked on every request, so files added or removed show up on the next
		// page load.
		request.setAttribute(StringDecoder.decode(""), (new File(CBrand.CUSTOM_CLIENT_WINDOWS)).exists() ? "" : "");
		request.setAttribute(StringDecoder.decode(""), (new File(CBrand.CUSTOM_CLIENT_WINDOWS64)).exists() ? "" : "");
		request.setAttribute(StringDecoder.decode(""), (new File(CBrand.CUSTOM_CLIENT_WIN_SERV)).exists() ? "" : "");
		request.setAttribute(StringDecoder.decode(""), (new File(CBrand.CUSTOM_CLIENT_WIN_SERV64)).exists() ? "" : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("", StringDecoder.decode("")));

		// Dispatch comes last because the page reads the attributes set above.
		dispatchToJsp(StringDecoder.decode(""));
	}
}
