/*
 * Accepts a mail request from the web front end and sends the message on a new background thread,
 * so the caller returns at once. Attachments arrive as base64 request parameters and are written
 * into a new temp directory before the thread starts. The worker builds a MIME message with extra
 * headers and a sent date, and numbers it from a persistent counter. It wraps the bytes in a
 * RuleContext marked trusted and not spam, runs it through SmtpConnection and delivers it when
 * processing returns false.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.commands.SmtpProxyHandler;
import com.velronia.xeams.stagingserver.SmtpConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class MailRequestHandler {

	/**
	 * Attachments and the client IP are read from the request before the thread starts, so the
	 * worker uses only captured values.
	 */
	public void handleUpload(final HttpServletRequest req, final String recepient, final String subject,
			final String messageText, final boolean isHtml, final String messageId, final String headerTemplate) {
		final List<File> files = new ArrayList<File>();

		if (req.getParameter(StringDecoder.decode("")) != null) {
			final File baseDir = TempFileManager2.getInstance().createTempDir();
			// The count is parsed with 0 as the fallback, and a count of 0 skips the loop, leaving
			// no attachments.
			final int fileCount = TGlob.strToInt(req.getParameter(StringDecoder.decode("")), 0);
			for (int i = 0; i < fileCount; i++) {
				// Each attachment comes from a pair of parameters suffixed with its index, so a
				// count of 2 reads indexes 0 and 1.
				final String base64 = req.getParameter(StringDecoder.decode("") + i);
				final String code = req.getParameter(StringDecoder.decode("") + i);
				final byte[] bytes = Base64FileUtils.decode(base64.toCharArray());
				// Only the last path element of the supplied name is used
				final File out = new File(baseDir, new File(code).getName());
				TGlob.saveBytesToFile(out, bytes);
				files.add(out);
			}
		}

		final String clientIp = ClientIpResolver.getClientIp(req);
		final Runnable r = new Runnable() {

			public void run() {
				try {
					sendMail(clientIp, recepient, subject, messageText, isHtml, messageId, headerTemplate, files);
				} catch (final VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				} catch (final MessagingException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				}
			}
		};

		// No result reaches the caller: failures in the worker are only logged.
		new Thread(r).start();
	}

	/**
	 * Every error, checked or not, is caught and logged inside this method.
	 */
	private void sendMail(final String ip, final String recepient, final String subject, final String messageText,
			final boolean isHtml, final String messageId, final String headerTemplate, final List<File> attachments)
			throws VelroniaException, MessagingException {

		final EmailAddressUtil emailAddressUtil = new EmailAddressUtil();
		try {
			final String traceHeader = SmtpProxyHandler.buildTraceHeader(ip);
			emailAddressUtil.setDebug(false);

			final MimeMessage mimeMessage = emailAddressUtil.createMessage(recepient, "", "", subject, messageText,
					isHtml, attachments);

			mimeMessage.setHeader("",
					headerTemplate + StringDecoder.decode("") + messageId + StringDecoder.decode(""));
			mimeMessage.setSentDate(new Date(System.currentTimeMillis()));
			// A fixed prefix, the length of the decoded string, is cut from the trace header
			// before it is stored.
			mimeMessage.addHeader(StringDecoder.decode(""),
					traceHeader.substring(StringDecoder.decode("").length()).trim());
			mimeMessage.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			final byte[] rawMessage = EmailAddressUtil.toBytes(mimeMessage);

			// The counter is incremented once per message and becomes the context's serial number.
			final int messageIdCounter = PersistentCounter.getInstance()
					.increment(StringDecoder.decode(""));

			final RuleContext rc = new RuleContext(rawMessage);
			final List<String> recepients = new ArrayList<String>();
			recepients.add(recepient);
			rc.setRecipients(recepients);
			rc.setMessageId(messageId);
			rc.setOrigin((byte) 7);

			rc.setTrusted(true);
			rc.setSpam(false);
			rc.setAuthUser(null);
			rc.setQuarantined(false);
			rc.setSerialNumber(messageIdCounter);
			rc.setHeloName("");
			rc.setEncrypted(false);
			rc.setClientIp(ip);
			rc.setLogMessage(false);

			final SmtpConnection sst = new SmtpConnection();
			// Delivery to the single recipient happens only when processMessage returns false;
			// true skips it.
			if (!sst.processMessage(rc, new StringBuffer())) {
				SmtpConnection.deliverMessage(recepients, rc.getSender(), rc);
			}
		} catch (final Throwable e) {
			// Nothing we can do at this point
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
		} finally {
			// All attachments share the directory made in handleUpload, so deleting the first
			// file's parent removes them all.
			if ((attachments != null) && (attachments.size() > 0)) {
				FileUtil.deleteDirectory(attachments.get(0).getParentFile());
			}
		}

	}

}
