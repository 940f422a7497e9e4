/*
 * Keeps downstream user passwords in memory, in a Hashtable keyed by user name, which the
 * singleton fills from an XML file when it is first built. Each change sets a dirty flag, and
 * runScheduledTask calls saveUsers, which rewrites the whole file only while that flag is set.
 * Scheduled saves happen only after register has added the task to the scheduler; until then,
 * changes live only in memory. The file path is read from a system property each time it is
 * needed.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.xml.XmlConfig2;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DownstreamPasswordManager extends XmlConfig2 implements ScheduledTask {
	
	public final static String PASSWORD_MANAGER_PROPERTY = "enable.downstream.password.manager";
	
	private static DownstreamPasswordManager instance = null;
	
	private boolean registered;
	
	/**
	 * Returns true only when the system property, or its decoded default when the property is
	 * unset, equals a fixed decoded value and the config file, resolved at this moment, exists.
	 */
	public boolean isEnabled()
	{
		String property = System.getProperty( PASSWORD_MANAGER_PROPERTY, StringDecoder.decode("") );
		if ( property.equals( StringDecoder.decode("") ) && getConfigFile().exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Lazy singleton: the first call builds the instance, which reads the file, and every later
	 * call shares that one in-memory map.
	 */
	public static DownstreamPasswordManager getInstance() {
		if ( instance == null ) {
			instance = new DownstreamPasswordManager();
		}
		return instance;
	}
	
	private boolean loadUsers()
	{
		File f = getConfigFile();
		if ( ! f.exists() ) {
			return false;
		}
		
		if ( ! readConfigFile(f) ) {
			return false;
		}
		
		// Cleared only after the file has been read, so a missing or unreadable file leaves the
		// current entries in place.
		users.clear();
		
		Node n = goDeepAndGetElementNode( USERS_ELEMENT, 2 );
		if ( n == null ) {
			return true;
		}
		
		NodeList list = n.getChildNodes();
		for ( int i = 0; i < list.getLength(); i++ ) {
			Node child = list.item(i);
			if ( child.getNodeType() != Node.ELEMENT_NODE ) {
				continue;
			}
			UserEntry entry = new UserEntry();
			entry.timestamp = getEmbeddedNodeValueLong( child, EMPTY_STRING, 0 );
			entry.password = getEmbeddedPassword( child, PASSWORD_ELEMENT );
			String user = getEmbeddedNodeValue( child, USER_NAME_ELEMENT );
			// Entries with an empty user name are dropped, and names are stored as written in the
			// file, while setPassword and getPassword look names up in lowercase.
			if ( ! user.isEmpty() ) {
				users.put( user, entry );
			}
		}
		
		return true;
	}

	private boolean saveUsers()
	{
		if ( ! dirty ) {
			return true;
		}
		document = createNewDocument();
		Element root = document.createElement( DOWNSTREAM_USERS_ELEMENT );
		Element parent = document.createElement( USERS_ELEMENT );

		for ( Enumeration<String> e = users.keys(); e.hasMoreElements(); ) {
			String user = e.nextElement();
			UserEntry entry = users.get( user );
			Element child = document.createElement( USER_ELEMENT );
			addElementWithValue( child, USER_NAME_ELEMENT, user );
			addPasswordElement( child, PASSWORD_ELEMENT, entry.password );
			addElementWithValue( child, EMPTY_STRING, entry.timestamp + EMPTY_STRING );
			parent.appendChild( child );
		}

		root.appendChild( parent );
		document.appendChild( root );
		boolean good = savePretty( getConfigFile() );
		// Cleared whether or not savePretty succeeded, so a failed write is tried again only after
		// the next change.
		dirty = false;
		return good;
	}

	public void deleteConfigFile()
	{
		getConfigFile().delete();
	}
	
	public void setPassword( String user, String password )
	{
		if ( user == null ) {
			return;
		}
		// Lowercasing makes names case-insensitive, so Alice and ALICE share one entry.
		user = user.toLowerCase();
		
		UserEntry entry = users.get( user );
		if ( entry == null ) {
			entry = new UserEntry();
			users.put( user, entry );
		}
		else {
			// A null password removes an existing entry, while for an unknown user a new entry is
			// created holding the given value, null included.
			if ( password == null ) {
				users.remove( user );
				return;
			}
		}
		entry.timestamp = System.currentTimeMillis();
		entry.password = password;
		dirty = true;
	}
	
	public String getPassword( String user ) {
		
		if ( user == null ) {
			return null;
		}
		user = user.toLowerCase();
		
		UserEntry entry = users.get( user.toLowerCase() );
		if ( entry == null ) {
			return null;
		}
		return entry.password;
	}
	
	private File getConfigFile()
	{
		// Read on every call, so changing the property redirects later loads, saves and deletes.
		String file = System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		return new File( file );
	}

	private static class UserEntry {
		long timestamp;
		String password;
	}

	private static final String USER_NAME_ELEMENT = "UserName";
	private static final String EMPTY_STRING	= "";
	private static final String USER_ELEMENT = "User";
	private static final String PASSWORD_ELEMENT = "Password";
	private static final String DOWNSTREAM_USERS_ELEMENT = "DownstreamUsers";
	private static final String USERS_ELEMENT = "Users";
	private Hashtable<String, UserEntry> users;
	private boolean dirty = false;
	/**
	 * The map must exist before loadUsers runs, because loadUsers clears and fills it.
	 */
	private DownstreamPasswordManager() {
		
		super();
		users = new Hashtable<>();
		loadUsers();
	}

	@Override
	public void runScheduledTask( boolean runNow ) {
		
		saveUsers();
	}


	/**
	 * The flag keeps repeated calls from adding this task to the scheduler more than once.
	 */
	public void register()
	{
		if ( ! registered ) {
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) );
			TaskScheduler.getInstance().addTask( this );
			registered = true;
		}
	}

	@Override
	public String getScheduledTaskName() {
		
		return StringDecoder.decode( "" );
	}
}
