package com.velronia.sradef.handler;

import com.velronia.sradef.BootLoader;
import com.velronia.sradef.servlet.helper.BaseHandler;

import unnamed.StringDecoder;

/**
 * Restarts the HTTP server in a background thread after showing a message.
 */
public class RestartHttpServer extends BaseHandler 
{

	/**
	 * Handle the request
	 */
	@Override
	public boolean handle()
	{
		String msg = StringDecoder.decode( "" );
		displayError( StringDecoder.decode( "" ), msg );
		
		// Make a new thread and try to get this request released
		Runnable r = new Runnable()
		{
			
			@Override
			public void run()
			{
				try 
				{
					Thread.sleep( 500 );
				}
				catch( InterruptedException e ) 
				{
				}
				BootLoader.getInstance().restartTomcat();
				try
				{
					Thread.sleep( 50000 );
				}
				catch( InterruptedException e )
				{
				}
			}
		};
		
		Thread th = new Thread( r );
		th.start();
		return true;
	}

}
