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
 * Resolves domain names through a local hosts file. The file name is taken from the system property
 * local.dns.file and defaults to hosts.txt. If the given domain appears in that file, the corresponding
 * IP address is returned, otherwise an empty string is returned.
 */
public class LocalDNS {
	/**
	 * Single shared instance, created and loaded on the first getInstance call.
	 */
	private static LocalDNS singleton = null;
	private Hashtable dnsEntries = new Hashtable();
	private static final String LOCAL_DNS_FILE = "hosts.txt";
	private static final String ALL_DOMAINS = "ALLDOMAINS";

	/**
	 * Changes only the in-memory table; call save to write it out. Lookups lowercase the query, so
	 * a name added with capitals is never matched.
	 */
	public void add(String name, String value){
		dnsEntries.put(name, value);
	}

	/**
	 * Returns an instance of this class.
	 */
	public static LocalDNS getInstance() {
		if (singleton == null) {
			singleton = new LocalDNS();
			singleton.refresh();
		}
		return singleton;
	}

	public Enumeration<String> getAllDomains(){
		return dnsEntries.keys();
	}
	
	/**
	 * Returns an IP address for the given domain. 
	 * @param domainName The domain name whose IP address needs to be returned. 
	 * @return The IP address for the given domain, or an empty string if none is known
	 */
	public String getIP(String domainName) {
		// domainName must not be null. Only the query is lowercased, not the stored keys, so names
		// in the file must be lowercase to be found.
		String answer = (String) dnsEntries.get(domainName.toLowerCase());

		// See if this is a domain that maps to all external domains
		if (answer == null) {
			// Fallback for every name without its own entry. A lowercased query can never equal
			// this uppercase key, so the entry is reached only here.
			answer = (String) dnsEntries.get(ALL_DOMAINS);
		}
		
		if (answer == null)
			return "";
		
		// Return either the one IP address or one from the list of several IP addresses
		if (answer.indexOf(",") > 0) {
			TokenHolder tokens = new TokenHolder(answer, ",");
			int randomIndex = TGlob.getARandomInt(0, tokens.getTokenCount() - 1);
			return tokens.getTokenAt(randomIndex).trim();
		}else{ 
			return answer;	
		}
	}

	/**
	 * Loads the entries of the local DNS file. 
	 */
	public void refresh() {
		// Entries are merged into the current table, so names no longer in the file stay loaded.
		// Properties format skips '#' lines and accepts whitespace between name and address.
		String dnsFileName = System.getProperty("local.dns.file", LOCAL_DNS_FILE);
		File localDnsFile = new File(dnsFileName);
		if (!localDnsFile.exists()) {
			LoggingFW.log(10000, this, "No local DNS file found will use the default DNS server to resolve IP addresses. ");
			return;
		}
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(localDnsFile));
			Enumeration names = prop.propertyNames();
			while (names.hasMoreElements()) {
				String key = (String) names.nextElement();
				String value = prop.getProperty(key);
				dnsEntries.put(key, value);
			}
		} catch (IOException ex) {
			LoggingFW.log(30000, this, "Could not load local dns file for MX records");
		}
	}

	/**
	 * Unlike add, a removal is written to the file at once.
	 */
	public void remove(String name){
		dnsEntries.remove(name);
		save();
	}
	
	/**
	 * Saves the local dns file. If no such file already exists, then it is created.
	 */
	public boolean save() {
		// Rewrites the whole file, header included, with entries in Hashtable order rather than
		// insertion order. Returns false only when writing fails.
		String dnsFileName = System.getProperty("local.dns.file", LOCAL_DNS_FILE);
		File file = new File(dnsFileName);
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			Enumeration allEntries = dnsEntries.keys();
			out.println("# Local Hosts File");
			out.println("# This file is used to resolve MX records (and MX records ONLY) for different domains");
			out.println("# Example:");
			out.println("# yourLocalDomain.com   192.168.1.150");
			out.println("# ");
			out.println("# This means that if an email needs to be sent out to someone@yourLocalDomain.com SMTP server");
			out.println("# will forward the message to an SMTP server listening on 192.168.1.150");

			while (allEntries.hasMoreElements()) {
				String name = (String) allEntries.nextElement();
				String value = (String) dnsEntries.get(name);
				// The tab is read back by refresh as the name/address separator.
				out.println(name + "\t" + value); // Add a tab between the values 
			}
			out.flush();
			out.close();
			return true;
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
		return false;
	}

	public static void main(String arr[]) {
		System.out.println("MAILHOST.EXAMPLE = " + getInstance().getIP("mailhost.example"));
		System.out.println("testhost.EXAMPLE = " + getInstance().getIP("testhost.example"));
	}
}
