/*
 * When run, ends the whole JVM with exit status zero.
 */
package com.velronia.sradef.util;

final class ExitRunnableTwo implements Runnable
{
	ExitRunnableTwo(BackgroundRunner parent)
	{
	}

	public final void run()
	{
		System.exit(0);
	}
}
