package com.velronia.commons.util.logging;

import app.support.FileUtils;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>Implements delayed logger framework (FW).  This class captures log
 * message in memory (string buffer) and writes it only when it is
 * flushed or closed. The messages are captured completely formatted.
 * 
 *
 */
public class DelayedAppender extends AppenderSkeleton
{
   private Layout layout;
   private StringBuffer buffer;
   private File logFile;

   /**
    * @param layout The layout to use, for formatting
    * @param logFile The target file for log entries. 
    */
   public DelayedAppender( Layout layout, String logFile )
   {
      this.buffer = new StringBuffer();
      this.layout = layout;
      
      /** Append a number to the log file. The number is current time
       * in milliseconds.
       */
      final int pos = logFile.lastIndexOf ( '.' );
      // pos > 0 needs a dot after the first character. For example, app.log becomes
      // app_<millis>.log, while .log or a name with no dot is used unchanged.
      if ( pos > 0 )
      {
         String base = logFile.substring( 0, pos );
         base += "_" + System.currentTimeMillis();
         logFile = base + logFile.substring(pos);
         this.logFile = new File( logFile );
      }
      else{
         this.logFile = new File( logFile );
      }
   }

   @Override
   public void close()
   {
      flush();
   }
   /** 
    * Writes whatever is in the buffer to the file right now!
    * */ 
   public void flush()
   {
      // The buffer is swapped before writing, so the next flush holds only events appended after
      // this point.
      final StringBuffer original = buffer;
      buffer = new StringBuffer();
      FileUtils.writeFile( logFile, original.toString(), "UTF-8");
   }

   @Override
   public boolean requiresLayout()
   {
      // Formatting uses the layout given to the constructor, not one configured on the appender.
      return false;
   }

   @Override
   protected void append( LoggingEvent event )
   {
      // Past 20971520 characters (20 x 1024 x 1024), the buffered text is dropped unwritten and
      // collection restarts with this event.
      if ( buffer.length() > 20971520 )
      {
         buffer = new StringBuffer();
      }
      buffer.append( layout.format( event ) );
   }
}
