package com.velronia.commons.util.net;

import app.support.FileUtils;
import app.support.StringList;
import dns.DownstreamResolver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * <pre>
 *
 * Resolves host names from a local hosts file and MX records from a local
 * MX file.
 * </pre>
 */

public final class LocalDns {
	private static LocalDns instance = null;
	private long lastLoad = 0;
	private Hashtable<String, String> hosts;
	private List<MxRecord> mxRecords = null;

	public static LocalDns getInstance(){
		if ( instance == null ) instance = new LocalDns();
		return instance;
	}

	private List<DownstreamResolver> downstreamResolvers = new ArrayList<DownstreamResolver>();

	private LocalDns() {
		hosts = new Hashtable<String, String>();
		loadHosts();
	}

	/**
	 * Order is downstream resolvers, then the lower-cased name in hosts, then the ALLDOMAINS
	 * catch-all. Returns "" when nothing matches, never null.
	 */
	public String resolveIp( final String name, final boolean first ) {
	  String ip;

		// ------------------------------------------------
	  // Iterate through all registered downstream resolvers
		// ------------------------------------------------
	  for ( int i=0; i<downstreamResolvers.size(); i++ ) {
	    DownstreamResolver rslvr = downstreamResolvers.get(i);
	    // resolve() takes no name, so the first resolver with a non-null answer wins for every
	    // name.
	    ip = rslvr.resolve();
	    if ( ip != null ) {
	    	if ( LoggingFW.isDebugEnabled( "LocalDNS") )
	    		LoggingFW.log( 10000, "LocalDNS", "Resolving IP for " + name + " from a downstream process. Answer: " + ip );
	    	return ip;
	    }
	  }

		// ------------------------------------------------
	  // Resolve the name if configured in the hosts file
		// ------------------------------------------------
	  ip = hosts.get( name.toLowerCase() );
	  if ( ip == null ) ip = hosts.get( "ALLDOMAINS" );
	  if ( ip == null ) return("");

		// ------------------------------------------------
	  // The IP value is pointing to a list from which we need to choose one
	  // entry and return it.
		// ------------------------------------------------
	  if ( ip.indexOf(",") > 0 ) {
			StringList sList = new StringList(ip, ",");
			int i = FileUtils.randomInt(0, sList.getItemCount() -1);
			LoggingFW.log( 10000, "LocalDNS", "Selection index number " + i + " for " + name );
			String value = sList.getItem( i ).trim();
			ip = normalizeIp( value );
		}
	  else {  // This is a case of a single Ip
	  	ip = normalizeIp( ip );
	  }

		return ip;
	}

	private static String normalizeIp( String ip ) {

		// Strip the Port part
		int s = ip.lastIndexOf(':');
		String ip1 = ip;
		if ( s > 0 ) ip1 = ip.substring(0, s);

		// If the IP address part is not a valid IP address, try resolving as
		// if a host name
		if ( !FileUtils.isValidIpAddress( ip1, true ) ) {
  		try {
  			InetAddress add = InetAddress.getByName( ip1 );
  			String ip2 = add.getHostAddress();
  			if ( s > 0 ) ip = ip2+ip.substring(s);
  			else ip = ip2;
  		}
  		catch ( UnknownHostException r ) {}
		}

		return ip;
	}

	public List<MxRecord> getMxRecords( final String domainName ) {
		// The file is checked on every call. It is re-read when it changed after the last load or
		// when the previous read failed.
		File file = new File( System.getProperty( "local.mx.file", "config/localMXRecs.txt" ) );
		if ( !file.exists() ) return null;

		if ( lastLoad < file.lastModified() || mxRecords == null ) {
			mxRecords = readMxFile( file );
			lastLoad = System.currentTimeMillis();
		}

		if ( mxRecords == null ) return null;

		List<MxRecord> results = new ArrayList<MxRecord>();

		for ( MxRecord mx : mxRecords ) {
			if ( mx.getDomain().equalsIgnoreCase( domainName ) ) {
				results.add( mx );
			}
		}

		// Sorted by ascending priority. The elements are the shared cached instances.
		Collections.sort( results );
		return results;
	}

	private List<MxRecord> readMxFile( final File file ) {
		try {
			List<MxRecord> newList = new ArrayList<MxRecord>();
			// Lines that MxRecord.parse rejects are dropped without a log entry.
			List<String> list = FileUtils.readLinesFiltered( file, true );
			for ( String line : list ) {
				final MxRecord mx = new MxRecord();
				if ( mx.parse( line ) ) {
					newList.add( mx );
				}
			}

			return newList;
		}
		catch( IOException e ) {
			LoggingFW.log( 40000, this, "Unable to read local MX file. Error: " + e.getMessage() );
		}
			return null;
	}

	public void loadHosts() {

		String fileName = System.getProperty( "local.dns.file", "hosts.txt" );
		File file = new File( fileName );
		if( !file.exists() ) {
			LoggingFW.log( 10000, this, "No local DNS file found will use the default DNS server to resolve IP addresses. " );
			return;
		}
		Properties properties = new Properties();
		try {
			InputStream inStream = null;
			inStream = new BufferedInputStream(new FileInputStream(file));
			properties.load(inStream);
			Enumeration<?> keys = properties.propertyNames();

			// ------------------------------------------------
			// Clearing the map is off by default
			// ------------------------------------------------
			String clear = System.getProperty( "clear.local.dns.map.during.refresh", "false" );
			if ( clear.equalsIgnoreCase( "true" ) ) hosts.clear();

			// ------------------------------------------------
			// Start copying the file contents
			// ------------------------------------------------
			while ( keys.hasMoreElements() ) {

				String domain = (String) keys.nextElement();
				if ( domain.trim().length() == 0 ) continue;

				String ip = properties.getProperty( domain );

				// ------------------------------------------------
				// Values are stored as they are; they may carry a port,
				// e.g. localhost.localdomain = 127.0.0.1:25
				// ------------------------------------------------

				// ------------------------------------------------
				// In case the ALLDOMAINS was used for domain name, ensure all CAPS
				// ------------------------------------------------
				if ( domain.equalsIgnoreCase( "ALLDOMAINS" ) ) domain = "ALLDOMAINS";

				hosts.put( domain, ip );
			}

			inStream.close();
		}
		catch ( IOException ioe ) {
			LoggingFW.log( 30000, this, "Could not load local dns file for MX records" );
		}
	}
}
