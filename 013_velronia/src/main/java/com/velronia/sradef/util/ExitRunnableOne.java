/*
 * Ends the whole JVM with exit status zero when run.
 */
package com.velronia.sradef.util;

final class ExitRunnableOne implements Runnable
{
	ExitRunnableOne(BackgroundRunner runner)
	{
	}

	public final void run()
	{
		System.exit(0);
	}
}
