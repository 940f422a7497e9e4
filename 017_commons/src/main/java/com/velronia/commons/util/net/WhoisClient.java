package com.velronia.commons.util.net;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.regex.MatchingEngine;

import java.io.IOException;

import org.apache.commons.net.finger.FingerClient;
import java.io.InputStream;

/***
 * The WhoisClient class extends  FingerClient and encapsulates
 * the NICNAME/WHOIS protocol.  To use the class, simply establish a
 * connection and query with <code>query()</code> and then
 * disconnect:
 * <p>
 * <pre>
 * WhoisClient whois;
 *
 * whois = new WhoisClient();
 *
 * whois.connect(WhoisClient.DEFAULT_HOST);
 * System.out.print(whois.query("?"));
 * whois.disconnect();
 * </pre>
 ***/

public final class WhoisClient extends FingerClient
{
	private static final String CO_DOT_ZA_WHOIS = "whois.domains.co.za";
	private static final String CO_WHOIS = "whois.nic.co";
	private static final String SBS_WHOIS = "whois.nic.sbs";
	private static final String AUSTRALIAN_WHOIS = "whois.aunic.net";
	private static final String CANADIAN_WHOIS = "whois.cira.ca";
    /**
     * Same host as DOT_COM_WHOIS.
     */
    public static final String DEFAULT_HOST = "whois.internic.net";
    public static final int DEFAULT_PORT = 43;
	private static final String DOT_COM_WHOIS = "whois.internic.net";
	private static final String DOT_EDU_WHOIS = "whois.educause.net";
	private static final String DOT_ORG_WHOIS = "whois.publicinterestregistry.net";
	private static final String GODADDY_WHOIS = "whois.godaddy.com";
	private static final String INDIA_WHOIS = "whois.registry.in";
	private static final String JAPANESE_WHOIS = "whois.jprs.jp";

    /***
     * The default WhoisClient constructor.
     ***/
    public WhoisClient() {
    	// Used whenever connect is given only a host, including every lookup made by whoisQuery.
    	this.setDefaultPort(DEFAULT_PORT);
    }

	//=====================================================================
	//=====================================================================
	/***
     * Sends the passed in userInput string to the connected whois server
     * and returns an InputStream from which the server's response may be read.
     * <p>
     * @param userInput  A String to send to the connected host.
     * @return InputStream from which the server response can be read.
     * @exception IOException  on I/O errors.
     ***/
	public InputStream getInputStream(String userInput) throws IOException {
		return this.getInputStream(false, userInput);
	}

	//=====================================================================
	//=====================================================================
	/***
	 * Queries the forwarded host and prefixes its answer with a redirection note.
	 * Falls back to the original answer if the redirected query fails.
	 * 
	 * @param ip
	 * @param whoisServer
	 * @param recursiveCount
	 * @param answer
	 * @param forwardedHost
	 * @return the redirected answer, or the original answer
	 */
	private String handleRedirection( String ip, String whoisServer, int recursiveCount, String answer, String forwardedHost) {
		// Strips one leading and one trailing slash left over from a referral URL.
		if( forwardedHost.startsWith("/")) {
			forwardedHost = forwardedHost.substring(1);
		}
		
		if( forwardedHost.endsWith("/")) {
			forwardedHost = forwardedHost.substring(0, forwardedHost.length() -1);
		}
		
		// Each hop adds one to the depth. A null or "RecursiveError" result keeps the earlier
		// answer, so the sentinel never reaches the public caller.
		String finalAnswer = this.whoisQuery( ip, forwardedHost, recursiveCount +1);
		if( finalAnswer != null 
				&& ! finalAnswer.equals("RecursiveError")) {
			// For example "Redirected from whois.iana.org to whois.nic.de", a blank line, then the
			// new answer.
			finalAnswer = new StringBuilder("Redirected from ").append( whoisServer).append(" to ").append( forwardedHost).append("\r\n\r\n").append( finalAnswer).toString();
			return finalAnswer;
		} else {
			return answer;
		}
	}
	
    //=====================================================================
    //=====================================================================
    /***
     * Sends the passed in input string to the connected host. A
     * whois server must be connected in order for this method to work.
     * It returns the result to you as a String.
     * <p>
     * @param input  A String to send to the connected host.
     * @return A String containing the host's response.
     * @exception IOException  on I/O errors.
     ***/
	public String query(String input) throws IOException {
        return this.query( false, input);
	}
    
	//=====================================================================
    //=====================================================================
    /***
     * This utility method simply connects to the whois server of the
     * users choice, performs the query, and returns result to the user.
     * If no server is given, one is chosen based on the domain.
     * <p>
     * @param domain  The string for which to search.
     * @param uDesiredwhoisServer The whois server to query
     * @return The result of the whois query.
     ***/
    public String whoisQuery(String domain, String uDesiredwhoisServer) {
	    // Public lookups start at depth 1.
	    return this.whoisQuery(domain, uDesiredwhoisServer, 1);
    }

    //=====================================================================
	//=====================================================================
	/***
	 * This utility method simply connects to the whois server of the
	 * users choice, performs the query, and returns result to the user.
	 * <p>
	 * @param domain  The string for which to search.
	 * @param uDesiredwhoisServer The whois server to query
	 * @param recursiveCount The current redirection depth
	 * @return The result of the whois query.
	 ***/
    private String whoisQuery(String domain, String uDesiredwhoisServer, int recursiveCount) {
    	// At most five servers are queried in one redirect chain; the sixth call stops here.
    	if( recursiveCount > 5) {
    	    return "RecursiveError"; 
    	}
    	
    	/*
    	 * Ensure all entries are in lower case
    	 */
    	domain = domain.toLowerCase();
    	
        String whoisServer = uDesiredwhoisServer;
        boolean isDomainLookup = true;
    	boolean followReferrer = false;

    	/**
    	 * If the WHOIS server provided is null or blank, then we'll determine it
    	 */
    	if( whoisServer == null || whoisServer.trim().length() == 0) {      //Automatically determine correct whois server!

    	    if( domain.endsWith(".za.com")) { /* Must be above .com */
    	        whoisServer = "whois-service.virtualcloud.co";
    	    } else if( domain.endsWith(".com")) {
    	        whoisServer = DOT_COM_WHOIS;
    	    } else if( domain.endsWith(".net")) {
    	        whoisServer = DOT_COM_WHOIS;
    	    } else if( domain.endsWith(".org")) {
    	        whoisServer = DOT_ORG_WHOIS;
    	    } else if( domain.endsWith(".edu")) {
    	        whoisServer = DOT_EDU_WHOIS;
    	    } else if( domain.endsWith(".biz")) {
    	        whoisServer = "whois.neulevel.biz";
    	    } else if( domain.endsWith(".info")) {
    	        whoisServer = "whois.afilias.info";
    	    } else if( domain.endsWith(".us")) {
    	        whoisServer = "whois.nic.us";
    	    } else if( domain.endsWith(".uk")) {
    	        whoisServer = "whois.nic.uk";
    	    } else if( domain.endsWith(".ca")) {
    	        whoisServer = CANADIAN_WHOIS;
    	    } else if( domain.endsWith(".de")) {
    	        whoisServer = "whois.nic.de";
    	    } else if( domain.endsWith(".ws")) {
    	        whoisServer = "whois.nic.ws";
    	    } else if( domain.endsWith(".au")) {
    	        whoisServer = AUSTRALIAN_WHOIS;
    	    } else if( domain.endsWith(".jp")) {
    	    	whoisServer = JAPANESE_WHOIS;
    	    } else if( domain.endsWith(".in")) {
    	    	whoisServer = INDIA_WHOIS;
    	    } else if( domain.endsWith(".sbs")) {
    	    	whoisServer = SBS_WHOIS;
    	    } else if( domain.endsWith(".co")) {	
    	    	whoisServer = CO_WHOIS;
    	    } else if( domain.endsWith(".co.za")) {	
    	    	whoisServer = CO_DOT_ZA_WHOIS;
    	    } else if( domain.endsWith(".buzz")) {	
    	    	whoisServer = GODADDY_WHOIS;
    	    } else if( domain.endsWith(".nu")) {	
    	    	whoisServer = "whois.nic.nu";
    	    } else if( domain.endsWith(".nyc")) {	
    	    	whoisServer = "whois.nyc";
    	    } else {
    	        // IP addresses go to ARIN and are never followed to a referral.
    	        if( TGlob.isValidIP( domain, true)) { // true = allow ":" ie., IPV6 formats
	            	whoisServer = "whois.arin.net";
	                isDomainLookup = false;
	            } else {
	    	    	// Unknown suffixes start at IANA and are the only lookups that follow
	    	    	// referrals.
	    	    	followReferrer = true;
	                whoisServer = "whois.arin.net";
	                whoisServer = "whois.iana.org";
	            }
    	    }
	    }

    	try {
        	connect(whoisServer);
        	String answer;
        	// Some servers need their own query syntax: ARIN gets a "+ " prefix and JPRS gets a
        	// "/e" suffix.
        	if( whoisServer.equalsIgnoreCase("whois.arin.net")) {
        		answer = query("+ " + domain);
        	} else if( whoisServer.equals( JAPANESE_WHOIS)) {
        		answer = query(domain + "/e");
        	} else {
        		answer = query(domain);
        	}
        	
        	// A caller-supplied server, a known suffix or an IP lookup returns the first answer
        	// unchanged.
        	if( ! followReferrer || ! isDomainLookup) {
        		return answer;
        	}

        	// Look for something like: ReferralServer: whois://whois.lacnic.net
        	String forwardedHost = MatchingEngine.extract(answer, "ReferralServer: whois[\\S]*");
        	if( forwardedHost != null && forwardedHost.length() > 0) { 
        		forwardedHost = forwardedHost.substring(16); // Skip the leading "ReferralServer: "
        		if( forwardedHost != null && forwardedHost.length() > 0) {
        			forwardedHost = forwardedHost.substring(14);
        			
        			// Referrals to ARIN or back to the same server are ignored, which keeps the
        			// chain from looping.
        			if( ! forwardedHost.equals( "whois.arin.net") && ! forwardedHost.equalsIgnoreCase( whoisServer)) {
        				return handleRedirection( domain, whoisServer, recursiveCount, answer, forwardedHost);
        			}
        		}
        	}

        	// Now look for something like: Whois Server: whois.neulevel.biz
        	forwardedHost = MatchingEngine.extract(answer, "Whois Server: whois[\\S]*"); 
        	if( forwardedHost != null && forwardedHost.length() > 0) { 
        		// For example "Whois Server: whois.neulevel.biz" becomes "whois.neulevel.biz".
        		forwardedHost = forwardedHost.substring(14); // First 14 may be "Whois Server: " ie., "Whois Server: whois2.arin.net:43"
        		
    			if( ! forwardedHost.equals( "whois.arin.net") && ! forwardedHost.equalsIgnoreCase( whoisServer)) {
    				return handleRedirection( domain, whoisServer, recursiveCount, answer, forwardedHost);
    			}
        	}

        	// Now look for something like: refer:  whois.restena.lu
        	forwardedHost = MatchingEngine.extract(answer, "refer:[\\s]*[\\S]*");
        	if( forwardedHost != null && forwardedHost.length() > 0) {
        		// Skips "refer:" plus one whitespace character; trim drops the rest. For example
        		// "refer:        whois.denic.de" becomes "whois.denic.de".
        		forwardedHost = forwardedHost.substring(7);
        		forwardedHost = forwardedHost.trim();
        		
            		// Unlike the two checks above, a match here ends the lookup either way.
            		if( forwardedHost.equals( "whois.arin.net") || forwardedHost.equalsIgnoreCase( whoisServer)) {
            			return answer;
            		} else {
            			return handleRedirection( domain, whoisServer, recursiveCount, answer, forwardedHost);
            		}
        	}        	
        	return answer;
        	
        } catch(IOException ex) {
        	// I/O failures become this text instead of an exception, also when reached during a
        	// redirect.
        	return "Could not connect to WHOIS server";
        }
	}    

}
