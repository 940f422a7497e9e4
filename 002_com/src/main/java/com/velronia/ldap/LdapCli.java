/*
 * Command-line tool that parses option pairs, picks a DirectoryService2 implementation by type,
 * lists the server's names and looks up one entry by key and value. main parses and validates the
 * arguments, optionally turns on console debug logging, then hands the directory work to
 * runLookup. An ErrorCodeException is printed rather than propagated, showing the cause's message
 * when the cause is a CommunicationException. A missing server URL or value prints usage and exits
 * with -1.
 */
package com.velronia.ldap;

import com.velronia.crypto.ErrorCodeException;

import java.util.Iterator;
import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LdapCli {

  public static void main(String[] args) {
    String serverUrl = null;
    String directoryName = null;
    String type = null;
    String baseDn = null;
    String key = null;
    String value = null;
    boolean verbose = false;
    // Options that take a value read the next argument by advancing i.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase(unnamed.b.g("")))
        serverUrl = args[(++i)];
      if (args[i].equalsIgnoreCase(unnamed.b.g("")))
        directoryName = args[(++i)];
      if (args[i].equalsIgnoreCase(unnamed.b.g("")))
        type = args[(++i)];
      if (args[i].equalsIgnoreCase(unnamed.b.g("")))
        baseDn = args[(++i)];
      if (args[i].equalsIgnoreCase(unnamed.b.g("")))
        key = args[(++i)];
      if (args[i].equalsIgnoreCase(unnamed.b.g("")))
        value = args[(++i)];
      if (args[i].equalsIgnoreCase(unnamed.b.g("")))
        verbose = true;
    }
    if (serverUrl == null) {
      System.out.println(unnamed.b.g(""));
      printUsage();
      System.exit(-1);
    }
    // Any type other than the one named here clears value to an empty string, so a value is
    // required only for that type or when no type is given.
    if ((type != null) && (!type.equalsIgnoreCase(unnamed.b.g(""))))
      value = "";
    if (value == null) {
      System.out.println(unnamed.b.g(""));
      printUsage();
      System.exit(-1);
    }
    try {
      // Debug logging is switched on before runLookup, so the directory calls are logged.
      if (verbose)
        enableDebugLogging();
      runLookup(serverUrl, value, directoryName, type, baseDn, key);
    } catch (ErrorCodeException ex) {
      if ((ex.getCause() != null) && ((ex.getCause()) instanceof CommunicationException))
        System.out.println(unnamed.b.g("") + ex.getCause().getMessage());
      else
        System.out.println(unnamed.b.g("") + ex.getMessage());
    }
  }

  /**
   * Lists names when directoryName or baseDn is missing and defaults directoryName to the first
   * name. Only when a baseDn is given does it look up the entry and print its primary mail;
   * directoryName is passed to findEntry as its initPassword argument.
   */
  private static void runLookup(String serverUrl, String value, String directoryName, String type, String baseDn, String key)
      throws ErrorCodeException {
    DirectoryService2 directory = null;
    // No type, or the first named type, selects DIRECTORY_SERVICE; a second named type selects
    // DIRECTORY_SERVICE2. Anything else gets LDAP_COMMUNICATION, which is cast and configured with
    // uid before use.
    if ((type == null) || (type.equalsIgnoreCase(unnamed.b.g("")))) {
      directory = LdapDirectoryFactory.getInstance().getProvider(DirectoryType.DIRECTORY_SERVICE);
      System.out.println(unnamed.b.g(""));
    } else if (type.equalsIgnoreCase(unnamed.b.g(""))) {
      directory = LdapDirectoryFactory.getInstance().getProvider(DirectoryType.DIRECTORY_SERVICE2);
      System.out.println(unnamed.b.g(""));
    } else {
      directory = LdapDirectoryFactory.getInstance().getProvider(DirectoryType.LDAP_COMMUNICATION);
      System.out.println(unnamed.b.g(""));
      ((LdapCommunication) directory).configure("uid", "", "");
    }
    List<String> names = null;
    // names is fetched only here, so no listing call is made when both directoryName and baseDn
    // are given.
    if ((directoryName == null) || (baseDn == null)) {
      for (Iterator<String> iterator = (names = directory.listNames(serverUrl)).iterator(); 
           iterator.hasNext(); ) {
        String name = (String) iterator.next();
        System.out.println(name);
      }
    }
    if (directoryName == null) {
      if ((names == null) || (names.size() == 0)) {
        System.out.println(unnamed.b.g(""));
        System.out.println(unnamed.b.g(""));
        return;
      }
      directoryName = (String) names.get(0);
    }
    // Without baseDn the run ends after listing names and no lookup happens.
    if (baseDn == null)
      return;
    LdapUser user;
    // A null result means no matching entry was found.
    if ((user = directory.findEntry(baseDn, key, value, serverUrl, directoryName)) == null) {
      System.out.println(unnamed.b.g(""));
      System.out.println(unnamed.b.g(""));
      return;
    }
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g("") + user.getPrimaryMail());
  }

  /**
   * Sets the logger fetched for the empty name to DEBUG with its own console appender. Turning off
   * additivity keeps its events from also reaching parent appenders.
   */
  public static void enableDebugLogging() {
    Logger logger = Logger.getLogger("");
    logger.setLevel(Level.DEBUG);
    logger.setAdditivity(false);
    PatternLayout layout = new PatternLayout(unnamed.b.g(""));
    logger.addAppender(new ConsoleAppender(layout));
  }

  /**
   * Prints the usage text; both callers exit with -1 afterwards.
   */
  private static void printUsage() {
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println();
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
    System.out.println(unnamed.b.g(""));
  }
}
