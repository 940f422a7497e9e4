package com.velronia.syncrify.client;

import java.io.File;
import java.util.List;

/**
 * A startup entry (launchd agent) of one of the client's programs, which looks for the program's install folder among
 * the search paths its subclass names. Written from its callers (SourceFinder, SyncriBoxApp).
 */
public abstract class ServiceRegistration extends ConfirmDialog {

	/** the install folder last found, "" when a candidate was rejected */
	protected String foundPath;

	protected abstract boolean isSupported();

	protected abstract String getName();

	protected abstract String getDescription();

	/** @return the path of the given program below an install folder */
	protected abstract String getPathFor(String key);

	protected abstract List<String> getSearchPaths();

	@Override
	protected String getLabel() {
		return getName();
	}

	protected boolean isValidPath(String p) {
		return p != null && new File(p).isDirectory();
	}

	protected String normalizePath(String p) {
		return p == null ? null : new File(p).getAbsolutePath();
	}

	protected String getRelativePath(ProgSource4Plist program) {
		return getPathFor(program.name());
	}

	/** @return the first search path that holds the program, or null */
	public String getInstallPath(ProgSource4Plist program) {
		foundPath = null;
		for (String p : getSearchPaths()) {
			if (isValidPath(p) && getRelativePath(program) != null) {
				foundPath = new File(p, getRelativePath(program)).getPath();
				break;
			}
		}
		return foundPath;
	}

	/** @return whether the entry starts the program this client runs */
	public boolean isUpToDate() {
		return isRegistered();
	}

	/** @return the command line the entry starts */
	public String getCommand() {
		return String.join(" ", getProgramArguments());
	}

	/** Adds the startup entry, or removes it */
	public boolean setStartupEntry(boolean add) {
		return configureService(!add);
	}
}
