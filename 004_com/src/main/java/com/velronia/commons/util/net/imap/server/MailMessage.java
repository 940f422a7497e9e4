/*
 * Declares read access to one stored message: body, received date, subject, name and message
 * number.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.Date;

/**
 * A stored mail message.
 */
public interface MailMessage {
    
    public String getBody( boolean deep );
    public Date getReceivedDate();
    public String getSubject2();
    public String getName();
    public int getMessageNumber();
}
