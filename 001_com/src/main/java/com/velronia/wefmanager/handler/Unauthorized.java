/*
 * Puts an error message into the request and forwards to a page, always returning true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;

import unnamed.StringDecoder;

public class Unauthorized extends ServletHelperBase
{
	@Override
	public boolean handle() 
	{
		final String errorMsg = StringDecoder.decode("");
		request.setAttribute( "", errorMsg );
		dispatchToJsp( StringDecoder.decode("") );
		return true;
	}
}
