package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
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
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.Name;
import org.xbill.DNS.ReverseMap;

public class DnsResolver {

	private static DnsResolver sharedInstance = null;

	/** Name of the JAVA system property which directs us to use or not to use the
	 * usage of A record when MX record is not found for the domain.
	 */
	public static final String WHEN_MX_NOTFOUND_PROPERTY = "use.ARec.whenMX.notfound";

	/** Specifies log source name */
	private static final String LOG_SOURCE = "com.velronia.commons.util.net.P";

	public static final String ERROR_VALUE = "ERROR";
	public static final String NOT_FOUND_VALUE = "NOTFOUND";

	private static NumericPrefixComparator sortOrder = new NumericPrefixComparator();

	/** The specified mode for the "query all" method identifying that we are not going to cache the results */
	private static final int MODE_NONE = 0;
	private static final int MODE_FIRST = 1;
	private static final int MODE_SECOND = 2;
	private static final int MODE_THIRD = 3;

	// ====================================
	// Constructors
	// ====================================
	private DnsResolver() {
	}

	/**
	 * Constructs shared instance, if it is not already constructed and returns it.
	 * @return shared instance of this class.
	 */
	public static DnsResolver getInstance() {
		if (sharedInstance == null)
			sharedInstance = new DnsResolver();
		return sharedInstance;
	}

	// ====================================
	// Public interface
	// ====================================
	/** 
	 * Queries all the records for the given name and returns the first one that
	 * contains the given needle, found using <code>indexOf</code>.
	 * 
	 * @param lookupName Root domain used to build the search string.
	 * @param lookupType Name to look up.
	 * @param lookupNeedle The returned record must contain this string. 
	 * @return Returns the matching record, or an empty string if no record matches. 
	 */
	public String lookupMatching(String lookupName, String lookupType, String lookupNeedle) {
		int i;
		String rec;
		List<String> allResults = lookupAll(lookupName, lookupType, new String[]{unnamed.h.k("")});
		if (allResults == null || allResults.size() == 0)  {
			return "";
		}
		
		for (i = 0; i < allResults.size(); i++){
			rec = allResults.get(i);
			if (rec.indexOf(lookupNeedle) >= 0){
				if (rec.startsWith("") && rec.endsWith("")){
					rec = TGlob.extractBetween(rec, '"', '"', true);
				}
				return rec;
			}
		} // for all elements in the list
		return "";
	}
	
	public List<String> lookupSorted(String lookupName, String lookupType) {
		List<String> allResults = lookupAll(lookupName, lookupType, new String[]{unnamed.h.k("")});
		Collections.sort(allResults, sortOrder);
		return allResults;
	}

	/** 
	 * Queries all the records for the given name, using the local cache.
	 * 
	 * @param lookupName Root domain used to build the search string.
	 * @param lookupType Name to look up.
	 * @param nameServers Attribute identifiers passed to the directory lookup.
	 * @return Returns a list of strings which represent all matching records. 
	 * The <code>ERROR_VALUE</code> identifies error and <code>NOT_FOUND_VALUE</code>
	 * identifies result not found state. 
	 */
	public List<String> lookupAll(String lookupName, String lookupType, String[] nameServers) {
		return queryAll(lookupName, lookupType, nameServers, true);
	}

	/** 
	 * Returns the first valid record for the given name.
	 * 
	 * @param lookupName Root domain used to build the search string.
	 * @param lookupType Name to look up.
	 * @return Returns the first valid record, or the last error value if there is none.
	 */
	public String lookupValue(String lookupName, String lookupType){
		return firstValidValue(lookupName, lookupType, new String[]{unnamed.h.k(""), unnamed.h.k("")});
	}

	/** 
	 * Returns the first valid record for the given name.
	 * @param lookupName Root domain used to build the search string.
	 * @param lookupType Name to look up.
	 */
	public String lookupSingleValue(String lookupName, String lookupType) {
		return firstValidValue(lookupName, lookupType, new String[]{unnamed.h.k("")});
	}

	// ====================================
	// static <main> method
	// ====================================
	public static void main(String[] args) {

		System.out.println(joinNameServers(" "));
		if (System.currentTimeMillis() > 0) return;
		
		System.out.println(unnamed.h.k(""));
		System.out.println(lookupPtrRecords(unnamed.h.k("")));
		System.out.println(unnamed.h.k(""));
		System.out.println(unnamed.h.k("") + getNameServer());
		
		// Example for resolveAddress
		String host = resolveAddress("", unnamed.h.k(""));
		System.out.println(unnamed.h.k("") + host); 

		// Example for fetchRecords  
		List<HostEntry> entries = fetchRecords("", unnamed.h.k(""));
		System.out.println(unnamed.h.k(""));
		for(int i=0; i < entries.size(); i++){
			System.out.println( entries.get(i).toString() ); 
		}

		// Example for Prompting
		String lookupValue = unnamed.h.k("");
		lookupValue = TGlob.prompt(unnamed.h.k(""), lookupValue);
		while (!lookupValue.equals(unnamed.h.k(""))){
			List<HostEntry> _entries = fetchRecords("", lookupValue);
			for(int i=0; i < _entries.size(); i++) {
				HostEntry entry = _entries.get(i);
				System.out.println(unnamed.h.k("") + (i + 1) + unnamed.h.k("") + _entries.size() + unnamed.h.k("") + lookupValue);			  
				System.out.println(unnamed.h.k("") + entry.getName() );			  
				System.out.println(unnamed.h.k("") + entry.getAddress() );			  
				System.out.println(unnamed.h.k("") + entry.getDescription() );			  
				System.out.println(unnamed.h.k("") + entry.getPriority() );			  
			}
			lookupValue = TGlob.prompt(unnamed.h.k(""), lookupValue);
		}

	}

	/**
	  * Resolves the name and returns the first valid record.
	  * @param parentName Root domain used to build the search string.
	  * @param name Name of the host.
	  */
	public String lookupName(String parentName, String name){
		return firstValidValue(parentName, name, new String[]{unnamed.h.k("")});
	}

	/**
	  * Resolves the name and returns a list of <code>HostEntry</code> objects,
	  * one for each address of each mail host found for the name.
	  * @param _rootHost Root domain used to build the search string.
	  * @param _name Name to look up.
	  */
	public static List<HostEntry> fetchRecords(String _rootHost, String _name) {
		// Step 1: Check the locally configured records
		List<HostEntry> entries = new ArrayList<HostEntry>(10);
		List<MxRecord> localMx = LocalDnsResolver.getInstance().getMxRecords(_name);
		if (localMx != null && localMx.size() > 0) {
		  for (MxRecord mx : localMx) {
		    entries.add(new HostEntry(mx.getPriority(), mx.getDomain(), mx.getData(), mx.getHost()));
		  }
		  return entries;
		}
		
		String _host = LocalDnsResolver.getInstance().resolve(_name);
		if (_host.length() > 0) {
			entries.add(new HostEntry(10, _name, _name, _host));
			return entries;
		}
		
		String mailSubdomain = unnamed.h.k("");
		List<String> allResults;
		allResults = getInstance().queryAll(_rootHost, _name, new String[]{mailSubdomain}, false);

		if(sortOrder == null) {
			sortOrder = new NumericPrefixComparator();
		}
		Collections.sort(allResults, sortOrder);

		for(int i=0; i < allResults.size(); i++) {
			
			HostEntry entry = new HostEntry();
			String targetInfo = (String) allResults.get(i);
			// targetInfo is in the form "<priority> <host>"
			if (targetInfo == null || targetInfo.length() == 0 || targetInfo.equals(ERROR_VALUE) || targetInfo.equals(NOT_FOUND_VALUE)) {
				continue;
			}

			// Hunt for the address and set the mapping
			String name = targetInfo.substring(targetInfo.indexOf(" ") + 1, targetInfo.length());
			entry.setName(_name);
			entry.setAddress(name);
			try {
				entry.setPriority(Integer.parseInt(targetInfo.substring(0, targetInfo.indexOf(" "))));
			} catch (NumberFormatException e) {
				entry.setPriority(10);
				LoggingFW.log(30000, LOG_SOURCE, unnamed.h.k("") + targetInfo);
			}

			// Resolve the addresses of the host
			List<String> allResults_A;
			String dnsServer = unnamed.h.k("");
			String nsToUse;
			if (name.endsWith("")) {
				nsToUse = name.substring(0, name.length() - 1);
			} else {
				nsToUse = name;
			}

			if (TGlob.isValidIP(nsToUse)) {
				allResults_A = new ArrayList<String>(1);
				allResults_A.add(nsToUse); // name is in fact IP.
			} else {
				allResults_A = getInstance().queryAll(_rootHost, name, new String[]{dnsServer}, false);
			}
			for(int x = 0; x < allResults_A.size(); x++){
				String address_A = (String) allResults_A.get(x);
				if (address_A == null || address_A.length() == 0 || address_A.equals(ERROR_VALUE) || address_A.equals(NOT_FOUND_VALUE)) {
					continue;
				}
				entry.setDescription(address_A);
				entries.add(entry);
				entry = new HostEntry(entry.getPriority(), entry.getName(), entry.getAddress(), "");
			} // for 
		} // for
		return entries;
	}

	/**
	  * Checks if the given name can be resolved by either of two lookups. 
	  * @param name Name of the host
	  */
	public boolean isResolvable(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		String res1 = this.lookupName(null, name);
		if (res1 == null || res1.isEmpty() || res1.equals(ERROR_VALUE) || res1.equals(NOT_FOUND_VALUE)) {
			String res2 = this.lookupSingleValue(null, name);
			if (res2 == null || res2.isEmpty() || res2.equals(ERROR_VALUE) || res2.equals(NOT_FOUND_VALUE)) {
				return false;
			}
		}
		return true;
	}
  
	public String lookupText(String lookupName, String lookupType) {
		return firstValidValue(lookupName, lookupType, new String[]{unnamed.h.k("")});
	}

	public String lookupCname(String lookupName, String lookupType) {
		return firstValidValue(lookupName, lookupType, new String[]{unnamed.h.k("")});
	}


	/** 
	  * Resolves the name and returns the first IP address. 
	  * If there are no IP address matching the request, empty string 
	  * is returned. */
	public static String resolveAddress(String root, String host) {
		// Step 1: Check the locally configured addresses
		String lh = LocalDnsResolver.getInstance().resolve(host);
		if (lh.length() > 0) {
			return lh;
		}
		List<String> allResults;
		allResults = getInstance().lookupSorted(root, host);

		if (allResults.size() == 1 && allResults.get(0).equals(NOT_FOUND_VALUE) && System.getProperty(WHEN_MX_NOTFOUND_PROPERTY, unnamed.h.k("")).equalsIgnoreCase(unnamed.h.k(""))) {
			allResults.clear();
			allResults.add(host);
		}

		String targetInfo = null;
		Iterator<String> it = allResults.iterator() ;
		while (it.hasNext()) {
			targetInfo = (String) it.next();	// in the form "<priority> <host>"
			if (targetInfo == null) {
				continue;
			}
			if (targetInfo.isEmpty()) {
				continue;
			}
			// Note that this code is quite similar to the <fetchRecords> method
			// Hunt for the address and set the mapping

			String name = targetInfo.substring(targetInfo.indexOf(" ") + 1, targetInfo.length());
			LoggingFW.log(10000, "com.velronia.commons.util.net.P", unnamed.h.k("") + name);

			String _name = name;
			if (name.endsWith("")) {
				name = name.substring(0, name.length() - 1);	// removing the last character for IP resolution 
			}
			if (name.equals(unnamed.h.k("")) || name.equals("")) {
				LoggingFW.log(10000, "com.velronia.commons.util.net.P", unnamed.h.k("") + _name + unnamed.h.k("") + name);
				continue;
			}
			if (TGlob.isValidIP(name)) {
				return name;
			} else {
				// Involve DNS request resolution to lookup the IP address for the given value	
				String addr = getInstance().lookupName(root, _name);
				if (addr == null || addr.length() == 0 || addr.equals(ERROR_VALUE) || addr.equals(NOT_FOUND_VALUE)) {
					LoggingFW.log(10000, "com.velronia.commons.util.net.P", unnamed.h.k("") + _name);
					continue;
				} else {
					LoggingFW.log(10000, "com.velronia.commons.util.net.P", unnamed.h.k("") + addr );
					return addr;
				}  
			}  
		} // while  

		// The fallback below is never reached
		if (System.currentTimeMillis() > 0) return "";
		
		// Try again with the first record only
		targetInfo = null;
		if (allResults.size() > 0) {
			targetInfo = (String) allResults.get(0);
		}
		if (targetInfo == null || targetInfo.length() == 0 || targetInfo.equals(ERROR_VALUE) || targetInfo.equals(NOT_FOUND_VALUE)) {
			return "";
		}

		// Hunt for the address and set the mapping

		String name = targetInfo.substring(targetInfo.indexOf(" ") + 1, targetInfo.length());
		LoggingFW.log(10000, "com.velronia.commons.util.net.P", unnamed.h.k("") + name);

		String _name = name;
		if (name.endsWith("")) {
			name = name.substring(0, name.length() - 1);	// removing the last character for IP resolution 
		}
		if (name.equals(unnamed.h.k("")) || name.equals("")) {
			LoggingFW.log(10000, "com.velronia.commons.util.net.P", unnamed.h.k("") + _name + unnamed.h.k("") + name);
			return "";
		}
		if (TGlob.isValidIP(name)) {
			return name;
		} else {
			// Involve DNS request resolution to lookup the IP address for the given value	
			String addr = getInstance().lookupName(root, _name);
			if (addr == null || addr.length() == 0 || addr.equals(ERROR_VALUE) || addr.equals(NOT_FOUND_VALUE)) {
				LoggingFW.log(10000, "com.velronia.commons.util.net.P", unnamed.h.k("") + _name);
				return "";
			} else {
				LoggingFW.log(10000, "com.velronia.commons.util.net.P", unnamed.h.k("") + addr );
				return addr;
			}  
		}  
	}
	
	public List<String> queryAll(String root, String host, String[] _nsToUse, boolean useCache) {
	  List<String> results = new ArrayList<String>(10);
		if (MailboxClient.getInstance().isEnabled() && System.getProperty(unnamed.h.k(""), unnamed.h.k("")).equals(unnamed.h.k(""))) {
			for(String n : _nsToUse) { 
				List<String> ret = MailboxClient.getInstance().lookup(root, host, n);
				if (ret != null && ret.size() > 0) {
					for(String str : ret) { // Filter out ERROR and NOT_FOUND responses
						if (str.equals(ERROR_VALUE)) {
							continue;
						}
						if (str.equals(NOT_FOUND_VALUE)) {
							continue;
						}
						results.add(str);
					}
				}
			}
			if (results.size() > 0) {
				return results;
			}
		}
		
		if (host.equalsIgnoreCase(unnamed.h.k(""))) {
			results.add(unnamed.h.k(""));
			return results;
		}

		int localCacheMode = MODE_NONE;

		if (_nsToUse != null && _nsToUse.length > 0){
			if (_nsToUse[0].equals(unnamed.h.k("")) && useCache){
				localCacheMode = MODE_FIRST;
				// -----------------------------------
				// Let's see if we have the values cached
				// -----------------------------------
				List<String> list;
				if ((list = DataCache.getInstance().getValues(host)) != null){
					return list; 
				}
			}
			else if (_nsToUse[0].equals(unnamed.h.k("")) && useCache){
				localCacheMode = MODE_SECOND;
				// -----------------------------------
				// Let's see if we have the host cached
				// -----------------------------------
				String cachedValue = DataCache.getInstance().getValue(host);
				if (cachedValue != null){
					results.add(cachedValue); 
					return results;
				}
			}
			else if (_nsToUse[0].equals(unnamed.h.k("")) && useCache){
				localCacheMode = MODE_THIRD;
				// -----------------------------------
				// Let's see if we have the description
				// -----------------------------------
				String cachedDesc = DataCache.getInstance().getDescription(host);
				if (cachedDesc != null){
					results.add(cachedDesc); 
					return results;
				}
			}
		}
		// Not cached: query and fill the cache for the selected mode
		return queryWithMode(root, host, _nsToUse, useCache, localCacheMode);
	}



	public static String toReverseName(String ip, boolean keepSuffix) throws InvalidInputException  {
		try {  
			Name reverse = ReverseMap.fromAddress(ip);
			ip = reverse.toString(true);
			if (keepSuffix) return ip;
			String revSuffixNew = unnamed.h.k("");
			String revSuffixOld = unnamed.h.k("");
			if (ip.endsWith(revSuffixOld)) {
				return ip.substring(0, ip.length() - revSuffixOld.length());
			} else if (ip.endsWith(revSuffixNew)) {
				return ip.substring(0, ip.length() - revSuffixNew.length());
			} else {
				return ip;
			}
		} catch(UnknownHostException e){
			throw new InvalidInputException(ip + unnamed.h.k("") + e.getMessage());
		} 
	}


	/** 
	  * Builds a search string which will be used for querying different records from DNS,
	  * made of one entry per token of the root followed by the type. 
	  */
	private String buildSearchString(String root, String type) {
		StringBuffer sb;
		if (root == null) {
			root = "";
		}
		StringTokenizer st = new StringTokenizer(root, "");
		sb = new StringBuffer(64);
		try {

			while (st.hasMoreTokens()){
				String subdomain = st.nextToken().trim();
				sb.append(unnamed.h.k("")).append(subdomain).append("").append(type).append(" ");
			}
		} catch(Exception e){
			LoggingFW.log(40000, this, unnamed.h.k("") + root + unnamed.h.k("") + type + e.getMessage());
			sb.setLength(0);
		}

		sb.append(unnamed.h.k("")).append("").append("").append(type);

		return sb.toString();
	}

	public String lookupAny(String name, String type) {
		return firstValidValue(name, type, new String[]{unnamed.h.k("")});
	}

	/** 
	  * Returns the first record whose lower-case form starts with the expected prefix.  
	  * @param name Root domain used to build the search string.
	  * @param type Name to look up.
	  */
	public String lookupFirstPrefixed(String name, String type) {
		List<String> allResults = lookupAll(name, type, new String[]{unnamed.h.k("")});
		if (allResults == null || allResults.size() == 0)  {
			return "";
		}
		
		String rec;
		for (int i = 0; i < allResults.size(); i++) {
			rec = allResults.get(i);
			if (rec.toLowerCase().startsWith(unnamed.h.k(""))){
				return rec;
			}
		} // for all elements in the list
		return "";
	}

	private List<String> queryWithMode(String root, String host, String[] nsToUse, boolean useCache, int mode) {
		List<String> ret = new ArrayList<String>();

		// -----------------------------------
		// Let's resolve the value 
		// -----------------------------------
		try {
			String ns = "";
			String searchDomain = "";
			// if no root is specified, fall back to the system property 
			if (root == null || root.trim().length() == 0){
				root = System.getProperty(unnamed.h.k(""), "");
			}
			LoggingFW.log(10000, this, unnamed.h.k("") + root);
			root = buildSearchString(root, host);

			// Set up the environment for creating the initial context
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(unnamed.h.k(""), unnamed.h.k(""));
			env.put(unnamed.h.k(""), root); 	

			String nsServer1 = System.getProperty(unnamed.h.k(""));
			String nsServer2 = System.getProperty(unnamed.h.k(""));
			if (nsServer1 != null){
				env.put(unnamed.h.k(""), nsServer1); 
			}
			if (nsServer2 != null){
				env.put(unnamed.h.k(""), nsServer2); 
			}

			// Create the initial context
			DirContext ictx = new InitialDirContext(env);

			// Get attributes of the target object
			Attributes attrs = ictx.getAttributes(searchDomain, nsToUse);
			for (NamingEnumeration<? extends Attribute> ae = attrs.getAll(); ae.hasMore();) {
				Attribute attr = ae.next();

				for (NamingEnumeration<?> e = attr.getAll(); e.hasMore(); ) {
					String targetInfo = e.next().toString();
					ret.add(targetInfo);

					// ----------------------------
					// Mark the value in the cache
					// ----------------------------
					if (useCache){
						if (mode == MODE_FIRST){
							DataCache.getInstance().addValue(host, targetInfo);
						}	
						else if (mode == MODE_SECOND){
							DataCache.getInstance().setValue(host, targetInfo);
						}	
						else if (mode == MODE_THIRD){
							DataCache.getInstance().setDescription(host, targetInfo); 
						}	
					}

				} // for 
			} // for 
			if (ret.size() == 0){
				ret.add(NOT_FOUND_VALUE);
			}
		} catch(NamingException ex){
			// This occurs when the value is not found
			ret.add(NOT_FOUND_VALUE);
		} catch(Exception ex){	
			LoggingFW.log(40000, this, unnamed.h.k("") + ex.getMessage()); 
			ret.add(ERROR_VALUE);
		}	
		return ret;
	}

	/**
	  * Prints out the records for the specified name and the record type. 
	  */
	public static void printRecords(String[] args) {
		String domain = "";
		String recordType = unnamed.h.k("");
		if (args.length > 0) {
			domain = args[0];
		}
		if (args.length > 1) {
			recordType = args[1];
		}
		try {
			// Set up the environment for creating the initial context
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(unnamed.h.k(""), unnamed.h.k(""));
			env.put(unnamed.h.k(""), unnamed.h.k(""));
			// Create the initial context
			DirContext ictx = new InitialDirContext(env);
			// Get attributes of the target object
			Attributes attrs = ictx.getAttributes(domain, new String[] {recordType});
			// Print out attributes
			for (NamingEnumeration<? extends Attribute> ae = attrs.getAll(); ae.hasMore();) {
				Attribute attr = (Attribute)ae.next();
				System.out.println(unnamed.h.k("") + attr.getID());
				// Print out each value
				for (NamingEnumeration e = attr.getAll(); e.hasMore(); System.out.println(unnamed.h.k("") + e.next()))
					;
			}
		} catch (Exception exception) {
			System.out.println(unnamed.h.k("") + exception);
		}
	}

	/**
	  * Joins the space separated name-server entries with the given delimiter. The
	  * first six characters of each entry are removed.  
	  */
	public static String joinNameServers(String del) {
		String nameServer = getNameServer();
		if (nameServer == null || nameServer.trim().length() == 0) {
			return nameServer;
		}

		StringBuffer retVal = new StringBuffer();
		TokenHolder dl = new TokenHolder(nameServer, " ");
		for(int i = 0; i < dl.size(); i++) {
			if (i > 0) {
				retVal.append(del);
			}
			retVal.append(dl.get(i).substring(6));
		}

		return retVal.toString();
	}


	public String firstValidValue(String root, String host, String[] nsToUse) {
		List<String> allResults = null;
		String ret = "";
		if ((allResults = lookupAll(root, host, nsToUse)) != null && allResults.size() != 0) {
			for (int i = 0; i < allResults.size(); i++){
				ret = allResults.get(i);
				if (ret.equals(ERROR_VALUE) || ret.equals(NOT_FOUND_VALUE)) continue;
				return ret;
			} // for all elements in the list
		} // if
		return ret;  
	}

	public boolean checkReverseRecord(String ipAddr){
		if (ipAddr == null) {
			return false;
		}
		try {	
			String host = toReverseNameChecked(ipAddr) + unnamed.h.k("");
			String res = getInstance().lookupName("", host);
			if (res == null || !res.startsWith(unnamed.h.k(""))) return false;
			else return true; 
		} catch (Throwable e) {
			return false;
		} 
	}

	public static String toReverseNameChecked(String ipAddr) throws InvalidInputException {
		try {	
			return toReverseName(ipAddr, false);
		} catch (Throwable e) {
			throw new InvalidInputException(e.getMessage());
		} 
	}

	/**	
	  * Returns the name server of the default DNS context, or an empty string on error.   
	  */
	public static String getNameServer() {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(unnamed.h.k(""), unnamed.h.k("")); 
		try { 
			DirContext ictx = new InitialDirContext(env);
			return (String) ictx.getEnvironment().get(unnamed.h.k(""));
		} catch(NamingException e) {
			LoggingFW.log(40000, LOG_SOURCE, e.getMessage(), e); 
		}
		return "";
	}

	/**
	 * Looks up the PTR record for a given IP address.
	 */
	public static String lookupPtrRecords(String ip) {
		if (ip == null) return "";
		ip = ip.trim();
		
		String[] servers = new String[] {unnamed.h.k("")};
		String revName;
		try {
			revName = toReverseName(ip, true);
		} catch (InvalidInputException e) {
			return ip;
		}
		List<String> list = DnsResolver.getInstance().queryAll("", revName, servers, false);
		if (list == null || list.size() == 0) return ip; // If the PTR record was not found, return the original IP
		
		StringBuffer sb = new StringBuffer(512);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(DnsResolver.NOT_FOUND_VALUE)) return ip;
			if (list.get(i).equals(DnsResolver.ERROR_VALUE)) return ip;
			if (i > 0) sb.append(TGlob.LINE_SEP);
			String str = list.get(i);
			if (str != null && str.endsWith("")) str = str.substring(0, str.length() - 1);
			sb.append(str);
		}
		return sb.toString();
	}

	
	public static List<String> lookupAllRecords(String root, String host) {
		List<String> list = new ArrayList<String>(10);
		
		// Step 1: Check the locally configured addresses
		String lh = LocalDnsResolver.getInstance().resolve(host);
		if (lh.length() > 0) {
			list.add(lh);
			return list;
		}

		String mailSubdomain = unnamed.h.k("");
		List<String> allResults = getInstance().queryAll(root, host, new String[]{mailSubdomain}, false);

		if(sortOrder == null) {
			sortOrder = new NumericPrefixComparator();
		}
		Collections.sort(allResults, sortOrder);

		for (int i=0; i < allResults.size(); i++) {
			LoggingFW.log(10000, LOG_SOURCE, ((String) allResults.get(i)).toString());
		}
		
		int i;
		for (i=0; i < allResults.size(); i++){
			String targetInfo = (String) allResults.get(i);	// in the form "<priority> <host>"
			if (targetInfo == null || targetInfo.length() == 0 || targetInfo.equals(ERROR_VALUE) || targetInfo.equals(NOT_FOUND_VALUE)) {
				list.add("");
			}
			String name = targetInfo.substring(targetInfo.indexOf(" ") + 1, targetInfo.length());
			String[] servers = new String[] {unnamed.h.k("")};
			List<String> list2 = DnsResolver.getInstance().queryAll(root, name, servers, false);
			for (int j=0; j < list2.size(); j++){
				String addr = (String) list2.get(j);
				if (addr == null || addr.length() == 0 || addr.equals(ERROR_VALUE) || addr.equals(NOT_FOUND_VALUE)) {
					continue;
				}
				list.add(addr);
			}
		}
		return list;
	}

}
