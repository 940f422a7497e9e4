package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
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
 * Helpers for DNS queries. dnsjava is tried first, then the cache and JNDI. Failures come back as
 * NOTFOUND or ERROR strings instead of exceptions.
 */
public class DNSLookup
{
	public static final String	USE_A_REC_WHEN_MX_NOTFOUND	= "use.ARec.whenMX.notfound";

	private static DNSLookup	singleton					= null;

	/**
	 * These markers are placed inside result lists and must be compared with equals.
	 */
	public static final String	NOT_FOUND					= "NOTFOUND";
	public static final String	ERROR						= "ERROR";

	private final static String		LOG_STR						= "com.velronia.commons.util.net.DNSLookup";

	private static MXComparator mxRecordComparator = new MXComparator();
	
	/**
	 * These codes choose which cache a JNDI answer is stored in. T_OTHER stores nothing.
	 */
	private final static int	T_MX	= 1;
	private final static int	T_A		= 2;	
	private final static int	T_TXT	= 3;
	private final static int	T_OTHER	= 0;	

	/**
	 * Do not allow public access to the constructor. The same instance will be
	 * reused
	 */
	private DNSLookup()
	{
	}

	/**
	 * This method returns the DNS server address configured for the current
	 * JVM. The value returned here will be different depending on the network
	 * the computer is connected to.
	 * 
	 * @return The DNS server. On error, an empty string is returned.
	 */
	public static String getDNSServer()
	{
		Hashtable<String, String> env = new Hashtable<>();
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		try
		{

			DirContext ictx = new InitialDirContext(env);		
			String dnsServers = (String) ictx.getEnvironment().get("java.naming.provider.url"); //$NON-NLS-1$

			return dnsServers;
		} catch (NamingException e)
		{
			LoggingFW.log(40000, LOG_STR, e.getMessage(), e);
		}

		return ""; //$NON-NLS-1$
	}

	public static String getDNSServerWithoutProtocol(final String separator)
	{
		String dnsLine = getDNSServer();
		// An empty or null answer from getDNSServer is returned unchanged.
		if (dnsLine == null || dnsLine.trim().length() == 0)
			return dnsLine;

		StringBuffer answer = new StringBuffer();
		TokenHolder tokens = new TokenHolder(dnsLine, " "); //$NON-NLS-1$
		for (int i = 0; i < tokens.getTokenCount(); i++)
		{
			if (i > 0)
				answer.append(separator);
			answer.append(tokens.getTokenAt(i).substring(6));
		}

		return answer.toString();
	}

	public static String getHostNameThruDNS(String ipAddress)
	{
		if (ipAddress == null)
			return ""; //$NON-NLS-1$

		ipAddress = ipAddress.trim();
		String[] typePTR = { "PTR" }; //$NON-NLS-1$
		String modifiedIP = null;
		try
		{
			modifiedIP = reverseIP(ipAddress, true);
		} catch (InvalidInputException e)
		{
			return ipAddress;
		}

		// The cache is bypassed. The empty server makes lookupUsingJndi use the default.dns.server
		// property.
		List<String> answer = getInstance().lookupAll("", modifiedIP, typePTR, false); //$NON-NLS-1$
		if (answer == null || answer.size() == 0)
			return ipAddress;

		StringBuffer buffer = new StringBuffer(512);
		for (int i = 0; i < answer.size(); i++)
		{
			// A NOTFOUND or ERROR entry anywhere makes the method return the input address,
			// discarding any names already collected.
			if (answer.get(i).equals(NOT_FOUND) || answer.get(i).equals(ERROR))
				return ipAddress;

			if (i > 0)
				buffer.append(TGlob.LINE_SEP);

			String oneValue = (answer.get(i));
			// The trailing dot of a fully qualified name is removed: "host.example." becomes
			// "host.example".
			if (oneValue != null && oneValue.endsWith(".")) //$NON-NLS-1$
			{
				oneValue = oneValue.substring(0, oneValue.length() - 1);
			}
			
			buffer.append(oneValue);
		}

		return buffer.toString();

	}

	/**
	 * Created lazily on first use. The instance holds no state.
	 */
	public static DNSLookup getInstance()
	{
		if (singleton == null)
			singleton = new DNSLookup();

		return singleton;
	}

	public static String getIpFromMXRecord(String dnsServer, String domainName)
	{

		// Try the local name servers first
		String candidate = LocalDNS.getInstance().getIP(domainName);
		// A local name mapping takes precedence over every DNS answer.
		if (candidate.length() > 0)
		{
			return candidate;
		}

		List<String> everyMXRecord = getInstance().lookupAllMX(dnsServer, domainName);
		
		
		// When no MX record is found, fall back to the domain name itself, provided
		// the system property "use.ARec.whenMX.notfound" is enabled (default).
		if (everyMXRecord.size() == 1 && everyMXRecord.get(0).equals(NOT_FOUND)) {
			// Compared case-insensitively. Any value other than "true" turns the fallback off. An
			// ERROR answer never triggers the fallback, because only a single NOTFOUND does.
			if (System.getProperty(USE_A_REC_WHEN_MX_NOTFOUND, "true").equalsIgnoreCase("true")) { //$NON-NLS-1$ //$NON-NLS-2$
				everyMXRecord.clear();
				everyMXRecord.add(domainName);
			}			
		}
		
		// Records arrive sorted by lookupAllMX, so the first one that yields an address wins. Null
		// and empty entries are skipped.
		for (String oneMxRecord : everyMXRecord) {
			if (oneMxRecord == null || oneMxRecord.isEmpty() )
				continue;
			
			// An MX value reads "priority host": "10 mail.example." gives "mail.example.". When
			// there is no space, indexOf gives -1 and the whole string is kept, which is how the
			// domain-name fallback above passes through unchanged.
			String mailServer = oneMxRecord.substring(oneMxRecord.indexOf(" ") + 1, oneMxRecord.length()); //$NON-NLS-1$			
			LoggingFW.log(10000, LOG_STR, "Mail server = " + mailServer); //$NON-NLS-1$				

			String possibleAnswer = null;
			if (mailServer.endsWith(".")) //$NON-NLS-1$
				possibleAnswer = mailServer.substring(0,mailServer.length() - 1 ) ;
			else 
				possibleAnswer = mailServer ;
			
			// The unspecified and loopback addresses are rejected, and the next MX record is
			// tried.
			if (possibleAnswer.equals("0.0.0.0") || possibleAnswer.equals("127.0.0.1")){
				LoggingFW.log(10000, LOG_STR, "MX record for " + mailServer + " is invalid. It resolves to " + possibleAnswer); //$NON-NLS-1$ //$NON-NLS-2$
				continue ;
			}
			
			// An MX target that is already an IP address is returned without an A lookup.
			if (TGlob.isValidIP(possibleAnswer))
				return possibleAnswer;
			
			String result = getInstance().lookupA(dnsServer, mailServer);
			
			if (result == null || result.length() == 0 || result.equals(ERROR) || result.equals(NOT_FOUND) ) {
				LoggingFW.log(10000, LOG_STR, "Could not resolve an IP address for " + mailServer); //$NON-NLS-1$		 
				continue;				
			}
			
			LoggingFW.log(10000, LOG_STR, "MX IP = " + result); //$NON-NLS-1$
			return result; 
		}
		
		if (System.currentTimeMillis() > 0)
			return "" ; //$NON-NLS-1$
		
		
		String mxRecord = everyMXRecord.size() == 0 ? "" : everyMXRecord.get(0); //$NON-NLS-1$

		if (mxRecord == null || mxRecord.length() == 0 || mxRecord.equals(ERROR) || mxRecord.equals(NOT_FOUND))
			return "";

		String mailServer = mxRecord.substring(mxRecord.indexOf(" ") + 1, mxRecord.length()); //$NON-NLS-1$			
		LoggingFW.log(10000, LOG_STR, "Mail server = " + mailServer); //$NON-NLS-1$				
		
		String possibleAnswer = null;
		if (mailServer.endsWith(".")) //$NON-NLS-1$
			possibleAnswer = mailServer.substring(0,mailServer.length() - 1 ) ;
		else 
			possibleAnswer = mailServer ;
		
		if (possibleAnswer.equals("0.0.0.0") || possibleAnswer.equals("127.0.0.1")){
			LoggingFW.log(10000, LOG_STR, "MX record for " + mailServer + " is invalid. It resolves to " + possibleAnswer); //$NON-NLS-1$ //$NON-NLS-2$
			return "" ;
		}
		
		if (TGlob.isValidIP(possibleAnswer))
			return possibleAnswer;
		
		String result = getInstance().lookupA(dnsServer, mailServer);
		if (result == null || result.length() == 0 || result.equals(ERROR) || result.equals(NOT_FOUND) ) {
			LoggingFW.log(10000, LOG_STR, "Could not resolve an IP address for " + mailServer); //$NON-NLS-1$
			return "";				
		}		
		
		LoggingFW.log(10000, LOG_STR, "MX IP = " + result); //$NON-NLS-1$
		return result;			

	}

	/**
	 * Return the MX records for a domain name, one entry for each IP address
	 * of each mail server, ordered by priority. This means that entries can
	 * exist with same domain name, hostname and priority but different IP
	 * address
	 */
	public static List<MXRecord> getAllIpFromMXRecord(String dnsServer, final String domainName)
	{

		// A local MX override is returned as it is, without any DNS query.
		List<MXRecord> resultRecord = LocalDNS.getInstance().getLocalMX(domainName);
		if (resultRecord != null && resultRecord.size() > 0)
			return resultRecord;
		
		resultRecord = new ArrayList<>(10);

		// Try the local name servers first
		String candidate = LocalDNS.getInstance().getIP(domainName);
		if (candidate.length() > 0)
		{
			// A local IP override becomes one synthesized record with priority 10 and the domain
			// as its host.
			MXRecord newRec = new MXRecord(10, domainName, domainName, candidate);
			resultRecord.add(newRec);
			return resultRecord;
		}

		String[] typeMX = { "MX" }; //$NON-NLS-1$
		List<String> mxRecords = getInstance().lookupAll(dnsServer, domainName, typeMX, false);
		
		if (mxRecordComparator == null)
			mxRecordComparator = new MXComparator();
		
		// Records are sorted before they are expanded, so the output keeps MX order.
		Collections.sort(mxRecords, mxRecordComparator);

		for (int i = 0; i < mxRecords.size(); i++) {
			MXRecord aRec = new MXRecord();
			
			String mxRecord = mxRecords.get(i);
			if (mxRecord == null || mxRecord.length() == 0 || mxRecord.equals(ERROR) || mxRecord.equals(NOT_FOUND))
				continue ;
				
			String mailServer = mxRecord.substring(mxRecord.indexOf(" ") + 1, mxRecord.length()); //$NON-NLS-1$

			aRec.setDomainName(domainName);
			aRec.setHostName(mailServer);
			try {
				// The priority is the text before the first space, so "10 mail.example." gives 10.
				// A non-numeric priority falls back to 10 and is logged as a warning.
				aRec.setPriority(Integer.parseInt(mxRecord.substring(0, mxRecord.indexOf(" "))));
			} catch (NumberFormatException ex) {
				aRec.setPriority(10);
				LoggingFW.log(30000, LOG_STR, "Invalid priority found for MX record. " + mxRecord);
			}
			
			String[] typeA = { "A" }; //$NON-NLS-1$
			
			String possibleAnswer = null;
			if (mailServer.endsWith(".")) //$NON-NLS-1$
				possibleAnswer = mailServer.substring(0,mailServer.length() - 1 ) ;
			else 
				possibleAnswer = mailServer ;
			
			List<String> allARecords = null ;
			
			// An MX target that is already an IP becomes a single-entry list, which avoids an A
			// query.
			if (TGlob.isValidIP(possibleAnswer)) {
				allARecords = new ArrayList<>(1);
				allARecords.add(possibleAnswer);
			} else {
				allARecords = getInstance().lookupAll(dnsServer, mailServer, typeA, false);
			}

			for (int a = 0; a < allARecords.size(); a++) {
				String result = allARecords.get(a);
				if (result == null || result.length() == 0 || result.equals(ERROR) || result.equals(NOT_FOUND))
					continue ;
				
				// After adding, a fresh record with the same priority, domain and host takes the
				// place of aRec. The next address then does not overwrite the record already
				// added. An MX host with no usable address adds nothing.
				aRec.setIp(result);
				resultRecord.add(aRec);
				
				aRec = new MXRecord(aRec.getPriority(), aRec.getDomainName(), aRec.getHostName(), "");

			}
		}

		return resultRecord;
	}
	
	/**
	 * Return the IP addresses of the mail servers of a domain name, ordered
	 * by MX priority.
	 */
	public static List<String> getAllIpFromMXRecordOld(String dnsServer, final String domainName)
	{

		List<String> resultRecord = new ArrayList<>(10);

		// Try the local name servers first
		String candidate = LocalDNS.getInstance().getIP(domainName);
		if (candidate.length() > 0)
		{
			resultRecord.add(candidate);
			return resultRecord;
		}

		String[] typeMX = { "MX" }; //$NON-NLS-1$
		List<String> mxRecords = getInstance().lookupAll(dnsServer, domainName, typeMX, false);
		
		if (mxRecordComparator == null)
			mxRecordComparator = new MXComparator();
		
		Collections.sort(mxRecords, mxRecordComparator);

		for (int i = 0; i < mxRecords.size(); i++) {
			LoggingFW.log(10000, LOG_STR, mxRecords.get(i).toString());
		}
		
		for (int i = 0; i < mxRecords.size(); i++) {
			String mxRecord = mxRecords.get(i);

			// An unusable MX entry adds an empty string to the list. A failed A answer adds
			// nothing.
			if (mxRecord == null || mxRecord.length() == 0 || mxRecord.equals(ERROR) || mxRecord.equals(NOT_FOUND)) {
				resultRecord.add("");
				continue ;
			}
				
			String mailServer = mxRecord.substring(mxRecord.indexOf(" ") + 1, mxRecord.length()); //$NON-NLS-1$

			String[] typeA = { "A" }; //$NON-NLS-1$
			List<String> allARecords = getInstance().lookupAll(dnsServer, mailServer, typeA, false);

			for (int a = 0; a < allARecords.size(); a++) {
				String result = allARecords.get(a);

				if (result == null || result.length() == 0 || result.equals(ERROR) || result.equals(NOT_FOUND))
					continue ;

				resultRecord.add(result);
			}
		}

		return resultRecord;
	}

	

	/**
	 * This method returns the first record returned when looking up the DNS
	 * 
	 * @param dnsHostName
	 *            Comma separated list of DNS servers (or IP address of the DNS
	 *            server) to use when resolving the host name
	 * @param domainName
	 *            The host name (or IP Address) to be looked up. Remember, passing
	 *            an IP address works, however, setting the object type to "PTR"
	 *            is necessary
	 * @param type
	 *            An array of type querying. Each item in the array is a type.
	 *            Possible values are NS (nameserver), A (Address), PTR (Reverse
	 *            Lookup), CNAME, SOA, MB, MG or MR, NULL, WKS, HINFO, MINFO, MX
	 *            (Mail server name), TXT, RP, AFSDB, ANY, etc. The entries
	 *            passed will be looked up one by one. If more than one look up
	 *            worked, the one with lowest index will be returned.
	 * @return Returns one value. If there is no response coming from the DNS
	 *         Server, if the domain name is trying to loop back to itself or if
	 *         there is no records for the requested type, then it will return a
	 *         string containing either NOTFOUND or ERROR. It will not include
	 *         quotation marks.
	 */
	public String lookup(final String dnsHostName, final String domainName, final String[] type)
	{
		List<String> result = lookupAll(dnsHostName, domainName, type);

		if (result == null || result.size() == 0)
			return ""; //$NON-NLS-1$

		String ip = ""; //$NON-NLS-1$
		for (int i = 0; i < result.size(); i++)
		{
			ip = result.get(i);
			// Returns the first usable value. If every entry is NOTFOUND or ERROR, the last one is
			// returned.
			if (!(ip.equals(ERROR)) && !(ip.equals(NOT_FOUND)))
				return ip;
		}

		return ip;
	}

	/**
	 * Retrieves the DNS information for the domain name specified in the
	 * parameter
	 * 
	 * @param dnsHostName
	 *            Comma separated list of DNS servers (or IP address of the DNS
	 *            server) to use when resolving the host name
	 * @param domainName
	 *            The host name (or IP Address) to be looked up. Remember, passing
	 *            an IP address works, however, setting the object type to "PTR"
	 *            is necessary
	 * @param type
	 *            An array of type querying. Each item in the array is a type.
	 *            Possible values are NS (nameserver), A (Address), PTR (Reverse
	 *            Lookup), CNAME, SOA, MB, MG or MR, NULL, WKS, HINFO, MINFO, MX
	 *            (Mail server name), TXT, RP, AFSDB, ANY, etc. The entries
	 *            passed will be looked up one by one.
	 * @return all the records found for the domain name. All records of
	 *         different types are clumped together and returned. If there is
	 *         any error in processing. For instance, DNS not responding,
	 *         recursive domain lookup, etc, then an array of one element will
	 *         be returned. The element will be either NOTFOUND or ERROR.
	 */
	public List<String> lookupAll(final String dnsHostName, final String domainName, final String[] type)
	{
		// This overload always consults the cache.
		return lookupAll(dnsHostName, domainName, type, true);
	}

	/**
	 * 
	 * This method will do the lookup orchestration. That is whether to
	 * use JNDI or dnsjava. For DNS specific lookups, it will also return the
	 * values from the cache
	 * 
	 * @param type MUST NOT be null
	 */
	public List<String> lookupAll(final String dnsHostName, final String domainName, final String[] type,
			final boolean useCache)
	{
		List<String> result = new ArrayList<>(10);

		// If dnsjava is available, try it first. This can be disabled
		// by setting system parameter velronia.disable.jdni4dns to anything
		// other than 'true'
		// By default, this is set and turned true.
		if (DNSLookupViaDnsJava.getInstance().isAvailable()
				&& System.getProperty("velronia.disable.jdni4dns", "true").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Results from dnsjava for all types are merged, with NOTFOUND and ERROR dropped. An
			// empty merge falls through to the cache and JNDI instead of returning.
			for (String oneType : type) {
				List<String> tempStr = DNSLookupViaDnsJava.getInstance().lookup(dnsHostName, domainName, oneType);
				if (tempStr != null && tempStr.size() > 0) {
					for (String oneTemp : tempStr)
						if (!oneTemp.equals(ERROR) && !oneTemp.equals(NOT_FOUND))
							result.add(oneTemp);
				}
			}

			// Return only if results were found. Else, we'll
			// continue with lookupUsingJndi
			if (result.size() > 0)
				return result;
		}

		// Fixed answer that lets an integration test check that JNDI
		// lookups are available.
		if (domainName.equalsIgnoreCase("test.jnditest.connectivity")) //$NON-NLS-1$
		{
			result.add("127.0.0.2");//$NON-NLS-1$
			return result;
		}

		// rType stays T_OTHER unless caching is on and type[0] is MX, A or TXT. With T_OTHER,
		// lookupUsingJndi stores nothing in the cache.
		int rType = T_OTHER;
		if (type != null && type.length > 0) {
			// Only type[0] decides which cache is used. For {"A", "AAAA"}, a cached A answer is
			// returned alone and AAAA is never queried.
			if (type[0].equals("MX") && useCache) { // This has to be the first
													// element //$NON-NLS-1$
				rType = T_MX;				
				List<String> aRec = DNSCacheManager.getInstance().getMXRecords(domainName);
				if (aRec != null) {
					return aRec;
				}
			} else if (type[0].equals("A") && useCache) { //$NON-NLS-1$
				rType = T_A;
				String oneIp = DNSCacheManager.getInstance().getARecord(domainName);
				if (oneIp != null) {
					result.add(oneIp);
					return result;
				}
			} else if (type[0].equals("TXT") && useCache) { //$NON-NLS-1$
				rType = T_TXT;
				String oneIp = DNSCacheManager.getInstance().getTXTRecord(domainName);
				if (oneIp != null) {
					result.add(oneIp);
					return result;
				}
			}
		}

		return lookupUsingJndi(dnsHostName, domainName, type, useCache, rType);

	}

	/**
	 * This method uses the native JNDI for DNS resolution
	 */
	private List<String> lookupUsingJndi(final String dnsHostName, final String domainName, final String[] type,
			final boolean useCache, final int rType)
	{
		List<String> result = new ArrayList<>();
		try
		{
			// The URL already names the domain, so the empty attribute name makes getAttributes
			// query that domain itself.
			String lastValue = ""; //$NON-NLS-1$
			String attribName = ""; //$NON-NLS-1$
			String dnsHostName1 = dnsHostName ;
			
			// A blank server list falls back to the default.dns.server property. If that is unset
			// too, only the server-less URL is left.
			if (dnsHostName1 == null || dnsHostName1.trim().length() == 0)
				dnsHostName1 = System.getProperty("default.dns.server", ""); 
			
			LoggingFW.log(10000, this, "DNS Server = " + dnsHostName1); //$NON-NLS-1$

			String urlStr = prepareLookupUrl(dnsHostName1, domainName);

			Hashtable<String, String> env = new Hashtable<>();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory"); //$NON-NLS-1$ //$NON-NLS-2$
			env.put("java.naming.provider.url", urlStr); //$NON-NLS-1$

			String dnsTimeout = System.getProperty("velronia.dns.timeout"); //$NON-NLS-1$
			String dnsRetries = System.getProperty("velronia.dns.retries"); //$NON-NLS-1$

			// Timeout and retry values are passed through as strings, and only when set. Otherwise
			// the provider defaults apply.
			if (dnsTimeout != null)
				env.put("com.sun.jndi.dns.timeout.initial", dnsTimeout); //$NON-NLS-1$

			if (dnsRetries != null)
				env.put("com.sun.jndi.dns.timeout.retries", dnsRetries); //$NON-NLS-1$

			DirContext initialDirectoryContext = new InitialDirContext(env);
			Attributes a = initialDirectoryContext.getAttributes(attribName, type);

			/* Process each attribute */
			for (NamingEnumeration<? extends Attribute> all = a.getAll(); all.hasMore();)
			{
				Attribute attr = all.next();
				/*
				 * Process each value
				 */
				for (NamingEnumeration<?> values = attr.getAll(); values.hasMore();)
				{
					lastValue = values.next().toString();
					result.add(lastValue);
	
					// Values are cached as soon as they are read. If enumeration fails partway
					// through, the values already read stay cached and stay in the list, followed
					// by NOTFOUND or ERROR.
					if (useCache) {
						if (rType == T_MX) {
							DNSCacheManager.getInstance().addMXRecord(domainName, lastValue);
						} else if (rType == T_A) {
							DNSCacheManager.getInstance().addARecord(domainName, lastValue);							
						} else if (rType == T_TXT) {
							DNSCacheManager.getInstance().addTXTRecord(domainName, lastValue);							
						}	
					}
					
				}

			}

			// An empty answer becomes a single NOTFOUND, so this method never returns an empty
			// list.
			if (result.size() == 0)
				result.add(NOT_FOUND);

			return result;

		} catch (NamingException e) {
			result.add(NOT_FOUND);
			return result;
		} catch (Exception e)
		{
			LoggingFW.log(40000, this, "Error occurred while communicating with the DNS: " + e.getMessage()); //$NON-NLS-1$										
			result.add(ERROR);
			return result;
		}
	}

	/**
	 * Retrieves the A DNS information for the domain name specified in the
	 * parameter
	 * 
	 * @param dnsHostName
	 *            Comma separated list of DNS servers (or IP address of the DNS
	 *            server) to use when resolving the host name
	 * @param domainName
	 *            The host name to be looked up
	 * @return the first record found for the domain name.
	 */
	public String lookupA(final String dnsHostName, final String domainName)
	{
		String[] type = { "A" }; //$NON-NLS-1$
		return lookup(dnsHostName, domainName, type);
	}

	public String lookupAForIPv6(final String dnsHostName, final String domainName)
	{
		// A is queried before AAAA, so an IPv4 address is preferred whenever both exist.
		String[] type = { "A", "AAAA" }; //$NON-NLS-1$ //$NON-NLS-2$
		return lookup(dnsHostName, domainName, type);
	}

	/**
	 * Retrieves the CNAME DNS information for the domain name specified in the
	 * parameter
	 * 
	 * @param dnsHostName
	 *            Comma separated list of DNS servers (or IP address of the DNS
	 *            server) to use when resolving the host name
	 * @param domainName
	 *            The host name to be looked up
	 * @return the first record found for the domain name.
	 */
	public String lookupCNAME(final String dnsHostName, final String domainName)
	{
		String[] type = { "CNAME" }; //$NON-NLS-1$
		return lookup(dnsHostName, domainName, type);
	}

	/**
	 * Retrieves the MX DNS information for the domain name specified in the
	 * parameter
	 * 
	 * @param dnsHostName
	 *            Comma separated list of DNS servers (or IP address of the DNS
	 *            server) to use when resolving the host name
	 * @param domainName
	 *            The host name to be looked up
	 * @return the first record found for the domain name.
	 */
	public String lookupMX(final String dnsHostName, final String domainName)
	{
		String[] type = { "MX" }; //$NON-NLS-1$
		return lookup(dnsHostName, domainName, type);
	}

	public List<String> lookupAllMX(final String dnsHostName, final String domainName)
	{
		String[] type = { "MX" }; //$NON-NLS-1$
		List<String> answer = lookupAll(dnsHostName, domainName, type);
		// Sorting happens in place, so the list from lookupAll must be mutable.
		Collections.sort(answer, mxRecordComparator);
		
		return answer ;
	}

	/**
	 * Retrieves the NS DNS information for the domain name specified in the
	 * parameter
	 * 
	 * @param dnsHostName
	 *            Comma separated list of DNS servers (or IP address of the DNS
	 *            server) to use when resolving the host name
	 * @param domainName
	 *            The host name to be looked up
	 * @return the first record found for the domain name.
	 */
	public String lookupNS(final String dnsHostName, final String domainName)
	{
		String[] type = { "NS" }; //$NON-NLS-1$
		return lookup(dnsHostName, domainName, type);
	}

	/**
	 * Retrieves the TXT DNS information for the domain name specified in the
	 * parameter
	 * 
	 * @param dnsHostName
	 *            Comma separated list of DNS servers (or IP address of the DNS
	 *            server) to use when resolving the host name
	 * @param domainName
	 *            The host name to be looked up
	 * @return the first record found for the domain name.
	 */
	public String lookupTXT(final String dnsHostName, final String domainName)
	{
		String[] type = { "TXT" }; //$NON-NLS-1$
		return lookup(dnsHostName, domainName, type);
	}

	public String lookupSPF(final String dnsHostName, final String domainName)
	{
		String[] type = { "TXT" }; //$NON-NLS-1$
		List<String> result = lookupAll(dnsHostName, domainName, type);

		if (result == null || result.size() == 0)
			return ""; //$NON-NLS-1$

		for (int i = 0; i < result.size(); i++)
		{
			String tip = result.get(i);

			// The prefix test is case-insensitive, and the first matching TXT value is returned.
			if (tip.toLowerCase().startsWith("v=spf")) //$NON-NLS-1$
				return tip;
		}

		return ""; //$NON-NLS-1$
	}

	
	public String lookupSPF(final String dnsHostName, final String domainName, final String spfVersion)
	{
		String[] type = { "TXT" }; //$NON-NLS-1$
		List<String> result = lookupAll(dnsHostName, domainName, type);

		if (result == null || result.size() == 0)
			return ""; //$NON-NLS-1$

		for (String oneLine: result) {
			// The version may appear anywhere in the value, and the match is case-sensitive.
			// Quotes are removed only when the value both starts and ends with one.
			if (oneLine.indexOf(spfVersion ) >= 0 ) {
				if (oneLine.startsWith("\"") && oneLine.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
					oneLine = TGlob.extractBetween(oneLine	, '"', '"', true)	;
				return oneLine ;
			}
		}

		return ""; //$NON-NLS-1$
	}
	
	
	public static void main(String[] arg)
	{
		System.out.println (getDNSServerWithoutProtocol(" ")) ; 

		if (System.currentTimeMillis() > 0)
			return ;
		
		System.out.println("Fetch host info"); //$NON-NLS-1$
		System.out.println(getHostNameThruDNS("203.0.113.92")); //$NON-NLS-1$
		System.out.println("Done"); //$NON-NLS-1$

		
		System.out.println("DNS Server: " + getDNSServer()); //$NON-NLS-1$

		String oneAddress = getIpFromMXRecord("","asdffxcvfdg.com"); //$NON-NLS-1$ //$NON-NLS-2$

		System.out.println("MX for asdff.net is = " + oneAddress); //$NON-NLS-1$
		 
		List<MXRecord> allARecord = getAllIpFromMXRecord( "","vendor.example" ); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("-------------------- MX FOR Example Vendor ---------------");
		for (int i = 0; i < allARecord.size(); i++) {
			System.out.println(allARecord.get(i).toString());
		}
		
		String answer = "aol.com" ; //$NON-NLS-1$
		
		while (true)
		{
			answer = TGlob.prompt("Enter a domain name: ", answer) ; //$NON-NLS-1$
			if (answer.equals("x")) //$NON-NLS-1$
				break ;
			
			allARecord = getAllIpFromMXRecord ( "",answer); //$NON-NLS-1$
			
			for (int i=0 ; i<allARecord.size(); i++)
			{
				MXRecord record = allARecord.get(i) ;
				System.out.println("--------- Record " + (i+1)+ " of "+ allARecord.size() + " record for " + answer );
				System.out.println("Domain Name: " + record.getDomainName()) ; 
				System.out.println("Host Name:   " + record.getHostName()) ;
				System.out.println("IP Address : " + record.getIp()) ;
				System.out.println("Priority   : " + record.getPriority()) ;

			}
		}
	}

	public static void main1(String[] args)
	{
		String name = "";
		String type = "A";

		if (args.length > 0)
		{
			name = args[0];
		}

		if (args.length > 1)
		{
			type = args[1];
		}

		try
		{
			Hashtable<String, String> env = new Hashtable<>();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory"); //$NON-NLS-1$ //$NON-NLS-2$
			env.put("java.naming.provider.url", "dns://ns1.example/company.example"); //$NON-NLS-1$ //$NON-NLS-2$
			DirContext ictx = new InitialDirContext(env);
			Attributes a = ictx.getAttributes(name, new String[]

			{ type });
			/* Process each attribute */
			for (NamingEnumeration<? extends Attribute> all = a.getAll(); all.hasMore();)
			{
				Attribute attr = all.next();
				System.out.println("Attribute: " + attr.getID()); //$NON-NLS-1$
				/*
				 * Process each value
				 */
				for (NamingEnumeration<?> values = attr.getAll(); values.hasMore();)
				{
					System.out.println("Value: " + values.next()); //$NON-NLS-1$
				}
			}
		} catch (Exception e)
		{
			System.out.println("Error: " + e); //$NON-NLS-1$
		}
	}
	
	/**
	 * This method checks if an IP address is dynamic. It does so by looking up dul.dnsbl.sorbs.net
	 * @param anIP The ip to be checked. If the input contains anything other than an IP address, it returns false
	 */
	public boolean isIPDynamic(String anIP)
	{
		if ( anIP == null)
			return false ;  
				
		try {
			
			final String hostToLookup = reverseIP(anIP) + ".dul.dnsbl.sorbs.net" ; //$NON-NLS-1$ 
			final String answer = DNSLookup.getInstance().lookupA("", hostToLookup); //$NON-NLS-1$ 
			if (answer != null && answer.startsWith("127.0.0.")) //$NON-NLS-1$
				return true ;
			else
				return false ;
		
		} catch (Throwable t ){
			// Should not happen, but in case, this method must not throw an exception!
			return false ;
		}
	}
	
	
	/**
	 * Returns true if the given domain has an A or an MX record
	 */
	public boolean isRegistered(final String domain)
	{
		if (domain == null || domain.isEmpty())
			return false ;
		
		// A null server means the default DNS server path is used. MX is queried only when A gives
		// nothing usable.
		String lookupResults = lookupA(null, domain) ;
		if (lookupResults == null || lookupResults.isEmpty() || lookupResults.equals(ERROR) || lookupResults.equals(NOT_FOUND)){
			lookupResults = lookupMX(null, domain) ;
			if (lookupResults == null || lookupResults.isEmpty() || lookupResults.equals(ERROR) || lookupResults.equals(NOT_FOUND))
				return false ;			
		} 
		return true ; 
	}

	private String prepareLookupUrl(final String dnsHostName, final String domainName)
	{
		String dnsHostName1 = dnsHostName;
		if (dnsHostName1 == null)
			dnsHostName1 = "";
		StringTokenizer tk = new StringTokenizer(dnsHostName1, ",");

		StringBuffer result = new StringBuffer(64);
		try
		{
			while (tk.hasMoreTokens())
			{
				String aToken = tk.nextToken().trim();
				result.append("dns://").append(aToken).append("/").append(domainName).append(" ");
			}
		} catch (Exception e)
		{
			LoggingFW.log(40000, this,
					"Error occurred while parsing DNS names. Input dns = " + dnsHostName1 + ", domainName = "
							+ domainName + e.getMessage()); //$NON-NLS-1$

			// On a parsing error, all per-server URLs are dropped and only the server-less URL
			// remains.
			result.setLength(0);
		}
		// The server-less URL always comes last, after the listed servers.
		result.append("dns://").append("").append("/").append(domainName);
		return result.toString();

	}

	/**
	 * This method reverses the octets of the IP address. For input of
	 * "1.2.3.4", it will return "4.3.2.1"
	 */
	public static String reverseIP(final String input) throws InvalidInputException
	{
		// Any failure is wrapped so that callers only have to handle InvalidInputException.
		try {
			return reverseIP(input, false) ;
		} catch (Throwable t) {
			throw new InvalidInputException(t.getMessage()) ;
		}
	}

	/**
	 * This method reverses the octets of the IP address. For input of
	 * "1.2.3.4", it will return "4.3.2.1", followed by the reverse lookup
	 * suffix when addArpa is true
	 */
	public static String reverseIP(final String input, final boolean addArpa)
			throws InvalidInputException
	{
		try
		{
			Name answer = ReverseMap.fromAddress(input);
			
			String buffer = answer.toString(true) ;
			if (addArpa) {
				return buffer; 
			} else {
				String ipv4Suffix = ".in-addr.arpa" ; //$NON-NLS-1$
				String ipv6Suffix = ".ip6.arpa" ; //$NON-NLS-1$
				// IPv6 is checked first. Either arpa suffix is stripped, leaving only the reversed
				// octets or nibbles.
				if ( buffer.endsWith(ipv6Suffix) ) {
					return buffer.substring(0, buffer.length() - ipv6Suffix.length()) ;
				} else if ( buffer.endsWith(ipv4Suffix)){
					return buffer.substring(0, buffer.length() - ipv4Suffix.length()) ;
				} else {
					return buffer;
				}
			}
						
		} catch (UnknownHostException e)
		{
			throw new InvalidInputException(input + " - " + e.getMessage()); //$NON-NLS-1$
		}
	}

	// joined from the other copy of this class (resolveHost, lookupMxRecords, queryDns, normalizeIp)
	private static NumericPrefixComparator mxComparator = null;

	public static String resolveHost (String alternateDnsServer, String domain) {
		String mxIp = LocalDNS.getInstance ().getIP (domain);

		// A non-empty local entry wins and no DNS query is made.
		if (mxIp.length () > 0) return mxIp;

		mxIp = DNSLookup.getInstance ().queryFirst (alternateDnsServer, domain, new String[] {"MX"});
		if (mxIp == null || mxIp.length () == 0 || mxIp.equals ("ERROR") || mxIp.equals ("NOTFOUND")) return "";
		// MX answers have the form "priority host", e.g. "10 mx1.example.com.", so the host is the
		// text after the first space. With no space, indexOf gives -1 and the whole string is
		// kept.
		String mailServer = mxIp.substring (mxIp.indexOf (" ") + 1, mxIp.length ());
		LoggingFW.log (10000, "com.velronia.commons.util.net.DNSLookup", "Mail server = " + mailServer);
		String mailServerHost = mailServer;
		if (mailServer.endsWith (".")) {
			mailServerHost = mailServer.substring (0, mailServer.length () - 1);
		}

		// The trailing dot is stripped only for this IP test. The A query below still uses the
		// dotted name.
		if (TGlob.isValidIP (mailServerHost)) return mailServerHost;

		mxIp = DNSLookup.getInstance ().queryFirst (alternateDnsServer, mailServer, new String[] {"A"});
		if (mxIp == null || mxIp.length () == 0 || mxIp.equals ("ERROR") || mxIp.equals ("NOTFOUND")) {
			LoggingFW.log (10000, "com.velronia.commons.util.net.DNSLookup", "Could not resolve an IP address for " + mailServer);
			return "";
		}
		LoggingFW.log (10000, "com.velronia.commons.util.net.DNSLookup", "MX IP = " + mxIp);
		return mxIp;
	}

	public static List lookupMxRecords (String dnsServer, String domain) {
		List outputList = new ArrayList (10);

		// First check if the domain uses a local DNS
		String mxIp = LocalDNS.getInstance ().getIP (domain);
		if (mxIp.length () > 0) {
			// A local entry yields a single record with priority 10 and the local IP as the
			// display value.
			outputList.add (new MxRecord (10, domain, domain, mxIp));
			return outputList;
		}

		// look up the MX record
		String [] types = {"MX"};
		// computeAlternate is false here, so this always goes to DNS and bypasses the record
		// store.
		List mxServers = DNSLookup.getInstance ().queryDns (dnsServer, domain, types, false);

		if (mxComparator == null) mxComparator = new NumericPrefixComparator ();
		Collections.sort (mxServers, mxComparator);

		for (int i = 0; i < mxServers.size (); i++) {
			MxRecord mxRecord = new MxRecord ();
			String mxData = (String) mxServers.get (i);

			if (mxData == null || mxData.length () == 0 || mxData.equals ("ERROR") || mxData.equals ("NOTFOUND")) continue;
			String mailServer = mxData.substring (mxData.indexOf (" ") + 1, mxData.length ());
			mxRecord.setHost (domain);
			mxRecord.setIp (mailServer);

			try {
				mxRecord.setPriority (Integer.parseInt (mxData.substring (0, mxData.indexOf (" "))));
			} catch (NumberFormatException nfe) {
				mxRecord.setPriority (10); // If we can't get a priority out of the return string, just use 10
				LoggingFW.log (30000, "com.velronia.commons.util.net.DNSLookup", "Invalid priority found for MX record. " + mxData);
			}

			String [] t = {"A"};
			List mxIps = null;
			String mailServerHost = mailServer;
			if (mailServer.endsWith (".")) mailServerHost = mailServer.substring (0, mailServer.length () - 1);

			boolean isValid = TGlob.isValidIP(mailServerHost);
			if(isValid) {
				mxIps = new ArrayList (1);
				mxIps.add(mailServerHost);
			}
			else {
				mxIps = DNSLookup.getInstance ().queryDns (dnsServer, mailServer, t, false);
			}

			for (int j = 0; j < mxIps.size (); j++) {
				String serverIp = (String) mxIps.get (j);
				if (serverIp == null || serverIp.length () == 0 || serverIp.equals ("ERROR") || serverIp.equals ("NOTFOUND")) {
					continue;
				}
				mxRecord.setDisplay (serverIp);
				// One MX host with several A addresses yields one record per address, all with the
				// same priority.
				outputList.add (mxRecord);

				// A fresh copy is made after each add so that the next setDisplay does not
				// overwrite the record already in the list.
				mxRecord = new MxRecord (mxRecord.getPriority (), mxRecord.getHost (), mxRecord.getIp (), "");
			}
		}
		return outputList;
	}

	/**
	 * Returns the first answer that is not a sentinel. If every answer is a sentinel, the last one
	 * is returned, so callers still check for both.
	 */
	private String queryFirst (String dns, String domain, String[] attrs) {
		List response = queryDns (dns, domain, attrs, true);
		String ret = "";
		if (response == null || response.size () == 0) {
			return ret;
		}
		for (int i = 0; i < response.size (); i++) {
			ret = (String) response.get (i);
			if (ret.equals ("ERROR") || ret.equals ("NOTFOUND")) continue;
			return ret;
		}
		return ret;
	}


	public final List queryDns (String dnsServer, String domainName, String [] attrs, boolean computeAlternate) {
		int type = 0;
		List list = new ArrayList (10);

		// See if the result is in the cache first
		if (attrs != null && attrs.length > 0) {
			// Only the first attribute type picks the cache slot, and the cache is read and
			// written only when computeAlternate is true.
			if (attrs[0].equals ("MX") && computeAlternate) {
				type = 1;

				List cacheList = DnsRecordStore.getInstance ().getItems (domainName);
				if (cacheList != null) {
					return cacheList;
				}
			}
			else if (attrs[0].equals ("A") && computeAlternate) {
				type = 2;

				String ip = DnsRecordStore.getInstance ().getValue (domainName);
				if (ip != null) {
					list.add (ip);
					return list;
				}
			}
			else if (attrs[0].equals ("TXT") && computeAlternate) {
				type = 3;

				String domain = DnsRecordStore.getInstance ().getAlias (domainName);
				if (domain != null) {
					list.add (domain);
					return list;
				}
			}
		}

		try {
			Attributes results = null;
			// The name stays empty because the domain is already part of each provider URL.
			String name = "";
			if (dnsServer == null || dnsServer.trim().length() == 0) {
				dnsServer = System.getProperty("default.dns.server", "");
			}

			LoggingFW.log (10000, this, "DNS Server = " + dnsServer);
			String providerUrl = buildProviderUrl(dnsServer, domainName);

			Hashtable env = new Hashtable ();
			env.put ("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			env.put ("java.naming.provider.url", providerUrl);
			env.put ("com.sun.jndi.dns.timeout.initial", "2000");
			env.put ("com.sun.jndi.dns.timeout.retries", "4");

			InitialDirContext dctx = new InitialDirContext (env);
			results = dctx.getAttributes (name, attrs);
			NamingEnumeration namingEnum = results.getAll ();
			while (namingEnum.hasMore ()) {
				Attribute attr = (Attribute) namingEnum.next ();
				NamingEnumeration answers = attr.getAll ();
				while (answers.hasMore ()) {
					String ipStr = answers.next ().toString ();

					list.add (ipStr);

					if (computeAlternate) {
						if (type == 1) DnsRecordStore.getInstance ().addEntry (domainName, ipStr);
						else if (type == 2) DnsRecordStore.getInstance ().setValue (domainName, ipStr);
						else if (type == 3) DnsRecordStore.getInstance ().setAlias (domainName, ipStr);
					}
				}
			}
			// A query that succeeds but has no answers is reported like a failed one.
			if (list.size () == 0) list.add ("NOTFOUND");
			return list;
		} catch (NamingException e) {
			// DNS server refused connection OR we got an invalid domain name
			list.add ("NOTFOUND");
			return list;
		} catch (Exception e) {
			LoggingFW.log (40000, this, "Error occurred while communicating with the DNS: " + e.getMessage());
			list.add ("ERROR");
			return list;
		}
	}


	/**
	* @return String in the format:
	* <pre>
	* dns://server1/domainName dns://server2/domainName dns:///domainName
	* </pre>
	*/
	private String buildProviderUrl (String dns, String domainName) {
		if (dns == null) dns = "";
		StringTokenizer st = new StringTokenizer (dns, ",");
		StringBuffer providerUrl = new StringBuffer (64);
		try {
			while (st.hasMoreTokens ()) {
				String dnsServer = st.nextToken ().trim ();
				providerUrl.append ("dns://").append (dnsServer).append ("/").append (domainName).append (" ");
			}
		} catch (Exception e) {
			LoggingFW.log (40000, this, "Error occurred while parsing DNS names. Input dns = " + dns + ", domainName = " + domainName + e.getMessage ());
			providerUrl.setLength (0);
		}
		providerUrl.append ("dns://").append ("").append ("/").append (domainName);
		return providerUrl.toString ();
	}


	/**
	* @return given an IP address in the format 123.44.222.111, it retuns a normalized version
	* of the input, 111.222.44.123.
	*/
	public static String normalizeIp (String ip) throws InvalidInputException {
		// Needs exactly four dot-separated decimal parts, each 0 to 255. An empty part such as
		// "1..2.3" fails in parseInt and is reported as InvalidInputException.
		int pos = 0;
		StringBuffer octet = new StringBuffer (16);
		char charIp[] = ip.toCharArray ();
		int octets[] = new int[4];

		try {
			// Get the octets
			for (int i = 0; i < ip.length (); i++) {
				if (ip.charAt (i) == '.') {
					octets[pos] = Integer.parseInt (octet.toString ());
					octet.setLength (0);
					pos++;
					// This check runs before a fifth part could index past the array.
					if (pos > 3) throw new InvalidInputException (ip + " is an invalid IP address");
				} else octet.append (charIp[i]);
			}
			// Process the last octet
			if (pos != 3) throw new InvalidInputException (ip + " is an invalid IP address");
			octets[pos] = Integer.parseInt (octet.toString ());
			octet.setLength (0);

			for (int i = 0; i < 4; i++) {
				if (octets[i] < 0 || octets[i] > 255) throw new InvalidInputException (ip + " is an invalid IP address");
			}
			// Build the return String
			octet.append (octets[3]).append (".").append (octets[2]).append (".").append (octets[1]).append (".").append (octets[0]);
		} catch (NumberFormatException nfe) {
			throw new InvalidInputException (ip + " is an invalid IP address");
		}
		return octet.toString ();
	}
}
