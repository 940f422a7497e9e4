/*
 * Records audit events raised while serving HTTP requests. log turns an event id into a padded
 * label, gets the current user from an optional UserIdentifier and resolves the client IP in one
 * of two ways, chosen by a system property. It writes one line to LoggingFW, except for
 * EV_FILE_UPLOADING, then passes a detail string to an optional ActivityMonitor. One shared
 * instance comes from getInstance; the two collaborators are attached through their setters, and
 * while either is null its step is skipped.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class Auditor {
	
	public static final String USE_FORWARDED_IP_FOR_LOGGING = "";	
	
	/**
	 * Event ids passed to log as eventType; getEventString turns each into a label, and
	 * buildEventDetail turns eight of them into activity details.
	 */
	final public static int EV_LOGIN				= 1;
	final public static int EV_LOGOUT				= 2;
	final public static int EV_FILE_LIST			= 3;
	final public static int EV_DELETE				= 4;
	final public static int EV_RENAME				= 5;
	final public static int EV_COPY					= 6;
	final public static int EV_PASTE				= 7;
	final public static int EV_CUT					= 8;
	final public static int EV_ZIP					= 9;
	final public static int EV_UNZIP				= 10;	
	final public static int EV_FILE_DOWNLOAD		= 11;	
	final public static int EV_FILE_UPLOAD			= 12;	
	final public static int EV_SESSION_TIMEOUT		= 13;	
	final public static int EV_USER_ERROR			= 14;	
	final public static int EV_FOLDER_LIST			= 15;	
	final public static int EV_NEW_FOLDER			= 16;	
	final public static int EV_PUBLIC_LINK_INVALID	= 17;	
	final public static int EV_PUBLIC_LINK_UPLOAD	= 18;	
	final public static int EV_PUBLIC_LINK_DOWNLOAD	= 19;	
	final public static int EV_FILE_UPLOADING		= 20;	
	final public static int EV_FILE_SENT_FROM_XEAMS	= 21;
	final public static int EV_FILE_SENT_VIA_EMAIL	= 22;
	
	/**
	 * Created on the first getInstance call; the private constructor leaves getInstance as the
	 * only way to get an Auditor.
	 */
	private static Auditor instance = null;
	
	/**
	 * Stays null until setUserIdentifier is called, and then log records an empty user id.
	 */
	private UserIdentifier userIdentifier = null;
	/**
	 * While null, log writes only the LoggingFW entry and builds no activity detail.
	 */
	private ActivityMonitor activityMonitor = null;
	
	public void setUserIdentifier(UserIdentifier userIdentifier) {
		this.userIdentifier = userIdentifier;
	}
	
	/**
	 * Creates the instance on first use and returns that same object on every later call, so
	 * setters applied to it affect all callers.
	 */
	public static Auditor getInstance(){
		if (instance == null){
			instance = new Auditor();
	    }
	    return instance;
	}
	
	
	/**
	 * An id with no case falls to default and returns the empty string, which log still pads to 15
	 * characters.
	 */
	protected String getEventString(int eventId){
		switch (eventId) {
		case EV_LOGIN:
			return StringDecoder.decode(""); 
			
		case EV_LOGOUT:
			return StringDecoder.decode(""); 
			
		case EV_RENAME:
			return StringDecoder.decode(""); 
			
		case EV_FILE_LIST:
			return StringDecoder.decode(""); 
			
		case EV_NEW_FOLDER:
			return StringDecoder.decode(""); 
			
		case EV_FOLDER_LIST:
			return StringDecoder.decode(""); 
			
		case EV_ZIP:
			return StringDecoder.decode(""); 
			
		case EV_UNZIP:
			return StringDecoder.decode(""); 
			
		case EV_CUT:
			return StringDecoder.decode(""); 
			
		case EV_COPY:
			return StringDecoder.decode(""); 
			
		case EV_PASTE:
			return StringDecoder.decode(""); 
			
		case EV_DELETE:
			return StringDecoder.decode(""); 
			
		case EV_FILE_DOWNLOAD:
			return StringDecoder.decode(""); 
			
		case EV_FILE_UPLOAD:
			return StringDecoder.decode(""); 
			
		case EV_USER_ERROR:
			return StringDecoder.decode(""); 
			
		case EV_SESSION_TIMEOUT:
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
	 * Eight event types give a detail. The two public-link cases return a fixed decoded string
	 * without notificationDetail, while the other six prepend a decoded prefix to it. All other
	 * types return null, which log reads as "do not notify the activity monitor".
	 */
	private String buildEventDetail(int eventType , String notificationDetail){
		switch (eventType){
		case EV_PUBLIC_LINK_DOWNLOAD:
			return StringDecoder.decode(""); 	
			
		case EV_FILE_DOWNLOAD:
			return StringDecoder.decode("")+notificationDetail;
			
		case EV_FILE_UPLOAD:
			return StringDecoder.decode("")+notificationDetail ;
			
		case Auditor.EV_PUBLIC_LINK_UPLOAD:
			return StringDecoder.decode(""); 

		case Auditor.EV_FILE_UPLOADING:
			return StringDecoder.decode("")+notificationDetail;	
			
		case Auditor.EV_FILE_SENT_VIA_EMAIL:
			return StringDecoder.decode("")+notificationDetail;	
			
		case Auditor.EV_FILE_LIST:
			return StringDecoder.decode("")+notificationDetail;	
			
		case Auditor.EV_FOLDER_LIST:
			return StringDecoder.decode("")+notificationDetail;				

		default:
			return null;
		}
	}

	/**
	 * Steps run in this order: label, user, IP, text log, activity monitor. The IP is resolved
	 * once and shared by both outputs.
	 */
	public void log(HttpServletRequest request, int eventType , String notificationDetail){	
		// Description
		String eventAsString = CommonUtil.pad(getEventString(eventType), 15, ' ');
		
		
		// Find out who did this, if User Identifier is available
		String currentUser = "";
		if (userIdentifier != null) {
			currentUser  = userIdentifier.getUserCurrentUserId(request);
		}
		
		// IP Address
		String ip = "";

		// When the property matches, the IP comes from a request header passed through
		// CommonUtil.extractAddress, and a missing or empty header falls back to getRemoteAddr.
		// Otherwise ClientIpResolver picks the address.
		if (System.getProperty(USE_FORWARDED_IP_FOR_LOGGING,"").equals(StringDecoder.decode(""))){
			String ipTemp = request.getHeader(StringDecoder.decode(""));
			if (ipTemp != null && ipTemp.length() != 0) {
				ip = CommonUtil.extractAddress(ipTemp, true);
			} else {
				ip = request.getRemoteAddr();
			}
		} else {
			ip = ClientIpResolver.getClientIp(request);
		}
		
		// Upload-in-progress events are left out of the text log but still reach the activity
		// monitor, because buildEventDetail returns a detail for them.
		if (eventType != EV_FILE_UPLOADING) {
			// Fields are separated by spaces: IP, session id, user, padded label, raw detail.
			// request.getSession() creates a session if the request has none.
			String logEntry = ip + " " +  request.getSession().getId() + " "+ currentUser + " " + eventAsString + " " + notificationDetail ; 
			LoggingFW.log(10000, StringDecoder.decode(""), logEntry);
		}
		
		// Activity Monitor
		if (activityMonitor != null){
			// A null result means this event type is not reported to the monitor.
			String eventDetail = buildEventDetail(eventType ,notificationDetail );
			if (eventDetail != null){
				activityMonitor.logActivity( request,  ip ,  currentUser ,  eventAsString ,  eventDetail);
			}
		}
	}
	
	public void setActivityMonitor(ActivityMonitor activityMonitor) {
		this.activityMonitor = activityMonitor;
	}
	
	/** Singleton */
	private Auditor(){
		// The monitor starts unset, so log skips the activity step until setActivityMonitor
		// supplies one.
		activityMonitor = null ;
	}
}
