/*
 * Records audit events for servlet requests. A caller passes a request, one of the EV_ event codes
 * and a message. log resolves the client address and the current user id, then writes one line
 * built from address, session id, user id, padded event label and message to LoggingFW. It then
 * may pass a shorter per-event detail to an ActivityMonitor. The instance comes from getInstance,
 * and the user identifier and activity monitor stay null, and are skipped, until their setters are
 * called.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class Auditor 
{
	// event types

	public static final int EV_SESSION_TIMEOUT    = 13;
	public static final int EV_UNZIP              = 10;
	public static final int EV_ZIP                = 9;

	public static final int EV_PUBLIC_LINK_INVALID= 17;
	public static final int EV_NEW_FOLDER    = 16;
	public static final int EV_FILE_UPLOAD    = 12;
	public static final int EV_COPY           = 6;
	public static final int EV_LOGOUT         = 2;
	public static final int EV_PUBLIC_LINK_UPLOAD = 18;
	public static final int EV_PASTE          = 7;
	public static final int EV_FOLDER_LIST    = 15;
	public static final int EV_RENAME         = 5;
	public static final int EV_DELETE         = 4;
	/**
	 * While null, every logged line carries an empty user id.
	 */
	private UserIdentifier userIdentifier = null;
	public static final int EV_LOGIN          = 1;
	public static final int EV_CUT            = 8;
	public static final int EV_FILE_UPLOADING = 20;
	public static final int EV_USER_ERROR	= 14;
	public static final int EV_FILE_LIST		= 3;
	public static final int EV_FILE_SENT_FROM_XEAMS		= 21;
	public static final int EV_FILE_DOWNLOAD	= 11;
	/**
	 * While null, log writes only to LoggingFW and produces no activity records.
	 */
	private ActivityMonitor activityMonitor = null;
	public static final int EV_PUBLIC_LINK_DOWNLOAD = 19;
	/**
	 * Created lazily by getInstance on its first call and shared by every later caller.
	 */
	private static Auditor instance = null;
	/**
	 * Name of the system property that log reads to decide whether the client address comes from a
	 * request header or from ClientAddressResolver.
	 */
	public static final String USE_FORWARDED_IP_FOR_LOGGING = "";
	public static final int EV_FILE_SENT_VIA_EMAIL = 22;



	/**
	 * The event code picks the label through getEventString and the activity detail through
	 * buildEventDetail, so a new EV_ constant needs a case in both to be labelled and monitored.
	 */
	public void log(HttpServletRequest request, int logLevel, String message)
	{
		// An unknown code gives an empty label, which is still padded to the same width as a known
		// label.
		String en = FileUtil.padRight(getEventString(logLevel), 15, ' ');
		String uid = "";
		if (userIdentifier!=null) {
			uid = userIdentifier.getUserCurrentUserId(request);
		} else {
			uid = "";
		}
		String ip = "";
		// Optionally take the client address from a request header instead of the remote address
		if (System.getProperty(USE_FORWARDED_IP_FOR_LOGGING, "").equals(StringDecoder.decode(""))) {
			// The header named by the decoded string is read only when the system property
			// matches, and the remote address is only the fallback.
			String temp = request.getHeader(StringDecoder.decode("")); 
			// A missing header and an empty header are treated alike and fall back to the socket's
			// remote address.
			if ((temp == null) || (temp.length() == 0)) {
				ip = request.getRemoteAddr();
			} else {
				ip = FileUtil.parseFirstAddress(temp, true);
			}
		} else {
			// When the property is unset or differs, address resolution is left entirely to
			// ClientAddressResolver.
			ip = ClientAddressResolver.getClientAddress(request);
		}
		// Upload-progress events are kept out of the log file but still reach the activity
		// monitor, because buildEventDetail maps EV_FILE_UPLOADING.
		if (logLevel != EV_FILE_UPLOADING) {
			// request.getSession() creates a session if the request has none, so logging itself
			// can start a session.
			String buf = ip + StringDecoder.decode("") + request.getSession().getId() + StringDecoder.decode("") + uid + StringDecoder.decode("") + en + StringDecoder.decode("") + message;
			LoggingFW.log(10000, StringDecoder.decode(""), buf);
		}
		if (activityMonitor != null) {
			// message is overwritten here, and a null result means the code has no monitor
			// mapping, so nothing is sent.
			message = buildEventDetail(logLevel, message);
			if (message != null) {
				activityMonitor.logActivity(request, ip, uid, en, message);
			}
		}
	}
	
	public void setUserIdentifier(UserIdentifier userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	private Auditor() {
	}
	
	public static Auditor getInstance() {
		if (instance == null) {
			instance = new Auditor();
		}
		return instance;
	}


	
	/**
	 * Returns the label for a known code, and an empty string for any other value, such as 0.
	 */
	protected String getEventString(int logLevel)
	{
		switch (logLevel) {
			case EV_LOGIN : return StringDecoder.decode("");
			case EV_LOGOUT : return StringDecoder.decode("");
			case EV_FOLDER_LIST: return StringDecoder.decode("");			
			case EV_RENAME: return StringDecoder.decode("");
			case EV_PASTE: return StringDecoder.decode("");
			case EV_DELETE: return StringDecoder.decode("");
			case EV_CUT: return StringDecoder.decode("");
			case EV_COPY: return StringDecoder.decode("");
			case EV_NEW_FOLDER: return StringDecoder.decode("");
			case EV_FILE_LIST: return StringDecoder.decode("");
			case EV_ZIP: return StringDecoder.decode("");
			case EV_UNZIP: return StringDecoder.decode("");
			case EV_FILE_UPLOAD: return StringDecoder.decode("");
			case EV_FILE_DOWNLOAD: return StringDecoder.decode("");
			case EV_PUBLIC_LINK_UPLOAD: return StringDecoder.decode("");
			case EV_PUBLIC_LINK_DOWNLOAD: return StringDecoder.decode("");
			case EV_SESSION_TIMEOUT: return StringDecoder.decode("");
			case EV_PUBLIC_LINK_INVALID: return StringDecoder.decode("");
			case EV_FILE_UPLOADING: return StringDecoder.decode("");
			case EV_USER_ERROR: return StringDecoder.decode("");
			case EV_FILE_SENT_VIA_EMAIL: return StringDecoder.decode("");
			case EV_FILE_SENT_FROM_XEAMS: return StringDecoder.decode("");
		}
		return "";
	}

	/**
	 * Only eight codes yield a detail. The two public-link cases drop the caller's message, and
	 * every other code returns null, which log uses to skip the monitor.
	 */
	private String buildEventDetail(int logLevel, String message) {
		switch (logLevel) {
		case EV_FOLDER_LIST: 
			return StringDecoder.decode("") + message; 
		case EV_FILE_LIST: 
			return StringDecoder.decode("") + message; 
		case EV_FILE_UPLOAD: 
			return StringDecoder.decode("") + message; 
		case EV_FILE_DOWNLOAD: 
			return StringDecoder.decode("") + message; 
		case EV_FILE_UPLOADING: 
			return StringDecoder.decode("") + message; 
		case EV_PUBLIC_LINK_DOWNLOAD : 
			return StringDecoder.decode(""); 
		case EV_PUBLIC_LINK_UPLOAD : 
			return StringDecoder.decode(""); 
		case EV_FILE_SENT_VIA_EMAIL : 
			return StringDecoder.decode("") + message; 
		}
		return null;
	}

	public void setActivityMonitor(ActivityMonitor activityMonitor) {
		this.activityMonitor = activityMonitor;
	}

}
