/*
 * Holds one user's permissions on one shared folder as an int bitmask: bit 1 read, 2 write, 4
 * delete, 8 rename, 16 copy/paste, 32 new folder and 64 zip/unzip, the same values FolderHolder
 * grants for public folders. Each setAllow method sets or clears only its own bit and leaves the
 * others intact. Each isAllow method tests that one bit. The folder is referred to by its pk, and
 * its display name is looked up through UserManager.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.BitUtils;

/**
 * This bean represents permissions given to a specific shared folder for a specific user
 *
 */
public class UserFolder {
	
	private int permFlag;
	private String sharedFolderNamePk;
	private String userLogin;
	private boolean includeFolders;
	
	public void setUserLogin(String _userLogin){
		this.userLogin = _userLogin;
	}
	
	public boolean isAllowDelete(){
		return BitUtils.hasBits(permFlag, 4);
	}
	/**
	 * Replaces every bit at once, unlike the setAllow methods.
	 */
	public void setPermFlag(int _permFlag){
		permFlag = _permFlag;
	}
	public boolean isAllowCopyPaste(){
		return BitUtils.hasBits(permFlag, 16);
	}
	public void setAllowRename(boolean _b){
		if (_b){
			permFlag = BitUtils.setBits(permFlag, 8);
		} else {
			permFlag = BitUtils.clearBits(permFlag, 8);
		}
	}
	public void setAllowWrite(boolean _b){
		if (_b){
			permFlag = BitUtils.setBits(permFlag, 2);
		} else {
			permFlag = BitUtils.clearBits(permFlag, 2);
		}
	}
	public int getPermFlag() {
		return permFlag;
	}
	
	public boolean isIncludeFolders() {
		return includeFolders;
	}
	public String getSharedFolderNamePk() {
		return sharedFolderNamePk;
	}

	public void setAllowZipUnzip(boolean _b){
		if (_b){
			permFlag = BitUtils.setBits(permFlag, 64);
		} else {
			permFlag = BitUtils.clearBits(permFlag, 64);
		}
	}

	
	public String getSharedFolderName(){
		// Looks the folder up by pk with no user; a folder that is not found yields an empty name
		// rather than null.
		FolderHolder fh = UserManager.getInstance().fetchFolderByPk(sharedFolderNamePk, (UserHolder) null);
		if (fh != null){
			return fh.getSharedName();
		} else {
			return "";
		}
	}
	public boolean isAllowRead(){
		return BitUtils.hasBits(permFlag, 1);
	}

	public void setAllowDelete(boolean _b){
		if (_b){
			permFlag = BitUtils.setBits(permFlag, 4);
		} else {
			permFlag = BitUtils.clearBits(permFlag, 4);
		}
	}
	public String getUserLogin() {
		return userLogin;
	}

	public boolean isAllowNewFolder(){
		return BitUtils.hasBits(permFlag, 32);
	}
	public void setIncludeFolders(boolean includeFolders) {
		this.includeFolders = includeFolders;
	}
	
	public boolean isAllowWrite(){
		return BitUtils.hasBits(permFlag, 2);
	}

	public void setAllowCopyPaste(boolean _b){
		if (_b){
			permFlag = BitUtils.setBits(permFlag, 16);
		} else {
			permFlag = BitUtils.clearBits(permFlag, 16);
		}
	}
	
	public boolean isAllowRename(){
		return BitUtils.hasBits(permFlag, 8);
	}

	
	public void setAllowRead(boolean _b){
		if (_b){
			permFlag = BitUtils.setBits(permFlag, 1);
		} else {
			permFlag = BitUtils.clearBits(permFlag, 1);
		}
		
	}
	public void setAllowNewFolder(boolean _b){
		if (_b){
			permFlag = BitUtils.setBits(permFlag, 32);
		} else {
			permFlag = BitUtils.clearBits(permFlag, 32);
		}
		
	}
	public void setSharedFolderNamePk(String sharedFolderNamePk) {
		this.sharedFolderNamePk = sharedFolderNamePk;
	}
	// When write is allowed, also grant copy/paste, delete, new folder, rename and zip/unzip
	public void initialFlagFromOlderValues() {
		// Example: permFlag 3 (read and write) becomes 127. A value without the write bit is left
		// unchanged, so calling this a second time changes nothing more.
		if (isAllowWrite()){
			permFlag |= 0x10;
			permFlag |= 4;
			permFlag |= 0x20;
			permFlag |= 8;
			permFlag |= 0x40;
		}
	}
	public boolean isAllowZipUnzip() {
		return BitUtils.hasBits(permFlag, 64);
	}
	
}
