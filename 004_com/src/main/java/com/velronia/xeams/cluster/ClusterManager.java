package com.velronia.xeams.cluster;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.ClusterBean;
import com.velronia.xeams.bean.MessageFileHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The server's place in a cluster, written from its callers. A server stands alone (CR_NONE) unless a role is
 * set; standing alone, a saved file or a changed profile has no peer to go to, so the calls that hand changes to
 * the peers succeed with nothing to do. The master/slave exchange itself is not part of this build: with a role
 * set, the calls that need a peer answer that none could be reached.
 */
public class ClusterManager {

	public enum ClusterRole {
		CR_NONE, CR_MASTER, CR_SLAVE
	}

	/** Answers of the calls that hand work to a peer */
	public static final int RC_OK = 1;
	public static final int RC_NO_PEER = 0;

	private static ClusterManager instance;

	private ClusterRole role = ClusterRole.CR_NONE;
	private String remoteHost = "";
	private final List<ClusterBean> beans = new ArrayList<ClusterBean>();

	public static synchronized ClusterManager getInstance() {
		if (instance == null) {
			instance = new ClusterManager();
		}
		return instance;
	}

	public ClusterRole getRole() {
		return role;
	}

	public ClusterRole getClusterRole() {
		return role;
	}

	public void setRole(ClusterRole role) {
		this.role = role == null ? ClusterRole.CR_NONE : role;
	}

	public boolean isEnabled() {
		return role != ClusterRole.CR_NONE;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost == null ? "" : remoteHost;
	}

	/** @return the slaves this master knows */
	public List<ClusterBean> getBeans() {
		return beans;
	}

	/** Hands a saved file to the peers. @return RC_OK standing alone, RC_NO_PEER with a role set */
	public int replicateFile(String path, int fileType, boolean wait) {
		if (!isEnabled()) {
			return RC_OK;
		}
		LoggingFW.log(30000, this, "No cluster peer reachable for " + path + " (type " + fileType + ")");
		return RC_NO_PEER;
	}

	public int propagateFile(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	public int notifyPeers(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	public int notifyFileChanged(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	public int notifyFileChange(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	public int syncTasks(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	public int syncFile(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	/** Tells the peers a profile changed. */
	public void notifyProfileChanged(Object profile) {
		if (isEnabled()) {
			LoggingFW.log(30000, this, "No cluster peer reachable for a profile change");
		}
	}

	/** Relays the message through the slave at the URL. @return RC_OK when relayed */
	public int relayTo(MailMessage2 message, String slaveUrl) {
		LoggingFW.log(30000, this, "No cluster peer reachable at " + slaveUrl);
		return RC_NO_PEER;
	}

	/** Sends a request to the master. @return RC_OK when it answered */
	public int sendRequestToMaster(Map<String, String> criteria, boolean wait) {
		if (role != ClusterRole.CR_SLAVE) {
			return RC_NO_PEER;
		}
		LoggingFW.log(30000, this, "No cluster master reachable at " + remoteHost);
		return RC_NO_PEER;
	}

	/** Fills a remote message's headers from the slave holding it. @return true when fetched */
	public boolean fetchHeadersFromSlave(MessageFileHolder holder) {
		return false;
	}

	public ClusterRole getNodeRole() {
		return role;
	}

	public int broadcastChange(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	public int distributeFile(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	public int addMesage(String path, int fileType, boolean wait) {
		return replicateFile(path, fileType, wait);
	}

	/** Adds the message files the slaves hold for the recipient to the holders: none reachable in this build. */
	public void collectMessageFiles(String email, String dateStr, String recipient, List<MessageFileHolder> holders,
			int category, int profileId, int[] stats, long since) {
	}

	/** Fetches a message file a slave holds. @return its bytes, null when the slave can't be reached */
	public byte[] fetchFileContent(int slaveIndex, String fileName, int fileType) {
		LoggingFW.log(30000, this, "No cluster peer reachable for " + fileName);
		return null;
	}

	/** Sets or clears a status flag of a message file a slave holds. */
	public void addStatusFlag(int slaveIndex, String fileName, int fileType, int flag, boolean remove) {
		LoggingFW.log(30000, this, "No cluster peer reachable for " + fileName);
	}
}
