package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.imap.server.ImapLogViewer;

import java.util.ArrayList;
import java.util.List;

/***
 * Used to display commands between the POP3 Server and its client.
 * Whenever a command is received from the client or a response is sent
 * by the server, fromClient() or toClient() is called with the information,
 * following which the class forwards it to all the registered viewers.
 * @see ImapLogViewer
 *
 */
public class Pop3CommandLogger
{

   private List<ImapLogViewer> viewers = new ArrayList<ImapLogViewer>( 10 );
   /**
    * Created lazily by getInstance; the viewer list belongs to this shared instance.
    */
   private static Pop3CommandLogger singleton = null;

   public void addViewer( ImapLogViewer aViewer )
   {
      viewers.add( aViewer );
   }

   /***
    * Returns an instance of the class.
    */
   public static Pop3CommandLogger getInstance()
   {
      if ( singleton == null )
         singleton = new Pop3CommandLogger();
      return singleton;
   }

   /***
    * Notifies the viewers that the client sent something to the server.
    * @param message The message that was sent to server.
    */
   public void fromClient( String message )
   {
      // The timestamp is formatted once, so every viewer receives the same line.
      String finalMessage = TGlob.formatDate( System.currentTimeMillis() ) + " - " + message;

      // An exception from one viewer ends the loop, so viewers after it miss this message; the
      // error is logged and not passed to the caller.
      try
      {
         for ( int i = 0; i < viewers.size(); i++ )
         {
            viewers.get( i ).receivedFromClient( finalMessage );
         }
      }
      catch ( Exception e )
      {
         LoggingFW.log( 40000, this, e.getMessage(), e );
      }
   }

   /***
    * Notifies the viewers that the server sent something.
    * @param message The message that was sent to client.
    */
   public void toClient( String message )
   {
      String finalMessage = TGlob.formatDate( System.currentTimeMillis() ) + " - " + message;
      // The same rule applies as in fromClient: one failing viewer stops delivery to the rest.
      try
      {
         for ( int i = 0; i < viewers.size(); i++ )
         {
            viewers.get( i ).sentToClient( finalMessage );
         }
      }
      catch ( Exception e )
      {
         LoggingFW.log( 40000, this, e.getMessage(), e );
      }
   }

}
