package com.velronia.commons.net.mail;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.DnsRecord;
import com.velronia.commons.util.net.HostsFileLookup;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.commons.util.net.smtp.SmtpClientWithHeaders;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

/**
 * Reads mail from a mail store and builds and sends mail messages.
 */
public class Mailer implements MailSender, MailHeaders {

    protected Store store;
    protected String host;

    // The currently displayed message
    protected MimeMessage currentMessage;

    protected String selectQuery;
    protected List<LabeledMessage> messageEntries;
    protected boolean deleteAfterFetch;
    protected boolean connected;
    protected Hashtable<String, Folder> folders;
    protected String lastError;
    protected boolean debug;
    protected boolean connected2;
    protected String url = null;
    protected String personalName;
    protected int pageSize;
    protected String statusMessage;
    protected String folderName;
    protected Folder folder;
    protected Hashtable<Integer, MimeMessage> messageCache;
    protected boolean addBypassHeader;

    protected String userName;
    protected String password;
    protected SmtpSettings settings;

    protected String authMethod;
    protected boolean enabled;
    public static final int DEFAULT_BATCH = 8;
    
    protected int timeout;

    protected boolean verbose;
    
    protected String charset;


	public boolean deleteMessage(int n, String targetFolder, boolean delete) throws VelroniaException {
		Message[] msgs = new Message[1];
		msgs[0] = getMessage(n, false);
		return copyMessages(msgs, targetFolder, delete);
	}

	/**
	 * Removes the given header from a block of header lines.
	 */
	public static String removeHeader(String headerName, String headerValue) {
		if (headerName==null || headerValue==null) { 
			return null;
		} else {
			StringBuffer sb = new StringBuffer(headerValue.length());
			try {
				InternetHeaders headers = new InternetHeaders(FileUtil.toInputStream(headerValue));
				headers.removeHeader(headerName);
				
		        String tmp;
		        for (Enumeration e=headers.getAllHeaderLines(); e.hasMoreElements();) {
		        	tmp = (String)e.nextElement();
		        	if (tmp != null && tmp.trim().length()>0) {
		        		sb.append(tmp.trim()).append("\r\n");
		        	}
		        }				
			} catch (MessagingException e) {
				// Log error
				LoggingFW.log(40000, "", e.getMessage(), e);
				return headerValue;
			}
	        return sb.toString();
		}

	}				

	/**
	 * Loads a message out of a file and returns its parts.
	 * @throws VelroniaException 
	 */
	public static List<MailPartInfo> loadMessages(File f, boolean loadAttachments, boolean loadHeadersOnly) throws IOException, MessagingException, VelroniaException {
		return collectParts(readMessage(f), loadAttachments, loadHeadersOnly);
	}			

	/**
	 * Opens the given folder and, if that succeeded, loads its messages.
	 */
	public int selectFolder(String name, boolean readOnly) throws MessagingException {
		int count = openFolder(name, readOnly);
		if (count >= 0) {
			loadMessages(folder.getMessages());
		}
		return count;
	}

	public String getMessageAsString(int index) {
		try {
			MimeMessage msg = (MimeMessage)getMessage(index, true);
			return messageToString(msg);
		} catch (ClassCastException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);
			return "";
		}
	}

	public static byte[] getPartBytes(Part part, String name) throws VelroniaException {
		try {
			return getPartBytes(part, name, 0);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public Mailer(String protocol, String server, String user, String pass, String query, String personal,
			String charsetName, String auth, String hostName, boolean debugMode) {
		selectQuery = null;
		pageSize = 25;
		userName = null;
		password = null;
		enabled = true;
		addBypassHeader = true;
		deleteAfterFetch = false;
		folderName = null;
		currentMessage = null;
		verbose = false;
		connected = false;
		connected2 = false;
		lastError = null;
		timeout = 110;
		folders = new Hashtable<>();
		try {
			pass = URLEncoder.encode(pass, "");
			user = URLEncoder.encode(user, "");
		} catch (UnsupportedEncodingException e) {
			// Keep the values as given
		}
		if (protocol.equals(StringDecoder.decode("")) || protocol.equals(StringDecoder.decode(""))) {
			connected = true;
		}
		// Default port, depending on the protocol and on whether the secure variant is used
		if (protocol.toLowerCase().startsWith(StringDecoder.decode(""))) {
			timeout = connected ? 995 : 110;
		} else {
			timeout = connected ? 993 : 143;
		}
		int colon = server.indexOf(':');
		if (colon > 0) {
			try {
				timeout = Integer.parseInt(server.substring(colon + 1));
			} catch (NumberFormatException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + protocol + StringDecoder.decode(""));
			}
			server = server.substring(0, colon);
		}
		url = protocol + StringDecoder.decode("") + user + StringDecoder.decode("") + pass + StringDecoder.decode("") + server;
		authMethod = auth;
		selectQuery = query;
		userName = user;
		password = pass;
		personalName = personal;
		debug = debugMode;
		charset = charsetName;
		host = hostName;
		initialize();
	}

	public boolean isConnected() {
		try {
			return store.isConnected();
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			if (folder == null) {
				return false;
			}
			return folder.isOpen();
		}
	}

	/**
	 * Flags the messages at the given positions as deleted, expunging the folder after the last one if asked to.
	 */
	public void deleteMessages(List<Integer> positions, boolean expunge) {
		for (int i = 0; i < positions.size(); i++) {
			try {
				getMessage(positions.get(i).intValue(), false).setFlag(Flags.Flag.DELETED, true);
				if (i == positions.size() - 1 && expunge) {
					folder.expunge();
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
	}

	public static MimeMessage readMessage(File f) throws IOException, MessagingException {
		if (!f.exists()) {
			throw new FileNotFoundException();
		}
		InputStream in = new FileInputStream(f);
		MimeMessage msg = readMessage(in);
		in.close();
		return msg;
	}

	/**
	 * Turns e-mail addresses into a list of {@link Address} types. An entry may hold
	 * several addresses split by a separator. Invalid addresses are skipped.
	 *  
	 * @param values			The e-mail addresses
	 * @return	Address[]		The valid addresses, or null if there are none
	 */
	public static Address[] toAddresses(String values[]) {
		if (values == null) {
			return null;
		}
		List<Address> e = new ArrayList<Address>(values.length);
		String tmp;
		for (int i = 0; i < values.length; i++) {
			try {
				tmp = values[i];
				if (tmp == null) { /* Do nothing */
				} else if (tmp.indexOf(StringDecoder.decode("")) > 0) {
					StringTokenizer st = new StringTokenizer(tmp, StringDecoder.decode(""));
					while (st.hasMoreTokens()) {
						tmp = st.nextToken();
						if (tmp != null)
							e.add(new InternetAddress( tmp.trim()));
					}
				} else {
					e.add(new InternetAddress(values[i]));
				}
			} catch (AddressException se) {
				// Skip this address. It is invalid.
			}
		}
		return (e.size() == 0) ? null : (Address []) e.toArray(new Address[1]);
	}

	public int getMessageCount() {
		if (folder == null) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return 0;
		}
		try {
			if (messageEntries == null) { // Get the folder's data first
				loadMessages(folder.getMessages());
				if (messageCache!=null) {
					messageCache.clear(); // Flush the message cache before refreshing the headers
				}
			}
			return messageEntries.size();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage());
			statusMessage = e.getMessage();
		}
		return -1;
	}

	public boolean authenticate(String folder) throws VelroniaException {
		return connect(folder, true);
	}		
	
	/**
	 * Returns the body of the message at the given position, each line prefixed.
	 */
	public String getMessageBody(int messageID, boolean textOnly) {
		MimeMessage msg = (MimeMessage)getMessage(messageID, true);
		String body = null;
		String html = null;
		StringBuffer content = new StringBuffer(4096);
		if (textOnly) {
			extractText(msg, content);
			body = cleanText(content, true);
			return StringDecoder.decode("")  + body + StringDecoder.decode("");
		} else if (extractPlainText(msg, content)) {
			//  The TEXT body part should appear first
			body = FileUtil.wrapLines(content.toString(), 100, "\r\n");
		} else {
			try {
				html = FileUtil.stripHtml(content.toString()); 
				body = html;
			} catch (Exception ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
				body = " ";
			}
		}
		if (body != null && body.length() > 0) {
			LineNumberReader lnr = new LineNumberReader(new StringReader(body));
			content.setLength(0);
			String tmp;
			try {
				while ((tmp = lnr.readLine()) != null) {
					content.append(StringDecoder.decode("")).append( tmp).append("\r\n");
				}
			} catch (IOException ioe) {
			}
			body = StringDecoder.decode("")  + content.toString(); 
		}
		return body;
	}	
	
	public boolean sendMail(String subject, String body, String attachments, String to, String headers) throws VelroniaException {
		return send(subject, body, attachments, to, headers, false);
	}
	
	public MimeMessage buildMessage(String folder, String to, String subject, String attachments, String headers, boolean isHTML, List<?> htmlBody) throws VelroniaException {
		MimeMessage message = createMessage(folder, to, subject, attachments, headers);
		// Set the body/attachment
		if (message ==null) {
			return null;
		}
		if (isHTML) {
			try {
				if (lastError != null) {
					message.setContent(headers, StringDecoder.decode("") + lastError);
				} else {
					message.setText(headers, "", StringDecoder.decode(""));
				}
			} catch (MessagingException e) {
				// Log the error
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		try {
			if (htmlBody != null) {
				saveMessages(message, headers, htmlBody, isHTML, false);
			}
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}
		return message;
	}

	private boolean isPopProtocol() {
		if ( settings != null && settings.getEncryptionType() == 'P' ) 
			return true;
		else
			return false;
	}

	public String getFromAsString(MimeMessage mm, String delimiter) {
		Address[] addr = null;
		StringBuffer sb = new StringBuffer(512);
		try {
			addr = mm.getFrom();
			if (addr == null) {
				return "";
			}
			for (int j=0; j<addr.length; j++) {
				if (j==0) {
					sb.append(addr[j].toString());
				} else {
					sb.append(delimiter).append(addr[j].toString());
				}
			}
			return sb.toString();
		} catch (MessagingException e) {}
		return "";
	}

	public boolean checkConnection() throws VelroniaException {
		return authenticate(StringDecoder.decode(""));
	}

	/** Returns the folder names, those with the matching prefix first, each group sorted. */
	public List<String> getFolderNames() {
		List<String> dest = new ArrayList<String>(10);
		List<String> dest2 = new ArrayList<String>(10);
		Enumeration<String> e = folders.keys();
		String tmp;
		while(e.hasMoreElements()) {
			tmp = (String)e.nextElement();
			if ( tmp.toLowerCase().startsWith(StringDecoder.decode(""))) {
				dest2.add(tmp);
			} else {
				dest.add(tmp);
			}
		}
		Collections.sort(dest);
		Collections.sort(dest2);
		dest2.addAll(dest);
		return dest2;
	}	

	/** Returns the currently displayed message. */
	public MimeMessage getCurrentMessage() {
		return currentMessage;
	}

	/**
	 * @return	Date	When the message was sent by the sender, or a fixed fallback date if that info isn't available
	 * @throws VelroniaException 
	 */
	public Date getSentDate(int position) throws VelroniaException {
		if (position >= messageEntries.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		try {
			if (getMessage(position, false).getSentDate() == null) {
				return new GregorianCalendar(1970, 1, 1).getTime();
			} else {
				return getMessage(position, false).getSentDate();
			}
		} catch (MessagingException e) {
			return new GregorianCalendar(1970, 1, 1).getTime();
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/** Pre-fetches the envelope and flags of the messages from startPage up to pageSize. */
	public void prefetchMessages(int startPage, int pageSize) {
		Message[] msgs = new Message[pageSize - startPage];
		int x = 0;
		Message[] tmp = getAllMessages();
		for (int i = startPage; i < pageSize; i++) {
			msgs[x++] = tmp[i];
		}
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.FLAGS);
		try {
			this.folder.fetch(msgs, fp);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		// Drop the references
		for (int i = 0; i < msgs.length; i++) {
			msgs[i] = null;
		}
	}


	public byte[] composeMessageBytes(MailMessageInfo m) throws VelroniaException, MessagingException, IOException {
		MimeMessage out = createMessage(m.getFolder(), m.getSender(), m.getBody(), m.getRecipient(), m.getMessageId(), m.isFlagged());
		if (m.getAttachments()!= null && m.getAttachments().size() > 0) {
			saveMessages(out, m.getMessageId(), m.getAttachments(), m.isFlagged(), false);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		out.writeTo(baos);
		return baos.toByteArray();
	}

	/**
	 * Parses an e-mail address (or a list of email addresses) and returns the 
	 * e-mail addresses in an array, or null if parsing failed.
	 */
	public static String[] parseAddresses(String address) {
		try {
			InternetAddress[] ias = InternetAddress.parse(address, true);
			if ( ias == null ) {
				return null;
			}
			String[] tmp = new String[ias.length];
			for ( int i=0; i<ias.length; i++) {
				tmp[i] = ias[i].getAddress();
			}
			return tmp;
		} catch (AddressException e) {
			LoggingFW.log(10000, "", e.getMessage());
		}
		return null;
	}
	
	public static String generateMessageId() {
		int idBase1 = FileUtil.randomInt(1000, 10000);
		return idBase1* idBase + StringDecoder.decode("") + idBase1;
	}

	/** 
	 * Sends a previously prepared message out over SMTP to the selected recipient.
	 * 
	 * @param host	Server to send to; if empty, a route is looked up or the message goes to the MX
	 * @param mimeMessage	The mail message to be sent
	 * @param originator	Sender or MAIL FROM name
	 * @param rcpt	Recipient of the message
	 * @return	boolean	Always true
	 * @throws VelroniaException
	 */
	public static boolean sendDirect(String host, MailMessage mimeMessage, String originator, String rcpt, 
			String originatorHeaderName, String ip) throws VelroniaException {
		SmtpClient sc; 
		MailMessage mm = mimeMessage;
		String destHost = host;

		if ( originatorHeaderName!= null && originatorHeaderName.isEmpty() == false && ip != null ) {
			sc = new SmtpClientWithHeaders();
			((SmtpClientWithHeaders) sc).setHeaderName(originatorHeaderName);
			((SmtpClientWithHeaders) sc).setIpAddress(ip);
		} else {
			sc = new SmtpClient();
		}

		// A header of the message may name the server to send to
		String tmp = mm.getHeaderString(); 
		if ( tmp != null && tmp.length() > 0) {
			try {
				InternetHeaders ers = new InternetHeaders(FileUtil.toInputStream(tmp));
				tmp = ers.getHeader("", null); 
				if (tmp != null && tmp.indexOf(':')>0) {
					CommandLine cl = new CommandLine(tmp, StringDecoder.decode(""));
					if ( FileUtil.parseFlag(cl.get(0)) == true && FileUtil.isInteger(cl.get(1))) {
						destHost = tmp;
					}
				} else if (FileUtil.isValidHost(tmp, true)) {
					destHost = tmp;
				}
				if (tmp != null) {
					mm.removeHeader("");
				}
			} catch (MessagingException e) {
			}
		}

		// Send thru the given or configured server, otherwise thru the MX record
		if (destHost == null || destHost.trim().length()==0 ) {
			destHost = RouteConfig.getInstance().findRoute(originator, rcpt);
		}
		if ( destHost != null && destHost.trim().length()!=0) {
			sc.send(destHost, mm, originator, rcpt);
		} else {
			sc.sendToMx(mm, originator, rcpt);
		}

		return true;
	}

	/**
	 * Builds and sends a message, trying each mail server found for the recipient's
	 * domain in turn until one succeeds. The exception of the last server is thrown.
	 * 
	 * @param oasisIP DNS server IP
	 * @param enableMxLookup  Whether the MX records of the domain are looked up
	 * @param messageHandler  Receives the server used and the number of attempts; may be null
	 * @return MimeMessage   The message that was sent
	 */
	public static MimeMessage sendWithRetry(
			String oasisIP, String from, String rcpt, 
			String emailAddr, String host1, String host2, String subject, 
			String body, boolean isHTML, boolean enableMxLookup, boolean debug, 
			MailCallback messageHandler)
	throws VelroniaException {

		if ( System.currentTimeMillis() == 1234 ){
			HostsFileLookup.getInstance().load();
		}

		List<DnsRecord> list = null;
		MimeMessage out = null;
		int count = 0;
		int index = 0;
		String target = emailAddr;

		if ( target == null || target.trim().length() == 0 ) {
			target = host1;
		}
		if ( target == null || target.trim().length() == 0 ) {
			target = host2;
		}

		if ( enableMxLookup == true ) {
			list = DnsLookup.lookupRecords(oasisIP, getDomain(target));
			if ( list.size()==0 ) {
				throw new VelroniaException(StringDecoder.decode("") + getDomain(target));
			}
		} else {
			list = new ArrayList<DnsRecord>();
			DnsRecord rec = new DnsRecord();
			list.add(rec);
			rec.setDomain(getDomain(target));
			rec.setHost("");
			rec.setAddress("");
			rec.setPriority(0);
		}
		
		Collections.sort((List)list);

		while (index < list.size()) {
			count++;
			DnsRecord entry = list.get(index);
			try {
				out = createMessage(from, rcpt, emailAddr, host1, host2, subject, body, isHTML, enableMxLookup, debug, entry.getHost());
				if ( messageHandler != null ) {
					messageHandler.setStatus(entry.getHost());
					messageHandler.setTotal(entry.getPriority());
				}
				break; // Succeeded in sending it.
			} catch (VelroniaException e) {
				if ( index == list.size() - 1 ) { // The last entry
					throw e;
				}
				LoggingFW.log(20000, "", StringDecoder.decode("") + target + StringDecoder.decode("") + entry.getHost() + StringDecoder.decode("") + entry.getPriority() + StringDecoder.decode("") + e.getMessage());
				index++;
			}
		}

		if ( messageHandler != null ) {
			messageHandler.setCurrent(count);
		}
		return out; 
	}

	/**
	 * Returns the messages of the loaded message entries.
	 */
	public Message[] getAllMessages() {
        Message[] msgs = new Message[this.messageEntries.size()];
        for (int i = 0; i<messageEntries.size(); i++) {
        	msgs[i] = ((LabeledMessage)messageEntries.get(i)).getMessage();
        }
        return msgs;        
    }

	private static String buildKey(String url, int mailIndex) {
		if ( url.trim().length()==0 ) {
			return "" + mailIndex;
		} else {
			return url + StringDecoder.decode("") + mailIndex;
		}
	}
	
	/**
	 * Returns the search flags for the given search term.
	 */
	protected int getSearchFlags( String term ) {
		if ( term == null ) {
			return 0;
		}
		term = term.toLowerCase();
		int y = 0;
		if ( term.indexOf(StringDecoder.decode("") ) >= 0) {
			y |= 4;
		}
		return y;
	
	}
	
	/**
	 * Returns the first sender of the message at the given position, or an empty string.
	 * 
	 * @throws VelroniaException
	 */
	public String getSender(int messageID) throws VelroniaException {
		if (messageID >= messageEntries.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		try {
			Message m = getMessage(messageID, false);
			Address[] recs = null;
			int len = 0;
			recs = m.getFrom();
			if (recs == null) {
				return "";
			}
			len = recs.length;
			String tmp = null;
			if (len > 0) {
				tmp = recs[0].toString();
			}
			if (tmp == null) {
				// Invalid From field
				tmp = "";
			}
			return tmp;
		} catch (MessagingException e) {
			return "";
		}
	}	
}
