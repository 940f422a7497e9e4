/*
 * Lazily created singleton that starts one of two runnables, each built with this runner, on a new
 * thread per call; startAppLauncher also raises AntBuildLogger.launched before its thread starts.
 */
package com.velronia.sradef.util;

/**
 * BackgroundRunner launches background threads that run the update steps.
 */
public final class BackgroundRunner {

    private static BackgroundRunner instance = null;

	private BackgroundRunner () {
		System.currentTimeMillis();
	}
	
	public static BackgroundRunner getInstance() {
		if (instance == null) {
			instance = new BackgroundRunner();
		}
		return instance;
	}

	
	public final void startAppLauncher(String buildFileName) {
		Runnable r = new ExitRunnableTwo(this);
		AntBuildLogger.launched = true;
		new Thread(r).start();
    }


	public final void startStepTask(String buildFileName) {
		Runnable r = new ExitRunnableOne(this);
		new Thread(r).start();
    }
}
