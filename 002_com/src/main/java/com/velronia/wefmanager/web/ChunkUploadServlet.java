/*
 * Receives uploads sent in pieces and answers each request with a UTF-8 plain-text body, choosing
 * one of three paths from a mode parameter. On the chunk path the server checks the license,
 * authenticates the user and stores each base64-decoded chunk in TempFileCache under the
 * identifier plus the chunk number. When the final chunk arrives, every chunk is moved into a
 * MailFilter work directory and processed, and a two-part notification is returned. The
 * authorization path only checks the license and credentials. The default path collects raw pieces
 * under one id and, on the last piece, authenticates and returns the file content, passing larger
 * files through a MailFilter scan first.
 */
package com.velronia.wefmanager.web;

import com.velronia.util.Base64Files;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.fileops.FileInspector;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.settings.UserStore;
import com.velronia.wefmanager.auth.TempFileCache;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.filter.MailFilter;
import com.velronia.wefmanager.filter.ScanResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Handles upload requests that are sent in chunks.
 *
 */
public class ChunkUploadServlet extends RequestHandler {

	/**
	 * Each error text begins with a numeric code and a hyphen and is sent as the whole response
	 * body.
	 */
	private final static String SERVER_ERROR_MSG = "102-Server side error";
	private final static String NOT_AUTHORIZED_MSG = "101-Not authrorized";
	private final static String ENTERPRISE_REQUIRED_MSG = "100-You must be use the Enterprise Edition of SynaMan";
	private final static String EMPTY = "";
	/**
	 * Joins the two notification parts in the reply to a completed multi-chunk upload.
	 */
	private final static String SEPARATOR = "\r\n__SEPARATOR__\r\n";
	private final static String INCOMPLETE_REQUEST_MSG = "103-Incomplete request.";

	/**
	 * This is the core method
	 */
	@Override
	public boolean process () {
		// A missing or unmatched mode falls through to uploadFile, so single-file piece upload is
		// the default path.
		String mode = request.getParameter (StringDecoder.decode (""));

		if (mode != null && mode.equalsIgnoreCase (StringDecoder.decode (""))) {
			uploadChunk ();

		} else if (mode != null && mode.equalsIgnoreCase (StringDecoder.decode (""))) {
			checkAuthorization ();

		} else {

			uploadFile ();

		}

		// Returns true on every branch; the outcome is reported only in the response body.
		return true;
	}

	/**
	 * Stores one chunk and merges all chunks once the last one has arrived.
	 */
	private void uploadChunk () {

		String uid = request.getParameter ("uid");
		String password = request.getParameter ("");
		String base64FileData = request.getParameter (StringDecoder.decode (""));
		String chunkUploadIdentifier = request.getParameter (StringDecoder.decode (""));
		String chunkFileName = request.getParameter (StringDecoder.decode (""));

		// The license check comes before authentication, so a server below level three sends the
		// edition message even when the credentials are wrong.
		if (!LicenseLimits.getInstance ().hasAtLeastLevelThree ()) {
			writeResponse (ENTERPRISE_REQUIRED_MSG);
			return;
		}

		// Authenticate request
		int authCode = UserStore.getInstance ().authenticate (uid, password, request);
		// Only an authentication code of exactly 1 counts as success.
		if ( authCode != 1) {
			writeResponse (NOT_AUTHORIZED_MSG);
			return;
		}

		// These are the total chunk count, this chunk's number, and the expected and actual sizes.
		// With a count of 3, chunk 3 triggers the merge only if its two sizes are equal.
		int chunkUploadFileNumber = Integer.parseInt ((request.getParameter (StringDecoder.decode ("")) == null) ? EMPTY : request.getParameter (StringDecoder.decode ("")));
		int chunkNumber = Integer.parseInt ((request.getParameter (StringDecoder.decode ("")) == null) ? EMPTY : request.getParameter (StringDecoder.decode ("")));
		int expectedSize = Integer.parseInt ((request.getParameter (StringDecoder.decode ("")) == null) ? EMPTY : request.getParameter (StringDecoder.decode ("")));
		int actualSize = Integer.parseInt ((request.getParameter (StringDecoder.decode ("")) == null) ? EMPTY : request.getParameter (StringDecoder.decode ("")));

		if ( chunkFileName == null ) {

			writeResponse (StringDecoder.decode (""));

		} else {

			if ( chunkUploadIdentifier == null ) {
				// The generated key is built from the current time in milliseconds plus ten random
				// characters.
				chunkUploadIdentifier = new StringBuilder ().append (System.currentTimeMillis ()).append ("").append (FileUtils.randomString (10)).toString ();

			}

			/*
			 * Store each chunk.
			 */
			String chunkID = new StringBuilder ().append (chunkUploadIdentifier).append ("").append (chunkNumber).toString ();
			// A chunk key is the identifier with the number appended, so identifier "abc" and
			// chunk 2 give "abc2".
			byte[] data = Base64Files.decodeBase64 (base64FileData.toCharArray ());

			// The chunk file name is stored as the entry's label, and mergeChunks later reads it
			// back through getLabel.
			TempFileCache.getInstance ().append2 (chunkID, actualSize, expectedSize, data, chunkFileName);

			// Merging starts only when this is the highest-numbered chunk and its sizes match; any
			// other chunk gets the in-progress reply.
			if ( actualSize == expectedSize && chunkNumber == chunkUploadFileNumber ) {
				mergeChunks (chunkUploadIdentifier, chunkUploadFileNumber, ClientAddressResolver.getClientAddress (request));

			} else {
				writeResponse (StringDecoder.decode (""));

			}

		}

	}

	/**
	 * All the chunks have been uploaded, lets merge them back. 
	 * 
	 * Each chunk is moved into the work directory under its stored file name.
	 */
	private void mergeChunks (final String chunkUploadIdentifier, final int chunkUploadFileNumber, String clientIPAddress) {

		// One expiry value is computed and shared by the work directory, processFiles and
		// buildNotification, so all three use the same value.
		long expiry = MailFilter.getInstance ().computeExpiry ();
		List<File> listFiles = new ArrayList<File> ();
		List<String> listFileNames = new ArrayList<String> ();

		File parentDir = MailFilter.getInstance ().createWorkDir (expiry);

		// Chunk numbers are 1-based and run up to the total count.
		for ( int i = 1; i <= chunkUploadFileNumber; i++ ) {

			/*
			 * Each chunk id is the chunk upload identifier followed by the chunk number.
			 */
			String chunkUploadID = new StringBuilder ().append (chunkUploadIdentifier).append ("").append (i).toString ();
			String fileName = TempFileCache.getInstance ().getLabel (chunkUploadID);
			// The client-supplied label becomes the target name. The check below rejects any name
			// that resolves outside parentDir, such as "../x".
			File mergeFile = new File (parentDir, fileName);
			File chunkFile = TempFileCache.getInstance ().getFile (chunkUploadID);

			// Only files that pass the check and move successfully enter the lists. Any other
			// chunk is logged at level 40000 and skipped while the rest continue.
			if ( isInsideDirectory (parentDir, mergeFile) && FileInspector.createFileOperations ().moveFile (chunkFile, mergeFile) ) {
				listFiles.add (mergeFile);
				listFileNames.add (mergeFile.getName ());
			} else {
				LoggingFW.log (40000, this, new StringBuilder ().append (StringDecoder.decode ("")).append (chunkFile).append (StringDecoder.decode ("")).append (mergeFile).toString ());
			}

		} // End for

		/*
		 * Process the files.
		 */
		String ws2 = MailFilter.getInstance ().processFiles (listFiles, expiry, clientIPAddress);

		// Elements 0 and 1 of the returned array become the two parts of the reply.
		String wrappedWS1WS2[] = MailFilter.getInstance ().buildNotification (ws2, expiry, listFileNames);

		/*
		 * This completes this upload, lets delete the temporary files.
		 */
		for ( int j = 1; j <= chunkUploadFileNumber; j++ ) {
			String chunkUploadID = new StringBuilder ().append (chunkUploadIdentifier).append ("").append (j).toString ();
			TempFileCache.getInstance ().remove (chunkUploadID);
		}

		/*
		 * Send the response to the client.
		 */
		String responseText = new StringBuilder ().append (wrappedWS1WS2[0]).append (SEPARATOR).append (wrappedWS1WS2[1]).toString ();
		writeResponse (responseText);

	}

	/**
	 * Returns true if the given file resolves to a location below the given directory.
	 */
	private static boolean isInsideDirectory (File baseDir, File file) {
		try {
			// Canonical paths resolve ".." and links, so the comparison uses each file's real
			// location.
			String basePath = baseDir.getCanonicalPath ();
			String filePath = file.getCanonicalPath ();
			// The trailing separator stops a sibling such as "/work/dir2" from matching the base
			// "/work/dir", and it also means the base directory itself is never counted as inside.
			String prefix = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith (prefix);
		} catch (  IOException ioe ) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}

	/**
	 * It is called if client only wants to verify the authorization.
	 */
	private void checkAuthorization () {

		String uid = request.getParameter ("uid");
		String password = request.getParameter ("");

		if (!LicenseLimits.getInstance ().hasAtLeastLevelThree ()) {
			writeResponse (ENTERPRISE_REQUIRED_MSG);
			return;
		}

		// Authenticate request
		int authCode = UserStore.getInstance ().authenticate (uid, password, request);
		if ( authCode != 1) {
			writeResponse (NOT_AUTHORIZED_MSG);
			return;
		}

		// An empty body tells the client the credentials were accepted.
		writeResponse (EMPTY);

	}

	/**
	 * On success the body is the ws2 header, the original size, the content size, CRLF and the
	 * content. Files under the maximum size are returned as-is with the size repeated, and larger
	 * files return the scan's result file, which is then deleted. On failure the errorText line is
	 * placed in front of the body.
	 */
	private void sendFileContent (String uid, String password, File file) throws IOException {

		/*
		 * On failure the error text is sent in front of the content.
		 */
		String ws1 = StringDecoder.decode ("");
		String ws2 = StringDecoder.decode ("");
		String errorText = null;
		String response1 = EMPTY;
		boolean success = false;

		if (!LicenseLimits.getInstance ().hasAtLeastLevelThree ()) {
			errorText = new StringBuilder ().append (ws1).append (ENTERPRISE_REQUIRED_MSG).toString ();

		} else {

			// Authenticate request
			int authCode = UserStore.getInstance ().authenticate (uid, password, request);
			if ( authCode != 1) {
				errorText = new StringBuilder ().append (ws1).append (NOT_AUTHORIZED_MSG).toString ();
			} else {

				long fSize = file.length ();
				// The comparison is strict, so a file exactly at the maximum size goes through the
				// scan.
				if (fSize < MailFilter.getInstance ().getMaxFileSize ()) {
					String content = FileUtils.readFileAsString (file);

					/*
					 * Original size and content size are the same here.
					 */
					response1 = new StringBuilder ().append (ws2).append (fSize).append ("").append (fSize).append ("\r\n").append (content).toString ();
					success = true;

				} else {

					String clientIPAddress = ClientAddressResolver.getClientAddress (request);
					ScanResult scanResult = MailFilter.getInstance ().scanFile (clientIPAddress, file);
					if (scanResult.found) {
						try {
							String content = FileUtils.readFileAsString (scanResult.resultFile);
							// This is a character count of the decoded text, not a byte count.
							long newLen = content.length ();

							/*
							 * Original file size followed by the size of the processed content.
							 */
							response1 = new StringBuilder ().append (ws2).append (fSize).append ("").append (newLen).append ("\r\n").append (content).toString ();

							/*
							 * Clean up
							 */
							scanResult.resultFile.delete ();
							success = true;

						} catch (  IOException ioe ) {
							LoggingFW.log (40000, this, new StringBuilder ().append (StringDecoder.decode ("")).append (ioe.getMessage ()).toString ());
							errorText = new StringBuilder ().append (ws1).append (SERVER_ERROR_MSG).toString ();
						}

					}
				}
			}
		}

		if (!success) {
			// On every failure path response1 is still EMPTY, so the body is the error line
			// followed by CRLF.
			response1 = new StringBuilder ().append (errorText).append ("\r\n").append (response1).toString ();
		}

		// Only the body length is logged, at level 20000.
		LoggingFW.log (20000, this, new StringBuilder ().append (StringDecoder.decode ("")).append (response1.length ()).toString ());

		writeResponse (response1);

	}

	private void writeResponse (String response1) {
		// The content length is the UTF-8 byte count, which matches the bytes written below even
		// for multi-byte characters.
		response.setContentLength (response1.getBytes (StandardCharsets.UTF_8).length);
		response.setContentType ("text/plain");
		response.setHeader (StringDecoder.decode (""), StringDecoder.decode (""));

		try {
			ServletOutputStream outs = response.getOutputStream ();
			// A write failure is only logged, and the caller is not told.
			outs.write (response1.getBytes ("UTF-8"));
			outs.flush ();
		} catch (  IOException ioe ) {
			LoggingFW.log (40000, this, new StringBuilder ().append (StringDecoder.decode ("")).append (ioe.getMessage ()).toString ());
		}

	}

	/**
	 * Handles an upload of a single file sent in pieces.
	 */
	public void uploadFile () {
		/*
		 * Pieces are stored until the last one arrives, then the whole file
		 * is processed.
		 */

		String uid = request.getParameter ("uid");
		String password = request.getParameter ("");
		String base64FileData = request.getParameter (StringDecoder.decode (""));
		String fileUniqueID = request.getParameter (StringDecoder.decode (""));
		int fileNumber = Integer.parseInt ((request.getParameter (StringDecoder.decode ("")) == null) ? EMPTY : request.getParameter (StringDecoder.decode ("")));
		int chunkNumber = Integer.parseInt ((request.getParameter (StringDecoder.decode ("")) == null) ? EMPTY : request.getParameter (StringDecoder.decode ("")));

		if ( fileUniqueID == null ) {
			fileUniqueID = new StringBuilder ().append (System.currentTimeMillis ()).append ("").append (FileUtils.randomString (10)).toString ();
		}

		// Unlike uploadChunk, this path stores the base64 text's raw bytes without decoding,
		// passes no label, and puts chunkNumber and fileNumber in the size positions.
		File tmpFile = TempFileCache.getInstance ().append2 (fileUniqueID, chunkNumber, fileNumber, base64FileData.getBytes (), null);

		// Check if it is the last piece
		if ( fileNumber == chunkNumber ) {

			try {
				sendFileContent (uid, password, tmpFile);
			} catch (  IOException ioe ) {
				LoggingFW.log (40000, this, new StringBuilder ().append (StringDecoder.decode ("")).append (ioe.getMessage ()).toString ());
			}

			// Clean up
			TempFileCache.getInstance ().remove (fileUniqueID);
		} else {

			// We do not have the whole file yet.
			writeResponse (StringDecoder.decode (""));

		}

	}

}
