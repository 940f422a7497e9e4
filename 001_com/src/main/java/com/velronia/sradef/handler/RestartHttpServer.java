/*
 * Shows a message and then restarts Tomcat on a separate thread, so the page is written before the
 * request returns.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.BootLoader;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import unnamed.StringDecoder;

public class RestartHttpServer extends ServletHelperBase {

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {
		
		String msg = StringDecoder.decode( "" );
		displayError( StringDecoder.decode( "" ), msg );
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() { 
				try {
					// The half second pause lets the response go out before the restart call, and
					// an interruption is ignored.
					Thread.sleep( 500 );
				} catch ( InterruptedException e1 ) { }
					
				BootLoader.getInstance().restartTomcat();
				try {
					// The 50 second sleep after the restart only keeps this thread alive, and
					// nothing runs after it.
					Thread.sleep( 50 * 1000 );
				} catch ( InterruptedException e ) { }
			}
	    };
				
		new Thread(runnable).start();
		return true;
	}
	
	
}
