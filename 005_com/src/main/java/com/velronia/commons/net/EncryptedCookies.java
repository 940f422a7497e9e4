/*
 * Stores a user id, a numeric level and an optional extra string in one HttpOnly cookie, and reads
 * them back. setCookie puts the three values into a JSON object, encrypts its text with
 * AesFileCipher under the class's fixed secret, Base64-encodes the result and adds it to the
 * response. readCookie reverses those steps on the request's cookies. removeCookie expires the
 * matching cookies by sending them back with a max age of zero.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EncryptedCookies {

	/**
	 * Used as the password for both encryptString and decryptString, so cookies written under one
	 * value cannot be read once it changes.
	 */
	private static final String SECRET = "<cookie-encryption-secret>";
	/**
	 * These are the JSON field names. readCookie reads all three with getString, which throws on a
	 * missing key, so that cookie is logged and skipped.
	 */
	private static final String EXTRA_KEY = "euExtra", UID_KEY = "euUid", SEC_LEVEL_KEY = "euSecLevel";

	public void removeCookie(HttpServletRequest req, HttpServletResponse res, String key){
		Cookie[] cookies = req.getCookies();
		if (cookies != null){
			for (Cookie cookie:cookies){
				// Names are matched case-sensitively here, while readCookie matches them ignoring
				// case.
				if (cookie.getName().equals(key)){
					cookie.setMaxAge(0);
					res.addCookie(cookie);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public boolean setCookie(HttpServletResponse res, String key, String uid, String extra, int sec, int life){

		Map<String, String> cookieMap = new HashMap<String, String>();
		cookieMap.put(UID_KEY, uid);
		cookieMap.put(SEC_LEVEL_KEY, sec + ""); 
		// A null extra becomes "" because JSONObject drops null map values. Without this the key
		// would be missing and readCookie would reject the cookie.
		cookieMap.put(EXTRA_KEY, extra == null ? "" : extra);
		JSONObject json = new JSONObject(cookieMap);
		try {
			String jsonStr = json.toString();
			jsonStr = AesFileCipher.encryptString(jsonStr, SECRET);
			// The cipher text's UTF-8 bytes become the Base64 cookie value, and readCookie decodes
			// them with UTF-8 before decrypting.
			String encoded = new String(Base64FileUtil.encodeBase64(jsonStr.getBytes("UTF-8")));
			Cookie cookie = new Cookie(key, encoded);
			cookie.setHttpOnly(true);
			if (life == 0){
				cookie.setMaxAge(0);	// invalidate the cookie
			} else {
				// life counts days, so life 7 gives 7 * 86400 = 604800 seconds.
				cookie.setMaxAge(60 * 60 * 24 * life);
			}
			res.addCookie(cookie);
		} catch (VelroniaException se) {
			// On any failure no cookie is added and false is returned.
			LoggingFW.log(40000, this, unnamed.F.c("") + se.getMessage());
			return false;
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getClass().getName() + unnamed.F.c("") + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * If a matching cookie cannot be decrypted, the failure is logged and the remaining cookies are checked;
	 * false is returned when no valid cookie is found.
	 */
	public boolean readCookie(HttpServletRequest req, String key, StringBuffer uid, StringBuffer extra, StringBuffer sec){
		Cookie[] cookies = req.getCookies();
		if (cookies != null && cookies.length > 0){
			for (int i=0; i<cookies.length; i++) {
				Cookie cookie = cookies[i];
				// The first matching cookie that decrypts and passes the check below wins, and
				// later ones are not examined.
				if (cookie.getName().equalsIgnoreCase(key)){
					try {
						String crypted  = cookie.getValue();
						crypted = new String(Base64FileUtil.decodeBase64(crypted.toCharArray()), "UTF-8");
						String passwd = SECRET;
						String jsonStr = AesFileCipher.decryptString(crypted, passwd);
						JSONObject json = new JSONObject(jsonStr);
						String strUid = json.getString(UID_KEY);
						String strSec = json.getString(SEC_LEVEL_KEY);
						String strExtra = json.getString(EXTRA_KEY);

						// uid and level must be non-empty, while extra may be empty. Values are
						// appended, so callers pass empty buffers to receive only the cookie's
						// values.
						if (strUid != null && strUid.length() > 0 && strSec != null && strSec.length() > 0 && strExtra != null){
							uid.append(strUid);
							sec.append(strSec);
							extra.append(strExtra);
							return true;
						}
					} catch (Exception e) {
						LoggingFW.log(20000, this, unnamed.F.c("") + e.getMessage());
					}
				}
			}
		}
		return false;
	}
}
