/*
 * Sends a login alert report when a login reaches state 2, unless the browser returns an encrypted
 * cookie that records an earlier login by the same user and that FileUtil.isValid accepts. The
 * cookie holds a JSON object with the user name and a timestamp, encrypted with a fixed passphrase
 * and then hex-encoded; encodeLastLoginCookie builds it and readLastLoginCookie undoes those steps
 * in reverse order. After the alert decision, authorize forwards the request and returns true only
 * when the auth state reports it as authorized.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HexCodec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.RequestAuthorizer;
import com.velronia.sradef.servlet.helper.AuthStates;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import unnamed.StringDecoder;

public class LoginAlertHandler implements RequestAuthorizer {
	private static final String ENCRYPTION_PASSPHRASE = "CHANGE_ME_PASSPHRASE";
	private static final String COOKIE_NAME = "synaman-lalt";
    
	/**
	 * Checks every cookie, matching the name case-insensitively. A cookie that fails to decode,
	 * decrypt or parse is logged and skipped, so a later cookie with the same name can still
	 * match. It returns the stored timestamp only when the stored user equals uName ignoring case,
	 * and null otherwise.
	 */
	private String readLastLoginCookie(String uName, HttpServletRequest req) {
		Cookie cookies[] = req.getCookies();
		if (cookies != null && cookies.length > 0) {
			for (int i = 0; i < cookies.length; ++i) {
				Cookie c = cookies[i];
				if (c.getName().equalsIgnoreCase(COOKIE_NAME)) {
					try {
						String cookie = c.getValue();
						// Hex decoding yields the encrypted text, which is then decrypted with the
						// passphrase into the JSON string.
						cookie = AesFileCipher.decryptHex(new String(HexCodec.decode(cookie.toCharArray()), "UTF-8"), ENCRYPTION_PASSPHRASE);
						
						JSONObject jsonCookie2 = new JSONObject(cookie);
						String userName = jsonCookie2.getString(StringDecoder.decode(""));
						String value = jsonCookie2.getString(StringDecoder.decode(""));
						
						if (userName.equalsIgnoreCase(uName)) {
							return value;
						}
					}
					catch (Exception e) {
						LoggingFW.log(20000, (Object) this, StringDecoder.decode("") + e.getMessage());
					}
				}
			}
		}
		
		return null;
	}
	
	@Override
	public boolean authorize(AuthStates authStates, HttpServletRequest req, HttpServletResponse resp) {
		/* If there is a matching cookie that is still valid, skip the alert */
		if (authStates.getState() == 2) {
			String lastLogin = readLastLoginCookie(authStates.getUserName(), req);
			// A new cookie and an alert are produced when the property matches, when no matching
			// cookie is found, or when the stored value fails FileUtil.isValid; otherwise only a
			// log entry is written.
			if (System.getProperty("send.login.alerts.for.every.attempt", "false").equals(StringDecoder.decode("")) || lastLogin == null || !FileUtil.isValid(lastLogin)) {
				// The value can be null, because encodeLastLoginCookie logs and returns null when
				// encryption fails.
				String cookieValue = encodeLastLoginCookie(authStates.getUserName());
				Cookie cookie = new Cookie(COOKIE_NAME, cookieValue);
				cookie.setHttpOnly(true);
				cookie.setMaxAge(12 * 60 * 60 * 1000);
				resp.addCookie(cookie); 
				
				AlertNotifier.getInstance().sendEmailReport(ClientAddressResolver.getClientAddress(req), authStates.getUserName(), req.getHeader(StringDecoder.decode("")));
			} else {
				LoggingFW.log(20000, (Object) this, StringDecoder.decode("") + FileUtil.toDisplayString(FileUtil.substring(lastLogin, 0)));
			}
		}
		// This check runs whether or not the alert branch was taken, so the forward decision does
		// not depend on the cookie.
		if (authStates.isAuthorized(req)) {
			authStates.forward(StringDecoder.decode(""), req, resp);
			return true;
		}
	
		return false;
	}
	
	private String encodeLastLoginCookie(String userName) {
		// The timestamp is the current time in milliseconds written as a decimal string;
		// readLastLoginCookie later returns it for the validity check.
		String jsonCookie = "" + System.currentTimeMillis();
		Map<String, String> map = new HashMap<String, String>();
		map.put(StringDecoder.decode(""), userName);
		map.put(StringDecoder.decode(""), jsonCookie);
		JSONObject object = new JSONObject(map);
		jsonCookie = object.toString();
		try {
			// Both catch blocks log the error and return null, so callers get null instead of an
			// exception.
			String result = AesFileCipher.encryptString(jsonCookie, ENCRYPTION_PASSPHRASE);
			return new String(HexCodec.encode(result.getBytes("UTF-8")));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, (Object) this, StringDecoder.decode("") + e.getMessage());
			return null;
		} catch (Exception e) {
			LoggingFW.log(40000, (Object) this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}
}
