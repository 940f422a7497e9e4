package com.velronia.commons.util.logging;

import app.support.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** 
 * <p>This logger will create a new file every day. The file will keep getting
 * the log messages until the date stamp changes, then a new file will
 * be created for the new date.
 * 
 * 
 */
public class DailyLogger implements VelroniaLogger
{
   protected File folder;
   protected String prefix; 
   protected String suffix;
   protected String currentDateStr;
   protected PrintWriter currentWriter;
   
   /**
    * A null prefix becomes empty and a null suffix becomes .log, so both null give a file named
    * after the date stamp plus .log.
    */
   public DailyLogger( final File folder, String prefix, String suffix )
   {
      this.folder = folder;
      this.prefix = prefix;
      
      if ( suffix == null ){
         suffix = ".log";
      }
      if ( prefix == null ){
         prefix = "";
      }
      
      this.prefix = prefix;
      this.suffix = suffix;

      if ( !folder.exists() ){
         folder.mkdirs();
      }
   }
   /** Opens a new log file when the date stamp has changed.  */
   protected void updateLoggerFile()
   {
      final String now = FileUtils.currentDateStamp();
      // The first call always opens a file, because currentDateStr starts as null.
      if ( currentDateStr != null && currentDateStr.equals( now )){
         return;
      }
      else
      {
         // The stamp is stored before the file is opened, so a failed open is not retried until
         // the stamp changes.
         currentDateStr = now;

         final File file = createLogFile();
         LoggingFW.log ( 20000, this, "Creating new logger: " + file.getName() );
         try
         {
            if ( currentWriter != null ){
               currentWriter.close();
            }
            
            // Opens in append mode, so a restart on the same day continues the same file.
            // Autoflush writes each println through at once, in UTF-8.
            currentWriter = 
               new PrintWriter(
                  new OutputStreamWriter(new FileOutputStream(file,true), StandardCharsets.UTF_8), true );
         } 
         catch ( FileNotFoundException e )
         {
            LoggingFW.log ( 40000, this, "Unable to create log file: " + file + ". Error: " + e.getMessage() );
         }
      }
   }
   /**
    * <p>Returns the log file for the current date. Also used by the tests
    * in this package.
    */
   final File createLogFile()
   {
      // This reads the date stamp again, so near a date change it can name a different file from
      // the one currently open.
      final String now = FileUtils.currentDateStamp();
      return new File( folder, prefix + now + suffix );
   }
   /**
    * <p>Logs the message to the file that is open for writing. To be precise,
    * it checks if this is a rollover, new log day, period. If it is, the old
    * file is closed and a new file is opened for writing. 
    * 
    *  @param msg The message to log
    */
   @Override
   public synchronized void log ( String msg )
   {
      // The method is synchronized, which keeps the rollover check and the write together, so
      // concurrent callers neither mix lines nor open two files.
      updateLoggerFile();
      if ( currentWriter != null ){
         currentWriter.println( msg );
      }
   }

}
