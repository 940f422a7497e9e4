package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AdminManager extends XmlDocumentHelper {
    
	private final static String ADMINS_ELEMENT = "admins";
	private final static String ROLE_ELEMENT = "role";
	private final static String ADMIN_ELEMENT = "admin";
	
	private static AdminManager instance = null;
    private List<AdminRecord> admins = new ArrayList<>();
    private static final String EMPTY_STRING = "";
    private static final String ADMIN_ROLE = "admin";
	private static final String LEVEL_ELEMENT = "level";
	private static final String ADMIN_LOGINS_ELEMENT = "adminLogins";
	private static final String ALLOWED_IPS_ELEMENT = "allowedIPs";
	private static final String UID_ELEMENT = "uid";
	private static File configFile = new File( StringDecoder.decode( "" ), StringDecoder.decode( "" ));
	
    public TfaState getTfaState( String user ) {
        
        TFARecord tfaRecord = TwoFactorAuthManager.getInstance().getRecord( user );
        if ( tfaRecord == null || ! tfaRecord.isActive() ) {
            return TfaState.tsDisabled;
        }
        if ( tfaRecord.getDisabledUntil() > System.currentTimeMillis() ) {
            return TfaState.tsTemporarilyDisabled;
        }
        return TfaState.tsEnabled;
    }

    private AdminRecord findAdmin( String user )
	{
		if ( user == null ) { 
			return null; 
		}
		
		for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ) {
			AdminRecord a = it.next();
			if ( a.userId.equalsIgnoreCase( user ) ) {
				return a;
			}
		}
		return null;
	}

	public void reload()
	{
		admins.clear();
		loadConfig();
	}

	public Map<String, String> getAllowedIpsMap()
	{
		Map<String, String> m = new Hashtable<>(); 
		
		for ( Iterator<AdminRecord> i = admins.iterator(); i.hasNext(); ) {
			AdminRecord a = i.next();
			m.put( a.userId, a.allowedIps == null ? EMPTY_STRING : a.allowedIps );
		}
		
		return m;
	}
	
	public boolean isAdmin( String user )
    {
        if ( user == null || user.isEmpty() ) {
            return false;
        }
		if ( findAdmin( user ) != null ) {
		    return true;
		}
		else {
			return user.equalsIgnoreCase( ADMIN_ROLE );
		}
    }
    
	public String getAllowedIps( String user )
	{
		AdminRecord a = findAdmin( user );
		if ( a != null ) {
			return a.allowedIps;
		}
		return EMPTY_STRING;
	}
	
	
	public Map<String, Integer> getAdminLevels()
	{
		Map<String, Integer> m = new Hashtable<>();
				
		for ( Iterator<AdminRecord> i = admins.iterator(); i.hasNext(); ) {
			AdminRecord a = i.next();
			m.put( a.userId, getTfaState( a.userId ).getNumVal() );
		}
		
		return m;
	}
	
    public LoginCheck checkLogin( String user, String password, String ip )
    {
        // Find the user in this list
		AdminRecord a = findAdmin( user );
        
        // If no user is found then return a bad user result
        if ( a == null ) {
        	return new LoginCheck( user, -1, 0 );
        }
        
        // Compare the passwords
        if ( ! passwordMatches( a.password, password ) ) {
        	return new LoginCheck( user, -2, 0 );
        }
        
        // At this point correct user has been found. Check IP
        if ( ip == null ) {
        	return new LoginCheck( user, a.role, a.level );
        }
        
        // Validate
        IpAllowList ial = new IpAllowList();
        boolean valid = ial.addFromDelimited( a.allowedIps );
        if ( ! valid ) {
        	return new LoginCheck( user, a.role, a.level );
        }
        
        // Is this IP allowed to log in?
        if ( ial.isAllowed( ip ) ) {
        	return new LoginCheck( user, a.role, a.level );
        }
        
        return( new LoginCheck( user, -3, 0 ) );
    }

    private static boolean passwordMatches( String stored, String supplied )
    {
        if ( supplied == null ) {
            return false;
        }
        return MessageDigest.isEqual( stored.getBytes( StandardCharsets.UTF_8 ), supplied.getBytes( StandardCharsets.UTF_8 ) );
    }


    public List<String> getAdminNames()
	{
		List<String> list = new ArrayList<>();
		for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ) {
			AdminRecord a = it.next();
			list.add( a.userId );
		}
		Collections.sort( list );
		return list;
	}
	
	private boolean loadConfig()
	{
		if ( ! configFile.exists() ) {
			return false;
		}

		try {
			InputStream ins = new FileInputStream( configFile );
			if ( ! readConfig( ins ) ) {
				LoggingFW.log( 40000, this, StringDecoder.decode( "" ));
				ins.close();
				return false;
			}
			Node n = goDeepAndGetElementNode( ADMINS_ELEMENT, 2 );
			if ( n == null ) {
				ins.close();
				return true;
			}
			NodeList list = n.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) {
				Node child = list.item(i);
				if ( child.getNodeType() != Node.ELEMENT_NODE ) {
					continue;
				}
				AdminRecord ar = new AdminRecord();
				ar.userId = 		getEmbeddedNodeValue( child, UID_ELEMENT, EMPTY_STRING );
				ar.role = 		getEmbeddedNodeValueInt( child, ROLE_ELEMENT, 0 );
				ar.level = 		getEmbeddedNodeValueInt( child, LEVEL_ELEMENT, 0 );
				ar.password = 	getEmbeddedPassword( child, EMPTY_STRING );
				ar.allowedIps = getEmbeddedNodeValue( child, ALLOWED_IPS_ELEMENT, EMPTY_STRING );
				admins.add( ar );
			}
			ins.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + configFile + StringDecoder.decode( "" ) + e.getMessage());
			return false;
		}
	}
	
	private AdminManager() {
		
		loadConfig();
	}
	
	

	public boolean removeAdmin( String user )
	{
		for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ) {
			AdminRecord a = it.next();
			if ( a.userId.equalsIgnoreCase( user ) ) {
				return admins.remove( a );
			}
		}
		return false;
	}

	/**
	 * Returns number of configured admins. -1 is returned 
	 * if there is no configuration file found ie. no 
	 * admin accounts have been created
	 * @return -1 or number of admin accounts found in the
	 * on disk configuration file.
	 */
	public int getAdminCount()
	{
		if ( ! configFile.exists() ) {
			return -1;
		}
		return admins.size();
	}

	public void setConfigFile( File cf )
	{
		configFile = cf;
	}
	
	/**
	 * Creates a new admin account with the given credentials, or updates
	 * the existing account. For a new account the unique identifier and
	 * the password are required.
	 * 
	 * @param uid Required.
	 * @param password Required for a new account; left unchanged on update if empty
	 * @param role
	 * @param level
	 * @param allowedIps Optional
	 * @return <code>true</code> if the account name is unique, <code>false</code>
	 * if the account name exists.
	 * @throws InvalidInputException When mandatory input is not provided.
	 */
	public boolean addAdmin( String uid, String password, int role, int level, String allowedIps ) throws InvalidInputException
	{
		// If the account exists, update and return false 
		AdminRecord a = findAdmin( uid ); 
		if ( a != null ) {
			if ( password != null && password.length() > 0 ) {
				a.password = password;
			}
			a.role = role;
			a.level =level;
			a.allowedIps = allowedIps;
			return false;
		}
		
		// Validation
		if ( uid == null || uid.isEmpty() ) {
			throw new InvalidInputException( StringDecoder.decode( "" ));
		}
		if ( password == null || password.isEmpty() ) {
			throw new InvalidInputException( StringDecoder.decode( "" ) );
		}

		// Fill and add
		a = new AdminRecord();
		a.userId 		= 	uid;
		a.password = 	password;
		a.level = 		level;
		a.role = 		role;
		a.allowedIps = 	allowedIps == null ? EMPTY_STRING : allowedIps;
		admins.add( a );
		return true;
	}

	/**
	 * Returns the admin password for the specified admin account name.
	 * Returns an empty string ("") if the admin account is not found. 
	 */
	public String getAdminPassword( String adminName )
	{
		AdminRecord a = findAdmin( adminName );
		if ( a != null ) {
			return a.password;
		}
		return EMPTY_STRING;
	}
	
	public boolean saveConfig()
	{
		// Build the root
		document = createNewDocument();
		Element root = document.createElement( ADMIN_LOGINS_ELEMENT );
		document.appendChild( root );
		
		// Build the branch
		Element branch = document.createElement( ADMINS_ELEMENT );
		for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ) {
			AdminRecord a = it.next();
			Element adminElement = document.createElement( ADMIN_ELEMENT );
			addElementWithValue( adminElement, UID_ELEMENT, a.userId );
			addElementWithValue( adminElement, ROLE_ELEMENT, a.role + EMPTY_STRING);
			addElementWithValue( adminElement, LEVEL_ELEMENT, a.level + EMPTY_STRING);
			addPasswordElement( adminElement, EMPTY_STRING, a.password );
			addElementWithValue( adminElement, ALLOWED_IPS_ELEMENT, a.allowedIps );
			branch.appendChild( adminElement );
		}
		root.appendChild( branch );
		return savePretty( configFile );
	}
	
	
	public void setAdminPassword(String adminName, String password) {
		AdminRecord a = findAdmin( adminName );
		if ( a != null ) {
			a.password = password;
			this.saveConfig(); // To immediately update the file
		}
	}

	public static AdminManager getInstance() {
		if ( instance == null ) {
			instance = new AdminManager();
		}
		return instance;
	}
}
