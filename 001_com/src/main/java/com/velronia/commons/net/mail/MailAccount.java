/*
 * Models one mail server account (host, user, password, port, and secure and enabled flags) that
 * can be read from and written to a single separator-joined line. Both parsing constructors go
 * through parseSettings, and its result becomes the valid flag. The no-argument constructor starts
 * invalid and relies on setters. toString writes the fields in the same order parseSettings reads
 * them, and toConfigString puts a fixed text in front of that line.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class MailAccount
{
    /**
     * Read from a system property with a fallback once per instance, at construction, so the
     * instance parses and prints with the same separator.
     */
    private String separator = System
        .getProperty(unnamed.I.C(""), unnamed.I.C(""));

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Needs at least six tokens after trimming; with fewer, it changes no field and returns false,
     * and any extra tokens are ignored. Tokens map in order to host, user, password, port, secure
     * and enabled. A non-numeric fourth token makes Integer.parseInt throw NumberFormatException
     * out of the constructor instead of returning false. Each flag is true only when its token
     * equals a fixed literal.
     */
    private boolean parseSettings(String twine)
    {
        if (twine == null)
            return false;

        TokenHolder ap = new TokenHolder(twine.trim(), separator, true);
        if (ap.size() < 6)
            return false;

        host = ap.get(0);
        user = ap.get(1);
        password = ap.get(2);

        port = Integer.parseInt(ap.get(3));
        secure = ap.get(4).equals("");
        enabled = ap.get(5).equals("");
        return true;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    public MailAccount(String twine)
    {
        setValid(parseSettings(twine));
    }

    @Override
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append(host);
        s.append(separator);
        s.append(user);
        s.append(separator);
        s.append(password);
        s.append(separator);
        s.append(port);
        s.append(separator);
        // These literals must match the ones parseSettings compares against, or a written line
        // will read back with different flags.
        s.append(secure ? "" : "");
        s.append(separator);
        s.append(enabled ? "" : "");
        // if we add more attributes later, we don't forget to make the corresponding change above.
        return s.toString();
    }

    /**
     * Treats the message body as RFC 822 header lines and takes the account line from one header.
     * If that header is absent, parseSettings gets null and the account is invalid. A
     * MessagingException leaves valid at its default of false.
     */
    public MailAccount(RawMessage msg)
    {
        String mailedConfig = msg.getText();
        InternetHeaders headers = null;

        try
        {
            headers = new InternetHeaders(FileUtil.toStream(mailedConfig));
            setValid(parseSettings(headers.getHeader("", unnamed.I.C(""))));
        }
        catch (MessagingException e)
        {
            // The account stays invalid
        }
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getHost()
    {
        return host;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    public MailAccount()
    {
        setValid(false);
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Produces the account line with a fixed prefix in front of it, in the field order
     * parseSettings expects.
     */
    public String toConfigString()
    {
        StringBuffer s = new StringBuffer();
        s.append(unnamed.I.C(""));
        s.append(toString());
        return s.toString();
    }

    public static final int AUTH_NONE = 0;

    public static final int AUTH_LOGIN = 1;

    public static final int AUTH_PLAIN = 2;

    public static final int AUTH_CRAM = 3;

    public static final int AUTH_NTLM = 4;

    public static final int AUTH_OAUTH = 5;

    public String host;

    private boolean enabled, secure, valid;

    private int port;

    private String user, password;
}
