package com.velronia.dns;

import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.task.FileHandler;
import com.velronia.task.KeyMapper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import unnamed.Resources;

/**
 * Sets up an in-memory hash to do the hosts file lookups quickly.
 * 
 * Updates an internal list of the hosts file and saves it to a file
 * <hosts.txt> which is loaded every time the app starts up.
 *
 */

public class HostResolver {
	private static HostResolver instance = null;
	public final static String LOCAL_DNS_TAG = "LocalDNS";
	public final static String ALL_DOMAINS_KEY = "ALLDOMAINS";
	private List<KeyMapper> listeners = new ArrayList<KeyMapper>();
	private Hashtable<String,String>	cache = 			new Hashtable<String,String>();
	private FileHandler fileWatcher;
	private static final String HOSTS_FILE_NAME = "hosts.txt";
	
	public String lookupEntry( String dns ){
		if ( dns == null ){
			return null;
		}
		if ( dns.equals( "ALLDOMAINS" ) ){
		    return cache.get( dns );
		}
		return cache.get( dns.toLowerCase() );
	}
	
	/**
	 * Updates the hosts file with the current contents of the in memory
	 * hash table.
	 *
	 */
	public boolean saveHostsFile(){
		String fileName = System.getProperty( Resources.decode(""), HOSTS_FILE_NAME);
		File f = new File( fileName );
		try {
			PrintWriter pw = new PrintWriter( new BufferedWriter( new FileWriter( f )));
			pw.println( Resources.decode("") );
			pw.println( Resources.decode("") );
			pw.println( Resources.decode("") );
			pw.println( Resources.decode("") );
			pw.println( Resources.decode("") );
			pw.println( Resources.decode("") );
			pw.println( Resources.decode("") );
			pw.println( Resources.decode("") );
			for ( Enumeration e = cache.keys(); e.hasMoreElements(); ){
				String key = (String) e.nextElement();
				String value = (String)cache.get( key );
				pw.println( key + Resources.decode("") + value );
			}
			pw.flush();
			pw.close();
			if ( fileWatcher != null ){
				// notify the file watcher about the changed file
				fileWatcher.handleFile( f, 1 ) ;
			}
			return true;
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage() );
			return false;
		}
	}

	
	/**
	 * Given the hostname, the method uses DNS to find out the 
	 * IP address of the host. If the hostname includes a port, then the port is removed
	 * before resolution and added back to the resolved hostname.
	 * 
	 * Also, if the hostname looks like a ip address, then the hostname is returned as
	 * is, without any lookups.
	 * 
	 * @param hostname host name, optionally followed by a port
	 * @return return the ip or address of the host.
	 */
	String resolveHostname( String hostname ){
		int port_idx = hostname.lastIndexOf( ':' );

		String names = hostname;
		if ( port_idx > 0 ){
			names = hostname.substring( 0, port_idx );
		}

		if ( FileUtils.isIpAddress( names, true ) ){
			return hostname;
		}

		try {
			InetAddress a = InetAddress.getByName( names );
			String ipaddress = a.getHostAddress();

			if ( port_idx > 0 ){
				ipaddress = ipaddress + hostname.substring( port_idx );
			}
			return ipaddress;
		} catch (UnknownHostException e) {
		}
		return hostname;
	}
	
	/**
	 * Given a domain, this method returns the ip address to relay the message to.
	 * 
	 * @param domain
	 * @param doListeners: when set to true, the registered listeners are asked for a mapping first.
	 * @return the resolved address, or an empty string when no mapping is found.
	 */
	public String resolveAddress( String domain, boolean doListeners ){
		
		String mapping = null;
		
		if ( doListeners) {
			int ii = 0;
			for( ii = 0; ii < listeners.size(); ii++ ){
				if ( (mapping = listeners.get( ii ).map( domain )) != null ){
					break;
				}
			}
			if (ii < listeners.size() ){
				if ( LoggingFW.isDebugEnabled( LOCAL_DNS_TAG)){
					LoggingFW.log( 10000, LOCAL_DNS_TAG, Resources.decode("") + domain + Resources.decode("") + mapping );
				}
				return mapping;
			}
		}
		
		
		if ( ( mapping = cache.get( domain.toLowerCase() ) ) == null ){
			// not found, look up the wildcard
			mapping = cache.get( ALL_DOMAINS_KEY );
		}

		// no mapping found
		if ( mapping == null ){
			return "";
		}
		

		if ( mapping.indexOf( Resources.decode("") ) > 0 ){
			// to support round robin, first tokenize the string and pick one entry
			Tokenizer tk = new Tokenizer( mapping, Resources.decode("") );
			int selection = FileUtils.randomInt( 0, tk.countTokens() - 1 );
			LoggingFW.log( 10000, LOCAL_DNS_TAG, Resources.decode("") + selection + Resources.decode("") + domain );
			mapping = tk.getToken( selection ).trim();
			
			mapping = resolveHostname( mapping );

		} else {
			mapping = resolveHostname( mapping );
		}
		return mapping;
	}

	
	/**
	 * Singleton access to this instance
	 */
	public static HostResolver getInstance(){
		if ( instance == null ){
			instance = new HostResolver();
		}
		return instance;
	}

	/**
	 * 
	 * Given the string containing the host and port, it returns the port. 
	 * If, perchance, the string does not contain a port and just a hostname then,
	 * then it returns 25
	 * @param hostAndOptionalPort
	 * @return the port
	 */
	public int parsePort( String hostAndOptionalPort ){
		if ( hostAndOptionalPort == null || hostAndOptionalPort.isEmpty() ){
			return 25;
		} 
		Tokenizer sp = new Tokenizer( hostAndOptionalPort, Resources.decode("") );
		if ( sp.countTokens() != 2 ){
			// no port included
			return 25;
		}
		try {
			return Integer.parseInt( sp.getToken( 1 ));
		} catch( Throwable t ){
			return 25;
		}
		
	}
	
	/**
	 * Loads the local file for non-standard domains. Invoked on startup.
	 */
	public void loadHostsFile(){

		String fileName = System.getProperty( Resources.decode(""), HOSTS_FILE_NAME);
		File f = new File( fileName );
		if ( !f.exists() ){
			LoggingFW.log( 10000, this, Resources.decode("") );
			return;
		}
		Properties pt = new Properties();
		InputStream is = null;
		try {
			is = new BufferedInputStream( new FileInputStream( f ));
			pt.load( is );
			
			Enumeration e = pt.propertyNames();
			boolean reset = System.getProperty( Resources.decode(""), "false")  .equalsIgnoreCase( Resources.decode("") );
			
			if ( reset ){
				cache.clear();
			}
			for ( ; e.hasMoreElements(); ){
				String key   = (String) e.nextElement();
				if ( key.trim().length() == 0 ){
					continue;
				}
				String value = pt.getProperty(key);
				
				if ( key.equalsIgnoreCase( ALL_DOMAINS_KEY ) ){
					key = ALL_DOMAINS_KEY;
				}
				cache.put( key, value );
			}
			is.close();
		} catch (IOException e) {
			LoggingFW.log( 30000, this, Resources.decode("") );
		}
		
	}

	/**
	 * Returns the host part of a string. If the string looks like xyz.com:25, then xyz.com is returned.
	 * If the string looks like xyz.com, then xyz.com is returned.
	 * @param hostAndOptionalPort
	 */
	public String getHost( String hostAndOptionalPort ){
		Tokenizer sp = new Tokenizer( (String)hostAndOptionalPort, Resources.decode("") );
		if ( sp.countTokens() != 2 ){
			// no port included
			return hostAndOptionalPort;
		} 
		return sp.getToken( 0 );
		
	}
	
	public void setFileWatcher( FileHandler fh ){
		this.fileWatcher = fh;
	}

	public static void main(String[] args) {
		
	}

	public String resolveHost( String domain ){
		return resolveAddress( domain, true );
	}
	
	public void removeEntry( String key ){
		cache.remove( key );
		saveHostsFile();
		
	}

	public void addListener( KeyMapper l ){
		listeners.add( l );
	}

	public String putEntry( String key, String value ){
		return cache.put( key, value );
	}
	
	/**
	 * Returns the keys of the in-memory host table.
	 */
	public Enumeration<String> getHostNames(){
		return cache.keys();
	}

	private HostResolver(){
		loadHostsFile();
	}

}
