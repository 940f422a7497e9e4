package com.velronia.commons.util.net;

import app.support.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * <pre>
 *
 * Looks up various records in the DNS.
 *
 * In addition to the default DNS server, it also supports IP addresses of
 * DNS servers specified in a comma separated list. The servers are tried in
 * the given order; if a server cannot supply the record, the next one is
 * asked.
 * </pre>
 */
public final class DnsLookup {
	private static DnsLookup instance = null;
	private static MxComparator resolver = new MxComparator();

	/**
	 * Resolution order is the local MX file, then the local hosts file or a downstream resolver,
	 * then an MX query followed by an A query per MX host. Each returned record carries one IP in
	 * data, so a host with three addresses yields three records of equal priority.
	 */
	public static List<MxRecord> lookupMx(final String dns, final String domainName) {

		// Try doing lookups from the localDNS' mx record file
		List<MxRecord> mxRecords = LocalDns.getInstance().getMxRecords( domainName );
		if ( mxRecords != null && mxRecords.size() > 0 ) {
			return mxRecords;
		}

		List<MxRecord> finalList = new ArrayList<MxRecord>(10);
		String ip = LocalDns.getInstance().resolveIp( domainName, true );

		// resolveIp returns "" when nothing is configured, so a non-empty answer skips DNS
		// entirely. The result is a single priority-10 record whose host is the domain itself.
		if ( ip.length() > 0 ) {
			finalList.add( new MxRecord( 10, domainName, domainName, ip ) );
			return finalList;
		}

		// First lookup the mx record.
		String types[] = new String[1];
		types[0] = "MX";

		// Read the MX record	
		List<String> results = DnsLookup.getInstance().queryRecords( dns, domainName, types, false );
		if ( resolver == null ) resolver = new MxComparator();
		// Sorts "priority host" strings by their leading number. Values that do not parse compare
		// equal and keep their relative order.
		Collections.sort( results, resolver );

		// Loop through the results
		for ( int index = 0; index < results.size(); index++ ) {
			MxRecord rec = new MxRecord();
			String mx = results.get( index );
			// Marker strings are skipped instead of being read as host names.
			if ( mx == null || mx.length() == 0 || mx.equals( "ERROR" ) || mx.equals( "NOTFOUND" ) ) {
				continue;
			}
			// Example: "10 mail.example.com." gives host "mail.example.com." and priority 10.
			String host = mx.substring( mx.indexOf( " " ) + 1, mx.length() );
			rec.setDomain( domainName );
			rec.setIp( host );
			try {
				rec.setPriority( Integer.parseInt( mx.substring( 0, mx
						.indexOf( " " ) )));
			}
			catch ( NumberFormatException nfe) {
				rec.setPriority(10);    // Just a default priority
				LoggingFW.log(30000,"com.velronia.commons.util.net.DNSLookup",
						"Invalid priority found for MX record. " + mx);
			}

			String types2[] = new String[1];
			types2[0] = "A";

			// Lookup each IP address and save them all.
			String hostParam;
			// The trailing dot is stripped only for the IP check; the A query still uses the
			// original host.
			if ( host.endsWith(".") ) {
				hostParam = host.substring(0, host.length() -1);
			} else {
				hostParam = host;
			}

			List<String> hostIps;
			// An MX target that is already an IP address is used directly, without a query.
			if ( FileUtils.isIpAddress( hostParam ) ) {
				hostIps = new ArrayList<String>( 1 );
				hostIps.add( hostParam );
			} else {
				hostIps = DnsLookup.getInstance().queryRecords( dns, host, types2, false );
			}

			for ( int j = 0; j < hostIps.size(); j++ ) {
				String hostIp = hostIps.get( j );
				if ( hostIp == null || hostIp.length() == 0 || hostIp.equals( "ERROR" ) || hostIp.equals( "NOTFOUND" ) ) {
					continue;
				}
				rec.setData( hostIp );
				finalList.add( rec );
				int priority = rec.getPriority();
				// Starts a fresh record after each add, so the next setData does not change a
				// record already in finalList.
				rec = new MxRecord( priority, rec.getDomain(), rec.getIp(), "" );
			}
		}
		return finalList;
	}

	public static DnsLookup getInstance() {
		if ( instance == null ) instance = new DnsLookup();
		return instance;
	}

	private DnsLookup() {}

	/**
	 * Looks up and returns the IP address for a host name. If no address
	 * could be resolved, the last error marker is returned; a blank string is
	 * returned if the lookup gave no results at all.
	 * 
	 * @param dns The DNS server(s) to ask
	 * @param name The host name that you want to resolve
	 * @return The IP address of the input name
	 */
	public String lookupHost( final String dns, final String name ) {
		String[] types = {"A"};
		// isCache is true: the address may come from DnsCache, and JNDI answers are stored there.
		List<String> results = queryRecords( dns, name, types, true );
		if ( results != null && results.size() != 0 ) {
			String response = "";
			// The first real address wins. If only markers come back, the last marker is returned.
			for ( int i = 0; i < results.size(); i++ ) {
				String element = results.get( i );
				if ( element.equals( "ERROR" ) || element.equals( "NOTFOUND" ) ) {
					response = element;
				}
				else {
					response = element;
					break;
				}
			}
			return response;
		}
		else {
			return "";
		}
	}

	/**
	 * Looks up all records for the specified types for specified domain name
	 * from the DNS server.
	 * 
	 * @param dns Fully qualified DNS host name or the IP address
	 * @param domainName The domain name whose records you want to lookup.
	 * @param types The record types that are to be looked up
	 * @param isCache Whether the cache is used
	 * @return The list of resolved values
	 */
	private List<String> queryRecords( final String dns, final String domainName, final String types[], final boolean isCache ) {

		int type = 0;

		List<String> results = new ArrayList<String>( 10 );
		// dnsjava is used only if it is on the class path and the property, which defaults to
		// "true", is still "true". Markers are dropped, so an all-failure result falls through to
		// JNDI.
		if ( DnsjavaLookup.getInstance().isAvailable() &&
		        System.getProperty( "velronia.disable.jdni4dns", "true" ).equals( "true") ) {
			for ( String lookywan : types ) {
				List<String> ret = DnsjavaLookup.getInstance().lookup( dns, domainName, lookywan );
				if ( ret.size() > 0 ) {
					for ( String response : ret ) {
						if ( response.equals( "ERROR" ) || response.equals( "NOTFOUND" ) ) {}
						else {
							results.add( response );
						}
					}
				}
			}

			if ( results.size() > 0 ) {
				return results;

			}
			// Do nothing. We fall back on JNDI

		}

		// Fixed answer for a connectivity test name. It is reached only after dnsjava gave
		// nothing.
		if ( domainName.equalsIgnoreCase( "test.jnditest.connectivity" ) ) {
			results.add("127.0.0.2");
			return results;
		}

		// ------------------------------------------------
		// Perform lookup in the cache
		// ------------------------------------------------

		if ( types != null && types.length > 0 ) {
			if ( types[0].equals("MX") && isCache ) {
				type = 1;
				results = DnsCache.getInstance().getMxRecords( domainName );
				if ( results != null ) return results;
			}
			else if ( types[0].equals("A") && isCache ) {
				type = 2;
				String response = DnsCache.getInstance().getAddress( domainName );
				if ( response != null ) {
					results.add( response );
					return results;
				}
			}
			else if ( types[0].equals("TXT") && isCache ) {
				type = 3;
				String response = DnsCache.getInstance().getText( domainName );
				if ( response != null ) {
					results.add( response );
					return results;
				}
			}
		}
		// ------------------------------------------------------------------

		return queryServer( dns, domainName, types, isCache, type );
	}

	/**
	 * Actually queries the server
	 * 
	 * @param dns The DNS server
	 * @param domainName The domain name whose records are to be looked up
	 * @param types The record types that are to be looked up
	 * @param isCache Whether cache is enabled
	 * @param type The cache slot to fill: 1 for MX, 2 for A, 3 for TXT
	 * @return List of resolved parameters
	 */
	@SuppressWarnings( { "unchecked" } )
	private List<String> queryServer(String dns, final String domainName, final String types[], final boolean isCache, final int type) {
		List<String> results = new ArrayList<String>();
		try {
			String lookup = "";
			// A blank server list falls back to the system property, then to "". buildDnsUrl still
			// adds the OS default server.
			if (dns == null || dns.trim().length() == 0) {
				dns = System.getProperty("default.dns.server", ""); // DNS server given as a system property
			}

			LoggingFW.log( 10000, this, "DNS Server = " + dns );

			// The provider URL already names the domain, which is why getAttributes is given an
			// empty name.
			String dnsurl = buildDnsUrl( dns, domainName );

			//Create the environment for the JNDI DNS provider
			//"dns://192.168.10.5 dns://192.168.20.5 dns://192.168.30.5/"
			Hashtable<String,String> env = new Hashtable<String,String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory" );
			env.put(Context.PROVIDER_URL, dnsurl);

			// Try to set timeout and retries. If the JVM or the DNS server
			// takes longer than this time, will return no results
			String timeout = System.getProperty( "velronia.dns.timeout" );
			String retries = System.getProperty( "velronia.dns.retries" );
			// Values are passed unchanged to the JNDI DNS provider: the initial timeout in
			// milliseconds and the retry count.
			if ( timeout != null ) env.put( "com.sun.jndi.dns.timeout.initial", timeout );
			if ( retries != null ) env.put( "com.sun.jndi.dns.timeout.retries", retries );

			//Create the initial context
			DirContext ictx = new InitialDirContext( env );
			//Get the Attributes from your local DNS with the type in question.
			Attributes attrs = ictx.getAttributes( lookup, types );

			final NamingEnumeration<?> ne = attrs.getAll();
			while ( ne.hasMore() ) {
				final Attribute attr = (Attribute) ne.next();
				final NamingEnumeration<?> ne2 = attr.getAll();
				while ( ne2.hasMore() ) {
					final String value = (String) ne2.next().toString();
					results.add( value );
					// Each value is stored in the slot chosen by queryRecords as it is read.
					if ( isCache ) {
						if ( type == 1 ) DnsCache.getInstance().addMxRecord( domainName, value );
						else if ( type == 2 ) DnsCache.getInstance().addAddress( domainName, value );
						else if ( type == 3 ) DnsCache.getInstance().addText( domainName, value );
					}
				}
			}

			// The result always has at least one element: the values, "NOTFOUND" (no answer or
			// NamingException), or "ERROR" (any other failure).
			if ( results.size() == 0 ) {
				results.add( "NOTFOUND" );
			}
		}
		catch ( NamingException ne ) {
			results.add( "NOTFOUND" );
		}
		catch (Exception ex1){
			LoggingFW.log( 40000, this, "Error occurred while communicating with the DNS: " + ex1.getMessage() );
			results.add( "ERROR" );
		}
		return results;
	}

	/**
	 * Returns the URL for specifying to get a DNS record
	 * 
	 * @param dnsList The IP address or the host names seperated by a comma
	 * @param domainName The domain name whose records are required.
	 * @return The URL for the DNS
	 */
	private String buildDnsUrl( String dnsList, final String domainName ) {

		if ( dnsList == null ) dnsList = "";
		StringTokenizer st = new StringTokenizer( dnsList, "," );
		StringBuffer dns_url = new StringBuffer(64);

		try {
			while ( st.hasMoreTokens() ) {
				dns_url.append( "dns://" ).append( st.nextToken().trim() ).append( "/" ).append( domainName ).append( " " );

			}
		}
		catch ( Exception e ) {
			LoggingFW.log( 40000, this, "Error occurred while parsing DNS names. Input dns = " + dnsList + ", domainName = " + domainName + e.getMessage() );
			// On a parse error all partial URLs are dropped, and only the OS default remains.
			dns_url.setLength( 0 );
		}
		//-----------------------------------------------------------------
		// Finally fall back on the default dns server set in the OS
		//-----------------------------------------------------------------
		dns_url.append( "dns://" ).append( "/" ).append( domainName );

		return dns_url.toString();

	}


	/** The first address the DNS server(s) give for the name; see lookupHost. */
	public String lookupRaw(String dns, String name) {
		return lookupHost(dns, name);
	}

	/** The reverse-map name of the given IP address without its suffix. */
	public static String toReverseName(String ip) throws com.velronia.commons.exception.InvalidInputException {
		String reverse;
		try {
			reverse = reverseAddressToName(ip, false);
		} catch (Throwable t) {
			throw new com.velronia.commons.exception.InvalidInputException(t.getMessage());
		}
		return reverse;
	}

	/**
	 * Returns the reverse-map name of the given address, with or without the reverse-map suffix.
	 * @throws InvalidInputException if the address is not valid
	 */
	public static String reverseAddressToName(String addr, boolean incSuffix) throws com.velronia.commons.exception.InvalidInputException {
		try {
			org.xbill.DNS.Name name = org.xbill.DNS.ReverseMap.fromAddress(addr);
			String ptr = name.toString(true);
			if (incSuffix) {
				return ptr;
			}

			String entSuffix = unnamed.F.c("");
			String jndiSuffix = unnamed.F.c("");
			if (ptr.endsWith(jndiSuffix)) {
				ptr = ptr.substring(0, ptr.length() - jndiSuffix.length());
			} else if (ptr.endsWith(entSuffix)) {
				ptr = ptr.substring(0, ptr.length() - entSuffix.length());
			}
			return ptr;
		} catch (java.net.UnknownHostException uhe) {
			throw new com.velronia.commons.exception.InvalidInputException(addr + unnamed.F.c("") + uhe.getMessage());
		}
	}

	/**
	 * The host names the reverse map gives for the IP address, joined by a comma, or the trimmed
	 * address when none is found.
	 */
	public static String resolveHost(String ip) {
		if (ip == null) {
			return "";
		}
		ip = ip.trim();
		String name;
		try {
			name = reverseAddressToName(ip, true);
		} catch (com.velronia.commons.exception.InvalidInputException iie) {
			return ip;
		}
		List<String> res = getInstance().queryRecords("", name, new String[] { "PTR" }, false);
		if (res == null || res.size() == 0) {
			return ip;
		}
		StringBuffer sb = new StringBuffer(512);
		for (int i = 0; i < res.size(); i++) {
			if (res.get(i).equals("NOTFOUND") || res.get(i).equals("ERROR")) {
				return ip;
			}
			if (i > 0) {
				sb.append(',');
			}
			String host = res.get(i);
			if (host.endsWith(".")) {
				host = host.substring(0, host.length() - 1);
			}
			sb.append(host);
		}
		return sb.toString();
	}
	/**
	 * The first record of the type 001's callers ask for that is not an ERROR or NOTFOUND
	 * marker; otherwise the last marker, or "" when nothing came back. (Joined from 001's
	 * copy of this class, where it runs through its queryFirstValid.)
	 */
	public String queryName( final String dns, final String name ) {
		List<String> results = queryRecords( dns, name, new String[] {""}, false );
		if ( results == null ) {
			return "";
		}
		String marker = "";
		for ( String element : results ) {
			if ( element.equals( "ERROR" ) || element.equals( "NOTFOUND" ) ) {
				marker = element;
				continue;
			}
			return element;
		}
		return marker;
	}
}
