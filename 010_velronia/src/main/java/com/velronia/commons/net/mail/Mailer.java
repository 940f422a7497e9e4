package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpClient2;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

public class Mailer implements MailSender, MailHeaders {
	
	protected String				host2;
	protected String				url = null;
	protected String				charset;
	protected String				host;
	public Mailer () {
		this( "", null, null, false);
	}

	private static final String EMPTY_STRING = "";

	protected int					pop3Port = 110;

	public static final int			FLAG_NONE							= 0;
	public static final int			FLAG_1								= 1;
	public static final int			FLAG_2								= 2;
	public static final int			FLAG_4								= 4;
	public static final int			FLAG_16								= 16;
	public static final int			FLAG_32								= 32;
	
	protected Session				session;
	protected boolean				debug;
	protected boolean				connected = false;
	/** Port of the server, may be overridden by a "host:port" server name **/
	protected int					port					= 25;
	public static final int			DEFAULT_BATCH				= 8;

	/** list of messages */
	protected List<LabeledMessage>	messageEntries;
	protected String				statusMessage;
	protected String				userName;
	protected String				password = null; 
	protected boolean				enabled					= true;
	protected boolean				addBypassHeader			= true;
	public static final String		EMPTY_TEXT = EMPTY_STRING;
	protected boolean				deleteAfterFetch = false;
	
	/**
	 * Folder in which the current message resides.
	 */
	protected String				folderName = null;
	
	protected Hashtable<Integer, MimeMessage>	messageCache;
	protected SmtpSettings			settings;
	protected MimeMessage				currentMessage = null;
	public static byte[] messageToBytes (MimeMessage msg) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 4);
		try {
			msg.writeTo(baos);
			return baos.toByteArray();
		} catch (javax.mail.MessagingException ex) {
			LoggingFW.log(30000, EMPTY_STRING, ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, EMPTY_STRING, ex.getMessage());
		}
		return null;
	}

	public String getEntryName(int idx) {
		if (idx >= 0 && idx < messageEntries.size()){
			return ((LabeledMessage) messageEntries.get(idx)).getLabel();
		}else
			return null;
	}
	

	
	/**
	 * Collects the parts of the message at the given index
	 * 
	 * @param idx
	 * @param mpis
	 * @return
	 * @throws VelroniaException
	 */
	public int fetchHeaders (int idx, Vector<MailPartInfo> mpis) throws VelroniaException {
		return collectParts(getMessage3(idx, true), mpis);
	}
	
	private static MimeMessage createMessage (String from, String to, String subject, String bodyText, 
				String charset, String personalName, String replyTo, boolean draftMail, boolean send, boolean addBypassHeader, String smtpServer) throws VelroniaException{
		return composeMessage(from, to, subject, bodyText, charset, personalName, replyTo, draftMail, send, addBypassHeader, smtpServer, null, null);
	}

	public static void sendFromStream(MailMessage msg) throws VelroniaException {
		SmtpServerSettings						sls							= new SmtpServerSettings(msg);
		if (sls.isEnabled()) {
			boolean auth = sls.getUser() != null && sls.getUser().trim().length() > 0;
			String groupServer = sls.getServer();
			if (sls.getPort() != 25) {
				groupServer = groupServer + StringDecoder.decode("") + sls.getPort();
			}
			Mailer r = new Mailer(groupServer, sls.getUser(), sls.getPassword(), auth, sls.isAuthRequired(), sls.isTlsRequired());
			boolean					status		= false;
			msg.removeHeader("");
			
			InternetAddress toAddresses[] = null;
			String debugMessage = null;
			try {
				Message m = r.readMessage(msg.getContent());
				if (m == null)
					throw new VelroniaException (StringDecoder.decode(""));
				String from;
				String subject;
				try{				
					from = m.getFrom() != null && m.getFrom().length > 0 ? m.getFrom()[0].toString() : StringDecoder.decode("");
					subject = m.getSubject();
		        	String[] toHeaders = m.getHeader("");
		        	if (toHeaders != null) {
		        		toAddresses = new InternetAddress[toHeaders.length];
		        		for (int i = 0; i < toHeaders.length; i++) {
	                        toAddresses[i] = new InternetAddress(toHeaders[i]);
	                    }
		        	}
				} catch (MessagingException e){
					from = StringDecoder.decode("");
					subject = StringDecoder.decode("");
				}
				debugMessage = groupServer + StringDecoder.decode("") + from + StringDecoder.decode("") +  subject;
				if (toAddresses == null)
					r.matchesRecipients(m);
				else
					r.send(m, toAddresses);
				status = true;
			} finally {
				if (status)
					LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder (StringDecoder.decode("")).append(debugMessage).toString());
				else
					LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder (StringDecoder.decode("")).append(debugMessage).toString());
			}
		} else
			throw new VelroniaException (StringDecoder.decode(""));
	}

	public Mailer (String serverName, String userName, String password, boolean debug, boolean verbose, boolean connected){
		folders = new Hashtable<String, Folder>();	
		if (userName == null)
			userName = "";
		if (password == null)
			password = "";
		int					posPort		= -1;
		if (serverName != null && (posPort = serverName.indexOf(StringDecoder.decode(""))) > 0) {
			host2 = serverName.substring(0, posPort);
			try {
				port = Integer.parseInt(serverName.substring(posPort + 1));
			} catch (NumberFormatException e) {
				; // Ignore
			}
		} else {
			host2 = serverName;
		}
		
		this.url = EMPTY_TEXT;
		this.authMethod = EMPTY_TEXT;
		this.personalName = EMPTY_TEXT;
		this.charset = EMPTY_TEXT;
		this.host = EMPTY_TEXT;

		this.debug = debug;
		this.userName = userName;
		this.password = password;
		this.verbose = verbose;
		this.connected = connected;
		initSessionProperties();
	}
	
	/**
	 * Parse message details into one large string
	 * @param idx
	 * @return String containing details of the message
	 */
	public String getMessageDetails (int idx, boolean isHTML) {				
		StringBuffer buffer = new StringBuffer(4096);
		String boundary2 = StringDecoder.decode("");
		boolean success = appendMessageContent(getMessage3(idx, true), buffer, boundary2);
		if (buffer.length() == 0) return EMPTY_TEXT;
		String details = buffer.toString();
		int posBoundary = details.indexOf(boundary2);
		if (posBoundary >= 0) {
			details = details.substring(0, posBoundary);
		}
		String mainHeader = StringDecoder.decode("");
		java.util.List matches = new java.util.ArrayList(5);
		if (RegexUtils.findAll(details, mainHeader, matches) > 0) {
			RegexMatch m = (RegexMatch) matches.get(0);
			details = details.substring(m.getEnd());
			int posBody = details.indexOf(StringDecoder.decode(""));
			if (posBody > 0) {
				details = details.substring(0, posBody);
			}
		}
		buffer.setLength(0);
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		try {
			buffer.append(StringDecoder.decode("")).append(getSender(idx)).append(StringDecoder.decode(""));
			buffer.append(StringDecoder.decode("")).append(FileUtil.formatDateTime2(getReceivedDate2(idx).getTime())).append(StringDecoder.decode(""));
			buffer.append(StringDecoder.decode("")).append(getRecipients3(idx)).append(StringDecoder.decode(""));
			buffer.append(StringDecoder.decode("")).append(getSubject2(idx)).append(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		if (success && isHTML){
			buffer.append(StringDecoder.decode(""));
			buffer.append(details);
			buffer.append(StringDecoder.decode(""));
		}else buffer.append(details);
		return buffer.toString(); 
	}
	/**
	 * Builds a message and, when send is set, sends it through the given SMTP server.
	 */
	public static MimeMessage composeMessage (String from, String to, String subject, String bodyText, String whichMimeType,
			String personalName, String replyTo, boolean draftMail, boolean send, boolean addBypassHeader, String smtpServer, String sender,
			java.util.List<?> atts) throws VelroniaException {
		if ((smtpServer != null && smtpServer.trim().length() != 0) || !send) {
			Mailer mailer = new Mailer(smtpServer, "", "", false);
			mailer.setPersonalName(personalName);
			mailer.setReplyTo(replyTo);
			mailer.addBypassHeader = addBypassHeader;
			try {
				MimeMessage message = mailer.buildMessage(subject, bodyText, whichMimeType, to, from, draftMail, atts);
				if (sender != null && isValidAddress(sender)) {
					message.setSender(new InternetAddress(sender));
				}
				if (send) {
					mailer.matchesRecipients(message);
				}
				return message;
			} catch (MessagingException ex) {
				throw new VelroniaException(ex.getMessage(), ex);
			}
		}
		throw new VelroniaException(StringDecoder.decode("") + getDomain(subject) + StringDecoder.decode("") + StringDecoder.decode(""));
	}
	
	public MimeMessage copyMessage(String msgStr, String moveTo) throws VelroniaException {
		try {
			MimeMessage msg = parseMessage(msgStr);
			MimeMessage copy = new MimeMessage(session);
			Object content = msg.getContent();
			copy.setContent(content, msg.getContentType());
			String headerValues[] = msg.getHeader("");
			if (headerValues != null && headerValues.length > 0) {
				copy.setHeader("", headerValues[0]);
			}
			if (msg.getFrom() != null && msg.getFrom().length > 0) {
				copy.setFrom(msg.getFrom()[0]);
			}else{
				copy.setFrom(new InternetAddress(StringDecoder.decode(""), false));
			}

			copy.setSubject(msg.getSubject() == null ? "" : msg.getSubject());
			if (moveTo == null || moveTo.length() == 0) {
				copy.setRecipients(Message.RecipientType.TO, msg.getRecipients(Message.RecipientType.TO));
				copy.setRecipients(Message.RecipientType.CC, msg.getRecipients(Message.RecipientType.CC));
				if (msg.getRecipients(Message.RecipientType.TO) != null && msg.getRecipients(Message.RecipientType.TO).length > 0){
					moveTo = msg.getRecipients(Message.RecipientType.TO)[0].toString();
				}else if (msg.getRecipients(Message.RecipientType.CC) != null && msg.getRecipients(Message.RecipientType.CC).length > 0){
					moveTo = msg.getRecipients(Message.RecipientType.CC)[0].toString();
				}
			} else {
				copy.setRecipients(Message.RecipientType.TO, moveTo);
			}
			if (addBypassHeader) {
				copy.addHeader("", generateMessageId());
			}
			
			try{
				matchesRecipients(copy);
			}catch (VelroniaException e){
				if (e.getMessage() != null && e.getMessage().indexOf(StringDecoder.decode("")) < 0){
					throw e;
				}
				// fall back to delivering the raw text directly
				SmtpClient2 ssc = new SmtpClient2();
				String  txt = msgStr;
				if (addBypassHeader) txt = StringDecoder.decode("") + generateMessageId() + "\r\n" + msgStr.trim();
				InternetAddress from = ((InternetAddress)copy.getFrom()[0]);
				ssc.sendToMx(new MailMessage (txt.getBytes()), moveTo, from.getAddress());
			}
			return copy;
		} catch (IOException ex) {
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}catch (VelroniaException ex) {
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}catch (MessagingException ex) {
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}catch (Exception ex) {
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Collects the decoded values of the parts of the given message
	 * 
	 * @param msg
	 * @return
	 * @throws VelroniaException
	 */
	public static List<String> extractAddresses (MimeMessage msg) throws VelroniaException{
		List<String> addresses = new ArrayList<String>(5);
		if (msg != null){
	    	Vector<MailPartInfo> v = new Vector<MailPartInfo>(20, 20);
	    	int cnt = collectPartsRecursive(msg, v, false);
	    	LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + cnt);
	    	for (int i = 0; i < v.size(); i++){
	    		MailPartInfo mpi = (MailPartInfo) v.elementAt(i);
	    		LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + mpi.getContentType());
	    		if (mpi.getDecodedValue() != null && mpi.getDecodedValue().length() > 0){	    		
	    			addresses.add(mpi.getDecodedValue());
	    			LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + mpi.getDecodedValue());
	    		}
	    	}
		}	     
		return addresses;
	}
	public static String getLocalPart (String addr){
		if (addr == null || addr.trim().length() == 0) return EMPTY_TEXT;
		int posAt = -1;
		if ((posAt = addr.indexOf(StringDecoder.decode(""))) < 0){
			return addr;
		}
		return addr.substring(0, posAt);
	}
	public static String getDomain (String addr){
		if (addr == null || addr.trim().length() == 0) return EMPTY_TEXT;
		int posAt = -1;
		InternetAddress iAddr = null;
		try{
			iAddr = new InternetAddress(addr);
			addr = iAddr.getAddress();
		}catch (javax.mail.internet.AddressException ex){
			// keep the original text
		}
		if ((posAt = addr.indexOf(StringDecoder.decode(""))) < 0){
			return EMPTY_TEXT;
		}
		return addr.substring(posAt + 1, addr.length());
	}
	
	public static String buildRawMessage (String msgBody, String subject, String from, String cc, String replyTo, String headerName, String headerValue, boolean isHTML) throws VelroniaException{
		String eol = "\r\n";
		if (msgBody == null) return "";
        MailDateFormat df = new MailDateFormat();
		StringBuffer sb = new StringBuffer(msgBody.length() + 2048);
		sb.append(StringDecoder.decode("")).append(EMPTY_STRING).append(headerName).append(StringDecoder.decode("")).append(headerValue).append(StringDecoder.decode("")).append(eol);
		sb.append(StringDecoder.decode("")).append(subject).append(eol);
		sb.append(StringDecoder.decode("")).append(from).append(eol);
		sb.append(StringDecoder.decode("")).append(df.format(new Date(System.currentTimeMillis()))).append(eol);
		if (cc != null && cc.trim().length() > 0){
			sb.append(StringDecoder.decode("")).append(cc).append(eol);
		}
		if (replyTo != null && replyTo.trim().length() > 0){
			sb.append(StringDecoder.decode("")).append(replyTo).append(eol);
		}
		
		if (isHTML){
			sb.append(StringDecoder.decode("")).append(eol);
		}else{
			sb.append(StringDecoder.decode("")).append(eol);
		}
		sb.append(StringDecoder.decode("")).append(eol);
		sb.append(StringDecoder.decode("")).append(eol); 
		sb.append(eol);
		sb.append(msgBody);

		return sb.toString();
	}

	public MimeMessage createMessageFromText(String msgBdy, String subject, String from) throws MessagingException, UnsupportedEncodingException {
		MimeMessage m = parseMessage(msgBdy);
		return buildForwardMessage(m, subject, from);
	}

	/**
	 * Converts the buffer to text and applies the replacements; when trimQuoted is set, the text is
	 * first cut at the marker and everything up to the last pattern match is dropped.
	 */
	private String cleanText (StringBuffer buffer, boolean trimQuoted) {
		String original = buffer.toString();
		String text = FileUtil.convertText(original, true, true);
		if (trimQuoted) {
			int pos = text.toLowerCase().indexOf(StringDecoder.decode(""));
			if (pos > 0) {
				text = text.substring(0, pos);
			}
			java.util.List matches = new java.util.ArrayList();
			if (RegexUtils.findAll(text, StringDecoder.decode(""), matches) > 0) {
				int lastEnd = 0;
				for (int i = 0; i < matches.size(); i++) {
					if (((RegexMatch) matches.get(i)).getEnd() > lastEnd) {
						lastEnd = ((RegexMatch) matches.get(i)).getEnd();
					}
				}
				if (lastEnd > 0) {
					text = text.substring(lastEnd);
				}
			}
		}
		return text.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	protected String personalName;
	protected javax.mail.Store store;
	protected boolean verbose = false;
	protected String			authMethod;
	protected Hashtable<String, javax.mail.Folder>	folders;
	protected javax.mail.Folder		folder;
	protected boolean connected2 = false;
	protected String	lastError	= null;
}
