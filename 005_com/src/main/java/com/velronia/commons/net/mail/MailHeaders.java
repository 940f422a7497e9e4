package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.smtp.SmtpSender;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * Represents the mail header of an email 
 * 
 */
public class MailHeaders {

    private InternetHeaders headers = null;

    public String getBlankHeader () {
        return getHeader ("");
    }

    /**
* Returns the specified header. In case <code>InternetHeaders</code>
* failed to parse the header, it return <code>null</code>.
*
* @param headerName Name of the header
* @return Corresponding header value
*/
    public String getHeader (String headerName) {

        if (headers == null) {
            return null;
        }
        return headers.getHeader (headerName, StringDecoder.xorDecode (""));
    }

    /**
* @return Subject of the email
*/
    public String getSubject () {
        return SmtpSender.decodeHeader (getHeader ("Subject"));
    }

    /**
* @return Who sent the email - from the perspective of the end user
*/
    public String getFrom () {
        return getHeader ("From");
    }

    /**
* This is not really a standard header field.
*
* @return Recipient of the email
*/
    public String getRecipient () {
        return getHeader ("X-SMRecipient");
    }

    /**
* @return Who posted the email
*/
    public String getEnvelopeFrom () {
        return getHeader ("X-SM_EnvelopeFrom");
    }

    /**
* Constructor <code>MailHeaders</code>. Parse the header into internal
* structure for later query.
*
* @param bodyArray Mail header for the email
* @throws InvalidInputException InvalidInputException
*/
    public MailHeaders (byte bodyArray[]) throws InvalidInputException {

        if (bodyArray == null) {
            throw new InvalidInputException (StringDecoder.xorDecode (""));
        }

        try {
            headers = new InternetHeaders (new ByteArrayInputStream (bodyArray));
        } catch (Throwable e) {
            throw new InvalidInputException (StringDecoder.xorDecode (""), e);
        }
    }

    /**
* @return Value of the header
*/
    public String getDecodedHeader () {

        return this.getHeader (StringDecoder.xorDecode (""));
    }

    /**
* @return the blank header
*/
    public String getDefaultHeader () {

        return getHeader ("");
    }

}
