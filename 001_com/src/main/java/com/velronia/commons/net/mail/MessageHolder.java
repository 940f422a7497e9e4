/*
 * Plain holder that pairs a javax.mail Message with a subject string; the subject is set on its
 * own, and nothing here ties it to the message's own headers.
 */
package com.velronia.commons.net.mail;

import javax.mail.Message;

/**
 * Holds a message together with a subject
 */
public class MessageHolder {
    private String subject;
    private Message message;

    public String getSubject() {
        return subject;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
