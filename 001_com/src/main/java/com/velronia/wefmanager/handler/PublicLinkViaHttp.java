package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.HexCodec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.filter.MailFilter;
import com.velronia.wefmanager.filter.ScanResult;
import com.velronia.wefmanager.util.TempFileCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class PublicLinkViaHttp extends ServletHelperBase {

	private static final String INCOMPLETE_REQUEST_MSG = "103-Incomplete request.";

	private static final String SEPARATOR = "\r\n__SEPARATOR__\r\n";

	private static final String EMPTY = "";

	private static final String NOT_AUTHORIZED_MSG = "101-Not authrorized";

	private static final String NOT_ENTERPRISE_MSG = "100-You must be use the Enterprise Edition of SynaMan";

	private static final String SERVER_ERROR_MSG = "102-Server side error";

	/**
	 * Writes the text to the response as UTF-8 encoded plain text.
	 * 
	 * @param text
	 *            The text to send
	 */
	private void sendText(final String text) {
		response.setContentLength(text.length());
		response.setContentType("text/plain");
		response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

		ServletOutputStream os = null;
		try {
			os = response.getOutputStream();
			os.write(text.getBytes("UTF-8"));
			os.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * This method allows a client to check whether their credentials will work.
	 */
	private void checkAccess() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		if (!LicBean.getInstance().isEntOrHigher()) {
			sendText(NOT_ENTERPRISE_MSG);

		} else if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, pwd, request.getRemoteAddr()) == 1) {
			sendText(EMPTY);

		} else {
			sendText(NOT_AUTHORIZED_MSG);
		}
	}

	/**
	 * This method handles any of the three actions: sending of text, sending of
	 * chunk, and checking access.
	 */
	@Override
	public boolean handle() {

		String action;
		if ((action = request.getParameter(StringDecoder.decode(""))) != null
				&& action.equalsIgnoreCase(StringDecoder.decode(""))) {
			// Sending of chunk
			handleChunkUpload();

		} else if (action != null && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			checkAccess();

		} else {
			// Sending of text for processing
			handleRfc822();
		}
		return true;
	}

	/**
	 * Copies the cached entries into a work directory, submits them to the
	 * scanner as one batch and sends the two resulting texts to the caller,
	 * joined by the separator.
	 * 
	 * @param key
	 *            Caller supplied key to help identify the file
	 * @param numChunks
	 *            Total number of cached entries
	 * @param host
	 *            Address of the client
	 */
	private void assembleChunks(final String key, final int numChunks, final String host) {
		// Marker shared by the work directory and the scanner calls of this batch
		long timemarker = MailFilter.getInstance().computeExpiry();

		// List of file names submitted to the scanner
		List<File> fileListSubmitted = new ArrayList<File>();
		List<String> fileNames = new ArrayList<String>();

		// Work directory
		File workDirectory = MailFilter.getInstance().createWorkDir(timemarker);

		for (int i = 1; i <= numChunks; i++) {
			String tmpKey = key + EMPTY + i;
			String myTmpName = TempFileCache.getInstance().getEntryName(tmpKey);
			File myTmp = new File(workDirectory, myTmpName);
			// Copy to the workDirectory
			File f = TempFileCache.getInstance().getEntryFile(tmpKey);
			if (FileInspector.createFileSystem().copyFile(f, myTmp)) {
				fileListSubmitted.add(myTmp);
				fileNames.add(myTmp.getName());

			} else {
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + f + StringDecoder.decode("") + myTmp);
			}
		}

		String batchId = MailFilter.getInstance().processFiles(fileListSubmitted, timemarker, host);
		String[] results = MailFilter.getInstance().buildNotification(batchId, timemarker, fileNames);

		// Delete files in the TempFileCache
		for (int i = 1; i <= numChunks; i++) {
			String tmpKey = key + EMPTY + i;
			TempFileCache.getInstance().removeEntry(tmpKey);
		}
		// Join the two result texts with the separator
		String text = results[0] + SEPARATOR + results[1];
		sendText(text);
	}

	/**
	 * Checks the license and the credentials, then sends the text of the file
	 * back to the caller. Files that are not below the maximum size are passed
	 * through the scanner first. The text is preceded by the original and the
	 * final length; on failure it is preceded by the error text.
	 * 
	 * @param uid
	 *            User id
	 * @param pwd
	 *            Password
	 * @param uploadedFile
	 *            The file to send
	 * @throws IOException
	 */
	private void sendFileContents(final String uid, final String pwd, final File uploadedFile) throws IOException {

		// Outgoing text
		String text = EMPTY;

		// Text from the above if there was an error
		String ex = null;

		// Whether the outgoing text was produced
		boolean success = false;
		if (!LicBean.getInstance().isEntOrHigher()) {
			ex = StringDecoder.decode("") + NOT_ENTERPRISE_MSG;

		} else if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, pwd, request.getRemoteAddr()) != 1) {
			ex = StringDecoder.decode("") + NOT_AUTHORIZED_MSG;

		} else {
			long fileLengthAtStartup = uploadedFile.length();

			if (fileLengthAtStartup < MailFilter.getInstance().getMaxFileSize()) {
				// Small file, read and send back
				text = FileUtil.readFileText(uploadedFile);
				text = StringDecoder.decode("") + fileLengthAtStartup + EMPTY + fileLengthAtStartup + "\r\n" + text;
				success = true;

			} else {
				// Large file. Send file for scanning
				ScanResult result = MailFilter.getInstance().scanFile(ClientAddressResolver.getClientAddress(request),
						uploadedFile);

				if (result.found) {
					try {
						// Read the file
						text = FileUtil.readFileText(result.resultFile);

						// Send the file contents back
						long fileLengthAtend = text.length();
						text = StringDecoder.decode("") + fileLengthAtStartup + EMPTY + fileLengthAtend + "\r\n"
								+ text;
						result.resultFile.delete();
						success = true;

					} catch (IOException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
						ex = StringDecoder.decode("") + SERVER_ERROR_MSG;
					}
				}
			}
		}

		if (!success) {
			text = ex + "\r\n" + text;
		}
		LoggingFW.log(20000, this, StringDecoder.decode("") + text.length());
		sendText(text);
	}

	public void handleRfc822() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		String file = request.getParameter(StringDecoder.decode(""));
		String key = request.getParameter(StringDecoder.decode(""));
		if (!LicBean.getInstance().isEntOrHigher()) {
			sendText(NOT_ENTERPRISE_MSG);
			return;
		}
		if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, pwd, request.getRemoteAddr()) != 1) {
			sendText(NOT_AUTHORIZED_MSG);
			return;
		}
		int curr = Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? ""
				: request.getParameter(StringDecoder.decode("")));
		int numChunks = Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? ""
				: request.getParameter(StringDecoder.decode("")));
		if (key == null) {
			key = EMPTY + System.currentTimeMillis() + EMPTY + FileUtil.randomString(10);
		}

		// Save record in the cache
		File data = TempFileCache.getInstance().writeToEntry(key, numChunks, curr, file.getBytes(), null);
		if (curr == numChunks) {
			try {
				sendFileContents(uid, pwd, data);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
			// Last block handled, the cached entry is no longer needed
			TempFileCache.getInstance().removeEntry(key);

		} else {
			// Acknowledge the received block
			sendText(StringDecoder.decode(""));
		}
	}

	/**
	 * Handles one chunk of one file of a batch. The decoded chunk is stored in
	 * the cache; when the last chunk of the last file has arrived, the batch is
	 * handed to assembleChunks().
	 */
	private void handleChunkUpload() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		String segment = request.getParameter(StringDecoder.decode(""));
		String rqstId = request.getParameter(StringDecoder.decode(""));
		String key = request.getParameter(StringDecoder.decode(""));
		if (!LicBean.getInstance().isEntOrHigher()) {
			sendText(NOT_ENTERPRISE_MSG);
			return;
		}
		if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, pwd, request.getRemoteAddr()) != 1) {
			sendText(NOT_AUTHORIZED_MSG);
			return;
		}
		int numFiles = Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? ""
				: request.getParameter(StringDecoder.decode("")));
		int fileNumber = Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? ""
				: request.getParameter(StringDecoder.decode("")));
		int curr = Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? ""
				: request.getParameter(StringDecoder.decode("")));
		int numChunks = Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? ""
				: request.getParameter(StringDecoder.decode("")));
		// The file name
		if (key == null) {
			sendText(INCOMPLETE_REQUEST_MSG);
			return;
		}

		if (rqstId == null) {
			rqstId = System.currentTimeMillis() + EMPTY + FileUtil.randomString(10);
		}

		String tmpKey = rqstId + EMPTY + fileNumber;
		byte[] chunkOfFile = HexCodec.decode(segment.toCharArray());

		// Save the decoded chunk in the cache
		TempFileCache.getInstance().writeToEntry(tmpKey, numChunks, curr, chunkOfFile, key);

		// The batch is complete once the last chunk of the last file has arrived
		if (curr == numChunks && numFiles == fileNumber) {
			assembleChunks(rqstId, numFiles, ClientAddressResolver.getClientAddress(request));
		} else {
			// Acknowledge the received chunk
			sendText(StringDecoder.decode(""));
		}
	}
}
