package com.velronia.wefmanager.auth;

import com.velronia.sradef.auth.PageServlet;
import com.velronia.sradef.settings.UserStore;
import com.velronia.util.ClientAddressResolver;
import com.velronia.sradef.backup.RestartManager;
import com.velronia.commons.util.logging.LoggingFW;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SessionTokenStore {
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private static String randomKeyPart() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
	
	private static class Token {
		
		String userName;
    long lastAccess = System.currentTimeMillis();
    long createdAt = lastAccess;
		String key = randomKeyPart() + (System.currentTimeMillis() - RestartManager.getInstance().getStartTime());
		String clientAddress;
		
		boolean isExpired() {
			if(lastAccess + 30 * 60 * 1000l < System.currentTimeMillis()) {
				return true;
			}
			return false;
		}
	}

	private Hashtable<String, Token> tokens = new Hashtable<String, Token>();
	
	private static SessionTokenStore instance = null;
	
	public String createToken(String user, String clientAddress) {
		Token t = new Token();
		t.userName = user;
		t.clientAddress = clientAddress;
		tokens.put(t.key, t);
		return t.key;
	}
	
	public boolean authenticateRequest(final HttpServletRequest hr, final PageServlet pageServlet) {
	
		// Did the servlet find the user?
		// If so, check if the level is 1 or more.
		String user = pageServlet.getTarget();
		if(user != null && pageServlet.getLevel() >=1) {
		 hr.getSession().setAttribute(StringDecoder.decode(""), user);
			return true;
		}
			
		
		// Negative, check request to see if there is token
		user = hr.getParameter(StringDecoder.decode(""));
		String pwd = hr.getParameter(StringDecoder.decode(""));
		String remoteClient = ClientAddressResolver.getClientAddress(hr);
		
		user = user==null ? user: user.trim();

		int result;  
		
		// does the token exist?
		String tokenUser = resolveToken(user, remoteClient);
		if (tokenUser == null) {
			
			// nope, check if it is a regular user/password
			if (user == null || pwd == null) {
				return false;
			}

			result = UserStore.getInstance().authenticate(user, pwd, hr);
			
		} else {
			
			// yup, get the access level
			final int level = UserStore.getInstance().getLevel(tokenUser);
			
			user = tokenUser;
			result = level;
			
			// pass the permission and name
			pageServlet.setTarget(user);
			pageServlet.setLevel(level);
		}

		// authenticated, record it in session
		if (result >= 1) {
			hr.getSession().setAttribute(StringDecoder.decode(""), user);
			return true;
		} 
		return false;
	}
	
	private String resolveToken(String key, String clientAddress) {
		
		if(key == null) {
			return null;
		}
		Token t = tokens.get(key);
		
		// not exists?
		if(t == null) {
			return null;
		}
		
		// expired?
		if(t.isExpired()) {
			tokens.remove(key);
			return null;
		}
		
		// same client?
		if(!t.clientAddress.equals(clientAddress)) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + clientAddress);
		}
		
		t.lastAccess = System.currentTimeMillis();
		return t.userName;
	}

  /**
   * SessionTokenStore is singleton 
   */
  public static SessionTokenStore getInstance() {
      if (instance == null) {
          instance = new SessionTokenStore();
      }
      return instance;
  }
  
  /** 
   * Private constructor prevents instantiation from other class.
   */
  private SessionTokenStore() {
  	
  	// Default token with empty key, address and user
  	Token t = new Token();
  	t.key = "";
  	t.clientAddress = "";
  	t.userName = "";
  	tokens.put(t.key, t);
  }
	
}
