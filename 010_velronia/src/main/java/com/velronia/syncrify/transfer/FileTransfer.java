/*
 * Handles one file in the sync protocol: it either receives a file from the stream into the job's
 * target file, or returns a stored version of a file to the client. readBody reads a length and
 * then the bytes into the file that JobRegistry locates, and it leaves state at MODE_COMPLETE or
 * MODE_SEND. service then replies from that state, and on completion hands the file to
 * handleLargeFile for versioning. writeEntry takes the other path: it copies a version file back
 * over the target and replies. writeBody streams targetFile after its length, so setTargetFile and
 * setTotalLength must be called before it.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ThrottleUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.ChecksumFileInfo;
import com.velronia.syncrify.util.FeatureFlags;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.RunMode;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.util.VersionedFileStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileTransfer extends ProtocolResponse {
    /**
     * Starts at MODE_READ. readBody sets MODE_WRITE while copying, then MODE_COMPLETE or
     * MODE_SEND. If readBody returns early because no job file exists, state stays MODE_READ and
     * service takes its last branch.
     */
    private int state = MODE_READ;
    public static final int MODE_WRITE = 2;
    public static final int MODE_SEND = 4;
    private long totalLength;
    private long bytesTransferred;
    /**
     * Used only by the last branch of service. It keeps the int default 0 until readBody assigns
     * TYPE_OK on the drain path or the short-transfer path.
     */
    private int resultCode2;
    private static final String EMPTY = "";

    private String threadName;

    /**
     * Read by writeBody and returned by checkQuota. readBody writes to the job file's target
     * instead.
     */
    private File targetFile; 	// used only in write mode

    public static final int MODE_COMPLETE = 3;
    private String resultText;

    public static final int MODE_READ = 1;

    public FileTransfer(final int pid, final long timestamp) {
        super(pid, timestamp);
    }

    /**
     * Every JobRegistry lookup and recordEvent call in readBody and service uses this key, taken
     * from the base class's localized text at index 0.
     */
    private String buildKey(){
    	return getLocalizedText(0, EMPTY);
    }

    @Override
    protected void writeBody(final OutputStream outputStream) throws IOException {
        // 1. Write file size
        writeLong(outputStream, totalLength);
        // The length goes out before the bytes so the receiver knows how many bytes follow. It
        // must equal the file's size for the two to agree.
        FileInputStream fis = new FileInputStream( targetFile);
        BufferedInputStream bis = new BufferedInputStream( fis);
        
        // 2. Then stream the file
        int len, MAX_BUFFER_LENGTH = 1024;
        byte b[] = new byte[ MAX_BUFFER_LENGTH];
        // Copies in chunks of up to 1024 bytes until read reports end of file with -1.
        while((len = bis.read( b)) != -1) {
        	outputStream.write( b, 0, len);
        }
        bis.close();
        fis.close();
    }

    @Override
    protected void readBody(final InputStream inputStream) throws VelroniaException, IOException {

        // Every later step is bounded by this length prefix, including the copy loop, the drain
        // and the final completeness test.
        totalLength = readContentLength(inputStream);

        // Returns null when this client has no job file for the key and timestamp. That case takes
        // the drain path below.
        ChecksumFileInfo jfi = JobRegistry.getInstance().findJobFile(clientId, buildKey(), timestamp, true);
        SyncTaskStatus st = JobRegistry.getInstance().getActiveJob( clientId );

        if ( jfi == null ){  // Download
        	// copyTo takes an int, so the body is drained only when the length fits. A body of
        	// Integer.MAX_VALUE bytes or more is left unread.
        	if ( totalLength < Integer.MAX_VALUE) {
        		copyTo(inputStream, (int) totalLength);
        	}
            resultText = "";
            LoggingFW.log( 30000, this, unnamed.G.L("") + timestamp);
            resultCode2 = TextResponse2.TYPE_OK;
            return;
        }

        // 0. Make sure parent folder structure exists
        jfi.ensureParentDirectory();
        // 1. Remove dest if it exists already
        File dest = jfi.getTargetFile();
        // The old content is removed first so that the write starts from an empty file.
        if ( dest.exists() ){
        	LoggingFW.log( 30000, this, dest + unnamed.G.L(""));
        	dest.delete();
        }
        
        // 2. If writing a new file, cleanup old file
        cleanupOldFile( jfi, st );
        
        // 3. Check for disk space
        checkDiskSpace( jfi.getTargetFile(), true);
        // Read after the delete, so this is 0 when the delete succeeded and the old size when it
        // did not.
        long originalSize = jfi.getTargetFile().length();
        
        // 1. Write the file to temp. directory
        FileOutputStream fos = new FileOutputStream( jfi.getTargetFile() );
        BufferedOutputStream bos = new BufferedOutputStream( fos);

        int count = 0;
        bytesTransferred = 0;
        state = MODE_WRITE;
        long startTime = System.currentTimeMillis();
        
        try{
            // Reads one byte at a time until totalLength bytes arrive or the stream ends. An early
            // -1 leaves bytesTransferred short, which later selects MODE_SEND.
            while (count < totalLength) {
            			int elem = inputStream.read();
            			if (elem == -1) {
            				LoggingFW.log( 30000, this, unnamed.G.L(""));
            				break;
            			}
            			bos.write( elem );
            			bytesTransferred++;
            			// Throttling applies only when the active job has recorded errors.
            			// ThrottleUtil receives the error count, the bytes copied so far and the
            			// start time.
            			if( (st != null) && (st.getErrors() > 0) ) {
            				ThrottleUtil.throttleSafely( st.getErrors(), bytesTransferred, startTime);
            			}
            			count++;
            }
            
            // 2. Close streams
            bos.close();
            fos.close();
        } catch( IOException ioe ){
            // The partial file is closed and deleted, and the method then carries on. A read
            // failure leaves bytesTransferred below totalLength, so the outcome becomes MODE_SEND.
            LoggingFW.log( 40000, this, unnamed.G.L("") + jfi.getTargetFile().getAbsolutePath() + unnamed.G.L("") + totalLength + unnamed.G.L("") + bytesTransferred + unnamed.G.L("") + ioe.getMessage());
            bos.close();
            fos.close();
            boolean deleted = jfi.getTargetFile().delete();
            if( !deleted ){
            	LoggingFW.log( 30000, this, unnamed.G.L("") + jfi.getTargetFile().getAbsolutePath());
            }
        }
        
        // Reports the size before the write and after it; after a failed write the deleted file
        // reads as length 0.
        recordProgress( originalSize, jfi.getTargetFile().length());
        
        // 3. Update last modified time (at the point of back up)
        jfi.getTargetFile().setLastModified( jfi.getSequence());
        
        // Records the bytes actually received, even when the transfer was short.
        JobRegistry.getInstance().setJobBytes( clientId, bytesTransferred );

        // For example, with totalLength 500 and all 500 bytes read, the state is MODE_COMPLETE. If
        // the stream ends after 320 bytes, resultText reports both numbers and the state is
        // MODE_SEND.
        if ( bytesTransferred == totalLength ){
            resultText = totalLength + unnamed.G.L("");
            state = MODE_COMPLETE;
        } else {
        	resultText = unnamed.G.L("") + totalLength + unnamed.G.L("") + bytesTransferred;
        	state = MODE_SEND;
        	resultCode2 = TextResponse2.TYPE_OK;
        	
        	// Overwrites the sequence time set above, so an incomplete file carries modification
        	// time 0.
        	jfi.getTargetFile().setLastModified( 0);
        }
    }

    @Override
    protected String getHeaderText() {
    	// At run mode 2 or above, the header shows the current thread's name. Otherwise it shows
    	// the detail stored by setDetail, or EMPTY if none was set.
    	if( RunMode.getInstance().getMode() >= 2 ) {
    		return Thread.currentThread().getName();
    	}
    	if( threadName == null){
    		return EMPTY;
    	}
    	return threadName;
    }

	/**
	 * The original is saved to a uniquely named file in the same folder before the temp file
	 * overwrites it. A failed first copy therefore leaves the target untouched, and either failed
	 * copy stops the method before the delta and the pruning.
	 */
	private void rotateFiles( ChecksumFileInfo ck) {

		File dest = ck.getTargetFile();
		File tmp = ck.getTempFile();
		
		File versionFile = new File( dest.getParentFile(), FileUtil.newUniqueName() + unnamed.G.L(""));
		
		// 1. Copy the original file to version location
		boolean success = FileInfoTool.createDefault().copyFile( dest, versionFile);
		if( !success ){
			LoggingFW.log( 40000, this, unnamed.G.L("") + dest + unnamed.G.L("") + versionFile + unnamed.G.L(""));
			return;
		}
		
		// 2. Copy the temporary file to destination
		boolean renamed = FileInfoTool.createDefault().copyFile( tmp, dest);
		if( !renamed ){
			LoggingFW.log( 40000, this, unnamed.G.L("") + tmp + unnamed.G.L("") + dest + unnamed.G.L(""));
			return;
		}
		
		// 3. Compute the patch
		File patchFile = new VersionedFileStore().applyDelta( dest, versionFile);
		// A null patch is only logged, and pruning still runs.
		if( patchFile == null){
			// log and continue
			LoggingFW.log( 40000, this, unnamed.G.L(""));
		}
		
		// 4. Prune old versions
		new VersionedFileStore().pruneVersions(dest, JobRegistry.getInstance().getJobProgress( clientId));
	}
	
	public long getTotalLength() {
		return totalLength;
	}

	@Override
	public int getRevision() {
		return 4;
	}

    /**
     * Does nothing without a temp file. Below the size limit it rotates the files at once. At or
     * above the limit it either rotates on a new thread or keeps the temp file as a version
     * without touching the target, as chosen by a system property.
     */
    private void handleLargeFile(final ChecksumFileInfo cks) {        
        
    	if( cks.getTempFile() == null) {
    		return;
    	}
    	
        LoggingFW.log ( 10000, "", unnamed.G.L("") + cks.getTempFile() + unnamed.G.L("") + cks.getTempFile().length() + unnamed.G.L("") + cks.getTargetFile().length());
        
        // The property is a count of mebibytes. With the default of 100, the limit is 100 ×
        // 1048576 = 104857600 bytes.
        long fileSizeMax = FileUtil.parseIntOrDefault( System.getProperty( "", unnamed.G.L("") ), 100) * 1048576L;
        
        File dest = cks.getTargetFile();
        File tmp = cks.getTempFile();
        
        // Small files
        if ( tmp.length() < fileSizeMax) {
    		rotateFiles( cks);
        	return;
        }

        // ------------- Large file handling starts here -------------
        
        String mode = System.getProperty( "", "");
        
        // 1. Asynch mode: handle the files in a separate thread
        if( mode.equals(unnamed.G.L(""))) {
            // The thread is started and never joined, so the caller returns and sends its reply
            // before rotation finishes. The thread renames itself after the target file.
            Runnable r = new Runnable() {
    			@Override
    			public void run() {
    				Thread.currentThread().setName( unnamed.G.L("") + cks.getTargetFile().getName());
    				rotateFiles( cks);
    			}
            };
            new Thread(r).start();
    		return;
        }
        
        // 2. Otherwise store the temporary file as a new version
        File versionFile = new VersionedFileStore().createVersionFile( dest, 1);
        FileInfoTool.createDefault().copyFile( tmp, versionFile);
        new VersionedFileStore().pruneVersions( dest, JobRegistry.getInstance().getJobProgress( clientId));
    }
    
    /**
     * Acts only for an active job whose mode is 778 or above and which counts as an update. A true
     * value from AppConfig skips the deletion. Otherwise the file at jf is deleted and its empty
     * parent folders are removed.
     */
    private void cleanupOldFile( ChecksumFileInfo cks, final SyncTaskStatus st ){
    	if( st == null) {
    		return;
    	}
    	
    	// resolveType 0 always counts as an update, and resolveType 1 counts only at index 0. For
    	// example, type 1 with index 2 gives false, and any other type gives false.
    	boolean isUpdate = st.resolveType() == 0 ? true : st.resolveType() == 1 ? st.getIndex() == 0 : false;
    	
        if ( (st.getMode() >= 778) && isUpdate) {
        	boolean cleanupAfterUpdate = AppConfig.getInstance().getBooleanValue( "" );
        	if( cleanupAfterUpdate) {
        		return;
        	}
        	File jf = new File( cks.getTargetFile().getAbsolutePath() + "" );
            if ( jf.exists()) {
                jf.delete();
                LoggingFW.log( 20000, this, unnamed.G.L("") + cks.getTargetFile().getAbsolutePath() + unnamed.G.L("") + st.getName());
            }
            deleteEmptyDirs(jf.getParentFile());
        }
    }

	/**
	 * Deletes all empty parent folders 
	 */
	private void deleteEmptyDirs( final File df) {
		// Recursion stops at null, at a non-directory, or at a folder without a parent, so the
		// filesystem root is left alone.
		if( df == null)
			return;
		if( df.isDirectory() == false)
			return;
		if( df.getParentFile() == null)
			return;
		
		File pf = new File( df.getAbsolutePath() + "");
		if( pf.exists() ) {
			// File.delete removes a directory only when it is empty, so a folder that still holds
			// files stays. Recursion continues upward either way.
			pf.delete();
		}
		
		deleteEmptyDirs( pf.getParentFile());
	}
	
    public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	@Override
	protected void setDetail(final String detail) {
		threadName = detail;
	}

	public void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}

	/**
	 * Returns whatever setTargetFile stored; nothing is computed.
	 */
	public File checkQuota() {
		return this.targetFile;
	}

	@Override
	public void service( final HttpServletRequest req, final HttpServletResponse resp, final InputStream is, final OutputStream os) throws IOException {
        // A complete upload is looked up again, logged and versioned, then acknowledged with
        // resultText. A short upload is answered TYPE_OK with the shortfall text. Any other state
        // replies with resultCode2.
        if ( state == MODE_COMPLETE ){
            ChecksumFileInfo ck = JobRegistry.getInstance().findJobFile(clientId, buildKey(), timestamp, true);
            if ( ck != null){
                // File backup complete
                logFileStatus( ck.getTargetFile(), testMode, MODE_COMPLETE);
                
                handleLargeFile(ck);
            }
            // The reply is written only after handleLargeFile returns, so a synchronous rotation
            // delays it and the threaded branch does not.
            TextResponse resp2 = new TextResponse( clientId, timestamp);
            resp2.setMessage( resultText.toString());
            resp2.writeHeader( os);
            JobRegistry.getInstance().recordEvent( clientId, buildKey(), MODE_COMPLETE);
        } else if ( state == MODE_SEND ){
            TextResponse2 resp2 = new TextResponse2( clientId, timestamp);
            resp2.setResult( TextResponse2.TYPE_OK, unnamed.G.L("") + resultText.toString());
            resp2.writeHeader( os);
        } else {
            TextResponse2 resp2 = new TextResponse2( clientId, timestamp);
            resp2.setResult( resultCode2, resultText.toString() );
            resp2.writeHeader( os);
        }
	}

	@Override
	public void writeEntry( OutputStream os, final int fid, final String filePathKeyLegacy) {
		// Uses the caller's key rather than buildKey. When no job file is found, nothing is
		// written to os.
		ChecksumFileInfo cfi = JobRegistry.getInstance().findJobFile(clientId, filePathKeyLegacy, timestamp, true);
		if ( cfi == null){
			LoggingFW.log( 40000, this, unnamed.G.L("") + clientId);
			return;
		}
		
		// Update job status
		SyncTaskStatus jnl = JobRegistry.getInstance().getActiveJob( clientId);
		if( jnl != null){
			jnl.setDetailsWithPrefix( unnamed.G.L(""), cfi.getTargetFile().getAbsolutePath());
		}
		
		// The version file is chosen by this request's timestamp and getRevision, which is 4.
		File fwd = cfi.getVersionFile( timestamp, getRevision());
		
		// Measured before the copy below overwrites the target, so the first argument is the old
		// size.
		recordProgress( cfi.getTargetFile().length(), fwd.length());
		
		// Update - delete old file if no longer needed
		cleanupOldFile( cfi, jnl);
		
		// d. Update volume covered in this task
		JobRegistry.getInstance().setJobBytes( clientId, fwd.length());

    	// Return file
    	boolean success = FileInfoTool.createDefault().copyFile( fwd, cfi.getTargetFile());
        
    	if( FeatureFlags.getInstance().isEnabled( 4) == false) {
        	
			if( success ){
				TextResponse resp = new TextResponse( clientId, timestamp);
				resp.setMessage( unnamed.G.L("") );
				// Write failures are logged, not rethrown, so the later steps and recordEvent
				// still run.
				try {
					resp.writeHeader( os );
				} catch (IOException e) {
					LoggingFW.log( 40000, this, e.getMessage());
				}
				
				// Restores the job's sequence value as the modification time, as readBody does for
				// an upload.
				cfi.getTargetFile().setLastModified(cfi.getSequence());
				
				logFileStatus( cfi.getTargetFile(), testMode, MODE_READ);
			    
				// Check for file size and process accordingly
				handleLargeFile(cfi);
			} else {
				TextResponse2 resp = new TextResponse2( clientId, timestamp);
				resp.setResult( TextResponse2.TYPE_OK, unnamed.G.L("") );
				try {
					resp.writeHeader( os );
				} catch (IOException e) {
					LoggingFW.log( 40000, this, e.getMessage());
				}
			}
    	} else {
			// With feature 4 enabled, the reply is always TYPE_OK, and the modification time, the
			// status log and handleLargeFile are skipped.
			TextResponse2 resp = new TextResponse2( clientId, timestamp);
			resp.setResult( TextResponse2.TYPE_OK, unnamed.G.L("") );
			try {
				resp.writeHeader( os );
			} catch (IOException e) {
				LoggingFW.log( 40000, this, e.getMessage());
			}
    	}
    	
    	// Reached on every path except a missing job file.
    	JobRegistry.getInstance().recordEvent( clientId, filePathKeyLegacy, MODE_READ);
	}
}
