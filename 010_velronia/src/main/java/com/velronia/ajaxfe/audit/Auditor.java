/*
 * Records audit events for file operations made over HTTP. log looks up the event name, the
 * current user id and the client address for a request, writes one line through LoggingFW, and
 * forwards selected events to an activity monitor. The one shared instance comes from getInstance.
 * Its user identifier and activity monitor are injected afterwards through setters, and until they
 * are set the user id is empty and no activity is forwarded.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class Auditor {
	
	/**
	 * Event codes run from 1 to 22 with no gaps. getEventString and buildActivityDetail both
	 * switch on them, so a new code needs a case in each to get a name and to be forwarded.
	 */
	public static final int EV_ZIP = 9;
	public static final int EV_LOGIN = 1;
	public static final int EV_LOGOUT = 2;
	public static final int EV_FILE_LIST = 3;
	public static final int EV_DELETE = 4;
	public static final int EV_RENAME = 5;
	public static final int EV_COPY = 6;
	public static final int EV_PASTE = 7;
	public static final int EV_CUT = 8;
	public static final int EV_UNZIP = 10;
	public static final int EV_FILE_DOWNLOAD = 11;
	public static final int EV_FILE_UPLOAD = 12;
	public static final int EV_SESSION_TIMEOUT = 13;
	public static final int EV_USER_ERROR = 14;
	public static final int EV_FOLDER_LIST = 15;
	public static final int EV_NEW_FOLDER = 16;
	public static final int EV_PUBLIC_LINK_INVALID = 17;
	public static final int EV_PUBLIC_LINK_UPLOAD = 18;
	public static final int EV_PUBLIC_LINK_DOWNLOAD = 19;
	public static final int EV_FILE_UPLOADING = 20;
	public static final String USE_FORWARDED_IP_FOR_LOGGING = ""; // System property that switches client address logging to a forwarding header
	public static final int EV_FILE_SENT_FROM_XEAMS = 21;
	public static final int EV_FILE_SENT_VIA_EMAIL = 22;
	
	/**
	 * Maps an event code to its display name through decoded constants. Codes outside the declared
	 * set yield an empty name, which log still pads and writes.
	 */
	protected String getEventString( int eventCode ){
		switch (eventCode) {
			case EV_LOGIN:
				return StringDecoder.decode("");
			case EV_LOGOUT:
				return StringDecoder.decode("");
			case EV_FILE_LIST:
				return StringDecoder.decode("");
			case EV_DELETE:
				return StringDecoder.decode("");
			case EV_RENAME:
				return StringDecoder.decode("");
			case EV_COPY:
				return StringDecoder.decode("");
			case EV_PASTE:
				return StringDecoder.decode("");
			case EV_CUT:
				return StringDecoder.decode("");
			case EV_ZIP:
				return StringDecoder.decode("");
			case EV_UNZIP:
				return StringDecoder.decode("");
			case EV_FILE_DOWNLOAD:
				return StringDecoder.decode("");
			case EV_FILE_UPLOAD:
				return StringDecoder.decode("");
			case EV_SESSION_TIMEOUT:
				return StringDecoder.decode("");
			case EV_USER_ERROR:
				return StringDecoder.decode("");
			case EV_FOLDER_LIST:
				return StringDecoder.decode("");
			case EV_NEW_FOLDER:
				return StringDecoder.decode("");
			case EV_PUBLIC_LINK_INVALID:
				return StringDecoder.decode("");
			case EV_PUBLIC_LINK_UPLOAD:
				return StringDecoder.decode("");
			case EV_PUBLIC_LINK_DOWNLOAD:
				return StringDecoder.decode("");
			case EV_FILE_UPLOADING:
				return StringDecoder.decode("");
			case EV_FILE_SENT_FROM_XEAMS:
				return StringDecoder.decode("");
			case EV_FILE_SENT_VIA_EMAIL:
				return StringDecoder.decode("");
			default:
				return "";
		}
	}
	
	/**
	 * Both collaborators start null and are set through setters. log checks each for null before
	 * using it.
	 */
	private UserIdentifier userIdentifier = null;
	private ActivityMonitor activityMonitor = null;
	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static Auditor instance = null;
	
	public void log( 
		HttpServletRequest request, 
		int eventCode, 
		String additionalInfo ){
		
		// The name is padded to width 15 with spaces, and the padded form goes into both the log
		// line and the activity notification.
		String eventName = FileUtil.pad(getEventString(eventCode), 15, ' ');
		
		
		// Stays empty when no UserIdentifier has been injected.
		String userId = "";
		if (userIdentifier != null) {
			userId = userIdentifier.getUserCurrentUserId(request);
		}
		
		
		// Find out where the client is coming from
		String clientIP = null;
		// The forwarding header is read only when the system property matches a decoded constant;
		// any other value, including an unset property, uses ClientIpResolver.
		if (System.getProperty(USE_FORWARDED_IP_FOR_LOGGING, "").equals(StringDecoder.decode(""))) {
		
			String headerName = StringDecoder.decode("");
			
			clientIP = request.getHeader(headerName);
			// A missing or empty header falls back to the connection's remote address. A present
			// value goes through FileUtil.parseAddress with its flag set to true.
			if (clientIP == null || clientIP.length() == 0) {
				clientIP = request.getRemoteAddr();
			} else {
				clientIP = FileUtil.parseAddress(clientIP, true);
			}
		
		} else {
			clientIP = ClientIpResolver.getClientAddress(request);
		}
		
		// EV_FILE_UPLOADING events skip the log line but still reach the activity monitor below,
		// because buildActivityDetail has a case for them.
		if (com.velronia.ajaxfe.audit.Auditor.EV_FILE_UPLOADING != eventCode) {
			// The fields are space-separated: client address, session id, user id, padded event
			// name and extra info. getSession() creates a session if the request has none.
			String logMessage = clientIP + " " + request.getSession().getId() + " " + userId + " " + eventName + " " + additionalInfo;
			LoggingFW.log(10000, StringDecoder.decode(""), logMessage );
		}
		
		// Notify activity monitor
		if (activityMonitor != null) {
			// A null detail means the event is not forwarded.
			String activityMessage = buildActivityDetail(eventCode, additionalInfo);
			if (activityMessage != null) {
				activityMonitor.logActivity(request, clientIP, userId, eventName, activityMessage);
			}
		}
	}

	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static Auditor getInstance(){
		if (instance == null){
			instance = new Auditor();
		}
		return instance;
	}
	
	/**
	 * Builds the detail message passed to the activity monitor.
	 * Returns null for events that are not reported.
	 */
	private String buildActivityDetail(int eventCode, String additionalInfo) {

		// Eight codes are forwarded. The two public-link events send a fixed text without
		// additionalInfo, while the others append it.
		switch (eventCode) {

			case EV_FILE_LIST:
				return StringDecoder.decode("") + additionalInfo;

			case EV_FILE_DOWNLOAD:
				return StringDecoder.decode("") + additionalInfo;

			case EV_FILE_UPLOAD:
				return StringDecoder.decode("") + additionalInfo;

			case EV_FOLDER_LIST:
				return StringDecoder.decode("") + additionalInfo;

			case EV_PUBLIC_LINK_UPLOAD:
				return StringDecoder.decode("");

			case EV_PUBLIC_LINK_DOWNLOAD:
				return StringDecoder.decode("");

			case EV_FILE_UPLOADING:
				return StringDecoder.decode("") + additionalInfo;

			case EV_FILE_SENT_VIA_EMAIL:
				return StringDecoder.decode("") + additionalInfo;

			default:
				return null;
		}
	}
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private Auditor(){
	}

	public void setUserIdentifier(UserIdentifier userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	public void setActivityMonitor(ActivityMonitor activityMonitor) {
		this.activityMonitor = activityMonitor;
	}

}
