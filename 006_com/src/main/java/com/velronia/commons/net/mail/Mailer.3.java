package com.velronia.commons.net.mail;
import com.sun.mail.pop3.POP3Folder;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

/**
 * Reads messages from a mail folder and sends messages through a mail transport.
 */
public class Mailer implements  StrictHeaderFilter, MailHeaderNames {

   protected String messageString=null;
   protected Hashtable<String, Folder> folders=new Hashtable<String, Folder>();
   protected boolean debug;
   protected String connectionKey=null;
   protected String password=null;
   protected String hostName=null;
   protected String contentFooter=null;
   protected boolean connected=false;
   protected Session session;
   protected boolean enabled=true;
   protected int smtpPort=25;
   protected String lastError2;
   protected List<MailMessageHolder> entries; // holders of the loaded messages
   protected Hashtable<Integer, MimeMessage> messageCache;
   protected MailConnectionSettings settings;
   protected boolean addBypassHeader=false;
   protected Folder folder;
   protected int port=110;
   protected String sender=null;
   protected boolean saveOnly = false;
   protected boolean addBypassHeader2=true;
   protected String testRecipient;
   protected MimeMessage currentMessage = null; // last message sent

   public static String buildRawMessage(String body, String trackerId, String subject, String cc, String bcc, String from, String recipient, boolean addDate) throws VelroniaException {
      String CRLF = "\r\n";
      if(body == null){return "";}
      MailDateFormat sdf = new MailDateFormat();
      StringBuffer msg = new StringBuffer(body.length()+2048);
      msg.append(StringDecoder.decode("")).append("").append(from).append(StringDecoder.decode("")).append(recipient).append(StringDecoder.decode("")).append(CRLF);
      msg.append(StringDecoder.decode("")).append(trackerId).append(CRLF);
      msg.append(StringDecoder.decode("")).append(subject).append(CRLF);
      msg.append(StringDecoder.decode("")).append(sdf.format(new Date(System.currentTimeMillis()))).append(CRLF);
      if (cc != null && cc.trim().length() > 0){       msg.append(StringDecoder.decode("")).append(cc).append(CRLF);}
      if (bcc != null && bcc.trim().length() > 0){     msg.append(StringDecoder.decode("")).append(bcc).append(CRLF);}
      if(addDate){    msg.append(StringDecoder.decode("")).append(CRLF);}
      else{           msg.append(StringDecoder.decode("")).append(CRLF);}
      msg.append(StringDecoder.decode("")).append(CRLF);
      msg.append(StringDecoder.decode("")).append(CRLF);
      msg.append(CRLF);
      msg.append(body);
      return msg.toString();
   }

   public static boolean deliverRaw(MailMessage2 toSend, String subject, String recipient) throws VelroniaException {
      return sendMessageTo(null, toSend, subject, recipient);
   }

  /**
   * Returns the subject of the message at the specified position, or an empty string
   * when the position is out of range or the subject cannot be read.
   */
  public String getSubject2(int position) throws VelroniaException {
    if (position >= entries.size()) {
      LoggingFW.log(30000, this, StringDecoder.decode(""));
      return "";
    }
    String subject;
    try {
      subject = this.getMessage2(position, false).getSubject();
    } catch (MessagingException e) {
      LoggingFW.log(10000, this, StringDecoder.decode("") + position + StringDecoder.decode("") + e.getMessage());
      subject = "";
    }
    if (subject == null) {
      subject = "";
    }
    return subject;
  }

   public Mailer(String host, String loginName, String password, boolean listenForResponse){
     this(host, loginName, password, listenForResponse, false, false);
   }

  // 'P' marks a POP3 connection
  private boolean isPop3() {
    return this.settings != null && this.settings.getProtocolType() == 'P';
  }

   public void fetchEnvelopes(int start, int end){
      Message[] messages = new Message[end-start];
      Message[] msgs = getMessages();
      for (int i=0; i<messages.length; i++){
         messages[i] = msgs[start+i];
      }
      FetchProfile fp = new FetchProfile();
      fp.add(FetchProfile.Item.ENVELOPE);
      fp.add(FetchProfile.Item.FLAGS);
      try {
         folder.fetch(messages, fp);
      } catch (MessagingException e1) {
         LoggingFW.log(40000, this, e1.getMessage(), e1);
      }
      for (int i=0; i<messages.length; i++){
         messages[i] = null;
      }
   }

   public boolean isEnabled(){return enabled;}

   public static String cleanText(String text) {
      return convertText(text, true);
   }

   /**
    * Returns the given raw header lines without the named header, one trimmed line per row.
    * The input is returned unchanged if it cannot be parsed.
    */
   public static String removeHeader(String headerName, String rawHeaders) {
      if (headerName != null && rawHeaders != null) {
         StringBuffer buffer = new StringBuffer(rawHeaders.length());
         try {
            InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(rawHeaders));
            headers.removeHeader(headerName);
            Enumeration lines = headers.getAllHeaderLines();
            while (lines.hasMoreElements()) {
               String line = (String) lines.nextElement();
               if (line != null && line.trim().length() > 0) {
                  buffer.append(line.trim()).append("\r\n");
               }
            }
         } catch (MessagingException e) {
            LoggingFW.log(40000, "", e.getMessage(), e);
            return rawHeaders;
         }
         return buffer.toString();
      }
      return null;
   }

   /**
    * Flags a message on the server as deleted and, if requested, expunges the folder.
    */
   public void deleteMessage(int position, boolean expunge) throws VelroniaException {
     Message message = this.getMessage2(position, false);
     try {
       message.setFlag(Flags.Flag.DELETED, true);
       if (expunge) {
         this.folder.expunge();
       }
     } catch (MethodNotSupportedException e) {
       LoggingFW.log(40000, this, e.getMessage());
     } catch (MessagingException e) {
       LoggingFW.log(40000, this, e.getMessage());
       throw new VelroniaException(e.getMessage());
     } catch (Exception e) {
       LoggingFW.log(40000, this, e.getMessage());
       return;
     }
   }

   protected void loadMessages(Message[] msgs){
      entries = new Vector<MailMessageHolder>();
      boolean isPop = isPop3();
      for (Message msg : msgs) {
        MailMessageHolder entry = new MailMessageHolder();
        entry.setMessage(msg);
        if (isPop) {
          POP3Folder pop3Folder = (POP3Folder) folder;
          try {
            entry.setUid(pop3Folder.getUID(msg));
          } catch (MessagingException e) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
          }
        }
        entries.add(entry);
      }
   }

   /**
    * Gets the sender's address as found in the 'From:' header
    * @param position
    * @return
    * @throws VelroniaException
    */
   public InternetAddress getFromAddress(int position) throws VelroniaException {
      if (position >= entries.size()) {
         LoggingFW.log(30000, this, StringDecoder.decode(""));
         return null;
      }
      try {
         Message m = getMessage2(position, false);
         Address[] from = m.getFrom();
         if (from == null || from.length <= 0 || !(from[0] instanceof InternetAddress)) {
            return null;
         }
         return (InternetAddress) from[0];
      } catch (MessagingException e) {
         return null;
      }
   }

   /**
    * Collects the top-level text parts of a message into the two buffers.
    * Returns true when the text went into the first buffer, false when it went into the second.
    */
   public static boolean extractBody(Message message, StringBuffer primary, StringBuffer secondary) {
      if (message == null) {
         return false;
      }
      String fallback = null;
      boolean result = true;
      Vector parts = new Vector(20, 20);
      try {
         collectParts(message, parts, false);
         for (int i = 0; i < parts.size(); i++) {
            MailMessage part = (MailMessage) parts.elementAt(i);
            String text = part.getText();
            int level = part.getLevel();
            String type = part.getContentType();
            if (level == 0 && type.toLowerCase().indexOf("") >= 0) {
               result = false;
               secondary.append(text);
            } else if (part.getLevel() == 0 && part.getContentType().toLowerCase().indexOf("") >= 0) {
               result = true;
               primary.append(text);
            } else {
               if (type.toLowerCase().indexOf("") >= 0) {
                  fallback = text;
               }
               LoggingFW.log(10000, "", StringDecoder.decode("") + type);
            }
         }
      } catch (VelroniaException e) {
         LoggingFW.log(30000, "", e.getMessage(), e);
         primary.append(e.getMessage());
      }
      if (fallback != null && primary.length() == 0 && secondary.length() == 0) {
         result = false;
         secondary.append(fallback);
      }
      return result;
   }

   /**
    * Returns the message at the given position. With useCache set, a cached copy of the
    * message is returned and created on first access.
    */
   public Message getMessage2(int position, boolean useCache){
      if (useCache && messageCache != null){
         MimeMessage cached = messageCache.get(position);
         if (cached != null){
            return cached;
         }
         try {
            MimeMessage copy = new MimeMessage((MimeMessage) entries.get(position).getMessage());
            messageCache.put(position, copy);
            return copy;
         } catch (MessagingException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + formatError(e));
         }
      }
      return entries.get(position).getMessage();
   }

   /**
    * Sends the message to the given recipients.
    * @param toSend
    * @param recipients
    * @return
    * @throws VelroniaException
    */
   public boolean sendMessage(Message toSend, Address[] recipients) throws VelroniaException {
      if (connected){
         try {
            messageString = messageToString((MimeMessage) toSend);
         } catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
         }
      }

      try {
         Transport transport = session.getTransport(saveOnly?"":"");
         if(!transport.isConnected()){
            try {
               transport.connect();
            } catch (MessagingException e) {
               throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), 1);
            }
         }
         toSend.saveChanges();
         currentMessage = (MimeMessage)toSend;
         if(recipients == null){
           LoggingFW.log(30000, this, StringDecoder.decode("") + toSend.toString());
         } else {
            SmtpTransportLogger transportListener = new SmtpTransportLogger();
            transportListener.logMessage(hostName, sender);
            transport.addTransportListener(transportListener);
            transport.addConnectionListener(transportListener);
            transport.sendMessage(toSend, recipients);
         }
         transport.close();
         return true;
      } catch (MessagingException e) {
         StringBuffer buff = new StringBuffer();
         buff.append(e.getMessage());
         if(e.getNextException() != null){
            buff.append(StringDecoder.decode("")).append(e.getNextException().getMessage());
         }
         throw new VelroniaException(buff.toString(), e);
      }
   }

  /**
   * Tries to connect to a mail transport. Returns 1 on success, 2 when authentication
   * fails, 3 when the connection fails and 4 on any other error.
   */
  public static int testConnection(String hostAddress, int port, String loginName, String password, int useSSL, StringBuffer infoBuff) {
     Properties props = new Properties();
     props.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
     if(useSSL == 1){
        props.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
     }
     Transport transport=null;
     try {
        Session session = Session.getInstance(props, null);
        transport = (useSSL == 2)?session.getTransport(""):session.getTransport("");
        transport.connect(hostAddress, port, loginName, password);
     } catch (AuthenticationFailedException e) {
        infoBuff.append((e.getMessage()==null)?StringDecoder.decode(""):e.getMessage());
        return 2;
     } catch (MessagingException e) {
        infoBuff.append(formatError(e));
        return 3;
     } catch (Exception e) {
        infoBuff.append(e.getMessage());
        return 4;
     } finally {
        if (transport != null) {
           try {
              transport.close();
           } catch (MessagingException e) {
              // closing failures are ignored
           }
        }
     }
     return 1;
  }

   public Mailer(){
     this("", null, null, false);
   }

   public void setBypassHeader(boolean tf){addBypassHeader2=tf;}

  /**
   * Returns the bytes of the attachment with the given file name, or null
   * if no such attachment is found.
   */
   public static byte[] getAttachmentBytes(MimeMessage mimeMessage, String attachmentFileName) throws VelroniaException {
     if (mimeMessage != null) {
       Vector parts = new Vector(20, 20);
       collectParts(mimeMessage, parts, false);

       for (int i = 0; i < parts.size(); ++i) {
         MailMessage attachment = (MailMessage) parts.get(i);
         LoggingFW.log(10000, "", parts.get(i).getClass().getName());
         if (attachment.getFileName() != null && attachment.getFileName().equals(attachmentFileName)) {
           Part part;
           if ((part = attachment.getPart()) != null) {
             return getPartBytes(part, attachment.getFileName());
           }

           return attachment.getContentBytes();
         }
       }

       return null;
     } else {
       return null;
     }
   }

  public int getMessageCount(){
      try {
        if (folder == null){
          LoggingFW.log(10000, this, StringDecoder.decode(""));
          return 0;
        }
        if (entries == null){
           // load the folder's messages once and reuse them
           loadMessages(folder.getMessages());
           if (messageCache != null){
              messageCache.clear(); // reset cache
           }
         }

      } catch (MessagingException e1) {
        LoggingFW.log(40000, this, e1.getMessage());
        lastError2 = e1.getMessage();
        return -1;
      }
      return entries.size();
   }

   public Mailer(MailConnectionSettings settings){
     this.settings = settings;

     Properties props = settings.toProperties();
     this.connectionKey = settings.buildUrl();

     if (this.settings.isEnabled()) {
       this.messageCache = new Hashtable<Integer, MimeMessage>();
     }

     this.hostName = settings.getHostName();
     this.smtpPort = settings.getPort();
     this.debug = settings.isDebug();
     this.sender = settings.getEmailAddress();
     this.password = settings.getPassword();
     this.addBypassHeader = settings.getEncryption() == 1;
     this.saveOnly = (settings.getEncryption() == 2);
     setFolderName(settings.getFolderName());
     setUserName(settings.getAuthToken());
     initSession(props);
   }

   public static String cleanHeaders(String rawHeaders) {
      if (rawHeaders != null && rawHeaders.length() != 0) {
         return removeHeader("", rawHeaders);
      }
      return rawHeaders;
   }

   public static void runSample(String[] args) {
      try {
         byte[] bytes = FileUtils.readFile(StringDecoder.decode(""));
         MimeMessage message = new Mailer().parseMessageBytes(bytes);
         StringBuffer buffer = new StringBuffer(1024);
         if (extractBodyText((Message) message, buffer)) {
            System.out.println(buffer.toString());
            return;
         }
         System.out.println(StringDecoder.decode("") + buffer.toString() + StringDecoder.decode(""));
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

    /**
     * Returns true if the string passes the marker check and parses as an address list
     * in strict mode.
     * @param addr The string to be tested
     */
   public static boolean isValidEmail(String addr){
      if( addr == null ||  addr.indexOf(StringDecoder.decode("")) == -1){ return false;}
      try {
         // strict parsing
         InternetAddress.parse(addr, true);
      } catch (AddressException e) {
        return false;
      }
      return true;
   }

   public static MimeMessage createMessage(String body, String subject, String from, String recipients, String cc, String bcc,
                 String replyTo, String trackerId, boolean isHtml, boolean addTracker, MessageOptions options) throws VelroniaException {
      return composeMessage(body, subject, from, recipients, cc, bcc, replyTo, trackerId, isHtml, addTracker, true, options);
   }

  protected boolean saveToMailbox(List<String> errors) throws InvalidInputException {
    if (!this.settings.isLoginConfigured()) {
      throw new InvalidInputException(StringDecoder.decode(""));
    }
    try {
      String mailFrom = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
      byte[] myBytes = toByteArray(buildMessage(mailFrom, "", "", StringDecoder.decode(""), StringDecoder.decode(""), false, null));
      MailMessage2 payload = new MailMessage2(myBytes);
      String hostName1;
      if (this.smtpPort != 25 && this.smtpPort > 0) {
        hostName1 = this.hostName + StringDecoder.decode("") + this.smtpPort;
      } else {
        hostName1 = this.hostName;
      }

      deliverMessage(hostName1, payload, mailFrom, this.testRecipient, this.sender, this.password);
      return true;
    } catch (VelroniaException e) {
      if (errors != null) {
        errors.add(e.getMessage());
      }

      return false;
    }
  }

   public MimeMessage forwardRawMessage(String toSend, String recipient, String trackerID) throws MessagingException, UnsupportedEncodingException{
      MimeMessage message = parseMessage(toSend);
      return forwardMessage(message, recipient, trackerID);
   }

   /*
    * Returns the recipients of the given type. If they cannot be parsed, the raw
    * header values are returned instead.
    */
   public String getRecipientList(int position, Message.RecipientType type){
      StringBuffer buffer = new StringBuffer(128);
      if (position >= entries.size()) {
         LoggingFW.log(30000, this, StringDecoder.decode(""));
         return "";
      }
      try {
         Address[] addresses = getMessage2(position, false).getRecipients(type);
         if(addresses == null){return "";}
         for (int i=0; i<addresses.length; i++){
            if (i > 0){
               buffer = buffer.append("");
            }
            buffer.append(addresses[i].toString());
         }
      } catch (MessagingException e) {
         try {
            String[] headers = getMessage2(position, false).getHeader("");
            if(headers == null){return "";}
            StringBuffer tmp = new StringBuffer(100);
            for (int i=0; i<headers.length; i++) {
              tmp.append(headers[i]).append(StringDecoder.decode(""));
            }
            return tmp.toString();
         } catch (MessagingException f) {
            return "";
         }
      }
      return buffer.toString();
   }

   /*
    * Decodes the message represented by the raw String.
    */
   public MimeMessage parseMessage(String msg){
      ByteArrayInputStream in = new ByteArrayInputStream(msg.getBytes());
      MimeMessage message=null;
      try {
         message = new MimeMessage(session, in);
      } catch (MessagingException e) {
         LoggingFW.log(40000, this, e.getMessage(), e);
      }
      return message;
   }
}
