package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides OS independent way of opening HTTP URL in the default web browser
 */
public class BrowserLauncher {

  private static final String EMPTY = "";

  /**
   * Launches the URL with a browser application located through an environment variable.
   * This method works only on Mac and returns false for all other platforms.
   */
  public boolean launchFromEnvironment(String url) {
    if (SystemProperties.isMac() == false) {
      return(false);
    }
    
    String property   = System.getProperty(unnamed.h.k(""), unnamed.h.k(""));
    boolean hasExpectedValue = property.equals(unnamed.h.k(""));
    
    if (hasExpectedValue == false) {
      return(false);
    }
    
    
    try {
      String browser = System.getenv(unnamed.h.k(""));          
      if (browser == null) {
        return(false); // environment variable not found
      }
      File file = new File(browser + unnamed.h.k(""));
      if (file.exists() == false) {
       return(false);
      }

      ArrayList<String> tmp = new ArrayList<String>();
      tmp.add(file.getAbsolutePath());
      tmp.add(unnamed.h.k(""));
      tmp.add(url);
      LoggingFW.log(10000, EMPTY, unnamed.h.k("") + url); 
      
      return(runProcess(unnamed.h.k(""), tmp));
    } catch (Throwable e) {
      LoggingFW.log(20000, this, unnamed.h.k("") + e.getMessage());
    }
    
    return(false);
  }
  
  /**
   * Opens a URL in the default system web browser
   * This method will first check if the Desktop class is supported. If it is, that will be used
   * else, a number of OS specific commands will be explored.
   * 
   * @param url - The URL you want to open in the web browser
   * @return true if the web-page could be opened in a web-browser
   */
  public boolean openInBrowser(String url) { 
    if (Desktop.isDesktopSupported() == true) {
      Desktop desktop = Desktop.getDesktop();
      if (desktop.isSupported(Desktop.Action.BROWSE) == true) {
        try {          
          desktop.browse(new URI(url)); 
          return (true);
        } catch (IOException e) {
          LoggingFW.log(40000, this, unnamed.h.k("") 
              + e.getMessage() + unnamed.h.k("") + url);      
        } catch (URISyntaxException e) {
          LoggingFW.log(40000, this, unnamed.h.k("") 
              + e.getMessage() + unnamed.h.k("") + url);              
        } 
        return(false);
      }
    }
    
    LoggingFW.log(10000, EMPTY, unnamed.h.k("")); 
    
    if (SystemProperties.isWindows() == true) {
      String property = System.getProperty(unnamed.h.k(""));
      if (property != null) {
        if (property.equals(unnamed.h.k(""))) {
          LoggingFW.log(30000, this, unnamed.h.k("") + url);
         }
      }

      if (runWithArgument(unnamed.h.k(""), url) == true) {
        return(true);
      }
            
      if (runWithArgument(unnamed.h.k(""), url) == true) {
        return(true);
      }
      
      if (runWithArgument(unnamed.h.k(""), url) == true) {
        return(true);
      }
    } 
    
    if (SystemProperties.isLinux() == true) {
      if (runWithArgument(unnamed.h.k(""), url) == true) {
        return(true);
      }            
    }

    if (SystemProperties.isMac() == true) {
      if (runWithArgument(unnamed.h.k(""), url) == true) {
        return(true);
      }      
    }
    
    LoggingFW.log(10000, EMPTY, unnamed.h.k("")); 
    return(false);
  }
  
  private boolean runWithArgument(String program, String url) {
    ArrayList<String> tmp = new ArrayList<String>();
    tmp.add(program);
    tmp.add(url);
    LoggingFW.log(10000, EMPTY, unnamed.h.k("") + program + " " + url);
    return(runProcess(program, tmp));     
  }

  /**
   * @param parms A list of the process command, and the arguments of the process command
   */
  private boolean runProcess(String program, List<String> parms) {
    ProcessBuilder pb = new ProcessBuilder(parms);
    
    Process process;
    try {
      process = pb.start();
      int status = process.exitValue(); // this is a non-blocking call and returns exit value if process has exited, else throws an error called IllegalThreadStateException
      LoggingFW.log(10000, EMPTY, unnamed.h.k("") + status);
      return(false); // if the process has already exited, return false
    } catch (IOException e) {
      LoggingFW.log(10000, EMPTY, unnamed.h.k("") + program 
          + unnamed.h.k("") + e.getClass().getName() + unnamed.h.k("") + e.getMessage());
      return(false);
    } catch (IllegalThreadStateException e) {
      // The process is still running, which is expected for a launched browser.
      LoggingFW.log(10000, EMPTY, unnamed.h.k(""));
      return(true);
    } 
  }
}
