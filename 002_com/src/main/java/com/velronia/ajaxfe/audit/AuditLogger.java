/*
 * Records user actions against the current servlet request and hands them to two possible outputs.
 * logRequest labels the numeric action type, resolves the client address and an optional session
 * key, and writes one line to the logging framework for every type except TYPE_TWENTY. If an
 * AuditSink is set, it also gets a per-type text, but only for the types that buildMessage maps. A
 * single shared instance comes from getInstance, and the sink and session key provider set on it
 * are read again on each logRequest call.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * A logger used to log user actions. This class relies on com.velronia.util.LogHolder.Logger2 to log messages.
 * An instance of type AuditSink passed to the setAuditSink() method additionally receives each action. The class is
 * a singleton, so the setting is shared by all callers.
 * 
 */
public class AuditLogger {

	/**
	 * Created on the first getInstance call and then shared, so a sink or provider set by one
	 * caller applies to every later call from anywhere.
	 */
	private static AuditLogger instance = null;
	/**
	 * When null, logRequest writes only to the logging framework.
	 */
	private AuditSink auditSink = null;
	
	public static final String EMPTY = "";
	/**
	 * Action type codes 1 to 22 accepted by logRequest. Any other value gets the EMPTY label and
	 * never reaches the sink.
	 */
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FOUR = 4;
	public static final int TYPE_FIVE = 5;
	public static final int TYPE_SIX = 6;
	public static final int TYPE_SEVEN = 7;
	public static final int TYPE_EIGHT = 8;
	public static final int TYPE_NINE = 9;
	public static final int TYPE_TEN = 10;
	public static final int TYPE_ELEVEN = 11;
	public static final int TYPE_TWELVE = 12;
	public static final int TYPE_THIRTEEN = 13;
	public static final int TYPE_FOURTEEN = 14;
	public static final int TYPE_FIFTEEN = 15;
	public static final int TYPE_SIXTEEN = 16;
	public static final int TYPE_SEVENTEEN = 17;
	public static final int TYPE_EIGHTEEN = 18;
	public static final int TYPE_NINETEEN = 19;
	public static final int TYPE_TWENTY = 20;
	public static final int TYPE_TWENTY_ONE = 21;
	public static final int TYPE_TWENTY_TWO = 22;
	
	
	/**
	 * Optional. While null, the session key stays EMPTY in both the log line and the sink call.
	 */
	private SessionKeyProvider sessionKeyProvider = null;

	/**
	 * Private, so the only instance is the one that getInstance creates.
	 */
	private AuditLogger() {
	}
	
	
	/**
	 * Maps a type code to its label text. Codes outside 1 to 22 fall to the default branch and
	 * yield EMPTY.
	 */
	protected String lookupText(int arg) {
		switch(arg) {
			case AuditLogger.TYPE_ONE: return StringDecoder.decode("");
			case AuditLogger.TYPE_TWO: return StringDecoder.decode("");
			case AuditLogger.TYPE_THREE: return StringDecoder.decode("");
			case AuditLogger.TYPE_FOUR: return StringDecoder.decode("");
			case AuditLogger.TYPE_FIVE: return StringDecoder.decode("");
			case AuditLogger.TYPE_SIX: return StringDecoder.decode("");
			case AuditLogger.TYPE_SEVEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_EIGHT: return StringDecoder.decode("");
			case AuditLogger.TYPE_NINE: return StringDecoder.decode("");
			case AuditLogger.TYPE_TEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_ELEVEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_TWELVE: return StringDecoder.decode("");
			case AuditLogger.TYPE_THIRTEEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_FOURTEEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_FIFTEEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_SIXTEEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_SEVENTEEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_EIGHTEEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_NINETEEN: return StringDecoder.decode("");
			case AuditLogger.TYPE_TWENTY: return StringDecoder.decode("");	
			case AuditLogger.TYPE_TWENTY_ONE: return StringDecoder.decode("");	
			case AuditLogger.TYPE_TWENTY_TWO: return StringDecoder.decode("");	
			default: return AuditLogger.EMPTY;
		}

	}
	
	
	/**
	 * Chooses the text sent to the sink. Types 3, 11, 12, 15, 20 and 22 get a decoded lead text
	 * with path appended. Types 18 and 19 get decoded text with path ignored. Every other type
	 * yields null, which logRequest treats as "do not call the sink"; for example, type 5 never
	 * reaches a sink.
	 */
	private String buildMessage(int entryType, String path) {

		switch (entryType) {
		case AuditLogger.TYPE_THREE:
			return StringDecoder.decode("") + path;

		case AuditLogger.TYPE_ELEVEN:
			return StringDecoder.decode("") + path;

		case AuditLogger.TYPE_TWELVE:
			return StringDecoder.decode("") + path;

		case AuditLogger.TYPE_FIFTEEN:
			return StringDecoder.decode("") + path;

		case AuditLogger.TYPE_EIGHTEEN:
			return StringDecoder.decode("");
			
		case AuditLogger.TYPE_NINETEEN:
			return StringDecoder.decode("");
			
		case AuditLogger.TYPE_TWENTY:
			return StringDecoder.decode("") + path;

		case AuditLogger.TYPE_TWENTY_TWO:
			return StringDecoder.decode("") + path;		
		default:
			return null;
	}
		
	}
	
	/**
	 * Replaces any earlier sink; passing null turns sink delivery off.
	 */
	public void setAuditSink(AuditSink sink) {
		this.auditSink = sink;
	}
	
	
	public void setSessionKeyProvider(SessionKeyProvider skp) {
		this.sessionKeyProvider = skp;
	}
	public static AuditLogger getInstance() {
		if (instance == null) {
			instance = new AuditLogger();			
		}
		return instance;
	}

	/**
	* Log the given message. The type is one of the static values defined above. A message
	* may be optional.  
	*/
	public void logRequest(HttpServletRequest request, int type, String message) {
		String ip;
		String sessionKey = AuditLogger.EMPTY;
		String log = AuditLogger.EMPTY;
		// The label goes through FileUtils.pad with width 15 and a space fill. This padded form is
		// used in both the log line and the sink's type argument.
		String theType = FileUtils.pad(lookupText(type), 15, ' ');
		if (this.sessionKeyProvider != null) {
			sessionKey = this.sessionKeyProvider.getSessionKey(request);
		}		
		// when so configured, the client address is taken from a request header
		if (System.getProperty("", AuditLogger.EMPTY).equals(StringDecoder.decode(""))) {
			ip = request.getHeader(StringDecoder.decode(""));
			if (ip == null || ip.length() == 0) {
				// With the header absent or empty, the connection's remote address is used
				// unchanged. A present header value is passed through FileUtils.normalizeAddress
				// instead.
				ip = request.getRemoteAddr();
			} else {
				ip = FileUtils.normalizeAddress(ip, true);
			}
		} else {
			// Without that configuration, resolving the address is left entirely to
			// ClientAddressResolver.
			ip = ClientAddressResolver.getClientAddress(request);
		}
				
		// TYPE_TWENTY actions bypass the logging framework, so they are recorded only if a sink is
		// set.
		if (type != AuditLogger.TYPE_TWENTY) {
			// Fields are joined in this order with decoded separators: address, servlet session
			// id, session key, padded label, message. getSession() creates a session if the
			// request has none.
			log = ip + StringDecoder.decode("") + request.getSession().getId() + StringDecoder.decode("") + sessionKey + StringDecoder.decode("") + theType + StringDecoder.decode("") + message;
			LoggingFW.log(10000, StringDecoder.decode(""), log);	
			
		}

		if (this.auditSink != null) {
			// The caller's message is passed as the path that buildMessage may append.
			String text = buildMessage(type, message);
			if (text != null) {
				this.auditSink.onAudit(request, ip, sessionKey, theType, text);
			}			
		}	
			
	}
	
}
