/*
 * Logs javax.mail transport activity at level 10000 under the tag SMTP_TRANSPORT, once registered
 * on a Transport as transport and connection listener. Each delivery event, whatever its outcome,
 * goes to logTransportEvent, which writes one line per non-null address array: invalid, valid sent
 * and valid unsent. Connection events go to logConnectionEvent.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class SmtpTransportLogger implements TransportListener, ConnectionListener
{

   public void closed(ConnectionEvent e)
   {
      logConnectionEvent( e );
   }

   public void disconnected(ConnectionEvent e)
   {
      logConnectionEvent( e );
   }

   public void messageDelivered(TransportEvent e)
   {
      logTransportEvent( e );
   }

   public void messageNotDelivered(TransportEvent e)
   {
      logTransportEvent( e );
   }

   public void messagePartiallyDelivered( TransportEvent e )
   {
      logTransportEvent( e );
   }

   public void opened(ConnectionEvent e)
   {
      logConnectionEvent( e );
   }

   private void logTransportEvent( TransportEvent e )
   {
      String strSubject;
      // Any failure while reading the subject, including a null message, is caught, and its
      // message text is logged in place of the subject.
      try
      {
         strSubject = e.getMessage().getSubject();
      } 
      catch (Throwable t)
      {
         strSubject = unnamed.I.d("") + t.getMessage();
      
      }

      logAddresses( e.getInvalidAddresses(), unnamed.I.d(""), strSubject );
      logAddresses( e.getValidSentAddresses(), unnamed.I.d(""), strSubject );
      logAddresses( e.getValidUnsentAddresses(), unnamed.I.d(""), strSubject );
   }


   /**
    * Logs the given message.
    * @param message
    * @param strSubject
    */
   public void logMessage( String message, String strSubject )
   {
      // Logs at the same level and tag as the listener methods, but none of them calls it.
      LoggingFW.log(10000, "SMTP_TRANSPORT", unnamed.I.d("") + message + unnamed.I.d(""));
   }


   /**
    * Logs the given addresses.
    * @param addresses
    * @param type
    * @param strSubject
    * @return Returns true if the address array was not null.
    */
   private boolean logAddresses( Address[] addresses, String type, String strSubject )
   {
      // A null array logs nothing and returns false. An empty array still logs a line, with an
      // empty address list.
      if ( addresses != null )
      {
         // Prepare a string for the list of addresses
         StringBuffer sb = new StringBuffer();
         for ( int i = 0; i < addresses.length; i++ )
         {
            if ( i == 0 )
            {
               sb.append( addresses[ i ].toString() );
            }
            else
            {
               sb.append( "" ).append( addresses[ i ].toString() );
            }
         }

         LoggingFW.log(10000, "SMTP_TRANSPORT", type + unnamed.I.d("") + sb.toString() + unnamed.I.d("") + strSubject + unnamed.I.d("") );
         return true;
      }
      
      return false;
   }


   private void logConnectionEvent( ConnectionEvent e )
   {
      // Only CLOSED, DISCONNECTED and OPENED are logged; any other event type writes nothing.
      if ( e.getType() == ConnectionEvent.CLOSED )
      {
         LoggingFW.log(10000, "SMTP_TRANSPORT", unnamed.I.d("") );
      }
      else if ( e.getType() == ConnectionEvent.DISCONNECTED )
      {
         LoggingFW.log(10000, "SMTP_TRANSPORT", unnamed.I.d("") );
      }
      else if ( e.getType() == ConnectionEvent.OPENED )
      {
         LoggingFW.log(10000, "SMTP_TRANSPORT", unnamed.I.d("") );
      }
   }
}
