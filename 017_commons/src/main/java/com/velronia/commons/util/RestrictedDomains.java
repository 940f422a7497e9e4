/*
 * Keeps one shared set of excluded domains and answers whether a given domain is in it. The set is
 * read from ExcludedDomains.txt in a configurable folder, and a built-in list of default entries
 * is added to it. Both isExcluded and addDefaultEntries work on the data collection inherited from
 * the parent class.
 */
package com.velronia.commons.util;

import java.io.File;

/**
 * A set of excluded domains, read from ExcludedDomains.txt in the config
 * folder, with a built-in list of default entries.
 */
public class RestrictedDomains extends LiveFile {
	
   private static RestrictedDomains singleton = null ;
   
   private RestrictedDomains(){
      super(false, false, false) ;
   }
   
   /**
    * Creates the instance on the first call, and every later call returns that same object.
    */
   public static RestrictedDomains getInstance() {
      if(singleton == null ){
         singleton = new RestrictedDomains() ;
      }
      return singleton ;
   }

   @Override
   protected File getFile() {
      // The folder comes from this system property and falls back to the relative folder config
      // when it is unset. A relative folder is resolved against the working directory.
      String folderName = System.getProperty("config.folder.path.for.syn", "config");
      return new File(folderName, "ExcludedDomains.txt");
   }
   
   /**
    * Looks the domain up as one whole entry, so no subdomain or suffix matching happens here.
    */
   public boolean isExcluded(String domain){
      return data.contains(domain);
   }

   @Override
   public void addDefaultEntries() {   
      // These built-in entries go into the same data collection that isExcluded checks.
      data.add("aol.com") ;
      data.add("comcast.net") ;
      data.add("gmail.com") ;
      data.add("gmx.com") ;
      data.add("gmx.net") ;
      data.add("hotmail.com") ;
      data.add("ibm.com") ;
      data.add("live.com") ;
      data.add("mail.com") ;
      data.add("microsoft.com") ;
      data.add("msn.com") ;
      data.add("outlook.com") ;
      data.add("proton.me") ;
      data.add("verizon.net") ;
      data.add("vendorproduct.example") ;
      data.add("yahoo.com") ;
      data.add("yahoo.in") ;
      data.add("yahoo.ru") ;
   }
}
