package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FilterRules;
import com.velronia.syncrify.util.FileMerger;
import com.velronia.syncrify.util.ServerSideFolderCacheManager;
import com.velronia.syncrify.util.PathPrefixFilter;
import com.velronia.syncrify.util.RedundantFileCleaner;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncManagerFactory;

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

import unnamed.StringDecoder;

/**
 * Response that carries a list of {@link FileSyncItem} entries for a folder
 * on the server.
 *
 * <ol>
 *   <li>{@link #buildListing(String, String, String, String, SyncJob, boolean)} walks the
 *       server folder and adds an entry for every path that is not yet in the
 *       sorted entries list.</li>
 *   <li>{@link #processEntry} either deletes such a path right away or records it in the
 *       {@link com.velronia.syncrify.util.FilterRules} for later deletion.</li>
 *   <li>{@link #readBody(InputStream)} reads entries from a stream.</li>
 *   <li>{@link #writeBody(OutputStream)} and {@link #sendEntries(OutputStream, boolean)}
 *       write the marked entries.</li>
 * </ol>
 */
public class FileListing extends SyncResponse {

	public FileListing( int version, long timeout) {
		super( version, timeout);
		
		// The existence stays unknown until checkExists or readBody sets it.
		existence = STATUS_UNKNOWN;
		cacheFile = null;
		done = false;
		expiry = 0;
	}

	@Override
	public int getCode() {
		return 23;
	}
	
	private List<FileSyncItem> entries = new ArrayList<FileSyncItem>(1000);

	/** Caption shown in the progress messages while entries are sent. */
	private String caption;

	/**
	 * Searches the sorted entries list for the given entry using binary
	 * search (the list must already be sorted).
	 *
	 * @param itemToFind the FileSyncItem whose path to look for
	 * @return index of the entry, or a negative number if not found
	 */
	private int findEntry(FileSyncItem itemToFind) {
		int idx = Collections.binarySearch(entries, itemToFind);

		return idx;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	/** STATUS: existence is not reported for this peer. */
	public final static int STATUS_ERROR  = -1;
	/** STATUS: not yet evaluated. */
	public final static int STATUS_UNKNOWN = 0;
	/** STATUS: the path exists on the server. */
	public final static int STATUS_EXISTS  = 1;
	/** STATUS: the path does not exist on the server. */
	public final static int STATUS_MISSING = 2;

	/**
	 * Describes whether the server path exists. Set by {@link #checkExists}
	 * or {@link #readBody(InputStream)}; {@link #STATUS_UNKNOWN} until then.
	 */
	private int existence;


	private File cacheFile;


	private String computeVersion() {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < entries.size(); i++) {
			sb.append(entries.get(i).getPath()).append( "\r\n");
		}
		return sb.toString();
	}
	
	@Override
	public void serve(HttpServletRequest requestServlet,
			HttpServletResponse responseServlet, InputStream is,
			OutputStream os) throws IOException {

	}
	
	public void addEntry( FileSyncItem entry) {
		entries.add( entry);
	}
	
	public List<FileSyncItem> getEntries() {
		return entries;
	}

	private void addEntries( List<FileSyncItem> list) {
		entries.addAll( list);
	}


	/** True once a path has been deleted without a retention period. */
	private boolean done;

	/** Time at which the last recorded deletion expires. */
	private long expiry;


	/**
	 * @return true if a path was deleted without a retention period
	 *         while building the listing.
	 */
	public boolean checkFreeSpace() {
		return done;
	}

	public void setDone( boolean done) {
		this.done = done;
	}

	public long getExpiry() {
		return expiry;
	}
	
	/**
	 * Sets the caption that is shown in the progress messages
	 * while the entries are sent.
	 * 
	 * @param caption The caption of the listing
	 */
	public void setCaption( String caption) {
		this.caption = caption;
	}

    /**
     * Writes the marked entries to the given output stream via
     * {@link FileSyncItem#writeTo(OutputStream, boolean)}.
     * Progress is periodically recorded on the {@link SyncJob}.
     *
     * @param os           the output stream to write to
     * @param fNeedVersion true if the version information is written with each entry
     */
	private void sendEntries( OutputStream os, boolean fNeedVersion) {
		int i = 0;
		
		SessionRegistry manager = SessionRegistry.getInstance();
		SyncJob job = manager.expireSession( sessionId);
		if ( job == null) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode( ""))
						.append( sessionId).append(StringDecoder.xorDecode( "")).append( manager.listSessionIds()).toString());
			return;
		} else {
			
			if ( caption == null || caption.length() <= 0) {
				job.setLastResult(new StringBuilder( StringDecoder.xorDecode( ""))
								.append( entries.size())
								.toString());
			} else {
				job.setLastResult(new StringBuilder( StringDecoder.xorDecode( ""))
									.append( entries.size())
									.append( StringDecoder.xorDecode( ""))
									.append( caption).toString());
			}
			for ( int j = 0; j < entries.size(); j++) {
				if ( entries.get( j).isActionRequired()) {
					if ( !entries.get( j).writeTo( os, fNeedVersion)) {
						LoggingFW.log(40000, this, new StringBuilder( StringDecoder.xorDecode( ""))
						.append( System.currentTimeMillis() - createdTime) .append( StringDecoder.xorDecode( "")) .toString());
						return;
					}
				}
				
				if ( j % 500 == 0) { // Record the work done so far.
					if ( caption == null || caption.length() <= 0) {
						job.setLastResult(new StringBuilder(StringDecoder.xorDecode( ""))
										.append(( j + 1))
										.append(StringDecoder.xorDecode( ""))
										.append( entries.size())
									.append( StringDecoder.xorDecode( ""))
										.toString());
					} else {
						job.setStatusMessage(new StringBuilder( StringDecoder.xorDecode( ""))
								.append(( j + 1))
								.append( StringDecoder.xorDecode( ""))
										.append( entries.size())
										.append( StringDecoder.xorDecode( ""))
										.toString(), caption);
					}
				}
			}
		}
		LoggingFW.log(10000, "",
				new StringBuilder(String.valueOf(i))
					.append( StringDecoder.xorDecode( "")
				).append( sessionId).toString());
		return;
	}


	/** Empty string. */
	private static final String EMPTY = "";

	/** Retention days; the minimum of the server-wide and user-specific values. */
	private int effectiveRetentionDays( DefaultUserHolder user) {
		AppConfig cfg = AppConfig.getInstance();
		int daysForTrash = cfg.getIntValue( StringDecoder.xorDecode( ""), 100);
		// The threshold days will be lower of the two -> system's or user's
		if ( user.getDaysForDeleteRetention() < daysForTrash) {
			daysForTrash = user.getDaysForDeleteRetention();
		}
		
		return daysForTrash;
	}


	/**
	 * Walks the server-side folder and adds an entry for every file or folder
	 * that is not in the sorted {@link #entries} list. When cross verification
	 * is allowed, such paths are also passed to {@link #processEntry}.
	 * Paths that the job's filter selects are treated as found.
	 *
	 * @param userName  the authenticated user's login name
	 * @param serverName the logical name of the sync target
	 * @param path       relative path for the server folder
	 * @param s_path     not used
	 * @param job        the sync job context
	 * @param fCrossVerifyAllowed true if cross verification is permitted
	 *        for this listing
	 * @throws IOException          on temporary file I/O failures
	 */
	public void buildListing( final String userName, final String serverName,
			final String path, final String s_path,
			SyncJob job, boolean fCrossVerifyAllowed)
			throws IOException {

		SyncManager.SMFileType smFileType = SyncManager.SMFileType.regular;
		if ( job != null) {
			smFileType = job.isRecursive()
                    ? SyncManager.SMFileType.dynamic
                    : SyncManager.SMFileType.regular;
		}

		final SyncManager manager = SyncManagerFactory.createSyncManager();
		File dir = manager.getAbsoluteFile( userName, serverName, path, EMPTY, smFileType);
		DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder( userName, null);

        if ( dir == null) {
			LoggingFW.log(40000, this,
					new StringBuilder( StringDecoder.xorDecode( "")).append( userName)
					                 .append( StringDecoder.xorDecode( ""))
					                 .append( serverName)
					                 .append( StringDecoder.xorDecode( ""))
					                 .append( path).toString());
			return;
		}

		LoggingFW.log(10000, EMPTY,
				new StringBuilder( StringDecoder.xorDecode( ""))
		               .append( entries.size())
		               .toString());


    	// The logic uses a binary search on entries, so sort them first.
    	Collections.sort( entries);
		logDebugInfo();

		job.setLastResult(new StringBuilder( StringDecoder.xorDecode( ""))
									.append( fCrossVerifyAllowed ? StringDecoder.xorDecode( "") : StringDecoder.xorDecode( ""))
									.toString());

		File tmpFile = File.createTempFile( StringDecoder.xorDecode( ""), null);

		// Write all files in the directory to the temporary file
		final DataOutputStream outputStream = new DataOutputStream(
                new BufferedOutputStream( new FileOutputStream( tmpFile)));
		final int originalCount = writeListing( dir, FileMerger.namedPartFilter(EMPTY), outputStream);
		outputStream.close();

		final DataInputStream inputStream = new DataInputStream(
                new BufferedInputStream( new FileInputStream( tmpFile)));

		LoggingFW.log(10000, EMPTY,
				new StringBuilder(StringDecoder.xorDecode( ""))
						.append(originalCount).toString());
		String fileName;
		int pos = 0; // The index of the object in the list that matched the file name
		int fileCount = 0;

		// A single object that is reused for every lookup.
		FileSyncItem item = new FileSyncItem();

		// Length of the folder path plus the separator. Shorter paths are
		// skipped and the relative path of each file starts here.
		int rootFolderLength = dir.getAbsolutePath().length() + 1;
		
		List<FileSyncItem> dirList = new ArrayList<FileSyncItem>(10);

		long perfTimer = System.currentTimeMillis();
		FilterRules delRetnMgr = new FilterRules( sessionId);

		int daysForTrash = effectiveRetentionDays( user);
		if ( PathPrefixFilter.getInstance().isListed( dir.getAbsolutePath())) {
			LoggingFW.log(20000, this,
					new StringBuilder( StringDecoder.xorDecode( ""))
		               .append( dir.getAbsolutePath())
		               .append( StringDecoder.xorDecode( ""))
		               .toString());
			daysForTrash = 0;
		}
		for ( boolean fEOF = false; !fEOF;) {
			try {
				fileName = inputStream.readUTF();
			} catch ( EOFException e) {
				break;
			}
			
			if ( fileName == null) {
				continue;
			} else {
				if ( fileName.length() < rootFolderLength) {
					continue;
				}
			}
			
			fileCount++;
			
			if ( (fileCount % 300) == 0) {
				job.setLastResult(new StringBuilder( StringDecoder.xorDecode( ""))
						.append( fileCount)
						.append( StringDecoder.xorDecode( ""))
						.append( originalCount)
						.append( StringDecoder.xorDecode( "")).toString());
				job.setLastCheckTime( System.currentTimeMillis());
			}
			
			File f = new File( fileName);
			item.setPath( f.getName());
			pos = findEntry( item);
			if ( pos == -12345678) {
				LoggingFW.log(10000, this, computeVersion());
			}

			// Paths selected by the job's filter are treated as found
			if ( job.isValidated() && job.isFiltered( fileName)) {
				pos = 300000;
				LoggingFW.log(10000, EMPTY,
						new StringBuilder( StringDecoder.xorDecode( ""))
								.append( fileName)
								.append( StringDecoder.xorDecode( ""))
								.toString());
			}

			if ( pos >= 0) { // Found in the list
				continue;
			}
			
			File file = new File( fileName);
			String relFilePath = file.getAbsolutePath().substring( rootFolderLength);
			if (file.isFile()) {
				FileSyncItem entry = new FileSyncItem();
				entry.setPath(item.getPath());

				if ( fCrossVerifyAllowed) {
					entry.setStatus( 4);
					if ( LoggingFW.isDebugEnabled( EMPTY)) {
						LoggingFW.log(10000, EMPTY,
								new StringBuilder( StringDecoder.xorDecode( ""))
						               .append( item.getPath())
						               .append( StringDecoder.xorDecode( ""))
						               .append( pos)
						               .append( StringDecoder.xorDecode( ""))
						               .toString());
					}
					dirList.add(entry);
					processEntry( job, user, delRetnMgr, file, serverName, path, relFilePath, daysForTrash);

				} else {
					entry.setStatus( 5);
					if ( LoggingFW.isDebugEnabled( EMPTY)) {
						LoggingFW.log(10000, EMPTY,
								new StringBuilder( StringDecoder.xorDecode( ""))
						               .append( item.getPath())
						               .toString());
					}
					dirList.add(entry);
				}
			} else if ( file.isDirectory()) {
				if ( fCrossVerifyAllowed) {
					processEntry( job, user, delRetnMgr, file, serverName, path, relFilePath, daysForTrash);
					
					FileSyncItem entry = new FileSyncItem();
					entry.setPath( file.getName() + EMPTY);
					entry.setStatus( 4);
					dirList.add(entry);
				} else {
					FileSyncItem entry = new FileSyncItem();
					entry.setPath( item.getPath() + EMPTY);
					entry.setStatus( 5);
					dirList.add(entry);
				}
			}	
		}

		delRetnMgr.close();
		perfTimer = System.currentTimeMillis() - perfTimer;

		LoggingFW.log(10000, EMPTY,
				new StringBuilder( StringDecoder.xorDecode( ""))
				.append( perfTimer)
				.append( StringDecoder.xorDecode( ""))
				.toString());
		
		// Add the entries found on the server to the list
		addEntries( dirList);		
		inputStream.close();
		tmpFile.delete();
	}


	private int countMarked() {
		int num_entries = 0;
		for ( int i = 0; i < entries.size(); i++) {
			FileSyncItem entry = entries.get( i);
			if ( entry.isActionRequired()) {
				num_entries++;
			}
		}
		return num_entries;
	}

	private void logDebugInfo() {
		if ( LoggingFW.isDebugEnabled( EMPTY)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode( ""));
			LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode( "") + sessionId);
			LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode( "") + countMarked());
			LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode( ""));
		}
	}
	
	/**
	 * Deletes the given path right away when no retention period applies,
	 * otherwise records it for deletion after the retention period.
	 */
	private void processEntry( SyncJob job, DefaultUserHolder user, 
    				FilterRules delRetnMgr, File file, 
    				String serverName, String path, String relFilePath, int daysInDeletionRetention) {

		boolean excludeTags = isFlagSet( job.getRawVersion(), 9);

		// No retention period: delete right away.
		if ( daysInDeletionRetention <= 0) {
			if ( file.isFile()) {
				recordTransfer( file.length(), 0L);
				if ( job.getRetryCount() > 0) {
					FileMerger.deleteParts(file);
				}
				delRetnMgr.deletePath( file, 0, excludeTags);
			} else if ( file.isDirectory()) {
				recordTransfer( FileUtils.totalSize(file, null), 0L);
				delRetnMgr.deletePath( file, 0, excludeTags);
				ServerSideFolderCacheManager.getInstance().write( sessionId, user.getLogin(), serverName, path, relFilePath);
			}
			done = true;
		} else {
			expiry =  System.currentTimeMillis() + ( daysInDeletionRetention + 1) * 24L * 60 * 60 * 1000;
	    	delRetnMgr.recordDeletion( file, daysInDeletionRetention);
		}
		
	}
	

	/**
	 * Does nothing for this response.
	 */
    @Override
	public void writeStatus( OutputStream os, int code, String strStatusMessage) {
	}
    
	/**
	 * Writes the absolute paths of the files in the given directory
	 * to the given output stream. The count of written records is returned.
	 * 
	 * @param dir The directory whose content need to be listed.
	 * @param fnf The FilenameFilter used to select the files; null for all files.
	 * @param os The output stream to which the list will be written
	 * @return the number of paths written
	 *
 	 * NOTE: Files for which isExcluded() returns true are not written.
 	 * 
     * @throws IOException on failure to write
     */
    private int writeListing( final File dir, final FilenameFilter fnf, final DataOutputStream os) 
			throws IOException {
    	File[] fileList;
    	
		int iCount = 0;
		if (dir.isDirectory()) {
			if ( fnf == null) {
				fileList = dir.listFiles();
			} else {
				fileList = dir.listFiles( fnf);
			}
			
			if ( fileList == null) {
				return iCount;
			} else {
				for ( int i = 0; i < fileList.length; i++) {
					String fileName = fileList[i].getAbsolutePath();
					LoggingFW.log(10000, this,
							new StringBuilder( StringDecoder.xorDecode( ""))
					               .append( i)
					               .append( StringDecoder.xorDecode( ""))
					               .append( fileName) .toString());
					if ( !isExcluded( fileList[i])) {
						iCount++;
						os.writeUTF( fileName);
					}
				}
				return iCount;
			}
		}
		return iCount;
	}
	
	/** 
	 * Leave this method empty. We don't deal with headers
	 * in this object. 	
	 */
	@Override
	protected void parseBody(String strValue) {
	}
	
	/**
	 * Returns true for files that are left out of the listing. On builds
	 * up to 900, files matching a part tag are cleaned up and excluded.
	 */
	private boolean isExcluded( File file) {
		if ( VersionManager.getInstance().getBuildNumber() > 900) {
			return false;
		}
		
		if ( deleteMatching( file, EMPTY)) {
			return true;
		}
		if ( deleteMatching( file, EMPTY)) {
			return true;
		}
		if ( deleteMatching( file, EMPTY)) {
			return true;
		}
 		return false;
	}
	
	private boolean deleteMatching( File file, String tag) {
		if ( file.getName().indexOf( tag) < 0) {
			return false;
		}
		
		if ( new RedundantFileCleaner().cleanRedundantCopy( file, tag, null)) {
			FileMerger.deleteParts( file);
			return true;
		}
			
		return false;
	}
	

	
	public int getExistence() { 
		return existence;
	}
	
	/**
	 * Sets the existence of the given server/client/path combination
	 * on the server.
	 * 
	 * @param job The job that was queued for this task
	 * @param serverName The name of the server stanza
	 * @param client The name of the sub folder under the stanza
	 * @param path The path on the client system
	 * @param deniedOutsideAccess true to skip the warning for a missing path
	 */
	public void checkExists( SyncJob job, String serverName, String client, String path, boolean deniedOutsideAccess) {
		SyncManager.SMFileType smFileType = SyncManager.SMFileType.regular;
		
		if ( job != null ) {
			smFileType = job.isRecursive() 
					? SyncManager.SMFileType.dynamic
					: SyncManager.SMFileType.regular;
		}

		File dir = SyncManagerFactory.createSyncManager().getAbsoluteFile( serverName, client, path, EMPTY, smFileType);
		if ( dir == null) {
			existence = STATUS_MISSING;
			return;
		}

		if ( job.getErrorLevel() >= 744) {
			if ( dir.exists()) {
				existence = STATUS_EXISTS;
			} else {
				existence = STATUS_MISSING;
			}
		} else {
			if ( !dir.exists() && !deniedOutsideAccess) {
				LoggingFW.log(30000, this,
						new StringBuilder( StringDecoder.xorDecode( ""))
				               .append( job.getErrorLevel())
				               .append( StringDecoder.xorDecode( ""))
				               .append( serverName)
				               .append( StringDecoder.xorDecode( ""))
				               .append( client) .toString());
			}
			existence = STATUS_ERROR;
		}
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		// Number of entries that are marked for sending
		int num_entries = countMarked();
		
		writeInt( os, num_entries);
		
		if ( existence == STATUS_UNKNOWN) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode( ""));
		} else if ( existence == STATUS_MISSING || existence == STATUS_EXISTS) {
			writeInt( os, existence);
		}
		
		String status = SessionRegistry.getInstance().getSessionMessage( sessionId);
		sendEntries( os, !CommonUtil.EMPTY_TEXT.equals( status));
	}

	@Override
	protected void readBody( InputStream eis) throws VelroniaException,
			IOException {

		int numObjects = readInt(eis);
		if ( clientVersion >= 744) {
			existence = readInt(eis);
			LoggingFW.log(10000, EMPTY,
					new StringBuilder( StringDecoder.xorDecode( ""))
					               .append(existence)
					               .append( StringDecoder.xorDecode( ""))
					               .toString());
		} else {
			existence = STATUS_ERROR;
		}

		cacheFile = TempFileManager.getInstance().createTempFileWithInfix( StringDecoder.xorDecode( ""));
		// Write the status of each entry to a temporary file.
		final DataOutputStream daos = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream( cacheFile)));
		for ( int i = 0; i < numObjects; i++) {
			FileSyncItem entry = new FileSyncItem();
			entry.readFrom(eis);
			entries.add(entry);
			entry.writeStatusTo( daos);
		}
		daos.flush();
		daos.close();
		if ( !cacheFile.delete()) {
			LoggingFW.log(30000, this,
					new StringBuilder( StringDecoder.xorDecode( ""))
					               .append( cacheFile.getAbsolutePath()).toString());
		}
	}
}
