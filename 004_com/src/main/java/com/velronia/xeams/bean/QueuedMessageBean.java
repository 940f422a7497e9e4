package com.velronia.xeams.bean;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * This bean represents an email message in the Queue Monitor.  
 */
public class QueuedMessageBean {
	
	// Basic info about email message
	private String sender;
	private String recipient;
	private String subject;
	private String fileName;
	
	// Dates
	private long queuedSince;
	private long lastSent;
	
	// Counts		
	private int failedAttempCount;
	private int failedAttemptCount;
	
	private boolean valid; // valid boolean to indicate if some of the info could be retrieved. This is useful when displaying corrupt messages. 
	
	private TimezoneOffsetCompute timezoneOffset;
	
	/**
	 * Get a bean for a given email file.
	 * 
	 * @param file email (eml) file
	 * @param request
	 */
	public QueuedMessageBean(File file, HttpServletRequest request){
		fileName = file.getName();
		queuedSince = file.lastModified();
		this.timezoneOffset = new TimezoneOffsetCompute(request);
		
		try {
			MailMessage2 mm = new MailMessage2(file);
			
			String headerBlock = mm.getHeaderBlock();
			InternetHeaders ih = new InternetHeaders(TGlob.strToInputStream(headerBlock));
			System.setProperty(StringDecoder.decode(""), "false");
			
			// Set the subject first
			subject = ih.getHeader("Subject", ",");
			if(subject == null){
				subject = "";
			}
			
			subject = MimeUtility.decodeText(subject); // First decode any encoded strings, ASCII strings will be left intact
			subject = StringEscapeUtils.escapeHtml(subject); // Escape all non-ASCII characters
			
			sender = ih.getHeader("From", ",");
			if(sender == null){
				// Sometimes the "From" header may not be available
				sender = ih.getHeader("X-SM_EnvelopeFrom", ",");
			}
			
			if(sender == null){
				// Fallback solution if there are any error
				sender = "Unknown";
			}else{
				// Try to parse the internet address.. if it fails... not a big deal
				try {
					sender = new InternetAddress(sender).getAddress();
				} catch (Exception e) {
					// Not a big deal
				}
			}  
	
			
			recipient = ih.getHeader("X-SMRecipient", ",");
			if(recipient == null){				
				recipient = ih.getHeader("", ",");
				// Try to parse the internet address.. if it fails... not a big deal
				try {
					recipient = new InternetAddress(recipient).getAddress();
				} catch (Exception e) {
					// Not a big deal
				}
			}			
			
			this.valid = true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			this.valid = false;
		}
	}	
	
	public int getFailedAttempCount() {
		return failedAttempCount;
	}

	public void setFailedAttempCount(int failedAttempCount) {
		this.failedAttempCount = failedAttempCount;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getSender() {
		return sender;
	}
	// Friendly dates
	public String getLastSentAsString() {
		if(lastSent == 0){
			return getQueuedSinceAsString();
		}else{
			return TGlob.formatDate(lastSent, timezoneOffset.getOffset());
		}
	}

	public long getQueuedSince() {
		return queuedSince;
	}

	public void setLastSent(long lastSent) {
		this.lastSent = lastSent;
	}

	public String getSubject() {
		return subject;
	}

	public String getQueuedSinceAsString() {
		return TGlob.formatDate(queuedSince, timezoneOffset.getOffset());
	}

	public long getLastSent() {
		return lastSent;
	}

	public boolean isValid() {
		return valid;
	}

	public String getFileName() {
		return fileName;
	}	

	public void setFailedAttemptCount(int failedAttemptCount) {
		this.failedAttemptCount = failedAttemptCount;
	}

	public int getFailedAttemptCount() {
		return failedAttemptCount;
	}



}
