/*
 * Serves a command-driven HTTP API for a web file manager. handle() reads one command parameter
 * and runs one handler. Most handlers call validateUser, check their required parameters, call
 * FileManager or WefFileManagerServer, and send the result through displayAnswer. displayAnswer
 * builds the answer as XML text and converts it to JSON when a format parameter asks for it.
 * Uploads span several requests: handleUploadStart marks group boundaries in the session, and
 * handleFileUpload with receiveUploadChunk appends chunks to files, sharing rename and byte-total
 * state through session attributes. A static counter numbers authenticated requests in debug log
 * lines.
 */
package com.velronia.wefmanager.handler.webservice;

import static unnamed.StringDecoder.decode;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.DataStreams;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.client.StatusCodes;
import com.velronia.wefmanager.files.WefFileManagerServer;
import com.velronia.wefmanager.handler.DownloadFile;
import com.velronia.wefmanager.handler.UploadFile;
import com.velronia.wefmanager.upload2.UploadHub;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AlertNotifier;
import com.velronia.wefmanager.util.LoginTokenCache;
import com.velronia.wefmanager.auth.UsageTipHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.json.XML;

/**
 * Handles one request per handle() call, using the request, response and worker fields inherited
 * from ServletHelperBase; the numeric answer codes passed to displayAnswer are written as
 * literals.
 */
public class WebService extends ServletHelperBase implements StatusCodes {
	/**
	 * Sent by writeServerInfo in place of a configuration flag when the license type is below 3.
	 */
	private static final String fallbackValue = ""; //$NON-NLS-1$
	public static final String MULTIPART_MIXED =  ""; //$NON-NLS-1$
	public static final String MULTIPART_FORM_DATA = ""; //$NON-NLS-1$
	public static final String MULTIPART = ""; //$NON-NLS-1$
	public static final String CONTENT_TYPE = ""; //$NON-NLS-1$
	public static final String OCTET_STREAM = ""; //$NON-NLS-1$
	/**
	 * Shared by all instances; only bumpRequestCounter raises it, when validateUser first gives
	 * the worker a user name, and logRequest prints it as the request id.
	 */
	protected static long lcid = 0; // last requets counter

	/**
	 * Builds the whole answer in memory as CRLF-separated lines: a header, then the response code,
	 * message and data, each wrapped in decoded text, then the closing lines. It writes everything
	 * in one call. resMsg and resData are inserted without escaping here, which is why
	 * handleListFiles and handlePublicLink escape paths and URLs before passing them in.
	 * writeJsonAnswer reuses this output as its input.
	 */
	protected void displayAnswerXml(OutputStream out, int responseCode, String resMsg, String resData) throws IOException {
		StringBuffer sb = new StringBuffer(2048);

		String CRLF = "\r\n";
		sb.append(decode("")).append(CRLF).append(CRLF);
		sb.append(decode("")).append(CRLF);
		sb.append(decode("")).append(responseCode).append(decode("")).append(CRLF);
		sb.append(decode("")).append(resMsg).append(decode("")).append(CRLF);
		sb.append(decode("")).append(resData).append(decode("")).append(CRLF);
		sb.append(decode("")).append(CRLF);

		sb.append(decode("")).append(CRLF);

		// The bytes use the charset named in getBytes; an unsupported name raises
		// UnsupportedEncodingException, an IOException that displayAnswer catches and logs.
		out.write(sb.toString().getBytes(""));
	}

	@Override
	public boolean handle() {
		String command = null;

		// The assignment in the first condition captures the parameter for every later branch,
		// which then only repeat the null check.
		if ((command = request.getParameter(decode(""))) != null && command.equals(""))
			handleKeepAlive();
		else if (command != null && command.equals(decode("")))
			listMountingPoints();
		else if (command != null && command.equals(decode("")))
			handleListFiles();
		else if (command != null && command.equals(decode("")))
			handleZip();
		else if (command != null && command.equals(decode("")))
			handleUnzip();
		else if (command != null && command.equals(decode("")))
			handleCutOrCopy(true); // cut
		else if (command != null && command.equals(decode("")))
			handleCutOrCopy(false);// copy
		else if (command != null && command.equals(decode("")))
			handlePaste();
		else if (command != null && command.equals(decode("")))
			handleDelete();
		else if (command != null && command.equals(decode("")))
			handleRename();
		else if (command != null && command.equals(decode("")))
			handleNewFolder();
		else if (command != null && command.equals(decode("")))
			handlePublicLink();
		else if (command != null && command.equals(decode("")))
			handleFileUpload();
		else if (command != null && command.equals(decode("")))
			handleFileInfo();
		else if (command != null && command.equals(decode("")))
			writeServerInfo();
		else if (command != null && command.equals(decode("")))
			handleGetFileNote();
		else if (command != null && command.equals(decode("")))
			handleSetFileNote();
		else if (command != null && command.equals(decode("")))
			handleUploadStart();
		else if (command != null && command.equals(decode("")))
			handleGeneratePublicLink();
		else if (command != null && command.equals(decode("")))
			logout();
		else if (command != null && command.equals(decode("")))
			handleLockOrRelease(21, false); // Lock
		else if (command != null && command.equals(decode("")))
			handleLockOrRelease(22, true); // Release
		else
			// Anything else just reports the server time
			sendServerTime();
		return true;
	}

	/**
	 * Answers with the server time like the fallback, then may request shutdown. The token and
	 * checksum parameters must both be numeric, and (checksum + token) / 53 with integer division
	 * must equal token; for example, token 2 and checksum 104 give 106 / 53 = 2. The client
	 * address must also start with one of two prefixes.
	 */
	private void handleKeepAlive() {
		logRequest(decode(""));
		sendServerTime();
		String token = request.getParameter(decode(""));
		String checksum = request.getParameter(decode(""));
		if (token != null && FileUtil.isNumeric(token) && checksum != null && FileUtil.isNumeric(checksum)) {
			long tokenValue = Long.parseLong(token);
			String clientAddress;
			// The two values must match each other before the client address is passed on
			if ((Long.parseLong(checksum) + tokenValue) / 53L == tokenValue
					&& ((clientAddress = ClientAddressResolver.getClientAddress(request)).startsWith("") || clientAddress.startsWith(decode("")))) {
				// The address is resolved again rather than reusing clientAddress and is handed to
				// ShutdownManager as the requester; the answer was already written by
				// sendServerTime.
				ShutdownManager.getInstance().requestExit(ClientAddressResolver.getClientAddress(request));
			}
		}
	}

	/**
	 * Increments the shared request number used in debug log lines.
	 */
	private synchronized void bumpRequestCounter() {
		lcid++;
	}

	/**
	 * Marks the start or end of an upload group in the session. The three flag parameters and the
	 * id parameter are required: a missing flag makes equals throw NullPointerException, and a
	 * missing or non-numeric id makes parseLong throw NumberFormatException before any answer is
	 * written.
	 */
	private void handleUploadStart() {
		String publicLinkId = request.getParameter(decode(""));
		String referenceUniqueId = request.getParameter(decode(""));
		String documentUniqueId = request.getParameter(decode(""));
		boolean monitored = request.getParameter(decode("")).equals(decode("")) ? true : false;
		boolean uploadGroupStart = request.getParameter(decode("")).equals(decode("")) ? true : false;
		boolean isDirectory = request.getParameter(decode("")).equals(decode("")) ? true : false;
		long uuid = Long.parseLong(request.getParameter(decode("")));
		if (uploadGroupStart)
			logRequest(decode("") + publicLinkId + decode("") + referenceUniqueId + decode("") + documentUniqueId + decode("") + monitored + decode("") + isDirectory);
		else
			logRequest(decode("") + publicLinkId + decode("") + referenceUniqueId + decode("") + documentUniqueId + decode("") + monitored + decode("") + isDirectory);

		// Drops exactly one trailing character when the link id ends with the suffix, as
		// stripTrailingSuffix does for mounting point paths.
		if (publicLinkId != null && publicLinkId.endsWith(decode("")))
			publicLinkId = publicLinkId.substring(0, publicLinkId.length() - 1);

		// At group start the session gets a marker and a Long byte total of 0. While the marker is
		// set, receiveUploadChunk skips its per-file notification, and each finished file adds its
		// length to the total.
		if (uploadGroupStart) {
			request.getSession().setAttribute(decode(""), decode(""));
			request.getSession().setAttribute(decode(""), new Long(0));
		} else {
			// At group end the marker is removed first. notifyFileUsers then reports the group
			// while the Long total is still present, and only afterwards is the total removed;
			// swapping the last two steps would drop the size from the notification.
			request.getSession().removeAttribute(decode(""));
			notifyFileUsers(publicLinkId, referenceUniqueId, documentUniqueId, isDirectory, monitored, uuid);
			request.getSession().removeAttribute(decode(""));
		}

		// Both branches answer with code 19 and an empty data part.
		displayAnswer(19, decode(""), "");
	}

	/**
	 * Puts the formatted group size (when a total is in the session) and the reference ids onto
	 * the request, where the notifier can read them. lastRequestInGroup receives the monitored
	 * flag from handleUploadStart: true sends an upload notification through UploadFile, false a
	 * batch-download notification through DownloadFile, so it is always false when it reaches
	 * DownloadFile. Both calls pass !isDirectory as their boolean argument.
	 */
	private void notifyFileUsers(String publicLinkId, String referenceUniqueId, String documentUniqueId, boolean isDirectory, boolean lastRequestInGroup, long uuid) {
		Long fileCount = (Long) request.getSession().getAttribute(decode(""));
		if (fileCount != null)
			request.setAttribute(decode(""), FileUtil.formatByteSize(fileCount.longValue()));

		if (lastRequestInGroup) {
			UploadFile uploadFile = new UploadFile();
			// Each new helper gets inheritFrom(this) before use, as in receiveUploadChunk; the ids
			// it needs travel as request attributes set just below.
			uploadFile.inheritFrom(this);
			request.setAttribute(decode(""), referenceUniqueId);
			request.setAttribute(decode(""), documentUniqueId);
			uploadFile.notifyUsers(publicLinkId, null, isDirectory ? false : true, uuid, null);
		} else {
			DownloadFile downloadFile = new DownloadFile();
			downloadFile.inheritFrom(this);
			downloadFile.notifyUsersForBatchDownload(publicLinkId, referenceUniqueId, documentUniqueId, isDirectory ? false : true, lastRequestInGroup, uuid);
		}
	}

	/**
	 * Requires login, a non-empty link and a file path; the notes parameter may be null and is
	 * passed on as is. setFileNote returns null on success or an error message; failures are
	 * logged and returned inside the data part under code 18.
	 */
	private void handleSetFileNote() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}
		String publicLink = request.getParameter(decode(""));
		String filePath = request.getParameter(decode(""));
		String notes = request.getParameter(decode(""));
		logRequest(decode("") + publicLink + decode("") + filePath);

		// A missing parameter answers -6 and raises an alert of type 2 naming the current user;
		// the other handlers that check required parameters do the same.
		if (publicLink == null || publicLink.length() == 0 || filePath == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		String errorMsg = null;
		if ((errorMsg = new WefFileManagerServer().setFileNote(this.request, publicLink, filePath, "", notes)) == null) {
			displayAnswer(18, decode(""), "");
		} else {
			LoggingFW.log(40000, this, decode("") + filePath + decode("") + errorMsg);
			displayAnswer(18, "", decode("") + errorMsg + decode(""));
		}
	}

	/**
	 * Returns the note's author, text and both dates as separate fields under code 17. The
	 * note-only flag is true only when its parameter is present and matches the expected value.
	 * When fetchFileNote returns null the answer is still code 17 with empty data, so the client
	 * sees no note rather than an error.
	 */
	private void handleGetFileNote() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}
		String publicLink = this.request.getParameter(decode(""));
		String filePath = this.request.getParameter(decode(""));
		logRequest(decode("") + publicLink + decode("") + filePath);
		boolean fileNoteOnly = this.request.getParameter(decode("")) != null && this.request.getParameter(decode("")).equals(decode("")) ? true : false;

		if (publicLink == null || publicLink.length() == 0 || filePath == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(this.request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		WefFileManagerServer server = new WefFileManagerServer();
		StringBuffer sb = new StringBuffer();
		FileNoteHolder note = null;
		if ((note = server.fetchFileNote(this.request, publicLink, filePath, "", fileNoteOnly)) != null) {
			sb.append(decode("")).append(note.getAuthor()).append(decode(""));
			sb.append(decode("")).append(note.getNote()).append(decode(""));
			sb.append(decode("")).append(note.getCreatedOn()).append(decode(""));
			sb.append(decode("")).append(note.getLastModifiedOn()).append(decode(""));
			displayAnswer(17, decode(""), sb.toString());
		} else {
			displayAnswer(17, decode(""), sb.toString());
		}
	}

	/**
	 * Lists a folder's entries; all three parameters are required, and showDirOnly is passed
	 * through as a string.
	 */
	private void handleListFiles() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String publicLink = request.getParameter(decode(""));
		String relativePath = request.getParameter(decode(""));
		String showDirOnly = request.getParameter(decode(""));

		logRequest(decode("") + publicLink + decode("") + relativePath + decode("") + showDirOnly);

		if (publicLink == null || publicLink.length() == 0 || relativePath == null || showDirOnly == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		FileHolder[] result = null;

		try {
			// Set before getFiles so the attribute is present on the request while the listing
			// runs.
			request.setAttribute(decode(""), decode(""));
			result = FileManager.getInstance().getFiles(this.request, publicLink, relativePath, showDirOnly);
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}

		StringBuffer sb = new StringBuffer();

		// Each FileHolder becomes one CRLF-terminated record of date, image path, path, size,
		// directory flag, flags and name; only the path is XML-escaped here. A null or empty
		// result still answers code 4 with empty data.
		if (result != null && result.length > 0) {
			for (int i = 0; i < result.length; i++) {
				String fileName = result[i].getName();
				LoggingFW.log(10000, this, decode("") + fileName);

				sb.append(decode(""));
				sb.append(decode("")).append(result[i].getModifiedDate()).append(decode(""));
				sb.append(decode("")).append(result[i].getImagePath()).append(decode(""));
				sb.append(decode("")).append(StringEscapeUtils.escapeXml(result[i].getPath())).append(decode(""));
				sb.append(decode("")).append(result[i].getSizeInBytes()).append(decode(""));
				sb.append(decode("")).append(result[i].isDirectory()).append(decode(""));
				sb.append(decode("")).append(result[i].getFlags()).append(decode(""));
				sb.append(decode("")).append(result[i].getName()).append("");
				sb.append(decode("")).append("\r\n");
			}
		}

		displayAnswer(4, decode(""), sb.toString());
	}

	/**
	 * Creates a public link with options drawn from many request parameters, and needs both login
	 * and the edition check. Three boolean options default to true when their parameter is absent
	 * or equals the expected value. The validity period goes through FileUtil.parseInt with 7 as
	 * its default.
	 */
	private void handlePublicLink() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}
		if (!checkEditionAllowed())
			return;

		String folder = request.getParameter(decode(""));
		String sources = request.getParameter(decode(""));
		logRequest(decode("") + folder + decode("") + sources + decode("") + request.getParameter(decode("")));

		if (folder == null || folder.length() == 0 || sources == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		// The folder gets the trailing suffix when it lacks it, so FileManager receives it in one
		// form.
		if (!folder.endsWith(decode("")))
			folder += decode("");

		// Splits the source list into individual names for FileManager; the raw string is passed
		// as well.
		String[] sourceFiles = new TokenHolder(request.getParameter(decode("")), "").getArguments();

		try {
			PublicLinkMeta meta = FileManager.getInstance().generatePublicLinkWithMeta(this.request, folder, sources, sourceFiles, request.getParameter(decode("")) == null || request.getParameter(decode("")).equals(decode("")) ? true : false, FileUtil.parseInt(request.getParameter(decode("")), 7), request.getParameter(decode("")) == null || request.getParameter(decode("")).equals(decode("")) ? true : false, request.getParameter(decode("")),
					request.getParameter(decode("")), request.getParameter(decode("")), request.getParameter(decode("")), request.getParameter(decode("")), request.getParameter("") == null ? "" : request.getParameter(""), request.getParameter(decode("")) == null || request.getParameter(decode("")).equals(decode("")) ? true : false);
			// Three outcomes: a null meta gives -1, a failed meta gives -7 with its error message,
			// and success gives code 10 with the XML-escaped URL wrapped as data. Any exception,
			// not only AFEException, ends in the internal-error answer.
			if (meta == null) {
				displayAnswer(-1, "", "");
				return;
			}

			if (!meta.isSuccess()) {
				displayAnswer(-7, meta.getErrorMessage(), "");
				return;
			}

			String publicLink = StringEscapeUtils.escapeXml(meta.getUrl());
			String content = decode("") + publicLink + decode("");
			displayAnswer(10, meta.getMessage(), content);
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Builds a public link for a list of sources without the edition check used by
	 * handlePublicLink. The dates parameter is required, but it is only checked after the sources
	 * are tokenized; without it the answer is -4.
	 */
	private void handleGeneratePublicLink() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String folder = this.request.getParameter(decode(""));
		String sources = this.request.getParameter(decode(""));
		String dates = this.request.getParameter(decode(""));
		if (folder == null || folder.length() == 0 || sources == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(this.request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		logRequest(decode("") + folder + decode("") + sources);

		String publicLink = null;
		String mixedFileList = decode("");
		List tokens = FileUtil.tokenize(sources, "");

		String[] sourceFiles = new String[tokens.size()];
		if (dates == null) {
			displayAnswer(-4, "", decode(""));
			return;
		}

		int ndx = 0;
		for (Iterator it = tokens.iterator(); it.hasNext();) {
			String s = (String) it.next();

			// Only the first token sets publicLink: the prefix is added when missing and the
			// result is normalized by FileUtil.normalizePath. Later tokens do not affect it.
			if (publicLink == null) {
				String prefixed = s;
				if (!s.startsWith(""))
					prefixed = new StringBuilder("").append(prefixed).toString();
				publicLink = FileUtil.normalizePath(prefixed, true);
			}

			// A new WefFileManagerServer resolves each token to a file, and only that file's
			// getName value, without its folders, goes into sourceFiles.
			WefFileManagerServer server = new WefFileManagerServer();
			java.io.File srcFile = server.getFilePath(this.request, folder, s);
			// mixedFileList is reassigned on each pass, so after the loop it reflects only whether
			// the last source exists; with no tokens it keeps its initial value and publicLink
			// stays null. It then prefixes the id in the message of the code 15 answer.
			mixedFileList = srcFile.exists() ? decode("") : decode("");
			sourceFiles[ndx++] = srcFile.getName();
		}

		try {
			// The validity period comes from AppConfig with default 7 rather than from the
			// request; several string options fall back to empty strings when their parameter is
			// absent.
			String id = FileManager.getInstance().generatePublicLink(this.request, folder, publicLink, sourceFiles, false, AppConfig.getInstance().getIntValue("", 7), true, this.request.getParameter(decode("")), dates, this.request.getParameter(decode("")) == null ? "" : this.request.getParameter(decode("")), this.request.getParameter(decode("")), this.request.getParameter(decode("")) == null ? "" : this.request.getParameter(decode("")), this.request.getParameter("") == null ? "" : this.request.getParameter(""), this.request.getParameter(decode("")) != null && this.request.getParameter(decode("")).equals(decode("")) ? true : false);
			if (id == null) {
				displayAnswer(-1, "", "");
				return;
			}

			displayAnswer(15, mixedFileList + id, "");
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Locks or releases each listed file for the named user and folder; isUnlock true releases.
	 * Every file is attempted even after a failure, and all failure messages are joined into one
	 * error answer under the caller's code, 21 for lock and 22 for release. An empty buffer means
	 * every file succeeded.
	 */
	private void handleLockOrRelease(int responseCode, boolean isUnlock) {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String user = request.getParameter(decode(""));
		String folder = request.getParameter(decode(""));
		String sources = request.getParameter(decode(""));
		if (user == null || user.length() == 0 || folder == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		if (isUnlock)
			logRequest(decode("") + user + decode("") + folder);
		else
			logRequest(decode("") + user + decode("") + folder);

		String[] sourceFiles = new TokenHolder(sources, "").getArguments();
		LockFileStatus status;
		StringBuffer errorMessage = new StringBuffer();
		for (String fileName : sourceFiles) {
			if ((status = FileManager.getInstance().lockOrRelease(this.request, isUnlock, user, folder, fileName)).isSuccess() == false)
				errorMessage.append(status.getMessage()).append(decode(""));
		}
		if (errorMessage.length() == 0)
			displayAnswer(responseCode, decode(""), "");
		else
			displayAnswer(responseCode, "", decode("") + errorMessage.toString() + decode(""));
	}

	/**
	 * Receives one chunk of an uploaded file. Login and write permission are checked together, and
	 * either failure answers not-logged-in. The request must carry the expected header prefix;
	 * otherwise it is logged and answered as an internal error.
	 */
	private void handleFileUpload() {
		if (!validateUser() || !isAllowed()) {
			displayNotLoggedIn();
			return;
		}

		// Validate request
		String filePath = null;
		if ((filePath = request.getHeader("")) != null && filePath.startsWith("")) {
			filePath = request.getParameter(decode(""));
			int indexOfSlash = -1;
			// The file parameter must contain '$': the part up to and including it is the link,
			// and the rest is the file name, so Docs$sub/a.txt splits into Docs$ and sub/a.txt. A
			// missing '$' or a name rejected by isFileNameKosher answers not-logged-in.
			if ((indexOfSlash = filePath.indexOf('$')) < 0) {
				LoggingFW.log(40000, this, decode("") + filePath);
				displayNotLoggedIn();
				return;
			}

			WefFileManagerServer server = new WefFileManagerServer();
			String publicLink = filePath.substring(0, indexOfSlash + 1);
			String fileName = filePath.substring(indexOfSlash + 1);
			if (server.isFileNameKosher(this.request, fileName) == false) {
				displayNotLoggedIn();
				return;
			}

			// Validate mounting point and get user's root directory
			java.io.File foldersAbsolutePath = server.getAbsolutePathFromMountingPoint(this.request, publicLink);
			logRequest(decode("") + publicLink + decode("") + filePath);

			// Now read the incoming file and save it
			int result = receiveUploadChunk(foldersAbsolutePath, publicLink);
			// receiveUploadChunk returns 0 on success, 1 when an existing file could not be
			// deleted before the first chunk, and 2 for any other failure; both failures answer -4
			// with different messages.
			if (result == 0)
				displayAnswer(11, decode(""), "");
			else if (result == 1)
				displayAnswer(-4, decode(""), "");
			else
				displayAnswer(-4, decode(""), "");
		} else {
			LoggingFW.log(40000, this, decode(""));
			displayInternalServerError();
		}
	}

	/**
	 * Grants upload only when the request authenticates and the folder named before the first '$'
	 * in the HTML-unescaped user info parameter is not read-only for this user. The folder name is
	 * stored in the session before the checks run.
	 */
	protected boolean isAllowed() {
		String userInfo, login;

		if (!LoginTokenCache.getInstance().authenticateRequest(this.request, this.worker))
			return false;

		// Make sure user have write privileges for this folder
		if ((userInfo = this.request.getParameter(decode(""))) == null || userInfo.length() == 0)
			return false;

		int ndx;
		userInfo = StringEscapeUtils.unescapeHtml(userInfo);
		if ((ndx = userInfo.indexOf('$')) < 0)
			return false;
		String folderName = userInfo.substring(0, ndx);
		login = this.worker.getCurrentUserName();

		this.request.getSession().setAttribute("", folderName);

		// Private folders
		UserHolder holder = UserManager.getInstance().fetchUserByLogin(login);
		// A private mapping without write access, or a public folder without public write, that
		// has the same name denies. Both lists are scanned, and a name matching neither list is
		// allowed.
		java.util.List folderList = holder.getFolderMappings();
		for (int i = 0; i < folderList.size(); i++)
			if (folderName.equals(((UserFolder) folderList.get(i)).getSharedFolderNamePk()) && !((UserFolder) folderList.get(i)).isAllowWrite())
				return false;

		// Public folders
		folderList = UserManager.getInstance().getPublicFolders();
		for (Iterator it = folderList.iterator(); it.hasNext();) {
			FolderHolder publicHolder = (FolderHolder) it.next();
			if (folderName.equals(publicHolder.getSharedName()) && !publicHolder.isPublicWrite())
				return false;
		}

		return true;
	}

	/**
	 * Creates a folder; the name parameter may be null and is passed on. newFolder returns null on
	 * success or an error message, and the answer uses code 12 either way, with an error wrapped
	 * as data.
	 */
	private void handleNewFolder() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String folder = request.getParameter(decode(""));
		String destinationFolder = request.getParameter(decode(""));
		String fileName = request.getParameter(decode(""));

		logRequest(decode("") + folder + decode("") + destinationFolder + decode("") + fileName);

		if (folder == null || folder.length() == 0 || destinationFolder == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		String errorMsg = null;
		try {
			if ((errorMsg = FileManager.getInstance().newFolder(this.request, folder, destinationFolder, fileName)) == null)
				displayAnswer(12, decode(""), "");
			else
				displayAnswer(12, "", decode("") + errorMsg + decode(""));
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Unzips into the given folder, passing the overwrite parameter as text. A null result is
	 * success, and a result starting with the expected prefix is an error wrapped as data. Any
	 * other text is appended to the success message. All three answers use code 6.
	 */
	private void handleUnzip() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String folder = this.request.getParameter(decode(""));
		String relativeFolder = this.request.getParameter(decode(""));
		String overWrite = this.request.getParameter(decode(""));
		logRequest(decode("") + folder + decode("") + relativeFolder + decode("") + overWrite);

		if (folder == null || folder.length() == 0 || relativeFolder == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(this.request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		String errorMsg = null;
		try {
			if ((errorMsg = FileManager.getInstance().unzipFiles(this.request, folder, relativeFolder, overWrite)) == null) {
				displayAnswer(6, decode(""), "");
			} else if (errorMsg.startsWith("")) {
				displayAnswer(6, "", decode("") + errorMsg + decode(""));
			} else {
				displayAnswer(6, decode("") + errorMsg, "");
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Zips the listed names; the target zip name may be null and is passed on. Null from zipFiles
	 * is success and anything else is an error, both under code 5.
	 */
	private void handleZip() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String folder = this.request.getParameter(decode(""));
		String relativeFolder = this.request.getParameter(decode(""));
		String fileNames = this.request.getParameter(decode(""));
		String zipFileName = this.request.getParameter(decode(""));
		logRequest(decode("") + folder + decode("") + relativeFolder + decode("") + fileNames);

		if (folder == null || folder.length() == 0 || relativeFolder == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(this.request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		String errorMsg = null;
		String[] myFileNames = new TokenHolder(fileNames, "").getArguments();

		try {
			if ((errorMsg = FileManager.getInstance().zipFiles(this.request, folder, relativeFolder, zipFileName, myFileNames)) == null) {
				displayAnswer(5, decode(""), "");
			} else {
				displayAnswer(5, "", decode("") + errorMsg + decode(""));
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Has no required-parameter check, so null parameters reach FileManager.rename as they are. A
	 * null or blank result counts as success under code 13.
	 */
	private void handleRename() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String folder = this.request.getParameter(decode(""));
		String relativePath = this.request.getParameter(decode(""));
		String newName = this.request.getParameter(decode(""));
		String goodName = this.request.getParameter(decode(""));
		logRequest(decode("") + folder + decode("") + relativePath + decode("") + newName + decode("") + goodName);

		try {
			String errorMsg;
			if ((errorMsg = FileManager.getInstance().rename(this.request, folder, relativePath, newName, goodName)) == null || errorMsg.trim().length() == 0)
				displayAnswer(13, decode(""), "");
			else
				displayAnswer(13, "", decode("") + errorMsg + decode(""));
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Deletes the listed names; null or blank from deleteFile counts as success under code 14.
	 */
	private void handleDelete() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String folder = this.request.getParameter(decode(""));
		String relativeFolder = this.request.getParameter(decode(""));
		String filesToBeDeleted = this.request.getParameter(decode(""));
		logRequest(decode("") + folder + decode("") + relativeFolder + decode("") + filesToBeDeleted);

		if (folder == null || folder.length() == 0 || relativeFolder == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(this.request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		String[] fileNames = new TokenHolder(filesToBeDeleted, "").getArguments();
		String errorMsg;
		try {
			if ((errorMsg = FileManager.getInstance().deleteFile(this.request, folder, relativeFolder, fileNames)) == null || errorMsg.trim().length() == 0)
				displayAnswer(14, decode(""), "");
			else
				displayAnswer(14, "", decode("") + errorMsg + decode(""));
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Code 2 tells the client to log in; it is also sent for upload permission and file name
	 * rejections.
	 */
	private void displayNotLoggedIn() {
		displayAnswer(2, decode(""), "");
	}

	/**
	 * Needs no login. Uptime is the current time minus the start time from ShutdownManager; for
	 * example, a start of 1,000 ms and a current time of 61,000 ms give 60,000 ms for
	 * formatDuration. Start, current time and uptime go out under code 1.
	 */
	private void sendServerTime() {
		long serverStartTime = ShutdownManager.getInstance().getStartTime();
		long serverCurrentTime = System.currentTimeMillis();
		long serverUpTime = serverCurrentTime - serverStartTime;
		logRequest(decode(""));

		String content = decode("") + FileUtil.formatDateTime(serverStartTime) + decode("") + decode("") + FileUtil.formatDateTime(serverCurrentTime) + decode("") + decode("") + FileUtil.formatDuration(serverUpTime) + decode("");

		displayAnswer(1, decode(""), content);
	}

	/**
	 * Reports configuration values to a logged-in client under code 16; clients with a license
	 * type below 3 get fallbackValue instead of the configured boolean.
	 */
	private void writeServerInfo() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}
		logRequest(decode(""));
		StringBuffer sb = new StringBuffer();

		sb.append(decode("")).append(AppConfig.getInstance().getStringValue(decode(""), decode(""))).append(decode(""));

		sb.append(decode("")).append(AppConfig.getInstance().getStringValue(decode(""), decode(""))).append(decode(""));

		if (LicBean.getInstance().getLicType() < 3)
			sb.append(decode("")).append(fallbackValue).append(decode(""));
		else
			sb.append(decode("")).append(AppConfig.getInstance().getBooleanValue("")).append(decode(""));

		String loginName = this.worker.getCurrentUserName();
		// The configured text must equal the expected value to turn the dialog on. For a user
		// whose holder reports isPlex the result is inverted, and a missing login name or unknown
		// user leaves it as configured.
		boolean displayUploadAlertDialog = AppConfig.getInstance().getStringValue("", decode(""))
						.equals(decode("")) ? true : false;
		// Now let's check login condition
		if (loginName != null && loginName.trim().length() > 0) {
			UserHolder uh = UserManager.getInstance().fetchUserByLogin(loginName);
			if (uh != null && uh.isPlex())
				displayUploadAlertDialog = !displayUploadAlertDialog;
		}
		sb.append(decode("")).append(displayUploadAlertDialog).append(decode(""));

		sb.append(decode("")).append(AppConfig.getInstance().getStringValue("", decode(""))).append(decode(""));

		// Adds a usage tip only when one is non-blank, so that field may be absent.
		appendSessionInfo(sb);

		displayAnswer(16, decode(""), sb.toString());
	}

	private void appendSessionInfo(StringBuffer sb) {
		String content = new UsageTipHandler().getUsageTip(this.request, this.response);
		if (content != null && content.trim().length() > 0) {
			sb.append(decode("")).append(content).append(decode(""));
		}
	}

	/**
	 * Reports one file's last-modified time and size under code 15. A file that does not exist
	 * reports -1 for both, and its name still comes from the resolved path.
	 */
	private void handleFileInfo() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}

		String publicLink = this.request.getParameter(decode(""));
		String filePath = this.request.getParameter(decode(""));
		if (publicLink == null || publicLink.length() == 0 || filePath == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(this.request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		logRequest(decode("") + publicLink + decode("") + filePath);

		WefFileManagerServer server = new WefFileManagerServer();
		java.io.File f = server.getFilePath(this.request, publicLink, filePath);
		StringBuffer sb = new StringBuffer();

		long lastModified = -1, fileLength = -1;
		if (f.exists()) {
			lastModified = f.lastModified();
			fileLength = f.length();
		}

		sb.append(decode(""));
		sb.append(decode("")).append(lastModified).append(decode(""));
		sb.append(decode("")).append(fileLength).append(decode(""));
		sb.append(decode("")).append(f.getName());
		sb.append(decode("")).append("\r\n");

		displayAnswer(15, decode(""), sb.toString());
	}
	
	/**
	 * Cut and copy share this path: cutOrCopy takes the flag and returns null on success. Cut
	 * answers code 7 and copy code 8.
	 */
	private void handleCutOrCopy(boolean isCut) {
	if (!validateUser()) {
		displayNotLoggedIn();
		return;
	}
	String folder = this.request.getParameter(decode(""));
	String relativePath = this.request.getParameter(decode(""));
	String sources = this.request.getParameter(decode(""));

	if (isCut)
		logRequest(decode("") + folder + decode("") + relativePath + decode("") + sources);
	else
		logRequest(decode("") + folder + decode("") + relativePath + decode("") + sources);

	if (folder == null || folder.length() == 0 || relativePath == null) {
		displayManadatoryParametersAreMissing();
		AlertNotifier.getInstance().notifyIfEnabled(this.request, 2, decode(""), worker.getCurrentUserName());
		return;
	}
	String[] sourceFiles = new TokenHolder(sources, "").getArguments();

	try {
		String errorMessage = FileManager.getInstance().cutOrCopy(isCut, this.request, folder, relativePath, sourceFiles);
		if (errorMessage == null)
			displayAnswer(isCut ? 7 : 8, decode(""), "");
		else
			displayAnswer(isCut ? 7 : 8, "", decode("") + errorMessage + decode(""));
	} catch (AFEException e) {
		LoggingFW.log(40000, this, e.getMessage(), e);
		displayInternalServerError();
		return;
	}
	
	}

	/**
	 * Pastes what an earlier cut or copy stored. The first paste call passes null options; with
	 * the re-paste flag set, every file's action is set to 2 and the returned options are sent
	 * back in a second call.
	 */
	private void handlePaste() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}
		String folder = this.request.getParameter(decode(""));
		String relativePath = this.request.getParameter(decode(""));
		boolean isRePaste =  this.request.getParameter(decode("")) != null && this.request.getParameter(decode("")).equals(decode("")) ? true : false;

		logRequest(decode("") + folder + decode("") + relativePath);

		if (folder == null || folder.length() == 0 || relativePath == null) {
			displayManadatoryParametersAreMissing();
			AlertNotifier.getInstance().notifyIfEnabled(this.request, 2, decode(""), worker.getCurrentUserName());
			return;
		}

		try {
			PasteOptions options = FileManager.getInstance().paste(this.request, folder, relativePath, null);
			if (isRePaste) {
				for (int i =0; i < options.getFiles().length; i++)
					options.getFiles()[i].setAction(2);
				options = FileManager.getInstance().paste(this.request, folder, relativePath, options);
			}

			// File state 2 returns each file's action and name, state 1 is plain success, and both
			// use code 9. Any other state answers -4 with the server's message.
			if (options.getFileState() == 2) {
				PasteOptionsForOneFile[] files = options.getFiles();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < files.length; i++) {
					sb.append(decode("")).append(files[i].getAction()).append(decode("")).append(files[i].getFileName()).append(decode(""));
				}
				displayAnswer(9, decode(""), decode("") + sb.toString() + decode(""));
			} else if (options.getFileState() == 1) {
				displayAnswer(9, decode(""), "");
			} else {
				displayAnswer(-4, "", decode("") + options.getMessageFromServer() + decode(""));
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Invalidates the session without a login check, which drops any session-held upload state,
	 * then answers code 23.
	 */
	private void logout() {
		this.request.getSession().invalidate();
		displayAnswer(23, decode(""), "");
	}
	
	/**
	 * Lists the mounting points with seven permission flags and a public name each, and needs
	 * login and the edition check. An AFEException is only logged, and code 3 is still sent with
	 * whatever text was built so far.
	 */
	private void listMountingPoints() {
		if (!validateUser()) {
			displayNotLoggedIn();
			return;
		}
		if (!checkEditionAllowed())
			return;
		
		logRequest(decode(""));
		StringBuffer sb = new StringBuffer();
		try {
			MountingPoint[] mountingPoints = FileManager.getInstance().getMountingPoints(this.request);
			for (int i = 0; i < mountingPoints.length; i++) {
				// The trailing suffix is removed before HTML escaping.
				String publicName = stripTrailingSuffix(mountingPoints[i].getPath());
				publicName = StringEscapeUtils.escapeHtml(publicName);
				sb.append(decode("")).append(mountingPoints[i].isReadAllowed()).append("");
				sb.append(decode("")).append(mountingPoints[i].isWriteAllowed()).append("");
				sb.append(decode("")).append(mountingPoints[i].isClipboardAllowed()).append("");
				sb.append(decode("")).append(mountingPoints[i].isFileDeletionAllowed()).append("");
				sb.append(decode("")).append(mountingPoints[i].isRenamingAllowed()).append("");
				sb.append(decode("")).append(mountingPoints[i].isZipAllowed()).append("");
				sb.append(decode("")).append(mountingPoints[i].isNewFolderAllowed()).append("");
				sb.append(decode("")).append(publicName).append(decode(""));
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, decode("") + e.getMessage());
		}

		displayAnswer(3, decode(""), sb.toString());
	}

	/**
	 * Returns true early when the license key parameter matches one of four values, ignoring case.
	 * Otherwise a license type below 3 writes the -5 answer and returns false, and callers must
	 * then return without writing another answer.
	 */
	private boolean checkEditionAllowed() {
		String licKey = this.request.getParameter(decode(""));
		if (licKey != null
				&& (licKey.equalsIgnoreCase("") ||
						licKey.equalsIgnoreCase("") ||
						licKey.equalsIgnoreCase(decode("")) ||
						licKey.equalsIgnoreCase(decode("")) 
						)
				)
			return true;

		if (LicBean.getInstance().getLicType() < 3) { 
			displayNotEE();
			return false;
		}
		return true;
	}

	/**
	 * Removes the last character of a mounting point path when the path ends with the expected suffix.
	 * 
	 * @param source
	 * @return
	 */
	private String stripTrailingSuffix(String source) {
		// A null source comes back as null; exactly one character is removed.
		if (source != null && source.endsWith(decode("")))
			return source.substring(0, source.length() - 1);
		return source;
	}

	/**
	 * Codes -5, -6 and -1 are the fixed answers for the edition check, missing parameters and
	 * internal errors.
	 */
	protected void displayNotEE() {
		displayAnswer(-5, decode(""), "");
	}

	protected void displayManadatoryParametersAreMissing() {
		displayAnswer(-6, decode(""), "");
	}

	/**
	 * Overrides the inherited version so internal errors are answered in this class's format with
	 * code -1.
	 */
	@Override
	protected void displayInternalServerError() {
		displayAnswer(-1, decode(""), "");
	}

	/**
	 * Every answer goes through here. The format parameter picks JSON when it matches the expected
	 * value and XML otherwise, with a matching content type, and null content becomes empty text.
	 * Write failures are logged, not rethrown, so the handler carries on as if the answer were
	 * sent.
	 */
	protected void displayAnswer(int responseCode, String resMsg, String content) {
		boolean isJSONFormat = request.getParameter(decode("")) != null && request.getParameter(decode("")).equals(decode("")) ? true : false;
		response.setContentType(isJSONFormat ? decode("") : decode("")); 
		response.setCharacterEncoding("");

		if (content == null)
			content = "";
		try {
			ServletOutputStream sout = response.getOutputStream();
			if (isJSONFormat) {
				writeJsonAnswer(sout, responseCode, resMsg, content);
			} else {
				displayAnswerXml(sout, responseCode, resMsg, content);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Renders the XML answer into memory, reads it back as UTF-8 and converts it with org.json's
	 * XML.toJSONObject, so the JSON keys mirror the XML elements.
	 */
	private void writeJsonAnswer(OutputStream responseOutputStream, int responseCode, String resMsg, String content) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		displayAnswerXml(bao, responseCode, resMsg, content);
		JSONObject jo = XML.toJSONObject(new String(bao.toByteArray(), StandardCharsets.UTF_8));
		responseOutputStream.write((jo.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Uses the current value of the shared lcid as the request id.
	 */
	private void logRequest(String text) {
		logWithRequestId(text, lcid);
	}

	/**
	 * Builds nothing unless debug logging is on; the id is padded to width 10 with spaces so log
	 * lines align.
	 */
	private void logWithRequestId(String text, long rid) {
		if (LoggingFW.isDebugEnabled("")) {
			StringBuilder sb = new StringBuilder(decode(""));
			sb.append(FileUtil.pad(String.valueOf(rid), 10, ' ')).append(decode("")).append(ClientAddressResolver.getClientAddress(this.request)).append(decode("")).append(text);
			LoggingFW.log(10000, "", sb.toString());
		}
	}

	/**
	 * Authenticates through LoginTokenCache. On the first success for a worker without a user
	 * name, the trimmed user parameter becomes the worker's name and sets its authorization level;
	 * the user's last access is updated and lcid is raised. That parameter must then be present,
	 * or trim throws NullPointerException. A failed check is logged with request id 0.
	 */
	public boolean validateUser() {
		boolean status;
		if (status = LoginTokenCache.getInstance().authenticateRequest(this.request, this.worker)) {
			if (this.worker.getCurrentUserName() == null || this.worker.getCurrentUserName().length() == 0) {
				// Set user level
				String user = this.request.getParameter(decode("")).trim();
				worker.setAuthorizationLevel(com.velronia.sradef.config.SecurityManager.getInstance().getUserLevel(user));
				worker.setCurrentUserName(user);
				UserFlagsManager.getInstance().updateLastAccess(user);
				bumpRequestCounter();
			}
		}
		if (!status) {
			logWithRequestId(decode(""), 0);
		}
		return status;
	}

	/**
	 * Reads one chunk from the raw request body through DataStreams: four ints (chunk count, chunk
	 * id, sequence and byte count), then the relative path, then the bytes. The chunk is appended
	 * to the target file. When seq equals chunkId, the file counts as finished and the completion
	 * steps run. Returns 0, 1 or 2, as handleFileUpload expects.
	 */
	private int receiveUploadChunk(java.io.File rootDirectory, String publicLinkId) {
		try {
			boolean displayUploadAlert = this.request.getParameter(decode("")) != null && FileUtil.parseBoolean(this.request.getParameter(decode("")));
			InputStream ins = this.request.getInputStream();
			// Read the chunk header
			int numberOfChunks = DataStreams.readInt(ins);
			int chunkId = DataStreams.readInt(ins);
			int seq = DataStreams.readInt(ins);
			int size = DataStreams.readInt(ins);

			java.io.File file = resolveTargetFile(rootDirectory, DataStreams.readString(ins), displayUploadAlert, chunkId);
			// Checked after resolveTargetFile, so a renamed target is confined too; a path outside
			// the root returns 2 before anything is created or deleted.
			if (!isInsideDirectory(rootDirectory, file)) {
				LoggingFW.log(40000, this, "Upload path is outside of the folder: " + file);
				return 2;
			}
			// Make sure parent directories exists
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();

			if (LoggingFW.isDebugEnabled(this))
				LoggingFW.log(10000, this, decode("") + numberOfChunks + decode("") + chunkId + decode("") + seq);

			// Only the first chunk clears an existing file, because later chunks append. With the
			// upload alert flag set, the existing file is kept and this chunk is appended to it.
			if (chunkId == 1) {
				if (file.exists() && !displayUploadAlert) {
					if (!file.delete()) {
						LoggingFW.log(40000, this, decode("") + file + decode(""));
						return 1;
					}
				}
			}

			// Save file
			BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file, true)); // Append all chunks
			for (int i = 0; i < size; i++)
				bout.write(ins.read());
			bout.close();

			// Completion steps: a per-file notification only when no group marker is in the
			// session, the file's length added to the group total, a session attribute removed,
			// the file dispatched to UploadHub with a fallback user name, and a write event sent.
			// The header value is concatenated to "", so a missing header becomes the text null.
			if (seq == chunkId) {
				if (request.getSession().getAttribute(decode("")) == null) {
					UploadFile uploadFile = new UploadFile();
					uploadFile.inheritFrom(this);
					uploadFile.notifyUsers(publicLinkId, file, true, 0, null);
				}

				// Add the uploaded bytes to the running total
				Long fileCount = (Long) request.getSession().getAttribute(decode(""));
				if (fileCount != null) {
					request.getSession().setAttribute(decode(""), new Long(fileCount.longValue() + file.length()));
				}
				request.getSession().removeAttribute(decode(""));
				// Update status
				UploadHub.getInstance().dispatchFile(this.request, file, 2, worker.getCurrentUserName() == null ? decode("") : worker.getCurrentUserName(), 1, this, null);
				String ref = "" + this.request.getHeader(decode(""));
				FileAccessNotifier.getInstance().notifyListeners(null, file, FileAccessEvent.faWrite, this.worker.getCurrentUserName(), ClientAddressResolver.getClientAddress(this.request), ref, "", publicLinkId, 0);
			}
			LoggingFW.log(10000, this, decode("") + size + decode("") + file.getName());
			return 0;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return 2;
	}

	/**
	 * Compares canonical paths, which resolves .. segments and symbolic links; a null root means
	 * the current directory. The separator is appended to the base so a sibling with a longer name
	 * does not pass: base /data/box accepts /data/box/a.txt but not /data/boxes/a.txt.
	 */
	private boolean isInsideDirectory(java.io.File rootDirectory, java.io.File file) throws IOException {
		String base = (rootDirectory == null ? new java.io.File("") : rootDirectory).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Picks the file a chunk is written to. With the upload alert flag or the configuration flag
	 * set, the plain root plus relative path is used. Otherwise, a first chunk for an existing
	 * file is redirected to the name from UploadFile.getRenamedFileSuffix, and the choice is kept
	 * in the session so that later chunks follow it. A chunk id of 0 or below gets the plain path.
	 */
	private java.io.File resolveTargetFile(java.io.File rootDirectory, String relativePath, boolean displayUploadAlert, int chunkId) {
		java.io.File file = new java.io.File(rootDirectory, relativePath);
		if (displayUploadAlert)
			return file;

		if (AppConfig.getInstance().getBooleanValue("")) 
			return file;

		if (chunkId == 1) {
			// Cleared on every first chunk so that a rename kept from an earlier upload in the
			// same session does not carry into this one.
			request.getSession().removeAttribute("");
			if (new java.io.File(rootDirectory, relativePath).exists()) {// If file exists then rename it
				file = new java.io.File(rootDirectory, UploadFile.getRenamedFileSuffix(relativePath));
				request.getSession().setAttribute("", file);
			}
		} else if (chunkId > 1) {// If it is not the first chunk but there is a "renamed" file suggested then apply it
			// Later chunks reuse the stored file, whatever relative path they carry.
			if (request.getSession().getAttribute("") != null)
				file = (java.io.File) request.getSession().getAttribute("");
		}
		return file;
	}
}
