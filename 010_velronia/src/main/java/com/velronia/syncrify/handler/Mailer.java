/*
 * Sends e-mail, optionally with one Base64 attachment, for a caller who passes credentials or a
 * hash token. When all core parameters are absent it instead mails a server report, but only in
 * non-zero run modes. handle() reads the parameters and may Base64-decode the body. It then
 * consults RequestTracker, authenticates and enforces a user-agent prefix unless configuration
 * disables that. It resolves the recipient through config, user settings, the alias registry and a
 * default domain, then hands the message to MailSender. sendServerReport keeps its timing and
 * result in static fields shared by every instance.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.EmailAliasRegistry;
import com.velronia.syncrify.util.MailSender;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import unnamed.StringDecoder;

/**
 * Sends e-mail on behalf of an authenticated user
 */
public class Mailer extends PageHandler {
	/**
	 * Text of the latest server report outcome, success or failure. It is replayed when another
	 * report is requested inside the ten-second window.
	 */
	private static String lastResult;
	/**
	 * Epoch milliseconds of the last report attempt. Zero lets the first call through. It is set
	 * before sending, so a failed send also starts the window.
	 */
	private static long lastRunTime = 0;
	
	private void displayBlank(){
		displayText(StringDecoder.decode(""));
	}

	public boolean handle(){
				
		// Get the mail content header
		String uid = request.getParameter("uid"); 
		String pwd = request.getParameter("");
		String to  = request.getParameter(StringDecoder.decode(""));
		String msg = request.getParameter(StringDecoder.decode(""));
		String sub = request.getParameter(StringDecoder.decode(""));  // Subject
		String ab  = request.getParameter(StringDecoder.decode(""));  // Attachment body
		String an  = request.getParameter(StringDecoder.decode(""));  // Attachment name
		String dc  = request.getParameter(StringDecoder.decode(""));  // Decode flag
		boolean rr = request.getParameter(StringDecoder.decode(""))!= null;
		
		// Decode is needed. Translate byte array into a string
		if (dc != null && dc.equals("")){
			// Runs only when the decode flag matches. The Base64 body becomes bytes and then a
			// string in the named charset. An unsupported charset replaces the body with an error
			// prefix plus the exception message.
			byte [] decoded = Base64Codec.decode(msg.toCharArray());
			try {
				msg = new String(decoded, "");
			} catch (UnsupportedEncodingException ex){
				msg = StringDecoder.decode("") + ex.getMessage();
			}
		}
		
		// All five of uid, pwd, to, msg and sub must be null; the attachment and flag parameters
		// do not count. The worker run mode then decides between the report and a blank reply.
		if (uid == null && pwd == null && to == null && msg == null && sub == null){
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + worker.getRunMode());
			if (worker.getRunMode() > 0){
				sendServerReport();
			} else {
				displayBlank();
			}
			return true;
		}
		
		// Bail out if too many incorrect tries have been made
		if (RequestTracker.getInstance().tryHandle(request, uid, pwd)){
			LoggingFW.log(30000, this, StringDecoder.decode("") + uid + StringDecoder.decode(""));
			displayBlank();
			return true;
		}
		
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + ClientIpResolver.getClientAddress(request));
		
		// A token built from the hashes of uid and subject counts as an existing login
		String hihi = new StringBuilder(String.valueOf(uid.trim().hashCode())).append("").append(sub.trim().hashCode()).toString();
		// When this matches, isUserValid is skipped, and the success is not recorded with
		// RequestTracker.
		boolean loggedInAlready = hihi.equals(pwd.trim());
		
		// Bail out if incorrect credentials are entered
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		if (!loggedInAlready && !um.isUserValid(uid, pwd, null)){
			LoggingFW.log(30000, this, StringDecoder.decode("") + uid);
			displayBlank();
			return true;
		}
		
		String agent = getUserAgent();
		
		// Unless the check is disabled, only callers with the expected user agent may send mail.
		String matchWith = FileUtil.getText(StringDecoder.decode(""));
		// A true config value turns the check off. Otherwise the agent must begin with the text
		// that FileUtil.getText returns.
		if (!AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))){
			if (!agent.startsWith(matchWith)){
				LoggingFW.log(40000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + uid + StringDecoder.decode("") + FileUtil.sanitize(agent) + StringDecoder.decode(""));
				displayText(StringDecoder.decode(""));
				return true;
			}
		}
		
		// Record the successful login unless the hash token was used
		if (!loggedInAlready){
			RequestTracker.getInstance().onRequest(request, uid, pwd, true);
		}

		// At this point, the user has logged in. Send email as requested
		if (to != null && to.equals(StringDecoder.decode(""))){
			to = AppConfig.getInstance().getStringValue("");
		}
		
		try {
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + (to == null? uid :to) + StringDecoder.decode("") + sub);
			
			// Recipients fall back in order: the explicit address, then the user's report
			// recipient, then the uid itself. E.g. an empty "to" for a user with no report
			// recipient mails the uid.
			if (to == null || to.isEmpty()){
				DefaultUserHolder dfu = um.fetchUserHolder(uid, null);
				if (dfu != null){
					to = dfu.getReportRecipient();
				}
			}
			
			to = (to == null || to.isEmpty())? uid : to;
			
			// Use a forwarding address if one is registered.
			String forward;
			// The alias lookup runs after the fallback, so a uid used as the address can also be
			// forwarded.
			if ((forward = EmailAliasRegistry.getInstance().getForwardTo(to)) != null){
				to = forward;
			}
			
			// If the address has no domain, append the domain of the configured address.
			if (com.velronia.commons.net.mail.Mailer.getDomain(to).isEmpty()){
				to += StringDecoder.decode("") + com.velronia.commons.net.mail.Mailer.getDomain(AppConfig.getInstance().getStringValue(""));
			}
			
			String from = System.getProperty("", ""); 
			
			// Recipients with this prefix are only logged and not mailed, but the caller still
			// receives the same reply text as a sent mail.
			if (to != null && to.startsWith(StringDecoder.decode(""))){
				LoggingFW.log(30000, this, StringDecoder.decode("") + to + StringDecoder.decode("") + ClientIpResolver.getClientAddress(request)
					+ StringDecoder.decode("") + uid);
				
			} else {
				
				String host = null;
				
				// When the system property is set, send through the first resolved host.
				if (System.getProperty("") != null){
					List hostNames = FileUtil.resolveAddresses(to);
					host = (String) hostNames.get(0);
				}
				
				// Check for attachment
				if (ab != null && ab.length() > 0){
					// The attachment is decoded into a temp file named by "an", passed as a
					// one-element list, and deleted once sendFrom returns normally.
					File attachment = TempFileManager.getInstance().createNamedFile(an, false);
					FileUtil.writeBytes(attachment, Base64Codec.decode(ab.toCharArray()));
					
					List attachmentList = new ArrayList();
					attachmentList.add(new File(attachment.getAbsolutePath()));
					
					new MailSender().sendFrom(host, to, from, sub, msg, attachmentList, rr, true);
					attachment.delete();
					
				} else {
					new MailSender().sendFrom(host, to, from, sub, msg, null, rr, true);
				}				
			}
			
			displayText(StringDecoder.decode(""));
			
		} catch (VelroniaException ex){
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
			displayText(StringDecoder.decode("") + ex.getMessage());
		}
		
		return true;
	}
	
	/**
	 * Sends a report from the server. Repeated calls within ten seconds
	 * show the previous result.
	 */
	private synchronized void sendServerReport(){
		
		try {
			// Listing the supported SSL protocols is diagnostic only. Any Throwable is logged, and
			// the report continues.
			String protocols = FileUtil.join(SSLContext.getDefault().getSupportedSSLParameters().getProtocols(), " ");
			LoggingFW.log(20000, this, StringDecoder.decode("") + protocols);
			
		} catch (Throwable ex){
			LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
		}
		
		// E.g. a call 4000 ms after the last one shows lastResult and returns without sending
		// mail.
		if (System.currentTimeMillis() - lastRunTime < 10000){
			request.setAttribute(StringDecoder.decode(""), lastResult);
			dispatchToJsp(StringDecoder.decode("")); 
			return;
		}
		
		lastRunTime = System.currentTimeMillis();
		
		String to; 
		String from;
		
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + ClientIpResolver.getClientAddress(request));
				
		// The recipient comes from config; the sender also comes from config, with a decoded
		// default.
		to = AppConfig.getInstance().getStringValue("");
		from = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""));
		
		try {
			LoggingFW.log(20000, this, StringDecoder.decode("") + to + StringDecoder.decode(""));		
			String hostName = StringDecoder.decode("") + ClientIpResolver.getClientAddress(request);
			// Whether this succeeds or throws, lastResult is rebuilt around the recipient and
			// stored as a request attribute before a JSP is dispatched.
			new MailSender().sendMail(to, from, to, "", "", StringDecoder.decode(""), hostName, null, false, false, true);
			lastResult = StringDecoder.decode("") + to + StringDecoder.decode("");

			request.setAttribute(StringDecoder.decode(""), lastResult);
			dispatchToJsp(StringDecoder.decode("")); 
		} catch (Throwable ex){
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
			lastResult = StringDecoder.decode("") + to + StringDecoder.decode("") + ex.getMessage();
			request.setAttribute(StringDecoder.decode(""), lastResult);
			dispatchToJsp(StringDecoder.decode("")); 
			return;
		}
	}	
}
