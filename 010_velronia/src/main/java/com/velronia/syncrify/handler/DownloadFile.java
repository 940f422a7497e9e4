/*
 * Serves a stored file over HTTP after working out which file the request names and checking that
 * the caller may reach it. handle calls downloadFile, which takes the name from a request
 * attribute or parameter, may Base64-decode it and checks it with NameValidator. It then resolves
 * the name against a custom folder, the session's temp files, a per-user settings folder, a
 * project folder or the user's repository. isInsideFolder keeps resolved paths under their base
 * folder. A requested older version is extracted to a temp file, and encrypted content goes
 * through fetchIntoTemp before serveFile.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.sradef.servlet.helper.ServerWorker;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.handler.mobile.MDHandler;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.AlertNotifier;
import com.velronia.syncrify.util.FileVersions;
import com.velronia.syncrify.util.NameValidator;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class DownloadFile extends FileDownload {
	/**
	 * Request attributes that override the name and folder. When CUSTOM_FILE_NAME is set it
	 * replaces the requested name, and adding CUSTOM_FILE_PATH serves that folder's file directly.
	 */
	public static final String CUSTOM_FILE_PATH = "CustomFilePathForDownload";
	public static final String CUSTOM_FILE_NAME = "CustomFileNameForDownload";

	/**
	 * @param source file from repository
	 * @param pwd for encryption
	 * @return file placed under temp/ directory if encrypted and can be decrypted. Null otherwise
	 */
	private File fetchIntoTemp(File source, String pwd) {
		// Prefixing the session id keeps two sessions that decrypt the same name apart, and it
		// matches the name the temp-folder branch of downloadFile looks up.
		File shadowFile = new File("temp", request.getSession().getId() + "" + source.getName());
		if (!shadowFile.getParentFile().exists()) {
			shadowFile.getParentFile().mkdirs();
		}
		AesFileCipher afc = new AesFileCipher(null);
		try {
			// A negative length is a failure code: -1 answers 404, while -2 to -4 are only logged.
			// Every failure returns null, and the caller then serves the stored bytes.
			long originalLength = afc.getOriginalLength(source, pwd.hashCode());
			if (originalLength == -1) {
				send404();
				return null;
			}
			if (originalLength == -2) {
				LoggingFW.log(40000, this,
				    StringDecoder.decode(""));
				return null;
			}
			if (originalLength == -3) {
				LoggingFW.log(40000, this,
				    StringDecoder.decode(""));
				return null;
			}
			if (originalLength == -4) {
				LoggingFW.log(40000, this,
				    StringDecoder.decode(""));
				return null;
			}
			afc.transformFile(source, shadowFile, pwd, false);
			return shadowFile;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The appended separator stops
	 * "/data/ab" passing as inside "/data/a", while "/data/a/x" still passes. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true on every path; the outcome is carried by the send or serveFile call made before
	 * returning.
	 */
	public boolean downloadFile() {
		String fileRequested = request.getParameter(StringDecoder.decode(""));
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		if (!checkAccess()) {
			send401();
			return true;
		}

		RequestTracker rt = RequestTracker.getInstance();
		// A true result from tryHandle turns the request away with 401 before any file work.
		if (rt.tryHandle(request, uid, pwd)) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + uid + StringDecoder.decode(""));
			send401();
			return true;
		}


		// An attribute-supplied name is used as is; only a parameter name is HTML-unescaped.
		String path = (String) request.getAttribute(CUSTOM_FILE_NAME);
		if (path != null) {
			fileRequested = path;
		} else {
			fileRequested = StringEscapeUtils.unescapeHtml(fileRequested);
		}

		{
			String enc = request.getParameter(StringDecoder.decode(""));
			if (enc != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				try {
					// UTF-8 support is required of every Java runtime, so the caught exception
					// does not occur in practice.
					fileRequested = new String(Base64Codec.decode(fileRequested.toCharArray()), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Neglect it
				}
			}
		}
		if (fileRequested == null) {
			send404();
			return true;
		}
		// An invalid name gets 404, a type-2 alert carrying the uid and a failed attempt recorded
		// in RequestTracker.
		if (!NameValidator.isValidName(fileRequested)) {
			send404();
			AlertNotifier.getInstance().notifyType(request,
			    2,
			    StringDecoder.decode("") + fileRequested, uid == null ? StringDecoder.decode("") : uid);
			RequestTracker.getInstance().onRequest(request, uid, pwd, false);
			return true;
		}

		path = (String) request.getAttribute(CUSTOM_FILE_PATH);
		if (path != null) {
			File target = new File(path, (String) request.getAttribute(CUSTOM_FILE_NAME));
			if (target.exists()) {
				serveFile(target, true, fileRequested);
			} else {
				Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileRequested);
				send404();
			}
			return true;
		}

		String p = request.getParameter(StringDecoder.decode(""));
		boolean isFromTempFolder = (p != null && request.getParameter(StringDecoder.decode("")).equals("temp"));

		// The session-id prefix limits a session to its own temp files, and isInsideFolder rejects
		// names that climb out of temp.
		if (isFromTempFolder) {
			File target = new File("temp", request.getSession().getId() + "" + fileRequested);
			if (target.exists() && isInsideFolder(new File("temp"), target)) {
				serveFile(target, true, fileRequested);
			} else {
				Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileRequested);
				send404();
			}
			return true;
		}

		String mountingPoint = null;
		if (uid == null) {
			// See if user is already logged on
			mountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
			if (mountingPoint == null || (!isFromTempFolder && !fileRequested.startsWith(mountingPoint))) {
				send401();
				return true;
			}
		}

		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + fileRequested);

		// Names have the form mount$relative, so "Docs$reports/a.txt" gives mount point "Docs" and
		// relative path "reports/a.txt".
		int i = fileRequested.indexOf('$');

		if (!isFromTempFolder && i < 0) {
			// The requested name has no mount point separator
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileRequested);
			send404();
			return true;
		}

		String mountPointAs = fileRequested.substring(0, i);

		DefaultUserHolder userHolder = null;
		String userId = uid;
		// Without both uid and pwd, the user comes from the session's ServerWorker and is fetched
		// without a password.
		if (uid == null || pwd == null) {
			ServerWorker sw = (ServerWorker) request.getSession().getAttribute(StringDecoder.decode(""));
			if (sw == null) {
				send404();
				return true;
			}
			userId = sw.getUserId();
			userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null);
		} else {
			userId = uid;
			userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, pwd);
		}

		// An unknown user or a wrong password is audited, counted as a failed attempt and answered
		// with 401.
		if (userHolder == null) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + userId + StringDecoder.decode("") + fileRequested);
			RequestTracker.getInstance().onRequest(request, uid, pwd, false);
			send401();
			return true;
		}

		// A settings folder for this user and mount point wins. Otherwise a "__SYNCRIFY_SP" mount
		// resolves through ProjectManager, else the repository path. Project paths leave
		// baseFolder null, so the check below covers only the other two.
		File rpff = SettingsStore.getInstance().getOrCreateFolder(userId, mountPointAs);
		File source;
		File baseFolder = null;
		if (rpff != null) {
			baseFolder = rpff;
			source = new File(rpff, fileRequested.substring(i + 1));
		} else if (mountPointAs.startsWith("__SYNCRIFY_SP")) {
			source = ProjectManager.getInstance().resolveFolder(userId, fileRequested.substring(i + 1));
		} else {
			baseFolder = new File(userHolder.getFullRepositoryPath(), ".");
			source = new File(userHolder.getFullRepositoryPath(), mountPointAs + FileUtil.SEPARATOR + fileRequested.substring(i + 1));
		}

		if (baseFolder != null && !isInsideFolder(baseFolder, source)) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileRequested);
			send404();
			return true;
		}

		String inline = request.getParameter(StringDecoder.decode(""));
		// The file is sent as a download unless the inline parameter holds the matching value.
		boolean contentDownload = !(inline != null && inline.equals(StringDecoder.decode("")));

		if (source.exists()) {
			Auditor.getInstance().log(request, 11, StringDecoder.decode("") + source.getPath());

			File downloadTarget = source;
			int requestedVersion = Integer.MAX_VALUE;
			// A version is served only when the session's VersionedFileName equals this file's
			// name. Integer.MAX_VALUE means the latest, which is the stored file itself.
			boolean isVersionedFile = request.getSession().getAttribute("VersionedFileName") != null && request.getSession().getAttribute("VersionedFileName").equals(source.getName());

			if (isVersionedFile) {
				try {
					requestedVersion = Integer.parseInt(request.getSession().getAttribute("VersionedFileRequestedVer").toString());
					// Extract the requested version of the file into a temp file and serve that instead
					if (requestedVersion < Integer.MAX_VALUE) {
						File tempFolder = TempFileManager.getInstance().createTempFileWithSuffix("versioned", true);
						FileVersions fvs = new FileVersions();
						String err;
						// applyVersions returns null on success; an error string is logged and the
						// current file is served instead. Any exception, such as a missing version
						// attribute, also leaves the current file.
						if ((err = fvs.applyVersions(source, tempFolder, requestedVersion)) == null) {
							downloadTarget = tempFolder;
						} else {
							LoggingFW.log(40000, this, StringDecoder.decode("") + source + StringDecoder.decode("") + err);
						}
					}
				} catch (Exception e) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
				}

			}

			// Decryption applies when the session holds a password for this mount point, or when
			// the project named by the first path segment is encrypted.
			boolean isEncryptionTurnedOn = request.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountPointAs)) != null;
			boolean isProjectEncrypted = false;
			if (mountPointAs.startsWith("__SYNCRIFY_SP")) {
				String[] parts = FileUtil.splitPath(fileRequested.substring(i + 1));
				String hashOfProjectName = parts[0];
				isProjectEncrypted = ProjectManager.getInstance().isProjectEncrypted(hashOfProjectName);
			}

			if (isEncryptionTurnedOn || isProjectEncrypted) {
				// userId is reused here to hold the decryption password.
				userId = (isProjectEncrypted) ? ProjectManager.getInstance().getUserName(false) : request.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountPointAs)).toString();
				File downloadableFile = fetchIntoTemp(downloadTarget, userId);
				if (downloadableFile != null) {
					// The decrypted temp file is served under the original file name, not its
					// session-prefixed temp name.
					serveFile(downloadableFile, contentDownload, source.getName());
				} else {
					serveFile(downloadTarget, contentDownload, source.getName()); // Not decrypted, serve the file as stored
				}
			} else {
				serveFile(downloadTarget, contentDownload, source.getName());
			}
		} else {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileRequested);
			send404();
		}
		return true;
	}

	private boolean checkAccess() {
		if (request.getAttribute(StringDecoder.decode("")) != null) {
			return true;
		}
		return true;
	}

	@Override
	public boolean handle() {
		String client = request.getHeader(StringDecoder.decode(""));
		boolean okResponseSent = downloadFile();
		// Requests from a SyncrifyClient end their session once the response is produced. Any
		// failure there is only logged, so the result is still returned.
		if (client != null && client.startsWith("SyncrifyClient")) {
			try {
				request.getSession().invalidate();
			} catch (Throwable t) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
			}
		}
		return okResponseSent;
	}
}
