package com.velronia.commons.util.net.imap.server;

/**
 * A folder as a LIST or LSUB command answers it: its name and its attribute flags.
 */
public class FolderInfo {

	private final String name;
	private final int flags;

	public FolderInfo(String name, int flags) {
		this.name = name;
		this.flags = flags;
	}

	public String getName() {
		return name;
	}

	public int getFlags() {
		return flags;
	}
}
