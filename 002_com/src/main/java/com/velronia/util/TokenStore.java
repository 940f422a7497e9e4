package com.velronia.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton that hands out one-time tokens. Tokens older than ten minutes are dropped.
 */
public class TokenStore {

	private TokenStore() {

	}

	Hashtable<String, Token> tokens = new Hashtable<String, Token>();

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Marks the token as used. Returns true only the first time a known token is redeemed.
	 * 
	 * @param token
	 * @return
	 */
	public boolean redeemToken(String token) {
		Token entry = tokens.get(token);
		if (entry == null )
			return false;
		
		if ( ! entry.used ){
			entry.used = true;
			
			return true;
		}
		
		return false;
		
		
	}
	
	public void removeExpired(){
		int TEN_MINUTES = 600000;
		for (Enumeration<String> e = tokens.keys(); e.hasMoreElements(); ){
			String key = e.nextElement();
			Token entry = tokens.get(key);
			
			if ( entry == null )
			continue;
			
			if (entry.createdAt < System.currentTimeMillis() - TEN_MINUTES )
				tokens.remove(key);
				
		}
	}
	public String createToken() {
		byte[] seed = new byte[32];
		RANDOM.nextBytes(seed);
		String encryptedText = FileDigest.hash(new BigInteger(1, seed).toString(16)); 
		tokens
				.put(encryptedText,
						new Token());
		
		removeExpired();
		
		return encryptedText;
	}
	
	private static TokenStore instance = null;
	
	/**
	 * Retrieves the instance of this singleton class.
	 * 
	 * @return the instance of this class.
	 */
	public static TokenStore getInstance() {
		if (instance == null) {
			instance = new TokenStore();
		}
		
		
		return instance;
	}// method

}// class

class Token {
	long createdAt = 0;
	boolean used = false; 
	Token(){
		createdAt = System.currentTimeMillis();
		used = false;
	}
}
