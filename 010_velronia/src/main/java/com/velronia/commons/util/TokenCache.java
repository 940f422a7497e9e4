package com.velronia.commons.util;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

public class TokenCache {
	
	static class TokenEntry {
		long createdAt = System.currentTimeMillis();
		boolean consumed = false;
	}
	
	private static final SecureRandom RANDOM = new SecureRandom();

	Hashtable<String, TokenEntry> tokens = new Hashtable<String, TokenCache.TokenEntry>();

	private TokenCache() {
		super();
	}

	public void evictExpired() {
		// Evict any tokens that are older than 10 minutes
		int tenMinutes = 10 * ( 60 * 1000 );
		
		Enumeration<String> keys = tokens.keys();
		while( keys.hasMoreElements() ) {
			String key = keys.nextElement();
			TokenEntry te = tokens.get( key );
			if( te == null )
				continue;
			
			if( te.createdAt < ( System.currentTimeMillis() - tenMinutes ) ) {
				tokens.remove( key );
			}
		}
	}
	
	public String generateToken() {
		String data = ""+( System.currentTimeMillis() )+RANDOM.nextLong();
		String stampHash = HashUtil.hashText( data );
		tokens.put( stampHash, new TokenEntry() );
		
		// Remove expired tokens
		evictExpired();
		
		return stampHash;
	}

	private static TokenCache instance = null;
	public static TokenCache getInstance() {
		if( instance == null )
			instance = new TokenCache();
		
		return instance;
	}

	/**
	 * Consumes the given token and returns true if the token existed and had not been consumed yet. Otherwise returns false.
	 */
	public boolean consumeToken(String token) {
		TokenEntry te = tokens.get( token );
		if( te == null )
			return false;
		
		if( te.consumed == false ) {
			te.consumed = true;
			return true;
		}else{
			return false;
		}
	}
}
