/*
 * Adapts a generic web file-manager back end to a per-user sync server. Most methods look up the
 * logged-in AdminWorker in the HTTP session, then map a mounting point to one of three places: a
 * profile folder under the user's repository, a shared folder from SettingsStore, or a project
 * repository through ProjectManager. Downloading an encrypted file takes two calls:
 * downloadPreReqQuestion stores the resolved file path in the session, and downloadPreReqAnswer
 * reads it back, checks the password and saves it under a per-mounting-point session key.
 * getPathAfterPreparation later reads that key and decrypts the requested files into a temporary
 * directory before they are zipped. Write operations are switched off in the configuration, and
 * synchronization requests become SyncQueue entries, one per file and target client.
 */
package com.velronia.syncrify.audit;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ActiveClientsHolder;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.VersionedFile;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.bean.PingDataForProfile;
import com.velronia.syncrify.handler.mobile.MDHandler;
import com.velronia.syncrify.session.ClientSessionManager;
import com.velronia.syncrify.project.ProjectAccess;
import com.velronia.syncrify.project.Project;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.fileredirect.FileRedirectorHolder;
import com.velronia.syncrify.server.ClientSession;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.SyncQueue;
import com.velronia.syncrify.util.ServerLocation;
import com.velronia.syncrify.util.ServerIdentity;
import com.velronia.syncrify.util.SettingsStore;
import com.velronia.syncrify.util.FileVersions;
import com.velronia.syncrify.util.FileVersion;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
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

public class SyncrifyFileManagerServer extends DefaultFileManagerServer {

	/**
	 * Passed through StringDecoder.decode to form the upload, download and preview URLs in
	 * getConfigParameters.
	 */
	public static final String DEFAULT_URL_PREFIX = "";

	public static final String DEFAULT_ROOT_PATH = "";

	private static final String DEFAULT_PATTERN_PREFIX = "";

	/**
	 * Builds a new holder on every call. The client reads these flags, so deletion, rename, folder
	 * creation, public links, remote copy, cut, paste and zip operations are all offered as
	 * unavailable, in line with deleteFile and cutOrCopy returning null.
	 */
	@Override
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		
		ConfigParamHolder pch = new ConfigParamHolder();
		
		pch.setUploadUrl(StringDecoder.decode(DEFAULT_URL_PREFIX));
		pch.setDownloadUrl(StringDecoder.decode(DEFAULT_URL_PREFIX));
		pch.setPreviewUrl(StringDecoder.decode(DEFAULT_URL_PREFIX));

		pch.setProfessional(true);
		pch.setAllowFileDeletion(false);
		pch.setAllowFileRename(false);
		pch.setAllowNewFolderCreation(false);
		pch.setAllowPublicLinks(false);
		pch.setAllowRemoteCopy(false);
		pch.setAllowRemoteCut(false);
		pch.setAllowRemotePaste(false);
		pch.setAllowRemoteUnzipping(false);
		pch.setAllowRemoteZipping(false);
		pch.setQuestionBeforeDownload(true);
		pch.setAllowFileNote(false);
		
		pch.setWindowTitle(Brander.getInstance().getBrowserTitle());		// Title on the window		
		pch.setAllowSearching(true);
		pch.setAllowSearchingContents(false);
		// Synchronization is enabled by an application config boolean, which is read again on each
		// call.
		pch.setAllowSynchronization( AppConfig.getInstance().getBooleanValue(""));
		return pch;
	}

	/**
	 * Resolves the file to download or preview. Project mounting points are resolved
	 * through the user's projects first; everything else is handled by the super class.
	 */
	@Override
	public File getFilePath(HttpServletRequest request, String mountingPoint, String filePath) {
		// resolveSessionFile is tried only when a mounting point and a non-empty path are both
		// given. A null result, or a VelroniaException (which is logged), falls through to the
		// superclass resolution.
		File rtrn = null;
		if (mountingPoint!=null && mountingPoint.startsWith("") && filePath!=null && filePath.length()>0){
			try {
				if ( (rtrn = resolveSessionFile(request, mountingPoint, filePath))!=null)
					return rtrn;
			} catch(VelroniaException se){
				LoggingFW.log(40000, this, se.getMessage(), se);
			}
		}
		return super.getFilePath(request, mountingPoint, filePath);
	}

	/**
	 * Finds the currently active clients that have pinged the server for the given profile folder of the current user.
	 */
	@Override
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String remoteDirectoryName) {
		ActiveClientsHolder h = new ActiveClientsHolder();
		// The first two prefix checks reject certain directory names with an error message. A name
		// ending in the decoded suffix is shortened by one character with FileUtil.truncate, so
		// that it can be compared with the profile names in the ping data.
		if (remoteDirectoryName.startsWith("") ) {
			h.setErrorMessage(StringDecoder.decode(""));
			return h;
		} else if (remoteDirectoryName.startsWith("") ) {
			h.setErrorMessage(StringDecoder.decode(""));
			return h;
		} else if (remoteDirectoryName.endsWith(StringDecoder.decode("")) ) {
			remoteDirectoryName = FileUtil.truncate(remoteDirectoryName,1);
		}

		
		AdminWorker w = (AdminWorker) request.getSession().getAttribute(StringDecoder.decode(""));
		// A set is used so that several ping records resolving to the same ServerLocation string
		// yield only one entry.
		Set<String> s = new HashSet<String>( );
		if (w == null) {
			h.setErrorMessage(StringDecoder.decode(""));
			return h;
		} 
		String userId = w.getUserId();
		// Scans every client session and each of its per-profile ping records. A match needs both
		// the profile name and the user id to be equal, so clients of other users with a folder of
		// the same name are excluded.
		for (Iterator i = ClientSessionManager.getInstance().iterateSessions(); i.hasNext();) {
			ClientSession cs = (ClientSession) i.next();
			for (Iterator d = cs.getPingData().getPingDetailsForProfile().iterator(); d.hasNext();) {
				PingDataForProfile p = (PingDataForProfile) d.next();
				String v_folderName = p.getProfileName();
				String v_userId =  p.getUid();
				if ( v_folderName.equals(remoteDirectoryName  ) && v_userId.equals(userId)  ) {
					s.add(new ServerLocation( cs.getHost(), cs.getPort()).toString());
				}
			}
		}

		// When no client matches, the holder carries an error message and success is never set to
		// true.
		if (s.size() == 0) {
			h.setErrorMessage(StringDecoder.decode(""));	
			return h;
		} 
		
		h.setActiveClients( (String[])s.toArray(new String[0]));
		h.setSuccess(true);
		return h;
	}

	/**
	 * Resolves a mounting point to a directory of the current user.
	 */
	@Override
	public File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountingPoint) {
		// Without a session worker or a known user, a fixed fallback File is returned instead of
		// null.
		AdminWorker w = (AdminWorker) request.getSession().getAttribute(StringDecoder.decode(""));
		if ( w == null ) {
			return new File(StringDecoder.decode(""));
		}
		String userId = w.getUserId();
		DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null);
		if ( uh == null ) {
			return new File(StringDecoder.decode(""));
		}
		// Drops the final character of the mounting point before lookup, which removes the suffix
		// that getMountingPoints appends to each path.
		mountingPoint = mountingPoint.substring(0, mountingPoint.length()-1) ; 
		if(mountingPoint.equals("")){
			return ProjectManager.getInstance().createUserDirectories( uh.getLogin()  );			
		} else {
			// Called in the normal processing
			File f = SettingsStore.getInstance().getOrCreateFolder( userId, mountingPoint);
			if ( f != null) {
				return FileRedirectorHolder.getInstance().redirect(f);
			} 
			
			File file =  new File( uh.getFullRepositoryPath(), mountingPoint);	
			// Rejects names that escape the repository. For example, repository /data/u1 with
			// mounting point "../u2" normalizes to /data/u2, which is not inside /data/u1, so the
			// fallback File is returned.
			if ( !isInsideDirectory(new File(uh.getFullRepositoryPath(), "."), file) ) {
				return new File(StringDecoder.decode(""));
			}
			return FileRedirectorHolder.getInstance().redirect(file);
		}
	}

	/**
	 * Both paths are made absolute and normalized first, so "." and ".." segments are removed.
	 * Path.startsWith compares whole name elements, so /data/u10 is not treated as inside
	 * /data/u1.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		return filePath.startsWith(basePath);
	}

	/**
	 * Ignores all of its arguments and returns an empty string.
	 */
	public String buildFileFilter(HttpServletRequest request, String mountPoint, String filterPath, String[] aliasExtensions, boolean showDotFiles,
			int extensionOption, boolean listDirsOnly, String nameFilter, String startTimeStamp, String endTimestamp, String extensionFilter) {
		return "";
	}

	/**
	 * Searches through the projects accessible to the current user, so that projects can be shown as root folders.
	 * 
	 * @param request
	 * @param mp
	 * @param remoteCurrentDirectory
	 * @param fileName
	 * @param minSize
	 * @param maxSize
	 * @return the matching files, or null if nothing was found
	 */
	private FileHolder[] searchFileHolders(HttpServletRequest request, String mp, String remoteCurrentDirectory, String fileName, long minSize, long maxSize) {
		
		AdminWorker w = (AdminWorker) request.getSession().getAttribute(StringDecoder.decode(""));
		if (w == null) return null;
		
		FileHolder tempHolder[] = null;
		// A single list accumulates matches across all projects. It is handed to
		// getFileHoldersForOneFolder for each project and finally stored in the session.
		List tempFileList = new ArrayList( );
		
		String userId = w.getUserId();

		// Search through the collaborated projects
		List folders = ProjectManager.getInstance().getAccessibleProjects(userId);
		for (Iterator r = folders.iterator(); r.hasNext();) {
			ProjectAccess p = (ProjectAccess) r.next();
			Project proj = ProjectManager.getInstance().findProject(userId, p.getProjectName());
			if (proj != null) {
				File rootPath = proj.getRepositoryFile();
				FilenameFilter ff = getFileFilter(request, mp, remoteCurrentDirectory, rootPath, fileName);
				FileUtil.collectFiles( rootPath, ff, minSize, maxSize, tempFileList);
				FileHolder tempHolder1[] = getFileHoldersForOneFolder(request, remoteCurrentDirectory, tempFileList, rootPath);
				// The first project's holders become the result, and each later array is
				// concatenated onto it by ArrayUtils.addAll, which builds a new array.
				if (tempHolder == null) {
					tempHolder = tempHolder1;
				} else {
					tempHolder = (FileHolder[]) ArrayUtils.addAll(tempHolder, tempHolder1);
				}
			}
		}
		
		// Returns null when no project produced any file, even if holders were built.
		if ( tempFileList.size() == 0 ) {
			return null;
		}
			
		// The full collected file list is kept in the session under a fixed attribute name.
		request.getSession().setAttribute("",tempFileList);
		return tempHolder;
	}
	
	 
	/**
	 * Finds the file that actually exists for the given file, trying the directory index and the
	 * other given names in the parent directory.
	 *  
	 * @param file
	 * @param extensions
	 * @param depth index of the first name to try
	 * @return
	 */
	private File findExistingFile(File file, String[] extensions, int depth) {
		
		if (file.isFile() )
			return file;
		
		File d =  FileUtil.findDirectoryIndex(file);
		if (d!=null) {
			return d;
		}
		
		final File path = file.getParentFile();
		if (path == null) {
			return file;
		}
		
		for (int i = depth; i < extensions.length ; i++ ) {
			File f = findExistingFile(new File(path, extensions[i]), extensions, depth+1);
			if (f.isFile())
				return f;
		}
			
		
		return file;	
	}

	@Override
	protected boolean isFileAllowedToBeZipped(File f, String fileName) {
		// Stored version files, whose names end in FileVersion.extension, are kept out of zip
		// archives. A null name is allowed.
		if (fileName!=null && fileName.endsWith(FileVersion.extension) ) {
			return false;
		}
		return true;
	}

	/**
	 * Directories get a fixed icon. For other files an icon file under the web root is looked up
	 * by the lower-cased extension, and the default icon is used when it does not exist.
	 */
	@Override
	public String getImagePath(File f, int extensionOption) {
		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", StringDecoder.decode("") + f.getName() );
		}
		
		if (f.isDirectory())
			return StringDecoder.decode("");
		
		String fExt = getFileExtension(f);
		String p = StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("") ;
		File f1 = new File( p + fExt.toLowerCase() + StringDecoder.decode(""));
		if (f1.exists())
			return StringDecoder.decode("") + f1.getName();

		return StringDecoder.decode("");					// Return the default file icon
	}

	/**
	 * Null becomes an empty string, and at most one trailing suffix is removed.
	 */
	protected String trimTrailingSeparator(String path) {
		if (path == null) return "";

		if (path.endsWith(StringDecoder.decode("")))
			return path.substring(0, path.length()-1);
		else
			return path;
	}

	/**
	 * Called when the session lacks the stored file path in downloadPreReqAnswer, to help diagnose
	 * the missing state.
	 */
	private void logSessionAttributes(HttpServletRequest request) {
		for( Enumeration e = request.getSession().getAttributeNames(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			// Only the names are logged, values may contain encryption passwords
			LoggingFW.log(20000, this, key);
		}
	}

	// *************************** Unsupported functions *****************************
	@Override
	public String deleteFile(HttpServletRequest request, String strPathType, String mp, String[] paths)
			throws AFEException {
		// DO NOT implement, as it is not allowed
		return null;
	}

	@Override
	public String cutOrCopy(boolean isCut, HttpServletRequest request, String rsid, String cutCopyPath, String[] cutCopyFileNames) throws AFEException {
		// DO NOT implement, as it is not allowed
		return null;
	}
	
	
	@Override
	public File getAbsolutePathFromMountingPointAndPath(HttpServletRequest request, String mp, String remoteCurrentDirectory, String fileName ) {
		// Same pattern as getFilePath: the directory and file name are joined with a fixed string
		// and tried against the projects first, and a null result or a logged exception falls back
		// to the superclass.
		if (mp.startsWith("") ) {
			File file = null;
			try {
				if ( (file = resolveSessionFile(request, mp, remoteCurrentDirectory + "" + fileName))!=null)
					return file;
			} catch(VelroniaException se){
				LoggingFW.log(40000, this, se.getMessage(), se);
			}
		} 
		
		return super.getAbsolutePathFromMountingPointAndPath(request, mp, remoteCurrentDirectory, fileName );
	}	

	/**
	 * Resolves a path inside a project of the current user.
	 * 
	 * @param request
	 * @param mp
	 * @param remoteCurrentDirectory
	 * @return
	 * @throws VelroniaException
	 */
	protected File resolveSessionFile(HttpServletRequest request, String mp, String remoteCurrentDirectory) throws VelroniaException{

		// A mounting point without the required prefix is an error. Null, empty or special
		// directory names return null, so that callers fall back to the superclass.
		if ( !mp.startsWith("") ) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		if (remoteCurrentDirectory==null || remoteCurrentDirectory.isEmpty() || remoteCurrentDirectory.equals("")
		|| remoteCurrentDirectory.equals(StringDecoder.decode(""))  ){
			return null;
		} 
		
		AdminWorker w = (AdminWorker) request.getSession().getAttribute(StringDecoder.decode(""));
		if (w == null) {
			// With no logged-in worker, a fixed fallback File is returned rather than null.
			return new File(StringDecoder.decode(""));
		} 
		String userId = w.getUserId();
		String path[] = FileUtil.splitPath( remoteCurrentDirectory );
		if (path != null) {
			 // The first element contains the project name
			StringBuffer sb = new StringBuffer();
			// The first path element names the project, and the remaining elements are rejoined
			// with FileUtil.SEPARATOR. For example, ["proj","a","b"] resolves "a" + SEPARATOR +
			// "b" inside project "proj". The counters t and i advance together, both starting at
			// 1.
			for (int t=1, i = 1; i < path.length ; i++ ) {
				if (t>1) sb.append(FileUtil.SEPARATOR);
				sb.append(path[t++]);
			}
			final File file =  ProjectManager.getInstance().resolveFile(userId,	path[0], sb.toString());
			return file;
		}
				
		return null;
	}

	@Override
	public boolean checkForAccess(HttpServletRequest request, String mp, int access) {
		return super.checkForAccess(request, mp, access);
	}

	@Override
	protected FileHolder[] searchFiles(HttpServletRequest request, String mp, String remoteCurrentDirectory, String fileName,
			long minSize, long maxSize) {
		// If searching through the home directory, including the projects
		if ( (mp != null && mp.startsWith("") ) ) {
			if (remoteCurrentDirectory==null || remoteCurrentDirectory.isEmpty() )	
				return  searchFileHolders(request, mp, remoteCurrentDirectory, fileName,minSize, maxSize);
			else
				return super.searchFiles(request, mp, remoteCurrentDirectory, fileName, minSize, maxSize);
			
		}
				
		return super.searchFiles(request, mp, remoteCurrentDirectory, fileName, minSize, maxSize);
	}

	@Override
	public FileVersionHolder fetchFileVersions(HttpServletRequest request, String mp, String remoteCurrentDirectory, String fileName) {		
		// The versions array has one more slot than the stored versions. Slot 0 holds the current
		// file, marked with revision Integer.MAX_VALUE, and the stored versions follow in list
		// order. With three stored versions, totalFiles is 4.
		final File file = getAbsolutePathFromMountingPointAndPath(request, mp, remoteCurrentDirectory, fileName);
		List versions = new FileVersions().listVersions(file, false);
		FileVersionHolder h = new FileVersionHolder();
		h.setFileName(fileName);
		
		VersionedFile v[] = new VersionedFile[versions.size()+1];
		
		// For project-type mounting points the file is treated as encrypted without inspecting it.
		boolean mpAppliesToProjects = mp.startsWith("") || mp.startsWith("");
		boolean isEncrypted = false;
		AesFileCipher crypt = new AesFileCipher();
		
		if ( ! mpAppliesToProjects ) {
			// isEncrypted returns 1 for an encrypted file, which is then tested with the hash of
			// the server key. A negative length means the key does not open it, so the holder is
			// flagged encrypted for the client and no password is stored. A non-negative length
			// means the server key works.
			if ( crypt.isEncrypted(file) == 1 ){
				// This is encrypted file
				final long encryptedLength = crypt.getOriginalLength( file, ServerIdentity.getInstance().getEncryptionKey().hashCode() );
				h.setEncrypted(encryptedLength<0);
				isEncrypted = encryptedLength >= 0;
			}
		} else {
			isEncrypted = true;
		}
		request.getSession().setAttribute( "", file.getAbsolutePath() );		

		if ( isEncrypted  ) {
			// The stored password is the project user name for one mounting-point prefix, and the
			// server encryption key otherwise.
			String p = mp.startsWith("") ?  ProjectManager.getInstance().getUserName(false) : ServerIdentity.getInstance().getEncryptionKey();
			request.getSession().setAttribute( MDHandler.getSessionVarNameForEncryptionPwd(mp), p );			
		}

		int i = 0;
		v[i++] = new VersionedFile( Integer.MAX_VALUE , FileUtil.formatDate( file.lastModified()), FileUtil.formatSize(file.length() )  ); 
		for(int t=0; t<versions.size(); t++) 
			v[i++] = new VersionedFile( 
					((FileVersion) versions.get(t)).getRevision() , 
					FileUtil.formatDate(((FileVersion)versions.get(t)).getLastModified(0) ), 
					FileUtil.formatSize(((FileVersion)versions.get(t)).getSize() ) );
		h.setTotalFiles( v.length );
		h.setFiles(v);
		return h;
	}

	@Override
	public String downloadPreReqQuestion(HttpServletRequest request, String mp, String rcd, String[] fileNames) throws AFEException {
		// A null name array is logged and answered with an empty string, as is an empty array in
		// the else branch below.
		if ( fileNames == null ) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return "";
		}
		
		AesFileCipher crypt = new AesFileCipher(null);
		if (fileNames.length > 0 ) {
			File targetFile = getAbsolutePathFromMountingPointAndPath(request, mp, rcd, fileNames[0]);
			final File file = findExistingFile(targetFile, fileNames, 1);	// Finds the name the file is actually stored under
			LoggingFW.log(10000, this, StringDecoder.decode("") + file.getAbsolutePath() );
			
			// A result of 0 marks a plain file: a session attribute is removed and no password
			// prompt is needed.
			if ( crypt.isEncrypted(file) == 0) {
				// This is a regular file, proceed
				request.getSession().removeAttribute("");
				return "";
			}
			// The candidate password is the server key, replaced by the project user name for the
			// project prefix. It is saved for this mounting point only if it actually opens the
			// file.
			String password = ServerIdentity.getInstance().getEncryptionKey();
			if (mp.startsWith("")) {
				password = ProjectManager.getInstance().getUserName(false);
			}
			// See if the password is already correct
			if ( crypt.getOriginalLength( file, password.hashCode() ) >= 0) {
				request.getSession().setAttribute( MDHandler.getSessionVarNameForEncryptionPwd( mp), password );
			}
			
			request.getSession().setAttribute( "", file.getAbsolutePath() );
			// The response depends on whether a password is already known for this mounting point,
			// either from the check just made or from an earlier answer.
			if ( request.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mp) ) != null ) {
				return StringDecoder.decode("");			// The password is already known
			}
			return StringDecoder.decode("");			// Prompt user for password
		} else {
			return "";
		}		
	}

	@Override
	protected FilenameFilter getFileFilter(HttpServletRequest request, String mp, String rcd, File f, final String fileName){
		return FileVersions.getMatchingFilter(fileName);
	}
	
	
	@Override
	public String downloadPreReqAnswer(HttpServletRequest request, String password, int expiryInDays) throws AFEException {
		if (password == null ) {
			return StringDecoder.decode("");
		}	
		
		StringDecoder.decode("");
		AesFileCipher crypt = new AesFileCipher(null);
		
		String filePath;
		// If the file path stored by downloadPreReqQuestion is missing, the client IP and the
		// session attribute names are logged and an error response is returned.
		if ( (filePath = (String) request.getSession().getAttribute( "" )) == null    ){			
			LoggingFW.log(40000,this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request));		
			logSessionAttributes( request);
			return StringDecoder.decode("");
		} 
				
		File file = new File( filePath );			// The session var is set by another call - downloadPreReqQuestion
		
		long encryptedLength;
		// A special password value means the server key should be used. If the file is encrypted
		// and the key fails, this is logged and the file length is used as though the file were
		// plain. If the key succeeds, the password becomes the key so it is stored below. Any
		// other password is tested by its hashCode.
		if (password.equals(StringDecoder.decode(""))) {
			if ( crypt.isEncrypted(file) == 1  ){
				encryptedLength = crypt.getOriginalLength( file, ServerIdentity.getInstance().getEncryptionKey().hashCode() );
				if ( encryptedLength < 0 ){
					LoggingFW.log(30000, this, StringDecoder.decode("") + file.getAbsolutePath() );
					encryptedLength = file.length();
				} else {
					password = ServerIdentity.getInstance().getEncryptionKey();
				}
			}  else {
				encryptedLength = file.length();
			}
		} else {
			encryptedLength = crypt.getOriginalLength( file, password.hashCode() );
		}
		
		String mountPoint;
		if ( (mountPoint = (String) request.getSession().getAttribute( "" )) == null ) {
			LoggingFW.log(40000,this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + filePath );
			return StringDecoder.decode("");
		}
		LoggingFW.log(10000, this, StringDecoder.decode("") + mountPoint  );
		
		// The codes -1 to -4 from getOriginalLength each log the client IP and file path and
		// return their own decoded message. Only -3 is logged at the lower level, 30000.
		if (encryptedLength==-1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + filePath);
			return StringDecoder.decode("");
	     } else if (encryptedLength == -2) {
	    	LoggingFW.log(40000, this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + filePath);
	    	return StringDecoder.decode(""); 
	     } else if (encryptedLength == -3) {
	    	LoggingFW.log(30000, this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + filePath);
	    	return StringDecoder.decode(""); 
	     } else if (encryptedLength == -4) {
	    	LoggingFW.log(40000, this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + filePath);
	    	return StringDecoder.decode(""); 
	     }
		
		// The special value clears any stored password for the mounting point. Any other value,
		// including the server key swapped in above, is stored.
		if (password.equals(StringDecoder.decode(""))) {
			request.getSession().removeAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountPoint));
		} else {
			request.getSession().setAttribute(  MDHandler.getSessionVarNameForEncryptionPwd(mountPoint), password );
		}
		
		// An expiry in the range [0, Integer.MAX_VALUE) stores the file name and the expiry as a
		// string; for example, 7 is stored as "7". Negative values such as -1, or
		// Integer.MAX_VALUE itself, remove both attributes.
		if ( expiryInDays >= 0 && expiryInDays < Integer.MAX_VALUE ) {
			request.getSession().setAttribute( "", file.getName() );
			request.getSession().setAttribute( "", String.valueOf(expiryInDays) );			
		} else {
			request.getSession().removeAttribute( "" );
			request.getSession().removeAttribute( "" );			
		}
		return StringDecoder.decode("");
	}

	@Override
	public boolean verifyEncryptionPassword(HttpServletRequest request, String mp, String remoteCurrentDirectory, String fileName, String password) {
		// Returns false for a missing file or a password whose hash cannot open it. On success
		// only the file path is stored in the session, not the password.
		File file = getAbsolutePathFromMountingPointAndPath(request, mp, remoteCurrentDirectory, fileName);
		if ( ! file.exists() ){
			return false;
		}
		
		AesFileCipher crypt = new AesFileCipher();
		
		final long encryptedLength = crypt.getOriginalLength( file, password.hashCode() );
		if (  encryptedLength < 0 ){
			return false;
		} else {
			request.getSession().setAttribute( "", file.getAbsolutePath() );
			return true;
		}
	}
	
	/**
	 * Queues the given files for synchronization to the given target locations. A target location
	 * matching the special value sends the files to all active clients of the folder.
	 */
	@Override
	public String synchronizeFiles(HttpServletRequest request, 
									String[] targetLocations, 
								   String remoteCurrentFolder, 
								   String committedVersionAsString, 
								   String[] fileNames) {

		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", StringDecoder.decode("") + fileNames[0] + StringDecoder.decode("") + targetLocations[0] + StringDecoder.decode("") + remoteCurrentFolder  + StringDecoder.decode("")+committedVersionAsString+StringDecoder.decode(""));
		}
		
		final AdminWorker w = (AdminWorker) request.getSession().getAttribute(StringDecoder.decode(""));
		if (w == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return StringDecoder.decode(""); 
		} 
		// The active clients are fetched once, before the loops, and reused for every special
		// target.
		ActiveClientsHolder h = fetchActiveClients(request, remoteCurrentFolder);
		String uid = w.getUserId();
		// One queue entry is made per target and file, and the special target expands to every
		// active client. For example, 2 files with targets {special, hostA} and 3 active clients
		// give 2×3 + 2 = 8 enqueue calls.
		for (String targetLocation: targetLocations) {
			for (String fileName: fileNames) {
				if (targetLocation.equals(StringDecoder.decode(""))) {
					// send it to all locations
					for (String v_targetLocation : h.getActiveClients()) {
						SyncQueue.getInstance().enqueue(uid, remoteCurrentFolder, committedVersionAsString, v_targetLocation, fileName);
					}
				} else {
					SyncQueue.getInstance().enqueue(uid, remoteCurrentFolder, committedVersionAsString, targetLocation, fileName);
				}
			}
		}

		return null;
	}

	@Override
	protected void validateSession(HttpServletRequest request) throws AFEException{
		AdminWorker w = (AdminWorker) request.getSession().getAttribute(StringDecoder.decode(""));
		// The session is rejected when there is no worker, the worker has no user id, or its state
		// is 0.
		if (w == null || w.getUserId() == null || w.getState() == 0 ) {
			throw new AFEException(StringDecoder.decode(""), true);
		}	
	}

	@Override
	public void decommission(){
	}


    /**
	 * If a password for the mounting point is in the session, the requested files are decrypted into a
	 * temporary directory, which is returned instead of the original path.
	 */
	@Override
	protected File getPathAfterPreparation(HttpServletRequest request, String mp, File file, String[] filesTobeZipped) {
		// Preparation happens only when a password for this mounting point is in the session.
		// Otherwise the original path is returned unchanged.
		if ( request.getSession().getAttribute(  MDHandler.getSessionVarNameForEncryptionPwd(mp) ) != null ) {
			
			// The directory name combines the session id with the current time in milliseconds, so
			// each call gets its own directory. A failed mkdirs is logged, but processing
			// continues.
			File dir = new File("", request.getSession().getId() + ""  + System.currentTimeMillis() );
			if ( ! dir.mkdirs() ){
				LoggingFW.log(40000, this, StringDecoder.decode("")+dir  );
			}
			String pass = (String) request.getSession().getAttribute( MDHandler.getSessionVarNameForEncryptionPwd(mp) );
			// Regular files are decrypted one at a time, and the first one that reports an error
			// makes the method return the original path instead of the temporary directory.
			// Subdirectories are copied recursively, and their result is not checked.
			for (int i=0; i < filesTobeZipped.length; i++ ) {
				File file1 =  new File( file, filesTobeZipped[i] );
				if ( file1.isFile() ) {
					final boolean hasError = copyFileEncrypted(dir, pass, file1);
					if ( hasError )
						return file;
				} else if (file1.isDirectory()){
					copyDirectoryEncrypted(dir, pass, file1);
				}
			}		
			return dir;
		}
			
		return file;
	}
	
	
	
	/**
	 * Recreates originalDir by name under dir and fills it recursively. If listFiles returns null,
	 * nothing is copied.
	 */
	private void copyDirectoryEncrypted(File dir, String password, File originalDir){
		final File[] filesTobeZipped =  originalDir.listFiles();
		if (filesTobeZipped==null) return;
		
		for (int i=0; i < filesTobeZipped.length; i++ ) {
			// The target directory is created inside the loop, so an empty source directory
			// produces no copy.
			File dir1 =  new File( dir, originalDir.getName() );
			dir1.mkdirs();
			if ( filesTobeZipped[i].isFile() ){ 
				copyFileEncrypted(dir1, password, filesTobeZipped[i] );
				
			}else if ( filesTobeZipped[i].isDirectory()) {	
				copyDirectoryEncrypted(dir1, password, filesTobeZipped[i] );
			}
		}
	}


	private boolean copyFileEncrypted(File directory, String password, File originalFile){
		boolean hasError = false;
		AesFileCipher crypt = new AesFileCipher(null);
		// The length check decides the return value. Each of the codes -1 to -4 is logged and
		// marks an error, but transformFile is still attempted afterwards.
		final long origFileSize = crypt.getOriginalLength( originalFile, password.hashCode());
		if ( origFileSize==-1 ){
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			hasError = true;
		}
		if ( origFileSize==-2 ){
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			hasError = true;
		}
		if ( origFileSize==-3 ){
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			hasError = true;
		}
		if ( origFileSize==-4 ){
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			hasError = true;
		}
		
		final File file = new File(directory,  originalFile.getName() );
		try {
			// Writes the transformed copy under the same name. An IOException or VelroniaException
			// is logged and reported as an error by returning true.
			crypt.transformFile( originalFile, file, password, false );
			return hasError;
		} catch (IOException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + originalFile);
			return true;
		} catch(VelroniaException se){
			LoggingFW.log(40000, this, StringDecoder.decode("") + originalFile);
			return true;
		}
	}
	
	/**
	 * Builds the entries of the left hand navigation panel: the profile folders of the user,
	 * the user's shared folders and, if the user has any projects, the projects entry.
	 */
	@Override
	public MountingPoint[] getMountingPoints(HttpServletRequest request) {
		AdminWorker w = (AdminWorker) request.getSession().getAttribute(StringDecoder.decode(""));
		if (w == null) return null;
		DefaultUserHolder u = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(w.getUserId(), null);	
		if (u==null) return null;
		List dirs = u.getProfileFolders(false);
		// The result array is sized exactly: profile folders plus shares, plus one slot when the
		// user can access any project.
		boolean hasProjects = ProjectManager.getInstance().getAccessibleProjects(u.getLogin() ).size() > 0;
		List shares = SettingsStore.getInstance().listKeysWithPrefix(w.getUserId());
		MountingPoint rtrn[] = new MountingPoint[  dirs.size() + shares.size() + ( hasProjects ? 1:0 )  ];
		int pos=0;
		for (int i=0; i < dirs.size(); ) {
			String label = ((File)dirs.get(i)).getName();			
			// Folder names with the given prefix are shown under a label taken from the
			// application config, with a decoded default.
			if( label.startsWith("") ) {
				label = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""));
			}
			// The label is for display, while the path is the folder name plus a decoded suffix;
			// getAbsolutePathFromMountingPoint drops that final character again.
			rtrn[pos++] = new MountingPoint( label,	  ((File)dirs.get(i++)).getName() + StringDecoder.decode(""),  true, true);
		}
		
		// Each share key is used both as its label and as the base of its path.
		for (int i=0; i < shares.size(); ) 
			rtrn[pos++] = new MountingPoint( (String)shares.get(i), ((String)shares.get(i++)) + StringDecoder.decode(""), true, true);
		
		
		if ( hasProjects ) 
			rtrn[pos++] = new MountingPoint( StringDecoder.decode(""), StringDecoder.decode(""), true, false);
		
		// Sort them
		Arrays.sort(rtrn, new Comparator<MountingPoint>() {
			@Override
			public int compare(MountingPoint m1, MountingPoint m2) {
				return m1.getFriendlyName().toLowerCase().compareTo(m2.getFriendlyName().toLowerCase());
			}			
		});
		
		return rtrn;
	}
	
}
