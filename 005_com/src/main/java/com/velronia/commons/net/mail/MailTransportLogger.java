package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

import unnamed.StringDecoder;

/**
 * This class provides event handling for mail sending framework objects 
 */
public class MailTransportLogger implements TransportListener, ConnectionListener
{
    /**
     * One of the recipients did not get the message
     *
     * @param e TransportEvent
     */
    public void messagePartiallyDelivered (TransportEvent e)
    {
        logTransportEvent (e);
    }

    /**
     * JavaMail's internal SMTP connection was closed
     *
     * @param e ConnectionEvent
     */
    public void closed (ConnectionEvent e)
    {
        logConnectionEvent (e);
    }

    /**
     * Logs the addresses of a transport event together with the message subject
     *
     * @param e TransportEvent
     */
    private void logTransportEvent (TransportEvent e)
    {
        String strMessage;
        try
        {
            strMessage = e.getMessage().getSubject();
        }
        catch (Throwable e1)
        {
            strMessage = new StringBuilder (StringDecoder.xorDecode ("")).append (e1.getMessage()).toString();
        }
        logAddresses (e.getInvalidAddresses(), StringDecoder.xorDecode (""), strMessage);
        logAddresses (e.getValidSentAddresses(), StringDecoder.xorDecode (""), strMessage);
        logAddresses (e.getValidUnsentAddresses(), StringDecoder.xorDecode (""), strMessage);
    }

    /**
     * The client disconnected from JavaMail's internal SMTP connection
     *
     * @param e ConnectionEvent
     */
    public void disconnected (ConnectionEvent e)
    {
        logConnectionEvent (e);
    }

    /**
     * All recipients received the message
     *
     * @param e TransportEvent
     */
    public void messageDelivered (TransportEvent e)
    {
        logTransportEvent (e);
    }

    /**
     * No recipient received the message
     *
     * @param e TransportEvent
     */
    public void messageNotDelivered (TransportEvent e)
    {
        logTransportEvent (e);
    }

    /**
     * Application can log a message from our queue or SMTP client framework
     *
     * @param str Message to be logged
     * @param stage Stage
     */
    public void logMessage (String str, String stage)
    {
        LoggingFW.log (10000, StringDecoder.xorDecode (""), new StringBuilder (StringDecoder.xorDecode ("")).append (str).append (StringDecoder.xorDecode ("")).toString());
    }

    /**
     * Indicates that JavaMail's internal SMTP connection has been opened
     *
     * @param e ConnectionEvent
     */
    public void opened (ConnectionEvent e)
    {
        logConnectionEvent (e);
    }

    /**
     * Logs the type of a connection event
     *
     * @param e ConnectionEvent
     */
    private void logConnectionEvent (ConnectionEvent e)
    {
        if (e.getType() == javax.mail.event.ConnectionEvent.CLOSED)
        {
            LoggingFW.log (10000, StringDecoder.xorDecode (""), StringDecoder.xorDecode (""));
        }
        else if (e.getType() == javax.mail.event.ConnectionEvent.DISCONNECTED)
        {
            LoggingFW.log (10000, StringDecoder.xorDecode (""), StringDecoder.xorDecode (""));
        }
        else if (e.getType() == javax.mail.event.ConnectionEvent.OPENED)
        {
            LoggingFW.log (10000, StringDecoder.xorDecode (""), StringDecoder.xorDecode (""));
        }
    }

    /**
     * Internal helper method that writes the given addresses to the log.
     * Returns <code>false</code> when there are no addresses.
     */
    private boolean logAddresses (Address[] addr, String strMessage, String strMessage2)
    {
        if (addr == null)
        {
            return false;
        }

        StringBuffer strBuffer = new StringBuffer();

        for (int i = 0; i < addr.length; i++)
        {
            if (i == 0)
            {
                strBuffer.append (addr[i].toString());
            }
            else
            {
                strBuffer.append (StringDecoder.xorDecode ("")).append (addr[i].toString());
            }
        }
        LoggingFW.log (10000, StringDecoder.xorDecode (""), new StringBuilder ("").append (strMessage).append (" ").append (strBuffer.toString()).append (StringDecoder.xorDecode ("")).append (strMessage2).append (StringDecoder.xorDecode ("")).toString());
        return true;
    }
}
