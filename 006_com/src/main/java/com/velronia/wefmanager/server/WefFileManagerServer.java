package com.velronia.wefmanager.server;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.commons.cache.CacheMetadata;
import com.velronia.commons.cache.CacheMetadataStore;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileScanResult;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.servlet.helper.RequestContext;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.hook.HookDispatcher;
import com.velronia.wefmanager.recycler.RecycleBin;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.KeyProvider;
import com.velronia.wefmanager.util.LicenseManager2;
import com.velronia.wefmanager.util.MailNotifier;
import com.velronia.wefmanager.util.SessionManager;
import com.velronia.wefmanager.util.TempFileEntry;
import com.velronia.wefmanager.util.TempFileRegistry;
import com.velronia.wefmanager.util.UsageTipHandler;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Sub class of DefaultFileManagerServer. Implements the required functionality of retrieving data and preparing it to be sent back to the client
 */
public class WefFileManagerServer extends DefaultFileManagerServer {
	public static final String blankValueB = "";
	public static final String dataDirName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$, // $NON-NLS-2$
	public static final String tempDirPath = System.getProperty(StringDecoder.decode(""),	//$NON-NLS-1$
			StringDecoder.decode("")); //$NON-NLS-1$

	public static final String blankValueL = "";
	public static final String blankValueC = "";

	@Override
	public String setFileNote(HttpServletRequest request, String mountingPoint, String path,
			String file, String note) {
		if (!BaseRequestHandler.isParameterValueKosher(StringDecoder.decode(""), note, false)) {	//$NON-NLS-1$
			return StringDecoder.decode("");	//$NON-NLS-1$
		}

		UserHolder user = this.getSessionUser(request);
		if (user == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return StringDecoder.decode("");	//$NON-NLS-1$
		}

		file = (file == null ? blankValueL : file);

		// verify that filename is kosher
		if (!this.isFileNameKosher(request, path + file)) {
			return StringDecoder.decode("");	//$NON-NLS-1$
		}

		File folder = null;
		File originalFile = null;
		if (file.trim().length() == 0) {
			// user wants to update the note of the folder
			folder = getFilePath(request, mountingPoint, path);
			originalFile = folder;
		} else {
			// user wants to update the note of the file
			folder = getFilePath(request, mountingPoint, path);

			// real file
			originalFile = new File(folder, file);
			folder = originalFile;
		}

		if (!originalFile.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + originalFile.getAbsolutePath() //$NON-NLS-1$
					+ StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("") + file; //$NON-NLS-1$
		}

		CacheMetadataStore.getInstance().storeMetadata(WefFileManagerServer.getDataDir(), originalFile, note,
				user.getFullNameNeverBlank());
		return null;
	}

	/**
	 * All contents of src are copied to trg directory. If an item is a file, it is decrypted before copying to target. If an item is a
	 * directory, contents of that directory are recursively copied. Encrypted item are assumed to be found in srcDir.
	 * 
	 * @param targetDir
	 *            Target folder
	 * @param encryptionKey
	 *            Encryption key
	 * @param srcDir
	 *            Source folder
	 */
	private void copyTree(File targetDir, String encryptionKey, File srcDir) {
		File files[] = srcDir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File trgFile = new File(targetDir, srcDir.getName());
			trgFile.mkdirs();

			if (files[i].isFile()) {
				this.copyEncryptedFile(trgFile, encryptionKey, files[i]);
			} else if (files[i].isDirectory()) {
				this.copyTree(trgFile, encryptionKey, files[i]);
			}
		}
	}

	/**
	 * Checks if user has access to folderName
	 */
	private boolean hasFolderAccess(UserHolder holder, String folderName) {
		if (folderName.equals(blankValueC)) {
			return true;
		}

		// iterate through userFolders and check if folderName is present in there
		List<UserFolder> userFolders = holder.getFolderMappings();
		for (int i = 0; i < userFolders.size(); i++) {
			if (userFolders.get(i).getSharedFolderNamePk().equals(folderName)) {
				return true;
			}
		}

		// check the public folders as well
		List<FolderHolder> pubFolders = UserManager.getInstance().getPublicFolders();
		for (int i = 0; i < pubFolders.size(); i++) {
			if (pubFolders.get(i).getPkNameNeverNull().equals(folderName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns one or more line of text that is the nicely formatted version of the supplied file note
	 */
	private String formatFileNote(CacheMetadata metaData) {
		String formattedNotes = StringDecoder.decode("");	//$NON-NLS-1$
		formattedNotes += metaData.getTitle() + StringDecoder.decode("");	//$NON-NLS-1$
		formattedNotes += FileUtils.formatDateTime(metaData.getLastAccessed()) + StringDecoder.decode("");	//$NON-NLS-1$
		formattedNotes += metaData.getDescription() + StringDecoder.decode("");	//$NON-NLS-1$

		return formattedNotes;
	}

	@Override
	protected void notifyDeletion(HttpServletRequest request, String relativePath, long totalDeletedBytes, int deletionMode) {
		UserHolder user = this.getSessionUser(request);
		if (user == null) {
			return;
		}

		// remove the deleted bytes from disk space usage of the user, not rest of the folders
		if (relativePath.startsWith(blankValueC)) {
			long diff = user.getActualDiskUsage() - totalDeletedBytes;
			user.setActualDiskUsage(diff >= 0 ? diff : 0);
		}
	}

	@Override
	protected boolean isQuotaReached(HttpServletRequest request, String relativePath) {
		// check if the quota of the containing folder is over first
		FolderHolder f = UserManager.getInstance().fetchFolderByPk(relativePath, request);
		if (f != null) {
			if (f.isOverQuota()) {
				return true;
			}
		}

		UserHolder user = this.getSessionUser(request);
		if (user != null) {
			if (relativePath.equals(blankValueC) || relativePath.equals(StringDecoder.decode(""))) {	//$NON-NLS-1$, $NON-NLS-3$
				return user.isOverQuota();
			}
		}
		return false;
	}

	@Override
	public File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountingPoint) {
		// the parameter passed to this method has a trailing character. we need to remove that
		mountingPoint = mountingPoint.substring(0, mountingPoint.length() - 1);
		return this.resolveFolderPath(request, mountingPoint, this.getSessionUser(request));
	}

	@Override
	protected int getFileFlag(HttpServletRequest request, File f) {
		if (f.exists()) {
			boolean enabled = AppConfig.getInstance().getBooleanValue("");
			if (!enabled) {
				return 0;
			}
			
			TempFileEntry tempFileEntry = TempFileRegistry.getInstance().getEntry(f);
			
			// if file doesn't exist in repository, it wasn't locked. Return normal flag
			if (tempFileEntry == null) {
				return 0;
			}
			
			UserHolder user = this.getSessionUser(request);
			if (user == null) {
				return 0;
			}
			
			// 1 if locked by the same user, 2 if locked by a different user
			if (tempFileEntry.getLogin().equalsIgnoreCase(user.getLogin())) {
				return 1;
			} else {
				return 2;
			}

		} 
		
		return 0;
	}

	@Override
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String mountingPoint, String path, String[] files,
			boolean showAllFiles, int months, boolean withoutPassword, String password, String receiverEmail, String ccEmail,
			String greetingMessage, String subject, String greetName, boolean notifyCreator) {

		PublicLinkMeta meta = new PublicLinkMeta();
		this.createPublicLink(request, mountingPoint, path, files, showAllFiles, months, withoutPassword, password, receiverEmail,
				ccEmail, greetingMessage, subject, greetName, notifyCreator, meta);
		return meta;
	}

	@Override
	public String getLoggedInUserName(HttpServletRequest request) {
		UserHolder user = this.getSessionUser(request);
		if (user != null) {
			return user.getLogin();
		} else {
			return StringDecoder.decode("");
		}
	}

	/*
	 * Params passed to this method may end with a trailing character that is stripped
	 */
	private FolderHolder findFolderByName(String folderName) {
		if (folderName == null) {
			return null;
		}

		if (folderName.endsWith(StringDecoder.decode(""))) {	//$NON-NLS-1$
			// strip the trailing character
			folderName = folderName.substring(0, folderName.length() - 1);
		}

		return UserManager.getInstance().getFolderByName(folderName);
	}

	/**
	 * Resolves the path of user's home directory or user's mapped folder
	 * 
	 * @param user
	 *            Logged in user whose mapped folders we are considering
	 * @param mountingPoint
	 *            the unique identifier for the mapped folder, or an empty string denoting that we want the home directory of the user
	 */
	public File resolveFolderPath(HttpServletRequest request, String mountingPoint, UserHolder user) {
		if (user == null) {
			return new File(blankValueC);
		}

		if (mountingPoint.equals(blankValueC)) {
			// user wants to access his home directory
			File file = user.getHomeDirectory();
			if (file == null) {
				return new File(blankValueC);
			} else {
				return file;
			}
		}

		// user wants to access one of his "mapped" folders

		// find the folderHolder's that is linked to the given mountPoint
		FolderHolder f = UserManager.getInstance().fetchFolderByPk(mountingPoint, user);

		// if null has been returned then either mountingPoint does not exist or user does not have access to it. So return empty object
		if (f != null) {

			// check if user has access to this folder
			if (!this.hasFolderAccess(user, mountingPoint)) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + user.getLogin() //$NON-NLS-1$
						+ StringDecoder.decode("") + mountingPoint); //$NON-NLS-1$

				if (request != null) {
					MailNotifier.getInstance().notifyEvent(request, 2, StringDecoder.decode("") //$NON-NLS-1$
							+ mountingPoint, user.getLogin());
				}

				return new File(blankValueC);
			}

			return new File(f.getPath()).getAbsoluteFile();
		} else {
			return new File(blankValueC);
		}
	}

	@Override
	public MountingPoint[] getMountingPoints(HttpServletRequest request) {
		UserHolder user = this.getSessionUser(request);
		if (user == null) {
			return null;
		}

		MountingPoint[] mappings = null;
		List<UserFolder> userFolders = user.getFolderMappings();

		List<FolderHolder> publicFolders = UserManager.getInstance().getPublicFolders();

		File homeDir = user.getHomeDirectory();

		// list containing user's directories. Returned to the caller after being populated with right information
		mappings = new MountingPoint[userFolders.size() + publicFolders.size() + (homeDir == null ? 0 : 1)]; 
		int currentIndex = 0;

		if (homeDir != null) {
			// add the home folder to the beginning of the list
			// if the user has no home folder, then it will not get added.
			mappings[currentIndex++] = new MountingPoint(blankValueC, StringDecoder.decode(""), //$NON-NLS-1$ //$NON-NLS-2$
					MountingPoint.getFullPermission());
		}

		// iterate through list of user folders and add the mapped local folders to the list
		for (int i = 0; i < userFolders.size(); i++) {
			mappings[currentIndex++] = new MountingPoint(userFolders.get(i).getSharedFolderNamePk(), userFolders.get(i)
					.getSharedFolderNamePk() + StringDecoder.decode(""), userFolders.get(i).getPermFlag());	//$NON-NLS-1$
		}

		// iterate through list of public folders

		for (int i = 0; i < publicFolders.size(); i++) {
			mappings[currentIndex++] = new MountingPoint(publicFolders.get(i).getPkName(), publicFolders.get(i).getPkName()
					+ StringDecoder.decode(""), publicFolders.get(i).getPermissionsForPublicFolders());	//$NON-NLS-1$
		}

		return mappings;
	}

	@Override
	public File getFilePath(HttpServletRequest request, String mountingPoint, String relativePath) {

		// a relativePath that already carries one of the known prefixes is passed on unchanged
		if (relativePath != null
				&& (relativePath.startsWith(blankValueC) || relativePath.startsWith(StringDecoder.decode("")))) {	//$NON-NLS-1$, $NON-NLS-3$
			return super.getFilePath(request, mountingPoint, relativePath);
		}

		relativePath = blankValueC + relativePath; // prepend the prefix
		return super.getFilePath(request, mountingPoint, relativePath);
	}

	/**
	 * Validates the parameters and creates a public link. Errors are reported through meta.
	 */
	public String createPublicLink(HttpServletRequest request, String mountPoint, String relPath, String[] paths,
			boolean showAllFiles, int expInMonths, boolean withoutPassword, String clearTextPassword, String sendToEmail,
			String ccEmailIDs, String greetingMessage, String subject, String greetName, boolean notifyCreator, PublicLinkMeta meta) {

		// double ensure that any param passed is only a file (assuming all files are in the same folder)
		if (paths != null && paths.length > 0) {
			for (int i = 0; i < paths.length; i++) {
				if (!this.isFileNameKosher(request, paths[i])) {
					LoggingFW.log(
							30000,
							this,
							StringDecoder.decode("") + relPath + StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) //$NON-NLS-1$,	// $NON-NLS-2$
									+ StringDecoder.decode("") + this.getLoggedInUserName(request)); //$NON-NLS-1$
					meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
					return StringDecoder.decode("");
				}
			}
		}

		// showing all files can be turned off through a system property
		if (showAllFiles && System.getProperty("", blankValueC).equals(StringDecoder.decode(""))) { //$NON-NLS-1$,	// $NON-NLS-2$
			meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("");
		}

		// validate the receiver email if one is provided
		if (sendToEmail != null && sendToEmail.trim().length() > 0 && !Mailer.isValidEmail(sendToEmail)) {
			meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("");
		}

		// validate the cc emails if they are provided
		if (ccEmailIDs != null && ccEmailIDs.length() > 0 && !Mailer.isValidEmail(ccEmailIDs)) {
			meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("");
		}

		// unless all files are shown, at least one file should be provided
		if (!showAllFiles && (paths == null || paths.length == 0)) {
			meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("");
		}

		if (relPath != null && relPath.length() > 0 && !relPath.startsWith(blankValueC)) {
			meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("");
		}

		// verify that the parameter passed is not meant to break the system
		if (relPath != null && relPath.length() > 0 && !this.isFileNameKosher(request, relPath)) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + relPath + StringDecoder.decode("") //$NON-NLS-1$,	// $NON-NLS-2$
					+ ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + this.getLoggedInUserName(request)); //$NON-NLS-1$
			meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("");
		}

		// get the user's home folder or user's mapped folder
		String fullPath = this.getAbsolutePathFromMountingPoint(request, mountPoint).getAbsolutePath();

		if (fullPath.indexOf(blankValueC) >= 0) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + mountPoint + StringDecoder.decode("") //$NON-NLS-1$,	//$NON-NLS-2$
					+ ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + this.getLoggedInUserName(request));	//$NON-NLS-1$
			meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("");
		}

		fullPath += relPath;
		File folder = new File(fullPath);
		if (!folder.exists()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fullPath + StringDecoder.decode("") //$NON-NLS-1$,	// $NON-NLS-2$
					+ ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + this.getLoggedInUserName(request)); //$NON-NLS-1$
			meta.setErrorMessage(StringDecoder.decode("")); //$NON-NLS-1$
			return StringDecoder.decode("");
		}

		return SessionManager.getInstance().createPublicLink(request, mountPoint, fullPath, paths, showAllFiles,
				expInMonths, withoutPassword, clearTextPassword, sendToEmail, ccEmailIDs, greetingMessage, subject, greetName,
				notifyCreator, meta);
	}

	/**
	 * Verifies that the session belongs to a logged in user or carries a request context with a login and a non-zero session number. If not,
	 * an AFEException is thrown.
	 */
	@Override
	protected void validateSession(HttpServletRequest request) throws AFEException {
		if (this.getSessionUser(request) != null) {
			return;
		}

		// if no UserHolder, then get the RequestContext
		RequestContext requestContext = (RequestContext) request.getSession().getAttribute(StringDecoder.decode("")); //$NON-NLS-1$

		if (requestContext == null) {
			throw new AFEException(StringDecoder.decode(""), true); //$NON-NLS-1$
		}

		if (requestContext.getLogin() == null || requestContext.getSessionNumber() == 0) {
			throw new AFEException(StringDecoder.decode(""), true); //$NON-NLS-1$
		}
	}

	@Override
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String mountingPoint, String path,
			String file, boolean boldTitle) {

		File f = null;
		if (file != null && file.length() > 0) {
			f = new File(this.getFilePath(request, mountingPoint, path), file);
		} else {
			f = this.getFilePath(request, mountingPoint, path);
		}

		if (!f.exists()) {
			return null;
		}

		CacheMetadata metaData = CacheMetadataStore.getInstance().loadMetadata(WefFileManagerServer.getDataDir(), f);
		if (metaData == null) {
			return null;
		}

		FileNoteHolder noteHolder = new FileNoteHolder();
		noteHolder.setAuthor(metaData.getTitle());
		noteHolder.setCreatedOn(metaData.getTimestamp());
		noteHolder.setHTML(true);
		noteHolder.setLastModifiedOn(metaData.getLastAccessed());

		if (boldTitle) {
			noteHolder.setNote(this.formatFileNote(metaData));
		} else {
			noteHolder.setNote(metaData.getDescription());
		}

		return noteHolder;
	}

	/**
	 * Returns an object of UserHolder for the login found in the HttpSession object. If an object of RequestContext is found in session, its
	 * login is used instead.
	 */
	protected UserHolder getSessionUser(HttpServletRequest request) {
		String login;

		RequestContext context = (RequestContext) request.getSession().getAttribute(StringDecoder.decode("")); //$NON-NLS-1$
		if (context == null) {
			// try getting value of login
			login = (String) request.getSession().getAttribute(StringDecoder.decode("")); //$NON-NLS-1$
			if (login == null) {
				return null;
			}
		} else {
			// take the login from the context
			login = context.getLogin();
			if (login == null) {
				login = (String) request.getSession().getAttribute(StringDecoder.decode("")); //$NON-NLS-1$
			}
		}

		return UserManager.getInstance().fetchUserByLogin(login);
	}

	@Override
	public PasteOptions paste(HttpServletRequest request, String relativePath, String path, PasteOptions pasteOptions) throws AFEException {
		PasteOptions retValue = super.paste(request, relativePath, path, pasteOptions);

		// update disk usage for the logged in user
		UserHolder user = this.getSessionUser(request);
		if (user != null && relativePath.startsWith(blankValueC)) {
			user.calculateDiskUsage();
		}

		// force a recalculation of disk usage
		FolderHolder folder = this.findFolderByName(relativePath);
		if (folder != null) {
			folder.computeDiskUsageIfNecessary(true);
		}

		return retValue;
	}

	@Override
	public String unzipFiles(HttpServletRequest request, String mountingPoint, String relativePath, String unzipFolderName)
			throws AFEException {
		String retVal = super.unzipFiles(request, mountingPoint, relativePath, unzipFolderName);

		// after a successful unzip, notify the hooks and update disk usage
		if (retVal != null && !retVal.startsWith(blankValueC)) {
			RequestContext context = (RequestContext) request.getSession().getAttribute(StringDecoder.decode("")); //$NON-NLS-1$
			String loggedInUser = StringDecoder.decode("");
			if (context != null) {
				loggedInUser = context.getLogin();
			}
			HookDispatcher.getInstance().dispatchSingleFile(request, new File(relativePath, unzipFolderName), 4,
					loggedInUser, 1, this, null);

			// update disk usage for the logged in user
			UserHolder user = this.getSessionUser(request);
			if (user != null && mountingPoint.startsWith(blankValueC)) {
				user.calculateDiskUsage();
			}

			// force a recalculation of disk usage
			FolderHolder folder = this.findFolderByName(mountingPoint);
			if (folder != null) {
				folder.computeDiskUsageIfNecessary(true);
			}
		}

		return retVal;
	}

	@Override
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		ConfigParamHolder params = new ConfigParamHolder();

		String uploadURL = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$,	// $NON-NLS-2$
		String uploadRoot = AppConfig.getInstance().getStringValue("");
		if (uploadRoot != null && uploadRoot.length() > 0) {
			if (!uploadRoot.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
				uploadURL = uploadRoot + uploadURL;
			}
		}
		params.setUploadUrl(uploadURL);

		params.setDownloadUrl(StringDecoder.decode("")); //$NON-NLS-1$
		params.setPreviewUrl(StringDecoder.decode("")); //$NON-NLS-1$
		params.setWindowTitle(Brander.getInstance().getExplorerTitle()); // get window title from brander

		params.setDefaultSubjectDownload(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""))); //$NON-NLS-1$,	// $NON-NLS-2$
		params.setDefaultSubjectUpload(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""))); //$NON-NLS-1$,	// $NON-NLS-2$
		params.setAllowFileNote(AppConfig.getInstance().getStringValue("", StringDecoder.decode(""))	//$NON-NLS-1$
				.equalsIgnoreCase(StringDecoder.decode("")));	//$NON-NLS-1$
		params.setPubLinkExpIndex(AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 6));	//$NON-NLS-1$

		params.setUploadMessage(AppConfig.getInstance().getStringValue("", blankValueC));
		params.setUploadMessageWhenDndNotSupported(AppConfig.getInstance().getStringValue("", StringDecoder.decode(""))); //$NON-NLS-1$

		params.setAllowVersioning(false);
		params.setMandatoryPasswordForPBLinks(AppConfig.getInstance().getBooleanValue(""));
		params.setFileLockingEnabled(AppConfig.getInstance().getBooleanValue(""));

		params.setNotifyCreator(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))); //$NON-NLS-1$,	// $NON-NLS-2$
		params.setCsrfParamForUpload(StringDecoder.decode("")); //$NON-NLS-1$

		// the CSRF token is generated once and kept for the lifetime of the JVM
		if (System.getProperty(StringDecoder.decode("")) == null) {
			System.setProperty(StringDecoder.decode(""), (new SecureRandom().nextLong() & Long.MAX_VALUE) + blankValueC);
		}

		params.setCsrfToken(new StringBuilder().insert(0, System.getProperty(StringDecoder.decode(""))).toString());

		if (!AppConfig.getInstance().getBooleanValue("")) {
			params.setAllowDragDropUpload(true);
		}

		// the license status decides the edition and the trial state reported to the client
		LicenseManager2 lm = new LicenseManager2();
		int status = lm.getLicenseStatus(true);
		int trialDaysLeft = lm.getTrialDaysLeft();
		if (status >= 2) {
			params.setProfessional(true);
			if (status == 100) {
				params.setTrialPeriodOver(3);
			} else {
				params.setTrialPeriodOver(2);
			}
		} else {
			// this could be non-professional edition or an expired pro edition
			params.setProfessional(false);
			if (trialDaysLeft < 0) {
				params.setTrialPeriodOver(1);
			} else {
				params.setTrialPeriodOver(3);
			}
		}

		params.setAllowSearching(status >= 3);

		params.setAllowSearchingContents(false);

		params.setAllowPublicLinks(AppConfig.getInstance().getStringValue("", StringDecoder.decode(""))	//$NON-NLS-1$
				.equalsIgnoreCase(StringDecoder.decode("")));	//$NON-NLS-1$

		UserHolder user = this.getSessionUser(request);
		if (user != null) {
			// plex accounts get the public link setting inverted
			if (user.isPlex()) {
				params.setAllowPublicLinks(!params.isAllowPublicLinks());
			}
		}

		UsageTipHandler uth = new UsageTipHandler();
		String tip = uth.getUsageTip(request, response);
		if (tip != null && tip.trim().length() > 0) {
			params.setUsageTip(tip);
		}

		return params;
	}

	/**
	 * Strips a single trailing character if the folder name ends with it
	 */
	protected String stripTrailingCharacter(String folderName) {
		if (folderName == null) {
			return blankValueC;
		}

		if (folderName.endsWith(StringDecoder.decode(""))) { //$NON-NLS-1$
			// strip the trailing character
			return folderName.substring(0, folderName.length() - 1);
		}

		return folderName;
	}

	@Override
	public boolean isFileNameKosher(HttpServletRequest request, String filePath) {
		boolean status = super.isFileNameKosher(request, filePath);

		if (status == false) {
			UserHolder user = this.getSessionUser(request);
			if (user == null) {
				return status;
			}

			String loggedInUser = user.getLogin();
			MailNotifier.getInstance().notifyEvent(request, 2, StringDecoder.decode("") + filePath, //$NON-NLS-1$
					loggedInUser);
		}

		return status;
	}

	@Override
	public String generatePublicLink(HttpServletRequest request, String mountingPoint, String path, String[] files,
			boolean showAllFiles, int months, boolean withoutPassword, String password, String receiverEmail, String ccEmail,
			String greetingMessage, String subject, String greetName, boolean notifyCreator) {
		PublicLinkMeta meta = new PublicLinkMeta();
		return this.createPublicLink(request, mountingPoint, path, files, showAllFiles, months, withoutPassword, password,
				receiverEmail, ccEmail, greetingMessage, subject, greetName, notifyCreator, meta);
	}

	@Override
	public boolean includeSubFolders(HttpServletRequest request, String mountingPoint) {
		UserHolder user = this.getSessionUser(request);

		if (user == null) {
			return false;
		}

		mountingPoint = this.stripTrailingCharacter(mountingPoint);

		// the home folder always includes sub folders
		if (mountingPoint.equals(blankValueC)) {
			return true;
		}

		List<UserFolder> mappings = user.getFolderMappings();

		for (int i = 0; i < mappings.size(); i++) {

			if (mappings.get(i).getSharedFolderNamePk().equals(mountingPoint)) {
				return mappings.get(i).isIncludeFolders();
			}
		}

		if (AppConfig.getInstance().getBooleanValue("")) {

			if (UserManager.getInstance().isPublicFolder(mountingPoint)) {
				return true;
			}
		}

		return false;
	}

	private boolean copyEncryptedFile(File targetDir, String encryptionKey, File srcFile) {
		boolean errorsRaised = false;
		FileCipher cipher = new FileCipher(null);
		long originalFileSize = cipher.getOriginalSize(srcFile, encryptionKey.hashCode());
		if (originalFileSize == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));	//$NON-NLS-1$
			errorsRaised = true;
		}

		if (originalFileSize == -2) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));	//$NON-NLS-1$
			errorsRaised = true;
		}

		if (originalFileSize == -3) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));	//$NON-NLS-1$
			errorsRaised = true;
		}

		if (originalFileSize == -4) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));	//$NON-NLS-1$
			errorsRaised = true;
		}

		targetDir = new File(targetDir, srcFile.getName());

		// continue decrypting the file
		try {
			cipher.processStreams(srcFile, targetDir, encryptionKey, false);
		} catch (IOException exp) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + srcFile); //$NON-NLS-1$
			errorsRaised = true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + srcFile); //$NON-NLS-1$
			errorsRaised = true;
		}

		return errorsRaised;
	}

	@Override
	public String getQuotaValue(HttpServletRequest request, String path) throws AFEException {
		String retValue = StringDecoder.decode("");
		if (path == null) {
			return retValue;
		}
		if (path.startsWith(blankValueC)) {
			UserHolder user = this.getSessionUser(request);
			if (user == null) {
				return retValue;
			}
			retValue = user.getActualDiskUsageAsStr(true);
		} else {
			FolderHolder folder = this.findFolderByName(path);
			if (folder == null) {
				return retValue;
			}
			retValue = folder.getQuotaUsageForWeb(true);
		}
		return retValue;
	}

	/**
	 * Provides location of data or cache folder
	 */
	public static File getDataDir() {
		String wefRoot = StaticConfig.getInstance().getDataFolder();
		String path = null;
		if (wefRoot == null || wefRoot.length() <= 0) {
			path = dataDirName;
		} else {
			path = wefRoot + FileUtils.SEPARATOR + dataDirName;
		}
		File data = new File(path);
		if (!data.exists()) {
			data.mkdirs();
		}

		return data;
	}

	@Override
	protected FileScanResult deleteActualFile(HttpServletRequest request, String relPath, File file) {
		// the deleted item is handed over to the recycle bin under the name of the logged in user
		String userName = this.getLoggedInUserName(request);
		if (userName == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file); //$NON-NLS-1$
			return new FileScanResult(0, 0L);
		}

		if (file.isDirectory()) {
			return RecycleBin.getInstance().deleteFolder(userName, relPath, file, true);
		} else if (file.isFile()) {
			return RecycleBin.getInstance().deleteFile(userName, relPath, file, true);
		}

		LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("")); //$NON-NLS-1$, //$NON-NLS-3$
		return new FileScanResult(0, 0L);
	}

	/**
	 * @param selected
	 *            Folder in which the operation takes place
	 * @param files
	 *            Names of the items that are decrypted into a new temp folder
	 * @return Returns either the unchanged value of selected or path of the temp folder containing the decrypted files
	 */
	public File prepareEncryptedFolder(HttpServletRequest request, String mountingPoint, File selected, String[] files, String userId) {
		// immediately return if the folder is not encrypted for the user
		if (!UserManager.getInstance().isFolderEncrypted(mountingPoint, userId)) {
			return selected;
		}

		File tempFolder = new File(tempDirPath, request.getSession().getId() + blankValueC + System.currentTimeMillis());
		if (!tempFolder.mkdirs()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + tempFolder); //$NON-NLS-1$
		}

		String encryptionKey = KeyProvider.getInstance().getEncryptionKey();
		for (int i = 0; i < files.length; i++) {
			// copy each item of files to targetFolder. If item is a file, it is decrypted first
			File srcFile = new File(selected, files[i]);
			if (srcFile.isFile()) {
				boolean errorsRaised = this.copyEncryptedFile(tempFolder, encryptionKey, srcFile);
				if (errorsRaised) {
					// file could not be decrypted, therefore return the original path
					return selected;
				}
			} else if (srcFile.isDirectory()) {
				this.copyTree(tempFolder, encryptionKey, srcFile);
			}
		}

		return tempFolder;
	}

	@Override
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean lockFile, String path, String fileName, String clientId) {
		LockFileStatus status = new LockFileStatus();

		// attempt to get logged in user
		UserHolder user = this.getSessionUser(request);

		if (user == null) {
			status.setMessage(StringDecoder.decode(""));	//$NON-NLS-1$
			return status;
		}

		// when the flag is set, the existing lock is released
		if (lockFile) {
			lockFile = TempFileRegistry.getInstance().releaseLock(path, TempFileEntry.createKey(fileName, clientId), user.getLogin());
			status.setSuccess(true);
			status.setLocked(false);
			if (lockFile) {
				status.setMessage(blankValueC);
			} else {
				status.setMessage(StringDecoder.decode(""));	//$NON-NLS-1$
			}
			return status;
		}

		try {
			// create the lock entry
			TempFileEntry fileEntry = new TempFileEntry(user.getLogin(), path, fileName, clientId);

			File tempFileName = fileEntry.getTempFile();

			if (tempFileName != null) {
				// add file to registry
				TempFileRegistry.getInstance().addEntry(tempFileName, fileEntry);
				status.setSuccess(true);
				status.setLocked(true);
				status.setMessage(blankValueC);
				return status;
			} else {
				status.setSuccess(false);
				status.setMessage(StringDecoder.decode(""));	//$NON-NLS-1$
				return status;
			}
		} catch (InvalidInputException exp) {
			status.setSuccess(false);
			status.setMessage(StringDecoder.decode("") + exp.getMessage());	//$NON-NLS-1$
			return status;
		}
	}

	/**
	 * Returns the icon path for the given file. A viewMode of 2 selects a different set of icons.
	 */
	@Override
	public String getImagePath(File f, int viewMode) {

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + (f != null ? f.getName() : null)); //$NON-NLS-1$
		}

		if (f == null || (f != null && f.isDirectory())) {
			if (viewMode == 2) {
				return StringDecoder.decode("");	//$NON-NLS-1$
			} else {
				return StringDecoder.decode("");	 //$NON-NLS-1$
			}
		} else {
			// get the extension that selects the icon
			String ext = this.getFileExtension(f);

			if (ext != null && ext.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				ext = StringDecoder.decode(""); //$NON-NLS-1$
			}

			if (ext != null && ext.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				ext = StringDecoder.decode(""); //$NON-NLS-1$
			}

			if (ext != null && ext.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				ext = StringDecoder.decode(""); //$NON-NLS-1$
			}

			String ulRootPath = String.valueOf(StaticConfig.getInstance().getWebRootDir(true));
			if (viewMode == 2)
			{
				ulRootPath += StringDecoder.decode("");	//$NON-NLS-1$
			} else {
				ulRootPath += StringDecoder.decode("");	//$NON-NLS-1$
			}

			String additional = blankValueC;

			if (viewMode == 2) {
				additional = StringDecoder.decode("");	//$NON-NLS-1$
			} else {
				additional = StringDecoder.decode("");	//$NON-NLS-1$
			}

			File iconFile = new File(ulRootPath + ext.toLowerCase() + additional);

			if (iconFile.exists()) {
				if (viewMode == 2)
				{
					return StringDecoder.decode("") + iconFile.getName(); //$NON-NLS-1$
				} else {
					return StringDecoder.decode("") + iconFile.getName(); //$NON-NLS-1$
				}
			} else {
				// get the default icon
				if (viewMode == 2) {
					return StringDecoder.decode(""); //$NON-NLS-1$
				} else {
					return StringDecoder.decode(""); //$NON-NLS-1$
				}
			}
		}
	}

	@Override
	protected void handleMultipleFilesDownload(HttpServletRequest request, String mountingPoint, String relativePath, String[] fileNames) {
		if (fileNames.length == 0) {
			return;
		}

		LoggingFW.log(20000, this, StringDecoder.decode("") + relativePath); //$NON-NLS-1$

		File actualPath = this.getFilePath(request, mountingPoint, relativePath);

		for (int i = 0; i < fileNames.length; i++) {

			Auditor.getInstance().log(request, 11,
					StringDecoder.decode("") + actualPath.getAbsolutePath() + FileUtils.SEPARATOR + fileNames[i]);
		}
	}

	@Override
	public String zipFiles(HttpServletRequest request, String mountingPoint, String path, String zipName, String[] files)
			throws AFEException {
		String retVal = super.zipFiles(request, mountingPoint, path, zipName, files);
		if (retVal == null) {
			RequestContext context = (RequestContext) request.getSession().getAttribute(StringDecoder.decode("")); //$NON-NLS-1$
			String loggedInUser = StringDecoder.decode("");
			if (context != null) {
				loggedInUser = context.getLogin();
			}

			File folder = this.getFilePath(request, mountingPoint, path);

			List<File> zippedFiles = new ArrayList<>();
			int i = 0;
			while (i < files.length) {
				zippedFiles.add(new File(folder, files[i++]));
			}
			int actionId = 3;
			if (zipName.startsWith(blankValueC)) {
				actionId = 1;
			}
			HookDispatcher.getInstance().dispatch(request, zippedFiles, actionId, loggedInUser, 1, this, null);
		}

		return retVal;

	}

	@Override
	public boolean checkForAccess(HttpServletRequest request, String relativePath, int expectedPermissionFlag) {
		if (relativePath.equals(StringDecoder.decode("")) || relativePath.equals(blankValueC)) { //$NON-NLS-1$,	// $NON-NLS-2$
			// logged in user can always access his/her home folder
			return true;
		}
		return super.checkForAccess(request, relativePath, expectedPermissionFlag);
	}

	@Override
	public File getPathAfterPreparation(HttpServletRequest request, String mountingPoint, File selected, String[] filesToZip) {
		UserHolder user = this.getSessionUser(request);
		if (user != null) {
			selected = this.prepareEncryptedFolder(request, mountingPoint, selected, filesToZip, user.getLogin());
		} else {
			// this should never happen. Just in case..log a warning
			LoggingFW.log(30000, this, StringDecoder.decode(""));	//$NON-NLS-1$
		}

		return selected;
	}

	@Override
	protected File getTempFilePathForZippedFiles()
	{
		File folder = new File(tempDirPath);

		if (!folder.exists()) {
			folder.mkdirs();
		}

		return folder;
	}
}
