package com.velronia.syncrify.client;

/**
 * A backup profile of the client: its settings live in the client's data folder. Written from
 * its callers; this holds the members the built callers use.
 */
public class BackupProfile {

	/** The name of the client's data folder under the user's home */
	public static final String FOLDER_NAME = unnamed.F.c("");

	/** The suffixes of a profile's file on the server, of a client's and of a SyncriBox's profile */
	public static final String PROFILE_SUFFIX = unnamed.F.c("");
	public static final String SBOX_PROFILE_SUFFIX = unnamed.F.c("");

	/** The modes a client asks the server's cached folder list in: the default one, and the one that bypasses the cache */
	public static final String DEFAULT_MODE = unnamed.F.c("");
	public static final String NO_CACHE_MODE = unnamed.F.c("");

	/** @return the server the client's settings name, which a new profile and the updater start from */
	public static String getDefaultServerUrl() {
		return ClientConfig.getInstance().getServerName();
	}
}
