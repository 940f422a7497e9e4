package com.velronia.smtpgateway.queue;

import com.velronia.commons.cache.StaticCache;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * Queue of outbound mail messages. Messages that cannot be sent live are 
 * written as files into the queue directory, where a background thread 
 * retries sending them.
 * This class also implements StaticCache and registers itself with the 
 * CacheRegistry.
 */
public final class OutboundMailQueue implements StaticCache {
	
	/**
	 * This is a singleton class - so one instance will do!!
	 */
	private static OutboundMailQueue instance = null;
	
	/**
	 * The queue directory is in the data folder of the application under 
	 * the directory name "OutboundMailQueue". 
	 */
	static String queueDirectory = StaticConfig.getInstance().getDataFolder() + "OutboundMailQueue";
	
	/**
	 * This map stores the failed files by name, with their failure count and last processing time.
	 */
	HashMap entries;
	
	/**
	 * retryInterval value is read from the application config file. The key is 
	 * "SmtpRetryInterval" and the default value is 30. The value is in minutes. 
	 */
	long retryInterval = 30;

	/**
	 * Default value is 30 times. After these many failures, a file will be deleted.
	 */
	long retryCount = 30;
	
	/**
	 * This flag with a default of false will control whether a non delivery report should be sent or not. 
	 */
	boolean ndrEnabled = false;
	
	/**
	 * This file will have paramater substitution specified in it. 
	 */
	private static final String ndrFilePath = StaticConfig.getInstance().getConfigFolder() + "NDR.txt";
	
	/**
	 * Singleton class will not allow someone to create an object of this
	 * class.
	 */
	private OutboundMailQueue() {

		// retryInterval and retryCount still hold their field defaults here; the flusher thread
		// overwrites them from the application config at the start of every pass.
		LoggingFW.log(10000, this, "SMTP retry Interval = " + retryInterval + ", retry count = " + retryCount);
		
		File f = new File(queueDirectory);
        if (!f.exists()) {
            // A failed mkdir is only logged; construction continues and the flusher thread is
            // still started.
            if (!f.mkdir()) {
                LoggingFW.log(40000, this, "Unable to create Outbound Queue Directory. Will not be able to send any out bound email messages.");
            }
        }
		
		entries = new HashMap();
		
		TGlob.getStackTrace(new Throwable());
		CacheRegistry.getInstance().register(this);
		
		// entries must be assigned before this thread starts, because the flusher reads and writes
		// it from its first pass on.
		Runnable r = new QueueFlusher(this);
		new Thread(r).start();
	}
	

	/**
	 * Checks if the file is older then 1 hour + the retry count multiplied by the retry interval.
	 * If is older, then it deletes it from the disk, and returns true, false otherwise. 
	 *  
	 * @param file
	 */
	final boolean deleteIfExpired(File file) {
		if (file.getName() == null) {
			return false;
		}
		
		// Queue files are named "<sequence>-<millis>.eml" by LiveSendTask, so the text between the
		// first dash and the first dot is the creation time; "42-123456.eml" gives 123456.
		int dashPos = file.getName().indexOf('-');
		int dotPos =  file.getName().indexOf('.');
		// Names without a dash or a dot are never treated as expired and stay in the normal retry
		// cycle.
		if (dashPos == -1 || dotPos == -1) {
			return false;
		}
		String sTime = file.getName().substring(dashPos + 1, dotPos);
		try {
			long time = Long.parseLong(sTime);
			
			// The age limit is retryCount * retryInterval minutes plus one hour, in milliseconds;
			// with the defaults 30 * 30 = 900 minutes + 60 = 960 minutes, which is 57,600,000 ms.
			if (time < System.currentTimeMillis() - (retryCount * retryInterval * 60 * 1000 + 1 * 60 * 60 * 1000)) {
				LoggingFW.log(30000, this, "Deleting the file " + file.getName() + " as it is too old");
				file.delete();
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			// A non-numeric time part leaves the file in place as not expired.
			return false;
		}
	}
	
	/**
	 * This method returns an instance of this class. Since this is a singleton class,
	 * this method will return the same object of this class as created when was first called. 
	 * 
	 */
	public static OutboundMailQueue getInstance() {
		// The first call creates the instance, which registers it with the CacheRegistry and
		// starts the flusher thread.
		if (instance == null) {
			instance = new OutboundMailQueue(); 
		}
		return instance;
	}
	
	/**
	 * This method returns the number of files in the queue. This can be taxing on the system 
	 * depending on number of files in the queue.
	 * 
	 * @return int 
	 */
	public static int countQueuedFiles() {
        File f = new File(queueDirectory);

        // listFiles returns null when the directory is missing or cannot be read; that counts as
        // an empty queue.
        File[] files = f.listFiles(new EmlFileFilter());
        if (files != null) {
            return files.length;
        } else {
            return 0;
        }
	}
    
    /**
     * If no recipient is given, this method reads the X-SMRecipient addresses 
     * (or the To and Cc addresses when there is none) from the message and calls 
     * itself once for each address. Otherwise the X-SMRecipient header of the 
     * message is set to the given recipient and the message is sent live in a 
     * separate thread; if that fails, the message is written to the queue.  
     * 
     * @param msg RawMessage
     * @param recipient String 
     */
    public void pushInQueue(RawMessage msg, String recipient) {
    	// With no recipient the message is fanned out: each address found causes one recursive
    	// call with a non-empty recipient, and therefore its own live send attempt.
    	if (recipient == null || recipient.length() <= 0) {
    		try {
        		InternetHeaders ih = new InternetHeaders(TGlob.strToInputStream(msg.getHeaderBlock()));
        		
        		Address[] toAddr = null;
        		Address[] ccAddr = null;
        		
        		// X-SMRecipient takes precedence; To and Cc are read only when it is absent, so Cc
        		// is ignored whenever X-SMRecipient is present.
        		if ((toAddr = SmtpMailer.toAddresses(ih.getHeader("X-SMRecipient"))) == null) {
        			toAddr = SmtpMailer.toAddresses(ih.getHeader("To"));
        			ccAddr = SmtpMailer.toAddresses(ih.getHeader("Cc"));
        		}
        		
		        if (toAddr != null) {
	    	        for (int i = 0; i < toAddr.length; i++) {
	    	        	// A parse failure or a cast failure is caught below and ends the fan-out;
	    	        	// addresses handled before that have already been pushed.
	    	        	pushInQueue(msg, ((InternetAddress) toAddr[i]).getAddress());
	    	        }
		        }
		        if (ccAddr != null) {
	    	        for (int i = 0; i < ccAddr.length; i++) {
	    	        	pushInQueue(msg, ((InternetAddress) ccAddr[i]).getAddress());
	    	        }
		        }
    		} catch (Exception e) {
				LoggingFW.log(30000, this, "Unable to parse message headers. " + e.getMessage());
				return;
			}
    		return;
    	}

    	// msg is changed in place and reused by every call of the fan-out loop, so this header
    	// block may already carry the recipient of the previous call.
    	String sHeader = msg.getHeaderBlock();
    	
        if (LoggingFW.isDebugEnabled(this)) {
        	LoggingFW.log(10000, this, "PushInQueue before header removal = [" + sHeader + "]");
        }
        
        // Remove all old recipients...
        sHeader = SmtpMailer.stripRecipientHeader(sHeader);
        
    	// now update the headers of this structure. 
        StringBuffer entireHeader = new StringBuffer("X-SMRecipient: ");
    	// The new recipient line goes first, followed by the remaining headers with surrounding
    	// whitespace trimmed.
    	entireHeader.append(recipient.trim());
    	entireHeader.append("\r\n");
    	entireHeader.append(sHeader.trim());
    	
    	msg.replaceHeaders(entireHeader.toString());
    	
        if (LoggingFW.isDebugEnabled(this)) {
            LoggingFW.log(10000, this, "PushInQueue header = [" + entireHeader + "]");
        }
                
        // The header block is read back after replaceHeaders so the check tests what msg actually
        // holds.
        sHeader = msg.getHeaderBlock();
        if (sHeader.indexOf("X-SMRecipient") != -1) {
        	// Try to send this message live if possible
            RawMessage sendLiveMsg = new RawMessage(msg.getBody());
            LiveSendTask lst = new LiveSendTask(this, sendLiveMsg);
            // The caller never sees a send failure; queueing on failure happens inside the task's
            // own thread.
            new Thread(lst).start();
            return;
        }
        LoggingFW.log(40000, this, "Pushing email to queue but no X_SMRecipient is found. ", new Throwable());
    }
    
    /**
     *  This method is called when an error occurs in sending a message. It generates a 
     *  non-delivery report from the NDR template and sends it to the sender of the failed 
     *  message. The report contains the intended recipients, the reason of the failure and 
     *  a subset of the headers of the failed message. No report is sent for a message that 
     *  is itself a notification.
     */
    final void sendNonDeliveryReport(String message, int smtpError, String errorMessage, String fileName) {
        String sender = "";
        Hashtable ht = new Hashtable(5);
        File ftmp = null;
        
        ftmp = new File(ndrFilePath);
        // A missing template is only logged; the report is still built and includeFile is called
        // with this path.
        if (!ftmp.exists()) {
        	LoggingFW.log(40000, this, "NDR file not found.");
        }

        SmtpMailer sm = new SmtpMailer();
        MimeMessage mm = sm.parseMessage(message.getBytes());

        
        String hdr = null;
        try {
            // getHeader with a delimiter joins repeated values, so two "true" headers give
            // "true,true", which does not suppress the report.
            hdr = mm.getHeader("X-SMNDR",",");
        } catch (MessagingException e1) {
            LoggingFW.log(30000, this, e1.getMessage(), e1);
        }
        
        if (hdr != null && hdr.equalsIgnoreCase("true")) {
            return;
        }
        
        // Check for sender address... 
        try {
            // getSender reads the Sender header, not From; a message carrying only From gets no
            // report.
            sender = mm.getSender() != null ? mm.getSender().toString() : ""; 
        } catch (MessagingException e1) {
            LoggingFW.log(30000, this, e1.getMessage(), e1);
        }
        if (sender == null || sender.trim().length() == 0) {
            LoggingFW.log(10000, this, "Wanted to send non-delivery-report but no FROM found of the undelivered message");
            return;
        }
        
        // A message carrying the X-SMNotify header is a notification itself, so no NDR is created for it. 
        try {
            // Reports built below carry X-SMNotify, so a report that itself fails never triggers
            // another report.
            String[] shtmp = mm.getHeader("X-SMNotify");
            if (shtmp != null) {
                return;
            }
        } catch (MessagingException e1) {
            LoggingFW.log(10000, this, " Cannot get X-SMNotify header " + e1.getMessage());
        }
        
        // Ensure the X-SMRecipient is found
        Address[] ch = null;
        try {
			ch = SmtpMailer.toAddresses(mm.getHeader("X-SMRecipient"));
			if (ch == null) {
				// Without X-SMRecipient, all recipient headers of the message are listed instead;
				// with none at all no report is sent.
				ch = mm.getAllRecipients();
			}
			if (ch == null) {
				return;
			}
		} catch (MessagingException e) {
			LoggingFW.log(10000, this, "Recipient list is null in file " + fileName);
			return;
		}
        StringBuffer sb = new StringBuffer();        
        for(int i = 0; i < ch.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(ch[i].toString());
        }
        // Two recipients give "a@x, b@y ."
        sb.append(" .");
        ht.put("Recipient", sb.toString());

        String smError = errorMessage;
        // The flusher passes -1 when the retry count is exhausted, so no "Remote host said" text
        // follows. With 550 and message "m" the result is "m\nRemote host said: 550  Requested
        // mail action not taken: mailbox unavailable".
        if (smtpError > 0) {
        	smError += "\nRemote host said: " + smtpError + " ";
        }
        
        // Append a description of the SMTP reply code 
        if (smtpError == 421) {
        	smError += SmtpMailer.getDomain(sender) + " Service not available";
        }
        else if (smtpError == 450) {
        	smError += " Requested mail action not taken: mailbox unavailable";
        }
        else if (smtpError == 550) {
        	smError += " Requested mail action not taken: mailbox unavailable";
        }
        else if (smtpError == 451) {
        	smError += " Requested action aborted: error in processing";
        }
        else if (smtpError == 452) {
        	smError += " Requested action not taken: insufficient system storage";
        }
        else if (smtpError == 552) {
        	smError += " Requested mail action aborted: exceeded storage allocation";
        }
        else if (smtpError == 553) {
        	smError += " Requested action not taken: mailbox name not allowed";
        }
        else if (smtpError == 553) {
        	smError += " Transaction failed";
        }
        else if (smtpError == 221) {
	    	smError += " " + SmtpMailer.getDomain(sender) + " Service closing transmission channel";
	    }
        
        ht.put("Reason", smError);
        
        // Collect the main headers of the failed message
        StringBuffer headerSubset = new StringBuffer("");
        try {
            Enumeration enm = mm.getAllHeaderLines();
            for(;enm.hasMoreElements();) {
                String str = (String) enm.nextElement();
                // Matching is by prefix on the upper-cased line, so any header whose name starts
                // with one of these words is copied, indented by one space and ended with CRLF.
                String compareStr = str.toUpperCase().trim();

                String insertIn = "";
                if (compareStr.startsWith("RETURN-PATH")) {
                	insertIn = " " + str + " \r\n";;
                }
                else if (compareStr.startsWith("FROM")) {
                    insertIn = " " + str + " \r\n";;
                }
                else if (compareStr.startsWith("RECEIVED")) {
                    insertIn = " " + str + " \r\n";;
                }
                else if (compareStr.startsWith("DATE")) {
                    insertIn = " " + str + " \r\n";;
                }
                else if (compareStr.startsWith("SUBJECT")) {
                    insertIn = " " + str + " \r\n";;
                }
                else if (compareStr.startsWith("TO")) {
                    insertIn = " " + str + " \r\n";;
                }
                else if (compareStr.startsWith("BCC")) {
                    insertIn = " " + str + " \r\n";;
                }
                else if (compareStr.startsWith("CC")) {
                    insertIn = " " + str + " \r\n";;
                }
                headerSubset.append(insertIn);
            }
        } catch (MessagingException e) {
            LoggingFW.log(40000, this, "Message Header cannot be extracted " + e.getMessage());
        }
        // The template always gets a Header value, even when nothing matched or reading the
        // headers failed.
        if (headerSubset.length() > 0) {
        	ht.put("Header", headerSubset.toString());
        } else {
        	ht.put("Header", "No Header Found");
        }
        
        // Optionally add the start of the body to the NDR, cut to 250 characters. 
        if (AppConfig.getInstance().getBooleanValue("sendBodyInNDR")) {
        	String mailBody = SmtpMailer.getMessageText(mm);
        	// A 300 character body becomes its first 250 characters followed by 16 dots.
        	if (mailBody != null && mailBody.length() > 250) {
                String sTmp = mailBody.substring(0,250);
                sTmp = sTmp + "................";
                mailBody = sTmp;
            }
        	ht.put("Message", mailBody);
        } else {
        	ht.put("Message", "");
        }

        // The template receives the keys Recipient, Reason, Header and Message.
        String ndr = TGlob.includeFile(ndrFilePath, ht);
        
        // When senderEmailForNdr is not configured, the report comes from "postmaster".
        String sender2 = AppConfig.getInstance().getStringValue("senderEmailForNdr", "postmaster");

        StringBuffer ndrheader = new StringBuffer(1024);
        
        // Build up the header of the NDR message
       	ndrheader.append("Subject:  Delivery Status Notification(FAILURE)").append("\r\n");
       	ndrheader.append("From: ").append(sender2).append("\r\n");
       	// This marker makes sendNonDeliveryReport skip this report if it ever fails and lands back
       	// here.
       	ndrheader.append("X-SMNotify: NDR").append("\r\n");
       	ndrheader.append("To: ").append(sender).append("\r\n");
        
        // The blank line separates the header block from the template text.
        String fullMessage = ndrheader.toString() + "\r\n\r\n" + ndr;
        
        try {
            // The report is tried once directly; a failure is only logged and the report is never
            // written to the queue.
            SmtpMailer.send(new RawMessage(fullMessage.trim().getBytes()), sender, "");
            LoggingFW.log(10000, this, " NDR sent successfully to " + sender + ". The message for which the NDR was generate was from " + sender + " and was not delivered to " + sb.toString() + " with Subject " + (mm.getSubject()==null?" [BLANK]":mm.getSubject())  );
        } catch(Exception e) {
            LoggingFW.log(10000, this,  "Unable to send NDR message live. Message: " + e.getMessage() + " . This NDR was intended for " + sender + " and was not delivered to " + sb.toString());
        }
            
        return;
    }
}
