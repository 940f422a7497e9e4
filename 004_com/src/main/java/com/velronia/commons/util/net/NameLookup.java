package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandArgs;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.Name;
import org.xbill.DNS.ReverseMap;

/**
 * Provides ability to do DNS RR lookup. This is a convenience class hiding away JNDI
 * intricacies.
 * 
 */
public class NameLookup {

	private static final int CACHE_MODE_PUT				= 1;
	public static final String ERROR_MARKER				= "ERROR";
	private static NameLookup instance					= null;
	private static final int CACHE_MODE_NONE			= 0;
	private static final int CACHE_MODE_REMOVE			= 3;
	
	/**
	 * Error by the name servers indicating that the host was not found.
	 */
	public static final String NOT_FOUND_MARKER			= "NOTFOUND";
	
	private static RecordComparator resultComparator 	= new RecordComparator();

	/**
	 * When this property is enabled and the MX lookup finds nothing, the domain itself 
	 * is used as the mail host.
	 */
	public static final String USE_A_REC_WHEN_MX_NOTFOUND_PROPERTY	= "use.ARec.whenMX.notfound"; 

	/**
	 * Tag used for log entries.
	 */
	private static final String LOG_TAG = "com.velronia.commons.util.net.z";

	private static final int CACHE_MODE_ADD				= 2;

	/**
	 * A singleton. Ensures that only one instance of the class is ever available.
	 * @return an instance of this class
	 */
	public static NameLookup getInstance() {
		if( instance == null )
			instance = new NameLookup();			
		return( instance );				
	}

	/**
	 * Looks up the first available value for the given domain. 
	 * If no entry is found returns a zero length string.
	 * 
	 * @param nsURL the name servers
	 * @param domainName
	 * @return the first value found
	 */
	public String lookupFirstValue( String nsURL, String domainName){
		return( queryFirstValue( nsURL, domainName, new String [] { unnamed.I.C("") } ));
	}

	/** 
	 * Prints the set of available attributes for the given host. 
	 * 
	 * @param hostSpec the host as the first element and the DNS record type as the second 
	 */
	public static void printAttributes( String [] hostSpec ){
		String host = "";
		String record = unnamed.I.C("");
		if( hostSpec.length > 0 )
			host = hostSpec[0];
		if( hostSpec.length > 1 )
			record = hostSpec[1];
		
		try{
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put( unnamed.I.C(""), unnamed.I.C("") );
			env.put( unnamed.I.C(""), unnamed.I.C("") );
			InitialDirContext context = new InitialDirContext(env);
      
      		Attributes attrs = context.getAttributes( host, new String[]{ record });
			
			NamingEnumeration enum1 = attrs.getAll();
			while( enum1.hasMore() ) {
				Attribute attr = (Attribute)enum1.next();
				System.out.println( unnamed.I.C("") + attr.getID() );
				
				NamingEnumeration enum2 = attr.getAll();
				while( enum2.hasMore() ){
					System.out.println( unnamed.I.C("") + enum2.next() );
				}
			}
		}
		catch( Exception e) {
			System.out.println( unnamed.I.C("") + e );
		}
		
	}

	/**
	 * Resolves the addresses of the hosts listed for a domain. The host entries are sorted 
	 * first, and then every address of each host is collected.
	 * 
	 * @param nameServer the list of DNS servers
	 * @param domain the domain for which the hosts are to be resolved
	 * @return a list containing the addresses of the host(s)
	 */
	public static List<String> resolveHosts( String nameServer, String domain )
	{
		String host, dnsRecord, address;
		
		List<String> hostAddresses = new ArrayList<String>(10); 
		
		host = StaticHostTable.getInstance().lookup( domain );
		if( host.length() > 0 ){
			hostAddresses.add( host );
			return hostAddresses;
		}
		
		host = domain;
		dnsRecord = unnamed.I.C("");
		
		String [] attrs = new String[]{ dnsRecord };
		List<String> results = NameLookup.getInstance().queryWithFallback( nameServer, host, attrs, false );
		
		if( resultComparator == null ) {
			resultComparator = new RecordComparator();
		}
		
		Collections.sort( results, resultComparator );
		for (int i = 0; i < results.size(); ++i) {

			LoggingFW.log( 10000, LOG_TAG, results.get(i).toString() );
		}
		
		for (int i = 0; i < results.size(); ++i)
		{
			address = results.get( i );
			
			if( address == null || address.length() == 0 || address.equals( ERROR_MARKER ) 
				|| address.equals( NOT_FOUND_MARKER ) ) {
				
				hostAddresses.add( "" );
				continue;
			}
			host = address.substring( address.indexOf( " " ) + 1, address.length() );
			
			String [] str = new String[]{ unnamed.I.C("") };
			List<String> hms = NameLookup.getInstance().queryWithFallback( nameServer, host, str, false );
			
  			for ( int j = 0; j < hms.size(); j++ ) {
  				
  				address = hms.get( j );
  				if( address == null || address.length() == 0 || address.equals( ERROR_MARKER ) || address.equals( NOT_FOUND_MARKER ) )
  					continue;
  				hostAddresses.add( address );
  			}

		}
		
		return( hostAddresses );

	}

	/**
	 * Looks up the first available value for the given domain.
	 * 
	 * @param nsURL the name servers
	 * @param domainName
	 * @return the <b>first</b> value found 
	 */
	public String lookupAnyValue( String nsURL, String domainName ){
		return( queryFirstValue( nsURL, domainName, new String [] { unnamed.I.C("") } ) );
	}
	
	/**
	 * Looks up the records of a domain and returns the first value that contains the 
	 * given partial string.
	 * 
	 * @param nameServer DNS server name or URL
	 * @param domain domain or host name
	 * @param partialMatch a part of the value to be matched
	 * @return the matching value, or an empty (zero length) string if none matches.
	 */
	public String findMatchingValue(String nameServer, String domain, String partialMatch) {
		List<String> mailHosts = queryValues( nameServer, domain,
				new String[] { unnamed.I.C("") });

		if( mailHosts == null || mailHosts.size() == 0 )
			return( "" );

		for( Iterator items = mailHosts.iterator(); items.hasNext(); ) {
			nameServer = (String)items.next();
			if( nameServer.indexOf( partialMatch ) >= 0 ) {
				
				/*	Remove the enclosing quotes. */
				
				if( nameServer.startsWith( "" ) && nameServer.endsWith( "" ) )
					nameServer = TGlob.extractBetween( nameServer, '\"', '\"', true );
				return( nameServer );
			}
		}
		
		return( "" );
	}
	
	/**
	 * Converts an dot separated IP address into its reverse name.
	 * For example, 100.3.2.1 will be converted to 1.2.3.100.
	 * @param ip an IP address
	 * @return the corresponding reverse name
	 */
	public static String toReverseName(String ip) throws InvalidInputException {
		try {
			return toReverseNameTrimmed(ip, false);
		} catch (Throwable e) {
			throw new InvalidInputException(e.getMessage());
		}
	}

	/**
	 * Runs the DNS query through JNDI and optionally stores the results in the cache.
	 * 
	 * @param nsURL the name servers
	 * @param domainName
	 * @param attributes the record types to query
	 * @param useCache whether the results are stored in the cache
	 * @param cacheAction which cache the results are stored in
	 * @return the values found, or a list holding the not found or error marker
	 */
	private List<String> queryWithMode(String nsURL, String domainName, String[] attributes, boolean useCache, int cacheAction) {
		List<String> items = new ArrayList<String>();

		try {
			String domain = "";
			String spec = "";
			if (nsURL == null || nsURL.trim().length() == 0) {
				// Fall back to the name servers from a system property
				nsURL = System.getProperty(unnamed.I.C(""), "");
			}
			LoggingFW.log(10000, this,
					unnamed.I.C("") + nsURL);
			
			spec = buildSearchSpec(nsURL, domainName);
			
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put( unnamed.I.C(""), unnamed.I.C("") );
			env.put( unnamed.I.C(""), spec );
			
			String sc = System.getProperty(unnamed.I.C(""));
			String cr = System.getProperty(unnamed.I.C(""));
			if( sc != null )
				env.put(unnamed.I.C(""), sc);
			if( cr != null )
				env.put(unnamed.I.C(""), cr);
			
			InitialDirContext context = new InitialDirContext(env);

			Attributes attributez = context.getAttributes( domain, attributes );
			
			NamingEnumeration enum1 = attributez.getAll();
			while (enum1.hasMore()) {
				String val = "";
				Attribute element = (Attribute) enum1.next();

				NamingEnumeration moreEnum = element.getAll();
				while (moreEnum.hasMore()) {
					val = moreEnum.next().toString();
					
					items.add(val);
					
					if( useCache ) {
						if( cacheAction == CACHE_MODE_PUT )
							DnsCache.getInstance().addToRecordList( domainName, val );
						else if( cacheAction == CACHE_MODE_ADD )
							DnsCache.getInstance().putPrimaryValue( domainName, val );
						else if( cacheAction == CACHE_MODE_REMOVE ) 
							DnsCache.getInstance().putSecondaryValue( domainName, val );
						
					}
				}
			}
			
			if( items.size() ==  0 ) {
				items.add( NOT_FOUND_MARKER );
			}						
			
			return( items );
		} catch (NamingException x) {

			items.add(NOT_FOUND_MARKER);
			return( items );
		}
		catch (Exception x) {

			LoggingFW.log( 40000, this, unnamed.I.C("") + x.getMessage() );
			items.add( ERROR_MARKER );			
		}

		return (items);
	}

	/**
	 * Returns the first value whose lower case form starts with a fixed prefix.
	 * If no entry is found returns a zero length string.
	 * 
	 * @param nsURL the name servers
	 * @param domainName the domain spec (host or domain name)
	 * @return the first matching value
	 */
	public String lookupFirstPrefixed(String nsURL, String domainName) {

		List<String> names = queryValues( nsURL, domainName, new String [] { unnamed.I.C("") } );
		if( names == null || names.size() == 0 )
			return ( "" );
		else {
			for( int i = 0; i < names.size(); i++ )	{
				String s = (String) names.get(i);
				if( s.toLowerCase().startsWith( unnamed.I.C("") ) )
					return s;
			}
		}
		return ("");
	}
	
	/**
	 * Returns sorted results of matching the input parameters. This is used
	 * when multiple records can be expected for a single domain name.
	 */
	public List<String> lookupSorted( String nsURL, String domainName) {
		List<String> items = queryValues( nsURL, domainName, new String [] { unnamed.I.C("") } );
		
		Collections.sort( items, resultComparator );

		return ( items );
	}
	
	/** 
	 * Provides the name servers configured for the naming context.
	 *  
	 * @return the name server setting, or an empty string if it cannot be read
	 */
	public static String getNameServerUrl()	{
		
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put( unnamed.I.C(""), unnamed.I.C("") );

		try{
			InitialDirContext ilx = new InitialDirContext(env);
			
			Hashtable hash1 = ilx.getEnvironment();		
			return( (String)hash1.get( unnamed.I.C("") ) );
		}
		catch( NamingException x ){
			LoggingFW.log( 40000, LOG_TAG, x.getMessage(), x );
		}
		return( "" );
	}
	
	/**
	 * Looks up the records for the domain and resolves the address of each listed host.
	 * 
	 * @param nsURL the name servers 
	 * @param domain the domain name to be resolved 
	 * @return one record per resolved address, with priority, host and address
	 */
	public static List<DnsRecord> lookupRecords( String nsURL, String domain){

		int i	= 0;	
		int j	= 0;
		List<DnsRecord> resultList = new ArrayList<DnsRecord>(10);
		String hit = StaticHostTable.getInstance().lookup( domain );	
		if( hit.length() > 0 )
			resultList.add( new DnsRecord( 10, domain, domain, hit ) );
		else {
			String [] attrs = new String[]{ unnamed.I.C("") };
			List<String> vect = NameLookup.getInstance().queryWithFallback( nsURL, domain, attrs, false );
			
			if( resultComparator == null )
				resultComparator = new RecordComparator();
			
			Collections.sort( vect, resultComparator );
			for( i = 0; i < vect.size(); i++ )
			{
				DnsRecord record = new DnsRecord();
				String vi = vect.get(i);
				if( vi == null || vi.length() == 0 || vi.equals( ERROR_MARKER ) || vi.equals( NOT_FOUND_MARKER ) )
					continue;
				vi = vi.substring( vi.indexOf( " " ) + 1, vi.length() );
				
				record.setDomain( domain );
				record.setHost( vi );
				
				/* Parse the priority and convert to an int */
				
				try {
					String pri = vect.get(i);
					pri = pri.substring( 0, pri.indexOf( " " ));
					
					record.setPriority( Integer.parseInt( pri ) );
				}
				catch( NumberFormatException e ){
					record.setPriority( 10 );
					LoggingFW.log( 30000, LOG_TAG, unnamed.I.C("") + vect.get( i ) );
				}

				String [] hostAttrs = new String[]{ unnamed.I.C("") };
				String hostName;
				String trimmed;
				if( vi.endsWith( "" ) )
					trimmed = hostName = vi.substring( 0, vi.length() - 1 );
				else {
					hostName = vi;
					trimmed = hostName;
				}
				
				List<String> addresses;
				if( TGlob.isValidIP( trimmed ) ) {
					addresses = new ArrayList<String>(1);
					addresses.add( hostName );
				}
				else
					addresses = NameLookup.getInstance().queryWithFallback( nsURL, vi, hostAttrs, false );
				
				String vj;
				for( j = 0; j < addresses.size(); j++ )
				{
					vj = addresses.get( j );
					if( vj != null && vj.length() != 0 && !vj.equals( ERROR_MARKER ) && !vj.equals( NOT_FOUND_MARKER ) ) 	{
						record.setAddress( vj );
						resultList.add( record );

						/*	Each further address gets its own record with the same priority, domain and host. */
						
						record = new DnsRecord( record.getPriority(), record.getDomain(), record.getHost(), "" );
						
					}
				}
			}
		
		}
		return( resultList );
		
	}

	/**
	 * Returns the list of the currently set name servers joined by the given separator.
	 * 
	 * @param sep the separator between two DNS entries e.g. " " or ","
	 * @return the joined list of name servers
	 */
	public static String joinNameServers( String sep ) {
		String dnsServers = getNameServerUrl();
		if( dnsServers == null || dnsServers.trim().length() == 0 )
			return( dnsServers );
		StringBuffer list = new StringBuffer();
		CommandArgs args = new CommandArgs( dnsServers, " ");
		for( int i = 0; i < args.getCount(); i++ ) {
			if( i > 0 )
				list.append( sep );
			String s = args.getToken(i);
			s = s.substring( 6, s.length() );
			list.append( s );
		}
		return( list.toString() );
	}
	
	/**
	 * Looks up one host address for the given domain name.  
	 * <p>The static host table is consulted <i><u>before</u></i> the DNS resolution is attempted.
	 * 
	 * @param nameServer the DNS server(s) to be used for resolution 
	 * @param domain the domain whose address is to be resolved  
	 * @return the resolved address, or an empty string
	 */
	public static String resolveAddress(String nameServer, String domain ){
		
		/* Each result is an address prefixed by a priority */
		
		List<String> results;
		String result	= "";
		
		String save		= null;	
		String hit 		= StaticHostTable.getInstance().lookup( domain );
		if( hit.length() > 0 )
			return( hit );
		
		results 		= NameLookup.getInstance().lookupSorted( nameServer, domain );
		
		/*	If nothing was found, optionally use the domain itself as the host name. */ 
		
		if( results.size() == 1 && results.get( 0 ).equals( NameLookup.NOT_FOUND_MARKER ) ) {
			if( System.getProperty( USE_A_REC_WHEN_MX_NOTFOUND_PROPERTY, unnamed.I.C("") ).equalsIgnoreCase( unnamed.I.C("") ) ) {
				results.clear();
				results.add( domain );
			}
		}
		
		String host = "";
		for( Iterator items = results.iterator(); items.hasNext(); ){
			domain = (String)items.next();
			if( domain == null || domain.isEmpty() )
				continue;
			host = domain.substring( domain.indexOf( " " ) + 1, domain.length() );
			LoggingFW.log( 10000, LOG_TAG, unnamed.I.C("") + host );
			if( host.endsWith( "" ) )
				save = host.substring( 0, host.length() - 1 );
			else
				save = host;
			if( save.equals( unnamed.I.C("") ) || save.equals( "" ) ) {
				LoggingFW.log( 10000, LOG_TAG, unnamed.I.C("") + host + unnamed.I.C("") + save );
				continue;
			}
			
			if( TGlob.isValidIP( save ) ) {
				return ( save );
			}
			
			result = NameLookup.getInstance().lookupFirstValue( nameServer, host );
			if( result == null || result.length() == 0 || result.equals( ERROR_MARKER ) || result.equals( NOT_FOUND_MARKER ) ) {
				
				LoggingFW.log( 10000, LOG_TAG, unnamed.I.C("") + host );
				continue;
			}
			else {
				LoggingFW.log( 10000, LOG_TAG, unnamed.I.C("") + result );
				return( result );
			}
		}
		
		if( System.currentTimeMillis() > 0L )
			return( "" );
		
		domain = results.size() == 0 ? "" : results.get( 0 );
		if( domain != null && domain.length() != 0 && !domain.equals( ERROR_MARKER ) && !domain.equals( NOT_FOUND_MARKER ) ) {
			host = domain.substring( domain.indexOf( " " ) + 1, domain.length() );
			LoggingFW.log( 10000, LOG_TAG, unnamed.I.C("") + host );
			if( host.endsWith( "" ) )
				save = host.substring( 0, host.length() - 1 );
			else
				save = host;
			if( save.equals( unnamed.I.C("") ) || save.equals( "" ) ) {
				LoggingFW.log( 10000, LOG_TAG, unnamed.I.C("") + host + unnamed.I.C("") + save );
				return( "" );
			}
			if( TGlob.isValidIP( save ) )
				return( save );
			result = NameLookup.getInstance().lookupFirstValue( nameServer, host );
			if( result != null && result.length() != 0 && !result.equals( ERROR_MARKER ) && !result.equals( NOT_FOUND_MARKER ) ) {
				LoggingFW.log( 10000, LOG_TAG, unnamed.I.C("") + result );
				return( result );
			}
			LoggingFW.log( 10000, LOG_TAG, unnamed.I.C("") + host );
			return( "" );
		}
			
		return( "" );
	}

	/** 
	 * Looks up the first available single value for the domain specified by the 
	 * input string.
	 * If no entry is found returns a zero length string.
	 * 
	 * @param domainName
	 * @return the first matching value
	 */
	public String lookupSingleValue( String nameServer, String domainName ){
		return( queryFirstValue( nameServer, domainName, new String [] { unnamed.I.C("") } ) );
	}

	/**
	 * Runs a query for the given record types. Results may be served from the 
	 * provider or the cache.
	 * 
	 * @param nsURL the name servers
	 * @param domainName the name to be queried
	 * @param attributes the record types to query
	 * @param useCache whether the cache is consulted and filled
	 * @return the values found
	 */
	public List<String> queryWithFallback( String nsURL, String domainName, String[] attributes, boolean useCache ) {
		List<String> items = new ArrayList<String>(10);
		
		if(	DnsProvider.getInstance().isEnabled() &&
					System.getProperty( unnamed.I.C(""), unnamed.I.C("") ).equals( unnamed.I.C("") )	) {
			for( String type : attributes ) {
				List<String> nestedItems = DnsProvider.getInstance().query( nsURL, domainName, type );
				if( nestedItems != null && nestedItems.size() > 0 ) {
					for( String val : nestedItems ) {
						if( val.equals( ERROR_MARKER ) || val.equals( NOT_FOUND_MARKER ) )
							continue;
						items.add( val );
					}
				}
					
			}
			if( items.size() > 0 )
				return( items );
		}
		
		int cacheAction 	= CACHE_MODE_NONE;
		String cacheItem	= null;
		
		if( domainName.equalsIgnoreCase( unnamed.I.C("") ) ) {
			items.add( unnamed.I.C("") );
			return( items );
		}
		
		if( attributes != null && attributes.length > 0 ) {			
			if( attributes[0].equals( unnamed.I.C("") ) && useCache) {
				cacheAction = CACHE_MODE_PUT;
				List<String> mxRecords = DnsCache.getInstance().getRecordList( domainName );
				if( mxRecords != null )
					return( mxRecords );
			}
			else if( attributes[0].equals( unnamed.I.C("") ) && useCache) {
				cacheAction = CACHE_MODE_ADD;
				cacheItem = DnsCache.getInstance().getPrimaryValue( domainName );
				if( cacheItem != null ) {
					items.add( cacheItem );
					return( items );
				}
			}
			else if( attributes[0].equals( unnamed.I.C("") ) && useCache ) {
				cacheAction = CACHE_MODE_REMOVE;
				cacheItem = DnsCache.getInstance().getSecondaryValue( domainName );
				if( cacheItem != null ) {
					items.add( cacheItem );
					return( items );
				}
			}
		}	
		
		items = queryWithMode( nsURL, domainName, attributes, useCache, cacheAction );
		return( items );
	}

	/**
	 * Runs a query using generic attributes with the cache enabled. Calls the method
	 * NameLookup.queryWithFallback(String, String, String[], boolean ).
	 * 
	 * @param nsURL
	 * @param domainName
	 * @param attributes
	 * @return the values found
	 */
	public List<String> queryValues( String nsURL, String domainName, String[] attributes ) {
		return( queryWithFallback(nsURL, domainName, attributes, true));
	}

	/**
	 * Looks up the first available value for the domain specified by the 
	 * input string. If no entry is found returns a zero length string.
	 * 
	 * @param nsURL the name servers
	 * @param domainName
	 * @return the first matching value
	 */
	public String lookupFirstEntry( String nsURL, String domainName ){
		return( queryFirstValue( nsURL, domainName, new String [] { unnamed.I.C("") } ));
	}	

	/**
	 * Converts an IP address to the corresponding host name(s) and returns the string.
	 * 
	 * @param ipAddress IP address in dotted numeric format
	 * @return the host names separated by line separators, or the input if none is found
	 */
	public static String reverseLookupText(String ipAddress) {
		
		if( ipAddress == null )
			return( "" );
		
		List<String> queryResult;
		ipAddress = ipAddress.trim();
		
		String  [] attrs = new String [] { unnamed.I.C("") };
		String reverseIP = null;
		try {
			reverseIP = toReverseNameTrimmed( ipAddress, true );
		} catch ( InvalidInputException e ) {
			return( ipAddress );
		}
		
		queryResult = NameLookup.getInstance().queryWithFallback( "", reverseIP, attrs, false );
		if( queryResult == null || queryResult.size() == 0 ) {
			return( ipAddress );
		}
		else {
			StringBuffer sent = new StringBuffer( 512 );
			for( int i = 0; i < queryResult.size(); i++ )
			{
				if( queryResult.get( i ).equals( NOT_FOUND_MARKER ) || queryResult.get(i).equals( ERROR_MARKER ) )
					return( ipAddress );
				if( i> 0 )
					sent.append( TGlob.LINE_SEP );
				String val = queryResult.get( i );
				if( val != null && val.endsWith( "" ) )
					val = val.substring( 0, val.length() - 1 );
				sent.append( val );
			}
			return( sent.toString() );
		}		
	}

	/**
	 * Looks up the first available value of either of two record types.
	 * If no entry is found returns a zero length string.
	 * 
	 * @param nsURL the name servers
	 * @param domainName
	 * @return the first matching value
	 */
	public String lookupFirstOfTypes( String nsURL, String domainName ){
		return( queryFirstValue( nsURL, domainName, new String [] { unnamed.I.C(""), unnamed.I.C("") } ));
	}
	
	/** 
	 * Convenience method for popular use of queryValues. Selects the first 
	 * valid value.
	 * If no entry is found returns a zero length string.
	 * 
	 * @param nsURL the name servers
	 * @param domainName the name to be queried
	 * @param attributes the record types to query
	 * @return the first valid value, otherwise the last marker found
	 */
	public String queryFirstValue( String nsURL, String domainName, String[] attributes ) {
		List<String> items = queryValues( nsURL, domainName, attributes );
		if( items == null || items.size() == 0 )
			return( "" );
		String val = "";
		for( int i = 0; i < items.size(); i++ )	{
			val = (String)items.get(i);
			if( !val.equals( ERROR_MARKER ) && !val.equals( NOT_FOUND_MARKER ) )
				return( val );
		}
		return( val );
	}
	
	/**
	 * Looks up the first available value for the domain specified by the 
	 * input string. If no entry is found returns a zero length string.
	 * 
	 * @param str the name servers
	 * @param qualifier the domain name
	 * @return the first matching value
	 */
	public String lookupDefaultValue( String str, String qualifier ){
		return( queryFirstValue( str, qualifier, new String [] { unnamed.I.C("") } ));
	}

	/**
	 * Builds the DNS provider URL list for the domain, ending with a fall back entry.
	 * 
	 * @param nsURL the name servers
	 * @param domainName the domain to use in the query
	 * @return the query string
	 */
	private String buildSearchSpec(String nsURL, String domainName) {
		if( nsURL == null )
			nsURL = "";
		StringTokenizer strTokn = new StringTokenizer( nsURL, "" );
		StringBuffer buffer = new StringBuffer(64);
		try {
			while( strTokn.hasMoreTokens() )
			{
				String url = strTokn.nextToken().trim();
			
				buffer.append( unnamed.I.C("") ).append( url ).append( "" ).append( domainName ).append( " " );
				
			}
		}
		catch( Exception x ){
			LoggingFW.log( 40000, this, unnamed.I.C("")  
					+ nsURL + unnamed.I.C("") + domainName + x.getMessage() );
			buffer.setLength( 0 );
		}
		
		/* Append the fall back entry. */
		
		buffer.append( unnamed.I.C("") ).append( "" ).append( "" ).append( domainName );
		
		return( buffer.toString() );
	}
	
	/**
	 * Converts an IP address into its reverse name, optionally without the associated 
	 * reverse domain suffix. For example for input 10.1.2.3 the following is returned: 3.2.1.10
	 *  
	 * @param ipAddress an IP address
	 * @param keepSuffix If <code>false</code> removes the reverse domain suffix from the string
	 * @return the reverse name
	 */
	public static String toReverseNameTrimmed(String ipAddress, boolean keepSuffix ) throws InvalidInputException {

		try {
			Name name = ReverseMap.fromAddress( ipAddress );
			String reverseName = name.toString(true);
			if( !keepSuffix ) {
				String suffix = unnamed.I.C("");
				String altSuffix = unnamed.I.C("");
				if( reverseName.endsWith( altSuffix ) )
					reverseName = reverseName.substring( 0, reverseName.length() - altSuffix.length() );
				else if( reverseName.endsWith( suffix ) )
					reverseName = reverseName.substring( 0, reverseName.length() - suffix.length() );
			}
			return ( reverseName );
		}
		catch (UnknownHostException e) {
			throw new InvalidInputException(ipAddress + unnamed.I.C("") + e.getMessage());
		}
	}

	private NameLookup() {}

	public static void main( String [] args ) {
		System.out.println( joinNameServers( " " ) );
		if( System.currentTimeMillis() > 0L )
			return;
		System.out.println( unnamed.I.C("") );
		System.out.println( reverseLookupText( unnamed.I.C("") ) );
		System.out.println( unnamed.I.C("") );
		System.out.println( unnamed.I.C("") + getNameServerUrl() );
		String address = resolveAddress( "", unnamed.I.C("") );
		System.out.println( unnamed.I.C("") + address );
		List<DnsRecord> records = lookupRecords( "", unnamed.I.C("") );
		System.out.println( unnamed.I.C("") );
		for( int i = 0; i < records.size(); i++ )
			System.out.println( records.get( i ).toString() );
		
		String domain = unnamed.I.C("");
		while( !( domain = TGlob.prompt( unnamed.I.C(""), domain ) ).equals( unnamed.I.C("") ) ) {
			List<DnsRecord> found = lookupRecords( "", domain );
			for( int i = 0; i < found.size(); i++ ) {
				DnsRecord record = found.get( i );
				System.out.println( unnamed.I.C("") + ( i + 1 ) + unnamed.I.C("") + found.size()
						+ unnamed.I.C("") + domain );
				System.out.println( unnamed.I.C("") + record.getDomain() );
				System.out.println( unnamed.I.C("") + record.getHost() );
				System.out.println( unnamed.I.C("") + record.getAddress() );
				System.out.println( unnamed.I.C("") + record.getPriority() );
			}
		}
	}

}
