package com.velronia.syncrify.api;

import com.velronia.commons.exception.VelroniaException;

import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.util.VersionInfo;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class launches a backup job. It can list backup files and information about the user account used for backup/restore operations. 
 */
public class BackupRunner {
	
	private ProgressListener listener;
	private static boolean initialized = false;
	
	/**
	 * Lists the files of a folder.
	 * @param profileOrConnectionStr profile name.
	 * @param whatIsToBeListed passed on to the profile's listing.
	 * @param folderToList folder to list.
	 * @param fetchSize passed on to the profile's listing. 
	 * @return a list of files contained in the folder, null if an error occurs.
	 */
	public List<FileEntry> listBackupFiles(String profileOrConnectionStr, String whatIsToBeListed, File folderToList, boolean fetchSize) {
		BackupProfile bp = null;

		bp = new BackupProfile(profileOrConnectionStr);
		if (!bp.isValid()) {
			listener.displayError(StringDecoder.xorDecode("") + profileOrConnectionStr + StringDecoder.xorDecode(""));
			return null;
		}
		try {
			return bp.listFiles(whatIsToBeListed, folderToList, fetchSize, 0);
		} catch (VelroniaException e) {
			listener.displayError(e.getMessage());
		} catch (IOException e) {
			listener.displayError(e.getMessage());
		}
		
		return null;
	}
	
	
	private void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		
		// One-time setup shared by all instances
		VersionInfo.init();
	}
	
	/**
	 * Launches backup job for in the given profile.
	 * @param profileName name of the profile.
	 * @return 1 if the profile is found, 0 otherwise.
	 */
	public int backupAccount(String profileName) {
		return backupAccount(profileName, null, null);
	}

	/**
	 * Launches backup job for in the given profile and lets one override source and target of the job, if necessary.
	 * @param profileOrConnectionStr name of the profile.
	 * @param sourceOverride may be set to null or substituted for with specific folder to use.
	 * @param targetOverride may be set to null or substituted for with specific folder to use.
	 * @return 1 if the profile is found, 0 otherwise.
	 */
	public int backupAccount(String profileOrConnectionStr, File sourceOverride, File targetOverride) {
		BackupProfile bp = null;

		bp = new BackupProfile(profileOrConnectionStr);
		if (!bp.isValid()) {
			listener.displayError(StringDecoder.xorDecode("") + profileOrConnectionStr + StringDecoder.xorDecode(""));
			return 0;
		}
		
		com.velronia.syncrify.client.BackupRunner tempBR = new com.velronia.syncrify.client.BackupRunner(new BackupListener() { 
			public void displayStatus(String message) {
				if (listener !=null){
					listener.displayStatus(message);
				}
			}
			public void fileProcessed(String fileName, int result, long progress) {
				if (listener != null) {
					listener.fileProcessed(fileName, result, progress);
				}
			}
			public void backupCompleted(int result, long byteTransfered, int fileCopied, int errors, String timeLapsed, boolean writeToFile) {
				if (listener != null) {
					listener.backupCompleted(result, byteTransfered);
				}
			}
			public void displayInfoMessage(String message) {
				if (listener != null) {
					listener.displayInfo(message);
				}
			}
			public void displayError(String message) {
				if (listener != null) {
					listener.displayError(message);
				}
			}
			public void incrementThreadCount() {
			}
			public void decrementThreadCount() {
			}
			public void setLogFile(File logFile) {
			}
			public boolean isBackupAborted() {
				if (listener != null) {
					return listener.isAborted();
				}
				return false;
			}
			public void updatePercentComplete(int percentValue) {
			}
			public int getPreferredHostIndex() {
				return 0;
			}
			public void updateCurrentlyRunningBackupIndex(int index) {
			}
			public boolean askAQuestion(String question) {
				return false;
			}
			public boolean isRestoreAborted() {
				if (listener != null) {
					return listener.isAborted();
				}
				return false;
			}
			public void restoreCompleted(int recordsReturned, int numFilesRestored, long byteRestored, File restoreFolder) {
			}
		});
		tempBR.execute(bp, sourceOverride, targetOverride, true, false);
		return 1;
	}
	
	public BackupRunner() {
		super();
		this.listener = new ProgressListener() {

			@Override
			public void backupCompleted(int result, long bytesCopied) {
			}
			@Override
			public void displayInfo(String message) {
			}
			@Override
			public void fileProcessed(String fileName, int result, long progress) {
			}
			@Override
			public void displayError(String message) {
			}
			@Override
			public void displayStatus(String message) {
			}
			@Override
			public boolean isAborted() {
				return false;
			}
		};
		initialize();
	}
	
	public BackupRunner(ProgressListener listenerVal) {
		super();
		this.listener = listenerVal;
		initialize();
	}
	
	/**
	 * Launches backup job for the given request.
	 * @param backupReq this object contains the details of the backup job requested.
	 */
	public void runBackup(final BackupRequest backupReq) {
		BackupProfile bp = new BackupProfile(null);
		bp.setRecursive(backupReq.isRecursive());
		bp.setEnabled(backupReq.isEnabled());
		bp.setMode(backupReq.getMode());
		List<FolderEntry> sources = new ArrayList<FolderEntry>(1);
		sources.add(new FolderEntry(backupReq.getSourceFile().getAbsolutePath(), backupReq.getFolderName(), backupReq.getSourcePath()));
		bp.setFolderEntries(sources);
		bp.setSourceLabel(backupReq.getSourceLabel());
		bp.setProfileName(StringDecoder.xorDecode(""));
		bp.setScheduled(false);
		bp.setFilter(backupReq.getFilter());
		bp.setTargetPath(backupReq.getTargetPath());
		bp.setPersistent(false);
		
		com.velronia.syncrify.client.BackupRunner tempBR = new com.velronia.syncrify.client.BackupRunner(new BackupListener() {
			
			@Override
			public void displayStatus(String message) {
				if (listener !=null){
					listener.displayStatus(message);
				}
			}
			
			@Override
			public void fileProcessed(String fileName, int result, long progress) {
			}
			
			@Override
			public void backupCompleted(int result, long byteTransfered, int fileCopied, int errors, String timeLapsed, boolean writeToFile) {
				if (listener != null) {
					listener.backupCompleted(result, byteTransfered);
				}
			}
			
			@Override
			public void displayInfoMessage(String message) {
				if (listener != null) {
					listener.displayInfo(message);
				}
			}
			
			@Override
			public void displayError(String message) {
				if (listener != null) {
					listener.displayError(message);
				}
			}
			
			@Override
			public void incrementThreadCount() {
				
			}
			
			@Override
			public void decrementThreadCount() {
				
			}
			
			@Override
			public void setLogFile(File logFile) {
				
			}
			
			@Override
			public boolean isBackupAborted() {
				return false;
			}
			
			@Override
			public void updatePercentComplete(int percentValue) {
				
			}
			
			@Override
			public int getPreferredHostIndex() {
				return 0;
			}
			
			@Override
			public void updateCurrentlyRunningBackupIndex(int index) {
				
			}
			
			@Override
			public boolean askAQuestion(String question) {
				return false;
			}

			@Override
			public boolean isRestoreAborted() {
				return false;
			}

			@Override
			public void restoreCompleted(int recordsReturned, int numFilesRestored, long byteRestored, File restoreFolder) {
				
			}
			
		});
		tempBR.execute(bp, null, null, false, false);
		BackupProfile.cleanupRun(bp.getRunId());
	}
	
	/**
	 * Fetches repository key of a user account specified by a connection object.
	 * @param connectionInfo login, password and server address info  
	 * @return the repository key, or null if nothing was fetched.
	 */
	public String resolveRepositoryKey(ConnectionInfo connectionInfo) {
		BackupExecutor backupExecutor = new BackupExecutor();
		var ret = backupExecutor.fetchAccountInfo(connectionInfo.getLogin(), connectionInfo.getPassword(), connectionInfo.getServerUrl());
		if (ret == null) {
			return null;
		}
		return ret.repositoryKey;
	}
}
