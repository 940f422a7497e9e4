package com.velronia.commons.util.net;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.regex.RegexMatcher;

import unnamed.StringDecoder;

import java.io.IOException;
import java.io.InputStream;

public final class WhoisClient extends TextProtocolClient {
	public static final String REFERRAL_TAG = "";
	
	private static final String PREFIX_REFER = ""; 
	private static final String KEY_REFER_SERVER = ""; 
	private static final String KEY_WHOIS_SERVER = ""; 
	private static final String KEY_NO_MATCH = ""; 
	private static final String KEY_RIPE = ""; 
	private static final String KEY_APNIC = ""; 
	private static final String KEY_LACNIC = ""; 
	private static final String KEY_AFRINIC = ""; 
	private static final String KEY_ARIN = ""; 
	private static final String KEY_VERISIGN = ""; 

	public static final int WHOIS_PORT = 43;
	
	private static final String KEY_LOCAL = "";

	/**
	 * Sends the query to the connected server and returns the whole response.
	 *  
	 * @param query
	 * @return
	 * @throws IOException
	 */
	public String queryWhois( String query ) throws IOException {
		return readResponse( false, query );
	}
	
	/**
	 * Looks up the query. If no server is given, one is chosen from the query.
	 * Returns an empty result if there was an error.
	 *  
	 * @param query
	 * @param server the IP address or host name 
	 * @return
	 */
	public String lookup( final String query, final String server  ) {
		return lookupRecursive( query, server, 1 );
	}
	
	public WhoisClient() {
		setDefaultPort(WHOIS_PORT);
	}
	
	public InputStream openWhoisStream( String query ) throws IOException {
		return sendCommand( false, query );
	}
	
	/**
	 * Queries the server named in a referral and prepends a header to its response.
	 * Falls back to the previous response if the referral gave nothing.
	 *  
	 * @param query
	 * @param server
	 * @param depth
	 * @param previousResponse
	 * @param referTo
	 * @return
	 */
	private String followReferral( final String query, String server, int depth, String previousResponse, String referTo ){
		String str;
		if ( referTo.startsWith( KEY_WHOIS_SERVER ) )
		referTo = referTo.substring( 1 );
		
		if ( referTo.endsWith( KEY_WHOIS_SERVER ) )
		referTo = referTo.substring( 0, referTo.length() - 1 );
		
		str = lookupRecursive( query, referTo, depth + 1 );
		
		// str != null - Precaution.
		if ( str != null && ! str.equals( StringDecoder.d( "" ) ) ) {
			str = StringDecoder.d( "" ) + server + StringDecoder.d( "" ) + referTo + "\r\n\r\n" + str;
		}else{
			str = previousResponse;
		}
		return str;	
	}
	
	private String lookupRecursive( final String query, String server, int depth ) {
		String str;
		String query2;
		
		// Stop following referrals after five levels
		if ( depth > 5 )
		return StringDecoder.d( "" );
		
		query2 = query.toLowerCase( );
		try {
			// Only the fallback base server is asked for referrals
			boolean doReferal = false;
			if ( server == null || server.trim().length() == 0 ){
				if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = KEY_ARIN;
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = KEY_APNIC;
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = KEY_LACNIC;
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = KEY_LACNIC;
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
				
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = KEY_VERISIGN;
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
		
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = KEY_VERISIGN;
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = "";
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = "";
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = KEY_LOCAL;
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = "";
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = "";
				}
				else if ( query2. endsWith( StringDecoder.d( "" ) ) ){
					server = "";
				}
				
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
				else if ( query2.endsWith( StringDecoder.d( "" ) ) ){
					server = StringDecoder.d( "" );
				}
				else if ( FileUtils.isIpAddress( query2, true ) ){
					server = StringDecoder.d( "" );
				}
	
				else{
					doReferal = true;
				
					// This is the base server.
					server = StringDecoder.d( "" );
					server = StringDecoder.d( "" );
				}
			}
			
			connect( server );
				
			if ( server.equalsIgnoreCase( StringDecoder.d( "" ) ) )
				str = queryWhois( StringDecoder.d( "" ) + query2 );
			else if ( server.equals( KEY_LOCAL ) )
				str = queryWhois( query2 + StringDecoder.d( "" ) );
			else
			str = queryWhois( query2 );
			
			if ( ! doReferal )
				return str;

			String referTo;
			// Prefer to match the referral tag first.
			String temp = RegexMatcher.findFirst( str, StringDecoder.d( "" ) );
			if ( temp != null && temp.length() > 0 ) {
				temp = temp.substring( 16 );
				if ( temp != null && temp.length() > 0 ) {
					referTo = temp.substring( 14 );
					if ( ! referTo.equals( StringDecoder.d( "" ) ) && ! referTo.equalsIgnoreCase( server ) ){
						return followReferral( query2, server, depth, str, referTo );
					}
				}
			}
			
			// If the referral tag gives nothing, try the other patterns in turn.
			temp = RegexMatcher.findFirst( str, StringDecoder.d( "" ) );
			if ( temp != null && temp.length() > 0 ) {
				referTo = temp.substring( 14 );
				if ( ! referTo.equals( StringDecoder.d( "" ) ) && ! referTo.equalsIgnoreCase( server ) )
				return followReferral( query2, server, depth, str, referTo );
			}				
			
			temp = RegexMatcher.findFirst( str, StringDecoder.d( "" ) );
			if ( temp != null && temp.length() > 0 ) {
				referTo = temp.substring( 7 ).trim( );
				if ( ! referTo.equals( StringDecoder.d( "" ) ) && ! referTo.equalsIgnoreCase( server ) ){
					return followReferral( query2, server, depth, str, referTo );
				}
			}
			return str;
		} catch (IOException e) {
			// fall through to the empty result
		}
		return StringDecoder.d( "" );
	}
	
	
}
