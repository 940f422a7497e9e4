package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Converts a plain text message into an html message and returns the full message... 
 */
public class PlainTextToHtmlConverter {

    private static final String LOG_TAG = "MessageConverterPlainToHtml";

    /**
     * Converts a plain text message into an html message and returns the full message...
     * 
     * @param rawData
     * @return the converted message, or null if nothing was converted
     */
    public byte[] convert(RawMessage rawData) {

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(rawData.getBytes());
            MimeMessage msg = MailUtils.toMimeMessage(bais);

            String s = msg.getContentType();
            ContentType ct = new ContentType(s);

            // Top level message
            LoggingFW.log(10000, LOG_TAG, StringDecoder.revert("") + ct.getBaseType());
            if (ct.getBaseType().equalsIgnoreCase("text/html")
                || ct.getBaseType().equalsIgnoreCase(StringDecoder.revert("")))
            {
                // Do nothing...
                return null;
            }
            else if (ct.getBaseType().equalsIgnoreCase("text/plain")) {
                escapePartToHtml(msg);
                msg.saveChanges();
                return MailUtils.toBytes(msg);
            }

            Object content = msg.getContent();

            if (content instanceof Multipart) {

                Multipart mp = (Multipart) content;
                int mpParts = mp.getCount();
                for (int j = 0; j < mpParts; j++) {

                    BodyPart bp = mp.getBodyPart(j);
                    String s1 = bp.getContentType();
                    ContentType ct1 = new ContentType(s1);

                    if (ct1.getBaseType().equalsIgnoreCase("text/html")
                        || ct1.getBaseType().equalsIgnoreCase(StringDecoder.revert("")))
                    {
                        // Nothing to convert
                        return null;
                    }
                    else if (ct1.getBaseType().equalsIgnoreCase("text/plain")) {
                        escapePartToHtml(bp);
                        msg.saveChanges();
                        return MailUtils.toBytes(msg);
                    }

                    LoggingFW.log(10000, LOG_TAG, StringDecoder.revert("") + ct1.getBaseType());
                }
            }

            return null;

        }
        catch (MessagingException me) {
            LoggingFW.log(40000, this, StringDecoder.revert("") + me.getMessage());
            return null;
        }
        catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.revert("") + e.getMessage());
            return null;
        }
        catch (Throwable e) {
            // Log and continue
            LoggingFW.log(40000, this, StringDecoder.revert("") + e.getClass().getName() + StringDecoder.revert("") + e.getMessage());
            return null;
        }
    }

    /**
     * Uses the utility from the apache commons to escape the text content of the part and
     * sets the result as the part's text/html content.
     * 
     * @param part
     * @return true if the content was replaced
     */
    boolean escapePartToHtml(Part part) {
        try {
            Object content = part.getContent();
            String newContent = StringEscapeUtils.escapeHtml((String) content);
            part.setContent(StringDecoder.revert("") + newContent + StringDecoder.revert(""), "text/html");
            return true;
        }
        catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.revert("") + e.getMessage());
        }
        catch (MessagingException e1) {
            LoggingFW.log(40000, this, StringDecoder.revert("") + e1.getMessage());
        }

        return false;
    }
}
