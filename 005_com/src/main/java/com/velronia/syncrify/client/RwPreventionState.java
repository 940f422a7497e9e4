package com.velronia.syncrify.client;

/**
 * The ransomware prevention of a backup profile: its mode, and the pattern of the bait file names
 * whose change stops a run. Written from its callers.
 */
public class RwPreventionState {

	/** The mode: 0 off, 1 on */
	private final int mode;

	/** The pattern of the bait files, which a scan and the backup's filter leave out */
	private final String filterPattern;

	/** The name of the bait file a folder scan skips */
	final String fileName;

	public RwPreventionState(int mode, String filterPattern) {
		this.mode = mode;
		this.filterPattern = filterPattern;
		this.fileName = filterPattern == null || filterPattern.isEmpty() ? null : filterPattern;
	}

	public String getFilterPattern() {
		return filterPattern;
	}
}
