/*
 * Runs one JUnit test against live LDAP servers through three directory types from
 * LdapConnectionFactory: Exchange, generic and ApacheDS. Each section calls listing, lookup,
 * search and verify methods with decoded arguments. It asserts non-null or true results and prints
 * records as key, name and value. A VelroniaException from any step fails the test with its
 * message.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LdapCommunicationTest2 extends TestCase
{
   protected void setUp () throws Exception
   {
      super.setUp ();
   }
   /**
    * All sections share one try block, so the first VelroniaException skips every later section.
    */
   public void testLookups ()
   {
      // This test connects to actual LDAP servers. Adjust it to meet your environment
      try
      {
         StringDecoder.decode("");
         String userDnInBase = StringDecoder.decode("");
         String googleGroupOrDmailDomain = StringDecoder.decode("");

         String exchangeSearchBase = userDnInBase;
         LdapDirectory ldapCon = null;
         
         boolean returnValue =  false;
         LdapRecord rec;

         // ------- Exchange -------------------------------------------------------------------------------------------

         ldapCon = LdapConnectionFactory.getInstance().createConnection ( LdapConnectionFactory.LdapType.ltExchange );
         // listUsers only has to return a non-null list; its contents are not checked.
         assertNotNull ( ldapCon.listUsers ( exchangeSearchBase ));

         // A system property is set before lookupUser and reset to empty before the verifyUser
         // calls, so these run under different values of it.
         System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
         assertNotNull ( ldapCon.lookupUser ( StringDecoder.decode(""),
               StringDecoder.decode(""), 
               StringDecoder.decode(""), 
               exchangeSearchBase, StringDecoder.decode("")));
            
         System.setProperty(StringDecoder.decode(""), "");
         returnValue = ldapCon.verifyUser ( StringDecoder.decode(""),
               StringDecoder.decode(""), 
               StringDecoder.decode(""), 
               StringDecoder.decode(""), exchangeSearchBase, StringDecoder.decode(""));
         // Both verifyUser calls, made with different decoded arguments, must return true.
         assertTrue(returnValue);

         returnValue = ldapCon.verifyUser ( StringDecoder.decode(""),
               StringDecoder.decode(""), 
               StringDecoder.decode(""), 
               StringDecoder.decode(""), exchangeSearchBase, StringDecoder.decode(""));
         assertTrue(returnValue);

         // ------- Generic LDAP -------------------------------------------------------------------------------------------

         ldapCon = LdapConnectionFactory.getInstance().createConnection ( LdapConnectionFactory.LdapType.ltGeneric);
         ((GenericLdapConnection)ldapCon).setLoginAttributes(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));	// login names

         // This lookup runs on the generic connection after setLoginAttributes has supplied its
         // three values.
         rec = ldapCon.lookupUser ( StringDecoder.decode(""), StringDecoder.decode(""),
               StringDecoder.decode(""), exchangeSearchBase, StringDecoder.decode(""));
         assertNotNull(rec);
            
         System.out.println(StringDecoder.decode(""));
         System.out.println(StringDecoder.decode(""));
         System.out.println (rec.getName()+StringDecoder.decode("")+rec.getValue());

         // Search entries
         List<LdapRecord> entries = ldapCon.searchEntries(exchangeSearchBase, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
         System.out.println(StringDecoder.decode(""));
         System.out.println(StringDecoder.decode(""));
         // Each entry is printed as key, name and value joined by decoded separators.
         for (LdapRecord entry : entries)
         {
            System.out.println( entry.getKey() + StringDecoder.decode("") + entry.getName() + StringDecoder.decode("") + entry.getValue());
         }
         System.out.println(StringDecoder.decode(""));

         // Test authentication -- bind
         ldapCon = LdapConnectionFactory.getInstance().createConnection ( LdapConnectionFactory.LdapType.ltGeneric);
         // This section uses the connection created just above, on which setLoginAttributes is not
         // called; lookupUser gets an empty password and verifyUser an empty second argument.
         String genericSearchBase = StringDecoder.decode("");
         rec = ldapCon.lookupUser (StringDecoder.decode(""), StringDecoder.decode(""), "", genericSearchBase, StringDecoder.decode(""));
         assertNotNull(rec);
         returnValue =  ldapCon.verifyUser (StringDecoder.decode(""), "", StringDecoder.decode(""), StringDecoder.decode(""), genericSearchBase, StringDecoder.decode(""));
         assertTrue(returnValue);
                     
         System.out.println(StringDecoder.decode(""));
         System.out.println(StringDecoder.decode(""));
         System.out.println (rec.getName()+StringDecoder.decode("")+rec.getValue());
         System.out.println(StringDecoder.decode(""));

         // ------- Apache DS -------------------------------------------------------------------------------------------

         String apachedsSearchBase = googleGroupOrDmailDomain;
         // The ApacheDS section uses the second decoded value both as its search base and as the
         // argument to listUsers at the end.
         ldapCon = LdapConnectionFactory.getInstance().createConnection ( LdapConnectionFactory.LdapType.ltApacheDS );
            
         // Members in a group
         List<LdapRecord> list = ldapCon.searchEntries(apachedsSearchBase, "", "", StringDecoder.decode(""));
         // searchEntries, called with an empty filter and server, must return at least one entry.
         assertTrue(list.size()>0);
         System.out.println(StringDecoder.decode(""));
         System.out.println(StringDecoder.decode(""));
         for (LdapRecord entry : list)
         {
            System.out.println( entry.getKey() + StringDecoder.decode("") + entry.getName() + StringDecoder.decode("") + entry.getValue());
         }            
            
         // Only a non-null record is required here; nothing from it is printed.
         assertNotNull(ldapCon.lookupUser ( StringDecoder.decode(""), "", "", apachedsSearchBase, StringDecoder.decode(""))); 
                                    
         List<String> memberships = ldapCon.listUsers ( googleGroupOrDmailDomain ) ;
         assertNotNull (memberships);
         System.out.println (StringDecoder.decode("")+apachedsSearchBase);
         for ( String m : memberships )
            System.out.println (m );
         System.out.println(StringDecoder.decode(""));
      }
      catch ( VelroniaException e )
      {
         // A VelroniaException becomes a test failure carrying its message; other exceptions
         // propagate out of the test method.
         fail ( e.getMessage());
      }
   }
   protected void tearDown() throws Exception
   {
      super.tearDown();
   }
}
