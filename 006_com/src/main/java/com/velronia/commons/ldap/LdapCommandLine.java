/*
 * Reads flag and value pairs from the arguments into server, login, type, name, password, search
 * base and a verbose switch, and stops with usage text when a required value is missing. It then
 * passes the values to runLookup. runLookup asks LdapFactory for a directory of the chosen kind.
 * It lists DNs when login or name is absent, falls back to the first DN as the login, and
 * validates the named user. A VelroniaException is reported on standard output; when its cause is
 * a CommunicationException, the cause's message is shown instead of the wrapper's.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import unnamed.StringDecoder;

/**
 * LDAP command line utility
 */
public class LdapCommandLine 
{
   /**
    * Sends log output at DEBUG and above to the console through the root logger; main calls it
    * only when the verbose flag was seen, after argument checks pass.
    */
   public static void configureLogging ( )
   {
      Logger lgRoot = Logger.getLogger ("");
      lgRoot.setLevel ( Level.DEBUG );
      lgRoot.setAdditivity ( false );
      PatternLayout layout = new PatternLayout(StringDecoder.decode(""));  
      ConsoleAppender ap = new ConsoleAppender(layout);  
      lgRoot.addAppender(ap);  
   }

   public static void main(String[] array)
   {
      String server = null;
      String login = null;
      String type = null;
      String name = null;
      String password = null;
      String searchBase = null;
      boolean verbose = false;

      // A value-taking flag advances i inside its own test, so the later tests in the same pass
      // compare the value, and the closing i++ steps past it; for a flag at index 0 with its value
      // at 1, the field gets array[1] and i ends the pass at 2.
      int i = 0;
      while ( i < array.length )
      {
         if ( array[i].equalsIgnoreCase(StringDecoder.decode("")))
            server = array[++i];
         if ( array[i].equalsIgnoreCase(StringDecoder.decode("")))
            login = array[++i];
         if ( array[i].equalsIgnoreCase(StringDecoder.decode("")))
            type = array[++i];
         if ( array[i].equalsIgnoreCase(StringDecoder.decode(""))) 
            name = array[++i];
         if ( array[i].equalsIgnoreCase(StringDecoder.decode(""))) 
            password = array[++i];
         if ( array[i].equalsIgnoreCase(StringDecoder.decode(""))) 
            searchBase = array[++i];
         if ( array[i].equalsIgnoreCase(StringDecoder.decode(""))) 
            verbose = true;
         i++;
      }

      // Without a server the program prints a message and the usage text, then exits with status
      // -1.
      if ( server == null )
      {
         System.out.println(StringDecoder.decode(""));
         printUsage();
         System.exit(-1);
      }
      
      // Any type other than the one named here gets an empty search base, so the null check below
      // only stops runs of that type, or runs with no type, that lack a search base.
      if ( type != null && !type.equalsIgnoreCase(StringDecoder.decode("")))
         searchBase = "";
      
      if ( searchBase == null )
      {
         System.out.println(StringDecoder.decode(""));
         printUsage();
         System.exit(-1);
      }
      
      try
      {
         if ( verbose )
            configureLogging();
         runLookup(server, searchBase, login, type, name, password);
      }
      catch (VelroniaException e)
      {
         Throwable t = e.getCause();
         // A CommunicationException cause prints its own message; any other failure prints the
         // wrapper's message, and nothing is rethrown.
         if ( e.getCause() != null && t instanceof CommunicationException )
         {
            System.out.println (StringDecoder.decode("")+t.getMessage());
         }
         else
            System.out.println (StringDecoder.decode("")+e.getMessage());
      }
   }
   
   private static void printUsage ()
   {
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println();
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
   }
   
   private static void runLookup (String server, String searchBase, String login, String type, String name, String password) throws VelroniaException
   {
      LdapDirectory ldp = null;
   
      // Create the connection
      if ( type == null || type.equalsIgnoreCase(StringDecoder.decode("")))
      {
         // No type, or the first named type, gives the Exchange directory; a second name gives
         // Zimbra; any other value gives a generic directory whose first search attribute is set
         // to "uid".
         ldp = LdapFactory.getInstance().createDirectory ( LdapFactory.LdapType.ltExchange);
         System.out.println(StringDecoder.decode(""));
      }
      else
      {
         if ( type.equalsIgnoreCase(StringDecoder.decode("")))
         {
            ldp = LdapFactory.getInstance().createDirectory ( LdapFactory.LdapType.ltZimbra);
            System.out.println(StringDecoder.decode(""));
         }
         else
         {
            ldp = LdapFactory.getInstance().createDirectory ( LdapFactory.LdapType.ltGeneric);
            System.out.println(StringDecoder.decode(""));
            ((GenericLdap)ldp).setSearchAttributes("uid", "", "");
         }
      }
      List<String> list = null;

      // Show the list
      if ( login == null || name == null )
      {
         // When login or name is missing, the DNs from the server are fetched and printed, so a
         // run given only a server lists them.
         list = ldp.getDNs(server);
         for ( String v : list )
            System.out.println (v);
      }
   
      if ( login == null )
      {
         // With no login given and no DNs returned, the run stops after two messages; otherwise
         // the first DN becomes the login.
         if ( list == null || list.size()==0)
         {
            System.out.println(StringDecoder.decode(""));
            System.out.println(StringDecoder.decode(""));
            return;
         }
         else
            login = list.get(0);
      }

      // Without a user name only the listing above is done.
      if ( name == null )
         return;
      
      // A null record leads to two failure lines; otherwise two lines are printed, followed by the
      // record's DN.
      LdapUser record =  ldp.validateUser ( name, password, searchBase, server, login);
   
      if ( record == null )
      {
         System.out.println(StringDecoder.decode(""));
         System.out.println(StringDecoder.decode(""));
      }
      else
      {
         System.out.println ( StringDecoder.decode(""));
         System.out.println ( StringDecoder.decode(""));
         System.out.println(StringDecoder.decode("")+record.getDN());
      }
   }
}
