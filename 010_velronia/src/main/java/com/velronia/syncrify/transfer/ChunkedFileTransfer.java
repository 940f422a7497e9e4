/*
 * Receives one block of an uploaded file and appends it to a per-revision version file of a
 * registered job file, then answers the client. readBody decodes five integer header fields, looks
 * the job file up in JobRegistry, and streams the payload through temporary files into the version
 * file. The payload is raw, or a compressed archive when limit is positive. readBody then records
 * three flags: notFound, verified and complete. service must run after readBody, because it reads
 * those flags to hand a finished file to a revision handler, ask that handler whether to accept
 * the block, or send a status reply.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ChecksumFileInfo;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.RunMode;
import com.velronia.syncrify.util.SyncTaskStatus;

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

/**
 * <p>A chunk of file data. When read, the chunk is appended to the version file of
 * the matching job file (decompressing it first if a positive {@code limit} is given).
 * When {@code blockCount} equals {@code blockSize}, the transfer is treated as complete
 * and the entry is written by the matching handler.</p> 
 */
public class ChunkedFileTransfer  extends ProtocolResponse {
	/**
	 * Block size used by countBlocks, read once at class load from a system property, trimmed and
	 * parsed, so a non-numeric value fails class initialisation. It is public and not final, so
	 * assigning it later changes every later countBlocks result.
	 */
	public static int blockLimit = Integer.parseInt(System.getProperty("", StringDecoder.decode("")).trim());
	private int blockCount;
	private int blockSize;
	private int revision;
	private int expectedLength;
	private int limit;
	/**
	 * complete, notFound and verified are set only by readBody and decide which reply service
	 * sends.
	 */
	private boolean complete=false;
	private boolean notFound;
	private boolean verified=false;
	private String threadName;

	public int getBlockSize() 		{ return blockSize; }

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeInt(output, revision);
		writeInt(output, blockSize);
		writeInt(output, blockCount);
		writeInt(output, expectedLength);
		writeInt(output, limit);
	}
	/**
	 * Constructor.
	 * 
	 * @param clientId	The client's identification code 
	 * @param timestamp	The transaction's identification timestamp
	 */
	public ChunkedFileTransfer(int clientId, long timestamp) {
		super(clientId, timestamp);
		notFound =false;
	}

	/**
	 * Builds the key used to look up the job file of this transfer.
	 */
	private String buildFileKey() 	{
		return getLocalizedText(0, EMPTY_STRING);
	}
	public int getBlockCount()		{ return blockCount; }
	public int getExpectedLength()	{ return expectedLength; }
	public int getBuildVersion() 	{ return revision; }
	@Override
	public int getRevision() 		{ return 8; }
	public void setBlockCount(int blockCount)	{ this.blockCount = blockCount; }
	public void setBlockSize(int blockSize) 	{ this.blockSize = blockSize; }
	public void setExpectedLength(int expectedLength) 	{ this.expectedLength = expectedLength; }
	public void setLimit(int limit) 	{ this.limit = limit; }

	@Override
	protected void setDetail(String detail) {	threadName = detail;	}
	
	/**
	 * Count how many blocks of {@link #blockLimit} size are required to send 
	 * the data.
	 * 
	 * @param total How many bytes are required to send
	 * @return How many blocks are required to send the data
	 */
	public int countBlocks(long total) {
		int blocks = divideRoundingUp(total, blockLimit);
		return blocks;
	}
	
	/**
	 * Divide the total by divisor and round UP to the nearest integer
	 */
	public int divideRoundingUp(long total, int divisor) {
		// Total 10 with divisor 4 leaves remainder 2, so 10/4=2 plus 1 gives 3; total 8 leaves 0
		// and gives 2. A zero divisor throws ArithmeticException, and the long quotient is
		// narrowed to int, so a quotient above Integer.MAX_VALUE does not keep its value.
		if (total % divisor == 0)
			return (int) (total / divisor );
		else
			return (int) (total / divisor ) + 1;
	}
	public void setRevision(int revision) {
		this.revision = revision;
	}

	@Override
	protected void readBody(InputStream input) throws VelroniaException, IOException {
		// Order must match writeBody; the completion test below treats blockSize as the number of
		// blocks and blockCount as this block's position.
		revision 		= readVersion(input);
		blockSize 		= readVersion(input);
		blockCount 		= readVersion(input);
		expectedLength 	= readVersion(input);
		limit 			= readVersion(input);

		ChecksumFileInfo fi = null; 
		notFound 		= false;
		
		// A failed lookup is logged with revision and client id and rethrown before any payload
		// bytes are read.
		try {
			fi = JobRegistry.getInstance().findJobFile(clientId, buildFileKey(), timestamp, true);
		} catch (RuntimeException re) {
			LoggingFW.log(40000, this, StringDecoder.decode("").concat(String.valueOf(revision)).concat(StringDecoder.decode("")).concat(String.valueOf(clientId)));
			throw re;
		}
		long startTime = System.currentTimeMillis(), fileLength = 0;
		
		if (fi != null) {
			SyncTaskStatus sts = JobRegistry.getInstance().getActiveJob(clientId);
			int errorCount = 0;
			
			// Errors already counted on the client's active job are logged and passed to
			// copyStream as errorCount.
			if (sts != null && sts.getErrors() > 0) {
				errorCount = sts.getErrors();
				LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("").concat(String.valueOf(errorCount)).concat(StringDecoder.decode("")).concat(String.valueOf(expectedLength)));
			}
			
			// Directory and free space are checked before the version file is opened with
			// append=true, so each block extends what earlier blocks wrote for this timestamp and
			// revision.
			fi.ensureParentDirectory();
			checkDiskSpace(fi.getTargetFile(), true);
			
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			File temp;
			fos = new FileOutputStream(fi.getVersionFile(timestamp, revision), true);
			bos = new BufferedOutputStream(fos);
			boolean hasError = false;
			
			// A positive limit means the data arrives compressed
			if (limit <= 0) {
				// Raw path: expectedLength bytes go to a temp file first and are appended only
				// after the copy finishes, so a copy that throws leaves the version file
				// unchanged; the temp file is deleted in finally either way.
				temp = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
				try {
					FileOutputStream temp_fos = new FileOutputStream(temp);
					BufferedOutputStream temp_bos = new BufferedOutputStream(temp_fos);
					fileLength += copyStream(input, temp_bos, expectedLength, errorCount);
					
					temp_bos.close();
					temp_fos.close();
					FileUtil.appendFileToStream(temp, bos);
				} catch (Exception e1) {
					LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).append(StringDecoder.decode("")).append(fi.getTargetFile()).toString());
					hasError = true;
				} finally {
					temp.delete();
				}
			} else {
				// The data is compressed, make a copy, then decompress, then copy to file
				FileOutputStream temp_fos = null;
				BufferedOutputStream temp_bos = null;

				FileInputStream temp_fis = null;
				BufferedInputStream temp_bis = null;

				// Write compressed data to temporary file.  Read temporary file to uncompress data and write to final file
				temp = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
				// write compressed data
				temp_fos = new FileOutputStream(temp);
				temp_bos = new BufferedOutputStream(temp_fos);
				try {
					// Compressed path: limit is the compressed byte count. A failed copy is only
					// logged and does not set hasError, leaving the extraction step to decide
					// failure.
					copyStream(input, temp_bos, limit, errorCount);
				} catch (Exception e1) {
					LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).append(StringDecoder.decode("")).append(fi.getTargetFile()).toString());
				}
				temp_bos.close();
				temp_fos.close();

				File temp2 = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
				// Decompress the data
				temp_fis = new FileInputStream(temp);
				temp_bis = new BufferedInputStream(temp_fis);
				temp_fos = new FileOutputStream(temp2);
				temp_bos = new BufferedOutputStream(temp_fos);
				try {
					// Only a VelroniaException from extraction fails the block; then nothing is
					// appended and fileLength stays 0.
					ZipArchiver.extractNamedFile(temp_bis, temp_bos, "");
				} catch (VelroniaException se) {
					hasError = true;
					LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(se.getMessage()).append(StringDecoder.decode("")).append(fi.getTargetFile()).toString());
				}
				temp_bos.close();
				temp_fos.close();
				temp_bis.close();
				temp_fis.close();
 
				if (!hasError) {
					FileUtil.appendFileToStream(temp2, bos);
					// fileLength is the decompressed size, so expectedLength is compared with
					// uncompressed bytes on both paths.
					fileLength = temp2.length();
				}
				
				if (!temp.delete()) {
					LoggingFW.log( 30000, this, StringDecoder.decode("").concat(temp.getName()));
				}
				if (!temp2.delete()) {
					LoggingFW.log( 30000, this, StringDecoder.decode("").concat(temp2.getName()));
				}				
			}
			
			// Closing flushes the appended bytes before the timestamp reset and the length check.
			bos.close();
			fos.close();
			// For revision 4 the version file's modification time is reset to 0 after every block.
			if (revision == 4) {
				fi.getVersionFile(timestamp, revision).setLastModified(0);
			}
						
			// Failure throws with code 4 and leaves all flags false. A length mismatch only logs
			// and leaves verified false. A matching length with blockCount 5 of blockSize 5 sets
			// complete.
			if (hasError) {
				throw new VelroniaException(StringDecoder.decode(""), 4);
			} else {
				verified=false;
				if (fileLength != expectedLength) {
					LoggingFW.log(30000, this, StringDecoder.decode(""));
				} else {
					if (blockCount == blockSize) { // this is the last packet
						complete=true;
					}
					verified=true;					
				}
			}
		} else{
			// No job file: notFound is set and copyTo gets expectedLength, the length the raw path
			// would have read, before the lookup details are logged.
			notFound=true;
			copyTo(input, expectedLength);
			LoggingFW.log(30000,this,StringDecoder.decode("").concat(String.valueOf(timestamp)).concat(StringDecoder.decode("")).concat(String.valueOf(clientId)).concat(StringDecoder.decode("")).concat(String.valueOf(blockSize)).concat(StringDecoder.decode("")).concat(String.valueOf(blockCount)).concat(StringDecoder.decode("")).concat(String.valueOf(revision)));
		}

		// Elapsed time is measured from just after the lookup and logged for every outcome that
		// does not throw.
		LoggingFW.log(
				10000, 
				StringDecoder.decode(""), 
				StringDecoder.decode("").concat(FileUtil.formatDuration(System.currentTimeMillis() - startTime)).concat(StringDecoder.decode("")).concat(String.valueOf(revision))
					.concat(StringDecoder.decode("")).concat(String.valueOf(blockCount))
					.concat(StringDecoder.decode("")).concat(String.valueOf(blockSize))
				);	
	}
	
	/** @see com.velronia.syncrify.transfer.ProtocolResponse#getHeaderText() */				
	@Override
	protected String getHeaderText() {
		// Run mode 2 or higher uses the current thread's name; otherwise the value from setDetail,
		// or the empty string if none was set.
		if (RunMode.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		} else {
			if (threadName == null) return EMPTY_STRING;
			else return threadName;
		}
	}

	@Override
	public void service(HttpServletRequest request,	HttpServletResponse response, InputStream input, OutputStream output) throws IOException {
		// Only a handler's acceptsRequest can make this false, so unverified blocks still reach
		// the TextResponse reply with blockCount.
		boolean blocked=true;
		// On the last verified block the handler writes its entry to output and no TextResponse is
		// sent.
		if (complete) {
			// All blocks have arrived: let the matching handler write the entry
			LoggingFW.perf(1, this, StringDecoder.decode("").concat(String.valueOf(revision)));
			ProtocolResponse
				.createHandler(revision, timestamp, clientId)
				.writeEntry(output, blockCount, buildFileKey());
			LoggingFW.perf(0, this, StringDecoder.decode("").concat(String.valueOf(revision)));							
			return;
		} else if (verified) {
			LoggingFW.perf(1, this, StringDecoder.decode("").concat(String.valueOf(revision)));
			blocked=ProtocolResponse
				.createHandler(revision, timestamp, clientId)
				.acceptsRequest(blockCount, buildFileKey());
			LoggingFW.perf(0, this, StringDecoder.decode("").concat(String.valueOf(revision)));						
		} else if (!(verified || notFound)) {
			LoggingFW.log(
					20000, 
					this,
					StringDecoder.decode(""));
		}

		// Checked in order: a missing job file gives result 3, a block the handler refused gives
		// result 2, and anything else gets a TextResponse ending in blockCount.
		if (notFound) {	// no fileInfo instance found is an error
			TextResponse2 pr = new TextResponse2(clientId, timestamp);
			pr.setResult(3,StringDecoder.decode(""));
			pr.write(output);
		}else if (!blocked) {
			TextResponse2 pr = new TextResponse2(clientId, timestamp);
			pr.setResult(2, StringDecoder.decode(""));
			pr.write(output);
		} else {
			TextResponse pr = new TextResponse(clientId, timestamp);
			pr.setMessage(StringDecoder.decode("") + blockCount);
			pr.write(output);
		}
	}

	@Override
	public void writeEntry(OutputStream os, int blockCount, String FileName) {
		// Always throws; entries are written by the handler from createHandler, not by this class.
		throw new RuntimeException(StringDecoder.decode(""));
	}

	/**
	 * Used by buildFileKey and getHeaderText.
	 */
	public static final String EMPTY_STRING = "";
}
