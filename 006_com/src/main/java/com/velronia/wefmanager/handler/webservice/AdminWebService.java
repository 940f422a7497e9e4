/*
 * Runs administrative commands chosen by one request parameter, against the shared UserManager
 * singleton. handle() reads the command, answers -3 when it is missing, sends the login command to
 * login() without any session check, and for every other command first requires the session flag
 * that login() sets. Each command method validates its parameters, changes users or folders and
 * usually saves, then replies through sendResults. sendResults stores a numeric code, a message
 * and an XML body as request attributes and forwards to a JSP. A successful command replies with
 * code 1 and an error replies with a negative code.
 */
package com.velronia.wefmanager.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.client.StatusCodes;
import com.velronia.wefmanager.handler.InviteHandler;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Request handler for administrative tasks. Every command except the login requires a session that has been
 * authenticated by the login command.
 */
public class AdminWebService extends BaseRequestHandler implements StatusCodes {

	/**
	 * The attribute that holds the result code of the request
	 */
	static final String RESULT_CODE_ATTR  =  "";
	/**
	 * The attribute that holds the result XML
	 */
	static final String RESULT_XML_ATTR   =  "";
	/**
	 * The attribute that holds the result message
	 */
	static final String RESULT_MESSAGE_ATTR  =  "";
	
	
	/** The session attribute used to indicate successful authentication */
	protected static final String  SV_AUTH_PERFORMED  = "";
	
	
	/**
	 * Removes the named user and replies with the refreshed user list; an absent or empty name is
	 * answered with -7 rather than the -6 that the other handlers use for missing parameters.
	 */
	private boolean deleteUser() {
		
		String userName = request.getParameter( StringDecoder.decode( "" ) );
		
		if ( userName == null || userName.isEmpty() ) {
			return this.sendResults( -7 , StringDecoder.decode( "" ), "" );
		}
		
		// Once a name is given, the reply is the user list regardless of what removeUser did.
		UserManager.getInstance().removeUser( userName , true );
		
		return this.listUsers();
	}
	
	
	/**
	 * Create or alter a shared folder
	 */
	private boolean saveSharedFolder() {
		
		final String name = request.getParameter( StringDecoder.decode( "" ) );
		final String path = request.getParameter( StringDecoder.decode( "" ) );
		
		// Each flag is true only when its parameter is present and matches the compared value
		// ignoring case; an absent parameter gives false.
		final boolean pubfolder = ( request.getParameter( StringDecoder.decode( "" ) ) != null && request.getParameter( StringDecoder.decode( "" ) ).equalsIgnoreCase( StringDecoder.decode( "" ) ) ); 
		final boolean pubwrite  = ( request.getParameter( StringDecoder.decode( "" ) ) != null && request.getParameter( StringDecoder.decode( "" ) ).equalsIgnoreCase( StringDecoder.decode( "" ) ) );
		boolean encrypted = ( request.getParameter( StringDecoder.decode( "" ) ) != null && request.getParameter( StringDecoder.decode( "" ) ).equalsIgnoreCase( StringDecoder.decode( "" ) ) ); 
				
		// public turbo flag
		final boolean isTurbo   = ( request.getParameter( StringDecoder.decode( "" ) ) != null && request.getParameter( StringDecoder.decode( "" ) ).equalsIgnoreCase( StringDecoder.decode( "" ) ) ); 
		
		
		// validate...
		if ( name  == null || name.trim().length()  == 0 ){  return this.sendResults( -6  , StringDecoder.decode( "" ), "" );   }
		// Both checks trim first, so a value of only spaces counts as missing and gets -6.
		if ( path  == null || path.trim().length()  == 0 ){  return this.sendResults( -6  , StringDecoder.decode( "" ), "" );    }
		
		// Encryption is forced off whenever the configuration switch is false, whatever the
		// request asked for.
		if ( !AppConfig.getInstance().getBooleanValue( "" ) ) {
			encrypted = false;
		}
		
		// Lookup and storage both use the trimmed values, so " docs " and "docs" name the same
		// folder.
		final String folderName = name.trim();
		final String folderPath = path.trim();
		
		
		final FolderHolder folder = UserManager.getInstance().getFolderByName( folderName );
		
		File f = new File( folderPath );
		// A missing directory is created together with its parents; if mkdirs fails the reply is
		// -1 and UserManager has not yet been touched in this call.
		if ( !f.exists() ) { 
			
			LoggingFW.log( 20000, this , StringDecoder.decode( "" ) + folderName + StringDecoder.decode( "" ) + folderPath );
			
			if ( !f.mkdirs() ) {
				return this.sendResults( -1, StringDecoder.decode( "" ), "" );
			}
		}
		
		// A new name creates the folder with all five flags, while an existing folder only has its
		// path, public read, public write and encryption updated, so isTurbo takes effect only at
		// creation.
		if ( folder == null ) {
			UserManager.getInstance().addSharedFolder( folderName, folderPath, pubfolder, pubwrite, encrypted, isTurbo );
		}else {
			folder.setPath( folderPath );
			folder.setPublicRead( pubfolder );
			folder.setPublicWrite( pubwrite );
			folder.setEncrypted( encrypted );
		}
		
		// Only a successful save answers with the folder list; on failure the reply is -1 but the
		// in-memory changes made above remain.
		if ( UserManager.getInstance().save() ) {
			return this.listFolders();
		}else {
			return this.sendResults( -1, StringDecoder.decode( "" ), "" );
		}
	}
	
	
	
	/**
	 * List all users
	 */
	private boolean listUsers() {
		// Code 1 with an empty message and the users XML from UserManager as the body.
		return this.sendResults( 1, "", UserManager.getInstance().getUsersXml() );
	}
	
	
	/**
	 * Create or modify a user in the UserManager object and return the updated list of users
	 */
	private boolean saveUser() {
		
		// Creates or updates a user from the request; login, password and display name are
		// required and each missing one answers -6.
		final String loginName = request.getParameter( StringDecoder.decode( "" ) );
		final String logonPsw  = request.getParameter( StringDecoder.decode( "" ) );
		final String userName  = request.getParameter( StringDecoder.decode( "" ) );
		final String address   = request.getParameter( "" );
		final String permissions = request.getParameter( StringDecoder.decode( "" ) );
		String timeZone    = request.getParameter( "" );
		
		final boolean sendLink = ( request.getParameter( StringDecoder.decode( "" ) ) != null && request.getParameter( StringDecoder.decode( "" ) ).equalsIgnoreCase( StringDecoder.decode( "" ) ) ); 
		final boolean makeAdmin   = ( request.getParameter( StringDecoder.decode( "" ) ) != null && request.getParameter( StringDecoder.decode( "" ) ).equalsIgnoreCase( StringDecoder.decode( "" ) ) );
		
		
				
		// validate...
		if ( loginName  == null || loginName.isEmpty() )  return this.sendResults( -6, StringDecoder.decode( "" ) , "" );
		if ( logonPsw   == null || logonPsw.isEmpty()  )  return this.sendResults( -6, StringDecoder.decode( "" ) , "" );
		if ( userName   == null || userName.isEmpty()  )  return this.sendResults( -6, StringDecoder.decode( "" ) , "" );
		// only the login name is made lower case
		final String userLogin = loginName.toLowerCase();
		
		String email = address;
		if ( email == null || email.isEmpty() && Mailer.isValidEmail( userLogin ) ) {
			email = userLogin;
		}
		
		// The configured time zone fills in only when the request gave none and the key is
		// configured; otherwise the value passes on as given, possibly null or empty.
		if ( ( timeZone == null || timeZone.isEmpty() ) && AppConfig.getInstance().isConfigured( "" ) ){
			timeZone = AppConfig.getInstance().getStringValue( "" );
		}
		
		final int modified = UserManager.getInstance().addOrModifyUser(  userName, userLogin, userLogin, logonPsw, null, email, 0, permissions, timeZone, sendLink, makeAdmin, 0 );
		// -1 is the only result from addOrModifyUser treated as failure; any other value goes on
		// to save and list.
		if ( modified == -1 ) {
			return this.sendResults( -1, StringDecoder.decode( "" ), "" );
		}
		
		// save any changes that we might have made
		UserManager.getInstance().save();
		
		// The result of save() above is not checked, so the reply is the user list even if saving
		// failed.
		return this.listUsers();
	}
	
	
	/**
	 * Send an invite. This method takes the user information that has been provided and delegates
	 * the formatting and emailing work to an invite handler
	 */
	private boolean sendInvite() {
		
		final String who    = request.getParameter( StringDecoder.decode( "" ) );
		final String market = request.getParameter( StringDecoder.decode( "" ) );
		final boolean start = ( request.getParameter( StringDecoder.decode( "" ) ) != null && request.getParameter( StringDecoder.decode( "" ) ).equalsIgnoreCase( "" ) );
		
		final int hours = FileUtils.parseInt( request.getParameter( StringDecoder.decode( "" ) ) );
		// A new InviteHandler is made for each request; success replies 1 with an empty message,
		// and an IOException or VelroniaException is logged and replied as -1 carrying the
		// exception message.
		InviteHandler inviteHandler = new InviteHandler();
		
		try {
			inviteHandler.sendInvitationEmail( who, market, start, hours );
			return this.sendResults( 1, "", "" );
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage() );
			return this.sendResults( -1, e.getMessage(), "" );
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage() );
			return this.sendResults( -1, e.getMessage(), "" );
		}
		
	}
	
	
	private boolean deleteFolder() {
		
		// retrieve the folder whose ID was provided
		String id = request.getParameter( StringDecoder.decode( "" ) );
		// A blank id gets -6; a removeFolder result of false gets -1 with the id in the message
		// and skips the save.
		if ( id == null || id.trim().length() == 0 )  return this.sendResults( -6, StringDecoder.decode( "" ) , "" );
		
		if ( UserManager.getInstance().removeFolder( id ) ){
			UserManager.getInstance().save();
			return this.listFolders();
		}else {
			return this.sendResults( -1, StringDecoder.decode( "" ) + id + StringDecoder.decode( "" ), "" );
		}
	}
	
	
	/**
	 * Authenticate an administrator and mark the session as authenticated
	 */
	private boolean login() {
		
		// Login is checked in this order: the client IP first, then that both credentials are
		// present, then the credentials themselves; every failure replies with -2, so the caller
		// cannot tell which check failed.
		final String userLogin  = request.getParameter( "uid" );
		final String password   = request.getParameter( "" );
		
		
		if ( !isRequestIpAllowed() ) {
			return this.sendResults( -2, StringDecoder.decode( "" ), "" );
		}

		if ( userLogin == null || password == null ) {
			return this.sendResults( -2, StringDecoder.decode( "" ), "" );
		}
		
		// Worked cases for the test below: a result of 3 is positive and has the 2 bit, so it
		// passes; 1 lacks the bit and fails; a negative value fails on the sign check even if the
		// bit is set.
		int authResult = com.velronia.sradef.config.SecurityManager.getInstance().checkUser( userLogin, password, this.request );
		
		// bit 2 marks administrative access
		if ( !( authResult > 0 && ( authResult & 2 ) == 2 ) ) {
			
			return this.sendResults( -2, StringDecoder.decode( "" ), "" );
		}
		
	    // getSession() creates a session when there is none, and the value stored here is the one
	    // handle() compares against for every later command.
	    this.request.getSession().setAttribute( SV_AUTH_PERFORMED , StringDecoder.decode( "" ) );
		
		return this.sendResults( 1, "", "" );
		
	}
	
	/**
	 * Grant a user access to a folder. The permissions are passed as bit flags.
	 */
	private boolean grantFolderAccess() {
		
		final String userID = request.getParameter( StringDecoder.decode( "" ) );
		final String folder = request.getParameter( StringDecoder.decode( "" ) );
		// A missing or unparsable type falls back to -1 and is answered -6, while 0 is answered -7
		// because it carries no permission bits.
		final int typeNum   = FileUtils.parseIntOrDefault( request.getParameter( StringDecoder.decode( "" ) ) , -1 );
		
		// validate input parameters
		if ( userID == null || userID.isEmpty() ) {
			return this.sendResults( -6, StringDecoder.decode( "" ), "" );
		}
		if ( folder == null || folder.isEmpty() ) {
			return this.sendResults( -6, StringDecoder.decode( "" ), "" );
		}
		if ( typeNum == -1 ) {
			return this.sendResults( -6, StringDecoder.decode( "" ), "" );
		}
		if ( typeNum == 0 ) {
			return this.sendResults( -7, StringDecoder.decode( "" ), "" );
		}
		
		// ask for that folder
		FolderHolder fh = UserManager.getInstance().fetchFolderByPk( folder, (UserHolder) null );
		
		// Ask for this user
		UserHolder uh = UserManager.getInstance().fetchUserByLogin( userID );
		
		// validate that the folder exists
		if ( fh == null ) {
			return this.sendResults( -7, StringDecoder.decode( "" ), "" );
		}
		
		// validate that the user exists
		if ( uh == null ) {
			return this.sendResults( -7, StringDecoder.decode( "" ), "" );
		}
		
		// get explicit permissions out
		boolean can_read   = ( typeNum & 1 ) == 1;
		// Bits are 1 read, 2 write, 4 rename, 8 unlock, 16 create, 32 lock and 64 delete; for
		// example a type of 19 (16+2+1) grants read, write and create only.
		boolean can_write  = ( typeNum & 2 ) == 2;
		boolean can_create = ( typeNum & 16 ) == 16;
		boolean can_delete = ( typeNum & 64 ) == 64;
		boolean can_rename = ( typeNum & 4 ) == 4;
		boolean can_lock   = ( typeNum & 32 ) == 32;
		boolean can_unlock = ( typeNum & 8 ) == 8;
		// Listing is granted by default; only a present parameter that matches the compared value
		// turns it off.
		boolean can_list   = request.getParameter( StringDecoder.decode( "" ) ) == null || !request.getParameter( StringDecoder.decode( "" ) ).equalsIgnoreCase( "" );
		
		
		// The argument order here (read, write, list, create, rename, lock, unlock, delete)
		// differs from the declaration order above, so keep it when changing either side.
		uh.addFolder( fh, can_read, can_write, can_list, can_create, can_rename, can_lock, can_unlock, can_delete );
		
		UserManager.getInstance().save();
		
		// The reply after granting is the user list, not the folder list, and the result of save()
		// is not checked.
		return this.listUsers();
	}
	
	
	/**
	 * List all folders including shared folders
	 */
	private boolean listFolders() {
		// Code 1 with an empty message and the folders XML, which includes the shared folders.
		return this.sendResults( 1, "", UserManager.getInstance().getFoldersXml() );
	}
	
	/**
	 * The result code is stored as a string via concatenation and the method always returns true,
	 * so outcomes reach the client only through the attributes the JSP renders.
	 */
	protected boolean sendResults( int resultNumber, String resultMessage, String resultXml ) {
		
		this.request.setAttribute(  AdminWebService.RESULT_CODE_ATTR,   resultNumber + "" );
		this.request.setAttribute(  AdminWebService.RESULT_XML_ATTR,    resultXml );
		this.request.setAttribute(  AdminWebService.RESULT_MESSAGE_ATTR, resultMessage );
		this.dispatchToJsp( StringDecoder.decode( "" ) );
		
		return true;
	}
	
	@Override
	public boolean handle() {
		
		final String command = request.getParameter( StringDecoder.decode( "" ) );
		
		if ( command == null ) {
			return this.sendResults( -3, StringDecoder.decode( "" ), "" );
		}
		
		// Login must be dispatched before the session check, since it is the command that sets the
		// flag; otherwise no client could ever authenticate.
		if ( command.equals( StringDecoder.decode( "" ) ) ) {

			return this.login();
			
		}
		
        // The attribute must be present and its string form must equal the value login() stored;
        // any other value is treated as not logged in and gets -2.
        boolean isLoggedIn = this.request.getSession().getAttribute( SV_AUTH_PERFORMED ) != null && this.request.getSession().getAttribute( SV_AUTH_PERFORMED ).toString().equals( StringDecoder.decode( "" ) );
		
			
		if ( !isLoggedIn ) {
			return this.sendResults( -2, StringDecoder.decode( "" ), "" );
		}
		
		
		if ( command.equals( StringDecoder.decode( "" ) ) ) {

			return this.listUsers();
			
		}else if ( command.equals( StringDecoder.decode( "" ) ) || command.equals( StringDecoder.decode( "" ) ) ) {
			
			return this.saveUser();
			
		}else if ( command.equals( StringDecoder.decode( "" ) ) ) {
			
			return this.deleteUser();
			
		}else if ( command.equals( StringDecoder.decode( "" ) )  ) {

			return this.listFolders();
			
		}else if ( command.equals( StringDecoder.decode( "" ) ) ) {
			
			return this.saveSharedFolder();
			
		}else if ( command.equals( StringDecoder.decode( "" ) )  ) {
			
			return this.deleteFolder();
			
		}else if ( command.equals( StringDecoder.decode( "" ) ) ) {
			
			return this.grantFolderAccess();
			
		}else if ( command.equals( StringDecoder.decode( "" ) ) ) {
			
			return this.sendInvite();
			
		}else {
			// An unknown command returns true without calling sendResults, so no result attributes
			// are set and nothing is forwarded to the JSP.
			return true;
		}
	}

	/**
	 * Validate that this request is originating from a client that has an IP address that is allowed
	 */
	private boolean isRequestIpAllowed() {
		
		// Local addresses pass without the allow-list file being read; any other address passes
		// only if AllowedIpFileForAws matches it, and a rejected address is logged.
		final String clientIp = ClientIpResolver.getClientAddress( request );
		
		// we allow local connections
		if ( NetworkUtils.isLocalAddress( clientIp ) ) {
			return true;
		}

		boolean isAllowed = AllowedIpFileForAws.getInstance().isIpAllowed( clientIp );
		
		if ( !isAllowed ) {
			LoggingFW.log( 20000 , this, StringDecoder.decode( "" ) + clientIp );
		}
		
		return isAllowed;
	}
}
