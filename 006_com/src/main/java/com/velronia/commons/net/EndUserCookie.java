package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import unnamed.StringDecoder;

public class EndUserCookie {
   private static final String SECRET_KEY = "CHANGE_ME_SECRET";
   private static final String KEY_UID      = "euUid";
   private static final String KEY_SEC_LEVEL = "euSecLevel";
   private static final String KEY_EXTRA   = "euExtra";

   /**
    * Clears out the specified cookie, if it exists
    * @param httpRequest
    * @param httpResponse
    * @param cookieName
    */
   public void clearCookie(final HttpServletRequest httpRequest,
         final HttpServletResponse httpResponse,
         final String cookieName) {
      Cookie cookies[] = httpRequest.getCookies();
      if (cookies == null) {
         return; // no cookies to read from 
      }

      for (Cookie eachCookie : cookies ) {
         if (eachCookie.getName().equals(cookieName)) {
            eachCookie.setMaxAge(0); // expired
            httpResponse.addCookie(eachCookie);
         }
      }
   }

   /**
    *  Returns <code> true</code> if the cookie was read successfully and contains the 
    *  data. <code>False</code> otherwise. The calling method needs to deal with 
    *  reprompting the user if the return value is false. 
    */
   public boolean readCookie(final HttpServletRequest httpRequest,
         final String cookieName,
         StringBuffer uid,
         StringBuffer extra,
         StringBuffer secLevel) {

      Cookie cookies[] = httpRequest.getCookies();
      if (cookies == null) {
         return false; // no cookies to read from 
      }
      if (cookies.length <=0 ) {
         return false; // no cookies to read from
      }
      
      for(int i=0; i<cookies.length; i++) {
         Cookie eachCookie = cookies[i];
         if (!eachCookie.getName().equalsIgnoreCase(cookieName)) {
            continue;
         }
         // else we have a winner!
         try {
            String cookieRaw = eachCookie.getValue();
            String cookie = FileCipher.decryptText(new String(Base64Codec.decode(cookieRaw.toCharArray()),"UTF-8"), SECRET_KEY);
            // json, json, json ...
            JSONObject eachCookieJson = new JSONObject(cookie);
            String uidCookie = eachCookieJson.getString(KEY_UID);
            String secLevelCookie = eachCookieJson.getString(KEY_SEC_LEVEL);
            String extraCookie = eachCookieJson.getString(KEY_EXTRA);
     
            if (uidCookie != null && uidCookie.length() > 0) {
               if (secLevelCookie != null && secLevelCookie.length() > 0) {
                  if (extraCookie != null) {
                     uid.append(uidCookie);
                     secLevel.append(secLevelCookie);
                     extra.append(extraCookie);
                     return true;
                  }
               }
            }
         } catch(Exception e) {
            LoggingFW.log(20000, this, 
                  StringDecoder.decode("") + e.getMessage()); // broken cookie: log it and proceed
         } // end of try-catch (decryption) 
      } // end of for loop

      return false;
   }


   /**
    * Returns true when the cookie with the given uid and secLevel was created. False, otherwise.
    * @param httpResponse
    * @param cookieName
    * @param uid
    * @param secLevel
    * @param timeOutToLiveInDays time to live. 0 to expire the cookie. Anything else will result 
    *   in a normal cookie
    */
   public boolean writeCookie(final HttpServletResponse httpResponse,
         final String cookieName,
         final String uid,
         final String extra,
         final int secLevel,
         final int timeOutToLiveInDays) {
      // Build JSON out of uid, secLevel, and extra
      Map<String, String> eachCookieMap = new HashMap<String, String>();
      eachCookieMap.put(KEY_UID, uid);
      eachCookieMap.put(KEY_SEC_LEVEL, secLevel + "");
      eachCookieMap.put(KEY_EXTRA, (extra == null) ? "" : extra);
      JSONObject eachCookieJson = new JSONObject(eachCookieMap);
      String dataTobeEncrypted = eachCookieJson.toString();
   
      try {
         // encrypt and save it into cookie
         String encryptedData = FileCipher.encryptText(dataTobeEncrypted, SECRET_KEY);
         String dataToBeStoredInCookie = new String(Base64Codec.encode(encryptedData.getBytes("UTF-8")));
         Cookie cookie = new Cookie(cookieName, dataToBeStoredInCookie);
         cookie.setHttpOnly(true);
   
         if (timeOutToLiveInDays == 0) {
            cookie.setMaxAge(0); // expired
         } else {
            // 24 hours * 60 min * 60 sec = 86400 secs
            cookie.setMaxAge(86400*timeOutToLiveInDays);
         }
         httpResponse.addCookie(cookie);
         return true;
      } catch(VelroniaException e) {
         LoggingFW.log(40000, this, 
               StringDecoder.decode("") + e.getMessage());
         return false;
      } catch(Exception e) {
         LoggingFW.log(40000, this, 
               StringDecoder.decode("") + e.getClass().getName() +
               StringDecoder.decode("") + e.getMessage());
         return false;
      }
   }

}
