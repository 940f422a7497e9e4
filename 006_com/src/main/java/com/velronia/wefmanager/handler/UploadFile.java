package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessMonitor;
import com.velronia.commons.fileupload.UploadStatus;
import com.velronia.commons.fileupload.UploadTracker;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.fileio.FileInfoReport;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.cache.CacheMetadataStore;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.draft.FileInfo;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.antivirus.AntiVirusConfig;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.bean.QuickShareBean;
import com.velronia.wefmanager.hook.HookDispatcher;
import com.velronia.wefmanager.server.WefFileManagerServer;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.MailNotifier;
import com.velronia.wefmanager.util.MailSender;
import com.velronia.wefmanager.util.CsrfTokenManager;
import com.velronia.wefmanager.util.ConfigFileFilter;
import com.velronia.wefmanager.util.DiagnosticsReport;
import com.velronia.wefmanager.util.LinkBuilder;
import com.velronia.wefmanager.util.LinkParams;
import com.velronia.wefmanager.util.TempFileEntry;
import com.velronia.wefmanager.util.KeyProvider;
import com.velronia.wefmanager.util.TempFileRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Uploads files. Notifies users who are subscribed to this folder.
 */
public class UploadFile extends FileUpload {

	private static final String uploadCsrfLogTag = "UploadCsrf";
	/**
	 * Session key holding the time of the last upload request.
	 */
	private static final String lastUploadRequestTimeKey = "LastUploadRequestTime";

	public UploadFile() {
	}

	/**
	 * Returns the email address of the person who is uploading the file from a
	 * public link, or a default value when it is not known.
	 * 
	 * @return
	 */
	private String getPublicLinkEndUserEmail() {
		String endUserEmail = (String) request.getAttribute("PublicLinkEndUserEmail");
		if (endUserEmail == null || endUserEmail.isEmpty()) {
			endUserEmail = StringDecoder.decode("");
		}
		return endUserEmail;
	}

	/**
	 * Returns the key of the user who is uploading: the login name of a logged in
	 * user, otherwise a value built from the public link's owner.
	 * 
	 * @return
	 */
	private String getPublicLinkUserKey() {
		String endUserEmail = worker.getLoginName(); // If this user is already logged in
		if (endUserEmail == null) {
			QuickShareBean quickShareBean = (QuickShareBean) request.getAttribute("PublicLinkObjectInSession");
			if (quickShareBean != null) {
				String firstName = (String) request.getSession().getAttribute("");
				if (firstName != null) {
					endUserEmail = quickShareBean.getOwnerLogin() + StringDecoder.decode("")
								   + firstName + StringDecoder.decode("");
				} else {
					endUserEmail = quickShareBean.getOwnerLogin();
				}
			} else {
				endUserEmail = StringDecoder.decode("");
			}
		}
		return endUserEmail;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.handler.FileUpload#fileUploadCompleted(java.io.
	 * File)
	 */
	@Override
	protected void fileUploadCompleted(File file) {

		String folderName = getCurrentMountingPoint();
		String userKey = getUploadUserName(); // User who is uploading the file (may not exist when uploading via Public Link)

		if (userKey == null && folderName.equals("SYNAMAN_USER_HOME")) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}

		// Run the uploaded file through the anti-virus engine.
		ScanResult scanResult;
		if (LicBean.getInstance().getLicType() >= 3) {
			scanResult = AntiVirusConfig.getInstance().scanFile(file);
			if (scanResult != null) {
				String temp = StringDecoder.decode("") + ClientIpResolver.getClientAddress(request)
						+ StringDecoder.decode("") + userKey;
				AntiVirusConfig.getInstance().logScanResult(file, request, scanResult, userKey);

				// Handle the file depending upon the configuration options
				if (AntiVirusConfig.getInstance().isDeleteInfected()) {
					LoggingFW.log(10000, "ANTI_VIRUS_LOG", StringDecoder.decode("") + file + temp);
					file.delete();
				} else {
					File f = new File(file.getAbsolutePath() + StringDecoder.decode(""));
					LoggingFW.log(10000, "ANTI_VIRUS_LOG", StringDecoder.decode("")
								  + file + StringDecoder.decode("") + f + temp);
					if (!FileInfoReport.createChecker().moveFile(file, f)) { 
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					}
				}
				return;
			}
		}
		
		// Encrypt the file if the mounting point is encrypted.
		boolean encryptAllFiles = UserManager.getInstance().isFolderEncrypted(folderName, userKey);
		if (encryptAllFiles) {
			String key = KeyProvider.getInstance().getKey();
			FileCipher cipher = new FileCipher();
			int code = cipher.encryptFile(file, key);
			if (code != 1) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + code);
			} else if (code == 1) {
				LoggingFW.log(10000, uploadCsrfLogTag, StringDecoder.decode("") + file);
			}
		}
	}
	
	/**
	 * Returns the name of the mounting point currently being browsed. A trailing
	 * marker character is removed.
	 * 
	 * @return
	 */
	private String getCurrentMountingPoint() {
		String s = (String) request.getSession().getAttribute("CurrentMountingPoint");
		if (s != null && s.endsWith(StringDecoder.decode(""))) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Returns the email address of the person who created this public link. The
	 * name is set in attribute "NotifyToPublicLinkCreator"
	 * 
	 * @return The email address of the person who created the public link or a
	 *         default value
	 */
	private String getPublicLinkCreatorEmail() {
		String email = (String) request.getAttribute("NotifyToPublicLinkCreator");
		if (email != null) {
			UserHolder user = UserManager.getInstance().fetchUserByLogin(email);
			if (user != null) {
				email = user.getEmail();
			}
		}
		if (email == null) {
			email = StringDecoder.decode("");
		}
		return email;
	}

	/**
	 * Reads the notification template, downloading it first when it does not
	 * exist.
	 * 
	 * @return the content of the template or null on failure
	 */
	private String readConfigFile() {
		File configFile = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		if (!configFile.exists()) {
			try {
				FileUtils.writeFile(configFile, FileUtils.downloadUrl(StaticConfig.getInstance().getPatchesRootUrl() + StringDecoder.decode("")));
			} catch (VelroniaException e) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return null;
			}
		}
		try {
			return FileUtils.readFile(configFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns a flag indication whether or not this folder has write access. The
	 * flag returned by this method does not depend upon the user's access rights.
	 * It depends only upon the name of the folder.
	 * 
	 * @return true if this folder is writable
	 */
	private boolean isFolderWritable() {

		if (request.getAttribute(StringDecoder.decode("")) != null) {
			return true;
		}

		String mountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
		String user = worker.getLoginName(); // User who is uploading the file (may not exist when uploading via Public Link)
		
		// Remove the marker character at the end
		if (mountingPoint.endsWith(StringDecoder.decode(""))) {
			mountingPoint = mountingPoint.substring(0, mountingPoint.length() - 1);
		}
		
		// Go through the list of all folders, and for the one matching current mounting
		// point... make sure we have write access to it. 
		UserHolder holder = UserManager.getInstance().fetchUserByLogin(user);
		List<?> folders = holder.getFolderMappings();
		for (int i = 0; i < folders.size(); i++) {
			UserFolder userFolder = (UserFolder) folders.get(i);
			if (mountingPoint.equals(userFolder.getSharedFolderNamePk())) {
				if (!userFolder.isAllowWrite()) {
					return false;
				}
			}
		}

		// Now we look into the public folders as well
		List<FolderHolder> publicFolders = UserManager.getInstance().getPublicFolders();
		for (FolderHolder publicFolder : publicFolders) {
			if (mountingPoint.equals(publicFolder.getSharedName())) {
				if (!publicFolder.isPublicWrite()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * This method returns a flag indicating whether or not the user has selected a
	 * public link, based on the session value "SelectedPublicLinkId".
	 * 
	 * @return true if a public link is in effect
	 */
	private boolean hasSelectedPublicLink() {
		if (request.getSession().getAttribute("SelectedPublicLinkId") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Builds an email message from the notification template and sends it to all
	 * the users who are subscribed to receive these messages. When notifying from
	 * a public link, it does not copy the email address of the in-house user who
	 * is uploading the file.
	 *
	 * @param folderNamePk The name of the mounting point where the file is
	 *                     uploaded
	 * @param uploadedFile The file that is uploaded
	 */
	public void notifyUsers(String folderNamePk, File uploadedFile, boolean wasUploadSuccessful, long timeTakenInMs,
			String comment) {
		
		String uploaderEmail = ""; 
		String actualMountingPoint = folderNamePk;
		String uploadPath; // Does not include mounting point name
		String uploaderName = "";
		String uploaderLoginName;

		QuickShareBean quickShareBean = (QuickShareBean) request.getSession().getAttribute("QSFolderName4Upload");
		int uploadType = quickShareBean == null ? 4 : 3;
		
		boolean receivedFromLocalUser = request.getSession().getAttribute("InhouseUserUploadingFileForQS") != null;
		if (receivedFromLocalUser) {
			return;
		}
		
		// There are two kinds of uploads: 1. Through Quick Share and 2. From a normal
		// folder. uploadType tells us which one it is.
		StringBuffer toAddress = new StringBuffer();

		if (quickShareBean == null) { 
			uploadType = 4;
			
			uploaderLoginName = worker.getLoginName(); // User who is uploading the file (may not exist when uploading via Public Link)
			if (uploaderLoginName == null) {
				uploaderLoginName = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
			}
			
			UserHolder holder = UserManager.getInstance().fetchUserByLogin(uploaderLoginName);
			FolderHolder mountingPoint = UserManager.getInstance().fetchFolderByPk(actualMountingPoint, holder);
			if (mountingPoint == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
			if (uploadedFile != null) {
				uploadPath = mountingPoint.getRelativePath(uploadedFile);
				uploaderEmail = holder.getLogin();
			} else { 
				uploadPath = mountingPoint.getPath();
				uploaderEmail = holder.getLogin();
			}
			uploaderName = holder.getFullName();

			// Copy all users who are subscribed to this notification
			for (int i = 0; i < mountingPoint.getNotifications().size(); i++) {
				if (((NotificationBean) mountingPoint.getNotifications().get(i)).isUpload()) {
					if (toAddress.length() == 0) {
						toAddress.append(((NotificationBean) mountingPoint.getNotifications().get(i)).getEmail());
					} else {
						toAddress.append(""
										 + ((NotificationBean) mountingPoint.getNotifications().get(i)).getEmail());
					}
				}
			}

			// Copy the creator of the public link
			if (request.getAttribute("NotifyToPublicLinkCreator") != null) {
				String plcUploaderEmail = (String) request.getAttribute("NotifyToPublicLinkCreator");
				UserHolder user = UserManager.getInstance().fetchUserByLogin(plcUploaderEmail);
				if (user != null) {
					plcUploaderEmail = user.getEmail();
				}
				if (toAddress.toString().toLowerCase().indexOf(plcUploaderEmail.toLowerCase()) == -1) {
					if (toAddress.length() == 0) {
						toAddress.append(plcUploaderEmail);
					} else {
						toAddress.append("" + plcUploaderEmail);
					}
				}
			}

		} else {
			uploadType = 3;
			uploaderEmail = quickShareBean.getOwnerLogin();
			uploadPath = quickShareBean.getFolderPath() + "" + uploadedFile.getName(); 
			UserHolder user = UserManager.getInstance().fetchUserByLogin(uploaderEmail);
			if (user != null) {
				uploaderName = user.getFullName();
				toAddress.append(user.getEmail());
			} 
		}

		if (toAddress.length() == 0) {
			return;
		}

		boolean forQs = true;
		String content = readConfigFile();
		if (content == null || content.isEmpty()) {
			content = readConfigFileWithFallback();
			forQs = false;
		}

		String endUserName = request.getAttribute("PublicLinkEndUserName") == null
				? StringDecoder.decode("")
				: (String) request.getAttribute("PublicLinkEndUserName");
		String endUserEmail = request.getAttribute("PublicLinkEndUserEmail") == null
				? StringDecoder.decode("")
				: (String) request.getAttribute("PublicLinkEndUserEmail");

		String endUserCompany = "";
		String endUserNameSession = (String) request.getSession().getAttribute("");
		if (endUserNameSession != null) {

			if (!endUserNameSession.equalsIgnoreCase(endUserEmail)) {
				if (endUserEmail.isEmpty() || endUserEmail.equalsIgnoreCase(StringDecoder.decode(""))) {
					endUserEmail = endUserNameSession;
				} else {
					if (forQs == true) {
						endUserEmail = endUserNameSession + StringDecoder.decode("") 
									   + endUserEmail + StringDecoder.decode("");
					} else {
						endUserEmail = endUserNameSession + StringDecoder.decode("")
									   + endUserEmail;
					}
				}
			}
		}
		// Additional fields only when logged into public link... end-user's company
		// name and full name
		String fullNameTemp = (String) request.getSession().getAttribute("eu4PL_FullName");
		if (fullNameTemp != null) {
			endUserName = fullNameTemp;
		}
		String endUserCompanyTemp = (String) request.getSession().getAttribute("eu4PL_Company");
		if (endUserCompanyTemp != null) {
			endUserCompany = endUserCompanyTemp;
		}

		// Build the subject of the email
		String temp;
		temp = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));
		// Build the body of the email
		Hashtable<String, String> variables = new Hashtable<String, String>();
		if (worker.getUserType() == 2) {
			variables.put("UserName", StringDecoder.decode(""));
		} else {
			variables.put("UserName", uploaderName);
		}

		// Use the forwarded address when configured to do so
		String ipAddress;
		String str = System.getProperty("UseForwardedIPForLogging", "false");
		if (str.equals(StringDecoder.decode(""))) {
			String forwardedAddressList = request.getHeader(StringDecoder.decode(""));
			if (forwardedAddressList != null && forwardedAddressList.length() != 0) {
				ipAddress = FileUtils.extractFirstAddress(forwardedAddressList, true);
			} else {
				ipAddress = ClientIpResolver.getClientAddress(request);
			}
		} else {
			ipAddress = ClientIpResolver.getClientAddress(request);
		}

		String displayFolderName = folderNamePk;
		if (folderNamePk.equals("SYNAMAN_USER_HOME")) {
			displayFolderName = StringDecoder.decode(""); // Just for the email
		}

		if (request.getAttribute(StringDecoder.decode("")) != null) {
			variables.put("FileName", (String) request.getAttribute(StringDecoder.decode("")));
			variables.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
			variables.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
		} else if (uploadedFile != null) {
			variables.put("FileName",
					buildDownloadLink(folderNamePk, uploadPath, uploadedFile.getName(), uploaderEmail));
			variables.put(StringDecoder.decode(""), FileUtils.formatSize(uploadedFile.length()));
			if (uploadType == 3) {
				variables.put(StringDecoder.decode(""), uploadedFile.getName());
			} else {
				variables.put(StringDecoder.decode(""), uploadPath);
			}
		}
		variables.put(StringDecoder.decode(""), endUserName);
		variables.put(StringDecoder.decode(""), endUserEmail);
		variables.put(StringDecoder.decode(""), endUserCompany);
		if (uploadType == 3 && displayFolderName.equals("QUICK_SHARE_MP")) {
			variables.put(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			variables.put(StringDecoder.decode(""), displayFolderName);
		}
		variables.put(StringDecoder.decode(""), FileUtils.formatDuration(timeTakenInMs));
		variables.put(StringDecoder.decode(""), ipAddress);
		variables.put("Status",
				wasUploadSuccessful
						? StringDecoder.decode("")
						: StringDecoder.decode(""));
		// Create a URL, which can be used to download a file at this shared folder
		variables.put(StringDecoder.decode(""), getConnectingUrl());

		content = FileUtils.replaceVariables(content, variables,
				forQs == true ? StringDecoder.decode("") : StringDecoder.decode(""));
		// Append the comments at the end
		if (comment != null && comment.trim().length() > 0) {
			content += StringDecoder.decode("") + comment;

			if (AppConfig.getInstance().getBooleanValue("ignoreCommentsFromPublicLinkUpload")) {
				// Do not store it
			} else {
				if (BaseRequestHandler.isParameterValueKosher(StringDecoder.decode(""),
						comment, false) == true && uploadedFile != null) {
					CacheMetadataStore.getInstance().storeMetadata(WefFileManagerServer.getDataDir(), uploadedFile,
							comment, StringDecoder.decode("") + ipAddress);
				} else {
					LoggingFW.log(30000, this, StringDecoder.decode("")
							+ ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + comment);
				}
			}
		}

		int returnCode;
		if (forQs == true) {
			returnCode = new MailSender().sendHtmlMail(toAddress.toString(), temp, content);
		} else {
			returnCode = new MailSender().sendMail(toAddress.toString(), temp, content);
		}

		if (returnCode == 3) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}

	/**
	 * Validates the CSRF token passed with an upload request.
	 * 
	 * @return true if the token is accepted
	 */
	private boolean isCsrfTokenValid(String input) {

		if (input == null || input.isEmpty()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}

		// 1. Split the token into its parts
		Tokenizer tokenizer = new Tokenizer(input, "");
		if (tokenizer.countTokens() != 4) {
			LoggingFW.log(10000, uploadCsrfLogTag, StringDecoder.decode("") + input);
			return false;
		}
		// 2. Validate each part
		long currentTime = Long.parseLong(tokenizer.getToken(0));
		if (currentTime % 4931L != 0) {
			LoggingFW.log(10000, uploadCsrfLogTag,
					StringDecoder.decode("") + input);
			return false;
		}
		if (tokenizer.getToken(1).hashCode() != Long.parseLong(tokenizer.getToken(2)) / 4999L) {
			LoggingFW.log(10000, uploadCsrfLogTag,
					StringDecoder.decode("") + input);
			return false;
		}
		String instanceName = System.getProperty(StringDecoder.decode(""));
		if (!tokenizer.getToken(3).equals(instanceName)) {
			LoggingFW.log(10000, uploadCsrfLogTag,
					StringDecoder.decode("") + input);
			return false;
		}
		
		// 3. Make sure that a token is not being used more than once. 
		boolean tokenValid = !CsrfTokenManager.getInstance().consumeToken(input);

		// A reused token is still accepted when the previous upload of this session
		// happened less than ten seconds ago and the system property allows it.
		if (request.getSession().getAttribute(lastUploadRequestTimeKey) != null && !tokenValid
				&& System.getProperty("allow.multiple.uploads.for.csrf", StringDecoder.decode(""))
						.equals(StringDecoder.decode(""))) {
			try {
				String lastLoginTime = (String) request.getSession().getAttribute(lastUploadRequestTimeKey);
				long longValue = Long.parseLong(lastLoginTime);
				if (longValue > System.currentTimeMillis() - 10000) {
					LoggingFW.log(10000, uploadCsrfLogTag, StringDecoder.decode(""));
					return true;
				}
			} catch (Throwable t) {
			}
		}
		return tokenValid;
	}

	/**
	 * Returns the name of the user who is uploading the file. 
	 * 
	 * @return the user name, or null if it could not be found
	 */
	private String getUploadUserName() {
		
		if (request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE") != null
				&& request.getAttribute("originalOperator") != null
				&& request.getAttribute("originalOperator").toString().equalsIgnoreCase(StringDecoder.decode(""))) {
			return request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE").toString();
		}
		
		String user = worker.getLoginName(); // User who is uploading the file (may not exist when uploading via Public Link)
		return user;
	}

	/**
	 * Overloaded the method defined in the parent class to monitor when upload
	 * occurs. Files with risky extensions and files checked out by other users are
	 * handled here.
	 * 
	 * @param dir          The name of the directory of where the file is to be
	 *                     created
	 * @param filename     The name of the file
	 * @param contentType  the content type
	 * @param errorMessage if upload is rejected, then the error message is saved in
	 *                     this parameter
	 */
	@Override
	protected File createUploadFile(String dir, String filename, String contentType, StringBuffer errorMessage) {
		
		LoggingFW.log(10000, "FileUpload", getAllRequestParametersWithValue());
	
		long mode4Harmful = AppConfig.getInstance().getLongValue("harmfulExtAction", 0L);
		if (mode4Harmful == 1L) {
			ConfigFileFilter filter = ConfigFileFilter.getInstance();
			File file = new File(filename);
			// Files with risky extensions are stored under a different name
			if (filter.isAcceptedFile(file)) {
				MailNotifier.getInstance().notifyEvent(request, 7,
						StringDecoder.decode("")
								+ filename + StringDecoder.decode(""),
						getPublicLinkUserKey());
				File temporary = new File(dir, filename + StringDecoder.decode(""));
				return temporary;
			}
		} else if (mode4Harmful == 2L) {
			ConfigFileFilter filter = ConfigFileFilter.getInstance();
			File file = new File(filename);
			// Files with risky extensions are rejected
			if (filter.isAcceptedFile(file)) {
				MailNotifier.getInstance().notifyEvent(request, 7,
						StringDecoder.decode("")
								+ filename + StringDecoder.decode(""),
						getPublicLinkUserKey());
				errorMessage.append(filename)
						.append(StringDecoder.decode(""));
				File file1 = new File("__FILENAME_DENIED_BY_RULES");
				return file1;
			}
		}

		if (AppConfig.getInstance().getBooleanValue("overwriteExistingFileWhenUploading")) {
			
			if (AppConfig.getInstance().getBooleanValue("fileLockingEnabled")) {
				// A checked out file can only be overwritten by the user who checked it out.
				TempFileEntry entry = TempFileRegistry.getInstance().getEntry(new File(dir, filename));
				if (entry != null) { // Only if the file is checked out....
					String userName = worker.getLoginName();
					if (userName != null
							&& !entry.getCheckedOutBy().equalsIgnoreCase(userName)) {
						String userName4CI = entry.getCheckedOutBy();
						UserHolder checkedOutUserName = UserManager.getInstance().fetchUserByLogin(userName4CI); 
						if (checkedOutUserName != null) {
							errorMessage.append(filename)
									.append(StringDecoder.decode("") + checkedOutUserName.getFullName() + StringDecoder.decode(""));
							File f = new File("__ALREADY_CHECKED_OUT");
							return f;
						}
					}
				}
			}
		}
		
		String my_session_id_now = hasSelectedPublicLink() == true ? ""
				: "";
		String userName = request.getHeader(StringDecoder.decode(""));
		my_session_id_now = my_session_id_now + userName;
		
		FileAccessMonitor.getInstance().notifyListeners(null, 
				new File(dir, filename), FileAccessEvent.faWrite, 
				worker.getLoginName() == null ? getPublicLinkCreatorEmail() : worker.getLoginName(), ClientIpResolver.getClientAddress(request), my_session_id_now,
				getPublicLinkEndUserEmail(), getCurrentMountingPoint(), 0);
		
		if ("image".equals(contentType)) {
			File f = super.createUploadFile(dir, filename, contentType, errorMessage);
			return f;
		}
		if (AppConfig.getInstance().getBooleanValue("overwriteExistingFileWhenUploading")) {
			File f = super.createUploadFile(dir, filename, contentType, errorMessage);
			return f;
		}
		// Existing files are not overwritten; the upload gets a new name
		if (new File(dir, filename).exists()) {
			String newFileName = getRenamedFileSuffix(filename);
			File f = new File(newFileName);
			return f;
		} else {
			File f = super.createUploadFile(dir, filename, contentType, errorMessage);
			return f;
		}
	}

	/**
	 * Reads the notification template, downloading it first when it does not
	 * exist. If the download fails, a fallback file is used instead.
	 */
	private String readConfigFileWithFallback() {
		File configFile = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		File fallbackConfigFile = DiagnosticsReport.getInstance().findFallbackFile(configFile, StringDecoder.decode(""));
		
		boolean revertedToFallback = false;
		
		if (!configFile.exists()) {
			try {
				FileUtils.writeFile(configFile, FileUtils.downloadUrl(StaticConfig.getInstance().getPatchesRootUrl() + StringDecoder.decode("")));
			} catch (VelroniaException e) {
				revertedToFallback = true;
				if (fallbackConfigFile != null) {
					boolean renamed = fallbackConfigFile.renameTo(configFile);
					if (renamed) {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
						revertedToFallback = false;
					} 
				}
				if (revertedToFallback) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					return StringDecoder.decode("");
				}
			}
		}
		String content = null;
		try {
			content = FileUtils.readFile(configFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			content = StringDecoder.decode("");
		}
		return content;
	}

	private String buildDownloadLink(String mountingPoint, String downloadPath, String downloadFileName,
			String userName) {

		try {
			LinkParams params = new LinkParams();
			params.setFileName(downloadFileName);
			params.setPath(downloadPath);
			params.setMountingPoint(mountingPoint);
			params.setUserName(userName);
			
			LinkBuilder builder = new LinkBuilder();
			builder.setParams(params);
			builder.createLink();
			
			String httpProtocol = DiagnosticsReport.getServerUrl(true);
			String wefLink = httpProtocol + StringDecoder.decode("") + params.getLinkId(); 
			return StringDecoder.decode("")
					+ wefLink
					+ StringDecoder.decode("")
					+ downloadFileName
					+ StringDecoder.decode("");

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + e.getMessage());
			return downloadFileName;
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
							+ e.getMessage());
			return downloadFileName;
		}
	}
	
	/**
	 * Handles an upload request: checks the CSRF token, write access and quota,
	 * stores the uploaded files and notifies the subscribed users.
	 */
	@Override
	public boolean handle() {

		String exportFolder = (String) request.getSession().getAttribute("CurrentPathValue");
		
		String qs = request.getQueryString();
		String headers = getAllRequestHeaders();
		String msg = StringDecoder.decode("") + qs + "\r\n" + headers; 
		LoggingFW.log(10000, "FileUpload", msg);
		
		if (exportFolder == null || exportFolder.trim().length() == 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return true;
		}

		if (AppConfig.getInstance().getBooleanValue("disableCsrfPrevention") == false
				&& System.getProperty("enable.csrf.for.uploads",
									  StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			String csrfToken = request.getParameter(StringDecoder.decode(""));
			if (csrfToken == null) {
				// If the token is not a request parameter, read it from the query string.
				String builtInTokenName = StringDecoder.decode("");
				int pos = qs.indexOf(builtInTokenName);
				if (pos > 0) {
					try {
						csrfToken = qs.substring(pos + builtInTokenName.length());
					} catch (Throwable t) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + qs);
					}
				}
			}
			if (isCsrfTokenValid(csrfToken) == false) {
				LoggingFW.log(30000, this, StringDecoder.decode("")
						+ ClientIpResolver.getClientAddress(request));
				return true; // we are done here.
			}
		}

		if (!isFolderWritable()) {
			MailNotifier.getInstance().notifyEvent(request, 3,
					StringDecoder.decode("") + exportFolder,
					worker.getLoginName());
			return true;
		}
		StringBuffer errorMessage = new StringBuffer();
		if (!isWithinQuota(errorMessage)) {
			// Report the failed upload to the progress tracker of this session
			String sessionId = request.getSession().getId();
			UploadTracker.getInstance().clear(sessionId);
			UploadStatus status = new UploadStatus(false);
			status.setMessage(StringDecoder.decode(""));
			status.setSessionId(sessionId);
			status.setTotalBytes(100L);
			status.setFileName(StringDecoder.decode(""));
			UploadTracker.getInstance().add(status);
			FileUtils.sleep(4000);
			status.setBytesRead(100L);
			UploadTracker.getInstance().remove(sessionId);
			
			return true;
		}

		boolean delayRequested = request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equals("");
		if (delayRequested) {
			int sleepTimeInMillis = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			FileUtils.sleep(sleepTimeInMillis);
		}

		long uploadStartTime = System.currentTimeMillis();
		LoggingFW.log(10000, "FileUpload", StringDecoder.decode("")
																								   + exportFolder);
		Auditor.getInstance().log(request, 20, StringDecoder.decode("")
																						  + exportFolder);

		// Limit the size of uploads received through Quick Share
		if (request.getSession().getAttribute("QSFolderName4Upload") != null) {
			String temp = AppConfig.getInstance().getStringValue("maxSizeForQSReceiving", StringDecoder.decode(""));
			long size = FileUtils.parseSize(temp);
			request.setAttribute("max.upload.size.in.bytes", new Long(size));
		}
		List<FileInfo> uploadedFiles;
		try {
			uploadedFiles = uploadFiles(request, "dnload", "", exportFolder);
		} catch (VelroniaException e) {
			// Report insufficient storage to the client
			if (e.getErrorCode() == 1000005) {
				try {
					response.sendError(507, StringDecoder.decode(""));
				} catch (IOException ignore) {
				}
			}
			return false;
		}
		long uploadEndTime = System.currentTimeMillis();
		long timeTakenInMillis = uploadEndTime - uploadStartTime;

		if (uploadedFiles != null && uploadedFiles.size() > 0) {
			LoggingFW.log(10000, "FileUpload",
					uploadedFiles.size() + StringDecoder.decode(""));
			String folderName = (String) request.getSession().getAttribute("CurrentMountingPoint");
			// Remove the marker character appended at the end
			if (folderName.endsWith(StringDecoder.decode(""))) {
				folderName = folderName.substring(0, folderName.length() - 1);
			}

			long totalSizeUploaded = 0;
			for (int i = 0; i < uploadedFiles.size(); i++) {
				if (uploadedFiles.get(i).getFileName().equals("__ALREADY_CHECKED_OUT")) {
					continue;
				}
				Auditor.getInstance().log(request, 12, StringDecoder.decode("")
						+ uploadedFiles.get(i).getFileName());
				
				LoggingFW.log(10000, "FileUpload", 
						StringDecoder.decode("") + uploadedFiles.get(i).getDescription());
				
				notifyUsers(folderName, new File(uploadedFiles.get(i).getPath()), true, timeTakenInMillis,
						uploadedFiles.get(i).getDescription());
				HookDispatcher.getInstance().dispatchSingleFile(request, new File(uploadedFiles.get(i).getPath()),
						2,
						worker.getLoginName() == null ? StringDecoder.decode("") : worker.getLoginName(), 1,
						this, uploadedFiles.get(i).getDescription());
				
				totalSizeUploaded += uploadedFiles.get(i).getSize();
			}

			request.getSession().removeAttribute("InhouseUserUploadingFileForQS");

			// Recalculate the disk usage of the user's home folder
			UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(worker.getLoginName());
			if (userHolder != null && folderName.equals("SYNAMAN_USER_HOME")) {
				userHolder.calculateDiskUsageMT();
			}

			FolderHolder folder = UserManager.getInstance().getFolderByName(folderName);
			if (folder != null) {
				folder.computeDiskUsageIfNecessary(true);
			}
			LoggingFW.log(10000, "FileUpload",
					StringDecoder.decode("") + totalSizeUploaded);
			request.getSession().setAttribute(lastUploadRequestTimeKey,
					""
							+ System.currentTimeMillis());
			return true;
		}
		LoggingFW.log(10000, "FileUpload",
				StringDecoder.decode(""));

		return true;
	}

	/**
	 * Determine if there is enough quota for the user or the folder. Depending on
	 * the configured quota action, a notification is sent when the user is over
	 * quota.
	 * 
	 * Returns the user name in errorMessage if the user is over quota.
	 * 
	 * @param errorMessage
	 * 
	 * @return
	 */
	private boolean isWithinQuota(StringBuffer errorMessage) {

		boolean withinQuota = true;
		String folderName = (String) request.getSession().getAttribute("CurrentMountingPoint");
		if (folderName.endsWith(StringDecoder.decode(""))) {
			folderName = folderName.substring(0, folderName.length() - 1);
		}
		if (folderName.equalsIgnoreCase("SYNAMAN_USER_HOME")) {
			String userName = worker.getLoginName();
			if (userName == null) {
				QuickShareBean quickShareBean = (QuickShareBean) request
						.getAttribute("PublicLinkObjectInSession");
				if (quickShareBean != null) {
					userName = quickShareBean.getOwnerLogin();
				}
			}
			UserHolder user = UserManager.getInstance().fetchUserByLogin(userName);
			if (user != null) {
				if (user.isOverQuota()) {
					errorMessage.append(userName);
					LoggingFW.log(30000, this, StringDecoder.decode("")
							+ worker.getLoginName() + StringDecoder.decode("")
							+ user.getQuota() + StringDecoder.decode("")
							+ user.getActualDiskUsageAsStr(false));

					int actionInt = AppConfig.getInstance().getIntValue("quotaAction", 1);
					if (actionInt == 2) {
						MailNotifier.getInstance().notifyEvent(request, 6,
								StringDecoder.decode(""), userName);
					}
					if (actionInt == 3) {
						MailNotifier.getInstance().notifyEvent(request, 6,
								StringDecoder.decode(""), userName);
					}
					if (actionInt == 1 || actionInt == 2) {
						withinQuota = false;
					}
				}
			}
			return withinQuota;
		}

		// For other areas than in-house user's home....
		FolderHolder folder = UserManager.getInstance().fetchFolderByPk(folderName, request);
		if (folder != null) {
			if (folder.isOverQuota()) {
				LoggingFW.log(20000, this, StringDecoder.decode("")
						+ worker.getLoginName() + StringDecoder.decode("")
						+ folder.getPkName());
				withinQuota = false;
			}
		}

		return withinQuota;
	}
}
