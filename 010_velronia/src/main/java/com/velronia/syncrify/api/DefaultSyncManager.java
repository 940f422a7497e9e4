/*
 * Resolves files inside a user's repository and admits users for the sync contract, both by asking
 * a new SingleUserManager for the user holder. getAbsoluteFile builds a path from the repository
 * root plus three segments and rejects any result that, once canonical, lies outside that root.
 */
package com.velronia.syncrify.api;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class DefaultSyncManager implements SyncManager {

	@Override
	public File getAbsoluteFile(String userId, String password, String target, String subPath, SMFileType fileType) {
		
		DefaultUserHolder userHolder = new SingleUserManager().fetchUserHolder(userId, null);

		if (userHolder == null) {
			return null;
		}

		File file = userHolder.getFullRepositoryPath();
		// Creates the repository root on first use; the second exists check catches a failed
		// mkdirs, logs it and returns null.
		if (!file.exists()) {
			file.mkdirs();
		}

		if (!file.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ file.getAbsolutePath() + StringDecoder.decode(""));
			return null;
		}

		File base = file;
		file = new File(file, FileUtil.SEPARATOR + password + FileUtil.SEPARATOR + target + FileUtil.SEPARATOR + subPath);

		if (!isWithin(base, file)) {
			return null;
		}

		return file;
	}

	/**
	 * Canonical paths resolve '..' and links, so a segment such as '../x' that climbs above base
	 * fails startsWith; any IOException counts as outside.
	 */
	private static boolean isWithin(File base, File candidate) {
		try {
			Path basePath = base.getCanonicalFile().toPath();
			Path candidatePath = candidate.getCanonicalFile().toPath();
			return candidatePath.startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	public boolean isAcceptable(String userId, String password, String host, String ip, String accesMode,
			StringBuffer serverMessageText) {

		if (new SingleUserManager().fetchUserHolder(userId, password) != null) {
			return true;
		}
		return false;
	}
}
