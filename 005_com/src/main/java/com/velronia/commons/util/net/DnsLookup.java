package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenHolder;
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
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.Name;
import org.xbill.DNS.ReverseMap;

/**
 * <p>DnsLookup - Resolves DNS records through JNDI
 * 
 */

public class DnsLookup {
	
	public static final String NOT_FOUND = "NOTFOUND";
	public static final String ERROR = "ERROR";
	public static final String USE_A_REC_WHEN_MX_NOTFOUND_PROPERTY = "use.ARec.whenMX.notfound";
	
	// ---------------------------------------------------------------------
	
	private static final int MODE_NONE = 0;
	private static final int MODE_CACHE_POSITIVE = 1;
	private static final int MODE_CACHE_ALL = 2;
	private static final int MODE_CACHE_NEGATIVE = 3;
	
	private static final String CLASS_NAME = "com.velronia.commons.util.net.x";
	
	private static DnsLookup instance = null;
	
	/*
	 * Rather than creating a new instance of this comparator every time it is used, a static instance of it
	 *  is declared which is used all the time. 
	 */
	private static LeadingNumberComparator comparator = new LeadingNumberComparator();

	// --------------------------------------------- ------------------------
	
	public static void main(String[] args) {
		
		System.out.println(DnsLookup.getServerNames(" "));
		
		if (System.currentTimeMillis() > 0 ) {
			return;
		}
		
		// Manual test code, skipped by the return above
		
		System.out.println(unnamed.F.c(""));
		System.out.println(DnsLookup.resolveHost(unnamed.F.c("")));
		
		System.out.println(unnamed.F.c(""));
		
		System.out.println(unnamed.F.c("") + DnsLookup.getNameServers());
		
		String mx;
		mx = DnsLookup.resolveHostName("", unnamed.F.c(""));
		System.out.println(unnamed.F.c("") + mx);
		
		List<ServiceEntry> list = DnsLookup.lookupMxRecords("", unnamed.F.c(""));
				
		System.out.println(unnamed.F.c(""));
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i).toString());
		}
		
		String tmp = unnamed.F.c("");
		while (true) {
			tmp = CommonUtil.nextSuffix(unnamed.F.c(""), tmp);
			if (tmp.equals(unnamed.F.c(""))) {
				break;
			}
			
			List<ServiceEntry> res = DnsLookup.lookupMxRecords("", tmp);
			
			for (int i= 0; i < res.size(); i++) {
				ServiceEntry se = res.get(i);
				System.out.println(unnamed.F.c("") + (i + 1) + unnamed.F.c("") + res.size() + unnamed.F.c("") + tmp);
				System.out.println(unnamed.F.c("") + se.getHost());
				System.out.println(unnamed.F.c("") + se.getPath());
				System.out.println(unnamed.F.c("") + se.getLabel());
				System.out.println(unnamed.F.c("") + se.getPort());
			}

		}
	}
	
	// ---------------------------------------------------------------------
	
	/**
	 * Returns true if a DNS PTR Record is found. Returns false otherwise.
	 * 
	 * @param ip	Ip address to be resolved to hostname
	 */
	public boolean hasPtrRecord(String ip) {
		if (ip == null) {
			return false;
		}
		try {
			String ptr = DnsLookup.toReverseName(ip);
			ptr += unnamed.F.c("");
			String s = DnsLookup.getInstance().lookupRaw("", ptr);
			if (s== null || !s.startsWith(unnamed.F.c(""))) {
				return false;
			} else {
				return true;
			}
		} catch (Throwable t) {
			return false;
		}
	}
	
	// ---------------------------------------------------------------------
	
	/**
	 * Returns true if either of two lookups of the domain yields a usable record. False if
	 * neither does or the domain is blank
	 * 
	 * @param domain
	 */
	public boolean hasAddress(String domain) {
		if (domain == null || domain.isEmpty()) {
			return false;
		}
		String s;
		s = lookupRaw(null, domain);
		if (s == null || s.isEmpty() || s.equals("ERROR") || s.equals("NOTFOUND")) {
			s = lookupPointer(null, domain);
			if (s == null || s.isEmpty() || s.equals("ERROR") || s.equals("NOTFOUND")) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	// ---------------------------------------------------------------------
	
	/** Private constructor for singleton support. */
	private DnsLookup() {
	}

	// ---------------------------------------------------------------------
	
	/** Factory method for singleton support. */
	public static DnsLookup getInstance() {
		if (instance == null) {
			instance = new DnsLookup();
		}
		return instance;
	}

	// ---------------------------------------------------------------------
	
	/**
	 * Resolves the host names registered for a given IP address.
	 * 
	 * @param ip - the IP address that needs resolution
	 * @return - the host names joined by a separator, or the trimmed input if none were found
	 */
	public static String resolveHost(String ip) {
		if (ip == null) {
			return "";
		}
		
		// Convert the address to its reverse-map name required for lookup
		ip = ip.trim();
		String name;
		String[] servers = new String[] { unnamed.F.c("") };
		
		try {
			name = reverseAddressToName(ip, true);
		} catch (InvalidInputException iie) {
			return ip;
		}
		List<String> res = DnsLookup.getInstance().lookupAll("", name, servers, false);
		if (res == null || res.size() == 0) {
			return ip;
		} else {
			StringBuffer sb = new StringBuffer(512);
			for(int i = 0; i < res.size(); i++) {
				if (((String) res.get(i)).equals(NOT_FOUND) || ((String) res.get(i)).equals("ERROR") ) {
					return ip;
				}
				if (i > 0) {
					sb.append(CommonUtil.SEPARATOR);			
				}
				String tmpStr = (String) res.get(i);
				if (tmpStr != null && tmpStr.endsWith(unnamed.F.c(""))) {
					tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
				}
				sb.append(tmpStr);
			}
			return sb.toString();
		}
	}

	// ---------------------------------------------------------------------

	/**
	 * Runs the JNDI query and returns the values of all attributes found.
	 * 
	 * @param domain - if blank, the value of a system property is used
	 * @param dnsType - the name used to build the query
	 * @param servers - the attribute ids requested
	 * @param useCache true if the results are stored in the result cache
	 * @param mode which cache store receives the results
	 * @return the values, or a single NOT_FOUND or ERROR entry
	 */
	private List<String> queryDns(String domain, String dnsType, String[] servers, boolean useCache, int mode) {
		List<String> list = new ArrayList<String>();
		
		try {
			String query;
			String name = "";
			if (domain == null || domain.trim().length() == 0) {
				domain = System.getProperty(unnamed.F.c(""), "");
			}
			query = domain;
			
			LoggingFW.log(10000, this, unnamed.F.c("") + query);
			
			query = buildQuery(query, dnsType);
			
			Hashtable<String, String> env = new Hashtable<String, String>();

			env.put(unnamed.F.c(""), unnamed.F.c(""));
			env.put(unnamed.F.c(""), query);
			String firstOverride = null;
			String secondOverride = null;
			firstOverride = System.getProperty(unnamed.F.c(""));
			secondOverride = System.getProperty(unnamed.F.c(""));
			if (firstOverride != null) {
				env.put(unnamed.F.c(""), firstOverride);
			}
			if (secondOverride != null) {
				env.put(unnamed.F.c(""), secondOverride);
			}

			DirContext context = new InitialDirContext(env);
			Attributes answer = context.getAttributes(name, servers);

			NamingEnumeration<? extends Attribute> attribs1;
			NamingEnumeration<?> attribs2;
			for (attribs1 = answer.getAll(); attribs1.hasMore(); ) {
				for (attribs2 = ((Attribute) attribs1.next()).getAll(); attribs2.hasMore(); ) {
					String item = attribs2.next().toString();
					list.add(item);
					// Add the result to the cache if requested
					if (useCache) {
						if (mode == MODE_CACHE_POSITIVE) {
							ResultCache.getInstance().addPositive(dnsType, item);
						} else if (mode == MODE_CACHE_ALL) {
							ResultCache.getInstance().addAll(dnsType, item);
						} else if (mode == MODE_CACHE_NEGATIVE) {
							ResultCache.getInstance().addNegative(dnsType, item);
						}
					}
				}
			}
			
			if(list.size() == 0) {
				list.add(NOT_FOUND);
			}
		} catch (NamingException e) {
			list.add(NOT_FOUND);
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
			list.add("ERROR");
		}
		return list;
	}
	
	// ---------------------------------------------------------------------

	/**
	 * Returns the first usable value of the lookup, see lookupFirstValue
	 */
	public String lookupFirst(String domain, String recordType) {
		return lookupFirstValue(domain, recordType, new String[] { unnamed.F.c("") });
	}
	
	public String lookupValue(String domain, String recordType) {
		return lookupFirstValue(domain, recordType, new String[] { unnamed.F.c("") });
	}

	// ---------------------------------------------------------------------

	public List<String> lookupAllValues(String domain, String recordType, String[] servers) {
		return lookupAll(domain, recordType, servers, true);
	}
	
	// ---------------------------------------------------------------------

	/**
	 * Returns the first value in the list of values found for the lookup that is neither
	 * ERROR nor NOT_FOUND. If there is none, the last entry of the list is returned; if the
	 * list is empty, a blank string i.e ""
	 * 
	 * @param domain - passed on to the lookup
	 * @param recordType - the name being looked up
	 * @param servers - the attribute ids requested
	 * 
	 * @return - either blank or error message or the record
	 * 						
	 */	public String lookupFirstValue(String domain, String recordType, String[] servers) {
		List<String> list = lookupAllValues(domain, recordType, servers);
		if (list == null || list.size() == 0) {
			return "";
		} else {
			String prev = "";
			for (int i = 0; i < list.size(); i++) {
				String s = list.get(i);
				if (!s.equals("ERROR") && !s.equals(NOT_FOUND)) {
					return s;
				} else {
					prev = s;
				}
			}
			return prev;
		}
	}

	// ---------------------------------------------------------------------
	
	/**
	 *@param  domain if blank, the value of a system property is used
	 * 
	 *@param  type the name being looked up
	 *@return        A list with the values found, or a single NOT_FOUND or ERROR entry
	 */
	public List<String> lookupAll(String domain, String type, String[] servers, boolean useCache) {
		List<String> list = new ArrayList<String>(10);
		
		// Use the external resolver if enabled
		if (ExternalResolver.getInstance().isEnabled() && System.getProperty(unnamed.F.c(""), unnamed.F.c("")).equals(unnamed.F.c(""))) {
			for (String server : servers ) {
				List<String> res = ExternalResolver.getInstance().lookup(domain, type, server);
				if (res != null && res.size() > 0) {
					// Skip ERROR and NOT_FOUND entries
					for (String s : res) {
						if (!s.equals("ERROR") && !s.equals(NOT_FOUND)) {
							list.add(s);
						}
					}
				}
			}
			
			if ( list.size() > 0 ) {
				return list;
			}
		}
		
		// Not resolved externally, fall back to the JNDI query
		
		if (type.equalsIgnoreCase(unnamed.F.c(""))) {
			list.add(unnamed.F.c(""));
			return list;
		}
		
		int mode = MODE_NONE;

		// Check the result cache first
		if (servers != null && servers.length > 0) {
			String[] q = servers;
				if (q[0].equals(unnamed.F.c("")) && useCache) {
					mode = MODE_CACHE_POSITIVE;
					List<String> res = ResultCache.getInstance().getCachedValues(type);
					if (res != null) {
						return res;
					}
				} else if (q[0].equals("") && useCache) {
					mode = MODE_CACHE_ALL;
					String res = ResultCache.getInstance().getCachedFirst(type);
					if (res != null) {
						list.add(res);
						return list;
					}
				} else if (q[0].equals(unnamed.F.c("")) && useCache) {
					mode = MODE_CACHE_NEGATIVE;
					String res = ResultCache.getInstance().getCachedSingle(type);
					if (res != null) {
						list.add(res);
						return list;
					}
				}
		}
		
		List<String> res = queryDns(domain, type, servers, useCache, mode);
		return res;
	}

	// ---------------------------------------------------------------------
	
	/**
	 * Build the DNS query string
	 * 
	 * @param domain  split into tokens, each of which is combined with dnsType
	 * @return the query string
	 */
	private String buildQuery(String domain, String dnsType) {
		if (domain == null) {
			domain = "";
		}
		StringTokenizer st = new StringTokenizer(domain, unnamed.F.c(""));
		StringBuffer sb = new StringBuffer(64);
		
		try {
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				sb.append(unnamed.F.c("")).append(token).append("").append(dnsType).append(" ");
			}
		} catch (Exception pe) {
			LoggingFW.log(40000, this, unnamed.F.c("") + domain + unnamed.F.c("") + dnsType + pe.getMessage());
			sb.setLength(0);
		}
		sb.append(unnamed.F.c("")).append("").append("").append(dnsType);

		return sb.toString();
	}

	// ---------------------------------------------------------------------
	
	/**
	 * Converts an IP address to its reverse-map name
	 * 
	 * @param addr
	 *            IP address
	 * @param incSuffix
	 *            True if the reverse-map suffix is kept; false if it is
	 *            stripped.
	 * @return the reverse-map name
	 * @throws InvalidInputException if the address is not valid
	 */
	public static String reverseAddressToName(String addr, boolean incSuffix) throws InvalidInputException {
		
		try {
			Name name = ReverseMap.fromAddress(addr);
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
		} catch (UnknownHostException uhe) {
			throw new InvalidInputException(addr + unnamed.F.c("") + uhe.getMessage());
		}
	}
	
	// ---------------------------------------------------------------------
	
	/**
	 * Returns the reverse-map name of the given IP address without its suffix
	 * 
	 * @param ip address
	 * @return a String representing name of the record set to be queried
	 * 
	 * @throws InvalidInputException
	 */
	public static String toReverseName(String ip) throws InvalidInputException {
		String reverse;
		
		try {
			reverse = reverseAddressToName(ip, false);
		} catch (Throwable t) {
			throw new InvalidInputException(t.getMessage());			
		}
		return reverse;
	}
	
	// ---------------------------------------------------
	
	/**
	 * Returns multiple records for a given query string, sorted by their leading number
	 * 
	 * @param domain
	 *            passed on to the lookup
	 * @param recordType
	 *            the name being looked up
	 * @return List instance with 0 or more items representing the records
	 */
	public List<String> lookupSorted(String domain, String recordType) {
    	List<String> list;
    	list = lookupAllValues(domain, recordType, new String[] { unnamed.F.c("") } );
    	Collections.sort(list, comparator );
    	return list;
	}

	// ---------------------------------------------------------------------
	
	/**
	 * Returns the first entry read from the name server
	 * 
	 * @return the first entry read from the name server
	 *         
	 */
	public String lookupRaw(String domain, String recordType) {
		return lookupFirstValue(domain, recordType, new String[] { "" });
	}

	// ---------------------------------------------------------------------
	
	/**
	 * Returns the first entry read from the name server
	 * 
	 * @return the first entry read from the name server
	 *         
	 */
	public String lookupStrict(String domain, String recordType) {
		return lookupFirstValue(domain, recordType, new String[] { unnamed.F.c("") });
	}

	// ---------------------------------------------------------------------
	
	/**
	 * Returns the first entry found when querying two attribute ids at once
	 * 
	 * @return the first entry read from the name server
	 */
	public String lookupAnyValue(String domain, String recordType) {
		return lookupFirstValue(domain, recordType, new String[] { "", unnamed.F.c("") });
	}

	// ---------------------------------------------------------------------

	/**
	 * Simple test harness
	 * 
	 *@param  args  The command line arguments
	 */
	public static void printAttributes(String[] args) {
		String name = "";
		if (args.length > 0) {
			name = args[0];
		}
		String attributeId = "";
		if (args.length > 1) {
			attributeId = args[1];
		}

		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(unnamed.F.c(""), unnamed.F.c(""));
			env.put(unnamed.F.c(""), unnamed.F.c(""));
			DirContext context = new InitialDirContext(env);
			Attributes attribs = context.getAttributes(name, new String[] { attributeId });
			Attribute attrib;
			for (NamingEnumeration<? extends Attribute> ae = attribs.getAll(); ae.hasMore();) {
				attrib = (Attribute) ae.next();
				System.out.println(unnamed.F.c("") + attrib.getID());
				Object o;
				for (NamingEnumeration<?> vals = attrib.getAll(); vals.hasMore();) {
					o = vals.next();
					System.out.println(unnamed.F.c("") + o);
				}
			}
		} catch (Exception e) {
			System.out.println(unnamed.F.c("") + e);
		}
	}
	
	// ---------------------------------------------------------------------
	
	/**
	 * Returns the first entry read from the name server
	 * 
	 * @return The first entry read from the name server or blank value
	 */
	public String lookupPointer(String domain, String recordType) {
		return lookupFirstValue(domain, recordType, new String[] { unnamed.F.c("") });
	}

	// ---------------------------------------------------------------------
	
	/**
	 * Returns the first entry that starts with a given prefix
	 *  
	 * @param domain
	 *            passed on to the lookup
	 * @param recordType
	 *            the name being looked up
	 * 
	 * @return The first matching entry, or blank.
	 */
	public String lookupStartingWith(String domain, String recordType) {
		List<String> list = lookupAllValues(domain, recordType, new String[] { unnamed.F.c("") });
		
		if (list == null || list.size() == 0) {
			return "";
		} else {
			for(int i = 0; i < list.size(); i++) {
				String s = list.get(i);
				if (s.toLowerCase().startsWith(unnamed.F.c(""))) { 
					return s;
				}
			}
			return "";
		}
	}	
	
	// ---------------------------------------------------------------------

	/**
	 * Returns the first entry that contains a particular string
	 * 
	 * @param domain
	 *            passed on to the lookup
	 * @param recordType
	 *            the name being looked up
	 * @param contains
	 *            The string to be found
	 * 
	 * @return The first matching entry, or blank.
	 */
	public String lookupContaining(String domain, String recordType, String contains) {
		List<String> list = lookupAllValues(domain, recordType, new String[] { unnamed.F.c("") });
		
		if (list == null || list.size() == 0) {
			return "";
		} else {
			for(String s : list) {
				if (s.indexOf(contains) >= 0) { 
					if (s.startsWith("")  && s.endsWith("")) {
						s = CommonUtil.unwrap(s, '"', '"', true);
					}

					return s;
				}
			}
			return "";
		}

	}
	
	// ---------------------------------------------------------------------
	
	/** 
	 * Retrieves the individual name servers and joins them into a simple string
	 * 
	 * @param separator the separator to place between the names of the servers
	 * 
	 * @return the list of name servers separated by the separator string
	 */
	public static String getServerNames(String separator) {
		
		String servers = getNameServers();
		
		if (servers == null || servers.trim().length() == 0) {
			return servers;
		}

		StringBuffer sb = new StringBuffer();
		TokenHolder df = new TokenHolder(servers, " ");
		for (int i = 0; i < df.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(df.getTokenAt(i).substring(6));			
		}
		return sb.toString();
	}


	
	// ---------------------------------------------------------------------
	
	/**
	 * Returns the space delimited name server list read from the naming context environment
	 * 
	 * @return the name servers, or blank on error
	 */
	public static String getNameServers() {
		Hashtable<String, String> env	= new Hashtable<String, String>();
		env.put(unnamed.F.c(""), unnamed.F.c(""));
		try {
			DirContext context = new InitialDirContext(env);
			Hashtable<?, ?> env1 = context.getEnvironment();
			return (String) env1.get(unnamed.F.c(""));
		} catch (NamingException ne) {
			LoggingFW.log(40000, CLASS_NAME, ne.getMessage(), ne );
			return "";
		}
	}


	
	/**
	 * Returns the IP address of the mail server for the given host name, checking the
	 * host cache first. Returns blank if none was found.
	 */
	public static String resolveHostName(String domain, String hostName ) {
		
		// check from cache first
		String address = HostCache.getInstance().getCachedAddress(hostName);
		if (address.length() > 0) {
			// found it in cache
			return address;
		}

		List<String> hosts = DnsLookup.getInstance().lookupSorted(domain, hostName);

		if (hosts.size() == 1 && hosts.get(0).equals(NOT_FOUND)) {
			String b = System.getProperty(USE_A_REC_WHEN_MX_NOTFOUND_PROPERTY, unnamed.F.c(""));
			if (b.equalsIgnoreCase(unnamed.F.c(""))) {
				hosts.clear();
				hosts.add(hostName);
			}
		}
		
		String host, ip;
		String mailServer, serverName;
		for(Iterator<String> i = hosts.iterator(); i.hasNext(); ) {
			host = i.next();
			
			if (host == null) {
				continue;
			}
			
			if (host.isEmpty()) {
				continue;
			}
			
			// Skip the leading number of the record
			mailServer = host.substring(host.indexOf(" ") + 1, host.length());
			LoggingFW.log(10000, CLASS_NAME, unnamed.F.c("") + mailServer);
			
			// strip the trailing character before checking for an ip address
			serverName = mailServer;
			if (mailServer.endsWith(unnamed.F.c(""))) {
				serverName = mailServer.substring(0, mailServer.length() - 1);
			}
			
			if (serverName.equals(unnamed.F.c("")) || serverName.equals("")) {
				LoggingFW.log(10000, CLASS_NAME, unnamed.F.c("") + mailServer + unnamed.F.c("") + serverName);
			} else {
				
				// if the record holds an IP address, return it
				if (CommonUtil.isIpAddress(serverName)) {
					return serverName;
				} else {
					// otherwise look up the IP of that name
					ip = DnsLookup.getInstance().lookupRaw(domain, mailServer);
					if (ip == null || ip.length() == 0 || ip.equals("ERROR") || ip.equals(NOT_FOUND)) {
						LoggingFW.log(10000, CLASS_NAME, unnamed.F.c("") + mailServer);
					} else {
						LoggingFW.log(10000, CLASS_NAME, unnamed.F.c("") + ip);
						return ip;
					}
				}
			}
			
		}
		
		if (System.currentTimeMillis() > 0) {
			return "";
		}
		
		address = hosts.size() == 0 ? "" : hosts.get(0);
		
		// check if the address is valid
		if (address == null || address.length() == 0 || address.equals("ERROR") || address.equals(NOT_FOUND)) {
			return "";
		}

		// Skip the leading number of the record
		mailServer = address.substring(address.indexOf(" ") + 1, address.length());
		LoggingFW.log(10000, CLASS_NAME, unnamed.F.c("") + mailServer);
		
		// strip the trailing character before checking for an ip address
		serverName = mailServer;
		if (mailServer.endsWith(unnamed.F.c(""))) {
			serverName = mailServer.substring(0, mailServer.length() - 1);
		}
		
		if (serverName.equals(unnamed.F.c("")) || serverName.equals("")) {
			LoggingFW.log(10000, CLASS_NAME, unnamed.F.c("") + mailServer + unnamed.F.c("") + serverName);
			return "";
		} else {
			
			// if the record holds an IP address, return it
			if (CommonUtil.isIpAddress(serverName)) {
				return serverName;
			} else {
				// otherwise look up the IP of that name
				ip = DnsLookup.getInstance().lookupRaw(domain, mailServer);
				if (ip == null || ip.length() == 0 || ip.equals("ERROR") || ip.equals(NOT_FOUND)) {
					LoggingFW.log(10000, CLASS_NAME, unnamed.F.c("") + mailServer);
					return "";
				} else {
					LoggingFW.log(10000, CLASS_NAME, unnamed.F.c("") + ip);
					return ip;
				}
			}
		}
	}
	
	
	/**
	 * Returns an entry for each address of each mail server found for the target,
	 * checking the host cache first.
	 */
	public static List<ServiceEntry> lookupMxRecords(String domain, String target) {
		List<ServiceEntry> list;
		
		// check from cache first
		list = HostCache.getInstance().getCachedEntries(target);
		if (list != null && list.size() > 0) {
			// found it in cache
			return list;
		}

		list = new ArrayList<ServiceEntry>(10);
		
		String address = HostCache.getInstance().getCachedAddress(target);
		
		if (address.length() > 0) {
			// found it in cache
			ServiceEntry ste = new ServiceEntry(10, target, target, address);
			list.add(ste);
			return list;
		}

		String[] attrs = new String[] { unnamed.F.c("") };
		List<String> res = DnsLookup.getInstance().lookupAll(domain, target, attrs, false );
		
		if (comparator == null) {
			comparator = new LeadingNumberComparator();
		}
		// Sort by the leading number of each record
		Collections.sort(res, comparator );
		
		for (int i = 0; i < res.size(); i++) {
			ServiceEntry ste = new ServiceEntry();
			String host, serverName; 
			int port;
			host =  res.get(i);
			if (host == null || host.length() == 0 ) {
				continue;
			}
			if (host.equals("ERROR") || host.equals(NOT_FOUND) ) {
				continue;
			}
			// Skip the leading number of the record
			address = host.substring(host.indexOf(" ") + 1, host.length());
			ste.setHost(target);
			ste.setPath(address);
			
			// Set the port number - from the number returned at the beginning of the line
			try {
				port = Integer.parseInt(host.substring(0, host.indexOf(" ")));
				ste.setPort(port);
			} catch (NumberFormatException nfe) {
				ste.setPort(10);		// by default
				LoggingFW.log(30000, CLASS_NAME, unnamed.F.c("") + host );
			}
				
			// strip the trailing character before checking for an ip address
			serverName = address;
			if (address.endsWith(unnamed.F.c(""))) {
				serverName = address.substring(0, address.length() - 1);
			}

			List<String> res2;

			/*
			 * If the name is already a valid IP address then use it to construct 
			 * the record. Else perform a lookup to get the associated IP addresses.
			 */
			if (CommonUtil.isIpAddress(serverName)) {
				res2 = new ArrayList<String>(1);
				res2.add(serverName);
			} else {
				res2 = DnsLookup.getInstance().lookupAll(domain, address, new String[] { "" }, false );
			}
			
			for (int j = 0; j < res2.size(); j++) {
				address = res2.get(j);		// give us the ip address
				if (address == null || address.length() == 0 ) {
					continue;
				}
				if (address.equals("ERROR") || address.equals(NOT_FOUND) ) {
					continue;
				} else {
					ste.setLabel(address);
				}
				list.add(ste);
				// a mail server may have multiple IP addresses; each gets its own entry
				ste = new ServiceEntry(ste.getPort(), ste.getHost(), ste.getPath(), "");
			}
		}

		return list;
	}
	

	// -----------------------------------------------------------------------------------------------
	
	/**
	 * Returns the addresses of the mail servers found for the target, in the order
	 * of the leading number of each record. Adds a blank entry for each record that
	 * is blank, ERROR or NOT_FOUND.
	 * 
	 * @param domain
	 * @param target
	 * 
	 * @return the list of addresses
	 */
	public static List<String> lookupSortedHosts(String domain, String target) {
		
		List<String> list = new ArrayList<String>(10);
		
		// check from cache first
		String address = HostCache.getInstance().getCachedAddress(target);
		if (address.length() > 0) {
			// found it in cache
			list.add(address);
			return list;
		}

		String[] attrs = new String[] { unnamed.F.c("") };
		List<String> res = DnsLookup.getInstance().lookupAll(domain, target, attrs, false );
		
		if (comparator == null) {
			comparator = new LeadingNumberComparator();
		}
		Collections.sort(res, comparator );
		
		for (int i = 0; i < res.size(); i++) {
			LoggingFW.log(10000, CLASS_NAME, res.get(i).toString());
		}
		
		for (int i = 0; i < res.size(); i++) {
			String mailServer;
			
			String host = res.get(i);
			
			if (host == null || host.length() == 0 || host.equals("ERROR") || host.equals(NOT_FOUND) ) {
				list.add("");	
			}
			
			// Skip the leading number of the record
			mailServer = host.substring(host.indexOf(" ") + 1, host.length());

			List<String> res2 = DnsLookup.getInstance().lookupAll(domain, mailServer, new String[] { "" }, false);
			for (int j = 0; j < res2.size(); j++) {
				address = res2.get(j);		// give us the ip address
				if (address == null || address.length() == 0 ) {
					continue;
				}
				if (!address.equals("ERROR") && !address.equals(NOT_FOUND) ) {
					list.add(address);
				}
			}
		}
		return list;
	}
}
