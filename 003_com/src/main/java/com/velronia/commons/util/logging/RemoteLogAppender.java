/*
 * Sends each log4j event to a RemoteViewer as one line of the form "LEVEL: time - message",
 * together with the logger name and the numeric level.
 */
package com.velronia.commons.util.logging;

import app.support.FileUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class RemoteLogAppender extends AppenderSkeleton
{
   private RemoteViewer viewer;
   
   public RemoteLogAppender( RemoteViewer viewer )
   {
      this.viewer = viewer;
   }
   
   @Override
   protected void append( LoggingEvent event )
   {
      // Any exception from formatting or from the viewer, such as a null message, is swallowed so
      // it never reaches the logging caller, and that event is dropped.
      try
      {
         final StringBuilder builder = new StringBuilder();
         builder.append ( event.getLevel().toString() ).append ( ": " );
         builder.append ( FileUtils.formatDateTime( event.timeStamp ) ).append ( " - " );
         builder.append ( event.getMessage().toString() );
         
         viewer.receiveLogMessage( 
            builder.toString(), 
            event.getLoggerName (),
            event.getLevel().toInt()
           );
         
      }
      catch ( Exception e ){}
   }
   
   @Override
   public void close(){}
   
   @Override
   public boolean requiresLayout()
   {
      // No layout is needed because append builds the text itself.
      return false;
   }
}
