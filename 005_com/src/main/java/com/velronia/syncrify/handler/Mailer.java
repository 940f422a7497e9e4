/*
 * Handles mail requests in two modes, chosen by which parameters are present. A request with none
 * of uid, password, recipient, message or subject triggers sendReport for workers above
 * authorization level 0. Any other request is authenticated, checked against the client user agent
 * and mailed through AdminNotifier. sendReport keeps lastSendTime and lastMessage in static fields
 * shared by all instances, so repeated reports are held to one per 10 seconds. The recipient is
 * resolved in this order: the request parameter, the user's report recipient, then the uid. A
 * registered alias then replaces it, and a name without a domain gets the configured domain.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.AdminNotifier;
import com.velronia.syncrify.util.EmailAliasRegistry;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import unnamed.StringDecoder;

/**
 * Sends an e-mail on behalf of an authenticated client. A request without
 * any credentials, recipient, message or subject sends a report e-mail instead.
 */
public class Mailer extends BaseRequestHandler {

	/**
	 * Time in milliseconds of the last report attempt; starting at zero lets the first call pass
	 * the 10-second check.
	 */
	private static long lastSendTime = 0;
	/**
	 * Result text of the last report, replayed to calls inside the 10-second window; null until
	 * the first report.
	 */
	private static String lastMessage;

	/**
	 * Sends report e-mail. If the method is invoked within 10 seconds of the
	 * last invocation, the method does not create a new e-mail but returns the
	 * result from the last invocation.
	 */
	private synchronized void sendReport() {

		// Log the SSL protocols the JVM supports
		try {
			// Any failure while querying the default SSL context is only logged, so the report
			// still goes ahead.
			String protocols = CommonUtil.join(java.util.Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols()), " ");
			LoggingFW.log(20000, this, StringDecoder.decode("") + protocols);
		} catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getMessage());
		}

		// Example: a call 4000 ms after the previous one gets lastMessage back without sending; a
		// call 10000 ms or more later builds a new mail.
		if (System.currentTimeMillis() - lastSendTime < 10000) {
			request.setAttribute(StringDecoder.decode(""), lastMessage);
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		// The time is set before sending, so a failed attempt also starts a new 10-second window.
		lastSendTime = System.currentTimeMillis();

		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + ClientIpResolver.getClientIp(request));

		String recipient = AppConfig.getInstance().getStringValue("");
		String smtpServer = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""));

		try {
			LoggingFW.log(20000, this, StringDecoder.decode("") + recipient + StringDecoder.decode(""));
			String body = StringDecoder.decode("") + ClientIpResolver.getClientIp(request);
			new AdminNotifier().deliver(recipient, smtpServer, recipient, "", "", StringDecoder.decode(""), body, null, false, false, true);
			lastMessage = StringDecoder.decode("") + recipient + StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), lastMessage);
			dispatchToJsp(StringDecoder.decode(""));
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			lastMessage = StringDecoder.decode("") + recipient + StringDecoder.decode("") + e.getMessage();
			request.setAttribute(StringDecoder.decode(""), lastMessage);
			dispatchToJsp(StringDecoder.decode(""));
		}

	}
	
	@Override
	public boolean handle() {

		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		String sendTo = request.getParameter(StringDecoder.decode(""));
		String message = request.getParameter(StringDecoder.decode(""));
		String subject = request.getParameter("");
		String attachmentContent = request.getParameter(StringDecoder.decode(""));
		String attachmentName = request.getParameter(StringDecoder.decode(""));
		String encode = request.getParameter(StringDecoder.decode(""));

		// Only the presence of this parameter, not its value, turns on HTML mail.
		boolean isHtml = request.getParameter(StringDecoder.decode("")) != null;

		// When the encode parameter matches, the message is Base64-decoded into a String; if the
		// charset is unsupported, the message becomes an error text.
		if (encode != null && encode.equals("")) {
			byte[] decodeBytes = Base64FileUtil.decodeBase64(message.toCharArray());
			try {
				message = new String(decodeBytes, "");
			} catch (UnsupportedEncodingException e) {
				message = StringDecoder.decode("") + e.getMessage();
			}
		}

		// Only a request with all five values absent takes the report path; otherwise the
		// authentication steps below apply.
		if (uid == null && pwd == null && sendTo == null && message == null && subject == null) {
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + worker.getAuthorizationLevel());
			if (worker.getAuthorizationLevel() > 0) {
				sendReport();
			} else {
				displayResult();
			}
			return true;
		}

		// A true result from the tracker refuses the request before any credential check.
		if (RequestTracker.getInstance().checkHandlers(request, uid, pwd)) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + uid + StringDecoder.decode(""));
			displayResult();
			return true;
		}

		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + ClientIpResolver.getClientIp(request));

		// The password may instead carry a digest built from the uid and the subject
		String digestedUidAndSubject = String.valueOf(uid.trim().hashCode()) + "" + subject.trim().hashCode();
		// The digest joins the decimal String.hashCode of the trimmed uid and of the trimmed
		// subject. A trimmed password equal to it skips isUserValid here and skips logAccess
		// further down.
		boolean isDigested = digestedUidAndSubject.equals(pwd.trim());

		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		if (!isDigested && !userManager.isUserValid(uid, pwd, null)) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + uid);
			displayResult();
			return true;
		}

		String userAgent = getUserAgent();
		String clientAgentPrefix = StringDecoder.decode("");

		// Unless the configuration flag is on, only user agents starting with the expected prefix
		// may send mail. Others are logged with their HTML-escaped agent string and refused.
		if (!AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) && !userAgent.startsWith(clientAgentPrefix)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + uid + StringDecoder.decode("") + CommonUtil.escapeHtml(userAgent) + StringDecoder.decode(""));
			displayText(StringDecoder.decode(""));
			return true;
		}

		if (!isDigested) {
			RequestTracker.getInstance().logAccess(request, uid, pwd, false);
		}

		// A recipient equal to a fixed marker value is replaced by a configured address.
		if (sendTo != null && sendTo.equals(StringDecoder.decode(""))) {
			sendTo = AppConfig.getInstance().getStringValue("");
		}

		try {
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + (sendTo == null?uid:sendTo) + StringDecoder.decode("") + subject);
			// A null or empty recipient falls back first to the user's report recipient, looked up
			// with a null password, and then to the uid itself.
			if (sendTo == null || sendTo.isEmpty()) {
				DefaultUserHolder userHolder = userManager.fetchUserHolder(uid, null);
				if (userHolder != null) {
					sendTo = userHolder.getReportRecipient();
				}
			}
			if (sendTo == null || sendTo.isEmpty()) {
				sendTo = uid;
			}

			// An alias registered for the recipient replaces it entirely.
			String aliasedAddressStr = EmailAliasRegistry.getInstance().getForwardTo(sendTo);
			if (aliasedAddressStr != null) {
				sendTo = aliasedAddressStr;
			}
			
			// A recipient without a domain gets the configured one
			if (EmailAddressUtil.getDomain(sendTo).isEmpty()) {
				sendTo += StringDecoder.decode("") + EmailAddressUtil.getDomain(AppConfig.getInstance().getStringValue(""));
			}

			String sendFrom = System.getProperty("", "");

			// Recipients starting with a fixed prefix are not mailed, only logged with the client
			// IP and uid. The client still gets the same reply text as after a real send.
			if (sendTo == null || !sendTo.startsWith(StringDecoder.decode(""))) {
				String sendCc = null;
				// When the system property is set, the first token of the recipient string is also
				// passed as the CC address.
				if (System.getProperty("") != null) {
					sendCc = (String) CommonUtil.tokenize(sendTo).get(0);
				}
				// A non-empty attachment is Base64-decoded into a temporary file named by the
				// attachment-name parameter, sent as the only file and then deleted.
				if (attachmentContent != null && attachmentContent.length() > 0) {
					File fAtt = TempFileManager.getInstance().fileFor(attachmentName, false);
					String tempAttachmentBase64 = attachmentContent;
					byte[] attachmentBuff = Base64FileUtil.decodeBase64(tempAttachmentBase64.toCharArray());
					CommonUtil.writeBytes(fAtt, attachmentBuff);
					ArrayList<File> fileList = new ArrayList<File>();
					fileList.add(new File(fAtt.getAbsolutePath()));
					new AdminNotifier().sendMail(sendCc, sendTo, sendFrom, subject, message, fileList, isHtml, true);
					fAtt.delete();
				} else {
					new AdminNotifier().sendMail(sendCc, sendTo, sendFrom, subject, message, null, isHtml, true);
				}
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + sendTo + StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + uid);
			}
			displayText(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			displayText(StringDecoder.decode("") + e.getMessage());
		}

		return true;

	}

	/**
	 * Prepares the result to send back to the client
	 */
	private void displayResult() {
		// The same fixed text answers unauthorized report requests, tracker refusals and failed
		// logins, so the client cannot tell these cases apart.
		displayText(StringDecoder.decode(""));
	}
}
