/*
 * Passes JavaMail transport and connection callbacks to LoggingFW, always at level 10000 under the
 * SMTP_TRANSPORT category. The connection callbacks (opened, closed and disconnected) all go to
 * logConnectionEvent, which picks a fixed message from the event type. The delivery callbacks
 * (delivered, not delivered and partially delivered) all go to logTransportEvent, which logs the
 * invalid, sent and unsent address lists. One instance can serve as both listener kinds on the
 * same transport.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Logs events sent by the transport subsystem. 
 */
public class TransportLogger implements TransportListener, ConnectionListener
{
    public void logMessage(String serverName, String message)
    {
        LoggingFW.log(10000, "SMTP_TRANSPORT", new StringBuilder(unnamed.I.C("")).append(serverName).append(unnamed.I.C("")).toString());
    }

    public void disconnected(ConnectionEvent arg0)
    {
        logConnectionEvent(arg0);
    }

    /**
     * Makes up to three log calls per event, one for each address category; categories that
     * JavaMail leaves null are skipped by logAddresses.
     */
    private void logTransportEvent(TransportEvent arg0)
    {
        logAddresses(arg0.getInvalidAddresses(), unnamed.I.C(""));
        logAddresses(arg0.getValidSentAddresses(), unnamed.I.C(""));
        logAddresses(arg0.getValidUnsentAddresses(), unnamed.I.C(""));
    }

    public void messageNotDelivered(TransportEvent arg0)
    {
        logTransportEvent(arg0);
    }

    private void logConnectionEvent(ConnectionEvent arg0)
    {
        // Any type other than CLOSED, DISCONNECTED or OPENED produces no log line.
        if (arg0.getType() == ConnectionEvent.CLOSED)
        {
            LoggingFW.log(10000, "SMTP_TRANSPORT", unnamed.I.C(""));
        }
        else if (arg0.getType() == ConnectionEvent.DISCONNECTED)
        {
            LoggingFW.log(10000, "SMTP_TRANSPORT", unnamed.I.C(""));
        }
        else if (arg0.getType() == ConnectionEvent.OPENED)
        {
            LoggingFW.log(10000, "SMTP_TRANSPORT", unnamed.I.C(""));
        }
    }

    public void messageDelivered(TransportEvent arg0)
    {
        logTransportEvent(arg0);
    }

    public void closed(ConnectionEvent arg0)
    {
        logConnectionEvent(arg0);
    }

    public void opened(ConnectionEvent arg0)
    {
        logConnectionEvent(arg0);
    }

    /**
     * A null array logs nothing, but an empty array still logs the label with an empty list.
     * Addresses are joined in array order with a separator literal, so two addresses give the
     * label, a fixed text, the first address, the separator and the second.
     */
    private void logAddresses(Address[] addr, String msg)
    {
        if (addr != null)
        {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < addr.length; i++)
            {
                if (i == 0)
                {
                    buf.append(addr[i].toString());
                }
                else
                {
                    buf.append("").append(addr[i].toString());
                }
            }
            LoggingFW.log(10000, "SMTP_TRANSPORT", msg + unnamed.I.C("") + buf.toString());
        }
    }

    public void messagePartiallyDelivered(TransportEvent arg0)
    {
        logTransportEvent(arg0);
    }
}
