package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.BandwidthThrottle;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.FileTransferState;
import com.velronia.syncrify.util.FileVersioner;
import com.velronia.syncrify.util.OptionGate;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncMode;
import com.velronia.syncrify.util.SessionRegistry;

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

import unnamed.StringDecoder;

public class FileDataResponse extends SyncResponse{
	public static final int 	ACTION_NONE  = 1;
	public static final int 	ACTION_SEND  = 2;	
	public static final int		ACTION_STORE = 3;
	public static final int 	ACTION_LOAD	 = 4;
	private static final String EMPTY_TEXT = "";
	private int 	status;
	private String 	content;
	private File 	file;				// Source of the data (that is being sent by a request or response)
	private long 	expectedSize;  		// Number of bytes that are expected to be received
	private  int 	transferState = ACTION_NONE;
	private long	bytesWritten;		// Number of bytes that were actually written
	private String	threadName;			// Header text set by parseBody()

	public FileDataResponse(int a, long b) {super(a, b);}

	/**
	 * Header text for console output
	 */
	@Override
	protected String getHeaderText(){
		if ( SyncMode.getInstance().getMode() >= 2)
			return Thread.currentThread().getName();
		
		if ( threadName == null)
			return EMPTY_TEXT;
		else
			return threadName;
	}

	/**
	 * Backup the given file if necessary
	 * 
	 * @param a FileTransferState object containing the original file and it's temp counterpart
	 */
	private void backupFile(final FileTransferState a){
		if (a.getTempFile() == null)
			return;

		LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + 
				a.getTempFile() + StringDecoder.decode("") +
				a.getTempFile().length() + StringDecoder.decode("") +
				a.getFile().length()
		);

		final long preVersionThreshold 	= CommonUtil.parseIntOr(System.getProperty("", StringDecoder.decode("")),100) * 1048576L;
		final File sourceFile 			= a.getFile();
		final File tempFile 			= a.getTempFile();

		// Temp files below the threshold are swapped in right away
		if (tempFile.length() < preVersionThreshold ){
			swapFiles(a);
			return;
		}

		// Swap on a background thread when configured to do so
		if ( System.getProperty("", "").equals(StringDecoder.decode(""))){
			Runnable swapOut = new Runnable(){
				@Override
				public void run() {
					Thread.currentThread().setName(StringDecoder.decode("") + a.getFile().getName());
					swapFiles(a);
				} 
			}; 
			new Thread(swapOut).start();
			return;
		}		

		// Move the temp file into the version history
		File backupFile = new FileVersioner().nextVersionFile(sourceFile, 1);
		FileSystemProbe.createOperations().moveFile( tempFile, backupFile);

		// Keep the number of versions under user specified limit
		new FileVersioner().pruneVersions( sourceFile, SessionRegistry.getInstance().getRetryCount(sessionId));
	}

	private void purgeFile(final FileTransferState a, final SyncJob a1){
		boolean action = 
			(a1.getVersionType() == 0) || 
			(a1.getVersionType() == 1 && a1.getStatusCode() == 0);
		if ( a1.getErrorLevel() < 778 || !action) 	// No purging allowed
			return;

		if ( AppConfig.getInstance().getBooleanValue(""))
			return;
		
		File bakFile = new File( a.getFile().getAbsolutePath() + "");
		if (bakFile.exists()){
			bakFile.delete();
			LoggingFW.log(20000, this, StringDecoder.decode("") + a.getFile().getAbsolutePath() + StringDecoder.decode("") + a1.getLabel());
		}
		deleteEmptyDirs( bakFile.getParentFile());
	}

	/**
	 * Deletes the version folder of the given directory and of each parent directory
	 * 
	 * @param a Directory to start with
	 */
	private void deleteEmptyDirs(final File a){
		if ( a == null)
			return;
		if ( ! a.isDirectory())
			return;
		if ( a.getParentFile() == null)
			return;

		File versionFolder = new File( a.getAbsolutePath() + "");
		if ( versionFolder.exists())
			versionFolder.delete();
		// Recursively check upper level folders
		deleteEmptyDirs(versionFolder.getParentFile());
	}

	/**
	 * @param a Set the number of bytes that are expected to be recieved.
	 */
	public void setExpectedSize(final long a){this.expectedSize = a;}

	@Override
	protected void readBody( final InputStream a) throws VelroniaException, IOException{
		int i = 0;
		int read;
		OutputStream os;
		BufferedOutputStream bos;
		this.expectedSize = readLong(a);
		
		FileTransferState fts = SessionRegistry.getInstance().findFileEntry(sessionId, this.sessionKey(), this.contentLength, true);
		final SyncJob activeJob = SessionRegistry.getInstance().expireSession(sessionId);
		
		if ( fts != null ){	
			fts.ensureParentDirectory();
			// If file exists, delete
			if ( fts.getFile().exists()){
				LoggingFW.log(30000, this, fts.getFile() + StringDecoder.decode(""));
				fts.getFile().delete();
			}

			// Remove a stale backup copy of the file
			purgeFile(fts, activeJob);

			checkAndRecordFile(fts.getFile(), true, 0);
			final long initialSize = fts.getFile().length();
			os = new FileOutputStream( fts.getFile());
			bos = new BufferedOutputStream( os);
			final long endTime = System.currentTimeMillis();

			// Copy the expected number of bytes; stops early if the stream ends
			bytesWritten = 0;
			transferState = ACTION_SEND;
			try{
				while ( i < this.expectedSize){
					if ( (read = a.read()) == -1){
						LoggingFW.log(30000, this, StringDecoder.decode(""));
						break;
					}
					bos.write( read);
					bytesWritten ++;

					if ( activeJob != null && activeJob.getLimit() > 0){
						BandwidthThrottle.throttleSafe(activeJob.getLimit(), bytesWritten, endTime);
					}
					i++;
				}
				bos.close();
				os.close();
			}catch (IOException e)	{
				LoggingFW.log(40000, this, 
						StringDecoder.decode("") + fts.getFile().getAbsolutePath() + 
						StringDecoder.decode("") + expectedSize + StringDecoder.decode("") + bytesWritten +
						StringDecoder.decode("") + e.getMessage()
				);

				bos.close();
				os.close();

				if	( !fts.getFile().delete()){
					LoggingFW.log(30000, this, StringDecoder.decode("") + fts.getFile().getAbsolutePath());
				}
			}

			recordTransfer(initialSize, fts.getFile().length());
						
			fts.getFile().setLastModified( fts.getBytesDone());

			SessionRegistry.getInstance().addBytesTransferred(this.sessionId, bytesWritten);

			if ( bytesWritten == expectedSize)
				this.content = expectedSize + StringDecoder.decode("");
			else{
				this.content = StringDecoder.decode("") + expectedSize + StringDecoder.decode("") + bytesWritten;
				transferState = ACTION_LOAD;
				status = 2;
				fts.getFile().setLastModified( 0); // Set to zero on error
				return;
			}
			
			transferState = ACTION_STORE;
		}
		else{
			// Discard the incoming data
			if ( expectedSize < Integer.MAX_VALUE)
				readAndCopy(a,(int) expectedSize);
			this.content = EMPTY_TEXT;
			LoggingFW.log(30000, this, StringDecoder.decode("")+contentLength);
			status = 2;
		}
	}

	@Override
	public int getCode(){return 4;}
	
	@Override
	protected void writeBody(final OutputStream a) throws IOException{
		int i = 0;
		writeLong( a, expectedSize);
		
		FileInputStream fis = new FileInputStream( this.file);
		BufferedInputStream bis = new BufferedInputStream ( fis);
		
		byte[] chunk = new byte[ 1024];
		
		while ((i = bis.read( chunk)) != -1)
			a.write( chunk, 0, i);
		bis.close();
		fis.close();
	}
	/**
	 * @return Number of bytes that are expected
	 */
	public long getExpectedSize(){return this.expectedSize;}
	
	/**
	 * @param a Absolute file path of the file that will be sent by this response
	 */
	public void setFile( final File a){this.file = a;}
	
	/**
	 * Writes the transfer status to the client; errors are logged instead of thrown.
	 * 
	 * @param out OutputStream to the client
	 * @param responseCode Response code
	 * @param key Session Key
	 */
	@Override
	public void writeStatus(final OutputStream out, int responseCode, final String key){

		FileTransferState fts = SessionRegistry.getInstance().findFileEntry( sessionId, key, contentLength, true);
		if (fts == null){
			LoggingFW.log(40000, this, StringDecoder.decode("")+sessionId);
			return;
		}
		
		final SyncJob j = SessionRegistry.getInstance().expireSession(sessionId);
		if (j != null ){
			j.setStatusMessage(StringDecoder.decode(""), fts.getFile().getAbsolutePath());
		}

		final File	deltaFile = fts.getBlockFile(contentLength, this.getCode());
		
		recordTransfer(fts.getFile().length(), deltaFile.length());
		purgeFile(fts, j);
		SessionRegistry.getInstance().addBytesTransferred(sessionId, deltaFile.length());

		boolean isMoved = FileSystemProbe.createOperations().moveFile( deltaFile, fts.getFile());
		
		if ( OptionGate.getInstance().isAllowed(4) || !isMoved){
			StatusResponse sr = new StatusResponse(sessionId, contentLength);
			sr.setStatusMessage(2, StringDecoder.decode(""));
			try {
				sr.writeTo(out);
			} catch (IOException e) {LoggingFW.log(40000, this, e.getMessage());}
		}else{
			TextAction ta = new TextAction(sessionId, contentLength);
			ta.setContent(StringDecoder.decode(""));
			try {
				ta.writeTo(out);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

			// Set last modified time only when the file was moved into place
			fts.getFile().setLastModified( fts.getBytesDone());
			checkAndRecordFile( fts.getFile(), debugMode, 1);
			backupFile(fts);
		}

		SessionRegistry.getInstance().removeItem(sessionId, key, 1);
	}
	
	public File checkFreeSpace(){return file;}
	
	/**
	 * Renames the original file, moves the temp file in its place and applies the difference to the renamed file
	 * 
	 * @param a State of the transferred file
	 */
	private void swapFiles( FileTransferState a){
		File sourceFile 	= a.getFile();
		File tempFile 		= a.getTempFile();
		File backupFile 	= new File( sourceFile.getParentFile(), String.valueOf(CommonUtil.generateUniqueId()) + StringDecoder.decode(""));

		if ( !FileSystemProbe.createOperations().moveFile( sourceFile, backupFile)){
			LoggingFW.log(40000, this, StringDecoder.decode("") + sourceFile + StringDecoder.decode("") + backupFile +StringDecoder.decode(""));
			return;
		}

		if ( !FileSystemProbe.createOperations().moveFile(tempFile, sourceFile)){
			LoggingFW.log(40000, this, StringDecoder.decode("") + tempFile + StringDecoder.decode("") + sourceFile +StringDecoder.decode(""));
			return;
		}

		backupFile = new FileVersioner().applyDelta(sourceFile, backupFile);

		if ( backupFile == null){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		// Keep the number of versions under user specified limit
		new FileVersioner().pruneVersions( sourceFile, SessionRegistry.getInstance().getRetryCount(sessionId));
	}

	
	/**
	 * Sends the result of the received file to the client
	 * 
	 * @param out
	 */
	@Override
	public void serve(final HttpServletRequest request, final HttpServletResponse response, final InputStream inputStream, final OutputStream out) throws IOException{
		if ( transferState == ACTION_STORE){
			// The file was transfered completely
			FileTransferState fts = SessionRegistry.getInstance().findFileEntry(sessionId, this.sessionKey(), this.contentLength, true);
			if ( fts != null){
				checkAndRecordFile(fts.getFile(),debugMode, 3);
				backupFile(fts);
			}
			
			TextAction ta = new TextAction(sessionId, contentLength);
			ta.setContent( content.toString());
			ta.writeTo(out);
			SessionRegistry.getInstance().removeItem(sessionId, this.sessionKey(), 3);
		}
		else if ( transferState == ACTION_LOAD) {
			StatusResponse status = new StatusResponse(sessionId, contentLength);
			status.setStatusMessage( 2, StringDecoder.decode("") + content.toString());
			status.writeTo(out);
		}
		else
		{
			StatusResponse status = new StatusResponse(sessionId, contentLength);
			status.setStatusMessage( this.status, content.toString());
			status.writeTo(out);
		}
	}
	
	private String sessionKey(){return this.getSettingOrDefault(0, EMPTY_TEXT);}
	
	/**
	 * @param a Header text
	 */
	@Override
	protected void parseBody(final String a){this.threadName = a;}
}
