/*
 * Describes a mounted folder by display name and path, with its permissions packed into one int in
 * which each PERM_ constant is a separate bit. The is... methods each test one bit, and isAllowed
 * tests any combination. getFullPermission ORs all seven bits together.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class MountingPoint implements Serializable {
	/**
	 * Powers of two, so they combine with | without overlapping; note that 16 is copy-paste and 32
	 * is new-folder.
	 */
	public static final int PERM_READ = 1;
	public static final int PERM_WRITE = 2;
	public static final int PERM_DELETE = 4;
	public static final int PERM_RENAME = 8;
	public static final int PERM_NEW_FOLDER = 32;
	public static final int PERM_COPY_PASTE = 16;
	public static final int PERM_ZIP_UNZIP = 64;

	private String friendlyName;
	private String path;
	/**
	 * Starts at zero, so a MountingPoint built without flags allows nothing.
	 */
	private int permFlag = 0;

	public MountingPoint() {
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * read adds only PERM_READ, and all adds the six other bits. For example, read=true, all=false
	 * gives 1, and both true give 127, which equals getFullPermission().
	 */
	public MountingPoint(String friendlyName, String path, boolean read, boolean all) {
		this.friendlyName = friendlyName;
		this.path = path;

		if (read) {
			this.permFlag = this.permFlag | MountingPoint.PERM_READ;
		}

		if (all) {
			this.permFlag = this.permFlag | MountingPoint.PERM_WRITE;
			this.permFlag = this.permFlag | MountingPoint.PERM_DELETE;
			this.permFlag = this.permFlag | MountingPoint.PERM_RENAME;
			this.permFlag = this.permFlag | MountingPoint.PERM_COPY_PASTE;
			this.permFlag = this.permFlag | MountingPoint.PERM_NEW_FOLDER;
			this.permFlag = this.permFlag | MountingPoint.PERM_ZIP_UNZIP;
		}
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isZipAllowed() {
		if ((this.permFlag & MountingPoint.PERM_ZIP_UNZIP) == MountingPoint.PERM_ZIP_UNZIP) {
			return true;
		}
		return false;
	}

	public boolean isWriteAllowed() {
		if ((this.permFlag & MountingPoint.PERM_WRITE) == MountingPoint.PERM_WRITE) {
			return true;
		}
		return false;
	}

	public String getPath() {
		return path;
	}

	public static int getFullPermission() {
		// 1|64|2|4|8|16|32 = 127.
		return MountingPoint.PERM_READ | MountingPoint.PERM_ZIP_UNZIP | MountingPoint.PERM_WRITE | MountingPoint.PERM_DELETE | MountingPoint.PERM_RENAME
				| MountingPoint.PERM_COPY_PASTE | MountingPoint.PERM_NEW_FOLDER;
	}

	public MountingPoint(String friendlyName, String path, int permFlag) {
		this.friendlyName = friendlyName;
		this.path = path;
		this.permFlag = permFlag;
	}

	public boolean isReadAllowed() {
		if ((this.permFlag & MountingPoint.PERM_READ) == MountingPoint.PERM_READ) {
			return true;
		}
		return false;
	}

	public boolean isFileDeletionAllowed() {
		if ((this.permFlag & MountingPoint.PERM_DELETE) == MountingPoint.PERM_DELETE) {
			return true;
		}
		return false;
	}

	public boolean isNewFolderAllowed() {
		if ((this.permFlag & MountingPoint.PERM_NEW_FOLDER) == MountingPoint.PERM_NEW_FOLDER) {
			return true;
		}
		return false;
	}

	public boolean isRenamingAllowed() {
		if ((this.permFlag & MountingPoint.PERM_RENAME) == MountingPoint.PERM_RENAME) {
			return true;
		}
		return false;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public boolean isClipboardAllowed() {
		if ((this.permFlag & MountingPoint.PERM_COPY_PASTE) == MountingPoint.PERM_COPY_PASTE) {
			return true;
		}
		return false;
	}

	public boolean isAllowed(int flag) {
		// Returns true only if every bit of flag is set. With permFlag 3, isAllowed(PERM_READ |
		// PERM_DELETE) compares 3 & 5 = 1 against 5 and returns false; a flag of 0 always yields
		// true.
		if ((this.permFlag & flag) == flag) {
			return true;
		}
		return false;
	}
}
