package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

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
 * <p>
 * A convenience class for retrieving DNS records associated with a host
 * through JNDI {@link DirContext} lookups.
 */
public class DnsLookup {

	private static DnsLookup instance = null;
	private static final int MODE_NONE = 0;
	private static final int MODE_THIRD = 3;

	private static LeadingNumberComparator hostNameComparator = new LeadingNumberComparator();

	private static final String CLS005 = "com.velronia.commons.util.net.U";

	private static final int MODE_SECOND = 2;

	private static final int MODE_FIRST = 1;
	
	/**
	 * Value returned when no record is found.
	 */
	public static final String NOT_FOUND = "NOTFOUND";
	
	/**
	 * Value returned when the lookup failed.
	 */
	public static final String ERROR = "ERROR";

	/**
	 * System property that decides whether the queried host itself is used when
	 * the sorted lookup in {@link #resolveHost(String, String)} returns only <code>NOTFOUND</code>.
	 */
	public static final String USE_ARECORD_WHEN_MX_NOTFOUND_PROPERTY = "use.ARec.whenMX.notfound";
	
	/*
	 * Builds the DNS provider URL from the configured DNS servers and the lookup value.
	 */
	private String formatTokens(String DNSDomain, String lookupValue) {
		if (DNSDomain == null) {		
			DNSDomain = "";
		}
		
		StringTokenizer token = new StringTokenizer(DNSDomain, unnamed.I.C(""));
		StringBuffer d = new StringBuffer(64);
		try {
			while (token.hasMoreTokens()) {
				String dnsProvider = token.nextToken().trim();
				d.append(unnamed.I.C("")).append(dnsProvider).append("").append(lookupValue).append(unnamed.I.C("")); 
			}
		} catch (Exception ee) {
LoggingFW.log(40000, this, unnamed.I.C("")+DNSDomain + unnamed.I.C("") + lookupValue + ee.getMessage());
			d.setLength(0);
		}
		d.append(unnamed.I.C("")).append("").append("").append(lookupValue);
		return d.toString();
	}

	/**
	 * Returns the first record whose lower-cased form starts with the configured prefix.
	 * Returns empty string if nothing is found.
	 *
	 * @param hostName DNS servers to query
	 * @param authenticator name to look up
	 * @return The first matching record, or an empty string
	 */
	public String lookupFirstPrefixed(String hostName, String authenticator) {
		String response = "";
		List list;

		if ((list = queryRaw(hostName, authenticator, new String[] {unnamed.I.C("")} )) != null) {
			if (list.size() == 0) {
				return "";
			} 
			String tmpName;
			for (int i=0; i<list.size(); i++) {
				tmpName = (String) list.get(i);
				if (tmpName.toLowerCase().startsWith(unnamed.I.C(""))) {
					return tmpName;
				} 
			}
		} 
		return response;
	}

	private List<String> queryDns(String DNSDomain, String hostName, String[] args, boolean setCache, int filter) {
		List<String> response = new ArrayList<String>();
		try {
			String location = "" ;
			if (DNSDomain == null || DNSDomain.trim().length() == 0) {
				DNSDomain = System.getProperty(unnamed.I.C(""), "");
			}
LoggingFW.log(10000, this, unnamed.I.C("")+DNSDomain);
			DNSDomain = formatTokens(DNSDomain, hostName);

			// Set up the environment for creating the initial context
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(unnamed.I.C(""), unnamed.I.C(""));
			env.put(unnamed.I.C(""), DNSDomain);

			String environmentValue = System.getProperty(unnamed.I.C(""));
			String secondEnvironmentValue = System.getProperty(unnamed.I.C(""));
			if (environmentValue != null) {
				env.put(unnamed.I.C(""), environmentValue);
			}
			if (secondEnvironmentValue != null) {
				env.put(unnamed.I.C(""), secondEnvironmentValue);
			}

			// Create the initial context
			DirContext ictx = new InitialDirContext( env );

			Attributes attrs = ictx.getAttributes( location, args );
			NamingEnumeration rs = attrs.getAll();

			while (rs.hasMore()) {
				NamingEnumeration values = ((Attribute) rs.next()).getAll();
				while (values.hasMore()) {
					String rtv = values.next().toString();					
					response.add(rtv);
					if (setCache) {
						if (filter == MODE_FIRST) {
							DnsCache.getInstance().addFirstModeRecord(hostName, rtv);
						} else if (filter == MODE_SECOND) {
							DnsCache.getInstance().putSecondModeRecord(hostName, rtv);
						} else if (filter == MODE_THIRD) {
							DnsCache.getInstance().putThirdModeRecord(hostName, rtv);
						}
					}
				}
			}
			if (response.size() == 0) { response.add(NOT_FOUND); }
		} catch (NamingException e) {
			response.add(NOT_FOUND);
		} catch (Exception e) {
LoggingFW.log(40000, this, unnamed.I.C("")+e.getMessage());
			response.add(ERROR);
		}
		return response;
	}

	/**
	 * Returns the first valid record for the name. If only invalid entries are returned,
	 * the last of them (NOT_FOUND or ERROR) is returned.
	 * 
	 * @see #NOT_FOUND
	 * @see #ERROR
	 * @param hostName DNS servers to query
	 * @param authenticator name to look up
	 * @return Record value, ERROR or NOT_FOUND
	 */
	public String queryAddress(String hostName, String authenticator) {
		return queryFirstValid(hostName, authenticator, new String[] {unnamed.I.C("")} );
	}

	/**
	 * Does a reverse lookup of an IP address.
	 *
	 * @param ipAddress  An IP address
	 * @return Host name
	 * @throws InvalidInputException Thrown if the input is invalid
	 */
	public static String reverseLookup(String ipAddress) throws InvalidInputException {
		try {
			return reverseName(ipAddress, false);
		} catch (Throwable t) {
			throw new InvalidInputException(t.getMessage());
		}
	}

	/**
	 * Returns the first valid record for the name.
	 *   
	 * @param hostName DNS servers to query
	 * @param authenticator name to look up
	 * @return Record value, ERROR or NOT_FOUND
	 */
	public String queryName(String hostName, String authenticator) {
		return queryFirstValid(hostName, authenticator, new String[] {""} );
	}

	/**
	 * Returns both the priority and the host name, with one record per resolved IP address.
	 * @param hostName DNS servers to query
	 * @param authenticator name to look up
	 * @return List
	 */
	public static List<DnsRecord> lookupRecords(String hostName, String authenticator) {

		List<DnsRecord> results = new ArrayList<DnsRecord>(10);

		String host;
		if ((host=HostsResolver.getInstance().lookup(authenticator)).length() > 0) {
			results.add(new DnsRecord(10, authenticator, authenticator, host));			
			return results;
		}
		
		String[] queryTypes = new String[] { unnamed.I.C("") };
		List<String> response = getInstance().queryWithCache(hostName, authenticator, queryTypes, false);
		
		if (hostNameComparator == null) { hostNameComparator = new LeadingNumberComparator(); }
		Collections.sort(response, hostNameComparator);

		for (int i=0; i<response.size(); i++) {
			DnsRecord snmDnsRecord = new DnsRecord();
			String line = (String) response.get(i);
			if (line == null || line.length() == 0 || line.equals(ERROR) || line.equals(NOT_FOUND)) { continue; }

			// Entry is "<priority><separator><host>"
			int location = line.indexOf(unnamed.I.C(""));
			String hostname = line.substring(location+1, line.length());
			snmDnsRecord.setDomain(authenticator);
			snmDnsRecord.setHostName(hostname);
			try {
				int priority = Integer.parseInt(line.substring(0, line.indexOf(unnamed.I.C(""))));
				snmDnsRecord.setPriority(priority);
			} catch (NumberFormatException nfee) {
				// Unparsable priority: use 10 instead of the default 0
				snmDnsRecord.setPriority(10);
LoggingFW.log(30000, CLS005, unnamed.I.C("")+line);				
			}
			
			queryTypes = new String[] {""};
			String ip;
			if (hostname.endsWith(unnamed.I.C(""))) {
				ip = hostname.substring(0, hostname.length()-1);
			} else {
				ip = hostname;
			}
			
			List<String> ipAddress;
			if (FileUtil.isIpAddress(ip)) {
				ipAddress = new ArrayList<String>(1);
				ipAddress.add(ip);
			} else {
				ipAddress = getInstance().queryWithCache(hostName, hostname, queryTypes, false);								
			}
			for (int j=0; j<ipAddress.size(); j++) {
				ip = (String) ipAddress.get(j);
				if (ip == null || ip.length() == 0 || ip.equals(ERROR) || ip.equals(NOT_FOUND)) { continue; }
				snmDnsRecord.setIpAddress(ip);
				results.add(snmDnsRecord);
				// Next record keeps priority, domain and host name; only the IP address changes
				snmDnsRecord = new DnsRecord(snmDnsRecord.getPriority(), 
						snmDnsRecord.getDomain(), 
						snmDnsRecord.getHostName(), 
						"");
			}
		}
		return results;
	}

	/**
	 * Returns the first entry that is neither ERROR nor NOT_FOUND; otherwise the last entry.
	 */
	public String queryFirstValid(String hostName, String authenticator, String[] dnsParams) {
		List list;
		if ((list = queryRaw(hostName, authenticator, dnsParams)) == null) return "";
		if (list.size() == 0) {
			return "";
		} 
		String tmpName;
		String firstInvalidEntry = "";
		for (int i=0; i<list.size(); i++) {
			tmpName = (String) list.get(i);
			if (tmpName.equals(ERROR) || tmpName.equals(NOT_FOUND)) {
				firstInvalidEntry = tmpName;
				continue;
			}			
			return tmpName;
		}

		return firstInvalidEntry;
	}

	/**
	 * Returns the first valid record of the two queried record types.
	 * @param hostName DNS servers to query
	 * @param authenticator name to look up
	 * @return Any entry
	 */
	public String queryAny(String hostName, String authenticator) {
		return queryFirstValid(hostName, authenticator, new String[] {"", unnamed.I.C("")} );
	}
	
	/**
	 * Returns a list of values, resolved from the sorted records.
	 * @param hostName DNS servers to query
	 * @param authenticator name to look up
	 * @return See description
	 */
	public static List<String> lookupList(String hostName, String authenticator) {
		String host;
		List<String> results = new ArrayList<String>(10);
		if ((host=HostsResolver.getInstance().lookup(authenticator)).length() > 0) {
			results.add(host);			
			return results;
		}
		String[] queryTypes = new String[] { unnamed.I.C("") };
		
		List<String> response = getInstance().queryWithCache(hostName, authenticator, queryTypes, false);

		if (hostNameComparator == null) { hostNameComparator = new LeadingNumberComparator(); }
		Collections.sort(response, hostNameComparator);
		for (int i=0; i<response.size(); i++) {
LoggingFW.log(10000, CLS005, response.get(i).toString());
		}
		
		for (int i=0; i<response.size(); i++) {
			String line = (String) response.get(i);
			if (line == null || line.length() == 0 || line.equals(ERROR) || line.equals(NOT_FOUND)) { results.add(""); continue; }
				
			int location = line.indexOf(unnamed.I.C(""));
			String hostname = line.substring(location+1, line.length());

			queryTypes = new String[] { "" };
			List<String> addresses = getInstance().queryWithCache(hostName, hostname, queryTypes, false);

			String ipAddr;
			for (int j=0; j<addresses.size(); j++) {
				ipAddr = (String) addresses.get(j);
				if (ipAddr == null || ipAddr.length() == 0 || ipAddr.equals(ERROR) || ipAddr.equals(NOT_FOUND)) { continue; }
				results.add(ipAddr);
			}
		}
		return results;
}

	// Use getInstance()
	private DnsLookup() {
	}

	/**
     * Converts the input IP address to its reverse lookup name. 
     * 
	 * @param ipAddress such as <code>3.4.5.6<code>
	 * @param force  If <code>true</code>, the full reverse name is returned unchanged. 
	 * @return See description
	 * @throws InvalidInputException
	 */
	public static String reverseName(String ipAddress, boolean force) throws InvalidInputException {
		try {
			Name name = ReverseMap.fromAddress(ipAddress);
			String rtv = name.toString(true);
			
			if (force) {
				return rtv;
			}
			
			String str1 = unnamed.I.C("");
			String str2 = unnamed.I.C("");

			if (rtv.endsWith(str2)) {
				return rtv.substring(0, rtv.length()-str2.length()); 
			} else if (rtv.endsWith(str1)) {
				return rtv.substring(0, rtv.length()-str1.length()); 
			} else {
				return rtv;
			}
		} catch (UnknownHostException uhe) {
			throw new InvalidInputException(ipAddress + unnamed.I.C("") + uhe.getMessage());		
		}
	}
	
	/**
	 * Returns the first valid record for the name.
	 * @param hostName DNS servers to query
	 * @param authenticator name to look up
	 * @return See description 
	 */
	public String queryHost(String hostName, String authenticator) {
		return queryFirstValid(hostName, authenticator, new String[] {unnamed.I.C("")} );
	}

	/**
	 * Dumps all values of the attribute <code>args[1]</code> for the name <code>args[0]</code>.
	 * 
	 * @param args
	 */	
	public static void dumpAttributes(String[] args) {
		String hostName = "";
		String attrName = "";
		if (args.length > 0) {
			hostName = args[0];
		}
		if (args.length > 1) {
			attrName = args[1];
		}

		try {
			// Set up the environment for creating the initial context
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(unnamed.I.C(""), unnamed.I.C(""));
			env.put(unnamed.I.C(""), unnamed.I.C(""));

			// Create the initial directory context
			DirContext ictx = new InitialDirContext( env );

			// Get attributes 
			Attributes attrs = ictx.getAttributes( hostName, new String[] {  attrName } );
			NamingEnumeration rs = attrs.getAll();
			while (rs.hasMore()) {
				Attribute attribute = (Attribute)rs.next(); 
				System.out.println(unnamed.I.C("")+attribute.getID());
				NamingEnumeration values = attribute.getAll();
				while (values.hasMore()) {
					System.out.println(unnamed.I.C("")+values.next());
				}
			}
		} catch (Exception e) {
			System.out.println(unnamed.I.C("")+e);
		}
	}

	/**
	 * Returns the first valid record for the name.
	 * @param domain DNS servers to query
	 * @param authenticator name to look up
	 * @return See description
	 */
	public String queryNs(String domain, String authenticator) {
		return queryFirstValid(domain, authenticator, new String[] {unnamed.I.C("")} );
	}

	/**
	 * Resolves to an IP address. 
	 *
	 * @param hostName DNS servers to query
	 * @param authenticator name to resolve
	 * @return Ip address of the matching host name 
	 */
	public static String resolveHost(String hostName, String authenticator) {
		String host;
		if ((host=HostsResolver.getInstance().lookup(authenticator)).length() > 0) {
			return host;
		}

		List response;
		if ((response = getInstance().queryListSorted(hostName, authenticator)).size() == 1 && response.get(0).equals(NOT_FOUND)) {
			if (System.getProperty(USE_ARECORD_WHEN_MX_NOTFOUND_PROPERTY, unnamed.I.C("")).equalsIgnoreCase(unnamed.I.C(""))) {
				response.clear();
				response.add(authenticator);
			} 
		}
		
		Iterator iterator = response.iterator();
		String  mxEntry;
		while (iterator.hasNext()) {
			mxEntry = (String) iterator.next();
			if (mxEntry == null || mxEntry.isEmpty()) {
				continue;
			}
			mxEntry = mxEntry.substring(mxEntry.indexOf(unnamed.I.C(""))+1, mxEntry.length());
LoggingFW.log(10000, CLS005, unnamed.I.C("")+mxEntry);				
			
			String skippedMXEntry;
			if (mxEntry.endsWith(unnamed.I.C(""))) {
				skippedMXEntry = mxEntry.substring(0, mxEntry.length()-1);
			} else {
				skippedMXEntry = mxEntry;
			}

			if (skippedMXEntry.equals(unnamed.I.C("")) || skippedMXEntry.equals("")) {
LoggingFW.log(10000, CLS005, unnamed.I.C("")+mxEntry+unnamed.I.C("")+skippedMXEntry);				
				continue;
			}

			// See if this is already an IP address
			if (FileUtil.isIpAddress(skippedMXEntry)) {
				return skippedMXEntry;
			}

			// Find out IP address for mxEntry
			String skippedMX = getInstance().queryName(hostName, mxEntry);
			if (skippedMX == null || skippedMX.length() == 0 || skippedMX.equals(ERROR) || skippedMX.equals(NOT_FOUND)) {
LoggingFW.log(10000, CLS005, unnamed.I.C("")+mxEntry);				
				continue;
			}
LoggingFW.log(10000, CLS005, unnamed.I.C("")+skippedMX);				
			return skippedMX;
		}

	if (System.currentTimeMillis() > 0) {
		return "";
	}

		mxEntry = response.size() == 0 ? "" : (String) response.get(0);
		if (mxEntry == null || mxEntry.length() == 0 || mxEntry.equals(ERROR) || mxEntry.equals(NOT_FOUND)) {
			return "";
		}	
		mxEntry = mxEntry.substring(mxEntry.indexOf(unnamed.I.C(""))+1, mxEntry.length());
LoggingFW.log(10000, CLS005, unnamed.I.C("")+mxEntry);				
		
		String skippedMXEntry;
		if (mxEntry.endsWith(unnamed.I.C(""))) {
			skippedMXEntry = mxEntry.substring(0, mxEntry.length()-1);
		} else {
			skippedMXEntry = mxEntry;
		}

		if (skippedMXEntry.equals(unnamed.I.C("")) || skippedMXEntry.equals("")) {
LoggingFW.log(10000, CLS005, unnamed.I.C("")+mxEntry+unnamed.I.C("")+skippedMXEntry);				
			return "";
		}

		// See if this is already an IP address
		if (FileUtil.isIpAddress(skippedMXEntry)) {
			return skippedMXEntry;
		}

		// Find out IP address for mxEntry
		String skippedMX = getInstance().queryName(hostName, mxEntry);
		if (skippedMX == null || skippedMX.length() == 0 || skippedMX.equals(ERROR) || skippedMX.equals(NOT_FOUND)) {
LoggingFW.log(10000, CLS005, unnamed.I.C("")+mxEntry);				
			return "";
		}
LoggingFW.log(10000, CLS005, unnamed.I.C("")+skippedMX);				
		return skippedMX;		
	}

	/**
	 * Returns the first valid record for the name. 
	 *
	 * @param hostName DNS servers to query
	 * @param authenticator name to look up
	 * @return See description 
	 */
	public String queryText(String hostName, String authenticator) {
		return queryFirstValid(hostName, authenticator, new String[] {unnamed.I.C("")} );
	}

	/**
	 * Joins the DNS provider URLs of the default JNDI environment, without their
	 * six character scheme prefix, using the passed separator.
	 *
	 * @param separator between the DNS servers
	 * @return See description
	 */
	public static String joinSearchDomains(String separator) {
		String urls = getDnsProviderUrl();
		if (urls == null || urls.trim().length() == 0) { return urls;	} // Pass the original one back. 
		
		StringBuffer sb = new StringBuffer();
		TokenHolder ap = new TokenHolder(urls, unnamed.I.C(""));
		for (int i=0; i<ap.getCount(); i++) {
			if (i > 0) {sb.append(separator);}
			urls = ap.get(i);
			sb.append(urls.substring(6));
		}
		return sb.toString();
	}

	public List<String> queryListSorted(String DNSDomain, String lookupValue) {
		String[] args = new String[] { unnamed.I.C("")} ;
		List<String> list = queryRaw(DNSDomain, lookupValue, args);
		Collections.sort(list, hostNameComparator);
		return list;
	}

	/**
	 * Queries with caching enabled.
	 * 
	 * @param DNSDomain   
	 * @param lookupValue
	 * @param queryString record types to query
	 * @return
	 */
	public List<String> queryRaw(String DNSDomain, String lookupValue, String[] queryString) {
		return queryWithCache(DNSDomain, lookupValue, queryString, true);
	}

	/**
	 * Provides the DNS provider URL of the default JNDI environment.
	 *
	 * @return See description
	 */
	public static String getDnsProviderUrl() {
		Hashtable<String, String> env = null;
		DirContext dctx = null;
		env = new Hashtable<String, String>();
		env.put(unnamed.I.C(""), unnamed.I.C(""));
		try {
			dctx = new InitialDirContext( env );
			return (String) dctx.getEnvironment().get(unnamed.I.C(""));
		} catch (NamingException nme) {
LoggingFW.log(40000, CLS005, nme.getMessage(), nme);				
			return "";
		}
	}

	/**
	 * For testing.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println(DnsLookup.joinSearchDomains(unnamed.I.C("")));
		if (System.currentTimeMillis() > 0) { return; }

		System.out.println(unnamed.I.C(""));
		System.out.println(canonicalHostName(unnamed.I.C("")));
		System.out.println(unnamed.I.C(""));
		System.out.println(unnamed.I.C("")+getDnsProviderUrl());

String ip = resolveHost("", unnamed.I.C(""));
System.out.println(unnamed.I.C("")+ ip);
		
		List<DnsRecord> gmailDNS = DnsLookup.lookupRecords("", unnamed.I.C(""));						
		
		System.out.println(unnamed.I.C(""));
		for (int i=0; i<gmailDNS.size(); i++) {
			System.out.println((gmailDNS.get(i)).toString());
		}

		String input = unnamed.I.C("");
		while (!(input=FileUtil.prompt(unnamed.I.C(""), input)).equals(unnamed.I.C(""))) {
			gmailDNS = DnsLookup.lookupRecords("", input);						
			for (int i=0; i<gmailDNS.size(); i++) {
				DnsRecord record = gmailDNS.get(i);
				System.out.println(unnamed.I.C("")+(i+1)+unnamed.I.C("")+gmailDNS.size()+unnamed.I.C("")+input);
				System.out.println(unnamed.I.C("")+record.getDomain());
				System.out.println(unnamed.I.C("")+record.getHostName());
				System.out.println(unnamed.I.C("")+record.getIpAddress());
				System.out.println(unnamed.I.C("")+record.getPriority());
			}
		}
	}
	
	/**
	 * Canonicalizes an IP address. Will revert back to the original if the lookup fails.
	 *
	 * @param ipAddress IP address
	 * @return Host name(s), or the input
	 */
	public static String canonicalHostName(String ipAddress) {
		if (ipAddress == null) { return ""; }
		ipAddress = ipAddress.trim();

			String domain;
			String[] queryTypes = new String[] { unnamed.I.C("") } ;
			try {
				domain = DnsLookup.reverseName(ipAddress, true);
			} catch (InvalidInputException iie) {
				return ipAddress;
			}
			List<String> response = DnsLookup.getInstance().queryWithCache("", domain, queryTypes, false);
			if (response == null || response.size()==0) {
				return ipAddress;
			}
			
			StringBuffer b = new StringBuffer(512);
			for (int i=0; i<response.size(); i++) {
				if (response.get(i).equals(NOT_FOUND) || response.get(i).equals(ERROR)) {
					return ipAddress;
				}
				if (i > 0) { b.append(FileUtil.SEPARATOR); }
				domain = response.get(i);
				if (domain != null && domain.endsWith(unnamed.I.C(""))) {
					domain = domain.substring(0, domain.length()-1);
				}
				b.append(domain);
			}		
			return b.toString();
	}

	/**
	 * Returns the first record that contains <code>searchString</code>.
	 * @param domain - DNS servers to query
	 * @param authenticator - name to look up
	 * @param searchString - text the record must contain
	 * @return See description 
	 */
	public String queryMatching(String domain, String authenticator, String searchString) {
		String host;
		List list;
		if ((list = queryRaw(domain, authenticator, new String[] {unnamed.I.C("")} )) == null) return "";
		if (list.size() == 0) {
			return "";
		} 

		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			host = (String) iterator.next();
			if (host.indexOf(searchString) >= 0) {
				if (host.startsWith("") && host.endsWith("")) { host = FileUtil.stripEnclosing(host, '"', '"', true); }
				return host;
			}
		}
		return "";
	}

	/**
	 * Will first check in local cache. If not found, queries the actual DNS.
	 * @param domain - DNS servers to query
	 * @param lookupValue String to lookup
	 * @param queryStrings record types used for lookups
	 * @param setCache If <code>true<code>, the cache is consulted and filled.
	 * @return See description
	 */
	public List<String> queryWithCache(String domain, String lookupValue, String[] queryStrings, boolean setCache) {
		List<String> response = new ArrayList<String>(10);

		if (DnsLookup2.getInstance().isEnabled() && System.getProperty(unnamed.I.C(""), unnamed.I.C("")).equals(unnamed.I.C(""))) {
			for (String queryString:queryStrings) {
				DnsLookup2 cmd = DnsLookup2.getInstance();
				List<String> cmdResponse;
				if ((cmdResponse = cmd.query(domain, lookupValue, queryString)) == null || cmdResponse.size() <= 0) {
					continue;
				}
				Iterator<String> itr = cmdResponse.iterator(); String entry;
				while (itr.hasNext()) {
					entry = (itr.next());
					if (entry.equals(ERROR)) {
						continue;
					}
					if (entry.equals(NOT_FOUND)) {
						continue;
					}
					response.add(entry);
				}
			}
			
			if (response.size() > 0) {
				return response;
			}
		}		

		if (lookupValue.equalsIgnoreCase(unnamed.I.C(""))) { 
			response.add(unnamed.I.C(""));
			return response; 
		}

		String data = "";

		// The query mode tells queryDns which cache to fill
		int queryMode = 0;
		if (queryStrings != null && queryStrings.length > 0) {
			if (queryStrings[0].equals(unnamed.I.C("")) && setCache) {
				queryMode = MODE_FIRST;
				List v;
				if ((v = DnsCache.getInstance().getFirstModeRecords(lookupValue)) != null) {
					return v;
				}
			} else if (queryStrings[0].equals("") && setCache) {
				queryMode = MODE_SECOND;
				if ((data = DnsCache.getInstance().getSecondModeRecord(lookupValue)) != null) {
					response.add(data);
					return response;
				}
			} else if (queryStrings[0].equals(unnamed.I.C("")) && setCache) {
				queryMode = MODE_THIRD;
				if ((data = DnsCache.getInstance().getThirdModeRecord(lookupValue)) != null) {
					response.add(data);
					return response;
				}
			}
		}		
			
		return queryDns(domain, lookupValue, queryStrings, setCache, queryMode); 
	}

	public static DnsLookup getInstance() {
		if (instance == null) {
			instance = new DnsLookup();
		}
		return instance;
	}
}
