package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * Mail Reader / Sender class
 */
@SuppressWarnings("static-access")
public class Mailer implements MailSource, MailListener {

    public static final int DEFAULT_BATCH = 8;

    protected Session session;
    protected Store store;
    protected String personalName;
    protected String url = null;
    protected int timeout;
    protected Folder folder;
    protected Hashtable<String,Folder> folders;
    protected String lastError;
    protected String statusMessage;
    protected String charset;
    protected List<LabeledMessage> messageEntries;
    protected boolean connected;
    protected boolean enabled;
    protected boolean addBypassHeader;
    protected boolean verbose;

    static public String parseAddress(String addr) {
        if (addr.length() == 0) {
            return "";
        }
        try {
            return new InternetAddress(addr).getAddress();
        } catch (AddressException ae) {
            LoggingFW.log(30000, "JavaMailWrapper", addr + unnamed.G.L(""));
            return "";
        }
    }

    /**
     * Tries to return the file name of an attachment. If the part does not report a file name, the
     * headers are searched for a "filename" or "name" entry. If the file name can not be parsed,
     * "TRICKY_FILE_NAME.BAD" is returned.
     *
     * @param p Part
     * @return String
     */
    private static String getAttachmentFileName(Part p) {
        String name = null;
        try {
            name = p.getFileName();
            if (name == null) {
                try {
                    Enumeration<?> headers = p.getAllHeaders();
                    while (headers.hasMoreElements()) {
                        Header h = (Header) headers.nextElement();
                        if (h.getName().equalsIgnoreCase(unnamed.G.L(""))) {
                            String value = h.getValue();
                            com.velronia.commons.util.Tokenizer t = new com.velronia.commons.util.Tokenizer(value, unnamed.G.L(""));
                            for (int j = 0; j < t.countTokens(); j++) {
                                if (t.tokenAt(j).trim().toLowerCase().startsWith("filename") ||
                                      t.tokenAt(j).trim().toLowerCase().startsWith("name")) {
                                    int i = t.tokenAt(j).indexOf('=');
                                    if (i >= 0) {
                                        name = t.tokenAt(j).substring(i + 1);
                                    }
                                }
                            }
                        }
                        LoggingFW.log(10000, "JavaMailWrapper", h.getName() + unnamed.G.L("") + h.getValue());
                    }
                } catch (Throwable tt) {
                    // Ignoring
                    LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + tt.getMessage());
                }
            }
        } catch (ParseException e) {
            name = "TRICKY_FILE_NAME.BAD"; // Prevent null pointer exception
            LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + e.getMessage());
        } catch (MessagingException me) {
            try {
                name = "TRICKY_FILE_NAME.BAD"; // Prevent null pointer exception
                String disposition = p.getDisposition();
                
                Enumeration<?> enu = p.getAllHeaders();
                while (enu.hasMoreElements()) {
                    javax.mail.Header h = (javax.mail.Header) enu.nextElement();
                    LoggingFW.log(10000, "JavaMailWrapper", h + unnamed.G.L("") + disposition);
                }
            }catch(Throwable e){
                LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + e.getMessage());
            }
        }
        return name;
    }

    public int getMessageCount(String folderName) {
        Folder f = folders.get(folderName);
        if (!isSelectable(f)) {
            return -1; // Indication that this is an IMAP special folder and
                       // can't be selected.
        } else if (f == null) {
            return 0;
        } else {
            try {
                return f.getMessageCount();
            } catch (MessagingException mex) {
                LoggingFW.log(40000, this, unnamed.G.L("") + mex.getMessage(), mex);
                return 0;
            }
        }
    }

    /**
     * Method to check whether this folder is allowed to be selected or not. This would only return false in case of
     * IMAP folders carrying the matching attribute. For other folders there is no such concept and thus we would
     * assume that they are selectable.
     */
    private boolean isSelectable(Folder folder) {
        if (folder instanceof IMAPFolder) {
            try {
                String[] attr = ((IMAPFolder) folder).getAttributes();
                if (attr != null) {
                    for (int i = 0; i < attr.length; i++) {
                        if (attr[i].equalsIgnoreCase(unnamed.G.L(""))) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            } catch (MessagingException e) {
                LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage(), e);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Extracts the text/html and text/plain parts of the message. Text parts of type text/html
     * are appended to htmlText, text parts of type text/plain to plainText. If neither was found,
     * the last other part with an HTML content type is used as the HTML text.
     *
     * @param m Message
     * @param plainText StringBuffer
     * @param htmlText StringBuffer
     * @return boolean false if HTML content was the last text found, else true
     */
    static public boolean extractBodies(Message m, StringBuffer plainText, StringBuffer htmlText) {
        if (m == null) {
            return false;
        }

        boolean isSimpleMessage = true;

        String unknownMsgTypePart = null;
        Vector<MailPartInfo> parts = new Vector<MailPartInfo>(20, 20);
        try {
            collectPartsRecursive(m, parts, false);
            for (int i = 0; i < parts.size(); i++) {
                MailPartInfo pi = parts.elementAt(i);
                String content = pi.getContent(); // Throws exception
                int bodyType = pi.getBodyType();
                String contentType = pi.getContentType();
                if (bodyType == 0 && contentType.toLowerCase().indexOf("text/html") >= 0) { // HTML text
                    isSimpleMessage = false;
                    htmlText.append(content);
                } else if (pi.getBodyType() == 0 &&
                           pi.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
                                   isSimpleMessage = true;
                                   plainText.append(content);
                               } else {
                                        if (contentType.toLowerCase().indexOf("text/html") >= 0) {
                                                unknownMsgTypePart = content;
                                        }
                                        LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + contentType);
                                    }

            }
        }
        catch (VelroniaException e) {
            LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
            plainText.append(e.getMessage());
        }

        // If both plain text and html parts are missing, then
        // set the html part to the unknown part
        if (unknownMsgTypePart != null && plainText.length() == 0 && htmlText.length() == 0) {
            isSimpleMessage = false;
            htmlText.append(unknownMsgTypePart);
        }

        return isSimpleMessage;
    }

    protected MimeMessage createMessage(String to, String cc, String bcc,
                                        String subject, String msgBody, boolean isHTML) throws VelroniaException {
        if (session == null) {
            throw new VelroniaException(unnamed.G.L(""));
        }
        MimeMessage msg = new MimeMessage(session);
        InternetAddress[] to1 = null;
        InternetAddress[] cc1 = null;
        InternetAddress[] bcc1 = null;
        if ( (to == null || to.trim().equals("")) &&
                (cc == null || cc.trim().equals("")) &&
                (bcc == null || bcc.trim().equals(""))) {
            throw new VelroniaException(unnamed.G.L(""));
        }
        try {
            if (to != null) {
                to1 = InternetAddress.parse(to, false);
                msg.setRecipients(Message.RecipientType.TO, to1);
            }
            if (cc != null) {
                cc1 = InternetAddress.parse(cc, false);
                msg.setRecipients(Message.RecipientType.CC, cc1);
            }
            if (bcc != null) {
                bcc1 = InternetAddress.parse(bcc, false);
                msg.setRecipients(Message.RecipientType.BCC, bcc1);
            }

            if (subject != null) {
                msg.setSubject(subject, "UTF-8");
            }

            URLName uo = new URLName(url);
            LoggingFW.log(10000, this, unnamed.G.L("") + uo.getHost() +
                          unnamed.G.L("") + uo.getUsername());
            InternetAddress from = new InternetAddress(charset, personalName);
            msg.setFrom(from);

            msg.setSentDate(new Date(System.currentTimeMillis()));
            if (msgBody != null) {
                if (isHTML) {
                    msg.setText(msgBody, "UTF-8", unnamed.G.L(""));
                }else{
                    msg.setText(msgBody, "UTF-8");
                }
            }
            if (addBypassHeader) {
                msg.addHeader("X-BYPSHEADER", generateMessageId());
            }

            return msg;
        }
        catch (UnsupportedEncodingException uee) {
            throw new VelroniaException(uee.getMessage(), uee);
        }
        catch (AddressException ae) {
            throw new VelroniaException(ae.getMessage());
        }
        catch (MessagingException me) {
            throw new VelroniaException(me.getMessage());
        }
    }

    public Date getReceivedDate2(int msgNo) throws VelroniaException {
        Date l = null;
        if (msgNo >= messageEntries.size()) {
            LoggingFW.log(30000, this, unnamed.G.L(""));
            return l;
        }
        try {
            Message msg = getMessage3(msgNo, false);
            l = msg.getReceivedDate();
            if (l == null) {
                l = new GregorianCalendar(1970, 1, 1).getTime();
            }
        } catch (MessagingException me) {
            l = new GregorianCalendar(1970, 1, 1).getTime();
        } catch (Exception e) {
            throw new VelroniaException(e.getMessage());
        }
        return l;
    }

    /************************************************************************************
     *  Instance Methods: Setters
     */
    public void setAddBypassHeader(boolean b) {
        addBypassHeader = b;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int appendMessage(MimeMessage msg, String folderName, List<Object> items) throws MessagingException {
        return appendMessage(msg, folderName, items, false, false);
    }

    /************************************************************************************
     *  Instance Methods: Getters
     */

    public String getCcAddresses(int msgNo) {
        return getRecipients4(msgNo, Message.RecipientType.CC);
    }

    /**
     * Checks if the port is valid or not!
     *
     * @param smtpServer
     * @param portNumber
     * @return 0 = unreachable or authentication unsupported, 1 = authentication supported,
     *         otherwise the capability reported by the server
     */
    public int checkSmtpServer(String smtpServer, int portNumber) {
        int capability = 0;
        com.velronia.commons.util.net.smtp.SmtpClient theSmtp = new com.velronia.commons.util.net.smtp.SmtpClient();
        try {
            theSmtp.connect(smtpServer, portNumber);
            if (!com.velronia.commons.util.net.smtp.SmtpReply
                .isPositiveCompletion(theSmtp.getReplyCode())) {
                    theSmtp.disconnect();
                }
            if (theSmtp.hasCapabilityInfo()) {
                capability = theSmtp.getCapability();
            }
            else if (theSmtp.supportsAuthentication()) {
                capability = 1;
            }
            else {
                theSmtp.disconnect();
            }
            theSmtp.disconnect();
            return capability;
        }
        catch (Throwable th) {
            return capability;
        }
    }

    public static MimeMessage sendWithRetry(String subject, String body,
                                            String senderIdentity, String from,  String to,
                                            String cc, String bcc, String attachments,
                                            boolean openConnectionHint, boolean closeConnection,
                                            MailSendListener listener) throws VelroniaException {

        return sendWithRetry(subject, body, senderIdentity,
                             from,  to, cc, bcc, attachments, openConnectionHint, closeConnection, true, listener);
    }

    public int countMessagesInFolder(String folderName) throws MessagingException {
        return storeMessage(folderName, false);
    }

    /*********************** Test Cases ***********************/
    public static void main3(String[] args) {
        Mailer wrapper = new Mailer(unnamed.G.L(""), "", unnamed.G.L(""), true, false, true);
        wrapper.personalName = "Jordan Sample";
        wrapper.charset = "";
        String to = unnamed.G.L("");
        String msg = unnamed.G.L("");
        try {
            wrapper.sendMail(unnamed.G.L(""), "", "", to, msg);
        }
        catch (VelroniaException ex2) {
            ex2.printStackTrace();
        }
    }

    // ======================================================
    // Private Methods
    // ======================================================

    ///////// Loading Session's Folders

    private void loadFolders(Folder folder) throws MessagingException {
        if (folder == null) {
            statusMessage = "No default folder";
        } else {
            // Using list of folders loads up ALL folders including subfolders.
            Folder[] f = null;
            try {
                f = folder.list();
            }catch(MessagingException me){
                // Nothing to list here
                return; // Stop processing further this is end point!
            }
            for (int i = 0; i < f.length; i++) {
                String name = f[i].getFullName();

                if(enabled && f[i].getSeparator() != '/'){ 
                	// Folder uses a separator other than /, which is removed from the name
                	name = FileUtil.replace(name, f[i].getSeparator() + "", "");   
                	
                }
                folders.put(name, f[i]);
                loadFolders(f[i]);
            }
        }
    }

    /**
     * Used to fetch attachment content as byte array. If the matching part still has its underlying
     * Part, the content is resolved from it; otherwise the bytes stored in the MailPartInfo are returned.
     *
     * @param msg MimeMessage
     * @param fileName String
     * @throws VelroniaException
     * @return byte[]
     */
    public static byte[] getAttachmentBytes(MimeMessage msg, String fileName) throws VelroniaException {
                if (msg == null) {
                    return null;
                }

                Vector<MailPartInfo> parts = new Vector<MailPartInfo>(20, 20);

                collectPartsRecursive(msg, parts, false);

                for (int i = 0; i < parts.size(); i++) {
                    MailPartInfo part = (MailPartInfo) parts.get(i);
                    LoggingFW.log(10000, "JavaMailWrapper", ( (MailPartInfo) parts.get(i)).getClass().getName());
                    if (part.getDecodedValue() != null && part.getDecodedValue().equals(fileName)) {
                        javax.mail.Part att = part.getPart();
                        return att != null ? getPartContent(att, part.getDecodedValue()) : part.getData(); // byte[]
                    }
                }
                return null;
    }

    // --------------------------------------------------------------
    // When we construct a reply message, we worry about only the Plain Text
    // portion but ignore other attachment.
    // --------------------------------------------------------------
    public String[] getReplyDetails(int msgNumber, boolean replyAll) throws VelroniaException {
        String[] a = new String[3];
        try {
            Message msg = getMessage3(msgNumber, true);

            Message reply;
            if ( (reply = msg.reply(replyAll)) != null) {
                if (reply.getAllRecipients() != null) {
                    Address l[] = reply.getAllRecipients();
                    StringBuffer buff = new StringBuffer();

                    for (int i = 0; i < l.length; i++) {
                        if (l[i] instanceof InternetAddress) {
                            if (i > 0) {
                                buff.append(unnamed.G.L(""));
                            }
                            buff.append( ( (InternetAddress) l[i]).getAddress());
                        }
                    }
                    a[0] = buff.toString();
                }
                if (reply.getSubject() != null) {
                    a[1] = reply.getSubject();
                } else {
                    a[1] = unnamed.G.L("");
                }
                msg = getMessage3(msgNumber, true);
                Object content = msg.getContent(); // Throws IOException
                if (content instanceof String) {
                    String text = (String) content;
                    String pf = unnamed.G.L("");
                    text = pf + text;
                    ( a)[2] = FileUtil.replace(text, "\n", unnamed.G.L(""));
                } else if (content instanceof MimeMultipart) {
                    // Send only the text/plain portion.
                    a[2] = "";
                    Multipart mp = (Multipart) content;

                    for (int i = 0; i < mp.getCount(); i++) {
                        Part part = mp.getBodyPart(i);
                        String ct = part.getContentType();
                        Object o1 = part.getContent();
                        if (ct != null && ct.toLowerCase().startsWith("text/plain")) {
                            String text = (String) o1;
                            String pf = unnamed.G.L("");
                            text = pf + text;
                            ( a)[2] = FileUtil.replace(text, "\n", unnamed.G.L(""));
                            break;
                        }
                    }
                } else {
                    a[2] = "";
                }
            }
            return a;
        } catch (MessagingException me) {
            throw new VelroniaException(me.getMessage(), me);
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        } catch (Exception e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }

    /**
     * Appends the text/plain parts of the message to plainText. If none was found, the
     * Message based variant is used instead and false is returned.
     *
     * @param m MimeMessage
     * @param plainText StringBuffer
     * @return boolean
     */
    public static boolean extractPlainText(MimeMessage m, StringBuffer plainText) {
        if (m == null) {
            return false;
        }

        boolean isSimpleMessage = true;

        int lenBeforeResolvingEntity = plainText.length();
        Vector<MailPartInfo> parts = new Vector<MailPartInfo>(20, 20);
        try {
            collectPartsRecursive(m, parts, false);
            for (int i = 0; i < parts.size(); i++) {
                MailPartInfo pi = parts.elementAt(i);
                String contentType = pi.getContentType().toLowerCase();
                if (contentType.indexOf("text/plain") >= 0) {
                    isSimpleMessage = true;
                    plainText.append(pi.getContent());
                }
            }
        }
        catch (VelroniaException e) {
            LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
            plainText.append(e.getMessage());
        }

        if (plainText.length() == lenBeforeResolvingEntity) {
            // We were not able to find anything. Try the other variant!
            extractPlainText((Message) m, plainText);
            return false;
        } else {
            return isSimpleMessage;
        }
    }

    /*********************** Beta Test Cases ***********************/
    public static void runTest(String[] args) {
        new Mailer(unnamed.G.L(""), unnamed.G.L(""), "uid", "",
                                         unnamed.G.L(""),
                                         unnamed.G.L(""), unnamed.G.L(""), "",
                                         "",
                                         false);
        try {
            String host = unnamed.G.L("");
            String uid = "";
            String pwd = "";

            Mailer smtpWrapper = new Mailer(host, uid, pwd, false);

            ArrayList<String> list = new ArrayList<String> (4);
            list.add(unnamed.G.L(""));
            list.add(unnamed.G.L(""));

            smtpWrapper.send(unnamed.G.L(""), "", "", unnamed.G.L(""), unnamed.G.L(""), false, list);
        }
        catch (VelroniaException ex) {
            LoggingFW.log(40000, "JavaMailWrapper", ex.getMessage());
        }
    }

    /************************************************
     * Name Setters
     *
     */
    public void setPersonalName(String name) {
        personalName = name;
    }

    public void setVerbose(boolean b) {
        verbose = b;
    }

    /**
     * Serializes a Java Mail mime message into bytes
     *
     * @param msg the message
     * @return the bytes, or null on failure
     */
    public static byte[] toBytes(MimeMessage msg) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        try {
            msg.writeTo(baos);
            return baos.toByteArray();
        }
        catch (MessagingException ex) {
            LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
            return null;
        }
        catch (IOException ex) {
            LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage() +
                          unnamed.G.L("") + ex.getClass().getName());
            return null;
        }
    }

    /**
     * @param me MessagingException
     * @return String
     */
    public static String getExceptionDetails(MessagingException me) {
        StringBuffer sb = new StringBuffer();
        sb.append(me.getMessage());
        sb.append("\r\n").append(me.getNextException());
        return sb.toString();
    }
    
    /**
     * Deletes a message from the mail server
     * @param no Message Number
     * @throws VelroniaException
     */
    public void deleteMessage(int no, boolean expunge) throws VelroniaException {
        Message msg = getMessage3(no, false);
        try {
            msg.setFlag(Flags.Flag.DELETED, true);
            if(expunge) {
                this.folder.expunge();
            }
        } catch(MethodNotSupportedException enf) {
        	LoggingFW.log(40000, this, enf.getMessage());
        }catch (MessagingException me) {
        	LoggingFW.log(40000, this, me.getMessage());
            throw new VelroniaException(me.getMessage());
        }catch (Exception e2) {
        	LoggingFW.log(40000, this, e2.getMessage());
        }
    }


    private void loadDefaultFolder() throws MessagingException {
        loadFolders(store.getDefaultFolder());
    }
	
	public boolean isConnected3() {
		return connected;
	}
	
	public int getUnreadMessageCount(String folderName) {
		Folder f = folders.get(folderName);
		if (!isSelectable(f)) {
			return -1; // Indication that this is an IMAP special folder and
			// can't be selected.
		} else if (f == null) {
			return 0;
		} else {
			try {
				return f.getUnreadMessageCount();
			} catch (MessagingException mex) {
				LoggingFW.log(40000, this, unnamed.G.L("") + mex.getMessage(), mex);
				return 0;
			}
		}
	}

    public void setFolderName(String str) {
        this.lastError = str;
    }
}
