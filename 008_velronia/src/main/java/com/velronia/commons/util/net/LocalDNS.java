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
This class will let you add and query your own local DNS records. You simply need to define
a system level property called <code>local.dns.file</code> and point it to a file which should be
used to save the local DNS entries. {@link LocalDNS#getInstance()} loads the contents into memory;
{@link LocalDNS#refresh()} loads them again. 

Here is a sample local DNS file 
<pre>
<code>
	host-one.example     203.0.113.10
	host-two.example     203.0.113.20
</code>
</pre>
In the above example, a request to fetch information about host-two.example will result in "203.0.113.20"
*/
public class LocalDNS 
{
	/**
	 * Loaded from the file once, on the first getInstance call; later file changes need refresh().
	 */
	private static LocalDNS instance = null;
	/**
	 * Keys are stored exactly as read or added, while getIP lowercases the query, so only
	 * lower-case keys can match by name.
	 */
	private Hashtable localRecords = new Hashtable();
	private static final String LOCAL_DNS_FILE_NAME = "hosts.txt";
	/**
	 * This special key's value serves every domain that has no entry of its own.
	 */
	private static final String ALL_DOMAINS_KEY = "ALLDOMAINS";

	/**
	FACTORY METHOD: Will return a singleton instance of the class. Will load the initial content from 
	the file if one exists. Otherwise will return empty. 
	**/
	public static LocalDNS getInstance()
	{
		if ( instance == null )
		{
			instance = new LocalDNS();
			instance.refresh();
		}
		return instance; 
	}

	/**
	INTERNAL METHOD
	Adds the given entry the HashTable
	*/
	public void add(String name, String value)
	{	
		// This only changes memory; call save to persist it.
		localRecords.put(name, value);
	}

	/**
	 * Returns all domain names that have a local entry
	 * @return Enumeration of the configured domain names
	 */
	public Enumeration getAllDomains(){
		return this.localRecords.keys();
	}

	/**
	 * Returns the IP address (if one is found) for the given domain
	 * @return Will return a string indicating the IP for the given domain. If none is found will return ""
	 */
	public String getIP(String domain)
	{
		String answer = (String) localRecords.get(domain.toLowerCase());
		if ( answer == null )
		{
			// Look for the special entry that indicates that ALL non-configured domains are to be mapped to a single IP
			answer = (String) localRecords.get(ALL_DOMAINS_KEY);
		}
		
		// Results not found
		if ( answer == null )
		{
			return "";
		}
		
		// Randomly select an IP from all possible
		if ( answer.indexOf(",") > 0 )
		{
			TokenHolder tokens = new TokenHolder(answer, ",");
			int randomIndex = TGlob.getARandomInt(0, tokens.getTokenCount()-1);
			return tokens.getTokenAt(randomIndex).trim();
		}
		
		// Return the found IP
		return answer;
	}

	/**
	 * Refreshes the local DNS cache. Reads the file named by the system property 
	 * local.dns.file, or LOCAL_DNS_FILE_NAME when it is not set
	 */
	public void refresh()
	{
		// A relative name, such as the default hosts.txt, resolves against the working directory.
		String dnsFileName = System.getProperty("local.dns.file", LOCAL_DNS_FILE_NAME);
		File localDnsFile = new File(dnsFileName);
		if ( !localDnsFile.exists()) 
		{
			LoggingFW.log(10000, this, "No local DNS file found will use the default DNS server to resolve IP addresses. " );
			return;	
		}
		Properties prop = new Properties();
		try 
		{
			prop.load(new FileInputStream(localDnsFile));
			// Properties.load splits each line at the first whitespace, '=' or ':' and skips lines
			// starting with '#', which matches the tab-separated lines save writes. putAll only
			// adds or overwrites, so entries removed from the file stay in memory.
			localRecords.putAll(prop);
		}
		catch ( IOException ex )
		{
			LoggingFW.log(30000, this, "Could not load local dns file for MX records");
		}
	}

	/**
	INTERNAL METHOD: Removes the given entry and saves the file
	*/
	public void remove(String value)
	{	
		// Rewrites the whole file right away.
		localRecords.remove(value);
		save();
	}

	/**
	 * Persists the cached DNS records for latter use. See doc for this class for format of contents in the file
	 * @return Will return TRUE when the contents are successfully saved. Else, will return false. 
	 */
	public boolean save()
	{
		String dnsFileName = System.getProperty("local.dns.file", LOCAL_DNS_FILE_NAME);
		File file = new File(dnsFileName);
		try
		{
			// Convert the hashtable into a list of key-value pairs that properties object can understand
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			// Entries come out in Hashtable order, and any comments in the old file are replaced
			// by the header below.
			Enumeration allEntries = localRecords.keys();

			// Fill in the file with text
			out.println("# Local Hosts File");
			out.println("# This file is used to resolve MX records (and MX records ONLY) for different domains");
			out.println("# Example:");
			out.println("# yourLocalDomain.com   192.168.1.150");
			out.println("# ");
			out.println("# This means that if an email needs to be sent out to someone@yourLocalDomain.com Spam Marshall");
			out.println("# will forward the message to an SMTP server listening on 192.168.1.150");
			while ( allEntries.hasMoreElements() )
			{
				String name = (String) allEntries.nextElement();
				String value = (String) localRecords.get(name);
				out.println(name + "\t" + value);
			}
			out.flush();
			out.close();
			return true;
		}
		catch ( IOException ex ) 
		{
			LoggingFW.log(40000, this, ex.getMessage() );
			return false;
		}			
	}

	/**
	INTERNAL METHOD: Tester Utility
	*/
	public static void main(String[] args)
	{
		System.out.println("FOXTROT.EXAMPLE = " + LocalDNS.getInstance().getIP("foxtrot.example"));
		System.out.println("golf.EXAMPLE = " + LocalDNS.getInstance().getIP("golf.example"));
	}
}
