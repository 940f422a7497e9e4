package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesEncrypter;
import com.velronia.commons.util.Base64;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 *  This class is responsible for creating and reading encrypted cookies that will hold profile user id 
 *  and security level
 *
 */
public class CookieLogin {
	
	/**
	 * JSON field names. Writing and reading must use the same keys.
	 */
	private static final String CF_SECURITY_LEVEL = "euSecLevel";
	private static final String CF_UID = "euUid";
	private static final String CF_EXTRA = "euExtra";
	/**
	 * The same key both encrypts and decrypts, so changing it makes every existing cookie
	 * unreadable.
	 */
	private static final String ENC_PWD = "<COOKIE_ENCRYPTION_KEY>"; 
	
	public CookieLogin(){
		super();
	}
	
	/**
	 * Assign a new encrypted cookie with user and security level
	 * 
	 * @param response HttpServlet Response object
	 * @param cookieName Name that should be given to the cookie
	 * @param uid UserId of the user
	 * @param extra Any additional info that can be placed in the cookie
	 * @param secLevel Security level of the user
	 * @param expDays Cookie should expire after how many days? Setting it to 0 will remove the cookie as soon as the browser is closed 
	 * @return true if successful, false otherwise
	 */
	public boolean assignCookie(HttpServletResponse response, String cookieName, String uid, String extra, int secLevel, int expDays){
		Map<String, String> map = new HashMap<String, String>();
		map.put(CF_UID, uid);
		map.put(CF_SECURITY_LEVEL, "" + secLevel);
		// A null extra is stored as an empty string, so the reader always finds the key.
		map.put(CF_EXTRA, extra != null ? extra : "");
		
		JSONObject jObj = new JSONObject(map);
		String jsonString = jObj.toString();
		
		try {
			// Order is JSON, then AES with ENC_PWD, then Base64 of the UTF-8 bytes.
			// readLoginCookie undoes these steps in reverse.
			String encrypted = AesEncrypter.encryptPassword(jsonString, ENC_PWD);
			jsonString = new String(Base64.encode(encrypted.getBytes("UTF-8")));
			Cookie cookie = new Cookie(cookieName, jsonString);
			// HttpOnly keeps the value out of reach of page scripts.
			cookie.setHttpOnly(true);
			
			if (expDays == 0){
				// Negative max age keeps the cookie only until the browser is closed
				cookie.setMaxAge(-1);
			} else {
				// One day is 86400 seconds, so 7 days gives 604800. A negative expDays also gives
				// a negative max age, which ends the cookie with the browser session.
				cookie.setMaxAge(60 * 60 * 24 * expDays);
			}
			response.addCookie(cookie);
			
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to encrypt cookie data for user info. " + e.getMessage());
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to encrypt cookie data for user info. Class: " + e.getClass().getName() + ". Error: " + e.getMessage());
		}	
		
		return false;
	}
	
	/**
	 * Store previous user login info in the last 3 parameters
	 * 
	 * @param request HttpServlet Request object
	 * @param cookieName Name of the cookie that we are looking for
	 * @param uid String buffer to store user id
	 * @param extra String buffer to store any extra content value provided when cookie was assigned
	 * @param secLevel String buffer will store security value
	 * @return true if successful, false otherwise
	 */
	public boolean readLoginCookie(HttpServletRequest request, String cookieName, StringBuffer uid, StringBuffer extra, StringBuffer secLevel) {
		// Read all the cookies in this browser
		Cookie[] existingCookies = request.getCookies();
		// No cookies means there is no stored login.
		if (existingCookies == null || existingCookies.length <= 0){
			return false;
		}
		
		// If the cookies exist, read them and try to decode the values
		for(int i = 0; i < existingCookies.length; i++){
			Cookie oneCookie = existingCookies[i];
			// Does this cookie have the right name? If so, decode it. 
			if (oneCookie.getName().equalsIgnoreCase(cookieName)) {
				try {
					String rawCookie = oneCookie.getValue();
					String encrypted = new String(Base64.decode(rawCookie.toCharArray()), "UTF-8");
					String plainJson = AesEncrypter.decryptPassword(encrypted, ENC_PWD);
					
					JSONObject jsonObj = new JSONObject(plainJson);
					// getString throws if a key is missing. The catch logs it and the loop moves
					// on to the next cookie with a matching name.
					String euUid = jsonObj.getString(CF_UID);
					String euSecLevel = jsonObj.getString(CF_SECURITY_LEVEL);
					String cfExtra = jsonObj.getString(CF_EXTRA);
					
					// Check if all the pieces of information has good values
					if (euUid != null && euUid.length() > 0
							&& euSecLevel != null && euSecLevel.length() > 0
							&& cfExtra != null){
						
						// Buffers are appended to, not replaced, and only once all values pass. On
						// any failure they are left unchanged.
						uid.append(euUid);
						secLevel.append(euSecLevel);
						extra.append(cfExtra);
						
						return true;
					}
					
				} catch (Exception e) {
					LoggingFW.log(20000, this, "Unable to read user info from previous cookie. " + e.getMessage());
				}
			}
		}
		return false;
	}
	
	/**
	 * Deletes a cookie with the specified name 
	 * 
	 * @param request HttpServlet Request object
	 * @param response
	 * @param cookieName
	 */
	public void removeCookid(HttpServletRequest request, HttpServletResponse response, String cookieName){

		Cookie[] existingCookies = request.getCookies();
		if (existingCookies == null){
			return;
		}
		
		// Every cookie with exactly this name is expired.
		for (Cookie cookie: existingCookies){
			if (cookie.getName().equals(cookieName)){
				// Sending the same name back with max age 0 tells the browser to delete the
				// cookie.
				cookie.setMaxAge(0);
				response.addCookie(cookie);
			}
		}
	}
}
