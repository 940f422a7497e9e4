package com.velronia.commons.util.net;

import com.velronia.commons.contract.FileSaveListener;
import com.velronia.commons.contract.HostResolver;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import dns.DownstreamResolver;
import app.support.FileUtils;
import app.support.StringList;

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
 * This class resolves email domain names to IP address and loads the information from
 * a file that has the format similar to window HOSTS file.
 * 
 */
public final class LocalDnsResolver {

	/**
	 * Created on first call to getInstance; every later call returns the same object, so the DNS
	 * file is read once at construction.
	 */
	private static LocalDnsResolver instance = null;

	/**
	 * Returns an instance of this object
	 * 
	 * @return an instance of this object
	 */
	public static LocalDnsResolver getInstance() {
		if ( instance == null ) {
			instance = new LocalDnsResolver();
		}
		return instance;
	}

	private long lastMxLoad = 0;

	private List<MxRecord> mxRecords = null;
	private Hashtable<String, String> dnsMap;

	private List<DownstreamResolver> downstreamResolvers = new ArrayList<DownstreamResolver>();

	/** Resolvers asked before anything else, such as the staging server's local domains (joined from 004's copy). */
	private List<HostResolver> resolvers = new ArrayList<HostResolver>();

	public void addResolver(HostResolver resolver) {
		resolvers.add(resolver);
	}

	private LocalDnsResolver() {
		dnsMap = new Hashtable<String, String>();
		loadDnsFile(); 
		
	}

	
	/**
	 * Resolves a domain name from the local table, asking the downstream resolvers first.
	 */
	public String resolve(String domainName) {
		return resolve(domainName, true);
	}

	/**
	 * Resolves local domain name to IP Address
	 * 
	 * @param domainName
	 *            Name of the domain
	 * @param queryDownstreamers
	 *            not consulted; the downstream resolvers are always queried first
	 * 
	 * 
	 * @return IP Address or client fully qualified domain name. If nothing is configured in the local DNS file, a blank string will be
	 *         returned.
	 * 
	 */
	public String resolve(String domainName, boolean queryDownstreamers) {

		for (HostResolver resolver : resolvers) {
			String ip = resolver.getIP(domainName);
			if (ip != null) {
				return ip;
			}
		}
	
		
		// Query downstreamers
		for( int i=0; i<downstreamResolvers.size(); i++ ){
			// The first downstream resolver that gives a non-null answer wins, and the local table
			// is never consulted for that call.
			String ipAddress = ((DownstreamResolver)downstreamResolvers.get(i)).resolve();
			if ( ipAddress != null ){
				if ( LoggingFW.isDebugEnabled(DEFAULT_SUBMODULE)) LoggingFW.log(10000, DEFAULT_SUBMODULE, "Resolving IP for " + domainName + " from a downstream process. Answer: " + ipAddress);
				return ipAddress;
			}
		}
		
		// Lookup in local table
		String answer = dnsMap.get(domainName.toLowerCase());

		// Falls back to the catch-all entry, which loadDnsFile always stores under the upper-case
		// ALLDOMAINS key.
		if (answer == null)
			answer = dnsMap.get(ALLDOMAINS);

		if (answer == null)
			return "";

		String ipAddress = "";
		if (answer.indexOf(",") > 0) {
			StringList tk = new StringList(answer, ",");
			int selectedIp = FileUtils.randomInt(0, tk.getItemCount() - 1);
			LoggingFW.log(10000, DEFAULT_SUBMODULE, "Selection index number " + selectedIp + " for " + domainName);
			ipAddress = tk.getItem(selectedIp).trim();
			ipAddress = resolveHost(ipAddress);
		} else {
			ipAddress = resolveHost(answer);
		}

		return ipAddress;

	}

	/**
	 * If the passed in host is already IP Address it will be returned back. If it is a host name, then it will be looked up in DNS and
	 * resolved.
	 */
	private static String resolveHost(String host) {
		// Text after the last colon is taken as a port. "mail.example.com:2525" is looked up as
		// "mail.example.com", and ":2525" is appended to the resolved address.
		int ind = host.lastIndexOf(':');

		String hostWithoutPort = host; // if there is no colon assume that it is host without port
		if (ind > 0) {
			hostWithoutPort = host.substring(0, ind);
		}

		// Literal IP addresses are returned exactly as given, port included.
		if (FileUtils.isValidIpAddress(hostWithoutPort, true)) {
			return host;
		}

		try {
			InetAddress address = InetAddress.getByName(hostWithoutPort);
			String ipAddress = address.getHostAddress();

			if (ind > 0) {
				ipAddress += host.substring(ind);
			}

			return ipAddress;
		} catch (UnknownHostException e) {
			// An unresolvable name comes back unchanged, so callers still get a non-empty string.
			return host;
		}

	}

	private static final String DEFAULT_SUBMODULE = "LocalDNS";
	private static final String ALLDOMAINS = "ALLDOMAINS";

	/**
	 * Returns MX records for the specified domain name
	 * 
	 * @param domain
	 * @return MX records for the specified domain name
	 */
	public List<MxRecord> getMxRecords(String domain) {
		File f = new File(System.getProperty("local.mx.file", "config/localMXRecs.txt"));

		// A missing file gives null rather than an empty list.
		if (!f.exists())
			return null;

		// Reloads when the file changed after the last load, or when the previous load failed and
		// left null. lastMxLoad holds the load time, not the file time.
		if (lastMxLoad < f.lastModified() || mxRecords == null) {
			mxRecords = loadMxRecords(f);
			lastMxLoad = System.currentTimeMillis();
		}

		if (mxRecords == null)
			return null;

		// Matching ignores case. The result is sorted by ascending priority and is empty when no
		// record matches.
		List<MxRecord> answer = new ArrayList<MxRecord>();
		for (MxRecord mxr : mxRecords) {
			if (mxr.getDomain().equalsIgnoreCase(domain))
				answer.add(mxr);
		}

		Collections.sort(answer);
		return answer;
	}

	/**
	 * Lines that fail parseLine are skipped. A read error returns null, which makes the next
	 * getMxRecords call try again.
	 */
	private List<MxRecord> loadMxRecords(File f) {

		try {
			List<MxRecord> mxList = new ArrayList<MxRecord>();
			List lines = FileUtils.readLinesFiltered(f, true);

			for (String line : ((List<String>) lines)) {
				MxRecord mxr = new MxRecord();
				if (mxr.parse(line)) {
					mxList.add(mxr);
				}
			}
			return mxList;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read local MX file. Error: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Entries accumulate across calls. Lines removed from the file keep their old mapping unless
	 * clear.local.dns.map.during.refresh is true. A missing file returns before any clearing.
	 */
	public void loadDnsFile() {

		String DNS_FILE = System.getProperty("local.dns.file", "hosts.txt");

		File f = new File(DNS_FILE);
		if (!f.exists()) {
			LoggingFW.log(10000, this, "No local DNS file found will use the default DNS server to resolve IP addresses. ");
			return;
		}

		Properties prop = new Properties();
		InputStream input;
		try {
			input = new BufferedInputStream(new FileInputStream(f));
			prop.load(input);

			Enumeration<?> props = prop.propertyNames();
			
			if ( System.getProperty("clear.local.dns.map.during.refresh", "false").equalsIgnoreCase("true")){
				// Clearing happens only after the file parsed, so a failed read leaves the
				// previous map intact.
				dnsMap.clear();
			}
			while (props.hasMoreElements()) {
				
				String domainName = (String) props.nextElement();
				if ( domainName.trim().length() == 0 ) continue;
				
				String config = prop.getProperty(domainName);

				// Make sure the default domain has the right format
				if ( domainName.equalsIgnoreCase(ALLDOMAINS)) domainName = ALLDOMAINS;
				dnsMap.put(domainName, config);
			}

			input.close();
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Could not load local dns file for MX records");
		}
	}

	/** The port of an "mxhost:port" entry of the local table; 25 when it names none (joined from 004's copy). */
	public int getPort(final String mxEntry) {
		if (mxEntry == null || mxEntry.isEmpty()) {
			return 25;
		}
		final TokenHolder vt = new TokenHolder(mxEntry, ""); //$NON-NLS-1$
		if (vt.size() != 2) {
			return 25;
		}
		try {
			return Integer.parseInt(vt.get(1));
		} catch (final Throwable t) {
			return 25;
		}
	}

	/** The host of an "mxhost:port" entry of the local table (joined from 004's copy). */
	public String getMxHostPart(final String hPort) {

		final TokenHolder vHost = new TokenHolder(hPort, ""); //$NON-NLS-1$
		if (vHost.size() != 2) {
			return hPort;
		}

		return vHost.get(0);
	}

	/**
	 * Joined from 004's copy of this class (its local-domain bean and resource bean read it).
	 * @return the address the local DNS table maps the domain to, or null when it is not mapped
	 */
	public String getHost(String dom) {
		if (dom == null) {
			return null;
		}
		if (dom.equals(ALLDOMAINS)) {
			return dnsMap.get(dom);
		}
		return dnsMap.get(dom.toLowerCase());
	}

	/** Told when the hosts table has been saved (joined from 004's copy: the mail server hands it its cluster sync). */
	private FileSaveListener saveListener;

	public void setSaveListener(final FileSaveListener saveListener) {
		this.saveListener = saveListener;
	}
}
