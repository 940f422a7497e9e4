package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**

 Implements a class to query the DNS for MX records 

**/
public class DNSLookup
{
	/**
	 * Created on the first getInstance call. The class keeps no per-instance state, so every
	 * caller shares this one object.
	 */
	private static DNSLookup instance = null;
	/**
	 * These are sentinel values placed in result lists. Callers compare with equals, so a record
	 * whose text is exactly "NOTFOUND" or "ERROR" reads as a failure.
	 */
	public static final String NOT_FOUND = "NOTFOUND";
	public static final String ERROR = "ERROR";
	private static final String CLASS_NAME = "com.velronia.commons.util.net.DNSLookup";
	/**
	 * Created on first use by the MX sorts and shared afterwards.
	 */
	private static MXComparator mxComparator = null;
	
    // private for singleton usage
    private DNSLookup()
    {
    }
    
    
	public static DNSLookup getInstance()
	{
		if ( instance == null ) 
		instance = new DNSLookup();
		return instance;
	}


	/**
	 * UTILITY METHOD 
	 * 
	 * Will first lookup the local DNS file (see {@link com.velronia.commons.util.net.LocalDNS} for details)
	 * then will try to lookup the MX record from the given DNS server.
	 * Once the MX server is determined, will issue a second lookup to get the IP of the corresponding 
	 * MX server
	 * In case of errors, or no record found will return a blank ip.
	 * @param dnsServer IP Address of the DNS server to use
	 * @param domainOntldName domain name who's actual destination we want to resolve.
	 * @return Returns the IP of the actual server associated with the default MX server (the result of the MX lookup)
	 * If the MX server is not found will return a blank string.
	 */
	public static String getIpFromMXRecord(String dnsServer, String domainOntldName)
	{
		//--------------------------------------------------------
		// 0 - Query the Local DNS to see if we can just reply with that
		//--------------------------------------------------------
		String s = LocalDNS.getInstance().getIP(domainOntldName);
		// A local entry wins over any DNS answer. getIP returns "" when there is none.
		if ( s.length() > 0 ) return s;

		//--------------------------------------------------------
		// 1 - Query the DNS for the MX record
		//--------------------------------------------------------
		String tmpServer = DNSLookup.getInstance().lookupMX(dnsServer, domainOntldName);
		// lookupMX goes through the cache and returns the first non-sentinel MX value in the order
		// the DNS or cache gave. Only that one host is tried here, with no priority sorting.
		if ( tmpServer == null || tmpServer.length() == 0 || tmpServer.equals(DNSLookup.ERROR) || tmpServer.equals(DNSLookup.NOT_FOUND) ) return "";
		// "10 mx.example" becomes "mx.example". Without a space, indexOf gives -1 and the whole
		// string is kept.
		tmpServer = tmpServer.substring(tmpServer.indexOf(" ") +1, tmpServer.length());
		LoggingFW.log(10000, CLASS_NAME, "Mail server = " + tmpServer);

		//--------------------------------------------------------
		// 2 - Query the DNS for the IP record for the above MX Server
		//--------------------------------------------------------
		String ipForMailServer = DNSLookup.getInstance().lookupA(dnsServer, tmpServer);
		// lookupA can return NOT_FOUND or ERROR as well as "", so all three mean no address.
		if ( ipForMailServer == null || ipForMailServer.length() == 0 || ipForMailServer.equals(DNSLookup.ERROR) || ipForMailServer.equals(DNSLookup.NOT_FOUND) ) 
		{
			LoggingFW.log(10000, CLASS_NAME, "Could not resolve an IP address for " + tmpServer);
			return  "";
		}
		LoggingFW.log(10000, CLASS_NAME, "MX IP = " + ipForMailServer);

		//--------------------------------------------------------
		// 3 - Return the mail server
		//--------------------------------------------------------
		return ipForMailServer;
	}
	
	/**
	 * UTILITY METHOD 
	 * 
	 * Will first lookup the local DNS file (see {@link com.velronia.commons.util.net.LocalDNS} for details)
	 * then will try to lookup all MX records from the given DNS server.
	 * Once the MX servers are determined, will issue a second lookup to get the IPs of each 
	 * MX server
	 * @param dnsServer IP Address of the DNS server to use
	 * @param domainOrTld domain name who's actual destination we want to resolve.
	 * @return Returns a list of MXRecord instances, one per IP found, sorted by MX priority.
	 * If nothing is found will return an empty list.
	 */
	public static ArrayList getAllIpFromMXRecord(String dnsServer, String domainOrTld)
	{
		ArrayList resultRecord = new ArrayList(10);

		//--------------------------------------------------------
		// 0 - Query the Local DNS to see if we can just reply with that
		//--------------------------------------------------------
		String s = LocalDNS.getInstance().getIP(domainOrTld);
		if ( s.length() > 0 ) 
		{
			// A local entry bypasses the DNS entirely. It is reported as one record with priority
			// 10, using the domain itself as the host name.
			MXRecord newRec = new MXRecord(10, domainOrTld, domainOrTld, s );
			resultRecord.add(newRec);
			return resultRecord;
		}
		
		//--------------------------------------------------------
		// 1 - Query the DNS for the MX record
		//--------------------------------------------------------
		String[] type = {"MX"};
		// useCache is false, so this always queries the DNS and never fills the cache.
		ArrayList tmpServer = DNSLookup.getInstance().lookupAll(dnsServer, domainOrTld, type, false);
		
		if ( mxComparator == null )
		mxComparator = new MXComparator();
		// Records are added in this sorted order, so the returned list keeps the comparator's
		// order.
		Collections.sort(tmpServer, mxComparator);
				
		//--------------------------------------------------------
		// 2 - Query the DNS serving the A record for each MX server
		//--------------------------------------------------------
		for ( int i=0; i<tmpServer.size(); i++ )
		{
			// Create a new MXRecord instance
			MXRecord aRec = new MXRecord();

			// Extract the host name
			String mx = (String) tmpServer.get(i);  
			if ( mx == null || mx.length() == 0 || mx.equals(DNSLookup.ERROR) || mx.equals(DNSLookup.NOT_FOUND) ) 
			continue;
			// An MX value reads "priority host": "10 mx.example" gives host "mx.example" and
			// priority 10.
			String mailServer = mx.substring(mx.indexOf(" ") +1, mx.length());
			aRec.setDomainName(domainOrTld);
			aRec.setHostName(mailServer);
			try
			{
				aRec.setPriority(Integer.parseInt(mx.substring(0, mx.indexOf(" ") )));
			}
			catch ( NumberFormatException e )
			{
				// If a priority can not be parsed set it to 10
				aRec.setPriority(10);
				LoggingFW.log(30000, CLASS_NAME, "Invalid priority found for MX record. " + mx);
			}

			// Use the A record of the Mail Server to get the IP
			type = new String[1];
			type[0] = "A";
			// One MX host can resolve to several addresses, and each usable one becomes its own
			// MXRecord with the same priority and host name. A host with no usable A record adds
			// nothing.
			ArrayList allARecords = DNSLookup.getInstance().lookupAll(dnsServer, mailServer, type, false );
			for ( int j=0; j<allARecords.size(); j++)
			{
				String a = (String) allARecords.get(j);
				if ( a == null || a.length() == 0 || a.equals(DNSLookup.ERROR) || a.equals(DNSLookup.NOT_FOUND) ) 
				continue;
				// The record goes into the list by reference, so it must not change after this
				// add. Otherwise every entry would end up with the last IP.
				aRec.setIp(a);
				resultRecord.add(aRec);

				// This line is very important; it creates a new instance of MXRecord for the next MX IP found
				aRec = new MXRecord(aRec.getPriority(), aRec.getDomainName(), aRec.getHostName(),""); 
			}
		}
		
		//--------------------------------------------------------
		// #4 - Return to the caller
		//--------------------------------------------------------
		return resultRecord;
	}	

	
	/**
	 * UTILITY METHOD 
	 * 
	 * Will first lookup the local DNS file (see {@link com.velronia.commons.util.net.LocalDNS} for details)
	 * then will try to lookup the MX record from the given DNS server.
	 * Once the MX server is determined, will issue a second lookup to get the IP of the corresponding 
	 * MX server
	 * @param dnsServer IP Address of the DNS server to use
	 * @param domainName domain name who's actual destination we want to resolve.
	 * @return Returns the IPs of all MX servers sorted by priority for the given domain. If no records are found will return an empty collection.
	 */
	public static ArrayList getAllIpFromMXRecordOld(String dnsServer, String domainName)
	{
		// This list holds plain address strings rather than MXRecord instances, so host and
		// priority are not kept.
		ArrayList resultRecord = new ArrayList(10);

		//--------------------------------------------------------
		// 0 - Query the Local DNS to see if we can just reply with that
		//--------------------------------------------------------
		String s = LocalDNS.getInstance().getIP(domainName);
		if ( s.length() > 0 ) 
		{
			// A local entry comes back as the single address.
			resultRecord.add(s);
			return resultRecord;
		}
		
		//--------------------------------------------------------
		// 1 - Query the DNS for the MX record
		//--------------------------------------------------------
		String[] type = {"MX"};
		ArrayList tmpServer = DNSLookup.getInstance().lookupAll(dnsServer, domainName, type, false);
		
		if ( mxComparator == null )
		mxComparator = new MXComparator();
		Collections.sort(tmpServer, mxComparator);
		
		// Use this BLOCK to debug
		for ( int i=0; i<tmpServer.size(); i++ )
		{
			LoggingFW.log(10000, CLASS_NAME, tmpServer.get(i).toString());
		}
				
		//--------------------------------------------------------
		// 2 - Query the DNS serving the A record for each MX server
		//--------------------------------------------------------
		for ( int i=0; i<tmpServer.size(); i++ )
		{
			String mx = (String) tmpServer.get(i);  
			if ( mx == null || mx.length() == 0 || mx.equals(DNSLookup.ERROR) || mx.equals(DNSLookup.NOT_FOUND) ) 
			{
				resultRecord.add("");
			}
			mx = mx.substring(mx.indexOf(" ") +1, mx.length());
			type = new String[1];
			type[0] = "A";
			ArrayList allARecords = DNSLookup.getInstance().lookupAll(dnsServer, mx, type, false );
			for ( int j=0; j<allARecords.size(); j++)
			{
				String a = (String) allARecords.get(j);
				if ( a == null || a.length() == 0 || a.equals(DNSLookup.ERROR) || a.equals(DNSLookup.NOT_FOUND) ) {
					continue;
				}
				resultRecord.add(a);
			}
		}
		
		//--------------------------------------------------------
		// #4 - Return to the caller
		//--------------------------------------------------------
		return resultRecord;
	}	

	
	/**
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.DNSLookup#lookupAll(String, String, String[], boolean)
	 */
	public String lookup(String dnsHostName, String domainName, String[] type )
	{
		// The three-argument lookupAll reads and writes the cache.
		ArrayList result = lookupAll(dnsHostName, domainName, type);
		if ( result == null || result.size() == 0 )
		return "";
		String ip = "";
		// The first real value is returned. Sentinels are remembered, so if nothing else turns up
		// the last NOT_FOUND or ERROR seen is returned; "" comes back only for an empty list.
		for ( int i=0; i<result.size(); i++ )
		{
			String tip = (String) result.get(i);
			if ( tip.equals(ERROR) || tip.equals(NOT_FOUND) )
			{
				ip = tip;
				continue;
			}
			return tip;
		}
		return ip;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.velronia.commons.util.net.DNSLookup#lookupAll(String, String, String[], boolean)
	 */
	public ArrayList lookupAll(String dnsHostName, String domainName, String[] type)
	{
		return lookupAll(dnsHostName, domainName, type, true);
	}


	
	/**
	
	Will lookup all instances of the given record (MX, NS, CNAME, etc.). The information is 
	returned as a string which can then be parsed by the caller. Information will be returned as 
	returned by the DNS. No formatting will be provided. This method directly utilizes the JNDI 
	lookup capability of JAVA 
	@param dnsHostName Host name of dns to query. Write in the IP address whenever possible as 
	doing this will reduce lookup time. Multiple hosts may be separated by commas.
	@param domainName Domain name to query for.
	@param type An array of strings indicating the type of record 
	to search for. Indicate multiple entries if searching for multiple types at the same time. 
	Note: some DNS do not support multiple entries in this array and will generate error. 
	@param useCache when true, MX, A and TXT records are read from and stored in the DNS cache
	@return Returns a list of String instances from the DNS. Will 
	never return null. Contains NOT_FOUND when nothing is found and ERROR when errors occur. 
	**/
	public ArrayList lookupAll(String dnsHostName, String domainName, String[] type, boolean useCache )
	{
		//=============================================================
		// #0 - Setup the default values
		//=============================================================
		int rType = TYPE_NONE; 
		ArrayList result = new ArrayList(10);
		
		//=============================================================
		// #1 - Search in the cache to see if the information is already known. 
		//=============================================================
		
		// We can only cache MX, A and TXT records. 
		if ( type != null && type.length > 0 )
		{
			// Only type[0] selects the cache. rType stays TYPE_NONE unless useCache is true and
			// type[0] is MX, A or TXT, which also stops the cache writes below.
			if ( type[0].equals("MX") && useCache )
			{
				rType = TYPE_MX;
				ArrayList aRec = DNSCacheManager.getInstance().getMXRecords(domainName);
				// A cached MX list is returned directly and skips the NOT_FOUND fallback used for
				// live answers.
				if ( aRec != null )
				return aRec;
			}
			else if ( type[0].equals("A") && useCache )
			{
				rType = TYPE_A;
				// The A cache holds one address, so a cache hit returns a one-element list even
				// when the DNS had several.
				String oneIp = DNSCacheManager.getInstance().getARecord(domainName);
				if ( oneIp != null )
				{
					result.add(oneIp);
					return result;
				}
			}
			else if ( type[0].equals("TXT") && useCache )
			{
				rType = TYPE_TXT;
				String oneIp = DNSCacheManager.getInstance().getTXTRecord(domainName);
				if ( oneIp != null )
				{
					result.add(oneIp);
					return result;
				}
			}
		}
	
	
		//=============================================================
		// #2 - Information was not found in the cache, will now engage the DNS
		//=============================================================
		try
		{
			//=============================================================
			// A - IMPORTANT: HERE WE DECLARE THAT WE WANT TO INTERACT WITH A DNS SERVER
			//=============================================================
			String lastValue = "";
			// An empty name means the query is for the domain already in the provider URL.
			String attribName = "";
			// A blank server falls back to the default.dns.server property. If that is unset too,
			// only the hostless URL is built.
			if ( dnsHostName == null || dnsHostName.trim().length() == 0 )
			dnsHostName = System.getProperty("default.dns.server", "" );
			LoggingFW.log(10000, this, "DNS Server = " + dnsHostName);
			String urlStr =  buildDnsUrl(dnsHostName, domainName);
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			env.put(Context.PROVIDER_URL, urlStr);
			// The initial timeout is in milliseconds; retries is the number of further attempts
			// per server.
			env.put("com.sun.jndi.dns.timeout.initial", "2000");
			env.put("com.sun.jndi.dns.timeout.retries", "4");

			
			//=============================================================
			// B - GET THE ATTRIBUTES. Note: attribName is blank, which is fine
			//=============================================================
			DirContext ictx = new InitialDirContext(env);
			// type is passed as the list of attribute IDs. With several types, all values land in
			// one list with no type label.
			Attributes attributes = ictx.getAttributes(attribName, type);
			NamingEnumeration all = attributes.getAll();
			while(all.hasMore()) 
			{
				Attribute attr = (Attribute) all.next();
				NamingEnumeration values = attr.getAll();
				while(values.hasMore()) 
				{
					// Values are kept as the DNS formats them, e.g. "10 mx.example" for MX.
					lastValue = values.next().toString();
					result.add(lastValue);
					if ( useCache )
					{
						if ( rType == TYPE_MX ) 
						DNSCacheManager.getInstance().addMXRecord(domainName, lastValue);
						else if ( rType == TYPE_A )
						DNSCacheManager.getInstance().addARecord(domainName, lastValue);
						else if ( rType == TYPE_TXT )
						DNSCacheManager.getInstance().addTXTRecord(domainName, lastValue);
					}
				}
			} 
			
			//=============================================================
			// Return the result to caller
			//=============================================================
			if ( result.size() == 0 )
			result.add(NOT_FOUND);
			return result;
		}
		
		catch(NamingException e)
		{
			// CommunicationException and timeout failures are NamingExceptions too, so an
			// unreachable DNS server ends up here. It yields NOT_FOUND with no log entry; ERROR
			// only comes from the generic handler below.
			result.add(NOT_FOUND);
			return result;
		}
		catch(Exception e)
		{
			LoggingFW.log(40000, this, "Error occurred while communicating with the DNS: " + e.getMessage() );
			// Failures other than naming errors are logged at level 40000 and reported as ERROR.
			result.add(ERROR);
			return result;
		}
	}

    /**
     * Lookup the IP (A record) for a specific domain
     * @param dnsHostName Address of the host which is to act as the dns server
     * @param domainName Name of domain to lookup
     * @return IP Address of the domain or an empty string. Will never return null.
     */
    public String lookupA(String dnsHostName, String domainName)
    {
	    String[] type = {"A"};
	    // The result may be "", NOT_FOUND or ERROR; callers test all three.
	    return lookup(dnsHostName, domainName, type);
    }

    /**
     * Lookup the CNAME (Canonical Name) record for the given domain name
     * @param dnsHostName Address of the host which is to act as the dns server
     * @param domainName Name of domain to lookup
     * @return Canonical name or an empty string. Will never return null.
     */
    public String lookupCNAME(String dnsHostName, String domainName)
    {
	    String[] type = {"CNAME"};
	    return lookup(dnsHostName, domainName, type);
    }

    /**
     * Lookup the MX (Mail Exchange) record for the given domain name
     * @param dnsHostName Address of the host which is to act as the dns server
     * @param domainName Name of domain to lookup
     * @return MX record of the mail server or an empty string. Will never return null.
     */
    public String lookupMX(String dnsHostName, String domainName)
    {
	    String[] type = {"MX"};
	    return lookup(dnsHostName, domainName, type);
    }

	/**
	* Lookup all MX (Mail Exchange) records for the given domain name
	* @param dnsHostName Address of the host which is to act as the dns Server
	* @param domainName Name of domain to lookup
	* @return List of MX records. Will never return null.
	*/
   public ArrayList lookupAllMX(String dnsHostName, String domainName)
   {
	   String[] type = {"MX"};
	   // Unlike getAllIpFromMXRecord, this reads and writes the cache.
	   return lookupAll(dnsHostName, domainName, type);
   }

	/**
	* Lookup the DNS Server record for the given domain name
	* @param dnsHostName Address of the host which is to act as the dns Server
	* @param domainName Name of domain to lookup
	* @return Name of the DNS server or an empty string. Will never return null.
	*/
   public String lookupNS(String dnsHostName, String domainName)
   {
	   String[] type = {"NS"};
	   return lookup(dnsHostName, domainName, type);
   }

    
    /**
     * Lookup the TXT (Text description) record for the given domain name
     * @param dnsHostName Address of the host which is to act as the dns server
     * @param domainName Name of domain to lookup
     * @return Any text entries for the domain or an empty string. Will never return null.
     */
    public String lookupTXT(String dnsHostName, String domainName)
    {
	    String[] type = {"TXT"};
	    return lookup(dnsHostName, domainName, type);
    }

    
    
    /**
    Tester application 
    @param arg None required
    **/
    public static void main(String[] arg)
    {
	    // A blank server means the default DNS server is used.
	    ArrayList allARecord = DNSLookup.getAllIpFromMXRecord("", "bravo.example");
		
	    System.out.println("-------------------- MX FOR Alpha ---------------");
	    for ( int i=0; i<allARecord.size(); i++ )
	    {
		    System.out.println(allARecord.get(i).toString() );
	    }
		
		// Loop until x is entered, Use this to generate quick lookups 
	    String answer = "aol.com";
		while (true)
		{
			// The previous answer is offered as the default; "x" ends the loop.
			answer = TGlob.prompt("Enter a domain name: " , answer);
			if ( answer.equals("x") )
			return;
			
			allARecord = DNSLookup.getAllIpFromMXRecord("", answer);
			
			for ( int i=0; i<allARecord.size(); i++ )
			{
				// The cast holds because getAllIpFromMXRecord adds only MXRecord instances.
				MXRecord r = (MXRecord) allARecord.get(i); 
				System.out.println("--------- Record " + (i+1) + " of " + allARecord.size() + " record for " + answer );
		    	System.out.println("Domain Name: " + r.getDomainName() );
		    	System.out.println("Host Name:   " + r.getHostName() );
		    	System.out.println("IP Address : " + r.getIp() );
		    	System.out.println("Priority   : " + r.getPriority() );
			}
		}
    }

	/**
	@param arg Options
	**/
	public static void main2(String[] arg)
	{

		// Tell SpamMarshall where the local DNS caches should be stored
		System.setProperty("local.dns.file", "/tutorial/java/Spaminator/demo/config/hosts.txt");
		
		
		// Repeat the MX lookup ten times
		for ( int i=0; i<10; i++ ) {
			String s = "IP = [" + DNSLookup.getIpFromMXRecord("", "aol.com") + "]";
			System.out.println(s );
			if ( i == 9 ) return;
		}
		
		try
		{
			String emails = TGlob.getFileContents("/testAddress.txt");
			
			LineNumberReader reader = new LineNumberReader(new StringReader(emails));
			while ( true )
			{
				String s = reader.readLine();
				int  pos = s.indexOf("@");
				if ( pos == -1 ) continue;
				s = s.substring(pos+1);
				String mx = DNSLookup.getInstance().lookupMX("", s); 
				if ( mx.equals(DNSLookup.NOT_FOUND) ) {
					System.out.println("NOT FOUND: " + s);
				}
				else if ( mx.equals(DNSLookup.ERROR) ) {	
					System.out.println("ERROR:     " + s);
				}
				else
				{
					System.out.print(".");
				}
			}
		}
		catch ( FileNotFoundException ex )
		{
			ex.printStackTrace();
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
		
		
	    String[] type = {"PTR"};
		if ( type != null )
		return;

	    // Do a lookup for some MX records 
	    DNSLookup.getInstance().lookupMX("", "aoldddddd.com");
	    ArrayList mxList = DNSLookup.getInstance().lookupAllMX("", "aoldddddd.com");
	    ArrayList allMX;
	    for ( int i=0; i<mxList.size(); i++ )
	    {
		    System.out.println("Answer = " + ((String) mxList.get(i)) );
	    } 
	    allMX = DNSLookup.getAllIpFromMXRecord("", "aol.com");
	    for ( int i=0; i<allMX.size(); i++ )
	    {
		    System.out.println("Answer = " + ((String) allMX.get(i)) );
	    } 
				

	    String dnsHost  = "10.24.136.5";
	    dnsHost  = "203.0.113.1";
	    dnsHost  = "203.0.113.2";
	    dnsHost  = "203.0.113.3";
	    dnsHost  = TGlob.prompt("DSN Server:", "");
		System.out.println("Using " + dnsHost + " as the DSN server");

	    System.out.println("Blank = " + DNSLookup.getInstance().lookupA(dnsHost, "")  );
	    System.out.println("Charlie = " + DNSLookup.getInstance().lookupA(dnsHost, "charlie.example")  );
	    System.out.println("Delta = " + DNSLookup.getInstance().lookupA(dnsHost, "delta.example")  );
	    System.out.println("A known spammer = " + DNSLookup.getInstance().lookupA(dnsHost, "10.113.0.203.list.dsbl.org")  );   
	    System.out.println("An unknown spammer DSBL= " + DNSLookup.getInstance().lookupA(dnsHost, "20.113.0.203.list.dsbl.org")  );	
	    System.out.println("-------------------------------------------------------------------------------------------");
	    System.out.println("MX for Echo = "       + DNSLookup.getInstance().lookupMX(dnsHost, "echo.example")  );
	    System.out.println("MX for Charlie = "  + DNSLookup.getInstance().lookupMX(dnsHost, "charlie.example")  );
	    System.out.println("MX for Mamma.com = "   + DNSLookup.getInstance().lookupMX(dnsHost, "mamma.com")  );
	    System.out.println("MX for foxtrot.example = "   + DNSLookup.getInstance().lookupMX(dnsHost, "foxtrot.example")  );
	    System.out.println("MX for Alpha = "    + DNSLookup.getInstance().lookupMX(dnsHost, "alpha.example")  );
	    System.out.println("MX for a garbage host = " + DNSLookup.getInstance().lookupMX(dnsHost, "asdfasdfasfasdfas.com")  );
	    System.out.println("CNAME for foxtrot.example = "   + DNSLookup.getInstance().lookupCNAME(dnsHost, "foxtrot.example")  );
	    System.out.println("CNAME for Alpha = "    + DNSLookup.getInstance().lookupCNAME(dnsHost, "alpha.example")  );
	    System.out.println("CNAME for Sun = "    + DNSLookup.getInstance().lookupCNAME(dnsHost, "sun.com")  );
	    System.out.println("-------------------------------------------------------------------------------------------" + TGlob.LINE_SEP + TGlob.LINE_SEP );
	    while (true)
	    {
		    String domain = TGlob.prompt("Enter a domain name or x for exit", "alpha.example");
		    if ( domain.equalsIgnoreCase("x") )
		    return;
	    	System.out.println("A for " + domain +  " = " + DNSLookup.getInstance().lookupA(dnsHost, domain )  );
	    	System.out.println("MX entry " + domain +  " = " + DNSLookup.getInstance().lookupMX(dnsHost, domain )  );
	    	System.out.println("MX IP " + domain +  " = " + DNSLookup.getInstance().getIpFromMXRecord(dnsHost, domain )  );
	    	System.out.println("----------------------------------------------------");
	    }
	}

    
    
    
    /**
    Tester application 
    @param args Options
    **/
   public static void main1(String[] args)
   {
       String name = "";
       String type = "A";

       if (args.length > 0)
           name = args[0];
       if (args.length > 1)
           type = args[1];

       try {
           Hashtable env = new Hashtable();
           env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
           env.put(Context.PROVIDER_URL, "dns://home5.bellatlantic.net/delta.example");
           DirContext ictx = new InitialDirContext(env);
           String attrIDs[] = { type };
           Attributes attributes = ictx.getAttributes(name, attrIDs);
           NamingEnumeration all = attributes.getAll();
           while(all.hasMore()) {
               Attribute attr = (Attribute) all.next();
               System.out.println("Attribute: " + attr.getID() );
               NamingEnumeration values = attr.getAll();
               while(values.hasMore()) {
                   System.out.println("Value: " + values.next());
               }
           } 
       } catch(Exception e) {
           System.out.println("Error: " + e);
       }
   }
   
   
   
   
   
   
   
   
   
   
   
   
   

	/**
	 * rType codes that choose which cache is written; TYPE_NONE writes nothing.
	 */
	private static final int TYPE_MX = 1;
	private static final int TYPE_A = 2;
	private static final int TYPE_TXT = 3;
	private static final int TYPE_NONE = 0;





	/**
	 * 
	 * HELPER METHOD: Will format the inputs to construct a DNS URL in the following manner:
	 * dns://{host}/{domain}
	 * @param host One or more DNS host 
	 * @param domain Domain to query for. This domain will be attached to all hosts
	 * @return Returns a URL suitable for JNDI DNS lookup
	 */
	private String buildDnsUrl(String host, String domain)
	{
		// A null or blank host list produces only the hostless URL.
		if ( host == null ) host = "";
		StringTokenizer tk = new StringTokenizer(host, ",");
		StringBuffer result = new StringBuffer(64);
		try
		{
			// One URL per comma separated host
			while ( tk.hasMoreTokens() )
			{
				String h = tk.nextToken().trim();
				// Each URL ends with a space because the provider URL is a space-separated list.
				// StringTokenizer skips empty fields, so "a,,b" yields two URLs.
				result.append("dns://").append(h).append("/").append(domain).append(" "); 
			}
		}
		catch ( Exception e )
		{
			LoggingFW.log(40000, this, "Error occurred while parsing DNS names. Input dns = " + host + ", domainName = " + domain + e.getMessage() );
			// On a parse failure the partial list is dropped, leaving only the hostless URL
			// appended below.
			result.setLength(0);
		}
		// A URL without a host, so the default host is used as a fallback
		result.append("dns://").append("").append("/").append(domain);
		return result.toString();
	}	
	
	

        /**
        Takes an IP and reverses its octets
        @param input Input IP address
        @return Returns the reversed IP address
        @throws InvalidInputException Generated when invalid IP addresses are passed. 
        **/
        public static String reverseIP(String input) throws InvalidInputException
        {
		int curIndex = 0;
		StringBuffer buffer = new StringBuffer(16);
		char[] cInput = input.toCharArray();

                // Will hold the result after parsing the input
		int[] allOctets = new int[4];

		try 
		{
			// parse every character in the input
			for (int i=0; i<input.length(); i++)
			{
				// If around a dot, update the current octet
				if ( input.charAt(i) == '.' )
				{
                        		// An empty part, as in "1..2.3", makes parseInt fail, which
                        		// becomes InvalidInputException.
                        		allOctets[curIndex] = Integer.parseInt(buffer.toString());
                        		buffer.setLength(0);
                        		curIndex++;

					// Failure condition
					if ( curIndex > 3 ) {
						throw new InvalidInputException(input + " is an invalid IP address");
					}
				}
				else {
					buffer.append(cInput[i]);
				}
			}

			// Failure condition
			if ( curIndex != 3 ) {
				throw new InvalidInputException(input + " is an invalid IP address");
			}
			// The last octet has no dot after it, so it is parsed once the loop ends.
			allOctets[curIndex] = Integer.parseInt(buffer.toString());
			buffer.setLength(0); 

			// Verify the integrity of the input
			for (int i=0; i<4; i++) {
				// parseInt accepts a sign, so "-1" gets this far and is rejected here.
				if ( allOctets[i] < 0 || allOctets[i] > 255 ) {
					throw new InvalidInputException(input + " is an invalid IP address");
				}
			}

                        // Construct the reverse IP
                        buffer.append(allOctets[3]).append(".").append(allOctets[2]).append(".").append(allOctets[1]).append(".").append(allOctets[0]);
		}
		catch ( NumberFormatException nfe )
		{
			throw new InvalidInputException(input + " is an invalid IP address");
		}
                return buffer.toString();
        }

}
