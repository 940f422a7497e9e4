package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailAttachment;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MessagePart;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;

import unnamed.StringDecoder;

public class MailTool extends EmailAddressUtil{
    private static final String LOG_SOURCE = "com.velronia.xeams.util.g";

    /**
     * Interactive test: lists the messages of a mailbox and optionally prints headers,
     * deletes messages and sends a mail.
     * 
     * @param args Not used
     */
    public static void main(String args[]) {
        String protocol = System.getProperty(StringDecoder.decode(""), "imap");
        String username = System.getProperty("UID", StringDecoder.decode(""));
        String host = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        String folderName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        String userId = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        String userFullName = System.getProperty("UserName", "Test User");
        String emailAddress = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        
        String url = protocol + StringDecoder.decode("") + username + "" + host + StringDecoder.decode("") + folderName;
        
        System.out.println(StringDecoder.decode("") + url);
        System.out.println(StringDecoder.decode("") + userId);
        System.out.println(StringDecoder.decode("") + userFullName);
        System.out.println(StringDecoder.decode("") + emailAddress);
        
        LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode(""));
        MailTool tool = new MailTool(url, userId, userFullName, emailAddress, StringDecoder.decode(""), StringDecoder.decode(""), false);
        try {
            tool.connect();
        } catch (VelroniaException ex1) {
            LoggingFW.log(40000, LOG_SOURCE, ex1.getMessage());
            return;
        }

        LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode(""));

        int total = tool.getMessageCount(0);
        PersistentLongStore.getInstance().save();

        System.out.println(StringDecoder.decode("") + total);
        
        System.out.println(StringDecoder.decode(""));

        try {
            for (int i = 0; i < total; i++) {
                System.out.println(tool.getMessageUid(i) + StringDecoder.decode("") + tool.getFrom(i) + StringDecoder.decode("")
                        + tool.getSentDate(i) + StringDecoder.decode("") + tool.getMessageSize(i));
                System.out.println(StringDecoder.decode("") + tool.getSubject(i));
                Vector<MessagePart> mps = new Vector<MessagePart>(20, 20);
                EmailAddressUtil.collectParts(tool.getMessage(i, false), mps);
    
                /** Print part summary ***/
                for (int j = 0; j < mps.size(); j++) {
                    MessagePart mp = (MessagePart) mps.elementAt(j);
                    if (mp.getMessageType() == MessagePart.INSTANCE_COUNT){
                        System.out.println(StringDecoder.decode(""));
                        System.out.println(StringDecoder.decode(""));
                        System.out.println(mp.getBodyText());
                    } else{
                        System.out.println(StringDecoder.decode("") + mp.getBodyText());
                    }
                        
                }
                /**** end mp summary *****/
    
                String str = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
                if (str.equalsIgnoreCase(StringDecoder.decode(""))) {
                    /** Headers **/
                    String[] headers = tool.getHeaders(i, true);
                    for (int j = 0; j < headers.length; j++) {
                        System.out.println(headers[j]);
                    }
                    /** Headers **/
                }
                str = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
                if (str.equalsIgnoreCase(StringDecoder.decode(""))) {
                    try {
                        tool.deleteMessage(i, false);
                    } catch (VelroniaException ex2) {
                        LoggingFW.log(10000, LOG_SOURCE, ex2.getMessage());
                    }
                }
            }
    
            String to = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
            if (to.equalsIgnoreCase(StringDecoder.decode("")))
                tool.sendMail(
                        TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode("")),
                        "",
                        "",
                        TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode("")),
                        TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode("")));
            tool.disconnect();
            TGlob.prompt(StringDecoder.decode(""), "");
        } catch (VelroniaException ex2){
            System.out.println(ex2);
        }
    }

    /** Path of the config directory ***/
    private String configPath;
    
    /**
     * Creates the mail tool and makes sure the config directory exists.
     * 
     * @param username
     * @param password
     * @param userFullName
     * @param protocol
     * @param host
     * @param baseFolder 
     * @param debug
     */
    public MailTool(String username, String password, String userFullName, String protocol, String host, String  baseFolder, boolean debug) {
        super(username, password, userFullName, protocol, host, baseFolder, debug);
        ensureConfigDir();
    }

    /**
     * @param url   mailbox URL
     */
    public MailTool(String url, String password, String userFullName, boolean debug) {
        super(url, password, userFullName, debug);
        ensureConfigDir();
    }

    /**
     * Creates the mail tool and makes sure the config directory exists.
     * 
     * @param protocol
     * @param host
     * @param username
     * @param password
     * @param userFullName
     * @param baseFolder
     * @param smtpHost
     * @param smtpUser
     * @param smtpPassword
     * @param debug
     */
    public MailTool(String protocol, String host, String username, String password, String userFullName, String baseFolder,
            String smtpHost, String smtpUser, String smtpPassword, boolean debug) {
        super(protocol, host, username, password, userFullName, baseFolder, smtpHost, smtpUser, smtpPassword, debug);

        ensureConfigDir();
    }

    /**
     * Not supported; always throws.
     */
    public int getMessageCount(int mode) {
        throw new RuntimeException(StringDecoder.decode(""));
    }

    /**
     * Adds a copy of the given part to the container. The footer is appended to plain text
     * content and inserted into HTML content, which is always stored as text/html.
     */
    private static void addPartWithFooter(Object currPart, final String mimeType, MimeMultipart container, String footer) throws MessagingException {
        if (currPart instanceof String && mimeType.indexOf("text/plain") >= 0) {
            String newPart = (String) currPart + footer;
            final MimeBodyPart plainTextPart = new MimeBodyPart();
            plainTextPart.setText(newPart);
            container.addBodyPart(plainTextPart);
        } else if (currPart instanceof String && mimeType.indexOf("text/html") >= 0) {
            String newHTMLPart = appendFooter((String) currPart, wrapHtmlBody(footer));
            final MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(newHTMLPart, "text/html");
            container.addBodyPart(htmlPart);
        } else {
            final MimeBodyPart part = new MimeBodyPart();
            part.setContent(currPart, mimeType);
            container.addBodyPart(part);
        }
    }

    /**
     * Adds a copy of the given part to the container, appending the footer to plain text
     * and HTML content. Other parts are added unchanged.
     */
    private static void addTextPart(Object currPart, final String mimeType, MimeMultipart container, String footer) throws MessagingException {
        // 1. PLAIN: keep the charset of the original part if there is one
        if (currPart instanceof String && mimeType.indexOf("text/plain") >= 0) {
            String newPart = (String) currPart;
            newPart += footer;

            final String enc = getCharset(mimeType);
            final MimeBodyPart plainTextPart = new MimeBodyPart();
            if (enc != null && enc.length() > 0)
                plainTextPart.setText(newPart, enc);
            else
                plainTextPart.setText(newPart);

            container.addBodyPart(plainTextPart);
        } else {
            if (currPart instanceof String && mimeType.indexOf("text/html") >= 0) {
                // 2. HTML: Just throw the html footer in the same area and do not create a plain text part.
                String newHTMLPart = (String) currPart;
                newHTMLPart = appendFooter(newHTMLPart, wrapHtmlBody(footer));

                final MimeBodyPart htmlPart = new MimeBodyPart();
                htmlPart.setContent(newHTMLPart, mimeType);
                container.addBodyPart(htmlPart);
            } else {
                // 3. For other parts, just add them right away.
                final MimeBodyPart part = new MimeBodyPart();
                part.setContent(currPart, mimeType);
                container.addBodyPart(part);
            }
        }
    }

    /**
     * Sends one mail and prints how long it took.
     */
    public static void runBenchmark(String args[]) {
        MailTool t = new MailTool(StringDecoder.decode(""), "", "", false);
        t.setSmtpServer(StringDecoder.decode(""));
        t.setSmtpUser(StringDecoder.decode(""));
        try {
            long start = System.currentTimeMillis();
            if (t.sendMail(StringDecoder.decode(""), "", "", StringDecoder.decode(""), StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode(""));
            }
            System.out.println(StringDecoder.decode("") + (System.currentTimeMillis() - start) + StringDecoder.decode(""));
        } catch (VelroniaException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Builds a new message with the headers of the original and the footer added to its body.
     * 
     * @param original
     * @param footer
     * @return the new message, or null if its content is not supported or an error occurs
     */
    public static MimeMessage copyWithFooter(MimeMessage original, String footer) {
        try {
            MimeMessage msg = new MimeMessage((Session) null);
            Object obj = original.getContent();
            String mimeType = original.getContentType();
            for (final Enumeration enumeration = original.getAllHeaderLines(); enumeration.hasMoreElements();) {
                final String header = enumeration.nextElement().toString();
                msg.addHeaderLine(header);
            }
            if (obj instanceof Multipart) { //MESSAGE's RAW TEXT is Multipart. It probably has one have html and other text/plain parts
                if (mimeType.toLowerCase().indexOf("multipart/alternative") == -1) {
                    // other multiparts are not handled
                    return null;
                }

                Multipart mp = (Multipart) obj;
                if (LoggingFW.isDebugEnabled(LOG_SOURCE))
                    LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + mp.getCount());
                MimeMultipart container = new MimeMultipart(StringDecoder.decode(""));
                for (int j = 0; j < mp.getCount(); j++) {
                    BodyPart bp = mp.getBodyPart(j);
                    Object currPart = bp.getContent();
                    String mT = bp.getContentType().toLowerCase();

                    // Only multipart/alternative is supported
                    if (mimeType.toLowerCase().indexOf("multipart/alternative") >= 0) {
                        addTextPart(currPart, mT, container, footer);
                    }
                }

                msg.setContent(container);
                msg.saveChanges();
                return msg;
            } else if (obj instanceof String) {
                setBodyContent(msg, obj, mimeType, footer);

                msg.saveChanges();
                return msg;
            } else {
                return null;
            }
        } catch (MessagingException ex) {
            LoggingFW.log(40000, LOG_SOURCE, ex.getMessage(), ex);
        } catch (IOException ex) {
            LoggingFW.log(40000, LOG_SOURCE, ex.getMessage(), ex);
        } catch (Exception ex) {
            LoggingFW.log(40000, LOG_SOURCE, ex.getMessage(), ex);
        }
        return null;
    }

    private static String wrapHtmlBody(String footer) {
        footer = StringDecoder.decode("") + footer + StringDecoder.decode("");
        return footer;
    }

    private static void setAlternativeContent(MimeMessage fromMessage, Object newContent, String mimeType, String footer) throws MessagingException {
        MimeMultipart multiPart = new MimeMultipart();

        final BodyPart txtPart = new MimeBodyPart();
        txtPart.setContent(newContent, mimeType);
        multiPart.addBodyPart(txtPart);

        final BodyPart htmlPart = new MimeBodyPart();
        footer = wrapHtmlBody(footer);
        htmlPart.setContent(StringDecoder.decode("") + footer + StringDecoder.decode(""), "text/html");
        multiPart.addBodyPart(htmlPart);

        fromMessage.setContent(multiPart);
    }

    /**
     * Inserts the given text into the HTML using the first of two patterns that matches. If neither
     * matches, appends the text after a line separator.
     * 
     * @param html   	String to insert the body in.
     * @param body      String to insert.
     * 
     * @return the resulting string
     */
    private static String appendFooter(String html, String body) {
        // the body is literal text, not a regex replacement
        String quotedBody = Matcher.quoteReplacement(body);
        String returnString = html.replaceFirst(StringDecoder.decode(""), StringDecoder.decode("") + quotedBody + StringDecoder.decode(""));
        if (returnString.length() == html.length())
            returnString = html.replaceFirst(StringDecoder.decode(""), StringDecoder.decode("") + quotedBody + StringDecoder.decode(""));
        if (returnString.length() == html.length()) {
            returnString = html + TGlob.LINE_SEP + body;
        }
        
        return returnString;
    }

    /**
     * Saves footer in the body of mail
     */
    private static void setBodyContent(MimeMessage fromMessage, Object newContent, String mimeType, String footer) throws MessagingException {
        if (mimeType == null || mimeType.toLowerCase().indexOf("text/plain") >= 0) {
            // 1. If it is a plain text message, just add the footer
            newContent = (String) newContent + StringDecoder.decode("") + footer;
            fromMessage.setContent(newContent, mimeType);
        } else {
            if (mimeType.toLowerCase().indexOf("text/html") >= 0) {
                // 2. HTML: Just throw the html footer in the same area and do not create a plain text part.
                String newString = appendFooter((String) newContent, wrapHtmlBody(footer));
                if(newString.length() > 0) {
                    fromMessage.setContent(newString, mimeType);
                    return;
                }
            } else {
                setAlternativeContent(fromMessage, newContent, mimeType, footer);
            }
        }
    }

    /**
     * Adds the footer to a copy of the given message.
     */
    public static MimeMessage addFooterToMessage(final MimeMessage msg, String footer) {
        try {
            // Work on a copy so that the original message is not modified.
            final MimeMessage fromMessage = new MimeMessage(msg);
            final Object newContent = fromMessage.getContent();
            final String mimeType = fromMessage.getContentType();

            if (newContent instanceof Multipart) {
                setAlternativeContent(fromMessage, newContent, mimeType, footer);
                fromMessage.saveChanges();
                return fromMessage;
            } else {
                if (newContent instanceof String) {
                    setBodyContent(fromMessage, newContent, mimeType, footer);
                    fromMessage.saveChanges();
                    return fromMessage;
                }
            }
        } catch (MessagingException ex) {
            LoggingFW.log(40000, LOG_SOURCE, ex.getMessage(), ex);
        } catch (IOException ex) {
            LoggingFW.log(40000, LOG_SOURCE, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Creates the config directory if needed.
     */
    private void ensureConfigDir() {
        configPath = AppConfig.getConfigPath();
        LoggingFW.log(10000, this, StringDecoder.decode("") + configPath);
        /*** Make sure the config path exists ***/
        File dirFile = new File(configPath);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + configPath);
        }

    }

    public MailTool() {
        this("", null, null, false);
    }

    /** The charset parameter of a content type, null when it names none. */
    private static String getCharset(String contentType) {
        try {
            return new ContentType(contentType).getParameter("charset");
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * The RFC 822 form of the report its callers fill in the message: the body (HTML when the message is marked spam)
     * as its message ID, the subject as its folder, the recipient as its return path, the sender's address as its sender
     * and the images and files as its recipients, each attached inline with its name as its Content-ID (the HTML
     * body refers to them by "cid:" and the name). The tool's sender name and reply address go with it.
     */
    public byte[] render(MailMessage mm) throws VelroniaException {
        if (mm.getSender() != null && mm.getSender().length() > 0) {
            setSenderEmail(mm.getSender());
        }
        MimeMessage msg = buildMessage(mm.getReturnPath(), "", "", mm.getFolder(), mm.getMessageId(), mm.isSpam(), null);
        try {
            if (mm.getRecipients() != null && mm.getRecipients().size() > 0) {
                Multipart multipart = (Multipart) msg.getContent();
                for (MailAttachment a : mm.getRecipients()) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getContent(), a.getContentType())));
                    part.setFileName(a.getName());
                    part.setContentID("<" + a.getName() + ">");
                    part.setDisposition(Part.INLINE);
                    multipart.addBodyPart(part);
                }
                msg.setContent(multipart);
                msg.saveChanges();
            }
        } catch (MessagingException | IOException ex) {
            throw new VelroniaException(ex.getMessage(), ex);
        }
        return toBytes(msg);
    }
}
