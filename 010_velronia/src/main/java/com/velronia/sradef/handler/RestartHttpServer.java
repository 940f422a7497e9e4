package com.velronia.sradef.handler;

import com.velronia.sradef.BootLoader;
import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * This class handles the request to restart the Tomcat web server.
 * The restart request is initiated asynchronously.
 */


public class RestartHttpServer extends WorkerHandler {

	@Override
	public boolean handle() {

		// Display the restart message
		
		String msg = unnamed.StringDecoder.decode("") ;
		this.displayError( unnamed.StringDecoder.decode(""), msg ) ;

		// Restart Tomcat in a separate thread after a short delay
		
		Runnable task = new Runnable () {
			@Override
			public void run() {
				try {
					Thread.sleep( 500 ) ;
				} catch (InterruptedException e) {} ;
				BootLoader.getInstance().restartTomcat() ;
				try {
					Thread.sleep( 50000L ) ;
				} catch (InterruptedException e) {} ;
			}
		} ;
		
		new Thread( task ).start() ;
		
		return true ;
	}

}
