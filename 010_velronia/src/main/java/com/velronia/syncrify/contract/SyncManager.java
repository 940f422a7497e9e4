package com.velronia.syncrify.contract;

import java.io.File;

/**
 * Decides whether a client may sync and where a synced file lives on the server; the class named
 * by the server settings (DefaultSyncManager unless another is set) implements it.
 */
public interface SyncManager {

	/** regular: the synced copy; dynamic: the scratch copy of a dry run. */
	enum SMFileType {
		regular, dynamic
	}

	boolean isAcceptable(String userLogin, String password, String projectName, String clientIP, String folderName,
			StringBuffer serverMessage);

	File getAbsoluteFile(String userLogin, String projectName, String folderName, String relativeFileName,
			SMFileType fileType);
}
