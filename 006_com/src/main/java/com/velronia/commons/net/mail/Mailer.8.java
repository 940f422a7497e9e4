package com.velronia.commons.net.mail;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.HostResolver;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.commons.util.regex.RegexMatch;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

public class Mailer implements MailService, MailListener {
    protected String connectionKey;
    protected Hashtable<String, Folder> folders;
    protected boolean authenticate;
    protected String hostName;
    protected String bodyText;
    protected String domain;
    protected String extraText;
    protected boolean connected;
    protected String password;
    protected boolean enabled;
    protected String contentFooter;
    protected int smtpPort;
    protected String lastError;
    protected String charset;
    protected List<MailMessageHolder> entries;
    protected MailConnectionSettings settings;
    protected boolean addBypassHeader;
    protected int port;
    protected String extraValue;
    protected boolean addBypassHeader2;
    protected String folderName;
    protected MimeMessage currentMessage;

    // Accepts "x" where x is a multiple of DIVISOR, or "x.y" where x is a multiple of DIVISOR and x / y equals DIVISOR.
    public static boolean isNumericDivisible(String value) {
        if (value == null) {
            return false;
        }
        try {
            com.velronia.commons.util.Tokenizer tokenizer = new com.velronia.commons.util.Tokenizer(value, '.', true);
            if (tokenizer.countTokens() == 1) {
                int n = Integer.parseInt(value);
                return n % DIVISOR == 0;
            } else if (tokenizer.countTokens() != 2) {
                return false;
            } else {
                int n = Integer.parseInt(tokenizer.getToken(0));
                int n2 = Integer.parseInt(tokenizer.getToken(1));
                if (n % DIVISOR != 0 || n / n2 != DIVISOR) {
                    return false;
                }
                return true;
            }
        } catch (NumberFormatException numberFormatException) {
            return false;
        }
    }

    public static String getUriSchemeSpecificPart(String uri) {
        try {
            URI uri2 = new URI(uri);
            String string = uri2.getSchemeSpecificPart();
            if (string == null) {
                return "";
            } else {
                int n = string.indexOf(33);
                return n < 0 ? string : string.substring(0, n);
            }
        } catch (URISyntaxException uriException) {
            LoggingFW.log(10000, "JavaMailWrapper", new StringBuilder(StringDecoder.decode("")).append(uri).toString());
            return "";
        }
    }

    public String getFromAddress2(int which) throws VelroniaException {
        if (which >= entries.size()) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return "";
        }
        try {
            Message message = getMessage2(which, false);
            Address[] addressList = message.getFrom();
            if (addressList == null) {
                return "";
            }
            String s = (addressList.length > 0) ? addressList[0].toString() : "";
            return (s == null) ? "" : s;
        } catch (MessagingException messagingException) {
            return "";
        }
    }

    public byte[] composeMessageBytes(MailMessageData orginialMessage) throws VelroniaException, MessagingException, IOException {
        MimeMessage message = buildMessage(orginialMessage.getFrom(), orginialMessage.getTo(), orginialMessage.getSubject(), orginialMessage.getBody(), orginialMessage.getContentType(), orginialMessage.isHtml());
        if (orginialMessage.getParts() != null && orginialMessage.getParts().size() > 0) {
            appendMessages(message, orginialMessage.getContentType(), orginialMessage.getParts(), orginialMessage.isHtml(), false);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        message.writeTo(outputStream);
        return outputStream.toByteArray();
    }

    public int getMessageCount(String folderName) throws MessagingException {
        return openFolder(folderName, false);
    }

    public String getMessageBody(int which) {
        StringBuffer buffer = new StringBuffer(1024);
        Vector<MailMessage> vector = new Vector<>(20, 20);
        try {
            collectMessage(getMessage2(which, true), vector, false);
            for (int n = 0; n < vector.size(); ++n) {
                MailMessage mm = vector.elementAt(n);
                buffer.append(mm.getText());
            }
        } catch (VelroniaException velroniaException) {
            LoggingFW.log(30000, this, velroniaException.getMessage(), velroniaException);
            return new StringBuilder(StringDecoder.decode("")).append(velroniaException.getMessage()).toString();
        }
        return buffer.toString();
    }

    private void loadFolders(Folder folder) throws MessagingException {
        if (folder == null) {
            lastError = "No default folder";
            return;
        }
        Folder[] folders;
        try {
            folders = folder.list();
        } catch (MessagingException messagingException) {
            return;
        }
        for (int n = 0; n < folders.length; ++n) {
            String s = folders[n].getFullName();
            if (enabled && folders[n].getSeparator() != '/') {
                s = FileUtils.replaceAll2(s, new StringBuilder().append(folders[n].getSeparator()).toString(), "");
            }
            this.folders.put(s, folders[n]);
            loadFolders(folders[n]);
        }
    }

    public int sendMessage(MimeMessage message, String folderName, List<Object> messages) throws MessagingException {
        return appendMessages(message, folderName, messages, false, false);
    }

    public String getHeader3(int which, String header) {
        if (which >= entries.size()) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return "";
        }
        try {
            Message message = getMessage2(which, false);
            String[] value = message.getHeader(header);
            if (value == null || value.length == 0) {
                return "";
            }
            return value[0];
        } catch (MessagingException messagingException) {
            return "";
        }
    }

    public String getMessageSummary(int which, boolean includeContent) {
        StringBuffer buffer = new StringBuffer(4096);
        String string = StringDecoder.decode("");
        Message message = getMessage2(which, true);
        boolean flag = appendMessageText(message, buffer, string);
        if (buffer.length() == 0) {
            return "";
        }
        String emailText = buffer.toString();
        int n = emailText.indexOf(string);
        if (n >= 0) {
            emailText = emailText.substring(0, n);
        }
        String string2 = StringDecoder.decode("");
        List<RegexMatch> list = new ArrayList<>(5);
        int n6;
        if (com.velronia.commons.util.regex.RegexMatcher.findMatches(emailText, string2, list) > 0) {
            emailText = emailText.substring(list.get(0).getPosition());
            n6 = emailText.indexOf(StringDecoder.decode(""));
            if (n6 > 0) {
                emailText = emailText.substring(0, n6);
            }
        }
        buffer.setLength(0);
        buffer.append(StringDecoder.decode(""));
        buffer.append(StringDecoder.decode(""));
        buffer.append(StringDecoder.decode(""));
        try {
            buffer.append(StringDecoder.decode("")).append(getFromAddress2(which)).append(StringDecoder.decode(""));
            buffer.append(StringDecoder.decode("")).append(FileUtils.formatDateTime2(getReceivedDate2(which).getTime())).append(StringDecoder.decode(""));
            buffer.append(StringDecoder.decode("")).append(getRecipients3(which)).append(StringDecoder.decode(""));
            buffer.append(StringDecoder.decode("")).append(getSubject2(which)).append(StringDecoder.decode(""));
        } catch (VelroniaException velroniaException) {
            LoggingFW.log(40000, this, velroniaException.getMessage(), velroniaException);
        }
        buffer.append(StringDecoder.decode(""));
        buffer.append(StringDecoder.decode(""));
        if (flag && includeContent) {
            buffer.append(StringDecoder.decode("")).append(emailText).append(StringDecoder.decode(""));
        } else {
            buffer.append(emailText);
        }
        return buffer.toString();
    }

    public static boolean deliverMessage(String dnsServer, MailMessage2 mailMessage, boolean addBypassHeader) throws VelroniaException {
        String string = mailMessage.getHeaderText();
        if (string.indexOf("X-SMCustomAuth") > -1) {
            sendCustomAuthMessage(mailMessage);
            return true;
        }
        String string2 = null;
        if (string.indexOf("X-SMDestinationServer") > -1) {
            string2 = MailMessage2.getHeaderValue(string, "X-SMDestinationServer");
        }
        Mailer mailer = new Mailer("", "", "", false);
        MimeMessage message = mailer.parseMessage(mailMessage.getContent());
        boolean flag = false;
        int n2;
        try {
            String[] value = message.getHeader("X-SMRecipient");
            Address[] byRecipients = toInternetAddresses(value);
            if (byRecipients == null) {
                byRecipients = message.getRecipients(Message.RecipientType.TO);
            } else {
                flag = true;
            }
            if (byRecipients == null) {
                throw new JavaMailWrapperSendException(1, 1002, StringDecoder.decode(""));
            }
            Address[] from = null;
            Address sender = null;
            try {
                from = message.getFrom();
                sender = message.getSender();
            } catch (MessagingException messagingException) {
                // keep whatever could be read before the failure
            }
            String string3 = "";
            if (from != null && from.length > 0) {
                String string4 = from[0].toString();
                try {
                    InternetAddress internetAddress = new InternetAddress(string4);
                    string3 = internetAddress.getAddress();
                } catch (AddressException addressException) {
                    LoggingFW.log(10000, "JavaMailWrapper", addressException.getMessage());
                } catch (Exception exception) {
                    LoggingFW.log(10000, "JavaMailWrapper", exception.getMessage());
                }
            }
            String[] header = message.getHeader("X-SM_EnvelopeFrom");
            if (header != null && header.length > 0) {
                string3 = header[0];
            }
            if (sender != null && isValidEmail(sender.toString())) {
                String string5 = sender.toString();
                try {
                    InternetAddress internetAddress2 = new InternetAddress(string5);
                    string3 = internetAddress2.getAddress();
                } catch (Exception exception2) {
                }
            }
            String desiredSender = message.getHeader("X-SMDesiredEnvSender", StringDecoder.decode(""));
            if (desiredSender != null && desiredSender.length() > 0) {
                string3 = desiredSender;
                mailMessage.setHeaderText(filterHeaders("X-SMDesiredEnvSender", mailMessage.getHeaderText()));
            }
            String mailingList = message.getHeader("X-SM_MAILING_LIST", StringDecoder.decode(""));
            if (mailingList != null && mailingList.length() > 0) {
                string3 = (mailingList.indexOf(44) > 0) ? mailingList.split(StringDecoder.decode(""))[0] : mailingList;
            }
            String header3 = message.getHeader("X-SM_TRACK_RETURN", "");
            InternetAddress internetAddress3;
            int n = 0;
            while (true) {
                if (n >= byRecipients.length) {
                    return true;
                }
                internetAddress3 = (InternetAddress) byRecipients[n];
                if (System.currentTimeMillis() == 1234L) {
                    HostResolver.getInstance().refresh();
                }
                if (string2 == null) {
                    string2 = DnsResolver.resolveHostname(dnsServer, getEmailDomain(internetAddress3.getAddress()));
                }
                if (string2 == null || string2.trim().length() == 0) {
                    break;
                }
                if (flag && System.getProperty(StringDecoder.decode(""), "false").equals("false")) {
                    mailMessage.setHeaderText(normalizeMessage(mailMessage.getHeaderText()));
                }
                if (addBypassHeader) {
                    String byPassHeader = mailMessage.getHeaderText();
                    if (byPassHeader != null && byPassHeader.length() > 0) {
                        byPassHeader = filterHeaders("X-BYPSHEADER", byPassHeader);
                    }
                    byPassHeader = new StringBuilder(StringDecoder.decode("")).append(generateUniqueId()).append("\r\n").append(byPassHeader.trim()).toString();
                    mailMessage.setHeaderText(byPassHeader);
                }
                if (header3 != null && header3.trim().length() != 0) {
                    String buildTrackingTag = TrackingTagger.getInstance().buildTrackingTag(header3, string3, internetAddress3.getAddress());
                    if (isValidEmail(buildTrackingTag)) {
                        string3 = buildTrackingTag;
                    }
                }
                recordRecipient(mailMessage, internetAddress3.getAddress(), string3);
                LoggingFW.log(10000, "JavaMailWrapper", new StringBuilder(StringDecoder.decode("")).append(internetAddress3.getAddress()).append(StringDecoder.decode("")).append(string2).append(StringDecoder.decode("")).toString());
                n++;
            }
            // No destination server could be found: report the failure for this recipient
            String emailDomain = getEmailDomain(internetAddress3.getAddress());
            new SmtpClient().logAndSend(emailDomain, mailMessage, internetAddress3.getAddress(), string3, new StringBuilder(StringDecoder.decode("")).append(emailDomain).toString());
            if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
                n2 = 1;
            } else {
                n2 = 2;
            }
            throw new JavaMailWrapperSendException(n2, 1003, new StringBuilder(StringDecoder.decode("")).append(emailDomain).toString());
        } catch (MessagingException messagingException2) {
            throw new JavaMailWrapperSendException(2, 1001, messagingException2.getMessage(), messagingException2);
        }
    }

    public boolean checkAccount(String account, String account2, String account3, String accountt, String password) throws VelroniaException {
        return acceptsStrict(account, account2, account3, accountt, password, false);
    }

    public Date getReceivedDate2(int which) throws VelroniaException {
        if (which >= entries.size()) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return null;
        }
        try {
            Message message = getMessage2(which, false);
            Date date = message.getReceivedDate();
            if (date != null) {
                return date;
            }
            return new GregorianCalendar(1970, 1, 1).getTime();
        } catch (MessagingException messagingException) {
            return new GregorianCalendar(1970, 1, 1).getTime();
        } catch (Exception exception) {
            throw new VelroniaException(exception.getMessage());
        }
    }

    public byte getFlags3(byte flags, List<String> emailAccounts) throws InvalidInputException {
        byte b = 0;
        if ((flags & 0x1) == 1) {
            boolean verifyAccount = verifyAccount(emailAccounts);
            if (verifyAccount) {
                b = (byte) (b | 0x1);
            }
        }
        if ((flags & 0x2) == 2) {
            boolean flag = verifyDomain(emailAccounts);
            if (flag) {
                b |= 0x2;
            }
        }
        return b;
    }

    public Date getSentDate2(int which) throws VelroniaException {
        if (which >= entries.size()) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return null;
        }
        try {
            Message message = getMessage2(which, false);
            if (message.getSentDate() == null) {
                return new GregorianCalendar(1970, 1, 1).getTime();
            }
            return getMessage2(which, false).getSentDate();
        } catch (MessagingException messagingException) {
            return new GregorianCalendar(1970, 1, 1).getTime();
        } catch (Exception exception) {
            throw new VelroniaException(exception.getMessage());
        }
    }

    public Mailer(String hostName, String domain, String password, String folderName, String CharSet, String contentFooter, boolean enabled) {
        addBypassHeader = false;
        port = 110;
        currentMessage = null;
        extraText = null;
        this.enabled = true;
        connectionKey = null;
        connected = false;
        this.domain = null;
        bodyText = null;
        smtpPort = 25;
        extraValue = null;
        this.hostName = null;
        folders = new Hashtable<>();
        addBypassHeader2 = true;
        settings = new MailConnectionSettings();
        this.hostName = hostName;
        charset = CharSet;
        this.domain = domain;
        this.password = password;
        this.folderName = folderName;
        this.contentFooter = contentFooter;
        authenticate = enabled;
        initialize();
    }
}
