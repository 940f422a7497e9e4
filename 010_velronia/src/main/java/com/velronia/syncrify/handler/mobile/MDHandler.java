package com.velronia.syncrify.handler.mobile;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.syncrify.bean.ActivityBean;
import com.velronia.syncrify.bean.FileFolderHolder4MobileDevices;
import com.velronia.syncrify.audit.SyncrifyFileManagerServer;
import com.velronia.syncrify.handler.Activity;
import com.velronia.syncrify.ping.PingData;
import com.velronia.syncrify.reports.ReportFactory;
import com.velronia.syncrify.reports.RunRecordHolder;
import com.velronia.syncrify.session.ClientSessionManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.DiskUsageMetaUpdater;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.MailSender;
import com.velronia.syncrify.util.TransferStats;
import com.velronia.syncrify.util.ServerIdentity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Handles the requests from mobile devices.
 */
public class MDHandler extends PageHandler {

	public static final String VERSIONED_FILE_NAME 		= "";
	public static final String ENC_PASS_SESSION_ATTR		= "";
	public static final String VERSIONED_FILE_REQUESTED_VER= "";

	/**
	 * This is the main handler method. This calls different methods
	 * based on the request.
	 */
	@Override
	public boolean handle() {

		DefaultUserHolder user = getCurrentUser();
		String command = request.getParameter(StringDecoder.decode(""));
		
		// Initialize the page attributes
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Now check why it is called
		if ( command!=null && command.equals(StringDecoder.decode(""))) {
			browseFiles(user);
		} else if ( command!=null && command.equals(StringDecoder.decode(""))) {
			showFileVersions();
		} else if ( command!=null && command.equals(StringDecoder.decode(""))) {
			downloadFile(user);			
		} else if ( command!=null && command.equals(StringDecoder.decode(""))){
			sendEmail();			
		} else if ( command!=null && command.equals(StringDecoder.decode(""))){
			deleteAndList();
		} else if ( command!=null && command.equals(StringDecoder.decode(""))){
			verifyEncryptionPassword(user);
		} else if ( command!=null && command.equals(StringDecoder.decode("")) && worker.getStatus()==2){
			showActivity();			
		} else if ( command!=null && command.equals(StringDecoder.decode("")) && worker.getStatus()==2){
			showAppConfig();			
		} else if ( command!=null && command.equals(StringDecoder.decode("")) && worker.getStatus()==2){			
			showItem();
		} else if ( command!=null && command.equals(StringDecoder.decode("")) && worker.getStatus()==2){			
			setItemState();
		} else if ( command!=null && command.equals(StringDecoder.decode("")) && worker.getStatus()==2){			
			updateStatus();
		} else if ( command!=null && command.equals(StringDecoder.decode("")) && worker.getStatus()==2){			
			applySetting();
		} else if ( command!=null && command.equals(StringDecoder.decode("")) && worker.getStatus()==2){			
			showReport(true);
		} else if ( command!=null && command.equals(StringDecoder.decode("")) && worker.getStatus()==2){			
			showReport(false);
		} else if (worker.getStatus()==2) {
			showActivityStatus();
		} else {			// default
			listMountPoints(user);
		}

		return true;
	}
	
	/**
	 * Decodes the given encoded string. The string is assuemd to be base64 encoded.
	 * If an error occurs then original value is returned
	 * 
	 * @param encodedPath Encoded string
	 * @return Decoded string or original &encodedPath if an error occurs
	 */
	private String decodeRequestPath(String encodedPath ) {
		String decodedPath = null;
		try {
			decodedPath = new String(Base64Codec.decode(encodedPath.toCharArray()), "");
		} catch (UnsupportedEncodingException e) {
			decodedPath = encodedPath;
		}
		
		return decodedPath;
	}

	/**
	 * Returns the name of the session variable in which the encryption password
	 * entered for the given profile is stored.
	 * 
	 * <P>This method is also used by JSP to get the session variable name where
	 * the encryption password entered by the user is stored.
	 *  
	 * @param profileName Name of the profile
	 * 
	 * @return String Session variable name for storing encryption password
	 */
	public static String getSessionVarNameForEncryptionPwd(String profileName) {
		String sessionVar = "";
		if ( profileName == null ) 
			return sessionVar;
		
		if (profileName.endsWith( StringDecoder.decode("") ) )
			sessionVar = ENC_PASS_SESSION_ATTR + profileName;
		else
			sessionVar = ENC_PASS_SESSION_ATTR + profileName + StringDecoder.decode("");

		return sessionVar;		
	}

	/**
	 * Returns the parent folder of the given path. If <code>encode</code> is
	 * <code>true</code> then parent path is encoded using the Base64 encoding
	 * algorithm. An empty value is returned if the path is <code>null</code>.
	 * 
	 * @param encode Should the path be encoded?
	 * @return Parent path. Parent path is encoded using Base64 algoritm
	 */
	private String parentPathOf(String path, boolean encode) {
		if ( path == null ) {
			return "";
		}

		if (path.endsWith( StringDecoder.decode("") )) {
			return path;
		}

		File parentFile = new File(path).getParentFile();
		String parentPath = parentFile.getPath();
		if (encode)
			parentPath = reencode( parentPath);

		return parentPath;
	}

	/**
	 * Returns the mounting point of the given path. If the <code>encode</code>
	 * is true then the trailing '$' is kept in the mounting point.
	 * 
	 * @param encode Should the trailing '$' be kept?
	 * @return Mounting point
	 */
	private String mountPointOf(String path , boolean encode) {
		if ( path == null ) {
			return "";
		}
		
		String mountPoint = path;
		int index = path.indexOf('$');
		if ( index > 0 ) {
			mountPoint = path.substring(0, encode ? index+1 : index);			
		}
		return mountPoint;
	}

	/**
	 * Verifies the password entered by the user. If the password is correct
	 * then it is stored in the session and user's data is shown in the
	 * browser.
	 * 
	 * @param user Current user
	 */
	private void verifyEncryptionPassword(DefaultUserHolder user) {

		RequestFileHolder requestFileHolder = buildRequestHolder();
		String encryPassword = request.getParameter("");

		File fileToInspect = FileUtil.resolveFile(requestFileHolder.file);

		// Negative lengths are error codes
		AesFileCipher aesFileCipher = new AesFileCipher(null);
		long sizeOfEncFile = aesFileCipher.getOriginalLength(fileToInspect, encryPassword.hashCode());
		if ( sizeOfEncFile == -1L ) {
			showMessage(StringDecoder.decode(""));
			return;
		}
		if ( sizeOfEncFile == -2L) {
			showMessage(StringDecoder.decode(""));
			return;
		}		
		if ( sizeOfEncFile == -3L) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		if ( sizeOfEncFile == -4L) {
			showMessage(StringDecoder.decode(""));
			return;
		}

		// Passwords matches so store it in the session var
		request.getSession().setAttribute(getSessionVarNameForEncryptionPwd(requestFileHolder.getProfileName()), encryPassword);
		browseFiles(user);
		
	}

	/**
	 * Returns the user bound to the current session.
	 * 
	 * @return Current session bound user 
	 */
	private DefaultUserHolder getCurrentUser() {
		String userName = worker.getLogin();
		
		DefaultUserHolder users = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
		return users;
	}

	/**
	 * Dispatches request to JSP to show the versioned files
	 */
	private void showFileVersions() {
		
		RequestFileHolder requestFileHolder = buildRequestHolder();
		showDescription(requestFileHolder);
		
		request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), requestFileHolder.file.getName()); // Plain text
		request.setAttribute(ENC_PASS_SESSION_ATTR, request.getSession().getAttribute(StringDecoder.decode("")) );

		String description = requestFileHolder.file.getName() + StringDecoder.decode("");

		String heading = StringDecoder.decode("") + requestFileHolder.file.getName();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), heading);
		request.setAttribute("", description);
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Builds the request file holder object. 
	 * 
	 */
	private RequestFileHolder buildRequestHolder() {
		RequestFileHolder requestFileHolder 	= new RequestFileHolder();
		String requestPathURLEncoded 	= request.getParameter(StringDecoder.decode(""));
		String requestPath 				= decodeRequestPath(requestPathURLEncoded);
		
		SyncrifyFileManagerServer afeServer = new SyncrifyFileManagerServer();
		
		requestFileHolder.mountPoint 		= mountPointOf( requestPath, true);
		requestFileHolder.relativePath 		= requestPath.substring(requestFileHolder.mountPoint.length());
		File mountPointPath = afeServer.getAbsolutePathFromMountingPoint(request, requestFileHolder.mountPoint);
		requestFileHolder.file 				= new File(mountPointPath, requestFileHolder.relativePath.toString()); 
		if ( !isWithin(mountPointPath, requestFileHolder.file) ) {
			throw new IllegalArgumentException("Requested path is outside of its mounting point");
		}
		requestFileHolder.requestPath		= requestPath;
		return requestFileHolder;
	}

	/**
	 * Checks whether the target file lies inside the given base folder.
	 *
	 * @param base Base folder; <code>null</code> means the working folder
	 * @param target File to check
	 * @return <code>true</code> if the target is the base folder or lies below it
	 */
	private static boolean isWithin(File base, File target) {
		Path basePath = (base == null ? new File("") : base).toPath().toAbsolutePath().normalize();
		Path targetPath = target.toPath().toAbsolutePath().normalize();
		return targetPath.startsWith(basePath);
	}

	/**
	 * Dispatches a request to show the message to the user
	 * @param message Message to be dispayed
	 */
	private void showMessage(String message) {
		request.setAttribute(StringDecoder.decode(""), message);
		dispatchToJsp(StringDecoder.decode(""));
		
	}

	/**
	 * Dispatches a request to show the error to the user
	 * @param message Error to be displayed
	 */
	private void showError(String message) {
		request.setAttribute(StringDecoder.decode(""), message);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Handles request to display the configuration of the selected item
	 */
	private void showItem() {
		// Get the auth token
		String authToken = request.getParameter("");
		
		// If auth token is empty then send message to the main page
		if ( authToken == null ) {
			showMessage(StringDecoder.decode(""));
			return;
		}
		
		// Get the session for the selected item
		PingData sess = ClientSessionManager.getInstance().getClientSession(authToken);
		if ( sess == null ) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		request.setAttribute( StringDecoder.decode(""), sess.toClientDetailBean());
		dispatchToJsp(StringDecoder.decode("")); 
	}
	
	/**
	 * Coverts plain text to encoded text using Base64 algorithm. If an error occurs
	 * then returns the original value
	 * 
	 * @param s String that is to be encoded
	 * @return Base64 encoded value or original string value if an error occurs
	 */
	private String reencode(String s) {
		String encodedString = null;
		try {
			encodedString = new String(Base64Codec.encode(s.getBytes("")));
		} catch (UnsupportedEncodingException e) {
			encodedString = s;
		}
		return encodedString;
	}
	
	/**
	 * Handles request to update the state of a specific item. The state is
	 * stored in the session kept by {@link ClientSessionManager} and this
	 * method only updates the values. It does not perform any action on an item.
	 */
	private void updateStatus() {
		String authToken = request.getParameter("");
		String state = request.getParameter("");
		
		PingData sess = ClientSessionManager.getInstance().getClientSession(authToken);
		if ( sess!= null && sess.getProtocolVersion() == 1 ) {
			sess.setProtocolVersion(2);
			sess.setPayload(state);
		}
		
		showActivityStatus();
	}
	
	/**
	 * Send the email based on the inputs
	 */
	private void sendEmail() {

		RequestFileHolder requestFileHolder = buildRequestHolder();
		String subject = request.getParameter(StringDecoder.decode(""));
		String emailAddresses = request.getParameter("");
		String emailMessage = request.getParameter("");

		if ( emailAddresses == null || emailAddresses.trim().length()==0 ||
				emailMessage == null || emailMessage.trim().length()==0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
			request.setAttribute(StringDecoder.decode(""), requestFileHolder.file.getName());
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		DefaultUserHolder user = getCurrentUser();
		if ( user == null ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
			request.setAttribute(StringDecoder.decode(""), requestFileHolder.file.getName());
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// If the encryption password is in the session then attach the
		// decrypted copy of the file
		List<File> attachments = new ArrayList<File>( 5);
		if ( request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(requestFileHolder.getProfileName())) != null ) {
			File decFile = decryptToSession(requestFileHolder, request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(requestFileHolder.getProfileName())).toString());
			if ( decFile == null )
				return;
			attachments.add( decFile);
		} else {
			attachments.add( requestFileHolder.file);
		}
		
		try {
		
			String message = new StringBuilder( StringDecoder.decode("")).append(emailMessage).
				append( StringDecoder.decode("")).toString();
			new MailSender().sendMail( user.getEmailRecipient(), user.getFullName(),
					emailAddresses, "", "", subject, message, attachments, true, true, true);
	
		} catch (VelroniaException se){
			LoggingFW.log(40000, this, new StringBuilder( StringDecoder.decode("")).append( se.getMessage()).toString());
		}
		
		showError(StringDecoder.decode(""));
		
	}

	
	
	/**
	 * Handles request to display Syncrify's configuration.
	 */
	private void showAppConfig() {
		String xml = AppConfig.getInstance().getStringValue("");
		request.setAttribute( StringDecoder.decode(""), xml);
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Handles request to remove the job with the requested task id
	 */
	private void applySetting() {
		String taskid = request.getParameter(StringDecoder.decode(""));

		JobRegistry.getInstance().removeJob(Integer.parseInt(taskid));
		
		showActivityStatus();
	}
	
	/**
	 * Handles request to set the state of the selected item
	 */
	private void setItemState() {
		String state = request.getParameter(StringDecoder.decode(""));
		String authToken = request.getParameter("");

		PingData sess = ClientSessionManager.getInstance().getClientSession(authToken);
		if ( sess!= null && sess.getProtocolVersion() == 1 ) {
			sess.setProtocolVersion(3);
			sess.setPayload(state);
		}
		
		showActivityStatus();
	}

	/**
	 * Handles request to show the report of all or pending backups
	 */
	private void showReport(boolean isViewingAll) {
		RunRecordHolder recordHolder = ReportFactory.getInstance().getRecordHolder(null);
		
		if ( isViewingAll ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), recordHolder.getRecords());
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), recordHolder.getPendingRecords());
		}
		dispatchToJsp(StringDecoder.decode("")); 
	}
		
	private void showActivityStatus() {
		ActivityBean bean = new Activity().getActivityBean(true);
		request.setAttribute(StringDecoder.decode(""), bean);
		request.setAttribute(StringDecoder.decode(""), ClientSessionManager.getInstance().getActiveClients());
		
		dispatchToJsp( StringDecoder.decode(""));
	}
	
	private void showActivity() {
		ActivityBean bean = new Activity().getActivityBean(true);
		request.setAttribute(StringDecoder.decode(""), bean);
		
		dispatchToJsp( StringDecoder.decode(""));
	}

	/**
	 * Decrypts the encrypted file into a file named after the session id. This
	 * method is called when the user has provided the encryption password for
	 * the file.
	 * 
	 * @param requestFileHolder {@link RequestFileHolder} instance
	 * @param password Encryption password for all of the files
	 * 
	 * @return {@link File} instance that points to the decrypted file. Returns
	 * <code>null</code> if an error occurrs.
	 */
	private File decryptToSession(RequestFileHolder requestFileHolder, String password) {
		
		File srcFile = requestFileHolder.file;
		
		File targetFile = new File(VERSIONED_FILE_REQUESTED_VER, 
				new StringBuilder( String.valueOf(request.getSession().getId()) ).
					append(VERSIONED_FILE_REQUESTED_VER).append(srcFile.getName()).toString());
        if ( !targetFile.getParentFile().exists() ) {
        	targetFile.getParentFile().mkdirs();
        }
		
		AesFileCipher aesFileCipher = new AesFileCipher(null);
		try {
			// Negative lengths are error codes
			long sizeOfEncFile = aesFileCipher.getOriginalLength(srcFile, password.hashCode());
			if ( sizeOfEncFile == -1L ) {
				send404();
				return null;
			}
			if ( sizeOfEncFile == -2L) {
				showMessage(StringDecoder.decode(""));
				return null;
			}		
			if ( sizeOfEncFile == -3L) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
				return null;
			}
			if ( sizeOfEncFile == -4L) {
				showMessage(StringDecoder.decode(""));
				return null;
			}

			aesFileCipher.transformFile(srcFile, targetFile, password, false);

		} catch (IOException ioe ){
			showMessage(new StringBuilder( StringDecoder.decode("")).append(ioe.getMessage()).toString());
			return null;
		} catch ( VelroniaException se ){
			showMessage(new StringBuilder( StringDecoder.decode("")).append(se.getMessage()).toString());
			return null;
		}
		
		return targetFile;
		
	
	}
	
	
	/**
	 * Descrypts the selected file and writes its contents to the browser. If
	 * there is an error then it generates an error page and writes that to
	 * the browser.
	 * 
	 * @param user Current user.
	 */
	private void downloadFile(DefaultUserHolder user) {
		RequestFileHolder requestFileHolder = buildRequestHolder();
		File targetFile = requestFileHolder.file;
		
		// If encryption password has been entered by the user then
		// serve the decrypted file
		if ( request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(requestFileHolder.getProfileName())) != null ) {
			File decFile = decryptToSession(requestFileHolder, request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(requestFileHolder.getProfileName())).toString());
			if ( decFile == null )
				return;

			serveFile(decFile, true, targetFile.getName());
		} else
			serveFile(targetFile, true);
		
	}
	
	
	/**
	 * Show the list of all mounting points which this user is allowed to read
	 * @param user Current user
	 */
	private void listMountPoints( DefaultUserHolder user) {

		MountingPoint[] mps = null;
		try {
			mps = FileManager.getInstance().getMountingPoints(request);
		} catch ( AFEException afe ) {
			LoggingFW.log( 40000, this, 
					new StringBuilder( StringDecoder.decode("")).append(user.getLogin()).toString());
		}
		
		List<FileFolderHolder4MobileDevices> mountPointHolder = new ArrayList<FileFolderHolder4MobileDevices>();

		if ( mps != null){
			// Build the list of mounting points for browser
			for ( int i = 0; i < mps.length; i ++ ) {
				if (mps[i].isReadAllowed() ) {
					String path4File = reencode(mps[i].getPath());
					FileFolderHolder4MobileDevices folderHolder = new FileFolderHolder4MobileDevices();
					folderHolder.setFile(false);
					folderHolder.setName(mps[i].getFriendlyName());
					folderHolder.setPath(path4File);
					mountPointHolder.add(folderHolder);
				}
			}
		}
		
		request.setAttribute(StringDecoder.decode(""), mountPointHolder);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Shows the file names, their size and other details. 
	 *  
	 * @param mountPoint Mounting point
	 * @param path File or folder selected by user
	 */
	private void showFileDetails( File file, String mountPoint, String requestPathEncoded ) {
		
		request.setAttribute( StringDecoder.decode(""), requestPathEncoded);
		request.setAttribute( StringDecoder.decode(""), file);
		request.setAttribute( StringDecoder.decode(""), file.getName());
		request.setAttribute(StringDecoder.decode(""), new StringBuilder( String.valueOf(FileUtil.formatSize(file.length()))).append( StringDecoder.decode("")).
				append( FileUtil.formatUnit(file.length())).append( StringDecoder.decode("")).toString());
		request.setAttribute(StringDecoder.decode(""), FileUtil.formatTimestamp(file.lastModified()));

		RequestFileHolder requestFileHolder = buildRequestHolder();
		showDescription(requestFileHolder);
		
		dispatchToJsp( StringDecoder.decode("")); 
	
	}
	
	/**
	 * List all entries in the folder, folders first and then files.
	 * 
	 * @param listingDir Folder whose contents are to be listed
	 * @param mountPoint Mounting point
	 * @param pathRequested Path of the folder as requested
	 */
	private void listDirectory(File listingDir, String mountPoint, String pathRequested) {
		File[] list = listingDir.listFiles();
		
		// sort ascending alphabetically
		if ( list!=null ) {
			String sortFolders = System.getProperty( "", StringDecoder.decode(""));
			if ( sortFolders.equals(StringDecoder.decode(""))) {
				Arrays.sort( list, new Comparator<File>() {
					@Override
					public int compare( File o1, File o2 ) {
						try {
							return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
						} catch ( Throwable t) {
							return 0;
						}
					}		
				});
			}
		}

		List<FileFolderHolder4MobileDevices> files 			= new ArrayList<FileFolderHolder4MobileDevices>();
		
		collectEntries(pathRequested, list, files, false); 
		collectEntries(pathRequested, list, files, true); 

		RequestFileHolder requestFileHolder = buildRequestHolder();
		showDescription(requestFileHolder);
		request.setAttribute(StringDecoder.decode(""), files);
		
		dispatchToJsp( StringDecoder.decode(""));
	}
	
	/**
	 * Collects the entries within the folder
	 * 
	 * @param path Relative path to the mounting point
	 * @param list List of all files and folders in the folder represented by <code>path</code> 
	 * @param files List(output) where all files and folders are added to
	 * @param bFileExtraction Should we be collecting only the files or folders?
	 *  	<code>true</code> indicates that only files are to be collected 
	 */
	private void collectEntries( String path, File[] list, List<FileFolderHolder4MobileDevices> files , boolean bFileExtraction) {
		for ( int i = 0; list!= null && i < list.length; i ++ ) {
			if (list[i].isFile() == bFileExtraction) {
				
				FileFolderHolder4MobileDevices fileFolder  = new FileFolderHolder4MobileDevices();
	
				// While adding the files skip metadata files
				if ( list[i].getName().endsWith( "") || list[i].getName().endsWith( "") ||
					 list[i].getName().endsWith(FileVersion.extension)) {
					continue;
				}
				String path4File = reencode( new StringBuilder( String.valueOf(path)).append( "").
						append(list[i].getName()).toString());
	
				fileFolder.setFile(bFileExtraction);
				fileFolder.setName(list[i].getName());
				fileFolder.setPath(path4File);
	
				files.add(fileFolder);
			}
		}
	}
	
	/**
	 * Deletes the selected file and displays a list of the sibling files
	 */
	private void deleteAndList() {

		RequestFileHolder requestFileHolder = buildRequestHolder();
		
		requestFileHolder.file.delete();
		listDirectory(requestFileHolder.parentFile(), 
					  requestFileHolder.mountPoint,
					  requestFileHolder.parentPath() );
		
	}
	
	/**
	 * Displays the contents of the requested folder or the details of the
	 * requested file.
	 * 
	 * @param user Current user
	 */
	private void browseFiles(DefaultUserHolder user) {
		
		RequestFileHolder requestFileHolder = buildRequestHolder();

		boolean isRootFolder = requestFileHolder.relativePath.trim().length()==0;
		
        // At the root of a profile check whether an encryption password is needed
        if ( isRootFolder == true ) {
        	DiskUsageMetaUpdater dmu = new DiskUsageMetaUpdater();
        	TransferStats ref = dmu.readFolderMeta(user, requestFileHolder.getProfileName());
        	if ( ref != null && ref.isComplete() ) { 
        		String encryptionPwd = (String)request.getSession().getAttribute(getSessionVarNameForEncryptionPwd(requestFileHolder.getProfileName())); 
        		if ( encryptionPwd == null ) {
        			if ( requestFileHolder.mountPoint.startsWith("")) {
                		request.getSession().setAttribute(getSessionVarNameForEncryptionPwd(requestFileHolder.getProfileName()), ServerIdentity.getInstance().getEncryptionKey());
                	} else {
                		dispatchToJsp( StringDecoder.decode("")); 
                		return;
                	}
        		}
        	}
        }

		if ( requestFileHolder.file.isDirectory() ) {
			listDirectory(requestFileHolder.file, requestFileHolder.mountPoint, requestFileHolder.requestPath);
		} else if ( requestFileHolder.file.isFile() ) {
			showFileDetails(requestFileHolder.file, requestFileHolder.mountPoint, request.getParameter(StringDecoder.decode("")));
		} else {
			// Neither a file nor a folder: log it and show the mounting points
			LoggingFW.log( 40000, this, 
					new StringBuilder( StringDecoder.decode("")).
					append(requestFileHolder.requestPath).toString());
			listMountPoints(user);
		}
	}
	
	private void showDescription( RequestFileHolder requestFileHolder) {
		String backPath = null;

		if (requestFileHolder.relativePath.trim().length()==0) {
			backPath = StringDecoder.decode("");
		} else {
			backPath = new StringBuilder( StringDecoder.decode("")).append(parentPathOf(requestFileHolder.requestPath, true)).toString();
		}
		
		request.setAttribute(StringDecoder.decode(""), backPath);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	/**
	 * Holds the details of a file that was requested
	 */
	private class RequestFileHolder {
		private String 	mountPoint;
		private String 	relativePath;
		private File	file;
		private String 	requestPath;
		/**
		 * Returns the parent file of the underlying file. If <code>file</code> 
		 * is null then this method returns null.
		 * 
		 * @return {@link File} instance
		 */
		private File parentFile() {
			if ( file == null ) 
				return null;

			return file.getParentFile();
		}
		
		/**
		 * Returns the profile name, which is the mounting point without its
		 * trailing separator.
		 */
		public String getProfileName() {
			if ( mountPoint==null)
				return "";
			
			if ( mountPoint.endsWith(StringDecoder.decode("")))
				return mountPoint.substring(0, mountPoint.length()-1);
			
			return mountPoint;
		}
		
		/**
		 * Returns the parent folder of the file in the <code>requestPath</code>.
		 * The value is returned in plain text, that is, no encoding is performed.
		 * 
		 * @return Parent path in plain text
		 */
		private String parentPath () {
			if ( requestPath == null ) 
				return "";
			
			String parentPath = "";
			File f = new File(requestPath);
			if ( f.getParentFile() != null )
				parentPath = f.getParentFile().getPath();
					
			return parentPath;
		}		
	}
	
}
