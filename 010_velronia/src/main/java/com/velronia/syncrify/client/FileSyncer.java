/*
 * Runs one synchronization pass of a local folder against a server as two concurrent halves: a
 * manifest writer and a manifest reader. start3 fills a temporary manifest with one record per
 * folder, holding the path and its counts of files, subfolders and large files. It writes the
 * records synchronously from a single cache file or a cache's pending list, or otherwise on a
 * background thread through walkAndSend. processManifest reads those records while they are still
 * being written, pacing itself on completedCount and finished, and calls syncFile for each folder.
 * syncFile exchanges a folder request with the server and hands every returned item to
 * processItem, and folders the server reports are pushed onto a stack that is drained before the
 * next manifest record. toLocalPath and toRemotePath translate between the remote-form paths in
 * the manifest and local paths, using prefixes fixed once in the constructor.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.task.StatusReporter;
import com.velronia.commons.task.TaskHandler;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FilterFactory;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ThreadInfo2;
import com.velronia.commons.util.ThreadRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.fileio.FileAccessChecker;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.transfer.FlagTimestampResponse;
import com.velronia.syncrify.transfer.FolderEntry;
import com.velronia.syncrify.transfer.ProtocolResponse;
import com.velronia.syncrify.transfer.SingleFolderInitialRequest;
import com.velronia.syncrify.transfer.TextResponse2;
import com.velronia.syncrify.transfer.SyncItem;
import com.velronia.syncrify.transfer.FolderDeleteRequest;
import com.velronia.syncrify.util.ProtectedFiles;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Syncrify Client
 * This class is responsible for initiating file synch and handling its requests.
 */

public class FileSyncer implements TaskHandler, PathMapper {
	/**
	 * Size threshold in megabytes used by walkAndSend to count a file as large, parsed from a
	 * system property by ByteCodec.parseIntOr with 50 as its second argument. With 50, the byte
	 * limit is 1048576 * 50 = 52428800, which is the same literal that walkDirectory uses.
	 */
	private static final int largeFileMb = ByteCodec.parseIntOr(System.getProperty("", StringDecoder.decode("")), 50);

	/**
	 * Stops the manifest loop and makes syncFile return immediately. startSync clears it,
	 * processManifest sets it when the listener reports a pause, and a kind-3 text response in
	 * syncFile or probeFile clears it again.
	 */
	private boolean aborted;
	/**
	 * Set by every exit path of start3 once the manifest stream is closed; processManifest and
	 * waitForRetry read it to know that no more records will arrive.
	 */
	private boolean finished=false;
	private BackupTaskSettings syncTask;

	private SyncEventListener progress;
	private String targetPrefix; // This is local
	private FileOperations fileOps;

	/**
	 * Filter expression from settings.getDestination(); walkDirectory and walkAndSend build a
	 * mode-2 filter from it and drop rejected folders with their whole subtree.
	 */
	private String filterPattern;
	private StatusReporter statusReporter;
	/**
	 * Filled from settings.getSelectedFiles(). walkAndSend skips a folder whose local path is
	 * listed here, and uploadSingleFile throws for a listed cache file; a null list is only
	 * logged.
	 */
	private List<String> excludedPaths; // Path we must exclude from processing.
	private static final String EMPTY = "";
	/**
	 * Counts manifest records written (writeRecord) plus server-reported folders pushed in
	 * syncFile; processManifest compares its own record count against it to decide whether to read
	 * on or wait.
	 */
	private int completedCount;
	/**
	 * Worker pool sized by the configured maximum connections; null when ThreadRunner rejects that
	 * size, in which case every item is transferred in the calling thread.
	 */
	private ThreadRunner transferQueue;
	/**
	 * Reset per folder in syncFile and raised by runTransfer for each item whose submit code is
	 * positive; only used for logging after the folder's transfers finish.
	 */
	private int transferredCount;
	/**
	 * Temporary file shared by the writer (start3 and its helpers) and the reader
	 * (processManifest); startSync deletes it when the pass ends.
	 */
	private File manifestFile;
	/**
	 * Root of the walk, taken from settings.getTempFile(); walkAndSend starts here and its paths
	 * are the remote form that toLocalPath translates.
	 */
	private File rootDir;
	/**
	 * Set together with targetPrefix by computePrefixes; when empty, both path translators return
	 * their input unchanged.
	 */
	private String sourcePrefix; // This is remote
	/**
	 * Running file total across the whole walk, raised by both walkDirectory and walkAndSend and
	 * logged when the background walk ends.
	 */
	private int fileCount = 0;

	/**
	 * Here we walk the directory tree and digest each directory. The information is then stored onto a file.
	 */
	public void startSync(boolean fullSync) throws IOException, VelroniaException {

		// Create a temp file that gets deleted on exit
		boolean fetchedAll = fullSync;
		// Reset here so that a pause from an earlier pass does not stop this one before it starts.
		aborted = false;
		manifestFile = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + manifestFile.getAbsolutePath());

		// Build options. This is going to be used in multiple places during the execution
		ServerSyncCache options = null;
		// A server cache is consulted only when all three conditions hold; otherwise options stays
		// null and every later cache-dependent step is skipped.
		if(syncTask.getThreadCount() >= 754 && syncTask.getTimeout() == 2 && syncTask.getCacheFile() == null) {
			options = buildOptions();
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
		} 

		// Create the manifest
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(manifestFile));
		// Either fills the manifest synchronously or starts a background walker and returns at
		// once, so the reader below may begin while records are still being appended.
		start3(dos, options);
		if(shouldAbort()) {
			manifestFile.delete();
			return;
		}

		// The listener state is sampled before and after processing; the cache update at the end
		// is sent only if processing left it unchanged.
		int state = progress==null ? 0 : progress.getState();

		// start3 has already closed the manifest and reported status for this case, so there is
		// nothing to read.
		if(options != null && options.isNothingToSend()){
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
		} else {
			// fullSync is passed as needVerification, which reaches verifyFiles and the server
			// profile fetch for each folder.
			processManifest(fetchedAll);
		}

		int state2 = progress==null ? 0 : progress.getState();
		// Sends the cache update only for a cached run whose processing did not change the
		// listener state.
		if(options != null && state2 == state) {
			options.sendUpdate(syncTask.getBackupSource().getTempDirectory());
		}

		// Removed here as well as by the temp-file manager, so the manifest does not outlive a
		// normal pass.
		manifestFile.delete();
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
	}

	/**
	 * Walks the directory and writes its contents onto a file. Also walks the sub directories and processes them recursively
	 * @param dir Directory to work on
	 * @throws VelroniaException 
	 */
	private void walkDirectory(DataOutputStream dos, File dir, boolean recurse, int level) throws VelroniaException {
		// If there is filter, check if this directory should end up in the tree
		if(dir.isDirectory() && filterPattern != null && filterPattern.trim().length() > 0 &&
				(new FilterFactory().createFilter(filterPattern, 2)).accept(dir, "")==false) {
			// Reached only for directories the mode-2 filter rejects. No record is written for
			// them and their subtree is not walked, and files are never tested here.
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + dir.getAbsolutePath() + StringDecoder.decode("") + filterPattern);
			return; // wont bother traversing this folder
		}

		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + dir.getAbsolutePath());

		// In timeout modes 1 and 2 a missing folder is created first, so that the readability
		// check and the listing below can succeed on it.
		if(dir.exists() == false && (syncTask.getTimeout() == 2 || syncTask.getTimeout() == 1)){
			dir.mkdirs();
		}

		String ex = null;
		// Unreadable folders raise error code 100, which writeEntries logs and skips and a
		// recursive parent call swallows.
		if((ex = new FileAccessChecker().checkReadable(dir)) != null) {
			String host = ByteCodec.getHostLabel();
			String iep = StringDecoder.decode("")+dir.getAbsolutePath() + StringDecoder.decode("")+ host + StringDecoder.decode("")+ ex + StringDecoder.decode("");
			throw new VelroniaException(iep, 100);
		}


		// A null listing, for example on an I/O error, is also reported with code 100.
		File[] files = dir.listFiles();

		if(files == null) { // Something is wrong
			throw new VelroniaException(StringDecoder.decode("")+dir.getAbsolutePath()+StringDecoder.decode(""), 100);
		}

		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + files.length);
		// These locals shadow the fileCount field and count only this folder's direct children;
		// the field keeps the whole-walk total.
		int fileCount = 0;
		int folderCount = 0;
		int largeFileCount = 0;
		for(int i=0; i<files.length; i++ ) {
			// recurse through files list
			if(files[i].isDirectory()){
				folderCount++;
				if(recurse) {
					try {
						// A failing child folder is logged and skipped so that its siblings are
						// still walked. Because the child's record is written before this folder's
						// own record, the manifest lists deeper folders first.
						walkDirectory(dos, files[i], recurse, level+1);
					} catch (VelroniaException e) {
						LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+e.getMessage());
					}
				} 
			} else {
				this.fileCount++; // Total for the whole walk
				fileCount++; // Here its at the folder level
				// The literal equals 50 * 1048576 and does not follow largeFileMb.
				if(files[i].length() > 52428800L) { // 50MB
					largeFileCount++;
				}
			}
		}
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + this.fileCount);
		// Written after all children, which gives the post-order record layout that
		// processManifest consumes.
		writeRecord(dos, dir, fileCount, folderCount, largeFileCount);
	}

	/** 
	 * Sends a folder to the server for processing. 
	 * Each item returned by the server is then either skipped, updated or uploaded.
	 * @param cachedItem Folder to work on
	 * @param subFolders Folders found during processing are pushed here
	 * @param ignorePending Pending folders that were skipped are added here
	 *
	 * @throws IOException  
	 * @throws VelroniaException 
	 */
	@SuppressWarnings("resource")
	private void syncFile(String cachedItem, boolean resumable, LinkedList<String> subFolders, boolean interrupted, Set<String> ignorePending, boolean recursive, boolean needVerification) throws IOException, VelroniaException {

		// Set by a pause in processManifest; any folder still queued after that is not contacted.
		if(aborted == true) {
			return;
		}

		boolean isPairBound = false;
		String activeItem;

		// Manifest records carry remote-form paths and are translated to local ones here. Folders
		// popped from subFolders are already local, so they arrive with resumable false and are
		// used as they are.
		if(resumable) {
			activeItem = toLocalPath(cachedItem);
			isPairBound = !cachedItem.equals(activeItem);
		} else {
			activeItem = cachedItem;
		}

		// This IOException is caught by processManifest, which resets the engine and moves on to
		// the next folder.
		if(ByteCodec.isPathRestricted() && cachedItem.endsWith(StringDecoder.decode(""))) {
			throw new IOException(StringDecoder.decode(""));
		}

		// Hands the folder's local path to ClientStatusManager.recordError before the server is
		// contacted.
		ClientStatusManager.getInstance().recordError(activeItem);
		progress.logEvent(1, Localizer.getInstance().format(StringDecoder.decode(""), activeItem));

		// Default task for the folder; the branches below may deactivate it, return early, or
		// replace it with a PendingEntryLoader.
		BaseSyncTask sync1 = new BaseSyncTask(syncTask.getBackupKey(), syncTask.getDescription(), cachedItem, activeItem, syncTask.getDestination());

		// ----------------------------------
		// Figure out what the sync will be
		// ----------------------------------
		if(syncTask.getTimeout() == 2 || syncTask.getTimeout() == 1) {
			sync1.setActive(false);
		}

		if(syncTask.getTimeout() == 0) {
			// In timeout mode 0 the task is active only if the previous folder was interrupted and
			// no cache file is configured.
			sync1.setActive(interrupted && syncTask.getCacheFile() == null);
			// A task that is not ready is skipped without contacting the server: its result count
			// is added to both the total and the completed counts, so progress still advances by
			// that amount, and a retry is recorded.
			if(sync1.isReady() == false) {
				progress.setOption(sync1.getResultCount(), true);
				int change = sync1.getResultCount();
				ClientStatusManager.getInstance().addToTotal(change);
				ClientStatusManager.getInstance().addCompletedCount(change);
				ClientStatusManager.getInstance().incrementRetryCount();

				LoggingFW.log(10000,
						new StringBuilder().append(CounterState.getInstance().getValueString()).append(StringDecoder.decode("")).toString()
						, new StringBuilder().append(StringDecoder.decode("")).append(activeItem).append(StringDecoder.decode("")).toString() );
				return;
			} else {
				LoggingFW.log(10000,
						new StringBuilder().append(CounterState.getInstance().getValueString()).append(StringDecoder.decode("")).toString()
						, new StringBuilder().append(StringDecoder.decode("")).append(activeItem).append(StringDecoder.decode("")).toString() );
			}	
		} else if(progress.getServerBuild() > 661) {
			// Only servers above build 661 get this encrypted timeout-1 handling.
			if(syncTask.getTimeout() == 1 && syncTask.isEncrypted()) {
				// When probeFile reports that the server answered with a timestamp, files under
				// the folder have already been removed by that timestamp filter. The folder is
				// remembered in ignorePending and skipped.
				if(probeFile(cachedItem)){
					ignorePending.add(cachedItem);
					return;
				}

				// The loader gathers missing entries while excluding folders already placed in
				// ignorePending; syncFile later uses its pending list to decide whether process2
				// must run.
				sync1 = new PendingEntryLoader(syncTask.getBackupKey(), syncTask.getDescription(), cachedItem, activeItem, syncTask.getDestination());
				sync1.setActive(true);
				((PendingEntryLoader)sync1).loadMissingEntries(ignorePending);
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + ((PendingEntryLoader)sync1).getPendingEntries().size());
			}
		}

		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + activeItem);

		// ----------------------------------
		// Build the request
		// ----------------------------------

		SingleFolderInitialRequest ra = new SingleFolderInitialRequest(syncTask.getFileLimit(), 0L);
		// getClientBuild on this request is read again after the exchange and used as the number
		// of items the server was expected to return.
		ra.setClientBuild(syncTask.getThreadCount());

		// Flag 1 marks an encrypted task and flag 2 a compressed one; both may be set.
		if(syncTask.isEncrypted()) {
			ra.addFlag(1);
		} 

		if(syncTask.isCompress()) {
			ra.addFlag(2);
		}

		// Large files of a remapped folder are resolved through this instance
		if(isPairBound && ByteCodec.isLargeFile(new File(activeItem))) {
			ra.setResolver(this);
		}

		// Path of the folder relative to the local root; it is sent to the server and later
		// prefixed onto each returned item path.
		String relativeDir = relativePath(cachedItem, syncTask.getLocalFolder().getAbsolutePath());

		if(sync1 != null) {
			syncTask.setRemoteHost(sync1.getSyncKey());
		}

		ra.setCallback(sync1);
		ra.setStatusReporter(statusReporter);

		ra.setServerName(syncTask.getProfileName());
		ra.setChecksum(syncTask.getSourceLabel());
		ra.setProfileName(syncTask.getBackupKey());
		ra.setFilterPattern(syncTask.getDestination()==null ? "" : syncTask.getDestination());
		ra.setRelativePath(relativeDir);
		ra.setSkipPaths(syncTask.getSelectedFiles());
		ra.setMaxFileCount(syncTask.getFileLimit());
		ra.setSourceFolder(syncTask.getDescription());
		ra.setLocalRoot(syncTask.getTempFile().getAbsolutePath());
		ra.setMode(syncTask.getMaxRetries());

		// The poll interval is taken as minutes: a value of 5 gives a read timeout of 60000 * 5 =
		// 300000 ms for the connection below.
		int timeout = ClientSettings2.getInstance().getPollInterval();

		// ----------------------------------
		// Connect, send, get response
		// ----------------------------------
		ProxyAwareHttpConnector proxyConn = new ProxyAwareHttpConnector();
		HttpURLConnection con = proxyConn.openConnection3(syncTask.getUserName(), 1, 60000*timeout);
		// No exception was thrown here. So connection was ok...
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + activeItem);

		OutputStream toServer = new BufferedOutputStream(con.getOutputStream());    
		ra.setOutputStream(toServer);
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + activeItem);

		// The request body is written through setOutputStream; flushing pushes any buffered bytes
		// before the response is requested.
		toServer.flush();

		InputStream fromServer;
		try {
			fromServer = new BufferedInputStream(con.getInputStream());
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + activeItem);

		} catch (SocketTimeoutException ste) {
			LoggingFW.log(40000, this, 
					CounterState.getInstance().getValueString()+StringDecoder.decode("")+timeout+StringDecoder.decode("")+StringDecoder.decode("")
					);
			// The timeout is logged with the configured interval and rethrown, so processManifest
			// removes this folder and continues with the next.
			throw ste;
		}

		// Both streams are closed right after parsing, so nothing below may use the connection
		// again.
		ProtocolResponse st = ProtocolResponse.parseStream(fromServer);
		toServer.close();
		fromServer.close();

		int resultCount2 = ra.getClientBuild();

		// A null parse result is logged with a stack trace, and the folder is left without
		// finishing the task.
		if(st == null){
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode(""), new Throwable());
			return;
		}

		// Revision 1 is a text message from the server. It ends this folder after finishing the
		// task, and kind 3 is also shown to the user and clears aborted.
		if(st.getRevision() == 1) { // Result message
			TextResponse2 rm = (TextResponse2)st;
			progress.logEvent(3, rm.getText());

			if(rm.getKind() == 3) {
				progress.reportMessage(rm.getText());
				aborted = false;
			}

			if(sync1 != null) {
				sync1.finish();
			}
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+rm.getText());
			return;
		}


		// Any revision other than 1 or 23 ends the folder with no further action.
		if(st.getRevision() != 23) { // Folder entries
			return;
		}

		// Reused from here on to record whether the server reported items with status 5 or 6; it
		// then decides whether process2 runs.
		interrupted = false;

		FolderEntry cs = (FolderEntry)st;   
		List<SyncItem> los = cs.checkQuota();
		int shortfall = 0;
		// The server returned fewer items than requested; count the rest as complete
		if(los.size() < resultCount2) {
			// Example: 10 items expected and 7 returned gives a shortfall of 3, which is marked
			// complete at once so that the progress totals still add up.
			shortfall = resultCount2-los.size();
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + shortfall);
			progress.setOption(shortfall, true);
			ClientStatusManager.getInstance().addCompletedCount(shortfall);
		}

		int total = los.size();

		// Filter the items received based on user filter.
		FileFilterRules filter = null;
		String destination;
		// Items returned by the server pass through the same user filter a second time, now in its
		// rule form.
		if((destination = syncTask.getDestination())!=null && destination.isEmpty()==false) {
			filter = new FilterFactory().createRules(destination);
		}

		this.transferredCount = 0;

		// Records collected on the request are written to the task's output stream before any item
		// is processed.
		for (TypedRecord r : ra.checkQuota()) {
			r.writeTo(syncTask.getOutputStream(), progress.getSession());
		}

		// Cancel and pause both stop the loop at the next item; items already queued still run,
		// and the folder's post-processing below still happens.
		for(int i=0; i< los.size(); i++) {
			ClientStatusManager.getInstance().logMessage(new StringBuilder().append(StringDecoder.decode("")).append(los.get(i).getPath()).toString());
			if(progress.isCancelled()) {
				break;
			}

			if(progress.isPaused()) {
				break;
			}

			if(filter != null && filter.accept(new File(activeItem), los.get(i).getPath()) == false) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + los.get(i).getPath()+StringDecoder.decode("")+destination);
				continue; // ignore filtered items
			} 

			String path;
			// Server paths are relative to the folder, so they are prefixed with relativeDir to
			// become relative to the local root before the containment check.
			if(ra.getRelativePath() != null && ra.getRelativePath().length() > 0) {
				path = ra.getRelativePath() + ByteCodec.SEPARATOR + los.get(i).getPath();
			} else {
				path = los.get(i).getPath();
			}

			// Rejects server paths that resolve outside the local folder, for example ones
			// climbing out with parent-directory segments, before they are stored on the item.
			if(isInsideLocalFolder(path) == false) {
				LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + path);
				continue; // ignore items outside of the local folder
			}
			los.get(i).setPath(path);

			// Entries matching these ending checks are handled here and never counted as file
			// transfers.
			if(path.endsWith("") || path.endsWith(StringDecoder.decode(""))) { 
				SyncItem q = los.get(i);
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + q.toString());
				// Status 5 creates the local directory and pushes it so that processManifest syncs
				// it next. The push also counts as a completed record, which lets the manifest
				// loop keep pace.
				if(q.getStatus() == 5) {
					File newDir = new File(syncTask.getLocalFolder(), path);
					if(newDir.exists() == false) {
						newDir.mkdirs();
					}
					subFolders.push(newDir.getAbsolutePath());
					incrementCompleted();
					interrupted = true;
				} else if(q.getStatus() == 4) {
					processItem(los.get(i), false);
				}
				continue;
			} 

			// The flag is true only for status-2 items when the caller asked for exact handling;
			// processItem then runs the item inline instead of queueing it.
			boolean oneTimeCheck =  recursive && los.get(i).getStatus() == 2; 	

			if(los.get(i).getStatus() == 6 || los.get(i).getStatus() == 5) {
				interrupted = true;
			}
			// Status-3 items are subtracted from total, so a folder whose items are all status 3
			// reaches total 0 below.
			if(los.get(i).getStatus() == 3){
				total--;
			}

			processItem(los.get(i), oneTimeCheck);
		}

		// Nothing left to send: on build version 2, in timeout mode 2 with encryption, the local
		// folder copy is deleted recursively.
		if(total == 0) { // Nothing left to send
			if(cs.getBuildVersion()==2) {
				if(syncTask.getTimeout() == 2 && syncTask.isEncrypted()){
					File df = new File(activeItem);
					FileUtils.deleteRecursively(df);

					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + activeItem + StringDecoder.decode(""));
				}
			}
		}

		int buff = los.size()+shortfall;
		if(buff < resultCount2) {
			int no = resultCount2-buff;
			ClientStatusManager.getInstance().addCompletedCount(no);
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + no);
		}

		if(transferQueue != null) {
			// Waits for queued transfers of this folder before post-processing; 1728000000 ms is
			// 20 days.
			transferQueue.waitForThreads(1728000000L);
		}

		// Mode 2 re-runs the pending-entry pass when the server reported interruptions or when
		// pending entries remain.
		if(sync1.getMode()==2 && (interrupted || ((PendingEntryLoader)sync1).getPendingEntries().size() > 0)) {
			LoggingFW.log(20000, this, CounterState.getInstance().getValueString()+StringDecoder.decode(""));
			sync1.process2();
		}

		if(transferredCount >0 && sync1 != null && sync1.getMode()==1) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + transferredCount);
		}

		// verifyFiles returns true when local files differ from the server's listing or cannot be
		// checked, and only then is the task finished.
		if(sync1 != null && sync1.getMode()==1 && verifyFiles(sync1, relativeDir, needVerification)){
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + relativeDir + StringDecoder.decode(""));
			sync1.finish();
		}

		// With auto-start enabled, the folder's local path is handed to the listener together with
		// the task settings.
		if(syncTask.getBackupSource().isAutoStart()) {
			progress.addItem(activeItem, syncTask);
		}
	}


	/**
	 * @return true if the local files of the folder differ from what the server reports
	 */
	private boolean verifyFiles(BaseSyncTask bdbo, String relativeDir, boolean needVerification) {
		ProfileFetcher pf = new ProfileFetcher();
		// An inactive task is reported as not differing, so its caller does not finish it.
		if(bdbo.isActive() == false) {
			return false;
		}
		String hashes;
		try {
			String profileKey = syncTask.getBackupKey();
			// Fetches the server's per-file records for this folder as text, one record per line.
			hashes = pf.fetch(syncTask.getBackupName(), profileKey, syncTask.getProfileName(), syncTask.getSourceLabel(), syncTask.getRemoteHost(), syncTask.getDescription()+""+relativeDir, false, true, needVerification, false, 0);

			// A listing that is blank after trimming counts as a difference, so the caller
			// finishes the task.
			if(hashes != null && hashes.trim().length() == 0) {
				LoggingFW.log(10000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+syncTask.getDescription()+""+relativeDir);
				return true;
			}

			File baseDirectory = new File(syncTask.getLocalFolder(), relativeDir);
			FileRecord rd;
			LineNumberReader reader = new LineNumberReader(new StringReader(hashes)); 
			int no = 0;
			// Blank lines are skipped and lines that fail to parse are logged and skipped; neither
			// case adds to the matched count.
			for(String line; (line = reader.readLine())!=null; ){
				if(line.trim().length()==0) {
					continue;
				}

				try {
					rd = new FileRecord(line);
					File ff = new File(baseDirectory, rd.getFileName());
					// The first existing local file that does not match its record ends the check
					// with true; records for files missing locally are counted but never fail it.
					if(ff.exists() && ff.isFile() && rd.matches(ff, syncTask.getBackupSource().getPollInterval()) == false) {
						LoggingFW.log(10000, this, CounterState.getInstance().getValueString()+ff.getAbsolutePath()+StringDecoder.decode(""));
						return true;
					}
					// Counts records checked, to compare with the number of local entries below.
					no++;
				}catch(VelroniaException e){
					LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+line+StringDecoder.decode("")+e.getMessage());
				}
			}

			File[] fios = baseDirectory.listFiles(new FilterFactory().createFilter(syncTask.getDestination(), 3));
			// Example: 4 server records against 5 filtered local entries means something local is
			// unknown to the server, so the result is true.
			if(no < fios.length) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + no +StringDecoder.decode("") + fios.length + StringDecoder.decode(""));
				return true;
			} 
			return false;
		} catch (IOException e) { // Connection
			// A failed fetch is logged with the profile path, and the method then reaches the
			// final return true.
			String path = StringDecoder.decode("")+syncTask.getBackupName()+StringDecoder.decode("") + syncTask.getBackupKey()+StringDecoder.decode("")+syncTask.getDescription()+ ""+relativeDir;
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+path+StringDecoder.decode("")+e.getMessage());
		}  
		// Reached only after an IOException, so a failed check also finishes the task.
		return true;  
	}


	/**
	 * @return true if the path, resolved against the local folder, stays inside the local folder
	 */
	private boolean isInsideLocalFolder(String path) {
		try {
			// Canonical forms resolve links and parent-directory segments before the comparison.
			String base = syncTask.getLocalFolder().getCanonicalPath();
			String target = new File(syncTask.getLocalFolder(), path).getCanonicalPath();
			// The trailing separator keeps a sibling such as /data/ab from passing as inside
			// /data/a.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// Paths whose canonical form cannot be computed are treated as outside and skipped.
			return false;
		}
	}

	/**
	 * @return true if the current transaction (for this directory) must be terminated
	 */
	private boolean shouldAbort() {
		return false;
	}


	/**
	 * Handles files whose path starts or ends with a space. In local mode the offender is renamed
	 * to the trimmed name, otherwise it is only logged.
	 * 
	 * @param eachFile
	 * @return the renamed file, or the file passed in
	 */
	private File normalizePath(File eachFile) { 

		// On category-zero systems names are returned unchanged.
		if(OsDetector.isCategoryZero()){
			return eachFile;
		}
		
		String path = eachFile.getAbsolutePath();

		// Only a leading or trailing space on the absolute path is handled; other names pass
		// straight through.
		if(path.startsWith(" ") || path.endsWith(" ")) { // path starts or ends with a space
			if(ClientSettings2.getInstance().isLocalMode() == true) {

				File riosc = new File(path);
				File target;

				// A name of nothing but spaces would trim to empty, so the current time in
				// milliseconds plus five random characters is used as the new name.
				if(path.trim().isEmpty()){
					target = new File(System.currentTimeMillis()+""+ByteCodec.randomString(5));
				} else {
					target = new File(path.trim());
				}

				// On success the renamed file is returned, so the caller counts and recurses into
				// it under its new name; if the rename fails, the original file is returned.
				if(riosc.renameTo(target)) {
					LoggingFW.log(20000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+path+StringDecoder.decode(""));
					
					path.trim();
					return target;
				} else {
					LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+path+StringDecoder.decode(""));	 
					return eachFile;
				}
			}  else {
				// Outside local mode the file is kept as it is, and a system property only chooses
				// between a debug and a warning log entry.
				String severity = System.getProperty("", "");
				if(severity.equalsIgnoreCase(StringDecoder.decode("")) ) {
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + path + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode(""));
					return eachFile;
				} else {
					LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + path + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode(""));
				} 
			}
		}

		return eachFile;
	}

	/**
	 * Returns the path relative to the root of the synchronization target
	 * @param path
	 * @param ruptured root folder
	 * @return
	 */
	private String relativePath(String path, String ruptured) {
		// Remote-form paths are first mapped to local form, so the root passed in must be a local
		// path.
		path = toLocalPath(path);

		// The root itself, or anything no longer than it, has an empty relative path.
		if(path.length() <= ruptured.length()) {
			return "";
		}

		String md;
		// Depending on the ending checks on the root, the cut starts either right after the root
		// or one character later.
		if(ruptured.endsWith(StringDecoder.decode("")) || ruptured.endsWith("") ) {
			md = path.substring(ruptured.length());
		} else {
			md = path.substring(ruptured.length()+1);
		}
		// On category-zero systems a replacement is applied to the result before it is returned.
		if(OsDetector.isCategoryZero()) {
			return ByteCodec.replace(md, StringDecoder.decode(""), "");
		}

		return md;
	}

	/**
	 * @param path This is a path on remote system
	 * @return The path by replacing the remote prefix with local prefix
	 */
	@Override
	public String toLocalPath(String path) {
		// An empty prefix means local and remote paths coincide.
		if(sourcePrefix.length() == 0) {
			return path; // local and remote are the same
		}

		try {
			// In resumable mode the bare remote root, compared ignoring case, maps to the local
			// prefix with a suffix appended.
			if(syncTask.isResumable() && path.equalsIgnoreCase(sourcePrefix)){
				return targetPrefix+StringDecoder.decode("");
			}
			// Example: with sourcePrefix /mnt/r and targetPrefix /home/u, /mnt/r/x becomes
			// /home/u/x. Only the length of the prefix is cut, so a path that merely shares the
			// length is rewritten too.
			return targetPrefix + path.substring(sourcePrefix.length());   
		} catch (Exception e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+ targetPrefix + StringDecoder.decode("") + path+StringDecoder.decode("") +sourcePrefix +StringDecoder.decode("")+e.getMessage(), e);
		}
		// Returned only after the exception above, for example when the path is shorter than
		// sourcePrefix.
		return null;
	}

	/** 
	 * Writes manifest records for the pending folders of the cache.
	 * @param cache 
	 * @throws VelroniaException 
	 * @return  total number of files under the pending folders
	 */
	private long writeEntries(DataOutputStream dos, ServerSyncCache cache) throws VelroniaException {

		// Sum of file counts from FileUtils.getFileCount over all pending folders; start3 reports
		// it as the candidate count.
		long numberOfFiles = 0;

		// for pending entries
		for (Iterator iterator = cache.getPendingFiles(); iterator.hasNext();) {
			String path = null;
			String fileName = (String) iterator.next();
			// Blank names are skipped.
			if(fileName.trim().length()==0) {
				continue;
			}

			String lfo = syncTask.getLocalFolder().getAbsolutePath();
			int starter;
			// A name with a slash after its first character is resolved by the part after the
			// first slash, under the local folder. Example: x/sub/dir gives localFolder/sub/dir,
			// while a name with no slash, or a leading one, means the local folder itself.
			if((starter = fileName.indexOf('/')) >0){
				if(fileName.length() <= starter) {
					LoggingFW.log(30000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+fileName+StringDecoder.decode(""));
					continue;
				}
				path =fileName.substring(starter+1); // Remove '/'
			}

			File realPath;
			if(starter > 0){
				realPath = new File(lfo, path);
			} else {
				realPath = new File(lfo);
			}

			// FileUtils.getFileCount is called on the resolved folder with false and null, and its
			// result is added to the sum.
			numberOfFiles+=FileUtils.getFileCount(realPath, false, null);
			try {
				// Non-recursive: each pending folder gets one record for its direct children only.
				walkDirectory(dos, realPath, false, 0);
			} catch (VelroniaException e) {
				// Code 100 marks an unreadable or unlistable folder and is only logged; any other
				// error aborts the whole list.
				if(e.getErrorCode() == 100) {
					LoggingFW.log(30000, this, StringDecoder.decode("")+realPath.getAbsolutePath()+StringDecoder.decode("")+e.getMessage());
				} else {
					throw e;
				}
			}
		}
		return numberOfFiles;
	}


	private void waitForRetry(int upded) {
		// The wait limit in seconds comes from a system property; a non-numeric value makes
		// Integer.parseInt throw.
		int sec = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

		int i=0;
		while(i < sec) {
			// Polls once a second and returns early when the walk has finished, the user cancels,
			// or the writer has produced more than upded records.
			if(finished) {
				return;
			}
			ClientStatusManager.getInstance().logMessage(StringDecoder.decode(""));
			if(progress.isCancelled()) { // Early termination
				return;
			}

			// Example: called with 4, it returns as soon as completedCount reaches 5.
			if(completedCount > upded) {
				return;
			}

			try {
				// An interrupted sleep is only logged and the loop continues counting seconds.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+e.getMessage(), e);
			}
			i++;
		}
		LoggingFW.log(30000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+sec+StringDecoder.decode(""));
	}

	/**
	 * Writes the manifest for the cache file of the task when it is not a regular file.
	 * 
	 * @param dos
	 * @return true if the manifest was written
	 * @throws VelroniaException
	 */
	private boolean uploadSingleFile(DataOutputStream dos) throws VelroniaException {
		// Applies only when a cache file is configured and is not a regular file; otherwise false
		// lets start3 fall through to its other paths.
		if(syncTask.getCacheFile() != null && syncTask.getCacheFile().isFile() == false)	 {
			File eachItem;
			if((eachItem = syncTask.getCacheFile()) != null && dos!=null) {

				String path = eachItem.getAbsolutePath();
				if(path == null){
					return false;
				}

				ClientStatusManager.getInstance().logMessage(new StringBuilder().append(StringDecoder.decode("")).append(path).toString());

				if(progress.isCancelled()) {
					return false;
				}

				// A cache file listed in excludedPaths aborts manifest creation with an exception
				// that start3 passes on to its caller.
				if(excludedPaths == null) {
					LoggingFW.log(30000, this, CounterState.getInstance().getValueString()+StringDecoder.decode(""));
				} else if (excludedPaths.contains(path) == true) {
					throw new VelroniaException(StringDecoder.decode(""));
				}

				// The local path is converted to remote form, as in the background walk, because
				// processManifest translates manifest paths back to local form.
				walkDirectory(dos, new File(toRemotePath(path)), syncTask.isForceUpdate(), 0);

				// True tells start3 that the manifest is complete, so it closes the stream and
				// marks the walk finished.
				return true;
			}
			return false;
		}
		return false;
	}

	private void processItem(SyncItem ss, boolean before) {
		// Bundles the item and the task settings into the unit of work that runTransfer consumes,
		// whether it is queued or run inline.
		ThreadInfo2 tio = new ThreadInfo2() {

			private BackupTaskSettings syncTask;
			private SyncItem item;

			@Override
			public void setItem(SyncItem item) {
				this.item = item;
			}

			@Override
			public void setSettings(BackupTaskSettings bts) {
				this.syncTask = bts;         
			}

			@Override
			public SyncItem getItem() {
				return this.item;
			}

			@Override
			public BackupTaskSettings getSettings() {
				return syncTask;
			} 
		};

		tio.setItem(ss);
		tio.setSettings(syncTask);

		// Only logs that an exact-handling item is run inline despite several connections being
		// configured.
		if(before == true && ClientSettings2.getInstance().getMaxConnections() > 1){
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + ss.getPath());
		}

		// Items are queued only when they do not need exact handling, a pool exists and at least
		// two connections are configured; syncFile later waits for the queue.
		if(before == false && transferQueue != null && ClientSettings2.getInstance().getMaxConnections() >= 2) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			transferQueue.submit(tio);
		} else { // Run in real time
			// Runs in the current thread, so the item is done before the loop in syncFile moves
			// on.
			runTransfer(tio);
		}
	}

	@Override
	public void runTransfer(ThreadInfo2 o) {
		// When the work unit's thread name differs from the running thread, the listener is
		// stopped before the submit and its state cleared afterwards.
		if(o.getThreadName().equals(Thread.currentThread().getName()) == false){
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			progress.stop();
		}

		int code;
		ThreadInfo2 tio = ( ThreadInfo2)o;
		try {
			// The listener performs the actual transfer and returns a result code.
			code = progress.submitTask(tio.getSettings(), tio.getItem());
		} catch (Exception e1) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+e1.getMessage(), e1);
			// Any exception becomes code 3, so a failed submit still counts toward
			// transferredCount.
			code = 3;
		}
		// Positive codes count as transferred; for dry runs the local file is also recorded
		// instead of being changed.
		if(code>0) {
			if(tio.getSettings().isDryRun() == true) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
				BaseSyncTask.recordDryRun(new File(tio.getSettings().getLocalFolder(), tio.getItem().getPath()), tio.getSettings().getBackupKey(), tio.getSettings().getDescription());
			}
			transferredCount++;
		}
		if(o.getThreadName().equals(Thread.currentThread().getName()) == false){
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			progress.clearState();
		}     
	}


	/**
	 * Write single line for this directory
	 * 
	 * Write the total of  
	 * 		00, Directory Path
	 * 		01, Number of files
	 * 		02, Number of subdirectories
	 * 		03, Number of large files
	 * @param dos 
	 * @param dir directory to write information for
	 */
	private void writeRecord(DataOutputStream dos, File dir, int totalFileCount, int totalDirectoryCount, int totalLargeFileCount) {
		try {

			if(LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString()+StringDecoder.decode("")+dir.getAbsolutePath()+StringDecoder.decode("") + totalFileCount +StringDecoder.decode("") + totalDirectoryCount);
			}

			// Record layout: UTF path, then file, subfolder and large-file counts as ints.
			// processManifest must read the fields in exactly this order.
			dos.writeUTF(dir.getAbsolutePath());
			dos.writeInt(totalFileCount); // Number of files
			dos.writeInt(totalDirectoryCount);  // Number of directories
			dos.writeInt(totalLargeFileCount);  // Number of large files

			// Raised only after the four fields are written, so the reader never waits on a record
			// that is not in the stream; an IOException skips it.
			incrementCompleted();
			// Flushing after each record makes it visible to processManifest, which reads the same
			// file while the walk is still running.
			dos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+e.getMessage(), e);
		}
	}

	/**
	 * @param path The path on this system
	 * @return The path by replacing the local prefix with remote prefix
	 */
	@Override
	public String toRemotePath(String path) {

		// Same identity case as toLocalPath.
		if(sourcePrefix.length() == 0) {
			return path; // local and remote are the same
		}

		try {
			// Example: with sourcePrefix /mnt/r and targetPrefix /home/u, /home/u/x becomes
			// /mnt/r/x.
			return sourcePrefix + path.substring(targetPrefix.length());   
		} catch (Exception e) {
			// The path does not belong here
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+ targetPrefix + StringDecoder.decode("") + path+StringDecoder.decode("") +sourcePrefix +StringDecoder.decode("")+e.getMessage(), e);
			// Unlike toLocalPath, a failure returns the input path rather than null.
			return path;

		}
	}

	/**
	 * Reads each record of the manifest file and synchronizes the folder it names.
	 * 
	 * @param needVerification If this is true, the local and remote copies of selected files will be compared
	 * @throws IOException 
	 * @throws VelroniaException 
	 */
	private void processManifest(boolean needVerification) throws IOException, VelroniaException {
		ClientStatusManager.getInstance().logMessage(StringDecoder.decode(""));
		if(progress.isCancelled()) {
			return;
		}

		// Waits until the first record exists, the walk has finished, the wait limit runs out, or
		// the user cancels.
		waitForRetry(0);

		// Start processing the manifest file. A record is read and the folder it names is processed.
		String path = null; //absolute path
		DataInputStream dis;
		// A second handle on the manifest; it reads records the writer may still be appending.
		dis = new DataInputStream(new BufferedInputStream(new FileInputStream(manifestFile)));
		int numberOfFiles = 0;
		LinkedList<String> subFolders = new LinkedList<String>();
		Set<String> ignorePending = new HashSet<String>();
		while(true) {
			if(aborted == true) {
				dis.close();
				return;
			}
			if(progress.isCancelled()) {
				dis.close();
				return;
			}
			// A pause stops the run and sets aborted, which also stops the syncFile calls already
			// in progress.
			if(progress.isPaused()) {
				aborted = true;
				dis.close();
				return;
			}

			int regularFiles = 0;
			int directories = 0;
			int largeFiles = 0;
			boolean fromManifest;

			// Server-reported folders are drained first and depth-first, before the next manifest
			// record is read; their counts stay zero.
			if(subFolders.size() > 0) {
				path = subFolders.pop();
				fromManifest = false;
			} else {
				try {
					// Fields are read in the order writeRecord writes them.
					path = dis.readUTF();
					regularFiles = dis.readInt();
					directories = dis.readInt();
					largeFiles = dis.readInt();
					fromManifest = true;
				} catch (IOException e) {
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + manifestFile.getAbsolutePath() + StringDecoder.decode("") + numberOfFiles + StringDecoder.decode("") + completedCount + StringDecoder.decode("") + e.getMessage());
					// An IOException while reading, such as reaching the current end of the file,
					// ends the loop.
					break;
				} 
			}

			if(LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + path + StringDecoder.decode("") + regularFiles + StringDecoder.decode("") + directories);
			}

			// Counts every folder handled, popped ones included, for comparison with
			// completedCount.
			numberOfFiles++;

			try {
				boolean resume = ClientSettings2.getInstance().isCompressEnabled();
				// Exact handling is requested for folders with more than two large files when
				// compression is enabled, or when the task is paused. It is always requested when
				// a signature database value is set.
				boolean exact = (resume && largeFiles > 2) || syncTask.isPaused();
				if(syncTask.getSignatureDbValue() != null){
					exact= true;
				}

				if(LoggingFW.isDebugEnabled("")) {
					if(exact) {
						LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
					} else {
						LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") +ClientSettings2.getInstance().getMaxConnections() + StringDecoder.decode("")+Runtime.getRuntime().availableProcessors());
					}
				}

				// Any exception is contained per folder: the folder is removed from the listener
				// and the loop goes on.
				syncFile(path, fromManifest, subFolders, progress.isInterrupted(), ignorePending, exact, needVerification); // Do the directory sync. The attribute sub folders is also modified during the process
			} catch (IOException e) {
				// Only I/O failures reset the engine before the folder is removed.
				BackupEngine.reset();
				progress.removeItem(path, syncTask);
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+path+StringDecoder.decode("")+e.getMessage(), e);
			} catch (Throwable e) {
				progress.removeItem(path, syncTask);
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+path+StringDecoder.decode("")+e.getMessage(), e);
			}

			if(aborted==true) {
				dis.close();
				return;
			}

			// The writer is ahead, so the next record can be read at once.
			if(numberOfFiles < this.completedCount) {
				continue;
			}
			// The manifest may still be growing while the walk is running
			if(finished == false) {
				// The writer is still running and not ahead: wait until it produces more than one
				// further record, or the limit passes, then try again.
				waitForRetry(numberOfFiles+1);
				continue;
			}
			// The walk is finished and the reader has caught up, so reading stops.
			break;
		}
		dis.close(); 
	}

	/**
	 * Walk through the directory passed to create the manifest
	 * @param dos
	 * @param dir to walk through
	 * @param global true for the root folder of the walk
	 * @return total number of files digested
	 */
	private int walkAndSend(DataOutputStream dos, File dir, boolean global){
		// Null inputs contribute no files and write no record.
		if(dir == null || dos == null) {
			return 0;
		}

		int total = 0;

		String activeItem = dir.getAbsolutePath();
		if(activeItem==null){
			return 0;
		}

		// Exclusion, protection and filter checks work on the local form of the path.
		activeItem = toLocalPath(activeItem);

		if(global == true) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + activeItem);
		}

		// A null exclusion list is logged as an error and the walk continues without exclusions.
		if(excludedPaths == null) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode(""));
		} else if (excludedPaths.contains(activeItem)) {
			return 0;
		}

		File file = new File(activeItem);
		// Unless checksum verification is on, protected folders and folders FileOperations marks
		// safe to delete are skipped.
		if(!ClientSettings2.getInstance().isVerifyChecksum()) {
			if(fileOps.isProtected(file) || fileOps.isSafeToDelete(file)){
				if(System.getProperty("", "").equalsIgnoreCase(StringDecoder.decode("")) ) {
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + dir.getAbsolutePath() +StringDecoder.decode(""));
				} else { 
					LoggingFW.log(20000, this, CounterState.getInstance().getValueString()+dir.getAbsolutePath()+StringDecoder.decode(""));	
				}
				return 0;
			}
		}

		// If the folder is filtered, there is no point in further traversing it
		File fzf = new File(activeItem);
		if(filterPattern != null && filterPattern.trim().length() > 0 && 
				(new FilterFactory().createFilter(filterPattern, 2)).accept(fzf, "") == false) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") +fzf.getAbsolutePath()+ StringDecoder.decode("") + filterPattern);
			return 0;
		}

		// Reserved names are skipped together with their subtree.
		if(ProtectedFiles.isReservedName(fzf.getName())) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") +fzf.getName()+ StringDecoder.decode(""));
			return 0;
		}

		ClientStatusManager.getInstance().logMessage(StringDecoder.decode(""));
		if(progress.isCancelled()) {
			return total;
		}
		// In resumable mode the path is processed even when it is not a directory, because the
		// listing may be taken from its local form.
		if(dir.isDirectory() || syncTask.isResumable()) {

			// The record is written for the path as it was passed in, so manifest entries stay in
			// remote form whatever the listing used.
			File rootReferencePoint = dir;
			File[] files;
			// For the resumable root, the local copy is listed instead of the remote one.
			if(syncTask.isResumable() && global==true) {
				files = new File(activeItem).listFiles();
			} else {
				files = dir.listFiles();
			}

			// An unlistable folder is reported through a type-6 record on the task output stream
			// instead of a manifest record, with a message when it is unreadable and the bare path
			// otherwise.
			if(files == null) {
				String ex = null;
				if((ex = new FileAccessChecker().checkReadable(dir)) != null) {
					String host = ByteCodec.getHostLabel();
					String iep = StringDecoder.decode("")+toLocalPath(dir.getAbsolutePath()) + StringDecoder.decode("")+ host + StringDecoder.decode("")+ ex + StringDecoder.decode("");
					LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + iep);
					String message = Localizer.getInstance().format(StringDecoder.decode(""), toLocalPath(dir.getAbsolutePath()), host);
					new TypedRecord(message, 6, 0L, 0L).writeTo(syncTask.getOutputStream(), progress.getSession());
				} else {
					LoggingFW.log(30000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+toLocalPath(dir.getAbsolutePath())+StringDecoder.decode(""));	
					new TypedRecord(toLocalPath(dir.getAbsolutePath()), 6, 0L, 0L).writeTo(syncTask.getOutputStream(), progress.getSession());
				}
				return 0;
			}

			File[] fios = files;
			int totalFileCount = 0;
			int totalDirectoryCount = 0;
			int totalLargeFileCount = 0;

			File f1;
			for(int i=0; i<fios.length; i++ ) { // check each element.
				// Names with a leading or trailing space may be renamed first; the returned file
				// is the one counted.
				f1 = normalizePath(fios[i]);
				if (f1.isDirectory()) {
					// Children of the resumable root were listed locally, so they are mapped back
					// to remote form before recursing.
					if(syncTask.isResumable() && global==true) {
						activeItem = toRemotePath(f1.getAbsolutePath());
						f1 = new File(activeItem);
					}

					// Recurse through the directory 
					totalDirectoryCount++;
					// Children return their file totals, so the root call returns the file count
					// of the whole tree.
					total += walkAndSend(dos, f1, false);
					ClientStatusManager.getInstance().incrementFolderCount();
				} else {
					// Example: with largeFileMb 50, only files longer than 52428800 bytes count as
					// large.
					if(f1.length() > 1048576L * largeFileMb) {
						totalLargeFileCount++;
					}

					this.fileCount++; // Total for the whole walk
					totalFileCount++; // Here its at the folder level
					total++;
					ClientStatusManager.getInstance().incrementTotalCount();
				}
			}

			if(LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("")+dir.getAbsolutePath()+ StringDecoder.decode("") + totalFileCount + StringDecoder.decode("") + totalDirectoryCount);
			}

			// Write the statistics about this folder
			writeRecord(dos, rootReferencePoint, totalFileCount, totalDirectoryCount, totalLargeFileCount);
		} else {
			// A path that is neither a directory nor resumable is logged and gets no record.
			LoggingFW.log(30000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+dir.getAbsolutePath()+StringDecoder.decode(""));
			return total;
		}

		return total;
	}


	/** Instantiate the class and set the required attributes
	 * 
	 * @param settings
	 * @param reporter
	 * @param listiner
	 */
	public FileSyncer(BackupTaskSettings settings, StatusReporter reporter, SyncEventListener listiner) {
		this.completedCount = 0;
		this.aborted = false;
		// Protection and safe-to-delete checks in walkAndSend go through this default
		// FileOperations.
		this.fileOps = FileInfoTool.createDefault();
		this.transferredCount = 0;
		rootDir = settings.getTempFile();
		excludedPaths = settings.getSelectedFiles();
		syncTask = settings;
		this.statusReporter = reporter;
		this.progress = listiner;
		this.filterPattern = settings.getDestination();
		try {
			// Pool size follows the configured maximum connections; rejected input leaves the pool
			// null.
			this.transferQueue = new ThreadRunner(this, ClientSettings2.getInstance().getMaxConnections());
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+e.getMessage());
			this.transferQueue = null;
		}

		// Needs syncTask to be set already, because computePrefixes reads the resumable flag.
		computePrefixes(settings.getTempFile(), settings.getLocalFolder());
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + rootDir.getAbsolutePath());
	}

	/**
	 * Computes the remote and local prefixes from the parts where the two paths differ.
	 * @param tempFile
	 * @param localFolder
	 */
	private void computePrefixes(File tempFile, File localFolder) {

		// The temp file is the remote-form root and the local folder the local root; the prefixes
		// rewrite one into the other.
		String hostPath =  tempFile.getAbsolutePath();
		String synchPath = localFolder.getAbsolutePath();
		// Identical roots leave both prefixes empty, so translation does nothing.
		if(hostPath.equals(synchPath)) {
			this.sourcePrefix = EMPTY;
			this.targetPrefix = EMPTY;
			return;
		}

		// Walks indexes down from the last index of the local path, comparing the character at the
		// same index in both paths, and stops at the first index that differs.
		for(int i = synchPath.length()-1; i>=0; --i) {
			if(synchPath.charAt(i) == hostPath.charAt(i)){
				continue;
			}

			// In resumable mode the whole remote root becomes the source prefix.
			if(syncTask.isResumable()){
				this.sourcePrefix = hostPath;
			} else {
				this.sourcePrefix = hostPath.substring(0, hostPath.length()-i+1);
			}
			// The local prefix is cut with the same length formula, taken from the differing
			// index.
			this.targetPrefix = synchPath.substring(0, synchPath.length()-i+1);
			break;
		}

		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + sourcePrefix);
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + targetPrefix);
	}

	/**
	 * Try to fetch from the cache.
	 * @return the cache, or null if its status is 2
	 */
	private ServerSyncCache buildOptions() {
		// fetchStatus queries the server for this backup; a status of 2 discards the cache, so
		// startSync runs without options.
		ServerSyncCache cache = new ServerSyncCache();
		ServerSyncCache fc = cache;
		fc.fetchStatus(syncTask.getBackupName(), syncTask.getProfileName(), syncTask.getSourceLabel(), syncTask.getBackupKey(),
				syncTask.getDescription(), syncTask.getBackupSource().getTempDirectory());
		if(fc.getStatus() == 2){
			return null;
		} else {
			return fc;
		}
	}

	/**
	 * Asks the server, through a FolderDeleteRequest, whether the folder can be pruned. True means
	 * files under it were deleted by the returned timestamp and syncFile should skip the folder.
	 */
	private boolean probeFile(String cachedItem) throws IOException, VelroniaException {
		File ff = new File(cachedItem);
		ProtocolResponse st;
		FolderDeleteRequest cr = new FolderDeleteRequest(syncTask.getFileLimit(), 0L);
		cr.setBuildNumber(VersionManager.getInstance().getBuildNumber());
		cr.setClientVersion(syncTask.getThreadCount());
		cr.setStatusReporter(statusReporter);
		cr.setProfileName(syncTask.getProfileName());
		cr.setUserName(syncTask.getSourceLabel());
		cr.setBackupKey(syncTask.getBackupKey());
		cr.setFilterPattern(syncTask.getDestination()==null ? "" : syncTask.getDestination());

		cr.setWorkDir(relativePath(cachedItem, syncTask.getLocalFolder().getAbsolutePath()));

		cr.setMaxFileCount(syncTask.getFileLimit());
		cr.setDescription(syncTask.getDescription());
		cr.setRootDir(syncTask.getTempFile().getAbsolutePath());
		cr.setMode(syncTask.getMaxRetries());

		// A system property chooses whether the folder's size or its modification time is sent as
		// the start time.
		if(ff.exists()) {
			if(System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				long sz = ByteCodec.computeSize(ff, (FilenameFilter)null, 2);
				cr.setSyncStartTime(sz);
			} else {
				cr.setSyncStartTime(ff.lastModified());
			}
		} else {
			// -1 tells the server that the folder does not exist locally.
			cr.setSyncStartTime(-1L);

		}


		ProxyAwareHttpConnector proxyConn = new ProxyAwareHttpConnector();
		// Fixed 60000 ms timeout, independent of the poll interval used in syncFile.
		HttpURLConnection con = proxyConn.openConnection3(syncTask.getUserName(), 1, 60000);
		OutputStream toServer = con.getOutputStream();
		cr.setOutputStream(toServer); 
		InputStream fromServer = con.getInputStream(); 
		st = ProtocolResponse.parseStream(fromServer);

		toServer.close(); 
		fromServer.close();
		if(st == null){
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode(""), new Throwable());
			return false;
		}


		// A text response is shown and logged, and the folder is then synced normally.
		if(st.getRevision() == 1) {
			TextResponse2 rm = (TextResponse2)st;
			progress.logEvent(3, rm.getText());
			if(rm.getKind() == 3) {
				progress.reportMessage(rm.getText());
				aborted = false;
			}
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+rm.getText());
			return false;
		}
		// Revision 28 carries a flag and a timestamp; only when the flag is set are files removed
		// with FileUtils.modifiedTimeFilter and true returned.
		if(st.getRevision() == 28) { 
			FlagTimestampResponse fr = (FlagTimestampResponse)st;
			if(fr.checkQuota()) {
				FileFilter fz = FileUtils.modifiedTimeFilter(fr.getTimestamp2(), -1);
				FileUtils.deleteFiltered(new File(cachedItem), fz);

				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + ByteCodec.formatTimestamp(fr.getTimestamp2()) + StringDecoder.decode("") + cachedItem);
				return true;
			}
		}
		return false;
	}


	/**
	 * Synchronized because the walker thread (writeRecord) and the manifest thread (subfolder
	 * pushes in syncFile) both raise the count.
	 */
	private synchronized void incrementCompleted(){
		completedCount++;
	}

	/**
	 * Produces the manifest for startSync. The first three paths finish synchronously, close the
	 * stream and set finished; otherwise a background thread walks rootDir and the method returns
	 * while the walk runs.
	 */
	@SuppressWarnings("resource")
	public void start3(final DataOutputStream dos, final ServerSyncCache cache) throws VelroniaException {

		// A cache file that is not a regular file gives a complete manifest at once.
		if(uploadSingleFile(dos)){
			try {
				dos.close(); // dos manifest
			} catch (IOException e) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+e.getMessage(), e);
			}
			this.finished = true;
			return;
		}

		// A cache flagged to be ignored falls through to the full walk.
		if(cache != null){
			if(cache.isIgnorePlease() == false) {
				// Nothing to send: the manifest stays empty and zero is reported; startSync also
				// skips processManifest in this case.
				if(cache.isNothingToSend()) {
					this.finished = true;
					try {
						dos.close(); // dos manifest
					} catch (IOException e) {
						LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+e.getMessage(), e);
					}
					progress.reportStatus(syncTask, 0);
					return;	
				}

				// Forget about walking folders. If a list of files was passed, lets wrap up everything here itself
				if(cache.hasPendingFiles()) {
					// Pending folders replace the full walk; their combined file count is reported
					// as the status value.
					long candidateCount = writeEntries(dos, cache);
					try {
						dos.close();
					} catch (IOException e) {
						LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+e.getMessage(), e);
					}
					progress.reportStatus(syncTask, (int)candidateCount);
					this.finished = true;
					return;
				} 
			}
		}

		// Background walker: it writes all records, then reports the file total, closes the
		// stream, clears the listener state, pauses the status manager and finally sets finished.
		Runnable r =  new Runnable() {
			@Override
			public void run() {
				// Counts completed steps, so a failure log shows how far the thread got.
				int level = 0;
				try {
					Thread.currentThread().setName(StringDecoder.decode(""));
					int no = walkAndSend(dos, rootDir, true);
					level++;
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + no);
					progress.reportStatus(syncTask, no);
					try {
						level++;
						dos.close(); // dos manifest
					} catch (IOException e) {
						LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+e.getMessage(), e);
					}
					level ++;
					progress.clearState();
					level++;
					ClientStatusManager.getInstance().setPaused(true);

					// Set only after the stream is closed, so processManifest stops waiting only
					// once every record is on disk.
					finished = true;
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + rootDir + StringDecoder.decode("") + fileCount + StringDecoder.decode("") + completedCount);
				} catch (Throwable e) {
					// Any failure is logged with the step reached; finished is then left false and
					// processManifest relies on its wait limit.
					LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+StringDecoder.decode("")+level+StringDecoder.decode("")+e.getMessage());
				}
			}
		};

		// The listener is stopped before the walker thread starts.
		progress.stop();
		new Thread(r).start();
	}

}
