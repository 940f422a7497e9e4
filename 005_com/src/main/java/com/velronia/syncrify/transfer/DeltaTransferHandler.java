package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.synamerge.ProgressListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncMode;
import com.velronia.syncrify.util.FileTransferState;
import com.velronia.syncrify.util.FileVersioner;
import com.velronia.syncrify.util.OptionGate;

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
 * Server-side handler that applies received delta blocks to a destination
 * file and reports the result.
 */
public class DeltaTransferHandler extends SyncResponse {

	private String threadName;

	private static final String EMPTY_STRING = "";

	private String errorMessage;
	private int errorCode;

	public DeltaTransferHandler(final int sessionId, final long contentLength) {
		super(sessionId, contentLength);
	}

	/**
	 * Applies the delta blocks to a temporary file and then commits that file
	 * to the destination, all on a separate thread.
	 */
	private void syncInBackground(final int compressionLevel,
	                              final FileTransferState transferState,
	                              final SyncJob job,
	                              final File missingBlocksFile,
	                              final String stage) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					LoggingFW.log(
							10000,
							"",
							StringDecoder.xorDecode(""));

					// Mark the job as running
					job.setCompleted(false);

					// Apply delta patch request to destination file and save the
					// results into a temp file.
					long modifiedDate = applyDelta(transferState, job,
							missingBlocksFile);

					LoggingFW.log(
							10000,
							"",
							new StringBuilder(StringDecoder.xorDecode("")).append(
									missingBlocksFile.getAbsolutePath()).toString());

					// Now copy the temp file contents to the destination file.
					commitFile(compressionLevel, transferState, job,
							missingBlocksFile, modifiedDate, stage);

					LoggingFW.log(
							10000,
							"",
							new StringBuilder(StringDecoder.xorDecode("")).append(
									transferState.getFile().getAbsolutePath()).toString());
					job.setStatusMessage(StringDecoder.xorDecode(""),
							transferState.getFile().getAbsolutePath());
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this,
							StringDecoder.xorDecode("")
									+ transferState.getFile().getName()
									+ StringDecoder.xorDecode("")
									+ e.getMessage());
				} catch (IOException e) {
					LoggingFW.log(40000, this,
							StringDecoder.xorDecode("")
									+ transferState.getFile().getName()
									+ StringDecoder.xorDecode("")
									+ e.getMessage());
				} finally {
					job.setCompleted(true);
				}
			}
		};

		Thread thread = new Thread(run);
		thread.start();
	}

	/**
	 * Replaces the destination file with the patched file if its hash matches
	 * the expected one.
	 *
	 * @return true if the destination file was replaced
	 */
	private boolean commitFile(final int compressionLevel,
	                           final FileTransferState transferState,
	                           final SyncJob job,
	                           final File missedBlocks,
	                           final long modifiedDate,
	                           final String stage) throws VelroniaException {
		boolean commited = false;

		// Hash the patched file and compare it with the expected checksum
		if (job != null) {
			job.setStatusMessage(StringDecoder.xorDecode(""), transferState.getFile().getAbsolutePath());
		}
		String missingDataHash = DigestUtil.hashFile(missedBlocks);
		if (!missingDataHash.equals(transferState.getDescription())
				&& !transferState.getDescription().equals(EMPTY_STRING)) {
			errorMessage = EMPTY_STRING;
			errorCode = 2;
			if (AppConfig.getInstance().getBooleanValue(
							StringDecoder.xorDecode(""))) {
				LoggingFW.log(
						40000,
						this,
						StringDecoder.xorDecode("")
								+ transferState.getDescription()
								+ StringDecoder.xorDecode("")
								+ missingDataHash
								+ StringDecoder.xorDecode(""));
				transferState.getFile().delete(); // Delete it cause it's
																					// of no use anyway
				missedBlocks.delete(); // Delete the missing "blocks" temporary
															 // file
			} else {
				LoggingFW.log(
						40000,
						this,
						StringDecoder.xorDecode("")
								+ transferState.getDescription()
								+ StringDecoder.xorDecode("")
								+ missingDataHash
								+ StringDecoder.xorDecode("")
								+ transferState.getFile().getAbsolutePath()
								+ StringDecoder.xorDecode("")
								+ missedBlocks.getAbsolutePath());
			}
		} else {
			if (transferState.getDescription()
					.equals(EMPTY_STRING)) {
				LoggingFW.log(
						40000,
						this,
						StringDecoder.xorDecode("")
								+ compressionLevel
								+ "\r\n"
								+ StringDecoder.xorDecode("")
								+ transferState.getFile().length()
								+ "\r\n"
								+ StringDecoder.xorDecode("")
								+ transferState.getFile().getName());
			}

			// Keep older versions when the session allows it
			if (SessionRegistry.getInstance().getRetryCount(this.sessionId) > 0) {
				if (job != null) {
					job.setStatusMessage(StringDecoder.xorDecode(""), transferState.getFile().getAbsolutePath());
				}
				commited = copyVerified(transferState.getFile(), missedBlocks);
				if (commited) {
					transferState.getFile().setLastModified(adjustBytes(modifiedDate, 1));
				}
				if (job != null) {
					job.setStatusMessage(StringDecoder.xorDecode(""),
							transferState.getFile().getAbsolutePath());
				}
			} else {
				recordFileSize(transferState.getFile(), missedBlocks);
				if (job != null) {
					job.setLastResult(new StringBuilder(StringDecoder.xorDecode(""))
									.append(missedBlocks.getAbsolutePath())
									.append(StringDecoder.xorDecode(""))
									.append(transferState.getFile().getAbsolutePath())
									.toString());
				}
				// Delete the current dest file and then proceed.
				boolean deleted = transferState.getFile().delete();
				if (deleted) {
					if (!com.velronia.commons.util.fileio
							.FileSystemProbe.createOperations()
							.moveFile(missedBlocks, transferState.getFile())) {
						LoggingFW.log(
								40000,
								this,
								StringDecoder.xorDecode("")
										+ missedBlocks.getAbsolutePath()
										+ StringDecoder.xorDecode("")
										+ transferState.getFile()
										+ StringDecoder.xorDecode(""));
						errorMessage = EMPTY_STRING;
						errorCode = 2;
					} else {
						transferState.getFile().setLastModified(adjustBytes(modifiedDate, 1));
						commited = true;
					}
				} else {
					LoggingFW.log(
							40000,
							this,
							StringDecoder.xorDecode("")
									+ transferState.getFile().getAbsolutePath() + StringDecoder.xorDecode(""));
					errorMessage = EMPTY_STRING;
					errorCode = 2;
				}

				if (job != null) {
					job.setStatusMessage(StringDecoder.xorDecode(""), transferState.getFile().getAbsolutePath());
				}
			}

			new FileVersioner().pruneVersions(
					transferState.getFile(),
					SessionRegistry.getInstance().getRetryCount(this.sessionId));
			checkAndRecordFile(transferState.getFile(), debugMode,
					4);
		}

		// Update the session status
		SessionRegistry.getInstance().removeItem(this.sessionId, stage, 5);
		return commited;
	}

	private String computeVersion() {
		return getSettingOrDefault(0, EMPTY_STRING) ;
	}

	/**
	 * Hands the destination and source files to FileVersioner; records an
	 * error if it returns no file.
	 *
	 * @param destFile
	 * @param sourceFile
	 * @return boolean
	 */
	private boolean copyVerified(final File destFile,
	                             final File sourceFile) {
		recordFileSize(destFile, sourceFile);

		File tempOut = new FileVersioner().applyDelta(destFile, sourceFile);
		if (tempOut == null) {
			errorMessage = EMPTY_STRING;
			errorCode = 2;
			return false;
		}

		return true;
	}

	@Override
	public int getCode() {
		return 6;
	}

	/**
	 * Patches the destination file with the stored delta blocks and writes the
	 * result to deltaFile.
	 *
	 * @param transferState
	 * @return the modification date read from the delta block file
	 * @throws FileNotFoundException
	 * @throws VelroniaException
	 * @throws IOException
	 */
	private long applyDelta(final FileTransferState transferState,
	                        final SyncJob job,
	                        final File deltaFile) throws FileNotFoundException,
						VelroniaException, IOException {

		RandomAccessFile destFile = new RandomAccessFile(
				transferState.getFile(), "");
		FileOutputStream fileOutStream = new FileOutputStream(deltaFile); // Patched
																																			// File
		BufferedOutputStream buffOutStream = new BufferedOutputStream(
				fileOutStream);

		DeltaMerger deltaMergeInstance = new DeltaMerger();

		File deltaFile1 = transferState
				.getBlockFile(this.contentLength, this.getCode());
		FileInputStream fis;
		BufferedInputStream deltaInStream = new BufferedInputStream(
				fis = new FileInputStream(deltaFile1));

		// Read the expected date as the first long from the stream
		long modifiedDate = readLong(deltaInStream);

		ProgressListener progressListener = new ProgressListener() {

			@Override
			public void onProgress(int percentage) {
				// Keep the session alive
				SessionRegistry.getInstance().touchSession(sessionId);

				// Show progress
				if (percentage % 10 == 0 && job != null) { // 0, 10, 20,
																									 // 30, 40, ....
					job.setStatusMessage(new StringBuilder(StringDecoder.xorDecode("")).append(percentage)
							.append(StringDecoder.xorDecode("")).toString(),
							transferState.getFile().getAbsolutePath());
				}
			}
		};
		long bytesWntn = 0;
		try {
			// Generate a temporary file
			bytesWntn = deltaMergeInstance.applyPatchStream(
					transferState.getChecksumBlocks(),
					transferState.getStatus(), deltaInStream, destFile,
					buffOutStream, progressListener);
		} catch (IOException ioEx) {
			LoggingFW.log(
					40000,
					this,
					StringDecoder.xorDecode("")
							+ deltaFile
							+ StringDecoder.xorDecode("")
							+ transferState.getFile().getAbsolutePath()
							+ StringDecoder.xorDecode("")
							+ deltaFile1);
			throw ioEx;
		} catch (VelroniaException seEx) {
			LoggingFW.log(
					40000,
					this,
					StringDecoder.xorDecode("")
							+ deltaFile
							+ StringDecoder.xorDecode("")
							+ transferState.getFile().getAbsolutePath()
							+ StringDecoder.xorDecode("")
							+ deltaFile1);
			throw seEx;
		} finally {
			SessionRegistry.getInstance().touchSession(this.sessionId); // Keep the session alive
			SessionRegistry.getInstance().addBytesTransferred(this.sessionId, bytesWntn);
			deltaInStream.close();
			transferState.getBlockFile(this.contentLength,
					this.getCode()).delete();
			destFile.close();
			buffOutStream.close();
			fileOutStream.close();
		}

		transferState.setChecksumBlocks((ChecksumBlock[])null); // No need for this CheckSum instance now. We're done.

		return modifiedDate;
	}

	@Override
	protected void parseBody(String body) {
		threadName = body;
	}

	@Override
	protected String getHeaderText() {
		if (SyncMode.getInstance().getMode() >= 2)
			return Thread.currentThread().getName();
		if (threadName == null)
			return EMPTY_STRING;
		return threadName;
	}

	/**
	 * Pauses the transfer when the file name starts with the configured prefix
	 * followed by a number of minutes.
	 *
	 * @param transferState
	 */
	private void sleepIfThrottled(FileTransferState transferState) {

		String throttleTag = AppConfig.getInstance().getStringValue(
				StringDecoder.xorDecode(""),
				StringDecoder.xorDecode(""));
		// if file name starts with the tag then sleep for the delay
		// specified after it
		if (transferState.getFile().getName().startsWith(throttleTag)) {
			String delay = transferState.getFile().getName()
					.substring(throttleTag.length());
			try {
				if (!CommonUtil.isNumeric(delay)) {
					return;
				}
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.xorDecode(""))
								.append(delay).toString());
				Thread.sleep(60000L * Integer.parseInt(delay));
			} catch (InterruptedException e) {
				;
			}
		}
	}

	@Override
	protected void writeBody(OutputStream outStream) throws IOException {


	}

	@Override
	protected void readBody(InputStream inStream) throws VelroniaException, IOException {

		if (OptionGate.getInstance().isAllowed(2)) {
			return;
		}

		checkSession();

		SessionRegistry sessionRegistry =  SessionRegistry.getInstance();

		// Get the status for this file
		FileTransferState transferState = sessionRegistry.findFileEntry(this.sessionId, computeVersion(), this.contentLength, true);
		if (transferState != null) {
			LoggingFW.log(
					10000,
					"",
					StringDecoder.xorDecode(""));
			final SyncJob job = sessionRegistry.expireSession(this.sessionId);
			if (job != null) {
				job.setStatusMessage(StringDecoder.xorDecode(""), transferState.getFile().getAbsolutePath());
			}

			// Write data to a temp file while we add the differences
			File deltaFile = transferState.getCachedBlockFile(this.contentLength);
			prepareFile(deltaFile, true);

			// Patch the destination file with the incoming delta and write the
			// result to the temp file.
			RandomAccessFile destFile = new RandomAccessFile(
					transferState.getFile(), "");
			FileOutputStream fileOutStream = new FileOutputStream(deltaFile); // Patched
			BufferedOutputStream buffOutStream = new BufferedOutputStream(fileOutStream);

			DeltaMerger deltaMergeInstance = new DeltaMerger();
			long modifiedDate = readLong(inStream);
			long bytesWntn = deltaMergeInstance.applyPatchStream(transferState.getChecksumBlocks(),
					transferState.getStatus(),
					inStream, destFile, buffOutStream, null);
			// Record bytes transferred
			sessionRegistry.addBytesTransferred(this.sessionId, bytesWntn);

			transferState.setChecksumBlocks((ChecksumBlock[])null); // No need for this CheckSum instance now. We're done.
			destFile.close();
			buffOutStream.close();
			fileOutStream.close();

			// Hash the patched file; proceed if it matches the expected
			// checksum, otherwise discard it
			String patchedHash = DigestUtil.hashFile(deltaFile);
			if (patchedHash.equals(transferState.getDescription())) {
				if (sessionRegistry.getRetryCount(this.sessionId) > 0) {
					copyVerified(transferState.getFile(), deltaFile);
					transferState.getFile().setLastModified(adjustBytes(modifiedDate, 1));
					// Store the new checksum
					FileContentCache cs = new FileContentCache();
					cs.cacheFileContent(transferState.getFile(), patchedHash);
				} else {
					recordFileSize(transferState.getFile(), deltaFile);

					// Delete the current dest file and then proceed.
					boolean deleted = transferState.getFile().delete();
					if (deleted) {
						if (!com.velronia.commons.util.fileio.FileSystemProbe.createOperations().moveFile(
								deltaFile, transferState.getFile())) {
							LoggingFW
									.log(40000, this,
											new StringBuilder(StringDecoder.xorDecode(""))
													.append(deltaFile.getAbsolutePath())
													.append(StringDecoder.xorDecode(""))
													.append(transferState.getFile())
													.append(StringDecoder.xorDecode("")).toString());
							errorMessage = EMPTY_STRING;
						} else {
							transferState.getFile().setLastModified(adjustBytes(modifiedDate, 1));

							// Store the new checksum
							FileContentCache cs = new FileContentCache();
							cs.cacheFileContent(transferState.getFile(), patchedHash);
						}
					} else {
						LoggingFW.log(40000, this,
								StringDecoder.xorDecode("")
										+ transferState.getFile().getAbsolutePath()
										+ StringDecoder.xorDecode(""));
						errorMessage = EMPTY_STRING;
					}
				}
				new FileVersioner().pruneVersions(
						transferState.getFile(),
						sessionRegistry.getRetryCount(this.sessionId));
				checkAndRecordFile(transferState.getFile(), debugMode,
						5);
				if (job != null) {
					job.setStatusMessage(StringDecoder.xorDecode(""), transferState.getFile().getAbsolutePath());
				}
			} else	{
				errorMessage = EMPTY_STRING;
				LoggingFW.log(
						40000,
						this,
						StringDecoder.xorDecode("")
								+ transferState.getFile().getAbsolutePath()
								+ StringDecoder.xorDecode("")
								+ transferState.getDescription()
								+ StringDecoder.xorDecode("")
								+ patchedHash
								+ StringDecoder.xorDecode(""));
				transferState.getFile().delete(); // Delete it cause it's of
																					// no use anyway
				deltaFile.delete(); // Delete the patch temporary file
			}
		} else {
			errorMessage = EMPTY_STRING;
			LoggingFW.log(
					30000,
					this,
					StringDecoder.xorDecode("") + contentLength);
		}
	}

	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream inStream, OutputStream outStream) throws IOException {

		if (OptionGate.getInstance().isAllowed(1)) {
			return;
		}

		if (errorMessage != null && errorMessage.length() != 0) {
			StatusResponse error = new StatusResponse(this.sessionId, this.contentLength);
			error.setStatusMessage(errorCode, errorMessage.toString());
			error.writeTo(outStream);
			return;
		}

		TextAction textAction = new TextAction(this.sessionId, this.contentLength);
		textAction.setContent(StringDecoder.xorDecode(EMPTY_STRING));
		textAction.writeTo(outStream);
	}

	@Override
	public void writeStatus(OutputStream outStream, int compressionLevel, String stage) {

		boolean commited = false;
		SessionRegistry sessionRegistry =  SessionRegistry.getInstance();

		// Get the status for this file
		FileTransferState transferState = sessionRegistry.findFileEntry(this.sessionId, stage, contentLength, true);

		// Temporary file that receives the patched content.
		File deltaFile = null;
		SyncJob job = null;

		try {
			if (transferState != null) {
				job = sessionRegistry.expireSession(this.sessionId);
				if (job != null) {
					job.setStatusMessage(StringDecoder.xorDecode(""), transferState.getFile().getAbsolutePath());
				}

				// Write data to a temp file while we add the differences
				deltaFile = transferState.getCachedBlockFile(this.contentLength);

				// If the target file is larger than the configured size (in MB),
				// run this request in background.
				int maxSize = AppConfig.getInstance().getIntValue(
						StringDecoder.xorDecode(""),
						250);
				sleepIfThrottled(transferState);

				if (job != null && job.getErrorLevel() >= 512) {
					if (transferState.getFile().length() > (1048576L * maxSize)) {
						TransferResponse respond;
						respond = new TransferResponse(this.sessionId, this.contentLength);
						respond.setFlag(false);
						respond.setRequestType(6);
						respond.setContent(new StringBuilder(StringDecoder.xorDecode(""))
								.append(transferState.getFile().getName())
								.append(StringDecoder.xorDecode(""))
								.toString());
						LoggingFW
								.log(
										10000,
										"",
										StringDecoder
												.xorDecode(""));
						syncInBackground(compressionLevel, transferState, job, deltaFile, stage); // Patching continues on a separate thread
						LoggingFW
								.log(
										10000,
										"",
										StringDecoder
												.xorDecode(""));

						CommonUtil.sleep(1000);

						respond.writeTo(outStream);
						outStream.flush(); // Flush the output stream;
						return;
					}
				}

				// Apply delta patches, write the results to a file, and generate the
				// modification date.
				long modifiedDate = applyDelta(transferState, job, deltaFile);

				// Commit the file.
				commited = commitFile(compressionLevel, transferState, job, deltaFile, modifiedDate, stage);
			} else {
				errorMessage = EMPTY_STRING;
				errorCode = 2;
				LoggingFW.log(
						30000,
						this,
						StringDecoder.xorDecode("") + contentLength);
			}

			TextAction textAction;
			if (commited) {
				textAction = new TextAction(this.sessionId, this.contentLength);
				textAction.setContent(EMPTY_STRING);
				textAction.writeTo(outStream);
			} else {
				StatusResponse statusG = new StatusResponse(this.sessionId,	this.contentLength);
				statusG.setStatusMessage(errorCode, errorMessage);
				statusG.writeTo(outStream);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("")
							+ this.sessionId
							+ StringDecoder.xorDecode("")
							+ contentLength + e.getMessage(), e);
			return;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("")
							+ this.sessionId
							+ StringDecoder.xorDecode("")
							+ contentLength + e.getMessage(), e);

			if (e.getErrorCode() == 1000004 && deltaFile != null
					&& job != null) {
				job.addPendingDelete(deltaFile); // Delete this file later.
			}
			return;
		}
	}

	/**
	 * Makes the folder of the given work file and, when asked, removes what an earlier transfer left in it.
	 */
	private void prepareFile(File file, boolean removeOld) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (removeOld && file.exists()) {
			file.delete();
		}
	}
}
