package com.velronia.wefmanager.web;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.filelog.OperationNotifier;
import com.velronia.filelog.FileOperation;
import com.velronia.sradef.handlers.SiteFolderCheck;
import com.velronia.util.Base64Files;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.ContentTypeMap;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.util.HtmlDocument;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.TempFileManager;
import com.velronia.wefmanager.auth.AlertManager;
import com.velronia.wefmanager.auth.EmailSender;
import com.velronia.wefmanager.auth.EncryptedConfig;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.branding.ServerStatus;
import com.velronia.wefmanager.events.HandlerRegistry;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.FileLink;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.download.ZipBuilder;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.ajaxfe.audit.AuditLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/** 
 * Sends a requested file to the client and notifies public link creators
 * about downloads.
 */
public class CustomDownloadHandler extends SiteFolderCheck {

	public static final String CUSTOM_DOWNLOAD_PATH_ATTRIBUTE = "RequestFilePathForCustomDownload"; //$NON-NLS-1$
	private static final String HANDLER_NAME = "DownloadFileHandler"; //$NON-NLS-1$

	/**
	 * Returns the name of the public link creator to notify.
	 * @return the creator's name, or a default when none is set
	 */
	private String getNotifyUserName() {
		String notifyToUserName = (String) request
				.getAttribute("NotifyToPublicLinkCreator");
		if (notifyToUserName != null) {
			// Resolve the creator through the license catalog
			FileEntry entry= LicenseCatalog.getInstance().findUser(notifyToUserName);
			if(entry != null) 
				notifyToUserName = entry.getEmail();
		}
		if (notifyToUserName == null)
			notifyToUserName = StringDecoder.decode("");
		return notifyToUserName;
	}

	/**
	 * Returns the public link creator's user name when the request runs on
	 * their behalf, otherwise the name of the logged in user.
	 *
	 * @return current user name
	 */
	private String getCurrentUserName() {
		String currentUserName;
		if (request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE") != null && request.getAttribute("originalOperator") != null && request.getAttribute("originalOperator").toString().equalsIgnoreCase(StringDecoder.decode("")) == true) { //$NON-NLS-1$
			currentUserName = request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE").toString(); //$NON-NLS-1$
		} else {
			currentUserName = pageRenderer.getTarget();
		}

		return currentUserName;
	}

	/**
	 * Used to process HTML files for preview
	 * @param  originalFile original file
	 * @param forPreview whether it will be used for preview
	 * @return the output file. If we are not supposed to process, it will be same as originalFile
	 */
	private File getPreviewFile(File originalFile, boolean forPreview) {
		String value = System.getProperty("process.html.files.b4.preview", "false"); //$NON-NLS-1$
		if (!value.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
			return originalFile;
		}

		if (forPreview == false) {
			return originalFile;
		}

		ContentTypeMap ctm = new ContentTypeMap();
		loadSettings(ctm);
		if (ctm.getContentTypeFor(originalFile.getName()).endsWith("text/html") == true) { //$NON-NLS-1$
			return sanitizeHtmlFile(originalFile);
		}
		return originalFile;
	}

	private File sanitizeHtmlFile(File originalFile) {
		File processedFile = TempFileManager.getInstance().createTempFileWithSuffix(StringDecoder.decode(""), true, originalFile.getName()); //$NON-NLS-1$

		try {
			final String rawContent = FileUtils.readFileAsString(originalFile);
			final HtmlDocument html = new HtmlDocument(rawContent);
			html.removeUnwantedTags();
			FileUtils.writeFile(processedFile, html.getHtml());
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(originalFile).toString()); //$NON-NLS-1$

		}
		return processedFile;

	}

	/**
	 * Encrypts the file for the client when the folder requires it.
	 * @param sharedFolderName folder checked for encryption
	 * @param file file to encrypt
	 * @return always false
	 */
	private boolean handleDownloadResult(String sharedFolderName, File file) {
		boolean returnFlag = false;
		String userName = getCurrentUserName();
		if (LicenseCatalog.getInstance().isEncrypted(sharedFolderName, userName) == true) {
			// check if we are supposed to encrypt the files before sending to
			// client
			FileEncryptor fe = new FileEncryptor();
			final String key = EncryptedConfig.getInstance().getEncryptionKey();

			int result = fe.encryptInPlace(file, key);
			if (result == 1) {
				LoggingFW.log(10000, HANDLER_NAME, new StringBuilder(StringDecoder.decode("")).append(file).toString()); //$NON-NLS-1$
			} else if (result == -4) {
				LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
			} else if (result == -3) {
				LoggingFW.log(10000, HANDLER_NAME, file + StringDecoder.decode("")); //$NON-NLS-1$
			} else {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(file).append(StringDecoder.decode("")).append(result).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}

			return returnFlag;
		} else {
			return false;
		}

	}

	@Override
	public boolean process() {
		String filePathWithSharedFolderName = request.getParameter(StringDecoder.decode("")); //$NON-NLS-1$
		if (filePathWithSharedFolderName == null) {
			filePathWithSharedFolderName = (String) request.getAttribute(CUSTOM_DOWNLOAD_PATH_ATTRIBUTE);
		}

		if (filePathWithSharedFolderName == null) {
			sendNotFound();
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(dumpAttributes()).append(StringDecoder.decode("")).append(dumpSessionAttributes()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}

		// Decode the path: base64 when flagged, otherwise HTML-unescaped.
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$
			try {
				byte[] base64deoded = Base64Files.decodeBase64(filePathWithSharedFolderName.toCharArray());
				filePathWithSharedFolderName = new String(base64deoded, "UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always available; keep the path as received
			}
		} else {
			filePathWithSharedFolderName = StringEscapeUtils.unescapeHtml(filePathWithSharedFolderName);
		}

		if (isAccessAllowed() == false) {
			AlertManager.getInstance().logAndAlert(request, 4, new StringBuilder(StringDecoder.decode("")).append(filePathWithSharedFolderName).toString(), pageRenderer.getTarget()); //$NON-NLS-1$
			sendUnauthorized();
			return true;
		}

		if (filePathWithSharedFolderName.indexOf(StringDecoder.decode("")) >= 0 || filePathWithSharedFolderName.indexOf(StringDecoder.decode("")) >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
			sendNotFound();
			AlertManager.getInstance().logAndAlert(request, 2, new StringBuilder(StringDecoder.decode("")).append(filePathWithSharedFolderName).toString(), pageRenderer.getTarget() == null ? StringDecoder.decode("") : pageRenderer.getTarget()); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}

		// A path request serves a session-prefixed file from the storage folder
		boolean path = request.getParameter("path") != null
				&& request.getParameter("path").equals(StringDecoder.decode("")) ? true : false;
		if (path != false) {
			File file = new File(ZipBuilder.workFolder, request.getSession().getId() + "" + filePathWithSharedFolderName);
			if (file.exists() == false || isInsideFolder(new File(ZipBuilder.workFolder, "."), file) == false) {
				AuditLogger.getInstance().logRequest(
						request,
						14,
						new StringBuilder(StringDecoder.decode("")).append(
								filePathWithSharedFolderName).toString());
				sendNotFound();
			} else {
				long start = System.currentTimeMillis();
				boolean success = serveNamedFile(file, true, filePathWithSharedFolderName);
                String path1 = (String) request
                        .getAttribute("SharedFolderNameForPublicLinks");
                if (path1 != null) {
                    FileInfo dir = resolveSharedFolder(path1);
                    long time = System.currentTimeMillis();
                    logPublicLinkDownload(dir, path1, file, success, time - start);
				}
			}
			return true;

		} else {
			String currentRootFolder = (String) request.getSession().getAttribute("CurrentMountingPoint"); //$NON-NLS-1$

			if (path == false && filePathWithSharedFolderName.startsWith(currentRootFolder) == false) {
				AlertManager.getInstance().logAndAlert(request, 2, new StringBuilder(StringDecoder.decode("")).append(filePathWithSharedFolderName).toString(), pageRenderer.getTarget()); //$NON-NLS-1$
				sendUnauthorized();
				return true;
			}

			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(filePathWithSharedFolderName).toString()); //$NON-NLS-1$

			// Identify the shared folder name
			int indexOfSeperator = filePathWithSharedFolderName.indexOf('$');
			if (path == false && indexOfSeperator < 0) {
				AuditLogger.getInstance().logRequest(request, 14, new StringBuilder(StringDecoder.decode("")).append(filePathWithSharedFolderName).toString()); //$NON-NLS-1$
				sendNotFound();
				return true;
			}
			String sharedFolderName = filePathWithSharedFolderName.substring(0, indexOfSeperator);
			FileInfo dir = resolveSharedFolder(sharedFolderName);
			if (dir == null) {
				AuditLogger.getInstance().logRequest(request, 14,
						new StringBuilder(StringDecoder.decode("")).append(filePathWithSharedFolderName).toString());
				sendNotFound();
				return true;
			}

			File file = new File(dir.getRoot(), filePathWithSharedFolderName.substring(indexOfSeperator + 1));
			if (isInsideFolder(new File(dir.getRoot(), "."), file) == false) {
				AuditLogger.getInstance().logRequest(request, 14,
						new StringBuilder(StringDecoder.decode("")).append(filePathWithSharedFolderName).toString());
				sendNotFound();
				return true;
			}
			// Ok to ignore the result. There is nothing we can do anyway...
			handleDownloadResult(currentRootFolder, file);
			String attachSuffix = request.getParameter(StringDecoder.decode("")); 
			boolean attached = (attachSuffix != null) && (attachSuffix.equals(StringDecoder.decode("")));  

			if (file.exists()) {
				AuditLogger.getInstance().logRequest(request, 11, file.getPath());
				long start = System.currentTimeMillis();
				long fileStartSize = 0;
				if (request.getParameter(StringDecoder.decode("")) != null && FileUtils.isNumeric(request.getParameter(StringDecoder.decode(""))) == true) {
					fileStartSize = Long.parseLong(request.getParameter(StringDecoder.decode("")));
				}

				boolean updattedSessionAttributeForTotalDownloadSize = false;
				Long value = (Long) request.getSession().getAttribute(StringDecoder.decode(""));
				if (value != null) {
					request.getSession().setAttribute(StringDecoder.decode(""), new Long(value.longValue() + file.length())); //$NON-NLS-1$
					updattedSessionAttributeForTotalDownloadSize = true;
				}

				String xff = request.getHeader(StringDecoder.decode(""));
				String ip;
				if (isPublicLinkSelected() == true) {
					ip = "";
				} else if (xff != null && xff.equalsIgnoreCase(StringDecoder.decode("")) == true) { //$NON-NLS-1$
					ip = ""; //$NON-NLS-1$
				} else {
					ip = "";
				}
				ip = ip + xff; 
				// Request accepted for downloading. Also, notify others...
				OperationNotifier.getInstance().dispatchEvent(null, file, FileOperation.READ, pageRenderer.getTarget() == null ? getNotifyUserName() : pageRenderer.getTarget(), ClientAddressResolver.getClientAddress(request), ip, getEndUserEmail(), sharedFolderName, 2);

				boolean success = serveFileRange(getPreviewFile(file, attached), attached == false, null, fileStartSize);
				long time = System.currentTimeMillis();
				if (attached == false) {
					logPublicLinkDownload(dir, sharedFolderName, file, success, time - start);
				}
				if (updattedSessionAttributeForTotalDownloadSize == false && success) {
					HandlerRegistry.getInstance().dispatchFile(request, file, 1, pageRenderer.getTarget() == null ? getNotifyUserName() : pageRenderer.getTarget(), 1, this,
							null);
				}
				return true;
			} else {
				AuditLogger.getInstance().logRequest(request, 14,
						new StringBuilder( StringDecoder.decode("")).append(filePathWithSharedFolderName).toString());
				sendNotFound();
				return true;
			}
		}
	}

	/**
	 * Returns the e-mail of the public link end user.
	 * @return end user email, or a default when none is set
	 */
	private String getEndUserEmail() {
		String endUserEmail = (String) request
				.getAttribute("PublicLinkEndUserEmail");
		if (endUserEmail == null || endUserEmail.isEmpty()) {
			endUserEmail = StringDecoder.decode("");
		}
		return endUserEmail;
	}

	/**
	 * Sends notification email on public link download
	 *
	 * @param dir
	 *            resolved shared folder
	 * @param sharedFolderName
	 *            shared folder name
	 * @param file
	 *            downloaded file
	 * @param success
	 *            success
	 * @param timeInMs
	 *            time taken in ms
	 */
	private void logPublicLinkDownload(FileInfo dir, String sharedFolderName, File file, boolean success, long timeInMs) {

		if (request.getSession().getAttribute(StringDecoder.decode("")) != null) { //$NON-NLS-1$

			LoggingFW.log(20000, this, StringDecoder.decode("") + file.getAbsolutePath());
			return;
		}
		// Step 1. Collect the addresses to notify; return when there are none
		StringBuffer notifyEmail = new StringBuffer();
		for (int i = 0; i < dir.getChildren().size(); i++) {
			if (((ServerStatus) dir.getChildren().get(i)).getActive() == false)
				continue;
			if (notifyEmail.length() == 0) {
				notifyEmail.append(((ServerStatus) dir.getChildren().get(i)).getLabel());
			} else {
				notifyEmail.append(StringDecoder.decode("")).append(((ServerStatus) dir.getChildren().get(i)).getLabel()); //$NON-NLS-1$
			}
		}

		// Add the public link creator unless already listed
		Object obj = request.getAttribute("NotifyToPublicLinkCreator");
		if (obj != null) {
			String name = (String) obj;
			FileEntry entry = LicenseCatalog.getInstance().findUser(name);
			if(entry != null) 
				name = entry.getEmail();
			if(notifyEmail.toString().toLowerCase().indexOf(name.toLowerCase()) == -1) {
				if(notifyEmail.length() == 0) {
					notifyEmail.append(name);
				}else{
					notifyEmail.append(StringDecoder.decode("")).append(name);
				}
			}
		}		

		if (notifyEmail.length() == 0) {
			return;
		}

		// Step 2. Load the template, falling back to the recovering reader
		boolean readFromLocalFile = true;
		String templateContent = readTemplateContent();
		if (templateContent == null || templateContent.isEmpty()) {
			readFromLocalFile = false;
			templateContent = readTemplateWithRecovery();
		}

		// Step 3. Prepare the token values
		String endUserName = request.getAttribute("PublicLinkEndUserName") == null	? StringDecoder.decode("") : (String) request.getAttribute("PublicLinkEndUserName");
		String endUserEmail = request.getAttribute("PublicLinkEndUserEmail") == null ? StringDecoder.decode("") : (String) request.getAttribute("PublicLinkEndUserEmail");
		String endUserCompany = ""; //$NON-NLS-1$
		String _endUserEmail = (String) request.getSession().getAttribute("");		 //$NON-NLS-1$
		if (_endUserEmail != null && _endUserEmail.equalsIgnoreCase(endUserEmail) == false) {
			if (endUserEmail.isEmpty() == true || endUserEmail.equalsIgnoreCase(StringDecoder.decode("")) == true) {
				endUserEmail = _endUserEmail;
			} else {
				if (readFromLocalFile == true)
					endUserEmail = _endUserEmail + StringDecoder.decode("") + endUserEmail + StringDecoder.decode(""); //$NON-NLS-1$ //$NON-NLS-2$
				else
					endUserEmail = _endUserEmail + StringDecoder.decode("") + endUserEmail; //$NON-NLS-1$
			}
		}

		// Full name and company from the session override the request values
		String _endUserName = (String) request.getSession().getAttribute("eu4PL_FullName"); //$NON-NLS-1$
		if (_endUserName != null)
			endUserName = _endUserName;
		_endUserName = (String) request.getSession().getAttribute("eu4PL_Company"); //$NON-NLS-1$
		if (_endUserName != null)
			endUserCompany = _endUserName;

		// Step 4. Send the email
		String fromEmail = SettingsRegistry.getInstance().getValueOr(StringDecoder.decode(""), StringDecoder.decode("")); 
		Hashtable<String, String> items = new Hashtable<String, String>();
		String userName = pageRenderer.getTarget();
		FileEntry entry = LicenseCatalog.getInstance().findUser(userName);
		if(entry != null && !entry.getName().equalsIgnoreCase(pageRenderer.getTarget()))
			items.put("UserName", entry.getDescription());
		else
			items.put("UserName",  StringDecoder.decode(""));

		String ip;
		if (System.getProperty("UseForwardedIPForLogging", "false").equals(StringDecoder.decode(""))) {
			ip = request.getHeader(StringDecoder.decode(""));
			if (ip == null || ip.length() == 0) {
				ip = ClientAddressResolver.getClientAddress(request);
			} else {
				ip = FileUtils.parseForwardedAddress(ip, true);
			}
		} else {
			ip = ClientAddressResolver.getClientAddress(request);
		}

		if (sharedFolderName.equals("SYNAMAN_USER_HOME")) {
			sharedFolderName = StringDecoder.decode(""); //$NON-NLS-1$
		}

		if (request.getAttribute("DownloadedFolderNameForPublicLinks") != null) {
			items.put("FileName", StringDecoder.decode("")); //$NON-NLS-1$
			items.put(StringDecoder.decode(""), (String) request.getAttribute("DownloadedFolderNameForPublicLinks")); //$NON-NLS-1$
			items.put(StringDecoder.decode(""), FileUtils.formatSize(file.length())); //$NON-NLS-1$
		} else if (request.getAttribute(StringDecoder.decode("")) != null) {
			items.put("FileName", (String) request.getAttribute(StringDecoder.decode(""))); //$NON-NLS-1$
			items.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode(""))); //$NON-NLS-1$
			items.put(StringDecoder.decode(""), (String)	request.getAttribute(StringDecoder.decode(""))); //$NON-NLS-1$
		} else {
			items.put("FileName", file.getName()); //$NON-NLS-1$
			items.put(StringDecoder.decode(""), dir.relativePath(file)); //$NON-NLS-1$
			items.put(StringDecoder.decode(""), FileUtils.formatSize(file.length())); //$NON-NLS-1$
		}

		items.put(StringDecoder.decode(""), endUserName); //$NON-NLS-1$
		items.put(StringDecoder.decode(""), endUserEmail); //$NON-NLS-1$
		items.put(StringDecoder.decode(""), endUserCompany); //$NON-NLS-1$
		items.put(StringDecoder.decode(""), sharedFolderName); //$NON-NLS-1$
		items.put(StringDecoder.decode(""), FileUtils.formatDuration(timeInMs)); //$NON-NLS-1$
		items.put(StringDecoder.decode(""), ip); //$NON-NLS-1$
		items.put("Status", success == true ? StringDecoder.decode("")	: StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		items.put(StringDecoder.decode(""), dumpRequestBody()); //$NON-NLS-1$
		final String subject = FileUtils.replaceTokens(templateContent, items,
				readFromLocalFile == true ? StringDecoder.decode("") : StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		EmailSender sender = new EmailSender();
		int result;
		if (readFromLocalFile == true) {
			result = sender.sendToAdminSafely(notifyEmail.toString(), fromEmail, subject);
		} else {
			result = sender.sendToAdminOnce(notifyEmail.toString(), fromEmail, subject);
		}

		if (result == 3) {
			LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
		}
	}

	/**
	 * Sends the download notification and dispatches a download event for a
	 * list of files in a shared folder.
	 * @param sharedFolderName shared folder name
	 * @param folderPath folder inside the shared folder
	 * @param fileList list of file names
	 * @param success whether the download succeeded
	 * @param attached unused
	 * @param timeInMs time taken in ms
	 */
	public void downloadFiles(String sharedFolderName, String folderPath, String fileList, boolean success, boolean attached, long timeInMs) {
		success = success == true ? true : false;

		request.setAttribute(StringDecoder.decode(""), folderPath);
		request.setAttribute(StringDecoder.decode(""), fileList);
		FileInfo dir = resolveSharedFolder(sharedFolderName);
		logPublicLinkDownload(dir, sharedFolderName, null, success, timeInMs);

		File file;
		String files = fileList;

		if (folderPath == null || folderPath.trim().length() == 0) {
			file = new File(dir.getRoot());
		} else {
			file = new File(dir.getRoot(), folderPath);
		}

		List<String> list = FileUtils.splitList(files);
		List<File> filesIncluded = new ArrayList<File>();
		for (int i = 0; i < list.size(); i++) {
			String fileName = (String) list.get(i);
			File f = new File(file, fileName);
			filesIncluded.add(f);
		}

		HandlerRegistry.getInstance().dispatchFiles(request, filesIncluded, 1, pageRenderer.getTarget() == null ? StringDecoder.decode("") : pageRenderer.getTarget(), 1, this, null); //$NON-NLS-1$

	}

	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private FileInfo resolveSharedFolder(String sharedFolderName) {
		FileInfo dir;
		String receptentUserName = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE"); //$NON-NLS-1$
		if (receptentUserName == null) {
			 dir = LicenseCatalog.getInstance().getSharedFolderForRequest(sharedFolderName, request);
		} else {
			dir = LicenseCatalog.getInstance().getSharedFolder(sharedFolderName, receptentUserName);
		}
		return dir;
	}
	
	/**
	 * This function checks if a public link is selected in the session
	 * @return true if a public link id is stored in the session
	 */
	private boolean isPublicLinkSelected() {
		boolean isPublicLinkSelected = false; 
		if(request.getSession().getAttribute("SelectedPublicLinkId")!=null){ //$NON-NLS-1$
			isPublicLinkSelected = true;
		}
		
		return isPublicLinkSelected;
	}

	/**
	 * Loads template content from a local file, copying it from the install
	 * directory first when missing
	 *
	 * @return template content. Null if it cannot be read
	 */
	private String readTemplateContent() {
		File file = new File(new StringBuilder(String.valueOf(ServerConfig.getInstance().getHomeDirectoryPath())).append(StringDecoder.decode("")).toString()); //$NON-NLS-1$
		if (file.exists() == false) {
			try {
				final String ut8String = FileUtils.readFileAt(new StringBuilder(String.valueOf(ServerConfig.getInstance().getInstallDirectory())).append(StringDecoder.decode("")).toString()); //$NON-NLS-1$
				FileUtils.writeFile(file, ut8String);
			} catch (ErrorCodeException ex) {
				LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
				return null;
			}
		}

		try {
			return FileUtils.readFileAsString(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Reads template content from content file. If the template file is not
	 * found, it is copied from the install directory or restored from a backup
	 *
	 * @return template content
	 */
	private String readTemplateWithRecovery() {

		File file = new File(new StringBuilder(String.valueOf(ServerConfig.getInstance().getHomeDirectoryPath())).append(StringDecoder.decode("")).toString()); //$NON-NLS-1$
		File sourceFile = FileStore.getInstance().findBackup(file, StringDecoder.decode(""));  //$NON-NLS-1$ //$NON-NLS-2$
		boolean recoveryRequired = false;
		if (file.exists() == false) {
			try {
				final String ut8String = FileUtils.readFileAt(new StringBuilder(String.valueOf(ServerConfig.getInstance().getInstallDirectory())).append(StringDecoder.decode("")).toString()); //$NON-NLS-1$
				FileUtils.writeFile(file, ut8String);
			} catch (ErrorCodeException ex) {
				recoveryRequired = true;
			}
		}

		if (recoveryRequired) {
			if (sourceFile != null && sourceFile.renameTo(file) == true) {
				LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
				recoveryRequired = false;
			}
		}

		if (recoveryRequired == false) {
			try {
				return FileUtils.readFileAsString(file);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			// Neither the install copy nor a backup is available
			LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode(""); //$NON-NLS-1$
		}

		return StringDecoder.decode(""); //$NON-NLS-1$

	}

	@Override
	protected void sendNotFound() {
		pageRenderer.forward(StringDecoder.decode(""), request, response); //$NON-NLS-1$
	}

	@Override
	protected void sendUnauthorized() {
		pageRenderer.forward(StringDecoder.decode(""), request, response); //$NON-NLS-1$
	}

	protected boolean isAccessAllowed() {
		boolean isSharedFolder = (request.getAttribute(StringDecoder.decode("")) != null); 
		if (isSharedFolder) {
			return true;
		}
		String currentRootFolder = (String) request.getSession().getAttribute("CurrentMountingPoint"); //$NON-NLS-1$
		String userName = pageRenderer.getTarget();
		FileEntry rec = LicenseCatalog.getInstance().findUser(userName);
		if (rec == null) {
			return false;
		}
		List v = rec.getLinks();
		for (int i = 0; i < v.size(); i++) {
			if (currentRootFolder.startsWith(((FileLink) v.get(i)).getKey()) && ((FileLink) v.get(i)).isReadable() == false) {
				return false;
			}
		}
		return true;
	}

}
