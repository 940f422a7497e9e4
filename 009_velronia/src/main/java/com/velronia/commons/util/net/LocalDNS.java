package com.velronia.commons.util.net;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 *
 * This file is used to resolve MX records (and MX records ONLY) for different domains.
 * Example:
 *
 *  yourLocalDomain.com		192.168.1.150
 *
 * This means that if an email needs to be sent out to someone@yourLocalDomain.com SMTP server
 * will forward the message to an SMTP server listening on 192.168.1.150
 *
 */
@SuppressWarnings("rawtypes")
public class LocalDNS {

	/**
	 * Created and loaded from disk on the first getInstance() call.
	 */
	private static LocalDNS instance = null;
	private Hashtable hosts = new Hashtable();

	public void add(String host, String ip) {
		// Not written to disk here; save() must be called for that.
		hosts.put(host, ip);
	}

	public static LocalDNS getInstance() {
		if (instance == null) {
			instance = new LocalDNS();
			instance.refresh();
		}
		return instance;
	}

	public Enumeration getAllDomains() {
		return hosts.keys();
	}

	/**
	* Get the ip address for the passed domain.  An empty string will be returned if the ip is not found.
	*/
	public String getIP(String host) {

		String s = null;
		// Only the lower-cased name is looked up, so keys stored with upper case are never matched
		// here.
		s = (String) hosts.get(host.toLowerCase());
		if (s == null) {
			// A key named ALLDOMAINS serves as the fallback for any domain without its own entry.
			s = (String) hosts.get("ALLDOMAINS");
		}

		if (s == null) {
			return "";

		} else if (s.indexOf(",") > 0) {

			// Pick up one of the ip there is a comma separated list of ip addresses
			TokenHolder tl = new TokenHolder(s, ",");
			// Picks an index from 0 to count - 1, spreading mail over the listed addresses.
			int i = TGlob.getARandomInt(0, tl.getTokenCount() - 1);
			return tl.getTokenAt(i).trim();

		} else {

			// There is only one entry.
			return s;

		}

	}

	public void refresh() {

		// The file name comes from the local.dns.file system property, defaulting to hosts.txt in
		// the working directory.
		final String fileName = System.getProperty("local.dns.file", "hosts.txt");

		File file = new File(fileName);
		if (!file.exists()) {
			LoggingFW.log(10000, this, "No local DNS file found will use the default DNS server to resolve IP addresses. ");
			return;
		}

		Properties p = new Properties();

		try {

			// Properties accepts both "key=value" and "key<whitespace>value" lines, so the
			// tab-separated lines and "#" comments written by save() load back.
			p.load(new FileInputStream(file));

			String key, value;
			for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
				key = (String) e.nextElement();
				value = p.getProperty(key);
				// Entries are merged into the table; keys already loaded but missing from the file
				// are kept.
				hosts.put(key, value);

			}

		} catch (IOException e) {
			LoggingFW.log(30000, this, "Could not load local dns file for MX records");
		}

	}

	public void remove(String domain) {
		hosts.remove(domain);
		// The whole table is rewritten to disk after each removal.
		save();
	}

	/**
	 * Save the host file to the disk.
	 *
	 * @return  false if it was not succesfull.
	 */
	public boolean save() {
		final String fileName = System.getProperty("local.dns.file", "hosts.txt");
		File file = new File(fileName);

		try {
			// Overwrites the file with a header followed by one "domain<TAB>ip" line per entry.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			String key, value;
			Enumeration e = hosts.keys();
			out.println("# Local Hosts File");
			out.println("# This file is used to resolve MX records (and MX records ONLY) for different domains");
			out.println("# Example:");
			out.println("# yourLocalDomain.com   192.168.1.150");
			out.println("# ");
			out.println("# This means that if an email needs to be sent out to someone@yourLocalDomain.com SMTP server");
			out.println("# will forward the message to an SMTP server listening on 192.168.1.150");
			for (; e.hasMoreElements();) {

				key = (String) e.nextElement();
				value = (String) hosts.get(key);

				out.println(key + "\t" + value);

			}

			out.flush();
			out.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;
	}

	// Prints sample lookups
	public static void main(String[] args) {
		System.out.println("MAILHOST.EXAMPLE = " + LocalDNS.getInstance().getIP("mailhost.example"));
		System.out.println("testhost.EXAMPLE = " + LocalDNS.getInstance().getIP("testhost.example"));
	}

}
