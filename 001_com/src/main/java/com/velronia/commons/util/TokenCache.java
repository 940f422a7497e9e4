/*
 * Issues random one-time tokens and keeps them in a single shared map keyed by token string. Each
 * issue stores a fresh entry stamped with its creation time, then drops entries older than ten
 * minutes; consume accepts a stored token once and refuses unknown, removed or already used ones.
 */
package com.velronia.commons.util;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

public class TokenCache {

	Hashtable<String, Token> entries = new Hashtable<String, Token>();
	
	private static TokenCache instance = null;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static TokenCache getInstance(){
		if ( instance == null ){
			instance = new TokenCache();
		}
		return instance;
	}
	
	public String issueToken(){
		byte[] seed = new byte[32];
		RANDOM.nextBytes(seed);
		String token = Digests.hashUtf8(Base64.getEncoder().encodeToString(seed));
		entries.put(token, new Token());
		purgeExpired();
		return token;
	}
	
	private TokenCache(){
		super();
	}

	public void purgeExpired(){

		final long now = System.currentTimeMillis();
		final long delta = 10 * 60 * 1000 ;// 10 minutes
		Token token = null;
		for ( Enumeration<String> e = entries.keys() ; e.hasMoreElements() ; ){
			String key = e.nextElement();
			token = entries.get(key);
			// With delta at 600000 ms, a token issued at time 0 is removed by any purge that runs
			// after 600000 ms.
			if ( token != null && token.issuedAt < now - delta ){
				entries.remove(key);
			}
		}
	}
	
	/**
	 * Checks if the token has never been used.
	 * Marks the token as used.
	 * 
	 * Represents the act of consuming the token.
	 */
	public boolean consume(final String token){
		Token t = entries.get(token);
		if ( t == null ){
			return false;
		}

		// Consume never checks age, so an unused token stays acceptable until some purge removes
		// it.
		if ( ! t.used ){
			t.used = true;
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * A token represents request identity.
	 */
	private static class Token{
		long issuedAt = System.currentTimeMillis();
		boolean used = false;
	}

}
