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

    protected boolean authenticate;
    protected Session session;
    protected String domain;
    protected boolean saveOnly = false;
    protected String folderName;
    protected String filterName;
    protected MailConnectionSettings settings;
    protected Store store;
    protected Folder folder;
    protected boolean secure = false;
    protected int port;
    protected int smtpPort;
    protected boolean addBypassHeader;
    protected Hashtable<Integer, MimeMessage> messageCache;
    protected List<MailMessageHolder> entries;
    protected String lastError2;

    /**
     * Builds the session properties from the connection settings and the
     * system properties, then initializes the session with them.
     */
    protected void setupSessionProperties() {
        Properties props = new Properties();
        
        String prefix = saveOnly ? "" : "";
        {
            props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), folderName);
            props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), "" + smtpPort);
            props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
            
            String securePrefix = secure ? "" : "";
            String prefix2 = secure ? "" : "";
            props.put(StringDecoder.decode("") + securePrefix + StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode("") + securePrefix + StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode("") + prefix2 + StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode("") + prefix2 + StringDecoder.decode(""), StringDecoder.decode(""));

            props.put(StringDecoder.decode("") + prefix2 + StringDecoder.decode(""), "" + port);
            props.put(StringDecoder.decode("") + securePrefix + StringDecoder.decode(""), "" + port);

            props.put(StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode(""), StringDecoder.decode(""));
            
            if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).trim().length() > 0)
                props.put(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
            
            if (addBypassHeader || saveOnly) {
                if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                }
                
                if (addBypassHeader)
                    props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));

            }
            
            if (secure || System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
                if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                }
                props.put(StringDecoder.decode("") + securePrefix + StringDecoder.decode(""), StringDecoder.decode(""));
                props.put(StringDecoder.decode("") + prefix2 + StringDecoder.decode(""), StringDecoder.decode(""));
            }
            
            String toBeUsed = System.getProperty(StringDecoder.decode(""));
            if (toBeUsed != null && toBeUsed.length() > 0)
                props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), toBeUsed);
            
            // Check if there is a need for authentication
            if (authenticate) {
                props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
            }
            String proxy = System.getProperty(StringDecoder.decode(""));
            if (proxy != null && !proxy.isEmpty()) {
                props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), proxy);
            }
        }
        
        initSession(props);
    }

    /**
     * Returns the body text of the message with the given index.
     * 
     * @return the contents of the mail message
     * @param includeHtml if false, the body is converted to plain text and processed line by line
     */
    public String getMessageText(int n, boolean includeHtml) {
        MimeMessage messages = (MimeMessage) getMessage2(n, true);
        StringBuffer sb = new StringBuffer(4096);

        if (!includeHtml) {
            String messageString;
            String strippedText;
            
            if (appendPlainText(messages, sb)) {
                strippedText = FileUtils.wrapText(sb.toString(), 100, "\r\n");
            } else {
                try {
                    strippedText = FileUtils.htmlToText(sb.toString());

                } catch (Exception e) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
                    strippedText = StringDecoder.decode("");
                }
            }
            
            if (strippedText != null && strippedText.length() > 0) {
                LineNumberReader lineReader = new LineNumberReader(new StringReader(strippedText));
                String line;
                sb.setLength(0);
                try {
                    while ((line = lineReader.readLine()) != null)
                        sb.append(StringDecoder.decode("")).append(line).append("\r\n");
                } catch (IOException ioe) {}
                strippedText = "\r\n\r\n" + sb.toString();
            }
            
            messageString = strippedText;
            return messageString;
        } else {
            appendMessageText(messages, sb);
            String messageString = extractPlainText(sb, true);
            return StringDecoder.decode("")+messageString+StringDecoder.decode("");
        }
    }

    /**
     * Parses a list of addresses in strict mode.
     * @param toAddresses the String object containing the addresses
     * @return the parsed addresses, or null if parsing fails
     */
    public static InternetAddress[] parseAddresses(String toAddresses) {
        try {
            InternetAddress address[] = InternetAddress.parse(toAddresses, true);
            return address;
        } catch (Exception ce) {
            return null;
        }

    }

    public MimeMessage parseMessage(byte[] bytes) {
        MimeMessage msg = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        try {
            msg = new MimeMessage(session, byteArrayInputStream);
        } catch (MessagingException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }
        return msg;
    }

    /**
     * Opens a folder.
     * @param folderName the folder to open
     * @param readOnly if true the folder is opened in READ_ONLY mode, otherwise in READ_WRITE mode
     * @return the number of messages in the folder, or -1 if the folder could not be found
     * @throws MessagingException
     */
    public int openFolder(String folderName, boolean readOnly) throws MessagingException {
        if (settings != null && settings.getProtocolType() == 'P') {
            if (folder == null || !folder.isOpen()) {
                folder = store.getFolder(folderName);
                folder.open(Folder.READ_WRITE);
            }
        } else {
            if (folder != null && folder.isOpen())
                try {
                    folder.close(false); // Get rid of any previous folder settings etc.
                } catch (Throwable t) {
                    LoggingFW.log(10000, this, StringDecoder.decode(""));
                }
            folder = store.getDefaultFolder();
            if (folder == null) {
                lastError2 = "";
                return -1;
            }
            folder = folder.getFolder(folderName);
            if (folder == null) {
                lastError2 = folderName + StringDecoder.decode("");
                return -1;
            }
            try {
                if (messageCache != null)
                    messageCache.clear();
                folder.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
            } catch (MessagingException mex) {
                LoggingFW.log(20000, this, StringDecoder.decode("") + mex.getMessage());
                folder.open(Folder.READ_ONLY);
            }
        }
        return folder.getMessageCount();
    }

    /**
     * Reads a message and attaches the given files to it. If the message is not
     * already a multipart message, a new message is created that holds the
     * original content, the files and the original headers.
     * 
     * @param original the stream to read the original message from
     * @param filesToAttach the list of files being attached
     * @return the message holding the attachments
     */
    public MimeMessage buildMessageWithAttachments(InputStream original, List<File> filesToAttach) throws MessagingException, IOException {
        // Check if the file names are valid
        for (File r : filesToAttach)
            if (!r.exists())
                LoggingFW.log(30000, this, StringDecoder.decode("") + r + StringDecoder.decode(""));
                
        MimeMessage msg = readMessage(original);
        
        Session s = Session.getInstance(new Properties());
        MimeMessage newMessage = new MimeMessage(s);
        
        // Step 1. Determine content type from the original message
        String orgContentType = msg.getContentType();
        
        // Step 2. Create Mime Multipart message
        ContentTypeFileNameMap fmap = new ContentTypeFileNameMap();
        
        // Step 3. Existing message may already be a Multipart, check this
        Object originalContent = msg.getContent();
        if (originalContent instanceof MimeMultipart && orgContentType.toLowerCase().indexOf("") >= 0) {
            MimeMultipart p = (MimeMultipart) originalContent;
            for (File f : filesToAttach) {      // Add files to the original multipart message
                String contentType = fmap.getContentTypeFor(f.getName());
                MimeBodyPart mimeBodyPart = new MimeBodyPart();
                mimeBodyPart.attachFile(f);
                mimeBodyPart.setHeader("", contentType + StringDecoder.decode("") + f.getName());
                p.addBodyPart(mimeBodyPart);
            }
            msg.saveChanges();
            
            // Note that we don't add headers to 'newMessage' here. 
            // This message already has all these headers, we are just modifying it.
            return msg;
        } else {
            MimeBodyPart mb = new MimeBodyPart();
            mb.setContent(originalContent, msg.getContentType());
            
            // Step 4. Assemble the Multipart
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(mb);
            for (File f : filesToAttach) {      // Add files to the new multipart message
                String contentType = fmap.getContentTypeFor(f.getName());
                MimeBodyPart mimeBodyPart = new MimeBodyPart();
                mimeBodyPart.attachFile(f);
                mimeBodyPart.setHeader("", contentType + StringDecoder.decode("") + f.getName());
                mp.addBodyPart(mimeBodyPart);
            }

            // Copy over all original headers
            Enumeration en = msg.getAllHeaderLines();
            for (; en.hasMoreElements();) {
                String header = (String)en.nextElement();
                newMessage.addHeaderLine(header);
            }
            
            newMessage.setContent(mp);
            newMessage.saveChanges();
            
            return newMessage;
        }
    }

    private static String extractHeaderValue(String headers) {
        if (headers != null && headers.toLowerCase().indexOf("") >= 0) {
            Tokenizer s = new Tokenizer(headers, StringDecoder.decode(""));
            for (int i = 0; i < s.getTokenCount(); i++) {
                String header = s.getToken(i).trim();
                if (header.trim().toLowerCase().startsWith("")) {
                    header = header.substring("".length());
                    header = FileUtils.replaceAll2(header, StringDecoder.decode(""), StringDecoder.decode(""));
                    header = FileUtils.replaceAll2(header, "", StringDecoder.decode(""));
                    header = FileUtils.replaceAll2(header, "", StringDecoder.decode(""));
                    return header.trim();
                }
            }
        }
        return "";
    }

    /**
     * Appends the body text of the mail message to the buffer.
     * @param part the message to append
     * @param sb a string buffer to append
     */
    public static boolean appendMessageText(Message part, StringBuffer sb) {
        return appendMessageText(part, sb, "");
    }

    protected static byte[] findAttachmentBytes(Part p, String filterString, int alternativeCount) throws Exception {

        String fileName = p.getFileName();

        if (p.getContent() instanceof InputStream) {

            int allocationSize = p.getSize();
            boolean unknownLength = false;
            if (allocationSize == -1) {
                unknownLength = true;
                allocationSize = 1024 * 1024 * 5;
            }
            byte content[] = new byte[allocationSize];
            int bytesRead = FileUtils.readBytes((InputStream) p.getContent(), content);
            
            if (unknownLength) {
                byte content2[] = new byte[bytesRead];
                System.arraycopy(content, 0, content2, 0, bytesRead);
                return content2;
            } else
                return content;
            
            
        } else if (p.isMimeType(StringDecoder.decode(""))) {
            alternativeCount++;
            Multipart mp = (Multipart) p.getContent();
            int count = mp.getCount();

            for (int i = 0; i < count; i++) {
                // Stop as soon as the first attachment is found
                byte[] temp = findAttachmentBytes(mp.getBodyPart(i), filterString, alternativeCount);
                if (temp != null)
                    return temp;
            }
            alternativeCount--;
            
        } else if (p.isMimeType("")) {
            byte[] temp = findAttachmentBytes((Part) p.getContent(), filterString, ++alternativeCount);
            if (temp != null)
                return temp;
        }

        // No attachment was found
        if (fileName == null)
            return null;

        // Does the file name match the filter string
        if (filterString != null)
            if (!fileName.equalsIgnoreCase(filterString))
                return null;

        if (alternativeCount != 0 && !p.isMimeType(StringDecoder.decode(""))) {

            String disposition = p.getDisposition();
            if (disposition == null || disposition.equalsIgnoreCase("") || disposition.equalsIgnoreCase("")) {
                
                {
                    ByteArrayOutputStream   bos = null;
                    OutputStream            os = null;
                    bos = new ByteArrayOutputStream();
                    os = new BufferedOutputStream(bos);
                    // extract octets
                    int c;
                    InputStream is1 = p.getInputStream();
                    while( (c = is1.read()) != -1) {
                       os.write( c );
                    }
                    os.close();
                    return bos.toByteArray();
                }
            }
        }
        return null;
    }

    /**
     * Writes the MimeMessage to the specified file
     * @param msg the message to save
     * @param outFileName the file name
     * @throws IOException
     */
    public static void saveToFile(MimeMessage msg, File outFileName) throws IOException, MessagingException {
        FileOutputStream fos = new FileOutputStream(outFileName);
        msg.writeTo(fos);
        fos.close();
    }

    /**
     * Copies a specific message from the current folder to the destination
     * @param n the message index from the current folder
     * @param destinationFolderName the destination folder name
     * @return the success of the operation
     * @throws com.velronia.commons.exception.VelroniaException
     */
    public boolean copyMessage(int n, String destinationFolderName, boolean deleteLocal) throws VelroniaException {
        Message msg[] = new Message[]{getMessage2(n, false)};
        
        return copyMessages(msg, destinationFolderName, deleteLocal);
    }

    /**
     * Parses the given bytes into a message and forwards it.
     * @param mime the raw message
     * @return the forwarded message
     */
    public MimeMessage createMessage(byte[] mime, String from, String to) throws MessagingException, UnsupportedEncodingException {
        MimeMessage msg = parseMessage(mime);
        return forwardMessage(msg, from, to);
    }

    public void setFolderName(String fName) {
        this.domain = fName;
    }

    public String getToRecipients(int index) {
        return getRecipients(index, Message.RecipientType.TO);
    }
    
    public String getFromAddresses(MimeMessage msg, String delim) {
        StringBuffer sb = new StringBuffer(512);
        Address[] froms = null;
        try {
            froms = msg.getFrom();
            for (int i = 0; i < froms.length; i++) {
                if (i == 0)
                    sb.append(froms[i].toString());
                else
                    sb.append(delim).append(froms[i].toString());
            }
            return sb.toString();
        } catch (MessagingException me) {
            return "";
        }
    }
    
    /**
     * 
     * @param message the mime message to read
     * @return the names of the attachments found in the message
     * @throws VelroniaException
     */
    public static List<String> getAttachmentNames(MimeMessage message) throws VelroniaException {
        List<String> attachmentNames = new ArrayList(5);
        if (message != null) {
            Vector<MailMessage> nodeList = new Vector(20, 20);
            int totalAttachments = collectMessage(message, nodeList, false);
            LoggingFW.log(10000, "", StringDecoder.decode("") + totalAttachments);
            for (int i = 0; i < nodeList.size(); i++) {
                MailMessage ea = nodeList.elementAt(i);
                LoggingFW.log(10000, "", StringDecoder.decode("") + ea.getContentType());
                if (ea.getDecodedSubject() != null && ea.getDecodedSubject().length() > 0) {
                    attachmentNames.add(ea.getDecodedSubject());
                    LoggingFW.log(10000, "", StringDecoder.decode("") + ea.getDecodedSubject());
                }
            }
        }
        return attachmentNames;
    }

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

    public int fetchParts(int n, Vector<MailMessage> mailMessageNodeList) throws VelroniaException {
        Message messages = getMessage2(n, true);
        int totalParts = applyFilters(messages, mailMessageNodeList);
        return totalParts;
    }

}
