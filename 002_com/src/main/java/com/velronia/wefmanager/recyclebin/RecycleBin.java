/*
 * Keeps an in-memory index of the items held in the recycle bin directory, and moves deleted files
 * or folders into that directory. A single instance, created lazily by getInstance, fills the
 * artifacts table from the directory. recycle checks isRecyclable, the retention days and the
 * maximum size, then stores the item through storeFile before it reports or performs the deletion.
 * The listing methods filter a copy of the table and pass it to sortBy. removeArtifact restores an
 * entry and drops it from the table. configChanged purges expired entries on a new thread unless
 * skip mode is set.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.commons.datastream.FileHeaderHandler;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.FlaggedValue;
import com.velronia.commons.util.TGlob;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.util.ZipArchive;
import com.velronia.core.util.events.ConfigChangeNotifier;
import com.velronia.core.util.events.ConfigListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.NamedTimedItem;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.web.SortOrder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RecycleBin implements ConfigListener {
	
	/**
	 * Lazily created by getInstance; there is no synchronization around its creation.
	 */
	private static RecycleBin instance = null;
	/**
	 * Index of recycled items keyed by RecycleEntry.identityKey(). It is replaced as a whole by
	 * loadArtifacts and then updated by storeFile, purgeExpired and removeArtifact.
	 */
	private Hashtable<String, RecycleEntry> artifacts;
	private static final String LOG_SOURCE = "com.velronia.wefmanager.s.m";
	
	private RecycleBin() {
		Runnable runnable = new Runnable() {
			public void run() {
				Thread.currentThread().setName(unnamed.b.g(""));
				loadArtifacts();
			}
		};
		
		// When the system property matches the looked-up value, the bin is loaded on the calling
		// thread and the config listener is not registered. Otherwise loading runs on a new thread
		// and the instance subscribes to config changes.
		boolean isTestMode = System.getProperty("skip.threading.when.reading.recycle.artifacts", "false").equalsIgnoreCase(unnamed.b.g("")); 
		if (isTestMode) {
			runnable.run();
		} else {
			new Thread(runnable).start();	
			ConfigChangeNotifier.getInstance().addListener(this);	
		}
	}


	/**
	 * Repopulates artifacts from the Recycle Bin storage
	 */
	private void loadArtifacts() {
		// A fresh table is built, so any entries that were there before the reload are dropped.
		artifacts = new Hashtable<String, RecycleEntry>();
		
		FileNameFilter filter = new FileNameFilter();
		filter.addIncludePattern(FileHeaderHandler.getFileTag());

		// Only files whose names match the file header tag pattern are treated as stored
		// artifacts.
		File[] files = getDirectory().listFiles(filter);

		for (File file: files) {
			try {
				// A file that fails to parse as a RecycleEntry is logged and skipped, so one bad
				// file does not stop the rest from loading. A repeated identity key overwrites the
				// earlier entry.
				RecycleEntry recycleEntry = new RecycleEntry(file);
				artifacts.put(recycleEntry.identityKey(), recycleEntry);
			} catch (ErrorCodeException e) {
				/* ERROR */	LoggingFW.log(40000, LOG_SOURCE, 
												unnamed.b.g("") + file.getAbsolutePath() + unnamed.b.g("") + e.getMessage());
			}
		}
	}
		
	public static RecycleBin getInstance() {
		if (instance==null) {
			instance = new RecycleBin();
		}
		return instance;
	}
	

	/**
	 * Gives false below license level 3, for a null path, and when the user or shared folder
	 * cannot be found. Otherwise the result comes from that user's or folder's own flag.
	 */
	protected boolean isRecyclable(String user, String filePath) {
		if (LicenseLimits.getInstance().getLevel() < 3) {
			return false;
		}

		// There are special cases. Handle those cases first.
		if (filePath == null) {
			return false;
		}

		// Drops exactly one trailing character when the path ends with the looked-up suffix, so
		// that the shared-folder lookup below gets the bare name.
		if (filePath.endsWith(unnamed.b.g(""))) {
			filePath = filePath.substring(0, filePath.length() - 1);
		}
		// Paths starting with "SYNAMAN_USER_HOME" are judged by the deleting user's catalog entry.
		// All other paths are judged by the shared folder with that name.
		if (filePath.startsWith("SYNAMAN_USER_HOME")) {
			FileEntry fe = LicenseCatalog.getInstance().findUser(user);
			if (fe == null) {
				/* ERROR */	LoggingFW.log(40000, LOG_SOURCE, unnamed.b.g("") + user + unnamed.b.g(""));
				return false;
			}
			return fe.isFlagged(); 	
		}
		else {
			FileInfo fi = LicenseCatalog.getInstance().findSharedFolderByName(filePath);
			if (fi == null) {
				/* ERROR */	LoggingFW.log(40000, LOG_SOURCE, unnamed.b.g("") + filePath + unnamed.b.g(""));
				return false;
			}
			return fi.isEnabled(); 
		}
	}
	
	
	public FlaggedValue recycle(String user, String groupName, File file, boolean fileWriteFailed) {
		LoggingFW.log(10000, LOG_SOURCE, unnamed.b.g("") + file + unnamed.b.g("") + user + unnamed.b.g("") + groupName);

		long size = file.length();
		// groupName is passed as the path argument of isRecyclable.
		boolean isRecyclable = isRecyclable(user, groupName);

		// Place every delete in the recycle bin as long as there is room
		if (isRecyclable && getRetentionDays() > 0) {	
			// The size is read before any move. For example, a 3 GB file against the default
			// 2147483648-byte limit is not stored, yet it is still deleted when fileWriteFailed is
			// true.
			if (size < getMaxSize()) {
				RecycleEntry re = storeFile(user, groupName, file);
				// When storing fails, null is returned only if recycleBinAbortOnError is set.
				// Otherwise the delete goes ahead without a recycled copy.
				if (re == null && SettingsRegistry.getInstance().getBoolean("recycleBinAbortOnError") == true) {
					LoggingFW.log(30000, this, unnamed.b.g("") 
								+ file.getAbsolutePath() + unnamed.b.g(""));
					return null; // The file could not be stored in the recycle bin, so the operation is aborted
				}
			}
		}

		// When true, this method removes the item itself. When false, it only reports the item's
		// size.
		if (fileWriteFailed) {
			if (file.isFile()) {
				if (file.delete()) {
					// The pair (1, size) is returned on success, and (0, 0) if File.delete fails.
					return new FlaggedValue(1, size);
				} else {
					return new FlaggedValue(0, 0);
				}
			} else if (file.isDirectory()) {
				return com.velronia.commons.util.FileUtils.deleteFiltered(file, (FileFilter) null);
			} else {
				// Either the file/directory is not visible or its weird.
				return null;
			}
		} else {
			if (file.isFile()) {
				return new FlaggedValue(1, size);
			} else if (file.isDirectory()) {
				FlaggedValue activeId = new FlaggedValue(0, 0);
				// The directory's stats are added onto a zeroed value rather than returned
				// directly.
				activeId.addAnother(com.velronia.commons.util.FileUtils.computeStats(file, null));
				return activeId;
			} else {
				// Either the file/directory is not visible or its weird.
				return null;
			}
		}
	}
	
	public static File getDirectory() {
		// Creates the configured directory if it is missing. It returns null only when mkdirs
		// fails.
		String str = SettingsRegistry.getInstance().getValueOr("recyclingBinPath", unnamed.b.g(""));
		File file = new File(str);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				LoggingFW.log(40000, LOG_SOURCE, 
									unnamed.b.g("")
									+ str);
				return null;
			}
		}
		return file;
	}

	
	private RecycleEntry storeFile(String user, String groupName, File file) {
		// Strips one trailing character when the group name ends with the looked-up suffix, the
		// same way isRecyclable does.
		if (groupName.endsWith(unnamed.b.g(""))) {
			groupName = groupName.substring(0, groupName.length()-1);
		}

		boolean isDirectory = false; 
		// The original name is captured before a folder is swapped for its zip, so folder entries
		// keep the folder's name.
		String folderNameOrFileName = file.getName();
		
		if (file.isDirectory()) {
			isDirectory = true;
			// Folders cannot be copied. We need to zip up the folder first and then recycle the archive file
			try {
				// ZIP the folder and recycle. The file will be the ZIP file
				String zipArchiveName = FileUtils.randomString(8) + unnamed.b.g("");
				
				// The temporary zip goes next to the folder, under an 8-character random name plus
				// a suffix, to keep it from clashing with sibling files.
				String zipArchiveNameWithFullPath = file.getParentFile().getAbsolutePath() + FileUtils.SEPARATOR + zipArchiveName;
				ZipArchive.zipDirectory(file.getAbsolutePath(), zipArchiveNameWithFullPath);
				file = new File(zipArchiveNameWithFullPath);
			} catch (Throwable t) {
				LoggingFW.log(40000, LOG_SOURCE, unnamed.b.g("") + t.getClass().getName()	+ unnamed.b.g("") + t.getMessage());
				return null;
			}
		}
		
		RecycleEntry recycleEntry = new RecycleEntry(file, user, groupName, isDirectory, folderNameOrFileName);
		RecycleResult recycleResult = recycleEntry.moveToRecycleBin(false);
		if (isDirectory) {
			// The temporary zip is deleted whether or not the move succeeded.
			file.delete(); // Delete the zip archive file
		}
		
		// Status 1 means the move succeeded. Only then is the entry added to the index and
		// returned. Any other status returns null, which recycle treats as a store failure.
		if (recycleResult.getStatus() == 1) {
			artifacts.put(recycleEntry.identityKey(), recycleEntry);
			return recycleEntry;
		} else {
			LoggingFW.log(40000, LOG_SOURCE, 
								unnamed.b.g("")
								+ file.getAbsolutePath() + 
								unnamed.b.g("") + recycleResult.getMessage()
								);
			return null;
		}
	}


	/**
	 * @return maximum size (in bytes) of a file that will be placed in
	 * the recycle bin. Default is 2 GB
	 */
	public long getMaxSize() {
		String strMaxSize = SettingsRegistry.getInstance().getValueOr("recycleBinMaxSize", unnamed.b.g(""));
		// A value of -1 from strToDiskSize means the setting could not be parsed. It falls back to
		// 2147483648 bytes, which is 2^31.
		long maxSize = TGlob.strToDiskSize(strMaxSize);
		if (maxSize == -1) {
			maxSize = 2147483648L; // defaulting 2 GB
		}
		return maxSize;
	}

	private void purgeExpired() {
		// Iterates a snapshot from listAll, so removing entries from the table inside the loop
		// does not disturb the iteration.
		for (RecycleEntry ra : listAll(null)) {
			if (ra.isExpired()) {
				// The entry is removed from the index before its file is deleted.
				artifacts.remove(ra.identityKey());
				ra.deletePermanently();
			}
		}
	}

	public void removeArtifact(RecycleEntry recycledEntry) {
		// Restore
		RecycleResult restoreResult = recycledEntry.restore();
		
		// The entry stays indexed when the restore fails, so the restore can be tried again later.
		if (restoreResult.getStatus() == 1) {
			artifacts.remove(recycledEntry.identityKey());	// Remove the entry from the artifacts if the restore is successful.
		} else {
			LoggingFW.log(40000, LOG_SOURCE, 
								unnamed.b.g("")
								+ restoreResult.getMessage()
								);
		}
	}

	/**
	 * @return number of days the recycle bin will retain an artifact.
	 * Default value is 7 days 
	 */
	public int getRetentionDays() {
		return SettingsRegistry.getInstance().getIntWithDefault("recycleBinRetentionDays", 7);
	}


	/**
	 * Same as {@link #recycle(String, String, File, boolean)}.
	 */
	public FlaggedValue moveToBin(String user_who, String originalGroupPath, File fileDeleted, boolean deleteImmediately) {
		return recycle(user_who, originalGroupPath, fileDeleted, deleteImmediately);
	}


	/**
	 * Returns the items in the recycle bin that were deleted from a user
	 * home by the given account.
	 * @param sortOrder - null means no-sort
	 */
	public List<RecycleEntry> listByUserHome(SortOrder sortOrder, String sAMAccountName) {
		List<RecycleEntry> listRecycledMatches = new ArrayList<RecycleEntry>();
		for (RecycleEntry re : artifacts.values()) {
			// Matches entries from user homes that were deleted by the given account, ignoring
			// case.
			if (re.origin.equals("SYNAMAN_USER_HOME") && re.deletedBy.equalsIgnoreCase(sAMAccountName)) {
				listRecycledMatches.add(re);
			}
		}
		return sortBy(sortOrder, listRecycledMatches);
	}


	public List<RecycleEntry> listByOriginalName(SortOrder sortOrder, String originalFileNameOrFolderName) {
		List<RecycleEntry> listRecycledMatches = new ArrayList<RecycleEntry>();
		for (RecycleEntry re : artifacts.values()) {
			File sourceFile = new File(re.originalPath);
			// Folder entries are matched by the folder name saved at store time. File entries are
			// matched by the last component of their original path.
			if (re.folder) {
				if (re.folderName != null && re.folderName.equals(originalFileNameOrFolderName)) {
					listRecycledMatches.add(re);
				}
			} else if (sourceFile.getName().equals(originalFileNameOrFolderName)) {
				listRecycledMatches.add(re);
			}
		}
		return sortBy(sortOrder, listRecycledMatches);
	}


	/**
	 * Returns all items in the recycle bin, sorted by the given order.
	 */
	public List<RecycleEntry> listAll(SortOrder sortOrder) {
		List<RecycleEntry> tempList = new ArrayList<RecycleEntry>();
		tempList.addAll(artifacts.values());
		// A null order returns the unsorted copy without calling sortBy. The copy keeps callers
		// from changing the index.
		if (sortOrder == null) {		// Return the unsorted list if sortOrder is null
			return tempList;
		}
		return sortBy(sortOrder, tempList);
	}
	

	/**
	 * @param sortOrder - null means no-sort
	 */
	public List<RecycleEntry> listByKind(SortOrder sortOrder, String origin) {
		List<RecycleEntry> listRecycledMatches = new ArrayList<RecycleEntry>();
		for (RecycleEntry re : artifacts.values()) {
			// The origin must match exactly, including case.
			if (re.origin.equals(origin)) {
				listRecycledMatches.add(re);
			}
		}
		return sortBy(sortOrder, listRecycledMatches);
	}


	public SortOrder parseSortOrder(String sortOrderString) {
		// Null is replaced by a looked-up string before matching. An empty string maps to DEFAULT,
		// and any unrecognised string falls back to DELETED_TIME_DESC.
		if (sortOrderString == null) {
			sortOrderString = unnamed.b.g("");
		}
		if (sortOrderString.equals("")) {
			return SortOrder.DEFAULT;
		} else if (sortOrderString.equals(unnamed.b.g(""))) {
			return SortOrder.DELETED_TIME_DESC;
		} else if (sortOrderString.equals(unnamed.b.g(""))) {
			return SortOrder.SIZE_ASC;
		} else if (sortOrderString.equals(unnamed.b.g(""))) {
			return SortOrder.SIZE_DESC;
		} else if (sortOrderString.equals(unnamed.b.g(""))) {
			return SortOrder.PATH_ASC;
		} else if (sortOrderString.equals(unnamed.b.g(""))) {
			return SortOrder.PATH_DESC;
		} else {
			return SortOrder.DELETED_TIME_DESC;
		}
	}
	
	
	
	/**
	 * Sorts the given list in place and returns it. DEFAULT uses RecycleEntry's natural ordering,
	 * and null or any other value leaves the list unsorted.
	 */
	private List<RecycleEntry> sortBy(SortOrder sortOrder, List<RecycleEntry> tempList) {
		if (sortOrder == SortOrder.DEFAULT) {
			Collections.sort(tempList);
			return tempList;
		} else if (sortOrder == SortOrder.DELETED_TIME_DESC) {
			Collections.sort(tempList, new DeletedTimeDescComparator());
			return tempList;
		} else if (sortOrder == SortOrder.SIZE_ASC) {
			Collections.sort(tempList, new SizeAscComparator());
			return tempList;
		} else if (sortOrder == SortOrder.SIZE_DESC) {
			Collections.sort(tempList, new SizeDescComparator());
			return tempList;
		} else if (sortOrder == SortOrder.PATH_ASC) {
			Collections.sort(tempList, new PathAscComparator());
			return tempList;
		} else if (sortOrder == SortOrder.PATH_DESC) {
			Collections.sort(tempList, new PathDescComparator());
			return tempList; 
		}
		return tempList;
	}
	

	public int count() {
		return artifacts.size();
	}
	
	
	/**
	 * @return the artifact represented by a particular key
	 */
	public RecycleEntry getArtifact(String key) {
		// Returns null for a key that is not indexed.
		return artifacts.get(key);
	}

	
	@Override
	public String getListenerName() {
		return unnamed.b.g("");
	}

	@Override
	public void configChanged(boolean isSkipMode) {
		// Skip mode ignores the change entirely, so expired items are kept until the next change
		// without skip mode.
		if (isSkipMode) {
			return;
		}

		// Execute all the retention expiry in a separate thread.
		// The calling thread should not wait for anything that might take a long time.
		Runnable runnable = new Runnable() {
			public void run() {
				Thread.currentThread().setName(unnamed.b.g(""));
				purgeExpired();
			}
		};

		// A new purge thread starts on every qualifying change. Nothing prevents two purges from
		// overlapping.
		new Thread(runnable).start();
	}


	public void groupForReport(List<NamedTimedItem> byUser, List<NamedTimedItem> byPath) {
		List<RecycleEntry> list = listAll(null);
		
		Map<String, NamedTimedItem> mapByHome = new HashMap<String, NamedTimedItem>();
		Map<String, NamedTimedItem> mapByPath = new HashMap<String, NamedTimedItem>();
		// User-home entries are grouped by the deleting user. All others are grouped by origin.
		// Each further entry in a group passes its recycledSize to addTime on that group's
		// existing item.
		for (RecycleEntry re : list) {
			if (re.origin.equals("SYNAMAN_USER_HOME")) {
				NamedTimedItem nti = mapByHome.get(re.deletedBy);
				if (nti == null) {
					nti = new PlainEntry(re.deletedBy, re.recycledSize);
					mapByHome.put(re.deletedBy, nti);
				} else {
					nti.addTime(re.recycledSize);
				}
			} else {
				NamedTimedItem nti = mapByPath.get(re.origin);
				if (nti == null) {
					nti = new UrlEncodedEntry(re.origin, re.recycledSize);
					mapByPath.put(re.origin, nti);
				} else {
					nti.addTime(re.recycledSize);
				}
			}
		}
		
		// The results are appended to the caller's lists rather than replacing their contents,
		// then each list is sorted by its natural order.
		byUser.addAll(mapByHome.values());
		byPath.addAll(mapByPath.values());
		
		Collections.sort(byUser);
		Collections.sort(byPath);		
	} 
}
