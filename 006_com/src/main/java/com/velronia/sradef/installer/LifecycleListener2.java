package com.velronia.sradef.installer;

/**
 * Receives status notifications from a running process.
 */
public interface LifecycleListener2 {
	void onStart();
	/**
	 * Progress arrives as an int percent; this interface enforces no range on it.
	 */
	void onProgress(int percent);
	void onStop();
	void onReset();		
	void onFinish();
}
