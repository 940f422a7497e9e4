package com.velronia.wefmanager.web;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.common.events.EventType;
import com.velronia.filelog.OperationNotifier;
import com.velronia.cache2.MetaStore;
import com.velronia.common.session.SessionCache;
import com.velronia.common.session.SessionInfo;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.common.util.files.FileOperations;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handlers.FileDownloadHandler;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.antivirus.AntivirusManager;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.auth.AlertManager;
import com.velronia.wefmanager.auth.DfdHolder;
import com.velronia.wefmanager.auth.DfdHolderStore;
import com.velronia.wefmanager.auth.EmailSender;
import com.velronia.wefmanager.auth.EncryptedConfig;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.auth.LockedFileEntry;
import com.velronia.wefmanager.auth.LockedFileRegistry;
import com.velronia.wefmanager.auth.SettingsManager;
import com.velronia.wefmanager.auth.UploadCsrfManager;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.ServerStatus;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.FileLink;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.meta.MetaStoreLocation;
import com.velronia.wefmanager.events.HandlerRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Upload handler associated with the public links; the validation rules for
 * upload are applied.
 */
public class PublicLinkUpload extends FileDownloadHandler {

	private static final String CSRF_LOG_TAG = "UploadCsrf";
	private static final String LAST_UPLOAD_TIME_KEY = "LastUploadRequestTime";

	private boolean hasPublicLinkInSession() {

		Object obj;

		if ( (obj = request.getSession().getAttribute("SelectedPublicLinkId")) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * resolveLocalFile is the point where the server can intercept the file
	 * operations and apply whatever rules are desired. This handler takes
	 * actions:
	 * <ol>
	 * <li>Rename or deny the file upload if it is listed in harmful extension list</li>
	 * <li>Deny if the file is checked out by another user</li>
	 * </ol>
	 */
	@Override
	protected File resolveLocalFile(String absPath, String fileName,
			String clientFileName, StringBuffer postedFileName) {

		LoggingFW.log(10000, this, dumpParameters());

		/*
		 * Check if the file type is allowed
		 */
		if (SettingsRegistry.getInstance()
				.getLongWithDefault("harmfulExtAction",
						0L) == 1L) {
			if (SettingsManager.getInstance().isHarmful(new File(fileName))) {

				/*
				 * This is a harmful file; continue with the upload but rename
				 * the filename
				 */
				AlertManager.getInstance().logAndAlert(request,
						7,
						StringDecoder.decode("") + fileName
								+ StringDecoder.decode(""), getLinkOwnerName());

				return new File(absPath, fileName + StringDecoder.decode(""));

			}
		} else if (SettingsRegistry.getInstance()
				.getLongWithDefault("harmfulExtAction",
						0L) == 2L) {
			if (SettingsManager.getInstance().isHarmful(new File(fileName))) {

				/*
				 * This is a harmful file; just deny it
				 */
				AlertManager.getInstance().logAndAlert(request,
						7,
						StringDecoder.decode("") + fileName
								+ StringDecoder.decode(""), getLinkOwnerName());

				postedFileName.append(fileName).append(
						StringDecoder.decode(""));
				return new File("__FILENAME_DENIED_BY_RULES");
			}
		}

		/*
		 * Deny if the file is checked out by another user.
		 */
		if (SettingsRegistry.getInstance().getBoolean(
				"overwriteExistingFileWhenUploading")
				&& SettingsRegistry.getInstance().getBoolean(
						"fileLockingEnabled")) {

			LockedFileEntry lockedFileEntry = LockedFileRegistry.getInstance()
					.getEntry(new File(absPath, fileName));
			if (lockedFileEntry != null) {

				String operatingUserName = userContext.getUserName();
				if (operatingUserName != null
						&& !lockedFileEntry.getOwnerName().equalsIgnoreCase(
								operatingUserName)) {
					FileEntry userEntry = LicenseCatalog.getInstance()
							.getUserEntry(lockedFileEntry.getOwnerName());
					if (userEntry != null) {
						postedFileName
								.append(fileName)
								.append(StringDecoder.decode("") + userEntry.getUserName()
										+ StringDecoder.decode(""));
						return new File("__ALREADY_CHECKED_OUT");
					}
				}
			}
		}

		/*
		 * Do an audit log of the file upload
		 */

		String sessionId = String.valueOf(hasPublicLinkInSession() ? "" : "")
				+ request.getHeader(StringDecoder.decode(""));

		OperationNotifier.getInstance().dispatchEvent(
				null,

				new File(absPath, fileName), /* A File object representing the
												 * destination file */
				EventType.IMPORT, /* Event type */
				(userContext.getUserName() == null) ? getNotifyUserName()
						: userContext.getUserName(),
				ClientAddressResolver.getClientAddress(request), sessionId,
				getEndUserEmail(),
				getCurrentMountingPoint(),
				0
				);

		/*
		 * Images are handed to the base method.
		 */
		if ("image".equals(clientFileName)) {
			return super.resolveLocalFile(absPath, fileName, clientFileName,
					postedFileName);

		}

		/*
		 * If overwriting existing files is enabled, let the base method handle it.
		 */
		if (SettingsRegistry.getInstance().getBoolean(
				"overwriteExistingFileWhenUploading")) {
			return super.resolveLocalFile(absPath, fileName, clientFileName,
					postedFileName);
		}

		/*
		 * If the file exists, do not overwrite it.
		 */
		File fp = new File(absPath, fileName);
		if (fp.exists()) {
			return new File(addVersionToFileName(fileName));
		}

		/*
		 * Just continue so that the base method takes the responsibility of
		 * generating a name.
		 */
		return super.resolveLocalFile(absPath, fileName, clientFileName,
				postedFileName);

	}

	/**
	 * The name of user who created the link
	 * 
	 * @return the logged in user name if not null, otherwise the name of the
	 *         owner of the link
	 */
	private String getLinkOwnerName() {

		String linkOwner;

		if ((linkOwner = userContext.getUserName()) == null) {

			PublicLinkRecord pl = (PublicLinkRecord) request
					.getAttribute("PublicLinkObjectInSession");
			if (pl != null) {
				String endUserInfo = (String) request.getSession()
						.getAttribute("");
				if (endUserInfo != null) {
					return pl.getLinkOwner() + StringDecoder.decode("") + endUserInfo
							+ StringDecoder.decode("");
				} else {
					/*
					 * Otherwise the name of the link owner is logged
					 */
					return pl.getLinkOwner();
				}
			} else {
				linkOwner = StringDecoder.decode("");
			}
		}
		return linkOwner;
	}

	private String getEndUserEmail() {
		String email = null;
		Object endUserEmailObject = null;
		if ((endUserEmailObject = request
				.getAttribute("PublicLinkEndUserEmail")) != null) {
			email = (String) endUserEmailObject;
		}

		if (email == null || email.isEmpty()) {
			email = StringDecoder.decode("");
		}

		return email;
	}

	private String getNotifyUserName() {

		String userName;
		if ((userName = (String) request
				.getAttribute("NotifyToPublicLinkCreator")) != null) {

			FileEntry userEntry = LicenseCatalog.getInstance()
					.getUserEntry(userName);
			if (userEntry != null) {
				userName = userEntry.getDisplayName();
			}
		}

		if (userName == null) {
			userName = StringDecoder.decode("");
		}
		return userName;
	}

	/**
	 * Apply the validating rules and notification
	 */
	@Override
	public boolean process() {

		String forcedPath = (String) request.getSession().getAttribute(
				"CurrentPathValue");
		String qs = request.getQueryString();

		LoggingFW.log(10000, this, StringDecoder.decode("") + qs + "\r\n" + dumpHeaders());

		if (forcedPath == null || forcedPath.trim().length() == 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return true;
		}

		/*
		 * Check if CSRF protection is to be applied; and if so, validate it.
		 */
		if (SettingsRegistry.getInstance().getBoolean(
				"disableCsrfPrevention") == false
				&& System.getProperty("enable.csrf.for.uploads",
						StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {

			String csrfToken = request.getParameter(StringDecoder.decode(""));

			if (csrfToken == null) {
				// Maybe they just appended in the query string?
				String match = StringDecoder.decode("");
				int pos;
				if ((pos = qs.indexOf(match)) > 0) {
					try {
						csrfToken = qs.substring(pos + match.length());
					} catch (Throwable t) {
						LoggingFW.log(40000, this,
								StringDecoder.decode("") + qs);
					}
				}
			}

			if (validateCsrfToken(csrfToken) == false) {

				/*
				 * Deny the upload request with a warning
				 */
				LoggingFW.log(30000, this,
						StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request));
				return true;
			}

		}

		/*
		 * Check if the upload is allowed.
		 */
		if (isNotCheckedOutElsewhere() == false) {

			AlertManager.getInstance().logAndAlert(request,
					3,
					StringDecoder.decode("") + forcedPath,
					userContext.getUserName());

			return true;
		}

		/*
		 * Check the quota for the user
		 */
		StringBuffer quotaUser = new StringBuffer();
		boolean quotaOk = checkUserQuota(quotaUser);

		if (quotaOk == false) {

			/*
			 * Kill the session so that the user must logon again
			 */
			SessionCache.getInstance().removeSession(
					request.getSession().getId());
			SessionInfo si = new SessionInfo(false);
			si.setUserName(StringDecoder.decode(""));
			si.setSessionId(request.getSession().getId());
			si.setMaxAge(100L);
			si.setStatus(StringDecoder.decode(""));
			SessionCache.getInstance().addSession(si);
			FileUtils.pause(4000);
			si.setTimeout(100L);
			SessionCache.getInstance().invalidate(request.getSession().getId());
			return true;
		}

		/*
		 * Optional pause, requested by a request parameter.
		 */
		if (request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equals("")) {
			FileUtils.pause(Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))));
		}
		
		long startTime = System.currentTimeMillis();

		LoggingFW.log(10000, this,
				StringDecoder.decode("") + forcedPath);
		AuditLogger.getInstance().logRequest(request,
				20,
				StringDecoder.decode("") + forcedPath);

		/*
		 * Now, do the real stuff
		 */
		List fileList = collectFiles(request, "dnload",
				"",
				forcedPath);

		long timeTakenToSave = System.currentTimeMillis() - startTime;

		if (fileList != null && fileList.size() > 0) {

			LoggingFW.log(10000, this, fileList.size() + StringDecoder.decode(""));

			String mountingPoint = (String) request.getSession().getAttribute(
					"CurrentMountingPoint");
			if (mountingPoint.endsWith(StringDecoder.decode(""))) {
				mountingPoint = mountingPoint.substring(0,
						mountingPoint.length() - 1);
			}
			long totalQuotaUsed = 0;
			for (int i = 0; i < fileList.size(); i++) {

				if (((com.velronia.sradef.site.FileInfo) fileList.get(i)).getFileName().equals("__ALREADY_CHECKED_OUT"))
					continue;

				AuditLogger.getInstance().logRequest(request,
						12, StringDecoder.decode("")
								+ ((com.velronia.sradef.site.FileInfo) fileList.get(i)).getFileName());

				LoggingFW.log(10000, this, StringDecoder.decode("") + ((com.velronia.sradef.site.FileInfo) fileList.get(i)).getCaption());

				sendUploadNotification(mountingPoint, new File(((com.velronia.sradef.site.FileInfo) fileList.get(i))
						.getFilePath()), true, // "Status"
						timeTakenToSave, // in millisec
						((com.velronia.sradef.site.FileInfo) fileList.get(i)).getCaption() // comment
						);
				/*
				 * Dispatch to plug-ins
				 */
				HandlerRegistry.getInstance().dispatchFile(
						request,
						new File(((com.velronia.sradef.site.FileInfo) fileList.get(i)).getFilePath()),
						2,
						(userContext.getUserName() == null) ? StringDecoder.decode("")
								: userContext.getUserName(),
						1,
						this,
						((com.velronia.sradef.site.FileInfo) fileList.get(i)).getCaption() /* comments */);
				totalQuotaUsed += ((com.velronia.sradef.site.FileInfo) fileList.get(i)).getFileSize();
			}

			// Save the quota usage
			FileEntry userEntry;
			if ((userEntry = LicenseCatalog.getInstance().getUserEntry(
					quotaUser.toString())) != null) {

				if (mountingPoint.equals("SYNAMAN_USER_HOME")) {
					// File store upload
					userEntry.setUsedQuota(userEntry.getUsedQuota()
							+ totalQuotaUsed);
				}
			}

			/*
			 * Update the last upload time; used by the CSRF check for repeated
			 * uploads.
			 */
			request.getSession().setAttribute(LAST_UPLOAD_TIME_KEY,
					String.valueOf(System.currentTimeMillis()));

		} else {
			LoggingFW.log(10000, this,
					StringDecoder.decode(""));
		}

		return true;
	}

	/**
	 * If any file access rules need to be applied, they should be applied
	 * here.
	 */
	@Override
	protected void onFileReceived(File file) {

		String mountingPoint = getCurrentMountingPoint();

		String userName = getEffectiveUserName();

		if (userName == null
				&& mountingPoint.equals("SYNAMAN_USER_HOME")) {
			/*
			 * No user for the file store; just ignore this
			 */
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return;
		}

		if (LicenseLimits.getInstance().getLevel() >= 3) {

			ScanResult infectedFileName;
			if ((infectedFileName = AntivirusManager.getInstance().scanFile(
					file)) != null) {

				String logInfo = StringDecoder.decode("")
						+ ClientAddressResolver.getClientAddress(request)
						+ StringDecoder.decode("") + userName;
				AntivirusManager.getInstance().reportInfection(file, request,
						infectedFileName, userName);

				if (AntivirusManager.getInstance().isDeleteInfected()) {

					LoggingFW.log(10000,
							"ANTI_VIRUS_LOG",
							StringDecoder.decode("") + file + logInfo);
					file.delete();

				} else {

					/*
					 * Quarantine it
					 */
					File quarantineFile = new File(
							file.getAbsolutePath() + StringDecoder.decode(""));
					LoggingFW.log(10000,
							"ANTI_VIRUS_LOG",
							StringDecoder.decode("") + file + StringDecoder.decode("") + quarantineFile + logInfo);
					boolean quarantined = FileOperations.createFileOperations().move(file, quarantineFile);
					if (quarantined == false) {
						LoggingFW.log(40000, this,
								StringDecoder.decode(""));
					}

				}

				return;
			}
		}
		boolean encrypted = LicenseCatalog.getInstance()
				.isEncryptionRequired(mountingPoint, userName);

		if (encrypted) {

			String passphrase = EncryptedConfig.getInstance()
					.getEncryptionKey();

			FileEncryptor encryptor = new FileEncryptor();
			int result = encryptor.encrypt(file, passphrase);
			if (result != 1) {
				LoggingFW.log(30000, this,
						StringDecoder.decode("") + result);
				return;

			} else {
				if (result == 1) {
					LoggingFW.log(10000, CSRF_LOG_TAG, StringDecoder.decode("") + file);
				}
			}
		}
	}

	/**
	 * True is returned if the user should be allowed to upload.
	 * 
	 * @param userReference receives the user name when the quota is enabled
	 * @return
	 */
	private boolean checkUserQuota(StringBuffer userReference) {

		String mountPoint = (String) request.getSession().getAttribute(
				"CurrentMountingPoint");

		if (mountPoint.endsWith(StringDecoder.decode(""))) {
			mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
		}

		if (mountPoint.equalsIgnoreCase("SYNAMAN_USER_HOME")) {

			String userSubFolder = userContext.getUserName();
			if (userSubFolder == null) {
				PublicLinkRecord pl = (PublicLinkRecord) request
						.getAttribute("PublicLinkObjectInSession");
				if (pl != null) {
					userSubFolder = pl.getLinkOwner();
				}
			}

			FileEntry userEntry;
			if ((userEntry = LicenseCatalog.getInstance()
					.getUserEntry(userSubFolder)) != null) {

				/*
				 * Check the user quota
				 */
				if (userEntry.isQuotaEnabled()) {
					userReference.append(userSubFolder);

					LoggingFW.log(30000,
							this,
							StringDecoder.decode("") + userContext.getUserName()
									+ StringDecoder.decode("") + userEntry.getQuota()
									+ StringDecoder.decode("") + userEntry.getQuotaText());
					int onQuotaExceeded = SettingsRegistry.getInstance()
							.getIntWithDefault(
									"quotaAction",
									1);

					if (onQuotaExceeded == 2) {

						AlertManager
								.getInstance()
								.logAndAlert(
										request,
										6,
										StringDecoder.decode(""),
										userSubFolder);
					}
					if (onQuotaExceeded == 3) {

						AlertManager
								.getInstance()
								.logAndAlert(
										request,
										6,
										StringDecoder.decode(""),
										userSubFolder);
					}
					/*
					 * For the actions 1 and 2, deny the operation.
					 */
					if (onQuotaExceeded == 1
							|| onQuotaExceeded == 2) {
						return false;
					}
				}

			}
		}

		return true;
	}
	
	/**
	 * 
	 * Send an upload notification
	 */
	public void sendUploadNotification(String portalName, File file, boolean uploadStatus,
			long resourceUsed, String comment) {

		/*
		 * Get the list of recipients
		 */
		String loggedInUserName = userContext.getUserName();
		if (loggedInUserName == null) {
			loggedInUserName = (String) request.getSession().getAttribute(
					"PLC_USER_NAME_SESSION_VALUE");
		}

		FileEntry userEntry = LicenseCatalog.getInstance().getUserEntry(
				loggedInUserName);

		StringBuffer sb = new StringBuffer();

		FileInfo portalFolder;

		if ((portalFolder = LicenseCatalog.getInstance().getFolderInfo(
				portalName, userEntry)) == null) {

			LoggingFW.log(40000, this,
					StringDecoder.decode(""));
			return;
		}
		/*
		 * Get all the email addresses as the recipient
		 */
		for (int i = 0; i < portalFolder.getChildren().size(); i++) {

			if (((ServerStatus) portalFolder.getChildren().get(i)).getSecure()) {
				if (sb.length() == 0) {
					sb.append(((ServerStatus) portalFolder.getChildren().get(i))
							.getLabel());
				} else {
					sb.append(StringDecoder.decode("") + ((ServerStatus) portalFolder.getChildren()
							.get(i)).getLabel());
				}
			}
		}

		/*
		 * The user to notify for the public link is added to the recipient
		 * list
		 */
		if (request.getAttribute("NotifyToPublicLinkCreator") != null) {
			String emailRecipient = (String) request
					.getAttribute("NotifyToPublicLinkCreator");
			FileEntry userInfo;
			if ((userInfo = LicenseCatalog.getInstance().getUserEntry(
					emailRecipient)) != null) {
				emailRecipient = userInfo.getDisplayName();
			}

			if (sb.toString().toLowerCase()
					.indexOf(emailRecipient.toLowerCase()) == -1) {
				/*
				 * The user in this link was not there, so add it.
				 */
				if (sb.length() == 0) {
					sb.append(emailRecipient);
				} else {
					sb.append(StringDecoder.decode("") + emailRecipient);
				}
			}
		}

		if (sb.length() == 0) {
			/*
			 * No body to be notified here.
			 */
			return;
		}

		/*
		 * There are two templates; link notify, and upload notify.
		 */
		boolean plainText = true;
		String template = null;

		if ((template = loadLinkTemplate()) == null || template.isEmpty()) {
			template = loadNotifyTemplate();
			plainText = false;
		}

		Object endUserNameObj = null;
		String endUserName = (endUserNameObj = request
				.getAttribute("PublicLinkEndUserName")) == null ? StringDecoder.decode("")
				: (String) endUserNameObj;

		/*
		 * Get the email address; the address kept in the session is combined
		 * with the one supplied by the end user.
		 */
		Object endUserEmailObj = null;

		String endUserEmail = (endUserEmailObj = request
				.getAttribute("PublicLinkEndUserEmail")) == null ? StringDecoder.decode("")
				: (String) endUserEmailObj;
		String sessionEmail;
		if ((sessionEmail = (String) request
				.getSession().getAttribute(
				"")) != null) {

			if (!sessionEmail.equalsIgnoreCase(endUserEmail)) {

				if (endUserEmail.isEmpty() || endUserEmail.equalsIgnoreCase(StringDecoder.decode("")) /* User did not supply */) {
					endUserEmail = sessionEmail;
				} else {
					if (plainText) {
						endUserEmail = sessionEmail + StringDecoder.decode("")
								+ endUserEmail + StringDecoder.decode("");
					} else {
						endUserEmail = sessionEmail + StringDecoder.decode("") + endUserEmail;
					}
				}
			}
		}

		/*
		 * End user full name and company name, if kept in the session.
		 */
		String sessionValue;
		String endUserFullName = endUserName;
		if ((sessionValue = (String) request
				.getSession().getAttribute("eu4PL_FullName")) != null) {
			endUserFullName = sessionValue;
		}

		String endUserCompany = "";
		if ((sessionValue = (String) request.getSession().getAttribute(
				"eu4PL_Company")) != null) {
			endUserCompany = sessionValue;
		}

		String fromEmail = SettingsRegistry.getInstance().getValueOr(
				StringDecoder.decode(""), StringDecoder.decode(""));

		Hashtable values = new Hashtable();

		if (userContext.getAccessLevel() == 2) {
			values.put("UserName", StringDecoder.decode(""));

		} else {
			values.put("UserName", userEntry.getUserName());
		}

		String postedFileName;
		String ipAddress;
		if (System.getProperty("UseForwardedIPForLogging",
				"false").equals(StringDecoder.decode(""))
				&& (postedFileName = request.getHeader(StringDecoder.decode(""))) != null
				&& postedFileName.length() != 0) {

			ipAddress = FileUtils.normalizeAddress(
					postedFileName, true);
		} else {
			ipAddress = ClientAddressResolver.getClientAddress(request);
		}

		String folderPath;
		if (portalName.equals("SYNAMAN_USER_HOME")) {
			/*
			 * Assign a fixed text to indicate this is File Store
			 */
			folderPath = StringDecoder.decode("");
		} else {
			folderPath = portalName;
		}

		if (request.getAttribute(StringDecoder.decode("")) != null){
			values.put("FileName", (String)request.getAttribute(StringDecoder.decode("")));
			values.put(StringDecoder.decode(""),(String) request.getAttribute(StringDecoder.decode("")));
			values.put(StringDecoder.decode(""),(String) request.getAttribute(StringDecoder.decode("")));
			
		}else {
			values.put("FileName", buildUploadRecord(portalName, 
					// relative path
					portalFolder.relativePath(file), file.getName(), userEntry.getPathName()));
			values.put(StringDecoder.decode(""), FileUtils.formatSize(file
					.length()));
			values.put(StringDecoder.decode(""), portalFolder
					.relativePath(file));
			
		}
		values.put(StringDecoder.decode(""), endUserFullName);
		values.put(StringDecoder.decode(""), endUserEmail);
		values.put(StringDecoder.decode(""), endUserCompany);
		values.put(StringDecoder.decode(""), folderPath);
		values.put(StringDecoder.decode(""), FileUtils.formatTime(resourceUsed));
		values.put(StringDecoder.decode(""), ipAddress);
		values.put("Status", (uploadStatus ? StringDecoder.decode("")
				: StringDecoder.decode("")));
		values.put(StringDecoder.decode(""), getBaseUrl());
		String plainMessage = FileUtils.renderTemplate(
				template,
				values,
				(plainText ? StringDecoder.decode("") : StringDecoder.decode("")));

		/*
		 * Append user comment, if any
		 */
		if (comment != null && comment.trim().length() > 0) {

			plainMessage += StringDecoder.decode("") + comment;
			if (SettingsRegistry.getInstance().getBoolean(
					"ignoreCommentsFromPublicLinkUpload") == false) {
				/*
				 * Make sure that the comment is safe before storing it.
				 */
				if (RequestHandler.isSafeInput(StringDecoder.decode(""), comment, false)) {

					/*
					 * Save the comment as the metadata for the file
					 */
					MetaStore.getInstance().storeState(
							MetaStoreLocation.getDefault(),
							file, /* Store state of this file */
							comment, /* Store state from this comment */
							StringDecoder.decode("") + ipAddress);
				} else {
					LoggingFW.log(30000,
									this,
									StringDecoder.decode("")
											+ ClientAddressResolver
													.getClientAddress(request)
											+ StringDecoder.decode("") + comment);
				}
			}

		}

		int result;
		if (plainText) {
			result = new EmailSender().sendToAdminSafely(sb.toString(),
					fromEmail, plainMessage);
		} else {
			result = new EmailSender().sendToAdminOnce(sb.toString(),
					fromEmail, plainMessage);

		}

		if (result == 3) {
			LoggingFW.log(40000, this,
					StringDecoder.decode(""));
		}

	}
	
	private String loadLinkTemplate() {

		/*
		 * first check if the file exists
		 */
		File usernotifyFile = new File(ServerConfig.getInstance()
				.getHomeDirectoryPath()
				+ StringDecoder.decode(""));
		if (!usernotifyFile.exists()) {
			/*
			 * Copy default template
			 */
			try {
				FileUtils.writeFile(usernotifyFile, FileUtils
						.toBytes(ServerConfig.getInstance().getInstallDirectory()
								+ StringDecoder.decode("")));
			} catch (ErrorCodeException b) {
				LoggingFW.log(30000, this,
								StringDecoder.decode(""));
				return null;
			}
		}

		try {
			return FileUtils.readText(usernotifyFile);

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}

	}

	private String getCurrentMountingPoint() {
		String userName = (String) request.getSession().getAttribute(
				"CurrentMountingPoint");

		if (userName != null && userName.endsWith(StringDecoder.decode(""))) {
			userName = userName.substring(0, userName.length() - 1);
		}
		return userName;
	}

	/**
	 * Validate the CSRF token sent with the upload.
	 * 
	 * @param csrfToken
	 * @return
	 */
	private boolean validateCsrfToken(String csrfToken) {

		/*
		 * If the client didn't send the token, deny.
		 */
		if (csrfToken == null || csrfToken.isEmpty()) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return false;
		}

		Tokenizer tokenizer = new Tokenizer(csrfToken, "");
		if (tokenizer.countTokens() != 4) {
			LoggingFW.log(10000, CSRF_LOG_TAG,
					StringDecoder.decode("") + csrfToken);
			return false; // invalid token
		}

		/*
		 * First field: must be a multiple of 4931
		 */
		long denominator = Long.parseLong(tokenizer.getToken(0));
		if (denominator % 4931 != 0) {
			LoggingFW.log(10000, CSRF_LOG_TAG,
					StringDecoder.decode("") + csrfToken);
			return false; // invalid token
		}

		/*
		 * Third field divided by 4999 must match the hash code of the second
		 */
		int magic = tokenizer.getToken(1).hashCode();

		long divisor = Long.parseLong(tokenizer.getToken(2));
		if (magic != divisor / 4999) {
			LoggingFW.log(10000, CSRF_LOG_TAG,
					StringDecoder.decode("") + csrfToken);
			return false; // invalid token
		}

		String serverId = System.getProperty(StringDecoder.decode(""));
		if (tokenizer.getToken(3).equals(serverId) == false) {
			LoggingFW.log(10000, CSRF_LOG_TAG,
					StringDecoder.decode("") + csrfToken);
			return false;
		}

		boolean uploadAllowed = !UploadCsrfManager.getInstance().registerToken(
				csrfToken);

		/*
		 * A repeated token is still accepted within ten seconds of the last
		 * upload of this session, depending on
		 * allow.multiple.uploads.for.csrf
		 */
		if (request.getSession().getAttribute(LAST_UPLOAD_TIME_KEY) != null
				&& uploadAllowed == false
				&& System.getProperty("allow.multiple.uploads.for.csrf",
						StringDecoder.decode("")).equals(StringDecoder.decode(""))) {

			try {
				long lastUploadRequestTime = Long
						.parseLong((String) request.getSession().getAttribute(
								LAST_UPLOAD_TIME_KEY));
				long currentTime = System.currentTimeMillis();
				if (lastUploadRequestTime > currentTime - 10000) {
					LoggingFW.log(10000,
							CSRF_LOG_TAG, StringDecoder.decode(""));
					return true;
				}
			} catch (Throwable t) {
				// Ignore the error
				// The uploadAllowed is false
			}
		}
		return uploadAllowed;
	}
	
	/**
	 * @param parentFolder the mounting point
	 * 
	 * @param path
	 * @param name
	 * 
	 * @return the text for the uploaded file, or the name if the record cannot be saved
	 */
	private String buildUploadRecord(String parentFolder, 
			String path, String name, String username) {
		
		try {
			DfdHolder record = new DfdHolder();
			record.setFileName(name);
			record.setFilePath(path);
			record.setSharedFolderName(parentFolder);
			record.setUserName(username);
			DfdHolderStore dfds = new DfdHolderStore();
			dfds.addHolder(record);
			dfds.save();
			
			String baseDownloadUrl = FileStore.getBasePath(true);
			baseDownloadUrl += StringDecoder.decode("") + record.getIdentifier();
			
			return StringDecoder.decode("") + baseDownloadUrl + StringDecoder.decode("") + name + StringDecoder.decode("");
			
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());			
			return name; // ignore
			
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return name; // ignore
		}
		

	}
	
	/**
	 * Find out the effective user name
	 * @return
	 */
	private String getEffectiveUserName(){
		
		if (request.getSession().getAttribute(
				"PLC_USER_NAME_SESSION_VALUE") != null
				&& request.getAttribute("originalOperator") != null && request
				.getAttribute("originalOperator").toString()
				.equalsIgnoreCase(StringDecoder.decode(""))) {
			return request.getSession().getAttribute(
					"PLC_USER_NAME_SESSION_VALUE").toString();
		}

		return userContext.getUserName();

	}
	
	/**
	 * false is returned if the current mounting point is a link or folder
	 * that does not permit the upload.
	 * @return
	 */
	private boolean isNotCheckedOutElsewhere() {
		
		/*
		 * If the request carries this attribute, skip the validation.
		 */
		if (request.getAttribute(StringDecoder.decode("")) != null){
			return true;
		}
		
		String currentFolder = (String)request.getSession().getAttribute("CurrentMountingPoint");
		String userName = userContext.getUserName();
		
		if (currentFolder.endsWith(StringDecoder.decode(""))){
			currentFolder = currentFolder.substring(0, currentFolder.length() - 1);
		}
		FileEntry userEntry = LicenseCatalog.getInstance().getUserEntry(userName);

		List list;
		list = userEntry.getLinks();

		for (int i = 0; i < list.size(); i++){

			if (currentFolder.equals(((FileLink) list.get(i)).getPath())
					&& ((FileLink)list.get(i)).isShared() == false) {
				return false;
			}
		}

		list = LicenseCatalog.getInstance().getAllFolders();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {

			FileInfo fileInfo = (FileInfo) iterator.next();
			if (currentFolder.equals(fileInfo.getName())
					&& fileInfo.isWritable() == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Load the template; if this does not exist, load the default
	 * @return
	 */
	private String loadNotifyTemplate() {
		
		/*
		 * first check if the file exists
		 */
		File usernotifyFile = new File(ServerConfig.getInstance().getHomeDirectoryPath()
				+ StringDecoder.decode(""));
		
		/*
		 * Backup file, used if the template is missing and the default cannot be copied
		 */
		File backupFile = FileStore.getInstance().store(usernotifyFile, StringDecoder.decode(""));

		if (!usernotifyFile.exists()) {
			/* 
			 * Copy default template
			 */
			try {
				
				FileUtils.writeFile(usernotifyFile, FileUtils.toBytes(ServerConfig
						.getInstance().getInstallDirectory()
						+ StringDecoder.decode("")));
			} catch (ErrorCodeException b) {
				
				boolean restored = false;
				
				if (backupFile != null){
					if (backupFile.renameTo(usernotifyFile)){
						restored = true;
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}					
				}
				
				if (restored ==false){
					LoggingFW.log(40000, this, StringDecoder.decode("")); 
					return StringDecoder.decode("");
				}
			}
		}

		try {
			return FileUtils.readText(usernotifyFile);

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return StringDecoder.decode("");
	}
	
}
