package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Holds details of a user stored on an LDAP server.
 * 
 * DN (Distinguished Name) is the identifier and the alias is the user alias. 
 */
public class LdapUserEntry
{
   String alias;					// user alias
   String guid;					// User ID value
   String dn;						// Distinguished Name
   List<LdapRecord> members;  // member records
   List<String> extras = new ArrayList<String>();
   String cn;
   // the attribute values DirectoryClient.listContacts reads into an entry
   String name, label, description, identifier;
   List<String> values = new ArrayList<String>();
   
   public void setDn ( String dn )
   {
      this.dn = dn;
   }
   public LdapUserEntry ( )
   {
      members  = new ArrayList<LdapRecord>();
   }
   public void setAlias ( String alias )
   {
      this.alias = alias;
   }
   public String getAlias ()
   {
      return alias;
   }
   
   @Override
   public String toString ()
   {  
      return getCn();
   }
   public String getCn ()
   {
      if ( cn != null )
         return cn;
      return dn.substring(1+dn.indexOf(StringDecoder.decode("")), dn.indexOf(StringDecoder.decode(""))); 
   }
   public List<String> getMemberNames()
   {
      List<String> list = new ArrayList<String>();
      
      for ( LdapRecord rec : members )
      {
         String alias = rec.getName();
         if ( alias != null )
            list.add(alias);
      }
      return list;
   }
   
   public String getDn()
   {
      return dn;
   }
   
   public String getGuid()
   {
      return guid;
   }
}
