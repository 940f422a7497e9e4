/*
 * Carries a request to synchronize one folder between a client and a server, and processes that
 * request on the server. On the sending side, writeBody serializes the request fields and then
 * streams one FileInfo record per entry of the local folder through sendFolderListing. It follows
 * those with optional deletion records from a pending-entry callback and a terminator record with
 * timestamp -1 and length 0. On the receiving side, readBody restores the fields in the same
 * order, service checks the active job, and buildFileList reads the records back and decides per
 * entry what to do with the server copy. sendResponse then builds and writes a FolderEntry reply,
 * and the flags bit mask, tested through stripVersionSuffix, selects which of its stages run.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FilterRulesParser;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.BaseSyncTask;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.PathResolver;
import com.velronia.syncrify.client.PendingEntry;
import com.velronia.syncrify.client.PendingEntryLoader;
import com.velronia.syncrify.client.TypedRecord;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.util.DeletedFileCleaner;
import com.velronia.syncrify.util.FileLogWriter;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.FileVersions;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.ObsoleteFileArchiver;
import com.velronia.syncrify.util.SyncFolderRecord;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class SingleFolderInitialRequest extends ProtocolResponse {

	/**
	 * Records collected while listing. sendFolderListing adds a type 6 record describing the
	 * failure when the folder cannot be listed. The list is returned by checkQuota and can be
	 * replaced through setEntries.
	 */
	private List<TypedRecord> entries = new ArrayList<>();

	private static final String SYNC_DELETE_TAG = "TwoWaySyncDelete";

	/**
	 * Optional observer of the listing. It is notified of each sent entry, asked for pending
	 * deletions when its kind is 2, and told when a successful listing ends.
	 */
	private BaseSyncTask callback;
	/**
	 * Absolute paths left out of the listing, compared against each listed entry's unresolved
	 * absolute path, so entries must be given in that form. A null list disables the check.
	 */
	private List<String> skipPaths;
	/**
	 * Set only by setResolver. When true, the folder is mapped through resolver before listing,
	 * and each file is mapped again before its size and modification time are read.
	 */
	private boolean useResolver;
	private PathResolver resolver;
	/**
	 * Suffixes of archived, version and delete-marker files, filled once in the static block.
	 */
	private static final List<String> ignoredSuffixes = new ArrayList<>();

    
    // Request parameters
	private int clientBuild;
    /**
     * Passed to the job's setCurrent before the incoming listing is read.
     */
    private int mode;
    /**
     * Bit mask of options; stripVersionSuffix(n) reports whether every bit of n is set here.
     */
    private int flags;
	private String serverName;
	private String sourceFolder;
	private String profileName;
    private String localRoot;
    private String relativePath;
    private String checksum;
    private String filterPattern;

	// Not serialized
	private static final String logtag = "SingleFolderInitialRequestC2S";
	/**
	 * Set by buildFileList when an incoming record has length -3001 or a path with a .. segment.
	 * Once set, sendResponse skips the complete listing step. Nothing in this class resets it, so
	 * it lasts for the life of the object.
	 */
	private boolean hasError;
    /**
     * Number of regular files written by the last sendFolderListing call. It is reset at the start
     * of each call and does not count directories or skipped entries.
     */
    private int fileCount;

	/**
	 * Starts with an empty skip list, no callback and path resolution off.
	 */
	public SingleFolderInitialRequest(int clientIdentifier, long seq) {
		super(clientIdentifier, 0L);
		skipPaths = new ArrayList<String>();
		callback = null;
		useResolver = false;
		resolver = null;
	}

	public int getFlags() {
		return this.flags;
	}

	public String getProfileName() {
		return profileName;
	}

	public int getMode() {
		return mode;
	}

	public String getServerName() {
		return serverName;
	}

	public String getSourceFolder() {
		return sourceFolder;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public String getLocalRoot() {
		return localRoot;
	}

	public int getFileCount()           {return fileCount;}

	public String getChecksum() {return checksum; }

	/**
	 * These are the folders that should be skipped. When a file listing is built, any entry within the list will not
	 * be included in the listing 
	 * @param skipFolders
	 */
	public void setSkipPaths(List<String> skipFolders) {
		this.skipPaths = skipFolders;
	}

	public List<String> getSkipPaths() {
		return skipPaths;
	}
	
	public void setChecksum(String checksum) {this.checksum = checksum; }

	public void setCallback(BaseSyncTask callback) {
		this.callback = callback;
	}
	
	public void setFilterPattern(String filterPattern) {
		this.filterPattern = filterPattern;
	}

	public void setFlags(int value) {
		this.flags = value;
	}

	/**
	 * ORs a bit into flags without clearing the others; for example, flags 1 followed by
	 * addFlag(2) gives 3, after which stripVersionSuffix(3) is true.
	 */
	public void addFlag(int flag) {
		this.flags |= flag;
	}

	public void setMode(int value) {
		this.mode = value;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public void setSourceFolder(String sourceFolder) {
		this.sourceFolder = sourceFolder;
	}

	/**
	 * Sets the resolver used to map folder and file paths and turns path resolution on.
	 * @param resolver
	 */
	public void setResolver (PathResolver resolver) {
		this.resolver = resolver;
		this.useResolver = true;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public void setLocalRoot(String localRoot) {
		this.localRoot = localRoot;
	}

	/**
	 * Returns the live records list rather than a copy, so callers also see records added by later
	 * listings.
	 */
	public List<TypedRecord> checkQuota() {
		return this.entries;
	}

	public void setEntries(List<TypedRecord> entries) {
		this.entries = entries;
	}


	/**
	 * Send the contents for directory specified in <code>#localRoot</code> along with <code>#relativePath</code>
	 *
	 * @param stream Where to write the listing
	 * @param filterRules Filter. Only files that are acceptable will be sent back
	 */
	private void sendFolderListing(final OutputStream stream, final FileFilterRules filterRules) {
		// Resolve the actual folder path when a resolver is set
		File localDir = new File(localRoot, relativePath), localDir2;
		// Lists localRoot/relativePath, resolved when a resolver is set, and writes one FileInfo
		// per accepted entry to stream. In these records the timestamp field holds -2 for a
		// directory or the byte size for a file, and the length field holds the modification time.
		// buildFileList reads them with the same convention, for example using the length of a -3
		// record as a time.
		if (useResolver) {
			localDir2 = new File(resolver.resolveFolderPath(localDir.getAbsolutePath()));
		} else {
			localDir2 = localDir;
		}
		LoggingFW.log(10000, "SingleFolderInitialRequestC2S", StringDecoder.decode("") + localDir2.getAbsolutePath());

		File[] fileList;
		// Without rules every entry is listed; with rules, the FileFilterRules object itself is
		// the filter passed to listFiles.
		if (filterRules == null) {
			fileList = localDir2.listFiles();

		} else {
			LoggingFW.log(10000, this.logtag,StringDecoder.decode(""));
			fileList = localDir2.listFiles(filterRules);
		}

		// Forcing the array to null here sends this case down the same path as a folder that
		// cannot be listed.
		if(localDir2.getName().equals(StringDecoder.decode("")) && System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")))
            fileList = null;

		// Reset before the null check, so a failed listing reports zero files.
		this.fileCount = 0;

		// listFiles returns null when the folder does not exist, is not a directory or cannot be
		// read. In that case no entries and no deletion records are written, and finishListing is
		// not called because of the early return.
		if (fileList == null) {
			// This will happen if source folder does not exist
			String emsg = StringDecoder.decode("") + localDir2.getAbsolutePath() + StringDecoder.decode("")
					+ relativePath;
			if (filterRules != null) {
				emsg += StringDecoder.decode("") + filterRules.toString() + StringDecoder.decode("");
			}
			LoggingFW.log(40000, this, emsg);
            TypedRecord rec = new TypedRecord();
            rec.setName(emsg);
            rec.setType(6);
            rec.setTimestampAndSize(0, 0);
            this.entries.add(rec);
            // Only clients of build 1076 or later are also sent a FileInfo for the folder path.
            if (clientBuild >= 1076)
                FileInfo.forPath(localDir2.getAbsolutePath()).writeTo(stream, clientId);
			return;
		}

		LoggingFW.log(10000, this.logtag, StringDecoder.decode("") + fileList.length);			
		for (int i = 0; i < fileList.length; i++) {
		    File file = fileList[i];
            File file2;
            if (useResolver) {
                file2 = new File(resolver.resolveFilePath(file.getAbsolutePath()));
            } else {
                file2 = file;
            }

            // Should the path be ignored?
            if (skipPaths != null && skipPaths.contains(file.getAbsolutePath())) {
                LoggingFW.log(10000, this.logtag,StringDecoder.decode("") + file.getAbsolutePath());
                continue;
            }

            // Only when the running build is 891 to 898 are leftover .decrypted, .encrypted and
            // .original files archived into a folder under the system temp directory, deleted and
            // left out of the listing.
            if (VersionManager.getInstance().getBuildNumber() >= 891 && VersionManager.getInstance().getBuildNumber() < 899) {
                File archiveFolder = new File(TempFileManager.getInstance().getSystemTempDirectory(), StringDecoder.decode(""));
                archiveFolder.mkdirs();
                if (file.getName().endsWith(".decrypted")) {
                    LoggingFW.log(10000, this.logtag,StringDecoder.decode("") + file.getAbsolutePath());
                    ObsoleteFileArchiver archiver = new ObsoleteFileArchiver();
                    archiver.archiveAndDelete(file, ".decrypted", archiveFolder);
                    continue;
                }
                if (file.getName().endsWith(".encrypted")) {
                    LoggingFW.log(10000, this.logtag,StringDecoder.decode("") + file.getAbsolutePath());
                    ObsoleteFileArchiver archiver = new ObsoleteFileArchiver();
                    archiver.archiveAndDelete(file, ".encrypted", archiveFolder);
                    continue;
                }

                if (file.getName().endsWith(".original")) {
                    LoggingFW.log(10000, this.logtag,StringDecoder.decode("") + file.getAbsolutePath());
                    ObsoleteFileArchiver archiver = new ObsoleteFileArchiver();
                    archiver.archiveAndDelete(file, ".original", archiveFolder);
                    continue;
                }
            }
            // Temporary files are not skipped here, they are sent as well
            if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
                for (String suffix : ignoredSuffixes) {
                    if (file.getName().endsWith(suffix)) {
                    }
                }
            }

		    // Only the bare name goes into the record; the receiver prepends relativePath itself.
		    FileInfo fileInfo = new FileInfo();
		    fileInfo.setPath(file.getName());

            // Directories are sent with timestamp -2 and are not counted in fileCount. Entries
            // that are neither a file nor a directory are skipped before the callback is notified.
            if (file.isDirectory()) {
                fileInfo.setTimestamp(-2);
                LoggingFW.log(10000, this.logtag,file.getAbsolutePath() + StringDecoder.decode(""));
            } else if (file.isFile()) {
                fileInfo.setTimestamp(file2.length());
                LoggingFW.log(10000, this.logtag,file.getAbsolutePath() + StringDecoder.decode(""));
                this.fileCount ++;
            } else {
                LoggingFW.log(10000, this.logtag,file.getAbsolutePath() + StringDecoder.decode(""));
                continue;
            }
            if (callback != null) {
                callback.notifyFile(file);
            }
            // A negative modification time is replaced by the current time, and that time is also
            // written back to the unresolved listed file.
            long length = file2.lastModified();
            if (length < 0) {
                length = System.currentTimeMillis();
                file.setLastModified(length);
                LoggingFW.log(30000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""));							
            }
            fileInfo.setLength(length);
            LoggingFW.log(10000, this.logtag,StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""));			    

		    fileInfo.writeTo(stream, clientId);		
		}

		// Handle the case when we have deleted entries that have to be reported
		if ((callback != null) && (callback.getKind() == 2)) {
			List<PendingEntry> entries = ((PendingEntryLoader)callback).getPendingEntries();
			
			for (int i = 0; i < entries.size(); i++) {
				FileInfo fi = new FileInfo();
				fi.setPath(entries.get(i).getPath());
				// A negative timestamp marks a deleted file or directory
			    fi.setTimestamp(entries.get(i).isFile() ? -3 : -4);
			    fi.setLength(entries.get(i).getLength());
			    fi.writeTo(stream, clientId);		
			}
		}
		// Tell the callback that we are done processing now
		if (callback != null) {
			LoggingFW.log(10000, this.logtag,StringDecoder.decode("") + localDir2.getAbsolutePath());
			callback.finishListing();
		}

	}

	@Override
	protected void setDetail(String str) {
	}

	/**
	 * Server-side handler, whose step order matters. The job lookup and the path check run first,
	 * so an unknown client or a relativePath with a .. segment gets a result-3 TextResponse2
	 * before anything on disk is touched. Next the target folder is resolved, the incoming records
	 * are consumed by buildFileList, and only then does sendResponse write to stream2. The cache
	 * lines are written last, after the reply has been sent.
	 */
	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp, InputStream stream, OutputStream stream2) throws IOException {
		// Stop if there is no active job for this client
        SyncTaskStatus cni;
		if ((cni = JobRegistry.getInstance().getActiveJob(clientId)) == null) {
			TextResponse2 tr2 = new TextResponse2(clientId, 0);
			tr2.setResult(3, StringDecoder.decode(""));
			tr2.writeHeader(stream2);
			return;
		}

		// Rejects a path such as a/../b, which would otherwise let the later relativePath-based
		// lookups reach outside the synced folder.
		if (hasParentSegment(relativePath)) {
			LoggingFW.log(30000, this, "Invalid relative path in folder request: " + relativePath);
			TextResponse2 tr2 = new TextResponse2(clientId, 0);
			tr2.setResult(3, StringDecoder.decode(""));
			tr2.writeHeader(stream2);
			return;
		}

		long start = System.currentTimeMillis();
        // A dry-run job reads dynamic files and any other job reads regular files; buildFileList
        // repeats the same choice.
        SyncManager.SMFileType fileType = cni.isDryRun()?SyncManager.SMFileType.dynamic:SyncManager.SMFileType.regular;
        File folder = SyncManagerFactory.createSyncManager().getAbsoluteFile(serverName, profileName, sourceFolder, StringDecoder.decode(""), fileType);
		// A null folder ends the request with the same result-3 reply used for a missing job.
		if (folder == null) {
			TextResponse2 tr2 = new TextResponse2(clientId, 0);
			tr2.setResult(3, StringDecoder.decode(""));
			tr2.writeHeader(stream2);
			return;		
		}
		
		
		cni.setCurrent(mode);
        LoggingFW.log(10000, "SingleFolderInitialRequestC2S",StringDecoder.decode(""));
        LoggingFW.log(10000, "SingleFolderInitialRequestC2S",StringDecoder.decode("") + sourceFolder + StringDecoder.decode("") + relativePath +StringDecoder.decode("") + clientId);
		// When this debug category is enabled, the request waits 120000 ms (two minutes) before
		// reading the listing.
		if (LoggingFW.isDebugEnabled(StringDecoder.decode("")))
			FileUtil.sleep(120000);
        // Consumes the client's listing up to its terminator record before any reply is written.
        FolderEntry response = buildFileList(stream, cni);
		
        LoggingFW.log(10000, "SingleFolderInitialRequestC2S",StringDecoder.decode("") + relativePath +StringDecoder.decode("") + clientId);
		
		// If directory is empty, then all or part of the path may not exist. Check
		if (response.checkQuota().size() == 0) {
			// An empty item list can mean part of the path is missing on the server, so the parent
			// folder is created unless the job's type flag 3 is set.
			if (!isFlagSet(cni.getType(), 3) && (!folder.getParentFile().exists())) {
				// The directory does not exist on the server side, so create it
				folder.getParentFile().mkdirs();
			}
		}

		// The last argument is true only when flags has both bits of 3 set, in which case
		// sendResponse skips the complete listing step.
		sendResponse(stream2, cni, response, stripVersionSuffix(3));
		// This dry-run test uses the job's type flag 3, unlike the flags-based argument passed to
		// sendResponse just above.
		boolean isDryRun = isFlagSet(cni.getType(), 3);
		if (LoggingFW.isDebugEnabled("ServerSideFolderCacheManager")) {
			LoggingFW.log(10000, "ServerSideFolderCacheManager", StringDecoder.decode("") + relativePath + StringDecoder.decode("") 
						+ response.isDone() + StringDecoder.decode("") + isDryRun);
		}

		// Write this folder in cache
		if (response.isDone() && (!isDryRun)) {
			LoggingFW.log(10000, "ServerSideFolderCacheManager", StringDecoder.decode("") + relativePath + StringDecoder.decode(""));
			FileLogWriter.getInstance().writeLine(clientId, serverName, profileName, sourceFolder, relativePath);
		}
		
		// Store expiry for this folder in cache
		if (!isDryRun && (response.getExpiry() > System.currentTimeMillis())) {
			FileLogWriter.getInstance().writeTimestampedLine(clientId, serverName, profileName, sourceFolder, relativePath, response.getExpiry());
		}

		long stop = System.currentTimeMillis();
		String strTime = FileUtil.formatDuration(stop - start);
		LoggingFW.log(10000, "SingleFolderInitialRequestC2S",StringDecoder.decode("") + relativePath + StringDecoder.decode("") + clientId + StringDecoder.decode("") + strTime);
		cni.setDetails(StringDecoder.decode("") + strTime + StringDecoder.decode("") + relativePath);
	}

	public String getSourceFilter() {
		return this.filterPattern;
	}

	public void setClientBuild(int build) {
		this.clientBuild = build;
	}

	static {
		// Runs once when the class loads. Besides the three archive suffixes, the list holds the
		// FileVersion extension and the two marker suffixes that writeDeleteMarker appends.
		ignoredSuffixes.add(".decrypted");
		ignoredSuffixes.add(".encrypted");
		ignoredSuffixes.add(".original");
		ignoredSuffixes.add(FileVersion.extension);
		ignoredSuffixes.add("._synDeletedFile");
		ignoredSuffixes.add("._synDeletedDir");
	}
	
	/**
	 * Reads FileInfo records from stream until the terminator (timestamp -1, length 0) and turns
	 * them into SyncItems on a new FolderEntry. Folder records (-2) create the server folder, and
	 * deletion records (-3 file, -4 directory) remove the server copy when its age allows. All
	 * other records, and deletion records that lead to no delete, go to SyncItem.decideAction. The
	 * job is marked complete only after the terminator, so a read failure that throws leaves it
	 * incomplete.
	 */
	private FolderEntry buildFileList(InputStream stream, SyncTaskStatus cni) throws IOException {
		FolderEntry response = new FolderEntry(clientId, 0);
        response.setBuildNumber(VersionManager.getInstance().getBuildNumber());
        String buildInfo = cni.getReason();
		int buildId = cni.getAttempts();
		// The job's reason string selects the record encoding: anything other than exactly the
		// path separator reads records in Unicode mode.
		boolean isUnicodeMode = !FileUtil.PATH_SEPARATOR.equals(buildInfo);
		int batchSize = 0;
		long start = System.currentTimeMillis();
		LoggingFW.log(10000, "SingleFolderInitialRequestC2S",StringDecoder.decode("") + clientId);
		cni.setComplete(false);
        cni.setDetails(StringDecoder.decode(""));
		boolean isDryRun = isFlagSet(cni.getType(), 3);
        SyncManager.SMFileType fileType = SyncManager.SMFileType.regular;
        if(cni != null)
            fileType = cni.isDryRun()?SyncManager.SMFileType.dynamic:SyncManager.SMFileType.regular;
        // Parent of the first existing server file met in the listing, whose expired delete
        // markers are cleaned up after the loop. It stays null when no listed path exists, and the
        // cleanup is then skipped.
        File listedFolder = null;
		while (true) {
			FileInfo fi = new FileInfo();
			fi.readFrom(stream, isUnicodeMode);
			if ((fi.getTimestamp() == -1) && (fi.getLength() == 0)) {
				// We have reached the end of the list				
				break;				
			}
			// A record with length -3001 is reported by its bare file name with status 1. It also
			// sets hasError, which later suppresses the complete listing in sendResponse.
			if (fi.getLength() == -3001) {
                LoggingFW.log(30000, this, StringDecoder.decode("")+fi.getPath() );
                SyncItem sItem = new SyncItem();
                sItem.setPath(new File(fi.getPath()).getName());
                sItem.setStatus(1);
                response.addItem(sItem);
                hasError = true;
                continue;
            }
            // Names with a .. segment are dropped without creating an item, so they never resolve
            // outside the folder, but hasError is still set.
            if (hasParentSegment(fi.getPath())) {
                LoggingFW.log(30000, this, "Invalid path in folder listing: " + fi.getPath());
                hasError = true;
                continue;
            }
            SyncItem sItem = new SyncItem();
			sItem.setPath(fi.getPath());

            SyncManager manager = SyncManagerFactory.createSyncManager();
            // Each record's server file is relativePath, a separator and the received name under
            // the mapped source folder; a new SyncManager is created for every record.
            File lclFile = manager.getAbsoluteFile(this.serverName, this.profileName, this.sourceFolder, relativePath + FileUtil.PATH_SEPARATOR + fi.getPath(), fileType);
			if (listedFolder == null) {
				if (lclFile.exists()) {
	  	            listedFolder = lclFile.getParentFile();
				}
			}

			response.setPrefix(relativePath);
			
			// Folder record. A sibling marker means the folder was deleted earlier. If the job's
			// resolveType is not 0, the folder is reported with status 6 and not recreated;
			// otherwise the marker is removed and the folder is handled like any other.
			if (fi.getTimestamp() == -2) {
				// The entry is a folder, so just ensure it exists
				
				// Check if there is a marker file, indicating that an identical directory has been
		        // deleted from the client. The marker is the file "thisFolderName._synDeletedDir"
		        // next to the folder that has been deleted.
	            File deletedFolder = new File(lclFile.getAbsolutePath() + "._synDeletedDir");
	            if (deletedFolder.exists()) {
	            	if (cni.resolveType() != 0) {
	    				sItem.setPath(fi.getPath());
	    				sItem.setStatus(6);
	    				response.addItem(sItem);
	    				continue;
					} else {
	    	            // remove the marker
			            deletedFolder.delete();
			            LoggingFW.log(20000, this, StringDecoder.decode("") + lclFile.getAbsolutePath() +  StringDecoder.decode("") +  cni.getName());
	            	}
	            }
				
				// Folders are created only outside dry runs, but they are reported with status 1
				// either way.
				if (!lclFile.exists() && !isDryRun) {
					lclFile.mkdirs();
				}
				sItem.setPath(fi.getPath());
				sItem.setStatus(1);
				response.addItem(sItem);
				continue;
			} else if ((fi.getTimestamp() == -3) || (fi.getTimestamp() == -4)) {
				// The record's length carries a time, from which the job's attempts value is
				// subtracted; for example, length 100000 with attempts 500 gives a reference time
				// of 99500.
				long filelength = fi.getLength() - cni.getAttempts();
				boolean deleted = false;
				if (fi.getTimestamp() == -3) {
					LoggingFW.log(10000, SYNC_DELETE_TAG, lclFile.getName() + StringDecoder.decode(""));
					long filedate = lclFile.lastModified();
					// A file counts as deleted when its server modification time is no earlier
					// than the reference time minus SyncItem.TIME_TOLERANCE. For example, a
					// reference of 99500, a tolerance of 2000 and a file time of 98000 gives 97500
					// <= 98000, which holds.
					deleted = (filelength - SyncItem.TIME_TOLERANCE) <= filedate;
				} else if (fi.getTimestamp() == -4) {
					LoggingFW.log(10000, SYNC_DELETE_TAG, lclFile.getName() + StringDecoder.decode(""));
					// No filter is passed, so every entry under the directory counts toward the
					// latest modification time, and the comparison below is strict.
					long totalSize = FileUtil.getLatestModified(lclFile, (FilenameFilter) null);
					// Delete the directory only if its contents are older than the reference time
					deleted = totalSize < filelength;
				}
					
				// When the server copy is missing or too new, the record falls through to
				// decideAction below instead of being skipped.
				if ((lclFile.exists() && deleted)) {
					
		            // Write delete marker directory / file
					writeDeleteMarker(filelength, lclFile, cni.getName(), fi.getTimestamp() == -3);

					// The SyncFolderRecord is kept as a record in dry runs and as an excluded
					// entry otherwise. Outside dry runs it is added only when isPathReady(false)
					// is true.
					if (cni.isPathReady(false) || cni.isDryRun()) {
						SyncFolderRecord xfr = new SyncFolderRecord(sourceFolder, relativePath, -1, cni.getDescription(), cni.isDryRun());													
						if (cni.isDryRun()) {
							cni.addRecord(xfr);
						} else {
							cni.addExcluded(xfr);
						}
					}
					
					if (fi.getTimestamp() == -3) {
						// Deleted file. When versions are kept, also delete the version files of this file
						if (cni.getDepth() > 0) {
							FileVersions.deleteVersions(lclFile);
						}
						if (!lclFile.delete()) {
							LoggingFW.log(30000, this, StringDecoder.decode("") + lclFile.getAbsolutePath() + StringDecoder.decode(""));
						} else {
							LoggingFW.log(10000, SYNC_DELETE_TAG, StringDecoder.decode("") + lclFile.getAbsolutePath());
						}
					} else {
						// Deleted directory
						if (!FileUtils.deleteRecursively(lclFile)) {
						    LoggingFW.log(30000, this, StringDecoder.decode("") + lclFile.getAbsolutePath() + StringDecoder.decode(""));
						} else {
							LoggingFW.log(10000, SYNC_DELETE_TAG, StringDecoder.decode("") + lclFile.getAbsolutePath());
						}
					}
					// Counted as done even when the delete failed
					cni.incrementDone();
					// Handled deletion records add no SyncItem to the response.
					continue;
				}
			}
			
			// Captured before decideAction runs, since that call may remove the file.
			long originalLength;
			if(lclFile.exists())
			    originalLength = lclFile.length();
			else
			    originalLength = 0;
			
            // For dry runs, the value passed to decideAction is the hash of the project user name
            // when the job is ready, else 0; otherwise it is the job's skipped count.
            int remoteStats = cni.getSkipped();
            if(cni.isDryRun())
                remoteStats = cni.isReady()?ProjectManager.getInstance().getUserName(false).hashCode():0;

			// The flags-based arguments are stripVersionSuffix(2) and stripVersionSuffix(3),
			// passed alongside the job's type flags 3 and 11.
			sItem.decideAction(cni.resolveType(), lclFile, fi, serverName, profileName, sourceFolder, buildId, stripVersionSuffix(2), remoteStats, cni.isStopped(), cni.getExitCode(), isFlagSet(cni.getType(), 3), stripVersionSuffix(3), isFlagSet(cni.getType(), 11));
			// The local file existed before the decision but no longer does; report its length as progress
			if ((originalLength > 0) && !lclFile.exists()) {
				recordProgress(originalLength, 0);
			}

			if (LoggingFW.isDebugEnabled("SingleFolderInitialRequestC2S")) {
					LoggingFW.log(10000, this.logtag,  StringDecoder.decode("") + lclFile.getAbsolutePath() + StringDecoder.decode("") + sItem.describeStatus() + StringDecoder.decode("") +
							profileName + StringDecoder.decode("") + sourceFolder + StringDecoder.decode("") + fi.getPath() + StringDecoder.decode("") + clientId);										
			}
			// Counts only records that reach decideAction. At every 2000th record, such as 2000
			// and 4000, the job details and the log are updated.
			batchSize++;
			if (batchSize % 2000 == 0) {
				if (cni != null) {
					cni.setDetails(StringDecoder.decode("") + batchSize + StringDecoder.decode(""));
				}
				LoggingFW.log(10000, this.logtag,  batchSize + StringDecoder.decode("") + clientId);
			}
			// Status 0 items are left out of the response, and status 1 also counts as done on the
			// job. Statuses 2, 3, 4 and 5 mark the response done, which service checks before
			// writing the cache line.
			if (sItem.getStatus() != 0)
				response.addItem(sItem);			
			if (sItem.getStatus() == 1) {
				cni.incrementDone();
			}
			if (sItem.getStatus() == 4 || sItem.getStatus() == 3 || sItem.getStatus() == 5 || sItem.getStatus() ==  2) {
			    response.setDone(true);    
			}
		}
		cni.setComplete(true);
		if (listedFolder != null) {
			// Retention is read in days with a default of 10 and converted to milliseconds in long
			// arithmetic: 10 * 24 * 60 * 60 * 1000 = 864000000.
			long retainDays = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 10); 
			DeletedFileCleaner obj = new DeletedFileCleaner();
			obj.deleteExpired(listedFolder, retainDays * 24 * 60 * 60 * 1000);
		}
		long stop = System.currentTimeMillis();
		LoggingFW.log(10000, this.logtag, StringDecoder.decode("") + (stop-start) + StringDecoder.decode("") + clientId);
		return response;
	}
	

	/**
	 * Builds and writes the reply in fixed stages and touches the job in JobRegistry between them.
	 * The complete listing (buildFileList with true) needs a complete job, no hasError, flags bit
	 * 1 set, the job's type flag 3 clear and isDryRun false. A second listing with false runs when
	 * flags bit 2 is set, and updateStatus and writeTo always run.
	 */
	private void sendResponse(OutputStream stream, SyncTaskStatus cni, FolderEntry response, boolean isDryRun) throws IOException {
		JobRegistry.getInstance().touchJob(clientId);
		 
		
		// List entries for the client when the job is complete and no errors occurred
		if (cni.isComplete() && !hasError && stripVersionSuffix(1) && !isFlagSet(cni.getType(), 3) && !isDryRun) {
			cni.setDetails(StringDecoder.decode(""));
			LoggingFW.log(10000, this.logtag, StringDecoder.decode("") + clientId + StringDecoder.decode("") + relativePath);						
			response.buildFileList(serverName, profileName, sourceFolder + FileUtil.PATH_SEPARATOR + relativePath, relativePath, cni, true);				
			LoggingFW.log(10000, this.logtag, StringDecoder.decode("") + clientId + StringDecoder.decode("") + relativePath);						
		}
		JobRegistry.getInstance().touchJob(clientId);
		 
		
		// An incomplete job is only logged; the reply is still built and sent.
		if (!cni.isComplete()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		if (stripVersionSuffix(2)) {
			cni.setDetails(StringDecoder.decode(""));
			LoggingFW.log(10000, this.logtag, StringDecoder.decode("") + clientId);						
			response.buildFileList(serverName, profileName, sourceFolder + FileUtil.PATH_SEPARATOR + relativePath, relativePath, cni, false);							
		}

		LoggingFW.log(10000, "SingleFolderInitialRequestC2S",StringDecoder.decode("") + clientId + StringDecoder.decode("") + relativePath);						
		response.updateStatus(cni, serverName, profileName, sourceFolder + FileUtil.PATH_SEPARATOR + relativePath, stripVersionSuffix(1));

		JobRegistry.getInstance().touchJob(clientId);
		 
		
		LoggingFW.log(10000, this.logtag, StringDecoder.decode("") + clientId + StringDecoder.decode("") + relativePath);						
		response.writeTo(stream);
		JobRegistry.getInstance().touchJob(clientId);
	}

	/**
	 * Splits on both forward slash and backslash and returns true only when a whole segment equals
	 * "..". For example, a/../b is rejected, while a..b and a null path pass.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether every bit of mode is set in flags. With flags 3 and mode 2, 3 & 2 = 2 gives
	 * true; with flags 1 and mode 3, 1 & 3 = 1 gives false.
	 */
	protected boolean stripVersionSuffix(int mode) {
		if ((flags & mode) == mode) {
			return true;
		} 
		return false;
	}
	
	@Override
	protected String getHeaderText() {
		return "";
	}

	/**
	 * Reads the two ints and seven strings in exactly the order writeBody writes them, each string
	 * capped at 1048576, so any change on one side must be mirrored on the other. The listing
	 * records that writeBody sends after the fields are read later by buildFileList.
	 */
	@Override
	protected void readBody(InputStream stream) throws VelroniaException, IOException {
		flags = readInt(stream);
		mode = readInt(stream);
		serverName = readString(stream, 1048576);
		checksum = readString(stream, 1048576);
		profileName = readString(stream, 1048576);
		sourceFolder = readString(stream, 1048576);
		relativePath = readString(stream, 1048576);
		localRoot = readString(stream, 1048576);
		filterPattern = readString(stream, 1048576);
		LoggingFW.log(10000, this.logtag, StringDecoder.decode("") + relativePath + StringDecoder.decode("") + clientId);
	}

	@Override
	public void writeEntry(OutputStream stream, int status, String message) {
	}

	/**
	 * Client side: after the fields, streams the folder listing and ends with the terminator that
	 * buildFileList stops on. A non-empty filterPattern is parsed by FilterRulesParser with mode
	 * 3; a null or empty pattern sends every entry.
	 */
	@Override
	protected void writeBody(OutputStream stream) throws IOException {
		writeInt(stream, flags);
		writeInt(stream, mode);

		writeString(stream, this.serverName);
		writeString(stream, this.checksum);
		writeString(stream, this.profileName);
		writeString(stream, this.sourceFolder);

		writeString(stream, this.relativePath);
		writeString(stream, this.localRoot);

		writeString(stream, this.filterPattern);

		FileFilterRules filterRules = null;
        if (this.filterPattern != null && this.filterPattern.length() > 0)
				filterRules = new FilterRulesParser().parse(this.filterPattern, 3);

		sendFolderListing(stream, filterRules);

		int status = 0;
		// The listener receives status 0 with a localized message built from localRoot,
		// sourceFolder and relativePath.
		if (listener != null) {
			listener.onStatus(status, Localizer.getInstance().format(StringDecoder.decode(""), this.localRoot + FileUtil.PATH_SEPARATOR + this.sourceFolder + FileUtil.PATH_SEPARATOR + this.relativePath), 0);	
		}

		// Send the terminating record
		FileInfo fi = new FileInfo();
		// An empty path with timestamp -1 and length 0 is the end marker, so a real entry must
		// never carry that pair.
		fi.setPath("");
		fi.setTimestamp(-1);
		fi.setLength(0);
		fi.writeTo(stream, this.clientId);		
	}

	@Override
	public int getRevision() {
		return 22;
	}

	/**
	 * Writes a Properties marker next to the deleted path, named with the ._synDeletedFile or
	 * ._synDeletedDir suffix, holding the delete time, a creationDate of now and the user name.
	 * For files, the marker's modification time is then set to the delete time. An IOException is
	 * only logged, so the caller goes on to delete the target even when no marker was written.
	 */
	private void writeDeleteMarker(long deleteTimeMillis, File file, String userName, boolean isFile) {
		File df;
		if (isFile) {
			df = new File(file.getAbsolutePath() + "._synDeletedFile");
		} else {
			df = new File(file.getAbsolutePath() + "._synDeletedDir");
		}
		Properties p = new Properties();
		p.put(StringDecoder.decode(""), "" + deleteTimeMillis);
		p.put("creationDate", "" + System.currentTimeMillis());
		p.put(StringDecoder.decode(""), userName);
		try {
  		    LoggingFW.log(10000, SYNC_DELETE_TAG, StringDecoder.decode("") + df.getAbsolutePath() + StringDecoder.decode(""));
			OutputStream os = new FileOutputStream(df);
            p.store(os, StringDecoder.decode("") + file.getAbsolutePath());
			os.close();
			if (!df.exists()) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + df.getAbsolutePath());
			} else {
  		        LoggingFW.log(10000, SYNC_DELETE_TAG, StringDecoder.decode("") + df.getAbsolutePath());
			}
			// A file marker carries the delete time as its modification date
			if (isFile) 
				df.setLastModified(deleteTimeMillis);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
}
