/*
 * Provides a SyncManager on top of SingleUserManager. It accepts a connection when a user holder
 * is found for the login, and it resolves file locations under that user's repository folder. The
 * repository folder is created on demand.
 */
package com.velronia.syncrify.api;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import unnamed.StringDecoder;

import java.io.File;

public class RepositorySyncManager implements SyncManager {
	
	/**
	 * Acceptable when a user holder is found for the given login and passcode.
	 */
	@Override
	public boolean isAcceptable(String login, String passcode, String serverUrl, String clientVersion, String encoding, StringBuffer errorMsg) {
		// A new single-user manager is built on each call; the result depends only on whether
		// fetchUserHolder finds the login.
		SingleUserManager uman = new SingleUserManager();
		DefaultUserHolder userHolderVal = uman.fetchUserHolder(login, passcode);
		return userHolderVal != null;
	}

	@Override
	public File getAbsoluteFile(String login, String firstFolder, String secondFolder, String fileName, SMFileType fileType) {
		
		SingleUserManager uman = new SingleUserManager();
		// The passcode is passed as null because only the repository path of the holder is needed
		// here.
		DefaultUserHolder userHolder = uman.fetchUserHolder(login, null);
		
		if (userHolder == null) return null;
		
		File repository = userHolder.getFullRepositoryPath();
		// Creates the repository folder with any missing parents, then checks again so that a
		// failed creation is logged and returns null.
		if (!repository.exists()) {
			repository.mkdirs();
		}
		if (!repository.exists()) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + repository.getAbsolutePath() + StringDecoder.xorDecode(""));
			return null;
		}
		// Joins the repository with separator, first folder, separator, second folder, separator
		// and file name, in that order.
		File file = new File(repository, CommonUtil.SEPARATOR + firstFolder + CommonUtil.SEPARATOR + secondFolder + CommonUtil.SEPARATOR + fileName);
		return file;
	}
}
