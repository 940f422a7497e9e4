/*
 * Holds one approval rule and the on-disk queue of messages waiting for approval. matches decides
 * from sender, recipients and subject whether a message falls under the rule. saveOriginal parks
 * the raw bytes plus an XML sidecar of envelope data in the waiting directory, both named from the
 * rule id and the save time. manageAction later deletes both files on rejection; on approval it
 * rebuilds the header block from the sidecar, rewrites the message and hands it to the mail file
 * processor. isBypassHeaderFound reports whether a message carries the approval header naming a
 * file that is still queued.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.xeams.commands.SmtpProxyHandler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.util.EmailFileProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class ApprovalTransformBase{
	
	/**
	 * Plain substring or regex pattern, per subjectIsRegex. A null, blank or ANY subject matches
	 * every mail subject.
	 */
	protected String subject;
	private static final String RECIPIENTS_KEY = "recipients";
	private static final String CLIENT_IP_KEY = "clientIP";
    protected boolean subjectIsRegex;
	private static final String USER_KEY = "user";
	/**
	 * Set by saveOriginal; it is the base name shared by the message file and its sidecar.
	 */
	protected String fileName;
	private static final String HELO_KEY = "helo";
	private static final String SENDER_KEY = "sender";
	final static String SENDER_LOCAL = "LOCAL";
	final static String SENDER_FOREIGN = "FOREIGN";
    /**
     * Defaults to the construction time in milliseconds. It forms the first part of saved file
     * names and the value in getTransformHeader.
     */
    protected long id = System.currentTimeMillis();
    /**
     * Recipient rule: ANY, LOCAL, FOREIGN, or a specific address or domain pattern, as normalized
     * by setOriginalRecipient.
     */
    protected String originalRecipient;
	/**
	 * Built once at class load from the data directory path; it ends with the file separator so
	 * names can be appended directly.
	 */
	public static final String WAITING_FOR_APPROVAL = new StringBuilder(String.valueOf(AppConfig.getDataDirectoryPath())).append(StringDecoder.decode("")).append(TGlob.FILE_SEP).toString();
	private final static String LAST_REMINDER_KEY = "lastReminder";
	/**
	 * Sender rule: ANY, LOCAL, FOREIGN, or the text as given, per setSender.
	 */
	protected String sender;
    protected String forwardTo;
	final static String SENDER_ANY = "ANY";

	
    public String getForwardTo() {
		return forwardTo;
	}
    public String getTransformHeader() {
		return new StringBuilder(StringDecoder.decode("")).append(id).toString();
	}
	/**
	 * Creates the waiting directory on demand, so callers need not. The meta flag picks the
	 * sidecar suffix or the message suffix for the same base name.
	 */
	protected static File getApprovalFile (String fileName, boolean meta) {
		File dir = new File (WAITING_FOR_APPROVAL);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (meta) {
			return new File(dir, fileName + StringDecoder.decode(""));
		}
		return new File(dir, fileName + StringDecoder.decode(""));
	}
	public String getOriginalRecipient() {
		return originalRecipient;
	}

	public void setForwardTo(String forwardTo) {
		this.forwardTo = forwardTo;
	}
	/**
	 * Returns false for null text, for a header value rejected by the file-name check before it is
	 * used as a path, and for any parse error, which is logged rather than thrown. Returns true
	 * only when the header names a message file that still exists.
	 */
	public static boolean isBypassHeaderFound(String msg) {
		if (msg == null) {
			return false;
		}
		try {
			InputStream is = TGlob.strToInputStream(msg);
			InternetHeaders ih = new InternetHeaders (is);
			String name = ih.getHeader("X-SM-ApprTransform", null);
			if (name != null) {
				name = name.trim();
				if (!TGlob.isFileNameKosher(name)) {
					return false;
				}
				File f = getApprovalFile(name, false);
				if (f.exists()) {
					return true;
				}
			}			
		} catch (Throwable t) {
			LoggingFW.log (10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode(""))
				.append(t.getMessage()).toString());
		}

		return false;
	}
	/**
	 * Blank input becomes ANY. The keywords are matched case-insensitively and stored in their
	 * upper-case form; any other value is kept verbatim. The argument must not be null.
	 */
	public void setSender(String sender) {
		if (sender.trim().length()==0) {
			this.sender = SENDER_ANY;
		} else if (sender.equalsIgnoreCase(SENDER_ANY)) {
			this.sender = SENDER_ANY;
		} else if (sender.equalsIgnoreCase(SENDER_LOCAL)) {
			this.sender = SENDER_LOCAL;
		} else if (sender.equalsIgnoreCase(SENDER_FOREIGN)) {
			this.sender = SENDER_FOREIGN;
		} else {
			this.sender = sender;
		}
	}
	public String getFileName() {
		return fileName;
	}
	/**
	 * The base name is the id, a dash, then the current milliseconds; e.g. id 42 saved at 1000 ms
	 * gives 42-1000. The message bytes are written before the sidecar. Each call overwrites
	 * fileName. The sidecar stores the client IP, the authenticated user's email or empty,
	 * recipients as CSV, the envelope sender, lastReminder 0, and HELO as CDATA.
	 */
	protected void saveOriginal(MessageSource ms, String sender, List<String> recipients, 
			byte[] bts) {

		fileName = new StringBuilder(String.valueOf(id)).append("-").append(System.currentTimeMillis()).toString();
		File dir = getApprovalFile(fileName, false);
		TGlob.saveBytesToFile(dir, bts);
		File desc = getApprovalFile (fileName, true);
		
		XmlWriter xw = new XmlWriter (StringDecoder.decode(""));
		xw.addTextElement(CLIENT_IP_KEY, ms.clientIp);
		xw.addTextElement(USER_KEY, ms.user == null?"":ms.user.getEmail());
		xw.addTextElement(RECIPIENTS_KEY, TGlob.listToCSV(recipients));
		xw.addTextElement(SENDER_KEY, sender);
		xw.addTextElement(LAST_REMINDER_KEY, "0"); // Set it to zero
		xw.addCDataElement(HELO_KEY, ms.helo);
		
		xw.savePretty(desc);
		
	}
	public boolean isSubjectIsRegex() {
		return subjectIsRegex;
	}
	/**
	 * Checks the sender first, then the recipients, then the subject; the first failed check
	 * returns false, and an empty recipient list never matches. LOCAL and FOREIGN rules test only
	 * domain locality, while a specific rule needs a case-insensitive equal.
	 */
	public boolean matches(String mailSubject, String sender, List<String> recipients) {
		boolean senderIsLocal = RelayPermissionChecker.getInstance().isLocalDomain(sender);
		// Starts false for an empty list, so recipientsLocal is true only when the list is
		// non-empty and every recipient is in a local domain.
		boolean recipientsLocal = recipients.size() > 0;
		for (String recipient : recipients) {
			if (!RelayPermissionChecker.getInstance().isLocalDomain(recipient)) {
				recipientsLocal = false;
			}
		}
		
		String sender2 = (this.sender==null || this.sender.trim().length()==0?SENDER_ANY:this.sender);
		String recipient = (originalRecipient==null || originalRecipient.trim().length()==0?SENDER_ANY:originalRecipient);
		boolean wildcardSender = sender2.equals(SENDER_ANY) || sender2.equals(SENDER_LOCAL) || sender2.equals(SENDER_FOREIGN);
		boolean wildcardRecipient = recipient.equals(SENDER_ANY) || recipient.equals(SENDER_LOCAL) || recipient.equals(SENDER_FOREIGN);
		
		// For a domain-style sender rule, only the sender's domain, behind the same prefix, is
		// compared.
		if (sender2.startsWith(StringDecoder.decode(""))) {
			sender = new StringBuilder(StringDecoder.decode("")).append(EmailAddressUtil.getDomain(sender)).toString();
		}
		
		// Check sender
		// If the job is to catch all outgoing mails then see if sender is local or foreign
		if (sender2.equals(SENDER_FOREIGN) && senderIsLocal) {
			return false;
		} if (sender2.equals(SENDER_LOCAL) && !senderIsLocal) {
			return false;
		} else  if (!wildcardSender) {
			if (!sender.equalsIgnoreCase(sender2)) {
				return false;
			}
		}
		// Check recipient
		if (recipients == null || recipients.size()==0) {
			return false;
		}
		// A LOCAL rule needs every recipient to be local. A FOREIGN rule fails only when all
		// recipients are local, so one foreign recipient is enough.
		if  (recipient.equals(SENDER_LOCAL) && !recipientsLocal) {
			return false;
		} else if (!wildcardRecipient) {
			// One equal recipient is enough. For domain-style rules each recipient is first
			// reduced to its prefixed domain.
			boolean found = false;
			for (String eachRecipient : recipients) {
				if (recipient.startsWith(StringDecoder.decode(""))) {
					eachRecipient = new StringBuilder(StringDecoder.decode("")).append(EmailAddressUtil.getDomain(eachRecipient)).toString();
				}
				if (eachRecipient.equalsIgnoreCase(recipient)) {
					found = true;
				}
			}
			if (recipient.equals(SENDER_FOREIGN)) {
				found = true;
			}
			if (!found) {
				return false;
			}
		} else if (recipient.equals(SENDER_FOREIGN) && recipientsLocal) {
				return false;
		}
		
		
		// Check Subject
		if (subject == null || subject.trim().length()==0) {
			return true;
		} else if (subject != null && subject.equals(SENDER_ANY)) {
			return true;
		}
		// In regex mode the pattern may occur anywhere in the subject. Otherwise the test is a
		// case-insensitive substring; e.g. rule invoice matches "Re: INVOICE 12".
		if (subjectIsRegex) {
			return RegexUtil.containsPattern (mailSubject, subject);	
		} else {
			int pos = mailSubject.toLowerCase().indexOf(subject.toLowerCase());
			return (pos < 0 )?false:true;
		}
	
	}

	/**
	 * Loads the sidecar, then rebuilds the message. The new text is a first line made from the
	 * file name, then a fresh header block from the stored recipients, client IP (passed for both
	 * address arguments), sender and HELO, then the stored text. It overwrites the queued file
	 * with the result and passes it to EmailFileProcessor with the client IP. Returns false when
	 * the sidecar cannot be loaded or on an I/O error; both cases are logged.
	 */
	private boolean applyApproval(String simpleFileName, File file, File desc) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(desc);
			XmlConfig doc = new XmlConfig (fis);
			if (doc.isLoaded()) {
				// 1. Read message
				byte[] text = TGlob.readFileToBytes(file);
				RuleContext ctxRulesEngine = new RuleContext (text);
				String mailText = ctxRulesEngine.getBodyText();
				// 2. Prepend Received header
				List<String> recipients = TGlob.csvToList(doc.getValue(RECIPIENTS_KEY));
				String clientIp = doc.getValue(CLIENT_IP_KEY);
				String sender = doc.getValue(SENDER_KEY);
				String  helo = doc.getValue(HELO_KEY);
				// trim strips leading and trailing whitespace from the stored text before it is
				// appended after the new header block.
				mailText  = withLineEnding (simpleFileName) + 
							SmtpProxyHandler.buildHeaderBlock(recipients, clientIp, 
									clientIp, sender, null, false, false, false, helo) + mailText.trim();	
				ctxRulesEngine.setMessageText(mailText);
				// 3. Submit for delivery
				text = ctxRulesEngine.toBytes();
				TGlob.saveBytesToFile (file, text);
								
				EmailFileProcessor emp = new EmailFileProcessor();
				emp.processFile(file, clientIp);
				return true;
			} else {
				LoggingFW.log (40000, this, new StringBuilder(StringDecoder.decode("")).append(file.getName())
					.append(StringDecoder.decode("")).toString());
				fis.close();
			}	
		} catch (FileNotFoundException e) {
			LoggingFW.log (40000, this, new StringBuilder(StringDecoder.decode("")).append(file.getName())
				.append(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (IOException e) {
			LoggingFW.log (40000, this, new StringBuilder(StringDecoder.decode("")).append(file.getName())
				.append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return false;	
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public long getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}
	/**
	 * Applies the same normalization as setSender to the recipient rule; the argument must not be
	 * null.
	 */
	public void setOriginalRecipient(String recipient) {
		if (recipient.trim().length()==0) {
			this.originalRecipient = SENDER_ANY;
		} else if (recipient.equalsIgnoreCase(SENDER_ANY)) {
			this.originalRecipient = SENDER_ANY;
		} else if (recipient.equalsIgnoreCase(SENDER_LOCAL)) {
			this.originalRecipient = SENDER_LOCAL;
		} else if (recipient.equalsIgnoreCase(SENDER_FOREIGN)) {
			this.originalRecipient = SENDER_FOREIGN;
		} else {
			this.originalRecipient = recipient;
		}
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}


	/**
	 * Throws InvalidInputException for a name rejected by the file-name check, before any path is
	 * built, and when the message file is gone. Rejection deletes both files and returns true. On
	 * approval, a failed applyApproval returns false and leaves the sidecar in place; on success
	 * only the sidecar is deleted here.
	 */
	public boolean manageAction(String simpleFileName, boolean approve) throws InvalidInputException{
		if (!TGlob.isFileNameKosher(simpleFileName)) {
			throw new InvalidInputException (StringDecoder.decode(""));
		}
		File file = getApprovalFile(simpleFileName, false);
		File desc = getApprovalFile(simpleFileName, true);
		
		if (!file.exists()) {
			LoggingFW.log (30000, this, new StringBuilder(StringDecoder.decode("")).append(file).append(StringDecoder.decode("")).toString());
			throw new InvalidInputException (StringDecoder.decode(""));
		}
		
		if (approve == false) {
			file.delete();
			desc.delete();
		} else {
			boolean ok = applyApproval(simpleFileName, file, desc);
			if (ok) {
				// Delete the desc file
				desc.delete();
			}
			 else {
				return false;
			 } // if not ok
		} // if approved
		return true;
		
	}
	/**
	 * Wraps the text in the decoded prefix and a CRLF mail line ending.
	 */
	private String withLineEnding(String str) {
		return new StringBuilder(StringDecoder.decode("")).append(str).append("\r\n").toString();
	}
	public void setSubjectIsRegex(boolean subjectIsRegex) {
		this.subjectIsRegex = subjectIsRegex;
	}




}
