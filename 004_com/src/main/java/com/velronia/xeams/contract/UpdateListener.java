/*
 * Callbacks that report the auto-update setting, permission to check, and the outcome of an update
 * check.
 */
package com.velronia.xeams.contract;

public interface UpdateListener {

	public boolean isAutoUpdate();

	public boolean isItOkToCheck();

	public void liveUpdateCompleted(boolean isUpdateAvailable);

	public void autoUpdateStateChanged(boolean state);

}
