package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfu.server.AjaxFileUploadServiceImpl;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.HexCodec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.bean.PublicDownloadBean;
import com.velronia.wefmanager.files.WefFileManagerServer;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.auth.FileStore.PublicLink;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

import unnamed.StringDecoder;

/**
 * Class that handles public links
 * 
 */
public class PublicLinks extends ServletHelperBase {


	// Constants
	public static final String EU4PL_EMAIL = "";
	public static final String PLC_ENDUSER_EMAIL = "PublicLinkEndUserEmail";

	/**
	 * A request attribute holding the name of the folder shared by the public link.<br><br>
	 * 
	 * String
	 */
	public static final String PLC_SHARED_FOLDER_NAME = "SharedFolderNameForPublicLinks",

	SV_SELECTED_PUBLIC_LINK_ID = "SelectedPublicLinkId",

	PLC_USER_NAME = "PLC_USER_NAME_SESSION_VALUE",

	/**
	 * This request attribute contains the full path of the folder that was
	 * prepared for download
	 */
	PLC_DOWNLOADED_FOLDER_NAME = "DownloadedFolderNameForPublicLinks", // String, full path to folder
	PLC_ENDUSER_NAME = "PublicLinkEndUserName",
	PLC_OBJECT = "PublicLinkObjectInSession",
	PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR = "NotifyToPublicLinkCreator";

	private static final String 
	ID_AFTER_BAIZTI_KEY = "idAfterBaizti",
	USER_INFO_COOKIE = "PBUserInfo",
	ENCRYPTION_KEY = "REPLACE_WITH_KEY";
	
	public static final String EU4PL_FULL_NAME = "eu4PL_FullName", EU4PL_COMPANY = "eu4PL_Company";

	private static final String CURRENT_FOLDER_LOCATION_KEY = "CurrentFolderLocationForDownloadLinks"; // String, set once the folder page was shown
	
	private static final String PASSWORD_KEY = "PublicLinkPassword"; 

	/**
	 * This method checks the folder given in settings. If there is a problem with it,
	 * an error page or a page asking for the folder is shown.
	 * 
	 * @return true or false. false indicates that a page was shown instead and the
	 * request should not be processed further.
	 */
	private boolean checkFolderLocation(){
		// The folder page was already shown in this session
		Object o = request.getSession().getAttribute(CURRENT_FOLDER_LOCATION_KEY);
		if (o != null) {
			return true;
		}

		int code = new  LicenseChecker().getLicenseStatus(true);

		if (code == 0) {

			StringBuffer b = new StringBuffer(1024);
			b.append(StringDecoder.decode(""))
			 .append(StringDecoder.decode(""));
			displayError(StringDecoder.decode(""), b.toString());
			return false;

		} else if (code == 1) {

			request.getSession().setAttribute(ID_AFTER_BAIZTI_KEY, request.getParameter(""));
			showFolderError();
			return false;
		}
		return true;
	}
	
	/**
	 * This method checks if the user may open the link. If the link is
	 * associated with a password, and the password has not been supplied,
	 * the password page is shown. If user information is required and has
	 * not been supplied, a page is shown to enter it. If the user has just
	 * provided it, a cookie is set holding the user information.
	 * 
	 * @param link
	 *            Public link object
	 * @return True if a page was shown and the caller should stop. False if
	 *         access is granted.
	 */
	private boolean checkAccess(PublicLink link){
		boolean userAlreadyAuthenticated = isAuthenticated();
		if (AppConfig.getInstance().getBooleanValue("") && !userAlreadyAuthenticated){
			
			String passwordInSession, tmp;
			
			if (link.getPasswordHash() != 0){
				
				passwordInSession = (String) request.getSession().getAttribute(PASSWORD_KEY);
				if (passwordInSession != null && passwordInSession.equals(""+link.getPasswordHash())) {
					// User has entered the password; let him pass
					setUserInfoCookie();
					return false;
				} else {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			} else {
				tmp = request.getParameter(StringDecoder.decode(""));
				if (tmp == null || request.getParameter(StringDecoder.decode("")) == null || request.getParameter(StringDecoder.decode("")) == null) {
					// do nothing...
				} else {
					// User has entered the user information; let him pass
					setUserInfoCookie();
					return false;
				}
				
			}
			request.setAttribute(StringDecoder.decode(""), link.isFolderOnly()+"");
			dispatchToJsp(StringDecoder.decode(""));
			return true; // Link is not public, and user has not authenticated
		} else {
			if (link.getPasswordHash() != 0){
				
				String s = (String) request.getSession().getAttribute(PASSWORD_KEY);
				if (s == null || !s.equals(""+link.getPasswordHash())) {
					dispatchToJsp(StringDecoder.decode(""));
					return true; // Link not public, and user has not authenticated
				}
			}
		}
		return false;
	}
	
	/**
	 * Prepares the requested file of the selected public link for download
	 * and then shows the public link page.
	 */
	private void downloadFile(){
		String pathValue = null;

		pathValue = (String) request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID);

		if (pathValue == null){
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		PublicLink link = (PublicLink) FileStore.getInstance().getRecord(pathValue);
		if (link == null){ 
			return;
		}
		
		if (checkAccess(link)){
			return;
		}
				
		String fileId = request.getParameter(StringDecoder.decode(""));

		File tempFolder = new File(WefFileManagerServer.tempFolder);
		int dataIndex = Integer.parseInt(request.getParameter(StringDecoder.decode("")));

		List files = link.getDownloadFolders();
		File f = (File) files.get(dataIndex);

		if (!tempFolder.exists()){
			tempFolder.mkdirs();
		}
		
		File zipFile = new File(tempFolder, request.getSession().getId()+"" + fileId);

		try {
			request.setAttribute(PublicLinks.PLC_SHARED_FOLDER_NAME, trimTrailingSeparator(link.getMountingPoint()));
			request.setAttribute(PublicLinks.PLC_DOWNLOADED_FOLDER_NAME, f.getAbsolutePath());

			WefFileManagerServer ws = new WefFileManagerServer();
			String [] names = listFileNames(f);
			File encrypted = ws.prepareEncryptedFiles(request, link.getMountingPoint(), f, names, link.getCreator());

			// Now zip the stuff
			ZipUtil.zipDirectoryWithDefaultFilter(encrypted.getAbsolutePath(), zipFile.getAbsolutePath());

			// Audit
			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + fileId + StringDecoder.decode("") +encrypted.getAbsolutePath() );

			showPublicLinkPage();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	/**
	 * This method removes one trailing separator
	 * @param str String to be processed
	 * @return String with the trailing separator stripped off.
	 */
	private String trimTrailingSeparator(String str){
		if (str == null){
			return null;
		}
		if (str.endsWith(StringDecoder.decode(""))){
			return str.substring(0, str.length() - 1);
		}
		return str;
	}
	
	/**
	 * This method checks the user information in the session, or else reads
	 * the cookie set for public links (set from user info page)
	 * 
	 * @return True if user is authenticated. False if user is not.
	 */
	private boolean isAuthenticated() {
		if (request.getSession().getAttribute(EU4PL_FULL_NAME) != null &&
			request.getSession().getAttribute(EU4PL_COMPANY) != null &&
			request.getSession().getAttribute(EU4PL_EMAIL) != null) {
			return true;
		}
		Cookie [] cookies = request.getCookies();

		if (cookies != null && cookies.length > 0){
			for (int i=0; i< cookies.length; i++){
				Cookie c = cookies[i];
				if (c.getName().equalsIgnoreCase(USER_INFO_COOKIE)){
					try {
						String str = c.getValue();
						byte [] data = HexCodec.decode(str.toCharArray());
						str = new String(data, "UTF-8");
						str = AesFileCipher.decryptString(str, ENCRYPTION_KEY);
						JSONObject obj = new JSONObject(str);
						data = null;
						String email = obj.getString(StringDecoder.decode(""));
						String fullName = obj.getString(StringDecoder.decode(""));
						String company = obj.getString(StringDecoder.decode(""));
						if (email != null && fullName != null && company != null){
							storeUserInfo(email, fullName, company);
							return true;
						}
					} catch (Exception e) {
						LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * This method shows the download page for the public link selected
	 */
	private void showPublicLinkPage(){
		String pathValue = null;

		pathValue = (String) request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID);

		if (pathValue == null){
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		PublicLink link = (PublicLink) FileStore.getInstance().getRecord(pathValue);
		if (link == null){ 
			return;
		}
		
		if (checkAccess(link)){
			return;
		}
		
		String fileId = request.getParameter(StringDecoder.decode(""));
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))){
			try {
				byte [] data = HexCodec.decode(fileId.toCharArray());
				fileId = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ignore, nothing we can do about it
			} 
		} else {
			fileId = StringEscapeUtils.unescapeHtml(fileId);
		}

		// allow direct access to the downloaded folder 
		Object downloadedFolder = request.getAttribute(PublicLinks.PLC_DOWNLOADED_FOLDER_NAME);
		boolean downloadedFolderSet = downloadedFolder != null && downloadedFolder.toString().length() > 0 ? true : false; 

		if (!downloadedFolderSet && !link.containsName(fileId)) {
			send404();
			LoggingFW.log(40000, this, StringDecoder.decode("") + getAllRequestAttributes() + StringDecoder.decode("") + getAllSessionAttributes() + StringDecoder.decode("") + fileId);
			return;
		}

		request.getSession().setAttribute("CurrentPathValue", link.getFolderPath());
		request.getSession().setAttribute("CurrentMountingPoint", link.getMountingPoint()); 
		request.setAttribute(StringDecoder.decode(""), true);

		request.setAttribute(PLC_ENDUSER_NAME, link.getEndUserName());
		request.setAttribute(PLC_ENDUSER_EMAIL, link.getEndUserEmail());

		if (link.isNotifyCreator()){

			// See if we should notify the link creator

			if (link.getCreatorEmail().trim().length() > 0){
				request.setAttribute(PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR, link.getCreator());
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + link.getCreator() + StringDecoder.decode(""));
			}

		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		worker.forward(StringDecoder.decode(""), request, response);
	}

	private void storeUserInfo(String email, String fullName, String co) {
		request.getSession().setAttribute(EU4PL_EMAIL, email);
		request.getSession().setAttribute(EU4PL_FULL_NAME, fullName);
		request.getSession().setAttribute(EU4PL_COMPANY, co);
	}

	/**
	 * This method writes the user info to a cookie.
	 */
	private void setUserInfoCookie() {
		
		String cookieValue = buildUserInfoCookieValue();
		
		// Write a cookie containing the user's information
		if (cookieValue != null) {
			Cookie cookie = new Cookie(USER_INFO_COOKIE, cookieValue);
			cookie.setHttpOnly(true);
			cookie.setMaxAge(1000 * 60 * 60 * 12);
			response.addCookie(cookie);
		}
	}
	
	/**
	 * This method stores the user information from the request in the session
	 * and builds the encrypted cookie value holding it as JSON.
	 * 
	 * @return null if user information is missing or cannot be encrypted
	 */
	private String buildUserInfoCookieValue() {
		
		String email = request.getParameter(StringDecoder.decode(""));
		String fullName = request.getParameter(StringDecoder.decode(""));
		String co = request.getParameter(StringDecoder.decode(""));
		
		storeUserInfo(email, fullName, co);
		
		
		if (request.getParameter(StringDecoder.decode("")) == null){
			return null;
		}
		Map map = new HashMap();
		map.put(StringDecoder.decode(""), email);
		map.put(StringDecoder.decode(""), co);
		map.put(StringDecoder.decode(""), fullName);
		
		JSONObject obj = new JSONObject(map);
		String str = obj.toString();
		
		try {
			str = AesFileCipher.encryptString(str, ENCRYPTION_KEY);
			return new String(HexCodec.encode(str.getBytes("UTF-8")));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
			return null;
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			return null;
		}
	} 

	/**
	 * This method shows a page requesting user for a folder
	 */
	private void showFolderError(){
		StringDecoder.decode("");
		StringBuffer b= new StringBuffer(1024);

		b.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append("").append(StringDecoder.decode("")).append("").append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append("").append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode(""));

		displayError(FileUtil.toDisplayText(""), FileUtil.toDisplayText(b.toString()));
		
		request.getSession().setAttribute(CURRENT_FOLDER_LOCATION_KEY, StringDecoder.decode("")); // Marks the folder page as already shown
	}

	/**
	 * This method loads the public link information and shows its entries
	 * @param id
	 */
	private void loadPublicLink(String id){

		PublicLink link = (PublicLink) FileStore.getInstance().getRecord(id);
		
		if (link == null){
			if (!FileStore.getInstance().isKnownId(id)){
				Auditor.getInstance().log(request, 17, StringDecoder.decode("") );
			} else {
				Auditor.getInstance().log(request, 17, StringDecoder.decode("") );
			}
			LoggingFW.log(10000, this, StringDecoder.decode("") + id);
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		if (checkAccess(link)){
			return;
		}

		
		request.getSession().setAttribute(SV_SELECTED_PUBLIC_LINK_ID, id);
		request.getSession().setAttribute(PLC_USER_NAME, link.getCreator());

		if (link.isFolderOnly()){
			LoggingFW.log(10000, this, StringDecoder.decode("") + id + StringDecoder.decode(""));
			AjaxFileUploadServiceImpl.setUploadUrl(StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			Auditor.getInstance().log(request, 18, StringDecoder.decode("") + id);
			return;
		}

		String folder = link.getFolderPath();
		List linksToFile = link.getFileNames();
		List list = new ArrayList(linksToFile.size());
		for (int j=0; j<linksToFile.size(); j++) {
			File f = new File(folder+FileUtil.FILE_SEPARATOR+((String) linksToFile.get(j)).trim());
			try {
				PublicDownloadBean  info = new PublicDownloadBean(request, f, link.getMountingPoint(), j, link.getCreator());
				if (f.isDirectory()){
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				list.add(info);
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		request.setAttribute(StringDecoder.decode(""), list);

		File zippedFile  = link.getFolder();
		if (zippedFile != null && zippedFile.exists()){
			try {
				PublicDownloadBean  info = new PublicDownloadBean(request, zippedFile, link.getMountingPoint(), linksToFile.size(), link.getCreator());
				request.setAttribute(StringDecoder.decode(""), info);
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		LoggingFW.log(10000, this, StringDecoder.decode("") + id + StringDecoder.decode("") +  list.size() + StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
		Auditor.getInstance().log(request, 19, StringDecoder.decode("") +  list.size() + StringDecoder.decode("") + id);
	}



	/**
	 * Handles a public link request depending on the action parameter.
	 */
	@Override
	public boolean handle() {

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		if (!checkFolderLocation()){
			return true;
		}
		String idNeedLoad = request.getParameter("");
		String action = request.getParameter(StringDecoder.decode(""));

		String pass = request.getParameter("password");
		if (pass != null) {
			request.getSession().setAttribute(PASSWORD_KEY, ""+pass.hashCode());
		}

		// Fall back to the link id remembered before the folder page was shown
		if ( idNeedLoad == null && request.getSession().getAttribute(ID_AFTER_BAIZTI_KEY) != null) {
			idNeedLoad = (String) request.getSession().getAttribute(ID_AFTER_BAIZTI_KEY);
		}

		String tempAction = action;
		if (AppConfig.getInstance().getBooleanValue("disableDragDropUpload")) {
			System.setProperty(StringDecoder.decode(""), "false");
			tempAction = action;
		} else {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		
		
		if (tempAction != null && action.equals(StringDecoder.decode(""))){

			LoggingFW.log(10000, this, StringDecoder.decode(""));
			showSelectedLink();

		} else if (action != null && action.equals(StringDecoder.decode(""))){

			LoggingFW.log(10000, this, StringDecoder.decode("") );
			showPublicLinkPage();

		} else if (action != null && action.equals(StringDecoder.decode(""))){

			LoggingFW.log(10000, this, StringDecoder.decode(""));
			downloadFile();

		} else if (action != null && action.equals(StringDecoder.decode(""))){

			request.setAttribute("", request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID));
			dispatchToJsp(StringDecoder.decode(""));

		} else if (idNeedLoad != null){

			loadPublicLink(idNeedLoad);

		} else {

			LoggingFW.log(10000, this, StringDecoder.decode("") );
			dispatchToJsp(StringDecoder.decode(""));
		}
		return true;
	}
	
	

	/**
	 * This method lists the names of the entries in the given folder
	 * @param openThisFile
	 * @return names of the entries, or null if the file is not a folder
	 */
	private String [] listFileNames(  File openThisFile ){

		String [] list = null;
		list = openThisFile.list();
		return list;
	}

	private void showSelectedLink(){

		String pathValue = null;

		pathValue = (String) request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID);

		if (pathValue == null){
			LoggingFW.log(20000, this, StringDecoder.decode("") );
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		
		
		PublicLink link = (PublicLink) FileStore.getInstance().getRecord(pathValue);
		if (link == null){ 
			return;
		}
		
		if (checkAccess(link)){
			return;
		}
		

		request.getSession().setAttribute("CurrentPathValue", link.getFolderPath());
		request.getSession().setAttribute("CurrentMountingPoint", link.getMountingPoint());
		request.setAttribute(StringDecoder.decode(""), true);

		request.setAttribute(PLC_ENDUSER_NAME, link.getEndUserName());
		request.setAttribute(PLC_ENDUSER_EMAIL, link.getEndUserEmail());
		request.setAttribute(PLC_OBJECT, link);

		if (link.isNotifyCreator()){

			// See if we should notify the link creator

			if (link.getCreatorEmail().trim().length() > 0){
				request.setAttribute(PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR, link.getCreator());
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + link.getCreator() + StringDecoder.decode(""));
			}

		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		worker.forward(StringDecoder.decode(""), request, response);
	}

}
