/*
 * Holds outgoing messages back until a password is available for them. validateAndPrepare mails
 * each recipient an invitation built from an HTML template, then stores a copy of the message,
 * encrypted with AesFileCipher, in a shelve directory and replaces the message bytes with a short
 * header block. Later, processShelvedFiles decrypts each shelved file whose name starts with a
 * given prefix, either directly or on a new thread through sendInvitesAsync. It takes a password
 * from the Subject, has SensitiveWordFilter encrypt the message and passes it to SmtpConnection,
 * then deletes the file. Per-recipient values live in ChangeTrackingUser queues: a new one per
 * domain when perDomain is set, otherwise one cached shared queue that runScheduledTask saves. The
 * singleton registers itself with TaskScheduler when it is created.
 */
package com.velronia.xeams.pdf;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.stagingserver.SmtpConnection;
import com.velronia.xeams.util.MailDeliverer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

//
// Sends password invitations for messages, keeps the messages as encrypted files in a shelve directory
// and delivers them once a password is available.
//
public class PasswordInviteSender implements ScheduledTask
{
	private static final String EMPTY = "";
	/**
	 * File name resolved under AppConfig.getConfigPath() by getTemplateFile.
	 */
	private String templateName = "e2e-pwd-invite.html";
	private final String DEFAULT_DOMAIN_KEY = "every_domain";

	/**
	 * Chooses between a fresh queue per domain (true) and the single shared senderCache (false);
	 * it is set in the constructor and can be changed through setPerDomain.
	 */
	private boolean perDomain;

	/**
	 * Created lazily and used only while perDomain is false; it is keyed by DEFAULT_DOMAIN_KEY
	 * whatever domain the caller passes.
	 */
	private ChangeTrackingUser senderCache;

	/**
	 * Key that encrypts shelved files in saveInviteFile and decrypts them in processInviteFile;
	 * the two must match, or shelved files cannot be read.
	 */
	private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	private static PasswordInviteSender instance = null;

	/**
	 * Looks up the invitee in the queue for the invitee's domain; with perDomain off, the domain
	 * is ignored and the shared queue answers.
	 */
	public String encodeRecipient(String invitee) {
		String domain = EmailAddressUtil.getDomain(invitee);
		ChangeTrackingUser queue = getQueue(domain);
		return queue.getValue(invitee);
	}
	
	/**
	 * Builds the bytes that validateAndPrepare puts in place of the message: header lines ended by
	 * CRLF, a blank line, then a body line, encoded with the platform default charset.
	 */
	private byte[] buildHeaderBytes() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("X-SMSentToDevNull").append(StringDecoder.decode("")).append("\r\n");
		sb.append("\r\n");
		sb.append(StringDecoder.decode(""));
		
		return sb.toString().getBytes();
	}

	/**
	 * Returns at once, so the caller sees neither the outcome nor the errors of processing.
	 */
	public void sendInvitesAsync(final String prefix, final String dispatchKey) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				processShelvedFiles(prefix, dispatchKey);
			}
		};

		new Thread(task).start();
	}

	public boolean isPerDomain() {
		return perDomain;
	}

	// A new queue per domain, or one shared cached queue for all domains
	private ChangeTrackingUser getQueue(String domain) {
		// Each per-domain call builds a new object, so writes through it must be flushed by the
		// caller, as dispatchMessage does with storeAndFlush.
		if (perDomain) {
			return new ChangeTrackingUser(domain);
		} else {
			if (senderCache == null) {
				senderCache = new ChangeTrackingUser(DEFAULT_DOMAIN_KEY);
			}
			return senderCache;
		}
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	/**
	 * Private so that instances come only from getInstance. perDomain is true only when the system
	 * property matches a fixed string, with "false" as the default when it is unset; registration
	 * with TaskScheduler is what gets runScheduledTask called.
	 */
	private PasswordInviteSender() {
		this.perDomain = System.getProperty("global.e2e.pwd.are.per.domain", "false").equals(StringDecoder.decode(""));
		TaskScheduler.getInstance().addTask(this);
	}

	/**
	 * Uses the e2e.shelve.path system property when it is set, otherwise a subdirectory of the
	 * config path; the directory is created with its parents when it does not exist.
	 */
	private File getShelveDirectory() {
		String path = System.getProperty("e2e.shelve.path");
		File path2Return = null;

		if (path == null) {
			path2Return = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		} else {
			path2Return = new File(path);
		}

		if (!path2Return.exists()) {
			path2Return.mkdirs();
		}
		return path2Return;
	}

	/**
	 * Lazily creates the one instance, so the constructor's scheduler registration happens on the
	 * first call only.
	 */
	public static PasswordInviteSender getInstance() {
		if (instance == null) {
			instance = new PasswordInviteSender();
		}
		return instance;
	}

	/**
	 * processShelvedFiles passes the file-name prefix as csvRecipients, so the recipient list
	 * comes from the shelved file's name.
	 */
	private void processInviteFile(File file, String csvRecipients, String dispatchKey) throws IOException, VelroniaException {
		String content = null;
		byte[] encryptedBytes = TGlob.readFileToBytes(file);
		byte[] clearTextBuffer = AesFileCipher.decryptBytes(encryptedBytes, ENCRYPTION_KEY);

		RuleContext context = new RuleContext(clearTextBuffer);
		context.setRecipients(TGlob.csvToList(csvRecipients));
		// Retrieve password from the message headers...
		content = context.getMessageText();
		String subject = MailMessage2.getFirstHeader(content, "Subject");
		StringBuffer password = new StringBuffer();
		
		SensitiveWordFilter.getInstance().extractPassword(subject, password);
		// The Subject is overwritten with whatever extractPassword left in the buffer.
		context.setHeader("Subject", password.toString(), true);
		
		SendResult sendResult = SensitiveWordFilter.getInstance().encryptMessage(context, content, password.toString(), dispatchKey);
		// The file is deleted only after a successful result has been handed to SmtpConnection;
		// otherwise it stays shelved for the next processShelvedFiles call with a matching prefix.
		if (sendResult.isDelivered()) {
			SmtpConnection.deliverMessage(context.getRecipients(), sendResult.getMail().getMessageBytes(), sendResult.getMail());
			file.delete();
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getName() + StringDecoder.decode(""));
		}
		return;
	}
	
	/**
	 * Works in two passes: first every invitation is sent, then one encrypted copy is shelved per
	 * recipient. The first failure in either pass throws, and invitations already sent stay sent.
	 * The message bytes are replaced only after both passes, so each shelved copy holds the
	 * original message.
	 */
	public void validateAndPrepare(RuleContext context) throws VelroniaException {
		// Send the invitation messages
		List recipients = context.getRecipients();
		Iterator iterator = recipients.iterator();
		
		while (iterator.hasNext()) {
			String recipient = (String) iterator.next();
			if (!sendInvite(recipient, context)) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
		}
		
		// Save the invitations for later..
		iterator = recipients.iterator();
		while (iterator.hasNext()) {
			String recipient = (String) iterator.next();
			if (!saveInviteFile(recipient, context)) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
		}
		
		context.setMessageBytes(buildHeaderBytes());
	}
	
	/**
	 * Combines the invitee and domain, encrypts them with encryptForUrl and appends the result to
	 * the preferred front-controller URL to form the invitation link.
	 */
	private String buildInviteUrl(String invitee, String domain) {
		String encryptedFileName = invitee + "" + domain;
		encryptedFileName = AesFileCipher.encryptForUrl(encryptedFileName);
		
		String basePath = AppConfig.getInstance().getPreferredUrlWithFrontController();
		return basePath + StringDecoder.decode("") + encryptedFileName;
	}

	/**
	 * The file name starts with the invitee and includes the current time in milliseconds, so
	 * processShelvedFiles can select an invitee's files by prefix.
	 */
	private boolean saveInviteFile(String invitee, RuleContext context) throws VelroniaException {
		File shelveDirectory = getShelveDirectory();
		String name = invitee + "" + System.currentTimeMillis() + "";
		
		byte[] clearText = context.getMessageBytes();
		byte[] encryptedBytes = AesFileCipher.encryptBytes(context.getMessageBytes(), ENCRYPTION_KEY);
		
		// A false result makes validateAndPrepare throw.
		if (TGlob.saveBytesToFile(new File(shelveDirectory, name), encryptedBytes)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The schedulerIsStarting flag is ignored. Per-domain queues are written at store time in
	 * dispatchMessage, so only the shared queue needs saving here.
	 */
	@Override
	public void runScheduledTask(boolean schedulerIsStarting) {
		// Flush the shared cache to disk.
		if (perDomain) {
			// no caches, therefore nothing to do
		} else {
			ChangeTrackingUser queue = getQueue(DEFAULT_DOMAIN_KEY);
			queue.save();
		}
	}

	private boolean sendInvite(String invitee, RuleContext ctx) {
		// The template is fetched into the config-directory file from getTemplateFile; an empty
		// result stops the invitation for this invitee.
		String template = TGlob.fetchUrlToLocalFile(StringDecoder.decode(""), getTemplateFile());
		if (template.isEmpty()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}

		String content = ctx.getMessageText();		
		String senderName = RuleContext.getHeaderValue(content, StringDecoder.decode(""));
		String senderPersonal = EMPTY;
		String senderDomain = "error";
		String senderAddress = RuleContext.getHeaderValue(content, "From");
		String senderEmail = "";
		String extractedSubject = System.getProperty("e2e.pwd.invitation.subject", StringDecoder.decode(""));

		// Falls back through up to three headers for the sender's display name and keeps the first
		// one that is not empty.
		if (senderName.isEmpty()) {
			senderName = RuleContext.getHeaderValue(content, StringDecoder.decode(""));
		}

		if (senderName.isEmpty()) {
			senderName = RuleContext.getHeaderValue(content, StringDecoder.decode(""));
		}

		// When the value parses as an address, only its personal part is kept; that part may be
		// null, and it becomes an empty value in the token dictionary.
		if (!senderName.isEmpty()) {
			try {
				InternetAddress address = new InternetAddress(senderName);
				senderName = address.getPersonal();
			} catch (AddressException e) {
				// Keep the header value as it is
			}
		}
		
		// If From does not parse, senderDomain stays "error" and that value goes into the
		// invitation link.
		try {
			InternetAddress address = new InternetAddress(senderAddress);
			senderEmail = address.getAddress();
			senderPersonal = address.getPersonal();
			senderDomain = EmailAddressUtil.getDomain(senderEmail);
		} catch (AddressException e) {
			// Invalid sender addresses are ignored
		}

		// Hashtable rejects null values, hence the null checks on every entry.
		Hashtable dict = new Hashtable();
		dict.put(StringDecoder.decode(""), senderName == null ? "" : senderName);
		dict.put(StringDecoder.decode(""), buildInviteUrl(invitee, senderDomain));
		dict.put("Subject", RuleContext.getHeaderValue(content, "Subject") == null ? "" : RuleContext.getHeaderValue(content, "Subject"));
		dict.put("Sender", senderAddress == null ? "" : senderAddress);
		dict.put(StringDecoder.decode(""), TGlob.formatDate());
		dict.put(StringDecoder.decode(""), (senderPersonal == null ? "" : senderPersonal));

		String template2 = TGlob.replaceToken(template, dict, StringDecoder.decode(""));
		MailDeliverer deliverer = new MailDeliverer();

		// The invitation is sent from the original sender's address, with its subject taken from
		// e2e.pwd.invitation.subject; it counts as sent only when deliverSimple returns a value
		// above zero.
		if (deliverer.deliverSimple(invitee, senderEmail, senderPersonal, extractedSubject, template2, true) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A per-domain queue is a new object, so it is stored and flushed at once; the shared queue
	 * only records the value until runScheduledTask calls save.
	 */
	public void dispatchMessage(String senderDomain, String msgFile, String pwd) {
		ChangeTrackingUser queue = getQueue(senderDomain);

		if (perDomain) {
			queue.storeAndFlush(msgFile, pwd);
		} else {
			queue.putValue(msgFile, pwd);
		}
	}

	/**
	 * Returns EMPTY for null, empty or undecryptable input, so a caller cannot tell a failure from
	 * an empty password.
	 */
	public String decryptPassword(String encryptedPassword) {
		if ( (encryptedPassword == null) || (encryptedPassword.isEmpty())) {
			return EMPTY;
		}

		String decrypted = null;
		try {
			decrypted = AesFileCipher.decryptCompactString(encryptedPassword);
		} catch (VelroniaException e) {
			return EMPTY;
		}
		return decrypted;
	}

	/**
	 * Removes the entry from the queue for the domain, which is the shared queue when perDomain is
	 * off.
	 */
	public void recordPassword(String domain, String entry) {
		ChangeTrackingUser queue = getQueue(domain);
		queue.removeEntry(entry);			
	}
	
	public void setPerDomain(boolean b) {
		perDomain = b;
	}

	/**
	 * Each file's IOException or checked exception is logged, and the loop goes on with the next
	 * file.
	 */
	public void processShelvedFiles(final String prefix, final String dispatchKey) {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.startsWith(prefix) && name.endsWith("")) {
					return true;
				} else {
					return false;
				}
			}
		};

		File[] list = getShelveDirectory().listFiles(filter);
		for (int count = 0, max = list.length; count < max; count++) {
			File invite = list[count];
			try {
				processInviteFile(invite, prefix, dispatchKey);
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getMessage());
			} catch (VelroniaException se) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + se.getMessage());
			}
		}
	}

	/**
	 * Passes offset and step straight to getPage on the queue for the domain.
	 */
	public List<String> listPendingInvites(String domain, int offset, int step) {
		ChangeTrackingUser queue = getQueue(domain);
		return queue.getPage(offset, step);
	}
	
	private File getTemplateFile() {
		File templateFile = new File(AppConfig.getConfigPath(), templateName);
		return templateFile;
	}
}
