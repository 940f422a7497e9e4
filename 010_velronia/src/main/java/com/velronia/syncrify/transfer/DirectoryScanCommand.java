package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FilterParser;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.TypedRecord;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Receives a list of file entries from the client and decides a sync action for each entry
 * against the target of the sync job. The resulting list is written back to the client.
 * When sent, the command writes the file entries found below its root directory.
 */
public class DirectoryScanCommand extends ProtocolResponse {
	
	private static final String EMPTY_STRING  					= ""; 
	
	/** (1) Flag for folders only */
	public static final int FLAG_DIRS							= 0x01;	
	/** (2) Flag for files only */
	public static final int FLAG_FILES							= 0x02;	
	/** (3) Flags for both files and folders */
	public static final int FLAG_FULL							= 0x03;	
	
	private String sourceName;
	private String targetPath;
	private String owner;
	private String comment;
	/** filter expression for the listed files */
	private String  filterPattern;
	private int flags;
	
	/** local root directory whose files are listed */
	private File rootDir;			
	private List<TypedRecord> entries = new ArrayList<TypedRecord>();

	private long fileCount = 0;
	
	private List<String> excludedPaths = new ArrayList<String>();
	
	/**
	 * Constructor with basic information
	 */
	public DirectoryScanCommand(int cid, long sid_unused) {
		super(cid, 0L);
	}
	
	/**
	 * Reads the client's file list, decides the sync action for each entry and writes the result back.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream clientStream, OutputStream clientOutput ) throws IOException {
		
		// .........................................................................
		// Confirm that the job from the client is active
		// .........................................................................
		SyncTaskStatus task = JobRegistry.getInstance().getActiveJob(this.clientId);
		if( task == null ) {
			
			TextResponse2 result = new TextResponse2( this.clientId, 0L ); 
			result.setResult(DirectoryScanCommand.FLAG_FULL, StringDecoder.decode("") );

			result.send( clientOutput ); 
			return;
		}
		
		SyncManager.SMFileType type = task.isDryRun()? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular;

		// .........................................................................
		// See if there is a physical folder on the server
		// .........................................................................
		File physicalFolder 	= SyncManagerFactory.createSyncManager().getAbsoluteFile(this.owner, this.targetPath, this.sourceName, StringDecoder.decode(""), type );
		if( physicalFolder == null ){
			TextResponse2 result = new TextResponse2( this.clientId, 0L ); 
			result.setResult(DirectoryScanCommand.FLAG_FULL, StringDecoder.decode("") );

			result.send( clientOutput ); 
			return;
		}
	
		long startTime = System.currentTimeMillis();
		ActiveFileList fileList = streamFileEntries( clientStream, task, type );
		JobRegistry.getInstance().touchJob(this.clientId);
		
		// If it took more than a minute to process files, then send the response early.  
		long duration = System.currentTimeMillis() - startTime;
		if( ( duration >= 60000 ) && (task.getMode() >= 424) ) {
			boolean debugSingleThreaded 		= AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")); 			
			if( !debugSingleThreaded ){
				LoggingFW.log(10000, this, StringDecoder.decode("") + task.getMode() ); 
				task.setRecursive(false);
				
				
				// Get a temporary file from TempFileManager. 
				final File tempFile = TempFileManager.getInstance().createTempFileOnExit( StringDecoder.decode("") );
				final ActiveFileList fFileList = fileList;
				final SyncTaskStatus fTask = task;

				task.setDisplayName( tempFile.getAbsolutePath() );
				task.setRecursive(false);
				
				// Send a first response now; the rest is written to the temporary file by a background thread. 
				TransferRequest discard = new TransferRequest( clientId, 0L );
				discard.setRevision( fileList.getRevision() );
				discard.setReadyForTransfer(false);
				discard.setSessionId( StringDecoder.decode("") );
				discard.send(clientOutput);
				
				Runnable r =  new Runnable() {
					@Override
					public void run() {
						
						try {
							BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( tempFile ) );
							finishTransfer( bos, fTask, fFileList );

							bos.close();
							
							fTask.setRecursive(true);
						} catch (Exception e) {
							LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() ); 
						}
					};
				};
				
				new Thread( r ).start();
				return;
			}
		}
		
		// .........................................................................
		// Process directories and files and send the resulting list
		// .........................................................................
		finishTransfer( clientOutput, task, fileList); 
		return;
	}
	
	
	/**
	 * Processes directories and files of the list as requested by the flags and writes the list to the output.
	 */
	private void finishTransfer(OutputStream clientOutput, SyncTaskStatus task, ActiveFileList fileList ) throws IOException {

		JobRegistry.getInstance().touchJob(this.clientId);
		if( task.isComplete()) {
			if( hasFlag( FLAG_DIRS )) {
				task.setDetails( StringDecoder.decode("") );
				LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + this.clientId ); 
				fileList.processDirectory(this.owner, this.targetPath, this.sourceName, task, true);
			}
		}

		JobRegistry.getInstance().touchJob(this.clientId);
		if( !task.isComplete()) {
			LoggingFW.log( 30000, this, StringDecoder.decode("") ); 
		}
		
		if( hasFlag( FLAG_FILES )) {
			task.setDetails( StringDecoder.decode("") );
			LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + this.clientId ); 
			fileList.processDirectory(this.owner, this.targetPath, this.sourceName, task, false);
		}
		
		JobRegistry.getInstance().touchJob(this.clientId);
		LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + this.clientId ); 
		fileList.send( clientOutput ); 
		JobRegistry.getInstance().touchJob(this.clientId);
	}
	
	private ActiveFileList streamFileEntries( InputStream reqInput, SyncTaskStatus task, SyncManager.SMFileType type ) throws IOException {

		ActiveFileList fileList = new ActiveFileList( this.clientId, 0L );
		
		String reason 		= task.getReason();
		int attempts		= task.getAttempts();
		task.incrementCurrent();
		
		boolean stripVersion = !FileUtil.SEPARATOR.equals( reason ); 
		SyncItem s;
		
		int index = 0; 
		long startTime = System.currentTimeMillis();
		LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + this.clientId ); 
		task.setComplete ( false ); 
		task.setDetails( StringDecoder.decode("") );
		
		while( true ) {
			FileInfo f = new FileInfo();
			f.readFrom(reqInput, stripVersion );
			// An entry with timestamp -1 and length 0 ends the list
			if( f.getTimestamp() == -1 && f.getLength() == 0 ) {
				break;
			}
			
			s = new SyncItem();
			
			throttleUpload( f.getPath() );
			
			s.setPath ( f.getPath() ); 

			File phsyicalFile = SyncManagerFactory.createSyncManager().getAbsoluteFile( this.owner, this.targetPath, this.sourceName, f.getPath(), type );
			long physicalLen = phsyicalFile.exists()? phsyicalFile.length() : 0;

			s.decideAction( task.resolveType(), phsyicalFile, f, 
							this.owner, this.targetPath, this.sourceName, attempts, this.hasFlag( FLAG_FILES ),
							task.getSkipped(), task.isStopped(), task.getExitCode(), false, false, false );
		
			
			if( physicalLen > 0 && !phsyicalFile.exists()) {
				recordProgress( physicalLen, 0L );
			}
			
			if( LoggingFW.isDebugEnabled(EMPTY_STRING)) {
				LoggingFW.log( 10000, EMPTY_STRING, StringDecoder.decode("") + phsyicalFile.getAbsolutePath() + StringDecoder.decode("") + s.describeStatus() + 
						StringDecoder.decode("") +this.targetPath + StringDecoder.decode("") +this.sourceName + StringDecoder.decode("") +f.getPath()
								);
			}
			
			index++;
			if( (index % 2000 == 0 )) {
				if( task != null ){
					task.setDetails( StringDecoder.decode("") + index + StringDecoder.decode("") );	
				}
				LoggingFW.log( 10000, StringDecoder.decode(""), index + StringDecoder.decode("") +this.clientId ); 
			}
			
			// Entries with these statuses are counted as done
			if( (s.getStatus() == 3) ||  (s.getStatus() == 5) || (s.getStatus() == 2) || (s.getStatus() == 0 ) ) {
				task.incrementCurrentTotal();
			}
			
			fileList.addEntry(s);
		}
		
		task.setComplete ( true ); 
		long stopTime = System.currentTimeMillis();
		LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + (stopTime - startTime) + StringDecoder.decode("") +this.clientId ); 
		return fileList;
	}

	/**
	 * Sleeps depending on the path's ending, only when a system property is set.
	 */
	private void throttleUpload( String physicalPath ) {
		if( physicalPath == null) {
			return;
		}
		
		 if( System.getProperty( StringDecoder.decode("") ) == null) {
			 return;
		 }
		 
		 try {
			if( physicalPath.endsWith( StringDecoder.decode("") )) {
				Thread.sleep( 1000 * 60 );
				return;
			}
			if( physicalPath.endsWith( StringDecoder.decode("") )) {
				Thread.sleep( 1000 * 1 );
				return;
			}
			if( physicalPath.endsWith( StringDecoder.decode("") )) {
				Thread.sleep( 1000 * 10 );
				return;
			} 
			if( physicalPath.endsWith( StringDecoder.decode("") )) {
				Thread.sleep( 1000 * 60 * 10 );
				return;
			}
		} catch (InterruptedException e) {
			return;
		}
	}
	/**
	 * Loading the request
	 */
	@Override
	protected void readBody( InputStream clientStream ) throws VelroniaException, IOException {
		this.flags = readVersion( clientStream );
		this.owner = readString( clientStream, 1024 * 1024 );
		this.comment = readString( clientStream, 1024 * 1024 );
		this.targetPath = readString( clientStream, 1024 * 1024 );
		this.sourceName = readString( clientStream, 1024 * 1024 );
		this.filterPattern = readString( clientStream, 1024 * 1024 );
	}
	
	
	@Override
	protected String getHeaderText() {
		return EMPTY_STRING;
	}
	
	/**
	 * Entries are not sent by this command.
	 */
	@Override
	public void writeEntry(OutputStream clientOutput, int depth, String entry ) {
		
	}
	
	/**
	 * Writes an entry for every file below the given directory, recursing into subdirectories.
	 */
	private void writeDirectoryTree( int dirLength, OutputStream clientOutput, File dir, FileFilterRules filter ) {
		LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + dir.getAbsolutePath() ); 

		File[] files = filter == null? dir.listFiles() : dir.listFiles(filter);
		if( files == null ) {
			String msg = StringDecoder.decode("") + dir.getAbsolutePath() +
			StringDecoder.decode(""); 
			LoggingFW.log( 20000, this, msg );
			
			TypedRecord qe = new TypedRecord(); 
			qe.setName(msg);
			qe.setType( 6 );	
			qe.setTimestampAndSize(0, 0);
			this.entries.add(qe);
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			if( this.excludedPaths.contains( files[i].getAbsolutePath() )) {
				LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + files[i].getAbsolutePath() ); 
				continue; 
			}
			if( files[i].isDirectory() ) {
				writeDirectoryTree( dirLength, clientOutput, files[i], filter );
			} else {
				String  filename 	= files[i].getAbsolutePath();
				FileInfo f 			= new FileInfo();
				f.setPath( filename.substring( dirLength + 1 ) );
				f.setTimestamp( files[i].length() );
				
				long modified = files[i].lastModified();
				
				// An invalid modification time is replaced by the current time
				if( modified < 0 ) {
					modified = System.currentTimeMillis();
					files[i].setLastModified( modified );
					LoggingFW.log(30000, this, StringDecoder.decode("") + files[i].getAbsolutePath() + StringDecoder.decode("") );
				}
				f.setLength( modified );
				f.writeTo(clientOutput, this.clientId);
		
				this.fileCount++;
				if( (this.fileCount % 500) == 0 && this.listener != null  ) {
					try {
						clientOutput.flush();
					} catch (IOException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() ); 
					}
					String msg = Localizer.getInstance().format(StringDecoder.decode(""), Long.valueOf(this.fileCount));
					this.listener.notifyProgress( 0, msg, 0);
				}
			}
		}
	}
	/**
	 * Invoked as a response back to the client
	 * @throws IOException 
	 */
	@Override
	protected void writeBody( OutputStream clientOutput ) throws IOException {

		writeInt( clientOutput, this.flags );
		writeString( clientOutput, this.owner );
		writeString( clientOutput, this.comment );
		writeString( clientOutput, this.targetPath );
		writeString( clientOutput, this.sourceName );
		writeString( clientOutput, this.filterPattern );
		
		int rootDirLength =  FileUtil.hasTrailingSeparator( this.rootDir )?
				this.rootDir.getAbsolutePath().length() - 1 :
				this.rootDir.getAbsolutePath().length(); 
		
		// Build the filter
		FileFilterRules ffr = null;
		if( this.filterPattern != null && this.filterPattern.length() > 0) {
			FilterParser ep = new FilterParser();

			ffr = ep.parse(this.filterPattern, 3);
		}
		
		// Write the entries of all files below the root directory
		writeDirectoryTree( rootDirLength, clientOutput, this.rootDir, ffr );


		if( this.listener != null ) {
			this.listener.notifyProgress( 0, StringDecoder.decode(""), 0);
		}
		
		// Now write to signal end of list. 
		FileInfo f = new FileInfo();
		f.setPath(EMPTY_STRING);
		f.setTimestamp(-1);
		f.setLength(0);
		f.writeTo(clientOutput, this.clientId );
	}
	/**
	 * @return true if all bits of the given flag are set
	 */
	public boolean hasFlag( int value ) {
		if ( (this.flags & value) == value ) {
			return true;
		}
		return false;
	}

	/**
	 * @return Wild card filter used
	 */
	public String getFilterPattern() {
		return this.filterPattern;
	}
	/**
	 * @return the comment
	 */
	public String getComment() {
		return this.comment;
	}
	
	/**
	 * @return the sourceName
	 */
	public String getSourceName() {
		return this.sourceName;
	}

	/**
	 * @param filterPattern the filterPattern to set
	 */
	public void setFilterPattern(String filterPattern) {
		this.filterPattern = filterPattern;
	}

	/**
	 * @return the targetPath
	 */
	public String getTargetPath() {
		return this.targetPath;
	}

	/**
	 * @param flag the flag to add
	 */
	public void addFlag( int flag ) {
		this.flags |= flag;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return this.owner;
	}
	/**
	 * @param owner the owner to set
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}
	/**
	 * @param targetPath the targetPath to set
	 */
	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	/**
	 * @param sourceName the sourceName to set
	 */
	public void setSourceName( File sourceFolder, String sourceName) {
		
		// Use the given name if there is one
		if( sourceName != null && sourceName.length() != 0 ) {
			this.sourceName = sourceName;
			return;
		}
		
		// Otherwise derive the name from the source folder
		this.sourceName = fileLabel(null, sourceFolder );
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Get all directory entries
	 * @return
	 */
	public List<TypedRecord> getEntries() {
		return this.entries;
	}
	
	
	@Override
	public int getRevision(){
		return 9;
	}
	
	/**
	 * @param dir the rootDir to set
	 */
	public void setRootDir(File dir) {
		this.rootDir = dir;
	}

	@Override
	protected void setDetail(String detail) {
	}

	public void addExcludedPaths(Collection<String> paths) {
		if( paths != null ) {
			this.excludedPaths .addAll( paths );
		}
	}
}
