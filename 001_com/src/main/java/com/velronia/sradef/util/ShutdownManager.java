package com.velronia.sradef.util;

import com.velronia.sradef.BootLoader;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class ShutdownManager {

	private static ShutdownManager instance = null;
	private long startTime = System.currentTimeMillis();
	
	/**
	 * Stops this Java VM by executing System.exit() on a new thread
	 * 
	 * @param resource Value stored in PatchInstaller.prefix
	 *            
	 */
	public void shutdownApplication(String resource) {
		Runnable r = new Runnable() {
			public void run() {
				System.exit(0);
			}
		};
		// -------- Restart Logic ----------------------------------
		PatchInstaller.verbose = true;

		Thread th = null;

		PatchInstaller.prefix = resource;
		th = new Thread(r);
		th.start();
	}

	/**
	 * Shut down Tomcat & stop the Java VM entirely <p><b>NOTE: THIS MEANS THERE IS NOTHING ELSE THAT
	 * YOU CAN ADD AFTER THIS POINT IN YOUR LOGIC</b> Once you issue a "shutdown" command to the server,
	 * you will be left with just a single thread running, if at all</p>
	 * 
	 * @param restResource	Value stored in PatchInstaller.prefix
	 */
	public void restartApplication(String restResource) {
		// Optional delay before exiting, in milliseconds
		final int interval = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 0);
		
		Runnable r = new Runnable() {
			
			 @Override
			public void run() {
				 
				try {
					Thread.sleep(500);
				} catch(InterruptedException ie) {						
				}
				System.out.println(StringDecoder.decode(""));
				// Now stop Tomcat
				BootLoader.getInstance().stopTomcat();
				try {
					Thread.sleep(5000); // Wait for Tomcat to stop
				} catch (InterruptedException ie) {
				}

				// If there is a delay in restarting the application
				// then execute that delay. The setting is in milliseconds
				if(interval > 0) {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException ie) {
					}				
				}
				
				// And then exit the application
				System.exit(0);
			}			
		};
		
		// -------- Restart Logic ----------------------------------
		PatchInstaller.restarted = true;
		PatchInstaller.verbose = true;

		Thread th = null;

		try {
			PatchInstaller.prefix = restResource;
		} catch (Exception ex) {
			// Quietly ignore this error
		}
		th = new Thread(r);
		th.start();
		// -------- /Restart Logic ----------------------------------
	}

	/**
	 * @return Singleton instance
	 */
	public static ShutdownManager getInstance() {
		if (instance == null) {
			instance = new ShutdownManager();
		}
		return instance;
	}
	
	/**
	 * @return	Time in milliseconds at which this instance was created
	 */
	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * Singleton constructor
	 */
	private ShutdownManager() {
	}
}
