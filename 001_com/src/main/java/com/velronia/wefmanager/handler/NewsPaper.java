/*
 * Delivers queued NewsManager items to the admin. handle() only forwards to the view when a
 * session marker shows a message is already pending, sets that marker when the request carries a
 * given verb, and otherwise calls dispatchNews. dispatchNews sends email items through sendEmail
 * and gathers web items for a page. The whole queue is cleared after a successful email send, or
 * by forwardToView when the request carries the clearing verb.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.NewsItem;
import com.velronia.sradef.util.NewsManager;
import com.velronia.wefmanager.util.EmailSender;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class NewsPaper extends SynaManHandler {

	
	/**
	 * Sends a news message by email to the address extracted from the message.
	 * 
	 * @param message The message to send in the email
	 */
	private void sendEmail(String message) {

		// The sender id is the first regex match in the message, with a fixed fallback when
		// nothing matches.
		String userIdFrom = RegexUtils.firstMatch(message, StringDecoder.decode(""));
		if (userIdFrom == null) {
			userIdFrom = StringDecoder.decode("");
		}
		
		if (userIdFrom.startsWith(StringDecoder.decode(""))) {
			// The prefix is removed by skipping as many characters as the prefix has.
			userIdFrom = userIdFrom.substring(StringDecoder.decode("").length());
		}

		if (userIdFrom.endsWith("")) {
			userIdFrom = userIdFrom.substring(0, userIdFrom.length() - 2);
		}

		 int result =  new EmailSender().send(
				AppConfig.getInstance().getStringValue(""), 
				userIdFrom,
				message);
		
		// Result codes 1 and 2 count as success and clear the whole news queue, not just this
		// item; any other code logs an error at level 40000 and leaves the queue as it is.
		if (result != 2 &&
				result != 1) {
			// error logging
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		} else {
			NewsManager.getInstance().clearNews();
		}
	}
	
	@Override
	/**
	 * Shows pending news or forwards to the view; always returns true
	 */
	public boolean handle() {
		super.handle();

		String verb = request.getParameter(StringDecoder.decode(""));
		Object newsObj = request.getSession().getAttribute(StringDecoder.decode(""));
		// Any non-null session value counts as a pending message, whatever it holds.
		boolean isAdminWithMsg = (newsObj != null);
		if (isAdminWithMsg) {
			forwardToView();
		} else {
			if (verb != null && verb.equalsIgnoreCase(StringDecoder.decode(""))) {
				request.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				forwardToView();				
			} else {
				dispatchNews();
			}
		}
		
		return true;
	}

	/**
	 * Emails the news on admin console and displays web based news page
	 */
	private void dispatchNews() {
		Object newsObj = request.getSession().getAttribute("");
		boolean isAdminWithMsg = (newsObj != null); // Checks if a message is pending on the screen
		if (isAdminWithMsg) {
			forwardToView();
			return;
		}
		
		List news = NewsManager.getInstance().getNews();
		if (news == null || news.size() == 0) { // Nothing to deliver
			forwardToView();
			return;
		}
		
		StringBuffer buf = new StringBuffer();
		boolean sentByEmail = false;

		NewsItem ni = null;
		List msgs = new ArrayList(news.size());
		for (int i = 0; i < news.size(); i++) {
			ni = (NewsItem) news.get(i);
			// Items whose target is neither web nor email are skipped.
			if (ni.getTarget() == NewsItem.NewsTarget.TP_WEB) { 
				msgs.add(ni.getMessage());
				buf.append(ni.getMessage()).append(StringDecoder.decode(""));
			} else if (ni.getTarget() == NewsItem.NewsTarget.TP_EMAIL) {// Email
				sendEmail(ni.getMessage());
				sentByEmail = true;
			}
		}

		// If any item went out by email, the collected web messages are not shown on this request.
		if (sentByEmail)  { // Email
			forwardToView();
			return;
		}

		request.setAttribute(StringDecoder.decode(""), msgs);

		// The property chooses between showing the joined messages on the forwarded view, with a
		// session marker set, and a separate news JSP.
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), buf.toString()); // Msg
			request.getSession().setAttribute("", StringDecoder.decode(""));
			forwardToView();
		} else {
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Dispatches to the view
	 */
	private void forwardToView() {
		String verb = request.getParameter(StringDecoder.decode(""));
		// Only this verb clears the queue before forwarding.
		if (verb != null && verb.equalsIgnoreCase(StringDecoder.decode(""))) {
			NewsManager.getInstance().clearNews();
		}
		worker.forward(FileUtil.resolvePath(StringDecoder.decode("")), request, response);
	}
}
