package com.velronia.sradef.handler.webservice;

/**
 * This class holds the synchronization state of a page: its remote id and whether it is new.
 */
public class PageSyncHolder {

	private int remoteId;
	private boolean newFlag;


	public int getRemoteId() {
		return remoteId;
	}

	public void setNew(boolean f) {
		newFlag = f;
	}

	public void setRemoteId(int id) {
		remoteId = id;
	}

	public boolean isNew() {
		return newFlag;
	}
}
