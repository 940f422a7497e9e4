package com.velronia.xeams.readreceipt;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.net.mail.PlainToHtmlConverter;
import com.velronia.commons.net.mail.MessageTransformer;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.useragent.UserAgentInfo;
import com.velronia.commons.util.useragent.UserAgentParser;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.util.MailDeliverer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Read receipt handling.
 * 
 * Messages whose subject carries the configured read receipt tag get a link injected into their content. 
 * A pending entry, keyed by the message id, is kept in memory and persisted to a file in the configuration folder.
 * When the link is requested, a receipt built from a template is delivered to the mailbox stored with the entry 
 * and the entry is removed. Entries older than the retention period are not written back to the file.
 */
public class ReadReceiptManager {
	public final static String EMPTY = "";	
	
	int retentionDays;

	/**
	 * Hash table to store pending read receipt requests. After each request is completed, it gets deleted from the table 
	 */
	Map<Integer, ReceiptEntry> pending = new HashMap<Integer, ReceiptEntry>();

	private ReadReceiptManager() {
		this.retentionDays = TGlob.strToInt(System.getProperty("", unnamed.h.k("")), 10);
		this.loadFromFile();
	}

	/**
	 * Writes the pending entries to the storage file, skipping entries older than the retention period
	 */
	synchronized void saveEntries() throws IOException {
		
		Collection<ReceiptEntry> entries = this.pending.values();
		
		PrintWriter pw = new PrintWriter(this.getStorageFile());

		for (ReceiptEntry entry : entries) {
			
			// If the timestamp is older than X days ago.... do not save it!			
			if (entry.timestamp > TGlob.daysInFuture(-1 * this.retentionDays)) {
				pw.println(entry.encode());
			}
		}	
		
		pw.flush();
		pw.close();			
	}
	

	private static ReadReceiptManager instance = null;
	
	public static ReadReceiptManager getInstance() {
		if (ReadReceiptManager.instance == null) {
			ReadReceiptManager.instance = new ReadReceiptManager();
		}
		return ReadReceiptManager.instance;
	}
	
	
	/**
	 * Extracts text between configured tags
	 * 
	 * @param subjectToBeScanned
	 * @return
	 */
	public String extractSubject(String subjectToBeScanned) {
		String tags = AppConfig.getInstance().getReadReceiptSubject();

		if (subjectToBeScanned == null) {
			return null;
		}

		if (tags == null || tags.trim().isEmpty()) {
			return null;
		}

		if (tags.equals(unnamed.h.k(""))) {
			return subjectToBeScanned;
		}

		return TGlob.extractAround(subjectToBeScanned, tags, false);
	}
	

	/**
	 * Returns the pending entries as text for displaying it in instrumentation. Add an extra line at the end to indicate 
	 * how many items are pending. 
	 */
	public String describePending() {
		ReceiptEntry entry;
		StringBuffer sb = new StringBuffer();
		
		int i = 0;
		for (Iterator<ReceiptEntry> it = this.pending.values().iterator(); it.hasNext(); i++) {
			entry = it.next();
			sb.append(entry.toString()).append("\r\n");
		}
		sb.append(unnamed.h.k("")).append(i);
		
		return sb.toString();
	}

	/**
	 * Process receipt request sent from the client. Attempt to send the message in a thread so that the calling thread is not blocked
	 */
	public void submitRequest(HttpServletRequest httpReq, final String idText) {
		// Parse as much information as possible from the request - get out of the request handling thread quickly
		final ReceiptRequest receiptRequest = new ReceiptRequest();
		receiptRequest.clientIp = ClientIpResolver.getClientIp(httpReq);
		receiptRequest.requestHeader = httpReq.getHeader(unnamed.h.k(""));

		// Send the receipt on a separate thread
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ReadReceiptManager.this.sendReceipt(receiptRequest, idText);
			}
		};

		Thread t = new Thread(r);
		t.start();

		return;
	}

	public boolean isEnabled() {
		return AppConfig.getInstance().isReadReceiptEnabled();
	}


	/**
	 * Read existing entries from disk
	 */
	void loadFromFile() {

		// Nothing to load until entries have been saved
		if (!this.getStorageFile().exists()) {
			return;
		}

		try {
			FileReader fr = new FileReader(this.getStorageFile());
			LineNumberReader lnr = new LineNumberReader(fr);

			String buffer;
			ReceiptEntry entry;
			while (null != (buffer = lnr.readLine())) {
				try {
					entry = new ReceiptEntry(buffer);
					this.pending.put(entry.receiptId, entry);

				} catch (InvalidInputException iie) {
					LoggingFW.log(30000, this, iie.getMessage());
				}
			}

			LoggingFW.log(20000, this, unnamed.h.k("") + this.getStorageFile() + unnamed.h.k("") + this.pending.size());

			lnr.close();

		} catch (IOException ioe) {
			LoggingFW.log(40000, this, unnamed.h.k("") + this.getStorageFile() + unnamed.h.k("") + ioe.getMessage());
		}
	}

	/**
	 * Deliver a read receipt message to the mailbox stored with the pending entry for the given id. 
	 */
	void sendReceipt(ReceiptRequest receiptRequest, String idText) {
		
		// ***********************************************************
		// Parse user agent request 
		// ***********************************************************
		UserAgentParser uap = new UserAgentParser(receiptRequest.requestHeader);
		UserAgentInfo pm = uap.parse();
		if (pm.getBrowser().trim().isEmpty()) {
			LoggingFW.log(20000, this, unnamed.h.k("") + receiptRequest.requestHeader);
			return;
		}
		
		
		
		// ***********************************************************
		// Fetch template used to display the message
		// ***********************************************************		
		File f1 = new File(AppConfig.getConfigPath(), unnamed.h.k(""));
		String ss = TGlob.fetchUrlToLocalFile(unnamed.h.k(""), f1);
		if (ss.trim().isEmpty()) {
			LoggingFW.log(30000, this, unnamed.h.k(""));
			return;			
		}
		
		
		
		// ***********************************************************
		// Convert the ID to the key of the pending map 
		// ***********************************************************				
		int id = TGlob.strToInt(idText, -1);
		if (id == -1) {
			LoggingFW.log(30000, this, unnamed.h.k("") + idText);
			return;
		} 
		


		// ***********************************************************
		// Find entry from pending
		// ***********************************************************		
		ReceiptEntry entry = this.pending.get(id);
		if(entry == null) {
			return;
		}
		
		// Build the body of the message
		String from = System.getProperty("", unnamed.h.k(""));

		
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("", entry.subject);
		
		data.put(unnamed.h.k(""), TGlob.formatDate());
		data.put(unnamed.h.k(""), entry.recipients);
		data.put(unnamed.h.k(""), pm.getPlatform());
		data.put(unnamed.h.k(""), pm.getVersion());
		data.put(unnamed.h.k(""), pm.getSummary());
		data.put(unnamed.h.k(""), receiptRequest.clientIp);
		

		ss = TGlob.replaceToken(ss, data, unnamed.h.k(""));

		MailDeliverer md = new MailDeliverer();
		int rc = md.deliverSimple(entry.mailbox, entry.mailbox, "", from, ss, true);

		if (rc > 0) {
			// Delete from memory
			this.pending.remove(id);

			// Delete from file
			try {
				this.saveEntries();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}			
		}

		// Log it
		LoggingFW.log(20000, this, unnamed.h.k("") + id + unnamed.h.k("") + pm.getSummary() + unnamed.h.k("") + entry.mailbox + unnamed.h.k("") + entry.subject);

		return;		
	}
	
	
	File getStorageFile() {
		File file = new File(AppConfig.getConfigPath(), unnamed.h.k(""));
		return file;
	}
	

	/**
	 * Injects the receipt link into the message, sets the extracted subject as a header and records a pending entry 
	 * keyed by the message id. Returns false when no receipt is requested or the link could not be added.
	 */
	public boolean attachReceipt(MailMessage msg, String subject, List<String> tenant) {
		if (!this.isEnabled()) {
			return false;
		}

		// Sender types 0 and 2 get no receipt
		int senderId = msg.getSenderType(true);
		if (senderId == 2 || senderId == 0) {
			return false;
		}
		
		subject = MailMessage.getHeaderValue(msg.getHeaders(), "");
		if ((subject = this.extractSubject(subject)) == null) {
			return false;
		}
		
		// *****************************************************************************
		// Convert the msg to HTML
		// *****************************************************************************
		PlainToHtmlConverter ptoh;
		if (AppConfig.getInstance().isConvertFromPlainToHtmlForReadReceipt()) {
			ptoh = new PlainToHtmlConverter();
			byte[] newContent = ptoh.convert(new MailMessage2(msg.getContent()));
			if (newContent != null) {
				msg.setParsed(false);
				msg.setContent(newContent);			
			}			
		}

		
		// *****************************************************************************
		// Affix receipt link - this needs to be done after all the HTML stuff is done with
		// *****************************************************************************
		MessageTransformer transformer = new MessageTransformer();
		ReceiptLinkInjector injector = new ReceiptLinkInjector(msg, tenant);
		byte[] newContent = transformer.transform(msg.getContent(), injector, null);
		if (newContent == null) {
			return false;
		}
		
		msg.setParsed(false);
		msg.setContent(newContent);

		msg.setHeader("", subject, true);
		
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < tenant.size(); i++) {
				
				if (i == 0) {
					sb.append(tenant.get(i));
				} else if (i == 1) {
					sb.append("").append(tenant.get(i));
				} else {
					sb.append(unnamed.h.k("")).append(tenant.size() - 2).append(unnamed.h.k(""));
					break;
				}
			}
			
			ReceiptEntry receiptEntry = new ReceiptEntry(msg.getId(), msg.getMailbox(), subject, sb.toString());
			this.pending.put(receiptEntry.receiptId, receiptEntry);			
			this.saveEntries();
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, unnamed.h.k("") + ioe.getMessage());
		}

		return true;
	}
}
