/*
 * Shuts down or reboots the host by running a fixed command, and only when a boolean configuration
 * value allows it. A request parameter selects the action. Each accepted request is logged with
 * the client address before its command runs, and the command's success or failure is shown
 * through displayError().
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommandRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseHandler;

import unnamed.StringDecoder;

public class Shutdown extends BaseHandler
{
	private boolean runShutdownCommand( boolean rebootRequired )
	{
		CommandRunner runner = new CommandRunner();
		String[] cmd = null;
		if( rebootRequired )
			cmd = new String[] { StringDecoder.decode( "" ) };
		else
			cmd = new String[] { StringDecoder.decode( "" ) };
		// One decoded command string is run, chosen by rebootRequired, and the boolean result from
		// CommandRunner decides which message the caller gets.
		return runner.execute( cmd, null );
	}
	
	/**
	 * Handle the request
	 */
	@Override
	public boolean handle()
	{
		String s = request.getParameter( StringDecoder.decode( "" ) );
		
		// Ensure the  value is set in config
		if( ! AppConfig.getInstance().getBooleanValue( StringDecoder.decode( "" ) ) )
		{
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return true;
		}
		
		if( s != null && s.equals( StringDecoder.decode( "" ) ) )
		{
			LoggingFW.log(  20000, this, StringDecoder.decode( "" ) + ClientIpResolver.getClientAddress( request ) );
			boolean status = runShutdownCommand( false );
			if( status )
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			else
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		else if( s != null && s.equals( "" ) )
		{
			LoggingFW.log(  20000, this, StringDecoder.decode( "" ) + ClientIpResolver.getClientAddress( request ) );
			boolean status = runShutdownCommand( true );
			if( status )
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			else
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		else
		{
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			// An unknown or missing action returns false, as does the end of the method, while the
			// refusal above returns true.
			return false;
		}
		
		return false;
	}
	
}
