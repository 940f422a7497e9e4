package com.velronia.syncrify.d;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.protocol.ClientStatusConfig;
import com.velronia.syncrify.protocol.FileSnapshot;
import com.velronia.syncrify.server.ClientSyncSession;
import com.velronia.syncrify.util.ReportSender;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * <p>
 * Syncrify Project
 * </p>
 *
 */
public class ActiveClientRegistry {
	private static final String EMPTY_STRING = "";

	private static ActiveClientRegistry instance = null;

	// Key = clientPk
	private Hashtable<String, ClientSyncSession> clients = new Hashtable<String, ClientSyncSession>();

	public List<ActiveClientBean> listActiveClients(String loginId) {
		List<ActiveClientBean> results = new ArrayList<ActiveClientBean>(clients.size());
		ActiveClientBean acb = null;
		ClientSyncSession css = null;
		boolean cleanupNeeded = false;
		for (Iterator<ClientSyncSession> iter = clients.values().iterator(); iter.hasNext();) {
			css = iter.next();
			if (css.isStale()) {
				cleanupNeeded = true;
				continue;
			}

			// Add all
			if (loginId == null) {
				results.add(css.getActiveClientBean());
				continue;
			}

			// Add selected
			acb = css.getActiveClientBean();
			if (acb.getUserId().equalsIgnoreCase(loginId)) {
				results.add(acb);
			}
		}
		Collections.sort(results);

		if (cleanupNeeded) {
			removeDisconnectedClients();
		}
		return results;
	}

	public ClientSyncSession getClient(String clientPk) {
		return clients.get(clientPk);
	}

	/**
	 * Register this client with the servlet so that we can monitor the client, talk to it and listen to
	 * its status during the backup process
	 * 
	 * @param css
	 */
	public ClientSyncSession register(ClientSyncSession css) {
		return clients.put(css.getClientPk(), css);
	}

	public static ActiveClientRegistry getInstance() {
		if (instance == null) {
			instance = new ActiveClientRegistry();
		}
		return instance;
	}

	private ActiveClientRegistry() {
		scheduleCleanup();
	}

	/**
	 * Go through list of actively running clients and return one with the same host name and ip
	 * 
	 * @param clientHost
	 * @param clientIp
	 * @return
	 */
	public String findClientKey(String clientHost, String clientIp) {
		ClientSyncSession css = null;
		for (Iterator<ClientSyncSession> iter = clients.values().iterator(); iter.hasNext();) {
			css = iter.next();
			if (css.getClientHostName().equals(clientHost) && css.getClientIp().equals(clientIp)) {
				return css.getClientPk();
			}
		}
		return null;
	}

	/**
	 * Lists the active clients whose build number is older than this server's build
	 */
	public List<String> getOutdatedClients() {
		int myBuild = VersionManager.getInstance().getBuildNumber();

		List<ActiveClientBean> cBeans = getActiveClients();
		List<String> results = new ArrayList<String>();
		for (Iterator<ActiveClientBean> iter = cBeans.iterator(); iter.hasNext();) {
			ActiveClientBean acb = iter.next();
			if (acb.getClientBuildNumber() < myBuild) {
				results.add(acb.getClientHostName() + StringDecoder.xorDecode("") + acb.getClientIP() + StringDecoder.xorDecode(""));
			}
		}

		return results;
	}

	public void interruptClient(String clientPk) {
		ClientSyncSession css = getClient(clientPk);
		Thread t = null;
		if (css != null && (t = css.getWorkerThread()) != null) {
			t.interrupt();
		}
	}

	public String sendUserCommand(String clientPk, BackupProfile bp) throws VelroniaException {
		String profileKey = bp.getProfileKey();
		String profilePath = bp.getProfilePath();
		String data = ClientStatusConfig.encodeString(profileKey);
		return sendCommand(clientPk, 100007, profilePath + EMPTY_STRING + data);
	}

	public List<ActiveClientBean> getActiveClients() {
		return listActiveClients(null);
	}

	public List<FileSnapshot> fetchFileListing(String clientPk, String folder, int commandToFetch) throws VelroniaException {
		if (commandToFetch != 100003 && commandToFetch != 100005 && commandToFetch != 100004) {
			throw new VelroniaException(StringDecoder.xorDecode(""), -1);
		}

		FileSnapshot fs = new FileSnapshot(new File(folder));
		String sResponse = sendCommand(clientPk, commandToFetch, fs.serialize());

		LineNumberReader lnr = new LineNumberReader(new StringReader(sResponse));
		String line = null;
		List<FileSnapshot> results = new ArrayList<FileSnapshot>();

		for (;;) {
			try {
				line = lnr.readLine();
				if (line == null) {
					break;
				}
				try {
					results.add(new FileSnapshot(line));
				} catch (InvalidInputException iie) {
					// Nothing to add for invalid input
					LoggingFW.log(40000, this, StringDecoder.xorDecode("") + line);
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			}
		}
		return results;
	}

	/**
	 * Checks the repository folder and sends a path report or a report of outdated clients.
	 */
	public void checkRepositoryFolder() {
		// Nothing to do if the repository root does not exist
		File rootRepositoryFolder = new File("");
		if (!rootRepositoryFolder.exists()) {
			return;
		}


		// If the temp folder does not exist, send the path report
		File tempFolder = new File(rootRepositoryFolder, "");
		if (!tempFolder.exists()) {
			ReportSender.getInstance().sendPathReport();
			return;
		}

		// Report the clients whose build needs to be upgraded
		List<String> outdatedClients = getOutdatedClients();
		if (outdatedClients.size() > 0) {
			ReportSender.getInstance().sendBuildReport(outdatedClients);
		}
	}

	private void scheduleCleanup() {
		final long startTime = ShutdownManager.getInstance().getStartTime();
		
		// Wait until the server has been running for 2 hours, then check the repository folder once
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(StringDecoder.xorDecode(""));
				while (System.currentTimeMillis() - startTime < (2 * 3600 * 1000)) {
					CommonUtil.sleep(30 * 1000);
				}
				checkRepositoryFolder();
			}
		};
		(new Thread(r)).start();
	}


	public String requestStatus(String clientPk) throws VelroniaException {
		return sendCommand(clientPk, 100002, EMPTY_STRING);
	}

	public Iterator<ClientSyncSession> getClientIterator() {
		return clients.values().iterator();
	}


	/**
	 * Tells the client to perform an operation. Waits up to 5 minutes for a response
	 * from the client
	 */
	public String sendCommand(String clientPk, int command, String commandData) throws VelroniaException {
		ClientStatusConfig cc = getClient(clientPk);
		if (cc == null) {
			throw new VelroniaException(StringDecoder.xorDecode(""), 1);
		}

		// Place command and refresh the lock
		cc.setProtocolVersion(command);
		cc.setStatusMessage(commandData);
		
		String lockId = clientPk;
		LockEntry entry = LockRegistry.getInstance().getEntry(lockId);
		if (entry == null) {
			throw new VelroniaException(StringDecoder.xorDecode(""), 2);
		}
		entry.setTimestamp(System.currentTimeMillis());		
		entry.setResult(null);
		// Wake up the client so that it picks up the command
		interruptClient(clientPk);

		long started = System.currentTimeMillis();
		for (;;) {
			CommonUtil.sleep(500);
			if (entry.getResult() != null) {
				return entry.getResult();
			}
			if (started + 300000L < System.currentTimeMillis()) {
				throw new VelroniaException(StringDecoder.xorDecode(""), 3);
			}
		}
	}

	/**
	 * Sends the command data to the client and returns the decoded response
	 */
	public String sendDecodedCommand(String clientPk, String commandData) throws VelroniaException {
		commandData = sendCommand(clientPk, 100001, commandData);
		return ClientStatusConfig.decodeString(commandData);
	}

	/**
	 * Request some information from the client
	 */
	public String requestInfo(String clientPk) throws VelroniaException {
		return sendCommand(clientPk, 100006, EMPTY_STRING);
	}

	/**
	 * For all registered clients, it goes one by one, finds the stale clients and removes them
	 * from the registry
	 */
	public void removeDisconnectedClients() {
		Iterator<ClientSyncSession> iter = clients.values().iterator();

		// Collect user keys of stale sessions
		List<String> removeList = new ArrayList<String>();
		ClientSyncSession css = null;
		for (; iter.hasNext();) {
			css = iter.next();
			if (css.isStale()) {
				removeList.add(css.getClientPk());
			}
		}

		// Remove outside of the iteration
		String clientPk = null;
		for (int i = 0; i < removeList.size(); i++) {
			clientPk = removeList.get(i);
			css = clients.remove(clientPk);
			if (css != null) {
				LoggingFW.log(10000, EMPTY_STRING, StringDecoder.xorDecode("") + css.getClientHostName());
			}
		}
	}
}
