package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.NameFilterFactory;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.FileRecord;
import com.velronia.syncrify.client.PendingEntry;
import com.velronia.syncrify.client.PendingItemsLoader;
import com.velronia.syncrify.client.BaseSyncTask;
import com.velronia.syncrify.client.StringCodec;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.util.FolderCacheEntry;
import com.velronia.syncrify.util.SyncDeleteCleaner;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.RedundantFileCleaner;
import com.velronia.syncrify.util.FileMerger;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.ServerSideFolderCacheManager;
import com.velronia.syncrify.util.SyncManagerFactory;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request to transfer a single folder from the client to the server. The client
 * will send the name of the folder along with the last modified time and size
 * of each file in that folder.
 * 
 */
public class SingleFolderInitialRequestHandler extends SyncResponse {
    
	/** Suffixes of helper files that are checked while listing a folder */
	private static final List<String> SKIPPED_SUFFIXES = new ArrayList<String>();
	static {
		SKIPPED_SUFFIXES.add( ".decrypted");
		SKIPPED_SUFFIXES.add( ".encrypted");
		SKIPPED_SUFFIXES.add( ".original");
		SKIPPED_SUFFIXES.add( FileVersion.suffix);
		// Sync delete marker suffixes
		SKIPPED_SUFFIXES.add( "._synDeletedFile");
		SKIPPED_SUFFIXES.add( "._synDeletedDir");

	}
	
    private String relativePath;		// Path of the folder relative to the root

    private String owner;
    
    private StringCodec		fileMapper;
    private boolean 		mapped;
    
    private List<String>	skipList;
    
    private List<FileRecord> results = new ArrayList<FileRecord>();
           
    private String	basePath;				// base path of home directory
    private int		flags;					// Execution flags
    private int		fileCount;				// Number of files in this folder
    private String	rootPath;
    private boolean	hasDeleted;				// Set when the client reports an entry that no longer exists on its side

    private String	excludes;				// All excluded file extensions
    
    private static final String SINGLE_FOLDER_LOG_TAG = "SingleFolderInitialRequestC2S";
    private static final String TWO_WAY_DELETE_LOG_TAG = "TwoWaySyncDelete";

    private String syncProfile;
    private int clientBuild;
    private int mode;
    
    private String account;		// Account ID, if applicable
    private BaseSyncTask progressListener;
    
    /**
     * Sets the owner of the folder
     * @param owner
     */
    public void setOwner( String owner) {
    	this.owner = owner;
    }
    
    @Override
    public void writeStatus( OutputStream out, int status, String note) {
    }

    

    /**
     * Returns a list of all files that should be skipped because they are already scanned
     * @return
     */
    public List<String> getSkipList() {
    	return skipList;
    }
        
    private void writeFolderListing( final OutputStream out,  PatternFileFilter filter) {    	
    	// Next write the entries
    	File relFolder = new File( basePath, relativePath);
    	File relFolder2;
    	
    	if ( mapped) {
    		relFolder2 = new File( fileMapper.encode( relFolder.getAbsolutePath()));
    	} else {
    		relFolder2 = relFolder;
    	}

    	
    	LoggingFW.log(
    			10000,
    			SINGLE_FOLDER_LOG_TAG,
    			StringDecoder.xorDecode("") + relFolder2.getAbsolutePath());

    	File[] all;
    	if ( filter == null) {
    		all = relFolder2.listFiles();	
    	} else {
    		LoggingFW.log(
    				10000,
    				SINGLE_FOLDER_LOG_TAG,
    				StringDecoder.xorDecode(""));
    		all = relFolder2.listFiles( filter);
    	}
    	
    	// Special case - a folder with a particular name is not listed when the property is set
    	if ( relFolder2.getName().equals( StringDecoder.xorDecode("")) &&
    			System.getProperty( StringDecoder.xorDecode(""), "false").equals( StringDecoder.xorDecode("")))
    		all = null;
    	
    	fileCount = 0;
    	
    	if ( all == null) {
    		String msg = StringDecoder.xorDecode("") + relFolder2.getAbsolutePath() + StringDecoder.xorDecode("") + relativePath;
    		
    		if ( filter != null) {
    			msg = msg + StringDecoder.xorDecode("") + filter.toString() + StringDecoder.xorDecode("");
    		}
    		
    		LoggingFW.log(
    				40000,
    				this,
    				msg);
    		
    		// Create a file record of the error
    		FileRecord fr = new FileRecord();
    		fr.setPath( msg);
    		fr.setKind( 6);
    		
    		fr.setRevisionAndSize( 0L, 0L);
    		results.add( fr);
    		
    		// Also send a corresponding entry to newer clients so that the client can react.
    		if ( this.clientBuild >= 1076) {
    			FileEntry fileEntry = FileEntry.fromName( relFolder2.getAbsolutePath());
    		
    			fileEntry.writeTo(out, sessionId);
    		}
    		
    		return;
    	} 
    	
    	LoggingFW.log(
    			10000,
    			SINGLE_FOLDER_LOG_TAG,
    			StringDecoder.xorDecode("") + all.length);    	
    	
    	
    	for ( int i = 0; i < all.length; i++) {
    		// The mapped file is used for the size and time stamp
    		File mappedFile;
    		if ( mapped) {
    			mappedFile = new File( fileMapper.decode( all[ i].getAbsolutePath()));
    		} else {
    			mappedFile = all[ i];
    		}
    		
    		// Check if the file needs to be backed up
    		if ( skipList != null && skipList.contains( all[ i].getAbsolutePath())) {
    			LoggingFW.log(
    					10000,
    					SINGLE_FOLDER_LOG_TAG,
    					StringDecoder.xorDecode("") + all[ i].getAbsolutePath());
    			continue;
    		}
    		
    		// Builds in this range move redundant copies out of the folder instead of listing them
    		if ( VersionManager.getInstance().getBuildNumber() >= 891 && VersionManager.getInstance().getBuildNumber() < 899) {
        		File syncrifyMonitor = new File( TempFileManager.getInstance().getTempFolderLocation(), StringDecoder.xorDecode(""));
        		syncrifyMonitor.mkdirs();
        		
        		if ( all[ i].getName().endsWith( ".decrypted")) {
        			LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG,
        					StringDecoder.xorDecode("") + all[ i].getAbsolutePath());

    				RedundantFileCleaner rfc = new RedundantFileCleaner();
    				rfc.cleanRedundantCopy( all[ i], ".decrypted", syncrifyMonitor);
    				// The redundant copy is never listed
    				continue;
        		} else if ( all[ i].getName().endsWith( ".encrypted")) {
        			LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG,
        					StringDecoder.xorDecode("") + all[ i].getAbsolutePath());

    				RedundantFileCleaner rfc = new RedundantFileCleaner();
    				rfc.cleanRedundantCopy( all[ i], ".encrypted", syncrifyMonitor);
    				// The redundant copy is never listed
    				continue;
        		} else if ( all[ i].getName().endsWith( ".original")) {
        			LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG,
        					StringDecoder.xorDecode("") + all[ i].getAbsolutePath());

    				RedundantFileCleaner rfc = new RedundantFileCleaner();
    				rfc.cleanRedundantCopy( all[ i], ".original", syncrifyMonitor);
    				// The redundant copy is never listed
    				continue;
        		} 
    		}

    		// Matching a skipped suffix currently has no effect on the listing
    		if ( System.getProperty( StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals( StringDecoder.xorDecode(""))) {
    			Iterator it = SKIPPED_SUFFIXES.iterator();
    			while ( it.hasNext()) {
    				String suffix = ( String) it.next();
    				if ( all[ i].getName().endsWith( suffix)) {
    				}
    			}
    		}
    			
    		FileEntry entry = new FileEntry();
    		entry.setName( all[ i].getName());
    		
    		if ( all[ i].isDirectory()) {
    			entry.setSize( -2L);	// A size of -2 marks a folder
    			LoggingFW.log(
    					10000,
    					SINGLE_FOLDER_LOG_TAG,
    					all[ i].getAbsolutePath() + StringDecoder.xorDecode(""));    			
    		} else if ( all[ i].isFile()) {
    			entry.setSize( mappedFile.length());
    			LoggingFW.log(
    					10000,
    					SINGLE_FOLDER_LOG_TAG,
    					all[ i].getAbsolutePath() + StringDecoder.xorDecode(""));
    			fileCount++;
     		} else {
    			// Not a folder nor a file. Just skip this entry
        		LoggingFW.log(
        				10000,
        				SINGLE_FOLDER_LOG_TAG,
        				all[ i].getAbsolutePath() + StringDecoder.xorDecode(""));
    			continue;
    		}
    		
    		if ( progressListener != null) {
    			progressListener.addEntry( all[ i]);
    		}
    		
    		// If the file does not have a last modified time yet, add it and use it henceforth
    		long lastModified = mappedFile.lastModified();
    	        				
    		if ( lastModified < 0) {
    			lastModified = System.currentTimeMillis();
    			all[ i].setLastModified( lastModified);
    			LoggingFW.log(
    					30000,
    					this,
    					StringDecoder.xorDecode("") + all[ i].getAbsolutePath() + StringDecoder.xorDecode(""));	        				
    		}
    				
    		entry.setModified( lastModified);
        	
    	
        	LoggingFW.log(
        			10000,
        			SINGLE_FOLDER_LOG_TAG,
        			StringDecoder.xorDecode("") + all[ i].getAbsolutePath() + StringDecoder.xorDecode(""));    		
        	
    		entry.writeTo( out, sessionId);
    	}
    	
		// If the progress listener holds pending items for this folder, send them as well
		if ( progressListener != null && progressListener.getFormatVersion() == BaseSyncTask.VERSION_TWO) {
			List pendingItems = ((PendingItemsLoader) progressListener).getPendingItems();
			
			for ( int i = 0; i < pendingItems.size(); i++) {
				FileEntry entry = new FileEntry();
				entry.setName( (( PendingEntry) pendingItems.get( i)).getName());
	
				// -3 marks a file, -4 a folder
				entry.setSize( (( PendingEntry) pendingItems.get( i)).isFile() ? -3L : -4L);
				entry.setModified( (( PendingEntry) pendingItems.get( i)).getTimestamp());
		        	
	    		entry.writeTo( out, sessionId);
			}
		}
		
		if ( progressListener != null) {
			LoggingFW.log(
					10000,
					SINGLE_FOLDER_LOG_TAG,
					StringDecoder.xorDecode("") + relFolder2.getAbsolutePath());
			
			progressListener.writeStatus();
		}

    }
    
    public void setSkipList( List<String> theList) {
    	skipList = theList;
    }

    
    /**
     * Reads the client's listing and writes the result back.
     * @param theRequest
     * @param theResponse
     * @param inStream InputStream to read the data from
     * @param out OutputStream to write the data back
     */
    @Override
    public void serve( 
    		HttpServletRequest theRequest,
    		HttpServletResponse theResponse,    		
    		InputStream inStream,
    		OutputStream out
    		) throws IOException {
    	
		SyncJob sj = SessionRegistry.getInstance().expireSession( sessionId);
    	if ( sj == null) {
    		StatusResponse stat = new StatusResponse( sessionId, 0);
    		stat.setStatusMessage( 3, StringDecoder.xorDecode(""));
    		stat.writeTo(out);
    		return;
    	}
    	
    	long t1 = System.currentTimeMillis();
    	
    	SyncManager.SMFileType smFileType = SyncManager.SMFileType.regular;
    	
    	if ( sj.isRecursive()) {
    		smFileType =  SyncManager.SMFileType.dynamic;
    	}
    	
    	SyncManager sm = SyncManagerFactory.createSyncManager();
    	File absFile = sm.getAbsoluteFile( account, syncProfile, rootPath, StringDecoder.xorDecode(""), smFileType);
    	
		if ( absFile == null || hasParentReference( rootPath) || hasParentReference( relativePath)) {
            StatusResponse stat = new StatusResponse( sessionId, 0);
            stat.setStatusMessage( 3, StringDecoder.xorDecode(""));
            stat.writeTo(out);
            return;
		}
		
		sj.setPassNumber( mode);
    	
    	LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, StringDecoder.xorDecode(""));
    	LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, 
    			StringDecoder.xorDecode("") + rootPath + StringDecoder.xorDecode("") + relativePath + StringDecoder.xorDecode("") + sessionId);
    	
    	if ( LoggingFW.isDebugEnabled( StringDecoder.xorDecode(""))) {
    		/* Debug - sleep */
    		CommonUtil.sleep( 120000);
    	}
    	
    	FileListing fileList = readChangeList( inStream, sj);
    	
    	LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, 
    			StringDecoder.xorDecode("") + relativePath + StringDecoder.xorDecode("") + sessionId);

    	// An empty listing for a missing parent folder creates the parent folder
    	if ( fileList.getEntries().size() == 0 && !isFlagSet( sj.getRawVersion(), 3) && !absFile.getParentFile().exists()) {
	        absFile.getParentFile().mkdirs();
		}
        	    
        sendFolderData( out, sj, fileList, extractBuildPrefix( 3));
        
        boolean isSnapshot = isFlagSet( sj.getRawVersion(), 3);
        
        if ( LoggingFW.isDebugEnabled( "ServerSideFolderCacheManager")) {
       		LoggingFW.log(
       				10000,
       				"ServerSideFolderCacheManager",
       				StringDecoder.xorDecode("") + relativePath + StringDecoder.xorDecode("") + fileList.checkFreeSpace() +
       				StringDecoder.xorDecode("") + isSnapshot);        
        }
        
    	if ( fileList.checkFreeSpace() && !isSnapshot) {
       		LoggingFW.log(
       				10000,
       				"ServerSideFolderCacheManager",
       				StringDecoder.xorDecode("") + relativePath + StringDecoder.xorDecode(""));
       		
    		ServerSideFolderCacheManager.getInstance().write( sessionId, account, syncProfile, rootPath, relativePath);
    	}
    	
    	if ( !isSnapshot && fileList.getExpiry() > System.currentTimeMillis()) {
        	ServerSideFolderCacheManager.getInstance().writeEntry( 
        			sessionId,
        			account,
        			syncProfile, 
        			rootPath, 
        			relativePath,
        			fileList.getExpiry());
    	}
    	
    	long t2 = System.currentTimeMillis();   	

    	String duration = CommonUtil.formatDuration( t2-t1);
    	LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, 
    			StringDecoder.xorDecode("") + relativePath + 
    			StringDecoder.xorDecode("") + sessionId + 
    			StringDecoder.xorDecode("") + duration);
    	
    	sj.setLastResult( StringDecoder.xorDecode("") + duration + StringDecoder.xorDecode("") + relativePath);
    }


	/**
	 * @return
	 */
	public String getSyncProfile() {
		return syncProfile;
	}


	/**
	 * @return
	 */
	public String getRelativePath() {
		return relativePath;
	}

	/**
	 * @return
	 */
	@Override
	protected String getHeaderText() {
		return "";
	}


	/**
	 * @param flags Execution flags
	 */
	public void setFlags( int flags) {
		this.flags = flags;		
	}

	/**
	 * @param i
	 */
	public void setClientBuild(int i) {
		clientBuild = i;		
	}

	/**
	 * @param httpListener
	 */
	public void setProgressListener(BaseSyncTask httpListener) {
		progressListener = httpListener;
	}

	/**
	 * @return
	 */
	public String getExcludes() {
		return excludes;
	}


	/**
	 * @param mode int value
	 */
	public void setMode( int mode) {
		this.mode = mode;
		
	}


	/**
	 * Writes a delete marker next to the given file or folder
	 * @param t
	 * @param srcFile
	 */
	private void writeDeleteMarker( long t, File srcFile, String txt, boolean isFile) {
		File f;
		
		if ( isFile) {
			f = new File( srcFile.getAbsolutePath() + "._synDeletedFile");
		} else {
			f = new File( srcFile.getAbsolutePath() + "._synDeletedDir");
		}

		Properties prop = new Properties();
		prop.put( StringDecoder.xorDecode(""), t + "");
		prop.put( "creationDate", System.currentTimeMillis() + "");
		prop.put( StringDecoder.xorDecode(""), txt);
		
		try {
			LoggingFW.log( 10000, TWO_WAY_DELETE_LOG_TAG, StringDecoder.xorDecode("") + f.getAbsolutePath() + StringDecoder.xorDecode(""));
		
			OutputStream os = new FileOutputStream( f);
			prop.store( os,  StringDecoder.xorDecode("") + srcFile.getAbsolutePath());
			os.close();

			if ( !f.exists()) {
				LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + f.getAbsolutePath());
			} else {
	    		LoggingFW.log( 10000, TWO_WAY_DELETE_LOG_TAG, StringDecoder.xorDecode("") + f.getAbsolutePath());
			}
			
			// Only a file marker is time stamped
			if ( !isFile) {
				return;
			}
		
			f.setLastModified( t);
		
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("")+ e.getMessage());
		}		
		
	}



    /**
     * Reads a request from the client. This request is just a single folder
     */
    @Override
    protected void readBody( InputStream in) throws VelroniaException, IOException {
        flags = readInt( in);
        mode = readInt( in);
        account = readString( in, 1048576);
        owner = readString( in, 1048576);
        syncProfile = readString( in, 1048576);
        rootPath = readString( in, 1048576);
        relativePath = readString( in, 1048576);
        basePath = readString( in, 1048576);
        excludes = readString( in, 1048576);
        
       	LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, 
    			StringDecoder.xorDecode("") + relativePath + StringDecoder.xorDecode("") + sessionId);        
    }




	/**
	 * @return the results
	 */
	public List<FileRecord> getResults() {
		return results;
	}


	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}


	/**
	 * @return
	 */
	public String getOwner() {
		return owner;
	}


	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	
	public String getAccount() {
		return account;
	}


	/**
	 * Checks whether all bits of the given flag are set
	 * @param type Flag to check
	 * @return true if the flag is set. False otherwise
	 */
	protected boolean extractBuildPrefix( int type) {
		if ( ( flags & type) == type)
			return true;
				
		return false;
	}


	/**
	 * @return
	 */
	public String getRootPath() {
		return rootPath;
	}


	/**
	 * @param string
	 */
	public void setExcludes(String string) {
		excludes = string;
	}


	/**
	 * @param flag
	 */
	public void addFlags(int flag) {
		flags = flags | flag;		
	}


	/**
	 * @param in
	 * @throws IOException 
	 */
	private FileListing readChangeList(InputStream in, SyncJob sj) throws IOException {
		FileListing fileList;
		fileList = new FileListing( this.sessionId, 0);
		fileList.setClientVersion( VersionManager.getInstance().getBuildNumber());
		String header = sj.getMessage();
		int threadCount = sj.getThreadCount();
		
		boolean d2ds = !CommonUtil.PATH_SEPARATOR.equals( header);
		
		int i = 0;
		
		long t1 = System.currentTimeMillis();
		LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, StringDecoder.xorDecode("") + sessionId);

		sj.setIgnoreErrors( false);
		sj.setLastResult( StringDecoder.xorDecode(""));
		
    	boolean isSnapshot = isFlagSet( sj.getRawVersion(), 3);
		
    	SyncManager.SMFileType smFileType = SyncManager.SMFileType.regular;
    	
    	if ( sj != null) {
        	if ( sj.isRecursive()) {
        		smFileType = SyncManager.SMFileType.dynamic;
        	}
    	}
    	
    	File folderName = null;
		
		do {	
			FileSyncItem fsi;
			FileEntry fe;
						
			fe = new FileEntry();
			fe.readFrom( in, d2ds);

			if ( fe.getSize() == -1L && fe.getModified() == 0L) {
				sj.setIgnoreErrors( true);
				
				// Remove expired delete markers in the folder
				if ( folderName != null) {
					long	days = AppConfig.getInstance().getIntValue( StringDecoder.xorDecode(""), 10);
					
					SyncDeleteCleaner sdc = new SyncDeleteCleaner();
					sdc.deleteExpired( folderName, 86400000L * days);
				}
				
				break;		// Signals the end of stream
			}
			
			// -3001 means that the entry no longer exists on the client
			if ( fe.getModified() == -3001L) {
				LoggingFW.log(
						30000, 
						this, 
						StringDecoder.xorDecode("") + fe.getName());

				fsi = new FileSyncItem();
				fsi.setPath( new File( fe.getName()).getName());
				fsi.setStatus( 1);
				
				fileList.addEntry( fsi);
				
				hasDeleted = true;
				
				continue;
			}
			
			if ( hasParentReference( fe.getName())) {
				LoggingFW.log(
						30000, 
						this, 
						"Skipping entry that refers to a parent folder: " + fe.getName());
				continue;
			}
			
			fsi = new FileSyncItem();	
			fsi.setPath( fe.getName());
			
			SyncManager sm = SyncManagerFactory.createSyncManager();
			File master = sm.getAbsoluteFile( account, syncProfile, rootPath, 
					relativePath + CommonUtil.PATH_SEPARATOR + fe.getName(), smFileType);
			
			// Remember the first existing folder for the cleanup at the end of the stream
			if ( folderName == null && master.exists()) {
				folderName = master.getParentFile();
			}
			
			fileList.setCaption( relativePath);
			
			// A size of -2 marks a folder
			if ( fe.getSize() == -2L) {
				// Is there a delete marker for this folder?
				File syncDeleted = new File( master.getAbsolutePath() + "._synDeletedDir");
				
				if ( syncDeleted.exists()) {
					if ( sj.getVersionType() != 0) {
						fsi.setPath( fe.getName());
						fsi.setStatus( 6);
						fileList.addEntry( fsi);
						continue;
					}

					syncDeleted.delete();

					LoggingFW.log( 20000, this, 
							StringDecoder.xorDecode("") + master.getAbsolutePath() + 
							StringDecoder.xorDecode("") + sj.getLabel());
				}
				
				if ( !master.exists() && !isSnapshot) {
					master.mkdirs();
				}

				fsi.setPath( fe.getName());
				fsi.setStatus( 1);
				fileList.addEntry( fsi);
				continue;
					
			} else if ( fe.getSize() == -3L || fe.getSize() == -4L) {
				// -3 is a deleted file, -4 a deleted folder
				long deleteTime = fe.getModified() - sj.getThreadCount();
				long lastModified = 0;
				boolean deleteNow = false;
				if ( fe.getSize() == -3L) {
					LoggingFW.log(
							10000,
							TWO_WAY_DELETE_LOG_TAG,
							master.getName() + StringDecoder.xorDecode(""));

					lastModified = master.lastModified();
					if ( deleteTime - FileSyncItem.TIME_TOLERANCE_MS <= lastModified) {
						deleteNow = true;
					}					
				} else if ( fe.getSize() == -4L) {
					LoggingFW.log(
							10000,
							TWO_WAY_DELETE_LOG_TAG,
							master.getName() + StringDecoder.xorDecode(""));
					if ( CommonUtil.getSize( master, (FilenameFilter) null) < deleteTime) {
						deleteNow = true;
					}
				}
				
				if ( master.exists() && deleteNow) {
					writeDeleteMarker( deleteTime, master, sj.getLabel(), fe.getSize() == -3L);

					if ( sj.hasCurrentDir( false) || sj.isRecursive()) {
						FolderCacheEntry entry = new FolderCacheEntry(
								rootPath, 
								relativePath,
								-1L,
								sj.getBackupName(),
								sj.isRecursive());
						
						if ( sj.isRecursive()) {
							sj.addEntry( entry);
						} else {
							sj.addPendingItem( entry);
						}
					}

					if ( fe.getSize() == -3L) {
						// Remove the part files first
						if ( sj.getRetryCount() > 0) {
							FileMerger.deleteParts( master);
						}
						
						if ( !master.delete()) {
							LoggingFW.log(
									30000, 
									this, 
									StringDecoder.xorDecode("") + master.getAbsolutePath() + StringDecoder.xorDecode(""));
						} else {
							LoggingFW.log(
									10000,
									TWO_WAY_DELETE_LOG_TAG,
									StringDecoder.xorDecode("") + master.getAbsolutePath());
						}
					} else {
						// Remove the folder
						if ( !FileUtils.deleteRecursively( master)) {
							LoggingFW.log(
									30000, 
									this, 
									StringDecoder.xorDecode("") + master.getAbsolutePath() + StringDecoder.xorDecode(""));
						} else {
							LoggingFW.log(
								10000,
								TWO_WAY_DELETE_LOG_TAG,
								StringDecoder.xorDecode("") + master.getAbsolutePath());
						}
					}
					
					// We will treat this as a processed file
					sj.incrementProcessedCount();
					continue;
				}
			} 
					
			// For all other files, decide what needs to be done with it
			long blobSize = 0;
			
			if ( master.exists()) {
				blobSize = master.length();
			}
			
			int passNum = sj.getPassNumber();
			if ( sj.isRecursive()) {
				passNum = sj.isExtendedMode() ? ProjectManager.getInstance().readSystemProperty( false).hashCode() : 0;
			}
			
			fsi.decideAction( sj.getVersionType(),
					master,
					fe,
					account, 
					syncProfile,
					rootPath,
					threadCount,
					extractBuildPrefix( 2),
					passNum,
					sj.isSkipped(),
					sj.getPriority(),
					isFlagSet( sj.getRawVersion(), 3),
					extractBuildPrefix( 3),
					isFlagSet( sj.getRawVersion(), 11)
					);
			
			// The file existed before the decision but is gone now
			if ( blobSize > 0 && !master.exists()) {
				recordTransfer( blobSize, 0L);
			}
			
			if ( LoggingFW.isDebugEnabled( SINGLE_FOLDER_LOG_TAG)) {
				LoggingFW.log(
						10000,
						SINGLE_FOLDER_LOG_TAG,
						StringDecoder.xorDecode("") + master.getAbsolutePath() + 
						StringDecoder.xorDecode("") + fsi.describeStatus() + StringDecoder.xorDecode("") + syncProfile + 
						StringDecoder.xorDecode("") + rootPath + StringDecoder.xorDecode("") + fe.getName() +
						StringDecoder.xorDecode("") + sessionId);
			}
			
			// Increment the counter for progress reporting
			i++;
			
			if ( i % 2000 == 0) {
				if ( sj != null) {
					sj.setLastResult( StringDecoder.xorDecode("") + i + StringDecoder.xorDecode(""));
				}

				LoggingFW.log(
						10000,
						SINGLE_FOLDER_LOG_TAG,
						i + StringDecoder.xorDecode("") + sessionId);				
			}
			
			// Only entries with a status are sent back to the client
			if ( fsi.getStatus() != 0) {
				fileList.addEntry( fsi);
			}
			
			if ( fsi.getStatus() == 1) {
				sj.incrementProcessedCount();
			}

			if ( fsi.getStatus() == 4 ||
					fsi.getStatus() == 3 ||
					fsi.getStatus() == 5 ||
					fsi.getStatus() == 2) {
				fileList.setDone( true);
			}
		} while ( true);
		
		long t2 = System.currentTimeMillis();
		LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, 
				StringDecoder.xorDecode("") + ( t2 - t1) + StringDecoder.xorDecode("") + sessionId);	
		
		return fileList;
	}



	/**
	 * Checks whether the given path contains a ".." segment
	 * @param path Path to check
	 * @return true if any segment of the path is ".."
	 */
	private static boolean hasParentReference( String path) {
		if ( path == null) {
			return false;
		}
		for ( String part : path.split( "[/\\\\]")) {
			if ( part.equals( "..")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * @param string
	 */
	public void setRelativePath(String string) {
		relativePath = string;
	}


	/**
	 * @return
	 */
	public int getFileCount() {
		return fileCount;
	}


	/**
	 * @param string
	 */
	public void setAccount(String string) {
		account = string;		
	}


	/**
	 * @param mapper
	 */
	public void setFileMapper( StringCodec mapper) {
		fileMapper = mapper;
		mapped = true;
	}


	/**
	 * @return
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Sends the folder data to the client
	 */
	private void sendFolderData( OutputStream out, SyncJob sj, FileListing fileList, boolean isMirror) throws IOException {   
    	// Anytime we write a lot of data, lets make sure that we update the session status
    	SessionRegistry.getInstance().touchSession( sessionId);

    	if ( sj.isIgnoreErrors() && !hasDeleted && extractBuildPrefix( 1) && 
    			!isFlagSet( sj.getRawVersion(), 3) && !isMirror) {
    		sj.setLastResult( StringDecoder.xorDecode(""));
    		LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, StringDecoder.xorDecode("") + sessionId + 
    				StringDecoder.xorDecode("") + relativePath);
    		fileList.buildListing( account, syncProfile, rootPath + CommonUtil.PATH_SEPARATOR + relativePath, relativePath, sj, true);
    		LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, StringDecoder.xorDecode("") + sessionId + 
    				StringDecoder.xorDecode("") + relativePath);
    	}
    	
    	// Anytime we write a lot of data, lets make sure that we update the session status
    	SessionRegistry.getInstance().touchSession( sessionId);
    	
    	if ( !sj.isIgnoreErrors()) {
    		LoggingFW.log( 30000, this, StringDecoder.xorDecode(""));
    	}
    	
		if ( extractBuildPrefix( 2)) {
	    	sj.setLastResult( StringDecoder.xorDecode(""));
	    	LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, 
				StringDecoder.xorDecode("") + sessionId);
	        fileList.buildListing( account, syncProfile, rootPath + CommonUtil.PATH_SEPARATOR + relativePath, relativePath, sj, false);
		}
		
		LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, 
				StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + relativePath);		
        fileList.checkExists( sj, account, syncProfile, rootPath + CommonUtil.PATH_SEPARATOR + relativePath,  
        		extractBuildPrefix( 1));
        
    	SessionRegistry.getInstance().touchSession( sessionId);
        
		LoggingFW.log( 10000, SINGLE_FOLDER_LOG_TAG, 
				StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + relativePath);		      
        
        // Write the file listing
        fileList.writeTo(out);
        
    	// Anytime we write a lot of data, lets make sure that we update the session status
    	SessionRegistry.getInstance().touchSession( sessionId);        
	}


	/**
	 * @param string
	 */
	public void setSyncProfile(String string) {
		syncProfile = string;		
	}


	/**
	 * @param sessionid
	 * @param timeStamp
	 */
	public SingleFolderInitialRequestHandler(int sessionid, long timeStamp) {
		super( sessionid, 0);
		
		skipList = new ArrayList<String>();
		progressListener = null;
		mapped = false;
		fileMapper = null;		
	}


	@Override
	protected void parseBody(String theBody) {
	}
	
    /**
     * Writes the request and the folder listing
     *
     */
    @Override
    protected void writeBody( OutputStream out) throws IOException {
    	// First write the flags
        writeInt( out, flags);
        writeInt( out, mode);
        writeString( out, account);
        writeString( out, owner);
        writeString( out, syncProfile);
        writeString( out, rootPath);
        writeString( out, relativePath);
        writeString( out, basePath);
        writeString( out, excludes);
        
        PatternFileFilter filter = null;
        if ( excludes != null && excludes.length() > 0) {
        	NameFilterFactory nff = new NameFilterFactory();
        	filter = nff.createFilter( excludes, 3);
        }
        
        writeFolderListing( out, filter);
        
		if ( listener != null) {
			String msg = Messages.getInstance().getMessage(
								StringDecoder.xorDecode(""), 
				basePath + CommonUtil.PATH_SEPARATOR + rootPath + CommonUtil.PATH_SEPARATOR + relativePath);
			listener.log( 0, msg, 0);			
		}
    	
		// End of stream marker
		FileEntry fe = new FileEntry();
		fe.setName( "");
		fe.setSize( -1L);
		fe.setModified( 0L);
		fe.writeTo(out, sessionId);
    }


	/**
	 * @return
	 */
	public String getBasePath() {
		return basePath;
	}


	/**
	 * @return
	 */
	public int getMode() {
		return mode;
	}


	@Override
	public int getCode() {
		return 22;
	}

	public void setResults( List<FileRecord> l) {
		results = l;
		
	}
	
	
}
