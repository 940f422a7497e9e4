/*
 * Holds one user's access to a shared folder: the login, the folder's primary key, an
 * include-folders switch and an int of permission bits. Each permission owns one bit of permFlag:
 * read 1, write 2, delete 4, rename 8, copy/paste 16, new folder 32, zip/unzip 64. Each setter
 * changes only its own bit, and each getter tests only that bit.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.Bits;

public class UserFolder {

	private boolean includeFolders;
	private String userLogin;
	private String sharedFolderNamePk;

	/**
	 * Set whole by setPermFlag, or one bit at a time by the setters; getPermFlag returns the
	 * combined value.
	 */
	private int permFlag;

	public void setIncludeFolders(boolean includeFolders) {
		this.includeFolders = includeFolders;
	}

	public boolean isIncludeFolders() {
		return includeFolders;
	}

	public boolean isAllowWrite() {
		return Bits.containsBits(permFlag, 2);
	}

	public void setAllowZipUnzip(boolean isAllow) {
		if (isAllow) {
			permFlag = Bits.setBits(permFlag, 64);
		}else {
			permFlag = Bits.clearBits(permFlag, 64);
		}
	}

	public int getPermFlag() {
		return permFlag;
	}

	public boolean isAllowCopyPaste() {
		return Bits.containsBits(permFlag, 16);
	}

	public void setSharedFolderNamePk(String sharedFolderNamePk) {
		this.sharedFolderNamePk = sharedFolderNamePk;
	}

	public String getSharedFolderName() {
		// The name is looked up through UserManager on each call rather than stored here; an
		// unknown key gives an empty string.
		FolderHolder fh = UserManager.getInstance().fetchFolderByPk(sharedFolderNamePk, (UserHolder) null);
		return fh != null ? fh.getSharedName() : "";
	}

	public void setAllowDelete(boolean isAllow) {
		if (isAllow) {
			permFlag = Bits.setBits(permFlag, 4);
		} else {
			permFlag = Bits.clearBits(permFlag, 4);
		}
	}

	public boolean isAllowDelete() {
		return Bits.containsBits(permFlag, 4);
	}

	public boolean isAllowRename() {
		return Bits.containsBits(permFlag, 8);
	}

	public String getUserLogin() {
		return userLogin;
	}

	public void setAllowNewFolder(boolean isAllow) {
		if (isAllow) {
			permFlag = Bits.setBits(permFlag, 32);
		} else {
			permFlag = Bits.clearBits(permFlag, 32);
		}
	}

	public void setAllowWrite(boolean isAllow) {
		if (isAllow) {
			permFlag = Bits.setBits(permFlag, 2);
		} else {
			permFlag = Bits.clearBits(permFlag, 2);
		}
	}

	public void setAllowRename(boolean isAllow) {
		if (isAllow) {
			permFlag = Bits.setBits(permFlag, 8);
		} else {
			permFlag = Bits.clearBits(permFlag, 8);
		}
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	/**
	 * When write is present, this grants delete, rename, copy/paste, new folder and zip/unzip, the
	 * same bits as the setters in hex. For example, 2 becomes 126, while 3 becomes 127. Read is
	 * never added. Without write nothing changes, and repeating the call has no further effect.
	 */
	public void initialFlagFromOlderValues() {
		if (this.isAllowWrite()) {
			this.permFlag |= 0x10;
			this.permFlag |= 4;
			this.permFlag |= 0x20;
			this.permFlag |= 8;
			this.permFlag |= 0x40;
		}
	}

	public void setPermFlag(int permFlag) {
		this.permFlag = permFlag;
	}

	public void setAllowRead(boolean isAllow) {
		if (isAllow) {
			permFlag = Bits.setBits(permFlag, 1);
		} else {
			permFlag = Bits.clearBits(permFlag, 1);
		}
	}

	public boolean isAllowZipUnzip() {
		return Bits.containsBits(permFlag, 64);
	}

	public String getSharedFolderNamePk() {
		return sharedFolderNamePk;
	}

	public boolean isAllowRead() {
		return Bits.containsBits(permFlag, 1);
	}

	public void setAllowCopyPaste(boolean isAllow) {
		if (isAllow) {
			permFlag = Bits.setBits(permFlag, 16);
		} else {
			permFlag = Bits.clearBits(permFlag, 16);
		}
	}

	public boolean isAllowNewFolder() {
		return Bits.containsBits(permFlag, 32);
	}

}
