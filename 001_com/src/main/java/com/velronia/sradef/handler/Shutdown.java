/*
 * Shuts down or reboots the host by running one decoded command through MultiCommandRunner, chosen
 * by a request parameter. An AppConfig boolean must be enabled first; otherwise an error is shown
 * and nothing runs. Each command branch logs the client address, runs the command and shows a
 * message based on the runner's result. An unrecognized command shows an error. The disabled case
 * returns true early, while every path that reaches the end returns false.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.MultiCommandRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import unnamed.StringDecoder;

public class Shutdown extends ServletHelperBase {
	
    private boolean runShutdown( boolean shouldReboot ) {
        MultiCommandRunner mcr = new MultiCommandRunner();
        
        String execCommand = null;
        if ( shouldReboot )
        	execCommand = StringDecoder.decode( "" );
        else
        	execCommand = StringDecoder.decode( "" );
        // The command is passed as a one element array with null as the second argument. The
        // boolean from run decides which message handle shows.
        return mcr.run( new String[] {execCommand}, null );

    }

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {
		
		String cmd = request.getParameter( StringDecoder.decode( "" ) );
		
		if ( !AppConfig.getInstance().getBooleanValue( StringDecoder.decode( "" ) ) ) {
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return true;
		}
		
		// The first branch runs runShutdown with false and the second with true. A null cmd fails
		// both checks and reaches the final error.
		if ( cmd != null && cmd.equals( StringDecoder.decode( "" ) ) ) {
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) +
					ClientAddressResolver.getClientAddress(request) );
			boolean status = runShutdown( false );
			if ( status )
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			else
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			
		} else if ( cmd != null && cmd.equals( "" ) ) {
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) +
					ClientAddressResolver.getClientAddress(request) );
			boolean status = runShutdown( true );
			if ( status )
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			else
				displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
				
			
		} else 
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		
			
		return false;
	}
	
	
}
