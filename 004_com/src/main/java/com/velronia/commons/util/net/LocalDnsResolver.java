package com.velronia.commons.util.net;

import com.velronia.commons.contract.FileSaveListener;
import com.velronia.commons.contract.HostResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Many times we have to resolve a domain that cannot, or should not, be
 * resolved using an external DNS server.<br>
 * This object provides local (inhouse) resolution methods.
 */
public class LocalDnsResolver {
	final static String LOCAL_MX_FILE = "config/localMXRecs.txt"; //$NON-NLS-1$
	private static final String HOSTS_FILE = "hosts.txt"; //$NON-NLS-1$

	public static final String LOCAL_DNS_TAG = "LocalDNS"; //$NON-NLS-1$
	private long lastLoaded = 0;

	private List<HostResolver> resolvers;
	private Hashtable<String, String> hosts;
	private List<HostEntry> mxRecords = null;

	private FileSaveListener saveListener;
	private static LocalDnsResolver instance = null;
	public static final String ALL_DOMAINS = "ALLDOMAINS"; //$NON-NLS-1$

	/**
	 * @param resolver
	 */
	public void addResolver(final HostResolver resolver) {
		this.resolvers.add(resolver);
	}

	/**
	 * Resolves a host to an IP. If the input parameter already contains an IP,
	 * then it is returned. If port info (like ':25" is found at the end, it is
	 * removed for the resolution process and added back at the end.
	 * 
	 * @param hostOrIp
	 * @return
	 */
	String resolveHostToIp(final String hostOrIp) {

		final int pp = hostOrIp.lastIndexOf(':');
		String host = hostOrIp;
		if (pp > 0) {
			host = hostOrIp.substring(0, pp);
		}

		if (TGlob.isValidIP(host, true)) {
			return hostOrIp;
		}
		try {
			final InetAddress addr = InetAddress.getByName(host);
			String ipOnly = addr.getHostAddress();
			if (pp > 0) {
				ipOnly += hostOrIp.substring(pp);
			}
			return ipOnly;

		} catch (final UnknownHostException e) {
			return hostOrIp;
		}
	}

	/**
	 * Removes a host entry from the property file
	 * 
	 * @param domain
	 */
	public void removeHost(final String domain) {
		hosts.remove(domain);
		saveHosts();
	}

	/**
	 * Save the current mapping into a property file.
	 * 
	 * @return
	 */
	public boolean saveHosts() {

		final String propertyFile = System.getProperty(StringDecoder.decode(""), LocalDnsResolver.HOSTS_FILE); //$NON-NLS-1$

		final File f = new File(propertyFile);
		try {
			final PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			final Enumeration<String> names = hosts.keys();
			Enumeration<String> copy = names;

			pw.println(StringDecoder.decode("")); //$NON-NLS-1$
			pw.println(StringDecoder.decode("")); //$NON-NLS-1$
			pw.println(StringDecoder.decode("")); //$NON-NLS-1$
			pw.println(StringDecoder.decode("")); //$NON-NLS-1$
			pw.println(StringDecoder.decode("")); //$NON-NLS-1$
			pw.println(StringDecoder.decode("")); //$NON-NLS-1$
			pw.println(StringDecoder.decode("")); //$NON-NLS-1$
			pw.println(StringDecoder.decode("")); //$NON-NLS-1$

			while (copy.hasMoreElements()) {
				final String key = names.nextElement();
				final String value = hosts.get(key);
				copy = names;
				pw.println(key + "\t" + value); //$NON-NLS-1$
			}

			pw.flush();
			pw.close();
			if (saveListener != null) {
				saveListener.aWatchFileSaved(f, 1);
			}
		} catch (final IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		return true;
	}

	public void setSaveListener(final FileSaveListener saveListener) {
		this.saveListener = saveListener;
	}

	/**
	 * Resolves a name locally. If useResolvers is set, the registered
	 * resolvers are asked first.
	 *
	 * @param inName
	 * @param useResolvers
	 * @return
	 */
	public String resolveLocal(final String inName, final boolean useResolvers) {

		String ipOnly = null;

		final boolean FOR_MX = useResolvers;

		if (FOR_MX) {
			for (int i = 0; i < resolvers.size(); i++) {
				final HostResolver resolver = resolvers.get(i);

				ipOnly = resolver.getIP(inName);
				if (ipOnly != null) {
					if (LoggingFW.isDebugEnabled(LocalDnsResolver.LOCAL_DNS_TAG))
					{
						LoggingFW.log(10000, LocalDnsResolver.LOCAL_DNS_TAG, StringDecoder.decode("") + inName + StringDecoder.decode("") + ipOnly); //$NON-NLS-1$ //$NON-NLS-2$
					}

					return ipOnly;
				}
			}
		}

		// Stock public name resolution
		String addressRaw = hosts.get(inName.toLowerCase());
		if (addressRaw == null) {
			addressRaw = hosts.get(ALL_DOMAINS);
		}
		if (addressRaw == null) {
			return ""; //$NON-NLS-1$
		}

		if (addressRaw.indexOf("") <= 0) { //$NON-NLS-1$
			ipOnly = resolveHostToIp(addressRaw);
			return ipOnly;
		}

		final TokenHolder dl = new TokenHolder(addressRaw, ""); //$NON-NLS-1$
		final int r = TGlob.getARandomInt(0, dl.size() - 1);
		LoggingFW.log(10000, LocalDnsResolver.LOCAL_DNS_TAG, StringDecoder.decode("") + r + StringDecoder.decode("") + inName); //$NON-NLS-1$ //$NON-NLS-2$
		final String host = dl.get(r).trim();
		ipOnly = resolveHostToIp(host);
		return ipOnly;

	}

	/**
	 * @param mxFile
	 * @return
	 */
	private List<HostEntry> loadMxRecords(final File mxFile) {
		try {
			final List<String> mxList = TGlob.fileToList(mxFile, true);

			final List<HostEntry> records = new ArrayList<HostEntry>();
			for (final String line : mxList) {
				final HostEntry he = new HostEntry();
				if (he.parseLine(line)) {
					records.add(he);
				}
			}
			return records;

		} catch (final IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
			return null;
		}
	}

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

	/**
	 * use it if you know what you are doing
	 * 
	 * @param name
	 * @param value
	 */
	public String putHost(final String name, final String value) {
		return hosts.put(name, value);
	}

	/**
	 * Singleton LocalDnsResolver method
	 *
	 * @return
	 */
	public static LocalDnsResolver getInstance() {
		if (LocalDnsResolver.instance == null) {
			LocalDnsResolver.instance = new LocalDnsResolver();
		}

		return LocalDnsResolver.instance;
	}

	/**
	 * Get the IP address for a domain
	 * 
	 * @param dom
	 * @return the IP address mapped to the domain, or null if it is not mapped.
	 */
	public String getHost(final String dom) {
		if (dom == null) {
			return null;
		}

		if (dom.equals(ALL_DOMAINS)) {
			return hosts.get(dom);
		}
		return hosts.get(dom.toLowerCase());
	}

	public Enumeration<String> getHostNames() {
		return hosts.keys();
	}

	/**
	 * extracts the host IP address part only, a hostname can look like
	 * smtp.yahoo.com:25 when we use it to resolve to an IP address.
	 * 
	 * @param hPort
	 * @return
	 */
	public String getMxHostPart(final String hPort) {

		final TokenHolder vHost = new TokenHolder(hPort, ""); //$NON-NLS-1$
		if (vHost.size() != 2) {
			return hPort;
		}

		return vHost.get(0);
	}

	/**
	 * Returns the MX records of the given domain found in the local MX file,
	 * reloading the file when it has changed.
	 * 
	 * @param recipient
	 * @return
	 */
	public List<HostEntry> getMxRecords(final String recipient) {

		final File mxFile = new File(System.getProperty(StringDecoder.decode(""), LocalDnsResolver.LOCAL_MX_FILE)); //$NON-NLS-1$

		if (!mxFile.exists()) {
			return null;
		}
		if (lastLoaded < mxFile.lastModified() || mxRecords == null) {
			mxRecords = loadMxRecords(mxFile);
			lastLoaded = System.currentTimeMillis();
		}

		if (mxRecords == null) {
			return null;
		}

		final List<HostEntry> myMxRecords = new ArrayList<HostEntry>();
		for (final HostEntry he : mxRecords) {
			if (he.getName().equalsIgnoreCase(recipient)) {
				he.setFlag(true);
				myMxRecords.add(he);
			}
		}

		// sort the list
		Collections.sort(myMxRecords);
		return myMxRecords;

	}

	/**
	 * The hosts are read from the property file.
	 */
	public void loadHosts() {
		final String propertyFile = System.getProperty(StringDecoder.decode(""), LocalDnsResolver.HOSTS_FILE); //$NON-NLS-1$
		final File f = new File(propertyFile);

		if (!f.exists()) {
			LoggingFW.log(10000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}
		final Properties prop = new Properties();
		try {

			final InputStream in = new BufferedInputStream(new FileInputStream(f));
			prop.load(in);
			final Enumeration<?> names = prop.propertyNames();

			boolean continueName = false;
			Enumeration<?> copy = null;
			if (System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				hosts.clear();
				copy = names;
				continueName = true;
			}

			while (true) {
				if (continueName) {
					if (!copy.hasMoreElements()) {
						break;
					}
				} else {
					copy = names;
					continueName = true;
					continue;
				}
				final String name = (String) names.nextElement();
				// skip blank names
				if (name.trim().length() == 0) {
					continue;
				}

				final String value = prop.getProperty(name);
				String hType = name;
				if (name.equalsIgnoreCase(ALL_DOMAINS)) {
					hType = ALL_DOMAINS;
				}
				hosts.put(hType, value);
				continueName = false;
			}

			in.close();
		} catch (final IOException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}
	}

	// ------------------------------------------------------------
	// private methods
	// ------------------------------------------------------------
	private LocalDnsResolver() {
		this.resolvers = new ArrayList<HostResolver>();
		this.hosts = new Hashtable<String, String>();
		loadHosts();
	}

	public static void main(final String[] args) {
	}

	/**
	 * Resolves a domain name and returnes the IP address. If the hosts file
	 * does not contain the domain name, then an empty string is returned.
	 * 
	 * @param domain
	 * @return the IP address mapped to the input domain
	 */
	public String resolve(final String domain) {
		return resolveLocal(domain, true);
	}

}
