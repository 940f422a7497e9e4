package com.velronia.commons.util;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <b>Class description</b>
 * <p>
 * Class <code>TokenRegistry</code> keeps the track of tokens to avoid repeat attacks.
 * <p>
 * After a token has been used once, the token is not valid and
 * one would need to request another key. Tokens expire after ten minutes.
 * 
 */
public class TokenRegistry
{
	private static TokenRegistry instance = null;
	private static final SecureRandom random = new SecureRandom();
	Hashtable<String, Token> tokens = new Hashtable<String, Token>();

	private static class Token
	{
		boolean used = false;
		long createTime = System.currentTimeMillis();
	}
	
	public void removeExpired()
	{
		int tenMinutes = 60 * 10 * 1000;
		for (Enumeration<String> en = tokens.keys(); en.hasMoreElements(); )
		{
			String k = en.nextElement();
			Token t;
			if ((t =  tokens.get(k)) != null)
			{
				if (t.createTime < System.currentTimeMillis() - tenMinutes)
				{
					tokens.remove(k);
				}
			}
		}
	}
	
	/**
	 * 
	 * Gives permission to consume a token. It returns FALSE unless the
	 * token has not been used
	 * 
	 * @param key
	 * @return TRUE: unused token, FALSE otherwise
	 */
	public boolean consumeToken(String key)
	{
		Token t = tokens.get(key);
		if (t == null) return false;
		if (t.used == false)
		{
			t.used = true;
			return true;
		}
		return false;
	}
	
	public static TokenRegistry getInstance()
	{
		if (instance == null) instance = new TokenRegistry();
		return instance;
	}
	
	/**
	 * Registers a token, valid for one time only
	 * 
	 * @return a token
	 */
	public String generateToken()
	{
		String s = Hashes.hashUtf8(System.currentTimeMillis() + "" + random.nextLong());
		tokens.put(s, new Token());
		removeExpired();
		return s;		
	}
	private TokenRegistry()
	{
		
	}
}
