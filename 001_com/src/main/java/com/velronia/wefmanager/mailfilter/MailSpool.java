package com.velronia.wefmanager.mailfilter;

import com.velronia.commons.callback.ProgressTracker;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.util.TaskRegistry;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.AcceptFilter;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.util.DataFolders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * Responsible for queuing and processing the spool folder.
 */
public class MailSpool implements ProgressTracker {

	private static MailSpool instance = null;

	private static final Object logSource = ""; //$NON-NLS-1$
	private String creationStack;
	long retryIntervalMinutes;
	long maxAttempts;
	boolean sendFailureNotices;

	/** Retry state of the spooled messages, keyed by file name */
	private HashMap<String, CacheEntry> entries;

	private static final String baseFolder = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * @see com.velronia.commons.callback.ProgressTracker#getItemCount()
	 */
	@Override
	public int getItemCount() {
		return entries.size();
	}

	private AcceptFilter spoolFileFilter(){
		AcceptFilter af = new AcceptFilter();
		af.addExtension(StringDecoder.decode("")); //$NON-NLS-1$
		return af;
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.commons.callback.ProgressTracker#isCancelled()
	 */
	@Override
	public boolean isCancelled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.callback.ProgressTracker#getCreationStack()
	 */
	@Override
	public String getCreationStack() {
		if (creationStack == null) {
			return EMPTY_STRING;
		}
		return this.creationStack;
	}

	/**
	 * Returns the number of spool files in the spool subfolder.
	 */
	public int countSpoolFiles() {
		// 2 identifies the spool folder
		File spoolFolder = new File (DataFolders.getInstance().getFolderPath(2));
		File [] f;
		if ( ( f = spoolFolder.listFiles(spoolFileFilter())) != null) {
			return f.length;
		}
		return 0;
	}

	/**
	 * Create the singleton instance of the Spool class.
	 */
	private MailSpool () {
		this.retryIntervalMinutes = 30;
		this.maxAttempts = 30;
		this.sendFailureNotices = false;
		LoggingFW.log ( 10000, 
				this, StringDecoder.decode("") + this.retryIntervalMinutes + StringDecoder.decode("") + this.maxAttempts);
		File folder = new File (DataFolders.getInstance().getFolderPath(2));
		if (! folder.exists() && ! folder.mkdir() ) {
			LoggingFW.log (40000, this, StringDecoder.decode(""));
		}
		entries = new HashMap<String, CacheEntry>();
		register(); // register as a task
		startRetryThread();
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.commons.callback.ProgressTracker#getTaskName()
	 */
	@Override
	public String getTaskName() {
		return StringDecoder.decode(""); //$NON-NLS-1$
	}

	/**
	 * Returns true if the task is running; false otherwise
	 */
	@Override
	public boolean isRunning() {
		return false;
	}

	private void startRetryThread(){
		Thread t = new Thread (new RetryLoop(this));
		// RetryLoop continuously checks the spool folder and picks up files that were 
		// previously unsuccessful.
		t.start();
	} //startRetryThread

	/**
	 * Send the raw message to the recipients listed in its header.
	 * @param buffer	Raw data of the MIME message
	 * @param s			Message text
	 * @return true if successful, false otherwise.
	 */
	private boolean sendRawMessage (byte[] buffer, String s) {
		if (! AppConfig.getInstance().getBooleanValue ("")) {
			return false;
		}
		MailUtils util = ServletHelperBase.getMailer();
		try {
			MimeMessage msg = util.parseMessage(buffer);
			String [] recepients = msg.getHeader("");
			InternetAddress [] to = new InternetAddress[recepients.length];				// Convert string to InternetAddress
			for (int i = 0; i < recepients.length;i++) {
				to[i] = new InternetAddress (recepients[i]);
			}
			return util.sendMessage(msg, to);
		} catch (VelroniaException e) {
			LoggingFW.log (40000, this, StringDecoder.decode("") + e.getMessage()); 
		} catch (MessagingException e) {
			LoggingFW.log (40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.callback.ProgressTracker#getDetails()
	 */
	@Override
	public String getDetails () { 
		StringBuffer sb = new StringBuffer (4096);
		for (Iterator<CacheEntry> iter = entries.values().iterator(); iter.hasNext();) {
			CacheEntry itemInSpool = iter.next();
			sb.append(StringDecoder.decode("")).append(itemInSpool.count).append(StringDecoder.decode("")).append(itemInSpool.label).append(StringDecoder.decode("")).append(FileUtil.formatTimestamp(itemInSpool.timeoutMillis)).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Deletes the specified file if it is too old 
	 * @param f	the spool file
	 * @return true if the file was deleted
	 */
	private boolean deleteIfExpired (File f) {
		if ( f.getName() == null)  { return false; }
		// get the file name and time in millis
		f.getName();
		int idx = f.getName().indexOf('-');
		int ext = f.getName().indexOf('.');
		if (idx == -1 || ext == -1) { return false; }
		idx++;
		String s = f.getName().substring(idx, ext);
		// See if the time in millis is expired
		try {
			long millis = Long.parseLong (s);
			// Now that we have the number, see if it is expired.
			long millisBeforeExpiration = (System.currentTimeMillis() - (this.maxAttempts * this.retryIntervalMinutes * 60000));
			millisBeforeExpiration -= 60 * 60000; // add one hour of grace period
			if (millis < millisBeforeExpiration ) {
				LoggingFW.log ( 30000, this, StringDecoder.decode("") + f.getName() +  StringDecoder.decode(""));
				f.delete();
				return true;
			}
		} catch (NumberFormatException e) {	}  // continue
		return false;
	} //deleteIfExpired

	/* (non-Javadoc)
	 * @see com.velronia.commons.callback.ProgressTracker#unregister()
	 */
	@Override
	public void unregister () {
		TaskRegistry.getInstance().removeTask(this);
	}
	
	/**
	 * Send an email to the sender informing them about the delivery and the reason for delivery 
	 * failure.
	 * @param buffer	Contains the rawdata of the MIME message 
	 * @param smtpCode	The SMTP return code (example 421) etc.
	 */
	private void sendFailureNotice(String buffer, int smtpCode, final String msg, String filename) {
		Hashtable<String, String> resultSet = new Hashtable<String, String>(5); 
		File folder = new File (baseFolder);
		if (! folder.exists()) {
			FileUtil.createFolder(folder, StringDecoder.decode(""));
		}
		if (! folder.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		
		// Now pick up the meta information
		MailUtils util = new MailUtils();
		MimeMessage msg2  = util.parseMessage(buffer.getBytes());
		
		String s = null;
		try {
			s = msg2.getHeader(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
		} catch (MessagingException e1) {
			LoggingFW.log (30000, this, e1.getMessage(), e1);
		}
		if (s != null && s.equalsIgnoreCase(StringDecoder.decode(""))) {
			return; // no notice for messages carrying this header value
		}
		
		String sender = null;
		try {
			sender = msg2.getSender() != null ? msg2.getSender().toString() : EMPTY_STRING;
		} catch (MessagingException e) {
			LoggingFW.log (30000, this, e.getMessage(), e);
		}
		if (sender == null || sender.trim().length() == 0) {		
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return; 
		}
		
		try {
			// no notice for messages that already carry this header
			String[] marker = msg2.getHeader(StringDecoder.decode(""));
			if (marker != null) { return; }
		} catch (MessagingException e1) {
			LoggingFW.log (10000, this, StringDecoder.decode("") + e1.getMessage());
		}
		
		Address [] recipients = null;
		try {
			recipients = MailUtils.parseAddresses(msg2.getHeader("")); //$NON-NLS-1$
			if (recipients == null) { 
				recipients = msg2.getAllRecipients();
			}
			if (recipients == null) { 
				return;
			}
		} catch (MessagingException e) {
			LoggingFW.log (10000, this, StringDecoder.decode("") + filename); //$NON-NLS-1$
			return;
		}
		
		// Now pick up the recepient information
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < recipients.length;i++) {
			if (i != 0) { sb.append(""); }  //$NON-NLS-1$
			sb.append(recipients[i].toString());
		}
		sb.append(StringDecoder.decode(""));  //$NON-NLS-1$
		resultSet.put("", sb.toString()); //$NON-NLS-1$
		
		// Now generate the body of the failure report
		String s2 = msg;
		if (smtpCode > 0) {
			s2 += StringDecoder.decode("") + smtpCode +  StringDecoder.decode(""); //$NON-NLS-1$
			if        (smtpCode == 421) {
				s2 += MailUtils.getDomain(sender) + StringDecoder.decode(""); //$NON-NLS-1$
			} else if (smtpCode == 450) {
				s2 += StringDecoder.decode(""); //$NON-NLS-1$
			} else if (smtpCode == 550) {
				s2 += StringDecoder.decode(""); //$NON-NLS-1$
			} else if (smtpCode == 451) {
				s2 += StringDecoder.decode(""); //$NON-NLS-1$
			} else if (smtpCode == 452) {
				s2 += StringDecoder.decode(""); //$NON-NLS-1$
			} else if (smtpCode == 552) {
				s2 += StringDecoder.decode(""); //$NON-NLS-1$
			} else if (smtpCode == 553) {
				s2 += StringDecoder.decode(""); //$NON-NLS-1$
			} else if (smtpCode == 553) {
				s2 += StringDecoder.decode(""); //$NON-NLS-1$
			} else if (smtpCode == 221) {
				s2 += StringDecoder.decode("") + MailUtils.getDomain(sender) + StringDecoder.decode(""); //$NON-NLS-1$
			}
		}

		resultSet.put(StringDecoder.decode(""), s2); //$NON-NLS-1$

		// now pick up interesting headers
		Enumeration<String> ee = null;
		StringBuffer sbHeaders = new StringBuffer(""); //$NON-NLS-1$
		try {
			for (ee = msg2.getAllHeaderLines();ee.hasMoreElements();) {
				String s3 = (String)ee.nextElement();
				String s4 = s3.toUpperCase().trim();
				if (s4.startsWith(StringDecoder.decode("")) || s4.startsWith(StringDecoder.decode("")) ||
					s4.startsWith(StringDecoder.decode("")) || s4.startsWith(StringDecoder.decode("")) ||
					s4.startsWith(StringDecoder.decode("")) || s4.startsWith(StringDecoder.decode("")) ||
					s4.startsWith(StringDecoder.decode("")) || s4.startsWith(StringDecoder.decode("")) )
				{
					sbHeaders.append(StringDecoder.decode("") + s3 + StringDecoder.decode("")); //$NON-NLS-1$
				}
			}
		} catch (MessagingException e3) {
			LoggingFW.log (40000, this, StringDecoder.decode("") + e3.getMessage()); //$NON-NLS-1$
		} 

		if (sbHeaders.length() > 0) {
			resultSet.put(StringDecoder.decode(""), sbHeaders.toString());// Mail headers //$NON-NLS-1$
		} else {
			resultSet.put(StringDecoder.decode(""), StringDecoder.decode(""));//$NON-NLS-1$
		}

		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			s2 = MailUtils.getBodyText(msg2);
			if (s2 != null && s2.length() > 250 ) {
				s2 = s2.substring(0, 250);
				s2 += StringDecoder.decode(""); //$NON-NLS-1$
			}
			resultSet.put("", s2); //$NON-NLS-1$
		} else {
			resultSet.put("", EMPTY_STRING); //$NON-NLS-1$
		}

		// Generate the report template of the message body
		String filePath = FileUtil.fillTemplate(baseFolder, resultSet);
		// Now wrap it around a banner message 
		String mailServerURL = AppConfig.getInstance().getStringValue ( StringDecoder.decode(""), StringDecoder.decode("") ); //$NON-NLS-1$
	
		StringBuffer error = new StringBuffer(1024);
		error.append(StringDecoder.decode("")).append("").append("\r\n"); //$NON-NLS-1$
		error.append(StringDecoder.decode("")).append(mailServerURL).append("\r\n"); //$NON-NLS-1$
		error.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$
		error.append(StringDecoder.decode("")).append(sender).append("\r\n"); //$NON-NLS-1$
	
		String s3 = error.toString() + "\r\n\r\n" + filePath;
	
		// Now queue the filure report
		try {
			MailUtils.deliver(new RawMessage(s3.trim().getBytes()), sender, ""); //$NON-NLS-1$
			LoggingFW.log (10000, this, 
				StringDecoder.decode("") + sender + StringDecoder.decode("") + sender + StringDecoder.decode("") + sb + StringDecoder.decode("") + (msg2.getSubject() == null ? StringDecoder.decode("") : msg2.getSubject()) );  //$NON-NLS-1$
		} catch (Exception e) {
			LoggingFW.log (10000, this, 
				StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + sender + StringDecoder.decode("") + sb);  //$NON-NLS-1$
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.commons.callback.ProgressTracker#register()
	 */
	@Override
	public void register () {
		this.creationStack = FileUtil.getStackTrace(new Throwable());
		TaskRegistry.getInstance().addTask(this);
	}
	
	/**
	 * Save the message to the spool folder for processing later
	 * @param msg	the message to save
	 * @return the name of the spool file, or an empty string if nothing was saved
	 */
	private String saveMessage (RawMessage msg) {
		int index = msg.getText().indexOf("");
		if ( index == -1) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return EMPTY_STRING; 
		}

		int counter = PersistentCounter.getInstance().increment(StringDecoder.decode(""));
		String filename = counter + "" + System.currentTimeMillis() + StringDecoder.decode("");
	
		File f = new File( DataFolders.getInstance().getFolderPath(2), filename);
		FileUtil.writeBytes(f, msg.getRawData());
		PersistentCounter.getInstance().save();
		
		// Create entry
		CacheEntry ce = new CacheEntry();
		ce.count = 1; 					// first try
		ce.label = f.getName(); 	// label
		ce.timeoutMillis = System.currentTimeMillis(); 		// timestamp
		entries.put(ce.label, ce);
		return filename;
	} //saveMessage
	

	/* (non-Javadoc)
	 * @see com.velronia.commons.callback.ProgressTracker#cancel()
	 */
	@Override
	public void cancel() {
	}

	/**
	 * The singleton getter to the instance of this spool
	 * @return the spool instance
	 */
	public static MailSpool getInstance () {
		if (instance == null ) {
			instance = new MailSpool();
		}
		return instance;
	}

	/**
	 * Creates a new thread to send the message in the background.
	 * @param msg	the message to send
	 */
	private void sendInBackground ( RawMessage msg) {
		String text = msg.getText();
		 
		int index = text.indexOf("");
		if ( index == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
			return; 
		}

		// now process the message
		final RawMessage copy = msg = new RawMessage(msg.getRawData());
		
		Runnable runnable = new Runnable() {
         @Override
         public void run() {
         	String s = copy.getText();
            try {
            	byte[] d = copy.getRawData();
            	boolean successful = sendRawMessage(d, text);
                if (successful == false) {
                    MailUtils.sendRaw("", copy, false); //$NON-NLS-1$
                }
            } catch (Exception e) {
               LoggingFW.log ( 10000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("")); //$NON-NLS-1$
               copy.replaceHeaders (s);
               saveMessage(copy);
            }
         }
		};
		Thread thread = new Thread(runnable);
		thread.start();
	} //sendInBackground
	
	
	/**
	 * Processes the supplied message as follows:<br>
	 * 	<li>Using the normal mailing engine (facility), it tries to send the mail<br> 
	 * 		<li> If (success) return
	 * 		<li> Otherwise, store on the spool folder for processing later
	 *  If headers are supplied, the message is sent in the background; otherwise it is
	 *  queued once for each recipient found in its headers.
	 * @param msg { message to be queued and sent later }
	 * @param headers { The header lines to put in front of the message }
	 */
	public void queueMessage(RawMessage msg, String headers) {
		if (headers != null && headers.length() > 0) {
			String buffer = msg.getText();
			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this, StringDecoder.decode("")+buffer+StringDecoder.decode(""));
			}
			buffer = MailUtils.stripCommandLines(buffer);	// strip leading command lines
			buffer = new StringBuffer(StringDecoder.decode("")).append(headers.trim()).append("\r\n").append(buffer.trim()).toString();
			msg.replaceHeaders(buffer);
			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this, StringDecoder.decode("")+buffer+StringDecoder.decode(""));
			}
			sendInBackground(msg);
			return;
		}
		try {
			InternetHeaders headers2 = new InternetHeaders (FileUtil.toInputStream(msg.getText()));
			Address[]       ad1, ad2 = null;
			
			ad1 = MailUtils.parseAddresses(headers2.getHeader(""));
			
			if (ad1 == null) {
				ad1 = MailUtils.parseAddresses(headers2.getHeader("")); //$NON-NLS-1$
				ad2 = MailUtils.parseAddresses(headers2.getHeader("")); //$NON-NLS-1$
			}
			if (ad1 != null) { 
				for (int i = 0; i < ad1.length;i++) {
					queueMessage(msg, ((InternetAddress)ad1[i]).getAddress());
				}
			}
			if (ad2 != null) {
				for (int i = 0; i < ad2.length;i++) {
					queueMessage(msg, ((InternetAddress)ad2[i]).getAddress());
				}
			}
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
		}
	} //queueMessage
	
	/* (non-Javadoc)
	 * @see com.velronia.commons.callback.ProgressTracker#getStatusText()
	 */
	@Override
	public String getStatusText() {
		return StringDecoder.decode("") + entries.size() + StringDecoder.decode("");
	}

	/**
	 * This is the method that does the work of processing the files in the spool directory.
	 * Steps:
	 *   <li>Try sending the message<br>
	 *   <li>If successful, delete it
	 *   <li>Otherwise, increment the number of retries; if it is not found on the cache, 
	 *       create new entry
	 *   <li> The cache is used for housekeeping. This is IMPORTANT<br>
	 *         If the message expired, delete it and send back a notice to the sender
	 *         <ul>
	 *         <li>If the failure is due to an unretriable reason send a failure notice to the sender
	 *         <li>If the failure is due to a temporary problem, retry later
	 *         </ul>
	 */
	final void processSpoolFiles() {
		boolean successful;
		File spoolFolder = new File (DataFolders.getInstance().getFolderPath(2));
		LoggingFW.log(10000, MailSpool.this, StringDecoder.decode("") + spoolFolder.getAbsolutePath()); //$NON-NLS-1$
		File [] files = spoolFolder.listFiles(spoolFileFilter());
		if (files == null) {
			return; // spool folder missing or unreadable
		}
		long t1 = System.currentTimeMillis();
		for (int i = 0; i < files.length;i++) {
			CacheEntry ce;
			
			// Check if we need to process the file
			if ( (ce = entries.get(files[i].getName())) != null // This is a repeat file. Try it only if the sufficient amount of time has passed 
					&&
					ce.timeoutMillis > (System.currentTimeMillis() - (this.retryIntervalMinutes * 60000) ))  // check if time to process this message again
			{
				// Does not look like it is time to process this message yet.
				if (LoggingFW.isDebugEnabled(logSource)) {
					LoggingFW.log(10000, logSource, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("") + this.retryIntervalMinutes + StringDecoder.decode(""));  //$NON-NLS-1$
				}
				continue; 	// try the next message. Don't try this now.
			}

			if (deleteIfExpired(files[i])) {
				if (LoggingFW.isDebugEnabled(logSource)) {
					LoggingFW.log( 10000, logSource, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode(""));  //$NON-NLS-1$
				}
				continue;
			}
			
			if (ce == null) {
				ce = new CacheEntry();
			}
			
			if (ce.count > this.maxAttempts ) {
				// Give up now. This message will never get through. 
				LoggingFW.log( 10000, logSource, StringDecoder.decode("") + files[i] + StringDecoder.decode("")); //$NON-NLS-1$
				if (sendFailureNotices) {
					try {
						sendFailureNotice(FileUtil.readText(files[i]), -1,StringDecoder.decode(""),files[i].getName());
					} catch (FileNotFoundException e1) {
						LoggingFW.log(40000, this, e1.getMessage());
					} catch (IOException e1) {
						LoggingFW.log(40000, this, e1.getMessage());
					}
				}
				if (LoggingFW.isDebugEnabled(logSource)) {
					LoggingFW.log( 10000, logSource, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("") + this.maxAttempts + StringDecoder.decode("")); //$NON-NLS-1$
				}
				entries.remove(files[i].getName());			// remove the message from the cache
				if (! files[i].delete()) {
					LoggingFW.log( 30000, this, StringDecoder.decode("") + files[i].getName());
				}
				// go process the next file 
				continue;
			}

			try {
				byte[] buffer = FileUtil.readBytes(files[i]);
				LoggingFW.log( 10000, this, StringDecoder.decode("") + files[i].getName());
				if (LoggingFW.isDebugEnabled(logSource)) {
					LoggingFW.log( 10000, logSource, StringDecoder.decode("") + files[i].getName());
				}
				RawMessage msg = new RawMessage(buffer);
				successful = sendRawMessage(buffer, msg.getText());
				if (! successful ) {
					MailUtils.sendRaw("", msg, false);
				}
				LoggingFW.log( 10000, this, StringDecoder.decode("") + files[i].getName());
				if (LoggingFW.isDebugEnabled(logSource)) {
					LoggingFW.log( 10000, logSource, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode(""));
				}
				if (! files[i].delete()) {
					LoggingFW.log( 30000, this, StringDecoder.decode("") + files[i].getName());
				}
				entries.remove(files[i].getName());
				continue;
			} catch (IOException e) {
				LoggingFW.log( 40000, this, e.getMessage());
			} catch (JavaMailWrapperSendException e2) {
				// severity 1: permanent failure
				if (e2.getSeverityLevel() == 1) {
					// Let us report this permanent failure, then delete the message
					entries.remove(files[i].getName());			// remove the message from the cache
					LoggingFW.log( 10000, this, StringDecoder.decode("") + files[i] + StringDecoder.decode("") + e2.getMessage()); //$NON-NLS-1$
					if (LoggingFW.isDebugEnabled(logSource)) {
						LoggingFW.log( 10000, logSource, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("") + e2.getMessage());
					}
					if (this.sendFailureNotices) {
						try {
							sendFailureNotice (FileUtil.readText(files[i]), e2.getSmtpReturnCode(), e2.getMessage(),files[i].getName());
						} catch (FileNotFoundException e3) {
							LoggingFW.log(40000, this, e3.getMessage());
						} catch (IOException e3) {
							LoggingFW.log(40000, this, e3.getMessage());
						}
					}
					if (! files[i].delete()) {
						LoggingFW.log( 30000, this, StringDecoder.decode("") + files[i].getName());
					}
					continue;
				}
				LoggingFW.log( 10000, logSource, StringDecoder.decode("") + files[i] + StringDecoder.decode("") + ce.count + StringDecoder.decode("") + e2.getMessage());
			} catch (Exception e) {
				LoggingFW.log( 10000, logSource, StringDecoder.decode("") + files[i] + StringDecoder.decode("") + ce.count + StringDecoder.decode("") + e.getMessage());
			}
			
			ce.count++;
			ce.label = files[i].getName();
			ce.timeoutMillis = System.currentTimeMillis();
			if (LoggingFW.isDebugEnabled(logSource)) {
				LoggingFW.log (10000, logSource, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("") + ce.count);
			}			
			entries.put(ce.label, ce);				
		} //for
		if (LoggingFW.isDebugEnabled(logSource))		{
			long t2 = System.currentTimeMillis();
			LoggingFW.log ( 10000, logSource, StringDecoder.decode("") + ( t2 - t1 ) + StringDecoder.decode(""));
		}
	} //processSpoolFiles
	
} //class
