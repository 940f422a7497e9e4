package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.RelaySmtpClient;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.commons.util.net.smtp.SmtpReplyCode;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import unnamed.StringDecoder;

public class Mailer implements MailSender, MailReceiver {

	protected String serverName;
	protected Hashtable<String, Folder> folders = new Hashtable<>();
	protected boolean authenticate;
	protected Store store;
	protected String connectionKey;
	protected String password;
	protected String folderName;
	protected String contentFooter;
	protected boolean connected;
	protected Session session;
	protected boolean secure = false;
	protected String domain;
	protected boolean leaveMessagesOnServer = true;
	protected String lastError;
	protected int smtpPort = 25;
	protected String bodyText;
	protected List<MessageEntry> entries;
	protected MailConnectionSettings settings;
	protected boolean addBypassHeader;
	protected int popPort = 110;
	protected String userName;
	protected boolean saveOnly = false;
	protected boolean addBypassHeader2 = true;
	protected String charset;
	protected MimeMessage currentMessage;

	public static boolean sendMessage(String smtpHost, MailMessage2 msg, String from, String to, String commRelayHost, String commRelayUser) throws VelroniaException{

		// Use the relay client when a relay host and user are given
		SmtpClient smtpClient;
		if(commRelayHost != null && ! commRelayHost.isEmpty() && commRelayUser != null){
			smtpClient = new RelaySmtpClient();
			((RelaySmtpClient)smtpClient).setRelayHost(commRelayHost);
			((RelaySmtpClient)smtpClient).setRelayUser(commRelayUser);
		} else {
			smtpClient = new SmtpClient();
		}

		// Find if the message is destined to be sent to a specific destination server
		String bodyText = msg.getText();
		if(bodyText != null && bodyText.length() > 0){
			try {
				InternetHeaders ih = new InternetHeaders(FileUtils.stringToStream(bodyText));
				bodyText = ih.getHeader("X-SMDestinationServer", null );
				if(bodyText != null && bodyText.indexOf(':')>0){
					Tokenizer t = new Tokenizer(bodyText, StringDecoder.decode(""));
					if(FileUtils.isEnabled(t.getToken(0)) && FileUtils.isSmallInteger(t.getToken(1))){
						smtpHost = bodyText;
					}
				} else if(FileUtils.isValidHost(bodyText, true)){
					smtpHost = bodyText;
				}
				// Remove X-SMDestinationServer header whenever found
				if(bodyText != null)
					msg.removeHeader("X-SMDestinationServer");
			} catch (MessagingException e) {
				// continue.
			}
		}

		// route the message
		// -----------------
		if(smtpHost == null || smtpHost.trim().length() == 0){
			smtpHost = RoutingConfig.getInstance().findRoute(from, to);
		}
		if(smtpHost == null || smtpHost.trim().length() == 0){
			smtpClient.sendWithFallback(msg, from, to);
		} else {
			smtpClient.sendMessage(smtpHost, msg, from, to);
		}

		return true;
	}


	public Mailer(String connectionKey, String userName, String password, boolean _authenticate, boolean addBypassHeader, boolean saveOnly2) {

		if(userName == null){ userName = "";}
		if(password == null){ password = "";}

		int cp = -1;
		if(connectionKey != null && (cp=connectionKey.indexOf(StringDecoder.decode(""))) > 0) {
			this.folderName = connectionKey.substring(0, cp);
			try{
				this.smtpPort = Integer.parseInt(connectionKey.substring(cp+1));
			} catch(NumberFormatException nfe){ /* Continue with default port 25 */ }
		} else
			this.folderName = connectionKey;

		this.settings = new MailConnectionSettings();
		this.connectionKey = "";
		this.bodyText = "";
		this.domain = "";
		this.charset = "";
		this.lastError = "";

		this.authenticate = _authenticate;
		this.userName = userName;
		this.password = password;
		this.addBypassHeader = addBypassHeader;

		this.saveOnly = saveOnly2;
		this.setupSessionProperties();
	}


	public boolean verifyCredentials(String errMsg) throws VelroniaException{
		return connect(errMsg, true);
	}

	/**
	 * Construct a string from the list of recipients
	 *
	 * @param executed  the message for which the list of recipients are being constructed
	 * @param separator the text string being used to separate the names of recipients
	 * @return the list of recipeients as a string
	 */
	@SuppressWarnings("unused")
	public String getRecipientsString(MimeMessage executed, String separator) {
		String recipientList = null;
		StringBuffer names = new StringBuffer(512);
		int i;
		try {
			Address[] r = executed.getAllRecipients();
			for (i = 0; i < r.length; i++) {
				if (i == 0)
					names.append(r[i].toString());
				else
					names.append(separator).append(r[i].toString());
			}
			recipientList = names.toString();
		} catch (MessagingException e) {
			recipientList = "";
		}
		return recipientList;
	}


	protected boolean verifyAccount(List<String> errList) throws InvalidInputException {
		if(! settings.isValid()){
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		try {
		    String errMsg=StringDecoder.decode(""); 
			boolean status = connect(errMsg, false);
			if(status){
				closeConnection();
			}
			return status;
		} catch (VelroniaException e) {
			if(errList != null){
				errList.add(e.getMessage());
			}
		}
		return false;
	}

	public MimeMessage buildMessage(String sender, String receipient, String subject, String date, String body, boolean useSignature, List<?> attachmentsList ) throws VelroniaException {

		MimeMessage msg;
		if((msg = createMessage(sender, receipient, subject, date, body)) == null)
			return null;

		if (useSignature) {
			try {
				if(this.contentFooter != null){
					msg.setContent(body, StringDecoder.decode("") + this.contentFooter);
				} else {
					msg.setText(body, "UTF-8", StringDecoder.decode(""));
				}
			} catch (MessagingException me) {
				LoggingFW.log(40000, this, me.getMessage(), me);
			}
		}

		if (attachmentsList != null) {
			try {
				attachFiles(msg, body, attachmentsList, useSignature, false);
			} catch (MessagingException e) {
				throw new VelroniaException(e.getMessage(), e);
			}
		}

		return msg;
	}

	public static String formatError(MessagingException me ){

		Exception nestedException;
		StringBuffer s = new StringBuffer();
		s.append(me.getMessage());

		nestedException = me.getNextException();
		s.append("\r\n").append(nestedException);

		return(s.toString());
	}

	/**
	 * Reads a mime message from the given stream using a session bound to localhost.
	 * @param is the stream holding the raw message
	 * @return the parsed message
	 */
	public static MimeMessage readMessage(InputStream is ) throws MessagingException{
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put(StringDecoder.decode(""), "localhost");
		props.put(StringDecoder.decode(""), "");
		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session, is);
		return msg;
	}


	public static boolean sendMessageTo(String smtpHost, MailMessage2 msg, String from, String to) throws VelroniaException {
		return sendMessage(smtpHost, msg, from, to, null, null);
	}

	public String getCcRecipients(int i) {
		return getRecipients(i, Message.RecipientType.CC);
	}

	public MimeMessage deliverMessage(MimeMessage executed, String recipient, String responseExp) throws VelroniaException {
		try {
			MimeMessage replCopy = forwardMessage(executed, recipient, responseExp);
			isAddressedTo(replCopy);
			return replCopy;
		} catch (MessagingException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (Exception e){
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		}
	}


	public void setFlag2(boolean v){
		this.secure = v;
	}



	public boolean appendMessageText(int msgNum, StringBuffer sb) {
		if(msgNum >= entries.size()){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			return true;
		}
		Message msg = getMessage2(msgNum, true);
		return appendMessageContent(msg, sb, "\r\n\r\n");
	}


	public static void runDemo(String args[]) {

		Mailer mailerobj = new Mailer(StringDecoder.decode(""),
				"", StringDecoder.decode(""), true, false, true);
        mailerobj.domain = "Alex Sample";
		mailerobj.charset = "";

		String from = StringDecoder.decode("");
		String to = StringDecoder.decode("");
		try { mailerobj.sendSimpleMessage("", "", "", from, to); } 
		catch (VelroniaException e) { e.printStackTrace(); }
	}

	public MimeMessage getLastMessage() {
		return currentMessage;
	}

	public Folder getFolder(String folderName) {
		return(Folder)folders.get(folderName);
	}

	public void setSaveOnly(boolean bypassQueueFlag) {
		this.saveOnly = bypassQueueFlag;
	}

	public String[] getReplyParts(int msgNum, boolean replyAll) throws VelroniaException {


		String[] replyQuoted = new String[3];
		try {
			Message msg = getMessage2(msgNum, true);
			msg = msg.reply(replyAll);
			if (msg == null)
				return replyQuoted;

			if (msg.getAllRecipients() != null) {
				int i;
				Address[] adds = msg.getAllRecipients();
				StringBuffer sb = new StringBuffer();
				for (i = 0; i < adds.length; i++)
					if (adds[i] instanceof InternetAddress) { if (i > 0)
							sb.append(""); sb.append(((InternetAddress) adds[i]).getAddress()); }
				replyQuoted[0] = sb.toString();
			}

			if (msg.getSubject() != null) replyQuoted[1] = msg.getSubject();
			else replyQuoted[1] = StringDecoder.decode("");
			Object msgOrigional = getMessage2(msgNum, true).getContent();
			if (msgOrigional instanceof String) {
				String str1 = (String) msgOrigional;

				replyQuoted[2] = FileUtils.replaceAll2((StringDecoder.decode("") + str1), "\n", StringDecoder.decode(""));
			} else if (msgOrigional instanceof MimeMultipart) {
				replyQuoted[2] = "";
				Multipart replyMultiPart = (Multipart) msgOrigional;
				for (int i = 0; i < replyMultiPart.getCount(); i++) {
					Part replyBodyPart = replyMultiPart.getBodyPart(i);
					String partType = replyBodyPart.getContentType();
					Object replyBodyPartObject = replyBodyPart.getContent();
					if (partType != null && partType.toLowerCase().startsWith("text/plain")) {
						String bptxt = (String) replyBodyPartObject;
						replyQuoted[2] = FileUtils.replaceAll2((StringDecoder.decode("") + bptxt),
								"\n", StringDecoder.decode(""));
						break;
					}
				}

			} else
				replyQuoted[2] = "";
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		return replyQuoted;
	}

	/**
	 * Appends the messages from the list to the remote folder represented by the name field.
	 * Does nothing if the folder does not exist.
	 * 
	 * @param mymsgs -
	 * 			The list of messages to be appeneded
	 * @param name -
	 * 			The name of the remote folder on the server
	 */
	public void appendMessages(Message[] mymsgs, String name){
		try {
			Folder folder = store.getFolder(name);
			if (folder != null && folder.exists()) {
				folder.appendMessages(mymsgs);
			}
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ name + StringDecoder.decode("") + formatError(me));
		}

	}


	public static int applyFilters(Message msg, Vector<MailMessage> filters) throws VelroniaException {
		return collectMessage(msg, filters, true);
	}

	public Message[] getMessages() {
		Message msgs[] = new Message[entries.size()];
		int i;
		for (i = 0; i < entries.size(); i++) msgs[i] = entries.get(i).getMessage();
		return msgs;
	}

	/**
	 * Returns the recipients of the given message, excluding the sender and any
	 * recipient that contains {@link #charset}.
	 * 
	 * @param messageNumber
	 * @return the remaining recipients as a string
	 * @throws VelroniaException
	 */
	public String getRecipientsExcluding(int messageNumber) throws VelroniaException {

		String excluding = "";
		if(messageNumber >= entries.size()){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		try {
			InternetAddress from = getFromAddress(messageNumber);
			int i;
			Address [] recipients = getMessage2(messageNumber, false).getAllRecipients();
			for (i = 0; i < recipients.length; i++){
				if( ! recipients[i].equals(from) && (this.charset == null || recipients[i].toString().indexOf(this.charset) < 0)){
					if(excluding.length()  >0 ){
						excluding += "";
					}
					excluding += recipients[i].toString();
				}
			}
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
		return excluding;
	}

	/**
	 * Returns the folder separator character, e.g. '.' or '/' or '\',
	 * or 0 if the folder is unknown.
	 * @param folderName
	 * @return the separator character
	 **/
	public char getFolderSeparator(String folderName){
		Folder f = getFolder(folderName);
		if(f == null){
			return 0;
		}
		try {
			return f.getSeparator();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderName );
			return 0;
		}
	}

	@Override
	public boolean acceptsStrict(String destServer, String from, String to, String cc, String body, boolean forwardAsIs)
			throws VelroniaException {
		return sendMail(destServer, from, to, cc, body, forwardAsIs, null);
	}

	/**
	 * Returns the capabilities of SMTP server, 1 if it only answers HELO,
	 * or zero if not SMTP server
	 * @param serverHost
	 * @param serverPort
	 * @return zero is server is not SMTP server
	 */
	public int testConnection(String serverHost, int serverPort) {

		SmtpClient smtpClient = new SmtpClient();

		int capab = 0;

		try {
			smtpClient.connect(serverHost, serverPort);

			if (!SmtpReplyCode.isPositiveCompletion(smtpClient.getLastReplyCode()))
				smtpClient.disconnect();

			if(! smtpClient.ehlo()){
				if(! smtpClient.sayHelo()){
					smtpClient.disconnect();
				} else {
					capab = 1;
				}
			} else {
				capab = smtpClient.getCapabilities();
			}

			smtpClient.disconnect();

		} catch (Throwable t) { 
			return capab;
		}
		return capab;
	}



	public MimeMessage readMessageFile(File f, List<File> attachmentList) throws MessagingException, IOException {
		FileInputStream fis = new FileInputStream(f);
		MimeMessage msg = buildMessageWithAttachments(fis, attachmentList);
		fis.close();
		return msg;
	}


	public static String removeHeader(String headerNameWithColon, String body, boolean deDup) {

		if(headerNameWithColon == null || body == null){
			return null;
		}
		String header;
		if( headerNameWithColon.endsWith(StringDecoder.decode(""))){
			header = headerNameWithColon.toLowerCase();
		} else {
			header = headerNameWithColon.toLowerCase() + StringDecoder.decode(""); 
		}

		String bodyLc = body.toLowerCase(); // Algorithm works at low case and returns result in body case

		StringBuffer sb = new StringBuffer(body.length());
		int c = bodyLc.indexOf(header);
		int p = bodyLc.indexOf(   "\r\n\r\n"  );
		if(  c == -1 || c > p){ return body; } // not found in header portion

		// The header is sure to be in the header portion of the message
		// clip it..
		sb.append(body.substring(0,c));
		int nl = body.indexOf("\r\n", c); // Find the end
		sb.append( body.substring(nl+2) );


		if(sb.length() != (body.length() - ((nl-c)+2) ) ){
			LoggingFW.log(30000, "JavaMailWrapper", StringDecoder.decode("") + sb.length() +
					StringDecoder.decode("") + body.length() + StringDecoder.decode("") + header +
					StringDecoder.decode("") + ((nl-c)+2));
		}
		if(deDup){
			return removeHeader(header, sb.toString(), true);
		} else {
			return sb.toString();
		}
	}



	public MimeMessage createNotification(String originalMessage,String sender) throws VelroniaException{

		try{
			MimeMessage originalMsg=parseMessage(originalMessage);

			MimeMessage notificationMsg=new MimeMessage(session);
			
			notificationMsg.setContent(originalMsg.getContent(), originalMsg.getContentType());
			String[] score = originalMsg.getHeader("X-SMScore");
            if ((score != null) && score.length > 0) {
                notificationMsg.setHeader("X-SMScore", score[0]);
            }
			
            	if(originalMsg.getFrom()!=null && originalMsg.getFrom().length>0)
            		notificationMsg.setFrom(originalMsg.getFrom()[0]);
            	else
            		notificationMsg.setFrom(new InternetAddress(StringDecoder.decode(""), false));
            	
				notificationMsg.setSubject(originalMsg.getSubject()==null?"":originalMsg.getSubject());
			
			if(sender!=null && sender.length()!=0)
				notificationMsg.setRecipients(Message.RecipientType.TO, sender);
			else{
				notificationMsg.setRecipients(Message.RecipientType.TO, originalMsg.getRecipients(Message.RecipientType.TO));
				notificationMsg.setRecipients(Message.RecipientType.CC, originalMsg.getRecipients(Message.RecipientType.CC));
				
				if(originalMsg.getRecipients(Message.RecipientType.TO)!=null && originalMsg.getRecipients(Message.RecipientType.TO).length>0)
					sender=originalMsg.getRecipients(Message.RecipientType.TO)[0].toString();
				else
				if(originalMsg.getRecipients(Message.RecipientType.CC)!=null && originalMsg.getRecipients(Message.RecipientType.CC).length>0)
					sender=originalMsg.getRecipients(Message.RecipientType.CC)[0].toString();
			}
			
			
			if(this.addBypassHeader2)
				notificationMsg.addHeader("X-BYPSHEADER", generateUniqueId());
			
			try {
				isAddressedTo(notificationMsg);
				return notificationMsg;
			} catch (VelroniaException e) {

				if(e.getMessage() != null && e.getMessage().indexOf(StringDecoder.decode("")) < 0)
					throw e;
				
				// Send the raw message directly instead
				SmtpClient smtpClient = new SmtpClient();
				if(this.addBypassHeader2){
					originalMessage = StringDecoder.decode("") + generateUniqueId() + "\r\n" + originalMessage.trim();
				}
				InternetAddress isender = (InternetAddress)notificationMsg.getFrom()[0];
				smtpClient.sendWithFallback(new MailMessage2(originalMessage.getBytes()), sender, isender.getAddress());
				
				return notificationMsg;
			}
				
		} catch (IOException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),e);
		} catch (VelroniaException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),e);
		} catch (MessagingException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),e);
		} catch (Exception e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),e);
		}
	}

	public int getMessageSize(int i) throws VelroniaException {

		if(i >= entries.size()){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return -1; // invalid message number
		}
		try {
			return this.getMessage2(i, false).getSize();
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	public static byte[] getPartBytes(Part p, String deco) throws VelroniaException{
		try {
			return findAttachmentBytes(p, deco, 0);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
