/*
 * Wraps javax.mail InternetHeaders, loaded from a file or from header text, and answers lookups
 * for plain headers, the subject, the recipient list and, above all, the sender's IP address. IP
 * detection first honours an x-originatingip header when a system property enables it, then scans
 * Received headers. There extractIp tries pattern matching through extractEmail before falling
 * back to resolving a host name with DnsLookup in extractAddress. The loaded flag records whether
 * parsing succeeded; every lookup uses the headers field directly, so it assumes parsing
 * succeeded.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class MessageHeaders
{
    private InternetHeaders headers;
    private boolean loaded = false;
    private File file = null;
    public static final String SUBJECT_HEADER = "Subject";

    static final String ORIGINATING_IP_HEADER = "x-originatingip";

    public static final String RECEIVED_HEADER = "received";

    public String getHeader(String a_headerName)
    {
        return getHeaderWithDefault(a_headerName, unnamed.I.C(""));
    }

    /**
     * Reads the whole file as headers. An IOException or MessagingException leaves loaded false
     * and headers unset.
     */
    private void loadHeaders()
    {
        try
        {
            InputStream stream = new FileInputStream(file);
            headers =  new InternetHeaders(stream);
            stream.close();
            loaded = true;
        }
        catch (IOException e)
        {
            loaded = false;
        }
        catch (MessagingException e)
        {
            loaded = false;
        }
    }

    /**
     * Returns null for null input, when either marker is missing, when the closing marker comes
     * before the opening one, or when the text between them contains a space. The slice starts
     * four characters after the start of the first marker. The trimmed text is then resolved
     * through DnsLookup, and any Throwable from slicing or lookup also yields null.
     */
    private String extractAddress(String val)
    {
        if (val == null)
            return null;

        val = FileUtil.normalize(val);

        try
        {
            String raw = val.toLowerCase();
            int dash = raw.indexOf(unnamed.I.C(""), 0);
            int bkt = raw.indexOf(unnamed.I.C(""), 0);
            String address;

            if ((dash == -1) || (bkt == -1) || (bkt < dash))
                return null;

            address = raw.substring(dash + 4, bkt);

            address = address.trim();
            if (address.indexOf(' ') != -1)
                return null;

            return DnsLookup.getInstance().queryName(null, address);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    public String getSubject()
    {
        return getHeaderWithDefault(SUBJECT_HEADER, unnamed.I.C(""));
    }

    /**
     * Function extractIp
     * Extracts an ip address from the given line, first directly and then through a DNS lookup
     * @param line
     * @return the ip address, or null if none is found
     */
    public String extractIp(String line)
    {
        String ip;

        // A null or empty line returns null before any pattern or DNS work.
        if (line == null || line.length() == 0)
            return null;

        ip = extractEmail(line);
        if ((ip != null) && FileUtil.isIpAddress(ip))
            return ip;

        // Otherwise resolve the host name found in the line
        ip = extractAddress(line);
        // The DNS result is accepted only if it is itself an IP address.
        if ((ip != null) && FileUtil.isIpAddress(ip))
            return ip;

        return null;
    }

    public String getRawHeader(String headerName)
    {
        return headers.getHeader(headerName, null);
    }

    /**
     * loaded first takes file.exists() and is then overwritten by loadHeaders; a missing file
     * leaves headers null.
     */
    public MessageHeaders(File file)
    {
        this.file = file;
        this.loaded = file.exists();
        if (loaded)
            loadHeaders();
    }

    /**
     * Tries several patterns on the value and returns the first match.
     *
     * @param val
     * @return the match, or an empty string
     */
    public String extractEmail(String val)
    {
        // Each later pattern is tried only when the earlier result is empty. A match from the
        // first pattern loses its first and last characters. Whichever of the first two patterns
        // produced the text, it loses one more character at each end if it starts with either of
        // two fixed prefixes. The result is what the last pattern tried returned.
        String s;

        String rawEmail = RegexUtils.firstMatch(val, unnamed.I.C(""));
        if (rawEmail.length() == 0)
        {
            // If that fails, try again
            s = RegexUtils.firstMatch(val,  unnamed.I.C(""));
        }
        else
        {
            s = rawEmail.substring(1, rawEmail.length() - 1);
        }

        String created;
        if (s.length() == 0)
        {
            s = RegexUtils.firstMatch(val, unnamed.I.C(""));
            created = s;
        }
        else
        {
            if (s.startsWith(unnamed.I.C("")) || s.startsWith(unnamed.I.C("")))
                s = s.substring(1, s.length() - 1);
            created = s;
        }

        if (created.length() == 0)
        {
            s = unnamed.I.C("");
            created = RegexUtils.firstMatch(val, unnamed.I.C(""));
        }

        return created;
    }

    /**
     * Null or empty text leaves headers unset and loaded false.
     */
    public MessageHeaders(String headerText)
    {
        loaded = false;
        if (headerText != null && headerText.length() > 0)
            parseHeaders(headerText);
    }

    public String getSenderIpExcluding(Set<String> a_setOfIps)
    {
        String str;
        if ((str = getOriginatingIpHeader()) != null)
            return str;

        if (a_setOfIps == null || a_setOfIps.size() == 0)
            return getSenderIp();

        String headerVals[] = headers.getHeader(RECEIVED_HEADER);
        if (headerVals == null)
            return null;

        for (String headerVal: headerVals)
        {
            String ip = extractIp(headerVal);
            if ((ip != null) && !a_setOfIps.contains(ip))
                return ip;
        }
        return null;
    }

    public String getHeaderWithDefault(String headerName, String defaultIfAny)
    {
        return headers.getHeader(headerName, defaultIfAny);
    }

    /**
     * Consulted only when a system property equals a fixed literal. The header must then pass
     * FileUtil.isIpAddress, otherwise this returns null.
     */
    private String getOriginatingIpHeader()
    {
        String property = System.getProperty(unnamed.I.C(""), unnamed.I.C(""));
        if (property.equals(unnamed.I.C("")))
        {
            String originatingIp = headers.getHeader(ORIGINATING_IP_HEADER, null);
            if (originatingIp != null && originatingIp.length() > 0 && FileUtil.isIpAddress(originatingIp))
                return originatingIp;
        }
        return null;
    }

    /**
     * A non-blank X-SMRecipient header is returned unchanged. Otherwise the values of the two
     * listed headers are decoded through MailUtils and joined in header order with a fixed
     * separator; the result is an empty string, not null, when none exist.
     */
    public String getRecipients()
    {
        String recipient;
        if ((recipient = getHeader("X-SMRecipient")) != null && recipient.trim().length() > 0)
        {
            // X-SMRecipient overrides all other headers
            return recipient;
        }

        String recipientHeadersToSearch [] = {"", unnamed.I.C("")};
        Enumeration<?> headers = this.headers.getMatchingHeaders(recipientHeadersToSearch);
        StringBuffer recipientList = new StringBuffer();
        while (headers.hasMoreElements())
        {
            Header header = (Header) headers.nextElement();
            if (header == null)
                continue;

            String value = MailUtils.decodeHeaderValue(header.getValue());

            if (recipientList.length() == 0)
            {
                recipientList.append(value);
            }
            else
            {
                // Append if more than one recipient found
                recipientList.append(unnamed.I.C("")).append(value);
            }
        }
        return recipientList.toString();
    }

    private void parseHeaders(String rawMessage)
    {
        try
        {
            headers = new InternetHeaders(FileUtil.toStream(rawMessage));
            this.loaded = true;
        }
        catch (MessagingException e)
        {
            this.loaded = false;
        }
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public String getSenderIp()
    {
        String str;

        if ((str = getOriginatingIpHeader()) != null)
            return str;

        // With a null delimiter, InternetHeaders returns only the first Received header, so this
        // examines a single hop, unlike getSenderIpExcluding.
        return extractIp(headers.getHeader(RECEIVED_HEADER, null));
    }
}
