/*
 * Lazily created singleton that records its creation time and ends the JVM on request. Each
 * request starts a new thread whose runner calls System.exit(0), so the caller returns first.
 */
package com.velronia.sradef.util;

public final class ShutdownManager
{
	private static ShutdownManager instance = null;

	private long startTime;

	private ShutdownManager()
	{
		  startTime = System.currentTimeMillis();
	}

	/** The time this manager was created. */
	public long getStartTime()
	{
		return startTime;
	}
	
	public static ShutdownManager getInstance()
	{
		if (instance == null) instance = new ShutdownManager(); 
		return instance;
	}

	public final void requestRestart(String msg)
	{
		FlaggedExitRunner r = new FlaggedExitRunner(this);
		// Mark that a restart has been requested
		BuildLogListener.restartPending = true;
		// The flag is set before this thread starts, so it is already true when the exit begins.
		Thread t = new Thread(r);
		t.start();
		return;
	}
	
	public final void requestExit(String msg)
	{
		ExitRunner r = new ExitRunner(this);
		Thread t = new Thread(r);
		t.start();
		return;
	}
	
}
