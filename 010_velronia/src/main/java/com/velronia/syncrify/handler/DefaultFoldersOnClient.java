package com.velronia.syncrify.handler;

import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.config.ConfigBuilder;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.BreadcrumbHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class DefaultFoldersOnClient extends SyncrifyHandler 
{
  private static final String LINUX_KEY = "linux" ;
  private static final String WINDOWS_KEY = "windows" ;
  private static final String MAC_KEY = "mac" ;
  
  /**
   * Sends back the content of the folders file as XML
   */
  private void sendFoldersXml ()
  {
    try
    {
      ensureFoldersFile ();
      String ls_foldersXml = FileUtil.readFile(getFoldersFile ());
      displayXML (ls_foldersXml, "UTF-8");
    }
    catch (FileNotFoundException e)
    {
      send404(); 
    }
    catch (IOException e)
    {
      send404(); 
    }

  }

  @Override
  protected void dealWithIt ()
  {
    if (getAuthorizationLevel () == 0)
    {
      sendFoldersXml ();
      return;
    }
    
    String ls_submit = request.getParameter (StringDecoder.decode(""));
    if (ls_submit != null && ls_submit.equalsIgnoreCase (StringDecoder.decode("")))
    {
     String ls_errorMsg =  saveFoldersFromRequest ();
     if (ls_errorMsg != null)
     {
       request.setAttribute ("errorMsg", ls_errorMsg);
     }
    }
    
    showFoldersPage () ;
  }
  
  /** 
   * Display the web UI for managing the content of the folders file 
   * */
  private void showFoldersPage ()
  {
    // Make sure that the folders file exists
    ensureFoldersFile ();
    
    try
    {
      InputStream is_in = new BufferedInputStream (new FileInputStream (getFoldersFile ())) ;
      ConfigFile config_folders = new ConfigFile (is_in) ;
      request.setAttribute (WINDOWS_KEY, StringEscapeUtils.escapeHtml(config_folders.getValue (WINDOWS_KEY))) ;
      request.setAttribute (MAC_KEY,     StringEscapeUtils.escapeHtml(config_folders.getValue (MAC_KEY))) ;
      request.setAttribute (LINUX_KEY,   StringEscapeUtils.escapeHtml(config_folders.getValue (LINUX_KEY))) ;
      is_in.close ();
    }
    catch (Exception err)
    {
      request.setAttribute (WINDOWS_KEY, "");
      request.setAttribute (MAC_KEY,     "") ;
      request.setAttribute (LINUX_KEY,   "") ;
    }

    addBreadcrum (new BreadcrumbHolder (StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
    dispatchToJsp (StringDecoder.decode(""));
  }

  /**
   * Creates the folders file with empty values if it doesn't already exist
   */
  private void ensureFoldersFile()
  {
    File file_defaults = getFoldersFile () ;
    if (!file_defaults.exists())
    {
      writeFoldersFile ("",
                        "",
                        "", file_defaults) ;
    }
  }

  /**
   * Returns true if the String contains a safe value, false otherwise
   */
  private boolean isSafeValue (String as_input)
  {
    if (as_input.indexOf (62) >= 0)
      return false ;
    
    if (as_input.indexOf (60) >= 0)
      return false ;
    
    if (as_input.indexOf (124) >= 0)
      return false ;
    
    if (as_input.indexOf (91) >= 0)
      return false ;
    
    if (as_input.indexOf (62) >= 0)
      return false ;
    
    
    return true ;
    
  }
  
  /** Returns the File object pointing to the folders file in the configuration folder */
  private File getFoldersFile()
  {
    return new File (StaticConfig.getInstance()
                                .getConfigFolder(), StringDecoder.decode(""));
  }

  /**
   * Writes the folder values of the HTTP request into the folders file.
   * Returns null on success, an error message otherwise
   */
  private String saveFoldersFromRequest ()
  {
    String ls_windows = request.getParameter (WINDOWS_KEY)  ;
    String ls_mac     = request.getParameter (MAC_KEY) ;
    String ls_linux   = request.getParameter (LINUX_KEY) ;
    
    ls_windows = ls_windows == null ? "" : ls_windows ;
    ls_mac     = ls_mac     == null ? "" : ls_mac ;
    ls_linux   = ls_linux   == null ? "" : ls_linux ;
    boolean lb_outcome = isSafeValue (ls_windows + " " + ls_mac + " " + ls_linux) ;
    if (!lb_outcome)
    {
      return StringDecoder.decode("");
    }
    
    return writeFoldersFile (ls_windows, ls_mac, ls_linux, getFoldersFile ()) ;

  }

  /**
   * Saves the Windows, Mac and Linux values into the given file in an XML format.
   * Returns null on success, the error message otherwise
   */
  private String writeFoldersFile(String ls_windows, String ls_mac, String ls_linux, File file_defaults)
  {
    try
    {
      ConfigBuilder cb = new ConfigBuilder (StringDecoder.decode("")) ;
      cb.addCData (WINDOWS_KEY, ls_windows);
      cb.addCData (MAC_KEY, ls_mac) ;
      cb.addCData (LINUX_KEY, ls_linux) ;
      cb.savePretty (file_defaults);
      return null;      
    }
    catch (Exception err)
    {
      return err.getMessage() ;
    }

  }
}
