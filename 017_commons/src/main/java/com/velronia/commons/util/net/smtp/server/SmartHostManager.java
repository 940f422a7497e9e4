/*
 * Keeps the process-wide list of SmartHost entries, loaded from a text file when the single
 * instance is first created and written back by save. read turns each non-comment line into a
 * SmartHost and keeps the valid ones. save writes a comment header plus each host's toString, in
 * the layout that read parses. Lookups by friendly name ignore case.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class SmartHostManager {
	private static SmartHostManager singleton = null;
	private static File smartHostFile = new File("smartHosts.dat");

	public static SmartHostManager getInstance() {
		if (singleton == null) {
			singleton = new SmartHostManager();
		}
		return singleton;
	}

	/**
	 * Must be called before the first getInstance to change the file loaded at construction; after
	 * that it only affects later read and save calls.
	 */
	public static void setSmartHostFile(File anotherHostFile) {
		SmartHostManager.smartHostFile = anotherHostFile;
	}

	public static File getSmartHostFile() {
		return SmartHostManager.smartHostFile;
	}

	private List<SmartHost> smartHosts = new ArrayList<SmartHost>();

	private SmartHostManager() {
		read();
	}

	/**
	 * With replaceAll false, an entry with the same friendly name, ignoring case, is removed first
	 * and the new host is appended at the end.
	 */
	public void addSmartHost(SmartHost oneHost, boolean replaceAll) {
		if (replaceAll) {
			smartHosts.clear();
		} else {
			SmartHost existing = getSmartHostByFN(oneHost.getFriendlyName());
			if (existing != null) {
				smartHosts.remove(existing);
			}
		}
		smartHosts.add(oneHost);
	}

	public SmartHost getFirstHost() {
		if (smartHosts.size() > 0) {
			return smartHosts.get(0);
		}
		return null;
	}

	public SmartHost getSmartHostByFN(String friendlyName) {
		for (int i = 0; i < smartHosts.size(); i++) {
			if (smartHosts.get(i).getFriendlyName().equalsIgnoreCase(friendlyName)) {
				return smartHosts.get(i);
			}
		}
		return null;
	}

	public void read() {
		File smartHostFile = SmartHostManager.getSmartHostFile();
		// A missing file returns before the list is cleared, so the hosts already in memory are
		// kept.
		if (!smartHostFile.exists()) {
			return;
		}
		try {
			FileReader fReader = new FileReader(smartHostFile);
			LineNumberReader reader = new LineNumberReader(fReader);
			smartHosts.clear();
			while (true) {
				String oneLine = reader.readLine();
				if (oneLine == null)
					break;

				if (oneLine.trim().startsWith("#"))
					continue;

				// Lines with fewer than eight fields are dropped silently; a bad port throws
				// NumberFormatException, which the IOException handler does not catch.
				SmartHost oneHost = new SmartHost(oneLine);
				if (oneHost.isValid()) {
					LoggingFW.log(10000, this, "Adding: " + oneHost.getFriendlyName() + "|" + oneHost.getHostName());
					smartHosts.add(oneHost);
				}

			}
			reader.close();
			fReader.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read smart hosts. " + e.getMessage());
		}
	}

	public void removeAllSmartHost() {
		smartHosts.clear();
	}

	public void save() {
		StringBuffer entries = new StringBuffer();
		// The header starts with # so read skips it; lines end with CRLF.
		entries.append("#Friendly name|Host name|Port|UID|PWD|SSL|STARTSSL|Integrated Authentication").append("\r\n");
		for (int i = 0; i < smartHosts.size(); i++) {
			entries.append(smartHosts.get(i).toString()).append("\r\n");
		}
		TGlob.saveToFile(SmartHostManager.getSmartHostFile(), entries.toString());
	}
}
