/*
 * Submits a user's details, and optional files, to a server once for each tag in a comma-separated
 * list. uploadOnce first requests a session with a time-based token and reads the XML status and
 * session id. It then posts each file Base64-encoded under that session, and finally posts the
 * personal fields. An unparsable reply gives ERROR_101, a non-OK status stops at once and is
 * returned, and an I/O failure gives ERROR_102.
 */
package com.velronia.commons.util;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Sends data, optionally with attached files, to a remote server over HTTP.
 * The server answers with XML containing a status code.
 */
public class UploadClient {

  /**
   * Negative codes are produced by this client; STATUS_OK is the only value that lets an upload
   * continue.
   */
  public static final int ERROR_100 = -100;
  protected static final int ERROR_101 = -101;  
  protected static final int ERROR_102 = -102;
  protected static final int ERROR_103 = -103;
  protected static final int ERROR_104 = -104;
  public static final int ERROR_105 = -105;  
  public static final int ERROR_106 = -106;
  public static final int ERROR_107 = -107;
  
  protected static final int ERROR_1 = -1;
  protected static final int ERROR_2 = -2;
  protected static final int ERROR_3 = -3;
  protected static final int ERROR_4 = -4;
  
  public static final int STATUS_TWO = 2;
  public static final int STATUS_OK  = 1;    
    
  
  /**
   * Builds a token from the reversed current time stamp, with two random characters
   * inserted after every third digit.
   */
  protected String buildToken() {
    // Example: timestamp "12345" reversed is "54321". Random pairs follow indexes 0 and 3, giving
    // 5xx432yy1.
    String timestamp = "" + System.currentTimeMillis();
    
    StringBuffer sb = new StringBuffer();
    timestamp = TGlob.stringReverse(timestamp);
    char [] chars = timestamp.toCharArray();
    for (int i=0; i<chars.length; i++) {
      sb.append(chars[i]);
      if (i % 3 == 0) {
        sb.append(TGlob.getARandomCharsOnly(2));
      }
    }
    
    return(sb.toString());    
  }
  
  /**
   * Shifts the time back by a fixed constant before it is sent.
   */
  protected long offsetTimestamp(long time) {
    long timeOffset = 432000000000L;
    return(time - timeOffset);
  }
  
  private int uploadOnce(int imageSize, String email, String password, String name, String phone, String tag, String nationality, String city
      , List<File> filesToInclude, boolean clientCallAllowed, Toggleable timeStampToggle) {
    HttpClient server = new HttpClient();
    String token = buildToken();
    String baseUrl = unnamed.h.k("");
    
    try {
      String url = baseUrl + unnamed.h.k("") + token + unnamed.h.k("") + 
        imageSize + unnamed.h.k("") + password + unnamed.h.k("") + 
          URLEncoder.encode(email, "");
      
      if (timeStampToggle != null && timeStampToggle.isEnabled() == true) {
        // Reversing the token and keeping only its digits gives back the original timestamp, as
        // long as the inserted random characters hold no digits.
        long timeStamp = parseDigits(token);
        
        // In this branch the URL carries the offset timestamp instead of the password and the
        // email.
        url = baseUrl + unnamed.h.k("") + token + unnamed.h.k("") + 
        imageSize + unnamed.h.k("") + offsetTimestamp(timeStamp); 
      }
      
      String resp = server.fetchTextWithTimeout(url, 50000);
      
      XmlConfig doc = new XmlConfig(resp);
      
      if (doc.isLoaded() == false) {
        LoggingFW.log(40000, this, unnamed.h.k(""));
        return(ERROR_101);
      }
      
      // A missing or non-numeric status becomes ERROR_103.
      int returnCode = TGlob.strToInt(doc.getValue(unnamed.h.k("")), ERROR_103);
      if (returnCode != STATUS_OK) {
        return(returnCode);
      }
      
      String sessionID = doc.getValue(unnamed.h.k(""));
      
      // Files go one at a time in list order; the first missing, oversized or rejected file ends
      // the upload, so later files and the final form are not sent.
      if (filesToInclude != null) {
        Iterator it = filesToInclude.iterator();
        while (it.hasNext()) {
          File file = (File)it.next();
          if (file.exists() == false) {
            LoggingFW.log(40000, this, unnamed.h.k("") + file.getAbsolutePath());
            return(ERROR_104);
          }
          
          // The limit is 10,485,760 bytes; an oversized file gets the same ERROR_104 as a missing
          // one.
          if (file.length() > 1024 * 1024 * 10) {
            LoggingFW.log(40000, this, unnamed.h.k("") + file.getAbsolutePath());
            return(ERROR_104);
          }          
          
          Map map = new HashMap();
          
          map.put("", sessionID);
          map.put(unnamed.h.k(""), "");
          map.put(unnamed.h.k(""), "" + file.length());
          map.put("", file.getName());          
          // The whole file is held in memory twice, first as raw bytes and then as Base64 text
          // about a third larger.
          map.put(unnamed.h.k(""), new String(Base64FileUtils.encode(TGlob.readFileToBytes(file))));
          HttpClient webClient = new HttpClient();
          String webResp = webClient.postTextEncoded(baseUrl, map, "", 600000);
          XmlConfig xml = new XmlConfig(webResp);
          if (xml.isLoaded() == false) {
            LoggingFW.log(40000, this, unnamed.h.k(""));
            return(ERROR_101);
          }

          returnCode = TGlob.strToInt(xml.getValue(unnamed.h.k("")), ERROR_103);
          if (returnCode != STATUS_OK) {
            return(returnCode);
          }          
        }
      }
      
      // Reached only after every file was accepted; a null phone is sent as an empty string.
      Map map = new HashMap();
      map.put("", sessionID);
      map.put(unnamed.h.k(""), name);
      map.put("", phone == null? "": phone);
      map.put("", tag);
      map.put("", nationality);
      map.put(unnamed.h.k(""), city);
      map.put(unnamed.h.k(""), clientCallAllowed == true? "": "");
      
      HttpClient postBallot = new HttpClient();
      String postResp = postBallot.postForm(baseUrl, map);
      
      XmlConfig xml1 = new XmlConfig(postResp);
      if (xml1.isLoaded() == false) {
        LoggingFW.log(40000, this, unnamed.h.k(""));
        return(ERROR_101);
      }
      
      // The caller gets the server's status from this last reply.
      return(TGlob.strToInt(xml1.getValue(unnamed.h.k("")), ERROR_103));
    } catch (IOException e) {
      LoggingFW.log(40000, this, unnamed.h.k("") + e.getClass().getName() + unnamed.h.k("") + e.getMessage());
      return(ERROR_102);
    }
  }
  
  /**
   * Collects all digits of the reversed value and parses them as a long.
   * Returns -1 if the value is null, and -2 if the digits cannot be parsed.
   */
  protected long parseDigits(String val) {
    if (val == null) {
      return(-1);
    }
    
    StringBuffer sb = new StringBuffer();
    
    char [] chars = TGlob.stringReverse(val).toCharArray();
    
    for (int i=0; i<chars.length; i++) {
      char ch = chars[i];
      if (Character.isDigit(ch) == true) {
        sb.append(ch);
      } 
    }
    
    return(TGlob.strToLong(sb.toString(), ERROR_2));
  }
  
  public int upload(int imageSize, String email, String password, String name, String phone, String tag, String nationality, String city
      , boolean clientCallAllowed, Toggleable timeStampToggle, List<File> filesToInclude) {
    // A null tag returns 0, which is neither STATUS_OK nor one of the error codes.
    if (tag == null) {
      return 0;
    }
    // This stays the result if the tag list parses to no entries.
    int returnCode = ERROR_100;
    Iterator it1 = TGlob.csvToList(tag).iterator();
    while(it1.hasNext()) {
      tag = (String)it1.next();
      // Each tag repeats the full exchange, files included. Each result overwrites the one before,
      // so only the last tag's outcome reaches the caller.
      returnCode = uploadOnce(imageSize, email, password, name, phone, tag, nationality, city, filesToInclude, 
          clientCallAllowed, timeStampToggle);
    }
    return returnCode;
  }
}
