package com.velronia.wefmanager.users;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.LicBean;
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
	private static final String EMPTY = "";
	private String quota;
	private long diskUsage = -1L;            // -1 -> not computed, positive value indicates last computed disk usage
	private long lastDiskUsageComputedOn;    // -1 -> now running,   0 indicates not computed on,  positive value indicates last computed on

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

	public String getQuota() {
		return quota;
	}
	
	public void setQuota(String quota) {
		this.quota = quota;
	}

	/**
	 * Text to display in quota page. 
	 */
	public String getQuotaUsageForWeb(boolean computeOK) {
		if (computeOK) {
			if (quota == null || quota.isEmpty()) {
				return StringDecoder.decode("");
			}
			
			if (diskUsage == -1) {
				return StringDecoder.decode("") + quota;
			} else {
				return StringDecoder.decode("") + CommonUtil.formatSize(diskUsage) + "" + quota;
			}
			
		} else {
			if (quota == null || quota.isEmpty()) {
				return StringDecoder.decode("");
			} else {
				if (diskUsage == -1) {
					return StringDecoder.decode("") + quota;
					
				} else { 
					if (isOverQuota()) {
						return StringDecoder.decode("") + CommonUtil.formatSize(diskUsage) + "" + quota + StringDecoder.decode("");
					} else {
						return CommonUtil.formatSize(diskUsage) + "" + quota;
					}
				}
			}
		}
	}
	
	private void computeDiskUsageNow() {
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + pkName + StringDecoder.decode("") + diskUsage);
		long t1 = System.currentTimeMillis();

		File root = new File(path);
		if (root.exists()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			diskUsage = CommonUtil.getFolderSize(root);
			lastDiskUsageComputedOn = System.currentTimeMillis();
		}
	
		long t2 = System.currentTimeMillis();
		
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + CommonUtil.formatDuration(t2 - t1) + StringDecoder.decode("") + diskUsage);
	}
	
	public void computeDiskUsageIfNecessary(boolean runInSeparateThread) {
		
		if (quota == null || quota.isEmpty()) {
			// quota not defined. No disk utilization need to be computed now and in the future
			return;
		} 
		
		if (CommonUtil.parseSize(quota) == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + quota + StringDecoder.decode(""));
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + pkName + StringDecoder.decode("") + quota);
			return;
		}

		if (lastDiskUsageComputedOn == -1) { // means 'now running'
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			return;
		}
		lastDiskUsageComputedOn = -1; 

		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				computeDiskUsageNow();
			}
		};
		
		if (runInSeparateThread) {
			new Thread(task).start();
		} else {
			task.run();
		}
	}
	
	public boolean isOverQuota() {
		int licType = LicBean.getInstance().getLicType();
		
		if (licType < 3) {  
			return false;
		}
		
		// If quota is not defined or loaded, then user is never over quota
		if  (quota == null || quota.isEmpty()) {
			return false;
		}
		
		final long q = CommonUtil.parseSize(quota);
		
		if (q <= 0) {
			return false;
		} 
		if (diskUsage > q) {
			return true;
		} else {
			return false;
		}
	}
}
