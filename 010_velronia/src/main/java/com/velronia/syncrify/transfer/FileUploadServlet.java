/*
 * Carries a file listing between two sides: writeBody sends the user, host, client id and backup
 * path strings, then walks rootDirectory and writes one FileInfo per regular file followed by an
 * end marker, and readBody reads the same four strings back. On the receiving side, service reads
 * FileInfo records until that marker and, for each existing backup file whose size equals the sent
 * value, sets its modification time. In both directions the FileInfo timestamp field carries the
 * file size and the length field carries the modification time. skippedPaths, rootDirectory and
 * the four strings must be set before writeBody runs.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileUploadServlet  extends ProtocolResponse { //$codepro.audit.disable cyclomaticComplexity
	/**
	 * Absolute path strings are matched exactly, and a matching directory drops its whole subtree
	 * from the listing.
	 */
	private List<String> skippedPaths = new ArrayList<String>();
	private File rootDirectory;
	private String clientId2, hostName, userName;
	private String backupPath;

	public String getBackupPath() {
		return backupPath;
	}

	/** 
	 * @param prefixLength Length of the prefix path to be removed from each file.
	 */
	private void sendFilesRecursive( int prefixLength, OutputStream out, File folder) {
		LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + folder.getAbsolutePath());
		
		// listFiles returns null when folder is not a directory or cannot be read, so that case is
		// logged and yields no entries.
		File[] list = folder.listFiles();
		if(list == null) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") + folder.getAbsolutePath());
			return;
		}

		for(int i=0; i<list.length; i++) {
			if(skippedPaths.contains( list[i].getAbsolutePath())) {
				LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + list[i].getAbsolutePath());
				continue;		// Do not report this file/folder
			}
			
			if(list[i].isDirectory()) {
				sendFilesRecursive(prefixLength, out, list[i]);
			} else {
				// Send path and size only for files
				String path = list[i].getAbsolutePath();

				FileInfo fi = new FileInfo();
				// With root /data, prefixLength is 5, so /data/a/b.txt becomes a/b.txt.
				fi.setPath(path.substring( prefixLength+1));	// Remove prefix (including path separator) from path
				// Size goes into the timestamp field and modification time into the length field,
				// and service reads them back in the same crossed way.
				fi.setTimestamp( list[i].length());
				fi.setLength( list[i].lastModified());
				fi.writeTo( out, clientId);
			}
		}
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	public void setClientId(String clientId) {
		this.clientId2 = clientId;
	}

	@Override
	public void writeEntry(OutputStream out, int field, String value) {
	}

	public String getClientId2() {
		return clientId2;
	}

	/**
	 * @see ProtocolResponse#service(HttpServletRequest, HttpServletResponse, InputStream, OutputStream)
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream input, OutputStream output) throws IOException { //$codepro.audit.disable declaredExceptions
		// No active job for the inherited clientId means the task was stopped, so the reply
		// carries result 3 and no file is touched.
		SyncTaskStatus status = JobRegistry.getInstance().getActiveJob(clientId);	// Check to see if this sync task has been stopped
		if (status == null) {
			TextResponse2  tow = new TextResponse2( clientId, 0l);
			tow.setResult( 3, StringDecoder.decode(""));
			tow.writeHeader(output);
			return;
		}
		
		SyncManager.SMFileType smft = SyncManager.SMFileType.regular;
		if (status != null)
			smft = status.isDryRun() ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular;
					
		TextResponse tow = new TextResponse( clientId, 0l);
		
		long fileCount = 0;
		String reason =  status.getReason();
		status.incrementCurrent();
		// isReal is passed to readFrom and is false only when the job's reason equals
		// FileUtil.SIMULATED_REASON.
		boolean isReal =  ! FileUtil.SIMULATED_REASON.equals(reason);
		while( true){
				
			FileInfo fi = new FileInfo();
			fi.readFrom( input, isReal);
			// This matches the marker writeBody appends (timestamp -1, length 0), and without that
			// marker the loop never ends.
			if( fi.getTimestamp() == -1 && fi.getLength() == 0)
				break; 
				
			SyncItem syncItem = new SyncItem();
			syncItem.setPath( fi.getPath());
			
			// Resolution uses clientId2 from the request body, while the job lookup above uses the
			// inherited clientId. Dry-run jobs resolve against the dynamic file type.
			File f = SyncManagerFactory.createSyncManager().getAbsoluteFile( userName, clientId2, backupPath, fi.getPath(), smft);
				
			if ( f != null && f.exists())
				if( f.length() == fi.getTimestamp()){
					// The sent modification time passes through adjustOffset with 1 before it is
					// applied.
					long openTime =  adjustOffset( fi.getLength(), 1);
					if( LoggingFW.isDebugEnabled(StringDecoder.decode(""))) 
						LoggingFW.log( 10000, StringDecoder.decode(""), 
								StringDecoder.decode("") + f.getName() + StringDecoder.decode("") + FileUtil.formatDate( f.lastModified()) + StringDecoder.decode("") + FileUtil.formatDate( openTime));
					
					f.setLastModified( openTime);
					fileCount++;
				}  

		}
			
		// The reply message carries the number of files whose time was set.
		tow.setMessage( fileCount +  StringDecoder.decode(""));
		tow.writeHeader(output);
		
	}

	/**
	 * Add a list of folder paths that should be skipped. Any folders or files in those folders will be skipped 
	 * from the list of files that are getting sent to the client.
	 * @param skipped A list of absolute paths of the folders to be skipped
	 */
	public void addSkippedPaths(Collection<String> skipped) { 
		// A null collection is ignored, and duplicate entries make no difference to contains.
		if(skipped != null)
			skippedPaths.addAll(skipped);
	}
	
	/**
	 * Read sequence. If this is modified, please update (and KEEP UPDATED) {@link #writeBody(OutputStream)} also
	 */
	@Override
	protected void readBody(InputStream dis) throws VelroniaException, IOException {
		// Field order must match writeBody exactly, or each later string is read into the wrong
		// field.
		userName 	= readString( dis, 1048576 );
		hostName 	= readString( dis, 1048576 );
		clientId2 	= readString( dis, 1048576 );
		backupPath 	= readString( dis, 1048576 );
	}

	public String getBuildVersion() {
		return userName;
	}

	public void setRootDirectory(File tempRootDirectory) {
		this.rootDirectory = tempRootDirectory;
	}

	/**
	 * A null or empty path falls back to the label fileLabel builds for storeLoc.
	 */
	public void initBackupPath(File storeLoc, String backupPath2) {
		if( backupPath2 == null || backupPath2.length() == 0)
			backupPath = fileLabel( null, storeLoc);
		else
			backupPath = backupPath2;
	}

	public String getHostName() {
			return hostName;
	}

	public File checkQuota() {
		return rootDirectory;
	}
	
	@Override
	protected void writeBody(OutputStream dos) throws IOException {
		writeString( dos, userName);
		writeString( dos, hostName);
		writeString( dos, clientId2);
		writeString( dos, backupPath);
		// When the root path ends in a separator, one is subtracted so that
		// substring(prefixLength+1) cuts the root plus one separator. Both /data (length 5) and
		// /data/ (length 6, giving 5) map /data/a.txt to a.txt.
		sendFilesRecursive( !FileUtil.endsWithSeparator(rootDirectory) ? rootDirectory.getAbsolutePath().length() : rootDirectory.getAbsolutePath().length() - 1, 
							dos, rootDirectory);
		
		// End-of-list marker
		FileInfo fi = new FileInfo();
		fi.setPath( "");
		fi.setTimestamp( -1l);
		fi.setLength( 0l);
		// The marker is written with -2 in place of a client id, and its timestamp -1 with length
		// 0 ends the loop in service.
		fi.writeTo( dos, -2);
		
		
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		
	}

	@Override
	protected void setDetail(String detail) {
		
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	public int getRevision() {
		return 15;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The length argument is not passed on, so the superclass gets 0L.
	 */
	public FileUploadServlet(int command, long length) {
		super(command, 0L);
	}

}
