package com.velronia.syncrify.backup;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.task.TaskHandler;
import com.velronia.commons.util.ThreadInfo2;
import com.velronia.commons.util.ThreadRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.DRProfileBackupHolder;
import com.velronia.syncrify.client.ProxyAwareHttpConnector;
import com.velronia.syncrify.transfer.ChecksumListResponse;
import com.velronia.syncrify.transfer.ChunkedFileTransfer;
import com.velronia.syncrify.transfer.DeleteCommand;
import com.velronia.syncrify.transfer.FileCopyRequest;
import com.velronia.syncrify.transfer.FileInfo;
import com.velronia.syncrify.transfer.FileListing;
import com.velronia.syncrify.transfer.ProtocolResponse;
import com.velronia.syncrify.transfer.TextResponse2;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;

/**
 * Runs a disaster-recovery file backup operation. Also implements {@link TaskHandler} so that
 * files can be backed up concurrently in a thread pool.
 */			
public class DRRunner implements TaskHandler {

	private static final String LOG_SOURCE		= "DRRunner";

	private ThreadRunner scheduler;
	private static final String ONE_FILE_LOG_SOURCE	= "DRRunnerOneFile";

	private int mode;

	private static class BackupTask extends ThreadInfo2 {

		private File file;
		private String relativePath;
		private DRProfileBackupHolder profile;
		
		public DRProfileBackupHolder getProfile() {
			return profile;
		}
		public void setRelativePath(String relativePath) {
			this.relativePath = relativePath;
		}
		public void setProfile(DRProfileBackupHolder profile) {
			this.profile = profile;
		}
		public void setFile(File file) {
			this.file = file;
		}
		public String getRelativePath() {
			return relativePath;
		}
		public File getFile() {
			return file;
		}
	}
	
	/**
	 * Queues a file for backup in the thread pool, or backs it up directly when no pool is available
	 *
	 */
	public void queueBackup(File f, String relativePath, DRProfileBackupHolder pbh) {
		BackupTask bt = new BackupTask();
		bt.setFile(f);
		bt.setRelativePath(relativePath);
		bt.setProfile(pbh);
		
		if (scheduler == null) {
			execute(bt);
		} else {
			scheduler.submit(bt);
		}
	}
	
	/**
	 * Sends a command for the given file or folder to the remote server.
	 * @param backupURL Backup URL on the remote server
	 * @param f File or folder the command refers to
	 * @return true if the server accepted the command
	 */
	public boolean sendFileMetadata(String backupURL, File f) {
		backupURL = buildServerUrl(backupURL);

		try {
			URLConnection conn = new ProxyAwareHttpConnector().openConnection3(backupURL, 1, 3600000);
			DeleteCommand fc = new DeleteCommand(0, 0);
			fc.setTarget(f.getPath());
			fc.setCode(f.isDirectory() ? 2 : 1);

			OutputStream os = conn.getOutputStream();
			fc.writeHeader(os);

			InputStream is = conn.getInputStream();
			try {
				ProtocolResponse pres = ProtocolResponse.parseStream(is);
				if (pres.getRevision() == 1) {
					TextResponse2 tr = (TextResponse2) pres;
					LoggingFW.log(40000, this, tr.getText());
					return false;
				} else if (pres.getRevision() == 5) {
					return true;
				} else {
					LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode(""));
				}
			} catch (VelroniaException ex) {
				LoggingFW.log(40000, LOG_SOURCE, ex.getMessage(), ex);
				return true;
			} finally {
				os.close();
				is.close();
			}
			return true;
		} catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode("") + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Backs up a single file
	 * @param f File to backup
	 * @param relativePath Backup URL on the remote server
	 * @return true if backup was successful
	 */
	public boolean backupSingleFile(File f, String relativePath, int options, DRProfileBackupHolder pbh) {
		if (!f.exists()) {
			return false;
		} else {
			boolean success = true;
			int trialsCount = 0;
			RandomAccessFile raf = null;
			FileTransferStatus fts = DRMonitor.getInstance().startTracking(f);
			boolean fullyRead = false;
			
			long ts = System.currentTimeMillis();
			LoggingFW.log(10000, ONE_FILE_LOG_SOURCE, StringDecoder.decode("") + f);
			try {
				raf = new RandomAccessFile(f, "");
				int chunkCount = 0;
				long transferredBytes = 0;
				int blockSize = ChunkedFileTransfer.blockLimit <= 5 * 1024 * 1024 ? ChunkedFileTransfer.blockLimit * 4 : ChunkedFileTransfer.blockLimit;

				if (f.length() == 0) {
					LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + f);
					uploadChunk(f, relativePath, raf, 0, 0, 0, options);
				} else {
					ChunkedFileTransfer cft = new ChunkedFileTransfer(0, 0);
					chunkCount = cft.divideRoundingUp(f.length(), blockSize);
				}
	
				int i = 0;
				while (i < chunkCount) {
					int l;
					if (i == chunkCount - 1) {
						l = (int) (f.length() - transferredBytes);
					} else {
						l = blockSize;
					}
					long currentPointer = raf.getFilePointer();
					long writtenBytes = uploadChunk(f, relativePath, raf, l, i, chunkCount, options);
					if (writtenBytes > 0) {
						transferredBytes += writtenBytes;
						if (pbh != null) pbh.incrementTransferredBytes(writtenBytes);
						trialsCount = 0;
						TransferStats.getInstance().addBytes(writtenBytes);
						i++;
						fts.setBytesTransferred(transferredBytes);
					} else {
						if (writtenBytes != -1 && writtenBytes != -2) {
							i++;
							fts.setBytesTransferred(transferredBytes);
						} else if (trialsCount < 5) {
							// Retry the same chunk from its start
							i--;
							raf.seek(currentPointer);
							trialsCount++;
							i++;
							fts.setBytesTransferred(transferredBytes);
						} else {
							success = false;
							LoggingFW.log(30000, this, StringDecoder.decode("") + f + StringDecoder.decode(""));
							break;
						}
					}
				}
				TransferStats.getInstance().incrementEvents();
				if (pbh != null) pbh.incrementTotalCompletedFiles();
				fullyRead = true;
			} catch (IOException ex) {
				LoggingFW.log(40000, LOG_SOURCE, ex.getMessage(), ex);
				success = false;
				TransferStats.getInstance().incrementRetries();
				if (pbh != null) pbh.incrementTotalErrors();
			} catch (Throwable e) {
				LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + e.getMessage(), e);
				success = false;
				TransferStats.getInstance().incrementRetries();
				if (pbh != null) pbh.incrementTotalErrors();
			} finally {
				if (raf != null) {
					try {raf.close();} catch (IOException ex1) {}
				}
				if (LoggingFW.isDebugEnabled(ONE_FILE_LOG_SOURCE)) {
					long ts1 = System.currentTimeMillis();
					LoggingFW.log(10000, ONE_FILE_LOG_SOURCE, StringDecoder.decode("") + f + StringDecoder.decode("") + (ts1 - ts) + StringDecoder.decode("") + fullyRead);
				}
				DRMonitor.getInstance().stopTracking(fts);
			}
			
			return success;
		}
	}
	
	/**
	 * Backups a Directory Tree
	 * @param backupPath Source location from where files need to be backed up
	 * @param remotePath Remote path to where files will be backed up
	 * @param level Start level
	 * @return Number of files that were queued for backup
	 */
	public int backupDirectoryTree(File backupPath, String remotePath, int level, DRProfileBackupHolder pbh) throws VelroniaException {
		int backupFiles = 0;

		// Check arguments
		if (!backupPath.exists()) {
			return 0;
		}
		if (!backupPath.isDirectory()) {
			return 0;
		}

		// Recursively call this method for all subdirectories
		File[] subDirs = backupPath.listFiles();
		if (subDirs == null)	// If the directory listing is null, return immediately
			return 0;
		for (int i=0; i<subDirs.length; i++) {
			if (subDirs[i].isDirectory()) {
				int id = backupDirectoryTree(subDirs[i], remotePath, level + 1, pbh);
				backupFiles += id;
			}
		}

		int count = syncFolderFiles(backupPath, remotePath, pbh);
		backupFiles += count;

		// Wait for the queued backups to finish
		scheduler.waitForThreads(432000000L);

		return backupFiles;
	}

	/**
	 * Fetches and returns the list of files from the remote server as a list of {@link FileInfo}
	 * @param backupPath Local backup path
	 * @param remotePath Remote path on server
	 * @return List of files (as {@link FileInfo})
	 */
	public List<FileInfo> fetchRemoteFileList(File backupPath, String remotePath, DRProfileBackupHolder pbh) throws VelroniaException {
		// Check arguments
		if (!backupPath.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + backupPath);
			return null;
		} else if (!backupPath.isDirectory()) {
			LoggingFW.log(40000, this, backupPath + StringDecoder.decode(""));
			return null;
		}

		FileListing preferences = new FileListing(0, 0);

		try {
			remotePath = buildServerUrl(remotePath);

			URLConnection conn = new ProxyAwareHttpConnector().openConnection3(remotePath, 1, 60000);

			OutputStream os = conn.getOutputStream();
			preferences.setRootPath(backupPath.getPath());
			preferences.setFlags(3);
			preferences.setBuildNumber(VersionManager.getInstance().getBuildNumber());
			preferences.writeHeader(os);

			InputStream is = conn.getInputStream();
			ProtocolResponse pres = ProtocolResponse.parseStream(is);
			if (pres.getRevision() == 1) {	// Error
				TextResponse2 tr = (TextResponse2) pres;
				LoggingFW.log(40000, this, StringDecoder.decode("") + tr.getText());
				if (tr.getKind() == 3) {
					throw new VelroniaException(StringDecoder.decode(""), 100);
				}
			} else if (pres.getRevision() == 31) { // List of files
				ChecksumListResponse clr = (ChecksumListResponse) pres;
				if (clr.hasValidCount()) {
					return clr.checkQuota();
				} else {
					return preferences.checkQuota();
				}
			} else { // All other revisions are ignored
				LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode(""));
			}

			is.close();
			os.close();
		} catch (IOException ex) {
			LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + ex.getMessage());
			if (pbh != null) pbh.incrementTotalErrors();
		} catch (Throwable e) {
			LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			if (pbh != null) pbh.incrementTotalErrors();
		}

		return null;
	}
	
	/**
	 * Uploads a single chunk of a file from local backup machine to the remote server
	 * @param f File to upload
	 * @param remotePath Backup URL
	 * @param raf Random access file
	 * @param blockSize Number of bytes in this chunk
	 * @param blockCount Zero-based index of this chunk
	 * @param fc Total number of chunks
	 * @return Number of bytes uploaded if the server confirmed them, 0 on an unexpected response, -1 on client failure, -2 on server failure
	 */
	private long uploadChunk(File f, String remotePath, RandomAccessFile raf, int blockSize, int blockCount, int fc, int options) {
		long writtenBytes = 0;
		FileCopyRequest fcm = new FileCopyRequest(0, 0);
		long copiedBytes = 0;

		try {
			remotePath = buildServerUrl(remotePath);

			URLConnection conn = new ProxyAwareHttpConnector().openConnection3(remotePath, 1, 60000);

			// Write the header
			fcm.setMode(blockCount + 1);
			fcm.setExpectedSize(blockSize);
			fcm.setRevision(fc);
			fcm.setBuildNumber(VersionManager.getInstance().getBuildNumber());
			fcm.setRelativePath(f.getPath());
			fcm.setFileSize(f.length());
			fcm.setLastModified(f.lastModified());
			fcm.setOptions(options);
			BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
			fcm.writeHeader(bos);

			// Write the data
			copiedBytes += ProtocolResponse.copyFileRange(raf, bos, blockSize);
			bos.flush();

			// Read the response from the server
			InputStream is = conn.getInputStream();

			try {
				ProtocolResponse pres = ProtocolResponse.parseStream(is);
				if (pres.getRevision() == 1) {
					TextResponse2 tr = (TextResponse2) pres;
					tr.getText();
					writtenBytes = -2;
				} else if (pres.getRevision() == 5) {
					writtenBytes = copiedBytes;
				} else {
					LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode(""));
				}
			} catch (VelroniaException ex) {
				LoggingFW.log(40000, LOG_SOURCE, ex.getMessage(), ex);
			}

			is.close();
			bos.close();
		} catch (IOException ex) {
			LoggingFW.log(40000, LOG_SOURCE, ex.getClass().getName() + StringDecoder.decode("") + ex.getMessage());
			writtenBytes = -1;
		}

		return writtenBytes;
	}

	/**
	 * Builds the server URL used for the file transfer operations from the given base URL.
	 * @return server URL
	 */
	protected String buildServerUrl(String syncableBackupURL) {
		if (syncableBackupURL.endsWith("")) {
			return syncableBackupURL + StringDecoder.decode("");
		} else {
			return syncableBackupURL + StringDecoder.decode("");
		}
	}
	
	@Override
	public void execute(ThreadInfo2 ti) {
		BackupTask bt = (BackupTask) ti;
		backupSingleFile(bt.getFile(), bt.getRelativePath(), 0, bt.getProfile());
	}
	
	public DRRunner(int mode) {
		super();
		try {
			this.mode = mode;
			scheduler = new ThreadRunner(this, mode);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			scheduler = null;
		}
	}
	
	/**
	 * Synchronizes files.
	 * @param backupPath Local  path to computer backup
	 * @param remotePath Remote path
	 * @return Number of files queued for backup, or -1 if the remote file list could not be fetched
	 */
	public int syncFolderFiles(File backupPath, String remotePath, DRProfileBackupHolder pbh) throws VelroniaException {
		int backupFiles = 0;
		TransferStats.getInstance().detail = backupPath.getAbsolutePath();
		List<FileInfo> remoteFileList = fetchRemoteFileList(backupPath, remotePath, pbh);
		if (remoteFileList == null) {
			return -1;
		}
		TransferStats.getInstance().detail = backupPath.getAbsolutePath() + StringDecoder.decode("") + remoteFileList.size() + StringDecoder.decode("");
		for (int i=0; i<remoteFileList.size(); i++) {
			File file = new File(backupPath, remoteFileList.get(i).getPath());
			if (!isWithinFolder(backupPath, file)) {
				LoggingFW.log(30000, this, file + " is not located under " + backupPath);
				// Skip to the next
			} else if (!file.exists()) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + file);
				// Skip to the next
			} else if (file.isDirectory()) {	// If this is a dir. Do nothing.
				// Skip to the next
			} else if (!file.isFile()) { 		// If this is not a file, log a warning
				LoggingFW.log(30000, this, file + StringDecoder.decode(""));
				// Skip to the next
			} else { 
				backupFiles++;
				queueBackup(file, remotePath, pbh);
			}
		} // End of for loop

		if (pbh != null) pbh.incrementTotalCompletedFolders();
									
		return backupFiles;
	}
	
	private static boolean isWithinFolder(File folder, File candidate) {
		try {
			Path base = folder.getAbsoluteFile().toPath().normalize();
			Path target = candidate.getAbsoluteFile().toPath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException ex) {
			return false;
		}
	}

	// Default constructor
	public DRRunner() {
		super();
		this.mode = 0;
	}
	
	// Accessors
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
}
