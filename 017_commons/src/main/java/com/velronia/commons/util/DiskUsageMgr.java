package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * DiskUsageMgr is the core class which computes disk usage. Given a set of
 * top level folders, it finds the disk usage for each of them. This class does
 * not do I/O itself, it offloads it to DirectoryIO.
 */
public class DiskUsageMgr {
	
	/**
	 * This class holds starting folder against a given name so that user
	 * can give more user friendly name to the folder 
	 */
	class TopLevelPathHolder {
		String friendlyName;	//	A more friendly name for the folder
		File startingFolder;	//	The folder for which to find disk usage
		
		TopLevelPathHolder(String friendlyName, File startingFolder) {
			this.friendlyName=friendlyName;
			this.startingFolder=startingFolder;
		}
	}
	
	/**
	 * Map of folders and their disk usage 
	 */
	Hashtable<File, DirectoryMetadata> holders = new Hashtable<File, DirectoryMetadata>();
	
	/**
	 * All top level folders from which the disk usage processes are kicked off
	 */
	List<TopLevelPathHolder> startingFolders = new ArrayList<TopLevelPathHolder>();


	/**
	 * Add file object for a folder
	 * @param name friendly name of the folder
	 * @param folder the top level folder
	 */
	public void addTopLevelFolder(String name, File folder) {
		startingFolders.add(new TopLevelPathHolder(name, folder));
	}

	/**
	 * Returns the sorted names of the children folders
	 * @param meta metadata of the parent folder
	 * @return sorted list of folder names
	 */
	private List<String> getAvailableChildrenFolders(DirectoryMetadata meta) {
		// Only the folder names are kept, sorted alphabetically. The full paths are not returned.
		List<String> answer = new ArrayList<String>();
		Iterator<File> iter = meta.folderDetails.keySet().iterator();
		while (iter.hasNext()) {
			answer.add(iter.next().getName());
		}
		Collections.sort(answer);
		return answer;
	}
	
	/**
	 * Returns the sorted names of the children folders of the top level folder
	 * at the given index
	 * @param index index of the top level folder
	 * @return sorted list of folder names
	 */
	public List<String> getChildrenFiles(int index) {
		TopLevelPathHolder tlf = startingFolders.get(index);
		// An entry appears in holders only after processTLF has finished for that folder.
		DirectoryMetadata meta = holders.get(tlf.startingFolder);
		return getAvailableChildrenFolders(meta);
	}

	/**
	 * Returns the holder object if it is one of (or under one of) the 
	 * top level folders. If not, it returns null.
	 * @param dir folder to look up
	 * @return metadata of the matching top level folder, or null
	 */
	public DirectoryMetadata getDirectoryInfo(File dir) {
		Iterator iter = startingFolders.iterator();
		while (iter.hasNext()) {
			TopLevelPathHolder ph = (TopLevelPathHolder) iter.next();
			// The first top-level folder in insertion order whose path is a string prefix wins.
			// The returned metadata is that top-level folder's, not the subfolder's.
			if (ph.startingFolder.equals(dir) || dir.getAbsolutePath().startsWith(ph.startingFolder.getAbsolutePath())) {
				DirectoryMetadata holder = holders.get(ph.startingFolder);
				return holder;
			}
		}
		return null;
	}
	
	/**
	 * Returns the details of the sub folders of the top level folder at the
	 * given index, sorted by size, descending
	 * @param i index of the top level folder
	 * @param childFolderName not used
	 * @return one string array per sub folder
	 */
	public List<String[]> getDiskUsageForDeeper(int i, String childFolderName) {
		TopLevelPathHolder tlf = startingFolders.get(i);
		DirectoryMetadata dMeta = holders.get(tlf.startingFolder);
		List<String[]> answer = new ArrayList<String[]>();
		// Null sub-folder details give an empty list.
		if (dMeta.folderDetails == null) return answer;
		
		Iterator<File> iter = dMeta.folderDetails.keySet().iterator();
		while (iter.hasNext()) {
			File deeperFolder = (File) iter.next();
			DirectoryMetadata deeperMeta = dMeta.folderDetails.get(deeperFolder);
			answer.add(deeperMeta.toStringArray(deeperFolder));
		}

		// Sort these by size, descending
		Collections.sort(answer, new Comparator<String[]>() {
			public int compare(String[] o1, String[] o2) {
				// Column 4 of toStringArray must be a numeric string. The sort uses it as the
				// size, and the reversed arguments make the order descending.
				long one = Long.parseLong(o1[4]);
				long two = Long.parseLong(o2[4]);
				return Long.compare(two, one);
			}
		});
		return answer;
	}

	/**
	 * Returns the user friendly name for the given index
	 * @param i index of the top level folder
	 * @return the friendly name
	 */
	public String getFriendlyName(int i) {
		return startingFolders.get(i).friendlyName;
	}

	
	public File getStartingFolder(int i) {
		return startingFolders.get(i).startingFolder;
	}

	public String getTotalDiskUsage(File dir) {
		DirectoryMetadata meta = getDirectoryInfo(dir);
		if (meta==null) {
			// A null result means the folder has not finished processing yet.
			return "Processing. Please wait...";
		}
		return TGlob.formatFileSize(meta.getTotalBytes());
	}

	public int getTotalFileCount(File dir) {
		DirectoryMetadata meta = getDirectoryInfo(dir);
		if (meta==null) {
			return 0;
		}
		return meta.totalFiles;
	}

	public int getTotalFolderCount(File dir) {
		DirectoryMetadata meta = getDirectoryInfo(dir);
		if (meta==null) {
			return 0;
		}
		return meta.totalFolders;
	}

	public int getTotalTlf() {
		return startingFolders.size();
	}

	/**
	 * Processes all folders in a background thread so disk usage gets updated
	 */
	public void processAll() {
		// Folders are processed one after another on a single background thread, and this method
		// returns immediately. Results become visible per folder as each one completes.
		Runnable task = new Runnable() {
			public void run() {
				Iterator iter = startingFolders.iterator();
				while (iter.hasNext()) {
					TopLevelPathHolder ph = (TopLevelPathHolder) iter.next();
					processTLF(ph.startingFolder);
				}
			}
		};
		Thread thread = new Thread(task);
		thread.start();
	}
	
	/**
	 * Processes the given top level folder
	 * @param startingFolder the top level folder
	 */
	protected void processTLF(File startingFolder) {
		DirectoryMetadata meta = DirectoryIO.getFolderMetadata(startingFolder, null, true);
		holders.put(startingFolder, meta);
	}
}
