/*
 * Writes one audit record per user action: log builds a line from the client address, session id,
 * user id, padded event label and detail, and sends it to LoggingFW. getEventString turns an event
 * code into its label, and getActivityDetail decides whether the event also reaches the optional
 * ActivityMonitor. The single instance comes from getInstance, and the UserIdentifier and
 * ActivityMonitor are injected later through setters. Until they are set, log writes an empty user
 * id and skips the activity monitor.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class Auditor 
{
	/**
	 * Optional; while null, log records an empty user id instead of asking for the current one.
	 */
	private UserIdentifier userIdentifier = null;
	/**
	 * Optional; while null, log only writes the log file and never calls logActivity.
	 */
	private ActivityMonitor activityMonitor = null;
	
	// Name of the system property that selects taking the client address from a request header
	public final static String USE_FORWARDED_IP_FOR_LOGGING = "";
	
	/**
	 * Event codes passed to log; each selects a label in getEventString and, for some, a detail
	 * prefix in getActivityDetail.
	 */
	public final static int EV_LOGIN = 1;
	public final static int EV_LOGOUT = 2;

	public final static int EV_FILE_LIST = 3;
	public final static int EV_DELETE = 4;
	public final static int EV_RENAME = 5;
	public final static int EV_COPY = 6;
	public final static int EV_PASTE = 7;
	public final static int EV_CUT = 8;
	
	public final static int EV_ZIP = 9;
	public final static int EV_UNZIP = 10;

	// The following events carry details about the activity, such as the files downloaded or uploaded.
	public final static int EV_FILE_DOWNLOAD = 11;
	public final static int EV_FILE_UPLOAD = 12;
	
	public final static int EV_SESSION_TIMEOUT = 13;
	public final static int EV_USER_ERROR = 14;
	public final static int EV_FOLDER_LIST = 15;
	public final static int EV_NEW_FOLDER = 16;
	public final static int EV_PUBLIC_LINK_INVALID = 17;
	public final static int EV_PUBLIC_LINK_UPLOAD = 18;
	public final static int EV_PUBLIC_LINK_DOWNLOAD = 19;
	
	// Not written to the log file
	public final static int EV_FILE_UPLOADING = 20;
	/**
	 * Has a label but no case in getActivityDetail, so log writes it to the log file but never
	 * passes it to the activity monitor.
	 */
	public final static int EV_FILE_SENT_FROM_XEAMS = 21;
	public final static int EV_FILE_SENT_VIA_EMAIL = 22;

	/**
	 * Created on the first getInstance call and returned unchanged by every later call.
	 */
	private static Auditor instance = null;
	/**
	 * Private so the only way to obtain an Auditor is getInstance.
	 */
	private Auditor()
	{		
	}
	
	/**
	 * Any code without a case, such as 0 or a negative number, falls through to an empty label,
	 * which log still pads to width 15.
	 */
	protected String getEventString(int event)
	{
		switch (event) 
		{
			case EV_LOGIN:
				return StringDecoder.decode("");
			
			case EV_LOGOUT:
				return StringDecoder.decode("");
				
			case EV_FILE_LIST:
				return StringDecoder.decode("");
				
			case EV_DELETE:
				return StringDecoder.decode("");
				
			case EV_UNZIP:
				return StringDecoder.decode("");
				
			case EV_ZIP:
				return StringDecoder.decode("");
				
			case EV_FILE_DOWNLOAD:
				return StringDecoder.decode("");
				
			case EV_FILE_UPLOAD:
				return StringDecoder.decode("");
				
			case EV_COPY:
				return StringDecoder.decode("");
				
			case EV_PASTE:
				return StringDecoder.decode("");
				
			case EV_CUT:
				return StringDecoder.decode("");
				
			case EV_RENAME:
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
		}
		return "";
	}

	/**
	 * The parameter name is unrelated to its use; the object is only asked for the current user id
	 * of each request.
	 */
	public void setUserIdentifier(UserIdentifier authenticationServletListener) 
	{
		userIdentifier = authenticationServletListener;
	}

	public static Auditor getInstance()
	{
		if (instance == null)
			instance = new Auditor();
		return instance;
	}

	// Detail passed to the activity monitor; null for events that are not monitored
	private String getActivityDetail(int eventCode, String eventDetail) 
	{
		switch (eventCode) 
		{
			// Monitored events get a per-event prefix followed by the caller's detail text.
			case EV_FOLDER_LIST:
				return StringDecoder.decode("") + eventDetail;
		
			case EV_FILE_LIST:
				return StringDecoder.decode("") + eventDetail;
		
			case EV_FILE_UPLOADING:
				return StringDecoder.decode("") + eventDetail;
		
			case EV_FILE_UPLOAD:
				return StringDecoder.decode("") + eventDetail;
			
			case EV_FILE_DOWNLOAD:
				return StringDecoder.decode("") + eventDetail;
			
			case EV_FILE_SENT_VIA_EMAIL:
				return StringDecoder.decode("") + eventDetail;
			
			// The two public link events send only a fixed text, so the caller's eventDetail is
			// not forwarded for them.
			case EV_PUBLIC_LINK_DOWNLOAD:
				return StringDecoder.decode("");

			case EV_PUBLIC_LINK_UPLOAD:
				return StringDecoder.decode("");

			// Every other code returns null, which tells log not to call the activity monitor.
			default: break;
		}
		
		return null;
	}

	public void log(HttpServletRequest request, int event, String eventDetail)
	{
		// The label is passed to FileUtils.pad with width 15 and a space fill, so labels line up
		// in the log file.
		String eventStr = FileUtils.pad(getEventString(event), 15, ' ');
		String userId = "";
		if (userIdentifier != null)
			userId = userIdentifier.getUserCurrentUserId(request);
		
		String clientIpAddress;
		// A system property chooses between reading the client address from a request header and
		// using ClientIpResolver.
		if (System.getProperty(USE_FORWARDED_IP_FOR_LOGGING, "").equals(StringDecoder.decode("")))
		{
			String tempIp = request.getHeader(StringDecoder.decode(""));
			// A missing or empty header falls back to the socket peer address from getRemoteAddr.
			if (tempIp == null || tempIp.length() == 0)
				clientIpAddress = request.getRemoteAddr();
			else
				clientIpAddress = FileUtils.getForwardedAddress(tempIp, true);
		}
		else
		{
			clientIpAddress = ClientIpResolver.getClientAddress(request);
		}
		// Upload-in-progress events skip the log file but still reach the activity monitor below.
		if (event != Auditor.EV_FILE_UPLOADING)
		{
			// getSession() creates a session if the request has none, so logging can start a
			// session.
			String logLine = clientIpAddress + StringDecoder.decode("") + request.getSession().getId() + StringDecoder.decode("") + userId + StringDecoder.decode("") + eventStr + StringDecoder.decode("") + eventDetail;
			LoggingFW.log(10000, StringDecoder.decode(""), logLine);
		}
		
		String activityDetail;
		// The && short-circuits, so getActivityDetail runs only when a monitor is set and a null
		// detail means no call.
		if (activityMonitor != null && ((activityDetail = getActivityDetail(event, eventDetail)) != null))
			activityMonitor.logActivity(request, clientIpAddress, userId, eventStr, activityDetail);
	}

	public void setActivityMonitor(ActivityMonitor activityMonitor) 
	{
		this.activityMonitor = activityMonitor;		
	}

	
}
