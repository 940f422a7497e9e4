package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import unnamed.StringDecoder;

/***********************************************************************************************************************
 * Identifies an entry for Folder Cache. This entry represents a folder on the server.
 **********************************************************************************************************************/
public class FolderCacheEntry {

	protected long id;
	protected String serverPath;
	protected String deeperFolderName;
	protected long lastUpdate;
	protected boolean forDynamicFolders;
	protected String clientId;

	// Stale time is used to check if an entry is considered stale: an entry is stale when its last update is older than
	// the current local system time minus this value. It is expressed in minutes.
	protected final static int STALE_TIME_MINUTES = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

	/*******************************************************************************************************************
	 * Constructor
	 * @param serverPath
	 * @param deeperFolderName
	 * @param id2
	 * @param clientId2
	 * @param forDynamicFolders
	 ******************************************************************************************************************/
	public FolderCacheEntry(String serverPath, String deeperFolderName, long id2, String clientId2,
			boolean forDynamicFolders) {
		this.serverPath = serverPath;
		this.deeperFolderName = deeperFolderName;
		this.lastUpdate = System.currentTimeMillis();
		this.id = id2;
		this.clientId = clientId2;
		this.forDynamicFolders = forDynamicFolders;
	}

	/*******************************************************************************************************************
	 * Returns <code>true</code> if and only if the specified path matches the server path, the deeper folder matches
	 * the specified folder and the dynamic folder indicator matches too.
	 *
	 * @param path
	 * @param deeperFolderName
	 * @param forDynamicFolders
	 * @return
	 ******************************************************************************************************************/
	public boolean matches(String path, String deeperFolderName, boolean forDynamicFolders) {

		if ((this.serverPath).equals(path) && (this.deeperFolderName).equals(deeperFolderName)
				&& this.forDynamicFolders == forDynamicFolders) {
			return true;
		}
		return false;
	}

	/*******************************************************************************************************************
	 * Returns the entry as XML.
	 *
	 * @return
	 ******************************************************************************************************************/
	public String toXml() {
		return new StringBuilder(StringDecoder.decode("")).append(this.id).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(this.serverPath).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(this.deeperFolderName)
				.append(StringDecoder.decode("")).toString();
	}

	/*******************************************************************************************************************
	 * Sets the server path that defines this folder.
	 *
	 * @param serverPath
	 ******************************************************************************************************************/
	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public FolderCacheEntry() {
	}

	/*******************************************************************************************************************
	 * Returns the ID identifying this entry (folder on the server).
	 *
	 * @return
	 ******************************************************************************************************************/
	public long getId() {
		return this.id;
	}

	/*******************************************************************************************************************
	 * Milliseconds since Epoch when this entry was last updated.
	 *
	 * @return
	 ******************************************************************************************************************/
	public long getLastUpdate() {
		return this.lastUpdate;
	}

	/*******************************************************************************************************************
	 * Returns the client ID
	 *
	 * @return
	 ******************************************************************************************************************/
	public String getClientId() {
		return this.clientId;
	}

	/*******************************************************************************************************************
	 * Identifies whether this entry is stale or not. This determination is made by looking at the gap between the
	 * current local time and last update time. If this gap is more than the stale time, it is considered stale.
	 *
	 * @return<code>true</code> iff the entry is stale
	 ******************************************************************************************************************/
	public boolean isStale() {

		if (this.lastUpdate < (System.currentTimeMillis() - 60000L * FolderCacheEntry.STALE_TIME_MINUTES)) {
			return true;
		} else {
			return false;
		}
	}

	/*********************************************************************************************************************
	 * Returns textual representation of this entry.
	 * @return
	 ********************************************************************************************************************/
	@Override
	public String toString() {
		return new StringBuilder(StringDecoder.decode("")).append(this.id).append(StringDecoder.decode("")).append(this.clientId).append(StringDecoder.decode("")).append(CommonUtil.formatDate(this.lastUpdate)).append(StringDecoder.decode("")).append(this.serverPath).append(StringDecoder.decode("")).append(this.deeperFolderName).append(StringDecoder.decode(""))
				.toString();
	}

	/*******************************************************************************************************************
	 * Returns the deeper folder name.
	 *
	 * @return
	 ******************************************************************************************************************/
	public String getDeeperFolderName() {
		return this.deeperFolderName;
	}

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof FolderCacheEntry)) {
			return false;
		}
		FolderCacheEntry that = (FolderCacheEntry) obj;

		// Handle null pointers
		String flc = (this.serverPath == null ? "" : this.serverPath);
		String cli = (this.clientId == null ? "" : this.clientId);
		String dfn = (this.deeperFolderName == null ? "" : this.deeperFolderName);

		String tflc = (that.serverPath == null ? "" : that.serverPath);
		String tcli = (that.clientId == null ? "" : that.clientId);
		String tdfn = (that.deeperFolderName == null ? "" : that.deeperFolderName);

		if ((cli).equals(tcli) && (flc).equals(tflc) && (dfn).equals(tdfn)) {
			return true;
		} else {
			return false;
		}
	}

	/*******************************************************************************************************************
	 * Returns the server path that defines this folder.
	 *
	 * @return
	 ******************************************************************************************************************/
	public String getServerPath() {
		return this.serverPath;
	}

	public void setLastUpdate(long timeStamp) {
		this.lastUpdate = timeStamp;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public boolean isForDynamicFolders() {
		return this.forDynamicFolders;
	}

	public void setDeeperFolderName(String deeperFolderName) {
		this.deeperFolderName = deeperFolderName;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setForDynamicFolders(boolean forDynamicFolders) {
		this.forDynamicFolders = forDynamicFolders;
	}
}
