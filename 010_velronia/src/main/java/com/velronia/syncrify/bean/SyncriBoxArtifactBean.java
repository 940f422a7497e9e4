package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.util.SyncFolderRecord;

/**
 * Adds an owning user id to a copy of a sync folder record, so records can be listed and sorted
 * per user and per client.
 */
public class SyncriBoxArtifactBean extends SyncFolderRecord implements Comparable<SyncriBoxArtifactBean> {

	private String userId;
	
	public String getUserId() {
		return userId;
	}

	public SyncriBoxArtifactBean( SyncFolderRecord sfr, String userId ) {
		this.serverPath     = sfr.getServerPath();
		this.deeperFolderName = sfr.getDeeperFolderName();
		this.id             = sfr.getId();
		this.lastUpdate     = sfr.getLastUpdate(); 
		this.clientId       = sfr.getClientId();
		
		this.userId  = userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public int compareTo( SyncriBoxArtifactBean sb ) {
		// The keys compare as text, so "bob_10" sorts before "bob_7". A null userId or clientId
		// takes part in the key as the text "null".
		String k1 = userId +"_"+ clientId;
		String k2 = sb.userId +"_"+ sb.clientId;
		return k1.compareTo( k2 );
	}


	public String getLastUpdateAsString() {
		return FileUtil.formatDateTime(this.lastUpdate);
	}

}
