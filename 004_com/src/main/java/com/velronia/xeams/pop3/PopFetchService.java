/*
 * Periodically pulls messages from each configured POP3 or IMAP account and hands them to local
 * processing. startThread runs a background loop: after a five-second delay, it calls fetchAll and
 * then sleeps for the configured interval in minutes, until stop sets the flag and interrupts it.
 * fetchAll walks the manager's account list. For each account, fetchMessages opens the store
 * through MailTool and reads up to the configured number of messages. For each recipient of a
 * message, it either delivers over SMTP by MX or passes the bytes to forwardMessage.
 * forwardMessage adds fetch headers, runs the message through the domain's rule set, and hands it
 * to local delivery when processMessage returns false.
 */
package com.velronia.xeams.pop3;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.LocalDnsResolver;
import com.velronia.commons.util.net.smtp.SmtpClient2;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.PopFetcherHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.gateway.GatewayIpList;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.stagingserver.SmtpConnection;
import com.velronia.xeams.util.MailTool;

import java.util.ArrayList;
import java.util.List;

public class PopFetchService {
	/**
	 * Created by startThread and interrupted by stop to cut a sleep short.
	 */
	private Thread fetchThread;

	public final static int MODE_DEFAULT = 2;
	private int state = MODE_DEFAULT;
	public final static int RESULT_PASS = 0;
	private static PopFetchService instance = null;
	public final static int RESULT_BLOCK = 1;
	/**
	 * Read at the top of each loop pass. startThread sets it to false and stop sets it to true.
	 */
	boolean stopRequested;

	public int getState() {
		return state;
	}

	public void startThread () {
		stopRequested = false;
		fetchThread = new Thread(new Runnable () {
			public void run() {
				try {
					// An interrupt during this startup delay is only logged. The loop still
					// starts, and returns at once if a stop was requested.
					Thread.sleep(5000);  // Delay start up
				} catch ( InterruptedException ie ) {
					LoggingFW.log(40000, this, ie.getMessage());
					
				}					
				while ( true) {
					try {
						if (stopRequested) {
							return;
						}
						fetchAll();
						// The interval is in minutes; for example, 5 gives 5 * 1000 * 60 = 300000
						// ms between passes.
						Thread.sleep(AppConfig.getInstance().getPopFetchInterval() * 1000 * 60);
					} catch (InterruptedException ie) {
						// An interrupt only ends the loop once a stop was requested
						LoggingFW.log(20000, this, unnamed.h.k(""));
					}
				}
			}
		});
		
		fetchThread.start();
	}

	private void handleCheckResult(RuleContext ctx, EmailCheckResult result) {
		// Server type 1 skips delivery entirely.
		if (AppConfig.getInstance().getServerType() == 1) return;
		if (ctx.getRecipients() == null || ctx.getRecipients().size() == 0){
			LoggingFW.log(30000, this, unnamed.h.k(""));
			return;
		}
		// Only the first recipient is checked for local resolution, but all recipients are passed
		// to deliverMessage.
		String recipient = ctx.getRecipients().get(0);
		String resolvedBy = LocalDnsResolver.getInstance().resolve(
					EmailAddressUtil.extractAddress(recipient));
		if (resolvedBy == null || resolvedBy.isEmpty()) { 
			LoggingFW.log(30000, this,
				unnamed.h.k("") 
				+ EmailAddressUtil.extractAddress(recipient));
			return;
		}

		// ctx may be the copy carrying a rule-modified Subject, so the logged subject is the one
		// that gets delivered.
		String subject = RuleContext.getHeader(ctx.getHeaderBlock(), "Subject");
		LoggingFW.log(20000, this, 
			unnamed.h.k("") + subject);
		SmtpConnection.deliverMessage(ctx.getRecipients(), ctx.getRawBytes(), ctx);
	}

	private void forwardMessage (byte[] bytes, String rcpt, String from, PopFetcherHolder pfh) {
		final MailMessage context = new MailMessage(bytes);
		// The mode is 2 while headers and fields are being set, and 4 once the message is ready.
		context.setMode((byte) 2);
		ArrayList<String> recipients = new ArrayList<String> ();
		recipients.add(rcpt);

		// The counter is bumped once per call; a fetched message going to three recipients uses
		// three counter values.
		int counterValue = PersistentCounter.getInstance().increment(unnamed.h.k(""));

		// Get the header block
		String hdr = context.getHeaderBlock();

		// Check if we know anything about this message
		String clientHost = GatewayIpList.getInstance().resolve(hdr);
		// The gateway lookup works from the header block, and a fixed fallback name is used when
		// it finds nothing.
		if (clientHost == null) {
			clientHost = unnamed.h.k("");
		}

		// The new lines, naming the fetch server and the recipient, are placed above the trimmed
		// original header block by prependHeaders below.
		String zhdr = 
					unnamed.h.k("")
					+ pfh.getPopFetchPopServer() 
					+ "\r\n" + 	
					"X-SM_Pop3FetcherRecipient" + unnamed.h.k("")
					+ rcpt 
					+ "\r\n" + 
					hdr.trim();

		context.setHeader("X-SMRecipient", rcpt, true );

		context.prependHeaders(zhdr);
		context.setRecipients(recipients);
		context.setFetchedMessage(true);
		context.setGateway( clientHost);
		// The fetched copy is treated as unauthenticated inbound mail with no sender override.
		context.setSenderAuthenticated(false);
		context.setSenderOverride(null);

		context.setFetchSource(from);
		context.setOutbound(false);
		context.setCounterValue(counterValue);
		context.setLabel("");

		context.setMode((byte) 4);

		LoggingFW.log(10000, "POP_FETCHER", 
				unnamed.h.k("") + counterValue);

		Runnable run = new Runnable(){
			public void run() {
				RulesEngine re;
				// The rule set is chosen by the domain id that RelayPermissionChecker derives from
				// this message.
				re = RulesRegistry.getInstance().getRuleSet(RelayPermissionChecker.getInstance().getDomainId(
						(context)));
				EmailCheckResult result = new EmailCheckResult(); 
				if (! re.processMessage(context, result)) {

					// see if we should modify the subject
					RuleContext ctx_ = context;
					// A subject rewrite is applied to a copy, so context itself keeps the original
					// Subject.
					if (result.getModifiedSubject().length() > 0) {
						ctx_ = context.copy(true) ;
						ctx_.setHeader("Subject", result.getModifiedSubject().toString(), true);
					}
					handleCheckResult(ctx_, result);
				}
			}			
		};
		
		// In dev mode the rules run inline and finish before the method returns. Otherwise each
		// call starts its own thread.
		if (AppConfig.getInstance().isDev()) {
			run.run();
		} else {
			new Thread(run).start();
		}
	}

	public static PopFetchService getInstance() {
		if (instance == null) {
			instance = new PopFetchService();
		}
		return instance;
	}
	/**
	 * IMAP accounts use imaps when the security value is 1 and imap otherwise. POP accounts use
	 * pop3 unless the security value is 1.
	 */
	private MailTool openStore (PopFetcherHolder pfh) throws VelroniaException {
			String scheme;
			if (pfh.isImap()) {
				scheme = pfh.getPopSecurity() == 1 ? 
						"imaps" : "imap";
			} else {
				scheme = pfh.getPopSecurity() == 1 ? 
						"" : "pop3";
			}			
			MailTool mt = new MailTool(scheme, pfh.getPopFetchPopServer(), pfh.getPopFetchUser(), pfh.getPopFetchPwd(), "localhost", unnamed.h.k(""), unnamed.h.k(""), "", "", false);
			// A connection failure surfaces as VelroniaException to the caller. On success, the
			// caller owns the open tool and must close it.
			mt.open();
			return mt;
	}
	
	/**
	 * Shuts down the fetch thread.
	 */
	public void stop() {
		// The flag is set before the interrupt, so the loop woken from its sleep sees it on the
		// next pass and returns.
		stopRequested = true;
		if (fetchThread != null) {
			fetchThread.interrupt();
		}
	}
	
	public static void main(String[] args) {
		// Runs one pass over the configured accounts without the background thread, on a separate
		// instance rather than the shared one.
		new PopFetchService().fetchAll();
	}

	/**
	 * Opens the store and closes it at once. On failure, the message is appended to sb when sb is
	 * given, and false is returned.
	 */
	public boolean testConnection(PopFetcherHolder pfh, StringBuffer sb) {
		MailTool mt;
		try {
			LoggingFW.log(10000, "POP_FETCHER", unnamed.h.k("") + pfh.toString());
			mt = openStore(pfh);
			mt.close();
		} catch (VelroniaException e) {
			LoggingFW.log(10000, "POP_FETCHER", unnamed.h.k("") + e.getMessage());
			if (sb != null) {
				sb.append(unnamed.h.k("") + e.getMessage());
			}
			return false;
		}
		LoggingFW.log(10000, "POP_FETCHER", unnamed.h.k(""));
		return true;			
	}
	
	/**
	 * Returns false only when the store cannot be opened. Failures on single messages are logged,
	 * and the loop moves to the next index.
	 */
	public boolean fetchMessages(PopFetcherHolder pfh) {
		MailTool mt;
		byte[] bytes;
		try {
			mt = openStore(pfh);	
		} catch (VelroniaException e) {
			LoggingFW.log(10000, "POP_FETCHER", unnamed.h.k("") + pfh.toString()
					+ unnamed.h.k("") + e.getMessage());
			LoggingFW.log(40000, this, unnamed.h.k("") 
					+ pfh.getPopFetchUser() + unnamed.h.k("") + pfh.getPopFetchPopServer() 
					+ unnamed.h.k("") + e.getMessage());
			return false;
		}
		int mCount = mt.getMessageCount();
		SmtpClient2 smtpc = new SmtpClient2();
		String popRecipient = pfh.getPopFetchRecipient();
		int mc = pfh.getPopFetchCount();
		// A nonzero count no larger than the mailbox limits the pass; otherwise every message is
		// read. For example, count 50 with 20 messages reads 20, and count 0 reads all of them.
		if (mc != 0 && mc <= mCount) {
			LoggingFW.log(10000, "POP_FETCHER", unnamed.h.k("") + pfh.toString()
					+ unnamed.h.k("") + mc);
		} else {
			mc = mCount;
			LoggingFW.log(10000, "POP_FETCHER", unnamed.h.k("") + pfh.toString()
					+ unnamed.h.k("") + mc);
		}

		// The delivery path is chosen once per account from a system property that defaults to
		// "false".
		boolean sendIt = System.getProperty(unnamed.h.k(""), "false").equals(unnamed.h.k(""));
		
		for ( int i = 0; i < mc; i++) {
			bytes = mt.getMessageBytes(i);
			// A missing or empty message is still passed to markMessage and then skipped.
			if (bytes == null || bytes.length <= 0) {
				try {
					mt.markMessage(i, false);
				} catch (VelroniaException Ie) {
					String err = unnamed.h.k("") + Ie.getMessage();
					LoggingFW.log ( 40000, this, err);
				}
				continue;
			}
			try {
				String from = MailTool.cleanAddress(mt.getFromAddress(i));
				String[] rcptList;
				// A configured recipient replaces the message's own To addresses.
				if (popRecipient != null && popRecipient.length() != 0) {
					rcptList =  popRecipient.split("");
				} else {
					String s = mt.getToAddresses(i);
					rcptList = s.split("");
				} 
				// A message with no From address skips delivery but is still marked below.
				if (rcptList != null && from != null && from.length() > 0) {
					for (int j = 0; j < rcptList.length; j++) {
						String rcpt = MailTool.cleanAddress(rcptList[j]);
						// Cleaned addresses of three characters or fewer are ignored.
						if (rcpt != null && rcpt.length() > 3) {
							if (sendIt) { // Send to SMTP server
								smtpc.deliverByMx(new MailMessage2(bytes), rcpt, from);
							} else {   // Deliver via the code
								forwardMessage ( bytes, rcpt, from, pfh);
							}
						}
					}
				}
				// Marking happens after every recipient is handled. An exception in any earlier
				// step jumps to the catch and leaves this message unmarked.
				mt.markMessage(i, false);	
			} catch  ( VelroniaException se) {
				String err = unnamed.h.k("") 
						+ i + unnamed.h.k("") + mCount
						+ unnamed.h.k("") + se.getMessage(); 
				LoggingFW.log ( 40000, this, err);
			}
		}
		// The store is closed once, after the loop, and true is returned even when single messages
		// failed.
		mt.close();
		return true;
	}
	
	/**
	 * This method obtains the list of POP/IMAP message stores and 
	 * triggers the process to fetch messages.
	 */
    final synchronized boolean fetchAll() {
    	// fetch the POP3 fetch list
    	List<PopFetcherHolder> list = Pop3FetcherManager.getInstance().getAllFetchers();

 		// fetchAll is synchronized on the service, so overlapping calls run one after another.
 		// Accounts are fetched in list order, and a false result from fetchMessages does not stop
 		// the loop.
 		for (int i=0; i < list.size(); i++) {
 			LoggingFW.log(10000, "POP_FETCHER", unnamed.h.k(""));
			PopFetcherHolder pfh = list.get(i);
 			LoggingFW.log(10000, "POP_FETCHER", 
 					unnamed.h.k("") + pfh.getPopFetchPopServer()
 					+ "" + pfh.getPopFetchUser());
 			fetchMessages(pfh);
 		}
 		
        return true;
    }

}
