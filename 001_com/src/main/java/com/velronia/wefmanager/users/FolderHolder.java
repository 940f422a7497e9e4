package com.velronia.wefmanager.users;

import com.velronia.wefmanager.bean.NotificationBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This bean holds info about one shared folder
 */
public class FolderHolder implements Comparable<FolderHolder> {

	private long createdOn;
	private List<NotificationBean> notifications = new ArrayList<NotificationBean>();
	private boolean encrypted, recyclingBinEnabled;
	private String pkName, path;
	private String sharedName;
	private boolean publicRead, publicWrite;

	public long getCreatedOn() {
		return createdOn;
	}
	
	// Falls back to the shared name (and stores it as the pk) when no pk has been set
	public String getPkNameNeverNull(){
		if (pkName == null){
			pkName = sharedName;
			return sharedName;
		} else {
			return pkName;
		}
	}
	public String getPkNameNeverNullHtmlSafe(){
		String t = getPkNameNeverNull();
		try {
			t = URLEncoder.encode(t, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			/* Do nothing */
		}
		return t;
	}
	
	public String getPkName() {
		return pkName;
	}

	public List<NotificationBean> getNotifications() {
		return notifications;
	}

	public FolderHolder() {
		super();
		publicRead = false;
		publicWrite = false;
	}

	@Override
	public boolean equals(Object _other){
		if (_other instanceof FolderHolder){
			return getPkNameNeverNull().equals(((FolderHolder)_other).getPkNameNeverNull());
		} else {
			return false;
		}
	}

	public boolean isEncrypted() {
		return encrypted;
	}
	public boolean isPublicWrite() {
		return publicWrite;
	}

	public boolean isRecyclingBinEnabled() {
		return recyclingBinEnabled;
	}

	public int getUserCount(){
		return UserManager.getInstance().getUserCountForOneFolder(pkName);
	}
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Strips this folder's path from the absolute path of the given file.
	 * @param _file
	 * @return The relative path of the file. If the _file and the folder are the same, then "" is returned.
	 */
	public String getRelativePath(File _file){
		return _file.getAbsolutePath().substring(path.length());
	}

	public String getSharedName() {
		return sharedName;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public void setRecyclingBinEnabled(boolean recyclingBinEnabled) {
		this.recyclingBinEnabled = recyclingBinEnabled;
	}

	public String getPath() {
		return path;
	}

	public void setSharedName(String sharedName) {
		this.sharedName = sharedName;
	}

	public void setPublicRead(boolean publicRead) {
		this.publicRead = publicRead;
	}

	public void setCreatedOn(long l) {
		this.createdOn = l;
	}


	public boolean isPublicRead() {
		return publicRead;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	/**
	 * 
	 * @param sharedName
	 * @param path
	 * @param publicRead
	 * @param publicWrite
	 * @param encrypted
	 * @param recyclingBinEnabled
	 */
	public FolderHolder(String sharedName, String path, boolean publicRead, boolean publicWrite, boolean encrypted, boolean recyclingBinEnabled) {
		super();
		this.sharedName = sharedName;
		this.path = path;
		this.publicRead = publicRead;
		this.publicWrite = publicWrite;
		this.encrypted = encrypted;
		this.recyclingBinEnabled = recyclingBinEnabled;

		createdOn = System.currentTimeMillis();
	}

	// Public read grants the read bit; public write grants write and all write-related bits
	public int getPermissionsForPublicFolders() {
		int flags = 0;
		if (publicRead){
			flags |= 1;
		}
		if (publicWrite){
			flags |= 0x10;
			flags |= 4;
			flags |= 0x20;
			flags |= 8;
			flags |= 2;
			flags |= 0x40;
		}
		return flags;
	}


	public void setPublicWrite(boolean publicWrite) {
		this.publicWrite = publicWrite;
	}

	@Override
	public int compareTo(FolderHolder other) {
		if (other == null){
			return 0;
		} else {
			return sharedName.compareToIgnoreCase(other.sharedName);
		}
	}

	/** The mounting point of a path: the part before its '$', or the whole path when it has none. */
	public static String extractMountingPoint(String path) {
		if (path == null) {
			return null;
		}
		
		int p = path.indexOf('$');
		if (p < 0) {
			return path;
		}
		return path.substring(0, p);
	}

	/** The path after the mounting point's '$', without a leading separator; "" when it has none. */
	public static String extractRelativePathAfterMountingPoint(String path) {
		if (path == null) {
			return null;
		}
		
		int p = path.indexOf('$');
		if (p < 0) {
			return "";
		}
		p = p + 1;

		String g = path.substring(p);
		
		if (g.startsWith("") || g.startsWith(StringDecoder.decode(""))) {
			g = g.substring(1);
		}

		return g;
	}
}
