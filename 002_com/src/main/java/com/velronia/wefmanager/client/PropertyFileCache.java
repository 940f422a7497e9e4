/*
 * Keeps small marker files in a cache folder under a directory named by a system property, each
 * file a properties file storing a checksum for a key. Every key has two variants, temporary and
 * saved, told apart by a filename suffix. An entry is valid only while its file is less than a day
 * old and its stored checksum matches the one given. writeEntry skips rewriting valid entries. One
 * lazily created instance is shared through getInstance.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyFileCache
{
   private static PropertyFileCache me = null;

   private PropertyFileCache()
   {}

   public void deleteTempEntry( String key )
   {
      File f = getEntryFile( key, false );
      // A failed delete, for example when no entry exists, is logged rather than thrown.
      if( !f.delete() )
         LoggingFW.log( 40000, this, unnamed.b.g("") + key );
   }

   public boolean isEntryValid( String filename, String md5, boolean checkSaved )
   {
      File f = getEntryFile( filename, checkSaved );
      if( !f.exists() )
         return false;

      // Entries older than one day are treated as invalid
      if( !f.exists() || f.lastModified() <= ( System.currentTimeMillis() - 86400000 ) )
         return false;

      try
      {
         Properties prop = new Properties();
         FileInputStream fis = new FileInputStream( f );
         prop.load( fis );
         fis.close();
         String md5FromIni = prop.getProperty( unnamed.b.g("") );
         // A different checksum invalidates the entry, so writeEntry overwrites it.
         if( !md5FromIni.equals( md5 ) )
            return false;
      }
      catch( IOException e )
      {
         LoggingFW.log( 40000, this, unnamed.b.g("") );
          return false;
      }
      return true;
   }

   private File getEntryFile( String key, boolean saved )
   {
      File entryFile = new File( getCacheDir(), key + ( saved ? unnamed.b.g("") : unnamed.b.g("") ) );
      return entryFile;
   }

   /**
    * Returns false without writing when a valid entry with the same checksum already exists.
    * Otherwise it writes and returns true, even when the write failed and was only logged.
    */
   private boolean writeEntry( String key, String md5, boolean saved )
   {
      if( isEntryValid( key, md5, saved ) )
         return false;

      File f = getEntryFile( key, saved );
      Properties prop = new Properties();
      prop.put( unnamed.b.g(""), md5 );
      try
      {
         FileOutputStream fos = new FileOutputStream( f );
         prop.store( fos, "" );
         fos.close();
      }
      catch( IOException e )
      {
         LoggingFW.log( 40000, this, unnamed.b.g("") + f.getAbsolutePath() + unnamed.b.g("") + e.getMessage() );
      }
      return true;
   }

   public boolean saveTempEntry( String key, String md5 )
   {
      return writeEntry( key, md5, false );
   }

   public void deleteSavedEntry( String key )
   {
      File f = getEntryFile( key, true );
      if( !f.delete() )
         LoggingFW.log( 40000, this, unnamed.b.g("") + key );
   }

   private File getCacheDir()
   {
      // Computed on every call, and created with any missing parents when absent.
      String dirName = System.getProperty( unnamed.b.g("") ) + unnamed.b.g("");
      File dir = new File( dirName );
      if( !dir.exists() )
         dir.mkdirs();
      return dir;
   }

   public boolean saveEntry( String key, String md5 )
   {
      return writeEntry( key, md5, true );
   }

   /**
    * Creates the shared instance on first use.
    */
   public static PropertyFileCache getInstance()
   {
      if( me == null )
         me = new PropertyFileCache();
      return me;
   }
}

// End of PropertyFileCache.java
