package com.velronia.syncrify.util;

/**
 * A sync request queued by SyncTaskQueue for one connected client: the admin user who asked for it,
 * the backup folder, the client it goes to (its client key), and the request's id and action (the
 * file). The client's session takes it when the client reports in (ClientSyncSession) and passes it on.
 */
public class SyncItem {

	public enum SyncState { waitingToProcess, processing, processed }

	private String clientId;
	private String backupId;
	private String target;
	private String requestId;
	private String action;
	private SyncState state = SyncState.waitingToProcess;
	private final long creationTime = System.currentTimeMillis();

	/**
	 * Takes the request's id and action; false when either is missing.
	 */
	public boolean initRequest(String requestId, String action) {
		if (requestId == null || action == null || action.isEmpty()) {
			return false;
		}
		this.requestId = requestId;
		this.action = action;
		return true;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public SyncState getState() {
		return state;
	}

	public void setState(SyncState state) {
		this.state = state;
	}

	public long getCreationTime() {
		return creationTime;
	}

	/** The parts ClientSyncSession hands to the client: user, backup folder, request id, action. */
	public String getId() {
		return clientId;
	}

	public String getName() {
		return backupId;
	}

	public String getPath() {
		return requestId;
	}

	public String getDetails() {
		return action;
	}

	@Override
	public String toString() {
		return clientId + " " + backupId + " " + target + " " + requestId + " " + action + " " + state;
	}
}
