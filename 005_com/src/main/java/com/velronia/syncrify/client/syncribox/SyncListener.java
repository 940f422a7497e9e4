/*
 * Callback contract for a sync run: toggle busy, show a message or error, and start a backup.
 */
package com.velronia.syncrify.client.syncribox;

import java.util.List;

public interface SyncListener {

	public void setBusy(boolean toggle);
	public void showMessage(String heading, String body);
	public void showError(String heading, String body, String moreInfo);
	public void startBackup(String prefix, String user, String mesgType, List<StatusMessage> logList, boolean sendIt);
}
