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

/**
 * In-memory name-to-address map loaded from a properties-style hosts file ("local.dns.file",
 * default hosts.txt). MX records come from a separate file that is reread when its timestamp
 * changes.
 */
public class LocalDNS {

	private static LocalDNS singleton = null;

	private Hashtable <String, String> dnsEntries; 
	private static final String LOCAL_DNS_FILE = "hosts.txt";
	
	static final String LOCAL_MX_FILE = "config/localMXRecs.txt";
	public static final String ALL_DOMAINS = "ALLDOMAINS";
	public static final String LOG_STR = "LocalDNS";
	
	private long lastTimeLocalMXRead = 0;
	private List <MXRecord> localMXRecs = null;
	
	
	public static LocalDNS getInstance () {
		if (singleton == null) {
			singleton = new LocalDNS ();
		}
		return singleton;
	}
	
	
	public static void main(String[] args) {
	}


	private List <HostResolver> downstreamHostResolvers = new ArrayList <HostResolver> ();
	private FileSaveListener saveListener;
	/**
	 * refresh runs in the constructor, so the first getInstance reads the hosts file. A later
	 * change to "local.dns.file" needs an explicit refresh.
	 */
	private LocalDNS () {
		dnsEntries = new Hashtable <String, String> ();
		refresh ();
	}
	
	/**
	 * Keys are stored exactly as given and nothing is saved to the file. getIP and getIPRaw look
	 * up the lowercased name, so a key containing upper-case letters is never matched by them,
	 * except ALL_DOMAINS.
	 */
	public String  add (String name, String value) {
		return dnsEntries.put (name, value);
	}
	
	public void addDownstreamResolvers (HostResolver oneResolver) {
		downstreamHostResolvers.add (oneResolver);
	}
	
	/**
	 * Allows getting all domains in hosts.txt file. 
	 * 
	 * @return all domains
	 */
	public Enumeration <String> getAllDomains () {
		return dnsEntries.keys ();
	}
	
	/**
	 * Returns an IP address for the given domain name. The downstream HostResolvers are asked first;
	 * the first non-null answer is returned. Otherwise the hosts file entry is used, falling back to
	 * the {@value #ALL_DOMAINS} entry. If multiple IP address are given in the lookup file, a random one
	 * is chosen. If no entry exists, an empty string "" is returned. 
	 * 
	 * @param domainName The name to look for
	 * @return The IP if found, "" if not found. 
	 */
	public String getIP (String domainName) {
		return getIP (domainName, true);
	}
	
	
	/**
	 * With queryDownstreamers false, only the hosts-file entries are consulted.
	 */
	public String getIP (String domainName, boolean queryDownstreamers) {
		
		// Ask the downstream resolvers...
		if (queryDownstreamers) {
			for (int i = 0; i<downstreamHostResolvers.size(); i ++) {
				String candidate = downstreamHostResolvers.get (i).getIP (domainName);
				if (candidate != null) {
					if (LoggingFW.isDebugEnabled (LOG_STR)) {
						LoggingFW.log (10000, LOG_STR, "Resolving IP for " + domainName + " from a downstream process. Answer: " + candidate);
					}
					return candidate;
				}
			}
		}
		
		
		// Let's resolve within our hosts file
		String answer = dnsEntries.get (domainName.toLowerCase ());
		if (answer == null) {
			answer = dnsEntries.get (ALL_DOMAINS);
		}
		
		if (answer == null) {
			return "";
		}
		
		
		// Now we have some sort of an answer
		if (answer.indexOf (",") > 0 ) {
			TokenHolder tokens = new TokenHolder (answer, ",");
			int randomIndex = TGlob.getARandomInt (0, tokens.getTokenCount () -1);
			LoggingFW.log (10000, LOG_STR, "Selection index number " + randomIndex + " for " + domainName);
			String candidate = tokens.getTokenAt (randomIndex).trim ();
			// The chosen entry may be "host:port"; the host part is resolved to an IP and the port
			// is kept.
			candidate = resolveHostName (candidate);
			return candidate;
		} else {
			answer = resolveHostName (answer);
			return answer;
		}
	}
	
	/**
	 * If the host name provided is a domain name, then resolve that to an IP. Convert IP 
	 * in host name and return hostname:port combination.. 
	 * <p>
	 * @param hostName host name string as host name:port hostname or host name:port ip #
	 * @return The IP:port combination with IP address resolved. If IP address already exists,
	 * then the IP address in the host name is returned as is. 
	*/

	 String resolveHostName (String hostName) {
		// Find the last occurrence of colon
		int colonIndex = hostName.lastIndexOf (':');
		String nameWithoutPort = hostName;
		
		// if colonIndex > 0 then extract host name from the hostname:port string
		if (colonIndex > 0) {
			nameWithoutPort = hostName.substring (0, colonIndex);
		}

		// If the host name is a valid IP, then return it as is
		if (TGlob.isValidIP (nameWithoutPort, true)) {
			// An address that is already an IP is returned untouched, port included.
			return hostName; 
		}
			
		// Using DNS, get the IP from host name
		try {
			InetAddress address = InetAddress.getByName(nameWithoutPort);
			String candidate = address.getHostAddress();
			if (colonIndex > 0)
				candidate = candidate + hostName.substring (colonIndex);

			return candidate;
		} catch (UnknownHostException e) {
			// No op. If host resolution fails then return original hostname:port string 
			
		}
		
		return hostName;
	}
	
	/**
	 * Get all IP values associated with a domain name without splitting them with comma
	 * 
	 * @param domainName Domain name to perform look for
	 * @return raw DNS MX entry with all IP address comma separated. 
	 */
	public String getIPRaw (String domainName) {
		if (domainName == null) return null;
		
		// ALL_DOMAINS is stored upper-case, so it is looked up before lowercasing; otherwise it
		// would never match.
		if (domainName.equals (ALL_DOMAINS)) {
			return dnsEntries.get (domainName);
		}
		
		String answer = dnsEntries.get (domainName.toLowerCase ());
		return answer;
	}
	
	
	/**
	 * Strips the port from a "host:port" string. 
	 * <p>
	 * @param hostName String containing host with or without port number
	 * @return the host part if the input has exactly two ":"-separated tokens, otherwise the input as is
	 * 
	 */
	public String getHostWithoutPort (String hostName) {
		// "host:port" returns "host". Any other number of ":"-separated tokens, such as an IPv6
		// literal, returns the input unchanged.
		TokenHolder tokens = new TokenHolder (hostName, ":");
		if (tokens.getTokenCount () != 2) {
			return hostName;
		}
		
		return tokens.getTokenAt (0);
	}
	
	
	/**
	 * Convert String representing host name with hostname:port information and return the port. 
	 * 
	 * <li> if the text does not have any information then return default SMTP port
	 * <li> if the text does not have exactly 2 segments then return default SMTP port
	 * <li> if the port is a valid integer then return it as is
	 * <li> if there is a issue in doing the conversion then return default SMTP port
	 * 
	 * @param hostName the host name entered with port name as "name:port"
	 * @return if valid integer then returns int value else returns default SMTP port
	 */
	public int getHostWithJustPort (String hostName) {
		if (hostName == null || hostName.isEmpty ()) {
			return 25;
		}
		
		// "mail.example:2525" gives 2525. "mail.example" or a non-numeric port gives 25.
		TokenHolder tokens = new TokenHolder (hostName, ":");
		if (tokens.getTokenCount () != 2) {
			return 25;
		}
		
		try {
			int answer = Integer.parseInt (tokens.getTokenAt (1));
			return answer;
		} catch (Throwable e) {
			return 25;
		}
	}
	
	
	public List <MXRecord> getLocalMX (String domain) {
		// If the local MX file is changed, then refresh it from the local file

		File mxFile = new File (System.getProperty ("local.mx.file", LOCAL_MX_FILE));
		if (! mxFile.exists ()) {
			return null;
		}
		
		// Rereads when the file was modified after the last read, or when no records are cached
		// because the previous read failed.
		if ((lastTimeLocalMXRead < mxFile.lastModified ()) || (localMXRecs == null)) {
			localMXRecs = readLocalMXFile (mxFile);
			lastTimeLocalMXRead = System.currentTimeMillis ();
		}
		
		// null here means the file exists but could not be read.
		if (localMXRecs == null) {
			return null;
		}
		
		List <MXRecord> answer = new ArrayList <MXRecord> ();
		for (MXRecord candidate: localMXRecs) {
			if (candidate.getDomainName ().equalsIgnoreCase (domain)) {
				// The flag is set on the cached records themselves, not on copies, so it persists
				// across calls.
				candidate.setLoadedFromLocalFile (true);
				answer.add (candidate);
			}
		}
		Collections.sort (answer);
		return answer;
	}
	

	
	
	private List <MXRecord> readLocalMXFile (File mxFile) {
		try {
			List <MXRecord> records = new ArrayList <MXRecord>();
			
			// Read the file 
			List <String> lines = TGlob.fileToList (mxFile, true);
			
			// For every line in the file...
			for (String oneLine : lines) {
				// Turn it into a record and save it to records list
				MXRecord aRec = new MXRecord ();
				// Lines that loadFromString rejects are skipped without notice.
				if (aRec.loadFromString (oneLine)) {
					records.add (aRec);
				}
			}
			
			return records;
		} catch (IOException e) {
			LoggingFW.log (40000, this, "Unable to read local MX file. Error: " + e.getMessage ());
		}
		return null;
	}
	

	
	/**
	 * Refresh this cache from the file. Current entries are only removed first if the switch
	 * "clear.local.dns.map.during.refresh" is true. 
	 */
	public void refresh (){
		
		String dnsFileName = System.getProperty ("local.dns.file", LOCAL_DNS_FILE);
		File localDnsFile = new File( dnsFileName);
		if (! localDnsFile.exists ()) {
			LoggingFW.log (10000, this, "No local DNS file found will use the default DNS server to resolve IP addresses. ");
			return;
		}
		
		Properties prop = new Properties();
	    try {
	        //Load
	        InputStream fis = new BufferedInputStream(new FileInputStream(localDnsFile));
	        prop.load(fis);

	        // Iterate through all entries
	        Enumeration <?> names = prop.propertyNames();
	        
	        
	        // Remove everything if switch is enabled
    	    if (System.getProperty ("clear.local.dns.map.during.refresh", "false").equalsIgnoreCase ("true")) {
    	    	dnsEntries.clear ();
    	    }

		    while(names.hasMoreElements()){
		    	String key = (String) (names.nextElement());
		    	if (key.trim ().length () == 0) continue;
		    	
		        String value = prop.getProperty (key);
		        
		        // Any spelling of ALL_DOMAINS is normalised to upper case. Other keys keep the
		        // case used in the file.
		        if (key.equalsIgnoreCase (ALL_DOMAINS))
		        	key = ALL_DOMAINS;
		        dnsEntries.put(key, value);
		    }
		    fis.close ();
		    
    	   
	      } catch(IOException ex) {
	    	  LoggingFW.log (30000, this, "Could not load local dns file for MX records");
	    	  return;
	      }
	}
	
	
	public void remove (String name) {
		// Removing an entry rewrites the whole file at once, while add does not.
		dnsEntries.remove (name);
		save ();
	}
	

	/**
	 * Save the loaded entries into the local DNS file (system property "local.dns.file", default {@value #LOCAL_DNS_FILE})
	 * @return true if successful or false if not
	 */
	
	public boolean save () {
		String dnsFileName = System.getProperty ("local.dns.file", LOCAL_DNS_FILE);
		File file = new File (dnsFileName);
		try {

			PrintWriter out;

			out = new PrintWriter(
					new BufferedWriter(
							new FileWriter( file)));

			// Keys come out in Hashtable order, not sorted. A tab separates name and value and the
			// header lines start with "#", which Properties.load in refresh skips as comments.
			Enumeration <String> allEntries = dnsEntries.keys ();
			out.println ("# Local Hosts File");
			out.println ("# This file is used to resolve MX records (and MX records ONLY) for different domains");
			out.println ("# Example:");
			out.println ("# yourLocalDomain.com   192.168.1.150");
			out.println ("# ");
			out.println ("# This means that if an email needs to be sent out to someone@yourLocalDomain.com SMTP server");
			out.println ("# will forward the message to an SMTP server listening on 192.168.1.150");
			out.println ("# IMPORATANT: Domain names MUST be entered in lower case letter if you modify this file manually.");
			
			
			while (allEntries.hasMoreElements()) {
				String name = allEntries.nextElement ();
				String value = dnsEntries.get (name);
				out.println (name + "\t" + value);
			}

			out.flush ();
			out.close ();
			
			// The listener is notified only after a successful write.
			if (saveListener != null) saveListener.aWatchFileSaved (file, 1);
			return true;
		} catch (IOException ex) { 
			LoggingFW.log (40000, this, ex.getMessage ());
			return false;
		}
	}


	
	public void setFileSaveListener (FileSaveListener listener) {
		saveListener = listener;
	}
	
	
}
