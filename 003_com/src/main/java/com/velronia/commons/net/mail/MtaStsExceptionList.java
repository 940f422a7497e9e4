/*
 * Tells whether a domain is on the list read from mta-sts-exceptions.txt; load() creates one
 * shared instance, and that instance rereads the file when it changes.
 */
package com.velronia.commons.net.mail;

import app.support.ConfigList;

import java.io.File;

public final class MtaStsExceptionList extends ConfigList
{
   private static MtaStsExceptionList instance = null;

   public static MtaStsExceptionList load()
   {
      if ( instance == null)
      {
         instance = new MtaStsExceptionList();
      }
      return instance;
   }


   private MtaStsExceptionList()
   {
      super(false, false, false);
   }
   @Override
   protected final File getFile()
   {
      // The folder comes from mta.sts.exception.folder and defaults to the relative path config.
      final String folder = System.getProperty( "mta.sts.exception.folder", "config" );
      return new File( folder, "mta-sts-exceptions.txt" );
   }
   
   public final boolean isListed( String domain)
   {
      final File f = getFile();
      // A missing file means no domain is listed, and nothing is reloaded.
      if ( !f.exists()){ return false; }
      
      this.reloadIfChanged();
      return this.contains( domain );
   }
}
