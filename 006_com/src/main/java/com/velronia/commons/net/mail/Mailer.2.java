package com.velronia.commons.net.mail;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ContentTypeFileNameMap;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import unnamed.StringDecoder;

public class Mailer implements StrictHeaderFilter, MailHeaderNames {

    /**
     * Adds the given parts to the main message. MailPart entries and all other
     * entries are handed on separately.
     * @param mainMessage the main message to append the parts to
     * @param tagForText the tag passed on with the parts
     * @param parts list of MailPart objects and other entries
     * @return the number of parts given, or 0 if there is nothing to add
     * @throws MessagingException
     */
    public int appendMessages(MimeMessage mainMessage, String tagForText, List<?> parts, boolean useBase64ForString, boolean originalReadAsUnicode) throws MessagingException {
        if (parts == null || mainMessage == null || parts.size() == 0)
            return 0;

        int totalPartsSaved = 0;

        List<Object> textParts = new ArrayList();
        List<MailPart> mailParts = new ArrayList();
        
        int flag = 0;
        for (int i = 0; i < parts.size(); i++) {
            boolean mP = parts.get(i) instanceof MailPart;
            if (mP) {
                flag = flag | 1;
                mailParts.add((MailPart) parts.get(i));
            } else {
                flag = flag | 2;
                textParts.add(parts.get(i));
            }
        }

        if (flag == (1 | 2)) {
            attachParts(mainMessage, tagForText, mailParts, useBase64ForString, true);
            attachParts(mainMessage, tagForText, textParts, useBase64ForString, false);
            totalPartsSaved = parts.size();
        } else if (flag == 1) {
            attachParts(mainMessage, tagForText, mailParts, useBase64ForString, true);
            totalPartsSaved = parts.size();
        } else {
            attachParts(mainMessage, tagForText, textParts, useBase64ForString, false);
            totalPartsSaved = parts.size();
        }

        return totalPartsSaved;
    }
}
