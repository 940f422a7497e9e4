/*
 * Ends the JVM from a background thread, either at once or after calling BootLoader.stopTomcat and
 * waiting. Before starting that thread each method sets static PatchRunner fields, including the
 * given user name.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.BootLoader;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class ShutdownManager {
	
	private static ShutdownManager instance= null;
	/**
	 * Set when the singleton is constructed, so it marks the first getInstance call rather than
	 * JVM start.
	 */
	private long startTime = System.currentTimeMillis();
	
	public long getStartTime() {
		return startTime;
		}
	
	public void shutdown(String userName){
		// Exit runs on a new thread, so shutdown returns to its caller before System.exit(0) is
		// reached.
		Runnable runnable = new Runnable(){
			public void run(){
				System.exit(0);
				}
			};
			
		PatchRunner.patchApplied = true;
		PatchRunner.lastValue = userName;
		
		Thread test = new Thread(runnable);
		test.start();
		}
	
	public void shutdownWithDelay(String userName){
		// Extra wait in milliseconds read from AppConfig, defaulting to 0; only a positive value
		// adds a sleep.
		final int delay = AppConfig.getInstance().getIntValue( StringDecoder.L(""),0); //$NON-NLS-1$
		Runnable runnable = new Runnable(){
			// Timeline: 500 ms pause, stop Tomcat, 5000 ms pause, then the configured delay; with
			// delay 2000 the exit comes about 7.5 s plus the stop time after the call. Interrupted
			// sleeps are ignored and the sequence continues.
			public void run(){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) { }
				System.out.println(StringDecoder.L(""));
				BootLoader.getInstance().stopTomcat();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) { }
				if( delay > 0 ){
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) { }
				}
				System.exit(0);
				}
			};
		PatchRunner.logEnabled = true;
			
		PatchRunner.patchApplied = true;
		try {
			PatchRunner.lastValue = userName;
		} catch (Exception e) {}
		
		Thread test = new Thread(runnable);
		test.start();
		}

	private ShutdownManager(){		}
	public static ShutdownManager getInstance(){
		if( instance == null )
			instance = new ShutdownManager();
		return instance;
		}
	}
