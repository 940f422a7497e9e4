/*
 * Applies a delta patch for a sync job to the job's target file, checks the merged result against
 * the expected checksum, installs it as the new target and reports success or a failure code to
 * the client. writeEntry and readBody both find the job file through JobRegistry by client id and
 * timestamp. writeEntry merges a stored version file through mergeToFile and then finishTransfer,
 * either inline or on a background thread for large files, while readBody merges straight from the
 * request stream. failureCode and failureReason are instance state that these steps set and that
 * service and writeEntry later read to choose between TextResponse and TextResponse2.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.commons.synamerge.ProgressCallback;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.ChecksumFileInfo;
import com.velronia.syncrify.util.FeatureFlags;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.RunMode;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.util.VersionedFileStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Writes no body of its own; every reply is sent as a header by a TextResponse, TextResponse2 or
 * TransferRequest object.
 */
public class ByteCodec extends ProtocolResponse {

	/**
	 * Set to 2 by the failure paths of writeEntry, finishTransfer and copyAndVerify, while
	 * readBody leaves it as it is, so it keeps the int default 0 unless one of those paths ran.
	 */
	private int failureCode;
	/**
	 * Assigned to failureReason on failures, and used in finishTransfer to test for a job file
	 * that has no expected checksum.
	 */
	private static final String EMPTY=""; 

	// Records the last failure reason, as set while handling writeEntry and readBody.
	private String failureReason;

	/**
	 * Merge the delta patch stored in info's version file with the target file into outFile.
	 * Returns the payload length read from the delta.
	 */
	private long mergeToFile(final ChecksumFileInfo info, final SyncTaskStatus status, File outFile) throws FileNotFoundException, VelroniaException,IOException{
		final RandomAccessFile targetFile = new RandomAccessFile (info.getTargetFile(),EMPTY);
        final FileOutputStream fos= new FileOutputStream(outFile);
        final BufferedOutputStream bos= new BufferedOutputStream(fos);
        final DeltaSyncEngine engine = new DeltaSyncEngine();
		// The delta file is located by the request timestamp and this codec's revision, 6; the
		// finally block looks it up the same way in order to delete it.
		final File versionFile = info.getVersionFile(timestamp, getRevision());
		final BufferedInputStream patchStream= new BufferedInputStream(new FileInputStream(versionFile));

		// The length header is read before the patch is applied, so the engine starts on the patch
		// data; this value is returned and later passed to adjustOffset for the modification time.
		final long payloadBytes = readContentLength(patchStream);
		
		final ProgressCallback progress = new ProgressCallback() {
			@Override
			public void report(int percentDone) {
				// Each progress report refreshes the job in JobRegistry; the status text changes
				// only at multiples of ten, such as 30 but not 35, and never when status is null.
				JobRegistry.getInstance().touchJob(clientId);
				if (percentDone % 10 == 0 && status != null) {
					status.setDetailsWithPrefix(StringDecoder.decode("")+percentDone+StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());
				}
			}
		};
		
		// Stays 0 if applyPatch throws, so the finally block then records zero bytes for the job.
		long bytesApplied=0;
		try{
			bytesApplied = engine.applyPatch(info.getBlocks(), info.getRetryCount(), patchStream, targetFile, bos, progress);
		}catch(IOException ex){
			// Both failure types are logged with the output, target and delta paths and rethrown
			// unchanged to the caller.
			LoggingFW.log(40000,this, StringDecoder.decode("")+outFile+StringDecoder.decode("")+info.getTargetFile().getAbsolutePath()+StringDecoder.decode("")+versionFile);
			throw ex;			
		}catch(VelroniaException ex){
			LoggingFW.log(40000, this,StringDecoder.decode("")+outFile+StringDecoder.decode("")+info.getTargetFile().getAbsolutePath()+StringDecoder.decode("")+versionFile);
			throw ex;
		}finally{
			// Runs on success and failure alike: the job is touched, its byte count stored, the
			// delta file deleted and every handle closed.
			JobRegistry.getInstance().touchJob(clientId);
			JobRegistry.getInstance().setJobBytes(clientId, bytesApplied);
			patchStream.close();
			// Always remove the delta file
			File df=info.getVersionFile(timestamp, getRevision());
			df.delete();
			targetFile.close();
		    bos.close();
		    fos.close();
		}
		// The block list is cleared only after a successful patch, because an exception skips this
		// line.
		info.setBlocks(null);
		return payloadBytes;		
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream is, OutputStream os) throws IOException{
		// When feature flag 1 is on, the method returns without writing anything to os.
		if (FeatureFlags.getInstance().isEnabled(1)){
			return;
		}
		
		// A null or zero-length failureReason counts as success and is answered with a plain
		// TextResponse.
		if (failureReason == null || failureReason.length() == 0){
			TextResponse resp= new TextResponse(clientId, timestamp);
			resp.setMessage(StringDecoder.decode(""));
			resp.writeHeader(os);
			return;
		}

		// Return an error message
		TextResponse2 resp= new TextResponse2(clientId, timestamp);
		resp.setResult(failureCode, failureReason.toString());
		resp.writeHeader(os);
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
   		// ByteCodec does not need to write anything to the output stream.
	}

	/**
	 * Runs the same merge-then-finish sequence as the inline path of writeEntry on a new thread;
	 * status is dereferenced without a null check, and writeEntry only calls this when status is
	 * non-null.
	 */
	private void runTransferAsync(final int revision, final ChecksumFileInfo info, final SyncTaskStatus status, final File versionFile, final String sourcePathKey){
		Runnable runnable=new Runnable(){
			@Override
			public void run() {
				try {
					LoggingFW.log(10000, "", StringDecoder.decode("")); 
					// setFinished(false) before the merge, paired with setFinished(true) in
					// finally, lets callers poll status for completion whatever the outcome.
					status.setFinished(false);
					
					long payloadBytes=mergeToFile(info, status, versionFile);
					LoggingFW.log(10000, "", StringDecoder.decode("")+versionFile.getAbsolutePath());

					finishTransfer(revision, info, status,versionFile, payloadBytes, sourcePathKey);
					LoggingFW.log(10000, "", StringDecoder.decode("")+info.getTargetFile().getAbsolutePath());				
					status.setDetailsWithPrefix(StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());
				} catch (VelroniaException e) {
					// Failures are only logged here, because by this point writeEntry has already
					// sent the TransferRequest header to the client.
					LoggingFW.log(40000,this, StringDecoder.decode("")+info.getTargetFile().getName()+ StringDecoder.decode("")+e.getMessage());	
				}catch (IOException exi) {
					LoggingFW.log(40000,this, StringDecoder.decode("")+info.getTargetFile().getName()+ StringDecoder.decode("")+exi.getMessage());	
				}
			    finally{
			    	status.setFinished(true);
			    }										
			}// END:run
		};
		Thread thread= new Thread(runnable);
		thread.start();
	}

	/**
	 * Returns true only when the merged file was installed as the target; every outcome, mismatch
	 * included, ends by recording event 5 for sourcePathKey.
	 */
	private boolean finishTransfer(int revision, ChecksumFileInfo info, SyncTaskStatus status,File versionFile, long payloadBytes, String sourcePathKey) throws VelroniaException {

		boolean revisionChecked=false;
		if (status != null){
			status.setDetailsWithPrefix(StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());
		}

		// Before we go any further check the check sum of what is generated
		// and the check sum of what is requested
		String s2 = HashUtil.hashFileWithLog(versionFile);

		// A mismatch counts only when an expected checksum is present; an empty expected checksum
		// skips the comparison and goes on to install, with a log entry below.
		if (!s2.equals(info.getChecksum()) && !info.getChecksum().equals(EMPTY)){
			failureReason=EMPTY;
			failureCode=2;

			// The boolean config value decides whether a mismatch also deletes both the target and
			// the merged file, or only logs their paths.
			if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))){
				LoggingFW.log(40000,this,StringDecoder.decode("")+info.getChecksum()+StringDecoder.decode("")+ s2+StringDecoder.decode(""));
				info.getTargetFile().delete();
				versionFile.delete();
			}else{
				LoggingFW.log(40000,this, StringDecoder.decode("")+info.getChecksum()+StringDecoder.decode("")+
						s2+StringDecoder.decode("")+info.getTargetFile().getAbsolutePath()+StringDecoder.decode("")+versionFile.getAbsolutePath());
			}
		}else{

			if (info.getChecksum().equals(EMPTY)){
				LoggingFW.log(40000, this, StringDecoder.decode("")+revision+"\r\n"+ StringDecoder.decode("")+info.getTargetFile().length()+"\r\n"+ StringDecoder.decode("")+info.getTargetFile().getName());
			}
			// Update the local file after successfully applying the patch
			if (JobRegistry.getInstance().getJobProgress(clientId) > 0){
				// This is going to replace the content of the file with the result of the merge
				if (status != null){
					status.setDetailsWithPrefix(StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());
				}
				// With job progress above zero, installation goes through copyAndVerify and
				// VersionedFileStore.applyDelta, and the modification time is set only if that
				// returned true.
				revisionChecked=copyAndVerify(info.getTargetFile(), versionFile);
				if (revisionChecked){
					info.getTargetFile().setLastModified(adjustOffset(payloadBytes, 1));
				}
				if (status != null){
					status.setDetailsWithPrefix(StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());
				}
			}else{
				// Compare the sizes of the target file and the merged file
				compareSizes(info.getTargetFile(), versionFile);

				// Replace the target file with the merged file
				if (status != null){
					status.setDetails(StringDecoder.decode("") + versionFile.getAbsolutePath()+ StringDecoder.decode("") + info.getTargetFile().getAbsolutePath());
				}
				// Delete then copy: if the delete fails, the target is left as it was; if the copy
				// fails after the delete, the target has already been removed.
				if (info.getTargetFile().delete()){
					// copy uncompressed temp file into end file
					if (!FileInfoTool.createDefault().copyFile(versionFile, info.getTargetFile())){
						LoggingFW.log(40000, this, StringDecoder.decode("")+versionFile.getAbsolutePath()+StringDecoder.decode("") + info.getTargetFile() + StringDecoder.decode(""));
						failureReason=EMPTY;
						failureCode=2;
					}else{
						// adjustOffset(payloadBytes, 1) derives the new modification time from the
						// length read from the delta header.
						info.getTargetFile().setLastModified(adjustOffset(payloadBytes, 1));
						revisionChecked=true;					
					}
				}else{
					LoggingFW.log(40000, this, StringDecoder.decode("")+ info.getTargetFile().getAbsolutePath() + StringDecoder.decode(""));
					failureReason=EMPTY;
					failureCode=2;
				}
				if (status != null){
					status.setDetailsWithPrefix(StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());
				}
			}
			// Remove old revisions
			VersionedFileStore vfs = new VersionedFileStore();
			// Pruning runs on both install branches, whether or not the install succeeded, with
			// the job progress as its argument.
			vfs.pruneVersions(info.getTargetFile(), JobRegistry.getInstance().getJobProgress(clientId));
			logFileStatus(info.getTargetFile(), testMode, 4);
		}

		JobRegistry.getInstance().recordEvent(clientId, sourcePathKey, 5);
		return revisionChecked;
	}

	/**
	 * Download the delta returned from the client 
	 */
	@Override
	public void writeEntry(OutputStream os, int revision, String sourcePathKey){
		// A null result means no job file matches this client, key and timestamp, and the request
		// ends in a TextResponse2 with code 2.
		ChecksumFileInfo info = JobRegistry.getInstance().findJobFile(clientId, sourcePathKey, timestamp, true);
		boolean revisionChecked=false;
		File versionFile = null;
		SyncTaskStatus status = null;
		try{
			// FileInfo must show up in the list
			if (info != null){
				status = JobRegistry.getInstance().getActiveJob(clientId);
				if (status != null){
					status.setDetailsWithPrefix(StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());					
				}
				versionFile=info.getPlainVersionFile(timestamp);
				
				// Threshold in megabytes, default 250; for example, 250 becomes 250 * 1024 * 1024
				// = 262144000 bytes in the test below.
				int iLargeFileThresholdMB = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 250);
				pauseIfRequested(info);
				
				// Goes asynchronous only when status is non-null, its mode is at least 512 and the
				// target exceeds the threshold; the 1024L keeps the product in long arithmetic.
				if (status!=null && status.getMode()>=512 && info.getTargetFile().length()> (1024L*1024) * iLargeFileThresholdMB){
					// An inactive TransferRequest with mode 6 naming the file is sent instead of a
					// final result, while the merge continues on the background thread.
					TransferRequest tr = new TransferRequest(clientId, timestamp);
					tr.setActive(false);
					tr.setMode(6);
					tr.setPayload(StringDecoder.decode("") + info.getTargetFile().getName()+ StringDecoder.decode(""));
					// Continue, but run asynchronously
					LoggingFW.log(10000, "", StringDecoder.decode(""));
					runTransferAsync(revision, info, status, versionFile, sourcePathKey);
					LoggingFW.log(10000, "", StringDecoder.decode(""));
					// The thread has already started when this one-second pause begins, and the
					// header is written only after it.
					FileUtil.sleep(1000); // Sleep a bit before writing
					tr.writeHeader(os);
					os.flush();
					return;
				}
				
				long payloadBytes=mergeToFile(info, status, versionFile);
				revisionChecked=finishTransfer(revision, info, status,versionFile, payloadBytes, sourcePathKey);
			}else{
				failureReason=EMPTY;
				failureCode=2;

				LoggingFW.log(30000,this, StringDecoder.decode("")+timestamp);
			}
			// revisionChecked is false for a missing job, a checksum mismatch or a failed install,
			// and TextResponse2 then carries failureCode and failureReason.
			if (revisionChecked){
				TextResponse resp= new TextResponse(clientId, timestamp);
				resp.setMessage(EMPTY);
				resp.writeHeader(os);
			}else{
				TextResponse2 resp= new TextResponse2(clientId, timestamp);
				resp.setResult(failureCode, failureReason);
				resp.writeHeader(os);
			}
		}catch(IOException ex){
			// IO and Velronia exceptions are logged, and nothing further is written to os.
			LoggingFW.log(40000,this, StringDecoder.decode("")+clientId+StringDecoder.decode("")+timestamp+ex.getMessage(), ex);
		}catch (VelroniaException dex) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+clientId+ StringDecoder.decode("")+timestamp+dex.getMessage(), dex);
			// Error code 1000004 registers the version file with the active job as a temp file,
			// and only when both exist.
			if (dex.getErrorCode()==1000004 && versionFile!=null && status != null){
				status.addTempFile(versionFile);
			}
		}
	}

	/**
	 * Localized text entry 0, with an empty default, is the key readBody uses to find the job
	 * file.
	 */
	private String sessionKey(){
		return getLocalizedText(0, EMPTY);
	}
	
	@Override
	protected void readBody(InputStream in) throws VelroniaException,IOException{
		// When feature flag 2 is on, the body is ignored and nothing is merged.
		if (FeatureFlags.getInstance().isEnabled(2)){
			return;
		}
		prepareRequest();
		
		ChecksumFileInfo info=null;
		File tempFile=null;
		info = JobRegistry.getInstance().findJobFile(clientId, sessionKey(), timestamp, true);

		if (info != null){
			LoggingFW.log(10000, "", StringDecoder.decode(""));

			SyncTaskStatus status = JobRegistry.getInstance().getActiveJob(clientId);
			if (status != null){
				status.setDetailsWithPrefix(StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());					
			}
			
			tempFile=info.getPlainVersionFile(timestamp);
			
			// Disk space for the temp file is checked before any patch output is written.
			checkDiskSpace(tempFile, true);
			
			RandomAccessFile targetFile = new RandomAccessFile (info.getTargetFile(),EMPTY);
	        FileOutputStream fos= new FileOutputStream(tempFile, false);
	        BufferedOutputStream bos= new BufferedOutputStream(fos);

	    	DeltaSyncEngine engine = new DeltaSyncEngine();

			// As in mergeToFile, the length header is read first; here the patch comes straight
			// from the request stream and applyPatch gets no progress callback.
			long payloadBytes = readContentLength(in);

			long bytesApplied = engine.applyPatch(info.getBlocks(), info.getRetryCount(), in, targetFile, bos, null);
			JobRegistry.getInstance().setJobBytes(clientId, bytesApplied);

			// Clean up the blocks since they will not be needed any more
			info.setBlocks(null);

			// Closing the streams after the patch and before hashing means buffered output reaches
			// tempFile before it is hashed.
			targetFile.close();
            bos.close();
            fos.close();
            
			// Before we go any further check the check sum of what is generated
			String s2 = HashUtil.hashFileWithLog(tempFile);

			// Here any difference from the expected checksum, an empty one included, deletes both
			// the target and the temp file.
			if (!s2.equals(info.getChecksum())){
				failureReason=EMPTY;
				LoggingFW.log(40000, this, StringDecoder.decode("")+info.getTargetFile().getAbsolutePath()+StringDecoder.decode("")+info.getChecksum()+StringDecoder.decode("")+s2+StringDecoder.decode(""));
				info.getTargetFile().delete();
				tempFile.delete(); // delete the temp file
			}else{
										
				// Copy and verify the file into the destination and set the date
				if (JobRegistry.getInstance().getJobProgress(clientId) > 0){
					// The modification time and the content cache entry are updated after
					// copyAndVerify whatever it returns.
					copyAndVerify(info.getTargetFile(), tempFile);
					info.getTargetFile().setLastModified(adjustOffset(payloadBytes,1));
					// Caches the verified hash s2 against the installed target file.
					new FileContentCache().cacheFileContent(info.getTargetFile(), s2);
				}else{
					this.compareSizes(info.getTargetFile(), tempFile);
					// Replace the target file with the merged file
					if (info.getTargetFile().delete()){

						// copy uncompressed temp file into end file
						if (!FileInfoTool.createDefault().copyFile(tempFile, info.getTargetFile())){
							LoggingFW.log(40000, this, StringDecoder.decode("")+tempFile.getAbsolutePath()+StringDecoder.decode("") + info.getTargetFile() + StringDecoder.decode(""));
							failureReason=EMPTY;
						}else{
							info.getTargetFile().setLastModified(adjustOffset(payloadBytes,1));
							new FileContentCache().cacheFileContent(info.getTargetFile(), s2);
						}				
					}else{
						failureReason=EMPTY;
						LoggingFW.log(40000, this, StringDecoder.decode("")+ info.getTargetFile().getAbsolutePath() + StringDecoder.decode(""));
					}
				}
				// Remove old revisions
				VersionedFileStore vfs = new VersionedFileStore();
				vfs.pruneVersions(info.getTargetFile(), JobRegistry.getInstance().getJobProgress(clientId));
				logFileStatus(info.getTargetFile(), testMode, 5);
				if (status != null){
					status.setDetailsWithPrefix(StringDecoder.decode(""), info.getTargetFile().getAbsolutePath());
				}
			}
		}else{
			failureReason=EMPTY;
			
        	LoggingFW.log(30000,this, StringDecoder.decode("")+timestamp);
		}
	}

	public ByteCodec(int clientId, long timestamp) {
		super(clientId,timestamp);
	}

	@Override
	public int getRevision() {
		// This value selects the version file in mergeToFile through getVersionFile.
		return 6;
	}

	/**
	 * Gets the header text used in log lines from this codec.
	 * 
	 * @return the current thread name in run mode 2 and above, otherwise the detail set by {@link #setDetail(String)}
	 */
	@Override
	protected String getHeaderText() {
		// From run mode 2 upward the header is the thread name, and whatever was set through
		// setDetail is ignored.
		if (RunMode.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		}
	    // A detail that was never set yields an empty header rather than null.
	    return (threadKey == null) ? EMPTY : threadKey;
	}

	/** Detail text returned by {@link #getHeaderText()}. */
	private String threadKey;

	/**
	 * Set the log prefix used by {@link #getHeaderText()}.
	 */
	@Override
	protected void setDetail(String detail){
		this.threadKey = detail;
	}

	/**
	 * compareSizes runs first on the pair; a null result from applyDelta makes this return false
	 * and sets failure code 2.
	 */
	private boolean copyAndVerify(File targetFile, File versionFile){
		boolean revisionChecked=true;
		compareSizes(targetFile, versionFile);
		VersionedFileStore vfs = new VersionedFileStore();
		File tf=vfs.applyDelta(targetFile,versionFile);
		if (tf == null){
			revisionChecked=false;
			failureReason=EMPTY;
			failureCode=2;
		}
		return revisionChecked;
	}

	// Waits for the number of minutes that follows a configured prefix in the target file's name
	private void pauseIfRequested(ChecksumFileInfo info){
		// The prefix comes from configuration; a target name that does not start with it returns
		// at once.
		String prefix = AppConfig.getInstance().getStringValue(StringDecoder.decode(""),StringDecoder.decode(""));
		if (info.getTargetFile().getName().startsWith(prefix)){
			String minutes = info.getTargetFile().getName().substring(prefix.length());
			try {
				// The rest of the name after the prefix must be an integer; for example, a name
				// that is the prefix followed by 5 waits 5 * 60000 = 300000 ms.
				if (!FileUtil.isInteger(minutes)){
					return;
				}
				LoggingFW.log(20000, this, StringDecoder.decode("")+minutes);
				// The 60000L keeps the multiplication in long arithmetic before the sleep.
				Thread.sleep(60000L * Integer.parseInt(minutes));
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
