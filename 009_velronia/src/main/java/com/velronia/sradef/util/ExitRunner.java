package com.velronia.sradef.util;

/**
 * Exits the JVM. 
 *
 */
final class ExitRunner implements Runnable
{
	ExitRunner(ShutdownManager manager)
	{
		
	}
	
	public final void run()
	{
		//Lets quietly kill the JVM 
		System.exit(0);
	}
}
