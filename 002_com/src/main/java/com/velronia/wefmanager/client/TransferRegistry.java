package com.velronia.wefmanager.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The files of this session being sent to a server: saved entries (sent) and temporary ones (in transfer), by file
 * name, each with the server address. Written from FileManagerPanel's calls.
 */
public class TransferRegistry {

	private static final TransferRegistry instance = new TransferRegistry();

	private final Map<String, String> saved = new HashMap<String, String>();
	private final Map<String, String> temp = new HashMap<String, String>();

	public static TransferRegistry getInstance() {
		return instance;
	}

	/** Records the file as sent to the address; true when it was not recorded for that address before. */
	public synchronized boolean getEntryFile(String name, String address) {
		return !address.equals(saved.put(name, address));
	}

	public synchronized void deleteSavedEntry(String name) {
		saved.remove(name);
	}

	/** True when the file is recorded for the address, among the temporary entries or the saved ones. */
	public synchronized boolean isEntryValid(String name, String address, boolean temporary) {
		return address != null && address.equals((temporary ? temp : saved).get(name));
	}

	/** Records the file as in transfer to the address; true when it already was. */
	public synchronized boolean saveTempEntry(String name, String address) {
		return address.equals(temp.put(name, address));
	}

	public synchronized void deleteTempEntry(String name) {
		temp.remove(name);
	}
}
