/*
 * Delivers a mail message over SMTP and checks a sender and recipients against a given server.
 * sendMail looks up the recipient domain's MX hosts, or an A record if there are none, and tries
 * each host through sendToServer until one accepts; only severity 2 failures move on to the next
 * host. deliverToServer runs one session in a fixed order: connect and greeting, EHLO or HELO,
 * optional STARTTLS via startTls, the sendBody hook, then validateRecipients for MAIL FROM, RCPT
 * TO and DATA. serverCapabilities and tlsEstablished are instance fields written by tryEhlo and
 * startTls and read by later steps of the same session. Every failure is audited and thrown as a
 * JavaMailWrapperSendException whose severity decides whether the caller retries.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.MxRecord;
import app.support.FileUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Provides a class that can be used to send SMTP messages.
 */

public class SMTPClient extends SmtpConnection {

    /**
     * Capability bits written by tryEhlo or the HELO paths; only bit 4 (STARTTLS) is read in this
     * class, by deliverToServer.
     */
    protected int serverCapabilities;

    /**
     * Returns an empty string for null. Otherwise the subject is MIME-decoded only when the system
     * property decode.subject.b4.logging is true; on an unsupported charset the problem is logged
     * and the raw subject is returned unchanged.
     */
    public static String decodeSubject(String subject) {
        if (subject == null) {
            return "";
        }
        if (System.getProperty("decode.subject.b4.logging", "false").equalsIgnoreCase("true")) {
            try {
                subject = MimeUtility.decodeText(subject);
            } catch (UnsupportedEncodingException ex) {
                LoggingFW.log(30000, "SMTPClient",
                        "Unsupported encoding used in subject: " + subject + ". Error: " + ex.getMessage());
            }
        }
        return subject;
    }

    /**
     * Returns the named header from the raw message text, passed through decodeSubject so a
     * missing header gives an empty string. If the headers cannot be parsed, a line scan returns
     * the whole matching line, header name included.
     */
    private static String getHeaderValue(String name, String data) {
        InternetHeaders headers;
        String value;
        try {
            headers = new InternetHeaders(FileUtils.toInputStream(data));
            // With a delimiter, getHeader joins every occurrence, so two Subject lines come back
            // as one comma-separated value.
            value = headers.getHeader(name, ",");
            return decodeSubject(value);
        } catch (MessagingException e) {
            LoggingFW.log(30000, "SMTPClient", "Unable to extract " + name + " from email header.");
        }
        // Obviously, just extracting the Subject or From values failed. Try to read the line that starts with the value we
        // are looking for.
        LineNumberReader reader = new LineNumberReader(new StringReader(data));
        String tmp = null;
        // The match prefix is lower-cased and always ends in a colon, so both "subject" and
        // "Subject:" become "subject:" and the comparison ignores case.
        if (name.endsWith(":")) {
            tmp = name.toLowerCase();
        } else {
            tmp = name.toLowerCase() + ":";
        }

        // Scans at most 1000 lines; end of input, a read error or no match within the limit all
        // give an empty string.
        for (int i = 0; i < 1000; i++) {
            try {
                String line = reader.readLine();
                if (line == null) {
                    return "";
                }
                if (line.toLowerCase().startsWith(tmp)) {
                    return line;
                }
            } catch (IOException e1) {
                return "";
            }
        }
        return "";
    }

    /**
     * Set to true only after startTls completes the upgrade; read by validateRecipients and by the
     * success audit.
     */
    private boolean tlsEstablished = false;

    // Sends EHLO and records the capabilities advertised by the server.
    private boolean tryEhlo() throws IOException {
        // Returns false, so callers fall back to HELO, when EHLO is disabled by property, when no
        // local host name is found, or when the server rejects EHLO.
        if (System.getProperty("disable.ehlo.for.smtp", "false").equalsIgnoreCase("true")) {
            return false;
        }

        // The announced name comes from mail.smtp.localhost, or, when that is blank, from the host
        // name of the connection's local address.
        String localhost = System.getProperty("mail.smtp.localhost", "");
        if (localhost == null || localhost.trim().length() == 0) {
            InetAddress localAddress = getLocalAddress();
            localhost = localAddress.getHostName();
        }

        if (localhost == null) {
            return false;
        } else {
            int rc = sendEhlo(localhost);
            if (MailMessage.isSuccessCode(rc)) {
                String tmp = getReplyText();
                // Each successful EHLO resets the bits before reading them again, so the EHLO
                // after STARTTLS replaces the earlier capabilities. Example: reply lines "250-AUTH
                // LOGIN PLAIN" and "250 STARTTLS" give 3|8|0x10|4 = 31.
                serverCapabilities = 3; // EHLO accepted
                LineNumberReader reader = new LineNumberReader(new StringReader(tmp));
                try {
                    for (String s; (s = reader.readLine()) != null;) {
                        s = s.toUpperCase();
                        // Matches both continuation ("250-") and final ("250 ") lines of the
                        // multi-line reply; each mechanism name must be preceded by a space to
                        // count.
                        if (s.startsWith("250 AUTH") || s.startsWith("250-AUTH")) {
                            if (s.indexOf(" LOGIN") > 0) {
                                // AUTH LOGIN
                                serverCapabilities |= 8;
                            }
                            if (s.indexOf(" PLAIN") > 0) {
                                // AUTH PLAIN
                                serverCapabilities |= 0x10;
                            }
                            if (s.indexOf(" CRAM-MD5") > 0) {
                                // AUTH CRAM-MD5
                                serverCapabilities |= 0x20;
                            }
                            if (s.indexOf(" XOAUTH2") > 0) {
                                // AUTH XOAUTH2
                                serverCapabilities |= 0x40;
                            }
                        }
                        // Checked on every reply line, not only AUTH lines, and anywhere in the
                        // upper-cased text.
                        if (s.indexOf("STARTTLS") >= 0) {
                            // STARTTLS advertised
                            serverCapabilities |= 4;
                        }
                    }
                } catch (IOException ex) {
                }
                // Reading from a StringReader is not expected to fail; a read error is ignored and
                // EHLO still counts as accepted.
                return true;
            }
            return false;
        }
    }

    private static String getDomain(String recipient) {
        if (recipient == null || recipient.trim().length() == 0) {
            return "";
        }
        int pos = recipient.indexOf("@");
        if (pos < 0) {
            return "";
        }
        return recipient.substring(pos + 1, recipient.length());
    }

    /**
     * Records info about a failed delivery.
     */
    private void auditFailure(String server, MailMessage mail, String recipient, String sender, String reason) {
        // Does nothing unless the SMTP_FAILURE_AUDIT_TRAIL debug category is enabled; then it logs
        // logId padded to 10 characters, server, recipient, sender, message size, reason and
        // subject, and passes the same data to SmtpAuditTrail.
        if (LoggingFW.isDebugEnabled("SMTP_FAILURE_AUDIT_TRAIL")) {
            Object lock = null;
            String subject = getHeaderValue("subject", mail.getText());
            LoggingFW.log(
                    10000,
                    "SMTP_FAILURE_AUDIT_TRAIL",
                    "[" + FileUtils.padToFixedWidth("" + logId, 10, ' ') + "] " + server + "," + recipient + "," + sender + ","
                            + mail.getData().length + ",[Failure reason: " + reason + "]," + subject);
            SmtpAuditTrail.getInstance().recordFailure(server, mail, recipient, sender, reason, logId);
        }
    }

    /**
     * Tries the domain's hosts in the order DnsLookup returns them and returns after the first
     * successful delivery. Severity 2 failures go on to the next host and the last one is rethrown
     * if all fail; any other severity stops the loop at once.
     */
    public final void sendMail(MailMessage mail, String recipient, String sender) throws VelroniaException {
        String domain = getDomain(recipient);
        List mxRecs = DnsLookup.lookupMx("", domain);
        // If no MX record is found, try the A record.
        if (mxRecs.size() == 0 && System.getProperty("use.ARec.whenMX.notfound", "true").equalsIgnoreCase("true")) {
            String host = DnsLookup.getInstance().lookupHost("", domain);
            if (host != null && FileUtils.isIpAddress(host)) {
                mxRecs.add(new MxRecord(10, domain, domain, host));
            }
        }

        if (mxRecs.size() == 0) {
            if (System.getProperty("smtp.mxfailure.fatal", "false").equals("true")) {
                // Treat 'No MX record' failure as fatal
                throw new JavaMailWrapperSendException(1, "No MX record found for " + domain);
            } else {
                // Do not treat 'No MX record' failure as fatal
                throw new JavaMailWrapperSendException(2, "No MX record found for " + domain);
            }
        } else {
            JavaMailWrapperSendException lastException = null;
            for (int i = 0; i < mxRecs.size(); i++) {
                String recServer = mxRecs.get(i).toString();
                if (recServer.equals("127.0.0.1") && System.getProperty("smtp.allowloopback", "false").equals("false")) {
                    continue;
                }

                String hostname = ((MxRecord) mxRecs.get(i)).getHostWithoutDot();
                if (System.getProperty("allow.tarbaby", "false").equals("false") && hostname != null
                        && hostname.equalsIgnoreCase("tarbaby.junkemailfilter.com")) {
                    continue;
                }

                try {
                    sendToServer(recServer, mail, recipient, sender);
                    // At least one server worked.
                    return;
                } catch (JavaMailWrapperSendException e) {
                    // Only severity 2 is kept for the next host; severity 1, the level used above
                    // for a fatal MX failure, ends the whole attempt.
                    if (e.getSeverityLevel() != 2) {
                        throw e;
                    }
                    // keep hold of the exception for now. if we make it to the last server and that one also failed,
                    // then we throw it.
                    lastException = e;
                }
            }
            if (lastException != null) {
                throw lastException;
            }
            // Reached only when every host was skipped by the loopback or host-name filters, so no
            // attempt raised an exception.
            throw new JavaMailWrapperSendException(2, 0, "SMTP Server " + domain
                    + " refused connection");
        }
    }

    /**
     * Single-host entry point; it always starts with STARTTLS allowed, and server may carry a
     * ":port" suffix.
     */
    public final void sendToServer(String server, MailMessage mail, String recipient, String sender) throws VelroniaException {
        deliverToServer(server, mail, recipient, sender, true);
    }

    /**
     * Delivers the message to the given server, upgrading the connection with STARTTLS when allowed and available.
     */
    private void deliverToServer(String server, MailMessage mail, String recipients, String sender, boolean allowTls)
            throws VelroniaException {

        // Blank input, and input from which parseRecipients keeps no address, both fail with
        // severity 1, so sendMail does not try other hosts.
        if (recipients == null || recipients.trim().length() == 0) {
            throw new JavaMailWrapperSendException(1, 1002,
                    "No recipient specified");
        }

        List recs = parseRecipients(recipients);
        if (recs.size() == 0) {
            throw new JavaMailWrapperSendException(1, 1002,
                    "No recipient specified");
        }
        // Only the first parsed recipient drives the domain, the TLS policy lookup and the audit
        // records; every parsed recipient still gets RCPT TO in validateRecipients.
        String recipient = (String) recs.get(0);
        String domain = getDomain(recipient);

        // Keeps the unsplit server string, port suffix included, for the plain-text retry after a
        // failed STARTTLS.
        String connectedHost = server;

        // "hostport" is <server>:<port>. If ":<port>" is specified extract ":<port>" otherwise use the defaults
        HostPort hostport = new HostPort(server, 25);
        int port = hostport.port;
        String host = hostport.host;

        // Set when the TLS session log trail has to be ended after delivery
        boolean endSessionNeeded = false;

        StartTlsResult startTlsResult = new StartTlsResult();
        startTlsResult.message = "STARTTLS is not supported";

        // stage records how far the session got and appears in the network-error response; from 8
        // on (QUIT and close after an accepted delivery) an IOException is swallowed.
        int stage = 1;
        try {
            // The property is in minutes and may be fractional: the default "2" gives 2 * 60 *
            // 1000 = 120000 ms, and "0.5" gives 30000 ms. A non-numeric value makes
            // Double.parseDouble throw NumberFormatException out of this method.
            double socketTimeout = Double.parseDouble(System.getProperty("velronia.smtp.socket.timeout", "2"));
            try {
                setTimeout((int) (socketTimeout * 60 * 1000));
                connect(host, port);
                setTimeout((int) (socketTimeout * 60 * 1000));
            } catch (IOException ex) {
                // A failed connect is severity 2, so sendMail moves on to the next host.
                auditFailure(host, mail, recipient, sender, "No server listening on port " + port);
                JavaMailWrapperSendException e = new JavaMailWrapperSendException(2,
                        1004, "SMTP Server for domain [" + domain
                                + "] refused connection. Receiving server's IP: " + host + ", port: " + port + ". Err: "
                                + ex.getMessage());
                e.setServer(host);
                e.setPort(port);
                e.setResponse(this.getReplyText());
                throw e;
            }

            // replyCode holds the server's greeting here; a non-success greeting closes the socket
            // and is also severity 2.
            if (!MailMessage.isSuccessCode(replyCode)) {
                stage = 2;
                close();
                auditFailure(host, mail, recipient, sender, "Server refused connection");
                JavaMailWrapperSendException e = new JavaMailWrapperSendException(2,
                        1005, "SMTP Server for domain [" + domain
                                + "] did not return a correct banner. Receiving server's IP: " + host + ", port: " + port
                                + ". Reply from server: " + getReplyText());
                e.setServer(host);
                e.setPort(port);
                e.setResponse(this.getReplyText());
                throw e;
            }

            stage = 3;
            // A false result means EHLO was disabled, had no local name or was refused; HELO is
            // then tried with the same local-name rules.
            if (!tryEhlo()) {
                // Try HELO (EHLO is not supported)
                stage = 4;
                String localhost = System.getProperty("mail.smtp.localhost", "");
                if (localhost == null || localhost.trim().length() == 0) {
                    InetAddress localAddress = getLocalAddress();
                    localhost = localAddress.getHostName();
                }

                boolean success = false;
                if (localhost == null) {
                    success = false;
                } else {
                    // A refused HELO is sent once more and either success is enough. If both fail,
                    // the session closes with severity 1, so sendMail tries no other host.
                    int rc = sendHelo(localhost);
                    if (!MailMessage.isSuccessCode(rc)) {
                        boolean success2 = MailMessage.isSuccessCode(sendHelo(localhost));
                        if (success2) {
                            success = true;
                        }
                    } else {
                        success = true;
                    }
                    if (MailMessage.isSuccessCode(rc)) {
                        serverCapabilities = 1;
                    }
                }
                if (!success) {
                    stage = 5;
                    close();
                    auditFailure(host, mail, recipient, sender, "HELO or EHLO is not supported");
                    JavaMailWrapperSendException e = new JavaMailWrapperSendException(1,
                            1006, "EHLO or HELO command not supported by the server");
                    e.setServer(host);
                    e.setPort(port);
                    e.setResponse(this.getReplyText());
                    throw e;
                }
                serverCapabilities = 1;
            } else {
                // SSL/TLS: if STARTTLS fails and is not required, fall back to plain text.
                boolean isTls = (serverCapabilities & 4) == 4;
                if (isTls && allowTls) {
                    StartTlsResult tlsResult = new StartTlsResult();
                    // 1 means TLS is required for the recipient
                    boolean b = startTls(host, recipient, sender, mail.getTlsRequired(recipient) == 1,
                            tlsResult);
                    // If the recipient requires TLS, the failure is severity 1 and the session
                    // ends with QUIT, whose errors are ignored; otherwise the connection is closed
                    // and delivery restarts once on a new connection without STARTTLS.
                    if (!b) {
                        stage = 6;
                        if (mail.getTlsRequired(recipient) == 1) {
                            auditFailure(host, mail, recipient, sender, tlsResult.message);
                            JavaMailWrapperSendException e = new JavaMailWrapperSendException(1,
                                    1014, "Unable to use STARTTLS", tlsResult.cause);
                            e.setServer(host);
                            e.setPort(port);
                            e.setResponse(tlsResult.message);
                            SmtpSessionTracker.endSession();
                            try {
                                MailMessage.isSuccessCode(sendQuit());
                            } catch (Throwable ignored) {
                            }
                            close();
                            throw e;
                        }
                        close();
                        SmtpSessionTracker.endSession();
                        // STARTTLS is not required. Try just plain old SMTP.
                        deliverToServer(connectedHost, mail, recipients, sender, false);
                        return;
                    }
                    // Policy values 1 and 2 both mark the TLS session trail to be ended after a
                    // successful delivery.
                    if (mail.getTlsRequired(recipient) == 1
                            || mail.getTlsRequired(recipient) == 2) {
                        endSessionNeeded = true;
                    }
                } else if (!isTls && allowTls) {
                    // The server offered no STARTTLS: a required policy fails with severity 1,
                    // otherwise delivery goes on in plain text, and reportCertInfo with null
                    // details returns without notifying any monitor.
                    if (mail.getTlsRequired(recipient) == 1) {
                        auditFailure(host, mail, recipient, sender, "STARTTLS is required but not supported");
                        JavaMailWrapperSendException e = new JavaMailWrapperSendException(1,
                                1014, "STARTTLS is not supported but is required.");
                        e.setServer(host);
                        e.setPort(port);
                        e.setResponse("Encryption is required but not supported by the receiving end.");
                        SmtpSessionTracker.endSession();
                        MailMessage.isSuccessCode(sendQuit());
                        close();
                        throw e;
                    } else {
                        endSessionNeeded = true;
                        SSLCertMonitorRegistry.getInstance().reportCertInfo(recipient, sender, null, null, null);
                    }
                }
            }

            StringBuffer sb = new StringBuffer();
            // A false result ends the session with QUIT and a severity 1 failure carrying the text
            // in sb.
            if (!sendBody(sb)) {
                // Send QUIT command
                try {
                    MailMessage.isSuccessCode(sendQuit());
                    close();
                } catch (IOException e1) {
                    throw new VelroniaException(e1.getMessage(), e1);
                }
                auditFailure(host, mail, recipient, sender, "Unable to send email to the server. " + sb.toString());
                JavaMailWrapperSendException e = new JavaMailWrapperSendException(
                        1,
                        1007,
                        "Unable to send email to the server. "
                                + sb.toString());
                e.setServer(host);
                e.setPort(port);
                e.setResponse(sb.toString());
                throw e;
            }

            stage = 7;

            // Returns 0 on delivery, or 1 to 4 for the step that failed; the mapping to error
            // codes follows below.
            int rc = validateRecipients(sender, recs, mail);
            // Success: ends the marked TLS session trail, writes the success audit when
            // SMTP_SUCCESS_AUDIT_TRAIL is enabled (a host starting with "slave:" is flagged), then
            // sends QUIT from stage 8 on.
            if (rc <= 0) {
                if (endSessionNeeded) {
                    SmtpSessionTracker.endSession();
                }
                if (LoggingFW.isDebugEnabled("SMTP_SUCCESS_AUDIT_TRAIL")) {
                    Object lock = null;
                    String subject = getHeaderValue("subject", mail.getText());
                    LoggingFW.log(
                            10000,
                            "SMTP_SUCCESS_AUDIT_TRAIL",
                            "[" + FileUtils.padToFixedWidth("" + logId, 10, ' ') + "] " + host + "," + recipient + "," + sender
                                    + "," + mail.getData().length + "," + subject);
                    SmtpAuditTrail.getInstance().recordSuccess(host, mail, recipient, sender, tlsEstablished, host.startsWith("slave:"), logId);
                }
                stage = 8;
                MailMessage.isSuccessCode(sendQuit());
                stage = 9;
                close();
                return;
            }
            if (rc > 0) {
                String errString = getReplyText(); // the server's response
                // validateRecipients sets replyCode to 554 itself when TLS is required but not
                // established, so that case gets a fixed explanation instead of server text.
                if (this.replyCode == 554 && mail.getTlsRequired(recipient) == 1) {
                    errString = "Encryption was expected but was not available. ";
                }
                String prefix = errString;
                boolean retriable = false;
                // Reply codes 421, 441, 450, 451 and 452 make the failure severity 2 so sendMail
                // tries the next host; any other code is severity 1. Example: every RCPT TO
                // refused with the last reply 452 gives rc 2, error code 1010 and severity 2.
                if (this.replyCode == 421 || this.replyCode == 441) {
                    // Too many connections
                    retriable = true;
                }

                if (this.replyCode == 451 || this.replyCode == 450 || this.replyCode == 452) {
                    // Temporary failure
                    retriable = true;
                }

                try {
                    MailMessage.isSuccessCode(sendQuit());
                    close();
                } catch (IOException e1) {
                }
                auditFailure(host, mail, recipient, sender, "Unable to send email to the server. " + errString);
                // The response is prefixed with the sender in brackets for rc 1 or the recipient
                // for rc 2; rc 3 and 4 have no prefix, and rc 4 is also logged under
                // SMTP_TLS_NOT_USED.
                int errorCode = -1;
                String truth = "";
                if (rc == 1) {
                    errorCode = 1009;
                    truth = "[" + sender + "]";
                }
                if (rc == 2) {
                    errorCode = 1010;
                    truth = "[" + recipient + "]";
                }
                if (rc == 3) {
                    errorCode = 1011;
                }
                if (rc == 4) {
                    errorCode = 1014;
                    LoggingFW.log(10000, "SMTP_TLS_NOT_USED", "From: " + sender + ", To: " + recipient);
                }

                JavaMailWrapperSendException e = new JavaMailWrapperSendException(
                        (retriable ? 2 : 1), errorCode,
                        "Unable to send email to the server. " + errString);
                e.setServer(host);
                e.setPort(port);
                e.setResponse(truth + prefix);
                throw e;
            }

        } catch (IOException e) {
            // A closed connection, or a timeout waiting for the reply after the message body, is
            // severity 2; any other network error is severity 1.
            JavaMailWrapperSendException tmp2 = null;
            if (e instanceof SMTPConnectionClosedException) {
                tmp2 = new JavaMailWrapperSendException(2,
                        1013, e.getMessage());
            } else if (e instanceof SMTPDataReadTimeout) {
                LoggingFW.log(10000, "DataTimedOut", "LCID: " + logId + ", IP: " + host);
                tmp2 = new JavaMailWrapperSendException(2,
                        1012, e.getMessage());
            } else {
                tmp2 = new JavaMailWrapperSendException(1,
                        1012, "Could not send email due to a network error. " + e.getMessage());
            }
            tmp2.setServer(host);
            tmp2.setPort(port);
            tmp2.setResponse("Network error after stage: " + stage + ". Root cause: " + e.getMessage());
            // If the exception occurred when we were still talking to the resource, then throw the wrapper
            // exception. If we were over (ie. we were sending quit), just swallow the exception.
            if (stage < 8) {
                throw tmp2;
            }
        }

    }

    /**
     * Hook run after the greeting and optional STARTTLS and before MAIL FROM; it returns true
     * here, and a subclass that returns false aborts delivery with the text it appended to sb as
     * the error.
     */
    protected boolean sendBody(StringBuffer sb) {
        return true;
    }

    public static List<String> parseRecipients(String tmp) {
        List recs = new ArrayList();
        if (tmp == null || tmp.trim().length() == 0) {
            return recs;
        }

        StringBuilder sbTmp = new StringBuilder();
        boolean lookingForEndQuote = false;
        for (int i = 0; i < tmp.length(); i++) {
            char c = tmp.charAt(i);
            // Each double quote flips the in-quote flag and is kept, so a comma inside a quoted
            // display name does not split.
            if (c == '"') {
                lookingForEndQuote = !lookingForEndQuote;
                sbTmp.append(c);
            } else if (c == ',' && lookingForEndQuote == false) {
                try {
                    String s = new InternetAddress(sbTmp.toString().trim()).getAddress();
                    if (s != null && s.length() > 0 && s.indexOf('@') > 0) {
                        recs.add(s);
                    }
                } catch (AddressException ex) {
                }
                sbTmp.setLength(0);
            } else {
                sbTmp.append(c);
            }
        }
        // The piece after the last comma is parsed here, since the loop only handles a piece when
        // it meets a comma.
        try {
            String s = new InternetAddress(sbTmp.toString().trim()).getAddress();
            if (s != null && s.length() > 0 && s.indexOf('@') > 0) {
                recs.add(s);
            }
        } catch (AddressException ex) {
        }
        return recs;
    }

    /**
     * @return returns true if successfully established TLS encryption. A return value of 'false' means failed to
     *         successfully establish TLS encryption.
     */
    private boolean startTls(String server, String recipient, String sender, boolean tlsRequired, StartTlsResult captured) {
        try {
            if (MailMessage.isSuccessCode(sendStartTls())) {
                SSLSocketFactory factory = null;

                // We'll allow fall-back to untrusted certs, if necessary.
                String domainOfPeerSslCert = null;
                String domain = MailSender.extractDomain(sender);
                // A mutual TLS factory registered for the sender's domain comes first; otherwise
                // the default trust store is used when TLS is required or
                // trust.every.cert.in.starttls is not "true", and only in the remaining case is a
                // context built around CapturingTrustManager, whose certificates go into captured.
                factory = MutualTlsSocketFactories.getInstance().getSocketFactory(domain);
                if (factory == null) {
                    if (tlsRequired || !System.getProperty("trust.every.cert.in.starttls", "true").equals("true")) {
                        // Use the default trust store
                        factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    } else {
                        // Enabled support for gullible socket factory
                        TrustManager[] trustAllCerts = new TrustManager[] { new CapturingTrustManager() };
                        try {
                            SSLContext sslContext = SSLContext.getInstance("SSL");
                            sslContext.init(null, trustAllCerts, new SecureRandom());
                            factory = sslContext.getSocketFactory();
                        } catch (Exception e) {
                            LoggingFW.log(10000, SMTPClient.this, "Unable to create gullible socket factor. "
                                    + e.getMessage());
                            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        }
                        captured.setCert(((CapturingTrustManager) trustAllCerts[0]).getCertificates());
                    }
                } else {
                    // A mutual TLS socket factory is configured for the sender's domain
                    domainOfPeerSslCert = domain;
                }

                String realHost = socket.getInetAddress().getHostAddress();
                int realPort = socket.getPort();
                // The SSL socket is layered over the connected plain socket with autoClose true,
                // so closing it closes both; the plain socket is kept in bindSocket and socket now
                // points at the SSL one.
                SSLSocket ssl = (SSLSocket) factory.createSocket(socket, realHost, realPort, true);
                ssl.setUseClientMode(true);
                bindSocket = socket;
                socket = ssl;
                // Need to create I/O streams for the SSL Socket.
                SSLSession session = ssl.getSession();
                // getSession runs the handshake if it has not run yet, so protocol and cipher
                // suite describe the negotiated session.
                String protocol = session.getProtocol();
                String cipherSuite = session.getCipherSuite();
                // Streams must be rebuilt over the SSL socket before any further command; the
                // sender domain is passed only when the mutual TLS factory was used, null
                // otherwise.
                setupStreams(true, domainOfPeerSslCert);
                // RFC 3207 requires a fresh EHLO after STARTTLS, and tryEhlo recomputes
                // serverCapabilities from the encrypted reply.
                tryEhlo();
                tlsEstablished = true;
                SSLCertMonitorRegistry.getInstance().reportCertInfo(recipient, sender, captured.getCert(), protocol, cipherSuite);
            }
            return true;
        } catch (SSLHandshakeException e) {
            // With TLS required, the message names MTA-STS and the recipient domain; both failure
            // branches store the cause and return false, leaving deliverToServer to fail or retry
            // in plain text.
            if (tlsRequired) {
                String tmp = MailSender.extractDomain(recipient);
                captured.message = "MTA-STS is enabled for " + tmp + " but SSL certificate is not trusted. Error: "
                        + e.getMessage();
            } else {
                captured.message = e.getMessage();
            }
            captured.cause = e;
            return false;
        } catch (IOException e) {
            // recipient can be null here, because validateSenderAndRecipientWithDelegate passes
            // null.
            LoggingFW.log(30000, SMTPClient.this, "Unable to start TLS connection to " + server + ", recipient: "
                    + (recipient == null ? "" : recipient) + ", sender: " + sender + " - Error: " + e.getMessage());
            captured.message = e.getMessage();
            captured.cause = e;
            return false;
        }
    }

    private boolean writeMessage(MailMessage msg) throws IOException {
        // DATA must be answered with a redirect (3xx intermediate) code before the body is
        // written; the reply after the body decides the result.
        if (!MailMessage.isRedirectCode(sendData())) {
            return false;
        }
        // The buffer is flushed but never closed, because closing a BufferedOutputStream also
        // closes outputStream and with it the session.
        BufferedOutputStream bs = new BufferedOutputStream(outputStream);
        msg.writeTo(bs);
        bs.flush();
        try {
            return MailMessage.isSuccessCode(readResponse());
        } catch (IOException ex) {
            // A socket timeout while waiting for the final reply becomes SMTPDataReadTimeout,
            // which deliverToServer reports as severity 2.
            if (ex instanceof SocketTimeoutException) {
                throw new SMTPDataReadTimeout(ex.getMessage(), ex);
            }
            throw ex;
        }
    }

    /**
     * Runs MAIL FROM, then RCPT TO for every recipient, then DATA, stopping at the first failed
     * step: 1 sender refused, 4 TLS required for the first recipient but not established, 2 no
     * recipient accepted, 3 DATA or its final reply failed, 0 delivered.
     */
    private int validateRecipients(String sender, List<String> recs, MailMessage mail) throws IOException {
        if (!MailMessage.isSuccessCode(sendMailFrom("<" + sender + ">"))) {
            return 1;
        }

        // TLS is required for the recipient but the connection is not encrypted
        if (mail.getTlsRequired(recs.get(0)) == 1 && tlsEstablished == false) {
            // No command is sent; the reply fields are filled as if the server had answered 554,
            // so deliverToServer reads this text and code.
            replyReady = true;
            lastReply = "554 Connection is not secure";
            replyCode = 554;
            return 4;
        }

        // One accepted recipient is enough to send the message; refused recipients are not
        // reported to the caller.
        boolean oneValid = false;
        for (int i = 0; i < recs.size(); i++) {
            String recipient = recs.get(i);
            if (MailMessage.isSuccessCode(sendRcptTo("<" + recipient + ">"))) {
                oneValid = true;
            }
        }

        if (!oneValid) {
            return 2;
        }
        if (!writeMessage(mail))
            return 3;
        return 0;
    }


	/**
	 * Connects to the delegate server and checks the sender and each recipient
	 * with MAIL FROM / RCPT TO. Per recipient: 1 accepted, -3 refused, -2 when
	 * the sender was refused.
	 */
	public int[] validateSenderAndRecipientWithDelegate(String smtpServer, int smtpPort, List<String> recipients, String from, boolean useTLS) throws VelroniaException {
		JavaMailWrapperSendException err;
		int[] answer;

		// A null or empty list returns an empty array without connecting.
		if (recipients == null || recipients.size() == 0) {
			return new int[0];
		}
		answer = new int[recipients.size()];

		try {
			try {
				// Uses a fixed 10000 ms timeout instead of the delivery timeout property.
				setTimeout(10000);
				connect(smtpServer, smtpPort);
			} catch (IOException ioe) {
				err = new JavaMailWrapperSendException(2, 0,
						"SMTP Server " + smtpServer + " refused connection");
				throw err;
			}

			if (!MailMessage.isSuccessCode(replyCode)) {
				// Connected, but was not happy with the connection
				close();
				err = new JavaMailWrapperSendException(2,
					replyCode, "SMTP Server " + smtpServer + " refused connection");
				throw err;
			}

			if (!tryEhlo()) {
				// EHLO not supported, try HELO now
				if (!MailMessage.isSuccessCode(sendHelo(getLocalAddress().getHostName()))) {
					close();
					err = new JavaMailWrapperSendException(1, "EHLO or HELO command not supported by the server");
					throw err;
				} else {
					serverCapabilities = 1;
				}
			} else {
				// Resets the bits tryEhlo set to 3, then adds 4 only when TLS is wanted and the
				// lower-cased EHLO reply mentions starttls.
				serverCapabilities = 3;
				String heloResult = getReplyText();

				if (heloResult != null) {
					heloResult = heloResult.toLowerCase();
					/** Try TLS, if the server supports and TLS is not disabled **/
					if (useTLS && heloResult.indexOf("starttls") >= 0) {
						serverCapabilities |= 4;
						// A failed upgrade closes the connection and runs the whole check again
						// with useTLS false, so the recursion goes at most one level deep.
						if (!startTls(smtpServer, null, from, false, new StartTlsResult())) {
							close();
							return validateSenderAndRecipientWithDelegate(smtpServer, smtpPort, recipients, from, false); // Try without TLS
						}
					}
				}
			}

			if (!MailMessage.isSuccessCode(sendMailFrom("<" + from + ">"))) {
				// Failed
				for (int count = 0; count < recipients.size(); count++) {
					answer[count] = -2;
				}
			}

			for (int count = 0; count < recipients.size(); count++) {
				if (MailMessage.isSuccessCode(sendRcptTo("<" + recipients.get(count) + ">"))) {
					// Success
					answer[count] = 1;
				} else {
					// Failed
					answer[count] = -3;
				}
			}

			// The QUIT reply is not checked.
			sendQuit();
			close();

			return answer;

		} catch (IOException e) {
			// Network errors here become a plain VelroniaException, without the severity a
			// JavaMailWrapperSendException carries.
			throw new VelroniaException(e.getMessage(), e);
		}
	}

}
