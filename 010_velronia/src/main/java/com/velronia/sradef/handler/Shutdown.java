package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * This class handles the shutdown and restart application requests.
 */
public class Shutdown extends WorkerHandler {

	@Override
	public boolean handle() {
		
		// Get the requested action
		String action = request.getParameter(  unnamed.StringDecoder.decode("") ) ;

		// Check whether the configuration allows this request

		boolean bAllowRemoteShutdown = AppConfig.getInstance().getBooleanValue(unnamed.StringDecoder.decode(""));
		
		if ( bAllowRemoteShutdown == false ) {
			displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			return true ;
		}
		
		// Execute the request
		//
		
		if ( action != null && action.equals( unnamed.StringDecoder.decode("") ) ) {
			// Shutdown the application
			LoggingFW.log( 20000, this, unnamed.StringDecoder.decode("") + 
						ClientIpResolver.getClientIp(request) ) ;
			boolean success = this.shutdownServer(false) ;
			if ( success ) {
			    displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			} else {
				displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			}
		} else if ( action != null && action.equals( "" ) ) {
			// Restart the application
			LoggingFW.log( 20000, this, unnamed.StringDecoder.decode("") + 
						ClientIpResolver.getClientIp(request) ) ;
			boolean success = this.shutdownServer(true) ;
			if ( success ) {
			    displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			} else {
				displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			}
		} else {
			displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
		} 

		return false ;
	}

	
	/**
	 * Executes the shutdown or restart using a pre-defined external program.
	 */
	
	private boolean shutdownServer( boolean restart ) {
		ProcessRunner runner = new ProcessRunner() ;
		String program = null ;
		if ( restart ) {
			// Start the restart program
			program = unnamed.StringDecoder.decode("") ;
		} else {
			// Start the shutdown program
			program = unnamed.StringDecoder.decode("") ;
		}
		
		String[] args = new String[1] ;
		args[0] = program ;
		return runner.startProcess(args, null) ;
		
	}
	
}
