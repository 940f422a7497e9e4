package com.velronia.sradef.config;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.sradef.installer.FailureReasonSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps users, roles and their passwords in memory and stores them in an XML
 * file inside the configuration folder.
 */
@SuppressWarnings("all")
public class SecurityManager extends XmlConfigDocument
{
	/**
	 * Role that is assigned to every user when roles are enabled
	 */
	public final static String PUBLIC_ROLE = "public";

	private static final String ALLOWED_IP_ATTR = "allowedIP";

	private static final String USERS_TAG = "users";

	private static final String LEVEL_ATTR = "level";

	private static final String ENCRYPTED_ATTR = "encrypted";

	private static final String NAME_ATTR = "name";

	private static final String PASSWORD_ATTR = "password";

	private static final String USER_TAG = "user";

	private static final String configFilePath = StaticConfig.getInstance().getConfigFolder() + unnamed.I.d( "" );

	private static SecurityManager instance = null;

	private List<SecurityHolder> users;

	private List<RoleHolder> roles;

	private List<UserRoleHolder> userRoles;

	private List<SecurityEventListener> eventListeners;

	private FailureReasonSource securityDelegate = null;

	private boolean rolesEnabled = false;

	private final static String EMPTY = "";

	public String getConfigFileName()
	{
		return configFilePath;
	}

	/**
	 * Reads the users and, if roles are enabled, the roles from the
	 * configuration file
	 * 
	 * @return false if the file is missing or could not be read
	 */
	private boolean loadConfig()
	{
		if ( !new File( configFilePath ).exists() )
			return false;
		if ( !readConfigFile( configFilePath ) )
			return false;

		rolesEnabled = getEmbeddedNodeValue( unnamed.I.d( "" ) , "false" ).equals( unnamed.I.d( "" ) );

		try
		{
			// Users
			Node users = goDeepAndGetElementNode( USERS_TAG , 2 );
			NodeList nl = users.getChildNodes();

			Set<String> knownUsers = null;
			knownUsers = new HashSet<String>();

			for ( int i = 0; i < nl.getLength(); i++ )
			{
				Node n = nl.item( i );
				if ( n.getNodeType() == Node.ELEMENT_NODE )
				{
					Element e = ( Element ) n;
					if ( e.hasAttribute( NAME_ATTR ) && e.hasAttribute( PASSWORD_ATTR ) && e.hasAttribute( ENCRYPTED_ATTR ) && e.hasAttribute( LEVEL_ATTR ) )
					{
						SecurityHolder sh = new SecurityHolder();
						sh.userId = e.getAttribute( NAME_ATTR );
						sh.password = e.getAttribute( PASSWORD_ATTR );
						sh.level = Integer.parseInt( e.getAttribute( LEVEL_ATTR ) );
						sh.encrypted = e.getAttribute( ENCRYPTED_ATTR ).equalsIgnoreCase( unnamed.I.d( "" ) ) ? true : false;

						if ( sh.userId != null )
							sh.userId = sh.userId.toLowerCase().trim();

						if ( e.hasAttribute( ALLOWED_IP_ATTR ) )
							sh.allowedIp = e.getAttribute( ALLOWED_IP_ATTR );
						else
							sh.allowedIp = EMPTY;

						if ( e.hasAttribute( EMPTY ) )
							sh.passwordChangedAt = FileUtils.parseTimestamp( e.getAttribute( EMPTY ) , 0 );
						else
							sh.passwordChangedAt = 0;

						if ( !knownUsers.contains( sh.userId ) )
						{
							knownUsers.add( sh.userId );
							this.users.add( sh );
						}
						else
							LoggingFW.log( 20000 , this , unnamed.I.d( "" ) + sh.userId + unnamed.I.d( "" ) );
					}
					else
					{
						LoggingFW.log( 30000 , this , unnamed.I.d( "" ) );
					}
				}
			}

			// Roles
			if ( rolesEnabled )
			{
				Node roles = goDeepAndGetElementNode( unnamed.I.d( "" ) , 2 );
				if ( roles != null )
				{
					nl = roles.getChildNodes();
					for ( int i = 0; i < nl.getLength(); i++ )
					{
						Node n = nl.item( i );
						if ( n.getNodeType() == Node.ELEMENT_NODE )
						{
							Element e = ( Element ) n;
							if ( e.hasAttribute( unnamed.I.d( "" ) ) && e.hasAttribute( LEVEL_ATTR ) )
							{
								RoleHolder rh = new RoleHolder();
								rh.roleName = e.getAttribute( unnamed.I.d( "" ) );
								rh.level = Integer.parseInt( e.getAttribute( LEVEL_ATTR ) );

								this.roles.add( rh );
							}
							else
							{
								LoggingFW.log( 30000 , this , unnamed.I.d( "" ) );
							}
						}
					}
				}
			}
		}
		catch ( Exception e )
		{
			LoggingFW.log( 40000 , this , e.getMessage() );
			return false;
		}
		return true;
	}

	/**
	 * Saves the data
	 * 
	 * @return true if save was successful
	 */
	public boolean saveConfig()
	{
		boolean bFlag = true;
		LoggingFW.log( 10000 , this , unnamed.I.d( "" ) + configFilePath );
		this.document = createNewDocument();
		Element root = this.document.createElement( unnamed.I.d( "" ) );
		this.document.appendChild( root );

		addElementWithValue( root , unnamed.I.d( "" ) , rolesEnabled + EMPTY , 1 );

		Node usersNode = this.document.createElement( USERS_TAG );
		root.appendChild( extraPadding( 1 ) );
		root.appendChild( usersNode );
		for ( int i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			Element userElement = this.document.createElement( USER_TAG );

			if ( !sh.encrypted )
			{
				String plainPasswd = sh.password;
				sh.encrypted = true;
				sh.setPassword( plainPasswd );
			}
			if ( sh.passwordChangedAt == 0 )
				sh.passwordChangedAt = System.currentTimeMillis();

			userElement.setAttribute( NAME_ATTR , sh.userId );
			userElement.setAttribute( PASSWORD_ATTR , sh.password );
			userElement.setAttribute( ALLOWED_IP_ATTR , sh.allowedIp == null ? EMPTY : sh.allowedIp );
			userElement.setAttribute( LEVEL_ATTR , sh.level + EMPTY );
			userElement.setAttribute( ENCRYPTED_ATTR , sh.encrypted + EMPTY );
			userElement.setAttribute( EMPTY , sh.passwordChangedAt + EMPTY );
			usersNode.appendChild( extraPadding( 2 ) );
			usersNode.appendChild( userElement );
		}
		usersNode.appendChild( extraPadding( 1 ) );

		if ( rolesEnabled )
		{
			Node rolesNode = this.document.createElement( unnamed.I.d( "" ) );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( rolesNode );
			for ( int i = 0; i < roles.size(); i++ )
			{
				RoleHolder rh = roles.get( i );
				Element roleElement = this.document.createElement( "role" );
				roleElement.setAttribute( unnamed.I.d( "" ) , rh.roleName );
				roleElement.setAttribute( LEVEL_ATTR , rh.level + EMPTY );
				rolesNode.appendChild( extraPadding( 2 ) );
				rolesNode.appendChild( roleElement );
			}
			rolesNode.appendChild( extraPadding( 1 ) );

			Node userRolesNode = this.document.createElement( unnamed.I.d( "" ) );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( userRolesNode );
			for ( int i = 0; i < userRoles.size(); i++ )
			{
				UserRoleHolder urh = userRoles.get( i );
				Element userRoleElement = this.document.createElement( unnamed.I.d( "" ) );
				userRoleElement.setAttribute( unnamed.I.d( "" ) , urh.roleName );
				userRoleElement.setAttribute( "userName" , urh.userName + EMPTY );
				userRolesNode.appendChild( extraPadding( 2 ) );
				userRolesNode.appendChild( userRoleElement );
			}
			userRolesNode.appendChild( extraPadding( 1 ) );
		}

		root.appendChild( extraPadding( 0 ) );
		this.saveDocument( configFilePath );
		return bFlag;
	}

	/**
	 * returns the users those belong to 'Level' level
	 * 
	 * @param level
	 * @return
	 */
	public List<String> getUsersForALevel(int level)
	{
		List<String> list = new ArrayList<String>();
		for ( SecurityHolder sh : users )
		{
			if ( sh.level == level )
				list.add( sh.userId );
		}
		return list;
	}

	/**
	 * This method is called from classes those need to check for user creds
	 * 
	 * @param userId
	 * @param password
	 *            in plain text
	 * @param req
	 *            the request the client address is taken from, may be null
	 * @return the user level if matching credentials were provided, else the
	 *         result of the security delegate if one is set, else -1
	 */
	public int checkUser(final String userId, final String password, HttpServletRequest req)
	{
		final String allowedIp;
		if ( req == null )
			allowedIp = null;
		else
			allowedIp = ClientIpResolver.getClientAddress( req );

		boolean debugMode = false;

		int maxLevel = -1;
		for ( int i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.userId.equalsIgnoreCase( userId ) && ( debugMode || sh.getPlainPassword().equals( password ) )
					&& ( allowedIp == null || allowedIp.length() <= 0 || sh.isAllowedIp( allowedIp ) ) )
			{
				maxLevel = sh.level;
				if ( rolesEnabled )
				{
					List<RoleHolder> rhList = getRolesForUser( sh.userId );
					for ( int j = 0; j < rhList.size(); j++ )
					{
						RoleHolder rh = rhList.get( j );
						maxLevel |= rh.level;
					}
				}
				return maxLevel;
			}
		}
		if ( maxLevel == -1 && securityDelegate != null )
			maxLevel = securityDelegate.checkExpectedValue( userId , password , allowedIp , req );
		return maxLevel;
	}

	@SuppressWarnings("unchecked")
	private void fireSecurityEvent(HttpServletRequest req, SecurityEventListener.SecurityEvent event, String userId)
	{
		if ( eventListeners == null )
			return;
		Iterator<SecurityEventListener> it = eventListeners.iterator();
		while ( it.hasNext() )
		{
			SecurityEventListener listener = it.next();
			listener.registerEvent( req , event , userId );
		}
	}

	/**
	 * Adds a role to the role list
	 * 
	 * @param roleName
	 * @param level
	 */
	public void addRole(String roleName, int level)
	{
		RoleHolder rh = new RoleHolder();
		rh.roleName = roleName;
		rh.level = level;
		roles.add( rh );
	}

	/**
	 * removes duplicate users based on user id <br>
	 * The level & password settings were not checked/kept in mind in this run,
	 * so if user had multiple settings the last value will be kept
	 * 
	 * @return true if a duplicate was found
	 */
	public boolean removeDuplicateUsers()
	{
		Set<String> knownUsers = new HashSet<String>();
		List<String> duplicates = new ArrayList<String>();

		int i;
		for ( i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( knownUsers.contains( sh.userId ) )
				duplicates.add( sh.userId );
			else
				knownUsers.add( sh.userId );
		}
		for ( i = 0; i < duplicates.size(); )
			removeUser( duplicates.get( i++ ) );

		return duplicates.size() > 0 ? true : false;
	}

	/**
	 * Adds an encrypted user to the in-memory list. If a user with same name
	 * exists, it will alter the existing user settings
	 * 
	 * @param userId
	 * @param password
	 *            the plain-text password, the password will be encrypted as per
	 *            setting
	 * @param allowedIp
	 * @param level
	 * @return
	 */
	public SecurityHolder addUser(String userId, String password, String allowedIp, int level)
	{
		return addUser( userId , password , allowedIp , level , true );
	}

	/**
	 * Adds a user to the in-memory list. If a user with same name exists, it
	 * will alter the existing user settings
	 * 
	 * @param userId
	 * @param password
	 *            the plain-text password, the password will be encrypted as per
	 *            setting
	 * @param allowedIp
	 * @param level
	 * @return
	 */
	public SecurityHolder addUser(String userId, String password, String allowedIp, int level, boolean bEncrypted)
	{
		return addUser( null , userId , password , allowedIp , level , bEncrypted );
	}

	/**
	 * Adds a user to the in-memory list. If a user with same name exists, it
	 * will alter the existing user settings
	 * 
	 * @param request
	 * @param userId
	 * @param password
	 * @param allowedIp
	 * @param level
	 * @param bEncrypted
	 * @return
	 */
	public SecurityHolder addUser(HttpServletRequest request, String userId, String password, String allowedIp, int level, boolean bEncrypted)
	{
		SecurityHolder sh = findUser( userId );
		if ( sh == null )
		{
			sh = new SecurityHolder();
			users.add( sh );
		}
		sh.encrypted = bEncrypted;
		sh.userId = userId;
		sh.allowedIp = allowedIp == null ? EMPTY : allowedIp;
		sh.level = level;
		sh.setPassword( password );
		if ( request != null )
			fireSecurityEvent( request , SecurityEventListener.SecurityEvent.newUserAdded , userId );
		return sh;
	}

	/**
	 * @param allowedIpList
	 *            a '|' separated list of addresses which will be searched, if
	 *            this variable is blank or null, the search will return true.
	 * @param webServer
	 *            the address to look for
	 * @return true if a matching IP was found or if 'allowedIpList' is blank
	 */
	public static boolean searchForAllowedIP(final String allowedIpList, final String webServer)
	{
		if ( webServer == null || webServer.length() == 0 )
			return true;

		if ( webServer.startsWith( unnamed.I.d( "" ) ) || webServer.startsWith( unnamed.I.d( "" ) ) )
			return true;

		if ( allowedIpList == null || allowedIpList.trim().length() == 0 )
			return true;

		if ( allowedIpList.toLowerCase().indexOf( "localhost" ) >= 0 )
		{
			if ( NetworkUtils.isLocalAddress( webServer ) )
				return true;
		}

		if ( allowedIpList.toLowerCase().indexOf( unnamed.I.d( "" ) ) >= 0 )
		{
			if ( NetworkUtils.isLocalAddress( webServer ) )
				return true;

			if ( NetworkUtils.isPrivateAddress( webServer ) )
				return true;

			if ( webServer.startsWith( unnamed.I.d( "" ) ) || webServer.startsWith( unnamed.I.d( "" ) ) )
				return true;
		}

		// tokens
		Tokenizer tokenizer = new Tokenizer( allowedIpList , "|" );
		String strElem;
		for ( int i = 0; i < tokenizer.countTokens(); i++ )
		{
			strElem = tokenizer.getToken( i );
			if ( strElem.endsWith( unnamed.I.d( "" ) ) )
			{
				// the last character is dropped and the rest is matched as a prefix
				if ( webServer.indexOf( strElem.substring( 0 , strElem.length() - 1 ) ) == 0 )
					return true;
			}
			else
			{
				if ( strElem.equals( webServer ) )
					return true;
			}
		}
		return false;
	}

	/**
	 * Alters password and IP restriction list for a user
	 * 
	 * @param request
	 * @param userId
	 * @param password
	 * @param allowedIp
	 * @return true if the operation was successful
	 */
	public boolean alterPwd(HttpServletRequest request, String userId, String password, String allowedIp)
	{
		int i;
		for ( i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.userId.equalsIgnoreCase( userId ) )
			{
				sh.setPassword( password );
				sh.passwordChangedAt = System.currentTimeMillis();
				if ( allowedIp != null )
					sh.allowedIp = allowedIp.trim();
				else
					sh.allowedIp = EMPTY;
				fireSecurityEvent( request , SecurityEventListener.SecurityEvent.passwordChanged , userId );
				return true;
			}
		}
		return false;
	}

	/**
	 * Alters password and IP restriction list for a user
	 * 
	 * @param userId
	 * @param password
	 * @param allowedIp
	 * @return true if the operation was successful
	 */
	public boolean alterPwd(String userId, String password, String allowedIp)
	{
		return alterPwd( null , userId , password , allowedIp );
	}

	/*
	 * Returns the IP restriction value or a blank string
	 * 
	 * @return
	 */
	public String getIPRestriction(String userId)
	{
		int i;
		for ( i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.userId.equalsIgnoreCase( userId ) )
				return sh.allowedIp == null ? EMPTY : sh.allowedIp;
		}
		if ( securityDelegate != null )
			return securityDelegate.getVarName( userId );
		return EMPTY;
	}

	/**
	 * IMPORTANT: This method will not update the file. It will alter the
	 * memory representation only.
	 * 
	 * @param level
	 * @param allowedIp
	 * @return
	 */
	public boolean alterIPRestriction(int level, String allowedIp)
	{
		boolean bFlag = false;
		int i;
		for ( i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.level == level )
			{
				if ( allowedIp != null )
					sh.allowedIp = allowedIp.trim();
				else
					sh.allowedIp = EMPTY;
				bFlag = true;
			}
		}
		return bFlag;
	}

	/**
	 * Returns the IP restriction value or a blank string for specified level.
	 * The first occurrence is respected.
	 * 
	 * @param level
	 * @return an ip address list
	 */
	public String getIPRestriction(final int level)
	{
		int i;
		for ( i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.level == level )
				return sh.allowedIp == null ? EMPTY : sh.allowedIp;
		}
		return EMPTY;
	}

	/**
	 * IMPORTANT: This method will not update the file. It will alter the
	 * memory representation only. Changes the allow ip attribute
	 * 
	 * @param userId
	 * @param allowedIp
	 * @return true if changes were made
	 */
	public boolean alterIPRestriction(String userId, String allowedIp)
	{
		int i;
		for ( i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.userId.equals( userId ) )
			{
				if ( allowedIp != null )
					sh.allowedIp = allowedIp.trim();
				else
					sh.allowedIp = EMPTY;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the access level where the search is against role name
	 * 
	 * @param roleName
	 * @return -1 if not found else the level
	 */
	public int getRoleLevel(String roleName)
	{
		for ( int i = 0; i < roles.size(); i++ )
		{
			if ( roles.get( i ).roleName.equalsIgnoreCase( roleName ) )
				return roles.get( i ).level;
		}
		return -1;
	}

	/**
	 * Returns the users level for user ID
	 * 
	 * @param userId
	 * @return -1 if not found else the assigned level
	 */
	public int getUserLevel(String userId)
	{
		int i;
		for ( i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.userId.equals( userId ) )
				return sh.level;
		}
		return -1;
	}

	/**
	 * Returns a list of the known roles
	 * 
	 * @return
	 */
	public List<String> getAllRoles()
	{
		List<String> list = new ArrayList<String>();
		for ( int i = 0; i < roles.size(); i++ )
			list.add( roles.get( i ).toString() );
		return list;
	}

	/**
	 * returns the password for specific user
	 * 
	 * @param userId
	 * @param caseSensitive
	 * @return the password
	 */
	public String getPassword(final String userId, final boolean caseSensitive)
	{
		int i;
		for ( i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( caseSensitive )
			{
				if ( sh.userId.equals( userId ) )
					return sh.getPlainPassword();
			}
			else
			{
				if ( sh.userId.equalsIgnoreCase( userId ) )
					return sh.getPlainPassword();
			}
		}
		if ( securityDelegate != null )
			return securityDelegate.getFailureReason( userId );
		return null;
	}

	/**
	 * returns the password for specific user, matching the user id case
	 * sensitively
	 * 
	 * @param userId
	 * @return the password
	 */
	public String getPassword(final String userId)
	{
		return getPassword( userId , true );
	}

	/**
	 * Returns the ids of all users
	 * 
	 * @return
	 */
	public String[] getAllUsers()
	{
		String[] arr = new String[ users.size() ];
		for ( int i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			arr[ i ] = sh.userId;
		}
		return arr;
	}

	/**
	 * Replaces the shared instance with a freshly loaded one
	 */
	public void reloadCache()
	{
		instance = new SecurityManager();
	}

	/**
	 * returns the only instance there should be in the system fo this object
	 * 
	 * @return
	 */
	public static SecurityManager getInstance()
	{
		if ( instance == null )
			instance = new SecurityManager();
		return instance;
	}

	/**
	 * private constructor
	 */
	private SecurityManager()
	{
		users = new Vector<SecurityHolder>( 10 );
		roles = new Vector<RoleHolder>( 10 );
		userRoles = new Vector<UserRoleHolder>( 10 );
		loadConfig();
	}

	/**
	 * Return a list of roles for a user
	 * 
	 * @param userId
	 * @return
	 */
	public List<RoleHolder> getRolesForUser(final String userId)
	{
		List<RoleHolder> l = new ArrayList<RoleHolder>();
		for ( int i = 0; i < userRoles.size(); i++ )
		{
			if ( userRoles.get( i ).userName.equals( userId ) == false )
				continue;
			RoleHolder rh = findRole( userRoles.get( i ).roleName );
			if ( rh != null )
				l.add( rh );
		}
		return l;
	}

	private RoleHolder findRole(String roleName)
	{
		for ( int i = 0; i < roles.size(); i++ )
		{
			if ( roles.get( i ).roleName.equalsIgnoreCase( roleName ) )
				return roles.get( i );
		}
		return null;
	}

	/**
	 * Removes the user for the memory version only, the file needs to be
	 * updated
	 * separately
	 * 
	 * @param userId
	 * @return true if the specified user was found and removed
	 */
	public boolean removeUser(String userId)
	{
		return removeUser( null , userId );
	}

	/*
	 * Removes the user for the memory version only, the file needs to be
	 * updated
	 * separately
	 * @param request
	 * @param userId
	 * @return true if the specified user was found and removed
	 */
	public boolean removeUser(HttpServletRequest request, String userId)
	{
		int index = -1;
		SecurityHolder sh;
		for ( int i = 0; i < users.size(); i++ )
		{
			sh = users.get( i );
			if ( sh.userId.equals( userId ) )
			{
				index = i;
				break;
			}
		}
		for ( int i = userRoles.size() - 1; i >= 0; i-- )
		{
			if ( userRoles.get( i ).userName.equals( userId ) )
				userRoles.remove( i );
		}
		if ( index >= 0 )
		{
			fireSecurityEvent( request , SecurityEventListener.SecurityEvent.existingUserRemoved , userId );
			this.users.remove( index );
			return true;
		}
		return false;
	}

	/**
	 * Handles the standard mechanism for getting the password
	 * Used to encrypt and decrypt the password
	 * Also, provides functionality for setting the last modified date stamp
	 */
	public class SecurityHolder
	{
		private int level;

		private String userId;

		private String password;

		private String allowedIp;

		private boolean encrypted;

		private long passwordChangedAt;

		public SecurityHolder()
		{
		}

		private boolean isAllowedIp(String webServer)
		{
			return SecurityManager.searchForAllowedIP( allowedIp , webServer );
		}

		private String getPlainPassword()
		{
			if ( encrypted )
			{
				try
				{
					return FileUtils.decrypt( password );
				}
				catch ( VelroniaException e )
				{
					return FileUtils.pad( password , 32 );
				}
			}
			else
				return password;
		}

		private void setPassword(String password)
		{
			if ( encrypted )
			{
				if ( System.getProperty( unnamed.I.d( "" ) , unnamed.I.d( "" ) ).equals( unnamed.I.d( "" ) ) )
					try
					{
						this.password = FileUtils.encrypt( password );
					}
					catch ( VelroniaException e )
					{
						this.password = FileUtils.padAndEncrypt( password , 32 );
					}
				else
				{
					this.password = FileUtils.padAndEncrypt( password , 32 );
				}
			}
			else
			{
				this.password = password;
			}
		}

		public void setLmdToForcePwdChange()
		{
			passwordChangedAt = 1;
		}
	}

	public class RoleHolder
	{
		private String roleName;

		private int level;

		@Override
		public String toString()
		{
			return this.roleName + unnamed.I.d( "" ) + this.level;
		}

		public String getRoleName()
		{
			return roleName;
		}

		public int getLevel()
		{
			return level;
		}
	}

	class UserRoleHolder
	{
		private String roleName;

		private String userName;
	}

	/**
	 * Creates the secure file with the given user unless it already exists
	 * 
	 * @param userId
	 * @param password
	 * @param overwrite
	 *            deletes an existing file first
	 * @return false if the file still exists
	 */
	public boolean initializeSecurity(String userId, String password, boolean overwrite)
	{
		File f = new File( configFilePath );
		if ( f.exists() && overwrite )
			f.delete();
		f = new File( configFilePath );

		if ( !f.exists() )
		{
			addUser( userId , password , EMPTY , 1 );
			saveConfig();
		}
		else
			return false;
		return true;
	}

	/**
	 * @param failureReasonSource
	 */
	public void setSecurityDelegate(FailureReasonSource failureReasonSource)
	{
		this.securityDelegate = failureReasonSource;
	}

	/**
	 * Returns the total number of users at specified level
	 * 
	 * @param level
	 * @return # of users at the specified level
	 */
	public int getUserCountForALevel(final int level)
	{
		int count = 0;
		for ( int i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.level == level )
				count++;
		}
		return count;
	}

	/**
	 * Renames a user
	 * 
	 * @param oldId
	 * @param newId
	 * @return
	 */
	public boolean modifyUserId(String oldId, String newId)
	{
		if ( newId == null || newId.isEmpty() )
			return false;
		if ( oldId == null || oldId.isEmpty() )
			return false;
		if ( oldId.equalsIgnoreCase( newId ) )
			return false;
		for ( SecurityHolder sh : users )
		{
			if ( sh.userId.equalsIgnoreCase( oldId ) )
			{
				sh.userId = newId.toLowerCase();
				return true;
			}
		}
		return false;
	}

	/**
	 * Renames a user, matching the old id case sensitively
	 * 
	 * @param oldId
	 * @param newId
	 * @return
	 */
	public boolean alterUserId(String oldId, String newId)
	{
		for ( int i = 0; i < this.users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.userId.equals( oldId ) )
			{
				sh.userId = newId;
				return true;
			}
		}
		return false;
	}

	/**
	 * Ensures the presence of public role
	 * Call this method once the configuration is loaded
	 */
	public void ensurePublicRole()
	{
		if ( !this.rolesEnabled )
			return;
		boolean saveFlag = false;
		// 1. Check for existence of public role id
		if ( getRoleLevel( PUBLIC_ROLE ) == -1 )
		{
			addRole( PUBLIC_ROLE , 0 );
			saveFlag = true;
		}

		// 2. Check for assignment of public role to all the users
		for ( int i = 0; i < this.users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			List<RoleHolder> rhList = getRolesForUser( sh.userId );
			boolean foundPublic = false;
			for ( int j = 0; j < rhList.size(); j++ )
			{
				RoleHolder rh = rhList.get( j );
				if ( rh.roleName.equals( PUBLIC_ROLE ) )
				{
					foundPublic = true;
					break;
				}
			}
			if ( !foundPublic )
			{
				UserRoleHolder urh = new UserRoleHolder();
				urh.roleName = PUBLIC_ROLE;
				urh.userName = users.get( i ).userId;
				userRoles.add( urh );
				saveFlag = true;
			}
		}
		if ( saveFlag )
			saveConfig();
	}

	/**
	 * @return the time the password was last changed, or -1 if the user is
	 *         not found
	 */
	public long getLastModifiedDateForPassword(final String userId)
	{
		for ( int i = 0; i < users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.userId.equalsIgnoreCase( userId ) )
				return sh.passwordChangedAt;
		}
		return -1;
	}

	/**
	 * @param b
	 */
	public void setRolesEnabled(boolean b)
	{
		this.rolesEnabled = b;

	}

	/**
	 * @return
	 */
	public boolean isRolesEnabled()
	{
		return rolesEnabled;
	}

	/**
	 * @param userId
	 * @return
	 */
	private SecurityHolder findUser(final String userId)
	{
		for ( int i = 0; i < this.users.size(); i++ )
		{
			SecurityHolder sh = users.get( i );
			if ( sh.userId.equals( userId ) )
				return sh;
		}
		return null;
	}

	/**
	 * @param srListener
	 */
	public void addEventListeners(SecurityEventListener srListener)
	{
		if ( this.eventListeners == null )
			eventListeners = new ArrayList<SecurityEventListener>();
		eventListeners.add( srListener );
	}
}
