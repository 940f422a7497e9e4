package com.velronia.syncrify.contract;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.backup.ConfigPathResolver;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.transfer.SyncResponse;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.NameValidator;
import com.velronia.syncrify.util.RepositoryExceptionStore;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import unnamed.StringDecoder;

/**
 * <p>Syncrify Project</p>
 *
 */
public class DefaultSyncManager implements SyncManager {

	public DefaultSyncManager() {
	}

	/**
	 * Returns true if the request to access this fie is acceptable. false otherwise.
	 * This method is intelligent enough to recognize whether the particular userId/profileName is the right
	 * combination. 
	 * @param userId 
	 * @param profileName 
	 * @param fileName 
	 * @param path 
	 * @param accessToken 
	 * @param sbResult 
	 * @return
	 */
	@Override
	public boolean isAcceptable(String userId, String profileName, String fileName, String path, String accessToken, StringBuffer sbResult) {
		// if we do not support request to access "fileName", return false
		if (fileName == null) {
			sbResult.append(StringDecoder.xorDecode(""));
			return false;
		}

		if (accessToken == null) {
			sbResult.append(StringDecoder.xorDecode(""));
			return false;
		}

		/*
		 * Access is allowed only when a user holder exists for this user and profile  
		 */
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, profileName) != null) {
			return true;
		}

		sbResult.append(StringDecoder.xorDecode(""));
		return false;
	}

	/**
	 * Returns absolute filename Will be null if invalid 
	 */
	@Override
	public File getAbsoluteFile(String userId, String profileName, String profileFolder, String path, SMFileType fileType) {
		path = SyncResponse.normalizePath(path, 1);

		// Validate profile
		if (!NameValidator.isValidName(profileName)) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + profileName + StringDecoder.xorDecode(""));
			return null;
		}

		// Validate profile folder
		if (!NameValidator.isValidName(profileFolder)) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + profileFolder + StringDecoder.xorDecode(""));
			return null;
		}

		DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null);		
		if (uh == null) {
			return null;
		}

		if (fileType == SMFileType.dynamic) {
			return ProjectManager.getInstance().resolveFile(userId, profileFolder, path);
		}

		File file = null;

		// Check exception settings for this profile
		File exDir = RepositoryExceptionStore.getInstance().getDirectory(userId, profileName);

		Object fRepository = exDir == null ? (Object)uh.getFullRepositoryPath() : (Object)exDir;
		File parentRep = (File)fRepository;		
		// Make sure the root exists
		if (!parentRep.exists()) {
			parentRep.mkdirs();
		}

		// Abort if root does not exist
		if (!parentRep.exists()) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + parentRep.getAbsolutePath() + StringDecoder.xorDecode(""));
			return null;
		}
		// If exception exists create the alternate path for the file
		if (exDir != null) {
			file = new File(exDir, profileFolder + CommonUtil.PATH_SEPARATOR + path);
			if (!isWithin(new File(exDir, profileFolder), file)) {
				return null;
			}
			return new File(ConfigPathResolver.getInstance().resolvePath(file.getPath(), ConfigPathResolver.FLAG_NONE));
		}
		else {
			file = new File(parentRep, CommonUtil.PATH_SEPARATOR + profileName + CommonUtil.PATH_SEPARATOR + profileFolder + CommonUtil.PATH_SEPARATOR + path);
			if (!isWithin(new File(parentRep, CommonUtil.PATH_SEPARATOR + profileName + CommonUtil.PATH_SEPARATOR + profileFolder), file)) {
				return null;
			}
			return new File(ConfigPathResolver.getInstance().resolvePath(file.getPath(), ConfigPathResolver.FLAG_NONE));
		}	
	}

	private static boolean isWithin(File base, File file) {
		try {
			Path b = base.toPath().toAbsolutePath().normalize();
			Path f = file.toPath().toAbsolutePath().normalize();
			return f.startsWith(b);
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
