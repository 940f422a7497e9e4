/*
 * Wraps a folder cache entry together with the id of the user it belongs to, adding
 * user-then-client ordering and a formatted update time.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.util.FolderCacheEntry;

public class SyncriBoxArtifactBean extends FolderCacheEntry implements Comparable<SyncriBoxArtifactBean> {
	private String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Copies the entry's fields one by one into this new instance rather than keeping a reference
	 * to the entry.
	 */
	public SyncriBoxArtifactBean(FolderCacheEntry fce, String userId) {
		super();
		this.serverPath = fce.getServerPath();
		this.deeperFolderName = fce.getDeeperFolderName();
		this.id = fce.getId();
		this.lastUpdate = fce.getLastUpdate();
		this.clientId = fce.getClientId();
		this.userId = userId;
	}

	/**
	 * Orders by the combined string userId + "_" + clientId, e.g. "u1_c2" sorts before "u2_c1".
	 */
	@Override
	public int compareTo(SyncriBoxArtifactBean o) {
		return (this.userId + "_" + this.clientId).compareTo(o.userId + "_" + o.clientId);
	}

	public String getLastUpdateAsString() {
		return CommonUtil.formatDateTime(this.lastUpdate);
	}
}
