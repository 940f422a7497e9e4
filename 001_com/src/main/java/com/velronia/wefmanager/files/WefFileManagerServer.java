/*
 * Server-side handler for a web file manager. It extends a default file-manager server so that
 * paths, access, file notes, locks, public links, deletion and disk usage follow the logged-in
 * user. Many methods first find the current user through getUserHolder, which reads session
 * attributes, and then use that user's folder mappings and the public folder list to decide paths
 * and permissions. Public-link requests enter through generatePublicLink or
 * generatePublicLinkWithMeta and pass into generatePublicLinkInternal, which validates names,
 * emails and the folder before handing off to the file store. Paste, unzip and delete adjust or
 * recalculate the user's disk usage, and zip and unzip results are dispatched to the upload hub.
 */
package com.velronia.wefmanager.files;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.crypto.AppCheckedException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.cache.CacheInfo;
import com.velronia.commons.cache.CacheManager;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FlaggedValue;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.util.AlertNotifier;
import com.velronia.wefmanager.auth.LockedFileRegistry;
import com.velronia.wefmanager.util.ConfigStore;
import com.velronia.wefmanager.util.FileLock2;
import com.velronia.wefmanager.auth.UsageTipHandler;
import com.velronia.wefmanager.upload2.UploadHub;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class WefFileManagerServer extends DefaultFileManagerServer {
    
    /**
     * Empty string compared against folder and mounting-point names as the home-folder key, and
     * used as the joiner between session id and timestamp in temp folder names.
     */
    public static final String blankText = "";
    
    /**
     * Read once at class load from a system property with a default; getDataFolder2 places it
     * under the configured data folder.
     */
    public static final String dataSubFolder = System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));
    /**
     * Read once at class load; the same directory is used for encrypted copies and for zipped
     * download files.
     */
    public static final String tempFolder = System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));
    /**
     * Empty string returned where no value applies, and used to build an empty File path when a
     * mount point cannot be resolved.
     */
    public static final String emptyText = "";
    
    /**
     * Builds the client configuration from application config, system properties, the license
     * state and the requesting user; nothing here writes back to config except the CSRF system
     * property.
     */
    public ConfigParamHolder getConfigParameters(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse response) {
		ConfigParamHolder param = new ConfigParamHolder();
		// The upload URL comes from a system property and is prefixed with the configured
		// application root, but only when that root is non-empty and differs from a configured
		// value.
		String triggerUpload = System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));
		String appRoot = AppConfig.getInstance().getStringValue("");
		if (appRoot != null && appRoot.length() > 0 && !appRoot.equals(StringDecoder.decode(""))) {
			triggerUpload = appRoot + triggerUpload;
		}
		param.setUploadUrl(triggerUpload);
		param.setDownloadUrl(StringDecoder.decode(""));
		param.setPreviewUrl(StringDecoder.decode(""));
		param.setWindowTitle(Brander.getInstance().getExplorerTitle());
		param.setDefaultSubjectDownload(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")));
		param.setDefaultSubjectUpload(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")));
		// File notes are allowed only when the config string equals the expected value, ignoring
		// case.
		param.setAllowFileNote(AppConfig.getInstance().getStringValue("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		
		// When no expiry index is configured, index 6 is used.
		param.setPubLinkExpIndex(AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 6));
		param.setUploadMessage(AppConfig.getInstance().getStringValue("", ""));
		param.setUploadMessageWhenDndNotSupported(AppConfig.getInstance().getStringValue("", StringDecoder.decode("")));
		// Versioning is switched off here regardless of configuration.
		param.setAllowVersioning(false);
		param.setMandatoryPasswordForPBLinks(AppConfig.getInstance().getBooleanValue(""));
		param.setFileLockingEnabled(AppConfig.getInstance().getBooleanValue(""));
		
		param.setNotifyCreator(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode(""))); 
		
		param.setCsrfParamForUpload(StringDecoder.decode(""));
		// The CSRF token is created once per JVM: when the property is absent, a random long is
		// masked to non-negative and stored, so later calls reuse it. Example: nextLong of -5
		// masked with Long.MAX_VALUE gives 9223372036854775803.
		String csrfToken = System.getProperty(StringDecoder.decode(""));
		if (csrfToken == null) {
			csrfToken = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
			System.setProperty(StringDecoder.decode(""), csrfToken);
		}
		// The token is read back from the system property rather than taken from the local
		// variable.
		param.setCsrfToken(new StringBuilder().insert(0, System.getProperty(StringDecoder.decode(""))).toString());
		
		// Drag-and-drop upload is only set to true when the config flag is false; otherwise the
		// holder keeps its own default.
		if (!AppConfig.getInstance().getBooleanValue("")) {
			param.setAllowDragDropUpload(true);
		}
		
		LicenseChecker lc = new LicenseChecker(); 
		int licenseStatus = lc.getLicenseStatus(true);
		int daysLeft = lc.getStoredDaysLeft();
		  
		
		// License mapping: status 2 or more means professional, with trial flag 3 for status 100
		// and 2 otherwise. Below 2, a non-negative stored daysLeft gives 3 and a negative one
		// gives 1. Example: status 1 with daysLeft 5 gives non-professional and 3.
		if (licenseStatus >= 2) {
		    param.setProfessional(true);
			if (licenseStatus == 100) {
				param.setTrialPeriodOver(3);
			} else {
				param.setTrialPeriodOver(2);
			}
		} else {
			param.setProfessional(false);
			if (daysLeft >= 0) {
				param.setTrialPeriodOver(3);
			} else {
				param.setTrialPeriodOver(1);
			}
		}
		// Searching needs license status 3 or higher; content searching is switched off here.
		param.setAllowSearching(licenseStatus >= 3);
		param.setAllowSearchingContents(false);
		param.setAllowPublicLinks(AppConfig.getInstance().getStringValue("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		UserHolder iAm = getUserHolder(req);
		// For a user whose isPlex returns true, the configured public-link setting is inverted,
		// not forced on.
		if (iAm != null && iAm.isPlex()) {
			param.setAllowPublicLinks(!param.isAllowPublicLinks());
		}


    	// The usage tip is set only when it contains non-whitespace text.
    	String usageTip = new UsageTipHandler().getUsageTip(req, response);
		if (usageTip != null && usageTip.trim().length() > 0) {
			param.setUsageTip(usageTip);
		}
		
    	return param;
    }
    
	
	/**
	 * This is what ultimately creates the public link
	 */
	public String generatePublicLinkInternal(HttpServletRequest req, String feMountingPoint, String folder, String[] files, boolean wholeFolder,
	                                            int expDays, boolean notifyOnView, String password,
			                                    String emailRel, String emailCc, String subEmailSubject, 
			                                    String emailBody, String selectedLocale, boolean searchable, 
			                                    PublicLinkMeta plm) {
		
		// The loop stops at the first rejected name. Each rejection is logged at level 30000 with
		// the folder, client address and user.
		boolean allKosher = true;
		if (files != null && files.length > 0) {
			for(int i=0; allKosher && i<files.length; i++) {
				if (!isFileNameKosher(req, files[i])) {
					allKosher = false;
					LoggingFW.log(30000, this, 
					      StringDecoder.decode("")+folder+
					      StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+
					      StringDecoder.decode("")+getLoggedInUserName(req)
				    );
				}
			}
		}
		// Every failure branch below follows this pattern: it sets an error message on the
		// PublicLinkMeta and returns a fixed string. The caller decides whether the meta reaches
		// the client.
		if (!allKosher) {
			plm.setErrorMessage(StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		
		// Whole-folder links are refused when a system property equals a configured value.
		if (wholeFolder && System.getProperty("", "").equals(StringDecoder.decode(""))) {
			plm.setErrorMessage(StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		
		// The recipient address is checked only when it is non-blank after trimming. The CC is
		// checked whenever it is non-empty, so a CC made only of spaces still goes to validation.
		if (emailRel != null && emailRel.trim().length() > 0 ) {
			if (!MailUtils.isValidEmail(emailRel)) {
				plm.setErrorMessage(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}
		}
		if (emailCc != null && emailCc.length() > 0) {
			if (!MailUtils.isValidEmail(emailCc)) {
				plm.setErrorMessage(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}
		}
		if (!wholeFolder) {
			// If whole folder is not to be zipped, then user MUST HAVE selected some files
			if (files == null || files.length == 0) {
				plm.setErrorMessage(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}
		}
		// A non-empty folder must start with a required prefix; an empty or null folder skips this
		// check and the name check below.
		if (folder != null && folder.length() > 0 && !folder.startsWith("")) {
			plm.setErrorMessage(StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		if (folder != null && folder.length() > 0 && !isFileNameKosher(req, folder)) {
			LoggingFW.log(30000, this, 
			      StringDecoder.decode("")+folder+
			      StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+
			      StringDecoder.decode("")+getLoggedInUserName(req)
		    );
			plm.setErrorMessage(StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		// The mounting point is resolved for the current user; unknown or forbidden mount points
		// come back as an empty-path File, whose absolute path is then checked for a forbidden
		// substring.
		String absFolder = getAbsolutePathFromMountingPoint(req, feMountingPoint).getAbsolutePath();
		if (absFolder.indexOf("") >= 0) {
			LoggingFW.log(30000, this, 
			      StringDecoder.decode("")+feMountingPoint+
			      StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+
			      StringDecoder.decode("")+getLoggedInUserName(req)
		    );
			plm.setErrorMessage(StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		// The folder is appended by plain string concatenation, so it must carry its own leading
		// separator.
		absFolder += folder;
		File f = new File(absFolder);
		// Only an existing path is passed on; the file store receives the absolute folder path,
		// not the relative one.
		if (f.exists()) {
			return FileStore.getInstance().generateLinkWithMeta(req, feMountingPoint, absFolder, files, wholeFolder, expDays, notifyOnView, password, emailRel, emailCc, subEmailSubject, emailBody, selectedLocale, searchable, plm);
		} else {
			LoggingFW.log(30000, this, 
			      StringDecoder.decode("")+absFolder+
			      StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+
			      StringDecoder.decode("")+getLoggedInUserName(req)
		    );
			plm.setErrorMessage(StringDecoder.decode(""));
			return StringDecoder.decode("");
		}		
	}

	/**
	 * Returns null on success and a message string on failure. The note text is validated first,
	 * then the user, then the combined file and note name.
	 */
	public String setFileNote(HttpServletRequest req, String folder, String fileName, String noteFile, String noteText) {
		if (!ServletHelperBase.isParameterValueKosher(StringDecoder.decode(""), noteText, false)) {
			return StringDecoder.decode("");
		}
		
		UserHolder uh = getUserHolder(req);
		if (uh == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		
		// A null noteFile is replaced with an empty string so the concatenation below does not add
		// the text "null" to the checked name.
		if (noteFile == null) {
			noteFile = emptyText;
		}
		if (!isFileNameKosher(req, fileName+noteFile)) {
			return StringDecoder.decode("");
		}
		File noteFileF;
		File fileForLabel;
		// A blank noteFile attaches the note to the selected file itself; otherwise it attaches to
		// the child named noteFile inside that path.
		if (noteFile.trim().length() == 0) {
			noteFileF = getFilePath(req, folder, fileName);
			fileForLabel = noteFileF;
		} else {
			File f = getFilePath(req, folder, fileName);
			noteFileF = new File(f, noteFile);
			fileForLabel = noteFileF;
		}
		if (!noteFileF.exists()) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("")+fileForLabel.getAbsolutePath()+
					StringDecoder.decode(""));
			// A missing target is logged and the returned message carries the noteFile name.
			return StringDecoder.decode("")+(noteFile);
		}
		// The note is stored through the cache manager in the data folder, keyed by the file, with
		// the user's display name as author; fetchFileNote reads it back the same way.
		CacheManager.getInstance().store(getDataFolder2(), fileForLabel, noteText, uh.getFullNameNeverBlank());
		return null;
	}
	
	
    /**
     * Returns null without a logged-in user. The array is sized exactly: one slot for home if
     * present, plus one per folder mapping and one per public folder. Example: home, 2 mappings
     * and 3 public folders give 6 entries. Home comes first, then mappings, then public folders,
     * and duplicates between the lists are not removed.
     */
    public MountingPoint[] getMountingPoints(HttpServletRequest req) {
    	
    	UserHolder uh = getUserHolder(req);
    	if (uh == null) {
    		return null;
    	}
    	
    	List folders = uh.getFolderMappings();
    	List otherFolders = UserManager.getInstance().getPublicFolders();
    	File home = uh.getHomeDirectory();
    	MountingPoint[] mp = new MountingPoint[folders.size() + otherFolders.size() + ((home == null) ? 0 : 1)];
    	int lastElementAdded = 0;
    	
    	if (home != null) {
    		int permFlags = MountingPoint.getFullPermission();
        	// Home always gets full permission; the other entries take their permissions from the
        	// mapping or public-folder record.
        	mp[lastElementAdded++] = new MountingPoint("", StringDecoder.decode(""), permFlags);
    	} 
    	
    	for (int f=0; f<folders.size(); f++) {
        	mp[lastElementAdded++] = new MountingPoint(((UserFolder)folders.get(f)).getSharedFolderNamePk(), 
        	        ((UserFolder)folders.get(f)).getSharedFolderNamePk() + StringDecoder.decode(""), ((UserFolder)folders.get(f)).getPermFlag());
    	}
    	for (int f=0; f<otherFolders.size(); f++) {
        	mp[lastElementAdded++] = new MountingPoint(((FolderHolder)otherFolders.get(f)).getPkName(), 
        	        ((FolderHolder)otherFolders.get(f)).getPkName() + StringDecoder.decode(""), ((FolderHolder)otherFolders.get(f)).getPermissionsForPublicFolders());
    	}
    	return mp;
    }
    
    /**
     * Passes when a user can be resolved. Otherwise the session must hold an admin worker with a
     * current user name and a non-zero authorization level, or an AFEException is thrown.
     */
    protected void validateSession(HttpServletRequest req) throws AFEException {
    	if (getUserHolder(req) != null) {
    		return;
    	}
    	
    	// Check if anyone else in the system recognize this user
    	
		AdminWorker ah = (AdminWorker) req.getSession().getAttribute(StringDecoder.decode(""));
		if (ah == null) {
			throw new AFEException(StringDecoder.decode(""), true);
		} else {
			if (ah.getCurrentUserName() == null || ah.getAuthorizationLevel() == 0) {
				throw new AFEException(StringDecoder.decode(""), true);
			}
		}
    }


    public FileNoteHolder fetchFileNote(HttpServletRequest req, String folder, String fileLabel, 
                                        String noteFile, boolean convertToHTML) {
		File fileForLabel;
		File noteFileF;
		// The path is chosen the same way as in setFileNote, so a note written there is found here
		// with the same arguments.
		if (noteFile != null && noteFile.length() > 0) {
			File f = getFilePath(req, folder, fileLabel);
			noteFileF = new File(f, noteFile);
			fileForLabel = noteFileF;
		} else {
			noteFileF = getFilePath(req, folder, fileLabel);
			fileForLabel = noteFileF;
		}
		// Returns null both when the file is missing and when no note was stored for it.
		if (!noteFileF.exists()) {
			return null;
		}
		CacheInfo cacheInfo = CacheManager.getInstance().loadInfo(getDataFolder2(), fileForLabel);
		if (cacheInfo == null) {
			return null;
		}
		FileNoteHolder fnh = new FileNoteHolder();
		fnh.setAuthor(cacheInfo.getName2());
		fnh.setCreatedOn(cacheInfo.getTimestamp());
		fnh.setHTML(true);
		fnh.setLastModifiedOn(cacheInfo.getLastAccessed());
		if (convertToHTML) {
			// With convertToHTML the note is wrapped with author and date by formatNote; without
			// it the raw stored content is returned. The HTML flag is set to true in both cases.
			fnh.setNote(formatNote(cacheInfo));
		} else {
			fnh.setNote(cacheInfo.getContent());
		}
    	return fnh;
    }

    
    /**
     * Null becomes an empty string. Only one trailing character is removed, so a name ending in
     * two copies of it keeps one.
     */
    protected String stripTrailingChar(String folder) {
    	if (folder == null) {
    		return emptyText;
    	}
    	if (folder.endsWith(StringDecoder.decode(""))) {
    		return folder.substring(0, folder.length() -1);
    	} else {
    		return folder;
    	}
    }
    
	public File prepareEncryptedFiles(HttpServletRequest req, String mp, File userSelectedFolder, String[] files, String loggedInUser) {

		// Only folders marked as encrypted for this user are copied. Others are returned as they
		// are.
		if (UserManager.getInstance().isFolderEncrypted(mp, loggedInUser)) {
			// The temp directory name joins the session id and the current time, which keeps
			// concurrent requests from one session in separate directories. A failed mkdirs is
			// only logged.
			File dirToUse = new File(tempFolder, req.getSession().getId() + blankText +
					System.currentTimeMillis());
			if (!dirToUse.mkdirs()) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+dirToUse);
			}
			String ek = ConfigStore.getInstance().getEncryptionKey();
			File src;
			for (int i=0; i<files.length; i++) {
				src = new File(userSelectedFolder, files[i]);
				// Regular files go through copyFileEncrypted; directories are copied recursively
				// by encryptDirectory.
				if (src.isFile()) {
					boolean success = copyFileEncrypted(dirToUse, ek, src);
					if (success) {
						return userSelectedFolder;
					}
				} else if (src.isDirectory()) {
					encryptDirectory(dirToUse, ek, src);
				}
			}
			return dirToUse;
		} else {
			return userSelectedFolder;
		}
	}
	

    /**
     * Returns the user's login, or a fixed fallback string when no user is resolved.
     */
    public String getLoggedInUserName(HttpServletRequest req) {
    	UserHolder uh = getUserHolder(req);
    	if (uh != null) {
    		return uh.getLogin();
    	} else {
    		return StringDecoder.decode("");
    	}
    }

    public boolean checkForAccess(HttpServletRequest req, String folder, int permission) {
    	
    	if (folder.equals(StringDecoder.decode("")) || folder.equals(blankText)) { // We assume all users get the read permission at home folder
    		return true; 
    	}
    	
    	// Any folder that is not home is checked by the base class.
    	return super.checkForAccess(req, folder, permission);
    }

	protected void notifyDeletion(HttpServletRequest req, String folder, long fileSizeDeleted, int elementType) {
		UserHolder uh = getUserHolder(req);
		if (uh != null && folder.startsWith(blankText)) {
			// The deleted size is subtracted from the user's recorded usage and clamped at zero.
			// Example: usage 500 and 800 deleted gives -300, stored as 0.
			fileSizeDeleted = uh.getActualDiskUsage() - fileSizeDeleted ;
			uh.setActualDiskUsage((fileSizeDeleted >= 0) ? fileSizeDeleted : 0);
		}
	}
	
	
    /**
     * Files and directories both go to the recycle bin under the user's name. A path that is
     * neither, or a null user name, is logged and reported as FlaggedValue(0, 0L).
     */
    protected FlaggedValue deleteActualFile(HttpServletRequest req, String folder, File f) {
    	
    	String loggedInUserName = getLoggedInUserName(req);
    	
    	if (loggedInUserName == null) {
    		LoggingFW.log(40000, this, StringDecoder.decode("")+f);
    		return new FlaggedValue(0, 0L);
    	}
    	if (f.isDirectory()) {
    		return RecycleBin.getInstance().recycle(loggedInUserName, folder, f, true);
    	} else if (f.isFile()) {
    		return RecycleBin.getInstance().recycle(loggedInUserName, folder, f, true);
    	} else {
    		LoggingFW.log(40000, this, StringDecoder.decode("")+f+StringDecoder.decode(""));
    		return new FlaggedValue(0, 0L);
    	}
	}

	/**
	 * Copies a single file through the cipher into the target folder.
	 * Returns true when the source was not usable or the copy failed.
	 **/
	private boolean copyFileEncrypted(File targetDir, String ek, File src) {
		boolean error = false;
		AesFileCipher afc = new AesFileCipher(null);
		// The original length is read with the key's hashCode. Each of the codes -1 to -4 is
		// logged and marks an error, but processing still continues below.
		long len = afc.readOriginalLength(src, ek.hashCode());
		if (len == -1L) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			error = true;
		}
		if (len == -2L) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			error = true;
		}
		if (len == -3L) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			error = true;
		}
		if (len == -4L) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			error = true;
		}
		// The target becomes a file with the source's name inside the target directory.
		targetDir = new File(targetDir, src.getName());
		try {
			// Either checked failure from the cipher is logged with the source path and marks an
			// error.
			afc.processFile(src, targetDir, ek, false);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+src);
			error = true;
		}catch (VelroniaException se) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+src);
			error = true;
		}
		
		return error;
	}


	private String formatNote(CacheInfo cacheInfo) {
		// The label joins the author, the formatted last-access date and the content, separated by
		// fixed strings.
		String label = StringDecoder.decode("")+ cacheInfo.getName2()+ StringDecoder.decode("")+FileUtil.formatDate(cacheInfo.getLastAccessed()) + StringDecoder.decode("")  ;
		label += cacheInfo.getContent() + StringDecoder.decode("");
		return label;
	}
	

    protected void handleMultipleFilesDownload(HttpServletRequest req, String folder, String zipFileName, String[] files) {
		
		// An empty selection returns without logging. Each file is audited with action code 11
		// under the zip file's resolved path plus a separator and the file name.
		if (files.length == 0) return;
		LoggingFW.log(20000, this, StringDecoder.decode("")+ zipFileName);
		File f = getFilePath(req, folder, zipFileName);
		for(int i=0; i<files.length; i++) {
			Auditor.getInstance().log (req, 11, StringDecoder.decode("") + f.getAbsolutePath() + FileUtil.FILE_SEPARATOR+files[i]);
		}
	}


	public File getPathAfterPreparation(HttpServletRequest req, String mp, File file, String[] files) {
		UserHolder uh = getUserHolder(req);
		if (uh != null) {
			// Needs a resolved user, because whether a folder is encrypted is looked up per login.
			// Without one, the path is logged and returned unchanged.
			return prepareEncryptedFiles(req, mp, file, files, uh.getLogin());
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return file;
		}
	}


	protected UserHolder getUserHolder(HttpServletRequest req) {

		// Locate name of the person who is logged in
		String userId = null;
		// Resolution order: the admin worker's current user name, then a user-id session attribute
		// when the worker is absent or has no name. Without a worker and without the attribute,
		// null is returned early.
		AdminWorker ah = (AdminWorker) req.getSession().getAttribute(StringDecoder.decode(""));
		if (ah == null) {
			userId = (String) req.getSession().getAttribute(StringDecoder.decode(""));
			if (userId == null) {
				return null;
			}
		} else {
    		userId = ah.getCurrentUserName();
    		if (userId == null) {
    			userId = (String) req.getSession().getAttribute(StringDecoder.decode(""));
    		}
		}
		return UserManager.getInstance().fetchUserByLogin(userId);
	}


	/**
	 * Returns 0 for a missing file, disabled locking, no lock entry or no user. It returns 1 when
	 * the lock's folder id equals the user's login, ignoring case, and 2 when another user holds
	 * it.
	 */
	protected int getFileFlag(HttpServletRequest req, File f) {

		if (!f.exists()) {
    		return 0;
		}
		if (!AppConfig.getInstance().getBooleanValue("")) {
			return 0;
		}
		FileLock2 lock = LockedFileRegistry.getInstance().getEntry(f);
		if (lock == null) {
			return 0;
    	}
		UserHolder uh = getUserHolder(req);
		if (uh == null) {
			return 0;
		}
    	if (lock.getFolderId().equalsIgnoreCase(uh.getLogin())) {
    		return 1;
    	} else {
    		return 2;
    	}
	}


	public LockFileStatus lockOrRelease(HttpServletRequest req, boolean releaseOnly, String folder, String filePath, String userId) {
		
		LockFileStatus result = new LockFileStatus();
		UserHolder uh = getUserHolder(req);
		if (uh == null) {
			result.setMessage(StringDecoder.decode(""));
			return result;
		}
		if (releaseOnly) {
			// A release always reports success and unlocked; only the message tells whether the
			// registry actually released the lock.
			boolean success = LockedFileRegistry.getInstance().release(folder, FileLock2.combinePath(filePath, userId), uh.getLogin());
			result.setSuccess(true);
			result.setLocked(false);
			if (success) {
				result.setMessage(emptyText);
			} else {
				result.setMessage(StringDecoder.decode(""));
			}
		} else {
			
	    	try {
				// The lock is registered only when its target file resolves. A constructor failure
				// returns its exception message after a fixed prefix.
				FileLock2 lock = new FileLock2(uh.getLogin(), folder, filePath, userId);	
				File lockedF = lock.getLockedFile();
				if (lockedF != null) {
                    LockedFileRegistry.getInstance().lock(lockedF, lock);
	    	    	result.setSuccess(true);
	    	    	result.setLocked(true);
	    	    	result.setMessage(emptyText);
				} else {
	    	    	result.setSuccess(false);
	    	    	result.setMessage(StringDecoder.decode(""));
				}
			} catch (AppCheckedException e) {
    	    	result.setSuccess(false);
    	    	result.setMessage(StringDecoder.decode("")+e.getMessage());
			}
		}
    	return result;
	}

	/**
	 * After the base unzip, a non-null message that does not start with a given prefix leads to
	 * dispatching the zip file with tool code 4. The user's disk usage is then recalculated.
	 */
	@Override
	public String unzipFiles(HttpServletRequest req, String folder, String mp, String fileName)
            throws AFEException {
		String msg = super.unzipFiles(req, folder, mp, fileName);
		
		if (msg != null && !msg.startsWith("")) {
			AdminWorker ah = (AdminWorker) req.getSession().getAttribute(StringDecoder.decode(""));
			// The dispatcher name defaults to a fixed string and is replaced by the admin worker's
			// user name when one is in the session.
			String dispatchedBy = StringDecoder.decode("");
			if (ah != null) {
				dispatchedBy = ah.getCurrentUserName();
			}
			UploadHub.getInstance().dispatchFile(req, new File(mp, fileName), 4, 
					dispatchedBy, 1, this, null);
			UserHolder uh = getUserHolder(req);
			if (uh != null && folder.startsWith("")) {
				uh.calculateDiskUsage();
			}
		}
		return msg;
	}



    public File getAbsolutePathFromMountingPoint(HttpServletRequest req, String mountingPointNice) {

		// The last character is always dropped, so the caller must pass at least one character; an
		// empty string makes substring throw.
		mountingPointNice = mountingPointNice.substring(0, mountingPointNice.length()-1);
    	
    	UserHolder uh = getUserHolder(req);
    	if (uh == null) {
    		return new File(emptyText);
    	}
    	
    	// The home key maps to the user's home directory. Any other key must name a known folder
    	// that the user may access, or an empty-path File is returned.
    	if (mountingPointNice.equals("")) {
    		File f = uh.getHomeDirectory();
    		if (f == null) {
    			return new File(emptyText);
    		} else {
    			return f;
    		}
    	} else {
        	FolderHolder fh = UserManager.getInstance().fetchFolderByPk(mountingPointNice, uh);
        	if (fh == null) {
        		return new File(emptyText);
        	} else {
        		// Check for permissions
            	if (!hasFolderAccess(uh, mountingPointNice)) {
            		// A forbidden mount point is logged and raises an alert with code 2 before the
            		// empty path is returned.
            		LoggingFW.log(30000, this, StringDecoder.decode("")+uh.getLogin()+StringDecoder.decode("")+mountingPointNice);
        			AlertNotifier.getInstance().notifyIfEnabled(req, 2, StringDecoder.decode("")+mountingPointNice, uh.getLogin());
            		return new File(emptyText);
            	}
        		File f = new File(fh.getPath());
        		return f.getAbsoluteFile(); 
            	
        	}
    	}
	}

	
	public boolean isFileNameKosher(HttpServletRequest req, String fileName) {
		// The base class decides; this override only adds an alert with code 2 and the rejected
		// name when a user is known.
		boolean kosher =  super.isFileNameKosher(req, fileName);
		if (!kosher) {
			UserHolder uh = getUserHolder(req);
			if (uh != null) {
				String usr = uh.getLogin();
				AlertNotifier.getInstance().notifyIfEnabled(req, 2, StringDecoder.decode("")+fileName, usr);
			}
			
		}
		return kosher;
	}


	protected boolean isQuotaReached(HttpServletRequest req, String mountingPoint) {
		UserHolder uh = getUserHolder(req);
		// Only the home mounting points count toward quota. Any other mount point reports false.
		if (uh != null && (mountingPoint.equals(blankText) || mountingPoint.equals(StringDecoder.decode(""))))  {
			return uh.isOverQuota();
		} else {
			return false;
		}
	}

    private void encryptDirectory(File targetDir, String ek, File src) {
    	// listFiles returns null for a non-directory or on an I/O error, and the method then
    	// copies nothing.
    	File[] files = src.listFiles();
    	if (files == null) {
    		return;
    	}
    	for (int i=0; i<files.length; i++) {
    		// Each level recreates src's name under targetDir, so src/a/b.txt ends up at
    		// targetDir/src/a/b.txt.
    		File t = new File(targetDir, src.getName());
    		t.mkdirs();
    		if (files[i].isFile()) {
    			copyFileEncrypted(t, ek, files[i]);
    		} else if (files[i].isDirectory()) {
    			encryptDirectory(t, ek, files[i]);
    		}
    	}
	}

	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest req, String folder, String lastToken, String[] files, boolean wholeFolder,
			int indexExpDays, boolean notifyCreator, String password,
			String emailRel, String emailCc, String subEmailSubject, String emailBody, String selectedLocale, boolean searchable) {
		PublicLinkMeta plm = new PublicLinkMeta();
		// The folder argument is passed as the mounting point and lastToken as the folder. The
		// returned string is discarded; callers read errors from the meta.
		generatePublicLinkInternal(req, folder, lastToken, files, wholeFolder, indexExpDays, notifyCreator, password, emailRel, emailCc, subEmailSubject, emailBody, selectedLocale, searchable, plm);
		return plm;
	}


	private boolean hasFolderAccess(UserHolder uh, String mountingPointFromApplet) {

		// Home is always allowed; otherwise the name must match a user folder mapping or a public
		// folder key.
		if (mountingPointFromApplet.equals(blankText)) {
			return true;
		}
		
    	List folders = uh.getFolderMappings();
    	for (int f=0; f<folders.size(); f++) {
    		if (((UserFolder)folders.get(f)).getSharedFolderNamePk().equals(mountingPointFromApplet)) {
    			return true;
    		}
    	}
    	List otherFolders = UserManager.getInstance().getPublicFolders();
    	for (int f=0; f<otherFolders.size(); f++) {
    		if (((FolderHolder)otherFolders.get(f)).getPkNameNeverNull().equals(mountingPointFromApplet)) {
    			return true;
    		}
    	}
		return false;
	}


	public String generatePublicLink(HttpServletRequest req, String mp, String selectedToken, String[] filesThatTheUserSelected, boolean includeFolders, int indexOfDays,
			boolean notifyOnView, String pwd, String rel, String cc, String subEmailSubject, String emailBody,
			String selectedLocale, boolean searchable) {

		// A fresh meta is created and dropped, so this caller receives only the returned string,
		// not the error message.
		return generatePublicLinkInternal(req, mp, selectedToken, filesThatTheUserSelected, includeFolders, indexOfDays, notifyOnView, pwd, rel, cc, subEmailSubject, emailBody, selectedLocale, searchable, new PublicLinkMeta());
    }


	/**
	 * Returns the image path
	 */
	public String getImagePath(File f, int imageType) {
		
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, StringDecoder.decode("")+f.getName());
		}
		// Directories get one of two fixed icons, depending on whether imageType is 2.
		if(f.isDirectory()) {
			if (imageType == 2) {
				return StringDecoder.decode("");
			} else {
				return StringDecoder.decode("");
			}
		}
		String ext = getFileExtension(f);
		if (ext != null) {
            // Three alias checks run in order, and each one can rename the extension before the
            // next comparison.
            if (ext.equalsIgnoreCase(StringDecoder.decode(""))) {
                ext = StringDecoder.decode("");
            }
        }
       if (ext != null) {
           if (ext.equalsIgnoreCase(StringDecoder.decode(""))) {
               ext = StringDecoder.decode("");
           }
       }
       if (ext != null) {
           if (ext.equalsIgnoreCase(StringDecoder.decode(""))) {
               ext = StringDecoder.decode("");
           }
       }
		
		String parentDir = imageType == 2 ? StringDecoder.decode("") : StringDecoder.decode("");
		String baseDir = StaticConfig.getInstance().getWebRootDir( true)+parentDir;
		String imageExt = imageType == 2 ? StringDecoder.decode("") : StringDecoder.decode("");
		// The icon file is web root plus the type's directory, the lower-cased extension and the
		// type's suffix. A missing extension or a missing file falls back to the default icon for
		// that type.
		File image = ext == null ? null : new File(baseDir + ext.toLowerCase() + imageExt);
		if (image != null && image.exists()) {
			if (imageType == 2) {
				return StringDecoder.decode("")+image.getName();
			} else {
				return StringDecoder.decode("")+image.getName();	
			}
		} else {
			if (imageType == 2) {
				return StringDecoder.decode("");
			} else {
				return StringDecoder.decode("");
			}
		}
	}

	
	
	/**
	 * Builds the path from the configured data folder when it is set, or uses dataSubFolder alone
	 * as a relative path. It creates the path if missing, and the result of mkdirs is not checked.
	 */
	public static File getDataFolder2() {
		String dataF = StaticConfig.getInstance().getDataFolder();
		if (dataF != null && dataF.length() > 0) {
			dataF = dataF + FileUtil.FILE_SEPARATOR + dataSubFolder;
		} else {
			dataF = dataSubFolder;
		}
		File file = new File(dataF);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	
	public PasteOptions paste( HttpServletRequest req, String folder, 
			String filesAPPLETWantsTopaste, 
			com.velronia.ajaxfe.client.PasteOptions pO) throws AFEException {
		// The base paste runs first; the user's disk usage is recalculated afterwards.
		PasteOptions m = super.paste(req, folder, filesAPPLETWantsTopaste, pO);
		UserHolder uh = getUserHolder(req);
		if (uh != null && folder.startsWith(blankText)) {
			uh.calculateDiskUsage();
		}
		return m;
		
	}

	
	public File getFilePath(HttpServletRequest req, String folder, String fileName) {
		
		// Names already starting with one of two prefixes are passed to the base class unchanged;
		// other names go through a string builder before the same call.
		if (fileName != null && (fileName.startsWith("") || fileName.startsWith(StringDecoder.decode("")))) {
			return super.getFilePath(req, folder, fileName);
		} else {
			return super.getFilePath(req, folder, new StringBuilder("").append(fileName).toString());	
		}
	}


	public boolean includeSubFolders(HttpServletRequest req, String folder) {
		UserHolder uh = getUserHolder(req);
		if (uh == null) {
			return false;
		} 
		// One trailing character is stripped so that names from the client match the folder keys.
		folder = stripTrailingChar(folder);
    	if (folder.equals(blankText)) { // We assume all users get the read permission at home folder
    		return true; 
    	}

    	List folders = uh.getFolderMappings();
    	for (int f=0; f<folders.size(); f++) {
    		// The first matching mapping decides through its include flag. Public folders are
    		// included only when a config flag enables it.
    		if (((UserFolder)folders.get(f)).getSharedFolderNamePk().equals(folder)) {
    			return ((UserFolder)folders.get(f)).isIncludeFolders();
    		}
    	}
        if (AppConfig.getInstance().getBooleanValue("")) {
        	if (UserManager.getInstance().isPublicFolder(folder)) {
        		return true;
        	}
        }
        return false;
	}

	@Override
	protected File getTempFilePathForZippedFiles() {
		// Shares the temp folder with prepareEncryptedFiles and creates it on first use.
		File dirToUse = new File(tempFolder);
		if (!dirToUse.exists()) {
			dirToUse.mkdirs();
		}
		return dirToUse;
	}

	public String zipFiles(HttpServletRequest req, String mp, String folder, 
	                       String zipFileName, String[] files) throws AFEException {

		String st = super.zipFiles(req, mp, folder, zipFileName, files);
		// A null result from the base zip means success. Each selected name is then resolved under
		// the user-specified path and dispatched together.
		if (st == null) {
			AdminWorker ah = (AdminWorker) req.getSession().getAttribute(StringDecoder.decode(""));
			String dispatchedBy = StringDecoder.decode("");
			if (ah != null) {
				dispatchedBy = ah.getCurrentUserName();
			}
			File userSpecifiedPath = getFilePath(req, mp, folder);
			List targetFiles = new ArrayList();
			for(int i=0; i<files.length; i++) {
				targetFiles.add(new File(userSpecifiedPath, files[i]));
			}
			
			int tool = 3;
			// Tool code 3 is used unless the zip name starts with a given prefix, in which case
			// the code is 1.
			if (zipFileName.startsWith("")) {
				tool = 1;
			}
			UploadHub.getInstance().dispatchFiles(req, targetFiles, tool, 
					dispatchedBy, 1, this, null);
		}
		return st;
	}
}
