/*
 * Keeps one shared factory and maps an LdapType to a directory implementation. Each
 * createDirectory call builds a new object, so settings applied to one returned directory do not
 * carry over to the next.
 */
package com.velronia.commons.ldap;

/**
 * Factory class to obtain a Ldap Directory
 * 
 *
 */
public class LdapFactory {

    public enum LdapType {
    	ltExchange,
    	ltZimbra,
    	ltApacheDS,
    	ltOpenLdap,
    	ltGeneric
    }
    
    private static LdapFactory singleton;
    
    private LdapFactory() {
    }
	    
   /**
    * The instance is created lazily on the first call and returned on every later call.
    */
   public static LdapFactory getInstance() {
      if (singleton==null) {
    	  singleton = new LdapFactory();
      }
      return singleton;
   }
   
   public LdapDirectory createDirectory(LdapType theType) {
	   // A null type falls back to the Active Directory/Exchange implementation, the same as
	   // ltExchange and the final else branch.
	   if (theType==null || theType==LdapType.ltExchange) {
		   return new LdapWizard();
	   }
	   else if (theType==LdapType.ltZimbra) {
		   return new ZimbraLdap();
	   }
	   else if (theType==LdapType.ltApacheDS) {
		   return new ApacheDSLdap();
	   }
	   else if (theType==LdapType.ltOpenLdap) {
		   return new OpenLdap();
	   }
	   else if (theType==LdapType.ltGeneric) {
		   return new GenericLdap();
	   }
	   else {
		   return new LdapWizard();
	   }	   
   }
}
