/*
 * Serves a request by dispatching straight to a JSP and reporting it handled.
 */
package com.velronia.wefmanager.handler;

import unnamed.StringDecoder;

public class Forbidden extends SynaManHandler
{
	@Override
	public boolean handle()
	{
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
