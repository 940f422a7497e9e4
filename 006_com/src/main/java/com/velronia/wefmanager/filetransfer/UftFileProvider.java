package com.velronia.wefmanager.filetransfer;

import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.webdav.WebDavPermissions;
import com.velronia.udpft.FileProvider;
import com.velronia.wefmanager.handler.DownloadFile;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * This class provides files that can be uploaded or downloaded by the file
 * transfer appliance.
 */
public class UftFileProvider implements FileProvider {

	@Override
	public File getFileForDownload(String userId, String pwd, String rootMappedFolderPK) {

		// First validate the user credentials
		UserHolder userHolder;
		if ((userHolder = fetchUser(userId, pwd)) == null) {
			return null;
		}

		// Get its root node
		String mountingPoint = FolderHolder.extractMountingPoint(rootMappedFolderPK);
		FolderHolder targetFolder = null;

		if (userHolder.isAllowed(mountingPoint, WebDavPermissions.WebResPerm.allowDownload) == false) {
			return null;
		}

		targetFolder = UserManager.getInstance().fetchFolderByPk(mountingPoint, userHolder);
		if (targetFolder != null) {

			// Get the name of the file past the mounting point
			String relativePath = FolderHolder.extractRelativePathAfterMountingPoint(rootMappedFolderPK);
			File file = new File(targetFolder.getPath(), relativePath);

			if (!isInsideFolder(new File(targetFolder.getPath()), file)) {
				return null;
			}

			if (file.exists() == false) {
				LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(rootMappedFolderPK)
						.append(StringDecoder.decode("")).append(userId).append(StringDecoder.decode("")).toString());
				return null;
			}

			// Encrypted folders hand out a decrypted temporary copy
			if (targetFolder.isEncrypted()) {
				File tempFolder = TempFileManager.getInstance().createTempDirectory();
				File decryptedFile = new File(tempFolder, file.getName());
				new DownloadFile().decryptFileIfNecessary(mountingPoint, file, decryptedFile);
				decryptedFile.deleteOnExit();
				return decryptedFile;
			}

			return file;

		}

		return null;
	}

	/**
	 * Find out if the parameters passed correspond to a valid user or not.
	 *
	 * @param userId	Id specified by the user/system
	 * @param pwd		Password
	 *
	 * @return The UserHolder object corresponding to this user.
	 */
	private UserHolder fetchUser(String userId, String pwd) {

		UserHolder userHolder = null;

		if (SecurityManager.getInstance().checkUser(userId, pwd, null) > 0) {
			// Pull this from UserManager, which has the list of folders assigned.
			userHolder = UserManager.getInstance().fetchUserByLogin(userId);
		}

		return userHolder;
	}

	@Override
	public File getFileForUpload(String userId, String pwd, String rootMappedFolderPK) {

		// First validate the user credentials
		UserHolder userHolder;
		if ((userHolder = fetchUser(userId, pwd)) == null) {
			return null;
		}

		// Get its root node
		String mountingPoint = FolderHolder.extractMountingPoint(rootMappedFolderPK);
		FolderHolder targetFolder = null;

		if (userHolder.isAllowed(mountingPoint, WebDavPermissions.WebResPerm.allowUpload) == false) {
			// User does not have permission to upload to this folder
			return null;
		}

		// Get the actual folder
		targetFolder = UserManager.getInstance().fetchFolderByPk(mountingPoint, userHolder);
		if (targetFolder == null) {
			return null;
		}

		String relativePath = FolderHolder.extractRelativePathAfterMountingPoint(rootMappedFolderPK);
		File file = new File(targetFolder.getPath(), relativePath);
		if (!isInsideFolder(new File(targetFolder.getPath()), file)) {
			return null;
		}
		return file;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	public File getFileBySize(int units, long size, String rootMappedFolderPK) {
		// Not supported here
		LoggingFW.log(40000, this, StringDecoder.decode("")
		);

		return null;
	}
}
