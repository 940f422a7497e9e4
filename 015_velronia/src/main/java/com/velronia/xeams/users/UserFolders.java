package com.velronia.xeams.users;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

/**
 * Where the users' mail folders are kept; written from its caller (AppConfigAdapter).
 */
public class UserFolders {

	/**
	 * The users folder under the data directory (the working directory when none is set), with a
	 * trailing separator.
	 */
	public static String getRepositoryPath() {
		String data = AppConfig.getDataDirectoryPath();
		return (data.length() == 0 ? "" : data + TGlob.FILE_SEP) + "users" + TGlob.FILE_SEP;
	}
}
