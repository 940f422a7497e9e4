/*
 * Holds mail messages that could not be delivered in a spool folder and retries them in the
 * background. deliverTo rewrites a message's header block for each recipient and passes a copy to
 * sendInBackground. That method starts a thread that tries resendMessage first, then
 * Mailer.deliverMessage, and on an exception restores the header block and writes the copy to disk
 * through spoolMessage. A refresher thread, started by the constructor, reloads the retry settings
 * from AppConfig once a minute and calls resendSpool. resendSpool retries due files, deletes
 * expired or exhausted ones (optionally sending a bounce through sendBounceNotice) and updates the
 * in-memory entries map. getStatus, getSource and getPriority report from that same map.
 */
package com.velronia.wefmanager.maintenance;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.callback.FileTransferControl;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.ListenerRegistry;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.util.AppPaths;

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
 * Exposes the spool to ListenerRegistry as a FileTransferControl; pause registers it, cancel
 * unregisters it, resume does nothing.
 */
public class MessageSpool implements FileTransferControl {
	// Number of minutes between two delivery attempts of a spooled file
	long retentionMinutes = 30;
	/**
	 * Retry limit; resendSpool drops a file once its count exceeds this value. The limit is also
	 * part of the expiry window in deleteIfExpired. The refresher overwrites it from config, with
	 * 30 as the default.
	 */
	long maxRetries = 30;
	/**
	 * When true, resendSpool sends a bounce notice before deleting a file it gives up on. The
	 * refresher sets it to the negation of a boolean config value.
	 */
	boolean notifyOnFailure=false;
	
	private static final String EMPTY = "";
	/**
	 * Stack trace captured in pause, so getTarget shows where the spool was registered.
	 */
	private String creationTrace;
	
	/**
	 * Attempt records keyed by spool file name. They are kept only in memory, so after a restart
	 * any files already on disk have no record and resendSpool treats them as due.
	 */
	private HashMap <String,PendingRecord>entries;							
	

	/**
	 * Configuration folder plus a fixed suffix. sendBounceNotice uses it both as the directory it
	 * must find or create and as the template argument to fillTemplate.
	 */
	private static final String spoolFolder = StaticConfig.getInstance().getConfigFolder()
			+ StringDecoder.decode("");

	/**
	 * Created lazily by getInstance; creation also starts the refresher thread.
	 */
	private static MessageSpool instance = null;

	/**
	 * Separate log source used for the debug-level spool messages in resendSpool, so they can be
	 * enabled apart from the messages logged under this.
	 */
	private static final Object logSource = "";

	private MessageSpool() {
		
		LoggingFW.log(10000, this, StringDecoder.decode("") + retentionMinutes
				+ StringDecoder.decode("") + maxRetries);
		
		
		File spoolAreaAbs;
		
		// Path index 2 is the spool directory; countSpooledFiles, resendSpool and spoolMessage all
		// use the same index.
		spoolAreaAbs = new File( AppPaths.getInstance().getPath(2)) ;
		
		if (!spoolAreaAbs.exists() ){
			// mkdir creates only the last directory level; a failure is logged and construction
			// continues, so later listFiles calls may return null.
			if (! spoolAreaAbs.mkdir() ){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}
		// The map must exist before startConfigRefresher runs, because the refresher thread's
		// first resendSpool call reads it at once.
		entries = new HashMap<String, PendingRecord>();
		this.pause() ;
		startConfigRefresher() ;
	}

	/*
	 * Return the sole instance of this class (singleton). The first call will create the
	 * class 
	 */
	public static MessageSpool getInstance(){
		// Creates the instance on first use; that first call also creates the spool folder,
		// registers the instance and starts the refresher thread.
		if( instance  == null ){
			instance = new MessageSpool();
		}
		return instance;
	}
	/**
	 * Rewrites the header block of the message for the given recipient and sends it in the background.
	 * 
	 * If no recipient is given, the message is delivered to each recipient found in its headers.
	 * 
	 * @param mesg - The message to resend.
	 * @param envelop - A recipient that should be used for sending the message. 
	 */
	public void deliverTo (MailMessage2 mesg, String envelop ){
		// With no envelope, the recipients are read from the message's own headers and the method
		// calls itself once per address, each call taking the else branch with a single address.
		if( envelop == null || envelop.length() == 0 ){
			try {
				// InternetHeaders reads header lines from the stream up to the first blank line,
				// so only the header section of the text is parsed.
				InternetHeaders hdrs = new InternetHeaders(FileUtils.stringToStream(mesg.getText()));
				Address recips[] = Mailer.parseAddresses(hdrs.getHeader("")) ;
				Address ccRecips[] = null ;
				// Only when the first header yields no addresses are the other two headers read;
				// their addresses are delivered as the main list plus a copy list.
				if( recips == null ){
					recips = Mailer.parseAddresses(hdrs.getHeader("")) ;
					ccRecips = Mailer.parseAddresses(hdrs.getHeader("")) ;
				}
				if( recips != null ){
					for( int i = 0 ; i < recips.length ; i++ ){
						deliverTo(mesg, ((InternetAddress)recips[i]).getAddress() ) ;
					}
				}
				if( ccRecips != null ){
					for( int i = 0 ; i < ccRecips.length ; i++ ){
						deliverTo(mesg, ((InternetAddress)ccRecips[i]).getAddress() ) ;
					}
				}else return ;
			} catch( Exception exp ){
				// Any parsing or cast failure is logged and stops the fan-out, so addresses after
				// the failing one are not sent.
				LoggingFW.log(30000, this, StringDecoder.decode("") + exp.getMessage() ) ;
			}
		}else{
			String txt = mesg.getText();
			if( LoggingFW.isDebugEnabled(this)){
				LoggingFW.log(10000, this, StringDecoder.decode("") + txt + StringDecoder.decode("") ) ;
			}
			// Builds the new header block as a prefix plus the trimmed envelope, CRLF, then the
			// trimmed original headers; for example, an envelope of " a@x " becomes a first line
			// ending in "a@x".
			String headers = Mailer.getHeaderSection(txt) ;
			String modified = StringDecoder.decode("") + envelop.trim() + "\r\n" +  headers.trim() ;
			mesg.setHeaderBlock(modified);
			if( LoggingFW.isDebugEnabled(this)){
				LoggingFW.log(10000, this, StringDecoder.decode("") + modified + StringDecoder.decode("") ) ;
			}
			// Delivery is asynchronous, so deliverTo returns before any send outcome is known.
			sendInBackground(mesg);
		} 
	}
	
	private void sendInBackground(MailMessage2 msg ){
		// The full message text; it is also passed to resendMessage as that method's second
		// argument.
		final String idn = msg.getText();
		// The text must contain the searched substring; otherwise an error with a stack trace is
		// logged and the message is neither sent nor spooled.
		if( idn.indexOf("")==-1){
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable()) ;
			return ;
		}
		// Create a copy so that the original stays intact
		final MailMessage2 copy  = new MailMessage2(msg.getBytes()) ;
		
		Runnable r = new Runnable(){
			@Override
			public void run() {
				// Keep the current header block so it can be restored before spooling
				String txt = copy.getText();
				
				try {
					if( resendMessage(copy.getBytes(), idn ) ) return ;  // It was sent using the application's SMTP server
			
					// Fallback when the application server was not used or declined. If this
					// returns without throwing, the message is not spooled.
					Mailer.deliverMessage(EMPTY, copy, false) ;
				} catch (Exception e) {
					LoggingFW.log( 10000, this,  StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") ) ;
				
					// Puts back the header block read at the start of the run before writing the
					// copy to disk.
					copy.setHeaderBlock(txt);
					spoolMessage(copy);
				}
			}
		} ;
		
		// Each message gets its own thread; nothing limits how many run at once.
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Return a string with current status of the spooled entries
	 */
	@Override
	public String getStatus() {
		StringBuffer mitem = new StringBuffer (4096) ;
		// Emits one CRLF-terminated line per record with the count, the file name and the
		// formatted last-attempt time, in HashMap iteration order.
		for( Iterator<PendingRecord> it = entries.values().iterator() ; it.hasNext() ; ){
			PendingRecord rec = it.next() ;
			mitem.append( StringDecoder.decode("")).append(rec.count).append( StringDecoder.decode("")).append(rec.key).append( StringDecoder.decode("")).append(FileUtils.formatTimestamp(rec.timestamp)).append( "\r\n" ) ;
		}
		return mitem.toString();
	}
	/*
	 *  Delete any file whose time stamp is older than (MaxRetries * RetentionMins) minutes plus one hour
	 */
	private boolean deleteIfExpired(File f) {

		if( f.getName() == null ) return false ;
		
		// Get the file time stamp first. It is the part of the name between the first '-' and the first '.'
		String nm = f.getName() ;
		// The timestamp is read from the file name, not from the file system. For example,
		// "a-1000.x" yields 1000.
		int pos1=nm.indexOf('-') ;
		int pos2=nm.indexOf('.') ;
		if( pos1 != -1 && pos2 != -1 ){
			String com = nm.substring(pos1+1, pos2) ;
			try{
				long n = Long.parseLong(com);
				long lastModified = n ;
				// With the defaults of 30 retries and 30 minutes, the window is 54,000,000 plus
				// 3,600,000 ms, which is 16 hours. The arithmetic is done in long because both
				// fields are long.
				if( lastModified < ( System.currentTimeMillis() - ( maxRetries * retentionMinutes * 60000 + 60 * 60000 /* for 1 hour */ ) ) ){
					LoggingFW.log(30000, this, StringDecoder.decode("") + f.getName() + StringDecoder.decode("")) ;
					// The result of delete is ignored; the method reports true even if the file
					// remains.
					f.delete() ;
					return true;
				}
			}catch( NumberFormatException exp ){
				
			}
		}
		return false;
		
	}
	@Override
	public String getName3() {
		return StringDecoder.decode("");
	}

	public int countSpooledFiles() {

		PrefixFilter fileFilter = createFileFilter();

		// Check if there are any files to process
		File spoolAreaAbs = new File( AppPaths.getInstance().getPath(2)) ;
		// listFiles returns null when the folder is missing or cannot be read, which is reported
		// as zero.
		File[] fileList = spoolAreaAbs
				.listFiles(fileFilter);

		if( fileList != null )
			return fileList.length;
		else
			return 0;
	}

	private PrefixFilter createFileFilter() {
		PrefixFilter pf = new PrefixFilter();
		// Both countSpooledFiles and resendSpool use this prefix, so they see the same set of
		// files.
		pf.setPrefix(StringDecoder.decode("")) ;

		return pf;
	}

	
	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public void pause() {
		// Called from the constructor, so the trace records the stack at singleton creation.
		creationTrace = FileUtils.stackTraceOf(new Throwable()) ;
		ListenerRegistry.getInstance().register(this);
	}

	@Override
	public void cancel() {
		ListenerRegistry.getInstance().unregister(this) ;
	}
	@Override
	public String getSource() {
		return StringDecoder.decode("") + entries.size() + StringDecoder.decode("");
	}

	@Override
	public int getPriority() {
		// The priority equals the number of tracked entries, so it grows as more files are
		// pending.
		return entries.size() ;
	}
	
	/*
	 * Retries delivery of the spooled files. Errors are logged and not thrown.
	 */
	final void resendSpool() {

		// List the inbound files
		File spoolAreaAbs = new File( AppPaths.getInstance().getPath(2) ) ;
		LoggingFW.log(10000, this, StringDecoder.decode("") + spoolAreaAbs.getAbsolutePath() ) ;
		File[] fileList = spoolAreaAbs .listFiles(createFileFilter());
		// A missing or unreadable spool folder ends the pass without error.
		if( fileList == null ) return ;
		
		// Process each file, in no particular order
	
		long startSpool = System.currentTimeMillis() ;
		File f=null;
		for (int i = 0; i < fileList.length; i++) {
			f = fileList[i];
			
			// Check the retention and retries
			PendingRecord rec = entries.get(f.getName() ) ;
			
			// A file is due if it has no record or its last attempt was at least retentionMinutes
			// ago. For example, with 30 minutes and a last attempt 20 minutes ago, the file is
			// skipped this pass.
			if( rec == null || rec.timestamp <= System.currentTimeMillis() - retentionMinutes * 60000 ){
				// It may not be expired, find out
				if( deleteIfExpired(f) ){
					if( LoggingFW.isDebugEnabled(logSource) ){
						LoggingFW.log(10000, logSource, StringDecoder.decode("") + f.getName() + StringDecoder.decode("")) ;
					}
					continue ;
				}else{
					// Do nothing
				}
			}else{
				/// It was previously tried. Don't do anything
				if( LoggingFW.isDebugEnabled(logSource) ){
					LoggingFW.log(10000, logSource, StringDecoder.decode("") + f.getName() + StringDecoder.decode("") + retentionMinutes + StringDecoder.decode("")) ;
				}
				continue ;
			}
				
			if( rec == null ){
				// A fresh record starts with count 0, unlike spoolMessage, which starts at 1.
				rec = new PendingRecord() ;
			}
			
			// Records from spoolMessage start at 1 and grow by one after each failed retry. With
			// maxRetries 30, the file is therefore dropped on the pass after its 30th failed
			// retry, when the count is 31.
			if( rec.count > maxRetries ){
				
				LoggingFW.log( 10000, logSource, StringDecoder.decode("") + f + StringDecoder.decode("") ) ;
				
				// Issue bounce notice because the file is being deleted
				if( notifyOnFailure ){
					try {
						// The code -1 makes sendBounceNotice skip its SMTP-code text, leaving only
						// the reason.
						sendBounceNotice(FileUtils.readFileAsString( fileList[i]), -1, StringDecoder.decode(""), fileList[i].getName()) ;
					} catch (FileNotFoundException e) {
						LoggingFW.log(40000, this, e.getMessage()) ;
					} catch (IOException e) {
						LoggingFW.log(40000, this, e.getMessage()) ;
					}
				}
				if( LoggingFW.isDebugEnabled(logSource) ){
					LoggingFW.log(10000, logSource, StringDecoder.decode("") + fileList[i].getName() + StringDecoder.decode("") + maxRetries + StringDecoder.decode("")) ;
				}
				// The entry is removed even if the delete below fails. Such a file stays on disk
				// and gets a new record on the next pass.
				entries.remove(fileList[i].getName());
				if( !fileList[i].delete()){
					LoggingFW.log( 30000, this, StringDecoder.decode("") + fileList[i].getName() ) ;
				}
				continue;				
			}
			byte[] data ;
			try {	
				
				
				data = FileUtils.readFileBytes(f);
				LoggingFW.log(10000, this, StringDecoder.decode("") + fileList[i].getName());
				
				if( LoggingFW.isDebugEnabled(logSource) ){
					LoggingFW.log(10000, logSource, StringDecoder.decode("") + fileList[i].getName() );
				}	
				MailMessage2 msg = new MailMessage2( data );
				// Same two-stage send as the background path: the application server first, then
				// Mailer.deliverMessage.
				if( ! resendMessage(data, msg.getText()) ) // It was not sent through the application SMTP server
					Mailer.deliverMessage(EMPTY,msg, false) ;
				
			
				LoggingFW.log(10000, this, StringDecoder.decode("") +fileList[i].getName());
				
				if( LoggingFW.isDebugEnabled(logSource) ){
					LoggingFW.log(10000, logSource, StringDecoder.decode("") + fileList[i].getName() + StringDecoder.decode(""));
				}
				// Success removes both the file and its record, and continue skips the attempt
				// update below.
				if( ! fileList[i].delete() ){
					LoggingFW.log(30000, this, StringDecoder.decode("") +fileList[i].getName() );
				}
				entries.remove(fileList[i].getName());
				continue;
				
			} catch (IOException e) {
				// A read failure is logged and then counted as an attempt by the update after the
				// catch blocks.
				LoggingFW.log(40000, this, e.getMessage() ) ;
			} catch( JavaMailWrapperSendException exp ){
				// Severity 1 is handled as permanent: no further retries, an optional bounce
				// carrying the server's SMTP code, and the file is deleted.
				if( exp.getSeverityLevel() == 1) {  // Permanent failure
					// Delete the file
					entries.remove(fileList[i].getName()) ;
					LoggingFW.log(10000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + exp.getMessage() ) ;
					if( LoggingFW.isDebugEnabled(logSource) ){
						LoggingFW.log(10000, logSource, StringDecoder.decode("") + fileList[i].getName() + StringDecoder.decode("") + exp.getMessage() ) ;
					}
					
					// Issue bounce notice because the file is being deleted
					if( notifyOnFailure ){
						try {
							sendBounceNotice(FileUtils.readFileAsString( fileList[i]), exp.getSmtpReturnCode(), exp.getMessage(), fileList[i].getName() ) ;
						} catch (FileNotFoundException e) {
							LoggingFW.log(40000, this, e.getMessage()) ;
						} catch (IOException e) {
							LoggingFW.log(40000, this, e.getMessage()) ;
						}
					}
					if( !fileList[i].delete()){
						LoggingFW.log( 30000, this, StringDecoder.decode("") + fileList[i].getName() ) ;
					}
					continue;
				}else {// temporary failure ; keep the file and try later
					
					LoggingFW.log( 10000, logSource, StringDecoder.decode("") + f + StringDecoder.decode("") + rec.count + StringDecoder.decode("") + exp.getMessage() ) ;
				}
			}catch( Exception exp ){
				
				// Any other failure is logged and counted as a normal failed attempt.
				LoggingFW.log( 10000, logSource, StringDecoder.decode("") + f + StringDecoder.decode("") + rec.count + StringDecoder.decode("") + exp.getMessage() ) ;
				
			}

			// Records the attempt. The new timestamp makes the check near the top of the loop skip
			// this file for the next retentionMinutes.
			rec.count++ ;
			rec.key = f.getName() ;
			rec.timestamp = System.currentTimeMillis();
			if( LoggingFW.isDebugEnabled(logSource) ){
				LoggingFW.log(10000, logSource, StringDecoder.decode("") + f.getName() + StringDecoder.decode("") + rec.count ) ;
			}	
			entries.put(rec.key, rec) ;
		}

		if( LoggingFW.isDebugEnabled(logSource) ){
			LoggingFW.log(10000, logSource, StringDecoder.decode("") + (System.currentTimeMillis() - startSpool) + StringDecoder.decode("")) ;
		}

	}
	/*
	 * Send a bounce notice to the sender of the original message
	 */
	private void sendBounceNotice(String original, int errorCode, String reason, String retryFileName) {	
		// Holds the placeholder values that fillTemplate substitutes into the bounce text.
		Hashtable values = new Hashtable(5) ;
		File templateFolder = new File(MessageSpool.spoolFolder) ;
		if( ! templateFolder.exists() )
			FileUtils.createDirectory(templateFolder, StringDecoder.decode(""));
		
		// If the template folder still does not exist after the attempt to create it, no bounce is
		// sent.
		if( ! templateFolder.exists() ){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return ;
		}
		
		Mailer mailer = new Mailer();
		// The original text is reparsed as a MIME message so its headers and sender can be read.
		MimeMessage msg = mailer.toMimeMessage(original.getBytes());
		String xrth = null ;
		
		try{
			xrth = msg.getHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		}catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage(), e ) ;
		}
		// A specific header whose value matches a fixed string, ignoring case, suppresses the
		// bounce.
		if( xrth != null && xrth.equalsIgnoreCase(StringDecoder.decode("")) ) return ;
	
		String sender = null ; 
		try{
			// A null sender becomes an empty string, so the check below ends the method for
			// messages without a sender.
			sender = msg.getSender() == null ? "" : msg.getSender().toString();
		}catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage(), e ) ;
		}
		
		// Ignore messages without a sender
		if( sender == null || sender.trim().length() == 0 ){
			LoggingFW.log(10000, this,StringDecoder.decode("")) ;
			return ;
		}
		
		try{
			
			String hdrs[] = null ;
			// The mere presence of this header suppresses the bounce.
			if (( hdrs = msg.getHeader(StringDecoder.decode(""))) != null ){
				return ;
			}
		}catch( MessagingException e ){
			LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage()) ;
		}
	
		Address[] recips = null ;
		try{
			// Recipients come from a header if it parses; otherwise from all recipients of the
			// message. With none, no bounce is sent.
			if( (recips = Mailer.parseAddresses(msg.getHeader(""))) == null ){
				recips = msg.getAllRecipients() ;
			}
			if( recips == null ) return ;
		}catch( MessagingException e ){
			LoggingFW.log(10000, this,StringDecoder.decode("") + retryFileName ) ;
			return ;
		}
		
		// Get a separated string of recipients
		StringBuffer recips2 = new StringBuffer() ;
		// Joins the recipients with a separator, appends a suffix and stores the result as one
		// template value.
		for( int i = 0 ; i < recips.length ; i++ ){
			if( i != 0 ) recips2.append("");
			recips2.append(recips[i].toString()) ; 
		}
		recips2.append( StringDecoder.decode("")) ;
		values.put( "", recips2.toString()  ) ;
		
		
		String errorString =  reason;
		
		// Only positive codes add text. For 421 and 221 the added text includes the domain that
		// Mailer.extractDomain takes from the sender; other listed codes add a fixed phrase.
		if( errorCode > 0 ){
			errorString += StringDecoder.decode("") + errorCode + StringDecoder.decode("") ;
			if( errorCode == 421 ){
				errorString += Mailer.extractDomain(sender) + StringDecoder.decode("") ;
			}else if( errorCode == 450 ){
				errorString += StringDecoder.decode("") ;
			}else if( errorCode == 550 ){
				errorString += StringDecoder.decode("") ;
			}else if( errorCode == 451 ){
				errorString += StringDecoder.decode("") ;
			}else if( errorCode == 452 ){
				errorString += StringDecoder.decode("") ;
			}else if( errorCode == 552 ){
				errorString += StringDecoder.decode("") ;
			}else if( errorCode == 553 ){
				errorString += StringDecoder.decode("") ;
			}else if( errorCode == 553 ){
				errorString += StringDecoder.decode("") ;
			}else if( errorCode == 221 ){
				errorString += StringDecoder.decode("") + Mailer.extractDomain(sender) + StringDecoder.decode("") ;
			}
		}
		values.put( StringDecoder.decode(""),  errorString) ;
		
		// Get the headers.
		StringBuffer matches = new StringBuffer( "" );
		Enumeration enumx;
		String hdr, test ;
		String pattern1 = StringDecoder.decode("") ;
		String pattern2 = StringDecoder.decode("") ;
		String pattern3 = StringDecoder.decode("") ; 
		String pattern3a = StringDecoder.decode("") ;
		String pattern3b = StringDecoder.decode("") ;
		String pattern4 = StringDecoder.decode("") ; 
		String pattern5 = StringDecoder.decode("") ;
		String pattern6 = StringDecoder.decode("") ;
		
		try {
			// Each header line is uppercased and trimmed, then kept if it starts with any of the
			// eight prefixes; kept lines are wrapped and concatenated.
			for( enumx = msg.getAllHeaderLines(); enumx.hasMoreElements() ; ){
				hdr = (String) enumx.nextElement();
				
				test = hdr.toUpperCase().trim() ;
				if( test.startsWith(pattern1) || test.startsWith(pattern2) ||test.startsWith(pattern3) 
						 || test.startsWith(pattern3a) ||test.startsWith(pattern3b) || test.startsWith(pattern4) 
						 || test.startsWith(pattern5) || test.startsWith(pattern6) ){
					matches.append( StringDecoder.decode("") + hdr + StringDecoder.decode("") );
				}
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() ) ;
		}
		
		// With no matching header lines, a default value fills the placeholder.
		if( matches.length() > 0 )
			values.put(StringDecoder.decode(""), matches.toString()) ;
		else
			values.put(StringDecoder.decode(""), StringDecoder.decode("")) ;
		
		// A config flag controls whether body text is included. For example, a 400-character body
		// is cut to its first 250 characters plus a suffix.
		if( AppConfig.getInstance().getBooleanValue(StringDecoder.decode("") ) ) {
			String body = Mailer.extractBodyText(msg) ;
			if( body!= null && body.length()> 250 ){
				body = body.substring(0,250) ;
				body += StringDecoder.decode("");
			}
			values.put("", body ) ;
		}else
			values.put("", ""); 

		
		// 2. Get the bounce message - bytes
		String bounceText = FileUtils.fillTemplate( spoolFolder, values) ;
		
		String domainName = AppConfig.getInstance().getStringValue( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		StringBuffer headers = new StringBuffer(1024) ;
		String postMaster = "";
		
		// Prepare the SMTP header
		headers.append( StringDecoder.decode("")).append(postMaster).append("\r\n");
		headers.append(StringDecoder.decode("")).append(domainName).append("\r\n");
		headers.append(StringDecoder.decode("")).append("\r\n");
		headers.append(StringDecoder.decode("")).append( sender ).append("\r\n"); ; // The sender should be the From address

		// The blank line separates headers from body; the whole text is trimmed before sending.
		String msgText = headers.toString() + "\r\n\r\n" + bounceText ;
		
		try {
			// The bounce goes to the original sender; a send failure is only logged.
			Mailer.sendMessage( new MailMessage2(msgText.trim().getBytes() ), sender, EMPTY );
			LoggingFW.log(10000, this, StringDecoder.decode("") + sender + StringDecoder.decode("") + sender +StringDecoder.decode("") + recips2 + StringDecoder.decode("") + (msg.getSubject() == null ? StringDecoder.decode("") : msg.getSubject()) );
		} catch( Exception exp ){
			LoggingFW.log(10000, this, StringDecoder.decode("") + exp.getMessage() + StringDecoder.decode("") + sender +StringDecoder.decode("")   + recips2 ) ;
		}
			
	}

	/**
	 * Gets the target for this job. This is the stack trace recorded when this job was registered
	 */
	@Override
	public String getTarget() {
		// Returns an empty string if pause has not yet recorded a trace.
		return (creationTrace == null ? EMPTY : creationTrace );
	}
	@Override
	public void resume() {
	}

	/**
	 * Starts the thread that drives all retries. Each pass reloads the settings (default 30 for
	 * both numbers), runs resendSpool, then sleeps one minute.
	 */
	private void startConfigRefresher() {
		
		Runnable r = new Runnable() {

			@Override
			public void run() {
				LoggingFW.log(20000,this, StringDecoder.decode("") ) ;
				LoggingFW.log(10000,this, StringDecoder.decode("")  ) ;
				LoggingFW.log(10000,this, StringDecoder.decode("")  ) ;
				
				while( true ){
					
					// Refresh the setting
					retentionMinutes = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 30 ) ;;
					maxRetries = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 30) ; ;
					notifyOnFailure = ! AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) ;
					
					LoggingFW.log(10000,this, StringDecoder.decode("") ) ;
				
					// Resend the spooled messages
					resendSpool() ;
					
					// Sleep for 1 min
					try{
						// An interrupt is ignored and the loop continues, so this thread runs for
						// the life of the process.
						Thread.sleep( 60 * 1000 ) ;
					}catch( InterruptedException exp  ){
						
					}
				}
			}
			
		} ;
		Thread t = new Thread(r);
		t.start();
	}
	
	private boolean resendMessage(byte[] buffer, String recipient) {
		// When this config flag is off, the method returns false and callers fall back to
		// Mailer.deliverMessage.
		boolean send2SMTPServer = AppConfig.getInstance().getBooleanValue("");
		
		// Send the data to the application SMTP server
		if( ! send2SMTPServer ) return false;
		int n ;
		Mailer mailer = BaseRequestHandler.getMailer();
		try {
			MimeMessage msg = mailer.toMimeMessage(buffer) ;
			// Each value of this header becomes one recipient address. An invalid address throws
			// AddressException, a MessagingException, so it is logged and the method returns
			// false.
			String rcptPool[]= msg.getHeader("");
			InternetAddress torecips[] = new InternetAddress[rcptPool.length] ;
			for( n = 0 ; n < rcptPool.length ; n++ ){
				torecips[n] = new InternetAddress(rcptPool[n]);  
			}
			// The result of sendMimeMessage decides whether callers skip the fallback delivery.
			if( mailer.sendMimeMessage(msg, torecips ) ) return true ; else return false ;
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")  + e.getMessage() ) ;
			
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")  + e.getMessage() ) ;
			
		}
		return false;
	}

	/*
	 * Write the message to the spool folder and register it as a pending entry
	 */
	private String spoolMessage(MailMessage2 msg) {
		// Requires the same substring check as sendInBackground; otherwise a warning is logged,
		// nothing is written, and an empty name is returned.
		if( msg.getText().indexOf("") == -1 ){
			LoggingFW.log(30000, this, StringDecoder.decode("")) ;
			return "";
		}
		int id = PersistentCounter.getInstance().nextValue(StringDecoder.decode("")) ;
		// The name combines the next counter value and the current time in milliseconds, so names
		// stay distinct across restarts.
		String fileName = String.valueOf(id) + "" + System.currentTimeMillis() + StringDecoder.decode("") ;
		File file ;
		FileUtils.writeBytes(file = new File(AppPaths.getInstance().getPath(2), fileName), msg.getBytes()) ;
		// Saved after the file is written so the used counter value persists.
		PersistentCounter.getInstance().save() ;
		PendingRecord rec = new PendingRecord() ;
		// The count starts at 1 because the background attempt has already failed. The current
		// timestamp makes the first retry wait retentionMinutes.
		rec.count = 1 ;
		rec.key = file.getName() ;
		rec.timestamp = System.currentTimeMillis() ;
		entries.put(rec.key, rec) ;
		return fileName;
	}
	
}
