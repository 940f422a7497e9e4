/*
 * Resolves mail routing data through the JNDI DNS provider. lookupMxRecords turns a domain into
 * MxRecord entries, one per address of each mail exchanger, while resolveHost and lookupA return a
 * single address string. resolveHost and lookupMxRecords ask LocalDNS first; all three then call
 * queryDns, which returns raw answer strings with "NOTFOUND" or "ERROR" in place of failures.
 * Queries made with computeAlternate set read and fill DnsRecordStore, but lookupMxRecords always
 * queries live. normalizeIp is a separate helper that reverses the octet order of an address.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

public final class DNSLookup {

	private static DNSLookup instance = null;
	private static NumericPrefixComparator mxComparator = null;

	private DNSLookup () {
	}

	static public DNSLookup getInstance () {
		if (instance == null) instance = new DNSLookup ();
		return instance;
	}

	/**
	 * Returns one address for the domain's mail server, or "" when none is found. The first usable
	 * MX answer supplies the host, which is returned as is when it is already an IP literal and is
	 * otherwise resolved through its first A answer.
	 */
	public static String resolveHost (String alternateDnsServer, String domain) {
		String mxIp = LocalDNS.getInstance ().getIP (domain);

		if (mxIp.length () > 0) return mxIp;

		mxIp = DNSLookup.getInstance ().queryFirst (alternateDnsServer, domain, new String[] {"MX"});
		if (mxIp == null || mxIp.length () == 0 || mxIp.equals ("ERROR") || mxIp.equals ("NOTFOUND")) return "";
		// An MX answer reads "priority host", so "10 mx.example.com." gives "mx.example.com.";
		// with no space, indexOf is -1 and the whole string is kept.
		String mailServer = mxIp.substring (mxIp.indexOf (" ") + 1, mxIp.length ());
		LoggingFW.log (10000, "com.velronia.commons.util.net.DNSLookup", "Mail server = " + mailServer);
		String mailServerHost = mailServer;
		// The trailing dot is dropped only for the IP check; the A query below still uses the
		// dotted name.
		if (mailServer.endsWith (".")) {
			mailServerHost = mailServer.substring (0, mailServer.length () - 1);
		}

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
			outputList.add (new MxRecord (10, domain, domain, mxIp));
			return outputList;
		}

		// look up the MX record
		String [] types = {"MX"};
		List mxServers = DNSLookup.getInstance ().queryDns (dnsServer, domain, types, false);

		if (mxComparator == null) mxComparator = new NumericPrefixComparator ();
		// The raw "priority host" strings are sorted before any parsing, and marker strings are
		// sorted with them and skipped below.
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
				outputList.add (mxRecord);

				// Each address gets its own record: after one is added, a copy with an empty
				// display replaces it, so the next address does not overwrite it. A host with
				// three A answers yields three entries.
				mxRecord = new MxRecord (mxRecord.getPriority (), mxRecord.getHost (), mxRecord.getIp (), "");
			}
		}
		return outputList;
	}

	/**
	 * Returns the first non-marker answer, "" for an empty response, and the last marker when
	 * every answer is one, so callers must still test for the markers.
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


	/**
	 * Never returns an empty list: no answers or a NamingException give ["NOTFOUND"], and any
	 * other exception gives ["ERROR"]. The store is used only when computeAlternate is set and
	 * attrs[0] is MX, A or TXT, and type records which store method applies.
	 */
	public final List queryDns (String dnsServer, String domainName, String [] attrs, boolean computeAlternate) {
		int type = 0;
		List list = new ArrayList (10);

		// See if the result is in the cache first
		if (attrs != null && attrs.length > 0) {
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
			String name = "";
			// A blank server falls back to the default.dns.server property; if that is blank too,
			// only the empty-host URL is left.
			if (dnsServer == null || dnsServer.trim().length() == 0) {
				dnsServer = System.getProperty("default.dns.server", "");
			}

			LoggingFW.log (10000, this, "DNS Server = " + dnsServer);
			String providerUrl = buildProviderUrl(dnsServer, domainName);

			Hashtable env = new Hashtable ();
			env.put ("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			env.put ("java.naming.provider.url", providerUrl);
			// The first wait is 2000 ms, and up to 4 retries follow with longer waits.
			env.put ("com.sun.jndi.dns.timeout.initial", "2000");
			env.put ("com.sun.jndi.dns.timeout.retries", "4");

			InitialDirContext dctx = new InitialDirContext (env);
			// The empty name resolves against the domain in the provider URL.
			results = dctx.getAttributes (name, attrs);
			NamingEnumeration namingEnum = results.getAll ();
			while (namingEnum.hasMore ()) {
				Attribute attr = (Attribute) namingEnum.next ();
				NamingEnumeration answers = attr.getAll ();
				while (answers.hasMore ()) {
					String ipStr = answers.next ().toString ();

					list.add (ipStr);

					if (computeAlternate) {
						// MX answers accumulate in the store's list, while A and TXT set a single
						// value, so the last answer wins.
						if (type == 1) DnsRecordStore.getInstance ().addEntry (domainName, ipStr);
						else if (type == 2) DnsRecordStore.getInstance ().setValue (domainName, ipStr);
						else if (type == 3) DnsRecordStore.getInstance ().setAlias (domainName, ipStr);
					}
				}
			}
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
		// The last URL has an empty host, which the JNDI DNS provider fills from the platform's
		// configured servers.
		providerUrl.append ("dns://").append ("").append ("/").append (domainName);
		return providerUrl.toString ();
	}


	/**
	* @return given an IP address in the format 123.44.222.111, it retuns a normalized version
	* of the input, 111.222.44.123.
	*/
	public static String normalizeIp (String ip) throws InvalidInputException {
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

	/**
	 * @return the first A record of the domain ("" when none), asked of the given DNS servers or
	 *         the system's when null
	 */
	public String lookupA (String dnsHostName, String domainName) {
		String ip = queryFirst (dnsHostName, domainName, new String[] {"A"});
		// queryFirst returns a marker only when every answer was one, and both markers map to "".
		return (ip == null || ip.equals ("ERROR") || ip.equals ("NOTFOUND")) ? "" : ip;
	}
}
