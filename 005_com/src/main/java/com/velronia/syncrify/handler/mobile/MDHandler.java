package com.velronia.syncrify.handler.mobile;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.bean.ActivityBean;
import com.velronia.syncrify.bean.FileFolderHolder4MobileDevices;
import com.velronia.syncrify.d.ActiveClientRegistry;
import com.velronia.syncrify.fileserver.SyncrifyFileServer;
import com.velronia.syncrify.handler.Activity;
import com.velronia.syncrify.protocol.ClientStatusConfig;
import com.velronia.syncrify.reports.LastRunReport;
import com.velronia.syncrify.reports.ReportFactory;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.AdminNotifier;
import com.velronia.syncrify.util.ServerIdentity;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.RepositoryMetaUpdater;
import com.velronia.syncrify.util.RepositoryStats;
import com.velronia.syncrify.util.SessionRegistry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import unnamed.StringDecoder;

public class MDHandler extends BaseRequestHandler{
		
	public static final String VERSIONED_FILE_REQUESTED_VER = "";
	public static final String VERSIONED_FILE_NAME = "";
	
	public static final String ENC_PASS_SESSION_ATTR = "";
	
					
	
	private class RequestFileHolder{
		private String relativePath;
		private String requestPath;
		private String mountPoint;
		private File file;
		
		/**
		 * Returns profile name
		 */
		public String getProfileName(){
			if(mountPoint == null){
				return "";
			} else {
				return mountPoint.endsWith(StringDecoder.decode(""))? mountPoint.substring(0, mountPoint.length() - 1) : mountPoint;
			}
		}
		
		/**
		 * Returns parent file
		 */
		private File getParentFile2(){
			if(file == null){
				return null;
			} else {
				
				return file.getParentFile();
			}
		}
		
		/**
		 * Returns Request's parent path
		 */
		private String getRequestParentPath(){
			if(requestPath == null){
				return "";
			} else {
				File f = new File(requestPath); 
				return f.getParentFile() == null ? "" : f.getParentFile().getPath();
			}
		}
	}
	
	
	/**
	 * Composes and emails the file specified in the request
	 */
	private void emailFile(){
		
		RequestFileHolder holder = buildRequestHolder();
		String subject	= request.getParameter("");
		String body		= request.getParameter("");
		String email	= request.getParameter("");
		
		if(body == null || body.trim().length() == 0 || email == null || email.trim().length() == 0){
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
			request.setAttribute( StringDecoder.decode(""), holder.file.getName());
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		DefaultUserHolder userHolder;
		if((userHolder = getCurrentUser()) == null){
			request.setAttribute( StringDecoder.decode(""),  StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
			request.setAttribute( StringDecoder.decode(""), holder.file.getName());
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		List<File> attachments = new ArrayList<File>(5);
		
			//--------------------------------------------------------------------------------------
			// When an encryption password is stored in the session, the file is
			// decrypted into a temporary file which is attached instead.
			//--------------------------------------------------------------------------------------
			if(request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(holder.getProfileName())) != null){
				File emailable = decryptToTempFile(holder, request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(holder.getProfileName())).toString());
				if(emailable == null){
					// Temp file was not created error was emitted by decryptToTempFile
					// Do nothing more
					return;
				} else {
					// Emailable file was created
					attachments.add(emailable);
				}
			} else {
				attachments.add(holder.file);
			}

		try{
				String messageBody = StringDecoder.decode("") + email + StringDecoder.decode("");
			
				new AdminNotifier().deliver(
						userHolder.getEmailRecipient()	
						, userHolder.getFullName()	
						, body						
						, ""				
						, ""				
						, subject							
						, messageBody	
						, attachments		
						, true							
						, true							
						, true);						
		
		} catch (VelroniaException e){
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			
		}
		
		showStatus(StringDecoder.decode(""));		
	}
	
	/**
	 * Cancels a job that is in progress 
	 *
	 */
	private void cancelTask(){
		String status				= request.getParameter( StringDecoder.decode(""));
		String profileName			= request.getParameter( "");
		ClientStatusConfig config	= ActiveClientRegistry.getInstance().getClient(profileName);
		
		if(config != null){
			if(config.getProtocolVersion() == 1){
				config.setProtocolVersion(3);
				config.setStatusMessage(status);
			}	
		}
		showActivity();
	}

	@Override
	public boolean handle() {
		DefaultUserHolder user				= getCurrentUser();	
		String action						= request.getParameter( StringDecoder.decode(""));
		
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));

		if(action != null && action.equals( StringDecoder.decode(""))){
			processFileRequest(user);

		} else if (action != null && action.equals( StringDecoder.decode(""))){
			showFileInfo();
			
		} else if (action != null && action.equals( StringDecoder.decode(""))){
			downloadFile(user);
			
		} else if (action != null && action.equals( StringDecoder.decode(""))){
			emailFile();

		} else if (action != null && action.equals(StringDecoder.decode(""))){
			// Delete file and show directory
			deleteFileAndList();
			
		} else if (action != null && action.equals(StringDecoder.decode(""))){
			// Set password
			verifyAndStorePassword(user);
			
		} else if (action != null && action.equals(StringDecoder.decode("")) && worker.getAuthorizationLevel() == 2){
			showActivityStatus();
			
		} else if (action != null && action.equals(StringDecoder.decode("")) && worker.getAuthorizationLevel() == 2){
			showConfig();

		} else if (action != null && action.equals(StringDecoder.decode("")) && worker.getAuthorizationLevel() == 2){
			showJobDetails();

		} else if (action != null && action.equals(StringDecoder.decode("")) && worker.getAuthorizationLevel() == 2){
			cancelTask();

		} else if (action != null && action.equals(StringDecoder.decode("")) && worker.getAuthorizationLevel() == 2){
			pauseTask();
			
		} else if (action != null && action.equals(StringDecoder.decode("")) && worker.getAuthorizationLevel() == 2){
			updateSetting();

		} else if (action != null && action.equals(StringDecoder.decode("")) && worker.getAuthorizationLevel() == 2){
			showReport(true);

		} else if (action != null && action.equals(StringDecoder.decode("")) && worker.getAuthorizationLevel() == 2){
			showReport(false);

		} else if (worker.getAuthorizationLevel() != 2){
			listMountingPoints(user);

		} else  {
			// Any other request from the admin shows the activity page
			showActivity();

		} 
		
		return true;
	}

	/**
	 * Creates a temporary file, decrypts requested file into the temporary file and returns
	 * the temporary file.
	 * 
	 * @param holder	holder of the encrypted file
	 * @param password	encryption password
	 * @return Temporary File  containing decrypted data
	 */

	private File decryptToTempFile(RequestFileHolder holder, String password){
		File encryptedFile = holder.file;
		String tempDir = request.getSession().getId() + "" + encryptedFile.getName();
		File tmpFile = new File("", tempDir);
		if(!tmpFile.getParentFile().exists()) tmpFile.getParentFile().mkdirs();
		
		AesFileCipher cipher = new AesFileCipher(null);
		
		long originalLength;
		try {
			
			originalLength = cipher.readOriginalLength(encryptedFile, password.hashCode());

			if(originalLength == -1L){
				send404();
				return null;
			} else if(originalLength == -2L){
				showMessage( StringDecoder.decode(""));
				return null;
			} else if(originalLength == -3L){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
				return null;
			} else if(originalLength == -4L){
				showMessage( StringDecoder.decode(""));
				return null;
			} else {
				// Password accepted, decrypt into the temporary file
				cipher.processFile(encryptedFile, tmpFile, password, false);
				return tmpFile;
			}
		} catch (IOException e) {
			showMessage(StringDecoder.decode("") + e.getMessage());
			return null;
		} catch (VelroniaException e) {
			showMessage(StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	private DefaultUserHolder getCurrentUser(){
		String userName				= worker.getCurrentUserName();
		
		return UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
	}
	
	private void showMessage(String message){
		request.setAttribute( StringDecoder.decode(""), message);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	
	/**
	 * Shows file details
	 * @param f				Resource (file or folder)
	 * @param mountPoint	Name of the home directory(aka mounting point)
	 * @param requestPath	Requested path (excluding base path, mounting point)
	 */
	private void showFileDetails( File f, String mountPoint, String requestPath ){
		request.setAttribute( StringDecoder.decode(""), requestPath);
		request.setAttribute( StringDecoder.decode(""), f);
		request.setAttribute( StringDecoder.decode(""), f.getName());
		request.setAttribute( StringDecoder.decode(""), CommonUtil.formatSize(f.length()) + StringDecoder.decode("") + CommonUtil.getSizeUnit(f.length()) + StringDecoder.decode(""));
		request.setAttribute( StringDecoder.decode(""), CommonUtil.formatDate(f.lastModified()));

		setParentPath(buildRequestHolder());
	
		dispatchToJsp(StringDecoder.decode(""));
	}


	/**
	 * displays the jobs that are currently running
	 */
	private void showActivityStatus(){
		ActivityBean activityBean = new Activity().getActivityBean(true);
		request.setAttribute(StringDecoder.decode(""), activityBean);
		dispatchToJsp(StringDecoder.decode(""));
	}
	

	/**
	 * displays the last report
	 */
	private void showReport(boolean showSuccess){
			
		LastRunReport report = ReportFactory.getInstance().getLastRunReport(null);
		if(showSuccess){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), report.getSucceededRecords());
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));			
			request.setAttribute(StringDecoder.decode(""), report.getFailedRecords());
		}
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * lists the readable mounting points, i.e. the virtual names for each physical folder
	 * 
	 * @param user
	 */
	private void listMountingPoints(DefaultUserHolder user){

		MountingPoint[] mountingPoints;
		List<FileFolderHolder4MobileDevices> resourcesList;
		try {
			mountingPoints = FileManager.getInstance().getMountingPoints(request);
		} catch (AFEException e) {
			mountingPoints = null;
			LoggingFW.log(40000, this, StringDecoder.decode("") + user.getLogin());
		}
		
		resourcesList = new ArrayList<FileFolderHolder4MobileDevices>();
		if(mountingPoints != null){
			for (int i = 0; i < mountingPoints.length; i++) {
				if (mountingPoints[i].isReadAllowed()) {
					
					String base64EncodedPath = encodePath(mountingPoints[i].getPath()); 
					FileFolderHolder4MobileDevices folder = new FileFolderHolder4MobileDevices();
					folder.setFile(false);

					folder.setName(mountingPoints[i].getFriendlyName());
					folder.setPath(base64EncodedPath);					
					
					resourcesList.add(folder);

				}
			}
		}

		request.setAttribute( StringDecoder.decode(""), resourcesList);

		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * 
	 * @return mount point(aka home directory)
	 * @param requestedPath		Path specified in the HTTP Request
	 * @param keepSeparator		If true keeps the '$' separator at the end
	 */
	private String getMountPrefix(String requestedPath, boolean keepSeparator){
		if (requestedPath == null) return "";

		int indexOfLastSlash = requestedPath.indexOf('$');
		if(indexOfLastSlash > 0 ) {
			return requestedPath.substring(0, keepSeparator ? indexOfLastSlash + 1 : indexOfLastSlash);
		} else {
			return requestedPath;
		}
	}
	
	/**
	 * Pauses an on-going job
	 */
	private void pauseTask() {
		String profileName				= request.getParameter( "");
		String status					= request.getParameter( "");
		ClientStatusConfig config		= ActiveClientRegistry.getInstance().getClient(profileName);
		
		if(config != null) {
			if (config.getProtocolVersion() == 1) {
				config.setProtocolVersion(2);
				config.setStatusMessage(status);
			}
		}
		showActivity();	
	}
	/**
	 * Set parent url according to the current path 
	 * @param holder	requested file
	 *
	 */
	private void setParentPath(RequestFileHolder holder){
		String parentPath;
		if (holder.relativePath.trim().length() == 0) {
			parentPath = StringDecoder.decode("");
		} else {
				parentPath = StringDecoder.decode("") + getParentPath(holder.requestPath, true);
		}
		
		request.setAttribute( StringDecoder.decode(""), parentPath);
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));

	}
	
	private void updateSetting(){
		int mode = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		SessionRegistry.getInstance().setStatusMode(mode);	
		showActivity();
	}
	
	/**
	 * Creates and populates a holder for requested file
	 * 
	 * @return RequestFileHolder object
	 */
	private RequestFileHolder buildRequestHolder(){
		RequestFileHolder holder = new RequestFileHolder();
		String requestPath 		= decodePath(request.getParameter(StringDecoder.decode("")));
		SyncrifyFileServer fServer = new SyncrifyFileServer();
		
		holder.mountPoint 		= getMountPrefix(requestPath, true);
		holder.relativePath 	= requestPath.substring(holder.mountPoint.length());
		File actualHomeDir 		= fServer.getAbsolutePathFromMountingPoint(request, holder.mountPoint);
		holder.file 			= new File(actualHomeDir,  holder.relativePath.toString());
		holder.requestPath		= requestPath;
		if(!isWithinFolder(actualHomeDir == null ? new File("") : actualHomeDir, holder.file)){
			throw new IllegalArgumentException("Requested path is outside of the home directory");
		}
		return holder;
	}
	
	/**
	 * Checks whether a file resolves to a location inside the given folder
	 * 
	 * @param base	Folder the file must reside in
	 * @param f		File to check
	 * @return true if the file is the folder itself or located below it
	 */
	private static boolean isWithinFolder(File base, File f){
		try {
			String basePath = base.getCanonicalPath();
			String filePath = f.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * downloads a file to the caller
	 * @param user
	 */
	private void downloadFile(DefaultUserHolder user){
		
		RequestFileHolder holder = buildRequestHolder();
		File downloadable = holder.file;

		if(request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(holder.getProfileName())) != null){
			// It is encrypted, read the transient encrypted password assigned to session
			// by user and decrypt the file
			
			
			File decrypted = decryptToTempFile(holder, request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(holder.getProfileName())).toString());
			if(decrypted != null){
				serveFile(decrypted, true, downloadable.getName() );
			}
			
		} else {
			// No key found, just return the file
			serveFile(downloadable, true);
		}
		
	
	}
	
	/**
	 * Returns the parent path of the path specified
	 * 
	 * @param path Current requested path
	 * @param url true if return url instead of path
	 * @return parent path of the path specified, blank string if path is null
	 */
	private String getParentPath(String path, boolean url){
		if( path == null ) return "";
		if( path.endsWith(StringDecoder.decode("")) ) return path;
		File f = new File(path);
		path =  f.getParentFile().getPath();
		return url ? encodePath(path) : path ;
	}
	
	/**
	 * Returns the name of the session variable that carries the encryption
	 * password for the profile's HOME directory.
	 * 
	 * @param profileName	profile name
	 * 
	 * @return Name of the variable that carries the encryption password
	 * for the profile's HOME directory
	 * 
	 */
	public static String getSessionVarNameForEncryptionPwd(String profileName){
		if(profileName == null){
			return "";
		} else{
			if(profileName.endsWith(StringDecoder.decode(""))){
				return ENC_PASS_SESSION_ATTR + profileName;
			} else {
				return ENC_PASS_SESSION_ATTR + profileName + StringDecoder.decode("");
				
			}
		}
	}

	/**
	 * shows config
	 */
	private void showConfig(){
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Creates a list of files folders, sorted by name depending on a system property, and forwards to JSP.
	 * @param folder	File object representing the folder
	 * @param baseFolder	Mounting point 
	 * @param requestPath	Requested path
	 */
	private void listDirectory(File folder, String baseFolder, String requestPath) {
		// Add other folders
		File[] files = folder.listFiles();
		
		if(files != null){
			if(System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						try { 
							return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
						} catch (Throwable e) { }
						return 0;
					}
				});
			}
		}
		
		List<FileFolderHolder4MobileDevices> resourcesList = new ArrayList<FileFolderHolder4MobileDevices>();
		
		addEntries(requestPath, files, resourcesList, false); // Add the folders first
		addEntries(requestPath, files, resourcesList, true); // Files last
		
		setParentPath(buildRequestHolder());
		request.setAttribute( StringDecoder.decode(""), resourcesList);
	
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Shows details of the file requested
	 */
	private void showFileInfo(){
		
		RequestFileHolder holder = buildRequestHolder();
		
		setParentPath(holder);
		request.setAttribute( StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		request.setAttribute( StringDecoder.decode(""), holder.file.getName());
		request.setAttribute("", request.getSession().getAttribute(StringDecoder.decode("")));
		
		String name = StringDecoder.decode("") + holder.file.getName();
		String path = holder.file.getName() + StringDecoder.decode("");
		
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute("", name);
		request.setAttribute("", path); 

		
		dispatchToJsp(StringDecoder.decode(""));
		
	}
		
	
	private void showStatus(String message){
		request.setAttribute(StringDecoder.decode(""), message);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * displays the activity page
	 */
	private void showActivity(){
		ActivityBean activityBean = new Activity().getActivityBean(true);
		request.setAttribute(StringDecoder.decode(""), activityBean);
		request.setAttribute( StringDecoder.decode(""), ActiveClientRegistry.getInstance().getActiveClients());

		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * lists a directory if the path is a folder or
	 * shows file information if the path is a file
	 * @param user
	 */
	private void processFileRequest(DefaultUserHolder user){
		RequestFileHolder holder = buildRequestHolder();
		
		RepositoryStats stats;
		
		if (
				holder.relativePath.trim().length() == 0 && // No mount specified
				(stats = new RepositoryMetaUpdater().computeUserUsage(user, holder.getProfileName())) != null &&
				stats.isEncrypted() && // Encrypted account
				(String)request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(holder.getProfileName())) == null // Transient password doesn't exist
				){

			if(!holder.mountPoint.startsWith("")){
				// Encrypted folder without a stored password, ask for the password
				dispatchToJsp(StringDecoder.decode(""));
				return;
			} else {
				// Otherwise store the default password in the session
				request.getSession().setAttribute(getSessionVarNameForEncryptionPwd(holder.getProfileName()), ServerIdentity.getInstance().getEncryptionKey());
			}
		}

		if(holder.file.isDirectory()){
			listDirectory(holder.file, holder.mountPoint, holder.requestPath);
		} else if (holder.file.isFile()){
			showFileDetails(holder.file, holder.mountPoint, request.getParameter(StringDecoder.decode("")));
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + holder.requestPath);
			listMountingPoints(user);
		}
	}
	/**
	 * shows details of an active job
	 */
	private void showJobDetails(){
		String profileName;
		if((profileName = request.getParameter("")) == null){
			showMessage(StringDecoder.decode(""));
			return;
		} else {
			ClientStatusConfig config = ActiveClientRegistry.getInstance().getClient(profileName);
			if(config == null){
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			} else {
				request.setAttribute(StringDecoder.decode(""), config.getActiveClientDetail());
			}
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * returns a decoded path.
	 * @param path		Encoded path
	 * @return	Decoded path
	 */
	private String decodePath(String path){
		try {
			return new String(Base64FileUtil.decodeBase64(path.toCharArray()), "");
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}
	/**
	 * returns encoded path. 
	 * @param path
	 * @return encoded path. If it fails to encode the path, the given path is returned as is
	 */
	private String encodePath(String path){
		try {
			return new String(Base64FileUtil.encodeBase64(path.getBytes("")));
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}
	
	/**
	 * deletes a file and shows the directory contents
	 * @see #listDirectory(File, String, String)
	 */
	private void deleteFileAndList(){
		
		RequestFileHolder holder = buildRequestHolder();

		File f = holder.file;
		f.delete();
		
		listDirectory(holder.getParentFile2(), holder.mountPoint, holder.getRequestParentPath());
		return;
			
	}
	
	/**
	 * adds file/folder entries to the list of resources for display
	 * @param baseFolder Name of the home directory
	 * @param files array of files
	 * @param resourcesList list of resources for display
	 * @param selectFiles	true if the files are to be added, else folders
	 */
	private void addEntries(String baseFolder, File[] files, List<FileFolderHolder4MobileDevices> resourcesList, boolean selectFiles){
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() != selectFiles) { 
				continue;
			}
			FileFolderHolder4MobileDevices folder = new FileFolderHolder4MobileDevices();
			if (!(files[i].getName().endsWith("") || 
					files[i].getName().endsWith("") ||
					files[i].getName().endsWith(FileVersion.suffix) ) ) {
				
				String encodedPath = encodePath(baseFolder + "" + files[i].getName());
				
				folder.setFile(selectFiles);
				folder.setName(files[i].getName());
				folder.setPath(encodedPath);
				resourcesList.add(folder);
			} 
		}
	}
	/**
	 * verify the specified password on the encrypted file, if validated, 
	 * store the password in the session variable and list files/folders.
	 * If password doesn't validate, error is shown.
	 * 
	 * @param user
	 */
	private void verifyAndStorePassword(DefaultUserHolder user){
		RequestFileHolder holder = buildRequestHolder();
		String password = request.getParameter("");
		File file = CommonUtil.findVerificationFile(holder.file);
		long originalLength;
		originalLength = new AesFileCipher(null).readOriginalLength(file, password.hashCode());

		if(originalLength == -1L){
			showMessage(StringDecoder.decode(""));
			return;
		} else if(originalLength == -2L){
			showMessage( StringDecoder.decode(""));
			return;
		} else if(originalLength == -3L){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		} else if (originalLength == -4L){
			showMessage(StringDecoder.decode(""));
			return;
		}


		request.getSession().setAttribute(getSessionVarNameForEncryptionPwd(holder.getProfileName()), password);
		processFileRequest(user);
		return;
	}
}
