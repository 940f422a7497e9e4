/*
 * Pairs a JavaMail Message with a subject string through getters and setters; neither is set at
 * construction, so both start null until set.
 */
package com.velronia.commons.net.mail;

import javax.mail.Message;

/*******************************************************************************
* Contains variables that we will need to hold.
*******************************************************************************/

public class MailMessageHolder {

    private Message message;
    private String  subject;

    public void       setSubject(String subject) { this.subject = subject; }
    public Message    getMessage()               { return message;   }
    public void       setMessage(Message message){ this.message=message; }
    public String     getSubject()               { return subject;   }
}
