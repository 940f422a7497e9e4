/*
 * Keeps a list of name/value header pairs read from a file in the config folder and adds each pair
 * to any response passed to addHeaders. The constructor loads the file once. Each later addHeaders
 * call compares the file's modification time with the time of the last load, clears and reloads
 * the list when the file is newer, then adds every held pair.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.net.httpclient.NameValuePair;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Reads and loads the custom headers to be added, if any.
 * Reloads the headers if the header file is updated.
 */
public class CustomHeaders {
  private List<NameValuePair> headers;
  private long lastLoaded=0;
  
  /**
   * Add headers, if any
   * @param response the response to add the headers to
   */
  public void addHeaders(HttpServletResponse response) {
    
    File file=getHeaderFile();
    
    if (file.exists()) {
      // A reload happens only when the file exists and is newer than the last successful load; if
      // the file has disappeared, the headers loaded earlier stay in use.
      if (file.lastModified()>lastLoaded) {
        // Clearing first makes the reload replace the list; without it, every edit of the file
        // would duplicate the headers.
        headers.clear();
        loadHeaders();
      } 
    }
    
    NameValuePair nvp;
    Iterator<NameValuePair> it = headers.iterator();
    while (it.hasNext()) {
      nvp=it.next();
      // addHeader is used rather than setHeader, so a name listed twice in the file produces two
      // header lines.
      response.addHeader(nvp.getName(), nvp.getValue());
    }
  }
  
  private static CustomHeaders instance=null;

  public static CustomHeaders getInstance() {
    if (instance==null) {
      instance= new CustomHeaders();
    }
    
    return instance;
  }
  
  private CustomHeaders() {
    headers=new ArrayList<NameValuePair>();
    loadHeaders();
  }
  
  /**
   * Load the headers
   */
  private void loadHeaders() {
    File file=getHeaderFile();
    
    if (file.exists()) {
      try {
        List<String> lines=FileUtil.readLines(file);
        Iterator<String> it = lines.iterator();
        String line;
        NameValuePair nvp;
        while(it.hasNext()) {
          line=it.next();
          
          // Skip empty lines and comment lines
          if (line==null || line.isEmpty()) continue;
          if (line.trim().startsWith(unnamed.G.L(""))) continue;
          
          nvp=new NameValuePair();
          if (nvp.parse(line, unnamed.G.L(""))) {
            headers.add(nvp);
          }
        }
        
        // The timestamp moves forward only after a successful read, so after an IOException the
        // file still counts as newer and is read again on the next call.
        lastLoaded=System.currentTimeMillis();
      } catch (IOException e) {
        LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
      }
    }
  }
  
  private File getHeaderFile() {
    return new File(StaticConfig.getInstance().getConfigFolder(), unnamed.G.L(""));
  }
}
