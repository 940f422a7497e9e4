package com.velronia.sradef.util;

import com.velronia.sradef.config.AppConfig;

/**
 * Gives us a way to shutdown this application in a controlled manner. 
 *
 */
public class ShutdownManager {
	private long startTime = System.currentTimeMillis();
	private static ShutdownManager instance = null;

	private ShutdownManager(){}

	public static ShutdownManager getInstance(){
		if (instance == null){
			instance = new ShutdownManager();
		}
		return instance;
	}

	/**
	 * Queues the restart on a separate thread so that the current request can complete first.
	 * @param patchFileName A file that should be referenced when the appliance restarts.
	 */
	public void scheduleRestart(String patchFileName){
		int queueTime = AppConfig.getInstance().getIntValue(StringDecoder.xorDecode(""), 0);
		
		DelayedShutdownTask timerTask = new DelayedShutdownTask(this, queueTime);
		PatchRunner.verbose = true;
		PatchRunner.restartRequested = true;
		try{
			PatchRunner.patchFileList = patchFileName;
		}catch(Exception e){
		}
		Thread th = new Thread(timerTask);
		th.start();
	}
	
	public void exitNow(String patchFileName){
		Runnable r = new Runnable(){

			@Override
			public void run() {
				System.exit(0);
			}
			
		};
		PatchRunner.restartRequested = true;
		PatchRunner.patchFileList = patchFileName;
		Thread th = new Thread(r);
		th.start();
	}

	public long getStartTime(){
		return startTime;
	}

}
