/*
 * Adapts the generic AJAX file-manager server to a sync product. Most methods read the AdminWorker
 * stored in the HTTP session, and its user id selects the mounting points, repositories, projects
 * and active sync clients they work on. Mounting-point ids with a project prefix are resolved
 * through ProjectManager by resolveSessionFile, and other ids fall back to the superclass or to
 * the user's repository path. Encrypted downloads run as a question and answer:
 * downloadPreReqQuestion, downloadPreReqAnswer and fetchFileVersions keep the chosen file and,
 * where a key opens it, a per-mounting-point password in the session. getPathAfterPreparation then
 * uses that password to write processed copies into a temporary folder before zipping.
 */
package com.velronia.syncrify.fileserver;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ActiveClientsHolder;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.VersionedFile;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.bean.PingDataForProfile;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.d.ActiveClientRegistry;
import com.velronia.syncrify.control.ControlCenter;
import com.velronia.syncrify.handler.mobile.MDHandler;
import com.velronia.syncrify.project.Project2;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.project.ShareSpec;
import com.velronia.syncrify.server.ClientSyncSession;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileMerger;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.ServerIdentity;
import com.velronia.syncrify.util.RepositoryExceptionStore;
import com.velronia.syncrify.util.SyncRequestParser;
import com.velronia.syncrify.util.SyncTaskQueue;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;

import unnamed.StringDecoder;

public class SyncrifyFileServer extends DefaultFileManagerServer {
	public static final String PATH_PREFIX = "";
	public static final String PATH_SUFFIX = "";
	
	private static final String SESSION_ATTR_NAME = "";	
		
	/**
	 * Rejects the request with an AFEException (second argument true) unless the session holds an
	 * AdminWorker whose user id is set and whose access level is non-zero. A missing context and a
	 * context with no user or a zero level give separate messages.
	 */
	@Override
	protected void validateSession(HttpServletRequest request) throws AFEException {
		AdminWorker context = (AdminWorker) request.getSession().getAttribute(StringDecoder.xorDecode(""));
		
		if ( context == null ) {
			throw new AFEException(StringDecoder.xorDecode(""), 
					                      true);
		}
									
		if ( context.getUserId() == null || context.getAccessLevel() == 0 ) {
			throw new AFEException(StringDecoder.xorDecode(""), 
					                      true);
		}
	}

	/**
	 * Returns null without removing anything; getConfigParameters also switches file deletion off
	 * for the client.
	 */
	@Override
	public String deleteFile(HttpServletRequest request, String mountingPoint, String path, String[] files) throws AFEException {
		return null;
	}

	/**
	 * If a file does not exists in a folder, the folder might have deleted or renamed
	 * This function will search each node in the directory tree for the 
	 * existence of name. 
	 * 
	 * @param trgFile
	 */
	private File findExistingFile(File trgFile, String[] names, int index) {
		// An existing regular file ends the search at once; otherwise
		// CommonUtil.resolveExistingFile gets a chance before the per-name search below.
		if ( trgFile.isFile() ) {
			return trgFile;
		}
		
		File tmpFile = CommonUtil.resolveExistingFile(trgFile);
		if ( tmpFile != null ) {
			return tmpFile;
		}
		
		File parent = trgFile.getParentFile();
		
		// At the filesystem root there is no parent to search under, so the unresolved target
		// comes back unchanged.
		if ( parent == null ) {
			return trgFile;
		}
		 // keep trying to resolve the name
		for ( int i=index; i<names.length; i++ ) {
			// Each remaining name from index onward is tried as a child of the parent, recursing
			// with index + 1, and the first candidate that is a regular file wins. If none
			// matches, the caller receives the original trgFile, which may not exist.
			tmpFile = findExistingFile(new File(parent, names[i]), names, index + 1);
			if ( tmpFile.isFile() ) { 
				return tmpFile;
			}
		}
		return trgFile;
	}
	
	/**
	 * This method is invoked from within various methods to transform a sudo path 
	 * into the actual path of the file.
	 * 
	 * Return null if this method decides the path to the file is ok
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param path
	 */
	protected File resolveSessionFile(HttpServletRequest request, String mountingPoint, String path) throws VelroniaException {
		// Only project mounting points are handled here
		if ( !mountingPoint.startsWith("")) {
			// Non-project ids raise VelroniaException; getFilePath and
			// getAbsolutePathFromMountingPointAndPath catch it, log it and fall back to the
			// superclass.
			throw new VelroniaException(StringDecoder.xorDecode(""));
		}
		
		// Null tells the caller to use its own default resolution; an empty path and the two fixed
		// root forms all end here.
		if ( path == null || path.isEmpty() || path.equals("") || path.equals(StringDecoder.xorDecode(""))) {
			return null;
		}
		
		// Obtain the context from the session
		AdminWorker context = (AdminWorker) request.getSession().getAttribute(StringDecoder.xorDecode(""));
		if ( context == null ) {
			// Without a session context a fixed placeholder File is returned rather than null, so
			// callers do not fall back to the superclass.
			return new File(StringDecoder.xorDecode(""));
		}
		String uid = context.getUserId();		
		
		// names[0] is the project name and the rest is the path inside it. For names [P, a, b] the
		// loop below builds a + PATH_SEPARATOR + b, adding a separator before every element after
		// the first.
		String[] names = CommonUtil.splitPath(path);
		if ( names == null ) {
			return null;
		}
		StringBuffer buff = new StringBuffer();
		for ( int i=1; i<names.length; ) {
			if ( i> 1 ) {
				buff.append(CommonUtil.PATH_SEPARATOR);
			}
			buff.append(names[i++]);
		}
		
		// Resolve the name now
		File file = ProjectManager.getInstance().resolveFile(uid, names[0], buff.toString());
		return file;
	}

	@Override
	protected boolean isFileAllowedToBeZipped(File file, String name) {
		// Names ending in FileVersion.suffix are version segments stored beside a file, so they
		// are left out of zips; a null name is allowed.
		if ( name != null ) {
			if ( name.endsWith(FileVersion.suffix) ) {	// Don't include version segment files in the zip file
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Called when search starts on the root of the projects
	 */
	private FileHolder[] searchFilesInProfiles(HttpServletRequest request, String login, String folder, String terms, long ignoreCase, long byFileSize) {
		// Searches the repository of every project shared with the session user; with no session
		// context the result is null.
		AdminWorker context = (AdminWorker) request.getSession().getAttribute(StringDecoder.xorDecode(""));
		if ( context == null ) {
			return null;
		}
		
		// One list collects matches from all projects and is stored in the session at the end.
		List<File> matchingFiles = new ArrayList<File>();
		String uid = context.getUserId();
		
		// Obtain all projects 
		List<ShareSpec> projects = ProjectManager.getInstance().getSharesForUser(uid);
		
		FileHolder[] returnValues = null;
		
		// For each project now
		for ( Iterator iter=projects.iterator(); iter.hasNext(); ) {
			ShareSpec shareSpec = (ShareSpec) iter.next();
			// A share whose project cannot be found for this user is skipped.
			Project2 project = ProjectManager.getInstance().findProject(uid, shareSpec.getName());
			if ( project != null ) {
				File trgDir = project.getRepositoryFile();
								
				CommonUtil.collectFiles(trgDir, getFileFilter(request, login, folder, trgDir, terms), ignoreCase, byFileSize, matchingFiles );

				FileHolder[] fileHolders = getFileHoldersForOneFolder(request, folder, matchingFiles, trgDir);
			
				// Holder arrays are concatenated with ArrayUtils.addAll; returnValues stays null
				// until the first project that is found.
				if ( returnValues == null ) {
					returnValues = fileHolders;				
				} else {
					returnValues = (FileHolder[]) ArrayUtils.addAll(returnValues, fileHolders);
				}
			}
		}		
		
		// No matches in any project returns null and leaves the session untouched; otherwise the
		// full list of File objects is saved under a session key.
		if ( matchingFiles.size() == 0 ) {
			return null;
		}
		
		// Save them in the session
		request.getSession().setAttribute("", matchingFiles);
		return returnValues;
	}
	
	/**
	 * Processes every file below sourceDir into a matching folder under targetParentDir.
	 */
	private void encryptDirectory(File targetParentDir, String password, File sourceDir ) {
		// Mirrors the tree: each child of sourceDir goes into targetParentDir/<sourceDir name>,
		// files through encryptFile and directories by recursion one level deeper. The folder is
		// created inside the loop, so an empty source directory produces no folder, and a null
		// listing returns at once. The boolean that encryptFile returns is not checked here.
		final File ths = sourceDir;
		File[] files = ths.listFiles();
		if ( files == null ) {
			return;
		}
		
		for ( int i=0; i<files.length; i++ ) {
			File newFolderName = new File(targetParentDir, ths.getName());
			newFolderName.mkdirs();
			
			if ( files[i].isFile() ) {
				encryptFile(newFolderName, password, files[i]);					
			} else if ( files[i].isDirectory() ) {
				encryptDirectory(newFolderName, password, files[i]);
			}
		}		
	}
	
	/**
	 * Writes every session attribute name and value to the log at level 20000;
	 * downloadPreReqAnswer calls it when the expected file path is missing from the session.
	 */
	private void logSessionAttributes(HttpServletRequest request) {
		Enumeration<String> attrNames = request.getSession().getAttributeNames();
		while ( attrNames.hasMoreElements() ) {
			String attrName = (String) attrNames.nextElement();
			LoggingFW.log(20000, this, attrName + StringDecoder.xorDecode("") + request.getSession().getAttribute(attrName));
		}
	}
	
	/**
	 * If the files|folders selected for zip contain encrypted files, then decrypt them
	 * into a temporary folder.
	 */
	@Override
	protected File getPathAfterPreparation(HttpServletRequest request, String mountingPoint, File parentFile, String[] files) {
		
		// Only a mounting point with a stored encryption password, as set by fetchFileVersions,
		// downloadPreReqQuestion or downloadPreReqAnswer, gets a temporary copy; others return
		// parentFile unchanged.
		if ( request.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountingPoint)) != null ) {
			
			// The folder name joins the session id and the current time in milliseconds, so calls
			// made at different milliseconds get different folders; a failed mkdirs is only
			// logged.
			File tempFolder = new File("", request.getSession().getId() + "" + System.currentTimeMillis());			
			boolean x = tempFolder.mkdirs();
			if ( !x ) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + tempFolder);
			}
	
			String pwd = (String) request.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountingPoint));
			
			for ( int i=0; i<files.length; i++ ) {
				File file = new File(parentFile, files[i]);
				// Canonical paths are compared, so a selected name such as ../x that leads outside
				// parentFile is skipped.
				if ( !isWithinFolder(parentFile, file) ) {
					continue;
				}
				if ( file.isFile() ) {
					// On the first error, return the parent file
					if ( encryptFile(tempFolder, pwd, file) ) {
						return parentFile;
					}
				} else if ( file.isDirectory() ) {
					// Directories go through encryptDirectory, which does not report errors, so
					// only a failing single file switches back to parentFile.
					encryptDirectory(tempFolder, pwd, file);
				}
			}
			
			// The temporary folder replaces the original parent, so the zip is built from the
			// processed copies.
			return tempFolder;
		}
		
		return parentFile;
	}
	
	

	private boolean isWithinFolder(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			// A separator is added to the base before the prefix test so a sibling with a longer
			// name does not match: with base /data/a, both /data/a and /data/a/f pass while
			// /data/ab fails. A path that cannot be canonicalised counts as outside.
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public String buildFileUrl(HttpServletRequest request, String mountingPoint, String path, String[] files, boolean viewMode, int size, boolean share, String ext, String folder, String recipients, String expDate ) {
		// Returns an empty string for every input; getConfigParameters also disables public links.
		return "";
	}

	@Override
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String profile ) {
		ActiveClientsHolder result = new ActiveClientsHolder();

		// Two fixed profile prefixes are refused with an error message before any lookup.
		if ( profile.startsWith("")) {
			result.setErrorMessage(StringDecoder.xorDecode(""));
			return result;
		}
		
		if ( profile.startsWith("")) {
			result.setErrorMessage(StringDecoder.xorDecode(""));
			return result;
		}
						
		// If necessary, chop the trailing character
		if ( profile.endsWith(StringDecoder.xorDecode("")) ) {
			// One trailing character is removed when the profile ends with the fixed marker; the
			// shortened name is what the ping data is compared with.
			profile = CommonUtil.chopString(profile, 1);
		}
		
		// Get the request context
		AdminWorker context = (AdminWorker) request.getSession().getAttribute(StringDecoder.xorDecode(""));
		Set<String> clients = new HashSet<String>();
		
		// Without a session context there is no user to match, so an error is returned.
		if ( context == null ) {
			result.setErrorMessage(StringDecoder.xorDecode(""));
			return result;
		}
		
		// We have context, look for the active clients now
		String uid = context.getUserId();
				
		// Every registered sync session is scanned, and a client counts when any of its
		// per-profile ping records names both this profile and the session user.
		for ( Iterator iter=ActiveClientRegistry.getInstance().getClientIterator(); iter.hasNext(); ) {
			ClientSyncSession session = (ClientSyncSession) iter.next();
						
			// Iterate client details now one at a time
			for ( Iterator iter2=session.getClientBean().getPingDetailsForProfile().iterator(); iter2.hasNext(); ) {
				PingDataForProfile pdfp = (PingDataForProfile) iter2.next();
				String currentProfile = pdfp.getProfileName();
				String currentUid = pdfp.getUid();
					
				if ( currentProfile.equals(profile) && currentUid.equals(uid) ) {
					// Each client is recorded as the string form of a SyncRequestParser built from
					// its IP and client uid; the HashSet collapses a client seen under several
					// matching ping records into one entry.
					clients.add(new SyncRequestParser(session.getClientIp(), session.getClientUid()).toString());
				}
			}
		}
		
		// Report an error if no entry was found
		if ( clients.size() == 0 ) {
			result.setErrorMessage(StringDecoder.xorDecode(""));
			return result;
		}

		// If we are here, we are reporting success scenario 
		result.setActiveClients(clients.toArray(new String[0]));
		result.setSuccess(true);
		return result;
	}

	@Override
	public void decommission() {		
	}

	@Override
	public MountingPoint[] getMountingPoints(HttpServletRequest request) {
		MountingPoint[] mPoints = null;
			
		// Get Session and Request context
		AdminWorker context = (AdminWorker) request.getSession().getAttribute(StringDecoder.xorDecode(""));
		
		// No session context or no matching user yields null rather than an empty array.
		if (context == null ) {
			return null;
		}

		UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder user = userMgr.fetchUserHolder(context.getUserId(), null);
		
		if ( user == null ) {
			return null;
		}
		
		// The array is sized exactly: one slot per profile folder, one per virtual sub key from
		// RepositoryExceptionStore, and one more when the user has at least one project share. Two
		// folders, one key and a share give four slots.
		List<File> profileFolders = user.getProfileFolders(false);
		boolean projectExists = ProjectManager.getInstance().getSharesForUser(user.getLogin()).size() > 0; 
		
		// Extract Virtual Sub Keys
		List<String> virtualkeys = RepositoryExceptionStore.getInstance().getSubKeys(context.getUserId());
				
		// Create Mounting Point objects
		mPoints = new MountingPoint[profileFolders.size() + virtualkeys.size() + (projectExists ? 1 : 0)];
		
		// Mount profile now
		int j=0;
        for ( int i=0; i<profileFolders.size(); i++) {
        	
        	// j and i advance together, so both index the same folder; a folder name with the
        	// fixed prefix takes its display name from AppConfig instead.
        	String friendlyName = profileFolders.get(j).getName();
        	if (friendlyName.startsWith("")) {
        		friendlyName = AppConfig.getInstance().getStringValue("", StringDecoder.xorDecode(""));
            }
        	
        	// A profile mounting point uses the folder name plus a fixed suffix as its id and is
        	// flagged true, true, like the virtual keys below.
        	mPoints[j++] = new MountingPoint(friendlyName, profileFolders.get(i).getName() + StringDecoder.xorDecode(""), true, true);
        }
		
		// Mount virtual keys now
		for ( int i=0, offset=profileFolders.size(); i<virtualkeys.size(); i++ ) {
			// Virtual keys fill the slots right after the profile folders, using the key as
			// display name and, with the suffix, as id.
			mPoints[offset++] = new MountingPoint(virtualkeys.get(i), virtualkeys.get(i) + StringDecoder.xorDecode(""), true, true);
		}
		
		if ( projectExists ) {
			// The project mounting point takes the last slot and, unlike the others, has its
			// second flag false.
			mPoints[mPoints.length - 1] = new MountingPoint(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true, false);			
		}
		
		// Sort it using the friendly name
        Arrays.sort(mPoints, new Comparator<MountingPoint>() {
        	// Sorting by lower-cased friendly name makes the order case-insensitive, so the
        	// project entry's final position depends on its name rather than on being filled last.
        	public int compare(MountingPoint mp1, MountingPoint mp2) {
        		String name1 = mp1.getFriendlyName().toLowerCase();
        		String name2 = mp2.getFriendlyName().toLowerCase();
        		return name1.compareTo(name2);
        	}
        });
		return mPoints;
	}
	
    @Override
    public String synchronizeFiles(HttpServletRequest httpServletRequest, String[] mountingPoint, String folders, String path, String files[]) {
		// The debug line reads files[0] and mountingPoint[0], so both arrays need at least one
		// entry when debug logging is on.
		if ( LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", 
			              StringDecoder.xorDecode("") + files[0] + 
			              StringDecoder.xorDecode("") + mountingPoint[0] + 
			              StringDecoder.xorDecode("") + folders +
			              StringDecoder.xorDecode("") + path + StringDecoder.xorDecode(""));
		}
    	
    	AdminWorker context = (AdminWorker) httpServletRequest.getSession().getAttribute(StringDecoder.xorDecode(""));
    	// Without a session context a fixed message is returned; the normal path returns null.
    	if ( context == null ) {
    		LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
    		return StringDecoder.xorDecode("");
    	}

    	// Resolve all active clients for the folder
    	ActiveClientsHolder activeClients = fetchActiveClients(httpServletRequest, folders);
    	String uid = context.getUserId();
        for ( String folder : mountingPoint ) {
        	for ( String file : files ) {
        		// The special entry means synchronize to all active clients
        		if ( folder.equals(StringDecoder.xorDecode("")) ) {
        			for ( String activeClient : activeClients.getActiveClients() ) {
        				SyncTaskQueue.getInstance().enqueueRequest(uid, folders, path, activeClient, file );
        			}
        		} else {
        			SyncTaskQueue.getInstance().enqueueRequest(uid, folders, path, folder, file );
        		}
        	}
        }
    	
		return null;
	}	
	
    @Override
    public FileVersionHolder fetchFileVersions(HttpServletRequest request, String mountingPoint, String path, String name) {
    	// This is the file for which the user is requesting history
		File file = getAbsolutePathFromMountingPointAndPath(request, mountingPoint, path, name);
		
		// Get all versions
		List<FileVersion> versions = new FileMerger().listSegments(file, false);
		
		FileVersionHolder versionHolder = new FileVersionHolder();
		versionHolder.setFileName(name);
		
		// Slot 0 holds the current file with version Integer.MAX_VALUE and its own date and size;
		// each segment from FileMerger.listSegments follows, so three segments give four entries.
		VersionedFile[] historyFiles = new VersionedFile[versions.size() + 1];
		boolean encrypted = false;
		AesFileCipher aesFileCipher = new AesFileCipher();
		
		// Two fixed mounting-point prefixes count as encrypted without reading the file.
		if ( mountingPoint.startsWith("") || mountingPoint.startsWith("") ) {
			encrypted = true;
		} else {
			// A file with status 1 is probed with the server key hash: a non-negative original
			// length means the server key opens it and sets encrypted, while a negative length
			// marks the holder encrypted so the client must supply a password.
			if ( aesFileCipher.getFileStatus(file) == 1 ) {
				long readOriginalLength = aesFileCipher.readOriginalLength(file, ServerIdentity.getInstance().getEncryptionKey().hashCode());
				versionHolder.setEncrypted( readOriginalLength < 0 );
				
				encrypted = (readOriginalLength >= 0);
			}
		}
		// The file's absolute path is kept in the session for the download steps that follow.
		request.getSession().setAttribute("", file.getAbsolutePath());	

		if ( encrypted ) {			
			// For a matching prefix the vault password comes from ProjectManager's system
			// property, otherwise from the server key, and it is stored under the
			// per-mounting-point key that getPathAfterPreparation reads.
			String vaultPwd = mountingPoint.startsWith("") ? 
					ProjectManager.getInstance().readSystemProperty(false) 
					: ServerIdentity.getInstance().getEncryptionKey();
			
			request.getSession().setAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountingPoint), vaultPwd);
		}
				
		historyFiles[0] = new VersionedFile(Integer.MAX_VALUE, CommonUtil.formatDate(file.lastModified()), CommonUtil.formatSize(file.length()));
		
		// i indexes the segment list and version the output slot, which stays one ahead because
		// slot 0 is taken.
		for ( int i=0, version=1; i<versions.size(); ) {
			historyFiles[version++] = new VersionedFile(versions.get(i).getVersion(), CommonUtil.formatDate(versions.get(i).offsetTime(0)), CommonUtil.formatSize(versions.get(i++).getTimestamp()));
		}

		versionHolder.setTotalFiles(historyFiles.length);
		versionHolder.setFiles(historyFiles);
		return versionHolder;
	}
	
 	/**
	 * Checks the password for the file selected for download and stores it in the session.
	 */
	@Override
	public String downloadPreReqAnswer(HttpServletRequest request, String pwd, int dataCurrentIndex) throws AFEException {
		// A null password returns a message at once, before the session is consulted.
		if ( pwd == null ) {
			return StringDecoder.xorDecode("");
		}
		String invalidPwdMsg = StringDecoder.xorDecode("");
		
		AesFileCipher cipher = new AesFileCipher(null);
		long originalLength = -1L;
		
		// The file in question must already be stored in the session; without it the request is
		// logged with the client IP and all session attributes.
		String path = (String) request.getSession().getAttribute("");
		if (path == null ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request));
			logSessionAttributes(request);
			return StringDecoder.xorDecode("");
		}
		
        File testFile = new File(path);
		
		// A fixed sentinel password means no user password: for a file with status 1 the server
		// key is tried and becomes pwd when it opens the file, and otherwise the physical length
		// is used. Any other password is checked only through readOriginalLength with its
		// hashCode.
		if ( pwd.equals(StringDecoder.xorDecode("")) ) {
			if ( cipher.getFileStatus(testFile) == 1 ) {				// Check and see if the file is encrypted					
				
				originalLength = cipher.readOriginalLength(testFile, ServerIdentity.getInstance().getEncryptionKey().hashCode());
				
				if ( originalLength < 0 ) {
					LoggingFW.log(30000, this, StringDecoder.xorDecode("") + testFile.getAbsolutePath());
					originalLength = testFile.length();
				} else {
					pwd = ServerIdentity.getInstance().getEncryptionKey();
				}
			} else {													// If not encrypted then obtain the file length 
				originalLength = testFile.length();	
			}
		} else {														// Use the password the user supplied and grab the file length
	       	originalLength = cipher.readOriginalLength(testFile, pwd.hashCode());
		}
		
		String currentMt = (String) request.getSession().getAttribute("");
		if (currentMt == null ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode("") + path);
			return StringDecoder.xorDecode("");
		}
		
		LoggingFW.log(10000, this, StringDecoder.xorDecode("") + currentMt);
		
       	// readOriginalLength reports failures as -1 to -4; each gets its own log line and message,
       	// -3 at level 30000 and the others at 40000. Other negative values are not caught here.
       	if ( originalLength == -1L ) {
       		LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode("") + path);
       		return StringDecoder.xorDecode("");
       	}
       	
       	if ( originalLength == -2L ) {
       		LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode("") + path);
       		return StringDecoder.xorDecode("");
       	}
       	
       	if ( originalLength == -3L ) {
       		LoggingFW.log(30000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode("") + path);
       		return StringDecoder.xorDecode("");
        }
       	
       	if ( originalLength == -4L ) {
       		LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode("") + path);
       		return StringDecoder.xorDecode("");       			
       	}    
       	
       	// Everything is fine if we are here
       	if ( pwd.equals(StringDecoder.xorDecode("")) ) {
       		request.getSession().removeAttribute(MDHandler.getSessionVarNameForEncryptionPwd(currentMt)); // get rid of the encryption password
       	} else {
       		request.getSession().setAttribute(MDHandler.getSessionVarNameForEncryptionPwd(currentMt),  pwd);       		
       	}

       	// An index from 0 to Integer.MAX_VALUE - 1 stores the file name and the index as a string.
       	// Negative values and Integer.MAX_VALUE, the version fetchFileVersions gives the current
       	// file, clear both attributes.
       	if ( dataCurrentIndex >= 0 && dataCurrentIndex < Integer.MAX_VALUE ) {
       		request.getSession().setAttribute("", testFile.getName());
       		request.getSession().setAttribute("", dataCurrentIndex + "");
       	} else {
       		request.getSession().removeAttribute("");
       		request.getSession().removeAttribute("");
       	}
       	
		return StringDecoder.xorDecode("");
	}
	
	/**
	 * Removes the trailing suffix from the path, if present.
	 */
	protected String stripTrailingSuffix(String path) {
		// Null becomes an empty string. When the path ends with the fixed suffix, exactly one
		// character is removed from its end.
		if ( path == null ) {
			return "";
		}
		
		if ( path.endsWith(StringDecoder.xorDecode(""))) {
			return path.substring(0, path.length() - 1);
		}

		return path;
	}

	@Override
	protected FilenameFilter getFileFilter(HttpServletRequest request, String mountingPoint, String path, File baseDir, String searchTerms ) {
		// Every search, whatever the mounting point or base directory, uses the name filter that
		// FileMerger.namedPartFilter builds from the search terms.
		return FileMerger.namedPartFilter(searchTerms);
	}

	@Override
	public String downloadPreReqQuestion(HttpServletRequest request, String mountingPoint, String path, String[] files) throws AFEException {
		File file = null;
		// A null selection is logged and answered with an empty string, as is an empty selection
		// below.
		if (files == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return "";
		}
		
		AesFileCipher cipher = new AesFileCipher(null);
		
		// If no files were selected, then no need to mention the action
		if ( files.length > 0 ) {
			
			// Resolve the selected file
			File parentDir = getAbsolutePathFromMountingPointAndPath(request, mountingPoint, path, files[0]);			
			// The first name is resolved through the mounting point, and when that is not a file
			// findExistingFile searches the remaining names from index 1.
			file = findExistingFile(parentDir, files, 1);

			LoggingFW.log(10000, this, StringDecoder.xorDecode("") + file.getAbsolutePath());
			
			// Status 0 means the file is not encrypted: a session attribute is removed and no
			// question is asked.
			if ( cipher.getFileStatus(file) == 0 ) {
				request.getSession().removeAttribute("");
				return "";
			}
			
			// Project mounting points use ProjectManager's system property as the key, others the
			// server key; a key that yields a non-negative original length is stored, so the
			// download needs no user password.
			String pwd = ServerIdentity.getInstance().getEncryptionKey();
			if ( mountingPoint.startsWith("") ) {
				pwd = ProjectManager.getInstance().readSystemProperty(false);
			}
			// With this encryption password, if we are able get the original length successfully, 
			// then pwd is the right one
			if ( cipher.readOriginalLength(file, pwd.hashCode()) >= 0 ) {
				request.getSession().setAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountingPoint), pwd);
			}
		} else { // No files selected, the client of this request will just omit action
			return "";
		}

		request.getSession().setAttribute("", file.getAbsolutePath());	
		
		// Check if the hidden input text needs to be displayed for entering the password for downloading the file or not
		if ( request.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountingPoint)) != null ) {
			return StringDecoder.xorDecode("");			
		}		
		return StringDecoder.xorDecode("");
	}
	
	/**
	 * Checks whether the password opens the given file and, if so, stores the file path in the session.
	 */
	@Override
	public boolean verifyEncryptionPassword(HttpServletRequest request, String profile, String path, String vcAnswer, String password ) {
		// password.hashCode() is passed as the key argument, as elsewhere in this class; a missing
		// file or a negative length returns false and leaves the session unchanged.
		File file = getAbsolutePathFromMountingPointAndPath(request, profile, path, vcAnswer);
		if ( file.exists() ) {
			AesFileCipher cipher = new AesFileCipher();
			long originalLength = cipher.readOriginalLength(file, password.hashCode());
			if ( originalLength >= 0 ) {
				request.getSession().setAttribute("", file.getAbsolutePath());
				return true;
			}
		}
		return false;
	}

	@Override
	public String cutOrCopy(boolean cutFlag, HttpServletRequest request, String targetProfileName, String targetFolder, String[] selectedFiles) throws AFEException {
		// Returns null for cut and copy alike; getConfigParameters disables remote cut, copy and
		// paste.
		return null;
	}
	
	@Override
	public File getFilePath(HttpServletRequest request, String login, String path) {
		// Project logins with a non-empty path try resolveSessionFile first; a null result or a
		// VelroniaException, which is logged, falls back to the superclass.
		if ( login != null && login.startsWith("") && path != null && path.length() > 0 ) {
			try {
				File projectFile = resolveSessionFile(request, login, path);
				if ( projectFile != null ) {
					return projectFile;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e );
			}
			
		}
		return super.getFilePath(request, login, path);
	}

	@Override
	public boolean checkForAccess(HttpServletRequest request, String mountingPoint, int className ) {
		return super.checkForAccess(request, mountingPoint, className );
	}
		
	@Override
	protected FileHolder[] searchFiles(HttpServletRequest request, String login, String folder, String terms, long ignoreCase, long byFileSize) {
		// If project is being searched, then looks for them
		if ( login != null && login.startsWith("") ) {
			if ( folder == null || folder.isEmpty() ) {
				return searchFilesInProfiles(request, login, folder, terms, ignoreCase, byFileSize);
			}
		}
		
		return super.searchFiles(request, login, folder, terms, ignoreCase, byFileSize);
	}
	
		/**
	 * This method is given the name of the mounting point and the selected directory,
	 * it determines the absolute path on the machine that the server is running.
	 */
	@Override
	public File getAbsolutePathFromMountingPointAndPath( HttpServletRequest httpServletRequest, String mountingPoint, String folder,  String selectedDir )
	{
		// folder and selectedDir are joined with a fixed separator before project resolution, and
		// failures fall back to the superclass as in getFilePath.
		if ( mountingPoint.startsWith("")  ) {
			try {
				File projectFile = resolveSessionFile(httpServletRequest, mountingPoint, folder + "" + selectedDir);
				if ( projectFile != null ) {
					return projectFile;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e );
			}			
		}
		
		return super.getAbsolutePathFromMountingPointAndPath(httpServletRequest, mountingPoint, folder, selectedDir );
	}	

	@Override
	public String getImagePath(File folder, int iconNo) {
		
		if ( LoggingFW.isDebugEnabled("") ) {
			LoggingFW.log(10000, 
                              "", 
			                  StringDecoder.xorDecode("") + folder.getName());
		}
		
		// Null and directories get a fixed folder icon.
		if ( folder == null || folder.isDirectory() ) {
			return StringDecoder.xorDecode("");
		}

		// At this point we know we are dealing with a file now
		String extension = getFileExtension(folder);
		
		// Lets see if there is an associated image or not
		String iconPrefix = StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.xorDecode("");
		// The icon is looked up under the web root by the file's lower-cased extension, reusing
		// the parameter for the icon file; a missing icon falls back to a generic one.
		folder = new File(iconPrefix + extension.toLowerCase() + StringDecoder.xorDecode(""));
		if ( folder.exists() ) {
			return StringDecoder.xorDecode("") + folder.getName();
		}

		// If no matching icon was found then default to the generic one
		return StringDecoder.xorDecode("");
	}
	
	/**
	 * This method decrypts the documents of the profile and copies them to the new folder.
	 * Returns true if an error occurred.
	 */
	private boolean encryptFile(File newFolderName, String password, File file ) {
		
		boolean errorOccurred = false;
		
		AesFileCipher cipher = new AesFileCipher(null);
		
		// The original length is probed first with the password hash; each of the codes -1 to -4
		// is logged and marks an error, yet processing below is still attempted.
		long extractedLength = cipher.readOriginalLength(file, password.hashCode());

		if ( extractedLength == -1 ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			errorOccurred = true;
		}
		
		if ( extractedLength == -2 ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			errorOccurred = true;
		}
		
		if ( extractedLength == -3 ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			errorOccurred = true;
		}
		
		if ( extractedLength == -4 ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			errorOccurred = true;
		}
		
		// The output keeps the source name inside newFolderName; processFile gets the password and
		// false, and an IOException or VelroniaException marks an error. A true result means at
		// least one step failed.
		newFolderName = new File(newFolderName, file.getName());
		try {
			cipher.processFile(file, newFolderName, password, false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") +  file );
			errorOccurred = true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") +  file );
			errorOccurred = true;
		} 
		
		return errorOccurred;
	}

	@Override
	public String getQuotaValue(HttpServletRequest request, String mountingPoint) throws AFEException {
		// A null mounting point gets a fixed message; otherwise the answer depends only on the
		// session user, not on the mounting point.
		if ( mountingPoint == null ) {
			return StringDecoder.xorDecode("");
		}
		
		// The context is used without a null check, so this method needs a session that holds an
		// AdminWorker.
		AdminWorker context = (AdminWorker) request.getSession().getAttribute(StringDecoder.xorDecode(""));
		String loginUid = context.getUserId();
		
		// Check if user is valid?
		UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder user = userMgr.fetchUserHolder(loginUid, null);
		if ( user == null ) {
			return StringDecoder.xorDecode("");
		}
		
		// Get the used space for user now
		UserBean ub = userMgr.fetchUserBean(loginUid);
		if ( ub == null ) {
			return StringDecoder.xorDecode("");
		}
		
		return StringDecoder.xorDecode("") + ub.getFormattedDiskUsage();
	}
	
	@Override
	public ConfigParamHolder getConfigParameters( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse ) {
		ConfigParamHolder paramHolder = new ConfigParamHolder();

		// The client gets browsing, name search, version history and download, while deletion,
		// rename, folder creation, public links, cut, copy, paste, zip, unzip, notes and content
		// search are turned off.
		paramHolder.setUploadUrl( StringDecoder.xorDecode(""));
		paramHolder.setDownloadUrl( StringDecoder.xorDecode(""));
		paramHolder.setPreviewUrl( StringDecoder.xorDecode(""));
        paramHolder.setProfessional( true );
        paramHolder.setAllowFileDeletion( false );
		paramHolder.setAllowFileRename( false );
		paramHolder.setAllowNewFolderCreation( false );
		paramHolder.setAllowPublicLinks( false );
		paramHolder.setAllowRemoteCopy( false );
		paramHolder.setAllowRemoteCut( false );
		paramHolder.setAllowRemotePaste( false );
		paramHolder.setAllowRemoteUnzipping( false );
		paramHolder.setAllowRemoteZipping( false );
		paramHolder.setQuestionBeforeDownload( true );
		paramHolder.setAllowFileNote( false );
		paramHolder.setWindowTitle( Brander.getInstance().getBrowserTitle() );
		paramHolder.setAllowSearching( true );
		paramHolder.setAllowSearchingContents( false );
        // Synchronization follows an AppConfig boolean read on each call.
        paramHolder.setAllowSynchronization(AppConfig.getInstance().getBooleanValue(""));
        
		return paramHolder;
	}

	@Override
	public File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountingPoint) {
		// A missing context or user gives a fixed placeholder File rather than null.
		AdminWorker rc = (AdminWorker) request.getSession().getAttribute(StringDecoder.xorDecode(""));		
		if ( rc == null ) {
			return new File(StringDecoder.xorDecode(""));
		}

		String uid = rc.getUserId();
				
		UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder user = userMgr.fetchUserHolder(uid, null);
		if ( user == null ) {
			return new File(StringDecoder.xorDecode(""));
		}

		// The last character of the id is dropped before any comparison, so an empty id throws
		// StringIndexOutOfBoundsException.
		mountingPoint = mountingPoint.substring(0, mountingPoint.length() - 1);
		
		// Project is being requested
		if ( mountingPoint.equals("")) {
			return ProjectManager.getInstance().prepareUserFolder(user.getLogin());
		}
		
		// Check to see if there was an exception for this mounting point?
		File baseFile = RepositoryExceptionStore.getInstance().getDirectory(uid, mountingPoint);
		if ( baseFile != null ) {
			return ControlCenter.getInstance().normalizeFile(baseFile);
		}
		
		baseFile = new File(user.getFullRepositoryPath(), mountingPoint);
		return ControlCenter.getInstance().normalizeFile(baseFile);
	}


}
