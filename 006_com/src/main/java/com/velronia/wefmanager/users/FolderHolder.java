/*
 * Represents one shared folder: its name, file-system path, public read and write flags,
 * encryption and recycle-bin flags, and an optional quota with cached disk usage.
 * setQuotaAndDiskUsage reads the quota state from a '|'-separated string, and getQuotaAndDiskUsage
 * writes it back. computeDiskUsageIfNecessary refreshes the usage, and isOverQuota and
 * getQuotaUsageForWeb read it. equals compares primary-key names, falling back to the shared name;
 * ordering uses the shared name.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.NotificationBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FolderHolder implements Comparable<FolderHolder>{
	private String sharedName;
	private String path;
	private boolean publicRead;
	private boolean publicWrite;
	private boolean encrypted;
	private boolean recyclingBinEnabled;
	private long createdOn;
	private String pkName;
	private String quota;
	private long diskUsage = -1L;            // -1 -> not computed, positive value indicates last computed disk usage
	private long lastDiskUsageComputedOn;    // -1 -> now running,   0 indicates not computed on,  positive value indicates last computed on
	
	/**
	 * getNotifications returns this list itself, so changes made through it change the folder's
	 * state.
	 */
	private List<NotificationBean> notifications = new ArrayList<NotificationBean>();
	
	private static final String EMPTY = "";

	/**
	 * Leaves the names, path and createdOn unset; diskUsage stays at -1 and
	 * lastDiskUsageComputedOn at 0.
	 */
	public FolderHolder() {
		super();
		publicRead = false;
		publicWrite = false;
	}
	
	public FolderHolder(String sharedName, String path, boolean publicRead, boolean publicWrite, boolean encrypted, boolean recyclingBinEnabled) {
		super();
		this.sharedName = sharedName;
		this.path = path;
		this.publicRead = publicRead;
		this.publicWrite = publicWrite;
		this.encrypted = encrypted;
		this.recyclingBinEnabled = recyclingBinEnabled;
		// Only this constructor sets the creation time; the no-argument one leaves it at 0 until
		// setCreatedOn is called.
		createdOn = System.currentTimeMillis();
	}

	public String getSharedName() {
		return sharedName;
	}

	public void setSharedName(String sharedName) {
		this.sharedName = sharedName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isPublicRead() {
		return publicRead;
	}
	
	public void setPublicRead(boolean publicRead) {
		this.publicRead = publicRead;
	}

	public boolean isPublicWrite() {
		return publicWrite;
	}

	public void setPublicWrite(boolean publicWrite) {
		this.publicWrite = publicWrite;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isRecyclingBinEnabled() {
		return recyclingBinEnabled;
	}

	public void setRecyclingBinEnabled(boolean recycle) {
		this.recyclingBinEnabled = recycle;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public String getPkName() {
		return pkName;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	/**
	 * On the first call with pkName null, copies sharedName into pkName, so later changes to
	 * sharedName no longer affect it.
	 */
	public String getPkNameNeverNull() {
		if (pkName == null) {
			pkName = sharedName;
		}
		return pkName;
	}

	public String getPkNameNeverNullHtmlSafe() {
		String pkNameSafe = getPkNameNeverNull();
		try {
			pkNameSafe = URLEncoder.encode(pkNameSafe, "");
		} catch (UnsupportedEncodingException e) {
			// keep the unencoded name
		}
		return pkNameSafe;
	}
	
	/**
	 * Two folders are equal when their primary key names are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FolderHolder) {
			// Both sides go through getPkNameNeverNull, so the comparison may fill in pkName on
			// either object.
			return (this.getPkNameNeverNull().equals(((FolderHolder)obj).getPkNameNeverNull()));
		} else {
			return false;
		}
	}

	
	public int getUserCount() {
		// Looks up by the raw pkName, which is null until it is set or until getPkNameNeverNull
		// fills it in.
		return UserManager.getInstance().getUserCountForOneFolder(pkName);
	}
	
	/**
	 * Cuts at the first '$': "/data$sub" gives "/data". With no '$' the whole path is returned;
	 * null gives null.
	 */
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

	/**
	 * Returns the text after the first '$'. Its first character is dropped when it matches either
	 * prefix check. With no '$' the result is an empty string; null gives null.
	 */
	public static String extractRelativePathAfterMountingPoint(String path) {
		if (path == null) {
			return null;
		}
		
		int p = path.indexOf('$');
		if (p < 0) {
			return EMPTY;
		}
		p = p + 1;

		String g = path.substring(p);
		
		if (g.startsWith("") || g.startsWith(StringDecoder.decode(""))) {
			g = g.substring(1);
		}

		return g;
	}

	@Override
	public int compareTo(FolderHolder o) {
		// A null argument compares as equal. Otherwise the order is case-insensitive on
		// sharedName, which must be non-null on both objects.
		if (o == null) {
			return 0;
		}
		return sharedName.compareToIgnoreCase(o.sharedName);
	}

	
	public String getRelativePath(File file) {
		// Expects the file to lie under path: "/data/a/b" with path "/data" gives "/a/b".
		return file.getAbsolutePath().substring(path.length());
	}

	public String getQuota() {
		return quota;
	}
	
	public void setQuota(String quota) {
		this.quota = quota;
	}

	public boolean isDiskComputationRequired() {
		// True only when the quota is non-empty and its parsed size is positive.
		if (quota != null && !quota.isEmpty() && FileUtils.parseSize(quota) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Text to display in quota page. 
	 */
	public String getQuotaUsageForWeb(boolean computeOK) {
		// computeOK chooses between two sets of texts, and only the other set marks a folder as
		// over quota; diskUsage -1 means the usage has not been computed yet.
		if (computeOK) {
			if (quota == null || quota.isEmpty()) {
				return StringDecoder.decode("");
			}
			
			if (diskUsage == -1) {
				return StringDecoder.decode("") + quota;
			} else {
				return StringDecoder.decode("") + FileUtils.formatSize(diskUsage) + "" + quota;
			}
			
		} else {
			if (quota == null || quota.isEmpty()) {
				return StringDecoder.decode("");
			} else {
				if (diskUsage == -1) {
					return StringDecoder.decode("") + quota;
					
				} else { 
					if (isOverQuota()) {
						return StringDecoder.decode("") + FileUtils.formatSize(diskUsage) + "" + quota + StringDecoder.decode("");
					} else {
						return FileUtils.formatSize(diskUsage) + "" + quota;
					}
				}
			}
		}
	}
	
	/**
	 * Writes the fields only when the folder path exists; on success lastDiskUsageComputedOn
	 * becomes the finish time and replaces the -1 marker.
	 */
	private void computeDiskUsageNow() {
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + pkName + StringDecoder.decode("") + diskUsage);
		long t1 = System.currentTimeMillis();

		File root = new File(path);
		if (root.exists()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			diskUsage = FileUtils.getDirectorySize(root);
			lastDiskUsageComputedOn = System.currentTimeMillis();
		}
	
		long t2 = System.currentTimeMillis();
		
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + FileUtils.formatDuration(t2 - t1) + StringDecoder.decode("") + diskUsage);
	}
	
	/**
	 * Returns early when there is no quota, when the quota text parses to -1, or when a run is
	 * already marked. Otherwise it sets the -1 marker before starting, so an overlapping call sees
	 * it and returns.
	 */
	public void computeDiskUsageIfNecessary(boolean runInSeparateThread) {
		
		if (quota == null || quota.isEmpty()) {
			// quota not defined. No disk utilization need to be computed now and in the future
			return;
		} 
		
		if (FileUtils.parseSize(quota) == -1) {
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
			// The directory is scanned on a new thread, so this method can return before diskUsage
			// is updated.
			new Thread(task).start();
		} else {
			task.run();
		}
	}
	
	public boolean isOverQuota() {
		int licType = LicBean.getInstance().getLicType();
		
		// License types below 3 always report not over quota.
		if (licType < 3) {  
			return false;
		}
		
		// If quota is not defined or loaded, then user is never over quota
		if  (quota == null || quota.isEmpty()) {
			return false;
		}
		
		final long q = FileUtils.parseSize(quota);
		
		if (q <= 0) {
			return false;
		} 
		// Example: a quota that parses to 1000 with diskUsage 1001 gives true; a diskUsage of -1
		// (not computed) never exceeds a positive quota.
		if (diskUsage > q) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Return the persisted representation of quota and disk usage.
	 * @return quota, diskUsage and lastDiskUsageComputedOn joined together
	 */
	public String getQuotaAndDiskUsage() {
		// An empty quota is stored as an empty string, which setQuotaAndDiskUsage reads back as
		// the cleared state.
		if (quota == null || quota.isEmpty()) {
			return EMPTY;
		}

		// 'running now' (-1) is stored as 0
		long lastComputedOn = lastDiskUsageComputedOn;
		if (lastComputedOn == -1) { 
			lastComputedOn = 0;
		}
		return quota + "" + diskUsage + "" + lastComputedOn;
	}

	/**
	 * Set the disk usage and last time quota was computed. 
	 * @param q quota|diskUsage|lastDiskUsageComputedOn
	 */
	public void setQuotaAndDiskUsage(String q) {
		// Null or blank input clears the quota and resets usage to "not computed".
		if (q == null || q.trim().isEmpty()) {
			quota = null;
			diskUsage = -1;
			lastDiskUsageComputedOn = 0;
			return; 
		}

		Tokenizer tokens = new Tokenizer(q, '|', false);
		// Requires exactly three tokens: "10GB|2048|5000" gives quota "10GB", diskUsage 2048 and
		// lastDiskUsageComputedOn 5000. Any other count is logged and clears the state.
		if (tokens.countTokens() == 3) {
			quota = tokens.getToken(0);
			diskUsage = FileUtils.parseLong(tokens.getToken(1), -1);
			lastDiskUsageComputedOn = FileUtils.parseLong(tokens.getToken(2), 0);
			// A stored -1 is set to 0, so a "running" marker never survives a reload.
			if (lastDiskUsageComputedOn == -1) {
				lastDiskUsageComputedOn = 0;
			}
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode("")); 
			quota = null;
			diskUsage = -1;
			lastDiskUsageComputedOn = 0;
		}

	}
	
	// Some setters
	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
	}
	
	public void setLastDiskUsageComputedOn(long q) {
		this.lastDiskUsageComputedOn = q;
	}
	
	// --------------------------------------------
	// Some getters 
	//---------------------------------------------
	public long getDiskUsage(){
		return diskUsage;
	}
	
	public long getLastDiskUsageComputedOn() {
		return lastDiskUsageComputedOn;
	}
	
	public List<NotificationBean> getNotifications() {
		return notifications;
	}
	
	/**
	 * Read sets bit 1; write adds 2, 4, 8, 0x10, 0x20 and 0x40, so both flags give 0x7F (127).
	 */
	public int getPermissionsForPublicFolders() {
		int p = 0;
		if (publicRead) {
			p |=  1;
		}
		if (publicWrite) {
			p |=  0x10;
			p |=  4;
			p |=  0x20;            
			p |=  8;           
			p |=  2;           
			p |=  0x40;     
		}
		return p;
	}
	
}
