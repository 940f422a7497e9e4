package com.velronia.commons.util.net;

import com.velronia.commons.util.regex.RegexUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Client for the WHOIS protocol. Besides plain queries it can follow
 * referrals from one whois server to the next.
 * </p>
 */
public final class WhoisClient extends WhoisClientBase
{
	// ----------------------------------------------------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------------------------------------------------
	public static final int          WHOIS_PORT   = 43;
	public static final String	     EMPTY_STRING = "";

	// ----------------------------------------------------------------------------------------------------------------
	// Streams
	// ----------------------------------------------------------------------------------------------------------------
	public InputStream           openWhoisStream(final String query) throws IOException { return(getInputStream(false, query));}


	// ----------------------------------------------------------------------------------------------------------------
	//
	// ----------------------------------------------------------------------------------------------------------------
	public WhoisClient()
	{
		setDefaultPort(WHOIS_PORT);
	}

	/**
	 * Execute whois query.
	 * @param search The string to search for
	 * @return whois server's response
	 * @throws IOException on I/O error
	 */
	public String queryWhois(final String search) throws IOException { return(query(false, search)); }

	// ================================================================================================================
	/**
	 * Queries the referred server. If it answers, its response is returned prefixed by
	 * both server names; otherwise the previous response is returned.
	 */
	private String followReferralLine(final String qry, final String server, final int level, final String prevResponse, final String nextWhois)
	{
		final String nextResponse = this.queryWithDepth(qry, nextWhois, level + 1);
		if (nextResponse == null || nextResponse.equals(unnamed.StringDecoder.decode(""))) return prevResponse;
		final StringBuilder buf = new StringBuilder(unnamed.StringDecoder.decode(""));
		buf.append(server);
		buf.append(unnamed.StringDecoder.decode(""));
    buf.append(nextWhois);
		buf.append("\r\n\r\n");
		buf.append(nextResponse);
		return buf.toString();
	}
	
 	/**
 	 * Queries a whois server for the given string. If no server is given, one is
 	 * chosen from the end of the search string. When the response refers to another
 	 * whois server, that server is queried as well, recursively, up to five levels.
 	 *
 	 * @param str The string to search for
 	 * @param knownWhois whois server to use, may be null or blank
 	 * @return the response, or the referred server's response if there was one
	 */
	public String queryRecursive(final String str, final String knownWhois)
	{
		return queryWithDepth(str, knownWhois, 1);
	}
	
	private String queryWithDepth(final String str, final String knownWhois, final int level)
	{
		if (level > 5) return unnamed.StringDecoder.decode("");
	
    String lWhois = EMPTY_STRING;
    String nextWhois;
    String search = str.toLowerCase();
    boolean recursive = true;
    if (knownWhois != null && knownWhois.trim().length() != 0)
    {
    	lWhois = knownWhois;
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = EMPTY_STRING;
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = EMPTY_STRING;
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {	
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else if (search.endsWith(unnamed.StringDecoder.decode("")))
    {
    	lWhois = unnamed.StringDecoder.decode("");
    }
    else
    {
    	lWhois = unnamed.StringDecoder.decode("");
    	recursive = false;
    }
    try
    {
   		this.setHost(lWhois);
   		final String E;
   		if(lWhois.equalsIgnoreCase(unnamed.StringDecoder.decode("")))
   		{
      		E = this.queryWhois(new StringBuilder(unnamed.StringDecoder.decode("")).append(search).toString());
   		}
   		else
   		{
   			E = this.queryWhois(search);
   		}
    // ==============================================================================================
    // Continue only if referrals are to be followed
    // ==============================================================================================
    if (!recursive) return E;
 
    nextWhois = RegexUtils.firstMatch(E, unnamed.StringDecoder.decode(""));
    if (nextWhois != null && nextWhois.length() > 0)
    {
    	final String tmpWhois = nextWhois.substring(16);
    	if (tmpWhois != null && tmpWhois.length() > 0)
    	{	
    		nextWhois = tmpWhois.substring(14);
    		if (!nextWhois.equals(unnamed.StringDecoder.decode("")))
    		{
    			return followReferralLine(search, lWhois, level, E, nextWhois);
    		}
    	}
    }
    nextWhois = RegexUtils.firstMatch(E, unnamed.StringDecoder.decode(""));
    if (nextWhois != null && nextWhois.length() > 0)
    {
    	nextWhois = nextWhois.substring(14);
    	if (!nextWhois.equals(unnamed.StringDecoder.decode("")))
    	{
    		return followReferralLine(search, lWhois, level, E, nextWhois);
    	}
    } 
    return E;
    }
    catch (IOException e)
    {
       return unnamed.StringDecoder.decode("");
    }
  }
}
