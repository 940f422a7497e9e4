package com.velronia.syntail.bean;

import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes one monitored path. The path may name a file, a folder, or a wildcard pattern.
 */
public class FileBundleHolder {
	
	protected long pkNumber;
	protected String friendlyName;
	protected String path;
	protected boolean valid;
	protected String maxSizeThreshold;
	protected String maxTimeThreshold;
	
	/**
	 * Only friendlyName and path are taken. pkNumber, valid and both thresholds keep this holder's
	 * own values.
	 */
	public void copy(FileBundleHolder holder) {
		friendlyName = holder.friendlyName;
		path = holder.path;
	}
	
	/**
	 * Returns the list of files that match the path entered by the user (monitored files)
	 * An empty list is returned if no files are found or if the path specified by the user 
	 * is an invalid path
	 * @return list of File objects
	 */
	public List getFilesForThePath() {
		File file;
		List list = new ArrayList(10);
		// A '*' anywhere in the path selects the wildcard branch, but only the last name segment
		// is matched, because just the parent folder is listed. The path must be set first, or
		// indexOf throws NullPointerException.
		if (path.indexOf('*')>=0) {
			// Deal with wildcards
			file = new File(path);
			File parent = file.getParentFile();
			// A bare pattern such as "*.log" has no parent folder, so an empty list comes back.
			if (parent==null) {
				LoggingFW.log(40000, this, path + " refers to an invalid file. Its parent folder is null");
				return list;
			}
			File[] files;
			new FileLocator();
			// listFiles returns null when the parent cannot be listed. That also yields an empty
			// list, with nothing logged.
			if( (files = parent.listFiles(FileLocator.getPathnameFilter(file.getName()))) != null) {
				for(int i=0; i < files.length; i++) {
					list.add(files[i]);
				}
				return list;
			}
			return list;
		}
		if ((file = new File(path)).exists()) {
			// Only regular files directly inside the folder are taken. Subfolders are neither
			// added nor searched.
			if (file.isDirectory()) {
				
				File files[] = file.listFiles();
				if (files!=null) {
					for (int i=0; i<files.length; i++) {
						if (files[i].isFile()) list.add(files[i]);
					}
				}
			}
			else {
				// Plain file without wildcards
				list.add(file);
			}
		}
		else {
			LoggingFW.log(40000, this, path + " refers to an invalid file.");
		}
		return list;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public String getMaxSizeThreshold() {
		return maxSizeThreshold;
	}
	public String getMaxTimeThreshold() {
		return maxTimeThreshold;
	}
	/**
	 * Useful when just a single file is requested. If the user specified wildcard and if mulitple files exist,
	 * then this method is not useful. The getFilesForThePath() is more useful in this case.
	 * @return the matching file, or null if none matches
	 */
	public File getOneFile(String fileName) {
		// The files are listed again on every call, and the first name match wins.
		List list = getFilesForThePath();
		for (int i=0; i< list.size(); i++) {
			if (((File)list.get(i)).getName().equals(fileName)) {
				return (File)list.get(i);
			}
		}
		return null;
	}
	public String getPath() {
		return path;
	}
	public long getPkNumber() {
		return pkNumber;
	}
	public boolean isValid() {
		return valid;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	public void setMaxSizeThreshold(String maxSizeThreshold) {
		this.maxSizeThreshold = maxSizeThreshold;
	}
	public void setMaxTimeThreshold(String maxTimeThreshold) {
		this.maxTimeThreshold = maxTimeThreshold;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setPkNumber(long pkNumber) {
		this.pkNumber = pkNumber;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	

}
