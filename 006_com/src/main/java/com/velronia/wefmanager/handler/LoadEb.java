/*
 * Serves a page built from a template file in the configuration folder. handle either shows a JSP
 * for one button value or calls serveEbPage. serveEbPage downloads the template again when it is
 * missing or more than a day old. It fills placeholders with the code base, the explorer title
 * and, for users known to UserManager, an encoded connection token, then writes the result with
 * custom headers. A failed or empty download leaves any existing file untouched, so an old
 * template keeps being served.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.client.ConnectionParameters;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AppletUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class LoadEb extends SynaManHandler {
  private static final String NOTICE = "";

  /**
   * A fixed file name in the configuration folder, shared by serveEbPage and writeDefaultEbFile.
   */
  private File getEbFile() {
    return new File(StaticConfig.getInstance().getConfigFolder(), "");
  }

  @Override
  public boolean handle() {
    String btn = request.getParameter(StringDecoder.decode(""));
    if (btn != null && btn.equals(StringDecoder.decode(""))) {
      dispatchToJsp(StringDecoder.decode(""));
    } else {
      serveEbPage();
    }
    return true;
  }

  private void serveEbPage() {
    File ebFile = getEbFile();
    // 24*3600*1000L is 86,400,000 ms, so a file last modified more than one day ago is fetched
    // again.
    if (!ebFile.exists() || ebFile.lastModified()<System.currentTimeMillis()-24*3600*1000L) {
      writeDefaultEbFile(ebFile);
    }
    
    // Checked a second time because the download may have failed while the file was missing.
    if (!ebFile.exists()) {
      // Give up ....
      LoggingFW.log(40000, this, StringDecoder.decode("")+ebFile+StringDecoder.decode(""));
      send404();
      return;
    }

    // Get the brander to get the explorer title
    String title = Brander.getInstance().getExplorerTitle();
      if (title==null || title.isEmpty()) {
        title = StringDecoder.decode("");
      }

    // Create the hash table of replacement values
    Hashtable<String, String> ht = new Hashtable<String, String>();
    ht.put(StringDecoder.decode(""), getCodeBase());
    ht.put(StringDecoder.decode(""), title);

    // Users known to the server get a connection token
    String wefuser = worker.getLoginName();
    // A login unknown to UserManager gets a fixed placeholder value instead of a connection token.
    if (UserManager.getInstance().fetchUserByLogin(wefuser) == null) {
      ht.put(StringDecoder.decode(""), StringDecoder.decode(""));
    } else {
      ConnectionParameters cp = new ConnectionParameters();
      try {
        // The token is created from the login name and the client address. The timestamp is the
        // current time in milliseconds as a string, and all of it is encoded into one template
        // value.
        String tokendata = AppletUtil.getInstance().createToken(worker.getLoginName(), ClientIpResolver.getClientAddress(request));
        cp.setCodeBase(new URL(getCodeBase()));
        cp.setToken(tokendata);
        cp.setTimestamp(System.currentTimeMillis()+"");
        ht.put(StringDecoder.decode(""), cp.encode());
      } catch (MalformedURLException e2) {
        LoggingFW.log(40000, this, StringDecoder.decode("")+getCodeBase()+StringDecoder.decode("")+e2.getMessage());
        ht.put(StringDecoder.decode(""), StringDecoder.decode(""));
      }      
    }
    
    
    
    String content;
    try {
      // 3. Load the file
      content = FileUtils.readFile(ebFile);
    } catch (IOException e) {
      // Return 404 now that you are helpless
      LoggingFW.log(40000, this, StringDecoder.decode("")+ebFile+StringDecoder.decode("")+e.getMessage());
      send404();
      return;
    }

    // 4. Fill up the data
    content = FileUtils.fillTemplate(content, ht, StringDecoder.decode(""));

    // 4.2 Set the response headers
    response.setHeader("", StringDecoder.decode(""));
    response.setContentType(StringDecoder.decode(""));
    response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    response.setHeader(StringDecoder.decode(""), "");

    try {
      // 5. Write to the browser
      ServletOutputStream sos = response.getOutputStream();
      // getBytes() without an argument encodes with the platform default charset.
      sos.write(content.getBytes());
      sos.flush();

    } catch (IOException e) {
      // A write failure is only logged, and part of the response may already have been sent.
      LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
    }
  }

  private void writeDefaultEbFile(File ebFile) {
    try {
      // Try online
      String s = FileUtils.fetchUrl(StringDecoder.decode(""), 4000);
      // An empty download returns without writing, so an existing file is kept.
      if (s==null || s.isEmpty()) {
        return;
      }

      // Got the file, write to local
      FileUtils.saveFile(ebFile, s);

    } catch (VelroniaException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
    }
  }
}
