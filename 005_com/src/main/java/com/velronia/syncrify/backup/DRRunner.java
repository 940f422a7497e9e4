package com.velronia.syncrify.backup;

import com.velronia.commons.callbacks.ResultHandler;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.BoundedTaskExecutor;
import com.velronia.commons.util.NamedThreadHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.DRProfileBackupHolder;
import com.velronia.syncrify.client.ResolvingConnector;
import com.velronia.syncrify.transfer.DeleteResponse;
import com.velronia.syncrify.transfer.EntryListRequest;
import com.velronia.syncrify.transfer.FileBlockTransfer;
import com.velronia.syncrify.transfer.FileCopyRequest;
import com.velronia.syncrify.transfer.FileEntry;
import com.velronia.syncrify.transfer.FileListing2;
import com.velronia.syncrify.transfer.StatusResponse;
import com.velronia.syncrify.transfer.SyncResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class contains the code to backup files to the destination server. With the help of this
 * class, the backup engine is able to transmit files and folders to the server. The class uses the
 * Bounded Executor to run multiple backup threads.
 */
public class DRRunner implements ResultHandler {

	private static final String LOG_TAG = "DRRunner";
	private static final String ONE_FILE_LOG_TAG = "DRRunnerOneFile";
	private BoundedTaskExecutor		executor;
	private int						mode;

	public DRRunner(int bufferFactor) {
		try {
			mode = bufferFactor;
			executor = new BoundedTaskExecutor(this, mode);
		}catch (InvalidInputException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			executor = null;
		}
	}

	public DRRunner(){
		this.mode = 0;
	}
	
	/**
	 * This is the callback method to receive the object that contains the information about a file
	 * that needs to be backed up. DR Runner simply calls the <code>backupOneFile</code> method
	 * with the parameters contained in the object received.
	 */
	@Override
	public void handle(NamedThreadHolder holder) {
		BackupTask temp = (BackupTask) holder;
		backupOneFile(temp.getFile(), temp.getName(), 0, temp.getBackupHolder());
	}

	/**
	 * This method get a list of resources on the remote server. The information is used by the 
	 * calling method to understand whether a backup is required for a local file.
	 * 
	 * @param folderToBackup the local folder that needs to be backed up
	 * @param urlPath the remote server where resources are returned. 
	 * @param drb the object that tracks the job and captures errors; may be null
	 * 
	 * @return the list of resources from the remote server
	 * @throws VelroniaException 
	 */
	public List<FileEntry> listRemoteFiles(File folderToBackup, String urlPath, DRProfileBackupHolder drb) throws VelroniaException {
		
		URLConnection urlc = null;
		if(folderToBackup.exists() == false) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderToBackup);
			return null;
		}

		if(folderToBackup.isDirectory() == false) {
			LoggingFW.log(40000, this, folderToBackup + StringDecoder.decode(""));
			return null;
		}

		
		FileListing2 fl = new FileListing2(0, 0L);
		OutputStream os = null;
		InputStream is = null;
		SyncResponse sr = null;
		
		try {
			String urlReal = buildUrl(  urlPath );
					
			urlc = new ResolvingConnector().openConnectionWithTimeout(urlReal, 1, 60000);  // contacts the server and prepares for writing
			os = urlc.getOutputStream();	// get the output stream. This is used to send request to the server
			
			fl.setDestinationFolder( folderToBackup.getPath() );
			fl.setOptions(3);
			fl.setClientVersion( VersionManager.getInstance().getBuildNumber() );
			fl.writeTo(os) ;
			is = urlc.getInputStream();
			
			// Parse the incoming response from the destination
			sr = SyncResponse.parseStream( is );
			
			if(sr.getCode() == 1){
				StatusResponse errResp = (StatusResponse)sr;
				LoggingFW.log(40000, this, StringDecoder.decode("") + errResp.getMessage());
				
				if( errResp.getStatus() == 3 )
					throw new VelroniaException(StringDecoder.decode(""), 100 );
			}
			else if(sr.getCode() == 31){
				EntryListRequest elr = (EntryListRequest)sr;
				if( elr.hasValidCount() )
					return elr.checkFreeSpace();
				else
					return fl.checkFreeSpace();
				
			}
			else{
				LoggingFW.log(40000, "DRRunner", StringDecoder.decode(""));
				
			}
			is.close();
			os.close();
		} 
		catch (IOException ex){
			LoggingFW.log(40000, "DRRunner", StringDecoder.decode("") + ex.getMessage());
			if(drb != null) {
				drb.incrementTotalErrors();
			}
		}catch(Throwable ex){
			LoggingFW.log(40000, "DRRunner", StringDecoder.decode("") + ex.getClass().getName() + StringDecoder.decode("") + ex.getMessage());
			if(drb != null) {
				drb.incrementTotalErrors();
			}
		}
		return null;
	}
	
	public int backupFolderFiles(File folder, String urlPath, DRProfileBackupHolder drb) throws VelroniaException {
		int ctr = 0;
		OperationStats.getInstance().note = folder.getAbsolutePath();
		List<FileEntry> vRemote = listRemoteFiles(folder, urlPath, drb);
		if( vRemote == null )
			return -1; // the problem has already been logged in and recorded in drb
		
		OperationStats.getInstance().note = folder.getAbsolutePath() + StringDecoder.decode("") + vRemote.size() + StringDecoder.decode("");

		
		for(int i = 0; i < vRemote.size(); i++){
			FileEntry fe = vRemote.get(i);
			File fExist = new File(folder, fe.getName());
			if( fExist.exists() == false ){
				LoggingFW.log(40000, this, StringDecoder.decode("") + fExist);
				continue;
			}

			if( fExist.isDirectory() ){
				
			}
			else if( fExist.isFile() ){
				ctr++;
				queueFile(fExist, urlPath, drb);
			}else{
				LoggingFW.log(30000, this, fExist + StringDecoder.decode(""));
			}
		}

		if(drb != null)
			drb.incrementTotalCompletedFolders();
		return ctr;
	}
	
	/** Take the specified folder and queue files in the bounded thread pool. 
	 * @throws VelroniaException */
	public int backupDirectory(File folder, String urlPath, int depth, DRProfileBackupHolder drb) throws VelroniaException {
		if(folder.exists() == false)
			return 0;
		if(folder.isDirectory() == false)
			return 0;
		
		File fa[] = folder.listFiles();
		if( fa == null )
			return 0;
		
		int total = 0;
		for(int f = 0; f < fa.length; f++){
			File fProc = fa[f];
			if(fProc.isDirectory()){
				total += backupDirectory(fProc, urlPath, depth+1, drb);
			}
		}

		total += backupFolderFiles( folder, urlPath, drb); // back up the files of the first tier folder
		
		// wait until the queued files have been backed up before returning
		if( executor != null ) {
			executor.awaitCompletion( 5 * 24*60*60*1000 ); // 5 days are enough :)
		}

		return total;
	}

	/**
	 * Build a fully qualified URL from the destination URL
	 * @param destUrl destination URL supplied by the server
	 * @return the fully qualified URL
	 */
	protected String buildUrl(String destUrl ) {
		if( destUrl.endsWith("")){
			return destUrl + StringDecoder.decode("");
		}
		else{
			return destUrl + StringDecoder.decode("");
		}
	}

	
	/**
	 * Backups the specified file to the destination and returns the success/failure status of the operation.
	 */
	@SuppressWarnings("resource")
	public boolean backupOneFile( File fa, String urlPath, int options, DRProfileBackupHolder drb ) {
		String nameFileFull = urlPath;
		int retry = 0;
		RandomAccessFile ra = null;
		boolean boolResult = true;

		if( fa.exists() == false ) {
			return false;
		}
		
		// Create monitoring entry for this file
		FileProgress fp = DRMonitor.getInstance().createEntry(fa);
		
		boolean boolPiped = false;
		long tStart = System.currentTimeMillis();
		long tFinish = 0L;
		
		LoggingFW.log(10000, ONE_FILE_LOG_TAG, StringDecoder.decode("") + fa);

		try{
			ra = new RandomAccessFile( fa, "");
			long totalBytesTransferred = 0L;
			int blockCount = 0;
			
			int blockSize = FileBlockTransfer.defaultBlockSize;
			if(blockSize <= 5242880 ) {
				blockSize = blockSize * 4; // increase buffer length to some degree
			}

			if( fa.length() == 0){
				LoggingFW.log(10000, "DRRunner", StringDecoder.decode("") + fa);
				sendFileChunk(fa, nameFileFull, ra, 0, 0, 0, options); //	 just test of notification is enough
			}else{
				FileBlockTransfer fbt = new FileBlockTransfer(0, 0L);
				blockCount = fbt.ceilDiv(fa.length(), blockSize);
			}
			
			for (int i = 0; i < blockCount; i++) {
				int transferBlockSize = blockSize;
				long bytesTransferred;
				if( i == blockCount-1){
					// last block will not be the complete block
					transferBlockSize = (int)(fa.length() - totalBytesTransferred);
				}
				
				long filePointer = ra.getFilePointer();
				if( (bytesTransferred = sendFileChunk(fa, nameFileFull, ra, transferBlockSize, i, blockCount, options)) > 0){
					totalBytesTransferred += bytesTransferred;
					
					// Update the statistics and the monitoring entry
					if( drb != null){
						drb.incrementTransferredBytes( bytesTransferred );
					}
					retry = 0;
					
					OperationStats.getInstance().addBytes( bytesTransferred );
					fp.setTransferredBytes( totalBytesTransferred );
				}
				else if((bytesTransferred == -1) || (bytesTransferred == -2)){					
					if( retry < 5){
						i--;
						retry++;
						ra.seek( filePointer );
						fp.setTransferredBytes( totalBytesTransferred );
					}
					else{
						LoggingFW.log(30000, this, StringDecoder.decode("") + fa + StringDecoder.decode(""));
						boolResult = false;
						break;
					}
				}
				else
					fp.setTransferredBytes( totalBytesTransferred );
			}
			
			OperationStats.getInstance().incrementFilesCompleted();
			if(drb != null)
				drb.incrementTotalCompletedFiles();
			boolPiped = true;
		}catch(IOException ex){
			LoggingFW.log(40000, "DRRunner", ex.getMessage(), ex);
			boolResult = false;
			OperationStats.getInstance().incrementSkipped();
			if(drb != null)
				drb.incrementTotalErrors();
		}catch(Throwable ex){
			LoggingFW.log(40000, "DRRunner", StringDecoder.decode("") + ex.getMessage(), ex);
			boolResult = false;
			OperationStats.getInstance().incrementSkipped();
			if(drb != null)
				drb.incrementTotalErrors();
		}
		finally{
			if(ra != null) {
				try{ra.close();}catch(IOException ex){}
			}
			//	trace this step
			if( LoggingFW.isDebugEnabled(ONE_FILE_LOG_TAG) ) {
				tFinish = System.currentTimeMillis();
				LoggingFW.log(10000, ONE_FILE_LOG_TAG, StringDecoder.decode("") + fa + StringDecoder.decode("") + (tFinish-tStart) + StringDecoder.decode("") + boolPiped);
			}
		
			// must remove monitoring entry
			DRMonitor.getInstance().removeEntry(fp); // ignore return value
		}
		return boolResult;
	}
	
	/**
	 * Send a single chunk of a file to the destination server
	 * @return the number of bytes sent when the server confirms the transfer, 0 when the response
	 * is not recognized, -1 on an I/O error, and -2 when the server replies with a status response.
	 */
	private long sendFileChunk(File fa, String nameFileFull, RandomAccessFile ra, int expectedBytes, int blockIndex, int totalBlocks, int options ){
		URLConnection urlc = null;
		BufferedOutputStream bos = null;
		
		InputStream is = null;
		SyncResponse sr = null;
		long result = 0L;
		
		FileCopyRequest fcr = new FileCopyRequest(0, 0L);
		long totalTransferred = 0L;
		try		{				
			String urlReal = buildUrl(nameFileFull);
			urlc = new ResolvingConnector().openConnectionWithTimeout(urlReal, 1, 60000);  // contacts the server and prepares for writing
			
			fcr.setMode(blockIndex+1);
			fcr.setExpectedBytes( expectedBytes );
			fcr.setKind(totalBlocks);
			fcr.setClientVersion( VersionManager.getInstance().getBuildNumber() );
			// Prepare the file for writing
			fcr.setRootFolder( fa.getPath() );
			fcr.setLength( fa.length() );
			fcr.setLastModified( fa.lastModified() );
						
			fcr.setFlags( options );
			
			bos = new BufferedOutputStream( urlc.getOutputStream() );
			fcr.writeTo(bos);				// tell the request which stream to use for writing
			long bytesTransferred = SyncResponse.copyRange( ra, bos, expectedBytes);
		
			totalTransferred += bytesTransferred;

			bos.flush();
			
			is = urlc.getInputStream();
			try{
				// Parse the incoming response from the Syncrify destination server
				sr = SyncResponse.parseStream(is);
				if(sr.getCode() == 1){
					StatusResponse errResp = (StatusResponse)sr;
					errResp.getMessage();
					result = -2;
				}
				else if(sr.getCode() == 5){
					result = totalTransferred;
				}
				else{
					LoggingFW.log(40000, "DRRunner", StringDecoder.decode(""));
				}
			}catch (VelroniaException ex){
				// cannot make out anything about the response at all
				LoggingFW.log(40000, "DRRunner", ex.getMessage(), ex);
			}
			is.close();
			bos.close();
			return result;
		}catch (IOException ex){
			LoggingFW.log(40000, "DRRunner", ex.getClass().getName() + StringDecoder.decode("") + ex.getMessage());
			return -1;
		}
	}
	
	/**
	 * Send a single file or folder entry to the destination server, and returns true in case of
	 * success.
	 * 
	 * @param urlWebDestinationModule The URL of the destination to send the entry to.
	 * @param item The file or folder that should be deleted from destination
	 */
	public boolean sendFileEntry( String urlWebDestinationModule, File item ){
		URLConnection urlc = null;
		String urlReal = buildUrl(urlWebDestinationModule);
		OutputStream os = null;
		InputStream is = null;
		SyncResponse sr = null;
		
		try		{
			urlc = new ResolvingConnector().openConnectionWithTimeout(urlReal, 1, 3600000);
			
			DeleteResponse dr = new DeleteResponse(0, 0L);
			dr.setPath( item.getPath() );
			dr.setCommand( item.isDirectory() ? 2 : 1 );
			os = urlc.getOutputStream();
			dr.writeTo( os );

			// Read response back from the server
			is = urlc.getInputStream();
			try {
				// Parse the incoming response from the Syncrify destination server
				sr = SyncResponse.parseStream(is);
				if(sr.getCode() == 1) {
					StatusResponse sr2 = (StatusResponse)sr;
					LoggingFW.log(40000, this, sr2.getMessage());
					return false;
				} else {
					if(sr.getCode() == 5) {
						return true;
					} else {
						LoggingFW.log(40000, "DRRunner", StringDecoder.decode(""));
					}
				}
			} catch (VelroniaException ex) {
				// cannot make out anything about the response at all, but
				// ignore
				LoggingFW.log(40000, "DRRunner", ex.getMessage(), ex);
			} finally {
				os.close();
				is.close();
			}
			
			return true;
		}catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + item.getAbsolutePath() + StringDecoder.decode("") + ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Submit a file to the executor to schedule backup of the file.
	 */
	public void queueFile( final File fa, final String urlPath, final DRProfileBackupHolder drb ){
		BackupTask task = new BackupTask();
		task.setFile( fa );
		task.setName(urlPath);
		task.setBackupHolder(drb);
		if( executor == null ) {
			// no executor available, back up the file on the calling thread
			handle( task );
			return;
		}
		executor.submit( task );
	}

	/**
	 * @param mode The mode to set.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * @return Returns the mode.
	 */
	public int getMode() {
		return mode;
	}


	/** A file queued for backup, with the server path and the profile's backup holder */
	private static class BackupTask extends NamedThreadHolder {
		private File file;
		private String name;
		private DRProfileBackupHolder holder;
		public void setBackupHolder(DRProfileBackupHolder droh) {
			this.holder = droh;
			
		}
		public DRProfileBackupHolder getBackupHolder() {
			return holder;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public void setFile(File file) {
			this.file = file;
		}
		public File getFile() {
			return file;
		}
	}
}
