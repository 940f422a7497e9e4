/*
 * Wraps JNDI directory lookups behind a lazily created singleton and returns raw record strings,
 * with two sentinel strings standing for "nothing found" and "failed". The public query method
 * first lets an enabled SystemResolver answer, then checks LookupCache for one of three kinds of
 * entry depending on the first requested ID. Otherwise it hands off to the private query, which
 * builds a query string, opens an InitialDirContext and collects every attribute value. Helpers
 * such as lookupRecords, lookupAddresses and resolveHost consult HostsFileLookup first, sort
 * record lines, strip each line's leading "priority " prefix and resolve non-IP targets with a
 * second query. Reverse lookups build a reverse-map name with dnsjava's ReverseMap and query it.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;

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
 * Callers reach the instance methods through getInstance, so every lookup shares one instance and
 * the process-wide LookupCache.
 */
public class DnsLookup {
	private static final String LOGGER_NAME = "com.velronia.commons.util.net.V";
	private static DnsLookup instance = null;
	/**
	 * The private query adds this when anything other than a NamingException is thrown; every
	 * caller filters it out with NOT_FOUND_RESULT.
	 */
	public static final String ERROR_RESULT = "ERROR";
	/**
	 * Added by the private query when no value comes back or a NamingException is thrown, so that
	 * method never returns an empty list.
	 */
	public static final String NOT_FOUND_RESULT = "NOTFOUND";
	/**
	 * Read by resolveHost: when its value matches, a lone NOTFOUND answer is replaced by the
	 * queried name itself, which is then resolved as if it were the record's target.
	 */
	public static final String USE_A_REC_WHEN_MX_NOT_FOUND_PROPERTY = "use.ARec.whenMX.notfound";
	/**
	 * The MODE_ constants only pick which LookupCache add method the private query uses: 1
	 * addEntry, 2 addPtrEntry, 3 addMxEntry; MODE_NONE stores nothing.
	 */
	private static final int MODE_ONE = 1;
	private static final int MODE_NONE = 0;
	private static final int MODE_TWO = 2;
	/**
	 * Mutable static, which is why lookupRecords and lookupAddresses re-create it if it is found
	 * null before sorting.
	 */
	private static LeadingNumberComparator COMPARATOR = new LeadingNumberComparator();
	private static final int MODE_THREE = 3;
	
	/**
	 * Resolves the given query and returns all the listed entries as a sorted list
	 */
	public List<String> resolveAll(String target, String attribute) {
		// Goes through queryAll, so the cache is read and filled; the list is sorted in place
		// before it is returned.
		List<String> results = queryAll(target, attribute, new String[]{unnamed.G.L("")});
		Collections.sort(results, COMPARATOR);
		return results;
	}

	public String lookupText(String hostName, String mode) {
		// The literal empty ID is what the second cache branch of query compares against, provided
		// the earlier comparison there did not already match.
		return resolveFirstValid(hostName, mode, new String[]{"" });
	}
	
	/**
	 * Looks up all the records associated with the given name and resolves their targets
	 */
	public static List<DnsRecord> lookupRecords(String hostName, String attribute) {
		// Each valid address of each record becomes its own DnsRecord, so one record with two
		// addresses yields two entries.
		List<DnsRecord> ret = new ArrayList<DnsRecord>(10);

		// If it is in the hosts file, then consider that to be the primary record
		String sHosts = HostsFileLookup.getInstance().lookup(attribute);
		// A hosts-file hit short-circuits DNS and yields exactly one record with priority 10 and
		// the attribute in both name slots.
		if (sHosts.length() > 0) {
			ret.add(new DnsRecord(10, attribute, attribute, sHosts));
			return ret;
		}
		
		String lookupTextVal = "";
		String[] serversArray = { unnamed.G.L("") };

		// No caching here (addtocache false), so every call goes to the system resolver or the
		// directory.
		List<String> records = getInstance().query(hostName, attribute, serversArray, false);
		if (COMPARATOR == null) {
			COMPARATOR = new LeadingNumberComparator();
		}
		Collections.sort(records, COMPARATOR);

		for (int n = 0 ; n<records.size() ; n++) {
			
			DnsRecord record = new DnsRecord();
			
			// Read each record (There may be no record at all, may be one or multiple records)
			String line = records.get(n);
			if (line != null && line.length() != 0 && !line.equals(ERROR_RESULT) && !line.equals(NOT_FOUND_RESULT)) {
				// Everything after the first space is the target, e.g. "10 mail1" gives target
				// "mail1"; the part before the space is parsed as the priority below.
				lookupTextVal = line.substring(line.indexOf(" ")+1, line.length());
				record.setName(attribute);
				record.setTarget(lookupTextVal);
				
				// Get the priority
				try {
					int prio = Integer.parseInt(line.substring(0, line.indexOf(" ")));
					record.setPriority(prio);
				}catch (NumberFormatException e ) {
					// A non-numeric prefix is logged and falls back to priority 10, the same value
					// used for hosts-file hits.
					record.setPriority(10);
					LoggingFW.log(30000, LOGGER_NAME, unnamed.G.L("")+line);
				}

				String[] serversArray2 = { "" };
				List<String> resolved;
				
				String lookupTextVal2;
				if (lookupTextVal.endsWith(unnamed.G.L(""))) {
					// Only one character is removed, whatever the length of the suffix being
					// tested.
					lookupTextVal2 = lookupTextVal.substring(0, lookupTextVal.length()-1);
				}else {
					lookupTextVal2 = lookupTextVal;
				}
				
				// Targets that are already IP addresses are used directly instead of issuing a
				// second query.
				if ( FileUtil.isIpAddress(lookupTextVal2)) {
					resolved = new ArrayList<String>(1);
					resolved.add(lookupTextVal2);
				}else {
					// Queries the target as it was before the suffix was removed, requesting the
					// empty attribute ID.
					resolved = getInstance().query(hostName, lookupTextVal, serversArray2, false);
				}
				
				for (int m=0 ; m<resolved.size() ; m++) {
					line = resolved.get(m);
					if (line != null && line.length() != 0 && !line.equals(ERROR_RESULT) && !line.equals(NOT_FOUND_RESULT)) {
						record.setAddress(line);
						ret.add(record);
						// Starts a fresh record carrying the same priority, target and host name,
						// so setting the next address does not overwrite the record just added.
						record = new DnsRecord(record.getPriority(), record.getTarget(), record.getHostName(),  "");
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Resolves the given DNS query and returns the first valid value
	 */
	public String lookupFirstText(String query, String attribute) {
		return resolveFirstValid(query, attribute, new String[] { unnamed.G.L("") });
	}
	
	/**
	 * Parameter m is the MODE_ value chosen by the public query; it only matters when addtocache
	 * is true.
	 */
	private List<String> query(String hostName, String mode, String[] servers, boolean addtocache, int m) {
		List<String> lookupRaw = new ArrayList<String>();

		try {
			String query = "";
			// A null or blank host falls back to a system property, with "" as the default when
			// that property is unset.
			hostName = hostName == null || hostName.trim().length() == 0 ? System.getProperty(unnamed.G.L(""), "") : hostName;
			LoggingFW.log(10000, this, unnamed.G.L("")+hostName);
			query = buildQuery(hostName, mode);

			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(unnamed.G.L(""), unnamed.G.L(""));
			// The string from buildQuery goes into the environment under one key; host and port
			// properties are added only when set.
			env.put(unnamed.G.L(""), query);
			String host = System.getProperty(unnamed.G.L(""));
			String port = System.getProperty(unnamed.G.L(""));
			if (host != null) {
				env.put(unnamed.G.L(""), host);
			}
			if (port != null) {
				env.put(unnamed.G.L(""), port);
			}
			DirContext ictx = new InitialDirContext(env);
			// The servers array is passed as the attribute IDs to request, so with JNDI a null
			// array asks for all attributes.
			Attributes attrs = ictx.getAttributes("", servers);
			NamingEnumeration<? extends Attribute> ae = attrs.getAll();
			while (ae.hasMore()) {
				Attribute attr = (Attribute) ae.next();
				NamingEnumeration<? > e2 = attr.getAll();
				while (e2.hasMore()) {
					// Values from all attributes end up in one flat list in enumeration order, and
					// each is cached right away when caching is on.
					String line = e2.next().toString();
					lookupRaw.add(line);
					if (addtocache) {
						if (m == 1) {
							LookupCache.getInstance().addEntry(mode, line);
						}else if (m == 2) {
							LookupCache.getInstance().addPtrEntry(mode, line);
						}else if (m == 3) {
							LookupCache.getInstance().addMxEntry(mode, line);
						}
					}
				}
			}
			if (lookupRaw.size() == 0) {
				lookupRaw.add(NOT_FOUND_RESULT);
			}
			return lookupRaw;
		}catch (NamingException e) {
			// If the exception is thrown after some values were read, those values stay in the
			// list ahead of the sentinel.
			lookupRaw.add(NOT_FOUND_RESULT);
			return lookupRaw;
		}catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.G.L("")+e.getMessage());
			lookupRaw.add(ERROR_RESULT);
			return lookupRaw;
		}
	}
	
	/**
	 * Queries a DNS server to resolve the given information
	 * 
	 * @param addtocache		Specifies whether or not to use and fill the cache
	 */
	public List<String> query(String hostName, String mode, String[] servers, boolean addtocache) {
		List<String> lookupRaw = new ArrayList<String>(10);
		
		// Let the system resolver answer first when it is enabled
		if (SystemResolver.getInstance().isEnabled()) {
			// The system resolver is used only when this property matches; its sentinel entries
			// are dropped, and if nothing else remains the lookup falls through to the directory.
			String os = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
			if ( os.equals(unnamed.G.L("")) ) {
				for (String server : servers) {
					List<String> serverResponse = SystemResolver.getInstance().resolve(hostName, mode, server);
					if (serverResponse != null && serverResponse.size() > 0) {
						for (String entry : serverResponse) {
							if (entry.equals(ERROR_RESULT)) {
							}else if (entry.equals(NOT_FOUND_RESULT)) {
							}else {
								lookupRaw.add(entry);
							}
						}
					}
				}
				if (lookupRaw.size() > 0 ) {
					return lookupRaw;
				}
			}
		}
		
		// For this mode a fixed single value is returned without any lookup or caching.
		if (mode.equalsIgnoreCase(unnamed.G.L(""))) {
			lookupRaw.add(unnamed.G.L(""));
			return lookupRaw;
		}
		
		// Stays MODE_NONE when addtocache is false or no branch matches, so the private query then
		// stores nothing.
		int m = MODE_NONE;
		
		// Look up the cache for the requested record type if told to do so
		if (servers != null && servers.length > 0) {
			if (servers[0].equals(unnamed.G.L("")) && addtocache) {
				m = MODE_ONE;
				List<String> cacheEntry = LookupCache.getInstance().getEntries(mode);
				if (cacheEntry != null) {
					// The cached list object is returned as is, while the other two branches wrap
					// a single cached string in a new list.
					return cacheEntry;
				}
			}else if (servers[0].equals("") && addtocache) {
				m = MODE_TWO;
				String cacheEntryPTR = LookupCache.getInstance().getPtrEntry(mode);
				if (cacheEntryPTR != null) {
					lookupRaw.add(cacheEntryPTR);
					return lookupRaw;
				}
			}else if (servers[0].equals(unnamed.G.L("")) && addtocache) {
				m = MODE_THREE;
				String cacheEntryMX = LookupCache.getInstance().getMxEntry(mode);
				if (cacheEntryMX != null) {
					lookupRaw.add(cacheEntryMX);
					return lookupRaw;
				}
			}
		}
		return query(hostName, mode, servers, addtocache, m);
	}
	
	public static void main(String[] args) {
		// Prints the configured server entries joined by spaces using joinServers.
		System.out.println(DnsLookup.joinServers(" "));
		if ( System.currentTimeMillis() > 0) {
			return;	
		}
		
		System.out.println(unnamed.G.L(""));
		System.out.println(DnsLookup.reverseLookup(unnamed.G.L("")));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L("")+DnsLookup.getRawServers());
		String name = DnsLookup.resolveHost("", unnamed.G.L(""));
		System.out.println(unnamed.G.L("")+name);

		{
			List<DnsRecord> records = DnsLookup.lookupRecords("", unnamed.G.L(""));
			System.out.println(unnamed.G.L(""));
			for (int ii=0 ; ii<records.size() ; ii++) {
				System.out.println(records.get(ii).toString());
			}
		}

		{
			String ll = unnamed.G.L("");
			while (! ( ll = FileUtil.nextToken(unnamed.G.L(""), ll)).equals(unnamed.G.L(""))) {
				List<DnsRecord> records = DnsLookup.lookupRecords("", ll);
				for (int ii=0 ; ii<records.size() ; ii++) {
					DnsRecord r = records.get(ii);
					System.out.println(unnamed.G.L("")+(ii+1)+unnamed.G.L("")+records.size()+unnamed.G.L("")+ll);
					System.out.println(unnamed.G.L("")+r.getTarget());
					System.out.println(unnamed.G.L("")+r.getHostName());
					System.out.println(unnamed.G.L("")+r.getName());
					System.out.println(unnamed.G.L("")+r.getPriority());
				}
			}
		}
	}
	
	/**
	 * Resolves the given name to an address, trying its records in order
	 */
	public static String resolveHost(String ipAddress, String mode) {
		String entity = "";
		
		// An entry in the hosts file takes precedence
		String s = HostsFileLookup.getInstance().lookup(mode);
		if (!s.equals("")) {
			return s;
		}
		
		// The first parameter is passed on as the host for the query, not as an address to
		// resolve.
		List<String> entries = getInstance().resolveAll(ipAddress, mode);
		if ( entries.size() ==1 && entries.get(0).equals("NOTFOUND")
				&& System.getProperty(USE_A_REC_WHEN_MX_NOT_FOUND_PROPERTY, unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L(""))) {
			entries.clear();
			entries.add(mode);
		}
		
		// Loop through the records until at least one that resolves is found 
		for (String entry : entries) {
			if (entry == null) {
				continue;
			}else if (entry.isEmpty()) {
				continue;
			}
			
			// Drop the leading priority of the entry
			entity = entry.substring(entry.indexOf(" ")+1, entry.length());
			LoggingFW.log(10000, LOGGER_NAME, unnamed.G.L("")+entity);
			String EntityNoEndingDotSigh;
			if ( entity.endsWith(unnamed.G.L(""))) {
				EntityNoEndingDotSigh = entity.substring(0, entity.length()-1);
			}else {
				EntityNoEndingDotSigh = entity;
			}
	
			// If such a record is unresolvable, then it is still not a valid record. Move along...
			if (EntityNoEndingDotSigh.equals(unnamed.G.L("")) || EntityNoEndingDotSigh.equals("")) {
				LoggingFW.log(10000, LOGGER_NAME, unnamed.G.L("")+entity+unnamed.G.L("")+EntityNoEndingDotSigh);
				continue;
			}
			
			// If the record is an IP address, return it
			if (FileUtil.isIpAddress(EntityNoEndingDotSigh)) {
				return EntityNoEndingDotSigh;
			}

			// If the resolved record is a host name, resolve it
			String resolved = getInstance().lookupText(ipAddress, entity);
			if (resolved != null && resolved.length() != 0 && !resolved.equals(ERROR_RESULT) && !resolved.equals(NOT_FOUND_RESULT)) {
				LoggingFW.log(10000, LOGGER_NAME, unnamed.G.L("")+resolved);
				return resolved;
			}
			LoggingFW.log(10000, LOGGER_NAME, unnamed.G.L("")+entity);
		}
		
		if(System.currentTimeMillis() > 0) {
			return "";
		}
		
		entity = entries.size() == 0 ? "" : entries.get(0);
		if (entity == null || entity.length() == 0 || entity.equals(ERROR_RESULT) || entity.equals(NOT_FOUND_RESULT)) {
			return "";
		}
		entity = entity.substring(entity.indexOf(" ")+1, entity.length());
		LoggingFW.log(10000, LOGGER_NAME, unnamed.G.L("")+entity);
		String EntityNoEndingDotSigh;
		if ( entity.endsWith(unnamed.G.L(""))) {
			EntityNoEndingDotSigh = entity.substring(0, entity.length()-1);
		}else {
			EntityNoEndingDotSigh = entity;
		}

		// If such a record is unresolvable, then it is still not a valid record. Move along...
		if (EntityNoEndingDotSigh.equals(unnamed.G.L("")) || EntityNoEndingDotSigh.equals("")) {
			LoggingFW.log(10000, LOGGER_NAME, unnamed.G.L("")+entity+unnamed.G.L("")+EntityNoEndingDotSigh);
			return "";
		}

		if (FileUtil.isIpAddress(EntityNoEndingDotSigh)) {
			return EntityNoEndingDotSigh;
		}
		
		String resolved = getInstance().lookupText(ipAddress, entity);
		if (resolved != null && resolved.length() != 0 && !resolved.equals(ERROR_RESULT) && !resolved.equals(NOT_FOUND_RESULT)) {
			LoggingFW.log(10000, LOGGER_NAME, unnamed.G.L("")+resolved);
			return resolved;
		}
		
		LoggingFW.log(10000, LOGGER_NAME, unnamed.G.L("")+entity);
		return "";
	}
	
	/**
	 * Generates a query string from the given request
	 */
	private String buildQuery(String hostName, String attribute) {
		// Tokens of the host each produce one segment, then a final segment without a host is
		// appended; an empty host yields only that final segment.
		if (hostName == null) {
			hostName = "";
		}
		StringTokenizer strtok = new StringTokenizer(hostName, unnamed.G.L(""));
		StringBuffer query = new StringBuffer(64);
		try {
			while (strtok.hasMoreTokens()) {
				String tkn = strtok.nextToken();
				tkn = tkn.trim();
				query.append(unnamed.G.L("")).append(tkn).append("").append(
						attribute).append(" ");
			}
		}catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.G.L("")+hostName+unnamed.G.L("")+attribute+e.getMessage());
			// After a failure the partial text is discarded, but the final attribute segment is
			// still appended, so a string is still returned.
			query.setLength(0);
		}
		query.append(unnamed.G.L("")).append("").append("").append(
				attribute);
		return query.toString();
	}
	
	/**
	 * Returns the host name associated with the given IP address
	 * 
	 * @param address		The IP address to be resolved
	 */
	public static String reverseLookup(String address) {
		if(address == null) {
			return "";
		}
		
		// Any address that ReverseMap rejects is returned unchanged, as is the address when the
		// query yields a sentinel.
		address = address.trim();
		String[] servers = { unnamed.G.L("") };
		String arpaName = null;
		
		try {
			arpaName = addressToName(address,true);
		}catch (InvalidInputException x) {
			return address;
		}
		// The empty host makes the private query use its system-property default, and the reverse
		// name is passed as the mode so buildQuery embeds it.
		List<String> lookupRaw = getInstance().query("", arpaName, servers, false);
		if (lookupRaw == null || lookupRaw.size ()==0) {
			return address;
		}
		StringBuffer results = new StringBuffer (512);
		// All names are joined with FileUtil.SEPARATOR, but a sentinel anywhere discards them and
		// returns the original address.
		for (int i=0; i < lookupRaw.size();i++) {
			if ( lookupRaw.get(i).equals ("NOTFOUND") ||
					lookupRaw.get(i).equals ("ERROR")) {
				return address;
			}
			if (i > 0) {
				results.append (FileUtil.SEPARATOR);
			}
			String str = lookupRaw.get(i) ;
			if ( str != null && str.endsWith(unnamed.G.L(""))) {
				str = str.substring(0, str.length()-1);
			}
			results.append (str);
		}
		return results.toString();
	}

	public static List<String> lookupAddresses(String hostName, String mode) {
		List<String> lookupRaw = new ArrayList<String>(10);
		
		// If it is in the hosts file, then consider that to be the primary record
		String sHosts = HostsFileLookup.getInstance().lookup(mode);
		// A hosts-file hit returns only that one value, without any record processing.
		if (sHosts.length() > 0) {
			lookupRaw.add(sHosts);
			return lookupRaw;
		}

		String[] serversArray = { unnamed.G.L("") };
		
		// Get the list of records
		List<String> records = getInstance().query(hostName, mode, serversArray, false);
		if (COMPARATOR == null) {
			COMPARATOR = new LeadingNumberComparator();
		}
		Collections.sort(records, COMPARATOR);

		// Log all the records
		for ( int ii=0 ; ii<records.size() ; ii++) {
			LoggingFW.log(10000, LOGGER_NAME, records.get(ii).toString());
		}

		// Loop through the records and resolve them into IPs
		for (int n = 0 ; n<records.size() ; n++) {
			String mxRecord = records.get(n);
			if (mxRecord == null || mxRecord.length() == 0 || mxRecord.equals(ERROR_RESULT) || mxRecord.equals(NOT_FOUND_RESULT)) {
				lookupRaw.add("");
			}
			
			// Resolve the record's target to IP
			String a2ResponseForMX = mxRecord.substring(mxRecord.indexOf(" ")+1, mxRecord.length());
			
			String[] serversArray2 = { "" };
			List<String> addresses;
			// Each record target is queried with the empty attribute ID; sentinel or empty answers
			// are skipped and the rest are appended in record order.
			addresses = getInstance().query(hostName, a2ResponseForMX, serversArray2, false);
			for (int m=0 ; m<addresses.size() ; m++) {
				String address = addresses.get(m);
				if (address == null || address.length() == 0 || address.equals(ERROR_RESULT) || address.equals(NOT_FOUND_RESULT)) {
				}else {
					lookupRaw.add(address);
				}
			}
		}
		return lookupRaw;
	}
	
	/**
	 * Resolve the given attribute type for the given host. 
	 */
	public String lookupOne(String host, String attribute) {
		// The single ID passed here also decides which cache branch of query applies.
		return resolveFirstValid(host, attribute, new String[]{ unnamed.G.L("") });
	}
	
	/**
	 * Hide the constructor.
	 */
	private DnsLookup() {
	}
	
	/**
	 * True if either the empty-ID lookup or the lookupFirstText lookup returns a non-empty value
	 * other than a sentinel; the null host makes the private query use its default host.
	 */
	public boolean isResolvable(String host) {
		if (host == null || host.isEmpty()) {
			return false;
		}
		String first = lookupText(null, host);
		if (first == null || first.isEmpty() || first.equals(ERROR_RESULT)|| first.equals(NOT_FOUND_RESULT)) {
			String second = lookupFirstText(null, host);
			if (second == null || second.isEmpty() || second.equals(ERROR_RESULT)|| second.equals(NOT_FOUND_RESULT)) {
				return false;
			}else {
				return true;
			}
		}else {
			return true;
		}
	}
	
	// Joins the configured DNS servers with the given delimiter
	public static String joinServers(String delimiter) {
		String servers = DnsLookup.getRawServers();
		if (servers == null || servers.trim().length() == 0) {
			// A null or blank value is returned unchanged, so the result can be null.
			return servers;
		}else {
			StringBuffer ret = new StringBuffer();
			CommandLine cl = new CommandLine(servers, " ");
			for ( int ii=0 ; ii<cl.getTokenCount() ; ii++) {
				if ( ii > 0 ) {
					ret.append(delimiter);
				}
				String entry = cl.getToken(ii);
				// For example, tokens "abcdefX" and "abcdefY" joined with "," give "X,Y".
				ret.append(entry.substring(6)); // Drop the first six characters of each entry
			}
			return ret.toString();
		}
	}
	
	public String lookupStartingWith(String hostName, String attribute) {
		List<String> entries = queryAll(hostName, attribute, new String []{unnamed.G.L("")});
		if (entries == null || entries.size() == 0) {
			return "";
		}
		for ( int ii=0 ; ii<entries.size() ; ii++) {
			String tmp = entries.get(ii);
			// Only the entry is lowercased; the prefix is compared as given.
			if ( tmp.toLowerCase().startsWith(unnamed.G.L(""))) {
				return tmp;
			}
		}
		return "";
	}
	
	public String resolveWithFallback(String hostName, String attribute) {
		// Both IDs go to the context in one request; the empty first entry decides the cache
		// branch in query.
		return resolveFirstValid(hostName, attribute, new String[]{ "",unnamed.G.L("")});
	}
	
	public static DnsLookup getInstance() {
		// Created on first use with no locking.
		if ( instance == null ) {
			instance = new DnsLookup();
		}
		return instance;
	}

	public List<String> queryAll(String hostName, String mode, String[] servers) {
		// Always reads and fills the cache, unlike the static helpers, which pass false.
		List<String> result = query(hostName, mode, servers, true);
		return result;
	}
	
	public String resolveAddress(String host, String attribute) {
		return resolveFirstValid(host, attribute, new String[]{ unnamed.G.L("") });
	}
	
	public static String addressToName(String ipAddress, boolean useLoopBackIP) throws InvalidInputException {
		try {
			Name name = ReverseMap.fromAddress(ipAddress);
			String n = name.toString(true);
			if(useLoopBackIP) {
				return n;
			}else {
				String OsAddr1 = unnamed.G.L("");
				String OsAddr2 = unnamed.G.L("");
				
				// OsAddr2 is tested before OsAddr1, and only one of the two suffixes is ever
				// removed.
				if ( n.endsWith(OsAddr2)) {
					return n.substring(0, n.length()- OsAddr2.length());
				}else if ( n.endsWith(OsAddr1)) {
					return n.substring(0, n.length()- OsAddr1.length());
				}
					return n;

			}

		}catch (UnknownHostException e) {
			// The rejected input is placed in the message ahead of the resolver's own message.
			throw new InvalidInputException(ipAddress+unnamed.G.L("")+e.getMessage());
		}
	}
	
	public static String getRawServers() {
		Hashtable<String, String> env = new Hashtable<String, String>();

		env.put(unnamed.G.L(""), unnamed.G.L(""));
		try {
			// Create the initial directory context
			DirContext ictx = new InitialDirContext(env);
			// Reads a setting back from the context's environment; the cast result is null when
			// that key is absent.
			String serverList =  (String) ictx.getEnvironment().get(unnamed.G.L(""));
			return serverList;
		}catch (NamingException e) {
			// Failures are logged and reported as "", not thrown.
			LoggingFW.log(40000, LOGGER_NAME, e.getMessage(), e);
		}
		return "";
	}
	
	
	public String resolveContaining(String host, String attribute, String subString) {
		String ret = "";
		
		// Returns the first cached-or-queried entry containing subString, with enclosing double
		// quotes removed; an empty subString matches the first entry, and no match gives "".
		List<String> entries = queryAll(host, attribute, new String []{unnamed.G.L("")});
		if (entries == null || entries.size() == 0) {
		}else {
			for (String str : entries) {
				if (str.indexOf(subString) >= 0) {
					if (str.startsWith("") && str.endsWith("")) {
						str = FileUtil.stripEnclosing(str, '\"', '\"', true);
					}
					ret = str;
					break;
				}
			}
		}
		return ret;
	}
	
	public static String addressToHost(String ipAddress) throws InvalidInputException {
		try {
			String ret = addressToName(ipAddress, false);
			return ret;
		}catch (Throwable e) {
			// Any Throwable, including the InvalidInputException from addressToName, is rethrown
			// as a new InvalidInputException carrying only the message.
			throw new InvalidInputException(e.getMessage());
		}
	}
	
	public static void printAttributes(String[] args) {
		String host = "";
		String attributeName = "";
		// Missing arguments default to "", so with no arguments the empty host and an empty
		// attribute ID are queried.
		if ( args.length > 0 ) {
			host = args[0];
		}
		if ( args.length > 1 ) {
			attributeName = args[1];
		}
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(unnamed.G.L(""), unnamed.G.L(""));
			env.put(unnamed.G.L(""), unnamed.G.L(""));
			DirContext ictx = new InitialDirContext(env);
			Attributes attrs = ictx.getAttributes(host, new String[]{attributeName});
			NamingEnumeration<? extends Attribute> ae = attrs.getAll();
			while(ae.hasMore()){
				Attribute attr = (Attribute) ae.next();
				System.out.println(unnamed.G.L("") + attr.getID());
				NamingEnumeration<? > e2 = attr.getAll();
				while(e2.hasMore()){
					System.out.println(unnamed.G.L("") + e2.next());
				}
			}

		}catch (Exception e) {
			System.out.println(unnamed.G.L("") + e);
		}
	}
	
	// Returns the first entry that is neither ERROR_RESULT nor NOT_FOUND_RESULT; otherwise the last entry
	public String resolveFirstValid(String host, String attribute, String[] servers ) {
		List<String> entries = queryAll(host, attribute, servers);
		// An empty list, possible when the cache returns one, gives ""; a list holding only
		// sentinels gives the last one, e.g. ["ERROR","NOTFOUND"] returns "NOTFOUND" and
		// ["ERROR","10 x"] returns "10 x".
		if (entries == null || entries.size() == 0) {
			return "";
		}
		String ret = "";
		for (int ii=0 ; ii<entries.size() ; ii++) {
			String tmp = entries.get(ii);
			ret = tmp;
			if ( tmp.equals(ERROR_RESULT)) {
			}else if ( tmp.equals(NOT_FOUND_RESULT)) {
			}else {
				return tmp;
			}
		}
		return ret;
	}

	public String resolveValue(String host, String attribute) {
		// Same path as lookupOne and resolveAddress; only the requested attribute ID sets them
		// apart.
		return resolveFirstValid(host, attribute, new String[] { unnamed.G.L("") });
	}
}
