package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;

/**
 * 
 * This class holds information regarding a locked file. It is used whist persisting lock files to disk or for loading 
 * lock files from disk.
 * 
 *
 */
public class FileLock2 {
	
	private String	owner = null;			// ID of the user that placed the lock
	private String	folderId = null;		// ID of the folder which holds the file
	private String  fileName = null;		// file name
	private long	lockedAt = 0;			// Time when the lock was created.
	private long	expiresAt = 0;			// Optional date when the lock should expire automatically.

	
	
	/**
	 * Constructs a valid FileLock
	 * @param folderId	The ID of the folder being lock. 
	 * @param owner	The ID of the user that placed the lock. 
	 */
	public FileLock2( String folderId, String owner, String fileName, long lockedAt, long expiresAt) {
		super();
		this.lockedAt = lockedAt;
		this.folderId = folderId;
		this.expiresAt = expiresAt;
		this.owner = owner;
		this.fileName = fileName;
	}

	/**
	 * Create an object to be used to deserialize from the disk
	 */
	public FileLock2 () {
		
	}
	
	public long getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public void setFileName(String lockedFile) {
		this.fileName = lockedFile;
	}

	public File  resolveFile () {
		if (owner == null || fileName == null) {
			return null;
		}
		FolderHolder h = UserManager.getInstance ().fetchFolderByPk (owner, folderId);
		if (h == null) return null;
		File file = new File (h.getPath(), fileName);
		return file;
	}

	/**
	 * @return The locked file inside the folder of the owner, or null if it cannot be resolved.
	 */
	public File getLockedFile () {
		if (owner == null || fileName == null) {
			return null;
		}
		FolderHolder h = UserManager.getInstance ().fetchFolderByPk (owner, folderId);
		if (h == null) return null;
		File file = new File (h.getPath(), fileName);
		return file;
	}
	
	public void setFolderId(String targetFolderId) {
		this.folderId = targetFolderId;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}

	public static String combinePath (String path, String file) {
		if (path == null || path.isEmpty ()) return file;
		return path + FileUtil.FILE_SEPARATOR + file;
	}
	
	public long getLockedAt() {
		return lockedAt;
	}
	public void setLockedAt(long lockedAt) {
		this.lockedAt = lockedAt;
	}
	public String getFolderId() {
		return this.folderId;
	}
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Returns true if all the required properties are not empty. All the properties are considered mandatory.
	 */
	public boolean isValid () {
		if (this.fileName != null && this.fileName.length () > 0 &&
				this.owner != null && this.owner.length () > 0 &&
				this.folderId != null && this.folderId.length() > 0 &&
				this.lockedAt > 0) {
			return true;
		} else {
			return false;
		}	
		
	}
	
	public boolean isExpired () {
		if (this.expiresAt < System.currentTimeMillis ()) {
			return true;
		}
		return false;
	}


	/**
	 * Constructs a valid FileLock
	 * @param folderId	The ID of the folder being lock. 
	 * @param userId	The ID of the user that placed the lock. 
	 */
	public FileLock2( String folderId, String userId, String rootPath, String fileName) {
		super();
		this.folderId = folderId;
		this.lockedAt = System.currentTimeMillis ();
		this.expiresAt = System.currentTimeMillis () + 60000L * AppConfig.getInstance ().getIntValue ("fileLockExpirationInMinutes", 7200);	// in minutes
		this.owner = userId;
		this.fileName = FileLock2.combinePath( rootPath, fileName);
	}

	public FileLock2( String owner, String fileName) {
		super();
		this.owner = owner;
		this.fileName = fileName;
	}
}
