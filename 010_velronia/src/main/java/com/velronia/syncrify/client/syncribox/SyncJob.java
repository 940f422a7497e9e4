package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.transfer.TransferListener;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.StreamWriter;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncProfile;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.util.PublicLinkPackage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for sending files to the server. It prepares the 
 * command string and builds parameters.
 */
public class SyncJob  {
	/** Root directory of the sync set that will be uploaded */
	private File syncRoot;
	
	/* After login, sessionToken contains the session for this client */
	private String sessionToken = null;
	
	private PublicLinkPackage syncSet;
	private int completedItems;

	private SyncProfile context;

	/** Listener to notify of progress */
	private SyncFolderListener progressListener; 
	
	/**
	 * If the sync has a password, this method will create an encrypted version 
	 * of the file as a temp file and will return the "File" 
	 * object for the encrypted file. Otherwise the source file is returned.
	 * @param srcFile
	 * @return file object to upload, or null if the file could not be encrypted
	 */
	private File prepareFile(File srcFile) {
		if ( context == null ) return srcFile;
		if ( srcFile.equals(syncRoot)) return srcFile; 
		
		BackupProfile syncItem = SyncSource.findProfile(context.getUrl());
		if ( syncItem == null ) return srcFile;
		
		String pass = syncItem.getPassword();
		if ( pass==null || pass.isEmpty()) {
			return srcFile;
		}
		
		AesFileCipher c = new AesFileCipher();
		try {
			File outputFile = TempFileManager.getInstance().
				createTempFileOnExit(unnamed.G.L("")); 
			c.transformFile(srcFile, outputFile,  pass, true);
			return outputFile;
		} catch (Throwable e) {
			LoggingFW.log(40000, this,
				unnamed.G.L("") + srcFile.getName()+unnamed.G.L("")+e.getMessage()); 
			return null;
		}
	}
	
	
	/**
	 * Sends the files from the SyncSet to the server
	 * @throws IOException 
	 */
	public void execute() throws IOException   {
		initSyncRoot();
		login();
		uploadSyncRoot();
		int failCount = 0;
		if ( !syncSet.isDirectionReceive() ) {
			failCount = uploadItems();
			if ( failCount > 0) {
				LoggingFW.log(40000, this, 
					unnamed.G.L("")+failCount+unnamed.G.L("")); 
			}
		}
		finishSync();
		
		deleteSyncRoot();
		progressListener.onStatusChanged(100);
		progressListener.onStatusChanged(1000);
	}
	
	private void finishSync() throws IOException   {
		HttpClient client = new HttpClient(sessionToken);
		Map<String, String> params = new HashMap<String, String>();
		params.put(unnamed.G.L(""), unnamed.G.L(""));
		params.put(unnamed.G.L(""), syncSet.getSetId()+""); 
		params.put(unnamed.G.L(""), syncSet.isDirectionReceive()?"":unnamed.G.L(""));
		String rawResponse = client.getText(getUploadUrl(), params, ""); 
		ServerResponse r = new ServerResponse(rawResponse);
		String msg = r.getMessage();
		LoggingFW.log(20000, this, unnamed.G.L("") + msg);
		if ( r.getStatusCode() == 2 ) {
			progressListener.onPathChanged(msg);
		}
	}
	

	/**
	 * Obtains a session token to be used by this client for all communication 
	 * with the syncribox. If the connection fails, an IOException is thrown.
	 * @throws IOException
	 */
	private void login() throws IOException   {
		HttpClient client = new HttpClient(sessionToken);
		Map<String, String> params = buildParams();
		String rawResponse = client.getText(getUploadUrl(), params, "");
		sessionToken = client.getAuthHeader();
		ServerResponse r = new ServerResponse(rawResponse);
		String msg = r.getPayload();
		LoggingFW.log(20000, this, unnamed.G.L("") + msg);
	}

	private void updateProgress(double percentCompleteForThisItem) {
		int count = syncSet.getFiles().size();
		if ( count == 0 ) return;
		
		int overAllCompleteForThisItem = 100 / count;
		double dblPCT = percentCompleteForThisItem * overAllCompleteForThisItem 
			/ 100;
		int currentOverallPct = (int) ( (completedItems * overAllCompleteForThisItem) + dblPCT);
		progressListener.onStatusChanged(currentOverallPct);
	}

	/**
	 * Deletes the file that points to dir root
	 */
	private void deleteSyncRoot() {
		syncRoot.delete();
	}

	/**
	 * Uploads the files defined in the SyncSet. A directory is zipped into a
	 * temp file before it is uploaded. Files for which isExcluded returns true
	 * are skipped.
	 * 
	 * @return The number of files that failed upload
	 */
	private int uploadItems() {
		int count = 0;
		List<String> files = syncSet.getFiles();
		
		// Collects messages about files reported as mismatched
		final StringBuffer failures = new StringBuffer();
		// Listener that listens to progress of the file.
		TransferListener basicListener = 
			new TransferListener() {
			@Override
			public boolean onProgress(File f, long j, long k,
					int i, boolean b) {
				if ( j > 0 ) {
					double d = (double)j/f.length() * 100;
					updateProgress(d);
				}
 				return true;
			}
		};
		for (String  fullPath : files ) {
			File f = new File(fullPath);
			if ( isExcluded(f) ) continue;
			if ( f.isDirectory() ) {
				/* We need to zip the directory */
				File folderZip = PublicLinkPackage.suffixedFile(f);
				try {
					File zipFile = TempFileManager.getInstance().
						createTempFileOnExit(unnamed.G.L("")) ; 
					LoggingFW.log(20000, this, 
						unnamed.G.L("") + zipFile.getAbsolutePath());
					ZipArchiver.zipFolder(f.getAbsolutePath(), zipFile.getAbsolutePath());
					boolean uploaded = uploadFile(zipFile, failures, basicListener, 
							folderZip.getName());
					if ( !uploaded ) count ++;
					zipFile.delete();
				} catch (Exception e) {
					LoggingFW.log(40000, this, 
							unnamed.G.L("") + f + unnamed.G.L("") + e.getMessage());
					count ++;
				}
			} else { // Single file
				boolean uploaded = uploadFile(f, failures, basicListener, null);
				if ( !uploaded ) count ++;
			}
			completedItems ++;
		}
		return count;
	}
	
	public SyncJob(PublicLinkPackage syncSet, SyncFolderListener progressListener,
			SyncProfile context) {
		super();
		this.syncSet = syncSet;
		this.progressListener = progressListener;
		this.context = context;
	}


	
	private long getChunkSize() {
		long v = 1024 * 1024; // 1MB
		return v;
	}
	
	/** 
	 * Uploads the supplied file to the server in parts of getChunkSize() bytes.
	 * The listener is invoked after each part has been sent.
	 * @return true if the file was successfully uploaded, or if the server
	 * reported a file mismatch that was recorded in failures.
	 */
	public boolean uploadFile(File f, StringBuffer failures, 
			TransferListener fileUplodListener,
			String relPath) {

		File outputFile = prepareFile(f);
		if ( outputFile == null ) {
			return false;
		}
		if ( relPath == null ) {
			relPath = f.getName();
		}
		long start = 0, fSize = outputFile.length(); // 0 means the complete file

	long chunkSize = getChunkSize();

	//compute the part count (round up the division) there will be probably one more (smaller)
	int maxChunk = countChunks(outputFile, start);
	if(start>0) {
		fSize -= start;
	}
	if ( maxChunk < 0 ) {
		LoggingFW.log(40000, this, unnamed.G.L(""));
		return false;
	}
	for(int part = 0; part < maxChunk; part++) {
		HttpClient client = new HttpClient(sessionToken);
	  try {
			int  thisChunkSize = (int) chunkSize;

			if ( part == (maxChunk-1)) {
				thisChunkSize = (int) (fSize - (chunkSize*part));
			}
			HttpURLConnection con = client.openConnection(getUploadUrl() + unnamed.G.L(""), 1);
			
			OutputStream os = con.getOutputStream();

			// Writing command - INT
			StreamWriter.writeInt(os, 1);
	    // Writing partnumber now - INT 
			StreamWriter.writeInt(os, part+1);
			// Writing maxchunk total - INT
			StreamWriter.writeInt(os, maxChunk);
			// Writing length of payload - INT
			StreamWriter.writeInt(os, thisChunkSize);
	    // Writing filename string - STRING
			StreamWriter.writeString(os, relPath);
			long offset = ((part*getChunkSize()) + start);
	    // Writing the bytes of this part
			long tot = 
				FileUtil.copyRange(outputFile, os, offset, offset 
				+ (long)(thisChunkSize), null);
			LoggingFW.log(10000, this, 
				unnamed.G.L("") + tot + unnamed.G.L(""));

			// Getting the response - STRING
			String rCode = FileUtil.readText(con.getInputStream());
			ServerResponse r = new ServerResponse(rCode);
			
			if ( r.getStatusCode() == -4 ) {
				String msg = r.getMessage();
				LoggingFW.log(40000, this,
					unnamed.G.L("") + f.getAbsolutePath() + unnamed.G.L("") + msg); 
				
				if ( msg.startsWith(unnamed.G.L(""))) {
					failures.append(f.getAbsolutePath()).append(unnamed.G.L(""))
						.append(msg.substring(4))
						.append("\r\n");
					return true;
				}
				return false;
			}
			
			os.flush();
			os.close();
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		//update progress
		fileUplodListener.onProgress(f, (part+1)*chunkSize, chunkSize, part+1, false);
	}
	return true;
}

	/** Utility method for upload; returns the number of parts the file is divided into */
	private int countChunks(File outputFile, long start) {
		long chunkSize = getChunkSize();
		long fSize = outputFile.length();
  //part count: divide
  if(start>0) {
  	fSize -= start;
  }
  
  long count = fSize / chunkSize;
  //there is a remainder
  if(fSize % chunkSize > 0) {
    count++;
  }
  //part count is larger than an int.
  if(count>Integer.MAX_VALUE) {
  	LoggingFW.log(30000, this, unnamed.G.L(""));
  	return -1;
  }
  return (int) count;
	}

	private void uploadSyncRoot() {
		StringBuffer failure = new StringBuffer();
		TransferListener basicListener = 
			new TransferListener() {
			@Override
			public boolean onProgress(File f, long j, long k,
					int i, boolean b) {
				// We don't have to do anything for the syncRoot
 				return true;
			}
		};
		uploadFile(syncRoot, failure, basicListener, "");
	}

	/**
	@return the upload url 
	*/
	private String getUploadUrl() {
		return context.getName() + unnamed.G.L("");
	}

	/**
	 * Returns true if this file should be excluded from backup.
	 * @param f
	 * @return
	 */
	private boolean isExcluded(File f) {
		if ( context == null ) return false;
		BackupProfile syncItem = SyncSource.findProfile(context.getUrl());
		if ( syncItem == null ) {
			return false;
		}
		Iterator<BackupFolder> i = syncItem.getFolders().iterator();
		while (i.hasNext()) {
			BackupFolder folder = i.next();
			
			if ( f.getAbsolutePath().startsWith(folder.getRootPath())) {
				if ( checkFile(f, syncItem, folder)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	@return true if this file should be excluded from upload, else return false if this file must be 
	uploaded to the server.
	*/
	private boolean checkFile(File f, BackupProfile syncItem, BackupFolder folder) {
		HttpClient client = new HttpClient(sessionToken);
		Map<String, String> params = new HashMap<String, String>();
		params.put(unnamed.G.L(""), unnamed.G.L(""));
		params.put(unnamed.G.L(""), syncItem.getSyncName()+""); 
		params.put(unnamed.G.L(""), folder.getSubPath()); 
		params.put(unnamed.G.L(""), folder.getRelativePath(f));
		params.put(unnamed.G.L(""), f.length()+""); 
			
		params.put(unnamed.G.L(""), 
			syncItem.getPassword() == null || syncItem.getPassword().isEmpty()?
			"": syncItem.getPassword().hashCode()+"");

		String urlStr = getUploadUrl();
		try {
			String rawResponse = client.getText(urlStr, params, "");
			ServerResponse r = new ServerResponse(rawResponse);
			String msg = r.getMessage();
			LoggingFW.log(20000, this, unnamed.G.L("") + msg);
			if ( r.getStatusCode() != 3 ) {
				return false;
			}
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage()); 
			return false;
		}
	}
	
	private void initSyncRoot() {
		syncRoot = syncSet.getSyncRoot(); 
		progressListener.onStatusChanged(1);
	}

	private Map<String, String> buildParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(unnamed.G.L(""), context.getUrl()); 
		params.put("", context.getPath()); 
		return params;
	}
}
