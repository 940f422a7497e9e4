package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.DeleteRetentionCleaner;
import com.velronia.syncrify.util.FileLogWriter;
import com.velronia.syncrify.util.FileVersions;
import com.velronia.syncrify.util.IgnoredPathRegistry;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.ObsoleteFileArchiver;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FolderEntry extends ProtocolResponse
{
	/** Prefix shown in the progress details */
	private String 	prefix;

	/** Set once an entry was deleted without retention */
	private boolean	done;

	/** Folder status: absent */
	public static final int STATUS_ABSENT = 2;

	/** Folder status: exists */
	public static final int STATUS_EXISTS = 1;

	/** Folder status: not set */
	public static final int STATUS_UNKNOWN = 0;

	private List<SyncItem> 	items = new ArrayList<SyncItem>(1000);

	/** Temp file the received items are written to */
	private File tempFile;

	/** Folder status sent with the response */
	private int status = STATUS_UNKNOWN;

	/** Time after which the folder will be ready to be deleted */
	private long expiry;

	private static final String EMPTY = "";

	/** Folder status for protocol versions below 744 */
	public static final int STATUS_NONE = -1;

	public List<SyncItem> checkQuota() {
		return items;
	}

	public FolderEntry(int clientId, long startTime) {
		super(clientId, startTime);

		this.tempFile 	= null;
		this.done		= false;
		this.expiry		= 0l;
	}

	@Override
	protected void setDetail(String detail) {
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * Writes the items that need a transfer and updates the progress details of the active job
	 */
	private void writeEntries(final OutputStream stream, final boolean force) {
		final SyncTaskStatus ts = JobRegistry.getInstance().getActiveJob(clientId);
		int count = 0;

		/** No active job is registered for this client */
		if(ts == null) {
			LoggingFW.log(40000, this, unnamed.G.L("") + clientId + unnamed.G.L("") + JobRegistry.getInstance().describeJobIds());
			return;
		}

		if(prefix != null && prefix.length() > 0) {
			ts.setDetails(unnamed.G.L("") + items.size() + unnamed.G.L("") + prefix);
		}else {
			ts.setDetails(unnamed.G.L("") + items.size());
		}

		for (int i=0,len=items.size(); i < len; i++) {
			if(items.get(i).needsTransfer()) {
				if(!items.get(i).writeTo(stream, force)) {
					LoggingFW.log(40000, this, unnamed.G.L("") + (System.currentTimeMillis() - startTime) + unnamed.G.L(""));
					return;
				}
			}

			/** Update every 500th record */
			if(i % 500 == 0) {
				if(prefix != null && prefix.length() > 0) {
					ts.setDetailsWithPrefix(unnamed.G.L("") + (i + 1) + unnamed.G.L("") + items.size() + unnamed.G.L(""), prefix);
				}else {
					ts.setDetails(unnamed.G.L("") + (i + 1) + unnamed.G.L("") + items.size() + unnamed.G.L(""));
				}
			}
		}

		LoggingFW.log(10000, EMPTY, String.valueOf(count) + unnamed.G.L("") + clientId);
	}

	/**
	 * Position of the item in the sorted list, negative if it is not there
	 */
	private int findIndex(SyncItem target) {
		return Collections.binarySearch(items, target);
	}

	public long getExpiry() {
		return expiry;
	}

	/**
	 * Find the lowest value of the specified retain deleted and user specified retain deleted
	 */
	private int retentionDays(DefaultUserHolder uh) {
		int ask = AppConfig.getInstance().getIntValue(unnamed.G.L(""), 100);
		if (uh.getDaysForDeleteRetention() < ask) {
			ask = uh.getDaysForDeleteRetention();
		}

		return ask;
	}

	/**
	 * Number of files available in the array to send back to the client.
	 */
	private int countSelected() {
		int count = 0;
		for (int i=0, len=items.size(); i < len; i++) {
			if(items.get(i).needsTransfer()) {
				count++;
			}
		}

		return count;
	}

	private String describeItems() {
		StringBuffer sb = new StringBuffer();
		for (int i=0, len=items.size(); i < len; i++) {
			sb.append(items.get(i).getPath()).append("\r\n");
		}

		return sb.toString();
	}

	/**
	 * Log some info for debug purposes
	 */
	private void logSummary() {
		if (LoggingFW.isDebugEnabled(EMPTY)) {
			LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
			LoggingFW.log(10000, EMPTY, unnamed.G.L("") + clientId );
			LoggingFW.log(10000, EMPTY, unnamed.G.L("") + countSelected());
			LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
		}
	}

	private boolean deleteIfNameMatches(final File file, final String pattern) {
		if (file.getName().indexOf(pattern) < 0) {
			return false;
		}

		if(new ObsoleteFileArchiver().archiveAndDelete(file, pattern, null)){
			FileVersions.deleteVersions(file);
			return true;
		}

		return false;
	}

	/**
	 * Writes the paths of the folder's entries that are not ignored to the stream.
	 *
	 * Returns the count
	 */
	private int writeFileList(final File file, final FilenameFilter ff, DataOutputStream dos) throws IOException {
		final File[] files;
		int count = 0;

		if (!file.isDirectory()) {
			return count;
		}

		if(ff==null) {
			files = file.listFiles();
		}else {
			files = file.listFiles(ff);
		}

		if(files == null ) {
			return count;
		}

		for (int i=0,len=files.length; i < len; i++) {
			String path = files[i].getAbsolutePath();

			LoggingFW.log(10000,  this, unnamed.G.L("") + i + unnamed.G.L("") + path);

			if(isIgnored(files[i])) {
				continue;
			}

			count++;
			dos.writeUTF(path);
		}

		return count;
	}

	public void addItem(SyncItem si) {
		items.add(si);
	}

	@Override
	protected String getHeaderText() {
		return EMPTY;
	}

	@Override
	public void writeEntry(OutputStream out, int i, String msg) { }

	/**
	 * Lists the files and folders of the source folder and adds an entry for
	 * each one that is not among the received items.
	 *
	 * @param recursive - when set, such entries are marked with status 4 and removed here
	 */
	public void buildFileList(String user, String baseDir, String source, String remoteName, final SyncTaskStatus taskStatus, boolean recursive) throws IOException {
		File file;
		SyncManager.SMFileType type = SyncManager.SMFileType.regular;
		if(taskStatus != null) {
			type = (taskStatus.isDryRun() ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular);
		}

		file = SyncManagerFactory.createSyncManager().getAbsoluteFile(user, baseDir, source, EMPTY, type);
		DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user, null);
		if (file == null ) {
			LoggingFW.log(40000, this, unnamed.G.L("") + user + unnamed.G.L("") + baseDir + unnamed.G.L("") + source);
			return;
		}

		LoggingFW.log(10000, EMPTY, unnamed.G.L("") + items.size());

		Collections.sort(items);

		logSummary();

		taskStatus.setDetails(unnamed.G.L("") + (recursive ? unnamed.G.L("") : unnamed.G.L("")));

		File tf = File.createTempFile(unnamed.G.L(""), null);

		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tf)));
		int count = writeFileList(file, FileVersions.getMatchingFilter(EMPTY), out);
		out.close();

		int clientIndex = 0;
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(tf)));

		LoggingFW.log(10000, EMPTY, unnamed.G.L("") + count);

		SyncItem target = new SyncItem();
		final int rootSize = file.getAbsolutePath().length() + 1;

		List<SyncItem> pendingItems = new ArrayList<SyncItem>(10);
		String clientFile;
		long start = System.currentTimeMillis();

		DeleteRetentionCleaner cleaner = new DeleteRetentionCleaner(clientId);
		int retDays = retentionDays(uh);
		if(IgnoredPathRegistry.getInstance().isIgnored(file.getAbsolutePath())) {
			LoggingFW.log(20000, this, unnamed.G.L("") + file.getAbsolutePath() + unnamed.G.L(""));
			retDays = 0;
		}

		while (true) {
			try {
				clientFile = dis.readUTF();
			} catch (EOFException e) {
				break;
			}

			if(clientFile == null) {
				continue;
			}

			/** Skip paths that are not below the root */
			if (clientFile.length() < rootSize) {
				continue;
			}

			clientIndex += 1;

			// Keep updating the progress and the timestamp
			if(clientIndex % 300 == 0) {
				taskStatus.setDetails(unnamed.G.L("") + clientIndex + unnamed.G.L("") + count + unnamed.G.L(""));
				taskStatus.setTimestamp(System.currentTimeMillis());
			}

			target.setPath(new File(clientFile).getName());

			int idx = findIndex(target);

			if(idx == -12345678) {
				LoggingFW.log(10000, this, describeItems());
			}

			// Entries matching the task's filter are skipped
			if(taskStatus.isEnabled() && taskStatus.matchesFilter(clientFile)) {
				idx = 300000;
				LoggingFW.log(10000, EMPTY, unnamed.G.L("") + clientFile + unnamed.G.L(""));
			}

			// If the file name matches, the client does not need it.
			if (idx >= 0) {
				continue;
			}

			File tst2 = new File(clientFile);
			file = tst2;
			String shortClientFile = file.getAbsolutePath().substring(rootSize);

			/** Entry that is not among the received items */
			if (file.isFile()) {
				SyncItem si = new SyncItem();
				si.setPath(target.getPath());
				if(recursive) {
					si.setStatus(4);
					if(LoggingFW.isDebugEnabled(EMPTY)) {
						LoggingFW.log(10000,  EMPTY, unnamed.G.L("") + target.getPath() + unnamed.G.L("") + idx + unnamed.G.L(""));
					}
				}else {
					si.setStatus(5);
					if(LoggingFW.isDebugEnabled(EMPTY)) {
						LoggingFW.log(10000, EMPTY, unnamed.G.L("") + target.getPath());
					}
				}

				pendingItems.add(si);

				if(recursive) {
					processEntry(taskStatus, uh, cleaner, file, baseDir, source, shortClientFile, retDays);
				}
			} else if (file.isDirectory()) {
				if(recursive) {
					processEntry(taskStatus, uh, cleaner, file, baseDir, source, shortClientFile, retDays);
					SyncItem si = new SyncItem();
					si.setPath(file.getName() + EMPTY);
					si.setStatus(4);
					pendingItems.add(si);
				}else {
					SyncItem si = new SyncItem();
					si.setPath(target.getPath() + EMPTY);
					si.setStatus(5);
					pendingItems.add(si);
				}
			}
		}

		cleaner.close();

		long end = System.currentTimeMillis();
		LoggingFW.log(10000, EMPTY, unnamed.G.L("") + (end - start) + unnamed.G.L(""));

		addAllItems(pendingItems);

		dis.close();
		tf.delete();
	}

	/**
	 * On older builds, removes entries whose names match known patterns.
	 * Returns true if the entry was removed.
	 */
	private boolean isIgnored(File file) {
		if (VersionManager.getInstance().getBuildNumber() > 900) {
			return false;
		}

		if (deleteIfNameMatches(file, EMPTY)) {
			return true;
		}

		if (deleteIfNameMatches(file, EMPTY )) {
			return true;
		}

		if (deleteIfNameMatches(file, EMPTY)) {
			return true;
		}

		return false;
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeInt(out, countSelected());

		if(status == FolderEntry.STATUS_UNKNOWN) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
		}else if(status == FolderEntry.STATUS_ABSENT || status == FolderEntry.STATUS_EXISTS) {
			writeInt(out, status);
		}

		String jobName = JobRegistry.getInstance().getJobName(clientId);

		writeEntries(out, !FileUtil.DEFAULT_JOB_NAME.equals(jobName));
	}

	/**
	 * Sets the status from whether the folder exists
	 */
	public void updateStatus(SyncTaskStatus ts, String user, String baseDir, String source, boolean originalAmongClients) {
		SyncManager.SMFileType type = SyncManager.SMFileType.regular;
		if(ts != null) {
			type = (ts.isDryRun() ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular);
		}

		File file = SyncManagerFactory.createSyncManager().getAbsoluteFile(user, baseDir, source, EMPTY, type);

		if (file == null) {
			status = FolderEntry.STATUS_ABSENT;
			return;
		}
		
		
		if(ts.getMode() >= 744) {
			if (file.exists()) {
				status = FolderEntry.STATUS_EXISTS;
			} else {
				status = FolderEntry.STATUS_ABSENT;
			}
		}else {
			status = FolderEntry.STATUS_NONE;
			if (!file.exists()) {
				if (!originalAmongClients) {
					LoggingFW.log(30000, this, unnamed.G.L("") + ts.getMode() + unnamed.G.L("") + user + unnamed.G.L("") + baseDir);
				}
			}
		}
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public int getBuildVersion() {
		return status;
	}

	/**
	 * Deletes the entry right away when no retention applies, otherwise
	 * records it for deletion after the retention period.
	 */
	private void processEntry(final SyncTaskStatus ts, final DefaultUserHolder uh, final DeleteRetentionCleaner t, final File file, final String baseDir, final String source,
			final String shortClientFile, final int retDays) {
		boolean dryRun = isFlagSet(ts.getType(), 9);

		if (retDays <= 0) {
			if (file.isFile()) {
				recordProgress(file.length(), 0);
				if(ts.getDepth() > 0) {
					FileVersions.deleteVersions(file);
				}
				t.deleteWithStats(file, 0, dryRun);
			} else if (file.isDirectory()) {
				recordProgress(FileUtils.getTotalSize(file, null), 0);
				t.deleteWithStats(file, 0, dryRun);
				FileLogWriter.getInstance().readLongProperty(clientId, uh.getLogin(), baseDir, source, shortClientFile);
			} 
			done = true;
			return;
		}

		/** Expires one day after the retention period */
		expiry = System.currentTimeMillis() + (86400000L * (retDays + 1));
		t.recordDeletion(file, retDays);
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream in, OutputStream out) throws IOException {
	}

	@Override
	protected void readBody(InputStream stream) throws VelroniaException, IOException {
		final int count = readVersion(stream);

		if (version >= 744) {
			status = readVersion(stream);
			LoggingFW.log(10000, EMPTY, unnamed.G.L("") + status + unnamed.G.L(""));
		} else {
			status = FolderEntry.STATUS_NONE;
		}

		tempFile = TempFileManager.getInstance().createTempFileOnExit(unnamed.G.L(""));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
		for (int i=0;i < count; i++) {
			SyncItem syncItem = new SyncItem();
			syncItem.readFrom(stream);
			items.add(syncItem);

			/** Also write on disk */
			syncItem.writeRecord(out);
		}

		out.flush();
		out.close();

		if (!tempFile.delete()) {
			LoggingFW.log(30000, this, unnamed.G.L("") + tempFile.getAbsolutePath());
		}
	}

	@Override
	public int getRevision() {
		return 23;
	}

	/**
	 * Appends the given items
	 */
	private void addAllItems(List<SyncItem> target) {
		items.addAll(target);
	}
}
