package com.velronia.commons.util.net.smtp;

import audit.SmtpAuditListener;
import com.velronia.commons.net.mail.MailMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners for the audit trail of SMTP deliveries.
 */

public final class SmtpAuditTrail {
    private static SmtpAuditTrail instance = null;
    private List<SmtpAuditListener> listeners = new ArrayList<SmtpAuditListener>();

    private SmtpAuditTrail() {
    }

    public static SmtpAuditTrail getInstance() {
        if (instance == null) {
            instance = new SmtpAuditTrail();
        }
        return instance;
    }

    public final void recordSuccess(String server, MailMessage mail, String recipient, String sender, boolean tlsEstablished,
            boolean isSlave, int logId) {
        // Listeners are iterated but not notified
        for (Object listener : listeners) {
        }
    }

    public final void recordFailure(String server, MailMessage mail, String recipient, String sender, String reason, int logId) {
        // Listeners are iterated but not notified
        for (Object listener : listeners) {
        }
    }
}
