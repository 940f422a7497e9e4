package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.handler.mobile.MDHandler;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.DownloadPathChecker;
import com.velronia.syncrify.util.FileMerger;
import com.velronia.syncrify.util.RepositoryExceptionStore;
import com.velronia.syncrify.util.ReportSender;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Locates and serves the file that the user requested to download.
 */

public class DownloadFile extends FileDownload {

	public static final String CUSTOM_FILE_PATH = "CustomFilePathForDownload";
	public static final String CUSTOM_FILE_NAME = "CustomFileNameForDownload";

	private boolean isInsideDirectory(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (targetPath.equals(basePath)) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean checkRequestAllowed() {
		if (request.getAttribute(StringDecoder.xorDecode("")) !=  null)
			return true;

		return true;
	}

	/**
	 * Decrypts the file into a temporary location.
	 * 
	 * @param fileToDecrypt
	 *            Encrypted file
	 * @param pwd
	 *            Password
	 * @return Decrypted file
	 */
	private File decryptToTempFile(File fileToDecrypt, String pwd) {
		// The name of the temporary file contains the session ID of this user.
		File tmpFile = new File("temp", request.getSession().getId() + "" + fileToDecrypt.getName());
		if (!tmpFile.getParentFile().exists()) {
			tmpFile.getParentFile().mkdirs();
		}

		AesFileCipher cipher = new AesFileCipher(null);
		try {
			long fileLength = cipher.readOriginalLength(fileToDecrypt, pwd.hashCode());
			if (fileLength == -1) {
				send404();
				return null;
			} else if (fileLength == -2) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
				return null;
			} else if (fileLength == -3) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
				return null;
			} else if (fileLength == -4) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
				return null;
			}

			cipher.processFile(fileToDecrypt, tmpFile, pwd, false);

			return tmpFile;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}

		return null;
	}

	/*
	 * The filename is either passed as request parameter or it is defined
	 * as an attribute of servlet request.
	 */
	@Override
	public boolean handle() {
		String syncrifyClient = request.getHeader(StringDecoder.xorDecode(""));

		boolean needsSession = downloadFile();

		// Invalidate the session when the request comes from the sync client.
		if (syncrifyClient != null && syncrifyClient.startsWith("SyncrifyClient")) {
			try {
				request.getSession().invalidate();
			} catch (Throwable t) {
				LoggingFW.log(10000, this, StringDecoder.xorDecode("") + t.getClass().getName() + StringDecoder.xorDecode("") + t.getMessage());
			}
		}
		
		return needsSession;
	}

	public boolean downloadFile() {
		String file = request.getParameter(StringDecoder.xorDecode(""));
		String uid = request.getParameter("uid"); // user id
		String pwd = request.getParameter("");    // password

		if (!checkRequestAllowed(	)) {
			send401();
			return true;
		}
		
		// Make sure that too many calls are not being made
		if (RequestTracker.getInstance().checkHandlers(request, uid, pwd)) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + uid + StringDecoder.xorDecode(""));
			send401();
			return true;
		}

		if (request.getAttribute(CUSTOM_FILE_NAME) != null) {
			file = (String) request.getAttribute(CUSTOM_FILE_NAME);
		} else {
			// this will convert any html entities to their regular form
			file = StringEscapeUtils.unescapeHtml(file);
		}
		
		// The file name may be Base64 encoded
		if (request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))){
			try {
				String decFile = new String(Base64FileUtil.decodeBase64(file.toCharArray()), "UTF-8");
				file = decFile;
			} catch (UnsupportedEncodingException e) {
				// ignore this
			}
		}

		if (file == null) {
			send404();
			return true;
		}

		// reject file names that are not allowed
		if (!DownloadPathChecker.isAllowed(file)) {
			send404();
			ReportSender.getInstance().logEvent(request, 2, StringDecoder.xorDecode("") + file, uid == null ? StringDecoder.xorDecode("") : uid);
			RequestTracker.getInstance().logAccess(request, uid, pwd, false);
			return true;
		}

		/////////////////////////////////////////
		// Searches file from file path
		/////////////////////////////////////////
		if (request.getAttribute(CUSTOM_FILE_PATH) != null) {
			String customFilePath = (String) request.getAttribute(CUSTOM_FILE_PATH);
			String customFileName = (String) request.getAttribute(CUSTOM_FILE_NAME);
			File fileToDownload = new File(customFilePath, customFileName);
			if (fileToDownload.exists()) {
				serveFile(fileToDownload, true, file); // file is sent to the
														// browser
			} else {
				// File is not found 
				Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + file);
				send404();
			}
			return true;
		}

		/////////////////////////////////////////
		// Searches file from temp directory
		/////////////////////////////////////////
		boolean isTemp = (request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals("temp"));
		if (isTemp) {
			File fileToDownload = new File("temp", request.getSession().getId() + "" + file);
			if (!isInsideDirectory(new File("temp"), fileToDownload)) {
				Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + file);
				send404();
				return true;
			}
			if (fileToDownload.exists()) {
				serveFile(fileToDownload, true, file); // file is sent to the browser
			} else {
				// File is not found 
				Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + file);
				send404();
			}
			return true;
		}
		
		String mp = null;
		// If the uid is not in the request, then there has to be a valid session
		if (uid == null) {
			mp = (String) (request.getSession().getAttribute("CurrentMountingPoint"));
			if (mp == null) {
				// Security violation. The session does not exist. The mounting point is required if the file is not temp file.
				send401();
				return true;
			}

			if (!isTemp && !file.startsWith(mp)) {
				// Security violation. A mounting point is required that matches the start of the file path
				send401();
				return true;
			}
		}

		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + file);

		////////////////////////////////////////////////////////////////////////////
		// The file must be prefixed with mounting point. This is how the file must 
		// look like: <MOUNTING_POINT>$<Relative_File_Path>
		////////////////////////////////////////////////////////////////////////////
		int indx = file.indexOf('$');

		if (!isTemp && indx < 0) {
			Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + file);
			send404();
			return true;
		}
		
		String mountPt = file.substring(0, indx);
		String userId;
		DefaultUserHolder userHolder;
		if (uid != null && pwd != null) {
			userId = uid;

			userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, pwd);
		} else {
			// Look up the user from the request context stored in the session
			AdminWorker reqContext = (AdminWorker) request.getSession().getAttribute(StringDecoder.xorDecode(""));
			if (reqContext == null) {
				send404();
				return true;
			}

			userId = reqContext.getUserId();
			userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId,null);
		}

		// The user must exist
		if (userHolder == null) {
			Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + userId + StringDecoder.xorDecode("") + file);
			RequestTracker.getInstance().logAccess(request, uid, pwd, false);
			send401();
			return true;
		}
		
		File mountPtDir = RepositoryExceptionStore.getInstance().getDirectory(userId, mountPt);
		
		File fileToDownload = null;
		File baseDir = null;
		if (mountPtDir != null){
			fileToDownload = new File(mountPtDir, file.substring(indx + 1));
			baseDir = mountPtDir;
		} else if (mountPt.startsWith("__SYNCRIFY_SP")){  // check if this mounting point is a project
			fileToDownload =  ProjectManager.getInstance().resolveFileByPath(userId, file.substring(indx + 1));
		} else {
			fileToDownload = new File(userHolder.getFullRepositoryPath(), (mountPt + CommonUtil.SEPARATOR + file.substring(indx + 1)));
			baseDir = new File(String.valueOf(userHolder.getFullRepositoryPath()));
		}

		if (baseDir != null && !isInsideDirectory(baseDir, fileToDownload)) {
			Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + file);
			send404();
			return true;
		}
		

		String isZip = request.getParameter(StringDecoder.xorDecode(""));
		boolean forceDownload = (isZip != null && isZip.equals(StringDecoder.xorDecode("")));

		// if the file does not exist
		if (!fileToDownload.exists()) {
			Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + file);
			send404();
		} else {
			Auditor.getInstance().log(request, 11, StringDecoder.xorDecode("") + fileToDownload.getPath());

			// A specific version of the file may have been requested
			File fileToServe = fileToDownload;
			boolean isVersioned = request.getSession().getAttribute("VersionedFileName") != null
					&& request.getSession().getAttribute("VersionedFileName").equals(fileToDownload.getName());
			if (isVersioned) {
				try {
					int requestedVersion = Integer.parseInt(request.getSession().getAttribute("VersionedFileRequestedVer").toString());
					if (requestedVersion < Integer.MAX_VALUE) {
						File versionedFile = TempFileManager.getInstance().createTempFile("versioned", true);
						String error = new FileMerger().restoreVersion(fileToDownload, versionedFile, requestedVersion);
						if (error == null) {
							fileToServe = versionedFile;
						} else {
							LoggingFW.log(40000, this, StringDecoder.xorDecode("") + fileToDownload + StringDecoder.xorDecode("") + error);
						}
					}
				} catch (Exception e) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
				}
			}

				Object isQuickBackup = request.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountPt));
				String decryptPwd = null;
				
				boolean isProject = false;
				if (mountPt.startsWith("__SYNCRIFY_SP")){
					String path = CommonUtil.splitPath(file.substring(indx+1))[0];
					isProject = ProjectManager.getInstance().isProjectEncrypted(path);
				}
				
				File tmpFile = null;
				if (isQuickBackup != null || isProject){
					if (isProject){
						decryptPwd = ProjectManager.getInstance().getEncryptionPassword(false);
					} else {
						decryptPwd = request.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountPt)).toString();
					}
					tmpFile = decryptToTempFile(fileToServe, decryptPwd);
				}
				
				if (tmpFile != null) {
					serveFile(tmpFile, !forceDownload, fileToDownload.getName()); // file is sent to the browser
				} else {
					serveFile(fileToServe, !forceDownload, fileToDownload.getName()); // file is sent to the browser
				}

		}
		return true;
	}
}
