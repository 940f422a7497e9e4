package com.velronia.wefmanager.handler.mobile;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.Base64Util;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.webdav.WebDavPermissions.WebResPerm;
import com.velronia.wefmanager.filter.MailFilter;
import com.velronia.wefmanager.bean.FileFolderHolder4MobileDevices;
import com.velronia.wefmanager.files.WefFileManagerServer;
import com.velronia.wefmanager.handler.UploadFile;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.ConfigStore;
import com.velronia.wefmanager.util.EmailSender;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is the main handler for Mobile Devices. 
 * 
 * FAQ
 * 
 * Q. What are mounting point and relative paths?
 * A. Mounting points begin with $aUniqueNumber$ such as $123cde$ and are followed by the relative path.
 * The mounting point followed by its relative path identify a unique file on the server. We use these two
 * attributes intensively. 
 */
public class MDHandler extends ServletHelperBase {

	@Override
	public boolean handle() {

		UserHolder user = getCurrentUser() ;

		/* All operations are based on the folder/file path. This path begins with mounting point
		 * e.g. "$cft4$" followed by the relative folder/file path e.g. /folder1/folder2/file name.ext (The
		 * initial and trailing "/" sign can be omitted. */

		// list the mounting points by default
		String action = request.getParameter( unnamed.StringCodec.decode("") ) ;
		request.setAttribute(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("")) ;
		request.setAttribute(unnamed.StringCodec.decode(""), "") ;
		if (action != null && action.equals(unnamed.StringCodec.decode("")))			
			browse(user) ;
		else if (action != null && action.equals(unnamed.StringCodec.decode(""))) 
			prepareDownload() ;
		else if (action != null && action.equals(unnamed.StringCodec.decode(""))) 
			downloadFile() ;
		else if (action != null && action.equals(unnamed.StringCodec.decode(""))) 
			zipFile(user) ;
		else if (action != null && action.equals(unnamed.StringCodec.decode(""))) 
			unzipFile(user) ;
		else if (action != null && action.equals(unnamed.StringCodec.decode("")))
			emailFile() ;
		else if (action != null && action.equals(unnamed.StringCodec.decode("")))
			showSessionInfo() ;
		else if (action != null && action.equals(unnamed.StringCodec.decode("")))
			deleteFile(user) ;
		else if (action != null && action.equals(unnamed.StringCodec.decode("")))
			uploadFile(user) ;
		else
			listMountPoints(user) ;

		return true ;
	}
	
	/** Handles the file upload request. The destination folder and the mounting point
	 * are handed to the upload handler through session attributes.
	 *  
	 * @param user The current user 
	 */
	private void uploadFile( UserHolder user ) {
		
		RequestFileHolder requestFile = resolveRequestFile() ;
		
		/* Set the following attributes for the servlet. */
		request.getSession().setAttribute("", requestFile.file.getAbsolutePath()) ;
		request.getSession().setAttribute("", requestFile.mountingPoint) ;
		
		UploadFile handler = new UploadFile() ;
		handler.setRequest(request) ;
		handler.setResponse(response) ;
		handler.setAuthorizationLevel(getAuthorizationLevel());
		handler.setWorker(worker); ;
		handler.handle() ;
		
		Auditor.getInstance().log(request, 12, requestFile.file.getAbsolutePath()) ;
		browse(user) ;
	}

	/**
	 * Delete the given file and then view its parent folder. But if the deleted file happens to be in
	 * the root, we need to show the mounting points.
	 * @param user
	 */
	private void deleteFile(UserHolder user) {
		RequestFileHolder requestFile = resolveRequestFile() ;
		if (!user.isAllowed(requestFile.mountingPoint, WebResPerm.allowDelete)) {
			showError(unnamed.StringCodec.decode("")) ;
			return ;
		}
		
		// Delete must go via the recycler
		RecycleBin.getInstance().recycle(user.getLogin(), requestFile.mountingPoint, requestFile.file, true);
		Auditor.getInstance().log(request, 4, unnamed.StringCodec.decode("") + requestFile.file.getName()) ;
		
		// Invoke any module that hooks on to the file access (if it's installed)
		FileAccessNotifier.getInstance().notifyListeners(null, requestFile.file, FileAccessEvent.faDelete, worker.getCurrentUserName(), ClientAddressResolver.getClientAddress(request), "", null, requestFile.mountingPoint, 0) ;
		
		/* If we are in root path, then prepare the root folder listing and return, or
		 * show the directory listing of the parent folder. */
		requestFile = requestFile.getParentHolder() ;
		if (requestFile == null) 
			listMountPoints(user) ;
		else
			openPath(user, requestFile) ;
	}

	private void showSessionInfo() {
		if (!AppConfig.getInstance().getBooleanValue(""))
			request.setAttribute(unnamed.StringCodec.decode(""), createSessionToken()) ;
		
		dispatchToJsp(unnamed.StringCodec.decode("")) ;
		return ;
	}

	/**
	 * This call is performed as result of sending an email.
	 */
	private void emailFile() {
		
		/* First check for variables. If we do not have the variables, then ask for them again. */
		RequestFileHolder requestFile = resolveRequestFile() ;
		
		String subject = request.getParameter( unnamed.StringCodec.decode("") ) ;
		String sendTo = request.getParameter( "" ) ;
		String body = request.getParameter( "" ) ;
		
		if (sendTo == null || sendTo.trim().length() == 0 || body == null || body.trim().length() == 0) {
			request.setAttribute(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("")) ;
			request.setAttribute(unnamed.StringCodec.decode(""), request.getParameter(unnamed.StringCodec.decode(""))) ;
			request.setAttribute(unnamed.StringCodec.decode(""), requestFile.file.getName()) ;
			
			dispatchToJsp(unnamed.StringCodec.decode("")) ;
			return ;
		}

		// Now get the user, add the attachments, send the email, show status back to the user.
		UserHolder userHolder = getCurrentUser() ;

		if (userHolder == null) {
			request.setAttribute(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("")) ;
			request.setAttribute(unnamed.StringCodec.decode(""), request.getParameter(unnamed.StringCodec.decode(""))) ;
			request.setAttribute(unnamed.StringCodec.decode(""), requestFile.file.getName()) ;
			
			dispatchToJsp(unnamed.StringCodec.decode("")) ;
			return ;
		}

		String browseAddress = ClientAddressResolver.getClientAddress(request) ;
		
		List<File> attachments = new ArrayList<File>(5)  ;
		attachments.add(requestFile.file) ;

		File alreadyZippedAttachment = null ;
		File zipFile = null ;
		String fileList = "" ;
		
		if (requestFile.file.length() > MailFilter.getInstance().getMaxFileSize()) {
			String errorText = MailFilter.getInstance().processBatch(attachments, browseAddress, userHolder.getLogin(), requestFile.mountingPoint) ;
			try {
				zipFile = File.createTempFile(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("")) ;
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.StringCodec.decode("") + e.getMessage()) ;
				showError(unnamed.StringCodec.decode("")) ;
				return ;
			}
			attachments.clear() ;
			fileList = unnamed.StringCodec.decode("") + errorText ;
		}
		// If the single file is encrypted, then we need to unencrypt the file.
		else {
			File originalFile = decryptIfEncrypted(requestFile) ;
			if (!originalFile.equals(requestFile.file)) {
				attachments.clear() ;
				attachments.add(originalFile) ;
				if (originalFile.getAbsolutePath().startsWith(TempFileManager.getInstance().getBaseDirectory()))
					alreadyZippedAttachment = originalFile ;	
			}
		}

		String errorMessage = null ;
		// Send the mail now
		try {
			String mailBody = unnamed.StringCodec.decode("") + body + fileList + unnamed.StringCodec.decode("") ;

			Auditor.getInstance().log(request, 22, requestFile.file.getAbsolutePath()) ;
			
			EmailSender sender = new EmailSender() ;
			sender.sendMail( userHolder.getEmail(), userHolder.getFullName(), sendTo, "", "", subject, mailBody, attachments, true, true, true) ;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.StringCodec.decode("") + e.getMessage()) ;
			errorMessage = e.getMessage() ;
		}
		finally {

			// Delete the decrypted temporary copy of the file.
			if (alreadyZippedAttachment != null) {
				alreadyZippedAttachment.delete() ;
			}
		}
			
		// Now delete the temporary file that was created for zipping.
		if (zipFile != null)
			zipFile.delete() ;
		
		// Prepare for viewing the result now.
		if (errorMessage == null)
			showMessage(unnamed.StringCodec.decode("")) ;
		else
			showMessage(unnamed.StringCodec.decode("")) ;		
	}

	private void unzipFile( UserHolder user ) {

		RequestFileHolder request = resolveRequestFile() ;
		if (!user.isAllowed(request.mountingPoint, WebResPerm.allowZipUnzip)) {
			showError(unnamed.StringCodec.decode("")) ;
			return ;
		}
		
		WefFileManagerServer fetcher = new WefFileManagerServer() ;
		String errorMessage = null ;
		try {
			if ((errorMessage = fetcher.unzipFiles(this.request, request.mountingPoint, request.getParentPath(), request.file.getName())).startsWith("")) {
				showError(errorMessage) ;
				return ;
			}
			
			RequestFileHolder requestFile = request.getParentHolder() ;
			if (requestFile == null) 
				listMountPoints(user) ;
			else
				openPath(user, requestFile) ;

			Auditor.getInstance().log(this.request, 10, unnamed.StringCodec.decode("") + request.file.getName()) ;
			
			// Invoke any module that hooks on to the file access (if it's installed)
			FileAccessNotifier.getInstance().notifyListeners(null, request.file, FileAccessEvent.faUnzip, worker.getCurrentUserName(), ClientAddressResolver.getClientAddress(this.request), "", null, request.mountingPoint, 0) ;
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage()) ;
			showError(unnamed.StringCodec.decode("") + e.getMessage()) ;
			return ;
		}
	}

	private void zipFile( UserHolder user ) {
		RequestFileHolder requestFile = resolveRequestFile() ;
		if (!user.isAllowed(requestFile.mountingPoint, WebResPerm.allowZipUnzip)) {
			showError(unnamed.StringCodec.decode("")) ;
			return ;
		}
		
		WefFileManagerServer fileAccess = new WefFileManagerServer() ;
		String errorMessage = null ;
		try {
			String zipFileName = requestFile.file.getName() + unnamed.StringCodec.decode("") ;
			errorMessage = fileAccess.zipFiles(this.request, requestFile.mountingPoint, requestFile.getParentPath(), zipFileName, new String[] {requestFile.file.getName() } )  ;
			if (errorMessage == null) {
				RequestFileHolder parentHolder = requestFile.getParentHolder() ;
				if (parentHolder == null) 
					listMountPoints(user) ;
				else
					openPath(user, parentHolder) ;

				Auditor.getInstance().log(request, 9, unnamed.StringCodec.decode("") + zipFileName) ;
				
				// Invoke any module that hooks on to the file access (if it's installed)
				FileAccessNotifier.getInstance().notifyListeners(null, requestFile.file, FileAccessEvent.faZip, worker.getCurrentUserName(), ClientAddressResolver.getClientAddress(this.request), "", null, requestFile.mountingPoint, 0) ;
			}
			else {
				showError(unnamed.StringCodec.decode("") + errorMessage) ;
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage()) ;
			showError(unnamed.StringCodec.decode("") + e.getMessage()) ;
		}
	}	

	private void downloadFile() {
		RequestFileHolder requestFile = resolveRequestFile() ;
		File toBeSentFile = decryptIfEncrypted(requestFile) ;
		serveFile(toBeSentFile, true) ;
		Auditor.getInstance().log(request, 11, requestFile.file.getAbsolutePath()) ;
		
		// Invoke any module that hooks on to the file access (if it's installed)
		FileAccessNotifier.getInstance().notifyListeners(null, requestFile.file, FileAccessEvent.faRead, worker.getCurrentUserName(), ClientAddressResolver.getClientAddress(this.request), "", null, requestFile.mountingPoint, 0) ;
		
		/* If we created a temporary file then we can go ahead and delete it. Make sure that the file
		 * was created in our temporary directory to ensure that we don't ever delete anything from the main
		 * servers' folders*/
		if (!toBeSentFile.equals(requestFile.file)) {
			if (toBeSentFile.getAbsolutePath().startsWith( TempFileManager.getInstance().getBaseDirectory())) {
				FileUtil.deleteFolder(toBeSentFile.getParentFile()) ;
				toBeSentFile.delete() ;
			}
		}
	}
	
	/**
	 * Prepares a page that has information about the file and a link that the user
	 * can click to download the file.
	 */
	private void prepareDownload() {

		RequestFileHolder requestFile = resolveRequestFile() ;
		setParentAttributes(requestFile) ;
		request.setAttribute(unnamed.StringCodec.decode(""), request.getParameter(unnamed.StringCodec.decode(""))) ;
		request.setAttribute(unnamed.StringCodec.decode(""), requestFile.file.getName()) ;
		request.setAttribute("", request.getSession().getAttribute(unnamed.StringCodec.decode(""))) ;
		
		String tagForDownloadPath ;
		String tagForName ;
		
		if (requestFile.file.length() <= MailFilter.getInstance().getMaxFileSize()) {
			tagForDownloadPath = unnamed.StringCodec.decode("") + requestFile.file.getName() ;
			tagForName = requestFile.file.getName() + unnamed.StringCodec.decode("") ;
			request.setAttribute(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("")) ;
		}
		else {
			tagForDownloadPath = unnamed.StringCodec.decode("") + requestFile.file.getName() ;
			tagForName = unnamed.StringCodec.decode("") + requestFile.file.getName() ;
			request.setAttribute(unnamed.StringCodec.decode(""), "") ;
		}
		
		request.setAttribute(unnamed.StringCodec.decode(""), tagForDownloadPath) ;
		request.setAttribute("", tagForName) ;

		dispatchToJsp( unnamed.StringCodec.decode("")) ;
	}

	/**
	 * Browse the path specified by relative path and mounting point of the request. 
	 * 
	 * @param user
	 */
	private void browse(UserHolder user) {

		RequestFileHolder requestFile = resolveRequestFile() ;
		openPath(user, requestFile) ;
	}
	
	/**
	 * The path specified in the requestFile is either a folder, or a file or it doesn't exist.
	 * 
	 * @param user
	 * @param requestFile
	 */
	private void openPath(UserHolder user, RequestFileHolder requestFile) {
		
		if (requestFile.file.isDirectory()) {
			WefFileManagerServer fileServer = new WefFileManagerServer() ;		
			if (fileServer.checkForAccess(request, requestFile.mountingPoint, 2)) {
				request.setAttribute(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("")) ;
				request.setAttribute(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("") + request.getParameter(unnamed.StringCodec.decode("")) ) ; 
			}
			
			listDirectory(requestFile.file, requestFile.mountingPoint, requestFile.requestPath) ;
			Auditor.getInstance().log(request, 3, requestFile.file.getAbsolutePath()) ;
		} 
		else if (requestFile.file.isFile()) {
			showFileDetails(requestFile.file, requestFile.mountingPoint, request.getParameter(unnamed.StringCodec.decode(""))) ;
		}
		else {
			LoggingFW.log(40000, this, unnamed.StringCodec.decode("") + requestFile.requestPath) ;
			listMountPoints(user) ;
		}
	}


	/** List the mounting points for the current user */
	private void listMountPoints(UserHolder user) {
		
		MountingPoint[] mountingPoints = null ;
		try {
			mountingPoints = FileManager.getInstance().getMountingPoints(request) ;
		} catch (AFEException e) {
			LoggingFW.log(40000, this, unnamed.StringCodec.decode("") + user.getLogin()); 
		}
		
		List<FileFolderHolder4MobileDevices> list = new ArrayList<FileFolderHolder4MobileDevices>() ;
		if (mountingPoints != null) {
			for (int i = 0; i < mountingPoints.length; i++) {

				if (mountingPoints[i].isReadAllowed()) {
					String path = toEncodedPath(mountingPoints[i].getPath() ) ;
					FileFolderHolder4MobileDevices fileFolderHolder = new FileFolderHolder4MobileDevices() ;
					fileFolderHolder.setFile(false) ;
					fileFolderHolder.setName(mountingPoints[i].getFriendlyName()) ;
					fileFolderHolder.setPath(path) ;
					list.add(fileFolderHolder) ;
				}
			}
		}

		request.setAttribute(unnamed.StringCodec.decode(""), list) ;		
		dispatchToJsp(unnamed.StringCodec.decode("")) ;
	}

	/**
	 * Lists the folders and files of the given folder.
	 * 
	 * @param parentFile The folder whose listing is presented to the user.
	 * @param mountingPoint
	 * @param encodedPath The request path of the folder.
	 */
	private void listDirectory( File parentFile, String mountingPoint, String encodedPath) {

		// Show the files and folders
		File[] list = parentFile.listFiles() ;
		if (list != null)
			Arrays.sort(list) ;
		
		// Add all folders first. We do this by first checking if the user is allowed to view subfolders.
		List<FileFolderHolder4MobileDevices> entries = new ArrayList<FileFolderHolder4MobileDevices>() ;
		// Add folders
		WefFileManagerServer fileServer = new WefFileManagerServer() ;		
		if (fileServer.includeSubFolders(request, mountingPoint)) {
			// Folders have the setFile flag set to false
			addEntries(encodedPath, list, entries, false) ;
		}

		// Add files
		// Files have the setFile flag set to true
		addEntries(encodedPath, list, entries, true) ;

		RequestFileHolder requestFile = resolveRequestFile() ;
		
		setParentAttributes(requestFile) ;
		request.setAttribute(unnamed.StringCodec.decode(""), entries) ;
		
		dispatchToJsp(unnamed.StringCodec.decode("")) ;
	}
	
	private void addEntries(String encodedPath, File[] list, List<FileFolderHolder4MobileDevices> entries, boolean getFiles) {
		// The folder could not be read
		if (list == null)
			return ;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile() == getFiles) {
				String path = toEncodedPath(encodedPath + "" + list[i].getName() ) ;
				FileFolderHolder4MobileDevices fileFolderHolder = new FileFolderHolder4MobileDevices() ;
				fileFolderHolder.setFile(getFiles) ;
				fileFolderHolder.setName(list[i].getName()) ;
				fileFolderHolder.setPath(path) ;
				entries.add(fileFolderHolder) ;
			}
		}		
	}
	
	/**
	 * @param path
	 * @return the encoded form of the path
	 */
	private String toEncodedPath(String path) {
		try {
			return new String(Base64Util.encode(path.getBytes("")));
		} catch (UnsupportedEncodingException e) {
			return path ;
		}
	}
	
	/**
	 * Will show more details about the file and provide download capability. Also allow the
	 * ability to unzip the file.
	 * @param file
	 */
	private void showFileDetails(File file, String mountingPoint, String encodedPath) {

		request.setAttribute(unnamed.StringCodec.decode(""), encodedPath) ;
		request.setAttribute(unnamed.StringCodec.decode(""), file) ;
		request.setAttribute("", file.getName()) ;
		request.setAttribute(unnamed.StringCodec.decode(""), FileUtil.formatSize(file.length()) + unnamed.StringCodec.decode("") + FileUtil.formatByteCount(file.length()) + unnamed.StringCodec.decode("")) ;
		request.setAttribute(unnamed.StringCodec.decode(""), FileUtil.formatDate(file.lastModified())) ;

		if (file.getName().toLowerCase().endsWith(unnamed.StringCodec.decode("")))
			request.setAttribute(unnamed.StringCodec.decode(""), "") ;
		else
			request.setAttribute(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("")) ;

		// Check the user's access to the mounting point
		WefFileManagerServer fileServer = new WefFileManagerServer() ;
		request.setAttribute(unnamed.StringCodec.decode(""), "" + fileServer.checkForAccess(request, mountingPoint, 2)) ;
		
		setParentAttributes(resolveRequestFile()) ;
		dispatchToJsp(unnamed.StringCodec.decode("")) ;
	}

	/* Decrypts a single file of an encrypted folder into a temporary folder. If the file is not
	 * encrypted or cannot be decrypted, the original file is returned. */
	private File decryptIfEncrypted(RequestFileHolder requestFile) {
		if (UserManager.getInstance().isFolderEncrypted(requestFile.mountingPoint, worker.getCurrentUserName())) {
			if (requestFile.file.isFile()) {
				File tempPath = TempFileManager.getInstance().createTempDirectory() ;
				File toBeSentFile = new File( tempPath, requestFile.file.getName()) ;
				try {
					java.nio.file.Files.copy(requestFile.file.toPath(), toBeSentFile.toPath()) ;
					
					int errorCode ;
					if ((errorCode = new AesFileCipher().decryptFile(toBeSentFile, ConfigStore.getInstance().getEncryptionKey())) == 1) {
						LoggingFW.log(10000, this, unnamed.StringCodec.decode("")) ;
						return toBeSentFile ;
					}
					else if (errorCode == -4)
						LoggingFW.log(30000, this, unnamed.StringCodec.decode("")) ;
					else
						LoggingFW.log(30000, this, unnamed.StringCodec.decode("") + errorCode + unnamed.StringCodec.decode("") + requestFile.file);
				} catch (IOException e) {
					LoggingFW.log(30000, this, unnamed.StringCodec.decode("")) ;
				}
			} 
			else {
				LoggingFW.log(30000, this, unnamed.StringCodec.decode("")) ;
			}
		}
		return requestFile.file ;
	}

	/**
	 * 
	 * @param value
	 * @param truncate If this value is true, then the parent path is returned encoded.
	 * 					If this value is false, then the parent path is returned as is. 
	 * @return the parent folder of the path specified.
	 */
	private String parentPathOf( String value, boolean truncate) {
		
		if (value == null)
			return "" ;
		
		if (value.endsWith(unnamed.StringCodec.decode("")))
			return value ;
		
		String text = new File(value).getParentFile().getPath();
		if (truncate)
			return toEncodedPath(text) ;
		return text ;
	}

	/**
	 * Show message to the user 
	 * @param message
	 */
	private void showMessage(String message) {
		request.setAttribute(unnamed.StringCodec.decode(""), message) ;
		dispatchToJsp(unnamed.StringCodec.decode("")) ;
	}
	
	/**
	 * Show error message to the user 
	 * @param message
	 */
	private void showError(String message) {
		request.setAttribute(unnamed.StringCodec.decode(""), message) ;
		dispatchToJsp(unnamed.StringCodec.decode("")) ;
	}
	
	/** Read the file and folder and mounting point information from the path */
	private RequestFileHolder resolveRequestFile() {
		RequestFileHolder requestFile = new RequestFileHolder() ;

		String encodedPath = decodePath(request.getParameter(unnamed.StringCodec.decode("")) );
		WefFileManagerServer fileServer = new WefFileManagerServer() ;
		
		requestFile.mountingPoint = truncateAtDollar(encodedPath, true) ;
		requestFile.relativePath = encodedPath.substring(requestFile.mountingPoint.length());
		File absolutePath = fileServer.getAbsolutePathFromMountingPoint(request, requestFile.mountingPoint) ;
		requestFile.file = new File(absolutePath, requestFile.relativePath.toString()) ;
		if (absolutePath != null && !isWithinFolder(absolutePath, requestFile.file))
			throw new SecurityException("Path is outside of its mounting point: " + requestFile.relativePath) ;

		requestFile.requestPath = encodedPath;

		return requestFile ;
	}

	/** Checks that the given file, once resolved, lies inside the given base folder. */
	private boolean isWithinFolder(File baseFolder, File file) {
		try {
			String basePath = baseFolder.getCanonicalPath() ;
			String filePath = file.getCanonicalPath() ;
			if (filePath.equals(basePath))
				return true ;
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator ;
			return filePath.startsWith(prefix) ;
		} catch (IOException e) {
			return false ;
		}
	}

	/** 
	 * Decodes the encoded path of the request.
	 * @param path
	 * @return the decoded path
	 */
	private String decodePath( String path ) {
		try {
			return new String(Base64Util.decode(path.toCharArray()), "") ;
		}
		catch (UnsupportedEncodingException e) {
			// we return the original value
			return path ;
		} 
	}
	
	/** Prepares a File/Folder holder for operating system access. Parent means calculate 
	 * the parent path of the passed in path. */
	private class RequestFileHolder {
		private File file ;
		private String relativePath ;
		private String mountingPoint ;
		private String requestPath ;
		
		private String getRequestParentPath() {
			
			if (this.requestPath == null)
				return "" ;
			
			File f = new File(requestPath) ;
			if (f.getParentFile() != null) 
				return f.getParentFile().getPath() ;
			return "" ; 				
		}
		
		private String getParentPath() {
			
			if (this.relativePath == null)
				return "" ;
			
			File f = new File(relativePath) ;
			if (f.getParentFile() != null) 
				return f.getParentFile().getPath() ;
			return "" ; 				
		}
		
		/**
		 * Return a new RequestHolder that refers to the parent folder of the current folder.
		 * @return If the current folder has no parent (that is this object is referring to the root of a
		 * mounting folder, then null is returned. 
		 */
		private RequestFileHolder getParentHolder() {
			RequestFileHolder parentHolder = new RequestFileHolder() ;
			
			if ("".equals(this.relativePath))
				return null ;
			
			parentHolder.mountingPoint = this.mountingPoint ;
			File f = new File(this.relativePath) ;
			if (f.getParent() == null)
				parentHolder.relativePath = "" ;
			else
				parentHolder.relativePath = f.getParent() ;
			parentHolder.file = this.file.getParentFile() ;

			parentHolder.requestPath = getRequestParentPath() ;
			
			return parentHolder ;
		}
	}	
	
	/**
	 * Generates the session token that is used by the Mobile Client and several Web Services. 
	 */
	private String createSessionToken() {
		char[] dictionary = unnamed.StringCodec.decode("").toCharArray();

		long value = FileUtil.randomInt(0, Integer.MAX_VALUE) * 4931L ;

		/* Add character from dictionary to a uuid generated value */
		StringBuffer uuid = new StringBuffer() ;
		for (int i = 0; i < 20; i++) {
			int idx = FileUtil.randomInt(0, dictionary.length - 1);
			uuid.append(dictionary[idx]);
		}
		
		/* Append with current timestamp and generate a token that depends on the timestamp */
		if (System.getProperty(unnamed.StringCodec.decode("")) == null) {
			System.setProperty(unnamed.StringCodec.decode(""), System.currentTimeMillis() + "") ;
		}
		String salt = System.getProperty(unnamed.StringCodec.decode("")) ;
		uuid.append(unnamed.StringCodec.decode("")).append(salt);
		
		// Generate a session token now
		String sessionToken = value + "" + uuid.toString() + "" + uuid.toString().hashCode() * 4999L + "" + salt ;
		return sessionToken ;
	}
	
	/**
	 * @return The user currently logged into the application or null if unable to get one
	 */
	private UserHolder getCurrentUser() {
		
		String login = worker.getCurrentUserName() ;
		return UserManager.getInstance().fetchUserByLogin(login) ;
	}
		
	/**
	 * Set the parent paths in case the app wants to take the user up the tree
	 * 
	 * @param requestFile
	 */
	private void setParentAttributes(RequestFileHolder requestFile) {
		
		String path = "" ;
		if (requestFile.relativePath.trim().length() == 0) 
			path = unnamed.StringCodec.decode("") ;
		else
			path = unnamed.StringCodec.decode("") + parentPathOf(requestFile.requestPath, true)  ;
		request.setAttribute(unnamed.StringCodec.decode(""), path) ;
		
		request.setAttribute(unnamed.StringCodec.decode(""), unnamed.StringCodec.decode("") ) ;
	}
	
	/** If the passed in path contains just part of the path, then this function truncates the path and returns
	 * us the part of it that is relevant.
	 * @param path The truncated path
	 * @param addTrailingDollar Whether to add trailing dollar sign 
	 * @return */
	private String truncateAtDollar( String path, boolean addTrailingDollar ) {
		if (path == null) 
			return "" ;

		int position = path.indexOf('$') ;
		if (position > 0)
			return path.substring(0, position + (addTrailingDollar ? + 1: 0)) ;
		else 
			return path ;
	}
}
