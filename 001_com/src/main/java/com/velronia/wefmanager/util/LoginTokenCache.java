package com.velronia.wefmanager.util;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.helper.AdminWorker;

import java.security.SecureRandom;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class LoginTokenCache {
    private static final class Token {
    	long lastAccessTime = System.currentTimeMillis();
    	long createdTime = lastAccessTime;
    	String token = newTokenValue();
    	String clientAddress;
    	String user;
    	boolean isExpired() {
    		if (lastAccessTime + (60 * 30 * 1000) < System.currentTimeMillis()) {
    			return true;
    		}
    		return false;
    	}
    }
    
    private Hashtable<String, Token> tokens = new Hashtable<String, Token>();
    
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();
    
    private static String newTokenValue() {
    	byte[] bytes = new byte[24];
    	TOKEN_RANDOM.nextBytes(bytes);
    	StringBuilder sb = new StringBuilder(bytes.length * 2);
    	for (byte b : bytes) {
    		sb.append(Character.forDigit((b >> 4) & 0xF, 16));
    		sb.append(Character.forDigit(b & 0xF, 16));
    	}
    	return sb.toString();
    }
    
    private static LoginTokenCache INSTANCE = null;
    
    /**
     * Returns the user name of a known, unexpired token, or null.
     * @param token
     * @param clientAddress
     * @return
     */
    private String resolveToken(String token, String clientAddress) {
    	if (token == null) {
    		return null;
    	}
    	
    	Token entry = tokens.get(token);
    	
    	// If the entry was not found, its a bad token. Stop
    	if (entry == null) {
    		return null;
    	}
    	
    	// If the item is expired, remove it from the cache. Stop
    	if (entry.isExpired()) {
    		tokens.remove(token);
    		return null;
    	}
    	
    	// A token used from a different address is only logged
    	if (!entry.clientAddress.equals(clientAddress)) {
    		LoggingFW.log(20000, (Object) this, StringDecoder.decode("") + clientAddress);
    	}
    	
    	entry.lastAccessTime = System.currentTimeMillis();
    	return entry.user;
    }
    
    private LoginTokenCache() {;
        Token ghost = new Token();
    	ghost.token = "";
    	ghost.clientAddress = "";
    	ghost.user = "";
    	
    	tokens.put(ghost.token, ghost);
    }
    
    public static LoginTokenCache getInstance() {
    	if (INSTANCE == null) {
    		INSTANCE = new LoginTokenCache();
    	}
    	return INSTANCE; 
    }
    
    /**
     * If successful, auto updates the user name and level of authentication. It also sets
     * a session variable to the user name being confirmed.
     * 
     * @param req
     * @param authState
     * @return
     */
    public boolean authenticateRequest(HttpServletRequest req, AdminWorker authState) {
		String userName = authState.getCurrentUserName();
		int effectiveLevel = 0;
		
		// If we already have a level set higher than 0, use it. Stop.
    	if (userName != null && authState.getAuthorizationLevel() >= 1) {
			req.getSession().setAttribute(StringDecoder.decode(""), userName);
    		return true;
    	}
    	
		userName = req.getParameter(StringDecoder.decode(""));
		String pwd = req.getParameter("");
		String clientAddress = ClientAddressResolver.getClientAddress(req);
		if (userName != null) {
			userName = userName.trim();
		}
		
    	// Resolve the token. If a token is available, the user is not asked for a password
    	String validatedUser = resolveToken(userName, clientAddress);
    	if (validatedUser == null) {
    		// No valid token. Fall back to the user name and password
    		if (userName == null || pwd == null) {
    			return false;
    		}
    		
	    	effectiveLevel = SecurityManager.getInstance().checkUser(userName, pwd, req.getRemoteAddr());
    	} else {
    		userName = validatedUser;
    		effectiveLevel = SecurityManager.getInstance().getUserLevel(userName);
    		authState.setCurrentUserName(userName);
			authState.setAuthorizationLevel(effectiveLevel);
    	}
    	
    	if (effectiveLevel >= 1) {
			req.getSession().setAttribute(StringDecoder.decode(""), userName);
			return true;
    	}
    	return false;
    }
    
    /**
     * Creates a new token for the given user that was validated under the given
     * client address.
     * @param username
     * @param clientAddress
     * @return
     */
    public String createToken(String username, String clientAddress) {
        Token myToken = new Token();
    	myToken.user = username;
    	myToken.clientAddress = clientAddress;
    	tokens.put(myToken.token, myToken);
    	
    	return myToken.token;
    }
}
