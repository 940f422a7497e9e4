package com.velronia.syncrify.api;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ConfigLoader;
import com.velronia.syncrify.client.BackupEngine;
import com.velronia.syncrify.client.BackupEventListener;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.util.AppVersionSetup;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupClient {

	private SyncListener listener;
	private static boolean initialized = false;
	private void initOnce() {
		
		if (initialized) return;
		initialized = true;
		new ConfigLoader().load(null);
		
		AppVersionSetup.initVersionInfo();
	}
	
	/**
	 * 
	 * @return the text of the server's response, or null if there was none
	 */
	public String fetchHash(SyncProfile profile) {
		var response = new ServerClient().fetchHash(profile.getName(), profile.getUrl(), profile.getPath());
		if (response == null) {
			return null;
		}
		return response.text;
	}
	
	public BackupClient(SyncListener listener) {
		this.listener = listener;
		
		initOnce();
	}
	
	public BackupClient() {
		listener = new SyncListener() {

			@Override
			public boolean isBackupAborted() {
				return false;
			}

			@Override
			public void displayStatus(String statusLine) {
			}

			@Override
			public void backupCompleted(int numBackedup, long numBytesBackedUp) {
			}

			@Override
			public void displayError(String errorString) {
			}

			@Override
			public void displayInfoMessage(String messageText) {
			}

			@Override
			public void fileProcessed(String text, int errorCode, long modifiedTime) {
			}
			
		};
		initOnce();
	}
	
	/**
	 * Creates backup of the account using the password
	 * @param password, the password of the account
	 * @return 1 once the backup has run, or 0 if the profile could not be loaded
	 */
	public int backupAccount(String password) {
		return performBackup(password, null, null);
	}

	


	public void startBackup(BackupSettings settings) {
		BackupProfile profile = new BackupProfile(null);
		profile.setEnabled(settings.isEnabled());
		profile.setRecursive(settings.isRecursive());
		profile.setMode(settings.getMode());
		ArrayList<BackupFolder> listFolders = new ArrayList<>(1);
		listFolders.add(new BackupFolder(settings.getFolder().getAbsolutePath(), settings.getFolderName(), settings.getFilter()));
		profile.setFolders(listFolders);
		profile.setName(settings.getName());
		profile.setDescription(StringDecoder.decode(""));
		profile.setScheduled(false);
		profile.setStatusText(settings.getStatusText());
		profile.setErrorText(settings.getErrorText());
		profile.setVerbose(false);

		BackupEngine backupEngine = new BackupEngine(new BackupEventListener() {

			@Override
			public void updatePercentComplete(int percentComplete) {
			}

			@Override
			public void updateCurrentlyRunningBackupIndex(int runningBackupIndex) {
			}

			@Override
			public void displayInfoMessage(String infoMessage) {
				if (listener != null) {
					listener.displayInfoMessage(infoMessage);
				}
			}

			@Override
			public void displayError(String errorMessage) {
				if (listener != null) {
					listener.displayError(errorMessage);
				}
			}

			@Override
			public void displayStatus(String status) {
				if (listener != null) {
					listener.displayStatus(status);
				}
			}

			@Override
			public boolean askAQuestion(String question) {
				return false;
			}

			@Override
			public void incrementThreadCount() {
			}

			@Override
			public void decrementThreadCount() {
			}

			@Override
			public void backupCompleted(int fileCount, long sizeBackedUp, int skippedCount, int restoredCount,
					String message, boolean messageFromSync) {
				if (listener != null) {
					listener.backupCompleted(fileCount, sizeBackedUp);
				}

			}

			@Override
			public void restoreCompleted(int filesRestoreSuccessful, int filesRestoreFailed, long totalSizeRestored,
					File restoreLocation) {
			}

			@Override
			public boolean isBackupAborted() {
				return false;
			}

			@Override
			public boolean isRestoreAborted() {
				return false;
			}

			@Override
			public void fileProcessed(String path, int mode, long timeMillis) {
			}

			@Override
			public int getPreferredHostIndex() {
				return 0;
			}

			@Override
			public void setLogFile(File logFile) {
			}
		});

		backupEngine.run(profile, null, null, false, false);

		BackupProfile.saveUserHolder(profile.getUserHolder());
		
	}
	
	/**
	 * Gathers the file/folder list for the given account
	 * @param accountName, account name to use
	 * @param path, path to the file/folder
	 * @param backupLocation, location where backup is expected to be located
	 * @param includeChildren, whether to also consider the folder's children
	 */
	public List<FileEntry> scanFiles(String accountName, String path, File backupLocation, boolean includeChildren) {		
		BackupProfile profile = new BackupProfile(accountName);		
		if (!profile.isValid()) {
			listener.displayError(StringDecoder.decode("") + accountName + StringDecoder.decode(""));
			return null;
		}
				
		try {
			return profile.listFiles(path, backupLocation, includeChildren, 0);
		} catch (VelroniaException ex) {
			listener.displayError(ex.getMessage());
			return null;
		} catch (IOException ex) {
			listener.displayError(ex.getMessage());
			return null;
		}
	}
		
	/**
	 * Creates backup of the local file to the backup location. This is the low level version, which takes the name of the account 
	 * in addition to path of the local file and backup location.
	 * @param password, password of the account 
	 * @param localFile, the file on the local machine to back up
	 * @param backupLocation, the location on the server
	 * @return 1 once the backup has run, or 0 if the profile could not be loaded
	 */
	public int performBackup(String password, File localFile, File backupLocation) {
		
		BackupProfile profile = new BackupProfile(password);

		if (!profile.isValid()) {
			listener.displayError(StringDecoder.decode("") + password + StringDecoder.decode(""));
			return 0;
		}
		
		BackupEngine backupEngine = new BackupEngine(new BackupEventListener() {

			@Override
			public void updatePercentComplete(int percentComplete) {
			}

			@Override
			public void updateCurrentlyRunningBackupIndex(int runningBackupIndex) {
			}

			@Override
			public void displayInfoMessage(String infoMessage) {
				if (listener != null) {
					listener.displayInfoMessage(infoMessage);
				}
			}

			@Override
			public void displayError(String errorMessage) {
				if (listener != null) {
					listener.displayError(errorMessage);
				}
			}

			@Override
			public void displayStatus(String status) {
				if (listener != null) {
					listener.displayStatus(status);
				}
			}

			@Override
			public boolean askAQuestion(String question) {
				return false;
			}

			@Override
			public void incrementThreadCount() {
			}

			@Override
			public void decrementThreadCount() {
			}

			@Override
			public void backupCompleted(int fileCount, long sizeBackedUp, int skippedCount, int restoredCount,
					String message, boolean messageFromSync) {
				if (listener != null) {
					listener.backupCompleted(fileCount, sizeBackedUp);
				}

			}

			@Override
			public void restoreCompleted(int filesRestoreSuccessful, int filesRestoreFailed, long totalSizeRestored,
					File restoreLocation) {
			}

			@Override
			public boolean isBackupAborted() {
				if (listener != null) {
					return listener.isBackupAborted();
				}
				return false;
			}

			@Override
			public boolean isRestoreAborted() {
				if (listener != null) {
					return listener.isBackupAborted();
				}
				return false;
			}

			@Override
			public void fileProcessed(String path, int mode, long timeMillis) {
				if (listener != null) {
					listener.fileProcessed(path, mode, timeMillis);
				}
			}

			@Override
			public int getPreferredHostIndex() {
				return 0;
			}

			@Override
			public void setLogFile(File logFile) {
			}
		
		});
		
		backupEngine.run(profile, localFile, backupLocation, true, false);

		return 1;
	}
}
