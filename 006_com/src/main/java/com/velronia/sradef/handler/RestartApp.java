/*
 * Restarts the application for the caller. If a system property has a certain value, only requests
 * from a local address may do this. The reply is either a JSP taken from ValueHolder or a text
 * naming the client address, and the restart request follows.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.sradef.servlet.helper.BaseHandler;
import com.velronia.sradef.util.ServerLifecycle;
import com.velronia.sradef.util.ValueHolder;

import unnamed.StringDecoder;

/**
 * Restarts the application
 */
public class RestartApp extends BaseHandler
{
	@Override
	public boolean handle()
	{
		// Depending on a system property, only local addresses may restart the application
		if( System.getProperty( StringDecoder.decode( "" ), "" ).equals( StringDecoder.decode( "" ) ) )
		{
			// The local check uses the direct peer address, while the reply and the restart use
			// ClientIpResolver's address.
			if( ! NetworkUtils.isLocalAddress( request.getRemoteAddr() ) )
			{
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
				return true;
			}
		}
		
		String jsp = ValueHolder.getInstance().getValue();
		if( jsp != null && ! jsp.isEmpty() )
			dispatchToJsp( jsp );
		else 
			displayText( StringDecoder.decode( "" ) + ClientIpResolver.getClientAddress( request ) + StringDecoder.decode( "" ) );
		// The reply is prepared before the restart is requested.
		ServerLifecycle.getInstance().restartServer( ClientIpResolver.getClientAddress( request ) );
		
		return true;
	}
}
