/*
 * Describes a named root path with a bit set of permissions, one bit per operation. The
 * per-operation checks each test a single bit, while isAllowed tests any combination of bits. The
 * constructors either build the bits from two booleans or take them whole.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class MountingPoint implements Serializable {
	private String friendlyName;
	private String path;
	
	// Permission flags
	public static final int PERM_READ 		= 1;
	public static final int PERM_WRITE 		= 2;
	public static final int PERM_DELETE 	= 4;
	public static final int PERM_RENAME 	= 8;
	public static final int PERM_COPY_PASTE = 16;
	public static final int PERM_NEW_FOLDER = 32;
	public static final int PERM_ZIP_UNZIP 	= 64;
	
	/**
	 * Zero, as after the no-argument constructor, fails every check except isAllowed(0).
	 */
	private int permFlag;
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public boolean isNewFolderAllowed() {
		if ((permFlag & PERM_NEW_FOLDER) == PERM_NEW_FOLDER) {
			return true;
		}
		return false;
	}

	public boolean isReadAllowed() {
		if ((permFlag & PERM_READ) == PERM_READ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Requires every bit in op to be set: with permFlag 1, isAllowed(PERM_READ | PERM_WRITE)
	 * computes 1 & 3 = 1, which is not 3, and returns false, while an op of 0 always passes.
	 */
	public boolean isAllowed(int op) {
		if ((permFlag & op) == op) {
			return true;
		}
		return false;		
	}
	
	public String getPath() {
		return this.path;
	}

	public boolean isClipboardAllowed() {
		if ((permFlag & PERM_COPY_PASTE) == PERM_COPY_PASTE) {
			return true;
		}
		return false;
	}

	public boolean isZipAllowed() {
		if ((permFlag & PERM_ZIP_UNZIP) == PERM_ZIP_UNZIP) {
			return true;
		}
		return false;
	}

	public MountingPoint() {
		
	}
	

	/**
	 * read adds only the read bit and full adds the other six, so full without read gives 126 and
	 * both together give 127.
	 */
	public MountingPoint(String friendlyName, String path, boolean read, boolean full) {
		this.friendlyName = friendlyName;
		this.path = path;
		if (read) {
			permFlag |= PERM_READ;
		}
		
		if (full) {
			permFlag |= PERM_WRITE | PERM_DELETE | PERM_RENAME | PERM_COPY_PASTE | PERM_NEW_FOLDER | PERM_ZIP_UNZIP;
		}
	}
	
	public boolean isRenamingAllowed() {
		if ((permFlag & PERM_RENAME) == PERM_RENAME) {
			return true;
		}
		return false;
		
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isWriteAllowed() {
		if ((permFlag & PERM_WRITE) == PERM_WRITE) {
			return true;
		}
		return false;
	}

	/**
	 * Equals 127, the same value both booleans give in the two-boolean constructor.
	 */
	public static int getFullPermission() {
		return PERM_READ | PERM_WRITE | PERM_DELETE | PERM_RENAME | PERM_COPY_PASTE | PERM_NEW_FOLDER | PERM_ZIP_UNZIP;
	}
	
	public MountingPoint(String friendlyName, String path, int permFlag) {
		this.friendlyName = friendlyName;
		this.path = path;
		this.permFlag = permFlag;
	}

	public boolean isFileDeletionAllowed() {
		if ((permFlag & PERM_DELETE) == PERM_DELETE) {
			return true;
		}
		return false;
	}

	
	
	
}
