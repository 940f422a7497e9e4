package com.velronia.wefmanager.handler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One public link of the file server: files of a folder that a user shares, until the link expires, optionally
 * behind a password, sent to an end user. The public-link store (002's wefmanager.auth.FileStore, which 001 calls
 * PathUtil) keeps it under its id. Written from what PublicLinks and UploadFile read of it.
 */
public class PublicLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;
	private final String creatorEmail;
	private final String mountingPoint;
	private final String storageFolder;
	private final List<String> fileNames;
	private final long expiresOn;
	private final boolean notifyCreator;
	private final int passwordHash;
	private final boolean uploadLink;
	private final String endUserName;
	private final String endUserEmail;
	private final File zippedFile;

	public PublicLink(String userName, String creatorEmail, String mountingPoint, String storageFolder, List<String> fileNames,
			long expiresOn, boolean notifyCreator, String password, boolean uploadLink, String endUserName, String endUserEmail,
			File zippedFile) {
		this.userName = userName;
		this.creatorEmail = creatorEmail == null ? "" : creatorEmail;
		this.mountingPoint = mountingPoint;
		this.storageFolder = storageFolder;
		this.fileNames = new ArrayList<String>(fileNames);
		this.expiresOn = expiresOn;
		this.notifyCreator = notifyCreator;
		this.passwordHash = password == null || password.length() == 0 ? 0 : password.hashCode();
		this.uploadLink = uploadLink;
		this.endUserName = endUserName;
		this.endUserEmail = endUserEmail;
		this.zippedFile = zippedFile;
	}

	/** True once the link's expiry time has passed. */
	public boolean isExpired() {
		return expiresOn > 0 && expiresOn < System.currentTimeMillis();
	}

	/** The hash of the link's password (as String.hashCode gives it), 0 when it has none. */
	public int getPasswordHash() {
		return passwordHash;
	}

	public boolean isUploadLink() {
		return uploadLink;
	}

	/** The shared files, in the order of getFileNames. */
	public List<File> getFiles() {
		List<File> files = new ArrayList<File>(fileNames.size());
		for (String name : fileNames) {
			files.add(new File(storageFolder, name.trim()));
		}
		return files;
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	/** Whether the link shares the file of that name. */
	public boolean containsFile(String fileName) {
		return fileName != null && fileNames.contains(fileName.trim());
	}

	public String getMountingPoint() {
		return mountingPoint;
	}

	public String getStorageFolder() {
		return storageFolder;
	}

	/** The login of the user who made the link. */
	public String getUserName() {
		return userName;
	}

	public String getCreatorEmail() {
		return creatorEmail;
	}

	/** Whether the link's maker asked to be told when it is opened. */
	public boolean shouldNotifyCreator() {
		return notifyCreator;
	}

	public String getEndUserName() {
		return endUserName;
	}

	public String getEndUserEmail() {
		return endUserEmail;
	}

	/** The shared folder as one zip file, for a link to a whole folder; null for a link to single files. */
	public File getZippedFile() {
		return zippedFile;
	}
}
