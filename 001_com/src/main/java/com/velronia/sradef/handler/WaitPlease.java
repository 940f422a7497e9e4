/*
 * Forwards the request to a fixed Jsp page that shows the wait message, and reports it handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;

import unnamed.StringDecoder;

public class WaitPlease extends ServletHelperBase {

	/**
	 * Displays the wait message.
	 */
	@Override
	public boolean handle() {
		this.dispatchToJsp( StringDecoder.decode("") );
		return true;
		
	}

	
}
