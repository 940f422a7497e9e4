package com.velronia.commons.util;

import com.velronia.commons.net.HttpPostAndGetRoutines;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends an email to xEams server as specified by the URL. This URL is the GUI
 * URL so it gets request from <i>FrontController</i> and then sends the
 * response. FrontController is hardcoded.<br>
 * <br>
 * An instance of this class for a given xEams server can be created as:
 * 
 * <pre>
 * EmailSenderToXeams senderObject = new EmailSenderToXeams();
 * </pre>
 * 
 * Then to send an email, use:
 * 
 * <pre>
 * String answer = senderObject.send(xEamsServerUrl, senderName, senderEmail, to, subject, body, isHTML, optional('sendAsync'), optional('List of Files'));
 * if ("QUEUED".equalsIgnoreCase(answer)) {
 *   // Sender no longer needs to wait around
 * } else {
 *   // Sender must try again, if sending time is critical
 * }
 * </pre>
 * 
 * This method accepts optional async parameter to send in asynchronous fashion.
 * In order to take advantage of asynchronous sending, xEams server must already
 * be aware of an <u>magic word</u>, which is arbitrary phrase, and it must 
 * match with what is sent to xEams server. This word is used to ward off some
 * of the surprise HTTP calls to xEams server.
 * <p>
 * If the method argument <i>sendAsync = true</i> and the magic word in the call
 * does not match the magic word xEams knows then xEams may respond with
 * <i>NOT_APPROVED</i>, or may simply ignore this email completely.
 * 
 * <b>Note:</b><i>If the success of email is crucial for your application,
 * do not send email in asynchronous fashion</i>.
 * <p>
 * It
 * also relies on host name of the xEams server to derive FrontController.
 * It is possible that xEams server is configured on non-standard port. In that
 * case, user must include the port number with the xEams host or IP address and
 * the port number. For example:<br>
 * <br>
 * 
 * <pre>
 * http://mail.example:8080
 * </pre>
 * 
 * When xEams server receives this information, it queues the email after some
 * basic validation. If the queue process is successful, xEams responds with
 * <b>"QUEUED"</b> otherwise it responds with anything other than "QUEUED".
 * <p>
 * Of course, these precautions to stop some of the spurious calls are no
 * replacements of firewall or anti virus.
 */
public class EmailSenderToXeams {

	/**
	 * When this is null, each send creates a fresh word.
	 */
	String magicWord=null;
	
	/**
	 * Sends an email with the supplied parameters, synchronously and without
	 * attachments
	 * @param serverUrl
	 * @param senderName
	 * @param senderEmail
	 * @param recipient
	 * @param subject
	 * @param body
	 * @param isHtml
	 * @return QUEUED if xEams queues the email.
	 * <p>
	 * <b>Any other message indicates some kind of error. The possible error code can be:</b>
	 * <p>
	 * <b>BAD_SESSION:</b> if the session between caller and xEams is lost mid-way
	 * <p>
	 * <b>INVALID_OPERATION:</b> only <i>seprog</i> operation is allowed from this class.<i>
	 * <p>
	 * <b>OperationFailed_<ErrorMessage></b> This error is seen for multiple reasons. Here are possible causes:
	 * <ul>
	 *   <li>Sender email address does not match one of the account addresses
	 *   <li>Sender name could not be determined
	 * </ul>
	 */
	public String send(String serverUrl, String senderName, String senderEmail, String recipient, String subject, String body, boolean isHtml) {
		return send (serverUrl, senderName, senderEmail, recipient, subject, body, isHtml, false, null);
	}
	
	/**
	 * Sends an email with the supplied parameters
	 * @param serverUrl
	 * @param senderName
	 * @param senderEmail
	 * @param recipient
	 * @param subject
	 * @param body
	 * @param isHtml
	 * @param sendAsync if true, the email is sent in asynchronous fashion. Note, this only works if xEams is already aware of the
	 * magic word. If xEams does not have a matching magic word, the calls will be rejected.
	 * @param attachments
	 * @return QUEUED if xEams queues the email. An empty string is returned if
	 * the server URL is not valid and "Error" if the request fails.
	 * <p>
	 * <b>Any other message indicates some kind of error. The possible error code can be:</b>
	 * <p>
	 * <b>BAD_SESSION:</b> if the session between caller and xEams is lost mid-way
	 * <p>
	 * <b>INVALID_OPERATION:</b> only <i>seprog</i> operation is allowed from this class.<i>
	 * <p>
	 * <b>OperationFailed_<ErrorMessage></b> This error is seen for multiple reasons. Here are possible causes:
	 * <ul>
	 *   <li>Sender email address does not match one of the account addresses
	 *   <li>Sender name could not be determined
	 * </ul>
	 */
	public String send(String serverUrl, String senderName, String senderEmail, String recipient, String subject, String body, boolean isHtml, boolean sendAsync, List<File> attachments) {
		try {
			URL theUrl = new URL(serverUrl);
			serverUrl = theUrl.getProtocol()+ "://" + theUrl.getHost();
			if (theUrl.getPort() > 0) {
				serverUrl =  serverUrl + ":" + theUrl.getPort();
			}
			serverUrl = serverUrl + "/FrontController";
		} catch (MalformedURLException e1) {
			LoggingFW.log(40000, this, "Server's URL is not valid");
			// A malformed URL returns an empty string, while a failed post returns "Error".
			// Callers must treat both as not queued.
			return "";
		}
		HttpPostAndGetRoutines poster = new HttpPostAndGetRoutines();
		Map<String, String> parameters = new HashMap<String, String>();
		
		// Without a magic word, a random one is created for this call
		// This is used when sendAsync==true to weed out spurious calls to the xEams Server
		parameters.put("mwe", magicWord==null ? TGlob.createMagicWord() : magicWord );
		
		// sn = sequence number, taken from the current time
		parameters.put("sn", "" + System.currentTimeMillis());
		
		parameters.put("senderName", senderName);
		parameters.put("senderEmail", senderEmail);
		parameters.put("recipient", recipient);
		parameters.put("subject", subject);
		// The flag covers both the body and the attachments, which are sent Base64 encoded.
		parameters.put("b64", "true");	// Advise the other side it is base 64 encoded
		if (sendAsync) {
			parameters.put("async", "true");
		}
		if (attachments!=null && attachments.size()>0) {
			// attCount n pairs with att_0 to att_(n-1) and attName_0 to attName_(n-1), using
			// zero-based indexes. Each file is held whole in memory as a Base64 string.
			parameters.put("attCount", "" + attachments.size());
			for (int i=0; i<attachments.size(); i++) {
				String pName = "att_" + i;
				String b64data = Base64.encodeFileToString(attachments.get(i));
				parameters.put(pName, b64data);
				
				pName = "attName_" + i;
				parameters.put(pName, attachments.get(i).getName());
			}
			
		}

		// Body is Base64 encoded so anything can be sent
		parameters.put("body", new String(Base64.encode(body.getBytes())));
		parameters.put("isHtml", "" + isHtml);
		parameters.put("operation", "seprog");	// SEPROG - send email from programmer
		
		try {
			String answer = poster.postUrlAsString(serverUrl, parameters, "UTF-8", 60000);
			return answer;
		} catch (IOException e) {
			// Recipient, sender and subject are logged, but the body is not.
			LoggingFW.log(40000, this, "Unable to send email. " + e.getMessage() + ", recipient: " + recipient + ", sender: " +  senderEmail + ", subject: " + subject);
			return "Error";
		}
	}

	/**
	 * 
	 * If you want to send email in asynchronous fashion (i.e. without getting
	 * response back), you must call this method to fix-up the <i>magic word</i>
	 * only in the beginning. Once set, you won't need to do anything else. Note
	 * that it is critical that you set the magic word. Otherwise, xEams
	 * considers the call as spurious and may ignore it! Note, it is just a way
	 * to avoid some spurious calls; it is not a security layer at all.
	 * 
	 * @param mw
	 *            Magic word which is used to authenticate asynchronous send
	 *            mail calls
	 */
	public void setMagicWord(String mw) {
		// The word is kept and reused by every later send on this instance.
		magicWord = mw;
	}
}
