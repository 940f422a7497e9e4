package com.velronia.wefmanager.auth;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The trusted hosts of the server's settings page (web.SettingsServlet2): each host with whether it is trusted, kept
 * one "host=true|false" line each in a file of the home folder. Written from its caller.
 */
public class SettingsManager {

	private static final String HOSTS_FILE = "trustedHosts.txt";

	private static SettingsManager instance = null;

	private final Map<String, Boolean> hosts = new LinkedHashMap<String, Boolean>();

	private SettingsManager() {
		File file = getFile();
		if (!file.exists()) return;
		try {
			for (String line : FileUtils.readFileAsString(file).split("\r?\n")) {
				int eq = line.lastIndexOf('=');
				if (eq > 0) hosts.put(line.substring(0, eq), Boolean.valueOf(line.substring(eq + 1).trim()));
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, file + ": " + e.getMessage());
		}
	}

	public static synchronized SettingsManager getInstance() {
		if (instance == null) instance = new SettingsManager();
		return instance;
	}

	private File getFile() {
		return new File(ServerConfig.getInstance().getHomeDirectoryPath(), HOSTS_FILE);
	}

	public synchronized void addHost(String host, boolean trusted) {
		hosts.put(host.trim().toLowerCase(), trusted);
	}

	/** Removes the host; false when it was not listed. */
	public synchronized boolean removeHost(String host) {
		return hosts.remove(host.trim().toLowerCase()) != null;
	}

	/** The hosts, in the order they were added. */
	public synchronized List<String> getHosts() {
		return new ArrayList<String>(hosts.keySet());
	}

	public synchronized boolean save() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Boolean> e : hosts.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return FileUtils.writeText(getFile(), sb.toString());
	}
}
