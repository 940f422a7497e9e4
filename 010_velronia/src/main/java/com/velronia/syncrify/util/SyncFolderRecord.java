/*
 * Holds one synchronized folder entry: server path, deeper folder name, owning client id, numeric
 * id, last-update time and a dynamic-folders flag. The full constructor stamps lastUpdate with the
 * current time, and isStale measures that stamp against a minute limit read once from a system
 * property when the class loads. Sameness is defined two ways: matches compares server path,
 * deeper name and the dynamic flag, while equals compares client id, server path and deeper name
 * and ignores the id, the time and the flag.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

/**
 * A synchronized folder on the server: the server path, the deeper folder name below it
 * and the client it belongs to.
 */
public class SyncFolderRecord {
	public void setForDynamicFolders(boolean forDynamicFolders) { this.forDynamicFolders = forDynamicFolders; }
	public String getDeeperFolderName() {	return deeperFolderName;	}
	public boolean matches(String serverPath, String deeperPath, boolean forDynamicFolders) {
		// The fields are compared directly, so a null serverPath or deeperFolderName in this
		// record throws NullPointerException; clientId plays no part here, unlike in equals.
		if(this.serverPath.equals(serverPath) && deeperFolderName.equals(deeperPath) && this.forDynamicFolders == forDynamicFolders ) return true;
		
		return false;
	}
	
	public void setDeeperFolderName(String deeperFolderName) { this.deeperFolderName = deeperFolderName; }
	public void setServerPath(String serverPath) { this.serverPath = serverPath; }
	public long getId() { return id; }
	public String getClientId() { return clientId; } 
	
	@Override
	public String toString(){
		// lastUpdate is rendered through FileUtil.formatDate, while the other fields are appended
		// as they are, each after its own decoded label.
		StringBuffer b = new StringBuffer();
		b.append(StringDecoder.decode("")).append(id); 
		b.append(StringDecoder.decode("")).append(clientId);
		b.append(StringDecoder.decode("")).append(FileUtil.formatDate(lastUpdate));		
		b.append(StringDecoder.decode("")).append(serverPath);
		b.append(StringDecoder.decode("")).append(deeperFolderName).append(StringDecoder.decode(""));
		return b.toString();

	}
	public boolean isForDynamicFolders() { return forDynamicFolders; }


	/**
	 * Only id, serverPath and deeperFolderName are emitted, each between a pair of decoded
	 * strings; clientId, lastUpdate and the dynamic flag are left out.
	 */
	public String toXml() {
		StringBuffer b = new StringBuffer();
		b.append(StringDecoder.decode("")).append(id).append(StringDecoder.decode("")); 
		b.append(StringDecoder.decode("")).append(serverPath).append(StringDecoder.decode(""));
		b.append(StringDecoder.decode("")).append(deeperFolderName).append(StringDecoder.decode(""));
		
		return b.toString();
	}
	
	public SyncFolderRecord(){ }
	public SyncFolderRecord(String serverPath, String deeperPath, long id, String sClientId, boolean forDynamicFolders ) { 
		this.serverPath 		= serverPath;
		this.deeperFolderName	= deeperPath;
		// A record built here is not stale until the configured minutes have passed; the
		// no-argument constructor leaves lastUpdate at 0 until setLastUpdate is called.
		this.lastUpdate			= System.currentTimeMillis();
		this.id					= id;
		this.clientId			= sClientId;
		this.forDynamicFolders	= forDynamicFolders;
	}
	
	public String getServerPath() {	return serverPath; }
	public void setId(long id) { this.id = id; } 
	public boolean isStale() {
		// With a limit of 5 minutes the cutoff is 300000 ms, so a record stamped at time t becomes
		// stale from t + 300001 ms on.
		if(lastUpdate < System.currentTimeMillis() - (60000L * STALE_TIME_MINUTES)) return true;
		
		return false;
	}
	public void setClientId(String clientId) { this.clientId = clientId; }
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof SyncFolderRecord) { 
			SyncFolderRecord right = (SyncFolderRecord)obj;
			// Provide a safety net for NULL values in the record set
			String leftPath = serverPath == null ? "" : serverPath;
			String leftClientId = clientId == null ? "" : clientId;
			String leftDeeper = deeperFolderName == null ? "" : deeperFolderName;
			
			String rightPath = right.serverPath == null ? "" : right.serverPath;
			String rightClientId = right.clientId == null ? "" : right.clientId;
			String rightDeeper = right.deeperFolderName == null ? "" : right.deeperFolderName;
			
			if(leftClientId.equals(rightClientId) && leftPath.equals(rightPath) && leftDeeper.equals(rightDeeper))
				return true;
			
			return false;
		}
		
		return false;
	}
	public void setLastUpdate(long lastUpdate) {this.lastUpdate = lastUpdate; }
	public long getLastUpdate() {return lastUpdate;}

	////////////////////////////////////////// ATTRIBUTES //////////////////////////////////////////
	/** True if the record is used for dynamic folders */
	protected boolean forDynamicFolders;
	protected String deeperFolderName;
	/** Path on the server */
	protected String serverPath;
	protected long id;
	protected long lastUpdate;
	protected String clientId;

	/** How many minutes this record lasts before it becomes stale */
	protected static final int STALE_TIME_MINUTES = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
}
