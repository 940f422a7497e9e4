/*
 * On the sending side, writeBody writes the request fields, then walks rootFolder recursively and
 * streams one FileEntry per file, ending with a sentinel entry of size -1 and modified time 0. On
 * the receiving side, readBody reads the same fields, and serve looks up the session's SyncJob. It
 * then reads entries until the sentinel in transferFiles, lets a FileSyncItem decide each file's
 * action against the local copy, and collects the items into a ListingResponse. sendResponse
 * appends listings chosen by the FLAG_PRE_SEND and FLAG_MAIN_SEND bits in flags and writes the
 * response, either directly or, after a long comparison, from a background thread into a temp
 * file.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.NameFilterFactory;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.FileRecord;
import com.velronia.syncrify.contract.SyncManager.SMFileType;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;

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

public class FileTransferRequest2 extends SyncResponse {
	/**
	 * Running count of files written by writeDirectory; every 500th file triggers a flush and a
	 * progress message when a listener is set.
	 */
	private long fileCount;
	/**
	 * Bit in flags, tested with extractBuildPrefix; sendResponse appends the pre-send listing only
	 * when this bit is set and the listing ended with the sentinel.
	 */
	public static final int FLAG_PRE_SEND = 1;
	/**
	 * Receives FileRecord entries of kind 6 for folders that writeDirectory could not list;
	 * checkFreeSpace returns this list.
	 */
	private List<FileRecord> entries;
	private File rootFolder;
	private String filter;
	private String userName;
	/**
	 * Absolute paths skipped by writeDirectory with an exact match, so an excluded folder is not
	 * descended into.
	 */
	private List<String> exclusions = new ArrayList<String>();
	/**
	 * Bit set sent as the first int of the body; addFlags ORs bits into it.
	 */
	private int flags;
	public static final int FLAG_MAIN_SEND = 2;
	private String relativeFolder;
	private static final String EMPTY_STRING = "";
	private String deviceName;
	private String syncRoot;
	/**
	 * Equals 3, so extractBuildPrefix(FLAG_ALL) is true only when both bits are set.
	 */
	public static final int FLAG_ALL = FLAG_PRE_SEND | FLAG_MAIN_SEND;
	
	/**
	 * Makes a comparison between the files that are suppose to be on the sender and the list received
	 * from them. It also compares the last modified timestamp and the file size.
	 * <p>
	 * It waits for the client to send the contents of the directory as byte stream, which it uses to 
	 * generate a <code>FileEntry</code> object and make comparison.  
	 * @param in
	 * @param job
	 * @param type
	 * @return
	 * @throws IOException
	 */
	private ListingResponse transferFiles(InputStream in, SyncJob job, SMFileType type) throws IOException {
		// Collects one FileSyncItem per received entry, in the order the sender streamed them.
		ListingResponse response = new ListingResponse(sessionId, 0L);
		
		// Work on the files based on the given message
		String message = job.getMessage();
		int threadCount = job.getThreadCount();
		job.incrementPassNumber();
		// Any non-empty job message makes every entry of this pass be read with dirOnly set to
		// true.
		boolean dirOnly = !CommonUtil.EMPTY_TEXT.equals(message);
		
		int count = 0;
		long startTime = System.currentTimeMillis();
		LoggingFW.log(10000, unnamed.StringDecoder.xorDecode(""), unnamed.StringDecoder.xorDecode("")+sessionId);
		
		// The flag starts false and becomes true only when the sentinel arrives, so sendResponse
		// can tell whether the listing ended normally.
		job.setIgnoreErrors(false);
		job.setLastResult(unnamed.StringDecoder.xorDecode(""));
		while (true) {
			FileEntry fileEntry = new FileEntry();
			
			fileEntry.readFrom(in, dirOnly);
			
			// An entry with size -1 and no modified time marks the end of the listing
			if (fileEntry.getSize() == -1 && fileEntry.getModified() == 0) {
				job.setIgnoreErrors(true);
				long endTime = System.currentTimeMillis();
				LoggingFW.log(10000, unnamed.StringDecoder.xorDecode(""), unnamed.StringDecoder.xorDecode("")+(endTime - startTime)+unnamed.StringDecoder.xorDecode("")+sessionId);
				break;
			}
			
			FileSyncItem item = new FileSyncItem();
			throttle(fileEntry.getName());
			item.setPath(fileEntry.getName());
			
			// Evaluate the file on local disk
			File localFile = SyncManagerFactory.createSyncManager().getAbsoluteFile(userName, deviceName, relativeFolder, fileEntry.getName(), type);
			// The length is captured before decideAction so that the check below can see a file
			// that disappeared in the meantime; a missing file counts as 0.
			long localFileLen = localFile.exists()?localFile.length():0;
			
			int versionType = job.getVersionType();
			int attemptCount = job.getAttemptCount();
			boolean honorRetries = job.isSkipped();
			int priority = job.getPriority();
			// The main-send bit of flags is passed in, so the decision knows whether this request
			// also asks for the main listing.
			item.decideAction(	versionType,
				localFile, fileEntry, userName, deviceName, relativeFolder, 
				threadCount, extractBuildPrefix(FLAG_MAIN_SEND), 
				attemptCount, honorRetries, priority, false, false, false);

			// Record the transfer based on the resolve
			if (localFileLen > 0 && !localFile.exists())
				// The file existed originally and was deleted right after that, or among the processing.
				recordTransfer(localFileLen, 0);
			
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", new StringBuilder(unnamed.StringDecoder.xorDecode(""))
					.append(localFile.getAbsolutePath())
					.append(unnamed.StringDecoder.xorDecode("")).append(item.describeStatus())
					.append(unnamed.StringDecoder.xorDecode("")).append(deviceName)
					.append(unnamed.StringDecoder.xorDecode("")).append(relativeFolder)
					.append(unnamed.StringDecoder.xorDecode("")).append(fileEntry.getName()).toString());
			}
			
			// Update the job object with some status
			count++;
			// Progress is reported at 2000, 4000 and so on, setting the job result and logging the
			// count.
			if (count % 2000 == 0) {
				if (job != null)
					job.setLastResult(unnamed.StringDecoder.xorDecode("")+count+unnamed.StringDecoder.xorDecode(""));
				LoggingFW.log(10000, unnamed.StringDecoder.xorDecode(""), ""+count+unnamed.StringDecoder.xorDecode("")+sessionId);
			}
			// Only items with status 0, 2, 3 or 5 add to the job's total files; every item,
			// counted or not, is still added to the response.
			if (item.getStatus() == 3 || item.getStatus() == 5
					 || item.getStatus() == 2 || item.getStatus() == 0) {
				job.incrementTotalFiles();
			}
			// Add to the response
			response.addEntry(item);
			
		}
		return response;
	}
	
	/**
	 * Returns <code>true</code> if all bits of the <code>code</code> are present
	 * in the {@link #flags} member. 
	 * @param code
	 * @return
	 */
	public boolean extractBuildPrefix(int code) {
		// All bits must match: with flags 1, code 3 gives 1 & 3 = 1, which is not 3, so false;
		// code 1 gives true.
		if ((flags & code) == code)
			return true;
		return false;
	}
	
	public String getSyncRoot() {return syncRoot;}
	
	public void setRelativeFolder(File localRoot, String relativeFolder) {
		// A null or empty value falls back to getFileName(null, localRoot).
		if (relativeFolder == null || relativeFolder.length() == 0)
			this.relativeFolder = getFileName(null, localRoot);
		else
			this.relativeFolder = relativeFolder;
	}
	
	public void setSyncRoot(String syncRoot) {
		this.syncRoot = syncRoot;
	}
	
	private void sendResponse(OutputStream out, SyncJob job, ListingResponse response) throws IOException {
		// touchSession is called before and after each listing phase and around the final write,
		// so the session is touched between every potentially long step.
		SessionRegistry.getInstance().touchSession(sessionId);
		
		// The pre-send listing passes true as the last argument and the main listing below passes
		// false; with FLAG_ALL both are appended, pre-send first.
		if (job.isIgnoreErrors() && extractBuildPrefix(FLAG_PRE_SEND)) {
			job.setLastResult(unnamed.StringDecoder.xorDecode(""));
			LoggingFW.log(10000, unnamed.StringDecoder.xorDecode(""), unnamed.StringDecoder.xorDecode("")+sessionId);
			response.appendListing(userName, deviceName, relativeFolder, job, true);
		}
		SessionRegistry.getInstance().touchSession(sessionId);
		
		// Logged at level 30000 when transferFiles did not reach the sentinel.
		if (!job.isIgnoreErrors()) 
			LoggingFW.log(30000, this, unnamed.StringDecoder.xorDecode(""));
		
		// Decide what should be transfer to the client
		if (extractBuildPrefix(FLAG_MAIN_SEND)) {
			job.setLastResult(unnamed.StringDecoder.xorDecode(""));
			LoggingFW.log(10000, unnamed.StringDecoder.xorDecode(""), unnamed.StringDecoder.xorDecode("")+sessionId);
			response.appendListing(userName, deviceName, relativeFolder, job, false);
		}
		SessionRegistry.getInstance().touchSession(sessionId);
		
		// Send the response
		LoggingFW.log(10000, unnamed.StringDecoder.xorDecode(""), unnamed.StringDecoder.xorDecode("")+sessionId);
		// The stream is either the servlet output or the buffered temp file stream opened by the
		// background thread in serve.
		response.writeTo(out);
		SessionRegistry.getInstance().touchSession(sessionId);
	}
	
	/**
	 * Empty implementation.
	 */
	@Override
	public void writeStatus(OutputStream out, int statusCode, String statusMessage) {
	}
	
	public List<FileRecord> checkFreeSpace() {
		return entries;
	}
	
	public String getDeviceName() {return deviceName;}

	/**
	 * A test method designed to slow down the operation of the server for 
	 * testing purposes.
	 * @param fileName
	 */
	private void throttle(String fileName) {
		// Returns at once for a null name or when the system property is unset; otherwise it
		// sleeps according to which of four name suffixes matches first: 60 s, 1 s, 10 s or 600 s.
		// An interrupt ends the sleep early and is not rethrown.
		if (fileName == null)
			return;
		
		String testJVM = System.getProperty(unnamed.StringDecoder.xorDecode(""));
		if (testJVM == null)
			return;
		
		try {
			if (fileName.endsWith(unnamed.StringDecoder.xorDecode("")))
				Thread.sleep(60000L);
			else if (fileName.endsWith(unnamed.StringDecoder.xorDecode("")))
				Thread.sleep(1000L);
			else if (fileName.endsWith(unnamed.StringDecoder.xorDecode("")))
				Thread.sleep(10000L);
			else if (fileName.endsWith(unnamed.StringDecoder.xorDecode("")))
				Thread.sleep(600000);
		} catch (InterruptedException e) {
		}
	}
	
	@Override
	protected void readBody(InputStream iStream) throws VelroniaException, IOException {
		// The order must match writeBody: flags, userName, syncRoot, deviceName, relativeFolder,
		// filter, each read with a limit of 1048576. The file entries that follow are not read
		// here; serve consumes them through transferFiles.
		flags = readInt(iStream);
		userName = readString(iStream, 1048576);
		syncRoot = readString(iStream, 1048576);
		deviceName = readString(iStream, 1048576);
		relativeFolder = readString(iStream, 1048576);
		filter = readString(iStream, 1048576);
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeInt(out, flags);
		writeString(out, userName);
		writeString(out, syncRoot);
		writeString(out, deviceName);
		writeString(out, relativeFolder);
		writeString(out, filter);
	
		// count is the prefix length cut from each absolute path. For /home/u (length 7),
		// /home/u/a.txt becomes substring(8), which is a.txt. When isRootDrive holds, one is
		// subtracted: C:\ (length 3) gives 2, and C:\x.txt becomes substring(3), which is x.txt.
		int count;
		if (CommonUtil.isRootDrive(rootFolder))
			count = rootFolder.getAbsolutePath().length() - 1;
		else
			count = rootFolder.getAbsolutePath().length();

		// Generate the name filter based on user input
		PatternFileFilter fileFilter = null;
		// A null or empty filter leaves fileFilter null, and writeDirectory then lists every file.
		if (filter != null && filter.length()>0)
			fileFilter = new NameFilterFactory().createFilter(filter, 3);
		
		writeDirectory(count, out, rootFolder, fileFilter);
		if (listener != null)
			listener.log(0, unnamed.StringDecoder.xorDecode(""), 0);
		
		// Write End of Stream Entry
		FileEntry fileEntry = new FileEntry();
		fileEntry.setName("");
		fileEntry.setSize(-1);
		fileEntry.setModified(0);
		fileEntry.writeTo(out, sessionId);
	}

	private void writeDirectory(int beginIndex, OutputStream out, File directrotyFile, PatternFileFilter fileFilter) {
		LoggingFW.log(10000, unnamed.StringDecoder.xorDecode(""), unnamed.StringDecoder.xorDecode("")+directrotyFile.getAbsolutePath());
		// File.listFiles returns null when the path is not a readable directory. Nothing is then
		// written for it; an error record of kind 6 goes into entries instead, and sibling folders
		// are still walked.
		File[] files = (fileFilter==null)?directrotyFile.listFiles():directrotyFile.listFiles(fileFilter) ;
		if (files == null) {
			String error = new StringBuilder(unnamed.StringDecoder.xorDecode("")).append(
				directrotyFile.getAbsolutePath()).append(unnamed.StringDecoder.xorDecode("")).toString(); 
			LoggingFW.log(20000,this, error);
			FileRecord r = new FileRecord();
			r.setPath(error);
			r.setKind(6);
			r.setRevisionAndSize(0, 0);
			entries.add(r);
			return;
		}
		
		for (int num=0; num<files.length; num++) {
			// Is the file on the black list? If so, ignore it
			if (exclusions.contains(files[num].getAbsolutePath())) {
				LoggingFW.log(10000, unnamed.StringDecoder.xorDecode(""), unnamed.StringDecoder.xorDecode("")+files[num].getAbsolutePath());
				continue;
			}
			
			// The same beginIndex is passed down, so nested names stay relative to rootFolder, for
			// example sub/dir/c.txt.
			if (files[num].isDirectory()) {
				writeDirectory(beginIndex, out, files[num], fileFilter);
			} else{ 
				String shortName = files[num].getAbsolutePath();
				FileEntry fe = new FileEntry();
				fe.setName(shortName.substring(beginIndex+1));
				fe.setSize(files[num].length());
				long lastModified = files[num].lastModified();
				// A negative timestamp is replaced by the current time and written back to the
				// file, so later listings report the same value.
				if (lastModified < 0) {
					// Some files come back with a negative last modified date
					lastModified = System.currentTimeMillis();
					files[num].setLastModified(lastModified);
					LoggingFW.log(30000,this, unnamed.StringDecoder.xorDecode("")
						+files[num].getAbsolutePath()+unnamed.StringDecoder.xorDecode(""));
				}
				fe.setModified(lastModified);
				fe.writeTo(out, sessionId);
				fileCount++;
				// Every 500 files, and only when a listener is set, the stream is flushed so that
				// the receiver gets entries early; a failed flush is logged and the walk
				// continues.
				if (fileCount % 500 == 0 && listener!=null)	{
					try {
						out.flush();
					} catch (IOException e) {LoggingFW.log(40000,this, unnamed.StringDecoder.xorDecode("")+e.getMessage());}
					String text = Messages.getInstance().format(unnamed.StringDecoder.xorDecode(""), Long.valueOf(fileCount));
					listener.log(0, text, 0);
				}					
			}
		} // end of for loop
	}

	/**
	 * Empty implementation.
	 */
	@Override
	protected void parseBody(String bodyText) {
	}

	/**
	 * Returns the request code.
	 */
	@Override
	public int getCode() {
		return 9;
	}

	/**
	 * entries is created here because writeDirectory adds error records to it without a null
	 * check.
	 */
	public FileTransferRequest2(int sess, long compatLevel) {
		super(sess, 0);
		entries = new ArrayList<FileRecord>();
		fileCount = 0;
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream inputStream, OutputStream out) throws IOException {
		// We need to know first that this is a valid request and get the job object
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId);
		// An unknown or expired session gets status 3 and returns before any file entries are read
		// from the stream.
		if (job == null) {
			StatusResponse statusResponse = new StatusResponse(sessionId, 0L);
			statusResponse.setStatusMessage(3, unnamed.StringDecoder.xorDecode(""));
			statusResponse.writeTo(out);
				return;
		}

		// A recursive job uses the dynamic file type; the same type is used for every per-file
		// lookup in transferFiles.
		SMFileType type = (job.isRecursive())?SMFileType.dynamic:SMFileType.regular;
		File dir = SyncManagerFactory.createSyncManager().getAbsoluteFile(userName, deviceName, relativeFolder, unnamed.StringDecoder.xorDecode(""), type);
		if (dir == null) {
			StatusResponse statusResponse = new StatusResponse(sessionId, 0L);
			statusResponse.setStatusMessage(3, unnamed.StringDecoder.xorDecode(""));
			statusResponse.writeTo(out);
			return;
		}
		
		long startTime  = System.currentTimeMillis();
		
		// Let's waste some time and compare the files
		ListingResponse response = transferFiles(inputStream, job, type);
		SessionRegistry.getInstance().touchSession(sessionId);
		
		long timeSpent = System.currentTimeMillis() - startTime;
		// All set, let's respond
		if (timeSpent >= 60000L && job.getErrorLevel() >= 424 && !AppConfig.getInstance().getBooleanValue(unnamed.StringDecoder.xorDecode(""))) {
			// We go with the threaded method
			LoggingFW.log(10000, this, unnamed.StringDecoder.xorDecode("")+job.getErrorLevel());
			job.setForced(false);
			// The temp file path is stored in the job, and the client is first acknowledged with a
			// TransferResponse carrying the listing's code and flag false.
			File temp = TempFileManager.getInstance().createTempFileWithInfix(unnamed.StringDecoder.xorDecode(""));
			job.setSourcePath(""+temp.getAbsolutePath());
			// Immediately acknowledging the connection by sending a flag
			job.setForced(false);
			TransferResponse inform = new TransferResponse(sessionId, 0L);
			inform.setRequestType(response.getCode());
			inform.setFlag(false);
			inform.setContent(unnamed.StringDecoder.xorDecode(""));
			inform.writeTo(out);
			
			// Ready to send the response
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						FileOutputStream fos  = new FileOutputStream(temp);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						sendResponse(bos, job, response);
						bos.close();
						// Forced becomes true only after the temp file is fully written and
						// closed; if sendResponse throws, it stays false and the error is logged.
						job.setForced(true);
					} catch(Exception e) {
						LoggingFW.log(40000, this, unnamed.StringDecoder.xorDecode("")+e.getMessage());
					}
				}
			};
			Thread t = new Thread(r);
			t.start();
		} else {
			sendResponse(out, job, response);
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setDeviceName(String deviceName) {this.deviceName = deviceName;}
	
	public String getRelativeFolder() {
		return relativeFolder;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setRootFolder(File rootFolder) {
		this.rootFolder = rootFolder;
	}	

	@Override
	protected String getHeaderText() {
		return EMPTY_STRING;
	}

	/**
	 * Bits accumulate: addFlags(1) then addFlags(2) gives 3, equal to FLAG_ALL.
	 */
	public void addFlags(int flag) {flags |= flag;}

	/**
	 * A null collection is ignored; duplicates are kept, which does not change the contains check
	 * in writeDirectory.
	 */
	public void addExclusions(Collection<String> collection) {
		if (collection != null)
			exclusions.addAll(collection);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns the filter string as set by setFilter or readBody.
	 */
	public String computeVersion() {
		return filter;
	}
}
