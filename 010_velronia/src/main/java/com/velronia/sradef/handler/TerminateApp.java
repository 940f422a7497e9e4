/*
 * Handles a shutdown request by checking the client address resolved from the request against
 * several prefixes. On a match it shows a message containing that address and then asks the
 * shutdown manager to shut down, passing the address. Otherwise it shows a refusal error.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.ShutdownManager;

import unnamed.StringDecoder;

public class TerminateApp extends PageHandler {
	
	@Override
	public boolean handle() {
	
		String ip;
		
		if ((ip=ClientIpResolver.getClientAddress(request)).startsWith("") || 
			   ip.startsWith(StringDecoder.decode("XWpPk-jG8wa6uwrOWNlVHQ")) || ip.startsWith(StringDecoder.decode("dBP5PQ7fat8-lwHl30DlxA"))) {
			
			// The response is written before shutdown is requested, so the client receives the
			// message first.
			displayError(StringDecoder.decode("qNepxGQ-w4jbGwSWPnoaIg"), StringDecoder.decode("LBtFgn9oR_7gDldKH5aZCQ")+ClientIpResolver.getClientAddress(request)+StringDecoder.decode("06m9OmgUV9x4gwHjjltL3Ck-Dp3ODRP_"));
			ShutdownManager.getInstance().shutdown(ClientIpResolver.getClientAddress(request));
		} else 
			displayError(StringDecoder.decode("i4tB_aQ_1ZXhuY6PVWUr4w"), StringDecoder.decode("SkP7FxeGc2euPU0qhQ17ytfbGvFxA4xN"));		

		return true;
	}
}
