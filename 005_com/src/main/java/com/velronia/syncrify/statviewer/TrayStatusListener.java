/*
 * Declares the three tray status codes and the status callback with a job count.
 */
package com.velronia.syncrify.statviewer;

public interface TrayStatusListener {
	public static final int STATUS_NORMAL=0;
	public static final int STATUS_BUSY=1;
	public static final int STATUS_ERROR=2;
	
	public void updateStatus(int status, int jobCount);
	
	
}
