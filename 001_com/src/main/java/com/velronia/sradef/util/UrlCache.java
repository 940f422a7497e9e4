/*
 * Caches the contents of fetched URLs as files in a subdirectory of the data folder, with an
 * in-memory map from each URL to a file name built from its expiry time. getContent serves the
 * file while that time has not yet passed. Otherwise it fetches the URL, rewrites links in the
 * text against the page's own URL through rewriteUrls and resolveUrl, writes the file and records
 * it. The getInstance singleton shares one map, and building any instance empties the cache
 * directory.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UrlCache {

  private static UrlCache instance = null;
  
  /**
   * Resolved once when the class loads, beneath the data folder from StaticConfig.
   */
  private static final String cacheDir = StaticConfig.getInstance().getDataFolder() + unnamed.I.C("");
  /**
   * Maps a URL to its cache file name. It lives only in memory, so the constructor wipes the
   * directory to keep disk and map aligned.
   */
  private Hashtable<String, String> cache = new Hashtable<String, String>(11);

  /**
   * Creates the cache directory if it is absent, then deletes the files in it, so each instance
   * starts empty.
   */
  private UrlCache() {
    File file = new File(cacheDir);
    if (!file.exists()) {
      file.mkdirs();
    }
    clearCache();
  }

  /**
   * validInHours sets how long a newly fetched copy stays fresh. It is not applied to a copy that
   * is already cached.
   */
  public String getContent(String url, int validInHours) {
    String fileName = cache.get(url);
    if (fileName !=null) {
      try {
        // The name starts with the expiry time in epoch milliseconds, which is parsed back here. A
        // parse or read failure is logged and falls through to a refetch.
        long fileTime = FileUtil.parseLongStrict(fileName);
        // Still fresh while expiry is not before now. For example, expiry 10,000 and now 9,999
        // serves the file.
        if (fileTime >= System.currentTimeMillis()) {
          /* We have a valid cache for this, return it!*/
          return FileUtil.readFile(cacheDir + fileName);
        } else {
          /* Cached file has expired, fetch it fresh and refresh the cache */
          fileName = null;
        }
      } catch (VelroniaException e) {
        LoggingFW.log(40000, this, e.getMessage(), e);
        fileName = null;
      } catch (IOException e) {
        LoggingFW.log(40000, this, e.getMessage(), e);
        fileName = null;
      }
    }
    
    if (fileName ==null) {
      try {
        String content = FileUtil.readUrl(url);
        // Expiry is now plus validInHours in milliseconds. For example, 2 hours adds 2*3,600,000 =
        // 7,200,000 ms. The long literal keeps the product from overflowing int.
        long l = System.currentTimeMillis() + 1000L*60*60*validInHours;
        fileName = l + unnamed.I.C("");
        content = rewriteUrls (url, content);
        FileUtil.writeFile(new File(cacheDir + fileName), content);
        // This replaces any earlier entry for the URL. The expired file stays on disk until the
        // directory is cleared.
        cache.put(url, fileName);
        return content;
      } catch (VelroniaException e1) {
        // Nothing is cached on failure, so the next call retries. The caller receives a prefixed
        // error message instead of content.
        return unnamed.I.C("") + e1.getMessage();
      }
    }
    
    return unnamed.I.C("");
  }
  
  /**
   * Created lazily on first call, and that creation clears the cache directory.
   */
  public static UrlCache getInstance(){
    if (instance ==null) {
      instance = new UrlCache();
    }
    
    return instance;
  }
  
  /**
   * Manual exercise of URL parsing, resolveUrl and a one-hour fetch, logging each result. Its own
   * new instance clears the cache directory again.
   */
  public static void main (String[] args) {
    String fileName = unnamed.I.C("");
    LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + FileUtil.getFileNameFromUrl(fileName, unnamed.I.C("")) + unnamed.I.C(""));
    LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + FileUtil.getFileNameFromUrl(fileName, unnamed.I.C("")) + unnamed.I.C(""));
    LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + FileUtil.getFileNameFromUrl(fileName, unnamed.I.C("")) + unnamed.I.C(""));
    
    try {
      URL url = new URL (unnamed.I.C(""));
      LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + url.getFile());
      LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + url.getHost());
      LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + url.getPath());
      LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + url.getQuery());
      LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + url.getProtocol());
      LoggingFW.log(10000, unnamed.I.C(""), unnamed.I.C("") + url.getPort());
      
      UrlCache uc = new UrlCache();
      LoggingFW.log(10000, unnamed.I.C(""), uc.resolveUrl(url, unnamed.I.C("")));
      LoggingFW.log(10000, unnamed.I.C(""), uc.resolveUrl(url, unnamed.I.C("")));
      LoggingFW.log(10000, unnamed.I.C(""), uc.resolveUrl(url, unnamed.I.C("")));
      LoggingFW.log(10000, unnamed.I.C(""), uc.resolveUrl(url, ""));
      
      LoggingFW.log(20000, unnamed.I.C(""), uc.getContent(unnamed.I.C(""), 1));
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    
  }
  
  private void clearCache() {
    File f = new File (cacheDir);
    File[] files = f.listFiles();
    for (int i=0; i < files.length; i++) {
      files[i].delete();
    }
  }
  
  /**
   * Returns the content unchanged if the parent URL cannot be parsed.
   */
  private String rewriteUrls (String parentUrl, String content) {

    URL parentUrlObj;
    try {
      parentUrlObj = new URL (parentUrl);
    } catch (MalformedURLException e1) {
      LoggingFW.log(40000, this, e1.getMessage(), e1);
      return content;
    }
    if (LoggingFW.isDebugEnabled(this)) {
      LoggingFW.log(10000, this, unnamed.I.C("") + parentUrlObj.getFile());
      LoggingFW.log(10000, this, unnamed.I.C("") + parentUrlObj.getHost());
      LoggingFW.log(10000, this, unnamed.I.C("") + parentUrlObj.getPath());
      LoggingFW.log(10000, this, unnamed.I.C("") + parentUrlObj.getQuery());
      LoggingFW.log(10000, this, unnamed.I.C("") + parentUrlObj.getProtocol());
      LoggingFW.log(10000, this, unnamed.I.C("") + parentUrlObj.getPort());
    }
    
    List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
    // Collects each pattern match with its start and end offsets. With no matches, the content is
    // returned as is.
    int count = RegexUtils.findAll(content, unnamed.I.C(""), matches);
    if (count == 0) {
      return content;
    }
    
    // Sized with 1024 characters of headroom, because resolved URLs are usually longer than
    // relative ones.
    StringBuffer outStr = new StringBuffer(content.length() + 1024);
    int lastEnd = 0;
    for (int i=0; i < matches.size(); i++) {
      outStr.append(content.substring(lastEnd, matches.get(i).getStart()));
      
      String url = matches.get(i).getText();
      // A match containing the marker after its first character is copied verbatim.
      if (url.indexOf(unnamed.I.C(""))>0) {
        /* Copy the match unchanged */
        outStr.append(content.substring(matches.get(i).getStart(), matches.get(i).getEnd()));
        lastEnd = matches.get(i).getEnd();
        continue;
      }
      String bareUrl = FileUtil.getFileNameFromUrl(unnamed.I.C(""), url);
      String rewritten = resolveUrl(parentUrlObj, bareUrl);
      
      // The bare URL is treated as the tail of the match, so the leading difference is kept. For
      // example, a 20-character match with a 14-character bare URL keeps its first 6 characters,
      // then the resolved URL follows.
      int removedLength = url.length() - bareUrl.length();
      outStr.append(content.substring(matches.get(i).getStart(), matches.get(i).getStart()+removedLength));
      outStr.append(rewritten);
      lastEnd = matches.get(i).getEnd();
    }
    
    // lastEnd moved to each match's end, so this appends only the text after the last match, and
    // none is copied twice.
    outStr.append(content.substring(lastEnd));
    return outStr.toString();
  }
  
  /**
   * Builds an absolute URL string from the parent's protocol and host, its port if one is given,
   * and url.
   */
  private String resolveUrl (URL parent, String url) {
    
    StringBuffer sb = new StringBuffer(512);
    sb.append(parent.getProtocol()).append(unnamed.I.C(""));
    sb.append(parent.getHost());
    
    // URL.getPort returns -1 when the URL names no port, so only an explicit port is appended.
    if (parent.getPort()> 0) {
      sb.append(unnamed.I.C("")).append(parent.getPort());
    }
    if (url.startsWith("")) {
      sb.append(url);
      return sb.toString();
    }
    
    String parentPath = parent.getPath();
    if (parentPath==null || parentPath.length()<=0) {
      return sb.toString();
    }

    int index = parentPath.lastIndexOf('/');
    if (index >0) {
      if (url.length()>0) {
        sb.append(parentPath.substring(0, index+1)).append(url);
      } else {
        sb.append(parentPath.substring(0, index));
      }
    } else {
      sb.append("").append(url);
    }
    return sb.toString();
  }
}
