package com.velronia.sradef.util;

/**
 * Exits the JVM after a restart has been flagged in BuildLogListener.
 *
 */
final class FlaggedExitRunner implements Runnable
{
	FlaggedExitRunner(ShutdownManager manager)
	{
		
	}
	
	public final void run()
	{
		//Lets quietly kill the JVM 
		System.exit(0);
	}
}
