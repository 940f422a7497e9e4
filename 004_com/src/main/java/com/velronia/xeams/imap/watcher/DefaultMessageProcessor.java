/*
 * Screens mail found in a watched IMAP folder through the rules engine and stores the outcome.
 * process skips messages that already carry the X-SM-Processed header, copies the raw bytes and
 * hands them to a new thread running storeMessage, so the caller is not blocked. storeMessage
 * rewrites the Message-ID, builds a reference from the worker's lastRunTime and the watcher id,
 * and calls checkMessage, which runs the domain's rule set. On a match the engine's copy goes to
 * the watcher's destination through WatchConfig; otherwise the modified message is appended back
 * to the source folder.
 */
package com.velronia.xeams.imap.watcher;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.gateway.GatewayIpList;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

public class DefaultMessageProcessor implements MessageProcessor {
	private static final String LOGGER_NAME = "DefaultMessageProcessor";
	private static final String PROCESSED_HEADER = "X-SM-Processed";

	/**
	 * Wraps the bytes in a rules-engine message addressed to the single recipient xto and runs the
	 * selected rule set; the returned rule field is tr1, whose bytes storeMessage appends on a
	 * match.
	 */
	private RuleMatchResult checkMessage(byte[] messageBytes, String xto, String from, String ref) {
		MailMessage tr1 = new MailMessage(messageBytes);
		tr1.setMode((byte) 2);

		ArrayList<String> toList = new ArrayList<String>();
		toList.add(xto);

		int sequenceNumber = PersistentCounter.getInstance().increment(StringDecoder.k(""));

		String headerBlock = tr1.getHeaderBlock();

		// The gateway IP is resolved from the original headers; when none resolves, a decoded
		// fallback keeps setGatewayName from receiving null.
		String ip = GatewayIpList.getInstance().resolve(headerBlock);		
		if (ip==null) {
			ip = StringDecoder.k("");
		}
		// A prefix line carrying ref, for example 42-3, goes above the trimmed original headers,
		// separated by CRLF.
		headerBlock = StringDecoder.k("") + ref + "\r\n" + headerBlock.trim();

		tr1.setHeaderBlock(headerBlock);
		tr1.setRecipients(toList);
		tr1.setScanEnabled(true);
		tr1.setGatewayName(ip);
		tr1.setRelayMode(false);
		tr1.setReplyTo(null);
		tr1.setSender(from);
		tr1.setBypassFilters(false);
		tr1.setSequenceNumber(sequenceNumber);
		tr1.setSubjectPrefix("");
		tr1.setMode((byte) 9);

		RulesRegistry registry = RulesRegistry.getInstance();
		// The rule set is chosen by the domain id derived from tr1, which is looked up only after
		// its recipients and sender have been set.
		RulesEngine engine = registry.getRuleSet(RelayPermissionChecker.getInstance().getDomainId(tr1));
		EmailCheckResult results = new EmailCheckResult();
		boolean match = engine.processMessage(tr1, results);
		RuleMatchResult rmr = new RuleMatchResult();
		rmr.matched = match;
		rmr.result = results;
		rmr.rule = tr1;

		return rmr;
	}

	/**
	 * Returns 0 when the message is skipped or its bytes can't be read, and 1 as soon as the copy
	 * is handed to a new thread, so 1 does not mean the message was stored.
	 */
	@Override
	public int process(Folder folder, Message message, WatchConfig config, FolderWatcher watcher) {
		try {
			if (LoggingFW.isDebugEnabled(LOGGER_NAME)) {
				LoggingFW.log(10000, this, StringDecoder.k("") + message.getSubject() + StringDecoder.k("") + message.getReceivedDate().toString() + StringDecoder.k("") + Thread.currentThread().getName());
			}
			String alreadyProcesed[] = message.getHeader(PROCESSED_HEADER);
			if (alreadyProcesed != null && alreadyProcesed.length != 0) {
				return 0;
			}
			// The bytes are read here on the caller's thread, and the worker thread receives only
			// this array, never the Message itself.
			final byte[] rawMessage = EmailAddressUtil.getRawBytes((MimeMessage) message);
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
					storeMessage(folder, rawMessage, config, watcher);
				}
			};
			
			Thread t = new Thread(r);
			t.start();
			return 1;
		} catch (MessagingException | IOException e1) {
			LoggingFW.log(40000, this, StringDecoder.k("") + e1.getMessage());
			return 0;
		}
	}

	private void storeMessage(Folder folder, byte[] rawMessage, WatchConfig config, FolderWatcher watcher) {
		MailMessage2 mm = new MailMessage2(rawMessage);
		String headers0 = mm.getHeaderBlock();
		String messageId = MailMessage2.getFirstHeader(headers0, "Message-ID");
		// Without a Message-ID a new one is built from the current millis and 8 random characters;
		// with one, its final character is dropped and the millis plus a decoded suffix are
		// appended, so <a@b> at millis 1000 becomes <a@b1000 followed by the suffix.
		if (messageId == null) {
			messageId = StringDecoder.k("") + System.currentTimeMillis() + "" + TGlob.getARandomString(8) + StringDecoder.k("");
		} else {
			messageId = messageId.substring(0, messageId.length() - 1) + "" + System.currentTimeMillis() + StringDecoder.k("");
		}
		String headers = StringDecoder.k("") + headers0;
		mm.prependHeaders(headers);
		mm.setHeader("Message-ID", messageId, true);

		try {
			// ref is lastRunTime, the separator and the watcher id, such as 42-3;
			// FolderWatcher.parseIdSuffix reads the 3 back.
			String ref = new StringBuffer().append(config.lastRunTime).append(ImapWorkerRegistry.SEPARATOR).append(watcher.id).toString();
			RuleMatchResult trr = checkMessage(mm.getBytes(), config.serverHost, MailMessage2.getFirstHeader(headers, "From"), ref);
			if (trr.matched) {
				LoggingFW.log(20000, this, StringDecoder.k("") + watcher.destination);
				config.appendMessage(EmailAddressUtil.toMimeMessage(new ByteArrayInputStream(trr.rule.getMessageBytes())), watcher.destination);
				return;
			}
			LoggingFW.log(20000, this, StringDecoder.k(""));
			folder.appendMessages(new MimeMessage[] { EmailAddressUtil.toMimeMessage(new ByteArrayInputStream(mm.getBytes())) });
		} catch (MessagingException e2) {
			LoggingFW.log(40000, this, StringDecoder.k("") + e2.getMessage());
		}
	}

}
