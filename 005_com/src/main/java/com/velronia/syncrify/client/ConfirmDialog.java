package com.velronia.syncrify.client;

import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The client's service on a Mac: a launchd agent of the user that starts the client in the background at login.
 * Its property list in the user's LaunchAgents folder names the Java runtime and the class path this client runs with.
 * Written from its callers (the main window's service menu).
 */
public class ConfirmDialog {

	/** The programs whose launchd agents the client sets up */
	public enum ProgSource4Plist {
		SyncriBox
	}

	/** @return the label of the agent, which names its property list */
	protected String getLabel() {
		return unnamed.StringDecoder.xorDecode("");
	}

	/** @return the arguments the agent starts the client with */
	protected String[] getProgramArguments() {
		return new String[] { new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(), "-cp",
				System.getProperty("java.class.path"), "com.velronia.syncrify.client.ConfigSettings" };
	}

	/** @return the property list of the agent */
	public File getPlistFile() {
		return new File(System.getProperty("user.home"), "Library/LaunchAgents/" + getLabel() + ".plist");
	}

	/** @return whether the agent is installed with the program this client runs */
	public boolean isRegistered() {
		try {
			return getPlistFile().isFile() && new String(Files.readAllBytes(getPlistFile().toPath()), StandardCharsets.UTF_8).equals(plist());
		} catch (IOException e) {
			return false;
		}
	}

	/** @return 1 when the agent is installed, 0 when it is not */
	public int getStatus() {
		return getPlistFile().isFile() ? 1 : 0;
	}

	public int getResult() {
		return getStatus();
	}

	/** Installs the agent and loads it, or unloads and removes it */
	public void setInstalled(boolean installed) {
		configureService(!installed);
	}

	/**
	 * @param remove whether the agent is removed rather than installed
	 * @return whether launchd took the change
	 */
	public boolean configureService(boolean remove) {
		File plist = getPlistFile();
		ProcessRunner runner = new ProcessRunner();
		if (remove) {
			runner.startProcess(new String[] { "launchctl", "unload", plist.getAbsolutePath() }, null);
			return !plist.exists() || plist.delete();
		}
		try {
			plist.getParentFile().mkdirs();
			Files.write(plist.toPath(), plist().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LoggingFW.log(40000, this, plist + ": " + e.getMessage());
			return false;
		}
		return runner.startProcess(new String[] { "launchctl", "load", plist.getAbsolutePath() }, null);
	}

	private String plist() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
		sb.append("\t<key>Label</key>\n\t<string>").append(getLabel()).append("</string>\n");
		sb.append("\t<key>ProgramArguments</key>\n\t<array>\n");
		for (String arg : getProgramArguments()) {
			sb.append("\t\t<string>").append(arg.replace("&", "&amp;").replace("<", "&lt;")).append("</string>\n");
		}
		sb.append("\t</array>\n\t<key>RunAtLoad</key>\n\t<true/>\n</dict>\n</plist>\n");
		return sb.toString();
	}
}
