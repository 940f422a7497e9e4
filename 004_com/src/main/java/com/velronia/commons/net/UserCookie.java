package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesCipher;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UserCookie {

	private static final String SECRET_KEY = "REPLACE_WITH_KEY";

	private static final String LEVEL_FIELD = "euSecLevel";
	private static final String EXTRA_FIELD = "euExtra";
	private static final String UID_FIELD = "euUid";

	/**
	 * Reads the cookie for authentication/security info
	 * If this method returns true, then auth data were successfully extracted from the cookie 
	 */
	public boolean readCookie(HttpServletRequest request, String cookieName, 
			StringBuffer uidBuf, StringBuffer extraBuf, StringBuffer levelBuf) {

		Cookie cookies[] = request.getCookies();

		if (cookies == null || cookies.length <= 0) return false;
		for (int i = 0; i < cookies.length; i++) {

			Cookie cookie = cookies[i];
			if (cookie.getName().equalsIgnoreCase( cookieName )) {
				// Cookie found

				// Obtain the text from the cookie (Base64 encoded text)
				String encodedText = cookie.getValue();

				try {
					// Decrypt the text
					String jsonText =
							AesCipher.decryptText(
									new String ( Base64FileUtils.decode(encodedText.toCharArray()), "UTF-8" ),
									SECRET_KEY);

					JSONObject jSonObj = new JSONObject(jsonText);

					// Extract data from the JSON object
					String uid = jSonObj.getString( UID_FIELD );
					String level = jSonObj.getString( LEVEL_FIELD );
					String extra = jSonObj.getString( EXTRA_FIELD );
					if (uid != null && uid.length() > 0 &&
							level != null && level.length() > 0 &&
							extra != null )
					{
						uidBuf.append(uid);
						levelBuf.append(level);
						extraBuf.append(extra);
						return true;
					}
				}
				catch ( Exception e ) {					
					LoggingFW.log(20000, this, unnamed.h.k("") + e.getMessage());
				}
			}
		}

		return false;
	}

	/**
	 * Removes the cookie by setting its age to 0
	 */
	public void removeCookie(HttpServletRequest request, HttpServletResponse httpResponse, 
			String cookieName) {

		Cookie cookies[] = request.getCookies();

		if (cookies != null) {
			for (Cookie cook : cookies ) {
				if ( cook.getName().equals( cookieName )) {
					cook.setMaxAge(0);
					httpResponse.addCookie(cook);
				}
			}
		}
	}

	/**
	 * Saves authentication data into a cookie. It creates a {@link Cookie} object with the authentication info and
	 * sets it in the current response object.
	 */
	public boolean writeCookie(HttpServletResponse httpResponse, String cookieName, String uid, String extra, int accessLevel, 
			int days) {

		// Write the uid, access level and extra data into a JSON object
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(UID_FIELD, uid);
		map.put(LEVEL_FIELD, ""+accessLevel);
		map.put(EXTRA_FIELD, extra == null ? "" : extra);

		JSONObject json = new JSONObject(map);
		String jSonText = json.toString(); // this is JSON text

		try {

			String encipheredData = AesCipher.encryptText(jSonText, SECRET_KEY);

			// After encryption, the content has to be stored in UTF-8, otherwise
			//   it cannot be converted back to char.
			String base64EncodedData =
					new String ( Base64FileUtils.encode( encipheredData.getBytes("UTF-8") ) );

			Cookie cookie = new Cookie(cookieName, base64EncodedData);
			cookie.setHttpOnly(true);

			if (days == 0) {
				cookie.setMaxAge(0);
			}
			else {
				int maxAge = 60 * 60 * 24 * days;
				cookie.setMaxAge(maxAge);
			}

			httpResponse.addCookie(cookie);
			return true;
		} 
		catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
		}
		catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + e.getClass().getName() + unnamed.h.k("") + e.getMessage());
		}

		return false;
	}
}
