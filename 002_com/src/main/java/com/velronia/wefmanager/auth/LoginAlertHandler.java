/*
 * Sends a login alert when a level 2 page is requested, unless a cookie shows an alert was
 * recently sent for that page, and then forwards the request if it is authorized. The cookie holds
 * a key/value map serialized by HtmlParser, encrypted with FileEncryptor under SECRET_KEY and
 * Base64-encoded. buildCookieValue writes that value and readAlertCookie undoes the steps in
 * reverse order. handleRequest returns true only when the request was authorized and dispatched.
 */
package com.velronia.wefmanager.auth;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.Base64Files;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.RequestPredicate;
import com.velronia.sradef.auth.PageServlet;
import vendor.text.HtmlParser;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class LoginAlertHandler implements RequestPredicate {

	private static final String SECRET_KEY = "REPLACE_WITH_SECRET_KEY";
	private static final String COOKIE_NAME = "synaman-lalt";

	/**
	 * read the cookie and returns the timestamp stored for the given page
	 * 
	 * @param req
	 * @return
	 */
	private String readAlertCookie(final String _url, final HttpServletRequest req) {
		Cookie[] ckies = req.getCookies();
		if (ckies == null || ckies.length <= 0) {
			return null;
		}

		Cookie ci = null;
		for (int i = 0; i < ckies.length; i++) {
			ci = ckies[i];
			if (! ci.getName().equalsIgnoreCase(COOKIE_NAME)) {
				continue;
			}
			try {
				String data = ci.getValue();
				// Decoding mirrors buildCookieValue in reverse: Base64 to bytes, bytes to UTF-8
				// text, then decryption, so a change to either side must be made in both.
				data = new String(Base64Files.decodeBase64(data.toCharArray()), "UTF-8");
				String decoded = FileEncryptor.decrypt(data, SECRET_KEY);

				HtmlParser parser = new HtmlParser(decoded);
				String page = parser.getString(StringDecoder.decode(""));
				String ipAddr = parser.getString(StringDecoder.decode(""));
				// Several cookies may share this name; the loop returns the second stored value of
				// the first cookie whose page matches the target, ignoring case, and null if none
				// matches.
				if (page.equalsIgnoreCase(_url)) {
					return ipAddr;
				}
			} catch (Exception e) {
				// may be unauthorized access
				LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
				// A cookie that fails to decode, decrypt or parse is logged and skipped rather
				// than failing the request.
				continue;
			}
		}
		return null;
	}

	@Override
	public boolean handleRequest(PageServlet servlet, HttpServletRequest req, HttpServletResponse res) {		
		if (servlet.getLevel() == 2) {
			String no = servlet.getTarget();
			
			// Get login alert cookie
			String ena = readAlertCookie(no, req);
			// An alert goes out when the send.login.alerts.for.every.attempt property (default
			// "false") equals the decoded constant, when no matching cookie was found, or when
			// FileUtils.isRecent rejects the stored value; otherwise the earlier alert suppresses
			// this one.
			if (System.getProperty("send.login.alerts.for.every.attempt", "false").equals(StringDecoder.decode(""))
			 || ena == null  // we send login alert
			 || (! FileUtils.isRecent(ena))) {
				// put a cookie now so we don't send alerts for some time
				String cookieval = buildCookieValue(servlet.getTarget());
				// The cookie is rewritten before the alert is sent, which restarts the suppression
				// window for this page; buildCookieValue returns null when encryption or encoding
				// fails.
				Cookie cookie = new Cookie(COOKIE_NAME, cookieval);
				
				// client side scripts can't read the cookie
				cookie.setHttpOnly(true);

				cookie.setMaxAge(12 * 60 * 60 * 1000);
				res.addCookie(cookie);
				AlertManager.getInstance().sendReport(ClientAddressResolver.getClientAddress(req), servlet.getTarget(), req.getHeader(StringDecoder.decode("")));
			} else {
				// an alert was sent for this page recently. No need to send again
				LoggingFW.log(20000, this, StringDecoder.decode("") + FileUtils.formatTimestamp(FileUtils.toLong(ena, 0)));
			}
		}
		
		// Authorization is checked only after the alert logic, so a level 2 request can raise an
		// alert whether or not it is authorized.
		if (servlet.isAuthorized(req)) {
			servlet.dispatchTo(StringDecoder.decode(""), req, res);			
			return true;
		}
		return false;
	}

	private String buildCookieValue(final String _url) {
		// The current time in milliseconds is stored as a decimal string beside the page, so a
		// later readAlertCookie can judge whether the alert is recent.
		String ms = System.currentTimeMillis() + "";

		Map<String, String> map = new HashMap<String, String>();
		map.put(StringDecoder.decode(""), _url);
		map.put(StringDecoder.decode(""), ms);
		HtmlParser encryptor = new HtmlParser(map);		
		String ln = encryptor.toString();

		try {
			// encrypt the string
			String source = FileEncryptor.encrypt(ln, SECRET_KEY);
			return new String(Base64Files.encodeBase64(source.getBytes("UTF-8")));
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return null;
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}
}
