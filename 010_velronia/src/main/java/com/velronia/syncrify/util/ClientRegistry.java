package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.ClientRegBean;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class ClientRegistry {
	private boolean loaded = false;
	private static ClientRegistry instance = null;;
	private List<ClientRegEntry> entries = null;

	private static final String registryFileName = FileUtil.unscramble(StringDecoder.decode(""));

	public static ClientRegistry getInstance() {
		if (instance == null) {
			instance = new ClientRegistry();
		}

		if (!instance.loaded) {
			instance.loadEntries();
		}

		return instance;
	}

	private ClientRegistry() {

	}

	/**
	 * Parse and load the client registry file.
	 */
	private synchronized void loadEntries() {

		try {
			// We are getting loaded.
			loaded = true;

			// Initialize the entries
			entries = new ArrayList<ClientRegEntry>(10);

			// Load the file.
			File file = new File(StaticConfig.getInstance().getConfigFolder(), registryFileName);
			if (!file.exists()) {
				return;
			}

			LicenseManager lManager = new LicenseManager();
			int maxValidEntryCount = lManager.getLicenseCount();
			int validEntryCount = 0;

			LineNumberReader in = new LineNumberReader(new FileReader(file));
			String line = null;

			while ((line = in.readLine()) != null) {
				// Skip empty lines
				if (line.trim().length() == 0) {
					continue;
				}

				ClientRegEntry entry = new ClientRegEntry(this, line);
				if (entry.isValid()) {
					// Check number of entries against license count.
					if (validEntryCount < maxValidEntryCount) {
						validEntryCount++;
						entries.add(entry);
					} else {
						LoggingFW.log(30000, this, FileUtil.unscramble(StringDecoder.decode("")) + " " + entry.getHostName() + " "
								+ FileUtil.unscramble(StringDecoder.decode("")));
					}
				}
			}

			// Sort the entries
			Collections.sort(entries);

			in.close();
		} catch (IOException e) {
			LoggingFW.log(10000, StringDecoder.decode(""), e.getMessage());
		}

	}

	/**
	 * Saves the client reg entries
	 */
	private synchronized void saveEntries() {
		try {
			// Sort entries
			Collections.sort(entries);

			// Save the configuration
			File file = new File(StaticConfig.getInstance().getConfigFolder(), registryFileName);
			PrintWriter writer = new PrintWriter(file);

			for (int index = 0; index < entries.size(); index++) {
				ClientRegEntry entry = entries.get(index);
				writer.println(entry.toString());
			}
			writer.close();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("")
					+ e.getMessage(), e);
		}
	}

	/**
	 * Register a client
	 * 
	 * @param hostName
	 *            Host name
	 * @param clientId
	 *            clientId
	 * @param lastConnecingIp
	 *            IP from which this client/host is last connecting from
	 */
	public void registerClient(String hostName, String clientId, String macAddress, String userId, String lastConnecingIp) {

		// See if this hostName is already in the registry list
		ClientRegEntry entry = findClient(hostName, clientId, macAddress);
		if (entry == null) {
			// Create the entry
			long current = System.currentTimeMillis();
			entry = new ClientRegEntry(this, current, current, hostName, clientId, macAddress, lastConnecingIp);

			// Add it to the list of entries
			entry.setUserId(userId);

			entries.add(entry);
			saveEntries();
		} else {
			// Entry found so just harvest the name of the user and move on
			assignUserIfBlank(userId, entry);
		}
	}

	public int getClientCount() {
		return entries.size();
	}

	/**
	 * Removes the client. Returns TRUE if removal was successful of false if client was not found in the list of registered clients.
	 * 
	 * @param hostName
	 * @param clientId
	 * @return
	 */
	public boolean removeClient(String hostName, String clientId) {

		for (int index = 0; index < entries.size(); index++) {
			// Try to find the client
			if (entries.get(index).hostName.equalsIgnoreCase(hostName)) {

				// Check for client Id
				if (clientId == null) {
					continue;
				}

				if (entries.get(index).getClientId().equals(clientId)) {
					entries.remove(index);
					saveEntries();
					return true;
				}
			}
		}

		// Nothing found
		return false;
	}

	public List<ClientRegBean> getClientBeans() {

		List<ClientRegBean> beanList = new ArrayList<ClientRegBean>(entries.size());

		for (int index = 0; index < entries.size(); index++) {
			ClientRegBean bean = new ClientRegBean();
			bean.setFirstConnectionDate(entries.get(index).firstConnectionDate);
			bean.setHostName(entries.get(index).hostName);
			bean.setLastConnectionDate(entries.get(index).lastConnectionDate);
			bean.setClientId(entries.get(index).clientId);
			bean.setMacAddress(entries.get(index).macAddress);
			bean.setLastConnectingIP(entries.get(index).lastConnectingIP);
			String user = entries.get(index).userId;
			if (user == null) {
				user = "";
			}
			bean.setUserId(user);
			beanList.add(bean);
		}

		return beanList;
	}

	/**
	 * Update the last connection time for the specified client and move on.
	 * 
	 * @param hostName
	 *            Host name
	 * @param clientId
	 *            clientId
	 */
	public void updateLastConnection(String hostName, String clientId, String macAddress) {

		ClientRegEntry entry = findClient(hostName, clientId, macAddress);
		if (entry != null) {
			entry.setLastConnectionDate(System.currentTimeMillis());
			saveEntries();
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + hostName + StringDecoder.decode(""));
		}
	}

	/**
	 * Assign the user to the entry if the entry has no user yet.
	 * 
	 * @param user
	 *            user to assign
	 * @param entry
	 *            entry to update
	 */
	private void assignUserIfBlank(String user, ClientRegEntry entry) {
		if (entry.getUserId() == null || entry.getUserId().isEmpty() || entry.getUserId().equalsIgnoreCase("")) {
			entry.setUserId(user);
			saveEntries();
		}
	}

	/**
	 * Find the host name (clientId) and assign it the newly received IP address
	 * 
	 * @param hostName
	 *            Host name
	 * @param clientId
	 *            clientId
	 * @param lastConnectingIp
	 *            IP from which this client is last connecting from
	 */
	public boolean updateClientDetails(String hostName, String clientId, String macAddress, String user, String lastConnectingIp) {

		ClientRegEntry entry = findClient(hostName, clientId, macAddress);
		if (entry == null) {
			return false;
		}
		entry.setLastConnectionDate(System.currentTimeMillis());
		entry.setLastConnectingIP(lastConnectingIp);

		assignUserIfBlank(user, entry);
		return true;
	}

	/**
	 * Locate this host/client.
	 * 
	 * @param hostName
	 *            host name that needs to be found.
	 * @return the matching client if found, otherwise <u>null</u>
	 */
	private ClientRegEntry findClient(String hostName, String clientId, String macAddress) {

		boolean ignoreClientIDAndSearchByHostName = false;
		ClientRegEntry clientRegEntry = null;

		// If clientId was not provided, then search by host name
		if (clientId == null || clientId.equalsIgnoreCase(StringDecoder.decode("")) || clientId.trim().length() == 0) {
			ignoreClientIDAndSearchByHostName = true;
		}

		// For each client registration entry
		for (int index = 0; index < entries.size(); index++) {

			clientRegEntry = null;

			if (ignoreClientIDAndSearchByHostName) {
				if (entries.get(index).hostName.equalsIgnoreCase(hostName)) {
					clientRegEntry = entries.get(index);
				}
			} else {
				if (entries.get(index).clientId.equalsIgnoreCase(clientId)) {
					clientRegEntry = entries.get(index);
				}
			}

			// We found a match
			if (clientRegEntry != null) {

				// When client does not send Mac address
				if (macAddress.equals("")) {
					return clientRegEntry;
				}

				// When server does not have MAC address
				if (clientRegEntry.macAddress.equals("")) {
					clientRegEntry.macAddress = macAddress;
					saveEntries();
					return clientRegEntry;
					// Means both client and server have mac address

				} else if (ignoreClientIDAndSearchByHostName) {
					if (clientRegEntry.macAddress.equals(macAddress)) {
						return clientRegEntry;
					}
				} else if (ignoreClientIDAndSearchByHostName == false && clientRegEntry.hostName.equals(hostName)) {
					return clientRegEntry;
				}
			}
		}

		// No luck
		return null;
	}
}
