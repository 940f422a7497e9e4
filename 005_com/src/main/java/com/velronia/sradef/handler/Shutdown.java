/*
 * Shuts down or restarts the host by running an external command, but only while a boolean
 * configuration flag is enabled. A request parameter chooses between the two actions; each attempt
 * is logged with the client IP, and the outcome is reported on the error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

/**
 * This class catches the Shutdown commands and initiates it after issuing initial warning.
 * 
 *
 */

public class Shutdown extends BaseRequestHandler {
	
	/**
	 * Runs a one-element command array, choosing the restart command when restart is true, and
	 * returns ProcessRunner's result flag.
	 */
	private boolean executeShutdownCommand (boolean restart) {
		ProcessRunner pr = new ProcessRunner ();
		return restart ?
				pr.execute(new String [] {StringDecoder.xorDecode("")}, null) :
				pr.execute(new String [] {StringDecoder.xorDecode("")}, null);
	}
	
	
	@Override
	public boolean handle() {
		String value = request.getParameter(StringDecoder.xorDecode(""));
		// The flag is checked before the parameter is looked at, so a disabled setting refuses the
		// request without logging or running anything.
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(""))==false ) {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return true;
		}
		
		if ( value != null && value.equals(StringDecoder.xorDecode("")) == true ) {
			
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.xorDecode(""))
						.append(ClientIpResolver.getClientIp(request)).toString());
			// Shutdown
			boolean result =executeShutdownCommand(false);  


			if ( result == true ) {
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			} else {
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}
					
		} else if ( value != null && value.equals("")) {
			
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.xorDecode(""))
			.append(ClientIpResolver.getClientIp(request)).toString());

			
			boolean result = executeShutdownCommand (true);
			if ( result == true ) {
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			} else {
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}
		} else {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		
		// Every path after the configuration check returns false, while the refusal at that check
		// returns true.
		return false;
	}
}
