package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** 
 * Computes the disk usage of user folders, keeps it in the associated .meta files
 * and passes the user's total disk usage to the user manager.
 */

public class DiskUsageMetaUpdater {

	private static final String totalSavingsKey = "totalSavings";
	private static final String totalVersionedFilesKey = "totalVersionedFiles";
	private static final String diskSizeKey = "diskSize";
	private static final String totalDeltaFilesKey = "totalDeltaFiles";
	public static final String emptyString = "";
	private static final String lastAccessKey = "lastAccess";
	private static final String encryptedKey = "encrypted";
	private static final String totalFilesKey = "totalFiles";
	private static final String totalBytesDeltaFilesKey = "totalBytesDeltaFiles";
	public static final String metaExtension = ".meta";
	private static final String metaLogTag = "MetaFileUpdater";
	private static final String totalBytesVersionedFilesKey = "totalBytesVersionedFiles";

	/** Running totals collected while walking a folder tree. */
	static class DiskUsageTotals {
		long totalVersionedFiles;
		long diskSize;
		long totalFiles;
		long totalBytesVersionedFiles;
		long totalBytesDeltaFiles;
		long totalDeltaFiles;
		long totalSavings;
	}

	private void refreshUserMeta(final DefaultUserHolder userHolder, boolean isEncrypted) {
		// Update the meta files of all top-level directories of the user's repository
		
		File root = userHolder.getFullRepositoryPath();
		// List of folders
		File[] folders = root.listFiles();
		
		if (folders != null) {
			for (int i=0; i<folders.length; i++) {
				if (folders[i].isDirectory()) {
					LoggingFW.log(10000, metaLogTag, 
							StringDecoder.decode("") + userHolder.getLogin() + StringDecoder.decode("") + folders[i].getName());

					updateFolderMeta(userHolder, folders[i].getName(), false, isEncrypted);
				}
			}
		}
		
    	// Now update the meta files of the folders listed in the settings store.
		
		List folderList = SettingsStore.getInstance().listKeysWithPrefix( userHolder.getLogin() );
		for (int i=0; i<folderList.size(); i++) {
			LoggingFW.log(10000, metaLogTag, 
					StringDecoder.decode("") + userHolder.getLogin() + StringDecoder.decode("") + (String) folderList.get(i));
			updateFolderMeta(userHolder, (String) folderList.get(i), false, true);
		}
		
		LoggingFW.log(10000, metaLogTag, StringDecoder.decode("") + userHolder.computeDiskUsage() );
	}
	
	public TransferStats readFolderMeta(DefaultUserHolder userHolder, String folderRelativePath) {
		// Use properties for reading meta information. Returns null if there is no meta file.
		
		if (userHolder == null) {
			return null;
		}
		
		// Populate the TransferStats object using the meta file we saved earlier
		TransferStats ts = new TransferStats();
		
		File root = userHolder.getFullRepositoryPath();
		File metaFile = new File( root, folderRelativePath + metaExtension);
		File tempFolderDirectory = new File( root, folderRelativePath + emptyString );
		
		if (!metaFile.exists()) {
			// metaFile is deleted. Return null to inform the caller
			return null;
		}
		
		Properties prop = new Properties();
		try {
			FileReader fr = new FileReader( metaFile);
			prop.load(fr);
			fr.close();
		
			ts.setPaused( tempFolderDirectory.exists());
			ts.setBytesSent( Long.parseLong( prop.getProperty( diskSizeKey, "0")));
			ts.setFilesChecked( Long.parseLong( prop.getProperty( lastAccessKey, "0")));
			ts.setComplete( prop.getProperty( encryptedKey, "false").equals( StringDecoder.decode("")));
			ts.setElapsedMillis( Long.parseLong( prop.getProperty(totalBytesDeltaFilesKey, "0")));
			ts.setBytesRemoved( Long.parseLong( prop.getProperty( totalBytesVersionedFilesKey, "0")));
			ts.setBytesWritten( Long.parseLong( prop.getProperty( totalDeltaFilesKey, "0")));
			ts.setFilesDeleted( Long.parseLong( prop.getProperty( totalFilesKey, "0")));
			ts.setErrorCount( Long.parseLong( prop.getProperty( totalVersionedFilesKey, "0")));
			ts.setBytesCopied( Long.parseLong( prop.getProperty( totalSavingsKey, "0")));
			ts.setCancelled(true);						// True means that the meta file was read
			
			return ts;
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage());
		} catch (NumberFormatException e) {
			ts.setBytesSent(0L);
			ts.setComplete( false);
			ts.setFilesChecked(0L);
			ts.setCancelled(false);
			LoggingFW.log( 30000, this, StringDecoder.decode("") + e.getMessage());
		}
		return ts;
	}
	
	public void startBackgroundUpdate() {
		//	Start a new thread that reads all users and writes their stats to properties files
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				updateAllUsers();
			}};
		
		new Thread( runnable).start();
	}
	
	public TransferStats getUserTotals( DefaultUserHolder userHolder) {
		// Read all meta files and compute totals for this user and return them
		TransferStats userTotal = new TransferStats();
		File root;
		
		if ((root = userHolder.getFullRepositoryPath()) == null || !root.exists()) {
			return userTotal;
		}
		
		File[] folders = root.listFiles();
		if (folders == null) {
			return userTotal;
		}

		TransferStats folderTotal;
		for (int i=0; i<folders.length; i++) {
			// This loop read all folders
			if (folders[i].isDirectory()) {
				if ((folderTotal = readFolderMeta( userHolder, folders[i].getName())) != null) {
					// If folder meta file was read, add it to the total
					if (folderTotal.isCancelled()) {
						userTotal.add( folderTotal);
					}
				}
			}
		}
		return userTotal;
	}
	
	private void updateAllUsers() {
		
		UserManager uManager = UserManagerFactory.getInstance().createUserManager();
		List users = uManager.getAllUsers();
		
		if (users == null) {
			// Database issues. 
			return;
		}
		
		for (int i=0; i<users.size(); i++) {
			// Read information from database and call refreshUserMeta for each user
			DefaultUserHolder uHolder = 
					uManager.fetchUserHolder( ((UserBean) users.get(i)).getLogin(), null); 
			
			if (uHolder != null) {
				refreshUserMeta( uHolder, true);
			}
		}
	}

	public void setEncryptedFlag( DefaultUserHolder userHolder, String folderRelativePath, int encryptionStatus) {
		File root = userHolder.getFullRepositoryPath();
		if (!root.exists()) {
			root.mkdirs();
		}
		
		File metaFile = new File( root, folderRelativePath + metaExtension);
		Properties prop = new Properties();
		boolean isDirty = false;

		try {
			if (metaFile.exists()) {
				FileReader fr = new FileReader( metaFile);
				prop.load(fr);
				fr.close();
				// If the encryption status has changed...
				boolean isEncrypted = prop.getProperty( encryptedKey, "false").equals( StringDecoder.decode(""));
				if (isEncrypted && encryptionStatus == 0) {
					isDirty = true;
					encryptionStatus = -1;
					prop.setProperty( encryptedKey, "false");
				} else if (!isEncrypted && encryptionStatus != 0) {
					isDirty = true;
					prop.setProperty( encryptedKey, StringDecoder.decode(""));
				}
			} else {
				isDirty = true;
				prop.setProperty( encryptedKey, encryptionStatus == 0 ? 
					"false" : StringDecoder.decode(""));
			}

			if (isDirty) {
				// If changes were made, write the content.
				FileWriter fw = new FileWriter(metaFile);
				prop.store(fw, StringDecoder.decode("") + folderRelativePath);
				
				fw.close();
			}
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + metaFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
		}
	}

	public void refreshUserMetaAsync( final DefaultUserHolder userHolder, boolean isEncrypted) {
		// Start a thread here and call refreshUserMeta
		final boolean isEncryptedFinal = isEncrypted;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				refreshUserMeta(userHolder, isEncryptedFinal);
			}};
		
		new Thread( runnable).start();
	}
		
	public boolean updateFolderMeta(DefaultUserHolder userHolder, String folderRelativePath, boolean keepLastAccess, boolean skipIfPresent) {
		// Recomputes the folder's totals and writes them to its .meta file
		File root = userHolder.getFullRepositoryPath();
		if (!root.exists()) {
			root.mkdirs();
		}
		
		File metaFile = new File( root, folderRelativePath + metaExtension);
		File folderContainer = SettingsStore.getInstance().getOrCreateFolder(userHolder.getLogin(), folderRelativePath);
		
		if (folderContainer == null) {
			// Fall back to the folder under the repository root
			folderContainer = new File(root, folderRelativePath);
		}
		
		Properties prop = new Properties();
		boolean isDirty = false;

		try {
			if (metaFile.exists()) {
				FileReader fr = new FileReader( metaFile);
				prop.load(fr);
				fr.close();
			}
			
			if (skipIfPresent) {
				// Check to see if we have read a value before
				if (!prop.getProperty( diskSizeKey, StringDecoder.decode("")).equalsIgnoreCase( StringDecoder.decode(""))) {
					return true;
				}
			}
			
			if (AppConfig.getInstance().getBooleanValue( StringDecoder.decode(""))) {
				prop.setProperty( diskSizeKey, "0");
				isDirty = false;
			} else {
				DiskUsageTotals diskUsageTotals = new DiskUsageTotals();
				accumulateDirectoryTotals(folderContainer, diskUsageTotals);
				
				prop.setProperty( diskSizeKey, emptyString+diskUsageTotals.diskSize);
				prop.setProperty( totalBytesDeltaFilesKey, emptyString+diskUsageTotals.totalBytesDeltaFiles);
				prop.setProperty( totalBytesVersionedFilesKey, emptyString+diskUsageTotals.totalBytesVersionedFiles);
				prop.setProperty( totalDeltaFilesKey, emptyString+diskUsageTotals.totalDeltaFiles);
				prop.setProperty( totalFilesKey, emptyString+diskUsageTotals.totalFiles);
				prop.setProperty( totalVersionedFilesKey, emptyString+diskUsageTotals.totalVersionedFiles);
				prop.setProperty( totalSavingsKey, emptyString+diskUsageTotals.totalSavings);
				
				isDirty = true;
			}
			
			// Save the last time this folder was accessed.
			if (keepLastAccess) {
				prop.setProperty( lastAccessKey, emptyString + System.currentTimeMillis());
			}
			
			FileWriter fw = new FileWriter(metaFile);
			prop.store(fw, StringDecoder.decode("") + folderRelativePath);
			fw.close();
			
			if (isDirty) {
				long diskUsage = getTotalDiskUsage(userHolder);
				UserManager uManager = UserManagerFactory.getInstance().createUserManager();
				uManager.setDiskUsage( userHolder.getLogin(), diskUsage);
			}
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + metaFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
		}
		return true;
	}

	private void accumulateFileTotals(File currentDir, File[] files, DiskUsageTotals totals) {
		// Loop through the files of one folder and accumulate meta information.
		// Sub-folders have already been processed before this function is called.
		
		String fName = null;
		File f;
		Set completedVersions = new HashSet();
		
		for (File file: files) {
			f = file;
			if (f.isFile()) {
				// Disk usage includes the space consumed by both versioned and
				// nonversioned files.
				totals.diskSize += f.length();
				totals.totalFiles++;
				
				if (FileVersion.isVersionName(f.getName())) {
					// Count each original file only once, however many versions it has
					fName = FileVersion.stripExtension( f.getName());
					if (!completedVersions.contains( fName)) {
						File originalFile = new File( currentDir, fName);
						if (originalFile.exists()) {
							totals.totalBytesVersionedFiles += originalFile.length();
							totals.totalVersionedFiles++;
							try {
								FileVersion fv = new FileVersion(f.getName());
								if (fv.timeStamp > 0) {
									if (fv.timeStamp > f.length()) {
										totals.totalSavings += fv.timeStamp - f.length(); 
									}
								}
							} catch (InvalidInputException e) {
								LoggingFW.log( 30000, this, StringDecoder.decode("") + e.getMessage());
							}
						} else {
							LoggingFW.log( 10000, metaLogTag,
									StringDecoder.decode("") + f + StringDecoder.decode("") + originalFile.getName());
							// Delete all version files for this non-existent file
							FileVersions.deleteVersions(originalFile);
						}
						completedVersions.add( fName);
					}

					// Every version file counts as a delta, whether or not its original exists
					totals.totalBytesDeltaFiles += f.length();
					totals.totalDeltaFiles++;
				}
			}
		}
	}
	
	public boolean updateFolderMetaForLogin(String username, String folderName, boolean keepLastAccess, boolean skipIfPresent) {
		// Used for updating the meta information of a folder for the given user.
		// Returns false if the user cannot be found.
		UserManager uManager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uHolder = uManager.fetchUserHolder( username, null); 
		
		if (uHolder == null) {
			return false;
		}
		return updateFolderMeta(uHolder, folderName, keepLastAccess, skipIfPresent);
	}
	
	void accumulateDirectoryTotals( final File currentDir, DiskUsageTotals totals) {
        // Recursive loop - Go through all sub-folders first, then the files of this folder
		
        if (currentDir.isDirectory()) {
        	File[] files = currentDir.listFiles();
        	if (files == null) {
       			return;
        	}
        	
        	// Sort it by name.
        	Arrays.sort( files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return f1.getName().compareTo( f2.getName());
				}});
	        
        	for (File file: files) {
        		if (file.isDirectory()) {
        			accumulateDirectoryTotals( file, totals);
	        	}
	        }
	        
	        accumulateFileTotals( currentDir, files, totals);
        }
	}
	

	public long getTotalDiskUsage(DefaultUserHolder userHolder) {
		// Read all meta files and return the sum of their disk sizes for this user
		File root;
		if ((root = userHolder.getFullRepositoryPath()) == null  || !root.exists()) {
			return 0;
		}
		
		File[] folders = root.listFiles();
		if (folders == null) {
			return 0;
		}

		TransferStats folderTotal;
		long totalDiskUsage = 0;
		
		for (File file: folders) {
			// This loop read all folders
			if (file.isDirectory()) {
				if ((folderTotal = readFolderMeta( userHolder, file.getName())) != null) {
					// If folder meta file was read, add it to the total
					if (folderTotal.isCancelled()) {
						totalDiskUsage += folderTotal.getBytesSent();
					}
				}
			}
		}
		return totalDiskUsage;
	}
	
	public TransferStats validateFileAndReadMeta(final DefaultUserHolder userHolder, final String folderRelativePath, final String currentFile, final boolean proceed) {
		// Delete or rename the folder's companion file, then read the folder's meta information.
		
		try {
			if (userHolder != null) {
				File root = userHolder.getFullRepositoryPath();
				
				File currentFileObj = new File( root, folderRelativePath + emptyString );
				if (!proceed) {
					currentFileObj.delete();
					
				} else {
					if (!FileUtil.renameFile( currentFileObj, StringDecoder.decode("") + currentFile + StringDecoder.decode("") + FileUtil.getUniqueSuffix())) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + currentFileObj);
					} 
				}
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

		return readFolderMeta(userHolder, folderRelativePath);
	}
}
