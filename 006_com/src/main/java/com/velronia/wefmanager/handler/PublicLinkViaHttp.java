/*
 * Serves an HTTP endpoint that takes files posted in chunks as text form parameters and answers in
 * plain text. handle picks one of three paths by a mode parameter. upload Base64-decodes each
 * chunk into UploadStore, and on the final chunk mergeChunks checks each stored piece against a
 * target in a time-limited link folder and replies with a download link rendered by
 * SmtpAttachmentLinker. handleCheck only verifies the license and credentials. handleRfc822 stores
 * raw chunk text, and on the final chunk writeFileResponse returns the file's text. Chunks of one
 * upload share an external key taken from the request or generated on the first chunk, and every
 * reply goes out through writeResponse.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.fileio.FileInfoReport;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64Codec;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.maintenance.SmtpAttachmentLinker;
import com.velronia.wefmanager.util.UploadStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class PublicLinkViaHttp extends BaseRequestHandler {

	/**
	 * Error replies carry a numeric code from 100 to 103 before the hyphen. handleCheck and upload
	 * send them bare, while writeFileResponse adds its own prefix and a line break.
	 */
	private static final String ERROR_INCOMPLETE_REQUEST = "103-Incomplete request.";
	private static final String ERROR_NOT_ENTERPRISE = "100-You must be use the Enterprise Edition of SynaMan";
	private static final String EMPTY_MESSAGE = "";
	private static final String ERROR_SERVER_SIDE = "102-Server side error";
	private static final String ERROR_NOT_AUTHORIZED = "101-Not authrorized";
	
	/**
	 * Placed between the two strings from renderTemplates in the final upload reply; the CRLF on
	 * both sides keeps the marker on a line of its own.
	 */
	private static final String CHUNK_SEPARATOR = "\r\n__SEPARATOR__\r\n";

	@Override
	public boolean handle () {
		
		boolean handled			= false;
		String  mode;		
		// The assignment inside the condition reads the mode once. Any mode that matches neither
		// value, including a missing one, falls through to handleRfc822, so each branch answers
		// the request and handle returns true.
		if ((mode = request.getParameter(StringDecoder.decode(""))) != null && mode.equalsIgnoreCase(StringDecoder.decode(""))) {
			upload();
			handled = true;			
			
		} else if (mode != null && mode.equalsIgnoreCase(StringDecoder.decode(""))) {
			
			handleCheck();
			handled = true;			
			
		} else {
						
			handleRfc822();
			handled = true;			
		}
		
		return handled;
	}
	

	/**
	 * Saves the uploaded chunk and writes a plain text response
	 */
	private void upload () {
		String userName 		= request.getParameter("uid");
		String password 		= request.getParameter("");
		String data     		= request.getParameter(StringDecoder.decode(""));
		String externalKey 		= request.getParameter(StringDecoder.decode(""));
		String sessionKey 		= request.getParameter(StringDecoder.decode(""));
		
		// The license is checked before the password, so a non-enterprise install answers 100 even
		// for bad credentials.
		if (!LicBean.getInstance().isEntOrHigher()) {
			writeResponse(ERROR_NOT_ENTERPRISE);
			return;
		}
		
		if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(userName, password, request) != 1) {
			writeResponse(ERROR_NOT_AUTHORIZED);
			return;
		}
		
		// A missing parameter counts as 1, so a request without chunk fields is treated as chunk 1
		// of 1. A non-numeric value makes Integer.parseInt throw NumberFormatException, which
		// nothing here catches.
		int chunkIndex 			= Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? "1" : request.getParameter(StringDecoder.decode("")));
		int chunkCount 			= Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? "1" : request.getParameter(StringDecoder.decode("")));
		int chunkSize  			= Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? "1" : request.getParameter(StringDecoder.decode("")));
		int chunkCountExpected 	= Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? "1" : request.getParameter(StringDecoder.decode("")));

		if (sessionKey == null) {			
			writeResponse(StringDecoder.decode(""));
			return;			
		}

		// Use the one that comes from the client; if not assigned yet, then assign one
		if (externalKey == null)
			externalKey = System.currentTimeMillis() + "-" + FileUtils.randomString(10);
		
		// Each chunk is stored under the external key plus chunkCount, e.g. key k7 with chunkCount
		// 2 gives k7-2. mergeChunks later looks the chunks up as key-1 to key-N using the same
		// pattern.
		String fileKey = externalKey + "-" + chunkCount;
		byte[] bytes = Base64Codec.decode(data.toCharArray());
		UploadStore store = UploadStore.getInstance();		
		store.store (fileKey, chunkCountExpected, chunkSize, bytes, sessionKey);
				
		// The merge runs only when chunkSize equals chunkCountExpected and chunkIndex equals
		// chunkCount, and chunkIndex is then passed as the number of pieces to gather. Any other
		// chunk gets a short acknowledgement instead.
		if (chunkSize == chunkCountExpected && chunkIndex == chunkCount) {
			
			String ipAddress = ClientIpResolver.getClientAddress(request);			
			mergeChunks (externalKey, chunkIndex, ipAddress);
			
		} else {
			writeResponse(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Writes the response for when each file was sent in complete
	 * @param userName
	 * @param password
	 * @param file
	 * @throws IOException
	 */
	private void writeFileResponse (String userName, String password, File file) throws IOException {
		
		String   errorPrefix 			= StringDecoder.decode("");
		String   header 				= StringDecoder.decode("");
		String   error 					= null;
		String   data					= "";
		boolean  success 				= false;
		
		if (!LicBean.getInstance().isEntOrHigher()) {		
			error = errorPrefix + ERROR_NOT_ENTERPRISE;
			
		} else if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(userName, password, request) != 1) {
			error = errorPrefix + ERROR_NOT_AUTHORIZED;
			
		} else {
			// Files below the attachment limit are returned whole and the header reports the size
			// twice, e.g. a 2048-byte file gives the header, then 2048/2048 and a CRLF, then the
			// text.
			long origLength = file.length();
			if (origLength < SmtpAttachmentLinker.getInstance().getMaxAttachmentSize()) {
				data = FileUtils.readFileText(file);
				data = header + origLength + "/" + origLength + "\r\n" + data;
				success = true;
				
			} else {
				// At or above the limit, the file goes to processTarget with the client address.
				// The header then reports the original size over the length of the text read from
				// the result file, which is deleted after reading.
				ProcessResult result = SmtpAttachmentLinker.getInstance().processTarget(ClientIpResolver.getClientAddress(request), file);
				
				if (result.success) {
					try {
						data = FileUtils.readFileText(result.file);
						long length = data.length();
						
						data 	= header + origLength + "/" + length + "\r\n" + data;
						result.file.delete();
						success = true;
						
					} catch (IOException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
						error = errorPrefix + ERROR_SERVER_SIDE;
					}					
				}
			}
		}		
		
		// On failure the error line comes first, followed by whatever data was built; that data is
		// empty in the license and credential cases.
		if (!success)
			data = error + "\r\n" + data;

		LoggingFW.log(20000, this, StringDecoder.decode("") + data.length());
		writeResponse(data);
	}

	/**
	 * Merges the individual uploaded chunks and generates the final download link
	 * @param fileName
	 * @param chunkCount
	 * @param ipAddress
	 */
	private void mergeChunks (String fileName, int chunkCount, String ipAddress) {
		
		long expiryTime = SmtpAttachmentLinker.getInstance().getExpiryTime();
		List<File> attachments = new ArrayList<File>();
		List<String> origNames = new ArrayList<String>();
		
		File folder = SmtpAttachmentLinker.getInstance().getTempFolder(expiryTime);
		String origName;
		
		// Chunks are numbered from 1, matching the key-number pattern that upload uses when
		// storing them.
		for (int i=1; i<=chunkCount; i++) {
			String targetFile = fileName + "-" + i;
			origName = UploadStore.getInstance().getStoredName(targetFile);
			File toBeWritten = new File (folder, origName);
			File toBeRead = UploadStore.getInstance().getStoredFile(targetFile);
			
			// The stored name decides the target path, so a name such as ../x that resolves
			// outside the link folder is logged and skipped.
			if (!isInsideFolder(folder, toBeWritten)) {
				LoggingFW.log(40000, this, "Invalid file name: " + origName);
				continue;
			}
			
			// Only files that pass the checker are listed for the link; a failure is logged with
			// both paths and the loop goes on with the rest.
			if (FileInfoReport.createChecker().check(toBeRead, toBeWritten)) {
				
				attachments.add (toBeWritten);
				origNames.add (toBeWritten.getName());
								
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + toBeRead + StringDecoder.decode("") + toBeWritten);
			}
		}

		String downloadLink = SmtpAttachmentLinker.getInstance().createLinkForFiles(attachments, expiryTime, ipAddress);
		String[] chunkInfo = SmtpAttachmentLinker.getInstance().renderTemplates (downloadLink, expiryTime, origNames);				
		
		// Stored chunks are removed after the link is rendered, whether or not each one was
		// included.
		for (int i=1; i<=chunkCount; i++) {
			String uploadedFile = fileName + "-" + i;
			UploadStore.getInstance().remove(uploadedFile);
		}			
		
		writeResponse(chunkInfo[0] + CHUNK_SEPARATOR + chunkInfo[1]);
	}

	/**
	 * Returns true if the given file resolves to a location inside the given folder
	 * @param folder
	 * @param file
	 */
	private static boolean isInsideFolder (File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Appending the separator stops a sibling folder that shares the prefix from matching,
			// e.g. base /tmp/a must not accept /tmp/ab/f. An IOException during canonicalisation
			// counts as outside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Check a user's authentication; issued before a user is asked to select a file to upload
	 * <br>This is to avoid costly process of reading a file only to be told later that the file can not be uploaded due to authentication issues
	 */
	private void handleCheck () {

		String userName = request.getParameter("uid");
		String password = request.getParameter("");		

		if (!LicBean.getInstance().isEntOrHigher()) {			
			writeResponse(ERROR_NOT_ENTERPRISE);
			return;
		}
		
		if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(userName, password, request) != 1) {			
			writeResponse(ERROR_NOT_AUTHORIZED);
			return;
		}
			
		writeResponse(EMPTY_MESSAGE);		
	}
	

	/**
	 * Writes the given text to the client as a UTF-8 plain text response
	 * @param data
	 */
	private void writeResponse(String data){
		
		// The length is taken from the UTF-8 bytes, the same encoding written below, so multi-byte
		// characters are counted correctly.
		response.setContentLength(data.getBytes(StandardCharsets.UTF_8).length);
		response.setContentType("text/plain");
		response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// A write failure is only logged; the caller gets no signal.
		try {
			ServletOutputStream sop = response.getOutputStream();		
			sop.write(data.getBytes("UTF-8"));
			sop.flush();

		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	


	/**
	 * Handles a file sent as request parameters in one or more chunks; the last chunk triggers the file response
	 */
	public void handleRfc822(){
		
		String userName 	= request.getParameter("uid");
		String password 	= request.getParameter("");
		String bytes 		= request.getParameter(StringDecoder.decode(""));
		String externalKey	= request.getParameter(StringDecoder.decode(""));
		int chunkIndex 		= Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? "1" : request.getParameter(StringDecoder.decode("")));
		int chunkCount 		= Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? "1" : request.getParameter(StringDecoder.decode("")));

		// Unlike upload, intermediate chunks get no license or credential check; writeFileResponse
		// performs both only on the final chunk. The chunk text is stored through String.getBytes
		// with the platform default charset and no session key.
		if (externalKey == null)
			externalKey = System.currentTimeMillis() + "-" + FileUtils.randomString(10);

		UploadStore store 	= UploadStore.getInstance();
		File target = store.store(externalKey, chunkCount, chunkIndex, bytes.getBytes(), null);
		
		// The last chunk triggers the file reply and then removes the entry stored under
		// externalKey, even when writing the reply failed.
		if (chunkIndex == chunkCount) {
			
			try {
				writeFileResponse(userName, password, target);
				
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
			
			UploadStore.getInstance().remove(externalKey);
			
		} else {
			writeResponse(StringDecoder.decode(""));
		}
	}
}
