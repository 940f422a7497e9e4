package com.velronia.wefmanager.handler.webservice;

import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.client.StatusCodes;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Handles web service APIs for administration such as adding and removing
 * users.
 * 
 */
public class AdminWebService extends ServletHelperBase implements StatusCodes {

    static final String WS_AUTHENTICATE = "";
    protected static final String SV_AUTH_PERFORMED = "";
    static final String WS_UPLOAD_TEST = "";
    static final String WS_LOG = "";
    // The request attributes of the response page (hidden strings in 006's copy of this class)
    static final String ATTR_ERROR_CODE = "", ATTR_RESPONSE_XML = "", ATTR_RESPONSE_STR = "";

    private boolean isRequestIpAllowed() {
        String ip =ClientAddressResolver.getClientAddress(request);

        // * Loop back is always allowed
        boolean isCorpIp = NetworkUtil.isLocalHost(ip);
        if( !isCorpIp ) {
        	// * Check against the supported list for AWS.
            isCorpIp = AllowedIpFileForAws.getInstance().isIpAllowed(ip);
            if( !isCorpIp ) {
            	// * If IP does not match either 'public' IP or suppose list, we do not move any further.
                LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(ip).toString() ) ;
            }
        }
        return isCorpIp ;
    }
    
	
	private boolean handleAddSharedFolder() {
		String sharedFolderNamePk = request.getParameter(StringDecoder.decode("")) ;
		String folderPath = request.getParameter(StringDecoder.decode("")) ;
		String publicRead = request.getParameter(StringDecoder.decode("")) ;
		publicRead = (publicRead != null && request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) )  ? StringDecoder.decode("")  : null  ;
		
		String publicWrite = request.getParameter(StringDecoder.decode("")) ;
		publicWrite = (publicWrite != null && request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) )  ? StringDecoder.decode("")  : null  ;

		String thisFolderEncrypted = request.getParameter(StringDecoder.decode("")) ;
		boolean encypted = (thisFolderEncrypted != null && request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) )   ;

		String offline = request.getParameter(StringDecoder.decode("")) ;
		boolean off = (offline != null && request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) )   ;

		if( sharedFolderNamePk == null || sharedFolderNamePk.trim().length() == 0 ) {
			// * No folder name passed.
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		}
		if( folderPath == null || folderPath.trim().length() == 0 ) {
			// * No folder path passed
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		}

		if( !AppConfig.getInstance().getBooleanValue("") ) {
			// * If encryption is disabled, turn off encryption.
			encypted = false ;
		}
		
		
		// * Raw data could provide spaces around the attributes.
		sharedFolderNamePk = sharedFolderNamePk.trim() ;
		folderPath = folderPath.trim() ;
		
		FolderHolder fh = UserManager.getInstance().getFolderByName(sharedFolderNamePk) ;
		
		File localFolderPath = new File(folderPath) ;
        if( !localFolderPath.exists() ) {
            LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(sharedFolderNamePk).append(StringDecoder.decode("")).append(folderPath).toString() ) ;
        	// * Folder path does not exist, create all intermediate folders
            boolean status = localFolderPath.mkdirs() ;
            if( !status ) {
            	// * Mkdirs said it could not create a folder, indicate that.
            	return sendResults( -1, StringDecoder.decode(""), "" ) ;
            }
        }

		if( fh == null ) {
			fh = UserManager.getInstance().addSharedFolder( sharedFolderNamePk, folderPath, publicRead==null ? false : true, publicWrite==null ? false : true, encypted,  off ) ;
		} else {
			fh.setPath(folderPath);
			fh.setPublicRead( publicRead==null ? false : true ) ;
			fh.setPublicWrite( publicWrite==null ? false : true ) ;
			fh.setEncrypted(encypted);
		}

		if( UserManager.getInstance().save() ) {
			return sendFoldersList() ;
		} 
		return sendResults( -1, StringDecoder.decode(""), "" ) ;
	}

	private boolean handleDeleteUser(){
		String login = request.getParameter(StringDecoder.decode("")) ;
		if( login == null || login.isEmpty() ) {
			return sendResults( -7, StringDecoder.decode(""), "" ) ;
		}
		UserManager.getInstance().removeUser(login, true) ;
		return sendUsersList() ;
	}

	private boolean sendFoldersList() {
		String xml = UserManager.getInstance().getFoldersXml() ;
		return sendResults( 1, StringDecoder.decode(""), xml ) ;
	}

	private boolean handleGrantFolderAccess() {
		String login = request.getParameter(StringDecoder.decode("")) ;
		String folder = request.getParameter(StringDecoder.decode("")) ;
		String strAccess = request.getParameter(StringDecoder.decode("")) ;
		int access = FileUtil.parseInt(strAccess, -1) ;
		
		if( login == null || login.isEmpty() ) {
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		}
		if( folder == null || folder.isEmpty() ) {
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		}
		
		if( access == -1 ) {
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		} else if( access == 0 ) {
			// * Any users should have at least one permission.
			return sendResults( -7, StringDecoder.decode(""), "" ) ;
		} else {
			FolderHolder fh = UserManager.getInstance().fetchFolderByPk(folder, (UserHolder) null ) ;
			UserHolder uh = UserManager.getInstance().fetchUserByLogin( login ) ;
			if( fh == null ) {
				return sendResults( -7, StringDecoder.decode(""), "" ) ;
			}
			if( uh == null ) {
				return sendResults( -7, StringDecoder.decode(""), "" ) ;
			}
			
			String strOwner = request.getParameter(StringDecoder.decode("")) ;
			boolean isOwner = strOwner == null || !strOwner.equalsIgnoreCase("") ;
			
			uh.addFolder(fh, (access & 0x01)==0x01, (access & 0x02)==0x02, isOwner, (access & 0x10)==0x10, (access & 0x04)==0x04, (access & 0x20)==0x20, (access & 0x08)==0x08, (access & 0x40)==0x40);
			UserManager.getInstance().save() ;
		}
		return sendUsersList() ;
	}

	private boolean sendUsersList() {
		String users = UserManager.getInstance().getUsersXml() ;
		return sendResults( 1, StringDecoder.decode(""), users) ;
	}

	/**
	 * Authenticate for WS
	 */
	private boolean handleAuthenticate() {
		String uid = request.getParameter("uid") ;
		String pwd = request.getParameter("") ;
		
		boolean isAllowed = isRequestIpAllowed() ;
		if( !isAllowed ){
			return sendResults( -2, StringDecoder.decode(""), "" ) ;
		}
		if( uid == null || pwd == null ) {
			return sendResults( -2, StringDecoder.decode(""), "") ;
		}
		int status = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, pwd, request.getRemoteAddr()) ;
		if( status <=0 || (status&2) != 2 ) {
			// * Wrong password or not an admin, access denied.
			return sendResults( -2, StringDecoder.decode("") , "") ;
		}
		// * Set an attribute into the session to validate that user has been authenticated for protected calls.
		request.getSession().setAttribute(SV_AUTH_PERFORMED, StringDecoder.decode("")) ;
		return sendResults( 1, StringDecoder.decode(""), "") ;
	}
	
	private boolean handleAddOrModifyUser() {
		String login = request.getParameter(StringDecoder.decode("")) ;
		String name = request.getParameter(StringDecoder.decode("")) ;
		String emailAddress = request.getParameter(StringDecoder.decode("")) ;
		String pwd = request.getParameter("") ;
		String carrier = request.getParameter(StringDecoder.decode("")) ;
		String mobile = request.getParameter(StringDecoder.decode("")) ;
		String mobileOnly = request.getParameter(StringDecoder.decode("")) ;
		mobileOnly = mobileOnly != null && mobileOnly.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("")  : null ;  
		String allowWebAccess = request.getParameter(StringDecoder.decode("")) ;

		if( login == null || login.isEmpty() ) {
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		}
		if( name == null || name.isEmpty() ) {
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		}
		String userPk = login.toLowerCase() ;
		if( emailAddress == null || emailAddress.isEmpty() ) {
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		}
		// * Use the login as password if none is provided, or if an empty one is provided and the login is a mail address.
		if( pwd == null || pwd.isEmpty() && MailUtils.isEmailAddress(userPk) ) {
			pwd = userPk ;
		}
        if( mobile == null || mobile.isEmpty() ) {
        	if( AppConfig.getInstance().isConfigured("") ){
        		// * SMS phone having a value, set it to default provided.
        		mobile = AppConfig.getInstance().getStringValue("") ;
        	}
        }
		int status = UserManager.getInstance().addOrModifyUser(emailAddress, userPk, userPk, name, null, pwd, 0, carrier, mobile, (mobileOnly==null ? false : true), (allowWebAccess==null || !allowWebAccess.equalsIgnoreCase(StringDecoder.decode("")) ? false : true ) ) ;
		if( status == -1 ) {
			return sendResults( -1, StringDecoder.decode(""), "" ) ;
		}
		UserManager.getInstance().save() ;
		
		return sendUsersList() ;
	}

    @Override
	public boolean handle() {
		String operation = request.getParameter(StringDecoder.decode("")) ;
		if( operation == null ) {
			return sendResults( -3, StringDecoder.decode(""), "" ) ;
		}
		if( operation.equals(StringDecoder.decode("")) ) {
			// * This does not require an authentication token
			return handleAuthenticate() ;
		}		
		// * Any other call is only accessible after authenticating.
		Object auth1 = request.getSession().getAttribute(SV_AUTH_PERFORMED) ;
		boolean auth = false ;
		if( auth1 != null ) {
			String auth2 = auth1.toString() ;
			auth = auth2.equals(StringDecoder.decode("")) ;
		}
		if( !auth ) {
			// * Not authenticated
			return sendResults(-2, StringDecoder.decode(""), "") ;
		}
		
		if( operation.equals(StringDecoder.decode("")) ) {
			// * User wants to list users in XML format
			return sendUsersList() ;
		}
		if( operation.equals(StringDecoder.decode("")) || operation.equals(StringDecoder.decode(""))) {
			// * User wants to add a regular user
			return handleAddOrModifyUser() ;
		}
		if( operation.equals(StringDecoder.decode("")) ) {
			// * User wants to delete a user
			return handleDeleteUser() ;
		}
		
		if( operation.equals(StringDecoder.decode(""))) {
			// * User wants fetch the list of all folders.
			return sendFoldersList() ;
		}
		if( operation.equals(StringDecoder.decode(""))) {
			// * User wants to add a shared folder
			return handleAddSharedFolder() ;
		}
		if( operation.equals(StringDecoder.decode(""))) {
			// * User wants to remove a folder and all related folder mapping objects.
			return handleDeleteFolder();
		}
		if( operation.equals(StringDecoder.decode(""))) {
			// * User wants to grant a user access to a folder.
			return handleGrantFolderAccess();
		}
		
		return true;
	}

	protected boolean sendResults(int errorCode, String message, String cfgXml) {
		request.setAttribute( ATTR_ERROR_CODE, "" + errorCode) ;
		request.setAttribute(ATTR_RESPONSE_XML, cfgXml) ;
		request.setAttribute(ATTR_RESPONSE_STR, message) ;
		dispatchToJsp( StringDecoder.decode("")) ;
		return true ;
	}

	private boolean handleDeleteFolder() {
		String folder = request.getParameter(StringDecoder.decode("")) ;
		if( folder == null || folder.trim().length() == 0 ) {
			return sendResults( -6, StringDecoder.decode(""), "" ) ;
		}
		boolean success = UserManager.getInstance().removeFolder(folder) ;
		if( success ) {
			UserManager.getInstance().save() ;
			return sendFoldersList() ;
		} 
		return sendResults( -1, new StringBuilder(StringDecoder.decode("") ).append(folder).append( StringDecoder.decode("") ).toString(), "" ) ;
	}
}
