package com.velronia.mail.convert;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.ContentTypeMap;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;
import com.velronia.http.util.SmtpClient;
import com.velronia.app.util.net.smtp.SmtpClientWithAuth;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import unnamed.StringDecoder;

/**
 * A simple wrapper around JavaMail to hide interface details from the rest of the application.<br>
 *
 */
public class ContentTypeParser implements MailHeaders, ConnectionValidator {
    protected String lastError2 = null;
	protected String lastError;
	protected String host = null, username = null, password = null, displayName, accountName, contentType, fromAddress;
	protected int port = 25;
	protected boolean  enabled = true, useStartTls, debug, addMessageIdHeader = true;
	protected int port2 = 110;
	protected Store store;
	protected List<MessageInfo> messages;
	protected Folder folder; // Reference to the current folder
	protected boolean connected, connected2 = false, connected3 = false;
	
	protected String defaultFolderName = null, lastMessageBody = null;
	protected MimeMessage currentMessage = null;
	protected Hashtable<String, Folder> folders;// Map containing pairs of folder name and folder. 
	
    /** 
     * Constructor. Builds the wrapper using the incoming server, which may carry a port after the server name.
     */
    public ContentTypeParser(String server, String username, String password, boolean debug, boolean useStartTls, boolean connected) {
    	if (username == null) username = "";
    	if (password == null) password = "";
    	
		// Separate the server from the port. If port is not specified, choose the default. 
		int colon = -1;
    	if (server == null || (colon = server.indexOf(StringDecoder.decode(""))) <= 0) {
			this.host = server;
		} else {
			this.host = server.substring(0, colon);
			try{ 
				this.port = Integer.parseInt(server.substring(colon + 1));
			}catch (NumberFormatException e) {
				// cannot help it
			}
		}
		lastError2 = "";
		fromAddress = "";
		contentType = "";
		accountName = "";
		displayName = "";
		
    	folders = new Hashtable<String, Folder>();
		this.debug = debug;
		this.username = username;
		this.password = password;			
		this.useStartTls = useStartTls;
		this.connected = connected;
		setupSession();
    }    
    
    
    /** 
     * Returns a byte array representing the message number represented by <i>index</i>, <i>index</i> is a 0-based reference. 
     */
    public byte[] getMessageBytes(int index) {
  	  MimeMessage mimeMessage = (MimeMessage)getMessage2(index, true);
  	  ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
  	  
  	  try {
			// Pre-fetch the message's contents
			if (!isPop3()) {
				try {
					FetchProfile fp = new FetchProfileBuilder().buildFetchProfile();
  	  			if(fp != null) {
      		    	MimeMessage[] msgArr = new MimeMessage[1];
      		    	msgArr[0] = mimeMessage;
      		     folder.fetch(msgArr, fp);
  	  			}
				}
				catch (Throwable t) {
					// A failed pre-fetch is only logged; the message is still written below
					LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
				}
			}				  

			mimeMessage.writeTo(baos);
			return baos.toByteArray();
		} catch (MessagingException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage());
		} 
		return null;
    }


    /**
     * Sends the message to all of its recipients. A MessagingException is wrapped in an ErrorCodeException.
     */
    public boolean checkRecipients(Message newMessage) throws ErrorCodeException {
     try{
	   return sendMessage(newMessage, newMessage.getAllRecipients());	
     }catch (MessagingException e){
       throw new ErrorCodeException(e.getMessage(), e);
     } 
		
   }

	
	/**
	* Returns a list of all messages found in this folder
	 * @return messages
	 */
	public Message[] getMessages() {
		Message[] msg = new Message[this.messages.size()]; 
		for(int i = 0; i < this.messages.size(); i++) {msg[i] = this.messages.get(i).getMessage();}	
		return msg;
	}
	
	
	/**
	 * Sends a mail message with the specified information
	 * @param server the SMTP server to relay the mail through
	 * @param fromName
	 * @param fromAddr
	 * @param toAddr
	 * @param body
	 */
	public boolean sendMail(String server, String fromName,  String fromAddr, String toAddr, String body) throws ErrorCodeException {
        return validateConnection(server, fromName, fromAddr, toAddr, body, false);
	}
    
    /**
     * Save the passed in MimeMessage to a file
     * @throws MessagingException, IOException
     */
    
    public static void saveMessageToFile(MimeMessage mm, File f) throws IOException, MessagingException {
        FileOutputStream fos = new FileOutputStream(f);
        mm.writeTo(fos);
        fos.close();       
    }
    
	  /**
	   * Returns a readable description of the messaging error. MesaggingException has two parts. This 
	   * method returns first the message from MessagingException and then appends the message from 
	   * its nested exception
	   */
	  public static String formatMessagingError(MessagingException me) {
		StringBuffer buff = new StringBuffer();
		buff.append(me.getMessage());// Add first the name of the exception that was thrown
		buff.append('\r').append('\n');
		buff.append(me.getNextException());// Now add the name of the exception that was nested 
		return buff.toString();
	}    

public static final int BUFFER_SIZE = 16;
    protected MimeMessage createMessage(String fromAddresses, String fromTitle, String toAddresses, String subject, String body) throws ErrorCodeException {
       return createMessage(fromAddresses, fromTitle, toAddresses, subject, body, false);
    }
    protected int getContentFlags(String s){
       if(s==null) return 0;
       int v = 0;
       s = s.toLowerCase();
       if(s.indexOf(StringDecoder.decode(""))>=0)
          v|=4;
       return v;  
    }
    public static byte[] getPartContentBytes(MimeMessage mimeMessage, String partName) throws ErrorCodeException {
        byte[] b = null;
        if (mimeMessage != null) {
        	Vector v = new Vector(20, 20);
            collectMessageParts(mimeMessage, v, false);
            for (int x=0; x<v.size(); x++) {
            	MailPart ck = (MailPart)v.get(x);
            	LoggingFW.log(10000, "JavaMailWrapper", ((MailPart)v.get(x)).getClass().getName());
                if (ck.getDecodedName() != null && ck.getDecodedName().equals(partName)) {
                	Part part = ck.getPart();
                	if (part != null) return getDecodedBytes(part, ck.getDecodedName());
                	else return ck.getDataBytes();
                }
            }
        }
        return b;
    }

 
	/**
	 * A front-end to collectMessageParts() method
	 */
	public static int parseMessageParts(Message mm, Vector<MailPart> results) throws ErrorCodeException {
		return collectMessageParts(mm, results, true);
	}


	public MimeMessage buildMessage2(String body, String fromAddress, String toAddress) throws ErrorCodeException {
		MimeMessage mimeMessage = parseMessage(body);
        return sendParsedMessage(mimeMessage, fromAddress, toAddress);
	}	

	/**
	 * Checks whether the given string parses as an email address.
	 * @param emailAddress
	 * @return true if valid
	 */
	public static boolean isValidEmailAddress(String emailAddress) {
		if(emailAddress == null || emailAddress.indexOf(StringDecoder.decode("")) == -1) return false;
		try{
			InternetAddress.parse(emailAddress, true);
			return true;
		}catch (AddressException e) {}
		return false;
	}


	/**
	* Attaches files to a message
	 *
	* @param inputStream the message to amend
	* @param listOfFiles the files to attach
	* @return MimeMessage
	 * @throws MessagingException 
	 * @throws IOException 
	*/
	public MimeMessage attachFilesToMessage(InputStream inputStream, List<File> listOfFiles) throws MessagingException, IOException {
		// Make sure the files exist
		for(File f:listOfFiles)
			if(!f.exists()) LoggingFW.log(30000, this, StringDecoder.decode("") + f + StringDecoder.decode(""));
		
		MimeMessage returnMsg = null, newMsg = null;
		returnMsg = parseMessage(inputStream);
		newMsg = new MimeMessage(Session.getInstance(new Properties()));

		String contentType = returnMsg.getContentType(), fileContentType;
		ContentTypeMap ctm = new ContentTypeMap();
		Object contentObjFirstPart = null;
		
		if((contentObjFirstPart = returnMsg.getContent()) instanceof MimeMultipart && contentType.toLowerCase().indexOf("multipart/mixed") >= 0) {
			MimeMultipart multipart = (MimeMultipart) contentObjFirstPart;
			newMsg = returnMsg;
			for(Iterator<File> iter = listOfFiles.iterator(); iter.hasNext();) {
				File curFile = iter.next();

				fileContentType = ctm.getContentTypeFor(curFile.getName()); 
				MimeBodyPart newBodyPart = new MimeBodyPart();
				newBodyPart.attachFile(curFile);
				newBodyPart.setHeader("Content-Type", fileContentType + StringDecoder.decode("") + curFile.getName());
				multipart.addBodyPart(newBodyPart);
			}			
			newMsg.saveChanges();
			
		} else {
			MimeBodyPart firstPart = new MimeBodyPart();
			firstPart.setContent(contentObjFirstPart, returnMsg.getContentType());
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(firstPart);
			for(Iterator<File> iter = listOfFiles.iterator(); iter.hasNext();) {
				File curFile = iter.next();

				fileContentType = ctm.getContentTypeFor(curFile.getName()); 
				MimeBodyPart newBodyPart = new MimeBodyPart();
				newBodyPart.attachFile(curFile);
				newBodyPart.setHeader("Content-Type", fileContentType + StringDecoder.decode("") + curFile.getName());
				mp.addBodyPart(newBodyPart);
			}

			//first set basic header information at the top of the header lines
			for(Enumeration<String> hdrLinesEnum = returnMsg.getAllHeaderLines(); hdrLinesEnum.hasMoreElements();) {
				newMsg.addHeaderLine(hdrLinesEnum.nextElement());
			}
			newMsg.setContent(mp);
			newMsg.saveChanges();
			
		}
		
		return newMsg;
	}


	public Flags getMessageFlags(int messageNo) throws ErrorCodeException{
		 if(messageNo >= messages.size()) {
		   	   LoggingFW.log(30000, this, StringDecoder.decode(""));
			   return null;
		 }	 
		 try{ 
		    return getMessage2(messageNo, false).getFlags();
		 }catch(MessagingException me){
		     throw new ErrorCodeException(me.getMessage());
		 }
	}
	
	public static boolean extractTextContent(MimeMessage msg, StringBuffer buff){
		  if(msg==null) return false;
		  boolean success = true;
		  Vector v = null;
		  int len = buff.length();
		    v = new Vector(20, 20);
			try{
				collectMessageParts(msg, v, false);
				for(int x=0;x<v.size();x++){				 
					MailPart ck = (MailPart)v.elementAt(x);
					String ctype = ck.getRawContentType().toLowerCase();
					if(ctype.indexOf("text/plain")>=0){
					  success = true;// it is acceptable...
					 buff.append(ck.getText());
					}
				}	
			}catch(ErrorCodeException ec){
		       LoggingFW.log(30000, "JavaMailWrapper", ec.getMessage(), ec);
		       buff.append(ec.getMessage());
			}
			
		  if (buff.length() == len) { // nothing has been consumed
			    extractText((Message) msg, buff);
			    success = false; // in case there is nothing to consume, this will handle it
		  }  		
		  return success;
	}
    
    
    /**
     * Collects the parts of the message into <i>results</i> and returns their number, or -1 if the
     * parts of a multipart message cannot be read.
     */
    public static int collectMessageParts(Message mm, Vector<MailPart> results, boolean unused) throws ErrorCodeException {
        if (results == null) throw new ErrorCodeException(StringDecoder.decode(""));    
        try{
          boolean isAlterNative = false; 
          Multipart mp = null; 
          Object obj = null;
          int partNo = 1;
          
          boolean inline = false;
          try {
        	 obj = mm.getContent();
          } catch (IOException e) {	
        	LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + e.getMessage());
        	// Reset the transfer encoding, shorten the content type and read the content again
        	mm.setHeader("Content-Transfer-Encoding", "");
			String contentType = null;
			if ((contentType = mm.getContentType()) != null && contentType.indexOf(StringDecoder.decode("")) > 0) {  
				mm.setHeader("Content-Type", contentType.substring(0, contentType.indexOf(StringDecoder.decode(""))));  
			}  
        	inline = true;
			obj = mm.getContent();
        }
          
          if(obj instanceof Multipart){
           mp = (Multipart)obj;
           isAlterNative = mp.getContentType().toLowerCase().indexOf(StringDecoder.decode(""))>=0;
           String boundary = extractBoundary(mp.getContentType());

           try{
	           for(int x=0;x<mp.getCount();x++){
	              try {
	            	BodyPart bp = mp.getBodyPart(x);
	            	String hint = "";
		            hint = appendNumber(hint, partNo++);
		            collectParts(bp, results, isAlterNative, hint, boundary, unused);
	            	
	              }
	              catch (ErrorCodeException ece) {
	            	  LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + ece.getMessage());
	            	  // Keep a placeholder part for the body part that could not be read
	                  MailPart cp = new MailPart(MailPart.KIND_INLINE, "", "", null);
		                cp.setRawContentType("application/octet-stream");
		                cp.setDecodedName("TRICKY_FILE_NAME.BAD");
		                cp.setDisposition(boundary);
		                cp.setHeaders(StringDecoder.decode(""));
		                results.add(cp);
	              }
	           }
           }catch(MessagingException me){
             LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mp.getContentType() + StringDecoder.decode("") + me.getMessage());
             return -1;
           }
          } else {// try to get its raw data
             String hint = "";
	         hint = appendNumber(hint, partNo++);
    	     collectParts(mm, results, false, hint, "", unused);        	  
          }
          
          // make parts of inline ones if the message was inline
          if (inline) {
        	  for (Iterator iter = results.iterator(); iter.hasNext();) {
        		  MailPart ck = (MailPart)iter.next();
        		  ck.setInline(true); 
        	  }
          }
        } catch (IOException ce) {
            throw new ErrorCodeException(ce.getMessage(), ce);
        } catch (MessagingException me){
            throw new ErrorCodeException(me.getMessage(), me);
        }

        return results.size();    
    }  
    
    public static void main2(String[] args) {
        ContentTypeParser javaMailWrapper = new ContentTypeParser(StringDecoder.decode(""), "", StringDecoder.decode(""), true, false, true);
        javaMailWrapper.contentType = "Sample User";
        javaMailWrapper.accountName = "";
        String body = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		try {
			javaMailWrapper.sendMail("", "", "", body, password);
		} catch (ErrorCodeException e) {
			e.printStackTrace();
		}
	}  
	private boolean isFolderSelectable(Folder folder) {
		if (folder instanceof IMAPFolder) {
			try {
				String[] attributes = null;
				if ((attributes = ((IMAPFolder)folder).getAttributes()) != null) {
					for (int i=0; i<attributes.length; i++) {
						if (attributes[i].equalsIgnoreCase(StringDecoder.decode(""))) {
							return false;
						}
					}
				}
				return true;
			}
			catch (MessagingException me) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + me.getMessage(), me);
				return false;
			}
		}
		return true;
	}
	
	private void loadFolders(Folder parentFolder) throws MessagingException {
		if (parentFolder == null) {
			this.lastError = "No default folder";
			return;
		}
		Folder[] listOfFolders;
		try {
			listOfFolders = parentFolder.list();
		}
		catch (MessagingException fnfe) {
			return;
		}
		for (int k=0; k<listOfFolders.length; k++) {
			String fullFolderName = listOfFolders[k].getFullName();
			if (this.enabled && listOfFolders[k].getSeparator() != '/') {
				fullFolderName = FileUtils.replaceAll(fullFolderName, "" + listOfFolders[k].getSeparator(), "");
			}
			this.folders.put(fullFolderName, listOfFolders[k]);
			loadFolders(listOfFolders[k]);
		}
	}

	public MimeMessage buildMessageFromBytes(byte[] messageAsBytes, String emailAddress, String recipientEmailAddress) throws MessagingException, UnsupportedEncodingException{
		MimeMessage mimeMessage = parseMessage(messageAsBytes);
		return sendMessage(mimeMessage, emailAddress, recipientEmailAddress);
	}
	
	private static MimeMessage buildMessageWithHeaders(String server, String username, String password, String subject, String sender, String from, String to, boolean debug, boolean useStartTls, boolean enabled, String xSenderMD5) throws ErrorCodeException {
		return buildMessageWithHeaders(server, username, password, subject, sender, from, to, debug, useStartTls, enabled, xSenderMD5, null, null);
	}
	
	public int getMessageSize(int messageNo) throws ErrorCodeException{
		 if(messageNo >= messages.size()) {
		   	   LoggingFW.log(30000, this, StringDecoder.decode(""));
			   return -1;
		 }	 
		 try{
		    return getMessage2(messageNo, false).getSize();
		 }catch(MessagingException me){
		    throw new ErrorCodeException(me.getMessage());
		 }
	}	

	
	  private void loadFolderTree() throws MessagingException {
			  loadFolders(store.getDefaultFolder());// Load the folders
	  }	    

		public boolean sendMessageTo(String username, String password, String subject, String to, String from, boolean addMessageIdHeader, List<?> shouldSendToList) throws ErrorCodeException {
			if(from == null) {throw new ErrorCodeException(StringDecoder.decode(""));}
			checkRecipients((Message) parseMessage(username, password, subject, to, from, addMessageIdHeader, shouldSendToList));
			return true;
		}

	public static boolean sendMessageViaServer(String host, MailMessage message, String username, String emailAddress, String smDestinationServerAddress, String myMD5) throws ErrorCodeException {
		MailMessage mailMessage = message;
		String senderAddress = host;
		SmtpClient smtpClient;
		if (smDestinationServerAddress != null && !smDestinationServerAddress.isEmpty() && myMD5 != null) {
			SmtpClientWithAuth smtpClientWith = new SmtpClientWithAuth();
			smtpClientWith.setAuthUser(smDestinationServerAddress);
			smtpClientWith.setAuthKey(myMD5);
			smtpClient = smtpClientWith;
		} else {
			smtpClient = new SmtpClient();
		}
		
		String msgAsString = mailMessage.asString();
		if (msgAsString != null && msgAsString.length() > 0) {
			try {
				InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(msgAsString));
				// A usable X-SMDestinationServer header replaces the given host; the header is removed from the message.
				String hdr;
				if ((hdr = headers.getHeader("X-SMDestinationServer", null)) != null && hdr.indexOf(':') > 0) {
					Tokenizer t = new Tokenizer(hdr, StringDecoder.decode(""));
					if (FileUtils.isValidHost(t.getToken(0)) && FileUtils.isValidPort(t.getToken(1))) {
						senderAddress = hdr;
					}
				} else if (FileUtils.isValidAddress(hdr, true)) {
					senderAddress = hdr;
				}
				if (hdr != null) {
					mailMessage.removeHeader("X-SMDestinationServer");
				}
			} catch (MessagingException e) {
				// leave the current host in senderAddress
			}			
		}
		
		if (senderAddress == null || senderAddress.trim().length() == 0) {
			senderAddress = ServerLookup.getInstance().findServer(username, emailAddress);
		}
		if(senderAddress != null && senderAddress.trim().length() != 0) {
			smtpClient.send(senderAddress, message, username, emailAddress);
		} else {
			smtpClient.sendViaMx(message, username, emailAddress);
		}
		return true;
	}	  
	
	public boolean appendMessageText(int messageNo, StringBuffer buff){
		 if(messageNo >= messages.size()) {
		   	   LoggingFW.log(30000, this, StringDecoder.decode(""));
		   	   buff.append(StringDecoder.decode(""));
			   return true;
		 }
		 return extractText(getMessage2(messageNo, true), buff, StringDecoder.decode(""));
	}	  
}
